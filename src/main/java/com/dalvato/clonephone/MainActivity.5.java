package com.dalvato.clonephone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

/**
 * Activity managing the main screen of the application which : - display
 * informations about Clone Process - Allow user to abort Clone Proccess etc.
 */
public class MainActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        ManageCalendar.ICalendarUI {

    private Context mContext;
    private int mCurrentMode = 0;
    private int mSyncAction;

    private boolean mSyncStopped;

    private boolean mSyncHasBegun;

    private boolean mSyncReceiverRegistered;

    private SyncProgressContainerView mUiSyncProgress;

    private CheckBox mAutoSyncCheckBox;

    private boolean mAutoSyncActivated;

    private int mPopupId = -1;

    private ViewGroup panel_progress_layout;

    private ViewGroup panel_progress_done_layout;

    private ViewGroup panel_clone_or_history_tips_layout;

    private ViewGroup panel_plan_details_layout;

    private ViewGroup panel_auto_clone_layout;

    private ViewGroup panel_footer;

    private ViewGroup panel_last_clone_history_layout;

    private ViewGroup panel_storage_limit_warning_layout;

    private ViewGroup panel_storagebar_layout;

    private ViewGroup panel_warning_layout;

    private BroadcastReceiver mBroadcastReceiver;

    RestoreController mRestoreController;

