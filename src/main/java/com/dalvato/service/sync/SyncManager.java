/*
 * Runs data synchronizations for an Android service. It reads its settings in create() and
 * receives start, stop, resume, login and cleanup requests as internal broadcasts. Each request
 * becomes a TSyncParam that startSyncIfPossible checks (busy state, account, retry interval, daily
 * quota, network) before launchSync drives BSyncLauncher under wake and wifi locks. Engine
 * progress comes back through event(), is posted to a Handler and handled by eventThread, which
 * updates the progress notification and rebroadcasts the state. The receiver's worker threads, the
 * battery callbacks and the launch path share the flags mSyncStarted, mSyncStopping and mWaiting,
 * so a new request waits or is refused while another runs. create() must run first, since it
 * builds the launcher, queue manager, locks and registrations that the other methods dereference.
 */
package com.dalvato.service.sync;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.app.BAppConfig;
import com.dalvato.http.BBasicTransportParams;
import com.dalvato.http.BConnectionFactory;
import com.dalvato.http.BTransportParamsFactory;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.devices.Device;
import com.dalvato.service.devices.DeviceListParserConfig;
import com.dalvato.service.impl.ApnParserConfig;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.ConnectorParamFactory;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation.TConversationConnectorParameters;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.sms.TSmsCacheConnectorParameters;
import com.dalvato.sync.client.engine.encoder.file.TFileParams;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.BLastSyncInfos;
import com.dalvato.sync.client.engine.engineclient.BSuspendInfos;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.media.BUploaderEvent;
import com.dalvato.sync.client.media.connector.file.TFileId;
import com.dalvato.sync.client.media.connector.folder.TFolderParameters;
import com.dalvato.sync.client.media.connector.getFile.TGetParameters;
import com.dalvato.sync.client.pim.event.CalendarTools;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.ActivityManagerTools;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.util.PlatformLib;
import com.dalvato.widget.MyNotificationProgressBar;
import com.dalvato.widget.NotificationProgressFactory;
import com.dalvato.widget.UiFromService;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import uk.co.ee.clonephone.R;

/**
 * Sync service component that reads its settings in create(), launches syncs through BSyncLauncher
 * and reacts to sync-launcher and battery events. The static settings below are shared by every
 * instance, and each create() call overwrites them.
 * Sync manager, manages the sync start/stop.
 * Sync manager handle the sync operation.
 */
