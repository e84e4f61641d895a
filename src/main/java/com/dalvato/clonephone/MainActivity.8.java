package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

public class MainActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
													  ManageCalendar.ICalendarUI
{
    private ViewGroup panel_progress_layout;
    private int mItemsCount;
    private MainDbArrayAdapter mAdapter;
    private boolean canStartSync = false;
    private int[] mDbIds;

    private int mSyncAction;

    private Context mContext;

    // Inner classes
    private class SyncProgressContainerView
    {
        /**
         * Captured when the instance is built, so panel_progress_layout must be assigned first or
         * the lookups below throw NullPointerException.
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
            // The maximum is fixed from mItemsCount at construction; a later change of the count
            // does not reach this bar.
            mSyncProgressBar.setMax(mItemsCount);
            mViewContactsDetails =
                    (TextView)mViewGroup.findViewById(R.id.sync_progress_item_percent);
            mName = (TextView)mViewGroup.findViewById(R.id.sync_progress_item_name);
        }

        public void resetUI()
        {
            // Goes through the outer mUiSyncProgress field rather than this instance, so that
            // field must be assigned before resetUI is called.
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

    MainFlowController mMainFlowController;
    private SyncProgressContainerView mUiSyncProgress;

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

            // Stage 1 is written after a quick restore succeeds, and stage 6 while a full restore
            // is pending or has failed. With action 2 these stages skip the request entirely: the
            // UI is neither frozen nor refreshed, and storageRequestInit is not called.
            if( ( (restoreStage == 1) ||
                   (restoreStage == 6) ) &&
                 (mSyncAction == 2))
            {
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE", "MainActivity - storageRequest: NO Request ");
            }
            else
            {
                // Paired with freezeUI(false) and refresh(false) in onStorageRequestCompleted.
                freezeUI(true);

                mAdapter.refresh(true);

                mMainFlowController.storageRequestInit();
            }
        }

        public void deleteRequest()
        {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - deleteRequest -- deleteItems request");

            freezeUI(true);
            // Ids are loaded lazily. If they are still empty, the completion callback runs at once
            // with success and saving enabled, so the unselected ids are stored and startSync runs
            // even though nothing was deleted.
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

            // Both controls stay disabled until onDeleteRequestCompleted re-enables them, whatever
            // the outcome.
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


            // The remote fetch always uses the fixed databasesToBackup resource list, whereas the
            // local fetch passes the current mDbIds.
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

            // Remote figures are fetched only when a remote storage object exists.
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
            // freezeUI(false) comes first, so the UI unfreezes even on failure. Sync only starts
            // on success, yet both controls are re-enabled in every case.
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

            // On failure the history and panels are left untouched and canStartSync becomes false.
            if (success)            {
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE", "MainActivity - onStorageDataFetchedLocally Start Sync ");

                updateLastSyncHistory();
                modifyStoragebarPanel();
                updateLastOperations();

                int currentAction = mMainFlowController.getCurrentAction();
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE", "MainActivity - onStorageDataFetchedLocally currentAction  " + currentAction);

                // Actions 1 and 4 keep the current UI mode; any other action switches to mode 2.
                if ((currentAction != 1) &&
                    (currentAction != 4))
                {
                    setUiMode(2);
                }
            }
            canStartSync = success;
            setSyncButtonVisibility();

            // Set to 5 on both success and failure, after the mode check above has already read
            // the previous action.
            mMainFlowController.setCurrentAction(5);
        }

        @Override
        public void onStorageDataFetchedRemotely() {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onStorageDataFetchedRemotely");

            // When ids are selected, the remote result reuses the local success path, which also
            // sets the current action to 5.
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
            startServicePingConnection();
        }

    }

    class RestoreController implements MainFlowController.IRestoreFlowUI {

        /**
         * Set from outside through setError and read only in onRestoreCompleted to choose the
         * stage to store.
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

            // A start requested while a sync is running is dropped without any callback.
            if( !SyncCoreServices.isSyncing(mContext) )
            {
                resetRestoreController();

                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE", "MainActivity -  onRestoreStart calling setQuickRestore");

                // A quick restore is chosen when no media database is selected; otherwise the full
                // restore is set up before syncing.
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

                // Written before startSync so that a failed media-only restore finds stage 6 in
                // onRestoreCompleted and stays there instead of dropping to stage 5.
                PreferenceManagerUi.setRestoreDonePreference(MainActivity.this, 6);

                startSync();
            }
        }

        // CallBacks RESTORE -------------------

        @Override
        public void onRestoreSkip() {

            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onSkipRestore -- isQuickRestoreDone : " + isQuickRestore);

            PopupActivity.launchPopupNoTitle(MainActivity.this,
                    R.string.popup_skip_restore, R.string.button_continue, R.string.button_cancel,
                    24);
        }


        @Override
        public void onRestoreLater() {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onRestoreLater -- isQuickRestoreDone : " + isQuickRestore);

            // Only closes the activity. No restore stage is written, so the next start sees the
            // stage unchanged.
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

            // Read before any write below, so the branches compare against the stage from before
            // this restore ended.
            int restoreStage = PreferenceManagerUi.getRestoreDonePreference(MainActivity.this);

            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onRestoreCompleted -- restoreStage : " + restoreStage);

            // Outcome table for the stored restore stage: a full restore that succeeds writes
            // stage 2, redirect 1 and storage error 4. A full restore that fails keeps stage 6
            // when the stage read above was 1 or 6; otherwise it writes 5 and switches to mode 2.
            // A quick restore that succeeds writes 1; one that fails writes 4 and switches to mode
            // 2. isStoppedManually is only logged.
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

            onRestoreComplete();
            setUiMode(3);
        }

        @Override
        public void onRestoreResume() {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", "MainActivity - onRestoreResume --  isQuickRestore : " + isQuickRestore);

            // Same guard as onRestoreStart: a resume requested during a running sync does nothing.
            if( !SyncCoreServices.isSyncing(mContext) )
            {
                resetRestoreController();

                initializeResumeLastRestore();

                startLastRestore();
            }
        }
    }

}
