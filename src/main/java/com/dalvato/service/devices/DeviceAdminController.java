package com.dalvato.service.devices;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * This is the controller of the admin device
 * Receives the password events and broadcasts the unlock notification
 */
public class DeviceAdminController extends DeviceAdminReceiver    
{
    private static final String TAG = "DeviceAdminController - ";
    
    /**
     * sent when the device is unlocked
     */
    public static final String ACTION_DEVICE_UNLOCKED = "uk.co.ee.clonephone.service.devices.DeviceAdminController.ACTION_DEVICE_UNLOCKED";
    
    /**
     * A failed attempt calls sendUnlockInfo with false, which broadcasts nothing. Only a correct
     * password produces ACTION_DEVICE_UNLOCKED.
     */
    @Override
    public void onPasswordFailed(Context context, Intent intent)
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG+"onPasswordFailed");
        sendUnlockInfo( context, false );
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent)
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG+"onPasswordSucceeded");
        sendUnlockInfo( context, true );
    }
    
    
    /**
     * Send an intent in case of unlock: ACTION_DEVICE_UNLOCKED 
     * @param context
     * @param a_bUnLock
     */
    private void sendUnlockInfo(Context context, boolean a_bUnLock)
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG+"sendUnlockInfo - unlock = "+a_bUnLock);
        
        // Receivers must register for this exact action string. The intent carries no extras.
        if( a_bUnLock )
        {
            // if the right password has been entered
            // we alert that the device is unlock
            Intent unlockIntent = new Intent(ACTION_DEVICE_UNLOCKED);
            context.sendBroadcast(unlockIntent);
        }
    }

}
