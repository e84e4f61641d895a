/*
 * Provides the sync provider for the phone backup app.
 */
package com.dalvato.clonephone.provider;

import com.dalvato.sync.client.provider.SyncProvider;

public class PhoneBackupSyncProvider extends SyncProvider {
}
