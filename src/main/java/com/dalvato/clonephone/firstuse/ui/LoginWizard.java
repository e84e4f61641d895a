/*
 * Runs the login screen of the setup wizard: the user types an identifier, or sees the MSISDN
 * stored in the account, plus a password, and the Login button is enabled only when both are
 * present. Pressing it checks the identifier, which may be rewritten into international form, and
 * passes the credentials to LoginFlowControllerEx. The controller calls back through the
 * ILoginUIEx methods to freeze the screen, report errors or signal success. The controller's
 * mAccountConnecting flag is shared state: freezeUI sets it, and enableValidButton reads it to
 * decide the button state. Error screens are started for a result, and onActivityResult either
 * ends the wizard or hands unknown request codes back to the controller.
 */
package com.dalvato.clonephone.firstuse.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.activity_ex.WizardActivity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.clonephone.ForgotPasswordActivity;
import com.dalvato.clonephone.ForgotPasswordActivityWithCR;
import com.dalvato.clonephone.LeaveActivity;
import com.dalvato.clonephone.LoginFlowControllerEx;
import com.dalvato.clonephone.MainActivity;
import com.dalvato.clonephone.NewPhoneDetectedActivity;
import com.dalvato.clonephone.PreferenceManagerUi;
import com.dalvato.clonephone.SplashScreen;
import com.dalvato.clonephone.TermsConditionsActivity;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.tools.PhoneNumberTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;
import com.dalvato.widget.EmailAccountAutoCompleteTextView;

import uk.co.ee.clonephone.R;

