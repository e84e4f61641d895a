package com.dalvato.clonephone;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.PreferencesManager;

/**
 * Static accessors for the "Settings" preferences. The key strings are persisted, so renaming a
 * key orphans values already stored under the old name. Each getter returns a fixed default when
 * the value was never set.
 */
public class PreferenceManagerUi {

	// Last Sync type
	public static final String PREFS_LAST_SYNC_TYPE = "lastsynctype"; //$NON-NLS-1$
	// Welcome Activity
	public static final String PREFS_REDIRECT_TO_WELCOME = "redirectToWc"; //$NON-NLS-1$

	// Restore done
	public static final String PREFS_RESTORE_COMPLETED = "restorecompleted"; //$NON-NLS-1$
	// Setup complete
	public static final String PREFS_SETUP_COMPLETE = "setupcomplete"; //$NON-NLS-1$

	public static final String PREFS_USER_PASSCODE = "userPasscode";
	public static final String PREFS_USER_CLASS_CURRENT = "userClassCurrent";
	public static final String PREFS_DELETED_DBS_IN_LAST_SYNC = "deletedDbinLastSync";
	public static final String PREFS_GET_STORAGE_ERROR = "getStorageError";

	public static void setGetStorageErrorPreference(Context mContext,int a_GetStorageNextStep){
	    PreferencesManager.setInt(mContext, "Settings",PREFS_GET_STORAGE_ERROR, a_GetStorageNextStep);
	}

	public static int getGetStorageErrorPreference(Context mContext){
	    // The default is 8 when never written. RestoreFlowController writes 2 after a failed
	    // storage check.
	    return PreferencesManager.getInt(mContext, "Settings",PREFS_GET_STORAGE_ERROR, 8);
	}

	/**
	 * Set the preference indicating that a restore was performed or cancelled
	 */
	public static void setRestoreDonePreference(Context mContext,int a_restoreAction) {
		PreferencesManager.setInt(mContext, "Settings",PREFS_RESTORE_COMPLETED, a_restoreAction);
	}

	/**
	 * Get the preference indicating that a restore was performed or cancelled
	 */
	public static int getRestoreDonePreference(Context mContext) {
		// The default is 0. RestoreFlowController treats 0 as no restore done and only then
		// records a storage error.
		return PreferencesManager.getInt(mContext, "Settings",PREFS_RESTORE_COMPLETED, 0);
	}

	public static void setRedirectToWelcome(Context mContext,boolean a_RedirectionRequired){
		PreferencesManager.setBoolean(mContext, "Settings",PREFS_REDIRECT_TO_WELCOME, a_RedirectionRequired);
	}

	public static boolean getRedirectToWelcome(Context mContext){
		// The default is false, so no redirect happens until one is explicitly requested.
		return PreferencesManager.getBoolean(mContext, "Settings",PREFS_REDIRECT_TO_WELCOME,false);
	}

	/**
	 * Set the preference indicating the type of the last Synchronization.
	 * 
	 * @param a_LastSyncType
	 *            Backup or Sync
	 */
	public static void setLastSyncTypePreference(Context mContext,int a_LastSyncType) {
		PreferencesManager.setInt(mContext, "Settings",PREFS_LAST_SYNC_TYPE, a_LastSyncType);
	}

	/**
	 * Get the preference indicating the type of the last Synchronization.
	 */
	public static int getLastSyncTypePreference(Context mContext) {
		// The default is 0 when no sync type was recorded.
		return PreferencesManager.getInt(mContext, "Settings",PREFS_LAST_SYNC_TYPE, 0);
	}

	/**
	 * Set the preference holding the Deleted DBs of the last Synchronization.
	 * 
	 * @param a_deletedLastSync
	 *            the deleted DBIds
	 */
	public static void setDeletedDbIdsPreference(Context mContext,long a_deletedLastSync) {

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", "PreferenceManagerUi - setDeletedDbIdsLastSyncPreference -- Deleted DBIds "
					+ a_deletedLastSync);
		}
		// Stored as a single long value, not as a list.
		PreferencesManager.setLong(mContext, "Settings",PREFS_DELETED_DBS_IN_LAST_SYNC, a_deletedLastSync);
	}

	/**
	 * Get the preference holding the Deleted DBs of the last Synchronization.
	 */
	public static long getDeletedDbIdsPreference(Context mContext) {
		// The default is 0 when nothing was recorded.
		return PreferencesManager.getLong(mContext, "Settings",PREFS_DELETED_DBS_IN_LAST_SYNC, 0);
	}
}
