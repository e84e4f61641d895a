package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.BAppConfig;
import com.dalvato.app.ClonePhone;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;
import java.util.Arrays;

import uk.co.ee.clonephone.R;

/**
 * 
 * The Activity of Clone Phone Application which controls the different screens
 * 
 */
public class MainActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        ManageCalendar.ICalendarUI {
    private ServicePingConnection _servicePingConnection;

    private boolean _bIsServiceConnectionEnabled = false;

    /**
     * contains current ui mode of application
     */
    private int mCurrentMode = 0;

    private Context mContext;

    /** Id of managed data */
    private int[] mDbIds;
    
    private int[] mSyncModes;
    
    private int mSyncAction;

    private boolean mResumeSync;

    private boolean mWaitFor3g;

    private View mWaitAnimation;
    /** HISTORY vars. */
    private SyncProvider.TVoxSyncHistory mHistory;

    private int mSyncError;

    private String mSyncMainType;

    /** Manager to handller storage availability ui info */
    StorageController mStorageController;

    /** Manager to handller Restore action ui things */
    RestoreController mRestoreController;

    /** Manager to handller clone phone action ui things */
    MainFlowController mMainFlowController;

    private ColorImageView colorImageView;

    private SyncProgressContainerView mUiSyncProgress;

    /** UI Text Field variables */
    private TextView mLastSyncDateText;

    private CheckBox mAutoSyncCheckBox;

    private boolean mSyncFinished;

    private ViewGroup panel_clone_or_history_tips_layout;

    private boolean mSyncInterrupted = false;

    private ViewGroup panel_footer;

    private ViewGroup panel_auto_clone_layout;

    private boolean mExcludePhotos;

    private boolean mExcludeVideos;

    private String mPhotoIds[];

    private String mVideoIds[];
    
    private ViewGroup panel_storage_limit_warning_layout;

    private ViewGroup panel_last_clone_history_layout;

    private ViewGroup panel_plan_details_layout;

    private ViewGroup panel_storagebar_layout;
 
    private ViewGroup panel_warning_layout;
    
    private ViewGroup panel_progress_layout;

    private ViewGroup panel_progress_done_layout;

    private boolean mSyncingMultimedia = false;

