package com.dalvato.service.sync;

import com.dalvato.service.SyncAdapterContactsService;

/**
 * The service the manifest declares for the Android sync framework: the contacts sync adapter
 * and the account authenticator of the sync account.
 */
public class ContactsSyncAdapterService extends SyncAdapterContactsService {
}
