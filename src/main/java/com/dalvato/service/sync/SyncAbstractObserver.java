package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.util.PlatformLib;

import java.util.List;
import java.util.Map;

/**
 * Observes content databases and starts a synchronization (or prompts the user) when they change.
 */
public abstract class SyncAbstractObserver extends BAbstractServiceComponent implements Runnable {
	/**
	 * Prefix for every log message from this class.
	 */
	private static final String TAG = "SyncAbstractObserver - ";

	/**
	 * Default delay in milliseconds before a change is acted on; the "CheckInterval" setting
	 * replaces it in onCreate.
	 */
	private static final int CHECK_INTERVAL_DEFAULT = 5000;

	// ===== Static fields ======
	protected static final String ACTION_LAUNCH_WITH_DELAY = "uk.co.ee.clonephone.service.sync.SyncAbstractObserver.launchWithDelay";

	/**
	 * Every action below is listened for by all subclasses at once. The DATABASE_ID extra selects
	 * which instance reacts.
	 */
	protected static final String ACTION_SET_OBSERVER = "uk.co.ee.clonephone.service.sync.SyncAbstractObserver.setContentObserver";

	protected static final String ACTION_SUSPEND_OBSERVER = "uk.co.ee.clonephone.service.sync.SyncAbstractObserver.suspendContentObserver";

	protected static final String ACTION_START_SYNC_IF_AUTOSYNC = "uk.co.ee.clonephone.service.sync.SyncAbstractObserver.startSyncIfAutoSync";

	protected static final String ACTION_SET_SCHEDULE = "uk.co.ee.clonephone.service.sync.SyncAbstractObserver.setschedule";

	protected static final String PARAM_START_SYNC = "startsync";
	protected static final String DATABASE_ID = "database_id";

	// ===== Member fields ======
	// The intent filter
	private IntentFilter mIntentFilter;

	// The synchronization manager
	protected SyncManager.SyncShareObject mSyncManager;

	// The database observer
	protected SyncDatabaseObserver mObserver;

	// Receiver for the observer actions
	private BroadcastReceiver mBroadcastReceiver;

	// The context that created this instance and will start the synchronization
	protected Context mContext;
	private boolean mRegistered;
	protected boolean mObserverRegistered;
	private boolean mPromptAtChange;
	/**
	 * Set from the "default" setting. On first launch it decides whether this observer's ids are
	 * added to "dbsatchanges".
	 */
	private boolean mIsSet;

	/** Interval between two checks of a delayed launch */
	private int mCheckInterval = CHECK_INTERVAL_DEFAULT;
	/** Number of check intervals still to wait */
	private int mCptSyncAuto;
	/** Are we waiting and should we check */
	private boolean mCheckDelay;
	/** Thread checking after a delay */
	private Thread mCheckThread;

	/**
	 * Creates the receiver for the observer actions.
	 */
	public SyncAbstractObserver() {
		super();

		mBroadcastReceiver = new BroadcastReceiver() {

			public void onReceive(Context a_Context, Intent a_Intent) {
				// A missing extra gives -1. That matches only if the OR of the observed ids is
				// also -1.
				int uid = a_Intent.getIntExtra(DATABASE_ID, -1);

				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE_SRV", TAG + "onReceive: uid = " + uid);
				}

				int[] dbid = getObservedDbId();
				int allids = 0;

				for (int i = 0; i < dbid.length; i++) {
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE_SRV", TAG + "onReceive: dbid[" + dbid[i] + "] = " + dbid[i]);
					}
					// OR all observed ids into one mask, the same way onContentChanged builds its
					// DATABASE_ID. Example: the calendar subclass gives 2048.
					allids |= dbid[i];
				}

				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE_SRV", TAG + "onReceive: " + uid + " = " + allids + " ?");
				}

