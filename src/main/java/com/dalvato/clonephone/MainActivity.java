/*
 * Drives the main screen of a phone backup and restore app: it picks the databases to back up or
 * restore, has the storage controller delete unselected data on the server, starts the sync
 * service, and shows progress and outcome in panels switched by a UI mode. Progress arrives two
 * ways: mHandler, registered once the service binding connects, receives Bundles of step, item and
 * size values, and a broadcast receiver hears started, state, cannot-start and terminated events.
 * A backup runs onClickStartSync, an optional calendar check, deleteRequest,
 * StorageController.deleteRequest, onDeleteRequestCompleted, then startSync, which sends media and
 * other databases as separate requests. Restores go through RestoreController and store their
 * progress as a stage number in preferences, which many methods read back. Shared state ties the
 * paths together: mDbIds and mSyncModes are parallel arrays, mPopupId keeps one popup open at a
 * time, and popup answers return through onActivityResult by request code.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.app.BAppConfig;
import com.dalvato.app.ClonePhone;
import com.dalvato.app.service.BackupService;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.phonebackup.tools.ErrorDisplayTool;
import com.dalvato.service.DeviceService;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncCalendarObserver;
import com.dalvato.service.sync.SyncContactObserver;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.SyncIntent;
import com.dalvato.service.sync.SyncMediaObserver;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.pim.event.CalendarTools;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.sync.client.provider.TStorage;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.VersionTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
	/**
	 * Request code of the resume popup when checkAndDisplayResume is called with true;
	 * onActivityResult handles it like the other interrupted-sync codes, except that declining it
	 * does not go on to a new backup.
	 */
	public static final int REQUEST_CODE_CLICK_SYNC_INTERRUPTED_ON_NOTIFICATION_CLICK = 31;
	/** ID of the request code where the version is critical */
	public static final int REQUEST_CODE_VERSION_CRITICAL = 5;
	/** ID of the request code asking to confirm roaming */
	public static final int REQUEST_CODE_CONFIRM_ROAMING = 6;
	/** ID of the request code where the network is unavailable */
	public static final int REQUEST_CODE_NETWORK_ALERT = 7;
	/**
	 * Request code of most sync error popups in updateResultsInUi; an answer of 10 under this code
	 * finishes the activity.
	 */
	public static final int REQUEST_CODE_SYNC_ALERT = 8;
	/**
	 * Request code of the Wi-Fi screen that deleteRequest opens when media is selected and the
	 * phone is not on Wi-Fi; RESULT_OK continues with the server delete.
	 */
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
	/**
	 * Popup id used by updateResultsInUi for errors 8206 and 8208, which show the account-blocked
	 * text.
	 */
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

	/**
	 * Request code of CalendarSelection, started for errors 8236 and 8240 and for calendar state
	 * 6; RESULT_OK starts again the restore or backup that was stopped.
	 */
	private static final int REQUEST_CODE_CALENDAR_SELECTION = 27;

	/**
	 * Request code of the calendar-removed yes/no popup; onActivityResult has no case for it, so
	 * the answer is passed on to mMainFlowController.
	 */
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

	/**
	 * Popup id of error 8216; like the other network alerts, an answer of 10 finishes the
	 * activity.
	 */
	private static final int REQUEST_CODE_ROAMING_ALERT = 35;

	/**
	 * Popup asking to turn Wi-Fi on before a full restore; RESULT_OK opens the system Wi-Fi
	 * settings under REQUEST_CODE_WIFI_SETTINGS.
	 */
	private static final int REQUEST_CODE_WIFI_UNAVAILABLE = 22;

	/**
	 * Whatever result the settings screen returns, the full restore starts only if Wi-Fi is active
	 * when it closes.
	 */
	private static final int REQUEST_CODE_WIFI_SETTINGS = 23;

	/**
	 * used for requesting user for enabling wifi resume process
	 * */
	private static final int REQUEST_CODE_WIFI_SETTINGS_RESUME_RESTORE = 36;

	/**
	 * Same Wi-Fi popup as REQUEST_CODE_WIFI_UNAVAILABLE but for resuming a restore; it leads to
	 * REQUEST_CODE_WIFI_SETTINGS_RESUME_RESTORE and then to startLastRestore.
	 */
	private static final int REQUEST_CODE_WIFI_UNAVAILABLE_RESUME_RESTORE = 37;

	/**
	 * Tag for debugging
	 */
	private static final String TAG = "MainActivity - ";
	public static final String INTENT_SHOW_SYNC_RESULT = "showsyncresult";
	/**
	 * Extra read by getSyncParams into mSyncMainType, which launchSync sends as the sync main type
	 * and initializeDbIds uses to pick the resource arrays.
	 */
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
	/**
	 * With startsync, handleAction suppresses the interrupted-sync popup, offers a resume first,
	 * and only if none is offered rereads the sync parameters from the intent.
	 */
	public static final String PARAM_FROM_MANAGE_DATA = "frommanagedata";

	/** Intent used to start sync action when creating the MainActivity */
	public static final String PARAM_START_SYNC = "startsync";

	/**
	 * Intent used to know which database ID are selected
	 */
	public static final String INTENT_SYNC_DB_IDS = "databasesIds";
	/**
	 * With startsync during a restore, handleAction resumes the interrupted restore through
	 * RestoreController.onRestoreResume instead of starting a new one.
	 */
	public static final String PARAM_RESUME_RESTORE = "resumerestore";
	/**
	 * With ACTION_FROM_NEW_USER and no sync running, onCreate opens in history mode and fetches
	 * the remote storage figures.
	 */
	public static final String PARAM_SHOW_RESTORE_RESULT = "autorestoredone";
	/**
	 * Intent used to know which mode is used to synchronize each of the
	 * databases in {@value #INTENT_SYNC_DB_IDS}
	 */
	public static final String INTENT_SYNC_SYNC_MODES = "syncModes";
	/**
	 * Boolean extra read by handleAction with a default of true; only an explicit false blocks
	 * startsync and shows the over-quota popup.
	 */
	public static final String INTENT_OVER_QUOTA = "overquota";
	/**
	 * Action that makes handleAction hide the footer and request storage figures, returning before
	 * any extra is read.
	 */
	public static final String ACTION_RETRIEVE_OCCUPIED_SPACE = "com.dalvato.clonephoneRETRIEVE_OCCUPIED_SPACE";

	/**
	 * These extras are read by getSyncParams; the id lists only when MULTIMEDIA_MULTISELECTION is
	 * set. launchSync forwards each id list together with its exclude flag.
	 */
	public static final String INTENT_EXCLUDE_PHOTOS = "excludephotos";
	public static final String INTENT_PHOTO_IDS = "photoids";
	public static final String INTENT_EXCLUDE_VIDEOS = "excludevideos";
	public static final String INTENT_VIDEO_IDS = "videoids";

	/**
	 * Request code of the database selection screen opened by manageDB; RESULT_OK with data
	 * replaces the sync parameters and checks local storage.
	 */
	public static final int REQUEST_MANAGE_DATA = 19;
	/**
	 * Result code passed to the over-quota popup for its manage-data button; onActivityResult
	 * answers it under REQUEST_OVERQUOTA_REACHED with manageDB.
	 */
	public static final int RESULT_MANAGE_DATA = 101;
	public static final String INTENT_WAIT_FOR_3G = "waitfor3g";
	public static final String ACTION_SYNC_COMPLETED = "com.dalvato.clonephone.SYNC_COMPLETED";
	/**
	 * Activity action started on sync error 8223, after which this activity finishes with result
	 * 10.
	 */
	public static final String ACTION_SYNC_NOT_ALLOWED = "com.dalvato.clonephone.SYNC_NOT_ALLOWED";
	/**
	 * Launch action that makes onCreate prepare a restore instead of reading sync parameters from
	 * the intent.
	 */
	public static final String ACTION_FROM_NEW_USER = "com.dalvato.clonephoneFROM_NEW_USER";
	/**
	 * Used to start the sync splash activity
	 */
	public static final String ACTION_START_SPLASH = "com.dalvato.clonephone.START_SPLASH";

	private static final String CURRENT_ITEMS = "currentItems";

	/** Key of the saved instance state telling the activity has already been loaded */
	private static final String ALREADY_LOAD = "alreadyLoad";

	/**
	 * Saved-state keys for the two RestoreController flags, written in onSaveInstanceState and
	 * read back in onRestoreInstanceState.
	 */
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

	/**
	 * Busy indicator shown by freezeUI(true) during storage and delete requests and hidden by
	 * their completions and by onDestroy.
	 */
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
	/**
	 * Last percentage computed by getContactProgress; it is kept when mItemsCount is 0, so the
	 * previous value is returned then.
	 */
	private int mBackedUpPercentage;
	/** Id of the database being used by the synchronization */
	private int mCurrentSyncDbId;
	/** true is synchronization is finished */
	private boolean mSyncFinished;
	/**
	 * When true with mPhotoIds set, the ids are sent as exclusions, and getSyncParams then does
	 * not count them as media being synced.
	 */
	private boolean mExcludePhotos;
	private boolean mExcludeVideos;

	/** Database sync mode. */
	private int[] mSyncModes;

	/**
	 * Selected database ids for the next sync, parallel to mSyncModes: index i of one goes with
	 * index i of the other. Null or empty means no selection yet, and several paths then call
	 * initializeDbIds to refill it from preferences.
	 */
	private int[] mDbIds;
	/**
	 * List of photo identifiers.
	 */
	private String[] mPhotoIds;
	/**
	 * List of video identifiers.
	 */
	private String[] mVideoIds;

	/**
	 * Its checked state is the automatic backup switch; each change while the listener is attached
	 * calls setMode through onCheckedChanged.
	 */
	private CheckBox mAutoSyncCheckBox;
	private RelativeLayout mAutoSyncCheckBoxLayout;
	private View _iconFAQ;
	private View _iconSettings;
	/** UI Text Field variables */
	private TextView mLastSyncDateText;
	/**
	 * Set to true when the sync is authenticating, back to false when it is connecting or restarting
	 */
	private boolean mSyncHasBegun;
	/** The syncs started by launchSyncTwice not yet ended or refused; the end shows after the last one */
	private int mSyncsLeft;
	/** Used to send the current synchronization state, step and progress data */
	private Handler mHandler = new Handler() {
		// Created with the default constructor, so it runs on the thread that builds the activity;
		// ServicePingConnection registers it with ClonePhone.mSyncObserver once the service
		// connects. Each message updates the shared progress fields and ends in updateResultsInUi,
		// which shows progress or, once mSyncFinished is set, the outcome.
		@Override
		public void handleMessage(Message a_Msg) {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "handleMessage");

			// Every key is optional and a message may carry any subset; the blocks run in this
			// fixed order, so a message holding both ItemsCount and ItemCurrent first zeroes the
			// counter and then sets it. DatabaseId sets mCurrentSyncDbId, which getProgressDetails
			// switches on, and the display name; an unknown id leaves an empty name.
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
				// A connecting, initializing or checking-differences step after the sync was
				// marked finished means the service started over, so the progress state is reset
				// and any outcome popup still open is closed before the new run is shown.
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
					if (mPopupId != -1) {
						if (AppConfig.DEBUG)
							Log.d("CLONEPHONE", TAG + "handleMessage remove popup");
						// finishActivity closes the popup that was started under that request
						// code.
						finishActivity(mPopupId);
						mPopupId = -1;
					}

				}
				// A pending user stop wins over whatever step arrives, so the label keeps showing
				// the suspending text until the sync ends.
				if (mSyncStopped) {// If ask to suspend sync by user
					mText = getString(R.string.sync_sync_suspending);
				} else if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_connecting))) {
					mText = mSyncStep;
					// mSyncHasBegun separates failures before authentication from later ones; the
					// fallback error branch of updateResultsInUi records an interrupted sync only
					// when it is true.
					mSyncHasBegun = false;
				} else if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_authenticating))) {
					mText = mSyncStep;
					mSyncHasBegun = true;
				} else if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_checking_differences))) {
					mText = mSyncStep;
				} else if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_receive_item)) || mSyncStep.equalsIgnoreCase(getString(R.string.sync_send_item))
						|| mSyncStep.equalsIgnoreCase(getString(R.string.sync_sync_item))) {
					// The item steps are format strings taking the database name, filled with
					// mDbName as set from DatabaseId in this or an earlier message.
					mText = String.format(mSyncStep, mDbName);
				} else {
					// Any other step clears the label.
					mText = "";
				}
			}

			if (a_Msg.getData().containsKey("ItemsCount")) {
				mCurrentItem = 0;
				mItemsCount = a_Msg.getData().getInt("ItemsCount");
				if (mItemsCount != 0) {
					// The bar gets PRECISION units per item so updateResultsInUi can add a
					// fraction of the current item from the byte counts; e.g. 12 items give a
					// maximum of 1200. With 0 items the previous maximum is left.
					mUiSyncProgress.mSyncProgressBar.setMax(mItemsCount * PRECISION);
				}
				// An empty name rather than null, so getProgressDetails shows nothing until an
				// ItemName arrives.
				mContactName = "";
			}

			if (a_Msg.getData().containsKey("ItemCurrent")) {
				int previousItem = mCurrentItem;
				// The long is narrowed to int, then clamped to the item count, e.g. 13 of 12 shows
				// as 12.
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
				// A null name keeps the previous name on screen.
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
				// value, once no other part of it is left to run.
				mSyncFinished = mSyncsLeft <= 0;
				mSyncError = a_Msg.getData().getInt("SyncError");
			}

			// Runs for every message, even one with no known key, so the screen is redrawn each
			// time.
			updateResultsInUi();
		}
	};

	/** Displays the resume popup if the last sync was interrupted and was not a restore */
	private final Runnable mDisplayPopups = new Runnable() {
		@Override
		public void run() {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "mDisplayPopups.run()");
			// synclastaction is written by setLastSyncAction when a sync starts; a missing value
			// counts as a backup.
			int lastSyncAction = PreferencesManager.getInt(MainActivity.this, "Settings", "synclastaction", SYNC_ACTION_BACKUP);
			// An interrupted restore is never offered by this popup; only other interrupted
			// actions are.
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
	// The current type of synchronization. It could be backup, restore or sync
	private String mSyncMainType;
	/** Whether this sync has been resumed after an interruption */
	private boolean mResumeSync;
	// whether automatic sync is activated
	private boolean mAutoSyncActivated;
	private boolean mWaitFor3g;
	/**
	 * Set by a yes to the roaming popup and not cleared in this class, so it stays true for the
	 * rest of this activity instance and every later launchSync sends it.
	 */
	private boolean mAcceptRoaming;
	private int mNotificationAction;
	/** HISTORY vars. */
	private SyncProvider.TVoxSyncHistory mHistory;

	/** Used to know whether a synchronization has been interrupted */
	private boolean mSyncInterrupted = false;

	private boolean mSyncingMultimedia = false;

	/**
	 * handleAction posts the interrupted-sync popup only when this extra is false, and reads it
	 * only when startsync is absent.
	 */
	public static final String PARAM_DONT_SHOW_POPUP = "dontshowpopup";
	/** ID of the Popup Window currently displayed */

	private int mPopupId = -1;
	private boolean mBadAccountStarted;

	private LayoutInflater mInflater;

	/**
	 * Guards both registerSyncReceiver and unregisterSyncReceiver, so a second service connection
	 * does not register the receiver twice and a second disconnect does not unregister it twice.
	 */
	private boolean mSyncReceiverRegistered;

	private BroadcastReceiver mBroadcastReceiver;

	/** Array of the database icons ids composed of R.drawable.xxx values */
	public static final int[] mDbIconsIds = new int[] { R.drawable.bullet_contacts, R.drawable.bullet_events, R.drawable.bullet_photos, R.drawable.bullet_videos,
			R.drawable.bullet_music };

	/**
	 * Storage bar; updateLastSyncHistoryDbList gives it the total available space and one size and
	 * one color per database.
	 */
	private ColorImageView colorImageView;

	/**
	 * Binding to BackupService, started when the flow controller reports the service started; its
	 * connection registers the progress handler and the broadcast receiver.
	 */
	private ServicePingConnection _servicePingConnection;

	/**
	 * True only after bindService succeeded, so the connection is unbound only when it was bound.
	 */
	private boolean _bIsServiceConnectionEnabled = false;
	
	/**
	 * False while a delete request runs and true once it ends; onStorageDataFetchedLocally sets it
	 * to the fetch outcome, and setSyncButtonVisibility enables the footer from it in main mode.
	 */
	private boolean canStartSync = false;
	/**
	 * Runs the calendar analysis before a backup that includes events and reports back through
	 * manageCalendarState.
	 */
	private ManageCalendar manageCalendar;

	// the current context
	private Context mContext;

	/** Manager to handller clone phone action ui things */
	MainFlowController mMainFlowController;

	/** Manager to handller storage availability ui info */
	StorageController mStorageController;

	/** Manager to handller Restore action ui things */
	RestoreController mRestoreController;

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle icicle) {
				// The theme is set before super.onCreate so the window created for the activity
				// uses it.
				if (VersionTools.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
					setTheme(R.style.CustomActivityTheme);
				}
		
			super.onCreate(icicle);	
         
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "onCreate");
				mContext = getApplicationContext();
				_servicePingConnection = new ServicePingConnection();
		
				// The storage controller must exist before the flow controller, which receives it
				// as its storage callback and calls back into it for storage, delete and service
				// events.
				mStorageController = new StorageController();
				mRestoreController = new RestoreController();
				mMainFlowController = new MainFlowController(this, icicle, mStorageController, this);
		
				// if true then the activity has already been launch & we are re-instantiating it. i.e. screen rotation
				final boolean IS_RELOADING;
		
				// ALREADY_LOAD is written only by onSaveInstanceState, so it is present only when
				// the activity is being recreated, e.g. after a rotation.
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
		
				// requestWindowFeature must run before setContentView; older releases drop the
				// title, newer ones overlay the action bar.
				if (VersionTools.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
					requestWindowFeature(Window.FEATURE_NO_TITLE);
				} else {
					requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
				}
				setContentView(R.layout.main_sync_activity);

		        SyncCoreServices.setFirstUse(this, false);				
				mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// Panels are found first because the button and component lookups below search
				// inside them.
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
					mDbCount[i] = -1;
				}			
				manageCalendar = new ManageCalendar(this, this, this);
				mlistView = (ListView) findViewById(R.id.database_selection_list);				
				// get the UI List Item
				mAdapter = new MainDbArrayAdapter(this, R.layout.main_db_list_item, R.id.database_name, a_dbNames, mDbIconsIds, mDbCount);
				mlistView.setAdapter(mAdapter);
				// set the correct size of the UI list view based on the number of elements
				setListViewHeightBasedOnChildren(mlistView);
		
				// With no sync running, a new-user launch prepares a restore and, with
				// PARAM_SHOW_RESTORE_RESULT, opens on history; any other launch reads its
				// databases and modes from the intent. With a sync running, only a new-user launch
				// carrying startsync changes the mode, to progress.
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
		        	if (getIntent() != null && !TextUtils.isEmpty(getIntent().getAction()) && getIntent().getAction().equals(ACTION_FROM_NEW_USER)) {
		        		setSyncAction(SYNC_ACTION_RESTORE);
					    Bundle extras = getIntent().getExtras();
					    if (extras != null && extras.containsKey(PARAM_START_SYNC)) {
					    	mCurrentMode = UI_MODE_SYNC_IN_PROGRESS ;
						}
		        	}
				}
				// Loads mAutoSyncActivated, which the panel updates below depend on.
				getMode(); // get the current mode
		

				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "onCreate: apres la recup des boutons");
		
				updateLastSyncHistory();	// get the last user sync history
				updateLastOperations();		// to show last sync to user
		
				int restoreStage = PreferenceManagerUi.getRestoreDonePreference(this);
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "onCreate: restoreStage : " + restoreStage);
				// Stages 1 and 6 are written by onRestoreCompleted and onRestoreFullStart; in them
				// the screen opens on the restore result in history mode, and the roaming popup
				// further down is skipped.
				if (restoreStage == 1 || restoreStage == 6) {
					setSyncAction(SYNC_ACTION_RESTORE);
					mCurrentMode = UI_MODE_SYNC_HISTORY;
				}
		
				if (getIntent() != null) {
					Intent launchIntent = getIntent();
					// On recreation startsync is removed from a copy of the launch intent, so a
					// rotation does not start the sync again; getIntent itself stays unchanged.
					if (IS_RELOADING) {
						launchIntent = new Intent(launchIntent);
						launchIntent.removeExtra(PARAM_START_SYNC);
					}
					handleAction(launchIntent, IS_RELOADING);
				}
		
				
				// In main and set-clone modes the button and manage link stay disabled until a
				// storage or delete result enables them again.
				if (mCurrentMode == UI_MODE_MAIN || mCurrentMode == UI_MODE_SET_CLONE) // if main mode or set clone mode

				{
					setSyncButtonEnable(false);
					setManageDataLinkEnable(false);
				}
		
				setStorageTypeVisibility(false);
		
				if (restoreStage != 1 && restoreStage != 6) {
					launchRoamingErrorPopup();
				}
		
				// A missing view or font asset makes initFonts throw; the error is logged so the
				// activity still opens.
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

        if (isRoamingError) {
        	
            // Request code 34 has no case in onActivityResult, so the answer goes on to the flow
            // controller.
            PopupActivity.launchPopupNoTitle(this, R.string.error_roaming_network, R.string.button_ok, 0, REQUEST_CODE_ROAMING);

            // Cleared right after the popup starts, so the recorded error is shown once.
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
		mSyncAction = a_SyncAction;
	}

    /**
     * Copies the sync request from an intent into the fields: resume flag, database ids, sync
     * modes, media ids and exclusions, main type and sync action, which defaults to 3 when
     * missing. Then it refreshes the history label, returns to main mode unless restoring, refills
     * mDbIds from preferences when none were given, and derives mSyncingMultimedia. A null intent
     * skips the copy but still runs the later steps on the current fields.
     */
    private void getSyncParams(Intent intent) {
        if (intent != null) {
            mResumeSync = intent.getBooleanExtra("resumesync", false);
            mDbIds = intent.getIntArrayExtra("databasesIds");
            mSyncModes = intent.getIntArrayExtra("syncModes");
            if (BAppConfig.MULTIMEDIA_MULTISELECTION) {
                mPhotoIds = intent.getStringArrayExtra("photoids");
                mVideoIds = intent.getStringArrayExtra("videoids");
            }
            mExcludePhotos = intent.getBooleanExtra("excludephotos", false);
            mExcludeVideos = intent.getBooleanExtra("excludevideos", false);
            mWaitFor3g = intent.getBooleanExtra("waitfor3g", false);
            setSyncMainType(intent.getStringExtra("syncMainType"));
            
            int lastSyncAction = PreferencesManager.getInt(this, "Settings", "synclastaction", 1);
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", "MainActivity - getSyncParams -- lastSyncAction : " + lastSyncAction);
            }
            // A missing synaction extra gives SYNC_ACTION_SYNC.
            setSyncAction(intent.getIntExtra("synaction", 3));
            
            modifyLastSyncHistoryPanel();
        }

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - getSyncParams");
        }

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - getSyncParams -- mSyncModes : " + mSyncModes);
        }

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - getSyncParams -- mPhotoIds : " + mPhotoIds);
        }

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - getSyncParams -- mVideoIds : " + mVideoIds);
        }

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - getSyncParams -- mExcludePhotos : " + mExcludePhotos);
        }

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - getSyncParams -- mExcludeVideos : " + mExcludeVideos);
        }

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - getSyncParams -- mSyncAction : " + mSyncAction);
        }

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - getSyncParams -- mDbIds : " + mDbIds);
        }

        // A restore keeps the current mode; any other action goes back to main.
        if (mSyncAction != 2) {
            setUiMode(0);
        }

        if (mDbIds != null && mSyncModes != null) {
            if (AppConfig.DEBUG) {
                Log.i("CLONEPHONE_SRV", "MainActivity - launchSync - " + Arrays.toString(mDbIds) + " - " + Arrays.toString(mSyncModes));
            }
        }

        // Without ids in the intent the saved selection is used; an empty saved selection switches
        // to set-clone mode.
        if (mDbIds == null) {
        	initializeDbIds();
        }

        // Media counts as being synced when photo or video ids are given and not marked as
        // exclusions; e.g. photo ids with excludephotos true and no video ids give false.
        mSyncingMultimedia = (mPhotoIds != null && !mExcludePhotos) || (mVideoIds != null && !mExcludeVideos);
    }

    /**
     * To set Sync main type of clone or restore
     * 
     * @param a_SyncMainType
     *            The sync main type (clone or restore)
     */
    private void setSyncMainType(String a_SyncMainType) {
        mSyncMainType = a_SyncMainType;
    }

    /**
     * Gets the UI component of different section of application
     */
    private void getOtherUiComponets() {
        colorImageView = (ColorImageView) panel_storagebar_layout.findViewById(R.id.storage_bar);
        
        // Built only after the panels are found, since its field initializer reads
        // panel_progress_layout.
        mUiSyncProgress = new SyncProgressContainerView();

        mLastSyncDateText = (TextView) panel_last_clone_history_layout.findViewById(R.id.last_sync_date);

        /** Progress Section */
        Button stop_sync = (Button) panel_progress_layout.findViewById(R.id.stop_sync);
        stop_sync.setOnClickListener(this);
        
        /** Auto Sync checkbox */
        mAutoSyncCheckBox = (CheckBox) findViewById(R.id.autosync_checkbox);
        // Attached here; modifyAutoClonePanel may detach and reattach it around a checked state
        // set by code.
        mAutoSyncCheckBox.setOnCheckedChangeListener(this);
        
        /** plan detail section */
        View details_layout = panel_plan_details_layout.findViewById(R.id.lock_wipe_layout);
        details_layout.setOnClickListener(this);

        panel_plan_details_layout.findViewById(R.id.phone_locator_layout).setOnClickListener(this);
        panel_plan_details_layout.findViewById(R.id.insurance_layout).setOnClickListener(this);

        panel_plan_details_layout.findViewById(R.id.lock_wipe_Text).setOnClickListener(this);
        panel_plan_details_layout.findViewById(R.id.lock_wipe_details).setOnClickListener(this);

        panel_plan_details_layout.findViewById(R.id.phone_locator_Text).setOnClickListener(this);
        panel_plan_details_layout.findViewById(R.id.phone_locator_details).setOnClickListener(this);
        
        panel_plan_details_layout.findViewById(R.id.insurance_details).setOnClickListener(this);
        panel_plan_details_layout.findViewById(R.id.insurance_Text).setOnClickListener(this);
        
        TextView textView = (TextView)panel_storagebar_layout.findViewById(R.id.buyMoreLink);
        textView.setOnClickListener(this);
        TextView textView1 = (TextView)panel_plan_details_layout.findViewById(R.id.learn_upgrade);
        textView1.setOnClickListener(this);
    }

    /**
     * set section tittle of section
     */
    private void setSetcionTitle() {
        TextView myPhoneAttachLink = (TextView) findViewById(R.id.sectionTitleText);
        myPhoneAttachLink.setText(R.string.clonephone_my_phone);
    }

    /**
     * to get refrence of All UI buttons
     */
    private void getAllActionButtons() {
    	panel_footer.findViewById(R.id.one_button_main).setOnClickListener(this);
        panel_progress_layout.findViewById(R.id.hide_application).setOnClickListener(this);
        panel_last_clone_history_layout.findViewById(R.id.manageLink).setOnClickListener(this);
        panel_plan_details_layout.findViewById(R.id.btn_upgrade).setOnClickListener(this);

        TextView webLink = (TextView) panel_clone_or_history_tips_layout.findViewById(R.id.viewWebHistoryURL);

        String webText = getResources().getString(R.string.web_url, getResources().getString(R.string.web_link),

        getResources().getString(R.string.web_link_display_name));

        // The link text is an HTML anchor built from the URL and display name resources;
        // LinkMovementMethod makes the anchor open on touch.
        webLink.setText(Html.fromHtml(webText));

        webLink.setMovementMethod(LinkMovementMethod.getInstance());

        panel_progress_done_layout.findViewById(R.id.btn_full_restore).setOnClickListener(this);
        panel_progress_done_layout.findViewById(R.id.btn_skip_restore).setOnClickListener(this);
        panel_progress_done_layout.findViewById(R.id.btn_restore_later).setOnClickListener(this);
        panel_progress_done_layout.findViewById(R.id.btn_go_to_setup).setOnClickListener(this);
    }

    /**
     * to get refrence of All UI panels
     */    
    private void getAllUiPanels() {
        panel_auto_clone_layout = (ViewGroup) findViewById(R.id.panel_auto_clone_layout);
        panel_clone_or_history_tips_layout = (ViewGroup) findViewById(R.id.panel_clone_or_history_tips_layout);
        panel_last_clone_history_layout = (ViewGroup) findViewById(R.id.panel_last_clone_history_layout);
        panel_plan_details_layout = (ViewGroup) findViewById(R.id.panel_plan_details_layout);
        panel_progress_layout = (ViewGroup) findViewById(R.id.panel_progress_layout);
        panel_progress_done_layout = (ViewGroup) findViewById(R.id.panel_done_layout);
        panel_storage_limit_warning_layout = (ViewGroup) findViewById(R.id.panel_storage_limit_warning_layout);
        panel_warning_layout = (ViewGroup) findViewById(R.id.panel_warning_layout);
        panel_storagebar_layout = (ViewGroup) findViewById(R.id.panel_storagebar_layout);
        panel_footer = (ViewGroup) findViewById(R.id.footer);
        mWaitAnimation = findViewById(R.id.wait_animation);
    }

    @Override
    protected void onDestroy() {

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - onDestroy");
        }

        // Hides the busy indicator, stops progress messages and broadcasts and lets the flow
        // controller release its state before the service is unbound.
        freezeUI(false);
        ClonePhone.mSyncObserver.unregisterSyncListener();

        unregisterSyncReceiver();

        mMainFlowController.onDestroy();

        // Only a binding that succeeded is undone.
        if (_bIsServiceConnectionEnabled && _servicePingConnection != null) {
            _servicePingConnection.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - onPause");
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - onResume");
        }

        // When the flow controller's action is 2 and the screen shows progress or history, the
        // action is set to 5, the same value onStorageDataFetchedLocally ends with.
        if (isActionNoneRequired()) {
            mMainFlowController.setCurrentAction(5);
        }

        // Without stored credentials the activity closes; otherwise the service is initialized and
        // the current mode is applied again so every panel reflects changes made while paused.
        VoxAccount mAccount = VoxAccount.getVoxAccount(mContext);
        if (mAccount != null && mAccount.containsCredentials()) {
            mMainFlowController.initService();
            setUiMode(mCurrentMode);
            colorImageView.invalidate();
            updateLastSyncHistoryDbList();
        } else {
            finish();
        }
    }

    private boolean isActionNoneRequired() {
        return (mMainFlowController.getCurrentAction() == 2 && (mCurrentMode == 1 || mCurrentMode == 2));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - onNewIntent");
        }
        // A new intent is handled as a reload: the calendar-selected action does not return early
        // and the interrupted-sync popup is not posted.
        handleAction(intent, true);
    }

    /**
     * Dispatches a launch or new intent. Three action groups return early: the storage action, the
     * notification result, history and login actions, and the calendar-selected action when not
     * reloading. Otherwise the extras decide: startsync starts a restore or backup when space is
     * available, dontshowpopup chooses whether the resume popup shows, showhistory switches to
     * history, and any other extras suppress the popup. An intent with no extras still posts the
     * popup unless reloading.
     */
    private void handleAction(Intent intent, boolean isReloading) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - handleAction : " + intent.getAction() + " isReloading - " + isReloading);
        }

        String action = intent.getAction();
        boolean showPopup = true;
        // A missing extra means space is available; only an explicit false leads to the over-quota
        // popup.
        boolean isSpaceavailable = intent.getBooleanExtra("overquota", true);

        if (!TextUtils.isEmpty(action)) {
            if (action.equalsIgnoreCase("com.dalvato.clonephoneRETRIEVE_OCCUPIED_SPACE")) {
                setFooterPanelVisibility(View.GONE);
                mStorageController.storageRequest();
                return;
            } else if (action.equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.ACTION_NOTIFICATION_SYNC_RESULT")
                    || action.equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.VIEW_HISTORY")
                    || action.equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.EDIT_LOGIN")) {
                setFooterPanelVisibility(View.GONE);
                SyncCoreServices.hideNotification(mContext, true);
                manageSyncResult(intent);
                return;
            } else if(action.equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.ACTION_NOTIFICATION_CALENDAR_SELECTED")) {
                if(!isReloading) {
                    showPopupForCalendarRemovedDecided();
                    setFooterPanelVisibility(View.GONE);
                    mStorageController.storageRequest();
                    return;
                }
            }
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("startsync")) {
                if (isSpaceavailable) {
                    setSyncButtonEnable(true);
                    // A restore goes straight to the progress screen and resumes or starts through
                    // RestoreController; a backup goes through deleteRequest, which may first ask
                    // about Wi-Fi or roaming.
                    if (mSyncAction == 2) {
                        setUiMode(1);
                        if (extras.containsKey("resumerestore")) {
                            mRestoreController.onRestoreResume();
                        } else {
                            mRestoreController.onRestoreStart();
                        }
                    } else {

                        if (extras.containsKey("frommanagedata")) {
                            showPopup = false;
                            // From the data screen a resume is offered first; only when no resume
                            // popup opens are the new parameters read and the delete started.
                            if (!checkAndDisplayResume(false)) {
                                getSyncParams(intent);
                                // A true firstUse extra makes deleteRequest skip the Wi-Fi screen
                                // for media.
                                deleteRequest(intent.getBooleanExtra("firstUse", false), true);
                            }
                        } else {
                            deleteRequest(intent.getBooleanExtra("firstUse", false), false);
                        }
                    }
                } else {
                    // The popup's manage-data button returns RESULT_MANAGE_DATA under
                    // REQUEST_OVERQUOTA_REACHED, and the button stays disabled meanwhile.
                    PopupActivity.launchPopupNoTitle(this, R.string.overquota_reached, R.string.button_upgrade2, R.string.manage_data_text,
                            101, 25);
                            setSyncButtonEnable(false);
                }

            } else if (extras.containsKey("dontshowpopup")) {
                showPopup = !extras.getBoolean("dontshowpopup");
            } else if (extras.containsKey("showhistory")) {
                setUiMode(2);
                mStorageController.storageRequest();
            } else {
                showPopup = false;
            }
        }

        if (showPopup && !isReloading) {
            // Posted rather than run, so the interrupted-sync check happens after the current
            // callback returns.
            mHandler.post(mDisplayPopups);
        }
    }

    /**
     * to check manage the result of the sync action
     */    
    private void manageSyncResult(Intent a_Intent) {
        // Shows the outcome carried by a notification intent when no sync is running: it sets
        // mSyncFinished and mSyncError from syncretcode, lets updateResultsInUi render it, then
        // puts both fields back so the live progress state is unchanged. A missing code becomes
        // -1, which takes the fallback error branch unless a stop is pending.
        int a_Retcode = -1;

        if (a_Intent != null) {
            a_Retcode = a_Intent.getIntExtra("syncretcode", -1);
        }

        boolean isSyncInProgress = SyncCoreServices.isSyncing(this);
        boolean previousSyncFinished = mSyncFinished;
        int previousSyncError = mSyncError;
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity -  manageSyncResult -- isSyncInProgress : " + isSyncInProgress);
        }
        if (!isSyncInProgress) {
            mSyncFinished = true;
            mSyncError = a_Retcode;
            int restoreStage = PreferenceManagerUi.getRestoreDonePreference(this);

            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", "MainActivity -  manageSyncResult -- restoreStage : " + restoreStage);
            }

            // Stages 4 to 6 are written by the restore paths, so the last action and the
            // quick-restore flag are reloaded from preferences before the outcome is drawn.
            if (restoreStage == 4 
                    || restoreStage == 5 
                    || restoreStage == 6) {
                checkAndUpdateSyncAction();
            }

            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", "MainActivity -  updateResultsInUi");
            }

            updateResultsInUi();
            mSyncFinished = previousSyncFinished;
            mSyncError = previousSyncError;
        }
    }

    /** 
     * Disconnect manage sync result on disconnection
     */

    private void manageSyncResultOnDisconnection() {
        // Runs when the service connection drops: it always marks the sync finished with error
        // 8194, which updateResultsInUi shows as the internal error popup under request 8, after
        // reloading the restore action for stages 4 to 6.
        boolean isSyncInProgress = SyncCoreServices.isSyncing(this);
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - manageSyncResultOnDisconnection -- isSyncInProgress : " + isSyncInProgress);
        }
        int restoreStage = PreferenceManagerUi.getRestoreDonePreference(this);
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - manageSyncResultOnDisconnection -- restoreStage : " + restoreStage);
        }

        if (restoreStage == 4 
                || restoreStage == 5 
                || restoreStage == 6) {
            checkAndUpdateSyncAction();
        }

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - manageSyncResultOnDisconnection - updateResultsInUi");
        }
        mSyncFinished = true;

        mSyncError = 8194;

        updateResultsInUi();
    }

    /**
     * Checks if action is interrupted and can be resumed
     */

    private boolean checkAndDisplayResume(boolean isNotificationClicked) {

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - checkAndDisplayResume");
        }
        // Offers a resume only when the service reports a suspended sync whose last action was not
        // a restore; the request code tells onActivityResult whether it came from a notification
        // (31) or a click (4). Returns whether a popup opened, which is false also when
        // displayResumePopup finds no stored cause.
        mSyncInterrupted = SyncCoreServices.isSuspended(this);
        int SyncAction = PreferencesManager.getInt(this, "Settings", "synclastaction", 1);

        return (mSyncInterrupted && SyncAction != 2) ? (isNotificationClicked) ? displayResumePopup(
                31) : displayResumePopup(
                4) : false;
    }

    /**
     * Reloads the interrupted flag and the last sync action from preferences. For a restore it
     * also sets the quick-restore flag: true for stage 4 or a non-empty selection without media,
     * false for stages 5 and 6, unchanged otherwise; e.g. stage 5 with ids {2, 2048} gives true
     * because the first test wins.
     */
    private void checkAndUpdateSyncAction() {
        mSyncInterrupted = SyncCoreServices.isSuspended(this);
        setSyncAction(PreferencesManager.getInt(this, "Settings", "synclastaction", 1));
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity -  checkAndUpdateSyncAction -- mSyncAction : " + mSyncAction);
        }
        if (mSyncAction == 2 && mRestoreController != null) {
            int restoreDone = PreferenceManagerUi.getRestoreDonePreference(this);

            if (restoreDone == 4 || (mDbIds != null && mDbIds.length > 0 && !isMediaSelected(mDbIds))) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", "MainActivity -  checkAndUpdateSyncAction calling setQuickRestore true");
                }
                mRestoreController.setQuickRestore(true);
            } else if (restoreDone == 5 || restoreDone == 6) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", "MainActivity -  checkAndUpdateSyncAction calling setQuickRestore false");
                }
                mRestoreController.setQuickRestore(false);
            }

        }
    }

    /**
     * Display popup to resume action for sync and restore
     * 
     * @param a_RequestCode
     *            - sync or restore action request code
     */

    private boolean displayResumePopup(int a_RequestCode) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - displayResumePopup");
        }
        // syncinterruptedby is 1 after a confirmed user stop and 2 after a failure following
        // authentication; 0 is written on success, on errors 8212 and 8238 and when a resume is
        // declined, and means there is nothing to offer.
        int interruptMode = PreferencesManager.getInt(mContext, "Settings", "syncinterruptedby", 0);
        if (interruptMode == 0) {
            return false;
        }

        int textID;
        if (interruptMode == 2) {
            textID = R.string.popup_last_sync_failure;
        } else {
            textID = R.string.popup_sync_interrupted;
        }

        // 12 is passed as the negative answer; onActivityResult treats 12 as giving up the
        // interrupted sync.
        PopupActivity.launchPopupNoTitle(this, textID, R.string.button_resume_sync_positive, R.string.button_resume_sync_negative,
                12, a_RequestCode);

        return true;
    }

    /**
     * to updates the last sync history
     */
    private void updateLastSyncHistory() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - updateLastSyncHistory");
        }
        mHistory = SyncProvider.loadHistory(mContext);
        StringBuilder sb = new StringBuilder();

        if (mHistory != null) {
            switch (mHistory.Error) {
                default:
                    break;
            }
        }

        // A missing history or a zero date blanks the date label.
        if (mHistory == null || mHistory.Date == 0) {
            mLastSyncDateText.setText("");
        } else {
            sb.append(DateTools.formatTodayYesterdayDateTimeRequired(this, mHistory.Date));
            mLastSyncDateText.setText(sb);
        }
        // The per-database list and storage bar are refreshed on every history update.
        updateLastSyncHistoryDbList();
    }

	/**
	 * Fills the per-database counts and the storage bar from the last remote storage figures. Each
	 * figure stays 0 when its table is missing, so before any fetch the list shows zero counts and
	 * the bar a zero total, replacing the initial -1 counts.
	 */
	private void updateLastSyncHistoryDbList() {
		final int[] a_dbIds = getResources().getIntArray(
				R.array.databasesToBackup);

		final int[] a_dbColors = new int[a_dbIds.length];
		final String[] a_dbNames = new String[a_dbIds.length];
		long availableAllSpace = 0;

		long nbPhoneContactItem = 0;
		
		long nbCalendarItemDone = 0;
		
		long occupiedPhotoSpace = 0;
		long occupiedVideoSpace = 0;
		long occupiedMusicSpace = 0;
		long nbPhonePhotoItem = 0;
		long nbPhoneVideoItem=0;
		long nbPhoneMusicItem=0;
		
		long occupiedAllSpace = 0;
		
		// Storage tables are keyed by table type, not database id: 2 holds the account totals and
		// 4, 8, 32, 64 and 16 the kinds marked below.
		if (mMainFlowController.mRetrievedStorage != null 
				&& mMainFlowController.mRetrievedStorage.mStorageTables != null
				&& mMainFlowController.mRetrievedStorage.mStorageTables.size() > 0) {
		
			Map<Integer, TStorage> storageTables = mMainFlowController.mRetrievedStorage.mStorageTables;
			
			// whole space
	        if (storageTables.containsKey(2)) {
			    availableAllSpace = storageTables
				   	.get(2).getAvailableSpace();
			    
			    occupiedAllSpace = storageTables
			        .get(2).getOccupiedSpace();
	        }
	        // contacts
	        if (storageTables.containsKey(4)) {
	        	nbPhoneContactItem = Long.valueOf(storageTables
			        .get(4).getNumber());
	        }
	        // events
	        if (storageTables.containsKey(8)) {
	        	nbCalendarItemDone = Long.valueOf(storageTables
				       .get(8).getNumber());
	        }
	        // photos
	        if (storageTables.containsKey(32)) {
	        	occupiedPhotoSpace = storageTables
			       .get(32).getOccupiedSpace();
	        	nbPhonePhotoItem = Long.valueOf(storageTables
				      .get(32).getNumber());
	        }
	        // videos
	        if (storageTables.containsKey(64)) {
	        	occupiedVideoSpace = storageTables
			       .get(64).getOccupiedSpace();
	        	nbPhoneVideoItem = Long.valueOf(storageTables
				      .get(64).getNumber());
	        }
	        // music
	        if (storageTables.containsKey(16)) {
	        	occupiedMusicSpace = storageTables
			       .get(16).getOccupiedSpace();
	        	nbPhoneMusicItem = Long.valueOf(storageTables
				      .get(16).getNumber());
	        }
		}

		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Available All Space " + availableAllSpace);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Occupied All Space " + occupiedAllSpace);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Contact Count " + nbPhoneContactItem);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Event Count " + nbCalendarItemDone);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Image Occupied Space " + occupiedPhotoSpace);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Video Occupied Space " + occupiedVideoSpace);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Audio Occupied Space " + occupiedMusicSpace);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Image Occupied Count " + nbPhonePhotoItem);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Video Occupied Count " + nbPhoneVideoItem);
        }
		
		if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - Audio Occupied Count " + nbPhoneMusicItem);
        }
		
		// Contacts and events feed the bar with item counts, media with occupied space.
		final long[] a_dbSize = {nbPhoneContactItem, nbCalendarItemDone, 
				occupiedPhotoSpace,occupiedVideoSpace,occupiedMusicSpace};
		final long[] a_dbCount = {nbPhoneContactItem, nbCalendarItemDone, nbPhonePhotoItem,
				nbPhoneVideoItem, nbPhoneMusicItem};
		
		int id;
		// Position i of databasesToBackup takes position i of these five-entry arrays, so the
		// resource must list contacts, events, photos, videos and music in that order and hold at
		// most five ids.
		for (int i = 0; i < a_dbIds.length; i++) {
			id = a_dbIds[i];
			a_dbNames[i] = getUserReadableDataBaseName(id);
			a_dbColors[i] = getUserReadableDataBaseColor(id);
			mDbCount[i] = a_dbCount[i];
		}
		// mDbCount was rewritten in place, so refresh shows the new counts.
		mAdapter.refresh();

		colorImageView.setTotalSize(availableAllSpace);
		colorImageView.initView(a_dbIds, a_dbSize, a_dbColors, true);
		colorImageView.invalidate();
		
		setStorageTypeVisibility(true);
	}

	

	/**
	 * Computes the exact height to use to display the list of database in the
	 * display list view.
	 * 
	 * @param listView The list view whose height is updated to display all
	 *            of its items.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// Each row is built fresh and measured unconstrained; the sum plus one divider between
		// each pair of rows becomes the fixed height, e.g. five 60-pixel rows with 2-pixel
		// dividers give 300 + 8 = 308 pixels. Only a MainDbArrayAdapter is accepted.
		MainDbArrayAdapter listAdapter = (MainDbArrayAdapter) listView
				.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;
			View listItem;
			for (int i = 0; i < listAdapter.getCount(); i++) {
				listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
		}
	}

	/**
	 * Converts a database identifier to an associated user readable color
	 * resource identifier.
	 * 
	 * @param a_DbId The source database.
	 * 
	 * @return int. Returns the corresponding database color to use in user
	 *         readable information, or -1 if the input identifier is unknown.
	 */
	public int getUserReadableDataBaseColor(int a_DbId) {
		// Known ids without a color of their own keep the contact color; only unknown ids give -1.
		int idColor = R.color.contact_bckg;
		switch (a_DbId) {
		case 2: // contacts
			break;
		case 2048: // events
			idColor = R.color.event_bckg;
			break;
		case 64: // SMS
			idColor = R.color.sms_bckg;
			break;
		case 4096: // photos
			idColor = R.color.photo_bckg;
			break;
		case 8192: // videos
			idColor = R.color.video_bckg;
			break;
		case 256: // messages
			break;
		case 32: // social networks
			break;	
		case 1024: // feeds
			break;
		case 512: // profile
			break;
		case 4: // files
			break;
		case 8388608: // music
			idColor = R.color.music_bckg;
			break;
		default:
			idColor = -1;
			break;
		}

		return idColor;
	}

	/**
	 * Converts a database identifier to an associated user readable name.
	 * 
	 * @param a_DbId The source database.
	 * 
	 * @return String. Returns the corresponding database name to use in user
	 *         readable information, or null if the input identifier is unknown.
	 */
	public String getUserReadableDataBaseName(int a_DbId) {
		String ret = null;
		switch (a_DbId) {
		case 2:
			ret = getString(R.string.database_contact);
			break;
		case 2048:
			ret = getString(R.string.database_event);
			break;
		case 64:
			ret = getString(R.string.database_sms);
			break;
		case 4096:
			ret = getString(R.string.database_photo);
			break;
		case 8192:
			ret = getString(R.string.database_video);
			break;
		case 256:
			ret = getString(R.string.database_message);
			break;	
		case 32:
			ret = getString(R.string.database_sn);
			break;	
		case 1024:
			ret = getString(R.string.database_feed);
			break;
		case 512:
			ret = getString(R.string.database_profile);
			
			break;
		case 4:
			ret = getString(R.string.database_file);
				
			break;
			
		case 8388608:
			ret = getString(R.string.database_music);			
			break;

		default:
			ret = null;
			break;
		}

		return ret;
	}

	/**
	 * Builds a status line from the last history entry: its item name or a fallback string, then a
	 * string chosen by ItemAction, where 0 and 1, 2 and 3, and 4 and 5 share one each and any
	 * other value uses the backup header.
	 */
	private void fillSuccesfullStatus(StringBuilder a_Sb) {
		String itemName = null;
		if (!TextUtils.isEmpty(mHistory.ItemName)) {
			itemName = mHistory.ItemName;
			a_Sb.append(itemName).append(' ');
		} else {
			a_Sb.append(getString(R.string.confirm_pincode)).append(' ');
		}

		switch (mHistory.ItemAction) {
		case 0:
		case 1:
			a_Sb.append(getString(R.string.confirm_pincode));
			break;
		case 2:
		case 3:
			a_Sb.append(getString(R.string.clone_setup));
			break;
		case 4:
		case 5:
			a_Sb.append(getString(R.string.clone_now));
			break;
		default:
			// Last backup ...
			a_Sb.append(getString(R.string.backup_header));
			break;
		}

	}

	/**
	 * Counts changes of the first database in the history as the sum of four ResultsValues cells,
	 * rows 2 and 0 at columns 0 and 2; a count above 1 picks db_status_sync_now, otherwise
	 * db_status_title. With no databases the count is 0.
	 */
	private void fillErrorStatus(StringBuilder a_Sb) {
		int count = 0;
		if (mHistory.Databases != null) {
			TDataBaseParameters db;
			db = (TDataBaseParameters) mHistory.Databases.get(0);
			final int cd = db.ResultsValues[2][0];
			final int cu = db.ResultsValues[2][2];
			final int sd = db.ResultsValues[0][0];
			final int su = db.ResultsValues[0][2];
			count = cd + cu + sd + su;
		}
		a_Sb.append(count).append(' ');
		if (count > 1) {
			a_Sb.append(getString(R.string.db_status_sync_now)).append(' ');
		} else {
			a_Sb.append(getString(R.string.db_status_title)).append(' ');
		}
		a_Sb.append(' ').append(getString(R.string.error_application));
	}

	/**
	 * Automatic sync Mode Retrieval from shared preference.
	 */
	private void getMode() {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - getMode");

		// A missing backupmode counts as 5, so automatic backup is on by default; modes 1 to 4
		// turn it off and an unknown value leaves mAutoSyncActivated as it was.
		int backupMode = PreferencesManager.getInt(mContext,
				"Settings",
				"backupmode",
				5);

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE","MainActivity - getMode -- backupMode : "+backupMode);
		
		switch (backupMode) {

		case 1:
			mAutoSyncActivated = false;
			break;

		case 2:
			mAutoSyncActivated = false;
			break;

		case 3:
			mAutoSyncActivated = false;
			break;

		case 4:
			mAutoSyncActivated = false;
			break;

		case 5:
			mAutoSyncActivated = true;
			break;

		default:
			break;
		}
		
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - getMode  -- AutoSync Activated : "+mAutoSyncActivated);	
	}

	/**
	 * function updateSyncObserver: Automatically launch sync if contacts or
	 * media are changed in the Phone. Call setSyncObserver to launch Sync if
	 * activated
	 */
	private void updateSyncObserver() {

		if (AppConfig.DEBUG)
			Log
					.d("CLONEPHONE",
							"MainActivity - updateSyncObserver  -- AutoSync Activated : "
									+ mAutoSyncActivated);

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - updateSyncObserver  -- Current UI Mode : "
							+ mCurrentMode);
			
		// Set-clone mode (3) removes the observers even when automatic backup is on.
		if (mAutoSyncActivated && mCurrentMode != 3) {
			setSyncObserver();
		} else {
			unsetSyncObserver();
		}
	}
		
	/**
	 * Registers change observers for contacts (2) and events (2048) among mDbIds when automatic
	 * backup is on; when it is off, both are unregistered. With automatic backup on and no ids,
	 * nothing changes.
	 */
	private void updateSyncObserverSelective() {
		int[] dbIds = this.mDbIds;
		boolean bContactSet = false;
		boolean bEventSet = false;
		if (mAutoSyncActivated == true && dbIds != null) {
			for (int i = 0; i < dbIds.length; i++) {
				switch (dbIds[i]) {
				case 2:
					if (AppConfig.DEBUG) {
				        Log.d("CLONEPHONE", "MainActivity - updateSyncObserverSelective CONTACT SET");
					}
					SyncContactObserver.setSyncAtChange(this);
					break;
				case 2048:
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", "MainActivity - updateSyncObserverSelective EVENT SET");
					}
					SyncCalendarObserver.setSyncAtChange(this);
					break;
				default:
					break;
				}
			}
		} else if (mAutoSyncActivated == false) {
			if (bContactSet == false) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", "MainActivity - updateSyncObserverSelective CONTACT UNSET");
				}
				SyncContactObserver.unsetSyncAtChange(this);
			}
			if (bEventSet == false) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", "MainActivity - updateSyncObserverSelective EVENT UNSET");
				}
				SyncCalendarObserver.unsetSyncAtChange(this);
			}
		}		
	}

	/**
	 * Function setSyncObserver: registers the contact, calendar and media
	 * change observers.
	 */
	private void setSyncObserver() {
		// The media observer is registered whatever databases are selected.
		updateSyncObserverSelective();
		SyncMediaObserver.setSyncAtChange(this.mContext);
	}

	/**
	 * function unsetSyncObserver: unregisters the contact, calendar and media
	 * change observers. Used when automatic sync is off or the UI is in mode 3.
	 */
	private void unsetSyncObserver() {
		SyncContactObserver.unsetSyncAtChange(this.mContext);
		SyncCalendarObserver.unsetSyncAtChange(this.mContext);
			
		SyncMediaObserver.unsetSyncAtChange(mContext);
	}

	/**
	 * function setMode: stores the backup mode chosen with the automatic sync
	 * check box in the shared preferences and updates the sync observers.
	 */
	private void setMode() {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - setMode");

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE","MainActivity - setMode --  AutoSync Checked : " + mAutoSyncCheckBox.isChecked());
		
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE","MainActivity - setMode --  Before AutoSync Activated : " + mAutoSyncActivated);
			
			
		// The check box is the source: checked gives backup mode 5 and unchecked gives 1, the
		// values getMode reads back.
		mAutoSyncActivated = mAutoSyncCheckBox.isChecked();
		int backupMode;
		if (mAutoSyncActivated) {
			backupMode = 5;
		} else {
			backupMode = 1;
		}

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE","MainActivity - setMode --  Backup Mode : " + backupMode);
		
		PreferencesManager.setInt(mContext,
				"Settings",
				"backupmode", backupMode);
	
		// Initialize parameter
		PreferencesManager.setBoolean(mContext,
				"Settings", 
				"popupAfterNChanges",
				false);
		
		// Update
		SyncScheduleManager.resetSchedule(this,false);

		updateSyncObserver();

	}

	/**
	 * Handles clicks on the views of the main screen.
	 * 
	 * @param v,
	 *            the clicked view
	 */
	@Override
	public void onClick(View v) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - onClick");
		}
		// Any click clears mResumeSync; only an accepted resume popup or
		// initializeResumeLastRestore sets it again.
		mResumeSync = false;
		Intent intent;
		// setupcomplete is tested as a bit set, with -1 meaning nothing set up; bits 4 and 8 gate
		// the lock-and-wipe and locator screens below.
		int a_setupDone = PreferencesManager.getInt(this,
				"Settings",
				"setupcomplete", 0);

		switch (v.getId()) {
        case R.id.one_button_main:
            // The main button's role follows the mode: start after offering a resume, stop, leave
            // the result screen, or open the database selection.
            switch (mCurrentMode) {              
              case 0:
               	if (!checkAndDisplayResume(false)) {
                    onClickStartSync();
                }
                break;
            case 1:
                doClickCancel();
                break;
            case 2:
                // Leaving the history screen after a restore clears the restore state and hands
                // over to CloneSetupActivity with restoreComplete.
                if (mSyncAction == 2) {
                    onRestoreComplete();
    				mCurrentMode = 0;

    		        intent = new Intent(this, CloneSetupActivity.class);
    		        intent.putExtra("restoreComplete", true);
    		        startActivity(intent);
    		        finish();
                } else {
                    setUiMode(0);
                }
                break;
            case 3:
    			manageDB();
            	break;
            default:
                break;
            }
            break;
            
		case R.id.autosync_relativeLayout:
			mAutoSyncCheckBox.setChecked(mAutoSyncCheckBox
					.isChecked() ? false : true);
			
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE","MainActivity - onClick -- after AutoSync Checked Changed: " + mAutoSyncCheckBox.isChecked());

			break;

		case R.id.lock_wipe_layout:
		case R.id.lock_wipe_Text:
		case R.id.lock_wipe_details:
			// The setup flow opens unless setup bit 4 is set and feature 4 is enabled.
			if (a_setupDone == -1
					|| (a_setupDone & 4) != 4
					|| !AppUiConstants.isFeatureEnable(this, 4)) {
				intent = new Intent(this, CloneSetupActivity.class);
				intent.putExtra("featureId",
						4);
				startActivity(intent);
			} else {
				startActivity(new Intent(this,
						SettingsLockNWipeActivity.class));
			}
			break;

		case R.id.phone_locator_layout:
		case R.id.phone_locator_Text:
		case R.id.phone_locator_details:
			
			final boolean isLocateEnable = AppUiConstants.isFeatureEnable(this,
					8);
			
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", "MainActivity -  -- Locate Setup Done "
						+ a_setupDone);
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", "MainActivity -  -- isLocateEnable "
						+ isLocateEnable);

			// Same rule as lock and wipe, with bit and feature 8.
			if (a_setupDone == -1
					|| (a_setupDone & 8) != 8
					|| !isLocateEnable) {
				intent = new Intent(this,
						CloneSetupActivity.class);
				intent
						.putExtra(
								"featureId",
								8);
				startActivity(intent);
			} else {
				startActivity(new Intent(this,
						SettingsLocateActivity.class));
			}
			break;
		case R.id.insurance_layout:
		case R.id.insurance_Text:
		case R.id.insurance_details:
			AppUiConstants.opnenUrl(this, R.string.what_is_this_insurance);
			break;

		case R.id.btn_full_restore: {
			// A full restore needs Wi-Fi; otherwise a popup under REQUEST_CODE_WIFI_UNAVAILABLE
			// offers the Wi-Fi settings.
			if (PhoneStateManager.isWifiNetWork(this)) {
			    mRestoreController.onRestoreFullStart();
			} else {
	            PopupActivity.launchPopupNoTitle(this, R.string.popup_restore_wifi_unavailable, 
	                    R.string.button_turn_wifi_on, R.string.button_cancel, 22);	            
			}			
			break;
		}

		case R.id.btn_skip_restore: {
		    mRestoreController.onRestoreSkip();
			break;
		}
		

		case R.id.viewWebHistoryURL: {
			displayHelp();
			break;
		}
		case R.id.btn_restore_later: {
		    mRestoreController.onRestoreLater();
			break;
		}		

		case R.id.btn_go_to_setup: {
            // Stage 3, redirect 1 and storage error preference 4 are the same values the
            // skip-restore popup writes before leaving.
            PreferenceManagerUi.setRestoreDonePreference(this, 3);
            onRestoreComplete();
            
			// UPDATE value to say which screen will be displayed
            PreferencesManager.setInt(mContext, "Settings", 
            		"PREFS_REDIRECT_TO",  1);
            PreferenceManagerUi.setGetStorageErrorPreference(this, 4);

			mCurrentMode = 0;
			
	        intent = new Intent(this, CloneSetupActivity.class);
	        intent.putExtra("restoreComplete", true);
	        startActivity(intent);
	        finish();
			break;
		}

		case R.id.manageLink:		
			manageDB();
			break;

		case R.id.btn_upgrade:
			// In set-clone mode modifyPlanDetailsPanel labels this button as the start button, so
			// it starts a backup here.
			switch (mCurrentMode) {
			case 0:
			case 1:
			case 2:
				AppUiConstants.opnenUrl(this,
						R.string.learn_how_to_upgrade_url);
				break;

			case 3:
                if (!checkAndDisplayResume(false)) {
                    onClickStartSync();
                }
				break;
			default:
				break;
			}
			break;

		case R.id.learn_upgrade:
			AppUiConstants.opnenUrl(this, R.string.learn_how_to_upgrade_url);
			break;

		case R.id.stop_sync:
			doClickCancel();
			break;       

		case R.id.hide_application:
			/*
			 * Suspend application
			 */
			moveTaskToBack(true);
			break;

		case R.id.buyMoreLink:
			AppUiConstants.opnenUrl(this, R.string.buy_more_url);
			break;

		default:
			break;
		}
	}

    private void manageDB() {
        // Opens the database selection screen by action; its result returns under
        // REQUEST_MANAGE_DATA.
        Intent intent = new Intent("uk.co.ee.clonephone.AppUiConstants.SELECT_DB");
        intent.putExtra("firstUse", true);
        intent.putExtra("managedata", true);
        startActivityForResultEx(intent, 19);
    }

	/**
	 * Starts a backup of the selected databases from the main button. When the calendar is among
	 * them its state is checked first, and manageCalendarState goes on; otherwise the unselected
	 * databases are deleted on the server (deleteRequest), and the sync starts once that is done.
	 */
	private void onClickStartSync() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - onClickStartSync");
		}
		// The databases of a restore are not those of a backup
		if (mSyncAction == 2) {
			resetSyncParams();
		}
		setSyncMainType("backup");
		setSyncAction(1);
		// An empty selection is refilled from the saved preference.
		if (mDbIds == null || mDbIds.length == 0) {
			initializeDbIds();
		}

		if (isDbSelected(mDbIds, 2048)) {
			manageCalendar.asyncCalendarAnalysis(true, false);
		} else {
			deleteRequest(false, false);
		}
	}

	/**
	 * Asks to confirm the stop of the running backup (the answer comes back under request 9); a
	 * stop already asked for is not asked again.
	 */
	private void doClickCancel() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - doClickCancel");
		}
		if (!mSyncStopped) {
			onClickCancel();
		}
	}

	private void displayHelp() {
		startActivity(new Intent(this, HelpActivity.class));
	}

	/**
	 * Asks whether to back up while roaming; a yes (request 6) lets this backup run over the
	 * roaming network.
	 */
	private void showRoamingPopup() {
		PopupActivity.launchPopupNoTitle(this, R.string.popup_roaming, R.string.button_yes, R.string.button_no,
				REQUEST_CODE_CONFIRM_ROAMING);
	}


    /**
     * Gate before the server delete of a backup: media selected off Wi-Fi opens the Wi-Fi screen
     * (request 21) unless isFirstUse; roaming without Wi-Fi and without the roaming setting asks
     * for confirmation (request 6); otherwise StorageController.deleteRequest runs. Both popups
     * continue to the same delete on RESULT_OK.
     */
    private void deleteRequest(boolean isFirstUse, boolean fromManageData) {
        if (isMediaSelected(mDbIds) && 
            !PhoneStateManager.isWifiNetWork(this) && !isFirstUse) {
            showWifiRequiredScreen(mDbIds, 21, 3);
            
        } else if (!SyncCoreServices.syncWhileRoaming(mContext) && PhoneStateManager.isRoamingNetwork(mContext)
                && !PhoneStateManager.isWifiNetWork(this)) {
            showRoamingPopup();
            
        } else {
            mStorageController.deleteRequest();
        }
    }

    /**
     * Hands the selection and action to CloneSetupDoneActivity with firstUse false; the answer
     * returns under a_requestCode.
     */
    private void showWifiRequiredScreen(final int[] a_dbIds, final int a_requestCode, final int a_syncAction ) 
    {
        Intent intent = new Intent(this, CloneSetupDoneActivity.class);
        intent.putExtra("firstUse", false);
        intent.putExtra("databasesIds", a_dbIds);
        intent.putExtra("synaction", a_syncAction);
        startActivityForResultEx(intent, a_requestCode);
    }
    

	/**
	 * Prepares resuming a restore when the action is a restore: sets mResumeSync and the
	 * quick-restore flag, true for stage 4 or a non-empty selection without media, false for
	 * stages 5 and 6 otherwise, unchanged for other stages. onRestoreResume clears the flag first,
	 * so unchanged means false there.
	 */
	private void initializeResumeLastRestore() {
	    if (mSyncAction == 2) {
            mResumeSync = true;
            if (mRestoreController != null) {
                final int restoreDone = PreferenceManagerUi.getRestoreDonePreference(this);

                // Quick restore only when the restore state is 4 or when no media database is selected
                if ((restoreDone != 4) &&
                        (mDbIds == null || mDbIds.length <= 0 || isMediaSelected(mDbIds))) {
                    if (restoreDone == 5 || restoreDone == 6) {
                        if (AppConfig.DEBUG) Log.d("CLONEPHONE", "MainActivity -  checkAndUpdateSyncAction calling setQuickRestore false");
                        mRestoreController.setQuickRestore(false);
                    }
                } else {
                    if (AppConfig.DEBUG) Log.d("CLONEPHONE", "MainActivity -  checkAndUpdateSyncAction calling setQuickRestore true");
                    mRestoreController.setQuickRestore(true);
                }
            } 
        }	    
	}

	/**
	 * Switches the parameters to the full restore arrays from resources and clears the media id
	 * lists, so launchSync sends no photo or video ids; the progress screen shows before startSync
	 * runs.
	 */
	private void initializeFullRestore() {
		setSyncMainType("restore");
		setSyncAction(2);
		mDbIds = getResources().getIntArray(R.array.databasesToRestore);
		mSyncModes = getResources().getIntArray(
				R.array.databasesRestoreSyncModes);
		mPhotoIds = null;
		mVideoIds = null;
		setUiMode(1);

	}

	/**
	 * Same as initializeFullRestore with the media-only restore arrays; onRestoreFullStart calls
	 * it.
	 */
	private void initializeFullRestoreMediaOnly() {
		setSyncMainType("restore");
		setSyncAction(2);
		mDbIds = getResources().getIntArray(R.array.databasesToRestoreMedia);
		mSyncModes = getResources().getIntArray(
				R.array.databasesRestoreMediaSyncModes);
		mPhotoIds = null;
		mVideoIds = null;
		setUiMode(1);
	}

	private void setLastSyncAction(int a_SyncAction) {
		PreferencesManager.setInt(this, "Settings", "synclastaction", a_SyncAction);
	}

	private void launchSyncTwice() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - launchSyncTwice");
		}

		// Counts the requests sent: 2 when both media and other databases are selected, 1 for one
		// kind, 0 for neither. The receiver lowers it on each terminated or cannot-start
		// broadcast, and the handler marks the sync finished only once it is 0; e.g. {2, 4096}
		// gives 2.
		mSyncsLeft = (isMediaSelected(mDbIds) ? 1 : 0) + (isNonMediaSelected(mDbIds) ? 1 : 0);
		if (isMediaSelected(mDbIds)) {
			launchSyncMedia();
		}

		if (isNonMediaSelected(mDbIds)) {
			launchSyncNonMedia();
		}
	}

	private void launchSyncNonMedia() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - launchSyncNonMedia");
		}
		// Ids and modes are filtered with the same tests, so the two arrays stay aligned; e.g. ids
		// {2, 4096, 2048} with modes {a, b, c} give {2, 2048} and {a, c}.
		launchSync(checkDb(mDbIds, true, false), checkSyncModes(mDbIds, mSyncModes, true, false), false);
	}

	private void launchSyncMedia() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - launchSyncMedia");
		}
		launchSync(checkDb(mDbIds, false, true), checkSyncModes(mDbIds, mSyncModes, false, true), false);
	}

	/**
	 * Asks the sync service to synchronize the given databases, each with the sync mode at the
	 * same index, for the current sync main type (backup or restore). With a_Resume and no
	 * database the service takes the databases of the interrupted sync.
	 */
	private void launchSync(int[] a_DbIds, int[] a_SyncModes, boolean a_Resume) {
		if (AppConfig.DEBUG) {
			Log.i("CLONEPHONE_SRV", "MainActivity - launchSync - " + Arrays.toString(a_DbIds) + " - " + Arrays.toString(a_SyncModes));
		}
		SyncIntent syncIntent = SyncCoreServices.createStartSyncIntent();
		syncIntent.setSyncParameter("synccmd", 1);
		syncIntent.setSyncParameter("databases", a_DbIds);
		syncIntent.setSyncParameter("syncmodes", a_SyncModes);
		syncIntent.setSyncParameter("syncmaintype", mSyncMainType);
		syncIntent.setSyncParameter("resume", a_Resume);
		// A yes to the roaming popup lets this sync run while roaming
		syncIntent.setSyncParameter("roaming", mAcceptRoaming || SyncCoreServices.syncWhileRoaming(mContext));
		syncIntent.setSyncParameter("synctype", 0);
		// launchSyncTwice starts the media and the other databases one right after the other: the
		// service keeps the one that finds it busy and runs it after the other
		syncIntent.setSyncParameter(SyncCoreServices.SYNC_SERVICE_ENQUEUE, true);
		// Media id lists are sent only when set, each with its exclude flag.
		if (mPhotoIds != null) {
			syncIntent.setSyncParameter("photoguids", mPhotoIds);
			syncIntent.setSyncParameter("excludephotoguids", mExcludePhotos);
		}
		if (mVideoIds != null) {
			syncIntent.setSyncParameter("videoguids", mVideoIds);
			syncIntent.setSyncParameter("excludevideoguids", mExcludeVideos);
		}
		SyncCoreServices.startSync(mContext, syncIntent);
	}

	/**
	 * Starts the sync of the selected databases (backup, or restore with mSyncAction 2) and shows
	 * its progress. A restore started without databases (from the new phone screen) restores the
	 * quick restore databases. Nothing starts while no database is selected.
	 */
	private void startSync() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - startSync -- mSyncAction : " + mSyncAction);
		}
		if (mSyncAction == 2 && (mDbIds == null || mDbIds.length == 0)) {
			setSyncMainType("restore");
			mDbIds = getResources().getIntArray(R.array.databasesForRestoreQuickSync);
			mSyncModes = getResources().getIntArray(R.array.databasesRestoreQuickSyncModes);
		}
		if (mDbIds == null || mDbIds.length == 0) {
			return;
		}
		// Read back by checkAndUpdateSyncAction when the service reports the start
		setLastSyncAction(mSyncAction);
		setUiMode(1);
		// Clears the bar and labels before the first progress message.
		mUiSyncProgress.resetUI();
		launchSyncTwice();
	}

	/**
	 * Resumes the interrupted restore. Media is restored over Wi-Fi only: without it the user is
	 * asked to turn it on first (request 37).
	 */
	private void startLastRestore() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - startLastRestore");
		}
		// Without a selection, the stored syncHasMediaDb flag decides whether Wi-Fi is required.
		boolean hasMedia = (mDbIds != null) ? isMediaSelected(mDbIds)
				: PreferencesManager.getBoolean(mContext, "Settings", "syncHasMediaDb", false);
		if (hasMedia && !PhoneStateManager.isWifiNetWork(this)) {
			PopupActivity.launchPopupNoTitle(this, R.string.popup_restore_wifi_unavailable,
					R.string.button_turn_wifi_on, R.string.button_cancel, REQUEST_CODE_WIFI_UNAVAILABLE_RESUME_RESTORE);
			return;
		}
		setSyncMainType("restore");
		setSyncAction(2);
		setLastSyncAction(2);
		setUiMode(1);
		mUiSyncProgress.resetUI();
		launchSync(mDbIds, mSyncModes, mResumeSync);
	}


	/**
	 * Keeps the non-media and/or media database ids among the given ones.
	 */
	public int[] checkDb(int[] allDbIds, boolean a_getNonMedia, boolean a_getMedia) {
		// Ids other than contacts, events, photos, videos and music are dropped whatever the
		// flags; e.g. {2, 64, 4096} with only non-media asked gives {2}.
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - checkDb  - allDbIds = " + Arrays.toString(allDbIds));
		}

		List<Integer> selectedDbIds = new ArrayList<Integer>();

		for (int i = 0; i < allDbIds.length; i++) {
			switch (allDbIds[i]) {
			case 2:
			case 2048:
				if (a_getNonMedia) {
					selectedDbIds.add(allDbIds[i]);
				}
				break;
			case 4096:
			case 8192:
			case 8388608:
				if (a_getMedia) {
					selectedDbIds.add(allDbIds[i]);
				}
				break;
			default:
				break;
			}
		}

		return convertIntegers(selectedDbIds);
	}

	/**
	 * Check sync mode according to selected DatabaseId
	 */
	public int[] checkSyncModes(int[] allDbIds, int[] allSyncModes, boolean a_getNonMedia, boolean a_getMedia) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - checkSyncModes  - allDbIds = " + Arrays.toString(allDbIds));
		}
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - checkSyncModes  - allSyncModes = " + Arrays.toString(allSyncModes));
		}

		List<Integer> selectedSyncModes = new ArrayList<Integer>();

		// When the two arrays differ in length no mode is kept and an empty array is returned,
		// even if the ids would match.
		if (allSyncModes.length == allDbIds.length) {
			for (int i = 0; i < allDbIds.length; i++) {

				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", "MainActivity - checkSyncModes  - DB Id = " + allDbIds[i] + " ,  Sync Mode = " + allSyncModes[i]);
				}

				switch (allDbIds[i]) {
				case 2:
				case 2048:
					if (a_getNonMedia) {
						selectedSyncModes.add(allSyncModes[i]);
					}
					break;
				case 4096:
				case 8192:
				case 8388608:
					if (a_getMedia) {
						selectedSyncModes.add(allSyncModes[i]);
					}
					break;
				default:
					break;
				}
			}
		}

		return convertIntegers(selectedSyncModes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/*
		 * Clear the menu before inflating in order to switch around the menu
		 * items.
		 */
		boolean onPrepareOptionsMenu = false;
		menu.clear();

		/*
		 * Check for cancelling or resuming a sync.
		 */
		if (SyncCoreServices.isSyncing(mContext) || (mSyncAction == 2)) {
			getMenuInflater().inflate(R.menu.main_sync, menu);
			onPrepareOptionsMenu = super.onPrepareOptionsMenu(menu);
		} else {
			getMenuInflater().inflate(R.menu.main, menu);
			onPrepareOptionsMenu = super.onPrepareOptionsMenu(menu);
		}
		return onPrepareOptionsMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_faq:

			displayFaq();
			break;
		case R.id.menu_settings:
			displaySettings();
			break;
		case R.id.menu_about:
			displayAbout();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void displayFaq() {
		startActivity(new Intent(this, FaqActivity.class));
	}

	/**
	 * The settings answer with the START_SPLASH action when the user must log in again.
	 */
	private void displaySettings() {
		startActivityForResultEx(new Intent(this, SettingsActivity.class), REQUEST_CODE_SETTINGS);
	}

	private void displayAbout() {
		startActivity(new Intent(this, AboutActivity.class));
	}


	/**
	 * Updates the current UI to correspond with the sync status.
	 */
	private void updateResultsInUi() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - updateResultsInUi -- mSyncFinished : " + mSyncFinished + " ,syncError = " + mSyncError + " ,mSyncHasBegun = "
					+ mSyncHasBegun + " ,mSyncStopped = " + mSyncStopped);
		}

		// If sync is over, get the outcome, else get the progress
		if (mSyncFinished) {

			// A popup still open from the progress phase is closed first, so one of the outcome
			// popups below can open.
			if (mPopupId != -1) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", "MainActivity - updateResultsInUi remove popup");
				}
				finishActivity(mPopupId);
				mPopupId = -1;
			}

			// A user stop ends without an error popup: only the history screen and a storage
			// refresh.
			if (mSyncStopped) {
				if (mSyncAction == 2) {
					mRestoreController.onRestoreCompleted(false);
				}
				exitResultOK();
				mStorageController.storageRequest();
			} else {

				mUiSyncProgress.mProgressView.setVisibility(View.INVISIBLE);

				// 0 and the codes 8225, 8214 and 8224 count as completion; every other code picks
				// an outcome below, most opening a popup only while mPopupId is -1.
				if ((mSyncError != 0) && (mSyncError != 8225) && (mSyncError != 8214) && (mSyncError != 8224)) {

					if (mSyncError == 8212) {
						// Errors 8212 and 8238 clear the interrupted marker, so no resume is
						// offered afterwards.
						PreferencesManager.setInt(this, "Settings", "syncinterruptedby", 0);
						if (mPopupId == -1) {
							mPopupId = 16;
							PopupActivity.launchPopupNoTitle(this, R.string.popup_database_client_full, R.string.button_ok, 0, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8238) {
						PreferencesManager.setInt(this, "Settings", "syncinterruptedby", 0);
						if (mPopupId == -1) {
							mPopupId = 38;
							PopupActivity.launchPopupNoTitle(this, R.string.history_status_daily_nb_reached, R.string.button_ok, 0, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8209) {
						if (mPopupId == -1) {
							// The sync notification is hidden before the account popup opens.
							SyncCoreServices.hideNotification(mContext, true);
							mPopupId = 18;
							PopupActivity.launchPopupNoTitle(this, R.string.popup_account_error, R.string.button_ok, 0, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if ((mSyncError == 8206) || (mSyncError == 8208)) {
						if (mPopupId == -1) {
							SyncCoreServices.hideNotification(mContext, true);
							mPopupId = 17;
							PopupActivity.launchPopupNoTitle(this, R.string.popup_account_blocked, R.string.button_ok, 0, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if ((mSyncError == 8236) || (mSyncError == 8240)) {
						// Calendar selection activity
						startActivityForResultEx(new Intent(this, CalendarSelection.class), 27);

					} else if (mSyncError == 8237) {
						if (mPopupId == -1) {
							mPopupId = 8;
							PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, R.string.popup_calendar_not_available, R.string.button_ok,
									mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8241) {
						// Error 8241 hides the notification and asks about the removed calendar,
						// without the mPopupId guard.
						SyncCoreServices.hideNotification(mContext, true);
						showPopupForCalendarRemovedDecided();
					} else if (mSyncError == 8239) {
						if (mPopupId == -1) {
							mPopupId = 8;
							PopupActivity
									.launchPopupNoNegative(this, R.string.popup_error_title, R.string.sync_error_media_storage_access, R.string.button_ok,
											mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if ((mSyncError == 8196) || (mSyncError == 8233) || (mSyncError == 8218)) {
						// Display popup for network issue
						int textId;
						int titleId = 0;
						int negativeButtonId = 0;
						// With the complete popup option a title and a quit button are added; quit
						// answers 10, which finishes the activity for these request codes.
						if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
							titleId = R.string.popup_error_title;
							negativeButtonId = R.string.button_quit;
						}

						// popup_network_issue is chosen when syncOverWifi is false and the phone
						// is on Wi-Fi; every other combination shows
						// popup_network_issue_wifi_auth.
						if (!SyncCoreServices.syncOverWifi(this) && PhoneStateManager.isWifiNetWork(mContext)) {
							textId = R.string.popup_network_issue;
						} else {
							textId = R.string.popup_network_issue_wifi_auth;
						}

						if (mPopupId == -1) {
							// Popup id 7 is REQUEST_CODE_NETWORK_ALERT; its answer 10 finishes the
							// activity.
							mPopupId = 7;
							PopupActivity.launchPopup(this, titleId, getString(textId), R.string.button_ok, negativeButtonId, 10,
									mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if ((mSyncError == 8242) || (mSyncError == 8226)) {
						int textId = R.string.error_server_unavailable;
						int titleId = 0;
						int negativeButtonId = 0;
						if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
							titleId = R.string.popup_error_title;
							negativeButtonId = R.string.button_quit;
						}

						if (mPopupId == -1) {
							mPopupId = 7;
							PopupActivity.launchPopup(this, titleId, getString(textId), R.string.button_ok, negativeButtonId, 10,
									mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					}
					// Roaming issue
					else if (mSyncError == 8216) {
						int textId = R.string.popup_network_roaming;
						int titleId = 0;
						int negativeButtonId = 0;
						if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
							titleId = R.string.popup_error_title;
							negativeButtonId = R.string.button_quit;
						}

						if (mPopupId == -1) {
							// Popup id 35 is REQUEST_CODE_ROAMING_ALERT, answered like the network
							// alerts.
							mPopupId = 35;
							PopupActivity.launchPopup(this, titleId, getString(textId), R.string.button_ok, negativeButtonId, 10,
									mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8194) {
						if (mPopupId == -1) {
							mPopupId = 8;
							PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, R.string.error_internal, R.string.button_ok, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8210) {
						int textId = R.string.popup_sync_unknown_device;

						if (mPopupId == -1) {
							mPopupId = 8;
							PopupActivity.launchPopup(this, R.string.popup_error_title, getString(textId), R.string.button_ok, R.string.button_quit,
									10, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8223) {
						// Error 8223 hands over to the SYNC_NOT_ALLOWED screen and closes this one
						// with result 10; without a matching activity only a log line is written
						// and this screen stays.
						try {
							final Intent intent = new Intent("com.dalvato.clonephone.SYNC_NOT_ALLOWED");

							startActivity(intent);
							setResult(10);
							finish();

						} catch (ActivityNotFoundException e) {

							if (AppConfig.DEBUG)
								Log.e("CLONEPHONE", "MainActivity - No activity found for: com.dalvato.clonephone.SYNC_NOT_ALLOWED");
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8215) {
						if (mPopupId == -1) {
							// Popup 5 asks about a critical update; onActivityResult has no case
							// for it, so its answer goes to the flow controller.
							mPopupId = 5;
							PopupActivity.launchPopup(this, R.string.update_title, R.string.update_critical_text, R.string.button_yes, R.string.button_no,
									mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8227) {
						if (mPopupId == -1) {
							mPopupId = 15;
							PopupActivity.launchPopupNoNegative(this, 0, R.string.popup_low_battery, R.string.button_ok, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8197) {
						// Error 8197 depends on the action: a restore records an error and shows a
						// network popup; a backup shows the network popup only when the stop was
						// not the user's and the phone is offline, otherwise it refreshes storage,
						// and then always moves to history.
						if (AppConfig.DEBUG) {
							Log.d("CLONEPHONE", "MainActivity - STOPPED mSyncAction : " + mSyncAction);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);

							int textId;
							int titleId = 0;
							int negativeButtonId = 0;
							if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
								titleId = R.string.popup_error_title;
								negativeButtonId = R.string.button_quit;
							}

							if (!SyncCoreServices.syncOverWifi(this) && PhoneStateManager.isWifiNetWork(mContext)) {
								textId = R.string.popup_network_issue;
							} else {
								textId = R.string.popup_network_issue_wifi_auth;
							}

							if (mPopupId == -1) {
								mPopupId = 8;
								PopupActivity.launchPopup(this, titleId, getString(textId), R.string.button_ok, negativeButtonId, 10,
										mPopupId);
							}

						} else {
							if (mPopupId == -1) {
								boolean isInteruptedbyUser = false;

								// Check if the origin of a sync interruption is the user
								// If interruption is not from the user and if the phone is not connected
								// show the network issue message, otherwise request the storage

								int syncInterruptedBy = PreferencesManager.getInt(mContext, "Settings", "syncinterruptedby", 0);

								// 1 is written when the user confirms a stop under
								// REQUEST_CODE_CONFIRM_ABORT.
								if (syncInterruptedBy == 1) {
									isInteruptedbyUser = true;
								} else {
									isInteruptedbyUser = false;
								}

								if (AppConfig.DEBUG) {
									Log.d("CLONEPHONE", "MainActivity -  isInteruptedbyUser : " + isInteruptedbyUser);
								}

								if (isInteruptedbyUser || PhoneStateManager.isNetworkConnected(this)) {
									mStorageController.storageRequest();
								} else {

									int textId;
									int titleId = 0;
									int negativeButtonId = 0;
									if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
										titleId = R.string.popup_error_title;
										negativeButtonId = R.string.button_quit;
									}

									if (!SyncCoreServices.syncOverWifi(this) && PhoneStateManager.isWifiNetWork(mContext)) {
										textId = R.string.popup_network_issue;
									} else {
										textId = R.string.popup_network_issue_wifi_auth;
									}

									mPopupId = 7;
									PopupActivity.launchPopup(this, titleId, getString(textId), R.string.button_ok, negativeButtonId,
											10, mPopupId);
								}
							}
							exitResultOK();
						}
					} else if (mSyncError == 8234) {
						// On a restore, error 8234 offers a single quit button and records the
						// error; a backup gets an OK and a quit button.
						if (mPopupId == -1) {
							mPopupId = 7;
							if (mSyncAction == 2) {
								PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, R.string.error_internal, R.string.button_quit,
										mPopupId);
								mRestoreController.setError(true);
							} else {
								PopupActivity.launchPopup(this, R.string.popup_error_title, getString(R.string.error_internal), R.string.button_ok,
										R.string.button_quit, 10, mPopupId);
							}
						}
					} else if (mSyncError == 8235) {
						if (mPopupId == -1) {
							mPopupId = 7;
							PopupActivity.launchPopup(this, R.string.popup_error_title, getString(R.string.error_delete_items), R.string.button_ok,
									R.string.button_quit, 10, mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					} else if (mSyncError == 8219) {
						// Error 8219 keeps the progress screen: the sync is marked not finished
						// and the block below skips it, so later messages keep updating the
						// progress.
						mSyncFinished = false;
						mSyncStopped = false;
						setUiMode(1);
					} else {
						// Only a failure after authentication is stored as an interruption (2),
						// which makes displayResumePopup use the last-sync-failure text.
						if (mSyncHasBegun) {
							PreferencesManager.setInt(this, "Settings", "syncinterruptedby", 2);
						}

						// Display popup for network issue
						int textId;
						int titleId = 0;
						int negativeButtonId = 0;
						if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
							titleId = R.string.popup_error_title;
							negativeButtonId = R.string.button_quit;
						}

						if (!SyncCoreServices.syncOverWifi(this) && PhoneStateManager.isWifiNetWork(mContext)) {
							textId = R.string.popup_network_issue;
						} else {
							textId = R.string.popup_network_issue_wifi_auth;
						}

						if (mPopupId == -1) {
							mPopupId = 8;
							PopupActivity.launchPopup(this, titleId, getString(textId), R.string.button_ok, negativeButtonId, 10,
									mPopupId);
						}
						if (mSyncAction == 2) {
							mRestoreController.setError(true);
						}
					}

				} else {
					// Completion clears the interrupted marker so no resume is offered.
					PreferencesManager.setInt(this, "Settings", "syncinterruptedby", 0);

					if (mSyncAction == 2) {
						// Only a clean 0 clears the restore error flag; the other completion codes
						// keep an error set earlier.
						if (mSyncError == 0) {
							mRestoreController.setError(false);
						}

						mRestoreController.onRestoreCompleted(false);
					}
					exitResultOK();

					// Update storage view
					if (mSyncError != 8214) {
						mStorageController.storageRequest();
					}
					else if ((mSyncError == 8214) && (AppConfig.DISPLAY_ERROR_ON_SAME_REQUEST == false)) {
						mStorageController.storageRequest();
					}
				}

				// Runs after both the error and the completion branches, so every finished,
				// non-stopped sync with mSyncAction 2 reports completion, except error 8219; then,
				// as in the completion branch, exitResultOK reads the restore stage just written.
				if ((mSyncAction == 2) && (mSyncError != 8219)) {
					mRestoreController.onRestoreCompleted(false);
					exitResultOK();
				}
			}
		} else {
			// While running, item progress shows when items are counted and no stop is pending;
			// otherwise the step label from the handler shows.
			if ((mItemsCount != 0) && !mSyncStopped) {
				mUiSyncProgress.mViewContactsDetails.setVisibility(View.VISIBLE);
				mUiSyncProgress.mViewContactsDetails.setText(getProgressDetails());
				mUiSyncProgress.mName.setText(mDbName);
			} else {
				mUiSyncProgress.mName.setText(mText);
				if (mSyncStopped) {
				}
				mUiSyncProgress.mViewContactsDetails.setVisibility(View.GONE);
			}

			// Progress is finished items times 100 plus the byte fraction of the current one,
			// matching PRECISION units per item; e.g. item 3 of 10 with 400 of 800 bytes gives 200
			// + 50 = 250 of 1000. Without a byte total the current item counts whole: 3 × 100 =
			// 300.
			if (mTotalSize != 0) {
				mUiSyncProgress.mSyncProgressBar.setProgress((mCurrentItem - 1) * 100 + (int) (mCurrentSize * 100 / mTotalSize));
			} else {
				mUiSyncProgress.mSyncProgressBar.setProgress(mCurrentItem * 100);
			}
		}
	}

	private void startActivityForResultEx(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Answers of the popups and screens started for a result; the request codes of the flow
	 * controller (delete and storage errors) go on to it.
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - onActivityResult req : " + a_RequestCode + ", res : " + a_ResultCode);
		}
		// The popup shown is closed: the next one may show
		if (a_RequestCode == mPopupId) {
			mPopupId = -1;
		}

		switch (a_RequestCode) {
		case REQUEST_CODE_SETTINGS:
			if (a_Data != null && ACTION_START_SPLASH.equals(a_Data.getAction())) {
				startActivity(new Intent(this, SplashScreen.class));
				finish();
			}
			break;

		case REQUEST_CODE_SYNC_INTERRUPTED:
		case REQUEST_CODE_CLICK_SYNC_INTERRUPTED:
		case REQUEST_CODE_CLICK_SYNC_INTERRUPTED_ON_NOTIFICATION_CLICK:
			// RESULT_OK resumes the suspended sync through the service.
			if (a_ResultCode == RESULT_OK) {
				mResumeSync = true;
				SyncCoreServices.resumeLastSync(mContext);
			} else if (a_ResultCode == 12) {
				// The interrupted sync is given up, and no longer offered
				PreferencesManager.setInt(this, "Settings", "syncinterruptedby", 0);
				// Only a declined popup from the main button goes on to a fresh backup.
				if (a_RequestCode == REQUEST_CODE_CLICK_SYNC_INTERRUPTED) {
					onClickStartSync();
				}
			}
			break;

		case REQUEST_CODE_CONFIRM_ROAMING:
			if (a_ResultCode == RESULT_OK) {
				mAcceptRoaming = true;
				mStorageController.deleteRequest();
			}
			break;

		case REQUEST_CODE_MEDIA_WIFI_SYNC:
			// "Clone now" from the Wi-Fi screen
			if (a_ResultCode == RESULT_OK) {
				mStorageController.deleteRequest();
			}
			break;

		case REQUEST_CODE_CONFIRM_ABORT:
			if (a_ResultCode == RESULT_OK) {
				// The stop is marked before the service is asked, so messages arriving meanwhile
				// show the suspending text and the final one ends through the stopped branch of
				// updateResultsInUi.
				mSyncStopped = true;
				PreferencesManager.setInt(this, "Settings", "syncinterruptedby", 1);
				mText = getString(R.string.sync_sync_suspending);
				updateResultsInUi();
				SyncCoreServices.stopSync(mContext, true);
			}
			break;

		case REQUEST_CODE_NETWORK_ALERT:
		case REQUEST_CODE_SYNC_ALERT:
		case REQUEST_CODE_ROAMING_ALERT:
			// The quit button of the network popups
			if (a_ResultCode == 10) {
				finish();
			}
			break;

		case REQUEST_MANAGE_DATA:
			if (a_ResultCode == RESULT_OK && a_Data != null) {
				getSyncParams(a_Data);
				// The new selection is checked against the space left before a backup
				mMainFlowController.setCurrentAction(4);
				mStorageController.fetchStorageDataLocally();
			}
			break;

		case REQUEST_OVERQUOTA_REACHED:
			if (a_ResultCode == RESULT_OK) {
				AppUiConstants.opnenUrl(this, R.string.learn_how_to_upgrade_url);
			} else if (a_ResultCode == RESULT_MANAGE_DATA) {
				manageDB();
			}
			break;

		case REQUEST_CODE_CALENDAR_SELECTION:
			// A calendar is chosen: the sync it stopped starts again
			if (a_ResultCode == RESULT_OK) {
				if (mSyncAction == 2) {
					startSync();
				} else {
					deleteRequest(false, false);
				}
			}
			break;

		case REQUEST_CODE_POPUP_SKIP_RESTORE:
			if (a_ResultCode == RESULT_OK) {
				// Writes the same values as the go-to-setup button, then opens
				// RestoreSkipActivity.
				PreferenceManagerUi.setRestoreDonePreference(this, 3);
				onRestoreComplete();
				PreferencesManager.setInt(mContext, "Settings", "PREFS_REDIRECT_TO", 1);
				PreferenceManagerUi.setGetStorageErrorPreference(this, 4);
				mCurrentMode = 0;
				startActivity(new Intent(this, RestoreSkipActivity.class));
				finish();
			}
			break;

		case REQUEST_CODE_WIFI_UNAVAILABLE:
			if (a_ResultCode == RESULT_OK) {
				startActivityForResultEx(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_WIFI_SETTINGS);
			}
			break;

		case REQUEST_CODE_WIFI_SETTINGS:
			// The result code is not read; the full restore starts only if Wi-Fi is now active.
			if (PhoneStateManager.isWifiNetWork(this)) {
				mRestoreController.onRestoreFullStart();
			}
			break;

		case REQUEST_CODE_WIFI_UNAVAILABLE_RESUME_RESTORE:
			if (a_ResultCode == RESULT_OK) {
				startActivityForResultEx(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_WIFI_SETTINGS_RESUME_RESTORE);
			}
			break;

		case REQUEST_CODE_WIFI_SETTINGS_RESUME_RESTORE:
			if (PhoneStateManager.isWifiNetWork(this)) {
				startLastRestore();
			}
			break;

		default:
			// Request codes without a case here, such as the calendar-removed popup (32), go to
			// the flow controller.
			mMainFlowController.onActivityResult(a_RequestCode, a_ResultCode, a_Data);
			break;
		}
	}


	/**
	 * Returns the number of items synced as a percentage.
	 * 
	 * @return Percentage string to display during progress
	 */
	private String getContactProgress() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - getContactProgress");
		}
		// Integer percentage, e.g. 7 of 12 gives 700 / 12 = 58; with no item count the previous
		// percentage is returned.
		if (mItemsCount != 0) {
			mBackedUpPercentage = (mCurrentItem * 100) / mItemsCount;
		}
		return Integer.toString(mBackedUpPercentage);
	}

	/**
	 * Set progress details
	 * 
	 * @return Status string to display during progress
	 */
	private String getProgressDetails() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "MainActivity - getProgressDetails");
		}
		String result;

		// Contacts, SMS and events show the current item name; files and media show a prefix plus
		// the item number; other ids show nr and the number.
		switch (mCurrentSyncDbId) {
		case 2:
		case 64:
		case 2048:
			result = mContactName;
			break;
		case 4:
		case 4096:
		case 8192:
		case 8388608:
			result = getString(R.string.media_sync_prefix) + mCurrentItem;
			break;

		default:
			result = "nr" + mCurrentItem;

			break;
		}

		return result;
	}

    /**
     * Ends a sync on screen: reloads the history and storage list, then shows history unless the
     * restore stage is 4 or 5, where only the storage error preference is set to 2. For those
     * stages onRestoreCompleted switches to history itself, and callers that run it first let this
     * method read the stage it just wrote.
     */
    private void exitResultOK() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - exitResultOK -- SyncAction : " + mSyncAction);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - exitResultOK -- mSyncHasBegun : " + mSyncHasBegun);
        updateLastSyncHistory();
        updateLastOperations();
        int restoreStage = PreferenceManagerUi.getRestoreDonePreference(this);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - exitResultOK -- restoreStage : " + restoreStage);

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - exitResultOK -- mSyncStopped : " + mSyncStopped + " mSyncAction - " + mSyncAction);

        if (restoreStage != 4 && restoreStage != 5) {
            setUiMode(2);
        } else {
            PreferenceManagerUi.setGetStorageErrorPreference(this, 2);
        }
    }

    /**
     * Opens NewPhoneDetectedActivity for an existing user or sync status 0, with new_phone true
     * for status 1 and false for 0, and closes this screen; otherwise nothing happens.
     */
    private void startRestoreActivity(boolean isRestoreAbortedManually) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - startRestoreActivity  isRestoreAbortedManually  -  " + isRestoreAbortedManually);
        final VoxAccount mAccount = VoxAccount.getVoxAccount(mContext);
        if (mAccount.getExistingUser() || mAccount.getSyncStatus() == 0) {
            final Intent intent = new Intent(MainActivity.this, NewPhoneDetectedActivity.class);
            if (mAccount.getSyncStatus() == 1) {
                intent.putExtra("new_phone", true);
            } else if (mAccount.getSyncStatus() == 0) {
                intent.putExtra("new_phone", false);
            }
            intent.putExtra("restore_aborted_manually", isRestoreAbortedManually);

            startActivity(intent);
            finish();
        }

    }

    private void onClickCancel() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - onClickCancel");
        // The confirmation counts as the open popup: no outcome popup opens over it, and a sync
        // that ends or restarts closes it first.
        mPopupId = 9;
        PopupActivity.launchPopupNoTitle(MainActivity.this, R.string.stop_sync, R.string.button_yes, R.string.button_no, mPopupId);
    }

    /**
     * Listens for the four service broadcasts; registering with the internal broadcast permission
     * limits them to senders holding it. The flag makes repeated calls register once.
     */
    private void registerSyncReceiver() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - registerSyncReceiver");
        if (!mSyncReceiverRegistered) {
            mSyncReceiverRegistered = true;
            mBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, final Intent intent) {
                    if (AppConfig.DEBUG)
                        Log.d("CLONEPHONE", "MainActivity - registerSyncReceiver - onReceive : " + intent.getAction());

                    if (intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated")) {
                        if (AppConfig.DEBUG)
                            Log.d("CLONEPHONE", "MainActivity - registerSyncReceiver ACTION_SYNC_TERMINATED");
                        // Each ended request lowers mSyncsLeft and the end screen shows once none
                        // are left; e.g. 2 becomes 1 after the first request and 0 after the
                        // second.
                        if (--mSyncsLeft <= 0) {
                            exitResultOK();
                        }
                    } else if (intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.syncstarted")) {
                        if (AppConfig.DEBUG)
                            Log.d("CLONEPHONE", "MainActivity - registerSyncReceiver ACTION_SYNC_STARTED");
                        // A start reloads the action stored by startSync from preferences, so the
                        // progress labels match it.
                        checkAndUpdateSyncAction();
                        setUiMode(1);
                        mUiSyncProgress.resetUI();
                    } else if (intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.syncstate")) {
                        final int syncState = intent.getIntExtra("syncstate", -1);
                        if (AppConfig.DEBUG)
                            Log.d("CLONEPHONE", "MainActivity - registerSyncReceiver ACTION_SYNC_STATE");

                        // A state broadcast outside progress mode switches to it; inside progress
                        // mode only state 0 reloads the action and refreshes the labels.
                        if (mCurrentMode != 1) {
                            checkAndUpdateSyncAction();
                            setUiMode(1);
                        } else {
                            if (syncState == 0) {
                                checkAndUpdateSyncAction();
                                modifyProgressPanel();
                            }
                        }

                    } else if (intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart")) {
                        final int retcode = intent.getIntExtra("syncretcode", 0);
                        // A request the service refused still counts as ended; 8219 keeps the
                        // progress screen.
                        mSyncsLeft--;
                        if (retcode == 8219) {
                            if (AppConfig.DEBUG)
                                Log.d("CLONEPHONE", "MainActivity - registerSyncReceiver ACTION_SYNC_CANNOT_START");
                            setUiMode(1);
                        }
                    }
                }

            };

            final IntentFilter iFilter = new IntentFilter("uk.co.ee.clonephone.service.sync.SyncManager.syncstarted");
            iFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.syncstate");
            iFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart");
            iFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated");

            this.registerReceiver(mBroadcastReceiver, iFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
        }
    }

    private void unregisterSyncReceiver() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - unregisterSyncReceiver");
        if (mSyncReceiverRegistered) {
            mSyncReceiverRegistered = false;

            this.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    private void setAutoClonePanelVisibility(final int visibility) {

        panel_auto_clone_layout.setVisibility(visibility);
    }

    private void setCloneTipsPanelVisibility(final int visibility) {

        panel_clone_or_history_tips_layout.setVisibility(visibility);
    }

    private void setLastCloneHistoryPanelVisibility(final int visibility) {

        panel_last_clone_history_layout.setVisibility(visibility);
    }

    private void setProgressPanelVisibility(final int visibility) {

        panel_progress_layout.setVisibility(visibility);
    }

    private void setProgressDonePanelVisibility(final int visibility) {

        panel_progress_done_layout.setVisibility(visibility);
    }

    private void setStoragebarPanelVisibility(final int visibility) {

        panel_storagebar_layout.setVisibility(visibility);
    }

    private void setPlanPanelVisibility(final int visibility) {

        panel_plan_details_layout.setVisibility(visibility);

    }

    private void setStorageWarningPanelVisibility(final int visibility) {

        panel_storage_limit_warning_layout.setVisibility(visibility);

    }

    private void setWarningPanelVisibility(final int visibility) {

        panel_warning_layout.setVisibility(visibility);

    }

    private void setFooterPanelVisibility(final int visibility) {

        panel_footer.setVisibility(visibility);

    }

    private void setFooterPanelEnable(final Boolean enabled) {

        panel_footer.setEnabled(enabled);

    }

    /**
     * Applies a UI mode: stores it, shows and hides the panels for it, then refreshes every
     * panel's content and scrolls to the top. A value outside 0 to 3 keeps the old mode but still
     * refreshes the panels.
     */
    private void setUiMode(final int newMode) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - " + "setUiMode : " + newMode + " (" + mCurrentMode + ")");
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - " + "setUiMode - " + "SyncAction " + mSyncAction);
        // 0 hides the storage warning in main and history modes; any other value shows it.
        final int storageWarningStatus = PreferencesManager.getInt(mContext, "Settings",
                "storage_warning_status", 0);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - " + "setUiMode - " + "storageWarningStatus "
                    + storageWarningStatus);
        // Only set-clone mode reads this, so entering it again does not redo the observers.
        boolean isOldNewSame = newMode == mCurrentMode;
        int oldMode = mCurrentMode;
        mCurrentMode = newMode;
        switch (newMode) {
            case 0:
                setAutoClonePanelVisibility(View.VISIBLE);
                setLastCloneHistoryPanelVisibility(View.VISIBLE);
                setPlanPanelVisibility(View.VISIBLE);
                setStoragebarPanelVisibility(View.VISIBLE);
                setFooterPanelVisibility(View.VISIBLE);
                if (storageWarningStatus == 0)
                    setStorageWarningPanelVisibility(View.GONE);
                else
                    setStorageWarningPanelVisibility(View.VISIBLE);
                setProgressPanelVisibility(View.GONE);
                setProgressDonePanelVisibility(View.GONE);
                setCloneTipsPanelVisibility(View.GONE);
                setWarningPanelVisibility(View.GONE);

                break;
            case 1:
                setProgressPanelVisibility(View.VISIBLE);
                setProgressDonePanelVisibility(View.GONE);
                setAutoClonePanelVisibility(View.GONE);
                setCloneTipsPanelVisibility(View.GONE);
                setLastCloneHistoryPanelVisibility(View.GONE);
                setPlanPanelVisibility(View.GONE);
                setStorageWarningPanelVisibility(View.GONE);
                setStoragebarPanelVisibility(View.GONE);
                setFooterPanelVisibility(View.GONE);
                setWarningPanelVisibility(View.GONE);
                // In progress mode the main button acts as stop, so it is enabled.
                setSyncButtonEnable(true);
                break;
            case 2:
                setCloneTipsPanelVisibility(View.VISIBLE);
                setLastCloneHistoryPanelVisibility(View.VISIBLE);
                setFooterPanelVisibility(View.VISIBLE);
                setProgressDonePanelVisibility(View.VISIBLE);
                // After a restore the storage bar hides, and stages 1, 4, 5 and 6 also hide the
                // tips, history and footer, leaving the restore result panel and its choices.
                if (mSyncAction == 2) {
                    int restoreStage = PreferenceManagerUi.getRestoreDonePreference(this);
                    if (AppConfig.DEBUG)
                        Log.d("CLONEPHONE", "MainActivity - " + "setUiMode -- UI_MODE_SYNC_HISTORY-- restoreStage : "
                                + restoreStage);
                    setStoragebarPanelVisibility(View.GONE);

                    if (restoreStage == 1
                            || restoreStage == 4
                            || restoreStage == 6
                            || restoreStage == 5) {
                        setCloneTipsPanelVisibility(View.GONE);
                        setLastCloneHistoryPanelVisibility(View.GONE);
                        setFooterPanelVisibility(View.GONE);

                    }

                } else {
                    if (AppConfig.DEBUG)
                        Log.d("CLONEPHONE", "MainActivity - " + "setUiMode - " + "VISIBLE");
                    setStoragebarPanelVisibility(View.VISIBLE);
                }
                setProgressPanelVisibility(View.GONE);
                if (storageWarningStatus == 0)
                    setStorageWarningPanelVisibility(View.GONE);
                else
                    setStorageWarningPanelVisibility(View.VISIBLE);

                setPlanPanelVisibility(View.GONE);
                setAutoClonePanelVisibility(View.GONE);

                setWarningPanelVisibility(View.GONE);

                setSyncButtonEnable(true);

                break;
            case 3:
                setFooterPanelVisibility(View.VISIBLE);
                setPlanPanelVisibility(View.VISIBLE);
                setWarningPanelVisibility(View.VISIBLE);
                setProgressPanelVisibility(View.GONE);
                setProgressDonePanelVisibility(View.GONE);
                setStorageWarningPanelVisibility(View.GONE);
                setCloneTipsPanelVisibility(View.GONE);
                setAutoClonePanelVisibility(View.GONE);
                setLastCloneHistoryPanelVisibility(View.GONE);
                setStoragebarPanelVisibility(View.GONE);
                if (!isOldNewSame)
                    updateSyncObserver();

                break;
            default:
                mCurrentMode = oldMode;
                break;

        }

        // Content refresh runs for every mode, whether a panel is visible or not.
        modifyProgressPanel();
        modifyCloneHistoryTipsPanel();
        modifyFooterPanel();
        modifyLastSyncHistoryPanel();
        modifyPlanDetailsPanel();
        setSyncButtonVisibility();
        modifyAutoClonePanel();
        modifyProgressDonePanel();
        modifyStoragebarPanel();
        modifyWarningPanel();
        modifyHeader();
        scrollTop();
    }

    public void scrollTop() {
        final ScrollView scroll = (ScrollView) findViewById(R.id.scrollview);
        scroll.fullScroll(View.FOCUS_UP);
    }

    /**
     * Swaps the section header for the layout of the current mode, with the image in modes 0 and 3
     * and without in 1 and 2. The old view is removed and the new one inserted at the same index,
     * keeping its place among siblings; the title is then looked up in the new view and given the
     * bold font.
     */
    private void modifyHeader() {
        int optionID = -1;
        int stringID = R.string.header_clone_phone;
        TextView sectionTitleText = (TextView) findViewById(R.id.sectionTitleTextMain);
        ImageView header_icon = (ImageView) findViewById(R.id.header_icon);

        switch (mCurrentMode) {
            case 0:
            case 3:
                optionID = R.layout.section_header;
                sectionTitleText.setVisibility(View.VISIBLE);
                header_icon.setVisibility(View.VISIBLE);
                break;
            case 2:
            case 1:
                optionID = R.layout.section_header_with_out_image;
                sectionTitleText.setVisibility(View.GONE);
                header_icon.setVisibility(View.GONE);
                break;
        }
        if (optionID != -1) {
            View sectionTitle = findViewById(R.id.sectionTitle);
            ViewGroup sectionTitleParent = (ViewGroup) sectionTitle.getParent();
            int indexOfSectionTitle = sectionTitleParent.indexOfChild(sectionTitle);
            sectionTitleParent.removeView(sectionTitle);
            sectionTitle = getLayoutInflater().inflate(optionID, sectionTitleParent, false);
            sectionTitleParent.addView(sectionTitle, indexOfSectionTitle);
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/ee_nobblee_bold.otf");
            if (mCurrentMode == 0 || mCurrentMode == 3)
                sectionTitleText = (TextView) findViewById(R.id.sectionTitleTextMain);
            else
                sectionTitleText = (TextView) findViewById(R.id.sectionTitleText);
            sectionTitleText.setText(stringID);
            sectionTitleText.setTypeface(font);
        }

    }

    /**
     * set auto sync panel according to whether the auto sync is activated or
     * not.
     */
    private void modifyAutoClonePanel() {
        getMode();
        if (mAutoSyncActivated || mCurrentMode == 3) {
            // In set-clone mode with automatic backup off, the listener is detached while the box
            // is ticked, so setMode does not run and the stored mode stays off; it is reattached
            // right after.
            mAutoSyncCheckBox.setOnCheckedChangeListener(mAutoSyncActivated ? this : null);
            mAutoSyncCheckBox.setChecked(true);
            mAutoSyncCheckBox.setOnCheckedChangeListener(this);
        } else
            mAutoSyncCheckBox.setChecked(false);

    }

    private void modifyProgressDonePanel() {
        TextView sync_progress_label = (TextView) panel_progress_done_layout.findViewById(R.id.sync_progress_label);

        final View quikRestoreWithMMLayout = panel_progress_done_layout.findViewById(R.id.quikRestoreLayout);
        final View quikRestoreNoMMLayout = panel_progress_done_layout.findViewById(R.id.quikRestoreNoMMLayout);
        quikRestoreWithMMLayout.setVisibility(View.GONE);
        quikRestoreNoMMLayout.setVisibility(View.GONE);

        if (mSyncAction == 2) {

            // Stage 2 shows the restore-completed label, stages 1 and 6 the quick-restore label;
            // every stage other than 2 also shows one of the two restore choice layouts, picked by
            // FullRestoreEnable.
            int restoreStage = PreferenceManagerUi.getRestoreDonePreference(this);
            if (restoreStage == 2) {
                sync_progress_label.setText(R.string.restore_completed);
            } else {
                if (restoreStage == 1
                        || restoreStage == 6) {
                    sync_progress_label.setText(R.string.quick_restore_completed);
                }

                boolean fullRestoreEnable = PreferencesManager.getBoolean(this, "Settings", "FullRestoreEnable", false);
                if (fullRestoreEnable == true) {
                    quikRestoreWithMMLayout.setVisibility(View.VISIBLE);
                } else {
                    quikRestoreNoMMLayout.setVisibility(View.VISIBLE);
                    updateQuickRestoreNoMMUI();
                }
            }
        } else {
            sync_progress_label.setText(R.string.clone_completed);
        }
    }

    private void updateQuickRestoreNoMMUI() {
        // Plan 101, also the default, has its own setup text; 102 and 103 share one; other values
        // leave the text as it was.
        int a_plan = PreferencesManager.getInt(this, "Settings", "userClassCurrent", 101);
        TextView restore_skip_text_setup = (TextView) findViewById(R.id.restore_skip_text_setup);

        switch (a_plan) {
            case 101:
                restore_skip_text_setup.setText(R.string.restore_skip_t1_setup_text);
                break;

            case 102:
            case 103:
                restore_skip_text_setup.setText(R.string.restore_skip_setup_text);
                break;

        }
    }

    public void SetViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    private void modifyStoragebarPanel() {
        updateLastSyncHistoryDbList();
        final TextView txt = (TextView) panel_storagebar_layout.findViewById(R.id.storageMaxText);
        // AvailableSpaceAll falls back to AVAILABLE_SPACE_T1 when not stored.
        final long totalspace = PreferencesManager.getLong(MainActivity.this, "Settings", "AvailableSpaceAll", AppConfig.AVAILABLE_SPACE_T1);
        txt.setText(AppConfig.conversionToRequiredFormat(MainActivity.this, totalspace));


    }

    private void modifyWarningPanel() {
        TextView view = (TextView) panel_warning_layout.findViewById(R.id.warning_heading2);
        TextView view1 = (TextView) panel_warning_layout.findViewById(R.id.warning_paragraph1);
        switch (mCurrentMode) {
            default:
                break;
        }
    }

    private void modifyStorageLimitWarningPanel(final boolean isAlmostReached) {
        TextView heading = (TextView) panel_storage_limit_warning_layout.findViewById(R.id.storage_limit_warning_heading2);
        TextView desc = (TextView) panel_storage_limit_warning_layout.findViewById(R.id.storage_limit_warning_paragraph1);
        // false means the limit is reached and uses the reached background, red icon and white
        // text; true uses the almost-reached background, yellow icon and heading color.
        if (isAlmostReached == false) {
            panel_storage_limit_warning_layout.setBackgroundResource(R.drawable.shape_storage_limit_reached_background);
            heading.setText(R.string.storage_limit_warning_reached_1);
            heading.setTextColor(getResources().getColor(R.color.solid_white));
            heading.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alert_red, 0, 0);
            desc.setText(R.string.storage_limit_warning_reached_2);
            desc.setTextColor(getResources().getColor(R.color.solid_white));
        } else {
            panel_storage_limit_warning_layout.setBackgroundResource(R.drawable.shape_storage_limit_almost_reached_background);
            heading.setText(R.string.storage_limit_warning_almost_reached_1);
            heading.setTextColor(getResources().getColor(R.color.heading1_text));
            heading.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alert_yellow, 0, 0);
            desc.setText(R.string.storage_limit_warning_almost_reached_2);
            desc.setTextColor(getResources().getColor(R.color.heading1_text));
        }
    }

    /*
     * update panel_progress_layout
     */
    private void modifyProgressPanel() {
        TextView sync_progress_label = (TextView) panel_progress_layout.findViewById(R.id.sync_progress_label);
        TextView clone_progress_text_1 = (TextView) panel_progress_layout.findViewById(R.id.clone_progress_text_1);
        TextView clone_progress_text_3 = (TextView) panel_progress_layout.findViewById(R.id.clone_progress_text_3);
        RelativeLayout clone_progress_text_3_layout = (RelativeLayout) panel_progress_layout.findViewById(R.id.clone_progress_text_3_layout);
        Button hide_application = (Button) panel_progress_layout.findViewById(R.id.hide_application);
        ImageView bullet_1 = (ImageView) panel_progress_layout.findViewById(R.id.bullet_1);

        // Restore progress hides the stop button, the third text line and the first bullet; backup
        // progress shows them.
        if (mSyncAction == 2) {
            setStopButtonForRestore();
            sync_progress_label.setText(R.string.restore_in_progress);
            sync_progress_label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_restore, 0, 0, 0);
            clone_progress_text_1.setText(R.string.restore_progress_text_1);
            clone_progress_text_3_layout.setVisibility(View.GONE);
            hide_application.setText(R.string.button_hide_app);
            bullet_1.setVisibility(View.GONE);
        } else {
            setStopButtonForRestore();
            sync_progress_label.setText(R.string.clone_in_progress);
            sync_progress_label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_yourclone28x28px, 0, 0, 0);
            clone_progress_text_1.setText(R.string.clone_progress_text_1);
            clone_progress_text_3_layout.setVisibility(View.VISIBLE);
            hide_application.setText(R.string.button_hide_app);
            hide_application.setCompoundDrawables(null, null, null, null);
            bullet_1.setVisibility(View.VISIBLE);
        }
    }

    private void setStopButtonForRestore() {
        if (mSyncAction == 2) {
            Button stop_sync = (Button) panel_progress_layout.findViewById(R.id.stop_sync);
            if (stop_sync != null)
                stop_sync.setVisibility(View.GONE);
        } else {

            Button stop_sync = (Button) panel_progress_layout.findViewById(R.id.stop_sync);
            if (stop_sync != null)
                stop_sync.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Makes onCreate on recreation drop startsync from the launch intent.
        outState.putBoolean("alreadyLoad", true);
        if (mRestoreController != null) {
            outState.putBoolean("isquickrestore", mRestoreController.isQuickRestore);
            outState.putBoolean("isrestoreerror", mRestoreController.isError);
        }
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the saved flags overwrite the defaults of the newly built
        // controller.
        if (savedInstanceState != null && mRestoreController != null) {
            mRestoreController.setQuickRestore(savedInstanceState.getBoolean("isquickrestore"));
            mRestoreController.setError(savedInstanceState.getBoolean("isrestoreerror"));

        }
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - dispatchKeyEvent -- mCurrentMode : " + this.mCurrentMode);

		boolean ret = true;
		// Only key-down events are handled here; returning true consumes them.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK: {
					// Back during progress asks to stop a backup; during a restore it is consumed
					// with no effect.
					if (1 == mCurrentMode) {
						if (mSyncAction != 2)
							doClickCancel();
						return ret;
					}
					else if (2 == mCurrentMode) {
						// Back on the history screen: a restore not at stage 2 closes the screen
						// for later, a restore at stage 2 returns to set-clone mode, a backup
						// returns to main.
						int restoreProgress = PreferenceManagerUi.getRestoreDonePreference(this);
						if (mSyncAction == 2 && restoreProgress != 2)
							mRestoreController.onRestoreLater();
						else if (mSyncAction == 2)
							mRestoreController.onRestoreBackManually();
						else
							setUiMode(0);
						return ret;
					}
					else if ((3 == mCurrentMode) || (0 == mCurrentMode)) {
						// Main and set-clone modes close on back.
						finish();
						return ret;
					}
					break;
				}

				case KeyEvent.KEYCODE_HOME: {
					// Home on the history screen is consumed: a restore not at stage 2 closes the
					// screen, a restore at stage 2 clears the restore state, a backup does
					// nothing.
					if (2 == mCurrentMode) {
						int restoreProgress = PreferenceManagerUi.getRestoreDonePreference(this);
						if ((mSyncAction == 2) && (restoreProgress != 2))
							mRestoreController.onRestoreLater();
						else {
							if (mSyncAction == 2)
								onRestoreComplete();
						}
						return ret;
					}
					break;
				}
			}
		}

		// Other keys and key-up events get the default handling.
		ret = super.dispatchKeyEvent(event);
		return ret;
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Every change of the box, by touch or by code while the listener is attached, stores the
		// backup mode.
		setMode();
	}

	private void updateLastOperations() {
	}

	/**
	 * Modifies the plan details panel
	 */
	private void modifyPlanDetailsPanel() {
		TextView voiceTextData = (TextView) panel_plan_details_layout.findViewById(R.id.storageType);
		long totalspace = PreferencesManager.getLong(this,"Settings","AvailableSpaceAll",AppConfig.AVAILABLE_SPACE_T1);

		voiceTextData.setText(AppConfig.conversionToRequiredFormat(this,totalspace));

		TextView planText = (TextView) panel_plan_details_layout.findViewById(R.id.planType);
		// Plans 101 to 103 pick the plan label; other values leave it.
		int a_plan = PreferencesManager.getInt(this, "Settings", "userClassCurrent", 101);

		switch ( a_plan )
		{
		case 101:
			planText.setText(R.string.plan_type_T1);
			break;
		case 102:
			planText.setText(R.string.plan_type_T2);
			break;
		case 103:
			planText.setText(R.string.plan_type_T3);
			break;
		}

		TextView lockWipeText = (TextView) panel_plan_details_layout.findViewById(R.id.lock_wipe_details);
		TextView lockWipeText_1 = (TextView) panel_plan_details_layout.findViewById(R.id.lock_wipe_Text);
		// An enabled feature turns its title into a link with a chevron and hides the description;
		// a disabled one shows the description and drops the chevron.
		if ( AppUiConstants.isFeatureEnable(this,4) ) {
			lockWipeText.setVisibility(View.GONE);
			lockWipeText_1.setTextColor(getResources().getColorStateList(R.drawable.link_text_bckg));
			lockWipeText_1.setText(R.string.settings_lockNwipe_header);
			lockWipeText_1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_aqua, 0);
			lockWipeText_1.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.panel_drawable_padding));
		} else {
			lockWipeText.setVisibility(View.VISIBLE);
			lockWipeText_1.setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0);
		}

		TextView phoneLocatorText = (TextView) panel_plan_details_layout.findViewById(R.id.phone_locator_details);
		TextView phoneLocatorText_1 = (TextView) panel_plan_details_layout.findViewById(R.id.phone_locator_Text);
		if ( AppUiConstants.isFeatureEnable(this,8) ) {
			phoneLocatorText.setVisibility(View.GONE);
			phoneLocatorText_1.setTextColor(getResources().getColorStateList(R.drawable.link_text_bckg));
			phoneLocatorText_1.setText(R.string.settings_phone_locator);
			phoneLocatorText_1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_aqua, 0);
			phoneLocatorText_1.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.panel_drawable_padding));
		} else {
			phoneLocatorText.setVisibility(View.VISIBLE);
			phoneLocatorText_1.setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0);
		}

		TextView insuranceText = (TextView) panel_plan_details_layout.findViewById(R.id.insurance_details);
		TextView insuranceText_1 = (TextView) panel_plan_details_layout.findViewById(R.id.insurance_Text);
		if ( AppUiConstants.isFeatureEnable(this,16) ) {
			insuranceText.setVisibility(View.GONE);
			insuranceText_1.setTextColor(getResources().getColorStateList(R.drawable.link_text_bckg));
			insuranceText_1.setText(R.string.settings_insurance_header);
			insuranceText_1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_aqua, 0);
			insuranceText_1.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.panel_drawable_padding));
		} else {
			insuranceText.setVisibility(View.VISIBLE);
			insuranceText_1.setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0);
		}

		Button btn_upgrade = (Button)findViewById(R.id.btn_upgrade);
		// In set-clone mode the upgrade button becomes the start button, enabled only when
		// databases are selected.
		switch (mCurrentMode) {
			case 0:
			case 1:
			case 2:
			{
				btn_upgrade.setEnabled(true);
				btn_upgrade.setText(R.string.button_upgrade);
			}
			break;

			case 3:
			{
				btn_upgrade.setText(R.string.clonephone_my_phone);
				if ( mDbIds != null && ( mDbIds.length > 0 ) )
					btn_upgrade.setEnabled(true);
				else
					btn_upgrade.setEnabled(false);
			}
			break;
		}
	}

	/**
	 * Modifies the clone or history tips panel
	 */
	private void modifyCloneHistoryTipsPanel() {
		TextView syncTipsTextView = null;
		try
		{
			syncTipsTextView = (TextView) panel_clone_or_history_tips_layout.findViewById(R.id.syncTips);
			TextView restoreTipsTextView = (TextView) panel_clone_or_history_tips_layout.findViewById(R.id.restoreTips);

			int id;

			// A restore shows the restore tips; a backup shows the tip matching the automatic
			// backup setting.
			if (mSyncAction == 2)
			{
				id = R.string.restore_tips_text_1;
				restoreTipsTextView.setVisibility(View.VISIBLE);
				syncTipsTextView.setText(id);
			}
			else
			{
				if ( mAutoSyncActivated )
					id = R.string.clone_tips_auto_on;
				else
					id = R.string.clone_tips_auto_off;

				syncTipsTextView.setText(id);
				restoreTipsTextView.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			Log.e("CLONEPHONE", "MainActivity -  modifyCloneHistoryTipsPanel ", e);
		}
	}

	/**
	 * Modify the panel_footer view
	 */
	private void modifyFooterPanel() {
		int id = R.string.clonephone_my_phone;
		Button btTesxt = (Button) panel_footer.findViewById(R.id.one_button_main);

		// The main button label follows the mode; progress and history share the done label, with
		// a restore variant.
		switch (mCurrentMode) {
			case 0:
				id = R.string.clonephone_my_phone;
				break;

			case 1:
			case 2:
				if (mSyncAction != 2)
					id = R.string.button_done;
				else
					id = R.string.btn_restore_done;
				break;

			case 3:
				id = R.string.button_set_clone;
				break;
		}

		btTesxt.setText(id);
	}

	/**
	 * Modifies the panel_last_sync_history view
	 */
	private void modifyLastSyncHistoryPanel() {
		int id = R.string.last_clone_text;
		if ( mHistory != null && AppConfig.DEBUG )
			Log.d("CLONEPHONE","MainActivity - modifyLastSyncHistoryPanel : mHistory.Type - " + mHistory.Type);

		// The history header reads restore when synclastaction is 2 and clone otherwise.
		int lastSyncAction = PreferencesManager.getInt(this,"Settings","synclastaction",1);
		if ( lastSyncAction == 2 )
			id = R.string.last_restore_text;

		TextView lastSyncText = (TextView) findViewById(R.id.lastCloneText);
		lastSyncText.setText(id);
		int textId = View.VISIBLE;
		switch (mCurrentMode) {
			case 0:
				textId = View.VISIBLE;
				break;

			case 1:
				textId = View.GONE;
				break;

			case 2:
				textId = View.GONE;

				TextView lastCloneText = (TextView) findViewById(R.id.lastCloneText);
				TextView last_sync_date = (TextView) findViewById(R.id.last_sync_date);
				// In history mode the last date lines hide after a restore and show after a
				// backup.
				if ( mSyncAction == 2 ) {
					lastCloneText.setVisibility(View.GONE);
					last_sync_date.setVisibility(View.GONE);
				} else {
					lastCloneText.setVisibility(View.VISIBLE);
					last_sync_date.setVisibility(View.VISIBLE);
				}
				break;

			default:
				break;
		}

		try
		{
			View view = (View) panel_last_clone_history_layout.findViewById(R.id.headersubtitle);
			view.setVisibility(textId);
		}
		catch (Exception e)
		{
			Log.e("CLONEPHONE", "MainActivity -  modifyLastSyncHistoryPanel ", e);
		}
	}

	/**
	 * Sets the visibility of synchronization button
	 */
	private void setSyncButtonVisibility() {
		// Only main mode changes here: the footer follows canStartSync and, when a sync may start,
		// the warning follows storage_warning_status.
		if ( mCurrentMode == 0 ) {
			int storage_warning_status = PreferencesManager.getInt(mContext,"Settings","storage_warning_status",0);
			if ( canStartSync ) {
				// hide warning labels
				if ( storage_warning_status == 0 )
					setStorageWarningPanelVisibility(View.GONE);
				else
					setStorageWarningPanelVisibility(View.VISIBLE);
			}
			setFooterPanelEnable(canStartSync);
		}
		scrollTop();
	}

	/**
	 * Sets the enable attribute for the Sync Button
	 *
	 * @param enable the boolean value for the enable attribute of the sync button
	 */
	private void setSyncButtonEnable(boolean enable) {
		int storage_warning_status = PreferencesManager.getInt(mContext,"Settings","storage_warning_status",0);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - setUiMode - setSyncButtonEnable " + storage_warning_status);

		// On the history screen the button is left alone; elsewhere status 2 disables it whatever
		// enable says.
		if ( mCurrentMode != 2 ) {
			View syncButton = panel_footer.findViewById(R.id.one_button_main);
			syncButton.setEnabled(enable && (storage_warning_status != 2 ));
		}
	}

	/**
	 * Sets the enable attribute for the manage link
	 *
	 * @param enable the boolean value for the enable
	 * attribute of the manage link
	 */
	private void setManageDataLinkEnable(boolean enable) {
		TextView linkManage = (TextView) panel_last_clone_history_layout.findViewById(R.id.manageLink);
		linkManage.setEnabled(enable);
	}

	private void setStorageTypeVisibility(boolean a_Visibility)
	{
		TextView voiceTextData = (TextView) panel_plan_details_layout.findViewById(R.id.storageType);
		ProgressBar storageMaxTextAnimation = (ProgressBar) panel_plan_details_layout.findViewById(R.id.storageMaxText_animation);

		// The size text shows once AvailableSpaceAll, defaulting to AVAILABLE_SPACE_T1, is
		// positive; until then a spinner takes its place.
		long totalspace = PreferencesManager.getLong(this,"Settings","AvailableSpaceAll",AppConfig.AVAILABLE_SPACE_T1);

		if ( totalspace > 0 ) {
			voiceTextData.setText(AppConfig.conversionToRequiredFormat(this,totalspace));
			voiceTextData.setVisibility(View.VISIBLE);
			storageMaxTextAnimation.setVisibility(View.GONE);
			voiceTextData.invalidate();
		} else {
			voiceTextData.setVisibility(View.GONE);
			storageMaxTextAnimation.setVisibility(View.VISIBLE);
		}

	}
	protected void showError(int requestType, int errorSubType) {
		showError(requestType, errorSubType, true);
	}

	/**
	 * Shows the error through ErrorDisplayTool with the subtype and request type.
	 */
	public void showError(int requestType, int errorSubType, boolean creation) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - showError : " + errorSubType);

		ErrorDisplayTool.showError(this, errorSubType, requestType, null);
	}

	/**
	 * Initializes mDbIds
	 */
	public void initializeDbIds() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - initializeDbIds");

		// A missing main type is treated as backup.
		if ( mSyncMainType == null )
			setSyncMainType("backup");

		if ( mSyncMainType != null) {
			List<Integer> listIds = new ArrayList<Integer>();
			List<Integer> listSyncModes = new ArrayList<Integer>();

			// dbsselection is a bit mask of database ids; -1 means no selection was stored, which
			// leaves both lists empty.
			int selectedDbIds = PreferencesManager.getInt(this,"Settings","dbsselection",-1);
		    if (AppConfig.DEBUG)
			    Log.d("CLONEPHONE", "MainActivity - initializeDbIds db previously selected "+selectedDbIds);

			int[]allDbIds = null;
			int[]allSyncModes = null;
			// The main type picks which resource arrays of ids and modes are filtered.
			if (mSyncMainType.equals("backup"))
			{
				allDbIds = getResources().getIntArray(R.array.databasesToBackup);
				allSyncModes = getResources().getIntArray(R.array.databasesBackupSyncModes);
			}
			else if(mSyncMainType.equals("restore"))
			{
				allDbIds = getResources().getIntArray(R.array.databasesToRestore);
				allSyncModes = getResources().getIntArray(R.array.databasesRestoreSyncModes);
			}
			else
			{
				allDbIds = getResources().getIntArray(R.array.databasesToSync);
				allSyncModes =  getResources().getIntArray(R.array.databasesSyncSyncModes);
			}

			// excluding media when not on a wifi network is currently disabled
			boolean bExcludeAllMedia = false;
			if (PhoneStateManager.isWifiNetWork(this) == false) {
				bExcludeAllMedia = false;
			}

			for (int i = 0; i < allDbIds.length; i++) {

				int id = allDbIds[i];
				if (selectedDbIds != -1) {

					// An id is kept when all its bits are in the mask; e.g. mask 4098 (2 | 4096)
					// keeps 2 and 4096 and drops 2048.
					int value = (selectedDbIds & id);
					if (value == id) {
						if (bExcludeAllMedia && ((id == 4096) || (id == 8192) || (id == 8388608))) {
							if (AppConfig.DEBUG) {
								Log.d("CLONEPHONE", "MainActivity - onCreate - ExcludeAllMedia from sync as wifi network is not enabled");
							}
						} else {
							// with MULTIMEDIA_MULTISELECTION, the ids 4096 and 8192 are left out here
							if (!(BAppConfig.MULTIMEDIA_MULTISELECTION && ((id == 4096) || (id == 8192)))) {
								listIds.add(id);
								listSyncModes.add(allSyncModes[i]);
							}
						}
					}
				}
			}

			// With nothing kept the screen moves to set-clone mode and mDbIds is left as it was.
			if (listIds == null || listIds.size() == 0)
				setUiMode(3);
			else {
				mDbIds = convertIntegers(listIds);
				mSyncModes = convertIntegers(listSyncModes);
			}
		}
		else
			setUiMode(3);
	}

	/**
	 * Parses each string as a long; a non-numeric entry throws NumberFormatException.
	 */
	private long[] getLongArray(String[] array) {
		long[] result = new long[array.length];
		for (int i = 0; i < array.length; i++)
			result[i] = Long.parseLong(array[i]);
		return result;
	}

	/**
	 * Copies the list into an int array in iteration order, keeping ids and modes built in
	 * parallel lists aligned.
	 */
	public static int[] convertIntegers(List<Integer> integers) {
		int[] ret = new int[integers.size()];
		Iterator<Integer> iterator = integers.iterator();
		for (int i = 0; i < ret.length; i++) {
			ret[i] = iterator.next().intValue();
		}

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - convertIntegers - selectedDbIds = " + Arrays.toString(ret));

		return ret;
	}

	/**
	 * Initializes the fonts
	 */
	private void initFonts() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - initFonts");

		// The bold asset font goes to headings and buttons, arial_bold to feature titles and
		// labels, arial to body text. Each view must exist in its panel; a missing one makes this
		// throw, which onCreate logs.
		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/ee_nobblee_bold.otf");
		TextView tvHeader = (TextView)panel_auto_clone_layout.findViewById(R.id.heading2_automaticMode);
		tvHeader.setTypeface(tf);

		tvHeader = (TextView)panel_last_clone_history_layout.findViewById(R.id.headersubtitleText);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_plan_details_layout.findViewById(R.id.planText);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_plan_details_layout.findViewById(R.id.storageText);
		tvHeader.setTypeface(tf);

		tvHeader = (TextView)panel_storage_limit_warning_layout.findViewById(R.id.storage_limit_warning_heading2);
		tvHeader.setTypeface(tf);

		tvHeader = (TextView)panel_warning_layout.findViewById(R.id.warning_heading2);
		tvHeader.setTypeface(tf);

		tvHeader = (TextView)panel_storagebar_layout.findViewById(R.id.storageText);
		tvHeader.setTypeface(tf);

		Button button = (Button) panel_footer.findViewById(R.id.one_button_main);
		button.setTypeface(tf);

		tvHeader = (TextView)panel_progress_done_layout.findViewById(R.id.restore_skip_label);
		tvHeader.setTypeface(tf);

		Button btn_full_restore = (Button) panel_progress_done_layout.findViewById(R.id.btn_full_restore);
		btn_full_restore.setTypeface(tf);
		Button btn_skip_restore = (Button) panel_progress_done_layout.findViewById(R.id.btn_skip_restore);
		btn_skip_restore.setTypeface(tf);
		Button btn_restore_later = (Button) panel_progress_done_layout.findViewById(R.id.btn_restore_later);
		btn_restore_later.setTypeface(tf);
		Button btn_go_to_setup = (Button) panel_progress_done_layout.findViewById(R.id.btn_go_to_setup);
		btn_go_to_setup.setTypeface(tf);

		button = (Button) panel_storagebar_layout.findViewById(R.id.buyMoreLink);
		button.setTypeface(tf);

		button = (Button) panel_progress_layout.findViewById(R.id.hide_application);
		button.setTypeface(tf);
		button = (Button) panel_progress_layout.findViewById(R.id.stop_sync);
		button.setTypeface(tf);

		button = (Button) panel_plan_details_layout.findViewById(R.id.btn_upgrade);
		button.setTypeface(tf);

		button = (Button) panel_last_clone_history_layout.findViewById(R.id.manageLink);
		button.setTypeface(tf);

		tf = AppResProxy.getFont(this,"arial_bold.ttf");
		tvHeader = (TextView)panel_plan_details_layout.findViewById(R.id.lock_wipe_Text);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_plan_details_layout.findViewById(R.id.phone_locator_Text);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_plan_details_layout.findViewById(R.id.insurance_Text);
		tvHeader.setTypeface(tf);

		tvHeader = (TextView)panel_progress_layout.findViewById(R.id.sync_progress_label);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_progress_done_layout.findViewById(R.id.sync_progress_label);
		tvHeader.setTypeface(tf);

		tvHeader = (TextView)panel_last_clone_history_layout.findViewById(R.id.lastCloneText);
		tvHeader.setTypeface(tf);

		tvHeader = (TextView)panel_progress_done_layout.findViewById(R.id.panel_done_1);
		tvHeader.setTypeface(tf);

		tf = AppResProxy.getFont(this,"arial.ttf");
		tvHeader = (TextView)panel_plan_details_layout.findViewById(R.id.planType);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_plan_details_layout.findViewById(R.id.storageType);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_last_clone_history_layout.findViewById(R.id.last_sync_date);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_storagebar_layout.findViewById(R.id.storageMinText);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_storagebar_layout.findViewById(R.id.storageMaxText);
		tvHeader.setTypeface(tf);

		tvHeader = (TextView)panel_storage_limit_warning_layout.findViewById(R.id.storage_limit_warning_paragraph1);
		tvHeader.setTypeface(tf);

		tvHeader = (TextView)panel_clone_or_history_tips_layout.findViewById(R.id.syncTips);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_clone_or_history_tips_layout.findViewById(R.id.viewWebHistoryText);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_clone_or_history_tips_layout.findViewById(R.id.viewWebHistoryURL);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_clone_or_history_tips_layout.findViewById(R.id.restoreTips);
		tvHeader.setTypeface(tf);

		tvHeader = (TextView)panel_progress_layout.findViewById(R.id.clone_progress_text_1);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_progress_layout.findViewById(R.id.clone_progress_text_3);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_plan_details_layout.findViewById(R.id.lock_wipe_details);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_plan_details_layout.findViewById(R.id.phone_locator_details);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_plan_details_layout.findViewById(R.id.insurance_details);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_plan_details_layout.findViewById(R.id.learn_upgrade);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_progress_done_layout.findViewById(R.id.panel_done_2);
		tvHeader.setTypeface(tf);

		tvHeader = (TextView)panel_progress_done_layout.findViewById(R.id.restore_skip_text_setup);
		tvHeader.setTypeface(tf);
		tvHeader = (TextView)panel_progress_done_layout.findViewById(R.id.restore_skip_tip_text);
		tvHeader.setTypeface(tf);
	}


    /**
     * Media means photos (4096), videos (8192) or music (8388608); null or empty gives false.
     */
    private boolean isMediaSelected(int[] a_dbId) {

    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isMediaSelected");}

    	if(a_dbId!=null && a_dbId.length>0) {

    		for(int iCount=0;iCount<a_dbId.length; iCount++) {
    			switch(a_dbId[iCount]) {
    				case 4096:
    				case 8192:
    				case 8388608:
    					if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isMediaSelected TRUE");}
    					return true;

    			}
    		}
    	}
    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isMediaSelected FALSE");}
    	return false;
    }


    /**
     * startServicePingConnection
     *
     */
    private void startServicePingConnection(){

         // Binds at most once; a failed bind leaves the flag false so a later call tries again.
         if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - startServicePingConnection");}

         if(_servicePingConnection!=null) {
           if(!_bIsServiceConnectionEnabled) {
              _bIsServiceConnectionEnabled =_servicePingConnection.start();
           }

         }
    }

    /**
     * Only contacts (2) and events (2048) count; SMS and other ids are neither media nor non-media
     * here.
     */
    private boolean isNonMediaSelected(int[] a_dbId) {

    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isNonMediaSelected");}

    	if(a_dbId!=null && a_dbId.length>0) {

    		for(int iCount=0;iCount<a_dbId.length; iCount++) {

    			switch(a_dbId[iCount]) {


    				case 2:
      				case 2048:
    					if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isNonMediaSelected TRUE");}
    					return true;

    			}

    		}
    	}
    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isNonMediaSelected FALSE");}
    	return false;
    }


    /**
     * isDbSelected
     * @return true if a_DbId present in a_dbIds
     */
    private boolean isDbSelected(int[] a_dbIds,int a_dbId) {

    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isDbSelected  a_dbId  - "+ a_dbId);}

    	if(a_dbIds!= null && a_dbIds.length>0) {
    		for(int iCount=0;iCount<a_dbIds.length;iCount++) {
    			if(a_dbIds[iCount] == a_dbId) {

    				if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isDbSelected  "+a_dbId+" selected");}
    				return true;
    			}
    		}
    	}

    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - isDbSelected  "+a_dbId+" not selected");}

    	return false;
    }



    /**
     * Removes one id from a_dbIds, stores the rest as the new selection mask for both sync and
     * automatic sync, then rebuilds mDbIds from it; e.g. {2, 2048, 4096} without 2048 gives mask
     * 4098. Removing events while automatic backup is on also unregisters the calendar observer.
     */
    private void removeDbFromPreference(int[] a_dbIds,int a_dbId) {

    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - removeDbFromPreference a_dbId  - "+ a_dbId);}


    	if(isDbSelected(a_dbIds,a_dbId)) {

    		// One slot shorter, which requires the id to occur once in a_dbIds.
    		int[] new_dbIds = new int[a_dbIds.length-1];
    		int dbsId = 0;
    		int pos = 0;
  		    for(int iCount=0;iCount<a_dbIds.length;iCount++) {

  			    if(a_dbIds[iCount]==a_dbId) {

  				    if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - removeDbFromPreference DB removed a_dbIds[i]  - "+ a_dbIds[iCount]);}
  			    }

  			    else {
  			    	new_dbIds[pos] = a_dbIds[iCount];
  			    	dbsId |=  new_dbIds[pos];
  			    	pos++;

  			    }
  		    }
  		    if(AppConfig.DEBUG){Log.i("CLONEPHONE_SRV", "MainActivity - removeDbFromPreference Old DB Ids - "+ Arrays.toString(a_dbIds)+" New DBIds -  "+Arrays.toString(new_dbIds));}

  		    PreferencesManager.setInt(this, "Settings", "dbsselection", dbsId);

  		    PreferencesManager.setInt(this, "Settings", "dbsselectionautosync", dbsId);
  		    initializeDbIds();

  		    //disable the auto sync if calendar removed and enabled
  		    if(mAutoSyncActivated && a_dbId == 2048) {

  		    	 //unset syncAtChange
  		    	SyncCalendarObserver.unsetSyncAtChange(mContext);

  		    }

    	}
    	else {
    		if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - removeDbFromPreference DB Not Selected  a_dbId - "+a_dbId);}
    	}
    }


    /**
     * Resets the sync parameters to a backup and clears both restore flags.
     */
    private void onRestoreComplete() {

    	resetSyncParams();

        resetRestoreController();
    }


    private void resetRestoreController() {

    	if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity -  resetRestoreController calling setQuickRestore false");}

    	mRestoreController.setError(false);

    	mRestoreController.setQuickRestore(false);

	}

    /**
     * Reset member variable
     *
     */
    private void resetSyncParams(){

      if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity -  resetSyncParams ");}

	  mSyncMainType = "backup";
	  mSyncAction = 1;
	  mDbIds = null;
      mSyncModes = null;
	  mPhotoIds = null;
	  mVideoIds = null;
    }


  /**
   * Returns the display name of a_DbId when it has data on the server, otherwise an empty string,
   * since single-id mode treats every id as unselected.
   */
  private String getDeleteDbString(int[] a_SelectedDbIds,int a_DbId) {

        if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - getDeleteDbString  a_DbId - "+a_DbId);}

        String deleteRequestParam=getDeleteRequestParams(false,a_SelectedDbIds,a_DbId);

        if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - getDeleteDbString  deleteRequestSTring - "+deleteRequestParam);}

        return deleteRequestParam;


     }

  /**
   * Builds the names of databases whose server data would go. With a_DbId -1, each
   * databasesToBackup id missing from a_SelectedDbIds and holding server data is listed as "A, B
   * and C"; with a given id, its name alone is returned if it has server data. a_MediaOnly leaves
   * out contacts and events.
   */
  private String getDeleteRequestParams(boolean a_MediaOnly, int[] a_SelectedDbIds,int a_DbId) {

        if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - getDeleteRequestParams  a_DbId - "+a_DbId);}

    	List <Integer>selectedDbIds = new  ArrayList <Integer>();

    	// The selection is read only in list mode; in single-id mode every id counts as
    	// unselected.
    	if(a_SelectedDbIds!=null && a_DbId==-1) {
    	  for(int iCount=0;iCount<a_SelectedDbIds.length;iCount++) {
    		  selectedDbIds.add(a_SelectedDbIds[iCount]);
    	  }
    	}


        int[] allDbIds = getResources().getIntArray(R.array.databasesToBackup);

  		StringBuffer unSelectedDb =new StringBuffer();

  		for(int iCount=0;iCount<allDbIds.length;iCount++) {

  			if(!selectedDbIds.contains(allDbIds[iCount])) {

  				switch(allDbIds[iCount]) {
				    case 2:

						   if(!a_MediaOnly && IsDataInServer(allDbIds[iCount])) {
							   if(a_DbId!=-1) {
								   if(a_DbId==allDbIds[iCount]) {
									   return getResources().getString(R.string.database_contact);
								   }
							   }

							   else {

								   unSelectedDb.append(getResources().getString(R.string.database_contact));
								   unSelectedDb.append(", ");
							   }
						   }
						   break;
				    case 2048:

						   if(!a_MediaOnly && IsDataInServer(allDbIds[iCount])) {
							   if(a_DbId!=-1) {
								   if(a_DbId==allDbIds[iCount]) {
									   return getResources().getString(R.string.database_event);
								   }
							   }

							   else {

								   unSelectedDb.append(getResources().getString(R.string.database_event));
								   unSelectedDb.append(", ");
							   }
						   }
						   break;

                    case 4096:

						   if(IsDataInServer(allDbIds[iCount])) {
							   if(a_DbId!=-1) {
								   if(a_DbId==allDbIds[iCount]) {
									   return getResources().getString(R.string.database_photo);
								   }
							   }

							   else {

								   unSelectedDb.append(getResources().getString(R.string.database_photo));
								   unSelectedDb.append(", ");
							   }
						   }
						   break;

                    case 8192:

						   if(IsDataInServer(allDbIds[iCount])) {
							   if(a_DbId!=-1) {
								   if(a_DbId==allDbIds[iCount]) {
									   return getResources().getString(R.string.database_video);
								   }
							   }

							   else {

								   unSelectedDb.append(getResources().getString(R.string.database_video));
								   unSelectedDb.append(", ");
							   }
						   }
						   break;

                   case 8388608:

						   if(IsDataInServer(allDbIds[iCount])) {
							   if(a_DbId!=-1) {
								   if(a_DbId==allDbIds[iCount]) {
									   return getResources().getString(R.string.database_music);
								   }
							   }

							   else {

								   unSelectedDb.append(getResources().getString(R.string.database_music));
								   unSelectedDb.append(", ");
							   }
						   }
						   break;



  				}

  			}

  		}
  		if(unSelectedDb.length()>0) {

  			// The trailing separator is cut and the last one becomes " and ": "A, B, C, " becomes
  			// "A, B and C", and a single name stays as it is.
  			unSelectedDb.delete(unSelectedDb.length()-2, unSelectedDb.length());
  			int index = unSelectedDb.lastIndexOf(", ");
  			if(index!=-1) {
  			  unSelectedDb.replace(index, index+", ".length(), " and ");
  			}
		}

  		return unSelectedDb.toString();

   }

   /**
    * Maps the database id to its storage table (events 0x8, photos 0x20, videos 0x40, music 0x10,
    * contacts 0x4) and reports a positive item count; missing tables or other ids give false.
    * mRetrievedStorage must already exist.
    */
   private boolean IsDataInServer(int a_DbId) {
	   final String methodName="IsDataInServer ";
	   if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - "+methodName+" "+a_DbId);}

	   long count=0;

	   if(mMainFlowController.mRetrievedStorage.mStorageTables!=null && mMainFlowController.mRetrievedStorage.mStorageTables.size()>0) {
	     switch (a_DbId) {
		   case 2048:
			   if(mMainFlowController.mRetrievedStorage.mStorageTables.containsKey(0x8)) {
			     count = Long.valueOf(mMainFlowController.mRetrievedStorage.mStorageTables.get(0x8).getNumber());
			   }
			   break;
		   case 4096:
			   if(mMainFlowController.mRetrievedStorage.mStorageTables.containsKey(0x20)) {
				     count = Long.valueOf(mMainFlowController.mRetrievedStorage.mStorageTables.get(0x20).getNumber());
				 }
			   break;
		   case 8192:
			   if(mMainFlowController.mRetrievedStorage.mStorageTables.containsKey(0x40)) {
				     count = Long.valueOf(mMainFlowController.mRetrievedStorage.mStorageTables.get(0x40).getNumber());
				 }
			   break;
		   case 8388608:
			   if(mMainFlowController.mRetrievedStorage.mStorageTables.containsKey(0x10)) {
				     count = Long.valueOf(mMainFlowController.mRetrievedStorage.mStorageTables.get(0x10).getNumber());
				 }
			   break;
		   case 2:
			   if(mMainFlowController.mRetrievedStorage.mStorageTables.containsKey(0x4)) {
				     count = Long.valueOf(mMainFlowController.mRetrievedStorage.mStorageTables.get(0x4).getNumber());
				 }
			   break;
		   default :
	   }
	 }
	 else {
		 if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - "+methodName+"storagetable not created ");}
	 }

	 if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - "+methodName+" "+a_DbId+"  count - "+count);}
	 if(count>0) {
		 return true;
	 }

	 return false;
   }


	@Override
	public void manageCalendarState(int a_state) {

		if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - manageCalendarState with state "+a_state);}

		// State 5 asks about the removed calendar, 6 opens calendar selection with choice allowed
		// under request 27, and any other state continues the backup through deleteRequest.
		switch (a_state) {

			case 5:
				showPopupForCalendarRemovedDecided();
				break;

			case 6:
				// Launch the calendar selection!
				Intent intent = new Intent(MainActivity.this, CalendarSelection.class);
				intent.putExtra("allow_selection", true);
				startActivityForResult(intent, 27);
				break;

			default:
				deleteRequest(false,false);
				break;
		}
	}

	private void showPopupForCalendarRemovedDecided() {

		// Get calendar infos
		CalendarTools.TCalendar calendar = CalendarTools.TCalendar.loadFromPrefs(this);
		String message = null;
		if(!TextUtils.isEmpty(calendar._name)){
			message = getResources().getString(R.string.calendar_removed_decided_text, calendar._name);
		}
		PopupActivity.launchPopupNoTitle(this, message, R.string.button_yes, R.string.button_no, 32);
	}


	public void freezeUI(boolean a_freeze) {
	     if(mWaitAnimation!=null) {
	    	 if(a_freeze) {
	    	   mWaitAnimation.setVisibility(View.VISIBLE);
	    	 }
	    	 else {
	    	   mWaitAnimation.setVisibility(View.GONE);
	    	 }
	     }
	}


    /**
     * Connection to BackupService: connecting registers mHandler with the sync observer and the
     * broadcast receiver; disconnecting reports an internal error, then removes both.
     */
    private class ServicePingConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - ServicePingConnection onServiceConnected - " + name.getClassName());}

            boolean isSyncInProgress = SyncCoreServices.isSyncing(mContext);

			// During a running sync the listener is registered with default options; otherwise two
			// false flags are passed.
			if (isSyncInProgress) {
				ClonePhone.mSyncObserver.registerSyncListener(mHandler);

			}
			else {

				ClonePhone.mSyncObserver.registerSyncListener(mHandler, false, false);
			}

			registerSyncReceiver();

		}


        @Override
        public void onServiceDisconnected(ComponentName name) {
            if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - ServicePingConnection onServiceDisconnected - " + name.getClassName());}

			manageSyncResultOnDisconnection();
			ClonePhone.mSyncObserver.unregisterSyncListener();

			unregisterSyncReceiver();
        }

        public boolean start() {
           if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - ServicePingConnection start");}

			boolean bRet;

			// Binds with the application context, the same context stop uses to unbind.
			bRet = DeviceService.bindService(getApplicationContext(), BackupService.class, null,
					_servicePingConnection);

           if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - start bRet "+bRet);}

           return bRet;
        }

        public void stop() {
            if(AppConfig.DEBUG){Log.d("CLONEPHONE", "MainActivity - ServicePingConnection stop");}

        	if (_bIsServiceConnectionEnabled) {
                if (null != _servicePingConnection) {
                    getApplicationContext().unbindService(_servicePingConnection);
                }
            }
        }

    }

    // Inner classes
    private class SyncProgressContainerView
    {
        /**
         * Read when the object is built, so the panels must be found before construction.
         */
        private ViewGroup mViewGroup = panel_progress_layout;
        private ProgressBar mProgressView;

        public ProgressBar mSyncProgressBar;
        public TextView mViewContactsDetails;
        public TextView mName;

        public SyncProgressContainerView()
        {
            mProgressView =
                    (ProgressBar)mViewGroup.findViewById(R.id.database_animation);
            mSyncProgressBar = (ProgressBar)mViewGroup.findViewById(R.id.sync_progress_bar);
            // mItemsCount is 0 at construction; the handler sets the real maximum when ItemsCount
            // arrives.
            mSyncProgressBar.setMax(mItemsCount);
            mViewContactsDetails =
                    (TextView)mViewGroup.findViewById(R.id.sync_progress_item_percent);
            mName = (TextView)mViewGroup.findViewById(R.id.sync_progress_item_name);
        }

        public void resetUI()
        {
            // A zero maximum empties the bar until the next ItemsCount.
            mUiSyncProgress.mSyncProgressBar.setMax(0);
            mViewContactsDetails.setText("0");
            mName.setText("");
        }

        public void setVisibility(int a_Visibility)
        {
            mViewGroup.setVisibility(a_Visibility);
        }

        public View getView()
        {
            return mViewGroup;
        }
    }

    // Listeners

    class StorageController implements MainFlowController.IMainFlowUI
    {
        // ---------------------------
        // Start fetching data -
        // ---------------------------------
        public void storageRequest()
        {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - storageRequest -- retrieveOccupiedSpace request");

            //If restore is done completely, so no need to operate storage
            int restoreStage = PreferenceManagerUi.getRestoreDonePreference(mContext);
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - storageRequest: restoreStage : " + restoreStage);

            // For restore stages 1 and 6 with a restore action no storage request is made;
            // otherwise the screen freezes and the flow controller fetches, answering with
            // onStorageRequestCompleted.
            if( ( (restoreStage == 1) ||
                   (restoreStage == 6) ) &&
                 (mSyncAction == 2))
            {
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE", "MainActivity - storageRequest: NO Request ");
            }
            else
            {
                freezeUI(true);

                mAdapter.refresh(true);

                mMainFlowController.storageRequestInit();
            }
        }

        public void deleteRequest()
        {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - deleteRequest -- deleteItems request");

            // The screen stays frozen until onDeleteRequestCompleted.
            freezeUI(true);
            // When the selection is still empty after refilling there is nothing to delete, so
            // completion runs at once and startSync returns without starting.
            if(mDbIds == null || mDbIds.length == 0)
            {
                initializeDbIds();

                // No items to delete
                if(mDbIds == null || mDbIds.length == 0)
                {
                    onDeleteRequestCompleted(true, true);
                    return;
                }
            }

            // Button and manage link stay disabled while the delete runs.
            canStartSync = false;

            setManageDataLinkEnable(canStartSync);
            setSyncButtonEnable(canStartSync);

            mMainFlowController.deleteRequestInit(mDbIds);
        }

        public void fetchStorageDataLocally() {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - fetchStorageDataLocally");

            mMainFlowController.mLocalStorage.fetchStorageDataLocal(mDbIds);
        }

        public void fetchStorageDataRemotely() {


            // Remote figures are fetched for all backup databases, not just the selection.
            int[] a_dbIds = getResources().getIntArray(R.array.databasesToBackup);

            mMainFlowController.mRetrievedStorage.fetchStorageDataRemotely(a_dbIds);
        }

        // ---------------------------
        // Fetching data complete -
        // ---------------------------------

        @Override
        public void onStorageRequestCompleted(boolean isAfterSync) {

            freezeUI(false);

            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onStorageRequestCompleted");

            if (mMainFlowController.mRetrievedStorage != null) {

                fetchStorageDataRemotely();
            }

            setSyncButtonEnable(true);
            setManageDataLinkEnable(true);
            setStorageTypeVisibility(true);

            mAdapter.refresh(false);
        }

        @Override
        public void onDeleteRequestCompleted(boolean a_success, boolean saveLastDeletedDbIds) {

            if (AppConfig.DEBUG) Log.d("CLONEPHONE", "MainActivity - onDeleteRequestCompleted START SYNC ");

            freezeUI(false);
            // Only a successful delete starts the sync; either way the button and link are enabled
            // again.
            if (a_success)
	        {
	            if (saveLastDeletedDbIds)
	            {
                    setDeletedDbIdsLastSync();
	            }
	            startSync();
	        }
            canStartSync = true;

            setSyncButtonEnable(canStartSync);

            setManageDataLinkEnable(canStartSync);
        }

        private void setDeletedDbIdsLastSync()
        {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - setDeletedDbIdsLastSync deleted DBIds : " +
                            mMainFlowController.getUnSelectedDbIds());

            // Save the unselected db ids to identify the deleted dbs at last backup.
            PreferenceManagerUi.setDeletedDbIdsPreference(mContext,
                    mMainFlowController.getUnSelectedDbIds());
        }

        // CallBacks -------------------
        @Override
        public void onStorageDataFetchedLocally(boolean success) {

            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onStorageDataFetchedLocally success " + success);

            if (success)            {
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE", "MainActivity - onStorageDataFetchedLocally Start Sync ");

                updateLastSyncHistory();
                modifyStoragebarPanel();
                updateLastOperations();

                int currentAction = mMainFlowController.getCurrentAction();
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE", "MainActivity - onStorageDataFetchedLocally currentAction  " + currentAction);

                // Actions 1 and 4 keep the current screen; any other action moves to history after
                // a successful fetch. The action is then reset to 5.
                if ((currentAction != 1) &&
                    (currentAction != 4))
                {
                    setUiMode(2);
                }
            }
            canStartSync = success;
            setSyncButtonVisibility();

            mMainFlowController.setCurrentAction(5);
        }

        @Override
        public void onStorageDataFetchedRemotely() {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onStorageDataFetchedRemotely");

            // With a selection the remote result is handled like a successful local fetch;
            // otherwise only the list and bar are refreshed.
            if (mDbIds != null && mDbIds.length > 0)
            {
                setSyncButtonEnable(true);
                onStorageDataFetchedLocally(true);
            }
            else
            {
               updateLastSyncHistoryDbList();
                modifyStoragebarPanel();
            }
        }

        @Override
        public void onStorageLimitReached() {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onStorageLimitReached");

            modifyStorageLimitWarningPanel(false);
            setStorageWarningPanelVisibility(View.VISIBLE);
        }

        @Override
        public void onStorageLimitAlmostReached() {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onStorageLimitAlmostReached");

            modifyStorageLimitWarningPanel(true);
            setStorageWarningPanelVisibility(View.VISIBLE);
        }

        @Override
        public void onStorageBundleAdded(long bundleSize) {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onStorageBundleAdded");

            MyToast bundleToast = new MyToast(MainActivity.this);

            String str = String.format(getString(R.string.toast_bundle_added),
                                       AppConfig.conversionToRequiredFormat(MainActivity.this, bundleSize));
            bundleToast.setText(str);
            bundleToast.show();
        }

        @Override
        public void onStorageBundleRemoved(long bundleSize) {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onStorageBundleRemoved");
        }

        @Override
        public void setUIModeMain() {
            setUiMode(0);
        }

        @Override
        public void onServiceStarted()
        {
            // Service start triggers the binding that feeds progress to this screen.
            startServicePingConnection();
        }

    }

    class RestoreController implements MainFlowController.IRestoreFlowUI {

        /**
         * isError and isQuickRestore decide which stage onRestoreCompleted writes; both survive
         * recreation through the saved state.
         */
        boolean isError = false;

        boolean isQuickRestore = false;

        public boolean isQuickRestore() {
            return isQuickRestore;
        }

        public void setQuickRestore(boolean isQuickRestore) {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - setQuickRestore -- isQuickRestore : " + isQuickRestore);

            this.isQuickRestore = isQuickRestore;
        }

        public boolean isError() {
            return isError;
        }

        public void setError(boolean isError) {
            this.isError = isError;
        }

        @Override
        public void onRestoreStart() {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onStartRestore -- isQuickRestore : " + isQuickRestore);

            // A restore never starts while a sync runs.
            if( !SyncCoreServices.isSyncing(mContext) )
            {
                resetRestoreController();

                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE", "MainActivity -  onRestoreStart calling setQuickRestore");

                // Quick restore is chosen when the selection holds no media; e.g. null ids give
                // quick restore, and startSync then takes the quick-restore arrays. A media
                // selection switches to the full restore arrays first.
                setQuickRestore( !isMediaSelected(mDbIds) );

                if (isQuickRestore) {
                    startSync();
                } else {
                    initializeFullRestore();
                    startSync();
                }
            }
        }

        @Override
        public void onRestoreFullStart() {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onRestoreFullStart -- isQuickRestore : " + isQuickRestore);

            if( !SyncCoreServices.isSyncing(mContext) )
            {
                resetRestoreController();

                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE", "MainActivity -  onRestoreFullStart calling setQuickRestore false");

                setQuickRestore( false );

                initializeFullRestoreMediaOnly();

                // Stage 6 is stored before the sync starts; onRestoreCompleted reads it back to
                // pick the next stage on error.
                PreferenceManagerUi.setRestoreDonePreference(MainActivity.this, 6);

                startSync();
            }
        }

        // CallBacks RESTORE -------------------

        @Override
        public void onRestoreSkip() {

            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onSkipRestore -- isQuickRestoreDone : " + isQuickRestore);

            // The answer returns under REQUEST_CODE_POPUP_SKIP_RESTORE.
            PopupActivity.launchPopupNoTitle(MainActivity.this,
                    R.string.popup_skip_restore, R.string.button_continue, R.string.button_cancel,
                    24);
        }


        @Override
        public void onRestoreLater() {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onRestoreLater -- isQuickRestoreDone : " + isQuickRestore);

            finish();
        }

        @Override
        public void onRestoreProgress() {

            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onRestoreProgress -- isQuickRestoreDone : " + isQuickRestore);

        }

        @Override
        public void onRestoreCompleted(boolean isStoppedManually) {

            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onRestoreCompleted -- isQuickRestore : " + isQuickRestore +
                            " , isStoppedManually : " + isStoppedManually + " ,isError : " + isError);

            int restoreStage = PreferenceManagerUi.getRestoreDonePreference(MainActivity.this);

            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onRestoreCompleted -- restoreStage : " + restoreStage);

            // Full restore without error writes stage 2 and the redirect and storage preferences;
            // with an error it keeps 6 when the stage was 1 or 6, else writes 5 and shows history.
            // Quick restore writes 1 on success and 4 on error, the latter also showing history;
            // e.g. a failed quick restore writes 4 whatever the earlier stage.
            if (!isQuickRestore) {

                if (!isError) {
                    PreferencesManager.setInt(mContext,
                            "Settings", "PREFS_REDIRECT_TO", 1);

                    PreferenceManagerUi.setGetStorageErrorPreference(mContext, 4);
                    PreferenceManagerUi.setRestoreDonePreference(MainActivity.this, 2);
                } else {

                    if ( (restoreStage == 1)
                            || (restoreStage == 6) )
                    {
                        // Full restore failed: stay at restore mode
                        PreferenceManagerUi.setRestoreDonePreference(MainActivity.this, 6);

                    } else {
                        PreferenceManagerUi.setRestoreDonePreference(MainActivity.this, 5);
                        setUiMode(2);
                    }
                }

            } else {

                if (!isError) {
                    PreferenceManagerUi.setRestoreDonePreference(MainActivity.this, 1);

                } else {

                    PreferenceManagerUi.setRestoreDonePreference(MainActivity.this, 4);
                    setUiMode(2);
                }
            }

        }

        @Override
        public void onRestoreError() {

            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onRestoreError --  isQuickRestore : " + isQuickRestore);
        }

        @Override
        public void onRestoreBackManually() {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onRestoreStoppedManually --  isQuickRestore : " + isQuickRestore);

            // Clears the restore state and returns to set-clone mode.
            onRestoreComplete();
            setUiMode(3);
        }

        @Override
        public void onRestoreResume() {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onRestoreResume --  isQuickRestore : " + isQuickRestore);

            // Both flags are cleared first, then initializeResumeLastRestore picks the quick flag
            // and startLastRestore launches with mResumeSync set.
            if( !SyncCoreServices.isSyncing(mContext) )
            {
                resetRestoreController();

                initializeResumeLastRestore();

                startLastRestore();
            }
        }
    }
}
