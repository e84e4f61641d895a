package com.dalvato.service.sync;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import com.dalvato.app.AppConfig;
import com.dalvato.http.BConnectionFactory;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.impl.ApnParserConfig;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.media.BUploaderEvent;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.widget.MyNotificationProgressBar;
import com.dalvato.widget.UiFromService;
import java.util.Map;

import uk.co.ee.clonephone.R;

public class SyncManager
        extends
            BAbstractServiceComponent implements BSyncLauncher.ISyncLauncherEvent, BatteryExManager.BatteryEventListener {
    /**
     * The log tag associated to the service.
     */
    private static final String TAG = "SyncManager - ";
    /**
     * The notification id when the synchronization is done while the application is running.
     */
    private static final int SYNC_NOTIF_ID = 1;
    /**
     * When the user sets the auto sync this is the delay between two checks.
     */
    protected static final int AUTO_SYNC_INTERVAL = 15000;
    /**
     * The default maximum number of auth attempts
     */
    protected static final int DEFAULT_MAX_AUTH_ATTEMPTS = 6;
    public static final String SYNC_SHARE_OBJECT = "SyncShareObject";
    /**
     * The namespace of the param SyncMode.
     */
    protected static final String SYNC_MODE_PARAM_SUFFIX = "SyncMode";
    /**
     * The namespace of the param SyncNotifUI.
     */
    protected static final String SYNC_NOTIF_PARAM_SUFFIX = "SyncNotifUI";
    /**
     * The strings which can be given to the param value SyncMode.
     */
    protected static final String SYNC_MODE_MANUAL = "manual";
    protected static final String SYNC_MODE_SCHEDULED = "scheduled";
    protected static final String SYNC_MODE_CLIENT_ALERT = "client alert";
    protected static final String SYNC_MODE_SERVER_ALERT = "server alert";
    protected static final String SYNC_TYPE_BROWSING = "browsing";
    /**
     * The SyncCmd value of a contact sync.
     */
    protected static final int SYNC_CMD_CONTACT = 0;
    /**
     * A constant to ask the modifications of an item in the UI.
     */
    protected static final int CHECK_MODIFICATION_CMD = 10;
    /**
     * A constant to specify the offset of the custom commands.
     */
    protected static final int CUSTOM_CMD_OFFSET = 100;
    /**
     * The product line of the application.
     */
    protected String mProductLine = null;
    protected static final String PRODUCT_LINE_BACKUP = "backup";
    protected static final String PRODUCT_LINE_SYNC = "sync";
    private static String mMediaStoreDirectory;
    /**
     * The URLs of sync server.
     */
    protected static String SYNC_SERVER_URL = "";
    protected static String SYNC_SERVER_WIFI_URL = "";
    /**
     * The allowed roaming.
     */
    protected static boolean SYNC_WHILE_ROAMING = true;
    /**
     * Enables sync over Wifi.
     */
    protected static boolean SYNC_OVER_WIFI = false;
    /**
     * Activates if authentification is done with MSISDN
     */
    protected static boolean AUTH_MSISDN = false;
    /**
     * True if it's the backup application.
     */
    protected static boolean BACKUP_PRODUCT = false;
    /**
     * The package download URL.
     */
    protected static String PACKAGE_DOWNLOAD_URL = "";
    /**
     * The maximum media sizes.
     */
    protected static long MAX_PHOTO_SIZE = 0, MAX_VIDEO_SIZE = 0, MAX_AUDIO_SIZE = 0, MAX_FILE_SIZE = 0;
    /**
     * The maximum number of syncs per day.
     */
    protected static long MAX_NB_DAILY_SYNC = 50; // 50 sync/day
    protected static long ONE_MIN_INTERVAL = 60 * 1000;
    /**
     * The default timeouts.
     */
    protected static int DEFAULT_TIMEOUT_CELLULAR = 60000; // 60s
    protected static int DEFAULT_TIMEOUT_WIFI = 180000; // 180s
    /**
     * The id of the end sync notification.
     */
    private static int END_SYNC_NOTIF_ID = R.string.sync_done_title;
    protected NotificationManager mNotificationManager;
    protected Context mContext;
    protected MyNotificationProgressBar mMyNotificationProgressBar;
    protected BSyncLauncher mRemoteSyncManager;
    private BUploaderEvent mFilesUploaderEvent;
    protected SyncQueueManager mSyncQueueManager;
    protected String mAccountLogin;
    protected String mAccountPassword;
    // Communication to the UI thread.
    protected UiFromService mUiFromService;
    protected boolean mCookiesEnabled;
    private ApnParserConfig mApnParserConfig;
    // The default value of header
    protected Map mHttpHeaders;
    protected boolean mProxyManagementEnabled = true;
    protected boolean mUseProxy = false;
    // The message limit sizes.
    protected int mMaxMsgSize = 10000;
    protected int mMaxMsgSizeWifi = 10000;
    protected int mMaxMsgSizeMultiMediaWifi = 100000;
    // Define the configuration of Retry connection to the server on failed
    // state
    protected int mRetryDelay = 500;
    protected int mConnectionRetries = 1;
    // Compression is disabled by default
    protected boolean mCompressionEnabled = false;
    private String mProductLanguage = "en";
    protected boolean mSyncStarted;
    protected boolean mRegistered;
    // A lock used to keep the phone on during the synchronization
    protected PowerManager.WakeLock mWakeLock;
    protected WifiManager.WifiLock mWifiLock;
    // Tells that the service is cleaned after a sim swap
    protected boolean mCleanServiceAfterSimSwap;
    protected boolean mShowEnableServiceNotification;
    // Tells that the sync shows a "Sync Terminated" notification
    protected boolean mShowSyncTerminatedNotification;
    protected boolean mSyncCaresBatteryLevel;
    // Tells when the sync is interrupted because the battery
    // Level is too low
    private boolean mSyncSuspendedBattery;
    protected boolean mSimSwapManagement;
    private boolean mSwitchingApn;
    // The Network state manager
    protected NetworkManager.INetworkEventRegister mNetworkEventRegister;
    protected boolean mNotifyUserOnSyncError;
    // The sync is supposed to manage SiteMinder authentication or not
    protected boolean _SiteMinderAuthEnabled = false;
    protected boolean mWifiAuthByToken;
    // The maximum number of authentication attempts
    private int _nMaxAuthAttempts = DEFAULT_MAX_AUTH_ATTEMPTS;
    private int _timeout = DEFAULT_TIMEOUT_CELLULAR;
    private int _timeoutWifi = DEFAULT_TIMEOUT_WIFI;
    private String _transportClassName = null;
    private PhoneStateManager.PhoneStateShareObject mPhoneStateShareObject;
    protected TSyncParam mOngoingSyncParam;
    private TSyncParam mSyncParam;
    private SyncShareObject mSyncShareObject;
    private boolean mRefreshMediaReceived;
    protected boolean mRefreshSyncDateEnable = false;
    protected int mLastOperationsListSize = 0;
    private BatteryExManager.IBatteryExEventRegister mBatteryExEventRegister;
    /**
     * A handler of synchroniser activities
     */
    private final Handler mHandler = new Handler();
    /**
     * A runnable for event management, if you do not want to run treatment in the synchronizer thread
     */
    private ManageEventThread mManageEventThread = new ManageEventThread();
    private boolean mStarted = false;
    private boolean mWaiting;
    private boolean mSyncStopping;
    protected boolean mbModeAppStatus;
    private long mMaxNbDailySync = MAX_NB_DAILY_SYNC;
    protected IConnectorFactory mConnectorFactory;
    private class ManageEventThread implements Runnable{

        int mnSyncState;
        int mnDbId;
        String msParam;
        long mlParam1;
        long mlParam2;
        long mlParam3;
        long mlParam4;
        boolean mFinished;

        @Override
        public void run() {
            eventThread(mnSyncState, mnDbId, msParam, mlParam1, mlParam2, mlParam3, mlParam4);
            mFinished = true;
        }
    }
    private boolean mLight;
    /**
     * The minimal interval (in milliseconds) between two retry syncs.
     */
    private long mRetrySyncMinInterval = 0;
    /**
     * The last time of the retry sync.
     */
    private long mLastRetrySyncTime = 0;
    /**
     * Specifies if to display the sync notification.
     */
    protected boolean mShowSyncNotification = true;
    protected boolean mShowSyncNotificationConf = true;
    private TVoxSyncAccount mVoxSyncAccount = null;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {

            if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.startsync")) {
                final Intent oIntent = a_Intent;
                Thread startSyncThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mSyncQueueManager.startSyncAsap(oIntent);
                    }
                });
                startSyncThread.setName("StartSync");
                startSyncThread.start();
            } else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.stopsync")) {
                if (mSyncStarted) {
                    final boolean bForce = a_Intent.getBooleanExtra("closeconnection", true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            stopSync(bForce);
                        }
                    }).start();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.resumelastsync")) {
                Thread resumeLastSyncThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        resumeLastSync();
                    }
                });
                resumeLastSyncThread.setName("resumeLastSync");
                resumeLastSyncThread.start();
            } else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.actionenableautosync")) {
                final boolean bAutoSync = a_Intent.getBooleanExtra("autosync", false);
                final boolean bSyncable = a_Intent.getBooleanExtra("syncable", false);
                
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        enableAutoSync(bAutoSync, bSyncable);

                    }
                });
                t.start();
            } else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.cleanservice")) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "CLEAN_SERVICE");
                }
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        cleanMapping();
                        cleanPersistentInfos();
                        BConnectionFactory.removeAllCookies(mContext);
                    }
                }).start();
            }else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.resetsyncinfo")){
                resetSyncInfos(a_Intent.getBooleanExtra("reseturl", false));
            } else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.synclogin")) {
                syncLogin(a_Intent.getStringExtra("username"), a_Intent.getStringExtra("password"));
            }else if(a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.synclogout")){
                syncLogout();
                    BConnectionFactory.removeAllCookies(mContext);
            }else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.contactmodified")) {
                if (isSynclaunchedOnContactModification()) {
                    Thread startSyncThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Start Sync action on the contact database only
                            Intent oIntent = new Intent("uk.co.ee.clonephone.service.sync.SyncManager.startsync")
                                    .putExtra("synccmd", 1)
                                    .putExtra("syncmodes", new int[]{202})
                                    .putExtra("resume", false)
                                    .putExtra("roaming", syncWhileRoaming())
                                    .putExtra("synctype", 2)
                                    .putExtra("retrysync", false)
                                    .putExtra("stopifnochange", true);
                            startSync(oIntent.getExtras(), new int[]{getContactDBId()});
                        }
                    });
                    startSyncThread.setName("StartSync");
                    startSyncThread.start();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.actionhidenotification")) {

                if (a_Intent.getBooleanExtra("simplenotification", false)) {
                    hideSimpleNotification();
                    hideSyncTerminatedNotification();
                } else {
                    hideNotification();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.accountupdated")) {

                hideSimpleNotification();
                hideNotification();
                cleanMapping();
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        cleanPersistentInfos();
                    }
                }).start();

                // Reset app status info
                SyncAppStatusManager.reset(mContext);
            } else if (a_Intent.getAction().equals("uk.co.ee.clonephone.service.sync.SyncManager.setaccountsettings")) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "set account settings.");
                }
                final String login = a_Intent.getStringExtra("login");
                final String password = a_Intent.getStringExtra("password");
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        setAccountSettings(login, password, null);
                    }
                }).start();
            } else if (a_Intent.getAction().equals("uk.co.ee.clonephone.service.impl.PhoneStateManager.simready")) {
                if (a_Intent.getBooleanExtra("simswap", false)) {
                    if (mCleanServiceAfterSimSwap) {
                        if (AppConfig.DEBUG) {
                            Log.d("CLONEPHONE", TAG + "sim swap => clean");
                        }
                        SyncCoreServices.cleanService(mContext);
                    }
                }
            } else if (a_Intent.getAction().equals("uk.co.ee.clonephone.service.sync.SyncManager.firstuse")) {
                final boolean bFirstUse = a_Intent.getBooleanExtra("param_firstuse", true);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        PreferencesManager.setBoolean(mContext, "Settings", "firstLaunch", bFirstUse);
                    }
                }).start();
            } else if (a_Intent.getAction().equals("uk.co.ee.clonephone.sync.client.media.MediaManager.ActionRefreshMedia")) {
                mRefreshMediaReceived = true;
            }
        }
    };

    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects) {

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "SYNCMANAGER ONCREATE");
        }

        create(serviceManager, configParams, a_ShareObjects);
    }
}
