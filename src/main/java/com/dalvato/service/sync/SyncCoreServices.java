/*
 * Gathers the intent actions, extra keys and helper calls through which the rest of the app drives
 * the sync service without holding a reference to it. Most commands are built as a SyncIntent or a
 * plain Intent. Extras are added with chained setSyncParameter or putExtra calls, and the intent
 * is sent with Context.sendBroadcast, so it takes effect only when a receiver handles that action.
 * The four start helpers all go through createStartSyncIntent and then startSync. The query
 * helpers mostly read the "Settings" preference group through PreferencesManager, falling back to
 * SyncManager constants or resource values, and keep no state of their own.
 */
package com.dalvato.service.sync;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;

import uk.co.ee.clonephone.R;

/**
 * Contains helper intfaces to manage Sync
 * 
 */
public class SyncCoreServices {

	/**
	 * Prefixed to every log message written here; each log call sits behind an AppConfig.DEBUG
	 * check, so when that flag is false this class logs nothing.
	 */
	private static final String TAG = "SyncCoreServices - ";
	
    /**
     * Public action strings that receivers match by value at runtime, so changing a string breaks
     * any receiver still matching the old value.
     */
    public static final String ACTION_ENABLE_SERVICE = "uk.co.ee.clonephone.service.sync.SyncManager.ENABLE_SERVICE";

    /**
     * cleanService broadcasts this action with no extras.
     */
    public static final String ACTION_CLEAN_SERVICE = "uk.co.ee.clonephone.service.sync.SyncManager.cleanservice";
    public static final String ACTION_SET_ACCOUNT_SETTINGS = "uk.co.ee.clonephone.service.sync.SyncManager.setaccountsettings";
    public static final String ACTION_EDIT_LOGIN = "uk.co.ee.clonephone.service.sync.SyncManager.EDIT_LOGIN";

    // Sync connection management
    protected static final String ACTION_START_SYNC = "uk.co.ee.clonephone.service.sync.SyncManager.startsync";
    /**
     * Broadcast by stopSync with PARAM_CLOSE_CONNECTION; resumeLastSync sends
     * ACTION_RESUME_LAST_SYNC and login sends ACTION_SYNC_LOGIN.
     */
    protected static final String ACTION_STOP_SYNC = "uk.co.ee.clonephone.service.sync.SyncManager.stopsync";
    protected static final String ACTION_RESUME_LAST_SYNC = "uk.co.ee.clonephone.service.sync.SyncManager.resumelastsync";
    protected static final String ACTION_SYNC_LOGIN = "uk.co.ee.clonephone.service.sync.SyncManager.synclogin";
    /**
     * resetSyncInfos sends this with the PARAM_RESET_URL boolean taken unchanged from its caller.
     */
    protected static final String ACTION_RESET_SYNC_INFO = "uk.co.ee.clonephone.service.sync.SyncManager.resetsyncinfo";

    // Sync events management
    public static final String ACTION_SYNC_CANNOT_START = "uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart";
    public static final String ACTION_SYNC_ENQUEUED = "uk.co.ee.clonephone.service.sync.SyncManager.syncenqueued";
    public static final String ACTION_SYNC_STARTED = "uk.co.ee.clonephone.service.sync.SyncManager.syncstarted";
    public static final String ACTION_SYNC_STATE = "uk.co.ee.clonephone.service.sync.SyncManager.syncstate";
    public static final String ACTION_SYNC_TERMINATED = "uk.co.ee.clonephone.service.sync.SyncManager.syncterminated";
    public static final String ACTION_CONTACT_MODIFIED = "uk.co.ee.clonephone.service.sync.SyncManager.contactmodified";
    public static final String ACTION_SYNC_RESULT = "uk.co.ee.clonephone.service.sync.SyncManager.SYNC_RESULT";
    public static final String ACTION_NOTIFICATION_CLICKED = "uk.co.ee.clonephone.service.sync.SyncManager.NOTIFICATION_CLICKED";
    public static final String ACTION_NOTIFICATION_CALENDAR_SELECTION = "uk.co.ee.clonephone.service.sync.SyncManager.ACTION_NOTIFICATION_CALENDAR_SELECTED";
    public static final String ACTION_NOTIFICATION_SYNC_RESULT = "uk.co.ee.clonephone.service.sync.SyncManager.ACTION_NOTIFICATION_SYNC_RESULT";
    public static final String ACTION_ACCOUNT_UPDATED = "uk.co.ee.clonephone.service.sync.SyncManager.accountupdated";
    
