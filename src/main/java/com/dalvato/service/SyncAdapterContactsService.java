/*
 * Abstract sync-adapter service for contacts: it hands the base class the platform's
 * ContactsContract authority through getAuthority, and its onCreate adds nothing beyond the
 * inherited one.
 */
package com.dalvato.service;

import android.provider.ContactsContract;

public abstract class SyncAdapterContactsService
    extends BAbstractSyncAdapterService {
    private final static String TAG = "SyncAdapterContactsService - ";

    // --------------------------------------------------------------------------------------------
    // METHODS
    // --------------------------------------------------------------------------------------------
    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected String getAuthority() {
        return ContactsContract.AUTHORITY;
    }
}
