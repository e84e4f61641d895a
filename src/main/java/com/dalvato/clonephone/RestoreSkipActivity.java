/*
 * Shows a title-less screen with a header, custom fonts and setup text that depends on a stored
 * plan value. Its single button opens CloneSetupActivity with a restoreComplete flag and closes
 * this screen. The fonts and text are applied in onCreate, after the layout is set.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

public class RestoreSkipActivity extends Activity implements View.OnClickListener {

	private static final String TAG = RestoreSkipActivity.class.getSimpleName() + " - ";

	// life cycle
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onCreate");
		super.onCreate(savedInstanceState);
		// The no-title window feature has to be requested before setContentView, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.restore_skip_activity);

		// Title
		TextView headerText = (TextView) findViewById(R.id.sectionTitleText);
		headerText.setText(R.string.header_clone_phone);

		// Font loading errors are only logged, so the screen still opens with default typefaces.
		try {
			initFonts();
		} catch (Exception e){
			Log.e("CLONEPHONE", TAG + " onCreate ", e);
		}

		findViewById(R.id.one_button_main).setOnClickListener(this);

		updateUI();
	}

	private void updateUI() {

		// If no plan is stored, 101 is used, so the t1 setup text is shown.
		int plan = PreferencesManager.getInt(this, "Settings", "userClassCurrent", 101);

		TextView restore_skip_text_setup = (TextView) findViewById(R.id.restore_skip_text_setup);

		// Any value other than 101, 102 or 103 keeps the text from the layout.
		switch (plan) {
		case 101:
			restore_skip_text_setup.setText(R.string.restore_skip_t1_setup_text);
			break;

		case 102:
		case 103:
			restore_skip_text_setup.setText(R.string.restore_skip_setup_text);
			break;
		}
	}

	private void initFonts(){
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "initFonts");
		
		Typeface font = AppResProxy.getFont(this, getString(R.string.font_ee_nobblee_bold));

		TextView txt = (TextView) findViewById(R.id.sectionTitleText);
		txt.setTypeface(font);

		TextView txt1 = (TextView) findViewById(R.id.restore_skip_label);
		txt1.setTypeface(font);
		
		Button button = (Button) findViewById(R.id.one_button_main);
		button.setTypeface(font);
		
		// The same variable is reused for the second font, which applies to the body texts below.
		font = AppResProxy.getFont(this, getString(R.string.font_arial));
		
		TextView txt2 =  (TextView) findViewById(R.id.restore_skip_text_setup);
		txt2.setTypeface(font);
		
		TextView txt3 =  (TextView) findViewById(R.id.restore_skip_tip_text);
		txt3.setTypeface(font);
	}

	public void goToSetup() {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "goToSetup");

		Intent intent = new Intent(RestoreSkipActivity.this, CloneSetupActivity.class);
		intent.putExtra("restoreComplete", true);
		startActivity(intent);
		// Finishing here removes this screen from the back stack, so Back from setup does not
		// return to it.
		finish();
	}

	public void onClick(View v){
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onClick");

		switch (v.getId()) {
		case R.id.one_button_main:
			goToSetup();
			break;
		}
	}

	/**
	 * The key event is only logged and then passed on unchanged.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "dispatchKeyEvent");

		return super.dispatchKeyEvent(event);
	}
}
