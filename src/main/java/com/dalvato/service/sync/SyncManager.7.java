package com.dalvato.service.sync;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.http.BBasicTransportParams;
import com.dalvato.http.BTransportParamsFactory;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.devices.Device;
import com.dalvato.service.devices.DeviceListParserConfig;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.BSuspendInfos;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import uk.co.ee.clonephone.R;

public class SyncManager extends BAbstractServiceComponent implements
        BSyncLauncher.ISyncLauncherEvent, BatteryExManager.BatteryEventListener {
    protected IConnectorFactory mConnectorFactory;
    protected Context mContext;
    protected boolean mCookiesEnabled;
    protected Map mHttpHeaders;
    protected BSyncLauncher mRemoteSyncManager;
    protected boolean mWifiAuthByToken;
    protected boolean mProxyManagementEnabled = true;
    protected boolean mUseProxy = false;
    /**
     * The message size limits and retry settings below are defaults. They reach the engine only
     * through setSyncParameters.
     */
    protected int mMaxMsgSize = 10000;
    protected int mMaxMsgSizeWifi = 10000;
    protected int mMaxMsgSizeMultiMediaWifi = 100000;
    protected int mRetryDelay = 500;
    protected int mConnectionRetries = 1;
    protected boolean mCompressionEnabled = false;
    /**
     * The maximum number of authentication attempts, passed unchanged to the transport params in
     * setSyncParameters.
     */
    private int _nMaxAuthAttempts = 6;
    private int _timeout = SyncManager.DEFAULT_TIMEOUT_CELLULAR;
    private int _timeoutWifi = SyncManager.DEFAULT_TIMEOUT_WIFI;
    private String _transportClassName = null;
    private TVoxSyncAccount mVoxSyncAccount = null;

    /**
     * Unlike getDBName, this resolves through the static BConnectorFactoryBase helper and not
     * through mConnectorFactory.
     */
    private String getDatabaseName(int a_DbId) {
        return BConnectorFactoryBase.getVoxDefaultHTTPHeaderDBName(a_DbId);
    }

    /**
     * getContactDBName resolves this id through the connector factory, so the name follows the
     * factory's mapping.
     */
    protected static int getContactDBId() {
        return 2;
    }

    protected String getContactDBName() {
        return getDBName(getContactDBId());
    }

    protected String getDBName(int a_DbId) {
        return mConnectorFactory.getDatabaseName(a_DbId);
    }

    protected int getDBId(String a_DbName) {
        return mConnectorFactory.getDatabaseId(a_DbName);
    }

    protected String getSyncServerUrl() {
        return SyncCoreServices.getServerUrl(mContext);
    }

    protected String getSyncServerUrlWifi() {
        return SyncCoreServices.getServerUrlWifi(mContext);
    }

    protected boolean syncOverWifi() {
        return SyncCoreServices.syncOverWifi(mContext);
    }

    protected boolean isSynclaunchedOnContactModification() {
        return false;
    }

    /**
     * Returns true while "firstLaunch" is unset or true, or when "termsValidation" is explicitly
     * false. A missing terms preference counts as validated. A null context is never treated as
     * first use.
     */
    protected boolean isFirstUse() {
        boolean firstuse = true;
        if (mContext != null) {
            firstuse = PreferencesManager.getBoolean(mContext,
                    "Settings", "firstLaunch", true);
            if (!firstuse) {
                boolean bTermAndCondition = PreferencesManager.getBoolean(
                        mContext, "Settings",
                        "termsValidation", true);
                if (bTermAndCondition == true) {
                    firstuse = false;
                } else {
                    firstuse = true;
                }
            }
        } else {
            firstuse = false;
        }
        return firstuse;
    }

    /**
     * To add specific http headers by subclasses
     * 
     * @param a_SyncParam
     *            The sync parameter object.
     */
    protected void addSpecificHttpHeader(final TSyncParam a_SyncParam) {
    }

    /**
     * Does nothing when there is no default sync account. Otherwise it fills an empty
     * ContactAccount with the sync account's Username as name and Label as type before applying
     * both flags.
     */
    private void enableAutoSync(boolean a_AutoSync, boolean a_Syncable) {
        Log.i("CLONEPHONE", "SyncManager - enableAutoSync - AutoSync = "
                + a_AutoSync + " - Syncable = " + a_Syncable);

        final TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(
                mContext, 1);
        if (oSyncAccount != null) {
            final ContactAccount oContactAccount = ContactAccountFactory
                    .createEmpty();
            if (oContactAccount != null) {
                oContactAccount.name = oSyncAccount.Username;
                oContactAccount.type = oSyncAccount.Label;
                oContactAccount.enableAutoSync(a_AutoSync);
                oContactAccount.enableSyncable(a_Syncable);
            }
        }
    }

    protected String getUserAgent(Object a_Context) {
        if ("clonephone".equals("mydigit") && (a_Context != null)) {
            return getUserAgentForMyDigit("SyncClient",
                    (Context) a_Context);
        }
        return BBasicTransportParams.getUserAgent("SyncClient");
    }

    /**
     * Build a simple user agent.
     * 
     * @param a_AppName
     *            The client application name.
     * @return String representing the user agent.
     */
    protected static String getUserAgent(final String a_AppName) {
        return BBasicTransportParams.getUserAgent(a_AppName);
    }

    /**
     * Builds, for example,
     * "BYTEL/<app_name>/<versionName>/<Build.MODEL>/<Build.VERSION.RELEASE>/WIFI". The last
     * segment is WIFI, 2G, 3G or UNKNOWN. When there is no active network, UNKNOWN is used.
     */
    public static String getUserAgentForMyDigit(final String a_AppName,
            final Context a_Context) {
        /*
         * HTTP header is:
         * BYTEL/<application>/<version>/<device_model>/<OS>/<network_use> where
         * <application> = applicationName <network_use> = WIFI (if the device
         * is connected by wifi) 2G (if the device is connected by GPRS or EDGE)
         * 3G (if the device is connected by UMTS) UNKNOWN (otherwise)
         */
        String userAgent = "BYTEL/";

        // Get an instance of the Package Manager
        final PackageManager pm = a_Context.getPackageManager();
        try {
            try {
                // ask the package manager to look for a specific application
                final PackageInfo pi = pm.getPackageInfo(
                        a_Context.getPackageName(), 0);
                userAgent = userAgent + a_Context.getResources().getString(R.string.app_name);
                // Application Version
                userAgent = userAgent + "/" + pi.versionName;
                // Device model and OS version
                userAgent = userAgent + "/" + Build.MODEL;
                userAgent = userAgent + "/" + Build.VERSION.RELEASE + "/";

                ConnectivityManager connMgr = (ConnectivityManager) a_Context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null) {
                    final String networkType = networkInfo.getTypeName();
                    if (networkType.equalsIgnoreCase("WIFI")) {
                        userAgent = userAgent + "WIFI";
                    } else {
                        if (networkType.equalsIgnoreCase("MOBILE")) {
                            TelephonyManager telephonyManager = (TelephonyManager) a_Context
                                    .getSystemService(Context.TELEPHONY_SERVICE);
                            int phoneType = telephonyManager
                                    .getNetworkType();
                            if(AppConfig.DEBUG)
                            {
                                Log.d("CLONEPHONE_SRV", "SyncManager - getUserAgentForMyDigit - phoneType = " + phoneType);
                            }
                            // Only GPRS and EDGE map to 2G and only UMTS maps to 3G. Every other
                            // mobile technology reports "UNKNOWN".
                            switch (phoneType) {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                    userAgent = userAgent + "2G";
                                    break;
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                    userAgent = userAgent + "3G";
                                    break;
                                default:
                                    userAgent = userAgent + "UNKNOWN";
                            }
                        } else {
                            userAgent = userAgent + "UNKNOWN";
                        }
                    }
                } else {
                    userAgent = userAgent + "UNKNOWN";
                }

            } catch (PackageManager.NameNotFoundException e) {
                if(AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE_SRV", "SyncManager - getUserAgent ", e);
                }
            } catch (Exception e) {
                Log.e("CLONEPHONE_SRV", "SyncManager - getUserAgent ", e);
                userAgent = userAgent + "UNKNOWN";
            }
        } catch (Throwable e) {
        }

        return userAgent;
    }

    protected boolean isProxyManagementEnabled() {
        return mProxyManagementEnabled;
    }

    protected boolean isProxyUsed() {
        return mUseProxy;
    }

    protected int getConnectionReties() {
        return mConnectionRetries;
    }

    protected int getMaxSize() {
        return mMaxMsgSize;
    }

    protected int getMaxSizeWifi() {
        return mMaxMsgSizeWifi;
    }

    protected int getRetryDelay() {
        return mRetryDelay;
    }

    protected boolean isWifiAuthByToken() {
        return mWifiAuthByToken;
    }

    /**
     * Saves the contact account type of the authorized device, if there is
     * one.
     * 
     * @param a_Context
     *            The application context
     * @return {@code true} if an authorized device was found and the operation
     *         ends without error
     */
    private boolean setAccount(final Context a_Context) {
        // The result is true as soon as an authorized device exists, even when its contact account
        // is null or does not exist. It turns false only when there is no device or saving the
        // account type fails.
        boolean result = false;
        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", "SyncManager - createAccount");
        }

        Device oDevice = DeviceListParserConfig.getDeviceAuthorized(a_Context);
        if (oDevice != null) {
            result = true;
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE",
                        "SyncManager - setAccount getDeviceAuthorized return true");
            }
            ContactAccount oContactAccount = oDevice.getContactAccount();
            if (oContactAccount != null && oContactAccount.exist()) {
                if(AppConfig.DEBUG)
                {
                    Log.d(
                            "CLONEPHONE",
                            "SyncManager - setAccount saveAccount name "
                                    + oContactAccount.name + " type "
                                    + oContactAccount.type);
                }
                
                if (TVoxSyncAccount.saveTypeAccount(a_Context,
                        oContactAccount.name, oContactAccount.type) == false) {
                    result = false;
                    Log.e("CLONEPHONE", "SyncManager - setAccount saveAccount failed");
                }
            }
        }
        return result;
    }

    /**
     * Returns the number of sync already launched today
     * 
     * @return the number of sync already launched today
     */
    private int getNbSyncDaily() {
        final Calendar calReminder = Calendar.getInstance(); // create calendar
                                                             // instance
        calReminder.setTimeInMillis(System.currentTimeMillis());

        final String sKey = DateTools.dateToUTCWithoutHS(calReminder.getTime());
        // Defaulting to today's key means nothing is removed on the first call. Only a different
        // stored date triggers removal of that older day's counter.
        String sLastSyncDate = PreferencesManager.getString(mContext,
                "Settings", "LastSyncLaunchedDate", sKey);
        // drop the counter of a previous day
        if (!TextUtils.isEmpty(sLastSyncDate)
                && !sLastSyncDate.equalsIgnoreCase(sKey)) {
            PreferencesManager.remove(mContext, "Settings",
                    sLastSyncDate);
        }
        // The counter is stored under the date string itself, so a new day reads 0. This method
        // never writes LastSyncLaunchedDate; only setNbSyncDaily does.
        return PreferencesManager.getInt(mContext,
                "Settings", sKey, 0);
    }

    /**
     * Updates the number of sync already launched today
     * 
     * @param a_NbSync
     *            The number of sync already launched today.
     */
    private void setNbSyncDaily(final int a_NbSync) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The key is recomputed here rather than reused from getNbSyncDaily, so a count read just
        // before midnight is written under the new day's key.
        final String sKey = DateTools.dateToUTCWithoutHS(cal.getTime());
        PreferencesManager.setString(mContext, "Settings",
                "LastSyncLaunchedDate", sKey);
        PreferencesManager.setInt(mContext, "Settings", sKey,
                a_NbSync);
    }

    /**
     * Transfert SyncManager Parameters to sync engine
     * 
     */
    private void setSyncParameters() {
        // Every call builds a fresh transport params object from the current field values and
        // hands it to the engine. Field changes therefore reach the engine only after this runs
        // again.
        if (mRemoteSyncManager != null) {
            BBasicTransportParams httpParams = BTransportParamsFactory
                    .create(_transportClassName);
            httpParams.setUserAgent(getUserAgent(mContext));
            // General parameters
            httpParams.setHeaders(mHttpHeaders);
            httpParams.setProxyManagementEnabled(mProxyManagementEnabled);
            httpParams.setMaxSize(mMaxMsgSize);
            httpParams.setMaxSizeWifi(mMaxMsgSizeWifi);
            httpParams.setMaxSizeMultiMediaWifi(mMaxMsgSizeMultiMediaWifi);
            httpParams.setConnectionRetries(mConnectionRetries);
            httpParams.setConnectionTimeout(_timeout);
            httpParams.setConnectionTimeoutWifi(_timeoutWifi);
            httpParams.setRetryDelay(mRetryDelay);
            httpParams.setCookiesEnabled(mCookiesEnabled);
            httpParams.setCompressionEnabled(mCompressionEnabled);

            // Login and password are set only when a sync account is held. Otherwise the params
            // keep whatever the factory created them with.
            if(mVoxSyncAccount != null)
            {
                httpParams.setLogin(mVoxSyncAccount.Username);
                httpParams.setPassword(mVoxSyncAccount.Password);
            }
            httpParams.setMaxAuthAttempts(_nMaxAuthAttempts);

            mRemoteSyncManager.getSyncInfos().setHttpParams(httpParams);

        } else {
            Log.e("CLONEPHONE",
                    "SyncManager - setSyncParameters(): no remote sync manager.");
        }
    }

    /**
     * Does nothing until a remote sync manager exists, so the network type is not stored for a
     * later sync.
     */
    public void updateNetworkType() {
        if (mRemoteSyncManager != null) {
            mRemoteSyncManager.getSyncInfos().setNetworkType(
                    PhoneStateManager.getNetWorkType(mContext));
        }
    }

    public TSyncParam getSyncParam(Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "SyncManager - getSyncParam");
        }
        final boolean isResume = a_Intent.getBooleanExtra("resume", false);
        // if resume, get the database that need to be synchronized
        if (isResume && (a_Intent.getIntArrayExtra("databases") == null)) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE",
                        "SyncManager - getSyncParam: resume is enabled");
            }

            // This must run before the TSyncParam is built, because it writes "databases" and
            // "syncmodes" into the same intent that the constructor reads.
            setResumeDbAndSyncMode(a_Intent);
        }

        return new TSyncParam(a_Intent);
    }

    protected void setResumeDbAndSyncMode(Intent a_Intent) {
        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", "SyncManager - setResumeDbAndSyncMode");
        }

        // Raw lists hold boxed Integers. The loop below unboxes them in the same index order.
        final ArrayList listDbIds = new ArrayList();
        final ArrayList listSyncModes = new ArrayList();
        // load the database that needs to be resumed
        final BSuspendInfos suspendInfos = new BSuspendInfos(mContext);
        suspendInfos.load();
        // check if the resume info exist
        if (suspendInfos.alreadyExist()) {
            if(AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE", "SyncManager - setResumeDbAndSyncMode: resume infos exist");
            }
            final Vector data = suspendInfos.getByteArrays();
            if (data != null) {
                if(AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE", "SyncManager - setResumeDbAndSyncMode: reading resume info, number of db="
                            + data.size());
                }
                Enumeration suspendedDatabasesEnum = data.elements();
                while (suspendedDatabasesEnum.hasMoreElements()) {
                    // Each suspended entry is read as two DataInputStream ints, the database id
                    // then its sync mode. If an entry holds only one int, the id is added but the
                    // mode is not, the two lists end up different in length, and the check below
                    // then drops the whole resume.
                    byte[] byteArray = (byte[]) suspendedDatabasesEnum.nextElement();
                    DataInputStream dataInput = new DataInputStream(
                            new ByteArrayInputStream(byteArray));
                    try {
                        // Read the database id
                        listDbIds.add(new Integer(dataInput.readInt()));
                        // Read the sync mode
                        listSyncModes.add(new Integer(dataInput.readInt()));

                    } catch (IOException e1) {
                        Log.e("CLONEPHONE",
                                "SyncManager - setResumeDbAndSyncMode: IOException while reading suspended info",
                                e1);
                    } finally {
                        try {
                            dataInput.close();
                        } catch (IOException e) {
                            Log.e("CLONEPHONE",
                                    "SyncManager - setResumeDbAndSyncMode: IOException while closing suspended info",
                                    e);
                        }
                    }
                }
                // put the suspended databases in the intent
                if ((listDbIds.size() > 0)
                        && (listDbIds.size() == listSyncModes.size())) {
                    int[] dbIds = new int[listDbIds.size()];
                    int[] syncModes = new int[dbIds.length];
                    for (int i = 0; i < dbIds.length; i++) {
                        dbIds[i] = ((Integer) listDbIds.get(i)).intValue();
                        syncModes[i] = ((Integer) listSyncModes.get(i)).intValue();
                    }
                    if(AppConfig.DEBUG)
                    {
                        Log.d("CLONEPHONE",
                                "SyncManager - setResumeDbAndSyncMode: # of db to resume = "
                                        + dbIds.length);
                    }
                    if (dbIds.length > 0) {
                        a_Intent.putExtra("databases", dbIds);
                        a_Intent.putExtra("syncmodes", syncModes);
                    }
                }
            } else {
                Log.w("CLONEPHONE",
                        "SyncManager - setResumeDbAndSyncMode: no resume data");
            }
        } else {
            if(AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE", "SyncManager - setResumeDbAndSyncMode: no resume info");
            }
        }
    }

    protected void setSyncModes(TSyncParam a_SyncParam) {
        // This log line grows with one entry per database that has a key. The per-iteration debug
        // output therefore repeats the earlier entries.
        String log = "SyncMainType " + a_SyncParam.getSyncMainType();
        if(AppConfig.VERBOSE)
        {
            Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncModes " + log);
        }

        // With no database ids, the method only logs, and the param's sync modes stay as they
        // were.
        if (a_SyncParam.getDbIds() == null) {
            Log.e("CLONEPHONE",
                    "SyncManager - TSyncParam setSyncModes: Database IDs null.");
        } else {
            int[] syncModes = a_SyncParam.getSyncModes();
            // Modes are derived only when none were given. The per-database XML key is the main
            // type plus "SyncMode", so a main type of "Backup" looks up "BackupSyncMode".
            if ((syncModes == null)
                    || ((syncModes != null) && (syncModes.length == 0))) {
                if (!TextUtils.isEmpty(a_SyncParam.getSyncMainType())) {
                    final String sKey = a_SyncParam.getSyncMainType() + "SyncMode";
                    final int dbIds[] = a_SyncParam.getDbIds();
                    syncModes = new int[dbIds.length];
                    for (int i = 0; i < dbIds.length; i++) {
                        final Map<String,String> oMap = mConnectorFactory.getXmlParameters(dbIds[i]);
                        if ((oMap != null) && oMap.containsKey(sKey)) {
                            // A database without the key keeps the array default of 0. A
                            // non-numeric value makes parseInt throw NumberFormatException.
                            syncModes[i] = Integer.parseInt(oMap.get(sKey));
                            log += ", " + dbIds[i] + " SyncModes " + syncModes[i];
                        } else {
                            Log.e("CLONEPHONE",
                                    "SyncManager - TSyncParam setSyncModes FAILED no key for dbId"
                                            + dbIds[i] + " sKey " + sKey);
                        }
                        if(AppConfig.DEBUG)
                        {
                            Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncModes for " + log);
                        }
                    }
                    a_SyncParam.setSyncModes(syncModes);
                } else {
                    if(AppConfig.DEBUG)
                    {
                        Log.e("CLONEPHONE", "SyncManager - TSyncParam setSyncModes connector empty");
                    }
                }
            } else {
                if(AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE",
                            "SyncManager - TSyncParam setSyncModes SyncModes already defined "
                                    + a_SyncParam.getSyncModes().toString());
                }

            }
        }
    }

    protected void setSyncNotifsUI(TSyncParam a_SyncParam) {
        String log = "SyncMainType " + a_SyncParam.getSyncMainType();
        if(AppConfig.VERBOSE)
        {
            Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI " + log);
        }
        final int dbIds[] = a_SyncParam.getDbIds();
        if (dbIds == null) {
            Log.e("CLONEPHONE",
                    "SyncManager - TSyncParam setSyncNotifsUI: Database IDs null.");
        } else {
            boolean[] syncNotifsUI = a_SyncParam.getSyncNotifsUI();
            if ((syncNotifsUI == null)
                    || ((syncNotifsUI != null) && (syncNotifsUI.length == 0))) {
                if (!TextUtils.isEmpty(a_SyncParam.getSyncMainType())) {
                    // The key is the main type plus "SyncNotifUI". When the main type is empty,
                    // nothing is set and the param keeps its null or empty array.
                    final String sKey = a_SyncParam.getSyncMainType() + "SyncNotifUI";
                    syncNotifsUI = new boolean[dbIds.length];
                    for (int i = 0; i < dbIds.length; i++) {
                        // Unlike the sync modes, a database with no "SyncNotifUI" entry defaults
                        // to showing notifications (true), not to false.
                        syncNotifsUI[i] = true;
                        final Map<String,String> oMap = mConnectorFactory.getXmlParameters(dbIds[i]);
                        if ((oMap != null) && oMap.containsKey(sKey)) {
                            syncNotifsUI[i] = Boolean.parseBoolean(oMap.get(sKey));
                            log += ", " + dbIds[i] + " SyncNotifs " + syncNotifsUI[i] ;
                        } else {
                            if(AppConfig.DEBUG)
                            {
                                Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI no key for dbId, so default value " + dbIds[i] + " sKey " + sKey);
                            }
                        }
                    }
                    a_SyncParam.setSyncNotifsUI(syncNotifsUI);
                    if(AppConfig.DEBUG)
                    {
                        Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI for dbId " + log);
                    }
                } else {
                    if(AppConfig.DEBUG)
                    {
                        Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI connector empty");
                    }
                }
            } else {
                if(AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI SyncNotif already defined " + a_SyncParam.getSyncNotifsUI().toString());
                }
            }
        }
    }

    protected void setTransferMode(TSyncParam a_SyncParam) {
        if(AppConfig.VERBOSE)
        {
            Log.d("CLONEPHONE", "SyncManager - TSyncParam setTransferMode");
        }

        final int[] dbIds = a_SyncParam.getDbIds();
        if (dbIds == null) {
            Log.e("CLONEPHONE",
                    "SyncManager - TSyncParam setTransferMode: Database IDs null.");
        } else {
            // combine the transfer modes of all databases
            int transferMode = -1;
            for (int i = 0; i < dbIds.length; i++) {
                final Map<String,String> oMap = mConnectorFactory.getXmlParameters(dbIds[i]);
                if ((oMap != null) && oMap.containsKey("transferMode")) {
                    transferMode = transferMode
                            & Integer.parseInt(oMap.get("transferMode"));
                }
            }
            a_SyncParam.setTransferMode(transferMode);
        }
    }
}