public class LoginWizard extends WizardActivity implements
		LoginFlowControllerEx.ILoginUIEx, View.OnFocusChangeListener, TextWatcher,
		View.OnClickListener {
	private static final String TAG = LoginWizard.class.getSimpleName() + " - ";

	public static final String BPhoneBackupRequestFactory = null;

	/**
	 * Request codes for the error popups and screens started here. The switch in onActivityResult
	 * keys on them; 310 is not in that switch and goes to the controller.
	 */
	public static final int REQUEST_CODE_INELLIGIBLE_USER = 212;
	public static final int REQUEST_CODE_ACCOUNT_BLOCKED = 213;
	public static final int REQUEST_CODE_INCORRECT_PASSWORD = 214;
	public static final int REQUEST_ERROR_LOGIN_NOT_FOUND = 215;
	public static final int REQUEST_CODE_USER_STATUS_TERMINATED = 2117;
	public static final int REQUEST_CODE_AUTHORIZATION_ERROR = 2118;
	public static final int REQUEST_CODE_SERVER_ERROR = 2119;
	public static final int REQUEST_MSIDN_NOT_VALID_FORMAT = 310;

	/**
	 * Implicit action that opens the ineligible-user screen. The login-not-found and
	 * authorization-error paths reuse it with an "isServerError" extra.
	 */
	public static final String ACTION_INELLIGIBLE_USER = "uk.co.ee.clonephone.SplashScreen.INELLIGIBLE_USER";
	/**
	 * Action filtered by ErrorReceiver; the receiver only accepts senders that hold the internal
	 * broadcast permission.
	 */
	private static final String ACTION_ACCOUNT_DOES_NOT_EXIST = "ACTION_ACCOUNT_DOES_NOT_EXIST";

	private EmailAccountAutoCompleteTextView mLoginEmailET;
	private EditText mLoginPasswordET;
	private TextView mMsisdnText;
	private CheckBox mTcCheckBox;
	private RelativeLayout mLoginTcValidationLayout;
    protected Context mContext;
    private View mWaitAnimation;

    VoxAccount mAccount;

    /**
     * Becomes true once login completes or the user goes back. After that, a Next click only calls
     * setEndActivity(true) and does not send a new login.
     */
    private boolean mProcessCompleted = false;

    private LoginFlowControllerEx mLoginFlowControllerEx;
    private boolean mErrorReceiverRegistered = false;
	private ErrorReceiver mErrorReceiver = null;

	private Button mButtonForgot;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onCreate");
		}
		mContext = this;
		// The controller is built before any view exists. It gets the saved state here, while
		// onRestoreInstanceState later overwrites its sent email and password fields.
		mLoginFlowControllerEx = new LoginFlowControllerEx(mContext, savedInstanceState, this, this);

        // Android requires window features to be requested before setContentView adds content, so
        // this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.login_activity);

		TextView titleHeader = (TextView) findViewById(R.id.sectionTitleText);
		titleHeader.setText(R.string.welcome_header);

		Button next = (Button) findViewById(R.id.btn_login);
		next.setText(R.string.button_login);
		// mButtonNext belongs to WizardActivity; enableButton later toggles this same button.
		mButtonNext = next;
		activeButtons();

		mMsisdnText = (TextView) findViewById(R.id.heading2_msisdn_info);

		mLoginPasswordET = (EditText) findViewById(R.id.account_password);
		mLoginPasswordET.setOnFocusChangeListener(this);
		mLoginPasswordET.addTextChangedListener(this);

        mWaitAnimation = findViewById(R.id.wait_animation);

		mLoginEmailET = (EmailAccountAutoCompleteTextView) findViewById(R.id.account_username);
		mLoginEmailET.setOnFocusChangeListener(this);
		mLoginEmailET.addTextChangedListener(this);

		mButtonForgot = (Button) findViewById(R.id.login_forgot_password);
		mButtonForgot.setOnClickListener(this);

		// Font
		try {
			// initFonts reads mButtonForgot and both input fields, so it must run after they are
			// looked up. The try block lets a missing font or view log an error and keep the
			// default typefaces instead of aborting onCreate.
			initFonts();
		} catch (Exception e) {
			Log.e("CLONEPHONE", TAG + " onCreate ", e);
		}

		mAccount = VoxAccount.getVoxAccount(mContext);

		String msis = mAccount.getMsisdn();
		// The typed field is shown when no MSISDN is stored or the config forces manual entry.
		// Otherwise the stored number appears as read-only text in national or international
		// format, and the typed field is hidden.
		if (mMsisdnText == null || TextUtils.isEmpty(msis)
				|| AppConfig.ENTER_MSISDN_MANUALLY) {
			mLoginEmailET.setVisibility(View.VISIBLE);
			mMsisdnText.setVisibility(View.GONE);
		} else {
			if (AppConfig.MSIDN_NATIONAL_FORMAT == true) {
				String localMsisdn = PhoneNumberTools
						.buildNationalPhoneNumber(msis);
				mMsisdnText.setText(localMsisdn);
			} else {
				String b = displayInternationalFormat(msis);
				mMsisdnText.setText(b);
			}
			mLoginEmailET.setVisibility(View.GONE);
			mMsisdnText.setVisibility(View.VISIBLE);
		}
	}

	protected void registerErrorReceiver() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "registerErrorReceiver");
		}
		// The flag stops a second registration. Registering twice would leave one receiver that is
		// never unregistered.
		if (!mErrorReceiverRegistered) {
			mErrorReceiver = new ErrorReceiver();
			IntentFilter iFilter = new IntentFilter(ACTION_ACCOUNT_DOES_NOT_EXIST);
			mContext.registerReceiver(mErrorReceiver, iFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
			mErrorReceiverRegistered = true;
		}
	}

	protected void unregisterErrorReceiver() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "unregisterErrorReceiver");
		}
		// Android throws if a receiver that is not registered is unregistered, so the flag guards
		// this call from onPause and from ErrorReceiver.
		if (mErrorReceiverRegistered) {
			mContext.unregisterReceiver(mErrorReceiver);
			mErrorReceiver = null;
			mErrorReceiverRegistered = false;
		}
	}

	private void setUI() {
			mLoginEmailET.setText(mLoginFlowControllerEx.mUsername);
	}

    @Override
    protected void onResume() {
		super.onResume();
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onResume");
		}
	}

	@Override
	protected void onPause() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onPause");
		}
		mLoginFlowControllerEx.onPause();
		unregisterErrorReceiver();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onDestroy");
		}
		// Clears the connecting flag before the controller is destroyed, so nothing still reads
		// the account as mid-login.
		mLoginFlowControllerEx.mAccountConnecting=false;
		mLoginFlowControllerEx.onDestroy();
		super.onDestroy();
	}

	public void showTerms(View v) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "showTerms");
		}
		final Intent i = new Intent(this, TermsConditionsActivity.class);
		startActivityForResult(i, 100);
	}

	public void forgotPassword() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "forgotPassword");
		}
		String msisdn = null;
		if ((mMsisdnText == null)
				|| (TextUtils.isEmpty(mMsisdnText.getText().toString()))) {
			msisdn = mLoginEmailET.getText().toString();
		} else {
			msisdn = mAccount.getMsisdn();
		}
	}

	private void enableValidButton() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "enableValidButton");
		}
        // The button is enabled only when no login is in progress, at least one identifier source
        // (typed field or MSISDN text) is non-empty, and the password is non-empty. For example,
        // with the MSISDN shown and the password "abc", it is enabled even though the typed field
        // is empty.
        if (mLoginFlowControllerEx.mAccountConnecting) {
			enableButton(false);
		} else if ((TextUtils.isEmpty(mLoginEmailET.getText()))
				&& (TextUtils.isEmpty(mMsisdnText.getText()))) {
			enableButton(false);
		} else if (TextUtils.isEmpty(mLoginPasswordET.getText())) {
			enableButton(false);
		} else {
			enableButton(true);
		}
	}

	private void enableButton(boolean enabled) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "enableButton : " + enabled);
		}
		mButtonNext.setEnabled(enabled);
	}

	// ------------------------------------------------------------------------
	// InitEmailAutoComplete
	// ------------------------------------------------------------------------
	private void launchContactAccountsTask() {
		cancelContactAccountsTask();
		// If the account already has a username, it is copied into the field. Otherwise the
		// field's own lookup starts, but only when the user has not typed anything, so typed text
		// is never replaced.
		if (TextUtils.isEmpty(mLoginFlowControllerEx.mVoxAccount.getUsername())) {
			if (TextUtils.isEmpty(mLoginEmailET.getText())) {
				mLoginEmailET.startProcessing(getApplication());
			}
		} else {
			mLoginEmailET.setText(mLoginFlowControllerEx.mVoxAccount.getUsername());
		}
	}

	private void cancelContactAccountsTask() {
		mLoginEmailET.stopProcessing();
	}

	// ------------------------------------------------------------------------------------
	// Management of display (freezeUI screen in progress)
	// ------------------------------------------------------------------------------------

	private void blockOrientation() {
		// Locks the current orientation while a login is pending so a rotation cannot recreate the
		// activity mid-request. Landscape uses the sensor variant, so the screen can still flip
		// between the two landscape sides.
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}

	private void unblockOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void freezeUI(boolean freeze) {
		// The flag must be set before enableValidButton runs, since that method disables the
		// button whenever the flag is true.
		mLoginFlowControllerEx.mAccountConnecting = freeze;
		enableValidButton();
		if (freeze) {
			blockOrientation();
			// Display the animation waiting (during API Login)
            mWaitAnimation.setVisibility(View.VISIBLE);
		} else {
			unblockOrientation();
			// Stop the animation waiting (during API Login)
			mWaitAnimation.setVisibility(View.GONE);
		}
		if (mButtonForgot != null) {
			mButtonForgot.setEnabled(!freeze);
		}
		// The keyboard is hidden only when freezing, because the fields are about to be disabled.
		// Unfreezing leaves the keyboard as the user last had it.
		if (freeze) {
			Utils.hideKeyBoard(mContext, mLoginPasswordET);
			Utils.hideKeyBoard(mContext, mLoginEmailET);
		}
		if (mLoginPasswordET != null) {
			mLoginPasswordET.setEnabled(!freeze);
		}
		if (mLoginEmailET != null) {
			mLoginEmailET.setEnabled(!freeze);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onSaveInstanceState");
		}

		// Stores the typed texts and the controller's last sent credentials.
		// onRestoreInstanceState puts them back after rotation or process recreation.
		outState.putString("email", mLoginEmailET.getText()
				.toString());
		outState.putString("password", mLoginPasswordET.getText()
				.toString());
		outState.putString("sentEmail", mLoginFlowControllerEx.mSentEmail);
		outState.putString("sentPassword", mLoginFlowControllerEx.mSentPassword);

		outState.putBoolean("alreadyLoaded", true);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onRestoreInstanceState");
		}

		// Setting the text fires afterTextChanged, so the button state is recomputed from the
		// restored values.
		mLoginEmailET.setText(savedInstanceState.getString("email"));
		mLoginPasswordET.setText(savedInstanceState
				.getString("password"));
		mLoginFlowControllerEx.mSentEmail = savedInstanceState.getString("sentEmail");
		mLoginFlowControllerEx.mSentPassword = savedInstanceState.getString("sentPassword");
	}

	// ------------------------------------------------------------------------------------
	// OnFocusChangeListener implementation
	// ------------------------------------------------------------------------------------

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE", TAG + "onFocusChange");
		}
		enableValidButton();
	}

	// ------------------------------------------------------------------------------------
	// TextWatcher implementation
	// ------------------------------------------------------------------------------------

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit to either field rechecks whether Login may be enabled.
		enableValidButton();
	}

	// ------------------------------------------------------------------------------------
	// onActivityResult treatment management
	// ------------------------------------------------------------------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onActivityResult req : " + requestCode
					+ ", res : " + resultCode);
		}
		// Blocked-account and incorrect-password results do nothing, so the user stays on the form
		// to retry. The five error codes that follow all end the wizard through cancelExit. Any
		// other code goes to the controller, for example 100 from the terms screen, 201 from
		// forgot-password, 105 from the network popup and 310 from the MSISDN popup.
		switch (requestCode) {
		case REQUEST_CODE_ACCOUNT_BLOCKED:
			break;
		case REQUEST_CODE_INCORRECT_PASSWORD:
			break;

		case REQUEST_CODE_INELLIGIBLE_USER:
			cancelExit();
			break;

		case REQUEST_ERROR_LOGIN_NOT_FOUND:
			cancelExit();
			break;

		case REQUEST_CODE_USER_STATUS_TERMINATED:
			cancelExit();
			break;

		case REQUEST_CODE_AUTHORIZATION_ERROR:
			cancelExit();
			break;

		case REQUEST_CODE_SERVER_ERROR:
			cancelExit();
			break;
		default:
			mLoginFlowControllerEx.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	// ------------------------------------------------------------------------------------
	// Next
	// ------------------------------------------------------------------------------------

	@Override
	public void onNextClick() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onNextClick ");
		}
		// The result of the tcAccepted lookup is not used. The login call always passes true as
		// the terms flag.
		if (!mProcessCompleted) {

			PreferencesManager.getBoolean(mContext, "UISettings", "tcAccepted", false);

			onNextClick(mLoginEmailET.getText().toString(),
                    mLoginPasswordET.getText().toString(),
					true);
		} else {
			setEndActivity(true);
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "onNextClick mProcessCompleted done");
			}
		}
	}

	public void onNextClick(String a_Login, String a_Psw, boolean a_bTCChecked) {
		setEndActivity(false);

		// The typed login is checked only when the identifier comes from the field and national
		// format is configured. With a stored MSISDN and manual entry off, the stored number
		// replaces whatever was typed.
		boolean v_registration_ok = true;
		if ((mAccount.getMsisdn() == null)
				|| (TextUtils.isEmpty(mAccount.getMsisdn()))
				|| (AppConfig.ENTER_MSISDN_MANUALLY)) {
			if (AppConfig.MSIDN_NATIONAL_FORMAT) {
				v_registration_ok = checkLogin(a_Login, a_Psw, a_bTCChecked);
				// Convert the national number (leading 0) to the international form
				if(v_registration_ok && AppConfig.API_LOGIN_IS_MSISDN ) {
					// For example, "07123456789" becomes "447123456789". This runs only after
					// checkLogin has confirmed a leading zero and the configured length, so
					// substring(1) is safe.
					a_Login = "44"+a_Login.substring(1);
				}
			}
		} else {
			a_Login = mAccount.getMsisdn();
		}

		// A failed check has already shown the format popup, so the controller is not called.
		if (v_registration_ok) {
		mLoginFlowControllerEx.onNextClick(a_Login, a_Psw, a_bTCChecked);
		}
	}

	public boolean  checkLogin(String a_Login, String a_Psw, boolean a_bTCChecked){
		boolean v_Msisdn_OK = false;
		// The format is checked only when the API login is an MSISDN. For any other login kind,
		// checkLogin returns true without looking at the value.
		if ( AppConfig.API_LOGIN_IS_MSISDN && ! checkMsisdn(a_Login)) {
			PopupActivity.launchPopupNoTitle(this, R.string.error_msisdn_not_valid_format, R.string.button_ok, 0, REQUEST_MSIDN_NOT_VALID_FORMAT);
		}
		else
		{
			v_Msisdn_OK = true;
		}
		return v_Msisdn_OK ;
	}

	public boolean checkMsisdn(String a_msisdn) {
		// A number passes only when it is non-null, PhoneNumberTools accepts it as a national
		// number with a leading zero, and its length equals AppConfig.MSISDN_LENGTH.
		return (a_msisdn != null && PhoneNumberTools.isNationalPhoneNumberWithZero(a_msisdn) && a_msisdn.length() == AppConfig.MSISDN_LENGTH);
	}

	// ------------------------------------------------------------------------
	// ILoginUIEx implementation
	// ------------------------------------------------------------------------

	@Override
	public void accountIsBlocked() {
		PopupActivity.launchPopupNoTitle(this, R.string.popup_user_deactivated,
				R.string.button_ok, 0, REQUEST_CODE_ACCOUNT_BLOCKED);
	}



	@Override
	public void gotoIneligibleUser() {
			startActivityForResult(new Intent(ACTION_INELLIGIBLE_USER),
					REQUEST_CODE_INELLIGIBLE_USER);
	}

	@Override
	public void cancelExit() {
		finishFactory(6);
	}

	@Override
	public void loginComplete() {
		// Re-reads the account so the termination flag and sync status reflect what the login just
		// stored.
		mAccount = VoxAccount.getVoxAccount(mContext);
		mProcessCompleted = true;

		if ( mAccount.isUserTerminated()) {
			goToTerminateScreen();
		} else {
			mAccount.setExistingUser(true);
			mAccount.save();
	        // The redirect-to-welcome preference is reset to false as it is used, so only the next
	        // successful login goes to the next wizard step.
	        if (PreferenceManagerUi.getRedirectToWelcome(this)) {
	        	PreferenceManagerUi.setRedirectToWelcome(this,false);
				goToNext();
	        } else {
	        	int   redirect_to = PreferencesManager.getInt(mContext, "Settings", "PREFS_REDIRECT_TO", 0) ;
		        // With no stored redirect and a sync status of 1 or 0, the new-phone screen opens,
		        // with "new_phone" true for 1 and false for 0. Any other status, or a non-zero
		        // redirect, opens MainActivity. Both branches then end the wizard through
		        // cancelExit.
		        if (  (redirect_to == 0)
		           && ( (mAccount.getSyncStatus() == 1) || (mAccount.getSyncStatus() == 0) ) ) {
					Intent intent = new Intent(this, NewPhoneDetectedActivity.class);
		        	if (mAccount.getSyncStatus() == 1) {
						intent.putExtra("new_phone", true);
		        	} else if (mAccount.getSyncStatus() == 0) {
		        		intent.putExtra("new_phone", false);
		        	}
		        	startActivity(intent);
					cancelExit();

		        } else {
		        	startActivity(new Intent(this, MainActivity.class).setAction("com.dalvato.clonephoneRETRIEVE_OCCUPIED_SPACE"));
		    		cancelExit();
		        }
	        }
		}
	}

	@Override
	public void loginNotFound() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "loginNotFound");
		}

		// With mobile data, the wizard is ended and this activity finished. With only Wi-Fi, just
		// this activity is finished. With no network, a popup offers settings, and its result code
		// 105 goes to the controller.
		if (SplashScreen.isDatatConnected(mContext)) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "loginNotFound --  3G ON");
			}
			finishFactory(6);
			finish();
		} else if (PhoneStateManager.isWifiNetWork(this)) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "loginNotFound --  WiFi ON");
			}
			finish();
		} else {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "loginNotFound --  NO Network");
			}
			PopupActivity.launchPopupNoTitle(this,
					R.string.popup_3g_unavailable, R.string.button_go_to_settings, 0,
					105);
		}
	}

	@Override
	public void goToPrev() {
		// Marks the process done so a later Next click ends the activity instead of logging in
		// again.
		mProcessCompleted = true;
		setEndActivity(true);
		super.goToPrev();
	}

	// ------------------------------------------------------------------------
	// OnClickListener
	// ------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		// Which forgot-password screen opens depends on IS_CR_DISABLED. Both return with request
		// code 201, which onActivityResult forwards to the controller.
		if (v == mButtonForgot) {
		    if(AppConfig.IS_CR_DISABLED){
			Intent commercialReferenceIntent = new Intent(this,ForgotPasswordActivity.class);
			startActivityForResult(commercialReferenceIntent, 201);
		    } else{
			final Intent newIntent = new Intent(this, ForgotPasswordActivityWithCR.class);
			startActivityForResult(newIntent, 201);
		    }

		}
	}

	// ----------------------------------------------------------------------
	// WizardActivity Implementation
	// ----------------------------------------------------------------------

	@Override
	public void goToPrevious() {
		super.goToPrev();

	}

	@Override
	public void onSwipe(int direction) {
		return; // Inhibe le changement de page
	}

	// Font declaration and Init
	private void initFonts() {
		// The title, subtitle and Login button use the bold brand font, the MSISDN line uses Arial
		// bold, and the forgot button and both inputs use plain Arial.
		Typeface font =
		AppResProxy.getFont(this, getString(R.string.font_ee_nobblee_bold));
		TextView txt = (TextView) findViewById(R.id.sectionTitleText);
		txt.setTypeface(font);

		TextView txt1 = (TextView) findViewById(R.id.headersubtitle);
		txt1.setTypeface(font);

		Button button = (Button) findViewById(R.id.btn_login);
		button.setTypeface(font);

		font =
		AppResProxy.getFont(this, "arial_bold.ttf");
		TextView txt2 = (TextView) findViewById(R.id.heading2_msisdn_info);
		txt2.setTypeface(font);

		font =
		AppResProxy.getFont(this, getString(R.string.font_arial));
		mButtonForgot.setTypeface(font);

		mLoginEmailET.setTypeface(font);
		mLoginPasswordET.setTypeface(font);

	}

	private String displayInternationalFormat(String a_msisdn) {
		String phoneNumberInternational = "";
		// The formatted number must be at least seven characters, or the substring calls throw.
		// For a result such as "+447123456789", the parts are "+44", "7123" and "456789", giving
		// "+44 7123 456789". An empty input returns "".
		if (!TextUtils.isEmpty(a_msisdn)) {
			phoneNumberInternational = PhoneNumberTools
					.buildInternationalPhoneNumber("+", a_msisdn, 3);
			String trCountry = phoneNumberInternational.substring(0, 3);
			String trAreaCode = phoneNumberInternational.substring(3, 7);
			String restOfNumber = phoneNumberInternational.substring(7,
					phoneNumberInternational.length());
			phoneNumberInternational = trCountry + " " + trAreaCode + " "
					+ restOfNumber;
		}
		return phoneNumberInternational;
	}

	@Override
	public void gotoIncorrectPassword() {
		Toast.makeText(this, R.string.error_password_incorrect,
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void loginNotFound1052() {

		startActivityForResult(
		new Intent(ACTION_INELLIGIBLE_USER).putExtra("isServerError",true), REQUEST_ERROR_LOGIN_NOT_FOUND);
	}

	public void goToTerminateScreen() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "goToTerminateScreen");
		}
		// Clears the user's registration through the controller before the leave screen opens.
		// That screen's result code then ends the wizard in onActivityResult.
		mLoginFlowControllerEx.cleanUserRegistration1052();
		final Intent intent = new Intent(this, LeaveActivity.class);
		startActivityForResult(intent, REQUEST_CODE_USER_STATUS_TERMINATED);
	}

	@Override
	public void gotoAuthorizationError() {
		startActivityForResult(
				new Intent(ACTION_INELLIGIBLE_USER).putExtra("isServerError",true), REQUEST_CODE_AUTHORIZATION_ERROR);
	}

	@Override
	public void gotoServerError() {
		PopupActivity.launchPopupNoTitle(this, R.string.popup_server_error,
 R.string.button_ok, 0, REQUEST_CODE_SERVER_ERROR);
	}


	/**
	 * Handles the account-does-not-exist broadcast. It unregisters before showing the error, so
	 * each registration produces at most one error display.
	 */
	protected class ErrorReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			unregisterErrorReceiver();
            mLoginFlowControllerEx.showError(100000, 1050);
		}
	}

}