    public static final String ACTION_VIEW_HISTORY = "uk.co.ee.clonephone.service.sync.SyncManager.VIEW_HISTORY";
    public static final String ACTION_VIEW_MESSAGE_ROAMING = "uk.co.ee.clonephone.service.sync.SyncManager.VIEW_MESSAGE_ROAMING";
	public static final String ACTION_VIEW_MESSAGE_TOKEN_EXPIRED = "uk.co.ee.clonephone.service.sync.SyncManager.VIEW_MESSAGE_TOKEN_EXPIRED";

    public static final String ACTION_WIFI_AUTH_REQUESTED = "uk.co.ee.clonephone.service.sync.SyncManager.wifiauthrequested";

    /**
     * logout broadcasts this as a plain Intent with no extras, not wrapped in a SyncIntent.
     */
    public static final String ACTION_SYNC_LOGOUT = "uk.co.ee.clonephone.service.sync.SyncManager.synclogout";

    /**
     * Sent by both enableAutoSync overloads, always carrying both PARAM_AUTOSYNC and
     * PARAM_SYNCABLE.
     */
    protected static final String ACTION_ENABLE_AUTO_SYNC = "uk.co.ee.clonephone.service.sync.SyncManager.actionenableautosync";

    /**
     * hideNotification sends this with the PARAM_SIMPLE_NOTIF boolean.
     */
    protected static final String ACTION_HIDE_NOTIFICATION = "uk.co.ee.clonephone.service.sync.SyncManager.actionhidenotification";

    /**
     * setFirstUse sends this with PARAM_FIRSTUSE, and sends nothing when its context is null.
     */
    public static final String ACTION_SET_FIRSTUSE = "uk.co.ee.clonephone.service.sync.SyncManager.firstuse";
    
    public static final String PARAM_SHOW_HISTORY = "showhistory";


    
    // notification to run other parts of the app from sync app
	public static final String SYNC_SERVICE_ACTION_NOTIF_INTENT = "ActionNotifIntent";

    // response code
    public static final int NEW_VERSION_AVAILABLE = 0x01;
    public static final int NEW_VERSION_CRITICAL = 0x02;

    public static final String PARAM_CODE = "code";

    // Intent params
    protected static final String PARAM_AUTOSYNC = "autosync";
    /**
     * The boolean extras in this group are put by enableAutoSync (autosync and syncable),
     * hideNotification (simple notification), resetSyncInfos (reset URL) and setFirstUse (first
     * use).
     */
    protected static final String PARAM_SIMPLE_NOTIF = "simplenotification";
    protected static final String PARAM_SYNCABLE = "syncable";
    protected static final String PARAM_RESET_URL = "reseturl";
    protected static final String PARAM_FIRSTUSE = "param_firstuse";

    /**
     * PARAM_USERNAME and PARAM_PASSWORD are the string extras that login puts on its broadcast.
     */
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_SOURCE = "source";
    public static final String PARAM_VALUE = "value";

    /**
     * Boolean extra on the stop request, carrying stopSync's a_ForceCloseConnection.
     */
    protected static final String PARAM_CLOSE_CONNECTION = "closeconnection";

