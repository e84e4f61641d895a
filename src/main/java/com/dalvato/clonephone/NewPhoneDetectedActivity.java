/*
 * Offers the restore choices once the backup contents are known. onCreate disables the buttons and
 * starts RestoreFlowController, which calls back onStorageRequestCompleted. That asks for the
 * restore databases remotely, and onStorageDataFetchedRemotely then enables the buttons and shows
 * the full restore only if the FullRestoreEnable preference is set. Each choice hands over to
 * MainActivity or RestoreSkipActivity and closes this screen. The full restore first requires
 * Wi-Fi, going through a popup and the Wi-Fi settings when it is off, and request codes not
 * handled here go to the controller.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

/**
 * Shown when the account already holds a backup (a new phone, or a restore not done yet): offers
 * a quick restore (contacts and calendar), a full restore (with photos, videos and music, over
 * Wi-Fi; offered when the backup holds media) or to skip the restore. An interrupted restore
 * (extra restore_aborted_manually, or a restore the service reports as suspended) is resumed by
 * the quick restore button. The restores run in MainActivity.
 */
public class NewPhoneDetectedActivity extends Activity implements View.OnClickListener,
		WelcomeWizardFlowController.IWelcomeFlowUI {

	private static final String TAG = NewPhoneDetectedActivity.class.getSimpleName() + " - ";

	public static final String PARAM_NEW_PHONE = "new_phone";
	public static final String PARAM_RESTORE_ABORTED_MANUALLY = "restore_aborted_manually";

	/**
	 * Any code missing from the switch of onActivityResult is passed to the controller, so these
	 * codes must not equal codes it uses.
	 */
	private static final int REQUEST_CODE_WIFI_UNAVAILABLE = 22;
	private static final int REQUEST_CODE_WIFI_SETTINGS = 23;
	private static final int REQUEST_CODE_POPUP_SKIP_RESTORE = 24;

	private RestoreFlowController mRestoreFlowController;
	/** True when the quick restore button resumes an interrupted restore */
	private boolean mResumeRestore;
	private View mWaitAnimation;
	private Button mQuickRestoreButton;
	private Button mFullRestoreButton;
	private Button mSkipRestoreButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_phone_detected);

		((TextView) findViewById(R.id.sectionTitleText)).setText(R.string.header_clone_phone);

		boolean newPhone = getIntent().getBooleanExtra(PARAM_NEW_PHONE, false);
		// A stored last action of 2 is the restore, the same value startFullRestore sends as its
		// sync action; 1 is assumed when nothing is stored.
		mResumeRestore = getIntent().getBooleanExtra(PARAM_RESTORE_ABORTED_MANUALLY, false)
				|| (SyncCoreServices.isSuspended(this)
						&& PreferencesManager.getInt(this, "Settings", "synclastaction", 1) == 2);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onCreate new phone : " + newPhone + ", resume restore : " + mResumeRestore);

		((TextView) findViewById(R.id.new_phone_detected)).setText(newPhone ? R.string.new_phone_detected_1
				: R.string.restore_header);
		// Only the text changes here; startQuickRestore is what carries the resume flag.
		if (mResumeRestore) {
			((TextView) findViewById(R.id.new_phone_detected_1)).setText(R.string.new_phone_detected_4);
		}

		mWaitAnimation = findViewById(R.id.wait_animation);
		mQuickRestoreButton = (Button) findViewById(R.id.btn_quick_restore);
		mFullRestoreButton = (Button) findViewById(R.id.btn_full_restore);
		mSkipRestoreButton = (Button) findViewById(R.id.btn_skip_restore);
		mQuickRestoreButton.setOnClickListener(this);
		mFullRestoreButton.setOnClickListener(this);
		mSkipRestoreButton.setOnClickListener(this);

		// The choices wait for the server to tell what the backup holds
		setButtonsEnabled(false);
		// Started after the buttons are disabled, so a callback that enables them is never undone.
		mRestoreFlowController = new RestoreFlowController(this, savedInstanceState, this, this);
		mRestoreFlowController.storageRequestInit();
	}

	@Override
	protected void onDestroy() {
		mRestoreFlowController.onDestroy();
		super.onDestroy();
	}

	private void setButtonsEnabled(boolean a_Enabled) {
		// The wait animation shows exactly while the choices are disabled.
		mWaitAnimation.setVisibility(a_Enabled ? View.GONE : View.VISIBLE);
		mQuickRestoreButton.setEnabled(a_Enabled);
		mFullRestoreButton.setEnabled(a_Enabled);
		mSkipRestoreButton.setEnabled(a_Enabled);
	}

	@Override
	public void onStorageRequestCompleted(boolean a_Exit) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onStorageRequestCompleted");
		// Asks for the same databases that a full restore would restore.
		mRestoreFlowController.fetchStorageDataRemotely(getResources().getIntArray(R.array.databasesToRestore));
	}

	@Override
	public void onStorageDataFetchedRemotely() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onStorageDataFetchedRemotely");
		// The occupied space answer tells whether the backup holds media
		int fullRestoreVisibility = PreferencesManager.getBoolean(this, "Settings", "FullRestoreEnable", false) ? View.VISIBLE
				: View.GONE;
		// The explanation text and the button are shown or hidden together.
		findViewById(R.id.new_phone_detected_2).setVisibility(fullRestoreVisibility);
		mFullRestoreButton.setVisibility(fullRestoreVisibility);
		setButtonsEnabled(true);
	}

	@Override
	public void onExit() {
		finish();
	}

	@Override
	public void onClick(View a_View) {
		switch (a_View.getId()) {
		case R.id.btn_quick_restore:
			startQuickRestore();
			break;
		case R.id.btn_full_restore:
			// The full restore needs Wi-Fi; otherwise a popup offers to turn it on.
			if (PhoneStateManager.isWifiNetWork(this)) {
				startFullRestore();
			} else {
				PopupActivity.launchPopupNoTitle(this, R.string.popup_restore_wifi_unavailable, R.string.button_turn_wifi_on,
						R.string.button_cancel, REQUEST_CODE_WIFI_UNAVAILABLE);
			}
			break;
		case R.id.btn_skip_restore:
			// Skipping asks for confirmation first, and the answer arrives as
			// REQUEST_CODE_POPUP_SKIP_RESTORE.
			PopupActivity.launchPopupNoTitle(this, R.string.popup_skip_restore, R.string.button_continue,
					R.string.button_cancel, REQUEST_CODE_POPUP_SKIP_RESTORE);
			break;
		default:
			break;
		}
	}

	/**
	 * Restores the contacts and the calendar, or resumes the interrupted restore.
	 */
	private void startQuickRestore() {
		// Unlike the full restore, no database list or sync action is sent, only the action and
		// the start flag.
		Intent intent = new Intent(this, MainActivity.class).setAction(MainActivity.ACTION_FROM_NEW_USER);
		intent.putExtra(MainActivity.PARAM_START_SYNC, true);
		if (mResumeRestore) {
			intent.putExtra(MainActivity.PARAM_RESUME_RESTORE, true);
		}
		startActivity(intent);
		// Finishing removes this screen, so Back does not return to the choice.
		finish();
	}

	/**
	 * Restores every database, media included.
	 */
	private void startFullRestore() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(MainActivity.PARAM_START_SYNC, true);
		// Sync action 2 with main type restore is the same pair DbSelectionActivity returns for a
		// restore, here applied to every database to restore, each with its mode.
		intent.putExtra(MainActivity.INTENT_SYNC_ACTION, 2);
		intent.putExtra(MainActivity.INTENT_SYNC_MAIN_TYPE, "restore");
		intent.putExtra(MainActivity.INTENT_SYNC_DB_IDS, getResources().getIntArray(R.array.databasesToRestore));
		intent.putExtra(MainActivity.INTENT_SYNC_SYNC_MODES, getResources().getIntArray(R.array.databasesRestoreSyncModes));
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onActivityResult req : " + a_RequestCode + ", res : " + a_ResultCode);
		switch (a_RequestCode) {
		case RestoreFlowController.REQUEST_CODE_TECHNICAL_ERROR:
			finish();
			break;
		case REQUEST_CODE_WIFI_UNAVAILABLE:
			// Cancel leaves the user here with the buttons still enabled.
			if (a_ResultCode == RESULT_OK) {
				startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_WIFI_SETTINGS);
			}
			break;
		case REQUEST_CODE_WIFI_SETTINGS:
			// The result code is not read; Wi-Fi is checked again, and if it is still off nothing
			// happens.
			if (PhoneStateManager.isWifiNetWork(this)) {
				startFullRestore();
			}
			break;
		case REQUEST_CODE_POPUP_SKIP_RESTORE:
			// Skipped for good: the next start goes to the main screen
			if (a_ResultCode == RESULT_OK) {
				PreferenceManagerUi.setRestoreDonePreference(this, 3);
				PreferencesManager.setInt(this, "Settings", "PREFS_REDIRECT_TO", 1);
				PreferenceManagerUi.setGetStorageErrorPreference(this, 4);
				startActivity(new Intent(this, RestoreSkipActivity.class));
				finish();
			}
			break;
		default:
			// Codes the controller started, and any other unhandled code, are passed to it.
			mRestoreFlowController.onActivityResult(a_RequestCode, a_ResultCode, a_Data);
			break;
		}
	}
}
