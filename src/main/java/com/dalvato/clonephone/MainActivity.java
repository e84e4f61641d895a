package com.dalvato.clonephone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.VersionTools;

import uk.co.ee.clonephone.R;

/**
 * Main activity of the application: displays the databases to clone, the
 * synchronization progress and the synchronization history.
 */
public class MainActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		ManageCalendar.ICalendarUI {

	/**
	 * ID of the settings menu
	 */
	public static final int REQUEST_CODE_SETTINGS = 1;
	/**
	 * ID of the request code where the synchronization has been interrupted
	 */
	public static final int REQUEST_CODE_SYNC_INTERRUPTED = 3;
	/**
	 * ID of the request code where the synchronization has been interrupted
	 * from an action in the notification bar
	 */
	public static final int REQUEST_CODE_CLICK_SYNC_INTERRUPTED = 4;
	public static final int REQUEST_CODE_CLICK_SYNC_INTERRUPTED_ON_NOTIFICATION_CLICK = 31;
	/** ID of the request code where the version is critical */
	public static final int REQUEST_CODE_VERSION_CRITICAL = 5;
	/** ID of the request code asking to confirm roaming */
	public static final int REQUEST_CODE_CONFIRM_ROAMING = 6;
	/** ID of the request code where the network is unavailable */
	public static final int REQUEST_CODE_NETWORK_ALERT = 7;
	public static final int REQUEST_CODE_SYNC_ALERT = 8;
	public static final int REQUEST_CODE_MEDIA_WIFI_SYNC = 21;
	/** ID of the request code asking to confirm an abort */
	public static final int REQUEST_CODE_CONFIRM_ABORT = 9;
	/** ID of the request code where there isn't enough space on the server */
	public static final int REQUEST_CODE_SERVER_FULL = 12;
	/** ID of the request code where the synchronized user has been deactivated */
	public static final int REQUEST_CODE_USER_DEACTIVATED = 13;
	/** ID of the request code where the client's allowed space is full */
	public static final int REQUEST_CODE_CLIENT_FULL = 16;
	/** ID of the request code where the authentication failed */
	public static final int REQUEST_CODE_BAD_AUTHENTICATION = 18;
	public static final int REQUEST_CODE_FORBIDDEN = 17;
	/** ID of the REQUEST_CODE where the battery is low */
	public static final int REQUEST_CODE_LOW_BATTERY = 15;
	/** ID of the request code where the daily number of syncs is reached */
	public static final int REQUEST_CODE_SYNC_DAILY_NB_REACHED = 38;
	/** ID of the version available request code */
	public static final int REQUEST_CODE_VERSION_AVAILABLE = 11;
	public static final int REQUEST_CODE_REMINDER = 14;
	/**
	 * No request code
	 */
	public static final int REQUEST_CODE_NONE = -1;

	public static final int REQUEST_CODE_ALERT_BAD_ACCOUNT = 26;

	private static final int REQUEST_CODE_CALENDAR_SELECTION = 27;

	private static final int REQUEST_CODE_CALENDAR_STATE_REMOVED_DECIDED = 32;

	private static final int REQUEST_CODE_CALENDAR_STATE_REMOVED_DECIDED_FAILED = 33;

	/**
	 * ID of the request code where the quota is reached */
	private static final int REQUEST_OVERQUOTA_REACHED = 25;

	/**
	 * ID of the request code when skip restore popup should be shown
	 */
	private static final int REQUEST_CODE_POPUP_SKIP_RESTORE = 24;
	/**
	 * ID of the request code of the roaming error popup
	 */
	private static final int REQUEST_CODE_ROAMING = 34;

	private static final int REQUEST_CODE_ROAMING_ALERT = 35;

	private static final int REQUEST_CODE_WIFI_UNAVAILABLE = 22;

	private static final int REQUEST_CODE_WIFI_SETTINGS = 23;

	/**
	 * used for requesting user for enabling wifi resume process
	 * */
	private static final int REQUEST_CODE_WIFI_SETTINGS_RESUME_RESTORE = 36;

	private static final int REQUEST_CODE_WIFI_UNAVAILABLE_RESUME_RESTORE = 37;

