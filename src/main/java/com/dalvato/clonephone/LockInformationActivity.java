/*
 * A full-screen notice that appears over the lock screen. onCreate builds the layout and hides the
 * call-owner button and its text when no "PhoneResponseNumber" preference is stored. It also shows
 * the "informative_text" extra and saves the displayed text under "LockInfoText". Window flags
 * wake the screen and place the activity over the keyguard; onNewIntent adds them again and
 * acquires a wake lock, which onDestroy releases. The call button dials the stored number, the
 * unlock button starts the home screen, and leaving the activity through user action finishes it.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

public class LockInformationActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "LockInformationActivity - ";

	/**
	 * Extra key that displayHelp sets to true on the intent that opens HelpActivity.
	 */
	public static final String SCREEN_LOCKED = "screenlocked";

	/**
	 * Read once in onCreate. When it is null, the call button is hidden, so call() cannot be
	 * reached from the UI.
	 */
	String phoneResponseNumber = null;

	/**
	 * Created lazily in onNewIntent and not reference counted, so repeated acquire calls are
	 * undone by the single release in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock = null;

	@Override
	public void onStart() {
		super.onStart();
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "onStart");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onRestart");

	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onUserLeaveHint");
		// The activity closes itself whenever the user navigates away, so it does not stay in the
		// back stack.
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "onStop");
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lock_information_activity);

		View callButton = findViewById(R.id.btn_callOwner);
		callButton.setOnClickListener(this);

		View unlockButton = findViewById(R.id.btn_unlock);
		unlockButton.setOnClickListener(this);

		phoneResponseNumber = PreferencesManager.getString(this, "Settings", "PhoneResponseNumber", null);

		if(phoneResponseNumber == null) {

			findViewById(R.id.bullet_1).setVisibility(View.GONE);
			findViewById(R.id.lock_information_text_2_1).setVisibility(View.GONE);
			findViewById(R.id.btn_callOwner).setVisibility(View.GONE);
		}

		// The paragraph is hidden when the extra is missing or empty, or when the view is not a
		// TextView.
		String informative_text = getIntent().getStringExtra("informative_text");
		View v = findViewById(R.id.lost_phone_warning_paragraph1);
		if ((v != null) && (v instanceof TextView) && !TextUtils.isEmpty(informative_text)){
			((TextView)v).setText(informative_text);
		}else {
			v.setVisibility(View.GONE);
		}
		// store this text for the duration of this locked state
		PreferencesManager.setString(this, "Settings", "LockInfoText", ((TextView)v).getText().toString());

		// Font failures are logged and do not stop the screen from showing.
		try {
			initFonts();
		} catch (Exception e) {
			Log.e("CLONEPHONE", TAG + " onCreate ", e);
		}

		// These flags show the window over the keyguard, dismiss a non-secure keyguard, turn the
		// display on when the activity starts, and keep it on while visible.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

	}

	@Override
	protected void onResume() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onDestroy");
		// The isHeld check skips the release when onNewIntent never ran or the lock is no longer
		// held.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		super.onDestroy();
	}

	/**
	 * Applies the bold face to the title, heading and both buttons, and the regular face to the
	 * body texts. A missing view throws, and onCreate catches it, leaving the remaining views in
	 * their default font.
	 */
	private void initFonts() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "initFonts");

		Typeface font = AppResProxy.getFont(this, getString(R.string.font_ee_nobblee_bold));
		final TextView txt = (TextView) findViewById(R.id.sectionTitleText);
		txt.setTypeface(font);

		final TextView txt1 = (TextView) findViewById(R.id.lost_phone_warning_heading2);
		txt1.setTypeface(font);

		final Button button = (Button) findViewById(R.id.btn_callOwner);
		button.setTypeface(font);

		final Button button1 = (Button) findViewById(R.id.btn_unlock);
		button1.setTypeface(font);


		font = AppResProxy.getFont(this, getString(R.string.font_arial));
		final TextView txt2 = (TextView) findViewById(R.id.lost_phone_warning_paragraph1);
		txt2.setTypeface(font);


		final TextView txt3 = (TextView) findViewById(R.id.lock_information_text_1);
		txt3.setTypeface(font);

		final TextView txt4 = (TextView) findViewById(R.id.lock_information_text_2);
		txt4.setTypeface(font);

		final TextView txt5 = (TextView) findViewById(R.id.lock_information_text_2_1);
		txt5.setTypeface(font);

		final TextView txt6 = (TextView) findViewById(R.id.lock_information_text_2_2);
		txt6.setTypeface(font);

		final TextView txt7 = (TextView) findViewById(R.id.lock_information_text_3);
		txt7.setTypeface(font);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_callOwner:
			call();
			break;
		case R.id.btn_unlock:
			// go back to the home screen
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			break;
		}
	}

	private void displayHelp() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "displayHelp");
		Intent intent = new Intent(this, HelpActivity.class);
		intent.putExtra(SCREEN_LOCKED, true);
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onNewIntent");
		super.onNewIntent(intent);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
		// Because the lock is not reference counted, repeated new intents still leave a single
		// hold with no timeout.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm
					.newWakeLock(
							PowerManager.SCREEN_DIM_WAKE_LOCK
									| PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	private void call() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "call");
		Intent intent = new Intent(Intent.ACTION_CALL);
		// ACTION_CALL places the call directly rather than opening the dialer, which needs the
		// CALL_PHONE permission. The number is appended to "tel:" as stored.
		intent.setData(Uri.parse("tel:" + phoneResponseNumber));
		startActivity(intent);
	}

}
