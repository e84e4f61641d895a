/*
 * Builds and caches one IDevice per process. setContext stores a context and product name. The
 * first getInstance then takes a class name from the authorized-device config, instantiates that
 * class by reflection or falls back to AndroidDevice, calls init, and drops the stored values.
 */
package com.dalvato.sync.client.devices;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.Device;
import com.dalvato.service.devices.DeviceListParserConfig;
import com.dalvato.sync.client.devices.android.AndroidDevice;
import com.dalvato.sync.client.engine.engineclient.IDevice;

public class DeviceFactory {

    private static final String TAG = "DeviceFactory - ";

    /**
     * Once non-null, it is returned by every later call and never replaced.
     */
    private static IDevice _device = null;

    private static Context _context = null;
    
    private static String _productName = null;

    /**
     * Must run before the first getInstance; the argument is cast to Context.
     */
    public static void setContext(Object a_Context, String a_ProductName) {
        _context = (Context) a_Context;
        _productName = a_ProductName;
    }

    private static IDevice createInstance() {
        // A null result leaves the class name empty, which selects AndroidDevice below.
        Device oDevice = DeviceListParserConfig.getDeviceAuthorized(_context);

        String strClassName = "";
        if (oDevice != null) {
            strClassName = oDevice.getDeviceClass();
        }
        return createInstance(strClassName);
    }

    private static IDevice createInstance(String a_ClassName) {
        if (_device == null) {
            try {
                if (!TextUtils.isEmpty(a_ClassName)) {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "createInstance using class: " + a_ClassName);
                    }

                    // The class needs a no-argument constructor; reflection failures are logged
                    // and leave _device null.
                    _device = (IDevice) Class.forName(a_ClassName).newInstance();
                    _device.init(_context, _productName);
                } else {
                    _device = new AndroidDevice();
                    _device.init(_context, _productName);
                }
            } catch (IllegalAccessException ex) {
                Log.e("CLONEPHONE_SRV", TAG + "IllegalAccessException : " + ex.toString());
            } catch (InstantiationException ex) {
                Log.e("CLONEPHONE_SRV", TAG + "InstantiationException : " + ex.toString());
            } catch (ClassNotFoundException ex) {
                Log.e("CLONEPHONE_SRV", TAG + "ClassNotFoundException : " + ex.toString());
            }
        }
        return _device;
    }

    public static IDevice getInstance() {
        if (_device == null && _context != null) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "getInstance createInstance");
            }
            // If creation failed, the context is still cleared below, so later calls return null
            // until setContext runs again.
            _device = createInstance();
            // Evite de conserver des references de ces variables static
            _context = null;
            _productName = null;
        }
        return _device;
    }
}