    // Sync service intent parameters
    public static final String SYNC_SERVICE_COUNT = "count";
    /**
     * Key for the int array of database ids. startAllBasesSync fills it from the databasesToSync
     * resource, while the contact, SMS and apps helpers use fixed literal arrays.
     */
    public static final String SYNC_SERVICE_DATABASES = "databases";
    public static final String SYNC_SERVICE_DETACH = "detachsync";
    public static final String SYNC_SERVICE_ENQUEUE = "Enqueue";
    public static final String SYNC_SERVICE_ENQUEUE_IF_NOT_EXIST = "EnqueueIfNotExist";
    public static final String SYNC_SERVICE_FOLDER_GUID = "folderguid";
    public static final String SYNC_SERVICE_FOLDER_NAME = "foldername";
    public static final String SYNC_SERVICE_HEIGHT = "height";
    public static final String SYNC_SERVICE_ITEM_LUID = "itemluid";
    public static final String SYNC_SERVICE_ITEM_NAME = "itemname";
    public static final String SYNC_SERVICE_MEDIA_TYPE = "mediatype";
    public static final String SYNC_SERVICE_MODE = "syncmode";
    public static final String SYNC_SERVICE_MODES = "syncmodes";
    public static final String SYNC_SERVICE_NB_ITEM_PER_PAGE = "nbItemPerPage";
    public static final String SYNC_SERVICE_OWNER_UID = "owneruid";
    public static final String SYNC_SERVICE_PAGE = "page";
    public static final String SYNC_SERVICE_REFRESH_SYNC_DATE = "RefreshSyncDate";
    public static final String SYNC_SERVICE_RESTART_SYNC_AT_END = "RestartSyncAtEnd";
    public static final String SYNC_SERVICE_RESUME = "resume";
    public static final String SYNC_SERVICE_RETRY_ALLOWED = "retryallowed";
    public static final String SYNC_SERVICE_RETRY_SYNC = "retrysync";
    /**
     * Boolean extra that startAllBasesSync computes from syncWhileRoaming at call time, so a later
     * settings change does not alter an intent that was already sent.
     */
    public static final String SYNC_SERVICE_ROAMING = "roaming";
    public static final String SYNC_SERVICE_SILENT_MODE = "SilentMode";
    public static final String SYNC_SERVICE_START_POS = "startpos";
    /**
     * Boolean extra set by startAllBasesSync from its a_StopIfNoChange argument.
     */
    public static final String SYNC_SERVICE_STOP_IF_NO_CHANGE = "stopifnochange";
    public static final String SYNC_SERVICE_STORE_DIRECTORY = "StoreDirectory";
    public static final String SYNC_SERVICE_SUSPEND_ALLOWED = "suspendallowed";
    /**
     * Every start helper here sets this to SYNC_TYPE_SYNC, one of the three main-type strings
     * declared below.
     */
    public static final String SYNC_SERVICE_SYNC_MAIN_TYPE = "syncmaintype";
    /**
     * Shares the string "synctype" with SYNC_TYPE below, so both constants address the same extra
     * and a value put under one is read under the other.
     */
    public static final String SYNC_SERVICE_SYNC_TYPE = "synctype";
    public static final String SYNC_SERVICE_WIDTH = "width";

    // Intent data return parameters
    public static final String SYNC_LIST_DB = "synclistdb";
    public static final String SYNC_LIST_RESULTS = "synclistresults";
    public static final String SYNC_IN_PROGRESS = "syncinprogress";
    public static final String CHECK_MOD_OK = "checkModOk";
    public static final String CHECK_MOD_NB = "checkModNb";
    public static final String SYNC_STATE = "syncstate";
    public static final String SYNC_COOKIES = "cookies";
    public static final String SYNC_RET_ERROR = "syncretcode";
    public static final String SYNC_OK = "syncok";
    public static final String FILE_PATHS = "fileids";
    public static final String EXCLUDE_MEDIA = "excludemediaguids";
    public static final String EXCLUDE_PHOTOS = "excludephotoguids";
    public static final String EXCLUDE_VIDEOS = "excludevideoguids";
    public static final String MEDIA_GUIDS = "mediaguids";
    public static final String PHOTO_GUIDS = "photoguids";
    public static final String PHOTO_IDS = "photoids";
    public static final String VIDEO_GUIDS = "videoguids";
    public static final String VIDEO_IDS = "videoids";
    public static final String DATABASE_ID = "databaseid";
    public static final String SIZE = "size";
    public static final String CURRENT_SIZE = "currentsize";
    public static final String ITEM_COUNT = "itemcount";
    public static final String CURRENT_ITEM = "currentitem";
    /**
     * Same string as SYNC_SERVICE_ITEM_NAME, so both keys read and write one extra.
     */
    public static final String ITEM_NAME = "itemname";

    /**
     * Extras to pass to scheduled sync intents
     */
    public static final String SYNC_TYPE = "synctype";
    /**
     * Key for the sync command. startAllBasesSync always puts SYNC_CMD_MULTI_DBS here, while the
     * contact, SMS and apps helpers put whatever command their caller passes.
     */
    public static final String SYNC_CMD = "synccmd";
    
    public static final String SYNC_DBS = "syncdbs";
    /**
     * Same string as SYNC_SERVICE_MODES, so the two constants name one extra.
     */
    public static final String SYNC_MODES = "syncmodes";

    /**
     * When sync to be performed a manual and user initiated.
     */
    public static final int SYNC_TYPE_MANUAL = 0;
    /**
     * When sync to be performed is scheduled.
     */
    public static final int SYNC_TYPE_SCHEDULED = 1;
    /**
     * When sync to be performed was client-initiated.
     */
    public static final int SYNC_TYPE_CLIENT_ALERT = 2;
    /**
     * When sync to be performed was server-initiated.
     */
    public static final int SYNC_TYPE_SERVER_ALERT = 3;