				// Broadcasts meant for another observer's mask are ignored. Only an exact match
				// acts.
				if (uid == allids) {
					if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_SCHEDULE)) {
						if (AppConfig.DEBUG) {
							Log.d("CLONEPHONE_SRV", TAG + "onReceive: ACTION_SET_SCHEDULE");
						}

						if (hasToObserveContentDB()) {
							// Re-reads the settings, so a schedule change can turn observation on
							// or off.
							registerContentObserver();
						} else {
							unregisterContentObserver();
						}
					} // set observer
					else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_OBSERVER)) {
						if (AppConfig.DEBUG) {
							Log.d("CLONEPHONE_SRV", TAG + "onReceive: ACTION_SET_OBSERVER");
						}

						// Registers only when the settings allow it; an already registered
						// observer is left alone.
						registerContentObserver();

						if (a_Intent.getBooleanExtra(PARAM_START_SYNC, false)) {

							if (hasToObserveContentDB()) {
								startSync(null);
							}
						}
					}
					// suspend observer
					else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SUSPEND_OBSERVER)) {
						if (AppConfig.DEBUG) {
							Log.d("CLONEPHONE_SRV", TAG + "onReceive: ACTION_SUSPEND_OBSERVER");
						}

						unregisterContentObserver();

						if (a_Intent.getBooleanExtra(PARAM_START_SYNC, false)) {
							if (hasToObserveContentDB()) {
								startSync(null);
							}
						}

						// A suspend also clears any pending "sync after N changes" prompt.
						setPromptUserForSync(false);
					}
					// start sync if auto sync
					else if (a_Intent.getAction().equalsIgnoreCase(ACTION_START_SYNC_IF_AUTOSYNC)) {
						if (AppConfig.DEBUG) {
							Log.d("CLONEPHONE_SRV", TAG + "onReceive: ACTION_START_SYNC_IF_AUTOSYNC");
						}

						if (hasToObserveContentDB()) {
							startSync(null);
						}
					} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_LAUNCH_WITH_DELAY)) {
						if (AppConfig.DEBUG) {
							Log.d("CLONEPHONE_SRV", TAG + "onReceive: ACTION_LAUNCH_WITH_DELAY");
						}

						// Change notifications are coalesced here rather than syncing once per
						// change.
						launchWithDelay();
					}
				}
			}
		};
	}

	protected void unsetObserver() {

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "unsetObserver");
		}

		// Guard so calling this twice, or before setObserver, is harmless.
		if (mObserver != null) {
			// unregister the observer
			mContext.getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
	}

	protected void setObserver() {

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "setObserver");
		}

		// Never keep two registered observers. Drop the old one before building the new one.
		if (mObserver != null) {
			Log.e("CLONEPHONE_SRV", TAG + "setObserver: previous observer not unregistered!");

			unsetObserver();
		}

		Uri[] contentDbUris = getUri();

		if (AppConfig.DEBUG) {
			for (int i = 0; i < contentDbUris.length; i++) {
				Log.d("CLONEPHONE_SRV", TAG + "setObserver: registering database " + contentDbUris[i]);
			}
		}

		// set the observer
		mObserver = new SyncDatabaseObserver(this, mContext, contentDbUris);
		// register the observer
		mObserver.register(mContext);
	}

	private boolean hasToObserveContentDB() {
		boolean bHasToSync = false;

		// test for the dbs value. If -1 then we accept all dbs
		int modeBackupValue = PreferencesManager.getInt(mContext, "Settings", "backupmode", 1);
		int dbsSsidsAtChanges = PreferencesManager.getInt(mContext, "Settings", "dbsatchanges", -1);

		// if true, then we must check if this database has to be synced
		if (modeBackupValue == 5) {

			if (dbsSsidsAtChanges != -1) {
				bHasToSync = checkDbsId(dbsSsidsAtChanges);
			} else {
				// we sync all dbs
				bHasToSync = true;
			}
		} else {
			bHasToSync = false;
		}

		return bHasToSync;
	}

	/**
	 * Check the database id to see if this database is in the array.
	 * 
	 * @param a_DbIds Send a combination of Db Ids.
	 * @return boolean True if found, otherwise false.
	 */
	private boolean checkDbsId(int a_DbIds) {
		boolean check = false;
		int[] dbid = getObservedDbId();

		for (int i = 0; i < dbid.length; i++) {
			// check to see if this database is in the array.
			if ((dbid[i] & a_DbIds) > 0) {
				check = true;
				break;
			}
		}

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "checkDbsId: " + check);
		}

		return check;
	}

	protected void registerContentObserver() {

		// The flag is set only once an observer exists. A refused registration can therefore be
		// retried later.
		if (mObserverRegistered) {
			Log.i("CLONEPHONE_SRV", TAG + "registerContentObserver: observer already registered.");
		} else {

			if (hasToObserveContentDB()) {
				setObserver();
				mObserverRegistered = true;
			} else {
				Log.i("CLONEPHONE_SRV", TAG + "registerContentObserver: DB has not to be observed.");
			}
		}
	}

	private void unregisterContentObserver() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "unregisterContentObserver");
		}

		if (mObserverRegistered) {
			unsetObserver();
			mObserverRegistered = false;
		}
	}

	protected int getChangesNumberBeforeAction() {
		return AppConfig.AFTER_N_CHANGES;
	}

	protected void setPromptUserForSync(boolean a_Prompt) {
		PreferencesManager.setBoolean(mContext, "Settings", "popupAfterNChanges", a_Prompt);
	}

	private void launchWithDelay() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "launchWithDelay: check=" + mCheckDelay + ", cpt=" + mCptSyncAuto);
		}

		if (mCheckDelay) {
			// While a wait is running, each extra change adds back at most one interval, up to 2
			// pending. With the 5000 ms default, a burst of changes is acted on about 5 to 10
			// seconds after it starts.
			if (mCptSyncAuto < 2) {
				mCptSyncAuto++;

				if (AppConfig.VERBOSE) {
					Log.v("CLONEPHONE_SRV", TAG + "launchWithDelay, add a delay");
				}
			}
		}
		else {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "launchWithDelay: launch thread.");
			}

			// First change: wait one interval on a new thread. mCheckDelay routes later changes to
			// the branch above.
			mCptSyncAuto = 1;
			mCheckDelay = true;
			mCheckThread = new Thread(this);
			mCheckThread.start();
		}
	}

	public void run() {
		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", TAG + "launchWithDelay.run, we wait for check, cptSyncAuto = " + mCptSyncAuto);
		}

		// The count can be raised from the receiver while this thread is sleeping. An interrupted
		// sleep still uses up one interval.
		while (mCptSyncAuto > 0) {
			try {
				if (AppConfig.DEBUG) {
					Log.v("CLONEPHONE_SRV", TAG + "launchWithDelay.run, we wait for ms: " + mCheckInterval);
				}

				Thread.sleep(mCheckInterval);
			} catch (Exception ex) {
				Log.e("CLONEPHONE_SRV", TAG + "launchWithDelay.run: exception" + ex);
			}

			mCptSyncAuto--;

			if (AppConfig.DEBUG) {
				Log.v("CLONEPHONE_SRV", TAG + "launchWithDelay.run, cptSyncAuto = " + mCptSyncAuto);
			}
		}

		// update revision
		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", TAG + "launchWithDelay.run: update revisions");
		}

		// Revisions are updated before the modification counts are read in
		// checkModificationNumber.
		updateRevisions();

		// check if we have to alert user
		int nThreshold = getChangesNumberBeforeAction();

		boolean bHasToObserve = hasToObserveContentDB();

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "launchWithDelay.run: threshold=" + nThreshold + ", has to observe=" + bHasToObserve);
		}

		// A threshold of 0 or less, or observation now switched off, means nothing is prompted or
		// synced.
		if ((nThreshold > 0) && bHasToObserve) {

			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "launchWithDelay.run: check modifications number");
			}

			checkModificationNumber();
		}

		// Reset last, so the next change starts a new wait thread.
		mCheckDelay = false;
		mCheckThread = null;
	}

	private void checkModificationNumber() {
		int i;
		int nNbChanges = 0;
		int nThreshold;
		int[] dbids = getObservedDbId();
		int[] modifiedItems = new int[dbids.length];

		// test for popup condition
		nThreshold = getChangesNumberBeforeAction();

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "checkModificationNumber: at least N changes reached - " + nThreshold);
		}

		// if true then we prompt the user
		if (mPromptAtChange) {
			// get the number of modifications
			for (i = 0; i < dbids.length; i++) {
				modifiedItems[i] = mSyncManager.getModificationNumber(dbids[i]);
				nNbChanges += modifiedItems[i];
			}

			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "checkModificationNumber: total changes=" + nNbChanges + ", threshold=" + nThreshold);
			}

			if (nNbChanges >= nThreshold) {

				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE_SRV", TAG + "checkModificationNumber: prompt user");
				}

				// ask for the user prompt
				setPromptUserForSync(true);

				// don't check anymore modifications
				unregisterContentObserver();
			} else {
				if (AppConfig.VERBOSE) {
					Log.v("CLONEPHONE_SRV", TAG + "checkModificationNumber: N changes not reached - " + nThreshold);
				}
			}
		} else {

			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "checkModificationNumber: start sync");
			}

			startSync(dbids);
		}
	}

	/**
	 * Set the backup at changes.
	 * 
	 * @param a_Context
	 * @param a_dbId The database combination id.
	 */
	public static void setDbAtChange(Context a_Context, int a_dbId) {
		int dbs = PreferencesManager.getInt(a_Context, "Settings", "dbsatchanges", 0);

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "setDbAtChange: db = " + a_dbId + ", dbs = " + dbs);
		}

		// -1 already means every database and is left as is. Otherwise the setting is written only
		// when some bits of a_dbId are missing. An absent key reads as 0 here, so the first call
		// stores just a_dbId.
		if (dbs != -1) {
			if ((dbs & a_dbId) != a_dbId) {
				dbs |= a_dbId;
				PreferencesManager.setInt(a_Context, "Settings", "dbsatchanges", dbs);
			}
		}
	}

	/**
	 * Unset the database backup at changes.
	 * 
	 * @param a_Context
	 * @param a_dbId The database combination id.
	 */
	public static void unsetDbAtChange(Context a_Context, int a_dbId) {
		int dbs = PreferencesManager.getInt(a_Context, "Settings", "dbsatchanges", 0);

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "unsetDbAtChange: db = " + a_dbId + ", dbs = " + dbs);
		}

		// Bits are cleared only when all of a_dbId is present. A -1 ("all") value is never
		// narrowed here.
		if (dbs != -1) {
			if ((dbs & a_dbId) == a_dbId) {
				dbs &= ~a_dbId;
				PreferencesManager.setInt(a_Context, "Settings", "dbsatchanges", dbs);
			}
		}
	}

	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "onCreate");
		}

		mContext = (Context) a_ServiceManager.getContext();

		mCheckInterval = CHECK_INTERVAL_DEFAULT;

		if (a_ConfigParams != null) {
			String sParam;

			mPromptAtChange = PlatformLib.Boolean.parseBoolean(a_ConfigParams.get("PromptAtChanges"));

			sParam = a_ConfigParams.get("CheckInterval");
			if (sParam != null) {
				// A non-numeric value throws NumberFormatException out of onCreate.
				mCheckInterval = Integer.parseInt(sParam);
			}

			mIsSet = PlatformLib.Boolean.parseBoolean(a_ConfigParams.get("default"));
		}

		mSyncManager = (SyncManager.SyncShareObject) a_ShareObjects.get("SyncShareObject");

		// listen for the observer actions
		mIntentFilter = new IntentFilter(ACTION_SET_SCHEDULE);
		mIntentFilter.addAction(ACTION_SET_OBSERVER);
		mIntentFilter.addAction(ACTION_SUSPEND_OBSERVER);
		mIntentFilter.addAction(ACTION_START_SYNC_IF_AUTOSYNC);
		mIntentFilter.addAction(ACTION_LAUNCH_WITH_DELAY);

		// RECEIVER_NOT_EXPORTED exists only from API 33. On those versions it keeps the receiver
		// private to the app.
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(mBroadcastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mBroadcastReceiver, mIntentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
		}
		// Lets close() unregister the receiver only once; unregistering twice throws.
		mRegistered = true;

		// register the observer
		registerContentObserver();

		// Backup mode
		int modeBackupValue = PreferencesManager.getInt(mContext, "Settings", "backupmode", 1);

		// if true, then initialize the database dbs According to the settings value.
		if (modeBackupValue == 5) {
			// Update Service dbs

			// initial value
			int dbSsids = PreferencesManager
					.getInt(mContext, "Settings", "dbsatchanges", 0);

			// if we are at first launch, then we build the dbs
			boolean firstuse = PreferencesManager.getBoolean(mContext, "Settings", "firstLaunch",
					true);

			// The combined ids are added on first launch only, and only for observers configured
			// with "default".
			if (firstuse && mIsSet) {
				int[] idsCore = getObservedDbId();

				for (int i = 0; i < idsCore.length; i++) {
					dbSsids |= idsCore[i];
				}

				// set the parameters in preferences
				PreferencesManager.setInt(mContext, "Settings", "dbsatchanges", dbSsids);

				// registered above only if another observer had not yet written the setting
				registerContentObserver();
			}
		}
	}

	public void onUpgrade(int oldVersion, int newVersion) {

	}

	public void onDestroy() {
		close();
	}

	public ShareObject getShareObject() {
		return null;
	}

	public Object onBind(Object intent) {
		return null;
	}

	public void close() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "close");
		}

		// The content observer is dropped before the receiver, so no further change broadcasts are
		// produced for a dead receiver.
		unregisterContentObserver();

		if (mRegistered) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
		}
	}

	public List getDatabaseComponents() {
		return null;
	}

	public boolean isStarted() {
		return true;
	}

	public void onStart(Object intent) {
	}

	/**
	 * Called when the observed content changes; asks for a delayed launch.
	 */
	public void onContentChanged() {

		// build the broadcast intent
		Intent intent = new Intent(ACTION_LAUNCH_WITH_DELAY);

		// Get the database id
		int[] database_id = getObservedDbId();
		// Same OR mask that the receiver compares against. Sending a broadcast moves handling onto
		// the receiver's thread.
		int uid = 0;

		for (int i = 0; i < database_id.length; i++) {
			uid |= database_id[i];
		}

		// set the database id
		intent.putExtra(DATABASE_ID, uid);

		// send the broadcast
		mContext.sendBroadcast(intent);
	}

	/**
	 * Start the synchronization.
	 * 
	 * @param a_dbIds The database ids.
	 */
	protected void startSync(int[] a_dbIds) {
		if (AppConfig.DEBUG) {
			Log.w("CLONEPHONE_SRV", TAG + "startSync");
		}

		int[] dbId;

		// null means sync every database this observer covers.
		if (a_dbIds == null) {
			dbId = getObservedDbId();
		} else {
			dbId = a_dbIds;
		}

		SyncIntent syncIntent = SyncCoreServices.createStartSyncIntent();

		syncIntent.setSyncParameter("synccmd", 1);
		syncIntent.setSyncParameter("databases", dbId);
		syncIntent.setSyncParameter("syncmaintype", "sync");
		syncIntent.setSyncParameter("roaming", SyncCoreServices.syncWhileRoaming(mContext));
		syncIntent.setSyncParameter("synctype", 2);
		// set the stop if no change at true
		syncIntent.setSyncParameter("stopifnochange", true);
		// set the retry sync at false
		syncIntent.setSyncParameter("retrysync", false);

		// Restart at end, enqueue the synchronization if not exist
		syncIntent.setSyncParameter("RestartSyncAtEnd", true);
		// "RestartSyncAtEnd" and "EnqueueIfNotExist" let a request made during a running sync
		// still be served.
		syncIntent.setSyncParameter("EnqueueIfNotExist", true);

		SyncCoreServices.startSync(mContext, syncIntent);
	}

	// ===========================================
	// ===== Abstract methods and properties =====
	/**
	 * This method is called to get the observed database id.
	 * 
	 * @return The database id.
	 */
	protected abstract int[] getObservedDbId();

	/**
	 * Update the revisions of the observed databases.
	 */
	protected abstract void updateRevisions();

	/**
	 * Get the database uri.
	 * 
	 * @return the database uri
	 */
	protected abstract Uri[] getUri();
}
