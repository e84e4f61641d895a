/*
 * Shows the user's current plan after a downgrade and brings stored feature state into line with
 * it. The plan code comes from the userClassCurrent preference (101, 102 or 103, default 101).
 * updateUi fills in the plan text and feature rows, disableFeature switches off location, lock and
 * wipe and admin for plan 101, and disableStoredPreference rewrites the setupcomplete bitmask.
 * Storage figures are fetched through WelcomeWizardFlowController, which calls back
 * onStorageRequestCompleted to refresh the storage line. With no network a popup is shown instead,
 * and its result, under request code 117, closes the screen.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.impl.AdminManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.location.BLocateManager;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

public class DownGradeActivity extends Activity implements View.OnClickListener,
		WelcomeWizardFlowController.IWelcomeFlowUI {
	
	private static final String TAG = DownGradeActivity.class.getSimpleName() + " - ";
	
	private WelcomeWizardFlowController mWelcomeWizardFlowController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onCreate ");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.downgrade_activity);
		
		// The controller must exist before storageRequest, which calls storageRequestInit on it;
		// it is released again in onDestroy.
		mWelcomeWizardFlowController = new WelcomeWizardFlowController(this, savedInstanceState, this, this);
		storageRequest();
		// 101 is used when no plan is stored, so the later steps treat the user as on the plan
		// whose features are all shown as not available.
		int a_plan = PreferencesManager.getInt(this, "Settings",
				"userClassCurrent", 101);
		try
		{
			// A font setup failure is logged and does not stop the rest of onCreate, but views
			// after the failing lookup keep their default fonts.
			initFonts();
		}
		catch(Exception ex)
		{
			Log.e("CLONEPHONE", TAG + " onCreate ",ex);
		}

		// The formatted string wraps the link text in HTML; Html.fromHtml turns it into a span and
		// LinkMovementMethod makes it tappable.
		String webLinkHtml = getResources()
				.getString(R.string.web_url,
						getResources().getString(R.string.web_link),
						getResources().getString(R.string.web_link_display_name));

		TextView downgrade_text_3 = (TextView) this
				.findViewById(R.id.downgrade_text_3);

		downgrade_text_3.setText(Html.fromHtml(webLinkHtml));
		downgrade_text_3.setMovementMethod(LinkMovementMethod.getInstance());
		
		Button btn = (Button) findViewById(R.id.one_button_main);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// After starting MainActivity this screen finishes, so it is not left on the back
				// stack.
				startActivity(new Intent(DownGradeActivity.this,MainActivity.class).setAction("com.dalvato.clonephoneRETRIEVE_OCCUPIED_SPACE"));
				finish();	
			}
		});

		// Display comes first, then feature shutdown, then the bitmask rewrite; all three take the
		// same plan code.
		updateUi(a_plan);
		disableFeature(a_plan);
		disableStoredPreference(a_plan);
	}
	
	private void updateUi(int a_plan) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "updateUi a_plan =  " + a_plan);

		TextView downgrade_text_1 = (TextView) this
				.findViewById(R.id.downgrade_text_1);

		// Tapping the first line opens the system Wi-Fi settings screen.
		downgrade_text_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			}
		});

		// updating the turn wifi on in its respective strings
		downgrade_text_1
				.setText((Html.fromHtml(getResources().getString(
						R.string.downgrade_text_1, getResources().getString(
								R.string.turn_wifi_on)))));

		TextView downgrade_detail = (TextView) this.findViewById(R.id.downgrade_detail);
		TextView planType = (TextView) this.findViewById(R.id.planType);
		TextView storageType = (TextView) this.findViewById(R.id.storageType);
		TextView lock_wipe_details = (TextView) this.findViewById(R.id.lock_wipe_details);
		TextView phone_locator_details = (TextView) this.findViewById(R.id.phone_locator_details);
		TextView insurance_details = (TextView) this.findViewById(R.id.insurance_details);
		
		TextView lock_wipe_text = (TextView) this.findViewById(R.id.lock_wipe_Text);
		TextView phone_locator_text = (TextView) this.findViewById(R.id.phone_locator_Text);
		TextView insurance_text = (TextView) this.findViewById(R.id.insurance_Text);
		
		ImageView bullet_1 = (ImageView) this.findViewById(R.id.bullet_1);
		ImageView bullet_2 = (ImageView) this.findViewById(R.id.bullet_2);
		ImageView bullet_3 = (ImageView) this.findViewById(R.id.bullet_3);
		ImageView bullet_4 = (ImageView) this.findViewById(R.id.bullet_4);
		
		// Until a storage value has been saved, AVAILABLE_SPACE_T1 is shown;
		// onStorageRequestCompleted repeats this read after the fetch.
		long availableSpace = PreferencesManager.getLong(this, "Settings",
				"AvailableSpaceAll", AppConfig.AVAILABLE_SPACE_T1);
		
		storageType.setText(AppConfig.conversionToRequiredFormat(this, availableSpace));
		
		bullet_1.setVisibility(View.VISIBLE);
		
		// Each case sets the three feature rows. 101 marks lock and wipe, locator and insurance as
		// not available and hides their labels and bullets, 102 makes the first two available, and
		// 103 makes all three available. Any other code leaves those rows as inflated, with only
		// the storage line and the first bullet set.
		switch (a_plan) {

		case 101:
			
			// With the default of 102, only a stored 103 picks the from-T3 wording; every other
			// value gets the from-T2 text.
			int earlierUserClass = PreferencesManager.getInt(this,
					"Settings",
					"UserClassEarlier", 102);
			
			if(earlierUserClass == 103){
				downgrade_detail.setText(R.string.downgrade_T1_from_T3);
			}
			else{
				downgrade_detail.setText(R.string.downgrade_T1_from_T2);
			}

			planType.setText(R.string.plan_type_T1);
			
			lock_wipe_details.setText(R.string.not_available);
			phone_locator_details.setText(R.string.not_available);
			insurance_details.setText(R.string.not_available);
			lock_wipe_text.setVisibility(View.GONE);
			bullet_2.setVisibility(View.GONE);
			phone_locator_text.setVisibility(View.GONE);
			bullet_3.setVisibility(View.GONE);
			insurance_text.setVisibility(View.GONE);
			bullet_4.setVisibility(View.GONE);

			break;
		case 102:

			downgrade_detail.setText(R.string.downgrade_T2);

			planType.setText(R.string.plan_type_T2);
			
			lock_wipe_details.setText(R.string.available);
			phone_locator_details.setText(R.string.available);
			insurance_details.setText(R.string.not_available);
			lock_wipe_text.setVisibility(View.VISIBLE);
			bullet_2.setVisibility(View.VISIBLE);
			phone_locator_text.setVisibility(View.VISIBLE);
			bullet_3.setVisibility(View.VISIBLE);
			insurance_text.setVisibility(View.GONE);
			bullet_4.setVisibility(View.GONE);
			break;
		case 103:

			planType.setText(R.string.plan_type_T3);
			
			lock_wipe_details.setText(R.string.available);
			phone_locator_details.setText(R.string.available);
			insurance_details.setText(R.string.available);
			lock_wipe_text.setVisibility(View.VISIBLE);
			bullet_2.setVisibility(View.VISIBLE);
			phone_locator_text.setVisibility(View.VISIBLE);
			bullet_3.setVisibility(View.VISIBLE);
			insurance_text.setVisibility(View.VISIBLE);
			bullet_4.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (mWelcomeWizardFlowController != null) {
			mWelcomeWizardFlowController.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Only plan 101 turns anything off here; 102, 103 and other codes leave location, lock and
	 * wipe and admin as they are.
	 */
	public void disableFeature(int a_plan) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "disableFeature a_plan =  " + a_plan);
		switch (a_plan) {
		case 101:
			BLocateManager.unactivate(this);
			AdminManager.setLockAndWipe(this, false,false, "");
			AdminManager.setAdmin(this, false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * When neither Wi-Fi nor mobile data is connected, the popup is shown with request code 117,
	 * which onActivityResult answers by calling onExit.
	 */
	private void storageRequest() {
		if (!PhoneStateManager.isWifiNetWork(this)
				&& !SplashScreen.isDatatConnected(this)) {

			PopupActivity.launchPopupNoNegative(this,
					R.string.popup_error_title, R.string.popup_technicalError,
					R.string.button_exit, 117);
		} else {

			mWelcomeWizardFlowController.storageRequestInit();
		}
	}

	/**
	 * Keeps a feature bit only when the plan allows it and its bit was already set. Example: plan
	 * 102 with a stored value of 30 (2+4+8+16) keeps 2, 4 and 8 and writes 14; a stored -1 writes
	 * 0.
	 */
	public void disableStoredPreference(int a_plan) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "disableStoredPreference a_plan =  " + a_plan);
		int[] featureId = { 2, 4, 8, 16 };
		int setup = 0;
		// Each check re-reads setupcomplete, but the write comes after the loop, so every check
		// sees the old stored value.
		for (int i = 0; i < featureId.length; i++) {
			if (isFeatureEnable(featureId[i], a_plan)
					&& isFeatureSetupComplete(featureId[i])) {
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "disableStoredPreference in if isFeatureEnable =  " + featureId[i]);
				setup = setup | featureId[i];
			}
			else
			{
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "disableStoredPreference in else isFeatureEnable =  " + featureId[i]);
			}
		}
				
		PreferencesManager.setInt(this, "Settings",
				"setupcomplete", setup);
	}

	/**
	 * Bit 2 is allowed on every plan, 4 and 8 on plans 102 and 103, and 16 only on 103; any other
	 * id returns false.
	 */
	private boolean isFeatureEnable(int a_featureId, int a_plan) {
		boolean ret = false;
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "isFeatureEnable a_featureId =  " + a_featureId);
		switch (a_featureId) {
		case 2:
			ret = true;
			break;
		case 4:
		case 8:

			if (a_plan == 102 || a_plan == 103)
				ret = true;

			break;
		case 16:
			if (a_plan == 103)
				ret = true;
			break;
		}
		return ret;

	}

	private boolean isFeatureSetupComplete(int a_featureId) {
		boolean ret = false;
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "isFeatureSetupComplete a_featureId =  " + a_featureId);
		int a_setupDone = PreferencesManager.getInt(this,	"Settings", "setupcomplete", 0);

		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "isFeatureSetupComplete a_setupDone =  " + a_setupDone);
		
		switch (a_featureId) {
		case 2:
		case 4:
		case 8:
		case 16:
			// -1 has every bit set in two's complement, so it is excluded first; otherwise it
			// would count as every feature being done.
			if (a_setupDone != -1 && ((a_setupDone & a_featureId) == a_featureId)) {
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "isFeatureSetupComplete a_featureId =  " + a_featureId + "  true");
				ret = true;
			}
			break;
		}
		return ret;
	}
	
	/**
	 * Three typefaces are applied: the first to headings, plan text and the button, Arial to body
	 * and detail text, and Arial bold to row labels. Each id must exist in the layout, or
	 * findViewById returns null and the exception is caught in onCreate.
	 */
	private void initFonts()
	{
		Typeface faceEENoble = AppResProxy.getFont(this,
				getString(R.string.font_ee_nobblee_bold));
		TextView txt = (TextView)findViewById(R.id.sectionTitleText);
		txt.setTypeface(faceEENoble);
		
		txt = (TextView)findViewById(R.id.headersubtitle);
		txt.setTypeface(faceEENoble);
		
		txt = (TextView)findViewById(R.id.downgrade_detail);
		txt.setTypeface(faceEENoble);
		
		txt = (TextView)findViewById(R.id.planType);
		txt.setTypeface(faceEENoble);
		
		Button btn = (Button)findViewById(R.id.one_button_main);
		btn.setTypeface(faceEENoble);
		
		
		Typeface faceArial = AppResProxy.getFont(this,
				getString(R.string.font_arial));
		txt = (TextView)findViewById(R.id.downgrade_text_1);
		txt.setTypeface(faceArial);
		
		txt = (TextView)findViewById(R.id.downgrade_text_2);
		txt.setTypeface(faceArial);
		
		txt = (TextView)findViewById(R.id.downgrade_text_3);
		txt.setTypeface(faceArial);
		
		txt = (TextView)findViewById(R.id.lock_wipe_details);
		txt.setTypeface(faceArial);

		txt = (TextView)findViewById(R.id.phone_locator_details);
		txt.setTypeface(faceArial);
		
		txt = (TextView)findViewById(R.id.insurance_details);
		txt.setTypeface(faceArial);
		
		txt = (TextView)findViewById(R.id.storageType);
		txt.setTypeface(faceArial);
		
		Typeface faceArialBold = AppResProxy.getFont(this,
				getString(R.string.font_arial_bold));
		
		txt = (TextView)findViewById(R.id.planText);
		txt.setTypeface(faceArialBold);
		
		txt = (TextView)findViewById(R.id.storageText);
		txt.setTypeface(faceArialBold);

		txt = (TextView)findViewById(R.id.lock_wipe_Text);
		txt.setTypeface(faceArialBold);
		
		txt = (TextView)findViewById(R.id.phone_locator_Text);
		txt.setTypeface(faceArialBold);
		
		txt = (TextView)findViewById(R.id.insurance_Text);
		txt.setTypeface(faceArialBold);
	}

	private void displayHelp() {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "displayHelp");
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
    	switch (v.getId()) {

    	case R.id.downgrade_text_3:
    		displayHelp();
            break; 
    	}
	}

	/**
	 * Re-reads the available space the controller stored and refreshes the storage line with it.
	 */
	@Override
	public void onStorageRequestCompleted(boolean isRequestAfterSync) {
		TextView storageType = (TextView) this.findViewById(R.id.storageType);
		long availableSpace = PreferencesManager.getLong(this, "Settings",
				"AvailableSpaceAll", AppConfig.AVAILABLE_SPACE_T1);
		storageType.setText(AppConfig.conversionToRequiredFormat(this, availableSpace));
	
	}

	@Override
	public void onStorageDataFetchedRemotely() {
		
		
	}

	@Override
	public void onExit() {
		
		finish();
	}

	/**
	 * Request code 117 is the no-network popup from storageRequest; any result from it closes this
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onActivityResult req : " + requestCode + ", res : " + resultCode);

		switch (requestCode) {

		case 117:
			onExit();
			break;
		}
	}
}