	/**
	 * Tag for debugging
	 */
	private static final String TAG = "MainActivity - ";
	public static final String INTENT_SHOW_SYNC_RESULT = "showsyncresult";
	public static final String INTENT_SYNC_MAIN_TYPE = "syncMainType";
	/**
	 * Precision of the progress bar: each item is worth {@value #PRECISION}
	 * units of the progress bar
	 */
	private static final int PRECISION = 100;

	/**
	 * There's no synchronization done
	 */
	public static final int SYNC_ACTION_NONE = 0;
	/**
	 * Data are backed up from the device to the server
	 */
	public static final int SYNC_ACTION_BACKUP = 1;
	/**
	 * Data are restored from the server to the device
	 */
	public static final int SYNC_ACTION_RESTORE = 2;
	/**
	 * Data are synchronized between the device and the server
	 */
	public static final int SYNC_ACTION_SYNC = 3;
	/**
	 * The main ui is shown
	 */
	public static final int UI_MODE_MAIN = 0;
	/**
	 * Progress bar is shown
	 */
	public static final int UI_MODE_SYNC_IN_PROGRESS = 1;
	/**
	 * Sync history is shown
	 */
	public static final int UI_MODE_SYNC_HISTORY = 2;
	/**
	 * Set Clone page is shown
	 */
	public static final int UI_MODE_SET_CLONE = 3;
	/**
	 * Intent used when a resumed sync called this activity
	 */
	public static final String INTENT_SYNC_RESUME = "resumesync";
	/**
	 * Intent used to know if data has to be backed up, restored or synchronized
	 */
	public static final String INTENT_SYNC_ACTION = "synaction";
	public static final String PARAM_FROM_MANAGE_DATA = "frommanagedata";

	/** Intent used to start sync action when creating the MainActivity */
	public static final String PARAM_START_SYNC = "startsync";

	/**
	 * Intent used to know which database ID are selected
	 */
	public static final String INTENT_SYNC_DB_IDS = "databasesIds";
	public static final String PARAM_RESUME_RESTORE = "resumerestore";
	public static final String PARAM_SHOW_RESTORE_RESULT = "autorestoredone";
	/**
	 * Intent used to know which mode is used to synchronize each of the
	 * databases in {@value #INTENT_SYNC_DB_IDS}
	 */
	public static final String INTENT_SYNC_SYNC_MODES = "syncModes";
	public static final String INTENT_OVER_QUOTA = "overquota";
	public static final String ACTION_RETRIEVE_OCCUPIED_SPACE = "com.dalvato.clonephoneRETRIEVE_OCCUPIED_SPACE";

	public static final String INTENT_EXCLUDE_PHOTOS = "excludephotos";
	public static final String INTENT_PHOTO_IDS = "photoids";
	public static final String INTENT_EXCLUDE_VIDEOS = "excludevideos";
	public static final String INTENT_VIDEO_IDS = "videoids";

	public static final int REQUEST_MANAGE_DATA = 19;
	public static final int RESULT_MANAGE_DATA = 101;
	public static final String INTENT_WAIT_FOR_3G = "waitfor3g";
	public static final String ACTION_SYNC_COMPLETED = "com.dalvato.clonephone.SYNC_COMPLETED";
	public static final String ACTION_SYNC_NOT_ALLOWED = "com.dalvato.clonephone.SYNC_NOT_ALLOWED";
	public static final String ACTION_FROM_NEW_USER = "com.dalvato.clonephoneFROM_NEW_USER";
	/**
	 * Used to start the sync splash activity
	 */
	public static final String ACTION_START_SPLASH = "com.dalvato.clonephone.START_SPLASH";

	private static final String CURRENT_ITEMS = "currentItems";

	/** Key of the saved instance state telling the activity has already been loaded */
	private static final String ALREADY_LOAD = "alreadyLoad";

	private static final String IS_QUICK_RESTORE = "isquickrestore";

	private static final String IS_RESTORE_ERROR = "isrestoreerror";

	/** Number of items per database */
	private long[] mDbCount;

	private Button mSyncButton;

	/** Progress view of the synchronization */
	private SyncProgressContainerView mUiSyncProgress;

	/** ListView used to display database list */
	private ListView mlistView;

	/** Adapter of the database list */
	private MainDbArrayAdapter mAdapter;

