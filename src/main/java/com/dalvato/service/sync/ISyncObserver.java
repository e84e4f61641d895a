/*
 * Contract for attaching a Handler that receives the sync manager's broadcasts and detaching it
 * again; one overload adds getOldData and a sync type.
 */
package com.dalvato.service.sync;

import android.os.Handler;

/**
 * An observer of the sync manager's broadcasts, handing them to one listener Handler.
 */
public interface ISyncObserver {

    void registerSyncListener(Handler handler);

    void registerSyncListener(Handler handler, boolean getOldData, int a_SyncType);

    void unregisterSyncListener();
}
