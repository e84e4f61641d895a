/*
 * Builds the content URIs of the sync account table: one constant for the whole table and a helper
 * for a single row, both rooted at SyncAccountProvider.
 */
package com.dalvato.service.sync.account;

import android.content.ContentUris;
import android.net.Uri;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * The URIs of the syncaccount table of SyncAccountProvider.
 */
public class SyncAccount {
    public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(SyncAccountProvider.PROVIDER_ID,
            "syncaccount");

    /**
     * The URI of one account row.
     */
    public static Uri getContentUri(long a_Id) {
        // The id becomes the last path segment, so id 5 gives CONTENT_URI followed by "/5".
        return ContentUris.withAppendedId(CONTENT_URI, a_Id);
    }
}
