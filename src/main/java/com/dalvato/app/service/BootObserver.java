/*
 * Starts BackupService whenever any broadcast reaches this receiver, whatever its action.
 */
package com.dalvato.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * This class is an observer that starts the backup service when it receives a broadcast
 */
public class BootObserver extends BroadcastReceiver {

    /**
     * Starts the BackupService.
     */
    @Override
    public void onReceive(final Context a_Context, final Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.v("CLONEPHONE_SRV", "BootObserver - onReceive ="
                    + a_Intent.describeContents());
        }
        // Calling startService on a running service creates no second instance; it only delivers
        // another start request.
        a_Context.startService(new Intent(a_Context, BackupService.class));

    }

}