    private void exitResultOK() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - exitResultOK -- SyncAction : " + mSyncAction);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - exitResultOK -- mSyncHasBegun : " + mSyncHasBegun);
        // History and last operations are refreshed before the layout switch, so mode 2 shows the
        // values of the sync that just ended.
        updateLastSyncHistory();
        updateLastOperations();
        int restoreStage = PreferenceManagerUi.getRestoreDonePreference(this);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - exitResultOK -- restoreStage : " + restoreStage);

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - exitResultOK -- mSyncStopped : " + mSyncStopped + " mSyncAction - " + mSyncAction);

        // Restore stages 4 and 5 keep the current layout and only store 2 as the storage error
        // preference; every other stage moves to the history layout.
        if (restoreStage != 4 && restoreStage != 5) {
            setUiMode(2);
        } else {
            PreferenceManagerUi.setGetStorageErrorPreference(this, 2);
        }
    }

    private void startRestoreActivity(boolean isRestoreAbortedManually) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - startRestoreActivity  isRestoreAbortedManually  -  " + isRestoreAbortedManually);
        final VoxAccount mAccount = VoxAccount.getVoxAccount(mContext);
        // Moves on only for an existing user or a sync status of 0; otherwise the user stays on
        // this screen.
        if (mAccount.getExistingUser() || mAccount.getSyncStatus() == 0) {
            final Intent intent = new Intent(MainActivity.this, NewPhoneDetectedActivity.class);
            // Status 1 sets new_phone to true and status 0 sets it to false. Any other status
            // leaves the extra out.
            if (mAccount.getSyncStatus() == 1) {
                intent.putExtra("new_phone", true);
            } else if (mAccount.getSyncStatus() == 0) {
                intent.putExtra("new_phone", false);
            }
            intent.putExtra("restore_aborted_manually", isRestoreAbortedManually);

            startActivity(intent);
            // Finishing after the start keeps this screen out of the back stack behind the new
            // one.
            finish();
        }

    }

    private void onClickCancel() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - onClickCancel");
        // Id 9 marks this stop-sync popup so its answer can be told apart from other popups. -1
        // means no popup.
        mPopupId = 9;
        PopupActivity.launchPopupNoTitle(MainActivity.this, R.string.stop_sync, R.string.button_yes, R.string.button_no, mPopupId);
    }

    private void registerSyncReceiver() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - registerSyncReceiver");
        // The flag stops a second registration of a new receiver while the first one is still
        // registered. unregisterSyncReceiver clears it.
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
                        exitResultOK();
                    } else if (intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.syncstarted")) {
                        if (AppConfig.DEBUG)
                            Log.d("CLONEPHONE", "MainActivity - registerSyncReceiver ACTION_SYNC_STARTED");
                        checkAndUpdateSyncAction();
                        setUiMode(1);
                        // The progress view is reset after the mode switch, so a new sync starts
                        // from an empty progress display.
                        mUiSyncProgress.resetUI();
                    } else if (intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.syncstate")) {
                        final int syncState = intent.getIntExtra("syncstate", -1);
                        if (AppConfig.DEBUG)
                            Log.d("CLONEPHONE", "MainActivity - registerSyncReceiver ACTION_SYNC_STATE");

                        // The first state update seen outside mode 1 switches to the progress
                        // layout. Once in mode 1, the panel is refilled only for state 0. A
                        // missing extra reads as -1 and changes nothing.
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
                        // Only this return code switches to the progress layout. Any other code,
                        // or a missing extra read as 0, is ignored.
                        if (retcode == 8219) {
                            if (AppConfig.DEBUG)
                                Log.d("CLONEPHONE", "MainActivity - registerSyncReceiver ACTION_SYNC_CANNOT_START");
                            setUiMode(1);
                        }
                    }
                }

            };

            // Only these four actions reach onReceive, so getAction() there is never null.
            final IntentFilter iFilter = new IntentFilter("uk.co.ee.clonephone.service.sync.SyncManager.syncstarted");
            iFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.syncstate");
            iFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart");
            iFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated");

            this.registerReceiver(mBroadcastReceiver, iFilter);
        }
    }

    private void unregisterSyncReceiver() {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - unregisterSyncReceiver");
        // Android throws IllegalArgumentException when a receiver is unregistered twice. The flag
        // makes repeated calls do nothing.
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
     * Switches the screen between its four layouts: 0 idle with auto-clone, plan and storage bar,
     * 1 sync in progress, 2 sync finished with history, 3 plan details with warning. Panels are
     * shown or hidden first, then every panel is refilled below whatever the mode, so a repeated
     * call with the same mode still refreshes the content.
     */
    private void setUiMode(final int newMode) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - " + "setUiMode : " + newMode + " (" + mCurrentMode + ")");
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - " + "setUiMode - " + "SyncAction " + mSyncAction);
        final int storageWarningStatus = PreferencesManager.getInt(mContext, "Settings",
                "storage_warning_status", 0);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", "MainActivity - " + "setUiMode - " + "storageWarningStatus "
                    + storageWarningStatus);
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
                setSyncButtonEnable(true);
                break;
            case 2:
                setCloneTipsPanelVisibility(View.VISIBLE);
                setLastCloneHistoryPanelVisibility(View.VISIBLE);
                setFooterPanelVisibility(View.VISIBLE);
                setProgressDonePanelVisibility(View.VISIBLE);
                // A finished restore (action 2) never shows the storage bar. Restore stages 1, 4,
                // 5 and 6 also hide the tips, history and footer panels just made visible above.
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
                // Only on a real change into mode 3, so repeated calls with mode 3 do not call
                // updateSyncObserver again.
                if (!isOldNewSame)
                    updateSyncObserver();

                break;
            // An unknown mode puts the previous mode back; no panel visibility changes, but the
            // refresh calls below still run.
            default:
                mCurrentMode = oldMode;
                break;

        }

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
        // FOCUS_UP scrolls to the top of the view, so every layout change starts at the top.
        scroll.fullScroll(View.FOCUS_UP);
    }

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
        // Modes outside 0 to 3 leave optionID at -1, and the header is left as it is.
        if (optionID != -1) {
            View sectionTitle = findViewById(R.id.sectionTitle);
            ViewGroup sectionTitleParent = (ViewGroup) sectionTitle.getParent();
            int indexOfSectionTitle = sectionTitleParent.indexOfChild(sectionTitle);
            // The header view is swapped at the same child index, so its position among its
            // siblings stays the same.
            sectionTitleParent.removeView(sectionTitle);
            sectionTitle = getLayoutInflater().inflate(optionID, sectionTitleParent, false);
            sectionTitleParent.addView(sectionTitle, indexOfSectionTitle);
            // A new Typeface is loaded from the asset on every header rebuild.
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/ee_nobblee_bold.otf");
            // The old TextView reference now belongs to the removed view, so the title is looked
            // up again. Modes 0 and 3 use sectionTitleTextMain; modes 1 and 2 use
            // sectionTitleText.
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
        // Mode 3 always shows the box as checked, even when mAutoSyncActivated is false.
        if (mAutoSyncActivated || mCurrentMode == 3)
            mAutoSyncCheckBox.setChecked(true);
        else
            mAutoSyncCheckBox.setChecked(false);

    }

    private void modifyProgressDonePanel() {
        TextView sync_progress_label = (TextView) panel_progress_done_layout.findViewById(R.id.sync_progress_label);

        final View quikRestoreWithMMLayout = panel_progress_done_layout.findViewById(R.id.quikRestoreLayout);
        final View quikRestoreNoMMLayout = panel_progress_done_layout.findViewById(R.id.quikRestoreNoMMLayout);
        // Both quick-restore layouts are hidden first, so at most one of them becomes visible
        // below.
        quikRestoreWithMMLayout.setVisibility(View.GONE);
        quikRestoreNoMMLayout.setVisibility(View.GONE);

        if (mSyncAction == 2) {

            int restoreStage = PreferenceManagerUi.getRestoreDonePreference(this);
            // Stage 2 shows the full-restore message only. Stages 1 and 6 change the label. Any
            // other stage keeps the label text from earlier.
            if (restoreStage == 2) {
                sync_progress_label.setText(R.string.restore_completed);
            } else {
                if (restoreStage == 1
                        || restoreStage == 6) {
                    sync_progress_label.setText(R.string.quick_restore_completed);
                }

                boolean fullRestoreEnable = PreferencesManager.getBoolean(this, "Settings", "FullRestoreEnable", false);
                // FullRestoreEnable defaults to false when it was never stored, which selects the
                // layout without MM.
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
        // A missing value reads as 101. Values other than 101, 102 or 103 leave the text
        // unchanged.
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
        // AVAILABLE_SPACE_T1 is shown when no total space has been stored yet.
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
        // false means the limit is reached (white text, red alert icon); true means it is almost
        // reached (heading colour, yellow alert icon).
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

        // setStopButtonForRestore is called in both branches and reads mSyncAction itself. The
        // stop button is hidden only while a restore (action 2) runs.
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
            // The stop button is looked up inside the progress panel and may not be there; in that
            // case nothing changes.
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
        // alreadyLoad is always saved as true, so a recreated activity can tell it has been loaded
        // before.
        outState.putBoolean("alreadyLoad", true);
        // Restore flags are saved only when a controller exists.
        if (mRestoreController != null) {
            outState.putBoolean("isquickrestore", mRestoreController.isQuickRestore);
            outState.putBoolean("isrestoreerror", mRestoreController.isError);
        }
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Keys that were never saved read as false, so a controller created after a save made
        // without one starts with quick restore and error both false.
        if (savedInstanceState != null && mRestoreController != null) {
            mRestoreController.setQuickRestore(savedInstanceState.getBoolean("isquickrestore"));
            mRestoreController.setError(savedInstanceState.getBoolean("isrestoreerror"));

        }
    }

}
