/*
 * Application class that builds the configuration from resources, then creates the shared
 * synchronization observer, which stays in a static field until termination.
 */
package com.dalvato.app;

import com.dalvato.service.sync.SyncObserver;
import com.dalvato.widget.ApplicationEx;

/**
 * The {@link #onCreate()} initializes the application configuration and the synchronization observer.
 *
 */

public class ClonePhone extends ApplicationEx {

    public static final String ACTION_YES_SERVICE_STARTED = "uk.co.ee.clonephone.service.DeviceService.yes.service.started";

    public static final String ACTION_SERVICE_STARTED = "uk.co.ee.clonephone.service.DeviceService.service.started";

    /** The synchronization observer.  */
    public static SyncObserver mSyncObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Parse and set application parameters.
        new AppConfig(getResources());

        // Created only after the configuration has been built, and given the application context
        // rather than this object.
        mSyncObserver = new SyncObserver(this.getApplicationContext());
    }

    @Override
    public void onTerminate() {
        // Clearing the static reference lets the observer be collected.
        mSyncObserver = null;
        super.onTerminate();
    }
}
