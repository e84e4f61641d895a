package com.dalvato.service.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import com.dalvato.app.AppConfig;
import com.dalvato.app.BAppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.ApnParserConfig;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.connector.ConnectorParamFactory;
import com.dalvato.sync.client.engine.engineclient.BLastSyncInfos;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.media.BUploaderEvent;
import com.dalvato.sync.client.pim.event.CalendarTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.util.PlatformLib;
import com.dalvato.widget.MyNotificationProgressBar;
import com.dalvato.widget.NotificationProgressFactory;
import com.dalvato.widget.UiFromService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.co.ee.clonephone.R;

/**
 * Sync service component that reads its settings in create(), launches syncs through BSyncLauncher
 * and reacts to sync-launcher and battery events. The static settings below are shared by every
 * instance, and each create() call overwrites them.
 */
public class SyncManager extends BAbstractServiceComponent implements
		BSyncLauncher.ISyncLauncherEvent, BatteryExManager.BatteryEventListener  {


	// Members
	private static String mMediaStoreDirectory;

	protected static String SYNC_SERVER_URL = "";
	protected static String SYNC_SERVER_WIFI_URL = "";
	protected static boolean SYNC_WHILE_ROAMING = true;
	protected static boolean SYNC_OVER_WIFI = false;
	protected static boolean AUTH_MSISDN = false;
	protected static String PACKAGE_DOWNLOAD_URL = "";
	protected static long MAX_PHOTO_SIZE = 0L;
	protected static long MAX_VIDEO_SIZE = 0L;
	protected static long MAX_AUDIO_SIZE = 0L;
	protected static long MAX_FILE_SIZE = 0L;
	/**
	 * One minute in milliseconds. SyncRetryMinInterval is given in minutes and multiplied by this
	 * value.
	 */
	protected static long ONE_MIN_INTERVAL = 60000L;

	protected String mAccountLogin;
	protected String mAccountPassword;

	// Members
	protected Context mContext;
	protected IConnectorFactory mConnectorFactory;
	protected BSyncLauncher mRemoteSyncManager;
	protected NetworkManager.INetworkEventRegister mNetworkEventRegister;
	protected NotificationManager mNotificationManager;
	protected MyNotificationProgressBar mMyNotificationProgressBar;
	protected PowerManager.WakeLock mWakeLock;
	protected WifiManager.WifiLock mWifiLock;
	protected UiFromService mUiFromService;

	protected Map mHttpHeaders;
	protected boolean mProxyManagementEnabled = true;
	
	/**
	 * Defaults used when create() finds no matching key in the configuration.
	 */
	protected int mMaxMsgSize = 10000;
	protected int mMaxMsgSizeWifi = 10000;
	protected int mMaxMsgSizeMultiMediaWifi = 100000;
	protected int mRetryDelay = 500;

	protected int mConnectionRetries = 1;

	protected String mProductLine;
	private String mProductLanguage = "en";

	
	protected boolean _SiteMinderAuthEnabled = false;
	private int _nMaxAuthAttempts = 6;
	private int _timeout = SyncManager.DEFAULT_TIMEOUT_CELLULAR;
	private int _timeoutWifi = SyncManager.DEFAULT_TIMEOUT_WIFI;
	private String _transportClassName = null;


	protected int mLastOperationsListSize = 0;


	protected SyncQueueManager mSyncQueueManager; 
	private SyncShareObject mSyncShareObject;

	private TSyncParam mSyncParam;
	protected TSyncParam mOngoingSyncParam;
	
	private ApnParserConfig mApnParserConfig;

	// PhoneState
	private PhoneStateManager.PhoneStateShareObject mPhoneStateShareObject;

	/**
	 * Handler() binds to the Looper of the thread that builds this object. close() removes
	 * mManageEventThread from this same handler.
	 */
	private final Handler mHandler = new Handler();
	private ManageEventThread mManageEventThread = new ManageEventThread();

	private BatteryExManager.IBatteryExEventRegister mBatteryExEventRegister;

	private long mRetrySyncMinInterval = 0L;

	// Related to features on sync Light
	protected boolean mShowSyncNotification = true;
	protected boolean mShowSyncNotificationConf = true;
	protected boolean mShowEnableServiceNotification;
	protected boolean mShowSyncTerminatedNotification;
  private boolean mLight;

	// Related to Sim Swap
	protected boolean mSimSwapManagement;
	protected boolean mCleanServiceAfterSimSwap;

	protected boolean mSyncCaresBatteryLevel;

	protected boolean mbModeAppStatus;

	protected boolean mRefreshSyncDateEnable = false;

	protected boolean mUseProxy = false;

	protected boolean mNotifyUserOnSyncError;
	
	protected boolean mWifiAuthByToken;
	
	// Cookies
	protected boolean mCookiesEnabled;

	// Compression
	protected boolean mCompressionEnabled = false;
	
	private boolean mStarted = false;

	private BUploaderEvent mFilesUploaderEvent;

	private long mMaxNbDailySync = SyncManager.MAX_NB_DAILY_SYNC;

	
	/**
	 * Reads the service configuration and sets up the sync components.<br>
	 */
	public void create(IServiceManager a_ServiceManager,
			ServiceParserConfig.TServiceParameters a_ConfigParam, Map a_ShareObjects) {
		
		mContext = (Context) a_ServiceManager.getContext();
		// The instance is thrown away. It is built before AppConfig.DEBUG and the other AppConfig
		// statics are read below.
		new AppConfig(mContext.getResources());
		
				
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - SYNCMANAGER CREATE");
		}
		

		// Get a reference to the wake lock
		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);

		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"SyncManagerWakeLock");

		// Not reference counted, so one release() frees the lock however many times acquire() was
		// called.
		mWakeLock.setReferenceCounted(false);

		
		WifiManager lWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);		
		mWifiLock = lWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SyncManagerWifiLock");
		// Not reference counted, like the wake lock: one release() frees it.
		mWifiLock.setReferenceCounted(false);

		mConnectorFactory = getConnectorFactory(a_ConfigParam);


		// Set product line
		String strProductLineSync = a_ConfigParam.get("ProductLineSync");
		// A true ProductLineSync picks "sync" and stores backpupproduct as false. Anything else,
		// including a missing key, picks "backup" and stores true.
		if(PlatformLib.Boolean.parseBoolean(strProductLineSync)){
			PreferencesManager.setBoolean(mContext, "Settings", "backpupproduct", false);
			mProductLine = "sync";
		} else {
			PreferencesManager.setBoolean(mContext, "Settings", "backpupproduct", true);
			mProductLine = "backup";
		}
		String productLine = a_ConfigParam.get("ProductLine");
		// A non-empty ProductLine replaces only the label. The backpupproduct preference set above
		// stays as it is.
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
		if (lNetworkManagementEnabled != null) {
			mProxyManagementEnabled = PlatformLib.Boolean
					.parseBoolean(lNetworkManagementEnabled);
		}

		String lUseProxy = a_ConfigParam.get("UseProxy");
		if (lUseProxy != null) {
			mUseProxy = PlatformLib.Boolean.parseBoolean(lUseProxy);
		}

		mLight = true;
		lNetworkManagementEnabled = a_ConfigParam.get("Light");
		if (lNetworkManagementEnabled != null) {
			mLight = PlatformLib.Boolean.parseBoolean(lNetworkManagementEnabled);
		}

		lNetworkManagementEnabled = a_ConfigParam
				.get("SyncRetryMinInterval");
		if (lNetworkManagementEnabled != null) {
			// The value is in minutes. For example, "5" gives 5 * 60000 = 300000 ms. A non-numeric
			// value throws NumberFormatException, as do the other parse calls below.
			mRetrySyncMinInterval = Long.parseLong(lNetworkManagementEnabled)* ONE_MIN_INTERVAL;
		}

		lNetworkManagementEnabled = a_ConfigParam.get("MaxNbDailySync");
		if (lNetworkManagementEnabled != null) {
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
			// Only the literal "false", in any case, hides the notification. A missing key or any
			// other value leaves it shown.
			if (showNotificationStr.equalsIgnoreCase("false")) {
				mShowSyncNotificationConf = false;
			}
		}
		
		String notifyUserStr = a_ConfigParam.get("NotifyUserOnSyncError");
		if (notifyUserStr != null) {			
			// Only the literal "true", in any case, turns this on. Otherwise it keeps its current
			// value.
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

		PreferencesManager.setBoolean(mContext, "Settings",
				"siteminderenabled",
				_SiteMinderAuthEnabled);

		// Falls back to 6 when MaxAuthAttempts is absent.
		_nMaxAuthAttempts = a_ConfigParam.getInt("MaxAuthAttempts", 6);




		// These are null when the key is missing, which replaces the "" defaults.
		SYNC_SERVER_URL = a_ConfigParam.get("SyncServerUrl");
		SYNC_SERVER_WIFI_URL = a_ConfigParam.get("SyncServerWifiUrl");
		
		SYNC_WHILE_ROAMING = PlatformLib.Boolean.parseBoolean(a_ConfigParam.get("SyncWhileRoaming"));
		SYNC_OVER_WIFI = PlatformLib.Boolean.parseBoolean(a_ConfigParam.get("SyncOverWifi"));
		AUTH_MSISDN = PlatformLib.Boolean.parseBoolean(a_ConfigParam.get("AuthMsisdn"));
		PACKAGE_DOWNLOAD_URL = a_ConfigParam.get("PackageDownloadUrl");
		PreferencesManager.setString(mContext, "Settings", "packagedownloadurl", PACKAGE_DOWNLOAD_URL);
			
		String maxSize = a_ConfigParam.get("PhotoMaxSize");
		// An empty or missing size leaves the static unchanged, so a value from an earlier
		// create() call stays in effect.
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
		
		PreferencesManager.setLong(mContext, "Settings", "maxphotosize", MAX_PHOTO_SIZE);
		PreferencesManager.setLong(mContext, "Settings", "maxvideosize", MAX_VIDEO_SIZE);
		PreferencesManager.setLong(mContext, "Settings", "maxfilesize", MAX_FILE_SIZE);
			
		mMediaStoreDirectory = a_ConfigParam.get("MediaStoreDirectory");
		// An empty directory is stored as null, so callers of syncMediaStoreDirectory() only need
		// to test for null.
		if (mMediaStoreDirectory != null && mMediaStoreDirectory.length() == 0) {
			mMediaStoreDirectory = null;
		}

		
		String strLastOperationsListSize;
		strLastOperationsListSize = a_ConfigParam
				.get("LastOperationsListSize");
		if (!TextUtils.isEmpty(strLastOperationsListSize)) {
			mLastOperationsListSize = Integer.parseInt(strLastOperationsListSize);
		}
		
		mHttpHeaders = new HashMap();


		_transportClassName = a_ConfigParam.get("TransportParamsClassName");
			
		
	    mUiFromService = new UiFromService(mContext);
		mSyncShareObject = new SyncShareObject("SyncShareObject",this);

		mRemoteSyncManager =  new BSyncLauncher(mContext, PlatformLib.Boolean.parseBoolean(a_ConfigParam.get("EnableAuthMD5")),
				                                mProductLine, mProductLanguage, 2,
				                                mConnectorFactory, this, PlatformLib.Boolean.parseBoolean(a_ConfigParam.get("WhiteMark")),
				                                _timeout, _SiteMinderAuthEnabled);

		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Set the sync account when no account type is configured
		if (TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE)) {
			setAccount(mContext);
		}
		checkAccount();
		setSyncParameters();
		
		
		// The persisted syncing flag is cleared on every create().
		TVoxSyncAccount.setSyncing(mContext, false);

		// close() later unregisters this queue manager from the network events.
		mSyncQueueManager = new SyncQueueManager(mContext, this);


		

		// Any of these share objects is null when the service manager did not register it.
		// isRoaming() and close() check for null.
		mPhoneStateShareObject = (PhoneStateManager.PhoneStateShareObject) a_ShareObjects.get("PhoneStateShareObject");

		mNetworkEventRegister = (NetworkManager.INetworkEventRegister) a_ShareObjects.get("NetworkShareObject");

		mBatteryExEventRegister = (BatteryExManager.IBatteryExEventRegister) a_ShareObjects.get("BatteryExShareObject");

		registerContentObserver();


		// UploaderEvent
		mFilesUploaderEvent = new BUploaderEvent(mContext);
	
		
		// Load the APN configuration
		mApnParserConfig = new ApnParserConfig();
		mApnParserConfig.loadAndParse(mContext);
		// An empty APN configuration is dropped, so null means there is no APN data.
		if (mApnParserConfig.isEmpty()) {
			mApnParserConfig = null;
		}
		
		
		// SIM Swapping
		if (mPhoneStateShareObject != null) {
			// The service is cleaned only when the SIM was swapped and CleanServiceAfterSimSwap is
			// "true".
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
		// Applies only to upgrades that cross version 211, from 211 or below to above it.
		if(a_OldVersion <= 211 && a_NewVersion > 211) {
			if("clonephone".equals("mydigit")) {
				// Force a new device info exchange
				ConnectorParamFactory.getInstance(mContext).forceDevInfExchange(mContext);
			}
		}	
	}
	
	public void open() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - SYNCMANAGER OPEN");
		}		
	}

	@Override
	public void onDestroy() {
		// Sync is stopped and close() runs before the fields are nulled, because close() still
		// uses mNetworkEventRegister and mSyncQueueManager.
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
		return mSyncShareObject;
	}

	@Override
	public Object onBind(Object a_Intent) {
		// This component does not support binding.
		return null;
	}

	@Override
	public void onStart(Object o) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "SyncManager - SYNCMANAGER ONSTART");
		}
		mStarted = true;

		open();

		// onStart may run before create() has built the queue manager, so the null check stays.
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

		// Drops any mManageEventThread run that was posted to mHandler and has not run yet.
		mHandler.removeCallbacks(mManageEventThread);		

	}
	


	/**
	 * Reads the flag stored by create(). It is false if create() never ran.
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
	 * Returns the value from the last create(). It is null when the key was missing or empty.
	 */
	protected static String syncMediaStoreDirectory() {
		return mMediaStoreDirectory;
	}
	

	public static void startSync(Context a_Context, String a_Authority,
			Bundle a_Extras) {
		int[] dbids = null;
		// a_Authority must not be null. The contacts and calendar authorities map to one database
		// ID each. Any other authority passes null database IDs to getStartSyncIntent.
		if (a_Authority.equals("com.android.contacts")) {
			dbids = new int[] { getContactDBId() };
		} else if (a_Authority.equals(CalendarTools.Calendars.AUTHORITY)) {
			dbids = new int[] { 2048 };
		} 

		Intent intent = getStartSyncIntent(a_Context, a_Extras, dbids);
		startSync(a_Context, intent);
	}

	
	protected  static void startSync(Context a_Context, Intent a_Intent) {
		// A null intent is ignored. A missing or empty action is replaced by the start-sync
		// action, and an action that is already set is kept.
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

	protected boolean isRoaming() {
		return (mPhoneStateShareObject != null && mPhoneStateShareObject
				.getRoaming());
	}

	protected void resumeLastSync() {
		TSyncParam syncParam;
		// A sync in progress is resumed with its own parameters. Otherwise the parameters are
		// rebuilt from the last sync information.
		if (mOngoingSyncParam != null) {
			syncParam = mOngoingSyncParam;
		} else {
			Intent i = new Intent(
					"uk.co.ee.clonephone.service.sync.SyncManager.startsync");

			BLastSyncInfos _lastSyncInfos = mRemoteSyncManager
					.getSyncInfos().getLastSyncInfos();
			// Both arrays are sized from the last database count. If the list is null, shorter
			// than that count or holds null entries, the remaining slots stay 0.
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
			i.putExtra("roaming", syncWhileRoaming());

			syncParam = new TSyncParam(i);
		}
		// Both branches mark the parameters as a resume before the start is attempted.
		syncParam.Resume = true;
		startSyncIfPossible(syncParam);
	}


	protected void showNotification(String a_Msg) {
		if (mShowSyncNotification) {

			// The progress notification is created once and then reused, and only its time is
			// updated.
			if (mMyNotificationProgressBar == null) {
				mMyNotificationProgressBar = NotificationProgressFactory
						.createNotificationProgress(mContext,
								R.drawable.icon_status_bar, a_Msg,
								System.currentTimeMillis());
			} else {
				mMyNotificationProgressBar.setTime(System.currentTimeMillis());
			}

			// A click opens the main activity with the sync command only when ActionNotifIntent is
			// set. Otherwise the notification carries an empty intent.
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
			// No notification is posted when the progress bar returns null.
			if (lNotification != null) {			
				// Always posting with the same ID replaces the earlier sync notification instead
				// of adding a new one.
				mNotificationManager.notify(R.string.service_sync_started, lNotification);			
			}
			
			
		} else {
			if (AppConfig.DEBUG) {
				Log.w("CLONEPHONE", "SyncManager - showNotification disabled");
			}
		}
	}
}
