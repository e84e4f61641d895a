/*
 * Base for personal-information observers that each watch a single database id supplied by the
 * caller, with no content URIs and no revision step. Its static helpers record or clear that id
 * through the base class, then broadcast the set or suspend action with the id and a start-sync
 * flag. The intents use the same action and extra names as the media observer, but carry one id
 * instead of a mask.
 */
package com.dalvato.service.sync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public abstract class SyncPimObserver extends SyncAbstractObserver {

    private static final String TAG = "SyncPimObserver - ";

    /**
    * {@inheritDoc}
    */
    @Override
    protected Uri[] getUri() {
        // Returns null, not an empty array.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected void updateRevisions() {
    }

    protected static void setSyncAtChange(Context a_Context, int a_dbId, boolean a_bStartSync) {
        // The id is stored through setDbAtChange before the broadcast is sent.
        setDbAtChange(a_Context, a_dbId);
        setObserver(a_Context, a_dbId, a_bStartSync);
    }

    protected static void setObserver(Context a_Context, int a_dbId, boolean a_bStartSync) {
        Intent intent = new Intent(
                "uk.co.ee.clonephone.service.sync.SyncAbstractObserver.setContentObserver");
        intent.putExtra("database_id", a_dbId);
        intent.putExtra("startsync", a_bStartSync);
        a_Context.sendBroadcast(intent);
    }

    protected static void unsetSyncAtChange(Context a_Context,
            int a_dbId, boolean a_bStartSync) {
        // The id is cleared through unsetDbAtChange before the suspend broadcast is sent.
        unsetDbAtChange(a_Context, a_dbId);
        unsetObserver(a_Context, a_dbId, a_bStartSync);
    }

    protected static void unsetObserver(Context a_Context, int a_dbId,
            boolean a_bStartSync) {
        Intent intent = new Intent(
                "uk.co.ee.clonephone.service.sync.SyncAbstractObserver.suspendContentObserver");
        intent.putExtra("database_id", a_dbId);
        intent.putExtra("startsync", a_bStartSync);
        a_Context.sendBroadcast(intent);
    }
}
