package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.app.BAppConfig;
import com.dalvato.phonebackup.tools.ErrorDisplayTool;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import uk.co.ee.clonephone.R;

public class MainActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		ManageCalendar.ICalendarUI {

	// whether automatic sync is activated
	private boolean mAutoSyncActivated;
	/**
	 * Index-aligned with mSyncModes, and both arrays are always replaced together. They keep their
	 * previous contents when the filtered selection comes out empty.
	 */
	private int[] mDbIds;
	private int[] mSyncModes;
	// The current type of synchronization. It could be backup, restore or sync
	private String mSyncMainType;
	// the current context
	private Context mContext;
	/**
	 * The current synchronization action (2 for a restore)
	 */
	private int mSyncAction;

	private SyncProvider.TVoxSyncHistory mHistory;

	// panels
	private ViewGroup panel_progress_layout;
	private ViewGroup panel_progress_done_layout;
	private ViewGroup panel_auto_clone_layout;
	private ViewGroup panel_warning_layout;
	private ViewGroup panel_plan_details_layout;
	private ViewGroup panel_last_clone_history_layout;
	private ViewGroup panel_clone_or_history_tips_layout;
	private ViewGroup panel_footer;
	private ViewGroup panel_storagebar_layout;
	private ViewGroup panel_storage_limit_warning_layout;

	// screen mode
	private int mCurrentMode = 0;
	/**
	 * This gates the footer button and the storage warning in mode 0.
	 */
	private boolean canStartSync = false;

	RestoreController mRestoreController;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", "MainActivity - dispatchKeyEvent -- mCurrentMode : " + this.mCurrentMode);

		boolean ret = true;
		// Only ACTION_DOWN is intercepted, so the matching ACTION_UP always goes to the default
		// dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK: {
					// While in mode 1, Back is always consumed. It cancels the running operation
					// except during a restore, where it does nothing.
					if (1 == mCurrentMode) {
						if (mSyncAction != 2)
							doClickCancel();
						return ret;
					}
					else if (2 == mCurrentMode) {
						// A restore-done preference other than 2 means the restore is not
						// finished, so Back defers it. Once it is 2, Back finishes it manually.
						// Outside a restore, Back returns to mode 0.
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
						finish();
						return ret;
					}
					break;
				}

				case KeyEvent.KEYCODE_HOME: {
					// Home is handled only in mode 2, and there it is always consumed. An
					// unfinished restore is deferred, a finished one is completed, and outside a
					// restore it does nothing.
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

		ret = super.dispatchKeyEvent(event);
		return ret;
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Any checked-state change recomputes the mode, whichever button fired it.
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
		// The plan defaults to 101 when never stored. Any value other than 101, 102 or 103 leaves
		// the plan label unchanged.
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
		// Each enabled feature flag turns its row into a link: the detail text is hidden, and the
		// label gets link colouring and a chevron. A disabled flag shows the detail and removes
		// the chevron.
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

		// This is looked up from the whole activity, not from the plan panel.
		Button btn_upgrade = (Button)findViewById(R.id.btn_upgrade);
		// Modes outside 0 to 3 leave the button as it was.
		switch (mCurrentMode) {
			case 0:
			case 1:
			case 2:
			{
				btn_upgrade.setEnabled(true);
				btn_upgrade.setText(R.string.button_upgrade);
			}
			break;

			// In mode 3 the upgrade button is relabelled as the clone button. It is enabled only
			// when at least one database id is selected.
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
		// Any failure here is only logged, leaving the tips panel as it was.
		try
		{
			syncTipsTextView = (TextView) panel_clone_or_history_tips_layout.findViewById(R.id.syncTips);
			TextView restoreTipsTextView = (TextView) panel_clone_or_history_tips_layout.findViewById(R.id.restoreTips);

			int id;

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

		// Modes outside 0 to 3 keep the default label. Modes 1 and 2 share a label that depends
		// only on whether the action is a restore.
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

		// The last action defaults to 1, so the restore wording appears only once 2 has been
		// stored.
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

			// Mode 2 hides the subtitle. For a restore it also hides the last-clone text and its
			// date, which are made visible again for other actions.
			case 2:
				textId = View.GONE;

				TextView lastCloneText = (TextView) findViewById(R.id.lastCloneText);
				TextView last_sync_date = (TextView) findViewById(R.id.last_sync_date);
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

		// A missing subtitle view is logged and skipped, so the earlier text change still takes
		// effect.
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
		// Only mode 0 touches the warning panel and the footer. When sync cannot start, the
		// warning panel keeps its current visibility. Scrolling to the top happens in every mode.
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

		if ( mCurrentMode != 2 ) {
			View syncButton = panel_footer.findViewById(R.id.one_button_main);
			// A storage warning status of 2 disables the button even when enable is true. In mode
			// 2 the button is not changed at all.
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

		long totalspace = PreferencesManager.getLong(this,"Settings","AvailableSpaceAll",AppConfig.AVAILABLE_SPACE_T1);

		// A stored space of zero or less shows the progress spinner in place of the size text.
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
	/**
	 * This overload always passes true as the creation flag.
	 */
	protected void showError(int requestType, int errorSubType) {
		showError(requestType, errorSubType, true);
	}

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

		// When no type is set, backup is used, so the type is non-null from here on.
		if ( mSyncMainType == null )
			setSyncMainType("backup");

		if ( mSyncMainType != null) {
			List<Integer> listIds = new ArrayList<Integer>();
			List<Integer> listSyncModes = new ArrayList<Integer>();

			int selectedDbIds = PreferencesManager.getInt(this,"Settings","dbsselection",-1);
		    if (AppConfig.DEBUG)
			    Log.d("CLONEPHONE", "MainActivity - initializeDbIds db previously selected "+selectedDbIds);

			int[]allDbIds = null;
			int[]allSyncModes = null;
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
				// The stored mask defaults to -1. That value must be skipped explicitly, because
				// -1 & id == id for every id and it would otherwise select everything.
				if (selectedDbIds != -1) {

					// An id counts as selected only if all of its bits are in the mask. For
					// example, a mask of 4097 (4096 | 1) selects the ids 4096 and 1.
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
								// allSyncModes is read at the same index as allDbIds, so each mode
								// array resource must be at least as long as its id array.
								listSyncModes.add(allSyncModes[i]);
							}
						}
					}
				}
			}

			// An empty result switches to mode 3 without clearing mDbIds, which mode 3 then checks
			// to enable its button.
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

	private long[] getLongArray(String[] array) {
		long[] result = new long[array.length];
		// A non-numeric element throws NumberFormatException.
		for (int i = 0; i < array.length; i++)
			result[i] = Long.parseLong(array[i]);
		return result;
	}

	/**
	 * The list is walked once through its iterator. An empty list gives an empty array, and a null
	 * entry throws on unboxing.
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

		// All panel fields must be assigned before this runs, because every lookup dereferences
		// them. The same ids, such as storageText and sync_progress_label, exist in several
		// panels, so each lookup must stay scoped to its panel.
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

		// The later typeface groups override nothing set above. Each view is assigned exactly one
		// font.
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

}