	private View mWaitAnimation;
	/** Current text displayed for the sync progress */
	private String mText;
	/**
	 * Number of items to process for the current database synchronized
	 */
	private int mItemsCount;
	/** Current number of processed items for the current database synchronized */
	private int mCurrentItem;
	/** Database name of the current processed database */
	private String mDbName = "";
	/**
	 * Name of the item currently being synchronized
	 */
	private String mContactName;
	/** Current number of Bytes already sent/received */
	private long mCurrentSize;
	/** Total number of Bytes to send/receive */
	private long mTotalSize;
	/** Current synchronization step given by the synchronization process */
	private String mSyncStep;
	/**
	 * Current synchronization state
	 */
	private int mSyncState;
	/** Current status (Failed or succeed) of the synchronization */
	private int mSyncError;
	private int mBackedUpPercentage;
	/** Id of the database being used by the synchronization */
	private int mCurrentSyncDbId;
	/** true is synchronization is finished */
	private boolean mSyncFinished;
	private boolean mExcludePhotos;
	private boolean mExcludeVideos;

	private int[] mSyncModes;

	private int[] mDbIds;
	private String[] mPhotoIds;
	private String[] mVideoIds;

	private CheckBox mAutoSyncCheckBox;
	private RelativeLayout mAutoSyncCheckBoxLayout;
	private View _iconFAQ;
	private View _iconSettings;
	private TextView mLastSyncDateText;
	/**
	 * Set to true when the sync is authenticating, back to false when it is connecting or restarting
	 */
	private boolean mSyncHasBegun;
	/** Used to send the current synchronization state, step and progress data */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message a_Msg) {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "handleMessage");

			// Every field is optional: only the keys present in the message update state, and the
			// rest keep their last value.
			if (a_Msg.getData().containsKey("DatabaseId")) {
				int dbId = a_Msg.getData().getInt("DatabaseId");
				mCurrentSyncDbId = dbId;
				switch (dbId) {
				case 2:
					mDbName = getString(R.string.sync_contact_db);
					break;
				case 4:
					mDbName = getString(R.string.sync_file_db);
					break;
				case 2048:
					mDbName = getString(R.string.sync_event_db);

					break;
				case 64:
					mDbName = getString(R.string.sync_sms_db);

					break;
				case 4096:
					mDbName = getString(R.string.sync_photo_db);
					break;
				case 8192:
					mDbName = getString(R.string.sync_video_db);
					break;
				case 8388608:
					mDbName = getString(R.string.sync_music_db);
					break;
				default:
					mDbName = "";
				}
			}

			if (a_Msg.getData().containsKey("SyncState")) {
				mSyncState = a_Msg.getData().getInt("SyncState");
			}

			if (a_Msg.getData().containsKey("SyncStep")) {
				mSyncStep = a_Msg.getData().getString("SyncStep");
				// A step of checking differences, initializing or connecting that arrives after a
				// run has already finished means the sync is starting again. All per-run state is
				// reset, so the new run does not inherit the finished flag, the suspend request or
				// the item counters of the previous one.
				if (mSyncFinished
						&& (mSyncStep.equalsIgnoreCase(getString(R.string.sync_checking_differences))
								|| mSyncStep.equalsIgnoreCase(getString(R.string.sync_intializing)) || mSyncStep.equalsIgnoreCase(getString(R.string.sync_connecting)))) {
					// If the sync is restarting
					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE", TAG + "handleMessage resuming sync");
					mUiSyncProgress.mProgressView.setVisibility(View.VISIBLE);
					mSyncFinished = false;
					mSyncHasBegun = false;
					mSyncStopped = false;
					mContactName = null;
					mItemsCount = 0;
					mCurrentItem = 0;
					// A popup left open from the finished run is closed before the new run shows
					// progress; -1 means no popup is displayed.
					if (mPopupId != -1) {
						if (AppConfig.DEBUG)
							Log.d("CLONEPHONE", TAG + "handleMessage remove popup");
						finishActivity(mPopupId);
						mPopupId = -1;
					}

				}
				// The suspend request is checked first, so while the user has asked to suspend,
				// the suspending text replaces whatever step the sync reports.
				if (mSyncStopped) {// If ask to suspend sync by user
					mText = getString(R.string.sync_sync_suspending);
				} else if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_connecting))) {
					mText = mSyncStep;
					// Connecting and authenticating are the two steps that move mSyncHasBegun, so
					// a restart through connecting clears it again.
					mSyncHasBegun = false;
				} else if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_authenticating))) {
					mText = mSyncStep;
					mSyncHasBegun = true;
				} else if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_checking_differences))) {
					mText = mSyncStep;
				} else if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_receive_item)) || mSyncStep.equalsIgnoreCase(getString(R.string.sync_send_item))
						|| mSyncStep.equalsIgnoreCase(getString(R.string.sync_sync_item))) {
					// For the receive, send and sync item steps, the step string itself is used as
					// the format pattern and the current database name is filled into it. Unknown
					// database ids leave the name empty.
					mText = String.format(mSyncStep, mDbName);
				} else {
					// Any other step clears the text instead of showing a step that has no
					// matching label.
					mText = "";
				}
			}

			if (a_Msg.getData().containsKey("ItemsCount")) {
				// A new item count starts a new database, so the position and the item name are
				// reset with it.
				mCurrentItem = 0;
				mItemsCount = a_Msg.getData().getInt("ItemsCount");
				// With a count of 0 the bar maximum is left as it was, because a zero maximum
				// would not describe the new database. For example, 37 items give a maximum of
				// 3700 units.
				if (mItemsCount != 0) {
					mUiSyncProgress.mSyncProgressBar.setMax(mItemsCount * PRECISION);
				}
				mContactName = "";
			}

			if (a_Msg.getData().containsKey("ItemCurrent")) {
				int previousItem = mCurrentItem;
				// The position arrives as a long and is cast to int. It is then capped at the item
				// count, so a stray value never pushes the bar past its maximum.
				mCurrentItem = (int) a_Msg.getData().getLong("ItemCurrent");
				// The current item never goes beyond the number of items
				if (mCurrentItem > mItemsCount) {
					mCurrentItem = mItemsCount;
				}
				if (mCurrentItem != previousItem) {
				}
			}

			if (a_Msg.getData().containsKey("ItemName")) {
				String name = a_Msg.getData().getString("ItemName");
				// A null name is ignored and the previous name stays displayed.
				if (name != null) {
					mContactName = name;
				}
			}

			if (a_Msg.getData().containsKey("SizeCurrent")) {
				mCurrentSize = a_Msg.getData().getLong("SizeCurrent");
			}

			if (a_Msg.getData().containsKey("SizeTotal")) {
				mTotalSize = a_Msg.getData().getLong("SizeTotal");
			}

			if (a_Msg.getData().containsKey("SyncError")) {
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "handleMessage sync finished");
				// The presence of the error key alone marks the sync as finished, whatever its
				// value.
				mSyncFinished = true;
				mSyncError = a_Msg.getData().getInt("SyncError");
			}

			// The UI is refreshed after every message, even one that carries none of the known
			// keys.
			updateResultsInUi();
		}
	};

	/** Displays the resume popup if the last sync was interrupted and was not a restore */
	private final Runnable mDisplayPopups = new Runnable() {
		@Override
		public void run() {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "mDisplayPopups.run()");
			// When no last action has been stored it counts as a backup, so an interrupted sync
			// with no stored action still offers the resume popup.
			int lastSyncAction = PreferencesManager.getInt(MainActivity.this, "Settings", "synclastaction", SYNC_ACTION_BACKUP);
			// An interrupted restore never shows this resume popup.
			if (mSyncInterrupted && lastSyncAction != SYNC_ACTION_RESTORE) {
				displayResumePopup(REQUEST_CODE_SYNC_INTERRUPTED);
			}
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "end of mDisplayPopups.run()");
		}
	};

	/** Contains the reference for all the different panels in the main layout */
	private ViewGroup panel_progress_layout, panel_progress_done_layout, panel_storagebar_layout, panel_clone_or_history_tips_layout,
			panel_storage_limit_warning_layout, panel_warning_layout,
			panel_auto_clone_layout, panel_last_clone_history_layout,
			panel_plan_details_layout,
			panel_footer;

	/** Character used to separate databases in a list of synchronized dbs */
	private static final String SEPERATOR_COMMA = ", ";

	/** Character used to separate databases in a list of synchronized dbs */
	private static final String SEPERATOR_AND = " and ";

	/** Current UI mode (UI_MODE_*) */
	private int mCurrentMode = UI_MODE_MAIN;
	/** Current sync action (SYNC_ACTION_*) */
	private int mSyncAction;
	/** Used to know whether the user asked to suspend the synchronization */
	private boolean mSyncStopped;
	private String mSyncMainType;
	/** Whether this sync has been resumed after an interruption */
	private boolean mResumeSync;
	private boolean mAutoSyncActivated;
	private boolean mWaitFor3g;
	private boolean mAcceptRoaming;
	private int mNotificationAction;
	private SyncProvider.TVoxSyncHistory mHistory;

	/** Used to know whether a synchronization has been interrupted */
	private boolean mSyncInterrupted = false;

	private boolean mSyncingMultimedia = false;

	public static final String PARAM_DONT_SHOW_POPUP = "dontshowpopup";
	/** ID of the Popup Window currently displayed */

	private int mPopupId = -1;
	private boolean mBadAccountStarted;

	private LayoutInflater mInflater;

	private boolean mSyncReceiverRegistered;

	private BroadcastReceiver mBroadcastReceiver;

	/** Array of the database icons ids composed of R.drawable.xxx values */
	public static final int[] mDbIconsIds = new int[] { R.drawable.bullet_contacts, R.drawable.bullet_events, R.drawable.bullet_photos, R.drawable.bullet_videos,
			R.drawable.bullet_music };

	private ColorImageView colorImageView;

	private ServicePingConnection _servicePingConnection;

	private boolean _bIsServiceConnectionEnabled = false;
	
	private boolean canStartSync = false;
	private ManageCalendar manageCalendar;

	private Context mContext;

	MainFlowController mMainFlowController;

	StorageController mStorageController;

	RestoreController mRestoreController;

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle icicle) {
				// The theme is set before super.onCreate so that it applies to the window and the
				// views created afterwards.
				if (VersionTools.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
					setTheme(R.style.CustomActivityTheme);
				}
		
			super.onCreate(icicle);	
         
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "onCreate");
				mContext = getApplicationContext();
				_servicePingConnection = new ServicePingConnection();
		
				mStorageController = new StorageController();
				mRestoreController = new RestoreController();
				mMainFlowController = new MainFlowController(this, icicle, mStorageController, this);
		
				// if true then the activity has already been launch & we are re-instantiating it. i.e. screen rotation
				final boolean IS_RELOADING;
		
				// The activity counts as reloading only when the saved state holds ALREADY_LOAD
				// set to true; a first launch has no saved state.
				if ((icicle != null) && (icicle.getBoolean(ALREADY_LOAD))) {
					IS_RELOADING = true;
				} else {
					IS_RELOADING = false;
				}
		
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "onCreate: mCurrentItem=" + mCurrentItem);
				// If there was an interuption
				mSyncInterrupted = SyncCoreServices.isSuspended(this);
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "onCreate: mSyncInterrupted=" + mSyncInterrupted);
		
				// requestWindowFeature must run before setContentView, otherwise Android rejects
				// the request.
				if (VersionTools.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
					requestWindowFeature(Window.FEATURE_NO_TITLE);
				} else {
					requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
				}
				setContentView(R.layout.main_sync_activity);

		        // Opening this screen ends the first use, whatever the outcome of the rest of
		        // onCreate.
		        SyncCoreServices.setFirstUse(this, false);				
				mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				getAllUiPanels();
				getAllActionButtons();
				getOtherUiComponets();
		
				mCurrentMode = UI_MODE_MAIN;
		
				// Getting the current values
				final int[] a_dbIds = getResources().getIntArray(R.array.databasesToBackup);
				final String[] a_dbNames = new String[a_dbIds.length];
				mDbCount = new long[a_dbIds.length];
		
				for (int i = 0; i < a_dbIds.length; ++i) {
					final int id = a_dbIds[i];
					a_dbNames[i] = getUserReadableDataBaseName(id);
					// Every count starts at -1. The same array is handed to the adapter below.
					mDbCount[i] = -1;
				}			
				manageCalendar = new ManageCalendar(this, this, this);
				mlistView = (ListView) findViewById(R.id.database_selection_list);				
				// get the UI List Item
				mAdapter = new MainDbArrayAdapter(this, R.layout.main_db_list_item, R.id.database_name, a_dbNames, mDbIconsIds, mDbCount);
				mlistView.setAdapter(mAdapter);
				// set the correct size of the UI list view based on the number of elements
				setListViewHeightBasedOnChildren(mlistView);
		
				// While no sync is running, a new user is sent to restore, and the history is
				// shown only when the intent asks for the restore result. Any other launch reads
				// its sync parameters from the intent.
				if (!SyncCoreServices.isSyncing(mContext)) {
					if (getIntent() != null && !TextUtils.isEmpty(getIntent().getAction()) && getIntent().getAction().equals(ACTION_FROM_NEW_USER)) {
						setSyncAction(SYNC_ACTION_RESTORE);
						Bundle extras = getIntent().getExtras();
						if (extras != null && extras.containsKey(PARAM_SHOW_RESTORE_RESULT)) {
							mStorageController.fetchStorageDataRemotely();
							mCurrentMode = UI_MODE_SYNC_HISTORY;
						}
					} else {
						getSyncParams(getIntent());
					}
				} else {
		        	// While a sync is running, a new user is also set to restore, and the progress
		        	// view is shown only when the intent asks to start the sync.
		        	if (getIntent() != null && !TextUtils.isEmpty(getIntent().getAction()) && getIntent().getAction().equals(ACTION_FROM_NEW_USER)) {
		        		setSyncAction(SYNC_ACTION_RESTORE);
					    Bundle extras = getIntent().getExtras();
					    if (extras != null && extras.containsKey(PARAM_START_SYNC)) {
					    	mCurrentMode = UI_MODE_SYNC_IN_PROGRESS ;
						}
		        	}
				}
				// This runs before the restore stage check below, so a restore stage of 1 or 6
				// overrides whatever mode is chosen here.
				getMode(); // get the current mode
		

				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "onCreate: apres la recup des boutons");
		
				updateLastSyncHistory();	// get the last user sync history
				updateLastOperations();		// to show last sync to user
		
				int restoreStage = PreferenceManagerUi.getRestoreDonePreference(this);
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "onCreate: restoreStage : " + restoreStage);
				// Restore stages 1 and 6 force the restore action and the history view, regardless
				// of the intent.
				if (restoreStage == 1 || restoreStage == 6) {
					setSyncAction(SYNC_ACTION_RESTORE);
					mCurrentMode = UI_MODE_SYNC_HISTORY;
				}
		
				if (getIntent() != null) {
					// The reloading flag is passed on so that a rotation does not handle the
					// launch intent as a new request.
					handleAction(getIntent(), IS_RELOADING);
				}
		
				
				// In the main and set clone modes, the sync button and the manage data link start
				// disabled.
				if (mCurrentMode == UI_MODE_MAIN || mCurrentMode == UI_MODE_SET_CLONE) // if main mode or set clone mode

				{
					setSyncButtonEnable(false);
					setManageDataLinkEnable(false);
				}
		
				setStorageTypeVisibility(false);
		
				// The roaming error popup is held back while the history of restore stage 1 or 6
				// is shown.
				if (restoreStage != 1 && restoreStage != 6) {
					launchRoamingErrorPopup();
				}
		
				// A failure while loading the fonts is only logged, so the activity still opens
				// with its default fonts.
				try {
					initFonts();
				} catch (Exception e) {
					Log.e("CLONEPHONE", TAG + " onCreate ", e);
				}
	}
	
	/**
	 * Shows the roaming error popup once if a roaming error has been recorded
	 */
	private void launchRoamingErrorPopup() {
        final boolean isRoamingError = PreferencesManager.getBoolean(mContext, "Settings",
        		"prefs_roaming_error", false);

        // The flag is cleared right after the popup is launched, so a recorded roaming error is
        // shown only once.
        if (isRoamingError) {
        	
            PopupActivity.launchPopupNoTitle(this, R.string.error_roaming_network, R.string.button_ok, 0, REQUEST_CODE_ROAMING);

            PreferencesManager.setBoolean(mContext, "Settings", "prefs_roaming_error", false);
        }

    }


	/**
	 * Sets the type of the synchronization
	 * @param a_SyncAction
	 *            SYNC_ACTION_NONE, SYNC_ACTION_BACKUP, SYNC_ACTION_RESTORE or
	 *            SYNC_ACTION_SYNC
	 */
	private void setSyncAction(int a_SyncAction) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "setSyncAction - " + a_SyncAction);
		// Only the field is set; the UI is not refreshed here.
		mSyncAction = a_SyncAction;
	}

}