    /**
     * Values for the SYNC_SERVICE_SYNC_MAIN_TYPE extra.
     */
    public static final String SYNC_TYPE_SYNC = "sync";
    public static final String SYNC_TYPE_BACKUP = "backup";
    public static final String SYNC_TYPE_RESTORE = "restore";

    /**
     * Sync with several syncconfigs
     */
    public static final int SYNC_CMD_MULTI_DBS = 1;

    /**
     *  for the Notification
     */
    public static interface SyncAction {
        /**
         * Distinct int codes starting at zero for NONE; as interface fields they are implicitly
         * public, static and final.
         */
        public static final int SYNC_ACTION_NONE = 0;
        public static final int SYNC_ACTION_BACKUP = 1;
        public static final int SYNC_ACTION_RESTORE = 2;
        public static final int SYNC_ACTION_SYNC = 3;
    }
    
    // source of the call
    public static final int SOURCE_SYNC = 0;	

    /**
     * @return a Intent with Action field set to Sync Action Start, return to
     *         be fill and then used
     */
    public static SyncIntent createStartSyncIntent() {
        // Creates a new SyncIntent for the start action on each call, so one caller's extras never
        // leak into another request.
        return new SyncIntent(ACTION_START_SYNC);
    }

    /**
     * Start the sync with this Intent
     * 
     * @param a_Context application context
     * @param a_SyncIntent start sync intent
     */
    public static void startSync(final Context a_Context, final SyncIntent a_SyncIntent) {
        if (AppConfig.DEBUG){
    		Log.d("CLONEPHONE", TAG + "startSync");
    	}
        // A null request is only logged, and only when AppConfig.DEBUG is set. Nothing is
        // broadcast and no exception is thrown, so the caller gets no signal that the sync was not
        // started.
        if (a_SyncIntent != null) {
            // Only the wrapped Intent in mIntent is broadcast; the SyncIntent holder itself is
            // never sent.
            a_Context.sendBroadcast(a_SyncIntent.mIntent);
        }
        else if (AppConfig.DEBUG){
    		Log.d("CLONEPHONE", TAG + "startSync sync seesion invalid");
    	}
    }
    