    private void getSyncParams(Intent intent) {
        // With a null intent only the defaults below apply, and the fields keep whatever an
        // earlier intent set.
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
            // A missing "synaction" extra defaults to action 3.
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

        // Every action except 2 resets the UI to mode 0; action 2 keeps the current mode for the
        // restore flow.
        if (mSyncAction != 2) {
            setUiMode(0);
        }

        if (mDbIds != null && mSyncModes != null) {
            if (AppConfig.DEBUG) {
                Log.i("CLONEPHONE_SRV", "MainActivity - launchSync - " + Arrays.toString(mDbIds) + " - " + Arrays.toString(mSyncModes));
            }
        }

        // A null list, from a null intent or a missing extra, is replaced by the default database
        // ids.
        if (mDbIds == null) {
        	initializeDbIds();
        }

        // True when photo or video ids were passed and not excluded. Without
        // MULTIMEDIA_MULTISELECTION the id arrays are never read from the intent and keep their
        // previous values, null on the first call.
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
        // Needs getAllUiPanels to have run first, because every lookup here goes through a panel
        // field and a null panel would throw.
        colorImageView = (ColorImageView) panel_storagebar_layout.findViewById(R.id.storage_bar);
        
        mUiSyncProgress = new SyncProgressContainerView();

        mLastSyncDateText = (TextView) panel_last_clone_history_layout.findViewById(R.id.last_sync_date);

        /** Progress Section */
        Button stop_sync = (Button) panel_progress_layout.findViewById(R.id.stop_sync);
        stop_sync.setOnClickListener(this);
        
        /** Auto Sync checkbox */
        mAutoSyncCheckBox = (CheckBox) findViewById(R.id.autosync_checkbox);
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
    	// Like getOtherUiComponets, this depends on the panel fields already set by
    	// getAllUiPanels.
    	panel_footer.findViewById(R.id.one_button_main).setOnClickListener(this);
        panel_progress_layout.findViewById(R.id.hide_application).setOnClickListener(this);
        panel_last_clone_history_layout.findViewById(R.id.manageLink).setOnClickListener(this);
        panel_plan_details_layout.findViewById(R.id.btn_upgrade).setOnClickListener(this);

        TextView webLink = (TextView) panel_clone_or_history_tips_layout.findViewById(R.id.viewWebHistoryURL);

        // The web_url format string takes the link and its display name. Html.fromHtml turns the
        // result into styled text, and LinkMovementMethod makes the link clickable.
        String webText = getResources().getString(R.string.web_url, getResources().getString(R.string.web_link),

        getResources().getString(R.string.web_link_display_name));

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

        // The UI is unfrozen and listeners and receivers are removed before the flow controller is
        // destroyed; super.onDestroy runs last.
        freezeUI(false);
        ClonePhone.mSyncObserver.unregisterSyncListener();

        unregisterSyncReceiver();

        mMainFlowController.onDestroy();

        // The ping connection is stopped only when it was enabled and created.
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

        // Must run before setUiMode below. Action 2 left over while in mode 1 or 2 is replaced by
        // action 5 when the screen comes back.
        if (isActionNoneRequired()) {
            mMainFlowController.setCurrentAction(5);
        }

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
        // True only for action 2 while the UI is in mode 1 or 2.
        return (mMainFlowController.getCurrentAction() == 2 && (mCurrentMode == 1 || mCurrentMode == 2));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - onNewIntent");
        }
        handleAction(intent, true);
    }

    private void handleAction(Intent intent, boolean isReloading) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity - handleAction : " + intent.getAction() + " isReloading - " + isReloading);
        }

        String action = intent.getAction();
        boolean showPopup = true;
        // A missing "overquota" extra defaults to true, so "startsync" goes ahead. False shows the
        // over-quota popup and disables the sync button.
        boolean isSpaceavailable = intent.getBooleanExtra("overquota", true);

        // Actions are compared ignoring case. The branches that return skip the extras handling
        // and the popup step below.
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
                // When the activity is reloading through onNewIntent, a calendar-selected action
                // falls through to the extras handling.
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
                            // If a resume popup is shown, the new sync parameters and the delete
                            // request are skipped, and the user's answer decides what runs.
                            if (!checkAndDisplayResume(false)) {
                                getSyncParams(intent);
                                deleteRequest(intent.getBooleanExtra("firstUse", false), true);
                            }
                        } else {
                            deleteRequest(intent.getBooleanExtra("firstUse", false), false);
                        }
                    }
                } else {
                    PopupActivity.launchPopupNoTitle(this, R.string.overquota_reached, R.string.button_upgrade2, R.string.manage_data_text,
                            101, 25);
                            setSyncButtonEnable(false);
                }

            } else if (extras.containsKey("dontshowpopup")) {
                // "dontshowpopup" set to true suppresses the popup; set to false it keeps the
                // popup.
                showPopup = !extras.getBoolean("dontshowpopup");
            } else if (extras.containsKey("showhistory")) {
                setUiMode(2);
                mStorageController.storageRequest();
            } else {
                // Extras without any known key suppress the popup. A null Bundle leaves showPopup
                // true.
                showPopup = false;
            }
        }

        // onNewIntent always passes true, so popups are posted only on a first, non-reloading
        // call.
        if (showPopup && !isReloading) {
            mHandler.post(mDisplayPopups);
        }
    }

    /**
     * to check manage the result of the sync action
     */    
    private void manageSyncResult(Intent a_Intent) {
        // Stays -1 when the intent is null or carries no "syncretcode".
        int a_Retcode = -1;

        if (a_Intent != null) {
            a_Retcode = a_Intent.getIntExtra("syncretcode", -1);
        }

        boolean isSyncInProgress = SyncCoreServices.isSyncing(this);
        // Save the current finished flag and error so they can be restored after updateResultsInUi
        // has read the notification's result code.
        boolean previousSyncFinished = mSyncFinished;
        int previousSyncError = mSyncError;
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity -  manageSyncResult -- isSyncInProgress : " + isSyncInProgress);
        }
        // While a sync is still running nothing changes here; the result is shown only once the
        // service reports it has stopped.
        if (!isSyncInProgress) {
            mSyncFinished = true;
            mSyncError = a_Retcode;
            int restoreStage = PreferenceManagerUi.getRestoreDonePreference(this);

            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", "MainActivity -  manageSyncResult -- restoreStage : " + restoreStage);
            }

            // Only restore stages 4, 5 and 6 refresh the sync action and the quick-restore choice.
            if (restoreStage == 4 
                    || restoreStage == 5 
                    || restoreStage == 6) {
                checkAndUpdateSyncAction();
            }

            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", "MainActivity -  updateResultsInUi");
            }

            updateResultsInUi();
            // Put back the values saved before the update, so a result shown from a notification
            // does not overwrite the activity's own finished flag and error code.
            mSyncFinished = previousSyncFinished;
            mSyncError = previousSyncError;
        }
    }

    /** 
     * Disconnect manage sync result on disconnection
     */

    private void manageSyncResultOnDisconnection() {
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

        // A disconnection always reports this fixed error code and marks the sync finished,
        // whether or not the service still reports a sync in progress.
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
        mSyncInterrupted = SyncCoreServices.isSuspended(this);
        // Defaults to action 1 when no last action was stored.
        int SyncAction = PreferencesManager.getInt(this, "Settings", "synclastaction", 1);

        // Returns false when nothing is suspended or the last action was 2, the action this class
        // sends down the restore path. Otherwise request code 31 is used when opened from a
        // notification and 4 when not. The result is true only if displayResumePopup actually
        // launched a popup.
        return (mSyncInterrupted && SyncAction != 2) ? (isNotificationClicked) ? displayResumePopup(
                31) : displayResumePopup(
                4) : false;
    }

    private void checkAndUpdateSyncAction() {
        mSyncInterrupted = SyncCoreServices.isSuspended(this);
        // The last stored action replaces the current one, with 1 as the default.
        setSyncAction(PreferencesManager.getInt(this, "Settings", "synclastaction", 1));
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "MainActivity -  checkAndUpdateSyncAction -- mSyncAction : " + mSyncAction);
        }
        if (mSyncAction == 2 && mRestoreController != null) {
            int restoreDone = PreferenceManagerUi.getRestoreDonePreference(this);

            // Stage 4 always gives a quick restore. So does a database list that has no media
            // selected, whatever the stage, and this is checked before stages 5 and 6.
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
        int interruptMode = PreferencesManager.getInt(mContext, "Settings", "syncinterruptedby", 0);
        // Mode 0 means no interruption was recorded, so no popup is shown and
        // checkAndDisplayResume returns false.
        if (interruptMode == 0) {
            return false;
        }

        int textID;
        // Mode 2 gets the failure text; any other non-zero mode gets the interrupted text.
        if (interruptMode == 2) {
            textID = R.string.popup_last_sync_failure;
        } else {
            textID = R.string.popup_sync_interrupted;
        }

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

        // A stored date of 0 counts as no history, and the date field is cleared.
        if (mHistory == null || mHistory.Date == 0) {
            mLastSyncDateText.setText("");
        } else {
            sb.append(DateTools.formatTodayYesterdayDateTimeRequired(this, mHistory.Date));
            mLastSyncDateText.setText(sb);
        }
        updateLastSyncHistoryDbList();
    }

}
