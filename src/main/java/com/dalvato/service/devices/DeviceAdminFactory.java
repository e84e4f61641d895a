package com.dalvato.service.devices;

import android.content.Context;

import com.dalvato.tools.VersionTools;

/**
 * 
 * Factory used to create a DeviceAdmin manager depending on the API level
 *
 */
public class DeviceAdminFactory
{
    public static DeviceAdmin create(Context a_Context)
    {
        // DevicePolicyManager exists from API level 8, so earlier versions fall back to
        // DeviceAdmin15.
        if (VersionTools.getSdkVersion() >= 8)
        {
            return new DeviceAdmin20(a_Context);
        }
        else
        {
            return new DeviceAdmin15(a_Context);
        }
    }
 
}