    public static void startAllBasesSync(final Context a_Context, final boolean a_StopIfNoChange,
    		final int a_SyncType) {
    	// All extras below go onto this one intent, which is broadcast once at the end, so every
    	// parameter must be set before the final startSync call.
    	SyncIntent oIntent = SyncCoreServices.createStartSyncIntent();
        // Sync MULTI-DBS
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_CMD, SyncCoreServices.SYNC_CMD_MULTI_DBS);
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_DATABASES,
    			a_Context.getResources().getIntArray(R.array.databasesToSync));
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_SYNC_MAIN_TYPE, SyncCoreServices.SYNC_TYPE_SYNC);
    	
    	// Evaluated now from both the app's roaming preference and the system data-roaming flag;
    	// see syncWhileRoaming.
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_ROAMING,
    			SyncCoreServices.syncWhileRoaming(a_Context));
    	
    	// a_SyncType is passed on unchecked; the int codes declared above run from
    	// SYNC_TYPE_MANUAL (0) to SYNC_TYPE_SERVER_ALERT (3).
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_SYNC_TYPE, a_SyncType);
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_STOP_IF_NO_CHANGE, a_StopIfNoChange);
    	
    	SyncCoreServices.startSync(a_Context, oIntent);
    }
    
    public static void startContactSync(final Context a_Context, final int a_SyncType, final int a_SyncCmd) {
    	// Unlike startAllBasesSync, this helper and the SMS and apps helpers take the command from
    	// the caller, and set neither the roaming extra nor the stop-if-no-change extra.
    	SyncIntent oIntent = SyncCoreServices.createStartSyncIntent();
    	//MULTI-DBS
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_CMD, a_SyncCmd);
    	// Hard-coded ids rather than a resource array, so changing which databases this helper
    	// syncs means editing this literal.
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_DATABASES, new int[]{32, 2});
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_SYNC_MAIN_TYPE, SyncCoreServices.SYNC_TYPE_SYNC);
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_SYNC_TYPE, a_SyncType);
    	SyncCoreServices.startSync(a_Context, oIntent);
    }
    
    public static void startSmsSync(final Context a_Context, final int a_SyncType, final int a_SyncCmd) {
    	SyncIntent oIntent = SyncCoreServices.createStartSyncIntent();
    	//MULTI-DBS
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_CMD, a_SyncCmd);
    	// Same shape as startContactSync, but with a single fixed database id.
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_DATABASES, new int[]{64});
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_SYNC_MAIN_TYPE, SyncCoreServices.SYNC_TYPE_SYNC);
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_SYNC_TYPE, a_SyncType);
    	SyncCoreServices.startSync(a_Context, oIntent);
    }
    
    public static void startAppsSync(final Context a_Context, final int a_SyncType, final int a_SyncCmd) {
    	SyncIntent oIntent = SyncCoreServices.createStartSyncIntent();
    	//MULTI-DBS
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_CMD, a_SyncCmd);
    	// Same shape as startSmsSync, with its own single fixed database id.
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_DATABASES, new int[]{128});
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_SYNC_MAIN_TYPE, SyncCoreServices.SYNC_TYPE_SYNC);
    	oIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_SYNC_TYPE, a_SyncType);
    	SyncCoreServices.startSync(a_Context, oIntent);
    }

    /**
     * Stop Current sync
     * 
     * @param a_Context application context
     */
    public static void stopSync(final Context a_Context, boolean a_ForceCloseConnection) {
    	if (AppConfig.DEBUG){
    		Log.d("CLONEPHONE", TAG + "stopSync");
    	}
    	// setSyncParameter returns the SyncIntent, so the extra is put and the wrapped mIntent
    	// taken in one expression.
    	a_Context.sendBroadcast(new SyncIntent(ACTION_STOP_SYNC).setSyncParameter(
                PARAM_CLOSE_CONNECTION, a_ForceCloseConnection).mIntent);
    }

    /**
     * Resume the Last Sync which doesn't finish
     * 
     * @param a_Context application context
     */
    public static void resumeLastSync(final Context a_Context) {
    	if (AppConfig.DEBUG){
    		Log.d("CLONEPHONE", TAG + "resumeLastSync");
    	}
        // Sends no extras, so the choice of which sync to resume rests entirely with the receiver.
        a_Context.sendBroadcast(new SyncIntent(ACTION_RESUME_LAST_SYNC).mIntent);
    }

    /**
     * Clean the sync service
     * 
     * @param a_Context application context
     */
    public static void cleanService(final Context a_Context) {
    	if (AppConfig.DEBUG){
    		Log.d("CLONEPHONE", TAG + "cleanService");
    	}
        a_Context.sendBroadcast(new SyncIntent(ACTION_CLEAN_SERVICE).mIntent);
    }

    /**
     * Sends a login request with the given username and password
     * 
     * @param a_context Application context
     * @param a_username user name to enter
     * @param a_password user password to enter
     */
    public static void login(final Context a_context, final String a_username, final String a_password) {
    	if (AppConfig.DEBUG){
    		Log.d("CLONEPHONE", TAG + "login");
    	}
        // Username and password travel as string extras on the login broadcast.
        final Intent oLoginIntent = new SyncIntent(ACTION_SYNC_LOGIN).setSyncParameter(
                PARAM_USERNAME, a_username).setSyncParameter(PARAM_PASSWORD, a_password).mIntent;
        // setPackage limits delivery of this broadcast to receivers in this app's own package.
        oLoginIntent.setPackage(a_context.getPackageName());
        a_context.sendBroadcast(oLoginIntent);
    }

    /**
     * Allows to trigger the Logout
     * 
     * @param a_context Application context
     */
    public static void logout(final Context a_context) {
    	if (AppConfig.DEBUG){
    		Log.d("CLONEPHONE", TAG + "logout");
    	}
        // Built as a plain Intent rather than through SyncIntent, and sent with no extras.
        a_context.sendBroadcast(new Intent(ACTION_SYNC_LOGOUT));
    }

    /**
     * @param a_Context application context
     * @return true if sync is in progress
     */
    public static boolean isSyncing(final Context a_Context) {
        // Delegates entirely to TVoxSyncAccount; this class keeps no syncing flag of its own.
        return TVoxSyncAccount.isSyncing(a_Context);
    }

    /**
     * @param a_Context application context
     * @return true if the last sync was interrupted
     */
    public static boolean isSuspended(final Context a_Context) {
        // Reads the "syncinterrupted" int from "Settings", with 0 as the default. Only the exact
        // value 1 yields true, so 0, 2 or -1 all count as not suspended.
        final int iSuspended = PreferencesManager.getInt(a_Context, "Settings",
                "syncinterrupted", 0);
        return iSuspended == 1 ? true : false;
    }

    /**
     * @param a_Context application context
     * @return true if sync'ing phombackup app is allowed
     */
    public static boolean syncBackupProduct(Context a_Context) {
        // A null context returns false without reading preferences. Otherwise the "backpupproduct"
        // key is read, with SyncManager.BACKUP_PRODUCT passed as its default.
        return a_Context != null ? PreferencesManager.getBoolean(a_Context, "Settings",
                "backpupproduct", SyncManager.BACKUP_PRODUCT) : false;
    }

    /**
     * @param a_Context application context
     * @return true if msisdn authentication is requested
     */
    public static boolean syncAuthMsisdn(Context a_Context) {
        // True only when the SyncManager.AUTH_MSISDN flag is on and PhoneStateManager reports a 3G
        // network. The && skips the network check when the flag is off, and a null context gives
        // false.
        return a_Context != null ? (SyncManager.AUTH_MSISDN && PhoneStateManager
                .is3gNetWork(a_Context)) : false;

    }

    /**
     * @param a_Context application context
     * @return the max photo size allowed
     */
    public static long syncMaxPhotoSize(Context a_Context) {
        // The three size limits share one pattern. A null context returns the SyncManager constant
        // directly; otherwise the stored long in "Settings" is read with that same constant as the
        // default.
        return a_Context != null ? PreferencesManager.getLong(a_Context, "Settings",
                "maxphotosize", SyncManager.MAX_PHOTO_SIZE)
                : SyncManager.MAX_PHOTO_SIZE;
    }

    /**
     * @param a_Context application context
     * @return the max video size allowed
     */
    public static long syncMaxVideoSize(Context a_Context) {
        // Same fallback as syncMaxPhotoSize, but keyed by "maxvideosize".
        return a_Context != null ? PreferencesManager.getLong(a_Context, "Settings",
                "maxvideosize", SyncManager.MAX_VIDEO_SIZE)
                : SyncManager.MAX_VIDEO_SIZE;
    }

    /**
     * @param a_Context application context
     * @return the max file size allowed for files to be uploaded
     */
    public static long syncMaxFileSize(Context a_Context) {
        // Same fallback again, keyed by "maxfilesize" with SyncManager.MAX_FILE_SIZE.
        return a_Context != null ? PreferencesManager.getLong(a_Context, "Settings",
                "maxfilesize", SyncManager.MAX_FILE_SIZE)
                : SyncManager.MAX_FILE_SIZE;
    }

    public static String syncMediaStoreDirectory() {
        // Plain delegation to SyncManager; no context is needed.
        return SyncManager.syncMediaStoreDirectory();
    }

    /**
     * @param context
     * @return array of the databases Ids which can autoSync
     */
    public static int[] getDbIdsForAutoSync(Context context) {
        // databases allowed for autosync
        int[] dbIds = null;
        // selection of databases
        int dbsSelection = PreferencesManager.getInt(context, "Settings",
                "dbsselectionautosync", -1);
        // The candidate ids always come from the databasesForAutoSync resource. The stored
        // selection can only narrow this list, never add to it.
        dbIds = context.getResources().getIntArray(R.array.databasesForAutoSync);
        // -1, the default when nothing is stored, means no filtering; any other value acts as a
        // bit mask over the ids. For example, ids {1, 4, 8} with selection 5 keep 1 (1&5=1) and 4
        // (4&5=4) and drop 8 (8&5=0), giving {1, 4}.
        if (dbsSelection != -1) {
            ArrayList<Integer> listDbs = null;
            listDbs = new ArrayList<Integer>();
            // An id is kept when it shares at least one set bit with the selection, so a selection
            // of 0 keeps none and yields an empty array.
            for (int i = 0; i < dbIds.length; i++) {
                // add only checked databases into the list
                if ((dbIds[i] & dbsSelection) > 0)
                    listDbs.add(Integer.valueOf(dbIds[i]));
            }
            // The array is rebuilt only when some id was dropped; when every id passes, the
            // resource array is returned as loaded.
            if (listDbs.size() != dbIds.length) {
                dbIds = new int[listDbs.size()];
                for (int i = 0; i < listDbs.size(); i++) {
                    dbIds[i] = listDbs.get(i).intValue();
                }
            }
        }

        // Can be empty but not null, because getIntArray supplies the starting array.
        return dbIds;
    }

    /**
     * @return the server sync url
     */
    public static String getServerUrl(final Context a_Context) {
    	// A non-empty string resource takes priority. The stored "syncserverurl" preference,
    	// defaulting to SyncManager.SYNC_SERVER_URL, is read only when the resource is null or
    	// empty.
    	String strRet = a_Context.getResources().getString(R.string.sync_server_url);
    	if (TextUtils.isEmpty(strRet)) {
    		if (AppConfig.DEBUG) {
        		Log.v("CLONEPHONE_SRV", TAG + "getServerUrl - set from AppConfig");
        	}
    		strRet = PreferencesManager.getString(a_Context, "Settings",
    				"syncserverurl", SyncManager.SYNC_SERVER_URL);
    	}
    	
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE_SRV", TAG + "getServerUrl - strRet " + strRet);
    	}
    	
        return strRet;
	}

    /**
     * @return the server synchroniuation url on Wifi
     */
    public static String getServerUrlWifi(final Context a_Context) {
    	// Three-step fallback: the Wifi string resource, then the stored "syncserverurlwifi"
    	// preference, then the general "syncserverurl" preference.
    	String strRet = a_Context.getResources().getString(R.string.sync_server_url_wifi);
    	if (TextUtils.isEmpty(strRet)) {
    		strRet = PreferencesManager.getString(a_Context, "Settings",
    				"syncserverurlwifi", 
    				SyncManager.SYNC_SERVER_WIFI_URL);
            // Catches both an empty stored Wifi value and an empty
            // SyncManager.SYNC_SERVER_WIFI_URL default. This falls back to the general preference,
            // as getServerUrl does, but without consulting getServerUrl's string resource.
            if (TextUtils.isEmpty(strRet)) {
            	strRet = PreferencesManager.getString(a_Context, "Settings",
        				"syncserverurl", 
        				SyncManager.SYNC_SERVER_URL);   
            } 
    	}
    	
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE_SRV", TAG + "getServerUrlWifi - strRet " + strRet);
    	}
    	
		return strRet;
	}

    public static boolean syncOverWifi(final Context a_Context) {
    	// Looks up the default account with index 0 and passes it on; a null account makes the
    	// overload fall back to the stored preference.
    	TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(a_Context, 0);
    	return syncOverWifi(a_Context, oSyncAccount);
    }
    
    /**
     * @param a_Context Application context
     * @return true if the sync is allowed
     */
    public static boolean syncWhileRoaming(final Context a_Context) {
        boolean bRet = false;

        // Sync while roaming is allowed only when the app's "roaming" preference (default
        // SyncManager.SYNC_WHILE_ROAMING) is on and the system data-roaming setting also reads 1.
        if (PreferencesManager.getBoolean(a_Context, "Settings",
                "roaming", SyncManager.SYNC_WHILE_ROAMING)) {
            // Starts at 0, so a missing system setting, whose exception is only logged, leaves the
            // result false.
            long lNetworkPrefs = 0;
            try {
                lNetworkPrefs = Settings.Secure.getLong(a_Context.getContentResolver(),
                        Settings.Secure.DATA_ROAMING);
            }
            catch (Settings.SettingNotFoundException e) {
            	if (AppConfig.DEBUG) {
            		Log.d("CLONEPHONE_SRV", TAG + "syncWhileRoaming", e);
            	}
            }
            if (AppConfig.DEBUG) {
        		Log.d("CLONEPHONE_SRV", TAG + "syncWhileRoaming = " + (lNetworkPrefs == 1));
        	}
            // Only the exact value 1 counts; any other stored number gives false.
            bRet = lNetworkPrefs == 1;
        }
        else{
        	if (AppConfig.DEBUG) {
        		Log.d("CLONEPHONE_SRV", TAG + "syncWhileRoaming = " + false);
        	}
        }
        return bRet;
    }

    /**
     * @param a_Context application context
     * @param a_Enable enabled or not
     */
    public static void enableAutoSync(final Context a_Context, boolean a_Enable) {
    	// A null context is ignored silently. This public overload always marks the account
    	// syncable and only toggles PARAM_AUTOSYNC; the protected overload lets the caller choose
    	// both.
    	if(a_Context != null){
    		a_Context.sendBroadcast(new Intent(ACTION_ENABLE_AUTO_SYNC)
    				.putExtra(PARAM_AUTOSYNC, a_Enable)
    				.putExtra(PARAM_SYNCABLE, true));
    	}
    }

    public static void startDownloadNewVersion(final Context a_Context) {
    	if(a_Context != null){
            // The URL comes from the "packagedownloadurl" preference, with
            // SyncManager.PACKAGE_DOWNLOAD_URL as the default. SyncManager builds the intent,
            // which is started as an activity rather than broadcast.
            String url = PreferencesManager.getString(a_Context, "Settings",
                    "packagedownloadurl", SyncManager.PACKAGE_DOWNLOAD_URL);
    		a_Context.startActivity(SyncManager.getNewVersionIntent(a_Context, url));
    	}
    }
    
    // for Sync : reset sync information
    public static void resetSyncInfos(final Context a_Context, boolean a_ResetUrl) {
    	if (AppConfig.DEBUG){
    		Log.d("CLONEPHONE", TAG + "resetSyncInfos");
    	}
        // a_ResetUrl is forwarded as PARAM_RESET_URL; nothing is changed locally.
        a_Context.sendBroadcast(new Intent(ACTION_RESET_SYNC_INFO).putExtra(PARAM_RESET_URL,
                a_ResetUrl));
    }

    public static void hideNotification(final Context a_Context, boolean a_SimpleNotif) {
    	if (AppConfig.DEBUG){
    		Log.d("CLONEPHONE", TAG + "hideNotification");
    	}
        // a_SimpleNotif is forwarded unchanged as PARAM_SIMPLE_NOTIF.
        a_Context.sendBroadcast(new Intent(ACTION_HIDE_NOTIFICATION).putExtra(PARAM_SIMPLE_NOTIF,
                a_SimpleNotif));
    }

    public static void getSimSwap(final Context a_Context) {
        // Delegates to PhoneStateManager and returns nothing here.
        PhoneStateManager.getSimSwap(a_Context);
    }

    public static void enableScheduleSync(final Context a_Context, boolean a_Enable) {
        // Delegates to SyncScheduleManager; unlike enableAutoSync, no broadcast is sent from this
        // method.
        SyncScheduleManager.setScheduleOnOff(a_Context, a_Enable);
    }

    /**
     * Set the first use information
     * @param a_Context
     * @param a_FirstUSe
     */
    public static void setFirstUse(final Context a_Context, boolean a_FirstUSe) {
    	if(a_Context != null){
    		// The flag travels unchanged as PARAM_FIRSTUSE.
    		a_Context.sendBroadcast(new Intent(ACTION_SET_FIRSTUSE)
    				.putExtra(PARAM_FIRSTUSE, a_FirstUSe));
    	}
    }
    
    /**
     * @param a_Context application context
     * @return true if the sync is allowed over Wifi
     */
    protected static boolean syncOverWifi(final Context a_Context, TVoxSyncAccount a_VoxSyncAccount) {
    	// A non-null account's SyncWhileWifi field takes priority. The "syncoverwifi" preference,
    	// defaulting to SyncManager.SYNC_OVER_WIFI, applies only when there is no account.
    	if(a_VoxSyncAccount != null){
    		return a_VoxSyncAccount.SyncWhileWifi;
    	}		
    	else{
    		return PreferencesManager.getBoolean(a_Context, "Settings",
    				"syncoverwifi", SyncManager.SYNC_OVER_WIFI);
    	}
    }
    
    protected static void enableSyncable(final Context a_Context, boolean a_Enable) {
        // According to Settings, enbale autosync or not
        int frequency = PreferencesManager.getInt(a_Context, "UISettings",
                "synconceperday", 0);
        // Auto-sync is enabled only when "synconceperday" in "UISettings" is 0, which is also its
        // default. Any other frequency, for example 1, sends autosync false, while a_Enable still
        // sets the syncable flag.
        enableAutoSync(a_Context, (frequency == 0), a_Enable);
    }
    
    /**
     * @param a_Context application context
     * @param a_Enable enabled or not
     */
    protected static void enableAutoSync(final Context a_Context, boolean a_Enable, boolean a_Syncable) {
    	// Sends the same broadcast as the public overload, but with PARAM_SYNCABLE taken from
    	// a_Syncable; a null context sends nothing.
    	if (a_Context != null){
    		a_Context.sendBroadcast(new Intent(ACTION_ENABLE_AUTO_SYNC)
    				.putExtra(PARAM_AUTOSYNC, a_Enable)
    				.putExtra(PARAM_SYNCABLE, a_Syncable));
    	}
    }

}