@SuppressWarnings("unchecked")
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
    /**
     * Scope name of the share object; create() passes the same text when it builds
     * mSyncShareObject, and getShareObject returns that object until onDestroy clears it.
     */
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
    /**
     * setHttpHeader writes these same texts as literals into the x-vox-syncmode header: SyncType
     * 1, 2 and 3 give the scheduled, client alert and server alert texts, and any other value
     * keeps manual.
     */
    protected static final String SYNC_MODE_SCHEDULED = "scheduled";
    protected static final String SYNC_MODE_CLIENT_ALERT = "client alert";
    protected static final String SYNC_MODE_SERVER_ALERT = "server alert";
    /**
     * setSyncType stores this same text as the sync type when one of the ids 16, 16384, 32768 or
     * 1048576 runs in mode 204, 205, 209 or 210.
     */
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
    /**
     * create() assigns these same literals to mProductLine: the sync line when ProductLineSync
     * parses as true, the backup line otherwise, before an explicit ProductLine value can replace
     * either.
     */
    protected static final String PRODUCT_LINE_BACKUP = "backup";
    protected static final String PRODUCT_LINE_SYNC = "sync";
    // Members
    /**
     * Default directory where imported media files are stored
     */
    private static String mMediaStoreDirectory;
    /**
     * The URLs of sync server.
     */
    protected static String SYNC_SERVER_URL = "";
    /**
     * Overwritten by every create() call from SyncServerUrl and SyncServerWifiUrl; initAccount
     * copies both into the Settings preferences before it creates a default account.
     */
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
     * If true, the device identification process will send MSISDN number.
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
    /**
     * Converts the SyncRetryMinInterval setting, given in minutes, into milliseconds; a setting of
     * 5 gives 5 * 60000 = 300000 ms between two retry syncs.
     */
    protected static long ONE_MIN_INTERVAL = 60 * 1000;
    /**
     * The default timeouts.
     */
    protected static int DEFAULT_TIMEOUT_CELLULAR = 60000; // 60s
    /**
     * Starting values of _timeout and _timeoutWifi. create() replaces them with
     * SyncConnectionTimeout and SyncConnectionTimeoutWifi when present, and setSyncParameters
     * hands both to the transport parameters; the cellular value also goes to the BSyncLauncher
     * constructor.
     */
    protected static int DEFAULT_TIMEOUT_WIFI = 180000; // 180s
    /**
     * The id of the end sync notification.
     * Last sync completed notification identifier.
     */
    private static int END_SYNC_NOTIF_ID = R.string.sync_done_title;
    /**
     * Fetched in create(). hideNotification checks it for null, but the other show and hide
     * helpers use it directly, so they depend on create() having run.
     */
    protected NotificationManager mNotificationManager;
    // Members
    /**
     * Context member.
     * Application context.
     */
    protected Context mContext;
    /**
     * Synchronization notification bar
     */
    protected MyNotificationProgressBar mMyNotificationProgressBar;
    /**
     * Object to lauch, cancel and retrieve information of the sync.
     * Internal representation of the sync launcher
     */
    protected BSyncLauncher mRemoteSyncManager;
    /**
     * Created in create(). getFileIds calls start on it with the photo and video ids of each
     * upload, and export-mode TFileParams receive the same object.
     */
    private BUploaderEvent mFilesUploaderEvent;
    /**
     * Receives startsync and contact-change requests through startSyncAsap, network events once
     * registerContentObserver has registered it, and the result code of each launch through
     * onSyncEnd.
     */
    protected SyncQueueManager mSyncQueueManager;
    /**
     * Credentials from AccountLogin and AccountPassword. syncLogin replaces them, initAccount
     * builds a new default account from them, and SyncShareObject returns them when no default
     * account is stored.
     */
    protected String mAccountLogin;
    protected String mAccountPassword;
    // Communication to the UI thread.
    protected UiFromService mUiFromService;
    // Cookies
    protected boolean mCookiesEnabled;
    /**
     * Loaded in create() and set to null when the APN configuration is empty, so
     * startSyncIfPossible only switches APN when some configuration exists.
     */
    private ApnParserConfig mApnParserConfig;
    // The default value of header
    /**
     * Http headers of the sync session
     */
    protected Map mHttpHeaders;
    /**
     * Defaults kept when create() finds no ProxyManagementEnabled or UseProxy key. The first goes
     * to the transport parameters, the second to each engine startSync call through isProxyUsed.
     */
    protected boolean mProxyManagementEnabled = true;
    protected boolean mUseProxy = false;
    // The message limit sizes.
    /**
     * Defaults used when create() finds no matching key in the configuration.
     * The message size limits and retry settings below are defaults. They reach the engine only
     * through setSyncParameters.
     */
    protected int mMaxMsgSize = 10000;
    /**
     * Replaced by MaxMsgSizeWifi and MaxMsgSizeMultiMediaWifi when those keys are present;
     * getMaxSize and getMaxSizeWifi return the cellular and wifi limits.
     */
    protected int mMaxMsgSizeWifi = 10000;
    protected int mMaxMsgSizeMultiMediaWifi = 100000;
    // Define the configuration of Retry connection to the server on failed
    // state
    protected int mRetryDelay = 500;
    /**
     * Delay between connection retries and the number of retries, replaced by RetryDelay and
     * SyncConnectionRetries when present.
     */
    protected int mConnectionRetries = 1;
    // Compression is disabled by default
    // Compression
    protected boolean mCompressionEnabled = false;
    /**
     * Overwritten only when ProductLanguage is present, so a missing key keeps en; it is passed to
     * BSyncLauncher and returned by SyncShareObject.getProductLanguage.
     */
    private String mProductLanguage = "en";
    /**
     * Set when startSyncIfPossible accepts a request and cleared on every refusal path and in
     * launchSync's finally block. waitEndSync polls it, and the stopsync broadcast is ignored
     * while it is false.
     */
    protected boolean mSyncStarted;
    /**
     * Records that the receiver is registered, so unregisterContentObserver does not unregister it
     * a second time.
     */
    protected boolean mRegistered;
    // A lock used to keep the phone on during the synchronization
    /**
     * Acquire a wake lock to prevent the phone from sleeping during the Sync operation.
     */
    protected PowerManager.WakeLock mWakeLock;
    /**
     * The wifi lock keeps the wifi connection active during the sync.
     */
    protected WifiManager.WifiLock mWifiLock;
    // Tells that the service is cleaned after a sim swap
    protected boolean mCleanServiceAfterSimSwap;
    /**
     * When set, canLaunchSync shows a notification and a short toast on first use, in addition to
     * the first-use or app-status broadcast.
     */
    protected boolean mShowEnableServiceNotification;
    // Tells that the sync shows a "Sync Terminated" notification
    protected boolean mShowSyncTerminatedNotification;
    /**
     * If set, battery level will stop current sync (if it is running) and resume sync
     *  when battery won't be low anymore.
     */
    protected boolean mSyncCaresBatteryLevel;
    // Tells when the sync is interrupted because the battery
    // Level is too low
    /**
     * True if the sync has been suspended because of bad battery level
     */
    private boolean mSyncSuspendedBattery;
    // Related to Sim Swap
    protected boolean mSimSwapManagement;
    /**
     * True only while mApnParserConfig.checkAndSetValidApn runs during a launch; other code reads
     * it through isSwitchingApn.
     */
    private boolean mSwitchingApn;
    // The Network state manager
    protected NetworkManager.INetworkEventRegister mNetworkEventRegister;
    /**
     * If true, sync errors are notified to the user.
     */
    protected boolean mNotifyUserOnSyncError;
    // The sync is supposed to manage SiteMinder authentication or not
    /**
     * SiteMinder authentication status.
     * When it is set, a wifi authentication is requested on a
     * "not wifi network" sync result even outside a wifi network.
     */
    protected boolean _SiteMinderAuthEnabled = false;
    /**
     * Set only when WifiAuthByToken equals true ignoring case; it is passed to every engine
     * startSync call through isWifiAuthByToken.
     */
    protected boolean mWifiAuthByToken;
    // The maximum number of authentication attempts
    /**
     * The maximum number of authentication attempts, passed unchanged to the transport params in
     * setSyncParameters.
     * This is the value returned to share-object callers by getMaxAuthAttempts.
     */
    private int _nMaxAuthAttempts = DEFAULT_MAX_AUTH_ATTEMPTS;
    /**
     * Connection timeouts in milliseconds, cellular first and then wifi, starting from the
     * defaults above.
     */
    private int _timeout = DEFAULT_TIMEOUT_CELLULAR;
    private int _timeoutWifi = DEFAULT_TIMEOUT_WIFI;
    /**
     * Class name handed to BTransportParamsFactory.create when setSyncParameters builds the
     * transport parameters; null when TransportParamsClassName is absent.
     */
    private String _transportClassName = null;
    // PhoneState
    private PhoneStateManager.PhoneStateShareObject mPhoneStateShareObject;
    /**
     * Parameters of the sync in progress.
     * They are kept when the sync is interrupted.
     */
    protected TSyncParam mOngoingSyncParam;
    /**
     * Sync param member.
     */
    private TSyncParam mSyncParam;
    /**
     * Built in create() with this manager as its object and returned by getShareObject; its
     * methods call back into the protected methods of this class.
     */
    private SyncShareObject mSyncShareObject;
    /**
     * Cleared when a launch touches one of the media databases and set by the ActionRefreshMedia
     * broadcast. When it is set at the end of the sync, launchSync leaves the media observer
     * unset.
     */
    private boolean mRefreshMediaReceived;
    /**
     * Read by the TSyncParam constructor: RefreshSyncDate is taken from the intent only when this
     * is true, otherwise it stays 0.
     */
    protected boolean mRefreshSyncDateEnable = false;
    /**
     * Size of the last operations list, given to the sync launcher.
     */
    protected int mLastOperationsListSize = 0;
    /**
     * Battery event source taken from the share-object map; registerContentObserver adds this
     * manager as listener so that batteryLevelBad and batteryLevelGood are called.
     */
    private BatteryExManager.IBatteryExEventRegister mBatteryExEventRegister;
    /**
     * A handler of synchroniser activities
     * Handler() binds to the Looper of the thread that builds this object. close() removes
     * mManageEventThread from this same handler.
     * Created when the manager is constructed, so posted events run on that thread's looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * A runnable for event management, if you do not want to run treatment in the synchronizer thread
     */
    private ManageEventThread mManageEventThread = new ManageEventThread();
    /**
     * Set by onStart, cleared by onDestroy, and reported through isStarted.
     */
    private boolean mStarted = false;
    /**
     * True while a thread sits in waitEndSync; a further request arriving then is refused with
     * 8219 instead of waiting as well.
     */
    private boolean mWaiting;
    /**
     * Set by stopSync while a sync runs and cleared when the next request is accepted. While it is
     * set, startSyncIfPossible lets a request through, launchSync counts the run as interrupted,
     * and isSyncing reports false.
     */
    private boolean mSyncStopping;
    /**
     * From ModeAppStatus; on first use canLaunchSync broadcasts the app-status request when it is
     * set and the first-use action otherwise.
     */
    protected boolean mbModeAppStatus;
    /**
     * Daily launch limit, replaced by MaxNbDailySync; a value of 0 or below turns the daily check
     * off.
     */
    private long mMaxNbDailySync = MAX_NB_DAILY_SYNC;
    /**
     * Connector factory used for synchronization.
     * Current connector factory
     */
    protected IConnectorFactory mConnectorFactory;
    /**
     * Carries the arguments of one engine event to the Handler thread, where run() hands them to
     * eventThread; event() reuses an instance only after its run has finished.
     */
    private class ManageEventThread implements Runnable{

        /**
         * Copies of event()'s arguments, written before the instance is posted and read once when
         * it runs.
         */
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
            // Set only after eventThread returns, so event() reuses this instance only once it has
            // completed. If eventThread throws, mFinished stays false.
            mFinished = true;
        }
    }
    /**
     * Passed to each engine startSync call; true unless the Light key parses as false.
     */
    private boolean mLight;
    /**
     * The minimal interval (in milliseconds) between two retry syncs.
     */
    private long mRetrySyncMinInterval = 0;
    /**
     * The last time of the retry sync.
     */
    private long mLastRetrySyncTime = 0;
    // Related to features on sync Light
    /**
     * Specifies if to display the sync notification.
     */
    protected boolean mShowSyncNotification = true;
    /**
     * Configured value of the progress notification switch. Each accepted launch copies it into
     * mShowSyncNotification, which is then cleared for that sync when the request holds a false
     * SyncNotifsUI entry.
     */
    protected boolean mShowSyncNotificationConf = true;
    /**
     * Stores the default VoxSyncAccount so we do not make a db lookup each time.
     */
    private TVoxSyncAccount mVoxSyncAccount = null;
    /**
     * Dispatches the internal sync actions registered in registerContentObserver. onReceive runs
     * on the main thread, so start, stop, resume, auto-sync, clean, contact-change,
     * account-setting and first-use work is moved to new threads, while reset, login, logout and
     * notification hiding run inline.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {

            if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.startsync")) {
                final Intent oIntent = a_Intent;
                // The queue manager decides when the request runs; handing it over on a separate
                // thread keeps onReceive short.
                Thread startSyncThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mSyncQueueManager.startSyncAsap(oIntent);
                    }
                });
                startSyncThread.setName("StartSync");
                startSyncThread.start();
            } else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.stopsync")) {
                // A stop while no sync runs is dropped. closeconnection defaults to true, so the
                // engine connection is closed unless the sender says otherwise.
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
                // resumeLastSync ends in startSyncIfPossible, which can block in waitEndSync, so
                // it gets its own thread.
                Thread resumeLastSyncThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        resumeLastSync();
                    }
                });
                resumeLastSyncThread.setName("resumeLastSync");
                resumeLastSyncThread.start();
            } else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.actionenableautosync")) {
                // Both flags default to false, so an intent without them turns both auto sync and
                // syncable off on the contact account.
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
                // Clears the engine mappings of every declared database, then the persistent sync
                // infos, then the HTTP cookies, in that order on one worker thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        cleanMapping();
                        cleanPersistentInfos();
                        BConnectionFactory.removeAllCookies(mContext);
                    }
                }).start();
            }else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.resetsyncinfo")){
                // Runs on the receiver thread; reseturl defaults to false, which leaves the stored
                // server URLs as they are.
                resetSyncInfos(a_Intent.getBooleanExtra("reseturl", false));
            } else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.synclogin")) {
                // Replaces the stored credentials. They reach the transport parameters at the next
                // launch, because checkAccount reloads the account and setSyncParameters runs
                // again before the engine starts.
                syncLogin(a_Intent.getStringExtra("username"), a_Intent.getStringExtra("password"));
            }else if(a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.synclogout")){
                // Credentials are wiped from the default account first, then the cookies of the
                // previous session are removed.
                syncLogout();
                    BConnectionFactory.removeAllCookies(mContext);
            }else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.contactmodified")) {
                // The base class answers false, so this branch only runs in a subclass that
                // overrides isSynclaunchedOnContactModification.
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
                            // getStartSyncIntent keeps stopifnochange, synctype 2 and synccmd 1
                            // from these extras but forces resume to true and retrysync to false.
                            // It first puts syncmodes {200} because no syncmode key exists, then
                            // putExtras copies these extras over it, so the final intent carries
                            // syncmodes {202} and databases {2}.
                            startSync(oIntent.getExtras(), new int[]{getContactDBId()});
                        }
                    });
                    startSyncThread.setName("StartSync");
                    startSyncThread.start();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.actionhidenotification")) {

                // simplenotification true hides both the simple notification and the sync-done
                // notification; otherwise only the progress notification is cancelled.
                if (a_Intent.getBooleanExtra("simplenotification", false)) {
                    hideSimpleNotification();
                    hideSyncTerminatedNotification();
                } else {
                    hideNotification();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.accountupdated")) {

                // Notifications and mappings are cleared on the receiver thread and the persistent
                // infos on a worker thread, and the app status is reset without waiting for that
                // thread.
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
                // This action is added to the filter only in debug builds; the credentials go to
                // the current account, or a new one is created, and the server URL is left as it
                // is or taken from getSyncServerUrl for a new account.
                final String login = a_Intent.getStringExtra("login");
                final String password = a_Intent.getStringExtra("password");
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        setAccountSettings(login, password, null);
                    }
                }).start();
            } else if (a_Intent.getAction().equals("uk.co.ee.clonephone.service.impl.PhoneStateManager.simready")) {
                // Cleans the service only when the SIM-ready broadcast reports a swap and
                // CleanServiceAfterSimSwap was configured as true.
                if (a_Intent.getBooleanExtra("simswap", false)) {
                    if (mCleanServiceAfterSimSwap) {
                        if (AppConfig.DEBUG) {
                            Log.d("CLONEPHONE", TAG + "sim swap => clean");
                        }
                        SyncCoreServices.cleanService(mContext);
                    }
                }
            } else if (a_Intent.getAction().equals("uk.co.ee.clonephone.service.sync.SyncManager.firstuse")) {
                // firstLaunch defaults to true here; isFirstUse reads it back when canLaunchSync
                // runs.
                final boolean bFirstUse = a_Intent.getBooleanExtra("param_firstuse", true);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        PreferencesManager.setBoolean(mContext, "Settings", "firstLaunch", bFirstUse);
                    }
                }).start();
            } else if (a_Intent.getAction().equals("uk.co.ee.clonephone.sync.client.media.MediaManager.ActionRefreshMedia")) {
                // Only records the event; launchSync checks the flag when it restores the
                // observers.
                mRefreshMediaReceived = true;
            }
        }
    };

    /**
     * Entry point from the service manager; all setup happens in create().
     */
    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects) {

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "SYNCMANAGER ONCREATE");
        }

        create(serviceManager, configParams, a_ShareObjects);
    }


	
	/**
	 * Reads the service configuration and sets up the sync components.<br>
	 */
	public void create(IServiceManager a_ServiceManager,
			ServiceParserConfig.TServiceParameters a_ConfigParam, Map a_ShareObjects) {
		
		// The context comes from the service manager and is kept until onDestroy; AppConfig is
		// built from its resources before anything else here.
		mContext = (Context) a_ServiceManager.getContext();
		new AppConfig(mContext.getResources());
		
				
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - SYNCMANAGER CREATE");
		}
		

		// Get a reference to the wake lock
		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);

		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"SyncManagerWakeLock");

		// Without reference counting, the single release in launchSync's finally block frees the
		// lock whatever number of acquire calls came before it.
		mWakeLock.setReferenceCounted(false);

		
		WifiManager lWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);		
		// High-performance wifi lock, also not reference counted, and released in the same finally
		// block as the wake lock.
		mWifiLock = lWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SyncManagerWifiLock");
		mWifiLock.setReferenceCounted(false);

		// Built before the launcher and any TSyncParam, which read database names, ids and XML
		// parameters from this factory; subclasses can supply their own factory by overriding
		// getConnectorFactory.
		mConnectorFactory = getConnectorFactory(a_ConfigParam);


		// Set product line
		String strProductLineSync = a_ConfigParam.get("ProductLineSync");
		// ProductLineSync true stores backpupproduct false and selects the sync line; any other
		// value stores true and selects backup.
		if(PlatformLib.Boolean.parseBoolean(strProductLineSync)){
			PreferencesManager.setBoolean(mContext, "Settings", "backpupproduct", false);
			mProductLine = "sync";
		} else {
			PreferencesManager.setBoolean(mContext, "Settings", "backpupproduct", true);
			mProductLine = "backup";
		}
		// A non-empty ProductLine overrides the choice above while the preference written above
		// stays; ProductLineSync true with ProductLine x leaves mProductLine x and backpupproduct
		// false.
		String productLine = a_ConfigParam.get("ProductLine");
		if(productLine != null&&productLine.length() > 0) {
			mProductLine = productLine;
		}

		
		
		// Set product Language
		String strProductLanguage = a_ConfigParam
				.get("ProductLanguage");
		if (strProductLanguage != null) {
			mProductLanguage = strProductLanguage;
		}


		// Low Battery management
		mSyncCaresBatteryLevel = PlatformLib.Boolean.parseBoolean(a_ConfigParam
				.get("StopSyncLowBattery"));
		

		// Sim Swap management
		mSimSwapManagement = PlatformLib.Boolean.parseBoolean(a_ConfigParam
				.get("SimSwap"));
		
		
		// Auth handling
		mAccountLogin = a_ConfigParam.get("AccountLogin");
		mAccountPassword = a_ConfigParam.get("AccountPassword");
		

		
			
		// Mode Application Status
		mbModeAppStatus = PlatformLib.Boolean.parseBoolean(a_ConfigParam
				.get("ModeAppStatus"));

		mRefreshSyncDateEnable = PlatformLib.Boolean.parseBoolean(a_ConfigParam
				.get("RefreshSyncDateEnable"));
		
		mShowSyncTerminatedNotification = PlatformLib.Boolean.parseBoolean(a_ConfigParam
				.get("ShowSyncTerminatedNotification"));		
		
		String lNetworkManagementEnabled = a_ConfigParam
				.get("ProxyManagementEnabled");
		// Assigned only when the key is present, so the default true survives a missing
		// ProxyManagementEnabled.
		if (lNetworkManagementEnabled != null) {
			mProxyManagementEnabled = PlatformLib.Boolean
					.parseBoolean(lNetworkManagementEnabled);
		}

		String lUseProxy = a_ConfigParam.get("UseProxy");
		if (lUseProxy != null) {
			mUseProxy = PlatformLib.Boolean.parseBoolean(lUseProxy);
		}

		// mLight starts true and is overwritten only when Light is present;
		// lNetworkManagementEnabled is reused below as a holder for each numeric key in turn.
		mLight = true;
		lNetworkManagementEnabled = a_ConfigParam.get("Light");
		if (lNetworkManagementEnabled != null) {
			mLight = PlatformLib.Boolean.parseBoolean(lNetworkManagementEnabled);
		}

		lNetworkManagementEnabled = a_ConfigParam
				.get("SyncRetryMinInterval");
		if (lNetworkManagementEnabled != null) {
			// Each numeric key is parsed only when present; a present but non-numeric value makes
			// Long.parseLong or Integer.parseInt throw NumberFormatException out of create().
			mRetrySyncMinInterval = Long.parseLong(lNetworkManagementEnabled)* ONE_MIN_INTERVAL;
		}

		lNetworkManagementEnabled = a_ConfigParam.get("MaxNbDailySync");
		if (lNetworkManagementEnabled != null) {
			// A value of 0 or less here disables the daily quota check in startSyncIfPossible.
			mMaxNbDailySync = Long.parseLong(lNetworkManagementEnabled);
		}

		lNetworkManagementEnabled = a_ConfigParam
				.get("SyncConnectionTimeout");
		if (lNetworkManagementEnabled != null) {
			_timeout = Integer.parseInt(lNetworkManagementEnabled);
		}
		
		lNetworkManagementEnabled = a_ConfigParam
				.get("SyncConnectionTimeoutWifi");
		if (lNetworkManagementEnabled != null) {
			_timeoutWifi = Integer.parseInt(lNetworkManagementEnabled);
		}

		lNetworkManagementEnabled = a_ConfigParam.get("MaxMsgSize");
		if (lNetworkManagementEnabled != null) {
			mMaxMsgSize = Integer.parseInt(lNetworkManagementEnabled);
		}

		lNetworkManagementEnabled = a_ConfigParam.get("MaxMsgSizeWifi");
		if (lNetworkManagementEnabled != null) {
			mMaxMsgSizeWifi = Integer.parseInt(lNetworkManagementEnabled);
		}

		lNetworkManagementEnabled = a_ConfigParam
				.get("MaxMsgSizeMultiMediaWifi");
		if (lNetworkManagementEnabled != null) {
			mMaxMsgSizeMultiMediaWifi = Integer
					.parseInt(lNetworkManagementEnabled);
		}
		


		// Connection retries management		
		lNetworkManagementEnabled = a_ConfigParam
				.get("SyncConnectionRetries");
		if (lNetworkManagementEnabled != null) {
			mConnectionRetries = Integer.parseInt(lNetworkManagementEnabled);
		}

		lNetworkManagementEnabled = a_ConfigParam.get("RetryDelay");
		if (lNetworkManagementEnabled != null) {
			mRetryDelay = Integer.parseInt(lNetworkManagementEnabled);
		}


		// Show sync Notification
		String showNotificationStr = a_ConfigParam
				.get("ShowSyncNotification");
		if (showNotificationStr != null) {
			// Only a value equal to false ignoring case turns the progress notification off; any
			// other text keeps the default true.
			if (showNotificationStr.equalsIgnoreCase("false")) {
				mShowSyncNotificationConf = false;
			}
		}
		
		String notifyUserStr = a_ConfigParam.get("NotifyUserOnSyncError");
		if (notifyUserStr != null) {			
			// Only true, ignoring case, enables error notifications; any other value or a missing
			// key leaves mNotifyUserOnSyncError false.
			if (notifyUserStr.equalsIgnoreCase("true")) {
				mNotifyUserOnSyncError = true;
			}
		}
		
		mShowEnableServiceNotification = PlatformLib.Boolean.parseBoolean(a_ConfigParam
				.get("ShowEnableServiceNotification"));	


		// Clean service after SimSwap
		String lCleanServiceAfterSimSwap = a_ConfigParam
				.get("CleanServiceAfterSimSwap");
		if (lCleanServiceAfterSimSwap != null) {
			if (lCleanServiceAfterSimSwap.equalsIgnoreCase("true")) {
				mCleanServiceAfterSimSwap = true;
			}
		}
		
		
		// Wifi
		String wifiAuthByToken = a_ConfigParam.get("WifiAuthByToken");
		if (wifiAuthByToken != null) {			
			if (wifiAuthByToken.equalsIgnoreCase("true")) {
				mWifiAuthByToken = true;
			}
		}
		
		mCookiesEnabled = PlatformLib.Boolean.parseBoolean(a_ConfigParam
				.get("CookiesEnabled"));

		//Compression
		mCompressionEnabled = PlatformLib.Boolean.parseBoolean(a_ConfigParam
				.get("HttpCompress"));

		// SiteMinder Authentication
		_SiteMinderAuthEnabled = PlatformLib.Boolean.parseBoolean(a_ConfigParam
				.get("SiteMinderAuthEnabled"));

		// Stored so that the static areSiteMinderAuthEnabled can answer without a SyncManager
		// instance.
		PreferencesManager.setBoolean(mContext, "Settings",
				"siteminderenabled",
				_SiteMinderAuthEnabled);

		// getInt falls back to 6, the same as DEFAULT_MAX_AUTH_ATTEMPTS, when MaxAuthAttempts is
		// missing.
		_nMaxAuthAttempts = a_ConfigParam.getInt("MaxAuthAttempts", 6);




		// initAccount persists these two URLs, while checkAccount and new accounts take their URLs
		// from getSyncServerUrl and getSyncServerUrlWifi.
		SYNC_SERVER_URL = a_ConfigParam.get("SyncServerUrl");
		SYNC_SERVER_WIFI_URL = a_ConfigParam.get("SyncServerWifiUrl");
		
		// AUTH_MSISDN also changes how launchSync treats 8209 results and is passed to every
		// engine startSync call.
		SYNC_WHILE_ROAMING = PlatformLib.Boolean.parseBoolean(a_ConfigParam.get("SyncWhileRoaming"));
		SYNC_OVER_WIFI = PlatformLib.Boolean.parseBoolean(a_ConfigParam.get("SyncOverWifi"));
		AUTH_MSISDN = PlatformLib.Boolean.parseBoolean(a_ConfigParam.get("AuthMsisdn"));
		// getNewVersionIntent opens this URL when it is non-empty and falls back to a market
		// search otherwise.
		PACKAGE_DOWNLOAD_URL = a_ConfigParam.get("PackageDownloadUrl");
		PreferencesManager.setString(mContext, "Settings", "packagedownloadurl", PACKAGE_DOWNLOAD_URL);
			
		String maxSize = a_ConfigParam.get("PhotoMaxSize");
		// Media limits change only for non-empty values, so an empty key keeps the limit from an
		// earlier create() or the initial 0.
		if(!TextUtils.isEmpty(maxSize)) {
			MAX_PHOTO_SIZE = Long.parseLong(maxSize);
		}
		maxSize = a_ConfigParam.get("VideoMaxSize");
		if(!TextUtils.isEmpty(maxSize)) {
			MAX_VIDEO_SIZE = Long.parseLong(maxSize);
		}
		maxSize = a_ConfigParam.get("AudioMaxSize");
		if(!TextUtils.isEmpty(maxSize)) {
			MAX_AUDIO_SIZE = Long.parseLong(maxSize);
		}
		maxSize = a_ConfigParam.get("FileMaxSize");
		if(!TextUtils.isEmpty(maxSize)) {
			MAX_FILE_SIZE = Long.parseLong(maxSize);
		}
		
		// Photo, video and file limits are persisted so components reading the Settings
		// preferences see the configured values.
		PreferencesManager.setLong(mContext, "Settings", "maxphotosize", MAX_PHOTO_SIZE);
		PreferencesManager.setLong(mContext, "Settings", "maxvideosize", MAX_VIDEO_SIZE);
		PreferencesManager.setLong(mContext, "Settings", "maxfilesize", MAX_FILE_SIZE);
			
		mMediaStoreDirectory = a_ConfigParam.get("MediaStoreDirectory");
		// An empty MediaStoreDirectory becomes null, so import TFileParams receive null when a
		// request has no StoreDirectory either.
		if (mMediaStoreDirectory != null && mMediaStoreDirectory.length() == 0) {
			mMediaStoreDirectory = null;
		}

		
		String strLastOperationsListSize;
		strLastOperationsListSize = a_ConfigParam
				.get("LastOperationsListSize");
		// Passed to every engine startSync call; stays 0 when the key is empty.
		if (!TextUtils.isEmpty(strLastOperationsListSize)) {
			mLastOperationsListSize = Integer.parseInt(strLastOperationsListSize);
		}
		
		// Fresh header map; setHttpHeader clears and refills it before each launch, and
		// setSyncParameters passes it to the transport parameters.
		mHttpHeaders = new HashMap();


		_transportClassName = a_ConfigParam.get("TransportParamsClassName");
			
		
	    // Used to show toasts from the service, as in showSimpleNotificationOrToast and
	    // canLaunchSync.
	    mUiFromService = new UiFromService(mContext);
		mSyncShareObject = new SyncShareObject("SyncShareObject",this);

		// The launcher receives the connector factory and this manager as its ISyncLauncherEvent,
		// so engine progress comes back through event().
		mRemoteSyncManager =  new BSyncLauncher(mContext, PlatformLib.Boolean.parseBoolean(a_ConfigParam.get("EnableAuthMD5")),
				                                mProductLine, mProductLanguage, 2,
				                                mConnectorFactory, this, PlatformLib.Boolean.parseBoolean(a_ConfigParam.get("WhiteMark")),
				                                _timeout, _SiteMinderAuthEnabled);

		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Set the sync account when no account type is configured
		if (TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE)) {
			// With no sync account type configured, the contact account of the authorized device,
			// if there is one, is saved first.
			setAccount(mContext);
		}
		// The account must be resolved before setSyncParameters, which copies its username and
		// password into the transport parameters.
		checkAccount();
		setSyncParameters();
		
		
		TVoxSyncAccount.setSyncing(mContext, false);

		// Created before registerContentObserver, which registers this queue manager for network
		// events.
		mSyncQueueManager = new SyncQueueManager(mContext, this);


		

		// Share objects of other components, looked up by scope name; any of them can be absent,
		// and close, isRoaming and the registration code check for null.
		mPhoneStateShareObject = (PhoneStateManager.PhoneStateShareObject) a_ShareObjects.get("PhoneStateShareObject");

		mNetworkEventRegister = (NetworkManager.INetworkEventRegister) a_ShareObjects.get("NetworkShareObject");

		mBatteryExEventRegister = (BatteryExManager.IBatteryExEventRegister) a_ShareObjects.get("BatteryExShareObject");

		// Registers the receiver, the queue manager's network listener and this battery listener.
		registerContentObserver();


		// UploaderEvent
		mFilesUploaderEvent = new BUploaderEvent(mContext);
	
		
		// Load the APN configuration
		mApnParserConfig = new ApnParserConfig();
		mApnParserConfig.loadAndParse(mContext);
		if (mApnParserConfig.isEmpty()) {
			mApnParserConfig = null;
		}
		
		
		// SIM Swapping
		if (mPhoneStateShareObject != null) {
			// A SIM swap already flagged at creation triggers the same clean as the simready
			// broadcast.
			if (mPhoneStateShareObject.getSimSwapped()
					&& mCleanServiceAfterSimSwap) {
				SyncCoreServices.cleanService(mContext);
			}
		}
		
		

	}
	
	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion){
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - onUpgrade a_OldVersion " + a_OldVersion + "a_NewVersion " + a_NewVersion);
		}
		if(a_OldVersion <= 211 && a_NewVersion > 211) {
			if("clonephone".equals("mydigit")) {
				// Force a new device info exchange
				ConnectorParamFactory.getInstance(mContext).forceDevInfExchange(mContext);
			}
		}	
	}
	
	/**
	 * Only logs; onStart calls it before starting the queue manager.
	 */
	public void open() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - SYNCMANAGER OPEN");
		}		
	}

	@Override
	public void onDestroy() {
		// The stop runs on a thread that already holds the launcher, so clearing
		// mRemoteSyncManager below does not affect it; close() then removes listeners and the
		// pending event before the fields are dropped.
		stopSync(true);
		mStarted = false;

		close();

		mConnectorFactory = null;

		mRemoteSyncManager = null;
				
		mNetworkEventRegister = null;

		mSyncShareObject = null;

		mOngoingSyncParam = null;

		mHttpHeaders = null;
		
		mSyncParam = null;

		mContext = null;

		mWakeLock = null;
		mWifiLock = null;
		
	
		mFilesUploaderEvent = null;

		mApnParserConfig = null;
		
	}
	
	@Override
	public ShareObject getShareObject() {
		// Null after onDestroy.
		return mSyncShareObject;
	}

	@Override
	public Object onBind(Object a_Intent) {
		return null;
	}

	@Override
	public void onStart(Object o) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - SYNCMANAGER ONSTART");
		}
		// Marks the component started and forwards the start object to the queue manager when it
		// exists.
		mStarted = true;

		open();

		if (mSyncQueueManager != null) {
			mSyncQueueManager.onStart(o);
		}
		
	}

	@Override
	public boolean isStarted() {
		return mStarted;
	}


	public void close() {
		// Release the network listener
		if(mNetworkEventRegister!=null){
			mNetworkEventRegister.unregisterNetworkEvent(mSyncQueueManager);
		}

		unregisterContentObserver();

		// Only the current ManageEventThread is removed; older instances still queued are cleared
		// by startSync's removeCallbacksAndMessages.
		mHandler.removeCallbacks(mManageEventThread);		

	}
	


	/**
	 * Reads the flag that create() stored; false when create() has never run.
	 */
	public static boolean areSiteMinderAuthEnabled(Context a_Context) {
		boolean bEnabled = PreferencesManager.getBoolean(a_Context, "Settings",
				"siteminderenabled", false);

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", "SyncManager - areSiteMinderAuthEnabled(): "+ bEnabled);
		}

		return bEnabled;
	}


	/**
	 * Configured import directory, null when unset or empty.
	 */
	protected static String syncMediaStoreDirectory() {
		return mMediaStoreDirectory;
	}
	

	/**
	 * Maps a provider authority to database ids: the contacts authority to the contact database 2,
	 * the calendar authority to 2048. Any other authority leaves null, which getStartSyncIntent
	 * turns into the contact database.
	 */
	public static void startSync(Context a_Context, String a_Authority,
			Bundle a_Extras) {
		int[] dbids = null;
		if (a_Authority.equals("com.android.contacts")) {
			dbids = new int[] { getContactDBId() };
		} else if (a_Authority.equals(CalendarTools.Calendars.AUTHORITY)) {
			dbids = new int[] { 2048 };
		} 

		Intent intent = getStartSyncIntent(a_Context, a_Extras, dbids);
		startSync(a_Context, intent);
	}

	
	/**
	 * Fills in the startsync action when the intent has none, then broadcasts it; a null intent
	 * does nothing.
	 */
	protected  static void startSync(Context a_Context, Intent a_Intent) {
		if (a_Intent != null) {
			if (TextUtils.isEmpty(a_Intent.getAction())) {
				a_Intent.setAction("uk.co.ee.clonephone.service.sync.SyncManager.startsync");
			}
			a_Context.sendBroadcast(a_Intent);
		}
	}



	protected TSyncParam getOngoingSyncParam() {
		return mOngoingSyncParam;
	}

	/**
	 * False when no phone-state share object was found.
	 */
	protected boolean isRoaming() {
		return (mPhoneStateShareObject != null && mPhoneStateShareObject
				.getRoaming());
	}

	/**
	 * Prefers the parameters of the interrupted sync; otherwise rebuilds a request from the
	 * engine's last sync infos. Either way Resume is forced to true before the normal launch
	 * checks run.
	 */
	protected void resumeLastSync() {
		TSyncParam syncParam;
		if (mOngoingSyncParam != null) {
			syncParam = mOngoingSyncParam;
		} else {
			Intent i = new Intent(
					"uk.co.ee.clonephone.service.sync.SyncManager.startsync");

			BLastSyncInfos _lastSyncInfos = mRemoteSyncManager
					.getSyncInfos().getLastSyncInfos();
			// The arrays are sized from the stored count, and the loop stops when either that
			// count or the list runs out; slots left unfilled or matched to null entries stay 0.
			int nbDb = (int) _lastSyncInfos.getLastNbDatabases();
			int[] dbIds = new int[nbDb];
			int[] syncModes = new int[nbDb];
			TDataBaseParameters dbParams;
			ArrayList databases = _lastSyncInfos.getLastDatabases();
			if (databases != null) {
				Iterator enumeration = databases.iterator();
				for (int k = 0; k < nbDb && enumeration.hasNext(); k++) {
					dbParams = (TDataBaseParameters) enumeration.next();
					if (dbParams != null) {
						dbIds[k] = dbParams.DbId;
						syncModes[k] = dbParams.nSyncTask;
					}
				}
			}
			i.putExtra("databases", dbIds);
			i.putExtra("syncmodes", syncModes);
			// Roaming follows the current setting, not the one of the last sync.
			i.putExtra("roaming", syncWhileRoaming());

			// When the last infos hold no database, DbIds is empty and startSyncIfPossible refuses
			// the request with 8194.
			syncParam = new TSyncParam(i);
		}
		syncParam.Resume = true;
		startSyncIfPossible(syncParam);
	}


	/**
	 * Creates the progress notification object once and afterwards only refreshes its time;
	 * eventThread updates the same object and posts it under the same id, which hideNotification
	 * cancels.
	 */
	protected void showNotification(String a_Msg) {
		if (mShowSyncNotification) {

			if (mMyNotificationProgressBar == null) {
				mMyNotificationProgressBar = NotificationProgressFactory
						.createNotificationProgress(mContext,
								R.drawable.icon_status_bar, a_Msg,
								System.currentTimeMillis());
			} else {
				mMyNotificationProgressBar.setTime(System.currentTimeMillis());
			}

			// With ActionNotifIntent, a tap opens the main activity with the NOTIFICATION_CLICKED
			// action and the current command; CLEAR_TOP and SINGLE_TOP bring back an existing
			// instance instead of stacking a new one.
			if (mSyncParam != null && mSyncParam.ActionNotifIntent) {
				Intent intent = BAppConfig.getMainActivityIntent(mContext)
						.setAction(
								"uk.co.ee.clonephone.service.sync.SyncManager.NOTIFICATION_CLICKED");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (mSyncParam != null) {
					intent.putExtra("synccmd", mSyncParam.SyncCmd);
				}
				intent.putExtra("syncinprogress", true);

				mMyNotificationProgressBar
						.setLatestEventInfo(
								mContext,
								mContext.getResources().getString(
										R.string.service_sync_label), a_Msg,
								PendingIntent.getActivity(mContext, 0, intent,
										PendingIntent.FLAG_UPDATE_CURRENT));
			} else {
				// Otherwise an empty intent is wrapped as the content intent.
				Intent lcIntent = new Intent();								
				mMyNotificationProgressBar
						.setLatestEventInfo(
								mContext,
								mContext.getResources().getString(
										R.string.service_sync_label), a_Msg,
								PendingIntent.getActivity(mContext, 0, lcIntent,
										PendingIntent.FLAG_UPDATE_CURRENT));				
			}

			
			Notification lNotification = mMyNotificationProgressBar.getNotification();
			// The progress bar may return no notification, and nothing is posted then.
			if (lNotification != null) {			
				mNotificationManager.notify(R.string.service_sync_started, lNotification);			
			}
			
			
		} else {
			if (AppConfig.DEBUG) {
				Log.w("CLONEPHONE", "SyncManager - showNotification disabled");
			}
		}
	}


    /**
     * Show a simple notification.
     * 
     * @param a_Msg The message to display
     */
    protected void showSimpleNotification(String a_Msg, int a_RetCode) {
        // A tap leads to NOTIFICATION_CLICKED only when the current request allows an action
        // intent; otherwise no action is attached.
        if (mSyncParam != null && mSyncParam.ActionNotifIntent) {
            showSimpleNotification(a_Msg, a_RetCode,
                    "uk.co.ee.clonephone.service.sync.SyncManager.NOTIFICATION_CLICKED");
        } else {
            showSimpleNotification(a_Msg, a_RetCode, null);
        }
    }

    /**
     * Show a simple notification.
     * 
     * @param a_Msg The message to display
     * @param a_Action if not null, the action to perform if the user clik on
     */
    protected void showSimpleNotification(String a_Msg, int a_RetCode, String a_Action) {
        // Delegates with a_ShowInForeground false, so the notification is skipped while the app is
        // in the foreground.
        showSimpleNotification(a_Msg, a_RetCode, a_Action, false);
    }

    /**
     * Show a simple notification.
     * 
     * @param a_Msg The message to display
     * @param a_Action if not null, the action to perform if the user clik on
     */
    protected void showSimpleNotification(String a_Msg, int a_RetCode, String a_Action,
            boolean a_ShowInForeground) {

        // Unless forced, nothing is shown while the app is in the foreground.
        if (!a_ShowInForeground && ActivityManagerTools.IsAppInForeground(mContext)) {
            return;
        }

        Notification notification = new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0);

        if (a_Action != null) {
            Intent intent = BAppConfig.getMainActivityIntent(mContext).setAction(a_Action);
            // When user clike on the notif and bring up the activity already launched, don't need
            // to create a new one, bring up the already launched.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // synccmd comes from the current request when there is one; syncinprogress false and
            // the return code are added for the activity that handles the tap.
            if (mSyncParam != null) {
                intent.putExtra("synccmd", mSyncParam.SyncCmd);
            }

            intent.putExtra("syncinprogress", false);
            intent.putExtra("syncretcode", a_RetCode);
            notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg,
                    PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        } else {
            notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg,
                    PendingIntent.getActivity(mContext, 0, new Intent(),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Every simple notification uses the app_name id, so a new one replaces the previous, and
        // hideSimpleNotification cancels whichever is shown.
        mNotificationManager.notify(R.string.app_name, notification);
    }

    /**
     * Show a simple notification.
     * 
     * @param a_Msg The message to display
     * @param a_Action if not null, the action to perform if the user clik on
     */
    protected void showSimpleNotification(String a_ContentTitle, String a_Msg, int a_RetCode,
            String a_Action, boolean a_ShowInForeground) {

        // Same as the previous variant, but with a caller-supplied title.
        if (!a_ShowInForeground && ActivityManagerTools.IsAppInForeground(mContext)) {
            return;
        }

        Notification notification = new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0);

        if (a_Action != null) {
            Intent intent = BAppConfig.getMainActivityIntent(mContext).setAction(a_Action);
            // When user clike on the notif and bring up the activity already launched, don't need
            // to create a new one, bring up the already launched.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (mSyncParam != null) {
                intent.putExtra("synccmd", mSyncParam.SyncCmd);
            }

            intent.putExtra("syncinprogress", false);
            intent.putExtra("syncretcode", a_RetCode);
            notification.setLatestEventInfo(mContext, a_ContentTitle, a_Msg,
                    PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        } else {
            notification.setLatestEventInfo(mContext, a_ContentTitle, a_Msg,
                    PendingIntent.getActivity(mContext, 0, new Intent(),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }

        mNotificationManager.notify(R.string.app_name, notification);
    }

    /**
     * Show a toast if the application is in foreground, a simple notification otherwise.
     * 
     * @param a_Msg The message to display
     * @param a_RetCode the return code
     */
    protected void showSimpleNotificationOrToast(String a_Msg, int a_RetCode) {
        // In the foreground the message becomes a long toast when the UI helper exists; in the
        // background it becomes a simple notification with the return code.
        if (ActivityManagerTools.IsAppInForeground(mContext)) {
            if (mUiFromService != null) {
                // Toast
                mUiFromService.makeText(mContext, a_Msg, Toast.LENGTH_LONG);
            }
        } else {
            showSimpleNotification(a_Msg, a_RetCode);
        }
    }

    /**
     * Show a simple notification.
     * 
     * @param a_Msg The message to display
     * @param a_Intent if not null, the intent to send when use clik on the notification
     */
    protected void showSimpleNotification(String a_Msg, Intent a_Intent) {
        // This variant ignores the foreground state; with no intent, an empty broadcast
        // PendingIntent is used.
        Notification notification = new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0);

        if (a_Intent == null) {
            notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg,
                    PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
        } else {
            notification
                    .setLatestEventInfo(
                            mContext,
                            mContext.getText(R.string.app_name),
                            a_Msg,
                            PendingIntent.getActivity(mContext, 0, a_Intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT));
        }

        mNotificationManager.notify(R.string.app_name, notification);
    }

    /**
     * Show a simple notification.
     * 
     * @param a_Msg The message to display
     * @param a_Intent if not null, the intent to send when use clik on the notification
     */
    protected void showSimpleNotification(String a_Msg, Intent a_Intent, int id) {
        // Same as above but posted under the caller's id and auto-cancelled on tap, so it does not
        // replace the app_name notification.
        Notification notification = new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0);

        if (a_Intent == null) {
            notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg,
                    PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
        } else {
            notification
                    .setLatestEventInfo(
                            mContext,
                            mContext.getText(R.string.app_name),
                            a_Msg,
                            PendingIntent.getActivity(mContext, 0, a_Intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT));
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(id, notification);
    }

    /**
     * Show the sync complete error notification.
     * 
     * @param a_Action the action
     * @param a_ContentTitle Content title
     * @param a_Msg the message
     * @param a_RetCode the return code
     * @param a_ShowInForeground to indicate if a notification can be displayed if application is
     *            already in foreground
     * @param a_NotificationImage id of drawable for notification image
     */
    protected void showSyncCompleteErrorNotification(String a_Action, String a_ContentTitle,
            String a_Msg, int a_RetCode, boolean a_ShowInForeground, int a_NotificationImage) {
        if (BAppConfig.DEBUG) {
            Log.d("CLONEPHONE", "SyncManager - showSyncCompleteErrorNotification() - [HISTORY]");
        }
        // Returns early when the app is in the foreground and a_ShowInForeground is false.
        if (!a_ShowInForeground && ActivityManagerTools.IsAppInForeground(mContext)) {
            return;
        }
        // A null title becomes the app name and an image of -1 the warning icon; launchSync passes
        // -1 for errors and the congratulations icon for a completed sync.
        if (a_ContentTitle == null) {
            a_ContentTitle = mContext.getResources().getString(R.string.app_name);
        }
        int l_NotificationImage = a_NotificationImage;
        if (l_NotificationImage == -1) {
            l_NotificationImage = R.drawable.icon_status_bar_warning;
        }
        Notification notification = new Notification(l_NotificationImage, a_Msg, 0);
        // The tap goes to the notification dummy intent, carrying the action, the return code,
        // synccmd and showhistory true.
        if (a_Action != null) {
            // No need to launch the activity, we just want the notification click capture
            Intent intent = BAppConfig.getNotificationDummyIntent(mContext).setAction(a_Action);
            if (mSyncParam != null) {
                intent.putExtra("synccmd", mSyncParam.SyncCmd);
            }
            intent.putExtra("syncinprogress", false);
            intent.putExtra("syncretcode", a_RetCode);
            intent.putExtra("showhistory", true);
            notification.setLatestEventInfo(mContext, a_ContentTitle, a_Msg,
                    PendingIntent.getActivity(mContext, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            notification.setLatestEventInfo(mContext, a_ContentTitle, a_Msg,
                    PendingIntent.getActivity(mContext, 0, new Intent(),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Auto-cancelled on tap and posted under END_SYNC_NOTIF_ID, which startSync cancels before
        // each engine run and hideSyncTerminatedNotification cancels on request.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(END_SYNC_NOTIF_ID, notification);
    }

    /**
     * Hiding the sync terminated notification if it's already launched.
     */
    protected void hideSyncTerminatedNotification() {
        mNotificationManager.cancel(END_SYNC_NOTIF_ID);
    }

    /** Hide the simple notification. */
    protected void hideSimpleNotification() {
        mNotificationManager.cancel(R.string.app_name);
    }

    /**
     * Hide the notification.
     */
    protected void hideNotification() {
        // Cancels the progress notification id used by showNotification and eventThread; a missing
        // manager is only logged.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(R.string.service_sync_started);
        } else {
            if (AppConfig.DEBUG)
                Log.w("CLONEPHONE", "SyncManager - hideNotification mNotificationManager invalid");
        }
    }

    /**
     * Register the sync content observer.
     */
    protected void registerContentObserver() {
        // All internal sync actions, plus the phone-state SIM-ready and media-refresh actions.
        IntentFilter filter = new IntentFilter("uk.co.ee.clonephone.service.sync.SyncManager.startsync");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.stopsync");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.cleanservice");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.synclogin");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.synclogout");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.resetsyncinfo");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.resumelastsync");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.actionenableautosync");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.contactmodified");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.actionhidenotification");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.accountupdated");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.firstuse");
        filter.addAction("uk.co.ee.clonephone.service.impl.PhoneStateManager.simready");
        filter.addAction("uk.co.ee.clonephone.sync.client.media.MediaManager.ActionRefreshMedia");

        if (AppConfig.DEBUG) {
            // setaccountsettings is accepted only in debug builds.
            filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.setaccountsettings");
        }

        // Senders must hold PERMISSION_INTERNAL_BROADCAST for their broadcasts to reach this
        // receiver.
        mContext.registerReceiver(mBroadcastReceiver, filter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);

        mRegistered = true;

        // Both listeners are optional; a missing share object simply skips its registration.
        if (mNetworkEventRegister != null) {
            mNetworkEventRegister.registerNetworkEvent(mSyncQueueManager);
        }

        if (mBatteryExEventRegister != null) {
            mBatteryExEventRegister.registerBatteryEventListener(this);
        }
    }

    /**
     * Unregister the sync content observer and the network and battery listeners.
     */
    private void unregisterContentObserver() {
        // mRegistered prevents a second unregisterReceiver call, which Android rejects with
        // IllegalArgumentException, and the context check skips the call once the context is gone.
        if (mRegistered && mContext != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }

        if (mNetworkEventRegister != null) {
            mNetworkEventRegister.unregisterNetworkEvent(mSyncQueueManager);
        }

        if (mBatteryExEventRegister != null) {
            mBatteryExEventRegister.unregisterBatteryEventListener(this);
        }
    }

    /**
     * Stop the sync.
     * 
     * @param a_ForceCloseConnection true to force the connection to close
     */
    protected void stopSync(boolean a_ForceCloseConnection) {
        if (AppConfig.DEBUG) {
            Log.v("CLONEPHONE_SRV", "SyncManager - stopSync ");
        }

        // Only a running sync is stopped. mSyncStopping is set at once, so isSyncing turns false
        // and the next request is let through before the engine has ended.
        if (mSyncStarted) {
            mSyncStopping = true;
            // The launcher is copied to a local so the stop thread keeps it after onDestroy clears
            // the field; the stop runs on its own thread so the caller returns at once.
            final BSyncLauncher launcher = mRemoteSyncManager;
            final boolean a_ForceCloseConnection2 = a_ForceCloseConnection;
            new Thread(new Runnable() {
                public void run() {
                    launcher.stopSync(a_ForceCloseConnection2, true);
                }
            }).start();
        }
    }

    /**
     * Blocks the calling thread, polling every 100 ms, until launchSync's finally block clears
     * mSyncStarted; mWaiting marks that a thread is already waiting.
     */
    protected void waitEndSync() {
        // if no sync already in progress, it's ok
        if (mSyncStarted) {
            // we have to wait the sync is over
            mWaiting = true;

            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", "SyncManager - startSync - sync already started, wait the end");
            }

            do {
                try {
                    // Interruptions are swallowed, so only the end of the running sync ends the
                    // loop.
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
            } while (mSyncStarted);
            mWaiting = false;
        }
    }

    /**
     * Queue a new sync to start as soon as possible.
     * 
     * @param a_Extras intent extras from where sync type, sync mode, etc are usually got
     * @param dbids The databases ids.
     */
    private void startSync(Bundle a_Extras, int[] dbids) {
        // Builds the same intent as the static path but queues it directly instead of broadcasting
        // it.
        Intent intent = getStartSyncIntent(mContext, a_Extras, dbids);
        mSyncQueueManager.startSyncAsap(intent);
    }

    /**
     * Return the start sync intent.
     * 
     * @param a_context The context.
     * @param a_Extras Sync parameters.
     * @param dbids The databases ids.
     * @return the intent
     */
    protected static Intent getStartSyncIntent(Context a_context, Bundle a_Extras, int[] dbids) {
        // A null database list means the contact database alone.
        int[] ids = dbids == null ? new int[] {
            SyncManager.getContactDBId()
        } : dbids;
        boolean bSyncWhileRoaming = SyncCoreServices.syncWhileRoaming(a_context);
        Intent oIntent = new Intent("uk.co.ee.clonephone.service.sync.SyncManager.startsync").putExtra("synccmd", 1)
                .putExtra("databases", ids);

        if (a_Extras != null) {
            // Missing synccmd and synctype become 1 and 2, while resume is always set to true and
            // retrysync to false, whatever the caller put.
            if (a_Extras.getInt("synccmd", -1) == -1) {
                a_Extras.putInt("synccmd", 1);
            }
            a_Extras.putBoolean("resume", true);

            // roaming is replaced by the current setting.
            a_Extras.putBoolean("roaming", bSyncWhileRoaming);

            if (a_Extras.getInt("synctype", -1) == -1) {
                a_Extras.putInt("synctype", 2);
            }

            a_Extras.putBoolean("retrysync", false);

            // Only when the caller gave no stopifnochange: force true gives false, force false
            // gives true, otherwise upload decides, and with none of these keys it is true.
            if (!a_Extras.containsKey("stopifnochange")) {

                boolean bStopIfNotChange = true;

                if (a_Extras.containsKey("force")) {
                    if (a_Extras.getBoolean("force")) {
                        bStopIfNotChange = false;
                    } else {
                        bStopIfNotChange = true;
                    }
                } else if (a_Extras.containsKey("upload")) {
                    bStopIfNotChange = a_Extras.getBoolean("upload");
                }

                a_Extras.putBoolean("stopifnochange", bStopIfNotChange);
            }

            // A single sync mode from syncmode, default 200. putExtras then copies the caller's
            // extras over the intent, so a caller's own syncmodes or databases array replaces
            // these.
            oIntent.putExtra("syncmodes", new int[] {
                a_Extras.getInt("syncmode", 200)
            });
            oIntent.putExtras(a_Extras);
        } else {
            // Without extras the defaults are sync mode 200, resume, synctype 2, no retry, the
            // current roaming setting and stop when nothing changed.
            oIntent.putExtra("syncmodes", new int[] {
                200
            });
            oIntent.putExtra("resume", true);
            oIntent.putExtra("synctype", 2);
            oIntent.putExtra("retrysync", false);
            oIntent.putExtra("roaming", bSyncWhileRoaming);
            oIntent.putExtra("stopifnochange", true);
        }

        return oIntent;
    }

    /**
     * Start a new sync if possible.
     * 
     * @param a_SyncParam the sync parameters, sync command included
     */
    public void startSyncIfPossible(TSyncParam a_SyncParam) {

        if (AppConfig.DEBUG)
            Log.i("CLONEPHONE_SRV", "SyncManager - startSyncIfPossible - "
                    + Arrays.toString(a_SyncParam.DbIds) + " - "
                    + Arrays.toString(a_SyncParam.SyncModes));

        // An empty or missing database list is refused with 8194 before any state is touched.
        if (a_SyncParam.DbIds == null || a_SyncParam.DbIds.length == 0) {

            Log.e("CLONEPHONE_SRV", "SyncManager - startSync - invalid datanases list.");
            sendSyncCannotStart(a_SyncParam, 8194);
            return;
        }

        // A request passes when no sync runs or the running one is stopping; mSyncStopping is
        // cleared so a later stop can be seen, and mSyncParam becomes this request for
        // notifications and broadcasts.
        if (mSyncStopping || !mSyncStarted) {
            // sync can be started now, not waiting or already stopping
            mSyncStopping = false;
            mSyncParam = a_SyncParam;

            // Only one thread may wait for the running sync; any further request is refused with
            // 8219.
            if (mWaiting) {
                // we cannot, cause it's yet waiting
                Log.i("CLONEPHONE_SRV", "SyncManager - startSync - sync already waiting");
                sendSyncCannotStart(a_SyncParam, 8219);
            } else {
                // if no sync already in progress, it's ok
                waitEndSync();

                // A stop issued while this request was waiting cancels it with 8197.
                if (mSyncStopping) {
                    Log.i("CLONEPHONE_SRV", "SyncManager - startSync - sync stopped");
                    // sync does not take place
                    sendSyncCannotStart(a_SyncParam, 8197);
                } else {
                    // Claimed before the long checks so other requests now see a sync in progress;
                    // every refusal below resets it.
                    mSyncStarted = true;
                    mSyncSuspendedBattery = false;

                    // checkAccount reloads the default account, creating one when none is stored
                    // and updating an empty server URL.
                    checkAccount();
                    if (mVoxSyncAccount == null) {
                        Log.i("CLONEPHONE_SRV", "SyncManager - startSync - no account we do nothing");

                        mSyncStarted = false;
                        sendSyncCannotStart(a_SyncParam, 8205);

                    } else {
                        // Retry syncs are throttled: with a 5 minute interval, a retry 2 minutes
                        // after the last accepted one is refused with 8219, and one 6 minutes
                        // after is accepted and becomes the new reference time. The first retry
                        // always passes, since mLastRetrySyncTime starts at 0.
                        if (a_SyncParam.RetrySync) {
                            if (mLastRetrySyncTime > 0
                                    && (System.currentTimeMillis() - mLastRetrySyncTime < mRetrySyncMinInterval)) {
                                mSyncStarted = false;
                                sendSyncCannotStart(a_SyncParam, 8219);
                                return;
                            } else {
                                mLastRetrySyncTime = System.currentTimeMillis();
                            }
                        }

                        // The stored count is compared before it is raised, so with the default 50
                        // the launch that finds 50 is still accepted and stores 51, and the next
                        // one is refused with 8238. The count rises before canLaunchSync, so a
                        // launch refused there still counts for the day.
                        if (mMaxNbDailySync > 0) {
                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE_SRV",
                                        "SyncManager - startSync - check for daily sync over quota: "
                                                + mMaxNbDailySync);
                            }

                            int iNb = getNbSyncDaily();
                            if (iNb > mMaxNbDailySync) {
                                Log.e("CLONEPHONE_SRV",
                                        "SyncManager - startSync - sync over quota is reached, can not start sync");
                                mSyncStarted = false;
                                sendSyncCannotStart(a_SyncParam, 8238);
                                return;
                            }
                            setNbSyncDaily(++iNb);
                        }

                        if (mApnParserConfig != null) {
                            mSwitchingApn = true;
                            mApnParserConfig.checkAndSetValidApn(mContext, mPhoneStateShareObject);
                            mSwitchingApn = false;
                        }

                        // canLaunchSync gets the request's roaming permission and whether its
                        // SyncType is not 0; mSyncParam is the same object as a_SyncParam at this
                        // point.
                        int iRet = canLaunchSync(a_SyncParam.Roaming, mSyncParam.SyncType != 0);

                        if (iRet == 0) {
                            // The configured switch is restored for each sync and cleared when any
                            // database of the request has a false notification flag; the progress
                            // bar is dropped so it is built again next time.
                            mShowSyncNotification = mShowSyncNotificationConf;
                            if (mShowSyncNotification && !syncNotifUI(a_SyncParam.SyncNotifsUI)) {
                                if (AppConfig.DEBUG)
                                    Log.v("CLONEPHONE_SRV", "SyncManager - no notif enabled ");
                                mShowSyncNotification = false;
                                mMyNotificationProgressBar = null;
                            }

                            // Only the first database and its mode are written as current sync
                            // info; eventThread moves the row as the engine reaches other
                            // databases, and launchSync deletes it at the end.
                            if (mSyncParam.DbIds != null && mSyncParam.DbIds.length > 0
                                    && mSyncParam.SyncModes != null
                                    && mSyncParam.SyncModes.length > 0) {
                                ContentValues contentValues = new ContentValues(2);
                                contentValues.put("dbId", mSyncParam.DbIds[0]);
                                contentValues.put("syncMode", mSyncParam.SyncModes[0]);
                                mContext.getContentResolver().insert(Sync.CurrentSyncInf.CONTENT_URI,
                                        contentValues);

                                if (AppConfig.DEBUG) {
                                    Log.v("CLONEPHONE_SRV",
                                            "SyncManager - insertCurrentSyncInf - dbId = "
                                                    + mSyncParam.DbIds[0] + " syncMode = "
                                                    + mSyncParam.SyncModes[0]);
                                }
                            }

                            // Announces the start with the request's cookie and item id before the
                            // transport parameters are rebuilt and the engine runs on this same
                            // thread.
                            sendSyncBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncManager.syncstarted")
                                    .putExtra("cookies", a_SyncParam.Cookie).putExtra(
                                            "itemluid", a_SyncParam.ItemLuid));

                            // Rebuilt so that credential and account changes made since create()
                            // reach the engine.
                            setSyncParameters();
                            // launchSync returns only when the engine has finished; the queue
                            // manager then receives the result code, error codes included.
                            iRet = launchSync(mSyncParam);
                            // send sync finished callback over queue, include error sync
                            mSyncQueueManager.onSyncEnd(a_SyncParam, iRet);
                        } else {
                            if (AppConfig.DEBUG) {
                                Log.i("CLONEPHONE_SRV",
                                        "SyncManager - startSync - cannot launch the sync");
                            }
                            // A refusal from canLaunchSync is announced, the busy flag released,
                            // and a history entry recorded with the sync type that setSyncType has
                            // just stored.
                            sendSyncCannotStart(a_SyncParam, iRet);
                            mSyncStarted = false;
                            setSyncType(mRemoteSyncManager, mSyncParam.SyncModes,
                                    mSyncParam.DbIds);
                            {
                                SyncProvider.saveHistory(mContext, 0, System.currentTimeMillis(),
                                        0, mRemoteSyncManager.getSyncInfos().getLastSyncInfos()
                                                .getLastSyncType(), mSyncParam.SyncType != 0,
                                        iRet, 0, null, true, -1, null);
                            }
                        }
                    }
                }
            }
        } else {
            Log.i("CLONEPHONE_SRV", "SyncManager - startSync - sync already started");
            sendSyncCannotStart(a_SyncParam, 8219);
        }
    }

    /**
     * Inform Launcher that the Sync Activity cannot be started
     * 
     * @param a_SyncParam the sync parameters
     * @param a_ReturnCode cause of the error
     */
    protected void sendSyncCannotStart(TSyncParam a_SyncParam, int a_ReturnCode) {
        // Stored first because sendSyncBroadcast reads SilentMode from mSyncParam; a silent
        // request gets no cannot-start broadcast.
        mSyncParam = a_SyncParam;
        sendSyncBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart").putExtra("syncretcode",
                a_ReturnCode).putExtra("syncdbs", a_SyncParam.DbIds).putExtra("syncmodes",
                a_SyncParam.SyncModes).putExtra("cookies", a_SyncParam.Cookie).putExtra(
                "synctype", a_SyncParam.SyncType).putExtra("retryallowed",
                a_SyncParam.RetryAllowed));
    }

    /**
     * Send the sync broadcast command.
     * 
     * @param a_Intent The broadcast intent
     */
    private void sendSyncBroadcast(Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", "SyncManager - sendSyncBroadcast - SilentMode = "
                    + mSyncParam.SilentMode);
        }

        // Every sync broadcast goes through here, so a request with SilentMode set emits none of
        // them.
        if (!mSyncParam.SilentMode) {
            mContext.sendBroadcast(a_Intent);
        }

    }



    /**
     * True when the array is null, empty or holds only true; a single false entry disables
     * notifications for the whole sync, so {true, false} gives false.
     */
    private boolean syncNotifUI(boolean[] a_SyncNotifsUI) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", "SyncManager - syncNotifUIState ");
        }
        if (a_SyncNotifsUI != null && a_SyncNotifsUI.length > 0) {
            for (int i = 0; i < a_SyncNotifsUI.length; i++) {
                if (a_SyncNotifsUI[i] == false) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Launch a synchronization.
     * When the sync is done, the "syncterminated" intent is broadcast
     * with the result code, the synchronized databases and their results.
     */
    protected int launchSync(TSyncParam a_SyncParam) {

        // Stays -1 when an exception is thrown before the engine call returns.
        int retCode = -1;
        boolean operationSuccess = false;

        try {
            // reset the sync interrupted flag.
            PreferencesManager.setInt(this.mContext, "Settings", "syncinterrupted", 0);

            // Set the HTTP header of the sync
            setHttpHeader(a_SyncParam);

            // Get the lock to prevent the phone from falling asleep
            // during synchronization.
            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", "SyncManager - launchSync Acquire WakeLock " + mWakeLock.toString());
            }
            // The locks are taken after the header is built and released in the finally block,
            // whatever the outcome.
            mWakeLock.acquire();

            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", "SyncManager - launchSync Acquire WifiLock " + mWifiLock.toString());
            }
            mWifiLock.acquire();

            // set the observers off during sync.
            // This is to avoid infinite synchronization.
            for (int i = 0; i < a_SyncParam.DbIds.length; i++) {
                // Observers of the databases in this request are switched off for the run and back
                // on afterwards: 2 uses SyncContactObserver, 64 SyncEventsObserver, 2048
                // SyncCalendarObserver, and 4096, 8192, 524288 and 8388608 share
                // SyncMediaObserver. Other ids have no observer here.
                switch (a_SyncParam.DbIds[i]) {
                    case 2: SyncContactObserver.unsetObserver(this.mContext); break;
                    case 64: SyncEventsObserver.unsetObserver(this.mContext); break;
                    case 2048: SyncCalendarObserver.unsetObserver(this.mContext); break;
                    case 4096:
                    case 8192:
                    case 524288:
                    case 8388608:
                        // Reset so that only a refresh-media broadcast received during this sync
                        // keeps the media observer off at the end.
                        this.mRefreshMediaReceived = false;
                        SyncMediaObserver.unsetObserver(this.mContext);
                        break;
                    default: break;
                }
            }

            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", "SyncManager - startSync - multi databases");
            }

            // Recorded before the run so that resumeLastSync can reuse it if the sync is
            // interrupted.
            mOngoingSyncParam = a_SyncParam;
            retCode = startSync(a_SyncParam);

            // Interrupted means code 8196, code 8233, or a stop requested during the run, as
            // batteryLevelBad does.
            boolean syncInterrupted = (retCode == 8196
                    || retCode == 8233
                    || mSyncStopping);

            if (mContext == null) { // In test context, mContext is sometimes redefined to null
                mSyncStarted = false;
                return retCode;
            }

            // Save the sync interruption and if we have to sync media
            if (syncInterrupted) {
                // syncinterrupted 1 and whether a media database took part are kept in
                // preferences; an uninterrupted run drops the ongoing parameters.
                PreferencesManager.setInt(this.mContext, "Settings", "syncinterrupted", 1);
                PreferencesManager.setBoolean(this.mContext, "Settings", "syncHasMediaDb", this.hasMediaDb(a_SyncParam.DbIds));
            } else {
                // Reset synchronized content that has synchronized
                mOngoingSyncParam = null;
            }

            // A missing connection outside a wifi network is handled as a bad authentication
            if (retCode == 8206 && !PhoneStateManager.isWifiNetWork(mContext)) {
                    retCode = 8209;
            }

            if (retCode == 8209 && !AUTH_MSISDN) { // do not treat a bad authentication if we have sent full MSISDN
                // 1/ If the sync engine is based on a generic sync adapter, then it must pop out an error notification.
                // 2/ If the sync engine is based on a specific sync application, then
                //    if the login activity is used -> notification
                if (TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE) || AppConfig.SYNC_ADAPTER_LOGIN_ACTIVITY)
                {
                    if (mNotifyUserOnSyncError) {
                        showSyncCompleteErrorNotification("uk.co.ee.clonephone.service.sync.SyncManager.EDIT_LOGIN", null, mContext.getString(R.string.message_authentification_failed), retCode, false, -1);
                    }
                }
                // After a bad authentication the backup mode returns to 1 and the reminder is
                // switched on, but only when the mode was something else.
                if (PreferencesManager.getInt(this.mContext, "Settings", "backupmode", 1) != 1) {
                    PreferencesManager.setInt(this.mContext, "Settings", "backupmode", 1);
                    PreferencesManager.setBoolean(this.mContext, "Settings", "reminder", true);
                }
            } else if(retCode == 8223) {
                // Reset the first launch flag so that the user
                // is asked to log in again.
                PreferencesManager.setBoolean(this.mContext, "Settings", "firstLaunch", true);
                // Do not display the reminder.
                PreferencesManager.setBoolean(this.mContext, "Settings", "reminder", false);
                PreferencesManager.setInt(this.mContext, "Settings", "backupmode", 1);

            } else if (retCode == 8229) {
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                // context such as this service.
                Intent msgIntent = new Intent("uk.co.ee.clonephone.service.sync.SyncManager.VIEW_MESSAGE_TOKEN_EXPIRED");
                msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(msgIntent);
            }

            // The media observer stays off when a refresh-media broadcast arrived during the sync;
            // the other observers are always switched back on.
            for (int i = 0; i < a_SyncParam.DbIds.length; i++) {
                switch (a_SyncParam.DbIds[i]) {
                    case 2: SyncContactObserver.setObserver(this.mContext); break;
                    case 64: SyncEventsObserver.setObserver(this.mContext); break;
                    case 2048: SyncCalendarObserver.setObserver(this.mContext); break;
                    case 4096:
                    case 8192:
                    case 524288:
                    case 8388608:
                        if (!mRefreshMediaReceived) {
                            SyncMediaObserver.setObserver(this.mContext);
                        }
                        break;
                    default: break;
                }
            }

            // The schedule is reset after every completed run, successful or not.
            SyncScheduleManager.resetSchedule(this.mContext, false);

            // An engine return of 0 marks the operation as successful, but from here on the code
            // used is the last error the engine stored, so syncterminated can carry syncok true
            // with a non-zero code.
            if (retCode == 0) {
                operationSuccess = true;
                BLastSyncInfos lastSyncInfos = mRemoteSyncManager.getSyncInfos().getLastSyncInfos();
                retCode = lastSyncInfos.getLastSyncError();
            }

            // Handle the sync result
            if (retCode == 8206) {
                // 8206 and 8221 turn off auto sync and syncable, the first also setting the
                // blacklisted status and the second resetting the status; 8210 and 8215 turn auto
                // sync off but keep the account syncable, and 8215 also shows the critical update
                // notification.
                enableAutoSync(false, false);
                SyncAppStatusManager.setBlacklistedStatus(mContext);
            } else if (retCode == 8221) {
                    enableAutoSync(false, false);
                    SyncAppStatusManager.reset(mContext);
            } else if (retCode == 8210) {
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", "SyncManager - launchSync - UNKNOWN_DEVICE disable auto sync");
                }

                 // set the enable clone sync flag to false so that sync is no more
                 // performed in background.
                 enableAutoSync(false, true);
            } else if (retCode == 8215) {
                enableAutoSync(false, true);
                // Notify that a new version is available.
                setNewVersionAvailable(2);
            } else if (retCode == 8220) {
                // ignore
            } else if (retCode == 8208) {
                 // 8208 restores backup mode 1 with the reminder off, only when the mode was
                 // different; 8220, 8236, 8237 and 8240 cause nothing here.
                 if (PreferencesManager.getInt(this.mContext, "Settings", "backupmode", 1) != 1 ) {
                    PreferencesManager.setInt(this.mContext, "Settings", "backupmode", 1);
                    PreferencesManager.setBoolean(this.mContext, "Settings", "reminder", false);

                 }
            } else if (retCode == 8212) {
                // end of sync because client database full
                // We just display a notification.
               showSimpleNotification(mContext.getString(R.string.notification_database_client_full),
                       8212, "uk.co.ee.clonephone.service.sync.SyncManager.ACTION_NOTIFICATION_SYNC_RESULT");
            } else if (retCode == 8224) {
                // 8224 uses the titled notification and, like 8212, points to the sync result
                // action.
                showSimpleNotification(mContext.getString(R.string.notification_database_server_full),
                        mContext.getString(R.string.notification_clone_suspended), 8224, "uk.co.ee.clonephone.service.sync.SyncManager.ACTION_NOTIFICATION_SYNC_RESULT", false);
            }
            else if (retCode == 8237) {
                // ignore
            } else if (retCode == 8236) {
                // ignore
            } else if (retCode == 8240) {
                // ignore
            } else {
                // Any other code gets the generic error notification when errors are notified,
                // except 0, 8214, 8241, and 8209 when MSISDN authentication is off, which the
                // authentication branch above handles.
                if (retCode != 8241 && (retCode != 8209 || AUTH_MSISDN)
                        && retCode != 0
                        && retCode != 8214
                        && mNotifyUserOnSyncError) {
                    showSyncCompleteErrorNotification("uk.co.ee.clonephone.service.sync.SyncManager.VIEW_HISTORY", null, mContext.getString(R.string.sync_generic_error_notification), retCode, false, -1);
                }
            }


            if (AppConfig.DEBUG) {
                String result = null;

                switch (retCode) {
                    case 0:
                        result = "success";
                        break;

                    case 8225:
                        result = "failure (partial sync)";
                        break;

                    case 8197:
                        result = "failure (sync stopped)";
                        break;

                    case 8214:
                        result = "success (no change)";
                        break;

                    default:
                        result = "failure";
                        break;
                }

                Log.i("CLONEPHONE_SRV", "SyncManager - startSync - sync finished with " + result + " - retCode : " + retCode);
            }

            // 8230 on wifi, or on any network when _SiteMinderAuthEnabled is set, asks for a wifi
            // authentication instead of reporting the end; setPackage limits that broadcast to
            // this app, and no syncterminated broadcast follows.
            if ((retCode == 8230)
                    && (PhoneStateManager.isWifiNetWork(mContext) || _SiteMinderAuthEnabled)) {
                mContext.sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncManager.wifiauthrequested").setPackage(mContext.getPackageName()).putExtra("source", 0).putExtra("cookies", a_SyncParam.Cookie));
            } else {
                BLastSyncInfos lastSyncInfos = mRemoteSyncManager.getSyncInfos().getLastSyncInfos();
                // Per-database ids and last errors are copied from the engine's last sync infos
                // into two arrays of the same length.
                int[] synclistdb = new int[lastSyncInfos.getNbDatabases()];
                int[] synclistresults = new int[synclistdb.length];
                for(int i = 0; i < synclistdb.length; i++)
                {
                    synclistdb[i] = lastSyncInfos.getDatabase(i).DbId;
                    synclistresults[i] = lastSyncInfos.getDatabase(i).LastError;
                }
                // syncok reflects the engine return, while syncretcode carries the possibly
                // replaced code; it goes through sendSyncBroadcast, so a silent request receives
                // nothing.
                final Intent intent = new Intent("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated")
                .putExtra("syncok", operationSuccess)
                .putExtra("synclistdb", synclistdb)
                .putExtra("synclistresults", synclistresults)
                .putExtra("syncretcode", retCode)
                .putExtra("syncdbs", a_SyncParam.DbIds)
                .putExtra("syncmodes", a_SyncParam.SyncModes)
                .putExtra("cookies", a_SyncParam.Cookie)
                .putExtra("synctype", a_SyncParam.SyncType)
                .putExtra("retryallowed", a_SyncParam.RetryAllowed);
                this.sendSyncBroadcast(intent);

                // if engine is based on a generic sync adapter
                if (!TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE)) {
                    // With a sync account type configured, an extra SYNC_RESULT broadcast carries
                    // the code.
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", "SyncManager - launchSync: sending SYNC_RESULT intent with code " + retCode);
                    }
                    sendSyncBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncManager.SYNC_RESULT").putExtra("code", retCode));
                }
            }

        }
        catch (Exception ex) {
            // Any exception is only logged; the finally block still releases the locks and clears
            // the busy flag, and retCode keeps its last value.
            Log.e("CLONEPHONE_SRV", "SyncManager - launchSync failed exception", ex);
        }
        finally {
                // Free the lock to prevent the phone from falling asleep during sync.
            if (mWakeLock != null) {
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", "SyncManager - launchSync Release WakeLock " + mWakeLock.toString());
                }
                mWakeLock.release();
            }
            // Free the lock to prevent the Wifi connection from freezing during sync.
            if (mWifiLock != null) {
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", "SyncManager - launchSync Release WifiLock " + mWifiLock.toString());
                }
                mWifiLock.release();
            }

            // The current sync row is deleted and the progress notification hidden only while the
            // context exists.
            if(mContext != null) {
                // Always clean CurrentSyncInfo
                mContext.getContentResolver().delete(Sync.CurrentSyncInf.CONTENT_URI, null, null);
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", "SyncManager - deleteCurrentSyncInf");
                }
                SyncCoreServices.hideNotification(mContext, false);
            }

            // Cleared last; this ends any waitEndSync loop and lets the next request start.
            mSyncStarted = false;
        }

        // Posted after the locks are released, only for 0 or 8214 and when
        // ShowSyncTerminatedNotification is set; it replaces any error notification, since both
        // use END_SYNC_NOTIF_ID.
        if (mContext != null && mShowSyncTerminatedNotification && 
        		(retCode == 0 ||
        		retCode == 8214)) {
            showSyncCompleteErrorNotification("uk.co.ee.clonephone.service.sync.SyncManager.ACTION_NOTIFICATION_SYNC_RESULT",
            		mContext.getText(R.string.sync_done_title).toString(),
            		mContext.getString(R.string.sync_done_message), 0, false, R.drawable.congratulations_tick);
        }

        return retCode;
    }

	/**
	 * Builds connector parameters for the database, marking whether its first sync is pending,
	 * then asks SyncLauncher for the number of changes without running a sync.
	 */
	protected int getModificationNb(int a_dbId) {
	    int modificationNb = 0;
	    boolean twoWaysFirstSync = mRemoteSyncManager.getSyncInfos().isDatabaseFirstSync(a_dbId);
	    TConnectorParameters connectorParams = BConnectorFactory.newConnectorParameter(a_dbId, mContext, null,
	            twoWaysFirstSync, mConnectorFactory.getXmlParameters(a_dbId));

	    modificationNb = SyncLauncher.getNumberOfChanges(mContext, mConnectorFactory, connectorParams, a_dbId);
	    return modificationNb;
	}

    /**
     * Requests a stop without forcing the connection closed, and always returns 0.
     */
    protected int stopSync() {
        int rc = 0;
        
        stopSync(false);        

        return rc;
    }

    /**
     * This methods contains the basic steps to launch a sync synchronization.
     */
    protected int startSync(TSyncParam a_SyncParam)
    {
        int retCode;

        // Missing database ids or sync modes give 8194 without calling the engine.
        if( (a_SyncParam.DbIds == null) || (a_SyncParam.DbIds.length == 0) )
        	retCode = 8194;
        else if ( (a_SyncParam.SyncModes == null) || (a_SyncParam.SyncModes.length == 0) )
        	retCode = 8194;
        else {
            // Set sync type into the sync launcher
        	setSyncType(mRemoteSyncManager,a_SyncParam.SyncModes, a_SyncParam.DbIds);

        	// Get connector's parameters.
        	Object[] conParameters = getConnectorParams(a_SyncParam);
        	
            String[][] guids = null;
            
            // If content has to be updated, guids are required
            if (a_SyncParam.SyncModes[0] == 2001 || a_SyncParam.SyncModes[0] == 2003) {
            	
           		// Only the first sync mode is tested; for 2001 or 2003, a request with no photo,
           		// video or media guids at all returns -1 without calling the engine.
           		guids = getGuids(a_SyncParam.DbIds, a_SyncParam.PhotoGuids, a_SyncParam.VideoGuids, a_SyncParam.MediaGuids);
           		if ((a_SyncParam.PhotoGuids == null || a_SyncParam.PhotoGuids.length == 0) &&
           			(a_SyncParam.VideoGuids == null || a_SyncParam.VideoGuids.length == 0) &&
           			(a_SyncParam.MediaGuids == null || a_SyncParam.MediaGuids.length == 0)) {
           			
           			if (AppConfig.DEBUG) Log.e("CLONEPHONE_SRV", "SyncManager - startSync - guids is null, won't sync");
           			return -1;
           		}
                
            }
            
            //clear all previous notifications
            this.hideSyncTerminatedNotification();

            // Perform sync.
            retCode = mRemoteSyncManager.startSync(
            		a_SyncParam.DbIds, 
            		a_SyncParam.SyncModes, 
            		conParameters, 
            		guids,
            		false,
            		a_SyncParam.StopIfNoChange,
            		a_SyncParam.Detach, 
            		mLight,
            		!a_SyncParam.Resume, // resume
            		!a_SyncParam.SuspendAllowed, // suspend
            		PhoneStateManager.getNetWorkType(mContext),
            		isWifiAuthByToken(), 
            		isProxyUsed(),
                    mLastOperationsListSize,
                    AUTH_MSISDN);
    
            // Save local time of the last upload
            saveLastFileUploadTime(a_SyncParam, retCode);
            
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", "SyncManager - startSync - return " + retCode);
            }
            
            if (retCode == 8210) {
                Log.e("CLONEPHONE_SRV", "SyncManager - startSync failed - UNKNOWN_DEVICE");
            } else if (retCode == 8209) {
                Log.e("CLONEPHONE_SRV", "SyncManager - startSync failed - BAD_AUTHENTICATION");
            }

            // Every event of this sync still queued is dropped (event() posts a new runnable while
            // the last one waits), so that no progress is broadcast after the end of the sync.
            mHandler.removeCallbacksAndMessages(null);

            // A context cleared during the run turns the result into 8194; otherwise the progress
            // notification is hidden.
            if (mContext == null) {
                retCode = 8194;
            }
            else
            {
            	SyncCoreServices.hideNotification(mContext, false);
            }
        }

        return retCode;
    }    
    
    /**
     * Only a successful run records the current time, under photo when the request listed photo
     * ids and under video when it listed video ids.
     */
    private void saveLastFileUploadTime(TSyncParam a_SyncParam, int a_RetCode) {
    	
    	if (a_RetCode == 0) {
    			
    		final long now = System.currentTimeMillis(); 
    		
    		if (a_SyncParam.PhotoIds != null && a_SyncParam.PhotoIds.length > 0) {
    			PreferencesManager.setLong(
    					this.mContext,
    					"preflastsync",
    					"photo",
    					now);
    		}
    		
    		if (a_SyncParam.VideoIds != null && a_SyncParam.VideoIds.length > 0) {
    			PreferencesManager.setLong(
    					this.mContext,
    					"preflastsync",
    					"video",
    					now);
    		}
   		}
    	
    }
      
    /**
     * Called by the launcher for each engine event. A finished instance is reused; otherwise a new
     * one is created, so the arguments of an event still waiting in the queue are not overwritten
     * before it runs. Always returns true.
     */
    @Override
    public boolean event(int a_nSyncState, int a_nDbId, String a_sParam, long a_lParam1, long a_lParam2, long a_lParam3, long a_lParam4) {
    	
        if (mHandler != null && mManageEventThread != null)
        {
            if (mManageEventThread.mFinished) {
                mManageEventThread.mFinished = false;
            }
            else {
                mManageEventThread = new ManageEventThread();
            }
            
            mManageEventThread.mnSyncState = a_nSyncState;
            mManageEventThread.mnDbId = a_nDbId;
            mManageEventThread.msParam = a_sParam;
            mManageEventThread.mlParam1 = a_lParam1;
            mManageEventThread.mlParam2 = a_lParam2;
            mManageEventThread.mlParam3 = a_lParam3;
            mManageEventThread.mlParam4 = a_lParam4;
            
            mHandler.post(mManageEventThread);
        }
        
        return true;
    }



	/**
	 * Event thread.
	 *
	 * @param a_nSyncState
	 *            the status of the sync.
	 * @param a_nDbId
	 *            the current DbId
	 * @param a_sParam
	 *            the parameter string
	 * @param a_lParam1
	 *            the first long parameter
	 * @param a_lParam2
	 *            the second long parameter
	 * @param a_lParam3
	 *            the third long parameter
	 * @param a_lParam4
	 *            the fourth long parameter
	 *
	 * @return always true
	 */
	protected boolean eventThread(final int a_nSyncState, final int a_nDbId, final String a_sParam, final long a_lParam1, final long a_lParam2, final long a_lParam3,
			final long a_lParam4) {
		// Does nothing when no request is current. bSilentMode suppresses the start and suspend
		// notifications, bSilentProgressBarMode also the progress bar; the state broadcast is
		// built in both cases and sendSyncBroadcast drops it only for a silent request.
		boolean bSilentMode = false;
		StringBuilder strTitle = new StringBuilder(200);
		boolean bSilentProgressBarMode = false;

		if (mSyncParam != null) {
			if (!TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE) || mSyncParam.SilentMode) {
				bSilentMode = true;
				bSilentProgressBarMode = true;
			}

			// No progress bar for these databases
			if (a_nDbId == 131072 || a_nDbId == 65536) {
				// Databases 131072 and 65536 never get a progress bar.
				bSilentProgressBarMode = true;
			}

			// Every state produces a syncstate broadcast; the cases below add extras to it and
			// update the notification.
			Intent i = new Intent("uk.co.ee.clonephone.service.sync.SyncManager.syncstate");
			i.putExtra("syncstate", a_nSyncState);
			switch (a_nSyncState) {
			// Sending items
			case 4:

				if (AppConfig.DEBUG) {
					Log.w("CLONEPHONE_SRV", "SyncManager - CLIENTENUM.SyncState.SENDING_ITEMS - a_sParam = " + a_sParam + "; a_lParam1 = " + a_lParam1 + "; a_lParam2 = "
							+ a_lParam2);
				}

				/* Pass long */
				i.putExtra("itemname", a_sParam);
				// Item progress: a_lParam3 is the current item, a_lParam1 the current size and
				// a_lParam2 the total size, the same order given to setProgression.
				i.putExtra("currentitem", a_lParam3);
				i.putExtra("currentsize", a_lParam1);
				i.putExtra("size", a_lParam2);

				// The title is the sending text, followed by the contact label for the contact
				// database, then the item name in brackets; the notification is reposted only when
				// setProgression returns true.
				if (!bSilentProgressBarMode) {
					strTitle.append(getTextSyncNotification(mContext.getString(R.string.sync_sending),
							a_nDbId));
					if (a_sParam != null) {
						strTitle.append(" (").append(a_sParam).append(")");
					}

					if (mMyNotificationProgressBar != null) {
						boolean shouldNotify = mMyNotificationProgressBar
								.setProgression(strTitle, a_lParam3,
										a_lParam1, a_lParam2);
						if (shouldNotify) {
							mNotificationManager.notify(R.string.service_sync_started,
									mMyNotificationProgressBar.getNotification());
						}
					} else {
						if (AppConfig.DEBUG) {
							Log
									.v("CLONEPHONE_SRV",
											"SyncManager - mMyNotificationProgressBar disabled");
						}
					}
				}
				break;
			// Receiving items
			case 5:
				/* Pass long */
				i.putExtra("itemname", a_sParam);
				i.putExtra("currentitem", a_lParam3);
				i.putExtra("currentsize", a_lParam1);
				i.putExtra("size", a_lParam2);

				if (AppConfig.DEBUG) {
					Log.w("CLONEPHONE_SRV", "SyncManager - CLIENTENUM.SyncState.RECEIVING_ITEMS - a_sParam = " + a_sParam
									+ "; a_lParam1 = " + a_lParam1 + "; a_lParam2 = " + a_lParam2);
				}

				if (!bSilentProgressBarMode) {

					strTitle.append(getTextSyncNotification(mContext.getString(R.string.sync_receiving),
							a_nDbId));
					if (a_sParam != null) {
						strTitle.append(" (").append(a_sParam).append(")");
					}

					if (mMyNotificationProgressBar != null) {
						boolean shouldNotify = mMyNotificationProgressBar
								.setProgression(strTitle, a_lParam3,
										a_lParam1, a_lParam2);
						if (shouldNotify) {
							mNotificationManager.notify(R.string.service_sync_started,
									mMyNotificationProgressBar.getNotification());
						}
					} else {
						if (AppConfig.DEBUG) {
							Log
									.v("CLONEPHONE_SRV",
											"SyncManager - mMyNotificationProgressBar disabled");
						}
					}
				}
				break;
			// Sync started
			case 21:
				if (!bSilentMode) {
					// Start and suspend states replace the progress notification text through
					// showNotification unless the sync is silent.
					String syncingText = mContext.getString(R.string.service_sync_started);
					showNotification(syncingText);
				}
				break;
			// Suspend
			case 6:
				if (!bSilentMode) {
					String synsuspendingText = mContext
							.getString(R.string.sync_sync_suspending);
					showNotification(synsuspendingText);
				}
				break;
			// End Suspend
			// Suspended
			case 7:
				if (!bSilentMode) {
					String suspendedText = mContext.getString(R.string.sync_suspended);
					showNotification(suspendedText);
				}
				break;
			// End Suspended
			// New Version available
			case 22:
				// Shows the ordinary update notification, type 1.
				setNewVersionAvailable();
				break;
			// End New Version Available
			// Token to renew
			case 23:
				// A tap on this notification opens the system wifi settings.
				showSimpleNotification(mContext.getString(R.string.sync_renew_token), new Intent("android.settings.WIFI_SETTINGS"));
				break;
			// End Token to renew
			case 24:
				// Only the size is added to the broadcast.
				i.putExtra("size", a_lParam2);
				break;
			case 12:
				/* Pass long */
				i.putExtra("itemcount", a_lParam1);
				i.putExtra("size", a_lParam2);
				i.putExtra("databaseid", a_lParam3);
				// States 12 and 13 carry the item count, size and database id in a_lParam1 to
				// a_lParam3; the current sync row moves to that database, and the notification is
				// refreshed only when the count is above 0.
				updateCurrentSyncInf((int) a_lParam3);

				if (!bSilentProgressBarMode) {
					if (mMyNotificationProgressBar != null) {
						mMyNotificationProgressBar.setItemCount(a_lParam1);

						if (a_lParam1 > 0) {
							mMyNotificationProgressBar
									.updateText(getTextSyncNotification(
											mContext.getString(R.string.sync_sending),
											a_nDbId));
							mNotificationManager.notify(R.string.service_sync_started,
									mMyNotificationProgressBar
											.getNotification());
						}
					} else {
						if (AppConfig.DEBUG) {
							Log
									.v("CLONEPHONE_SRV",
											"SyncManager - mMyNotificationProgressBar disabled");
						}
					}
				}
				break;
			case 13:
				/* Pass long */
				i.putExtra("itemcount", a_lParam1);
				i.putExtra("size", a_lParam2);
				i.putExtra("databaseid", a_lParam3);
				updateCurrentSyncInf((int) a_lParam3);

				if (!bSilentProgressBarMode) {
					if (mMyNotificationProgressBar != null) {
						mMyNotificationProgressBar.setItemCount(a_lParam1);

						if (a_lParam1 > 0) {
							mMyNotificationProgressBar
									.updateText(getTextSyncNotification(
											mContext.getString(R.string.sync_receiving),
											a_nDbId));
							mNotificationManager.notify(R.string.service_sync_started,
									mMyNotificationProgressBar.getNotification());
						}
					} else {
						if (AppConfig.DEBUG) {
							Log.v("CLONEPHONE_SRV",
											"SyncManager - mMyNotificationProgressBar disabled");
						}
					}
				}
				break;
			// Finalizing
			case 14:
				// Finalizing replaces the notification text without progress values.
				if (!bSilentProgressBarMode) {
					if (mMyNotificationProgressBar != null) {
						mMyNotificationProgressBar
								.updateText(mContext.getString(R.string.sync_finalizing));
						mNotificationManager.notify(R.string.service_sync_started,
								mMyNotificationProgressBar.getNotification());
					} else {
						if (AppConfig.DEBUG) {
							Log
									.v("CLONEPHONE_SRV",
											"SyncManager - mMyNotificationProgressBar disabled");
						}
					}
				}
				break;

			default:
				break;
			}
			sendSyncBroadcast(i);
		}

		return true;
	}

	/**
	 * Looks up the mode of a_DbId in the ongoing request (the last match wins, 0 when absent) and
	 * rewrites the current sync row with both values.
	 */
	private void updateCurrentSyncInf(int a_DbId) {
		int nSyncMode = 0;
		if (mOngoingSyncParam != null && mOngoingSyncParam.DbIds != null) {
			for (int j = 0; j < mOngoingSyncParam.DbIds.length; j++) {
				if (mOngoingSyncParam.DbIds[j] == a_DbId) {
					nSyncMode = mOngoingSyncParam.SyncModes[j];
				}
			}
		}

		ContentValues cv = new ContentValues(2);
		cv.put("dbId", Integer.valueOf(a_DbId));
		cv.put("syncMode", Integer.valueOf(nSyncMode));
		mContext.getContentResolver().update(Sync.CurrentSyncInf.CONTENT_URI, cv, null, null);

		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", "SyncManager - updateCurrentSyncInf - dbId = " + a_DbId + " syncMode = " + nSyncMode);
		}
	}

	/**
	 * Initialize the VoxSyncAccount with the current login and server settings.
	 *
	 * @param a_bDefault whether the account is the default one
	 * @return the TVoxSyncAccount
	 */
	protected TVoxSyncAccount initAccount(final boolean a_bDefault) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", "SyncManager - initAccount");
		}

		// Uses the credentials last set by create() or syncLogin, not values stored in any
		// existing account.
		final String login = mAccountLogin;
		final String password = mAccountPassword;

		// Update sync params.
		PreferencesManager.setString(mContext, "Settings",
				"syncserverurl", SYNC_SERVER_URL);
		PreferencesManager.setString(mContext, "Settings",
				"syncserverurlwifi", SYNC_SERVER_WIFI_URL);
		final boolean overWifi = SYNC_OVER_WIFI;
		final boolean roaming = SYNC_WHILE_ROAMING;

		// The account takes the server URLs from SyncCoreServices, the contact database name and
		// the current roaming and wifi flags; create(mContext) then stores it.
		final TVoxSyncAccount syncAccount = new TVoxSyncAccount(login, password, getSyncServerUrl(), getSyncServerUrlWifi(), getContactDBName(), roaming, overWifi, false);
		syncAccount.Default = a_bDefault;

		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", "SyncManager - initAccount - create account");
		}
		// create "local" account to store credential.
		syncAccount.create(mContext);

		PreferencesManager.setBoolean(mContext, "Settings",
				"roaming", roaming);
		PreferencesManager.setBoolean(mContext, "Settings",
				"syncoverwifi", overWifi);
		return syncAccount;
	}

	/**
	 * Check that an account has been created otherwise create the account
	 */
	protected void checkAccount() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", "SyncManager - checkAccount");
		}

		// Loads the default account with getDefault and 0; at most one of the three branches runs
		// per call, so an empty wifi URL is updated only when the main URL is already set.
		mVoxSyncAccount = TVoxSyncAccount.getDefault(mContext, 0);

		if (mVoxSyncAccount == null) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", "SyncManager - checkAccount: no default account, creating new one.");
			}

			mVoxSyncAccount = initAccount(true);
		} else if (mVoxSyncAccount.SyncServerUrl == null || mVoxSyncAccount.SyncServerUrl.length() == 0) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", "SyncManager - checkAccount: update server URL");
			}

			mVoxSyncAccount.SyncServerUrl = getSyncServerUrl();
			mVoxSyncAccount.save(mContext);
		} else if (mVoxSyncAccount.SyncServerUrlWifi == null || mVoxSyncAccount.SyncServerUrlWifi.length() == 0) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", "SyncManager - checkAccount: update server URL WiFi");
			}
			mVoxSyncAccount.SyncServerUrlWifi = getSyncServerUrlWifi();
			mVoxSyncAccount.save(mContext);
		}

		// When the account from getDefault with 1 names a contact account that no longer exists on
		// the device, actionenableautosync is broadcast with value false; the receiver reads
		// autosync and syncable, both absent, so it turns both off.
		TVoxSyncAccount androidAccount = TVoxSyncAccount.getDefault(mContext, 1);
		// if the account is not present on the device, disable autosync
		if (androidAccount != null && androidAccount.Username != null && androidAccount.Label != null) {
			ContactAccount contactAccount = ContactAccountFactory.createEmpty(mContext);
			contactAccount.name = androidAccount.Username;
			contactAccount.type = androidAccount.Label;

			if (!contactAccount.exist()) {
				mContext.sendBroadcast(
						new Intent("uk.co.ee.clonephone.service.sync.SyncManager.actionenableautosync").putExtra("value", false));
			}
		}
	}

	/**
	 * Set the account settings.
	 *
	 * @param a_Login
	 *            the login
	 * @param a_Password
	 *            the password
	 * @param a_Url
	 *            the server url
	 */
	protected void setAccountSettings(final String a_Login, final String a_Password, final String a_Url) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", "SyncManager - setAccountSettings() - login = " + a_Login + " password = " + (a_Password != null ? "****" : null) + " url = " + a_Url);
		}

		// Null arguments leave the existing values; the Url argument only changes the main server
		// URL.
		if (mVoxSyncAccount != null) {
			if(a_Login != null) {
				mVoxSyncAccount.Username = a_Login;
			}

			if(a_Password != null) {
				mVoxSyncAccount.Password = a_Password;
			}

			if(a_Url != null) {
				mVoxSyncAccount.SyncServerUrl = a_Url;
			}

			mVoxSyncAccount.save(mContext);
		} else {
			// Without a current account a new one is created from the arguments, using
			// getSyncServerUrl when no URL is given.
			mVoxSyncAccount = new TVoxSyncAccount(a_Login, a_Password, a_Url != null ? a_Url : getSyncServerUrl(),
					getSyncServerUrlWifi(), getContactDBName(), SYNC_WHILE_ROAMING, SYNC_OVER_WIFI, false);

			mVoxSyncAccount.create(mContext);
		}
	}

	/**
	 * Checks whether a sync can be launched; returns 0 if it can, an error code otherwise.
	 */
	protected int canLaunchSync(final boolean a_SyncWhileRoaming, final boolean a_AutoSync) {
		// Starts at 8227, which the low-battery branch leaves as it is. Checks run in order: first
		// use 8228, SIM swap 8221, low battery 8227, no connection 8218, wifi without sync over
		// wifi 8217, roaming not allowed 8216; 0 only when all pass.
		int retCode = 8227;

		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", "SyncManager - canLaunchSync");
		}

		if (isFirstUse()) {
			if (AppConfig.DEBUG) {
				Log.w("CLONEPHONE_SRV", "SyncManager - canLaunchSync - isFirstUse");
			}

			// Send Appstatus event if necessary
			if (mbModeAppStatus) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE_SRV", "SyncManager - canLaunchSync - ask for appstatus.");
				}

				// On first use the app-status or first-use flow is started by broadcast, and the
				// launch is refused.
				mContext.sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncAppStatusManager.actiongetappstatus"));
			} else {
				mContext.sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncFirstUseManager.SYNC_FIRST_USE"));
			}

			if (mShowEnableServiceNotification) {
				showSimpleNotification(mContext.getResources().getString(R.string.sync_first_use), 8228, "uk.co.ee.clonephone.service.sync.SyncManager.ENABLE_SERVICE");

				if (mUiFromService != null) {
					mUiFromService.makeText(mContext, mContext.getResources().getString(R.string.sync_first_use_toast), Toast.LENGTH_SHORT);
				}
			}
			retCode = 8228;
		} else {
			// A SIM swap blocks only when SimSwap management is configured, and the user is told
			// only when errors are notified.
			if (mSimSwapManagement && mPhoneStateShareObject.getSimSwapped()) {
				if (AppConfig.DEBUG) {
					Log.w("CLONEPHONE_SRV", "SyncManager - canLaunchSync - SIM has been swapped");
				}
				if (mNotifyUserOnSyncError) {
					showSimpleNotification(mContext.getResources().getString(R.string.sim_swap), 8221);

					if (mUiFromService != null) {
						mUiFromService.makeText(mContext, mContext.getResources().getString(R.string.sim_swap_toast), Toast.LENGTH_SHORT);
					}
				}

				retCode = 8221;
			} else {
				// Once past the first-use and SIM checks, any earlier simple notification is
				// removed.
				hideSimpleNotification();

				// Check if BatteryLevel is OK
				if (mSyncCaresBatteryLevel && BatteryExManager.isBatteryLevelBad()) {
					if (AppConfig.DEBUG) {
						Log.w("CLONEPHONE_SRV", "SyncManager - canLaunchSync - Battery level is too low");
					}

					// The low-battery notice is posted as a sync-complete error that points to the
					// history view.
					showSyncCompleteErrorNotification("uk.co.ee.clonephone.service.sync.SyncManager.VIEW_HISTORY", null, mContext.getString(R.string.sync_cannotrun_lowbattery), 8227, false, -1);
				} else {
					/* Check of netWork connected */
					if (!mPhoneStateShareObject.getConnected()) {
						if (AppConfig.DEBUG) {
							Log.w("CLONEPHONE_SRV", "SyncManager - canLaunchSync - No Connectivity");
						}

						retCode = 8218;
					} else {
						/* Is NETWORK is wifi */
						if (PhoneStateManager.isWifiNetWork(mContext)) {
							// We cannot start the engine except if
							// we can sync over wifi.
							if (!syncOverWifi()) {
								if (AppConfig.DEBUG) {
									Log.w("CLONEPHONE_SRV", "SyncManager - canLaunchSync - Wifi is activated");
								}
								// On wifi the sync runs only when sync over wifi is enabled, and
								// roaming is not checked then.
								return 8217;
							}
						} else if (!a_SyncWhileRoaming && mPhoneStateShareObject.getRoaming()) {
							// Even if we are roaming, we can
							// sync if the user has decided to do so.
							if (AppConfig.DEBUG) {
								Log.w("CLONEPHONE_SRV", "SyncManager - canLaunchSync - NetWork is roaming");
							}

							// The roaming refusal is recorded in preferences, and the flag is
							// cleared again when a launch passes.
							PreferencesManager.setBoolean(mContext, "Settings", "prefs_roaming_error", true);

							return 8216;
						}

						if (AppConfig.DEBUG) {
							Log.v("CLONEPHONE_SRV", "SyncManager - canLaunchSync = true");
						}

						PreferencesManager.setBoolean(mContext, "Settings",
								"prefs_roaming_error", false);

						retCode = 0;
					}
				}
			}
		}
		return retCode;
	}

	/**
	 * Clean the mappings for the given DB ids.
	 *
	 * @param a_DbIds ids to clean
	 */
	protected void cleanMapping(final int[] a_DbIds) {
		mRemoteSyncManager.removeMapping(a_DbIds);
	}

	/**
	 * Clear persistent info used by the Sync
	 *
	 */
	protected void cleanPersistentInfos() {
		mRemoteSyncManager.cleanPersistentInfos();
	}

	/**
	 * Clean the mapping id's for all supported DB
	 *
	 */
	protected void cleanMapping() {
		// Removes the mappings of every database the connector factory declares.
		mRemoteSyncManager.removeMapping(mConnectorFactory.getDeclaredDbIds());
	}

	/**
	 * Reset remaining info on the resync and errors
	 */
	private void resetSyncInfos(boolean resetUrl) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - resetSyncInfos");
		}
		// Resets the interrupted and popup flags and cleans the service; with resetUrl, both
		// server URLs of the current account are also taken again from SyncCoreServices.
		PreferencesManager.setInt(mContext, "Settings",
			"syncinterrupted", 0);
		PreferencesManager.setBoolean(mContext, "Settings",
			"popupAfterNChanges", false);
		SyncCoreServices.cleanService(mContext);

		if(resetUrl) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", "SyncManager - resetSyncInfos + resetUrl");
			}
			if (mVoxSyncAccount != null) {
				mVoxSyncAccount.SyncServerUrl = SyncCoreServices.getServerUrl(mContext);
				mVoxSyncAccount.SyncServerUrlWifi = SyncCoreServices.getServerUrlWifi(mContext);

				mVoxSyncAccount.save(mContext);
			}
		}
	}

	/**
	 * Login into the sync by updating the account login name
	 *
	 * @param a_username the user name
	 * @param a_password the password
	 */
	private void syncLogin(String a_username, String a_password) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - syncLogin for user " + a_username);
		}
		// The fields are updated first, so initAccount builds the account from the new values when
		// no default account exists.
		mAccountLogin = a_username;
		mAccountPassword = a_password;

		// change server credentials on the account
		TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
		if (syncAccount == null) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", "SyncManager - syncLogin: creating new account");
			}

			initAccount(true);
		} else {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", "SyncManager - syncLogin: update sync account");
			}
			// without drastic change, updating account info is enough here
			syncAccount.Username = a_username;
			syncAccount.Password = a_password;
			syncAccount.save(mContext);
		}
	}

	/**
	 * Logout from the sync by updating the account login info
	 *
	 */
	private void syncLogout() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - syncLogout");
		}
		// remove server credentials from account
		TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
		if (syncAccount != null) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", "SyncManager - syncLogout: saving changes.");
			}
			// Username, password and the six extra data fields are cleared, and the account is
			// saved, not deleted.
			syncAccount.Username = null;
			syncAccount.Password = null;
			syncAccount._data1 = null;
			syncAccount._data2 = null;
			syncAccount._data3 = null;
			syncAccount._data4 = null;
			syncAccount._data5 = null;
			syncAccount._data6 = null;
			syncAccount.save(mContext);
		} else if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - syncLogout: no account found to update.");
		}
	}

	
    /**
     * For the contact database the result is a_Str, a space and the contact label, so S and C give
     * S C; for any other database it is a_Str alone, and an empty a_Str leaves just the label.
     */
    private String getTextSyncNotification(String a_Str, int a_nDbId){
        final StringBuilder strTitle = new StringBuilder(200);
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "SyncManager - getTextSyncNotification a_nDbId " + a_nDbId);
        
        if(a_nDbId == SyncManager.getContactDBId()) {
            strTitle.append(mContext.getText(R.string.service_sync_contact));
        }
                
        if(!TextUtils.isEmpty(a_Str)) {
            if(!TextUtils.isEmpty(strTitle)) {                   
                strTitle.insert(0,a_Str + " ");
            } else {
                strTitle.append(a_Str);
            }
        }
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "SyncManager - getTextSyncNotification strTitle " + strTitle);
        return strTitle.toString();
    }
    
    /**
     * Returns true if a sync session is currently running.
     * @return True if a sync session is currently running, false if not.
     */
    protected boolean isSyncing() {
        // A stopping sync counts as not syncing, so battery and share-object callers treat it as
        // over.
        return mSyncStarted && !mSyncStopping;
    }
    
    protected boolean isSwitchingApn() {
        return mSwitchingApn;
    }
    
    /*
     * Handle battery event in order to suspend the current sync when the battery is low
     * 
     */
    @Override
    public void batteryLevelBad() {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "SyncManager - batteryLevelBad");
    	// Only a running sync is stopped, and only when StopSyncLowBattery was configured.
    	// mSyncSuspendedBattery is set before the stop so batteryLevelGood can resume it, and
    	// launchSync keeps the ongoing parameters because mSyncStopping is set.
    	if (isSyncing()) {
            if(mSyncCaresBatteryLevel) {
               if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "SyncManager - batteryLevelBad stopping current sync");
               // If using setting, stop sync.
               mSyncSuspendedBattery = true;
               stopSync(false);
               // Notify user that sync was stopped like done to tell him that there is no SD card.
               showSimpleNotificationOrToast(mContext.getString(R.string.sync_suspended_lowbattery), 8227);
            }
            else {
               if(AppConfig.DEBUG)Log.w("CLONEPHONE_SRV","SyncManager - batteryLevelBad no setting stop sync when battery is low");
            }
    	}
      else {
         if(AppConfig.DEBUG)Log.w("CLONEPHONE_SRV","SyncManager - batteryLevelBad no current sync");
      }
   }
   
   
   /*
    * Handle battery event in order to resume a sync suspended because of low battery
   * 
   */
    @Override
    public void batteryLevelGood() {
        if(AppConfig.VERBOSE) Log.d("CLONEPHONE_SRV", "SyncManager - batteryLevelGood");
        // Resumes only a sync this manager suspended for low battery, and only once nothing runs;
        // resumeLastSync then uses the ongoing parameters kept by launchSync.
        if (mSyncSuspendedBattery && !isSyncing() && mSyncCaresBatteryLevel ) {
           if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "SyncManager - batteryLevelGood resume the last sync");
           resumeLastSync();
           mSyncSuspendedBattery=false;
        } else {
           if(AppConfig.VERBOSE)Log.w("CLONEPHONE_SRV","SyncManager - batteryLevelGood no current sync or not previously suspended");
        }   
    }



    @Override
    public List getDatabaseComponents() {
        // The sync component declares one database component, the SyncProvider.
        List components = new ArrayList(1);
        components.add(new SyncProvider());
        return components;
    }
    
    /**
     * Configure HTTP header to be used during sync session.
     * @param a_SyncParam 
     */
    protected void setHttpHeader(TSyncParam a_SyncParam) {
        
        // The same map instance is reused and cleared for each launch.
        if(mHttpHeaders == null) {
            mHttpHeaders = new HashMap();
        }
        else {
            mHttpHeaders.clear();
        }

        String syncMode = "manual";

        // SyncType 1, 2 and 3 map to scheduled, client alert and server alert; 0 or any other
        // value stays manual.
        switch (a_SyncParam.SyncType) {
	        case 1:
	            syncMode = "scheduled";
	            break;
	
	        case 2:
	            syncMode = "client alert";
	            break;
	
	        case 3:
	            syncMode = "server alert";
	            break;
	        default:
	        	break;
        }
        // x-vox-db-names lists every requested database; x-vox-first-sync is added only when some
        // of them sync for the first time, and subclasses add more through addSpecificHttpHeader.
        mHttpHeaders.put("x-vox-syncmode", syncMode);
        mHttpHeaders.put("x-vox-db-names", getDatabasesAsString(a_SyncParam.DbIds));
                
        String temp = getFirstSyncDatabasesAsString(a_SyncParam.DbIds);
        
        if(temp != null){
            mHttpHeaders.put("x-vox-first-sync", temp);
        }
        addSpecificHttpHeader(a_SyncParam);
    }

    /**
     * get the names of the database that must be synced as a string in the format dbname1,dbname2,...
     * @param a_DBId
     */
    protected String getDatabasesAsString(int []a_DBId) {
        // Names are joined with commas in request order, so ids {2, 2048} give the name of 2, a
        // comma, and the name of 2048; null or empty ids give null.
        if (a_DBId == null || a_DBId.length == 0) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        for(int i = 0; i < a_DBId.length; ++i){
            buffer.append(getDatabaseName(a_DBId[i]));
            if(i < a_DBId.length-1){
                buffer.append(",");
            }
        }
        String result = null;
        if(buffer.length() > 0){
            result = buffer.toString();
        }
        return result;
    }
    
	/**
	 * get only the databases that are synced for the first time as a string in the format dbname1,dbname2,...
	 * @param a_DBId
	 */
	protected String getFirstSyncDatabasesAsString(int []a_DBId) {
		if (a_DBId == null || a_DBId.length == 0) {
			return null;
		}
		String result = null;
		StringBuilder buffer = new StringBuilder();
		
		for(int i = 0; i < a_DBId.length; ++i){
			// Only databases whose first sync is pending are listed, with a comma before each name
			// after the first; the result is null when none qualify.
			if(mRemoteSyncManager.getSyncInfos().isDatabaseFirstSync(a_DBId[i])) {
				if(buffer.length() > 0){
					buffer.append(",");
				}
				buffer.append(getDatabaseName(a_DBId[i]));
			}
		}

		if(buffer.length() > 0){
			result = buffer.toString();
		}
		return result;
	}
    
    /**
     * Returns Http headers
     */
    protected Map getHeaders() {
        return mHttpHeaders;
    }
    
    /**
     * Sets sync type and last sync action
     * @param a_SyncLauncher
     * @param a_SyncModes
     * @param a_DbIds
     */
    protected void setSyncType(BSyncLauncher a_SyncLauncher, int[] a_SyncModes, int[]a_DbIds) {
        // Defaults are sync and 2. Modes 204, 205, 209 and 210 give browsing for ids 16, 16384,
        // 32768 and 1048576 and restore otherwise, type 1, and the loop continues; modes 202, 203,
        // 207 and 208 give backup, type 0, and end the loop. Modes {204, 202} on ids {16, 2} end
        // as backup and 0.
        String sSyncType = "sync";
        int iSyncType = 2;
        for (int i=0 ; i<a_SyncModes.length ; ++i) {
            if( a_SyncModes[i] == 204
                    || a_SyncModes[i] == 205
                    || a_SyncModes[i] == 209
                    || a_SyncModes[i] == 210) {
                //detect if it's a browsing or a restore
                if( a_DbIds[i] == 16 
                		|| a_DbIds[i] == 16384
                		|| a_DbIds[i] == 32768 
                		|| a_DbIds[i] == 1048576 ) {
                    sSyncType = "browsing";
                } else {    
                    sSyncType = "restore";
                }
                iSyncType = 1;
            }
            else if( a_SyncModes[i] == 202
            		|| a_SyncModes[i] == 203 
            		|| a_SyncModes[i] == 207
            		|| a_SyncModes[i] == 208 ) {
            	sSyncType = "backup";
            	iSyncType = 0;
            	break;
            }
        }
        a_SyncLauncher.getSyncInfos().setSyncType(sSyncType);
        a_SyncLauncher.getSyncInfos().getLastSyncInfos().setLastSyncType(iSyncType);
        // synclastaction is read by the screens as 2 for a restore and 1 otherwise.
        if (iSyncType == 1) {
        	PreferencesManager.setInt(mContext, "Settings", "synclastaction", 2);
        } else {
        	PreferencesManager.setInt(mContext, "Settings", "synclastaction", 1);
        }
    }

    protected boolean syncWhileRoaming() {
        return SyncCoreServices.syncWhileRoaming(mContext);
    }
    
    private void showNewVersionNotification(int a_NewVersionType){
		Intent intent = getNewVersionIntent(mContext, PACKAGE_DOWNLOAD_URL);

		// Type 1 shows the update notification and type 2 the critical one, both opening the
		// download intent; any other type shows nothing.
		switch(a_NewVersionType){
			case 1:
				showSimpleNotification(mContext.getString(R.string.update_available_text),intent);
				break;

			case 2:
				showSimpleNotification(mContext.getString(R.string.update_critical_text),intent);
				break;
		}
	}
    
    protected static Intent getNewVersionIntent(Context a_Context, String a_PackageUrl)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A configured download URL is opened directly; otherwise a market search for this package
		// name is opened.
		if ((a_PackageUrl != null) && (a_PackageUrl.length() > 0)) {
			i.setData(Uri.parse(a_PackageUrl));
		} else {
			i.setData(Uri.parse("market://search?q=pname:" +a_Context.getPackageName()));
		}
		return i;
	}
    
    protected void setNewVersionAvailable() {
		setNewVersionAvailable(1);
	}
	
	protected void setNewVersionAvailable(int a_NewVersionType) {
        if(AppConfig.DEBUG)Log.v("CLONEPHONE_SRV", "SyncManager - setNewVersionAvailable - new version type: " + a_NewVersionType);

		//Show notification
		showNewVersionNotification(a_NewVersionType);
	}
	
	/**
	 * Overridable; the base version builds a BConnectorFactory from the configuration.
	 */
	protected IConnectorFactory getConnectorFactory(ServiceParserConfig.TServiceParameters a_ConfigParam) {
		return new BConnectorFactory(a_ConfigParam);		
	}
	
	/**
	 * Create appropriate parameters for the connectors
	 * @param a_SyncParam
	 */
	protected Object[] getConnectorParams(TSyncParam a_SyncParam) {
		// kept across iterations: a database that does not set them reuses the previous values
		String []fileGuids = null;
		boolean excludeFiles = false;
		long maxFileSize = 0L;
		// One parameter object per database, in DbIds order; a missing list gives an empty array.
		Object[] conParameters = new Object[(a_SyncParam.DbIds == null)?0:a_SyncParam.DbIds.length];
		for (int i=0 ; i<conParameters.length ; ++i) {
			boolean dbFirstSync = mRemoteSyncManager.getSyncInfos().isDatabaseFirstSync(a_SyncParam.DbIds[i]); 
			
			int mediaType = 0;
			TFileId [] fileIds = null;
			
			// Databases 2 and 2048 get the factory's standard parameters, as any unlisted id does
			// in the default branch.
			switch(a_SyncParam.DbIds[i]) {
			case 2:
			case 2048:

				conParameters[i] = BConnectorFactory.newConnectorParameter(a_SyncParam.DbIds[i],
																		mContext,
																		null,
																		dbFirstSync,
																		mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
				break;
				
			case 4:
			case 4096:
			case 8192:
            case 524288:
            case 8388608:    
				
				// Each media id picks its file ids, guids, exclusion flag and size limit: 4
				// follows the request's media type and its file paths or photo and video ids, 4096
				// takes photos only, 8192 videos only, 524288 photos and videos with media type 6
				// unless one is set.
				if(a_SyncParam.DbIds[i] == 4) {
					mediaType = a_SyncParam.MediaType;
                    if ( a_SyncParam.FilePaths != null) {
                        fileIds = getFileIds(a_SyncParam.FilePaths);
                    } else {
                        fileIds = getFileIds(a_SyncParam.PhotoIds, a_SyncParam.VideoIds);
                    }
					fileGuids = a_SyncParam.MediaGuids;
					excludeFiles = a_SyncParam.ExcludeMedia;
					maxFileSize = MAX_FILE_SIZE;
				}
				else if(a_SyncParam.DbIds[i] == 4096) {
					mediaType = 4;
					fileIds = getFileIds(a_SyncParam.PhotoIds, null);
					fileGuids = a_SyncParam.PhotoGuids;
					excludeFiles = a_SyncParam.ExcludePhotos;
					maxFileSize = MAX_PHOTO_SIZE;
				}
				else if(a_SyncParam.DbIds[i] == 8192) {
					mediaType = 2;
					fileIds = getFileIds(null, a_SyncParam.VideoIds);
					fileGuids = a_SyncParam.VideoGuids;
					excludeFiles = a_SyncParam.ExcludeVideos;
					maxFileSize = MAX_VIDEO_SIZE;
				}
				else if (a_SyncParam.DbIds[i] == 524288) {
					if (a_SyncParam.MediaType != 0) {
						mediaType = a_SyncParam.MediaType;
					} else {
						mediaType = 6;
					}
					fileGuids = a_SyncParam.MediaGuids;
					excludeFiles = a_SyncParam.ExcludeMedia;
					maxFileSize = MAX_PHOTO_SIZE;
					fileIds = getFileIds(a_SyncParam.PhotoIds, a_SyncParam.VideoIds);
				} else if (a_SyncParam.DbIds[i] == 8388608) {
                	// 8388608 sets only media type 1 and the file limit, so fileIds stays null for
                	// it.
                	mediaType = 1;
                	maxFileSize = MAX_FILE_SIZE;
                }
				
				// The sync mode picks the TFileParams form: export takes the file ids and
				// uploader, import the guids, exclusion flag, size limit and store directory, 2001
				// the folder guid and name, and any other mode the folder, size limit and store
				// directory.
				if(PARSERENUM.SyncMode.isExportMode(a_SyncParam.SyncModes[i])) {
					conParameters[i] = new TFileParams(mContext,mediaType,fileIds, a_SyncParam.FolderGuid, a_SyncParam.OwnerUid, mFilesUploaderEvent, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]), a_SyncParam.RefreshSyncDate);
				} else if(PARSERENUM.SyncMode.isImportMode(a_SyncParam.SyncModes[i])) {
					conParameters[i] = new TFileParams(mContext,mediaType,fileGuids,excludeFiles, a_SyncParam.FolderGuid, a_SyncParam.OwnerUid, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]), maxFileSize, a_SyncParam.RefreshSyncDate, (a_SyncParam.StoreDirectory!=null)?a_SyncParam.StoreDirectory:mMediaStoreDirectory);
				} else if(a_SyncParam.SyncModes[i] == 2001){
					conParameters[i] = new TFileParams(mContext, a_SyncParam.FolderGuid, a_SyncParam.FolderName, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]), a_SyncParam.RefreshSyncDate);
				} else {
					conParameters[i] = new TFileParams(mContext,mediaType,a_SyncParam.FolderGuid, a_SyncParam.OwnerUid,mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]),maxFileSize, a_SyncParam.RefreshSyncDate, (a_SyncParam.StoreDirectory!=null)?a_SyncParam.StoreDirectory:mMediaStoreDirectory);
				}
				break;
				
			case 8:
				// Database 8 uses folder parameters with the request's media type, width and
				// height.
				conParameters[i] = new TFolderParameters(mContext, a_SyncParam.MediaType, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]),
												a_SyncParam.Width, a_SyncParam.Height);
				break;
				
			case 16:
			case 16384:
			case 32768:
			case 1048576:
				// Mode 2003 on these ids uses a bare TFileParams; other modes build a get request
				// from the paging, size and folder fields.
				if (a_SyncParam.SyncModes[i] == 2003) {
					conParameters[i] = new TFileParams(mContext, null, null, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
				} else {
					TGetParameters getParam = new TGetParameters();
					getParam.Extensions = TFileParams.getExtensions(mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]), a_SyncParam.MediaType);
					getParam.FolderGuid = a_SyncParam.FolderGuid;
					getParam.ItemLuid = a_SyncParam.ItemLuid;
					getParam.Start = a_SyncParam.StartPos;
					getParam.Number = a_SyncParam.Count;
					getParam.Width = a_SyncParam.Width;
					getParam.Height = a_SyncParam.Height;
					getParam.Context = mContext;
					
					if (a_SyncParam.SyncModes[i] == 205) {
						// Mode 205 sends a fixed database parameter string, and with media type 1
						// also asks for no body.
						getParam.DbParameters = "?hierachical=false&mapping=false&server-mapping=false";
						if (a_SyncParam.MediaType == 1) {
							getParam.NoBody = true;
						}
					}
					// 16384 and 1048576 are capped at the photo limit and 32768 at the video
					// limit; 16 gets no cap here.
					if (a_SyncParam.DbIds[i] == 16384
							|| a_SyncParam.DbIds[i] == 1048576) {
						getParam.SizeMax = MAX_PHOTO_SIZE;
					} else if (a_SyncParam.DbIds[i] == 32768) {
						getParam.SizeMax = MAX_VIDEO_SIZE;
					} 
					conParameters[i] = getParam;
				}
				break;
				
			case 65536:
			    TConversationConnectorParameters convParam = new TConversationConnectorParameters();
                // Conversations get only the context for 2003; otherwise paging and a favorites
                // filter taken from FolderName.
                if (a_SyncParam.SyncModes[i] == 2003) {
                    convParam.context = mContext;
                } else {
                    convParam.context = mContext;
                    convParam.page = a_SyncParam.Page;
                    convParam.nbItemPerPage = a_SyncParam.NbItemPerPage;
                    convParam.filterFavorite = "favorites".equals(a_SyncParam.FolderName);
                }
                conParameters[i] = convParam;
                break;
				
			case 131072:
                TSmsCacheConnectorParameters smsParam = new TSmsCacheConnectorParameters();
                if (a_SyncParam.SyncModes[i] == 2003) {
                    smsParam.context = mContext;
                } else {
                    smsParam.context = mContext;
                    smsParam.page = a_SyncParam.Page;
                    smsParam.nbItemPerPage = a_SyncParam.NbItemPerPage;
                    // For SMS the conversation filter comes from FolderName and the favorites
                    // filter from FolderGuid.
                    smsParam.filterConversationIds = a_SyncParam.FolderName;
                    smsParam.filterFavorite = "favorites".equals(a_SyncParam.FolderGuid);
                }
                conParameters[i] = smsParam;
                break;
				
			case 4194304:
				// 4194304 uses folder parameters with type 3 plus the folder guid and owner.
				conParameters[i] = new TFolderParameters(mContext,3,mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]), a_SyncParam.FolderGuid, a_SyncParam.OwnerUid);
				break;
				
			default : 
				conParameters[i] = BConnectorFactory.newConnectorParameter(a_SyncParam.DbIds[i],
																		mContext,
																		null,
																		dbFirstSync,
																		mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
				break;
			}	
		}
		return conParameters;
	}
	
	/**
	 * get file ids to be notify to uploader interface
	 * @param a_PhotoIds
	 * @param a_VideoIds
	 * @return a list of file ids
	 */
	private TFileId []getFileIds(long []a_PhotoIds, long []a_VideoIds) {
		TFileId [] ids = null;
		
		// Null when both lists are null. Photos get type 4 and videos type 2, photos first: photos
		// {11, 12} with videos {21} give (11, 4), (12, 4), (21, 2). The uploader is told which
		// lists are starting.
		if (a_PhotoIds != null || a_VideoIds != null) {
			if (a_PhotoIds == null) {
				mFilesUploaderEvent.start(null, a_VideoIds);
				ids = new TFileId[a_VideoIds.length];
				for(int i=0 ; i<ids.length ; ++i) {
					ids[i] = new TFileId(a_VideoIds[i], 2);
				}
			}
			else if (a_VideoIds == null) {
				mFilesUploaderEvent.start(a_PhotoIds, null);
				ids = new TFileId[a_PhotoIds.length];
				for(int i=0 ; i<ids.length ; ++i) {
					ids[i] = new TFileId(a_PhotoIds[i], 4);
				}
			}
			else {
				mFilesUploaderEvent.start(a_PhotoIds, a_VideoIds);
				ids = new TFileId[a_VideoIds.length + a_PhotoIds.length];
				for(int i=0 ; i<ids.length ; ++i) {
					if (i<a_PhotoIds.length) {
						ids[i] = new TFileId(a_PhotoIds[i], 4);
					}
					else {
						ids[i] = new TFileId(a_VideoIds[i-a_PhotoIds.length], 2);
					}
				}
			}
		}
		return ids;
	}
	
	private TFileId []getFileIds(String []a_FilePaths) {
		TFileId []ids = null;
		// Each path becomes a file id of type 0; a null array gives null.
		if(a_FilePaths != null) {
			ids = new TFileId[a_FilePaths.length];
			for(int i=0 ; i<ids.length ; ++i) {
				ids[i] = new TFileId(a_FilePaths[i], 0);
			}
		}
		return ids;
	}
	
	private String [][]getGuids(int []a_DbIds, String []a_PhotoIds, String []a_VideoIds, String []a_MediaIds) {
		// One guid list per database: 4, 16, 65536 and 131072 take the first non-null of photo,
		// video and media guids, 4096 photo guids, 8192 video guids, 524288 media guids, and any
		// other id null.
		String [][] cmdIds = new String[a_DbIds.length][];
		for(int i=0 ; i< a_DbIds.length ; ++i) {
			switch(a_DbIds[i]) {
			case 4 :
			case 16 :
			case 65536:
            case 131072:
				cmdIds[i] = a_PhotoIds;
				if (cmdIds[i] == null) {
					cmdIds[i] = a_VideoIds;
					if (cmdIds[i] == null) {
						cmdIds[i] = a_MediaIds;
					}
				}
				break;
			case 4096 : 
				cmdIds[i] = a_PhotoIds;
				break;
			case 8192 :
				cmdIds[i] = a_VideoIds;
				break;
			case 524288 : 
				cmdIds[i] = a_MediaIds;
				break;
			}
		}
		return cmdIds;
	}
	
	private boolean hasMediaDb(int []a_DbIds) {
		boolean hasMedia;
		// True as soon as one id is 4, 4096, 8192, 524288 or 8388608; null or other ids give
		// false.
		if (a_DbIds != null) {
			int i = 0;
			hasMedia = false;
			while (i<a_DbIds.length && !hasMedia) {
				switch(a_DbIds[i]) {
				case 4:
				case 4096:
				case 8192:
				case 524288:
					hasMedia = true;
                    break;
                case 8388608:
                    hasMedia = true;
                    break;
				}
				++i;
			}
		}
		else {
			hasMedia = false;
		}
		return hasMedia;
	}


    private String getDatabaseName(int a_DbId) {
        return BConnectorFactoryBase.getVoxDefaultHTTPHeaderDBName(a_DbId);
    }

    /**
     * The contact database id used throughout, for example by getStartSyncIntent,
     * getTextSyncNotification and getContactDBName.
     */
    protected static int getContactDBId() {
        return 2;
    }

    protected String getContactDBName() {
        return getDBName(getContactDBId());
    }

    /**
     * Names and ids come from the connector factory, while getDatabaseName above reads the static
     * header-name table instead.
     */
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

    /**
     * The base answer is false; the contactmodified broadcast starts a sync only when a subclass
     * returns true.
     */
    protected boolean isSynclaunchedOnContactModification() {
        return false;
    }

    protected boolean isFirstUse() {
        // Without a context the answer is false. Otherwise it is first use while firstLaunch is
        // true (default true); once that is false, it depends on termsValidation, default true, so
        // only an explicit false keeps it first use.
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

    private void enableAutoSync(boolean a_AutoSync, boolean a_Syncable) {
        Log.i("CLONEPHONE", "SyncManager - enableAutoSync - AutoSync = "
                + a_AutoSync + " - Syncable = " + a_Syncable);

        // Acts on the contact account of the account from getDefault with 1; nothing happens when
        // that account is missing.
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
        // Builds the standard user agent for the SyncClient application name.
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
     * Returns the fixed prefix followed by app name, version, device model, OS release and network
     * kind, separated by slashes; the network kind is WIFI, 2G for GPRS or EDGE, 3G for UMTS, and
     * UNKNOWN otherwise or with no active network.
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
                // If the package is not found the result is the prefix alone; any other exception
                // appends UNKNOWN to the part already built.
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
        // Returns true when an authorized device exists, even if its contact account is missing;
        // false only when no device is found or saving the account type fails.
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
        // The key is today's date. A counter stored under another date is removed the first time a
        // different day is seen, so each day starts at 0; with no stored date the default is
        // today's key and nothing is removed.
        final Calendar calReminder = Calendar.getInstance(); // create calendar
                                                             // instance
        calReminder.setTimeInMillis(System.currentTimeMillis());

        final String sKey = DateTools.dateToUTCWithoutHS(calReminder.getTime());
        String sLastSyncDate = PreferencesManager.getString(mContext,
                "Settings", "LastSyncLaunchedDate", sKey);
        // drop the counter of a previous day
        if (!TextUtils.isEmpty(sLastSyncDate)
                && !sLastSyncDate.equalsIgnoreCase(sKey)) {
            PreferencesManager.remove(mContext, "Settings",
                    sLastSyncDate);
        }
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
        // Records today's key as the last launch date and stores the count under it.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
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
        // Builds fresh transport parameters from the current settings and account on every call,
        // which is why it runs in create() and again before each launch.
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

            // Login and password are set only when an account is known.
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
     * Pushes the current network type to the engine's sync infos; skipped before create().
     */
    public void updateNetworkType() {
        if (mRemoteSyncManager != null) {
            mRemoteSyncManager.getSyncInfos().setNetworkType(
                    PhoneStateManager.getNetWorkType(mContext));
        }
    }

    /**
     * For a resume request without a database list, the suspended databases and modes are first
     * copied into the intent, then the request is built from it.
     */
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

            setResumeDbAndSyncMode(a_Intent);
        }

        return new TSyncParam(a_Intent);
    }

    protected void setResumeDbAndSyncMode(Intent a_Intent) {
        if(AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", "SyncManager - setResumeDbAndSyncMode");
        }

        final ArrayList listDbIds = new ArrayList();
        final ArrayList listSyncModes = new ArrayList();
        // load the database that needs to be resumed
        final BSuspendInfos suspendInfos = new BSuspendInfos(mContext);
        // the engine keeps them under the device id, as it saved them on suspend
        suspendInfos.setObjectIdCustomPrefix(mRemoteSyncManager.getSyncInfos().getDeviceId());
        // Loads the suspension records stored under the engine's device id; each record is a byte
        // array holding the database id and then its sync mode as two ints.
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
                    // A record whose two ints cannot both be read is logged; the arrays are filled
                    // only when both lists end with the same non-zero length.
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
                    // Records (2, 202) and (2048, 203) give databases {2, 2048} and syncmodes
                    // {202, 203}.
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

    /**
     * Same derivation as TSyncParam.setSyncModes, applied from outside through the accessors: when
     * no modes are set and SyncMainType is non-empty, each database reads SyncMainType plus
     * SyncMode from its XML parameters, and a missing key leaves 0.
     */
    protected void setSyncModes(TSyncParam a_SyncParam) {
        String log = "SyncMainType " + a_SyncParam.getSyncMainType();
        if(AppConfig.VERBOSE)
        {
            Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncModes " + log);
        }

        if (a_SyncParam.getDbIds() == null) {
            Log.e("CLONEPHONE",
                    "SyncManager - TSyncParam setSyncModes: Database IDs null.");
        } else {
            int[] syncModes = a_SyncParam.getSyncModes();
            if ((syncModes == null)
                    || ((syncModes != null) && (syncModes.length == 0))) {
                if (!TextUtils.isEmpty(a_SyncParam.getSyncMainType())) {
                    final String sKey = a_SyncParam.getSyncMainType() + "SyncMode";
                    final int dbIds[] = a_SyncParam.getDbIds();
                    syncModes = new int[dbIds.length];
                    for (int i = 0; i < dbIds.length; i++) {
                        final Map<String,String> oMap = mConnectorFactory.getXmlParameters(dbIds[i]);
                        if ((oMap != null) && oMap.containsKey(sKey)) {
                            // For SyncMainType backup the key is backupSyncMode, and a value of
                            // 202 there gives mode 202 for that database; a non-numeric value
                            // throws NumberFormatException.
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

    /**
     * Fills flags only when the request has none: each database starts true and reads SyncMainType
     * plus SyncNotifUI from its XML parameters.
     */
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
                    final String sKey = a_SyncParam.getSyncMainType() + "SyncNotifUI";
                    syncNotifsUI = new boolean[dbIds.length];
                    for (int i = 0; i < dbIds.length; i++) {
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

    /**
     * Combines the transferMode values of all databases with a bitwise AND, starting from -1 where
     * every bit is set, so databases without the key do not restrict the result.
     */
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
                    // Values 3 and 6 give 2; if no database defines the key, the result stays -1.
                    transferMode = transferMode
                            & Integer.parseInt(oMap.get("transferMode"));
                }
            }
            a_SyncParam.setTransferMode(transferMode);
        }
    }

	/**
	 * Exposes this manager to other components through the share-object map; each method delegates
	 * to the enclosing SyncManager and reads its current fields.
	 */
	public class SyncShareObject extends ShareObject implements SyncState
	{

		public SyncShareObject(String a_Scope, Object a_Object)
		{
			super(a_Scope, a_Object);
		}

		public int getCanLaunchSync(Context aContext, boolean aAutoSyncRequest)
		{
			// Refusals through this variant are also recorded in the sync history.
			int iRet = canLaunchSync(SyncCoreServices.syncWhileRoaming(aContext), aAutoSyncRequest);
			if (iRet != 0)
			{
				// save error
				SyncProvider.saveHistory(aContext, 0, System.currentTimeMillis(), 0, 0, true, iRet, 0, null,
						true, -1, null);
			}
			return iRet;
		}

		/**
		 * Same check without recording history.
		 */
		public int getCanLaunchSync(boolean a_SyncWhileRoaming, boolean a_AutoSync)
		{
			return canLaunchSync(a_SyncWhileRoaming, a_AutoSync);
		}

		public int getModificationNumber(int a_dbIds)
		{
			return getModificationNb(a_dbIds);
		}

		public boolean getSyncing()
		{
			return isSyncing();
		}

		public int getDBIdEx(String name)
		{
			return getDBId(name);
		}

		public String getDBNameEx(int dbid)
		{
			return getDBName(dbid);
		}

		public String getSyncServerUrlEx()
		{
			return getSyncServerUrl();
		}

		public String getSyncServerUrlWifiEx()
		{
			return getSyncServerUrlWifi();
		}

		public void hideUINotification()
		{
			hideNotification();
		}

		public void hideUISimpleNotification()
		{
			hideSimpleNotification();
		}

		public void showUINotification(String a_Msg, Intent a_Intent)
		{
			showSimpleNotification(a_Msg, a_Intent);
		}

		public void showUINotification(String a_Msg, Intent a_Intent, int a_Id)
		{
			showSimpleNotification(a_Msg, a_Intent, a_Id);
		}

		/**
		 * Reloads or creates the default account and reports whether one is now held.
		 */
		public boolean checkAccountSettings()
		{
			checkAccount();
			return (mVoxSyncAccount != null);
		}

		public void cleanMappingForDbs(int[] dbids)
		{
			cleanMapping(dbids);
		}

		/**
		 * The token and the device id are read from the engine's sync infos; null, with an error
		 * log, when the launcher is gone.
		 */
		public String getWifiTokenValue()
		{
			String sRet = null;
			if (mRemoteSyncManager != null)
			{
				sRet = mRemoteSyncManager.getSyncInfos().getAuthToken();
			}
			else
			{
				Log.e("CLONEPHONE", "SyncManager - getClientID mRemoteSyncManager NULL");
			}
			return sRet;
		}

		public void setWifiTokenValue(String a_TokenValue)
		{
			if (mRemoteSyncManager != null)
			{
				mRemoteSyncManager.getSyncInfos().setAuthToken(a_TokenValue);
			}
			else
			{
				Log.e("CLONEPHONE", "SyncManager - setWifiTokenValue mRemoteSyncManager NULL");
			}
		}

		public String getClientID()
		{
			String sRet = null;
			if (mRemoteSyncManager != null)
			{
				sRet = mRemoteSyncManager.getSyncInfos().getDeviceId();
			}
			else
			{
				Log.e("CLONEPHONE", "SyncManager - getClientID mRemoteSyncManager NULL");
			}
			return sRet;
		}
		
		public boolean syncOverWifiEx() 
		{
			return syncOverWifi();
		}
		
		public boolean syncWhileRoamingEx() 
		{
			return syncWhileRoaming();
		}
		
		public String getProductName()
		{
			return mProductLine;
		}
		
		public String getProductLanguage()
		{
			return mProductLanguage;
		}		
		
		public boolean areCookiesEnabled()
		{
			return mCookiesEnabled;
		}
		
		/**
		 * Prefers the stored default account and falls back to the configured credentials only
		 * when no account exists.
		 */
		public String getAccountLogin()
		{
			String login;
			TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext,0);
			if (syncAccount == null)
			{
				login = mAccountLogin;
			}
			else
			{
				login= syncAccount.Username;
			}
			
			return login;		
		}
		
		public String getAccountPassword()
		{
			String passwd;
			TVoxSyncAccount syncAccount =TVoxSyncAccount.getDefault(mContext,0);
			if (syncAccount == null)
			{
				passwd = mAccountPassword;
			}
			else
			{
				passwd= syncAccount.Password;
			}
			return passwd;			
		}
		
		public int getMaxAuthAttempts()
		{
			return _nMaxAuthAttempts;
		}
		
		public boolean areSiteMinderAuthEnabled()
		{
			return _SiteMinderAuthEnabled;
		}

		/**
		 * Auto sync on content change is allowed only in backup mode 5, where dbsatchanges is a
		 * bit mask of database ids and -1 means all; mask 2050 (2 | 2048) gives true for 2048 and
		 * false for 64. Any other mode gives false.
		 */
		public boolean isContentAutoSyncEnabled(int a_DbId)
		{
			boolean bStart = true;
			if (AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE", "SyncManager - isContentAutoSyncEnabled a_DbId " + a_DbId);
			}
			final int mode = PreferencesManager.getInt(mContext, "Settings", "backupmode", 1);
			final int dbsAtChanges = PreferencesManager.getInt(mContext, "Settings", "dbsatchanges", -1);
			if (AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE_SRV", "SyncManager - isContentAutoSyncEnabled mode = " + mode + " dbs = " + dbsAtChanges);
			}			
			if (mode == 5)
			{
				// arret si database non cochee
				if ((dbsAtChanges != -1) && ((dbsAtChanges & a_DbId) <= 0)) {
					bStart = false;
				}
			}
			else
			{
				bStart = false;
			}
			return bStart;
		}
	}
	
	/**
	 * Methods that SyncShareObject implements for callers holding it through this interface.
	 */
	public interface SyncState
	{
		public void cleanMappingForDbs(int[] dbids);
		
		public int getCanLaunchSync(boolean a_SyncWhileRoaming, boolean a_AutoSync);

		public int getModificationNumber(int a_dbIds);

		public boolean getSyncing();
		
		public String getProductName();
		
		public String getProductLanguage();

		public int getDBIdEx(String name);

		public String getDBNameEx(int dbid);

		public String getSyncServerUrlEx();

		public String getSyncServerUrlWifiEx();

		public void hideUINotification();
		
		public void showUINotification(String a_Msg, Intent a_Intent);

		public boolean checkAccountSettings();

		public String getWifiTokenValue();

		public void setWifiTokenValue(String a_TokenValue);

		public String getClientID();
		
		public boolean syncOverWifiEx();
		
		public boolean syncWhileRoamingEx();
	}
	
	/**
	 * These are the parameters of one sync request, built from the extras of a launching intent.
	 * Array fields hold the intent's arrays directly and may be null when the extra is absent.
	 * Parameters of a sync request, serialized field by field.
	 */
	protected class TSyncParam implements Serializable
	{
		/**
		 * The fields are public and read directly by SyncManager; the accessors below are plain
		 * getters and setters without checks.
		 */
		public int SyncCmd;
		public int[] DbIds;
		public long Cookie;
		public int[] SyncModes;
		public boolean[] SyncNotifsUI;
		public int Count;
		/**
		 * Forced to true by resumeLastSync and getStartSyncIntent; startSync passes its negation
		 * to the engine.
		 */
		public boolean Resume;
		public boolean SuspendAllowed;
		public boolean Roaming;
		public boolean StopIfNoChange;
		public long[] PhotoIds;
		public long[] VideoIds;
		public String[] FilePaths;
		public String FolderName;
		public String FolderGuid;
		public String ItemName;
		public String ItemLuid;
		public String[] PhotoGuids;
		public String[] VideoGuids;
		public String[] MediaGuids;
		public boolean ExcludePhotos;
		public boolean ExcludeVideos;
		public boolean ExcludeMedia;
		public int StartPos;
		public int Width;
		public int Height;
		public int Page;
		public int NbItemPerPage;
		public int MediaType;
		public int SyncType;
		public String SyncMainType;
		public boolean RetrySync; // retry synchronization
		public boolean RetryAllowed; // retry allowed
		public boolean Detach;
		public boolean RestartSyncAtEnd;
		/**
		 * When set, no sync broadcast is sent and the start and suspend notifications are not
		 * shown.
		 */
		public boolean SilentMode;
		/**
		 * Defaults to true; when false, the notifications carry no click action.
		 */
		public boolean ActionNotifIntent;
		public String OwnerUid;
		public long RefreshSyncDate;
		public String StoreDirectory;
		/**
		 * Bitwise AND of the databases' transferMode settings, filled by setTransferMode.
		 */
		public int TransferMode;
		public boolean Enqueue;
		public boolean EnqueueIfNotExist;

		/**
		 * Private flag, kept through serialization and changed only through setIsSyncing.
		 */
		private boolean IsSyncing;

		public int getSyncCmd()
		{
			return SyncCmd;
		}

		public void setSyncCmd(int a_syncCmd)
		{
			this.SyncCmd = a_syncCmd;
		}

		public int[] getDbIds()
		{
			return DbIds;
		}

		public void setDbIds(int[] a_dbIds)
		{
			this.DbIds = a_dbIds;
		}

		public long getCookie()
		{
			return Cookie;
		}

		public void setCookie(long a_cookie)
		{
			this.Cookie = a_cookie;
		}

		public int[] getSyncModes()
		{
			return SyncModes;
		}

		public void setSyncModes(int[] a_syncModes)
		{
			this.SyncModes = a_syncModes;
		}

		public boolean[] getSyncNotifsUI()
		{
			return SyncNotifsUI;
		}

		public void setSyncNotifsUI(boolean[] a_syncNotifsUI)
		{
			this.SyncNotifsUI = a_syncNotifsUI;
		}

		public int getCount()
		{
			return Count;
		}

		public void setCount(int a_Count)
		{
			this.Count = a_Count;
		}

		public boolean isResume()
		{
			return Resume;
		}

		public void setResume(boolean a_resume)
		{
			this.Resume = a_resume;
		}

		public boolean isSuspendAllowed()
		{
			return SuspendAllowed;
		}

		public void setSuspendAllowed(boolean a_SuspendAllowed)
		{
			this.SuspendAllowed = a_SuspendAllowed;
		}

		public boolean isRoaming()
		{
			return Roaming;
		}

		public void setRoaming(boolean a_roaming)
		{
			this.Roaming = a_roaming;
		}

		public boolean isStopIfNoChange()
		{
			return StopIfNoChange;
		}

		public void setStopIfNoChange(boolean a_StopIfNoChange)
		{
			this.StopIfNoChange = a_StopIfNoChange;
		}

		public String getItemLuid()
		{
			return ItemLuid;
		}

		public void setItemLuid(String itemLuid)
		{
			this.ItemLuid = itemLuid;
		}

		public int getMediaType()
		{
			return MediaType;
		}
		
		public void setMediaType(int MediaType)
		{
			this.MediaType = MediaType;
		}

		public long[] getPhotoIds()
		{
			return PhotoIds;
		}

		public void setPhotoIds(long[] photoIds)
		{
			this.PhotoIds = photoIds;
		}

		public long[] getVideoIds()
		{
			return VideoIds;
		}

		public void setVideoIds(long[] videoIds)
		{
			this.VideoIds = videoIds;
		}

		public String[] getFilePaths()
		{
			return FilePaths;
		}

		public void setFilePaths(String[] filePaths)
		{
			this.FilePaths = filePaths;
		}

		public String getFolderName()
		{
			return FolderName;
		}

		public void setFolderName(String a_FolderName)
		{
			this.FolderName = a_FolderName;
		}

		public String getFolderGuid()
		{
			return FolderGuid;
		}

		public void setFolderGuid(String a_FolderGuid)
		{
			this.FolderGuid = a_FolderGuid;
		}

		public String getItemName()
		{
			return ItemName;
		}

		public void setItemName(String a_ItemName)
		{
			this.ItemName = a_ItemName;
		}

		public String[] getPhotoGuids()
		{
			return PhotoGuids;
		}

		public void setPhotoGuids(String[] a_PhotoGuids)
		{
			this.PhotoGuids = a_PhotoGuids;
		}

		public String[] getVideoGuids()
		{
			return VideoGuids;
		}

		public void setVideoGuids(String[] videoGuids)
		{
			this.VideoGuids = videoGuids;
		}

		public String[] getMediaGuids()
		{
			return MediaGuids;
		}
		
		public void setMediaGuids(String[] a_MediaGuids)
		{
			this.MediaGuids = a_MediaGuids;
		}
		
		public boolean isExcludePhotos()
		{
			return ExcludePhotos;
		}

		public void setExcludePhotos(boolean a_excludePhotos)
		{
			this.ExcludePhotos = a_excludePhotos;
		}

		public boolean isExcludeVideos()
		{
			return ExcludeVideos;
		}

		public void setExcludeVideos(boolean a_excludeVideos)
		{
			this.ExcludeVideos = a_excludeVideos;
		}

		public boolean isExcludeMedia()
		{
			return ExcludeMedia;
		}
		
		public void setExcludeMedia(boolean a_excludeMedia)
		{
			this.ExcludeMedia = a_excludeMedia;
		}

		public int getStartPos()
		{
			return StartPos;
		}

		public void setStartPos(int StartPos)
		{
			this.StartPos = StartPos;
		}

		public int getWidth()
		{
			return Width;
		}

		public void setWidth(int Width)
		{
			this.Width = Width;
		}

		public int getHeight()
		{
			return Height;
		}

		public void setHeight(int Height)
		{
			this.Height = Height;
		}

		public int getPage()
		{
			return Page;
		}

		public void setPage(int Page)
		{
			this.Page = Page;
		}

		public int getNbItemPerPage()
		{
			return NbItemPerPage;
		}

		public void setNbItemPerPage(int NbItemPerPage)
		{
			this.NbItemPerPage = NbItemPerPage;
		}

		public int getSyncType()
		{
			return SyncType;
		}

		public void setSyncType(int SyncType)
		{
			this.SyncType = SyncType;
		}

		public String getSyncMainType()
		{
			return SyncMainType;
		}

		public void setSyncMainType(String SyncMainType)
		{
			this.SyncMainType = SyncMainType;
		}
		
		public boolean isRetrySync()
		{
			return this.RetrySync;
		}
		
		public void setRetrySync(boolean retrySync)
		{
			this.RetrySync = retrySync;
		}
		
		public boolean isRetryAllowed()
		{
			return this.RetryAllowed;
		}
		
		public void setRetryAllowed(boolean retryAllowed)
		{
			this.RetryAllowed = retryAllowed;
		}
		
		public boolean isRestartSyncAtEnd()
		{
			return this.RestartSyncAtEnd;
		}
		
		public void setRestartSyncAtEnd(boolean RestartSyncAtEnd)
		{
			this.RestartSyncAtEnd = RestartSyncAtEnd;
		}
		
		public boolean isSilentMode()
		{
			return this.SilentMode;
		}
		
		public void setSilentMode(boolean aSilentMode)
		{
			this.SilentMode = aSilentMode;
		}
		
		public boolean isActionNotifIntent()
		{
			return this.ActionNotifIntent;
		}
		
		public void setActionNotifIntent(boolean aActionNotifIntent)
		{
			this.ActionNotifIntent = aActionNotifIntent;
		}
		
		public String getOwnerUid()
		{
			return OwnerUid;
		}
		
		public void setOwnerUid(String aOwnerUid)
		{
			this.OwnerUid = aOwnerUid;
		}
		
		public long getRefreshSyncDate()
		{
			return RefreshSyncDate;
		}
		
		public void setRefreshSyncDate(long RefreshSyncDate)
		{
			this.RefreshSyncDate = RefreshSyncDate;
		}
		
		public String getStoreDirectory()
		{
			return StoreDirectory;
		}
		
		public void setStoreDirectory(String aStoreDirectory)
		{
			this.StoreDirectory = aStoreDirectory;
		}
		
		public int getTransferMode()
		{
			return TransferMode;
		}

		public void setTransferMode(int aTransferMode)
		{
			this.TransferMode = aTransferMode;
		}

		public boolean isEnqueue()
		{
			return Enqueue;
		}

		public void setEnqueue(boolean aEnqueue)
		{
			this.Enqueue = aEnqueue;
		}
		
		public boolean isEnqueueIfNotExist()
		{
			return EnqueueIfNotExist;
		}

		public void setEnqueueIfNotExist(boolean aEnqueueIfNotExist)
		{
			this.EnqueueIfNotExist = aEnqueueIfNotExist;
		}
	   
	    public boolean isSyncing()
	    {
			return IsSyncing;
		}

		public void setIsSyncing(boolean aIsSyncing)
		{
			this.IsSyncing = aIsSyncing;
		}

		/**
		 * Reads every field from the intent extras with its default, then derives missing sync
		 * modes, notification flags and the transfer mode from the connector factory; as an inner
		 * class it uses the enclosing manager's factory and refresh-date setting.
		 */
		protected TSyncParam(Intent a_Intent)
		{
			SyncCmd = a_Intent.getIntExtra("synccmd", 0);
			Cookie = a_Intent.getLongExtra("cookies", 0);
			DbIds = a_Intent.getIntArrayExtra("databases");
			SyncModes = a_Intent.getIntArrayExtra("syncmodes");
			Count = a_Intent.getIntExtra("count", 0);
			Resume = a_Intent.getBooleanExtra("resume", false);
			// Suspension is allowed unless the sender says otherwise.
			SuspendAllowed = a_Intent.getBooleanExtra("suspendallowed", true);
			// Roaming defaults to the current roaming setting.
			Roaming = a_Intent.getBooleanExtra("roaming", syncWhileRoaming());
			StopIfNoChange = a_Intent.getBooleanExtra("stopifnochange", false);
			PhotoIds = a_Intent.getLongArrayExtra("photoids");
			VideoIds = a_Intent.getLongArrayExtra("videoids");
			FilePaths = a_Intent.getStringArrayExtra("fileids");
			FolderName = a_Intent.getStringExtra("foldername");
			FolderGuid = a_Intent.getStringExtra("folderguid");
			ItemName = a_Intent.getStringExtra("itemname");
			ItemLuid = a_Intent.getStringExtra("itemluid");
			PhotoGuids = a_Intent.getStringArrayExtra("photoguids");
			VideoGuids = a_Intent.getStringArrayExtra("videoguids");
			MediaGuids = a_Intent.getStringArrayExtra("mediaguids");
			ExcludePhotos = a_Intent.getBooleanExtra("excludephotoguids", false);
			ExcludeVideos = a_Intent.getBooleanExtra("excludevideoguids", false);
			ExcludeMedia = a_Intent.getBooleanExtra("excludemediaguids", false);
			StartPos = a_Intent.getIntExtra("startpos", 0);
			Width = a_Intent.getIntExtra("width", 0);
			Height = a_Intent.getIntExtra("height", 0);
			Page = a_Intent.getIntExtra("page", 0);
			NbItemPerPage = a_Intent.getIntExtra("nbItemPerPage", 0);
			MediaType = a_Intent.getIntExtra("mediatype", 0);
			SyncType = a_Intent.getIntExtra("synctype", 0);
			SyncMainType = a_Intent.getStringExtra("syncmaintype");
			RetrySync = a_Intent.getBooleanExtra("retrysync", false);
			RetryAllowed = a_Intent.getBooleanExtra("retryallowed", true); // retry allowed by default
			Detach = a_Intent.getBooleanExtra("detachsync", false);
			RestartSyncAtEnd = a_Intent.getBooleanExtra("RestartSyncAtEnd", false);
			SilentMode = a_Intent.getBooleanExtra("SilentMode", false);
			ActionNotifIntent = a_Intent.getBooleanExtra("ActionNotifIntent", true);
			OwnerUid = a_Intent.getStringExtra("owneruid");
			// Without the setting, RefreshSyncDate keeps 0 whatever the intent holds.
			if( mRefreshSyncDateEnable == true)
			{
				RefreshSyncDate = a_Intent.getLongExtra("RefreshSyncDate", -1);
			}
			StoreDirectory = a_Intent.getStringExtra("StoreDirectory");
			Enqueue = a_Intent.getBooleanExtra("Enqueue", false);
			EnqueueIfNotExist = a_Intent.getBooleanExtra("EnqueueIfNotExist", false);
			
			// These steps read DbIds and SyncMainType, so they must stay after the extras are
			// read.
			setSyncModes();
			// TSyncParam's own setSyncNotifsUI() and setTransferMode(), like setSyncModes() above.
			setSyncNotifsUI();
			setTransferMode();
			IsSyncing = false;
		}

		protected void setSyncModes()
		{
			if (AppConfig.DEBUG)
			{
				Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncModes SyncMainType " + SyncMainType);
			}
			// SyncModes stays null when there are no database ids or no SyncMainType.
			if (this.DbIds == null)
			{
				Log.e("CLONEPHONE", "SyncManager - TSyncParam setSyncModes: Database IDs null.");
			}
			else if ((SyncModes == null) || ((SyncModes != null) && (SyncModes.length == 0)))
			{
				if (!TextUtils.isEmpty(SyncMainType))
				{
					String sKey = SyncMainType + "SyncMode";
					SyncModes = new int[this.DbIds.length];

					for (int i = 0; i < this.DbIds.length; i++)
					{
						Map oMap = mConnectorFactory.getXmlParameters(this.DbIds[i]);
						if ((oMap != null) && (oMap.containsKey(sKey)))
						{
							// A non-numeric value throws NumberFormatException out of the
							// constructor.
							SyncModes[i] = Integer.parseInt((String) oMap.get(sKey));
							if (AppConfig.DEBUG)
							{
								Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncModes for dbId " + this.DbIds[i] + " SyncModes "
										+ SyncModes[i]);
							}
						}
						else
						{
							Log.e("CLONEPHONE", "SyncManager - TSyncParam setSyncModes FAILED no key for dbId" + this.DbIds[i] + " sKey " + sKey);
						}
					}
				}
				else
				{
					if (AppConfig.DEBUG)
					{
						Log.e("CLONEPHONE", "SyncManager - TSyncParam setSyncModes connector empty");
					}
				}
			}
			else
			{
				if (AppConfig.DEBUG)
				{
					Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncModes SyncModes already defined " + SyncModes.toString());
				}
			}

		}

        protected void setSyncNotifsUI() {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI SyncMainType " + SyncMainType);
            }
            if (DbIds == null) {
                Log.e("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI: Database IDs null.");
            } else if (SyncNotifsUI == null || (SyncNotifsUI != null && SyncNotifsUI.length == 0)) {
                if (!TextUtils.isEmpty(SyncMainType)) {
                    // per-database setting read from the connector parameters, default is true
                    String sKey = SyncMainType + "SyncNotifUI";
                    // Each database starts true, and only an explicit key value changes it.
                    SyncNotifsUI = new boolean[DbIds.length];

                    for (int i = 0; i < DbIds.length; i++) {
                        SyncNotifsUI[i] = true;
                        Map<String, String> oMap = mConnectorFactory.getXmlParameters(DbIds[i]);
                        if (oMap != null && oMap.containsKey(sKey)) {
                            SyncNotifsUI[i] = PlatformLib.Boolean.parseBoolean(oMap.get(sKey));
                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI" + " for dbId " + DbIds[i] + " SyncNotifs " + SyncNotifsUI[i]);
                            }
                        } else {
                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI no key" + " for dbId, so default value " + DbIds[i] + " sKey " + sKey);
                            }
                        }
                    }
                } else {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI connector empty");
                    }
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI SyncNotif already defined " + SyncNotifsUI.toString());
                }
            }
        }

        protected void setTransferMode() {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", "SyncManager - TSyncParam setTransferMode");
            }
            if (DbIds == null) {
                Log.e("CLONEPHONE", "SyncManager - TSyncParam setTransferMode: Database IDs null.");
            } else {
                // keep only the transfer modes shared by all databases
                TransferMode = 0xFFFFFFFF;
                for (int i = 0; i < DbIds.length; i++) {
                    Map<String, String> oMap = mConnectorFactory.getXmlParameters(DbIds[i]);
                    if (oMap != null && oMap.containsKey("transferMode")) {
                        // transferMode 3 and 6 give 2; with no key anywhere, all bits stay set.
                        TransferMode &= Integer.parseInt(oMap.get("transferMode"));
                    }
                }
            }
        }

        /**
         * Turns the request into a silent follow-up sync of the same databases: type 2, stop when
         * nothing changed, main type sync, with modes, notification flags and photo and video ids
         * cleared.
         */
        public void prepareForRestartSyncAtTheEnd() {
            RestartSyncAtEnd = false;
            SilentMode = true;
            StopIfNoChange = true;
            SyncModes = null;
            SyncNotifsUI = null;
            SyncMainType = "sync";
            SyncType = 2;
            PhotoIds = null;
            VideoIds = null;
        }

        /**
         * Writes the fields in a fixed order, booleans as one byte each; readObject must read them
         * back in exactly the same order, so a field added to one must be added at the same place
         * in the other.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeInt(SyncCmd);
            out.writeObject(DbIds);
            out.writeLong(Cookie);
            out.writeObject(SyncModes);
            out.writeObject(SyncNotifsUI);
            out.writeInt(Count);
            out.writeByte(Resume ? (byte) 1 : 0);
            out.writeByte(SuspendAllowed ? (byte) 1 : 0);
            out.writeByte(Roaming ? (byte) 1 : 0);
            out.writeByte(StopIfNoChange ? (byte) 1 : 0);
            out.writeObject(ItemLuid);
            out.writeInt(MediaType);
            out.writeObject(PhotoIds);
            out.writeObject(VideoIds);
            out.writeObject(FilePaths);
            out.writeObject(FolderName);
            out.writeObject(FolderGuid);
            out.writeObject(ItemName);
            out.writeObject(PhotoGuids);
            out.writeObject(VideoGuids);
            out.writeObject(MediaGuids);
            out.writeByte(ExcludePhotos ? (byte) 1 : 0);
            out.writeByte(ExcludeVideos ? (byte) 1 : 0);
            out.writeByte(ExcludeMedia ? (byte) 1 : 0);
            out.writeInt(StartPos);
            out.writeInt(Width);
            out.writeInt(Height);
            out.writeInt(Page);
            out.writeInt(NbItemPerPage);
            out.writeInt(SyncType);
            out.writeObject(SyncMainType);
            out.writeByte(RetrySync ? (byte) 1 : 0);
            out.writeByte(RetryAllowed ? (byte) 1 : 0);
            out.writeByte(RestartSyncAtEnd ? (byte) 1 : 0);
            out.writeByte(SilentMode ? (byte) 1 : 0);
            out.writeByte(ActionNotifIntent ? (byte) 1 : 0);
            out.writeObject(OwnerUid);
            out.writeLong(RefreshSyncDate);
            out.writeObject(StoreDirectory);
            out.writeInt(TransferMode);
            out.writeByte(Enqueue ? (byte) 1 : 0);
            out.writeByte(EnqueueIfNotExist ? (byte) 1 : 0);
            out.writeByte(IsSyncing ? (byte) 1 : 0);
        }

        /**
         * Mirror of writeObject; a byte equal to 1 means true and any other value false.
         */
        private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
            SyncCmd = in.readInt();
            DbIds = (int[]) in.readObject();
            Cookie = in.readLong();
            SyncModes = (int[]) in.readObject();
            SyncNotifsUI = (boolean[]) in.readObject();
            Count = in.readInt();
            Resume = in.readByte() == (byte) 1;
            SuspendAllowed = in.readByte() == (byte) 1;
            Roaming = in.readByte() == (byte) 1;
            StopIfNoChange = in.readByte() == (byte) 1;
            ItemLuid = (String) in.readObject();
            MediaType = in.readInt();
            PhotoIds = (long[]) in.readObject();
            VideoIds = (long[]) in.readObject();
            FilePaths = (String[]) in.readObject();
            FolderName = (String) in.readObject();
            FolderGuid = (String) in.readObject();
            ItemName = (String) in.readObject();
            PhotoGuids = (String[]) in.readObject();
            VideoGuids = (String[]) in.readObject();
            MediaGuids = (String[]) in.readObject();
            ExcludePhotos = in.readByte() == (byte) 1;
            ExcludeVideos = in.readByte() == (byte) 1;
            ExcludeMedia = in.readByte() == (byte) 1;
            StartPos = in.readInt();
            Width = in.readInt();
            Height = in.readInt();
            Page = in.readInt();
            NbItemPerPage = in.readInt();
            SyncType = in.readInt();
            SyncMainType = (String) in.readObject();
            RetrySync = in.readByte() == (byte) 1;
            RetryAllowed = in.readByte() == (byte) 1;
            RestartSyncAtEnd = in.readByte() == (byte) 1;
            SilentMode = in.readByte() == (byte) 1;
            ActionNotifIntent = in.readByte() == (byte) 1;
            OwnerUid = (String) in.readObject();
            RefreshSyncDate = in.readLong();
            StoreDirectory = (String) in.readObject();
            TransferMode = in.readInt();
            Enqueue = in.readByte() == (byte) 1;
            EnqueueIfNotExist = in.readByte() == (byte) 1;
            IsSyncing = in.readByte() == (byte) 1;
        }
	}
}
