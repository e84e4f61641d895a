/*
 * Makes sure a sync account with both a username and a password exists before the caller
 * continues. If SyncCoreServices.syncAuthMsisdn returns true, onCreate finishes at once with
 * RESULT_OK. Otherwise it shows a layout and posts checkAccount to the main-thread handler. A
 * missing field raises an error popup, and confirming it opens SettingsAccountActivity, told which
 * field was empty. When that screen returns OK the account is checked again, so the cycle repeats
 * until both fields are filled or the user cancels, and the cancel result code is passed back to
 * the caller.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import uk.co.ee.clonephone.R;

public class SettingsCheckerActivity extends Activity {
	private static final String TAG = "SettingsChecker - ";

	private static final int REQUEST_CODE_ALERT_BAD_ACCOUNT = 1;
	private static final int REQUEST_CODE_BAD_ACCOUNT = 2;

	public static final int LOGIN_FIELD_EMPTY = 1;
	public static final int PASSWORD_FIELD_EMPTY = 2;
	/**
	 * 0 means unset; checkAccount sets it right after launching the popup, and onActivityResult
	 * reads it once the popup returns.
	 */
	private int mEmptyField = 0;

	private Handler mHandler = new Handler();
	private final Runnable mCheckAccount = new Runnable() {
		public void run() {
			checkAccount();
		}
	};

	@Override
	public void onCreate(Bundle icicle) {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onCreate");

		super.onCreate(icicle);

		if (SyncCoreServices.syncAuthMsisdn(this)) {
			setResult(RESULT_OK);
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.settings_checker_activity);
			// Posting defers the check until onCreate has returned and the layout is in place.
			mHandler.post(mCheckAccount);
		}
	}

	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onActivityResult");
		// The popup only offers a positive button, so any other result, such as back, ends the
		// activity with that code.
		if (a_RequestCode == REQUEST_CODE_ALERT_BAD_ACCOUNT) {
			if (a_ResultCode == RESULT_OK) {
				Intent i = new Intent(this, SettingsAccountActivity.class);
				i.putExtra("emptyField", mEmptyField);
				startActivityForResult(i, REQUEST_CODE_BAD_ACCOUNT);
			} else {
				setResult(a_ResultCode);
				finish();
			}
		} else if (a_RequestCode == REQUEST_CODE_BAD_ACCOUNT) {
			if (a_ResultCode == RESULT_OK) {
				// Re-checks the account the user just edited, which may raise the popup again.
				checkAccount();
			} else {
				setResult(a_ResultCode);
				finish();
			}
		}
	}

	private void checkAccount() {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "checkAccount");

		TVoxSyncAccount account = TVoxSyncAccount.getDefault(SettingsCheckerActivity.this, 0);

		// Null and "" count as missing; the username is tested first, so an account missing both
		// fields is reported as a missing login.
		if (account != null && account.Username != null && account.Username.length() != 0) {
			if (account.Password != null && account.Password.length() != 0) {
				setResult(RESULT_OK);
				finish();
			} else {
				PopupActivity.launchPopupNoNegative(SettingsCheckerActivity.this, R.string.popup_error_title,
						R.string.popup_password_missing, R.string.button_ok, REQUEST_CODE_ALERT_BAD_ACCOUNT);
				mEmptyField = PASSWORD_FIELD_EMPTY;
			}
		} else {
			PopupActivity.launchPopupNoNegative(SettingsCheckerActivity.this, R.string.popup_error_title,
					R.string.popup_login_missing, R.string.button_ok, REQUEST_CODE_ALERT_BAD_ACCOUNT);
			mEmptyField = LOGIN_FIELD_EMPTY;
		}
	}

}
