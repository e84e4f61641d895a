/*
 * Describes the running Android phone to the sync engine: identifiers, build and telephony
 * details, and fixed answers for encoding, contact visibility, alert delay and URL parameters. The
 * device id is worked out once and cached per instance, while the device key is read from the sync
 * account provider on every call. init must run first, since every method that reaches the system,
 * the preferences or the provider uses the context it stores.
 */
package com.dalvato.sync.client.devices.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.http.ITransportParams;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.engine.engineclient.TDeviceInfo;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.VersionTools;

import java.util.UUID;

/**
 * Default device: any Android phone not listed with its own device class.
 */
public class AndroidDevice implements IDevice {

    private static final String TAG = "AndroidDevice - ";

    /** Preferences holding the generated device id */
    private static final String PREFS_NAME = "device";

    private static final String PREFS_DEVICE_ID = "deviceid";

    private Context mContext;

    private String mDeviceId;

    @Override
    public void init(Context a_Context, String a_ProductName) {
        // Prefers the application context, which lives as long as the process, and falls back to
        // the given one when that is null.
        mContext = a_Context.getApplicationContext() != null ? a_Context.getApplicationContext() : a_Context;
    }

    /**
     * The Android id of the device; when the system gives none, an id generated once and kept
     * in the preferences.
     */
    @Override
    public String getDeviceId() {
        // Cached after the first call, so the system setting and the preferences are read at most
        // once per instance.
        if (mDeviceId == null) {
            String id = null;
            try {
                // A failing lookup is logged and treated like a missing id, so the preferences
                // take over.
                id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (RuntimeException ex) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "no android id", ex);
                }
            }
            if (TextUtils.isEmpty(id)) {
                SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                id = prefs.getString(PREFS_DEVICE_ID, null);
                if (id == null) {
                    // A random UUID with its dashes removed: 32 hex characters.
                    id = UUID.randomUUID().toString().replace("-", "");
                    // commit writes synchronously, so a later instance, even after a restart,
                    // reads this same id instead of generating another.
                    prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
                }
            }
            mDeviceId = id;
        }
        return mDeviceId;
    }

    /**
     * The key the server gave to the device, stored in the selected account.
     */
    @Override
    public String getDeviceKey() {
        String deviceKey = null;
        Cursor cursor = null;
        try {
            // Looks for the selected account of type 0 and takes the devicekey column of the first
            // matching row.
            cursor = mContext.getContentResolver().query(Sync.Account.CONTENT_URI,
                    new String[] { "devicekey" }, "selected=1 AND type=0", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                deviceKey = cursor.getString(0);
            }
        } catch (RuntimeException ex) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "no account to read the device key from", ex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // No row, a null column or a failed query all give an empty string, never null.
        return (deviceKey != null) ? deviceKey : "";
    }

    @Override
    public String getPlateformName() {
        return "Android";
    }

    @Override
    public String getFullModelName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public String getOEM() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getSoftwareManufacturer() {
        return Build.BRAND;
    }

    @Override
    public String getSoftwareVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public TDeviceInfo getSystemInfo() {
        TDeviceInfo info = new TDeviceInfo();
        info.TEL_DEVICE_ID = getDeviceId();
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // When the telephony service is missing or refuses access, TEL_SOFTWARE_VERSION and MSISDN
        // stay unset while the build fields below are still filled.
        if (tm != null) {
            // Both need the phone state permission, which the app may not hold
            try {
                info.TEL_SOFTWARE_VERSION = tm.getDeviceSoftwareVersion();
                info.MSISDN = tm.getLine1Number();
            } catch (SecurityException ex) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "phone state not readable", ex);
                }
            }
        }
        info.VERSION_RELEASE = Build.VERSION.RELEASE;
        info.VERSION_SDK = Integer.toString(Build.VERSION.SDK_INT);
        info.VERSION_INCREMENTAL = Build.VERSION.INCREMENTAL;
        info.ID = Build.ID;
        info.DEVICE = Build.DEVICE;
        info.BOARD = Build.BOARD;
        info.MANUFACTURER = Build.MANUFACTURER;
        info.FINGERPRINT = Build.FINGERPRINT;
        info.MODEL = Build.MODEL;
        info.PRODUCT = Build.PRODUCT;
        info.HOST = Build.HOST;
        return info;
    }

    @Override
    public boolean isEmulator() {
        // True when any of the three build values carries one of these emulator markers; a null
        // value just skips its own test.
        return (Build.FINGERPRINT != null && Build.FINGERPRINT.startsWith("generic"))
                || (Build.MODEL != null && (Build.MODEL.contains("Emulator") || Build.MODEL.contains("sdk")))
                || (Build.PRODUCT != null && Build.PRODUCT.contains("sdk"));
    }

    /**
     * Only the contacts API of Android 1.x needs the old encoding.
     */
    @Override
    public boolean oldEncoding() {
        return VersionTools.getSdkVersion() < Build.VERSION_CODES.ECLAIR;
    }

    /**
     * The contacts written on a plain Android device stay visible without a group.
     */
    @Override
    public boolean forceContactAsVisible() {
        return false;
    }

    /**
     * A plain Android device syncs as soon as the server alert arrives.
     */
    @Override
    public long getSyncDelayAfterSan() {
        return 0;
    }

    /**
     * A plain Android device adds no parameter.
     */
    @Override
    public String addUrlParameters(String a_Url, ITransportParams a_Params) {
        return a_Url;
    }
}
