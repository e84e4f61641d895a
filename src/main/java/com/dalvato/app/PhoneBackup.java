/*
 * Application class that only builds the configuration from resources at start-up; unlike
 * ClonePhone, it creates no synchronization observer.
 */
package com.dalvato.app;

import com.dalvato.widget.ApplicationEx;

/**
 * The {@link #onCreate()} initializes the application configuration.
 *
 */
public class PhoneBackup extends ApplicationEx {

    public static final String ACTION_SERVICE_STARTED = "uk.co.ee.clonephone.service.DeviceService.service.started";

    @Override
    public void onCreate() {
        super.onCreate();
        // Parse and set application parameters.
        new AppConfig(getResources());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
