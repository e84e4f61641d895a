/*
 * Drives the sign-up form: it collects an email, a password, an optional password confirmation, an
 * optional manually typed MSISDN and terms acceptance, and checks them on focus loss and on
 * submit. On submit, onNextClick() gathers the field values, checkCredential() runs the checks in
 * a fixed order, and only valid input reaches SignUpFlowControllerEx. The controller calls back
 * through the ISignupUIEx methods (freezeUI, signupComplete, the goto*Error popups), and popup
 * results come back through onActivityResult. The activity and the controller share
 * mAccountCreating, which freezeUI sets and enableValidButton reads to keep the submit button
 * disabled while an account is being created.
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
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.activity_ex.WizardActivity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.clonephone.PreferenceManagerUi;
import com.dalvato.clonephone.SignUpFlowControllerEx;
import com.dalvato.clonephone.SplashScreen;
import com.dalvato.clonephone.TermsConditionsActivity;
import com.dalvato.clonephone.tools.PasswordTools;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.tools.EmailTools;
import com.dalvato.tools.PhoneNumberTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;
import com.dalvato.widget.EmailAccountAutoCompleteTextView;

import java.util.Locale;

import uk.co.ee.clonephone.R;

/**
 * The signup activity.
 */
public class SignUpWizard extends WizardActivity implements
		SignUpFlowControllerEx.ISignupUIEx, View.OnFocusChangeListener, TextWatcher,
		CompoundButton.OnCheckedChangeListener {

	/** The Constant TAG. */
	private static final String TAG = SignUpWizard.class.getSimpleName() + " - ";

	/**
	 * Declared but not assigned in this class; email autocompletion is started and stopped through
	 * mSignupEmailET itself.
	 */
	private EmailAccountAutoCompleteTextView.LoadContactAccountTask mContactAccountsTask;

	private EmailAccountAutoCompleteTextView mSignupEmailET;

	private EditText mSignupPasswordET;

	private EditText mSignupPasswordConfET;

	private EditText mSignupUsernameET;

	/**
	 * Tapping it opens the terms screen, and displayTCCheckBox sets its text depending on whether
	 * the check box is shown.
	 */
	private TextView mTermsText;

	private CheckBox mSignupTcValidation;

	private RelativeLayout mTcLayout;

	/** The Constant REQUEST_CODE_NO_NETWORK. */
	private static final int REQUEST_CODE_NO_NETWORK = 101;
	/** The Constant REQUEST_CODE_CONFLICT. */
	private static final int REQUEST_CODE_CONFLICT = 102;
	/** The Constant REQUEST_CODE_AUTHENTICATION_ERROR. */
	private static final int REQUEST_CODE_AUTHENTICATION_ERROR = 103;

	/**
	 * Popup request code for a failed auto-login; its result is handled like
	 * REQUEST_CODE_NO_NETWORK in onActivityResult.
	 */
	private static final int REQUEST_CODE_AUTO_LOGIN_FAILED = 311;

	/**
	 * Request code for the invalid-MSISDN popup; onActivityResult has no case for it, so its
	 * result falls through to the flow controller.
	 */
	public static final int REQUEST_MSIDN_NOT_VALID_FORMAT = 310;

	private SignUpFlowControllerEx mSignUpFlowControllerEx;

	/**
	 * Holds the application context, so receivers registered through it are not tied to this
	 * activity and must be unregistered explicitly.
	 */
	private Context mContext;

	private View mWaitAnimation;

	/**
	 * When true, the terms check box is shown and its state decides tcChecked; when false, terms
	 * count as accepted.
	 */
	private boolean mShouldValidateTC = true;

	private LayoutInflater mInflater;

	private TextView mMsisdnText;

	/**
	 * Set once sign-up has finished or was already done, so later submit clicks only call
	 * setEndActivity(true) and send nothing to the controller.
	 */
	private boolean mProcessCompleted = false;

	/**
	 * Action this activity broadcasts to itself when an account already exists, so that
	 * ErrorReceiver can route it to signupAlreadyDone.
	 */
	private static final String ACTION_ACCOUNT_ALREADY_EXIST = "ACTION_ACCOUNT_ALREADY_EXIST";
	/**
	 * Guards against registering ErrorReceiver twice and against unregistering it when it is not
	 * registered.
	 */
	private boolean mErrorReceiverRegistered = false;
	private ErrorReceiver mErrorReceiver = null;
	/**
	 * Action used to start the screen opened for authentication errors when the login is the
	 * MSISDN.
	 */
	public static final String ACTION_INELLIGIBLE_USER = "uk.co.ee.clonephone.SplashScreen.INELLIGIBLE_USER";

	/**
	 * Receives the self-sent account-exists broadcast and unregisters itself first, so a second
	 * delivery cannot run signupAlreadyDone again.
	 */
	protected class ErrorReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			unregisterErrorReceiver();
			signupAlreadyDone();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onCreate");
		mContext = getApplicationContext();

		// The controller is built before any view exists and receives the saved bundle, so it can
		// tell a fresh start from a reload (isReloading is read further down).
		mSignUpFlowControllerEx = new SignUpFlowControllerEx(mContext,
				savedInstanceState, this, this);

		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// requestWindowFeature above must run before setContentView, or Android throws.
		setContentView(R.layout.signup_activity);
		((TextView) findViewById(R.id.sectionTitleText))
				.setText(R.string.welcome_header);

		mMsisdnText = (TextView) findViewById(R.id.heading2_msisdn_info);
		mSignupUsernameET = (EditText) findViewById(R.id.account_username);
		mSignupUsernameET.setOnFocusChangeListener(this);
		mSignupUsernameET.addTextChangedListener(this);

		// The MSISDN is shown read-only only when the account holds one and manual entry is off;
		// with manual entry on, the username field is shown instead. When neither case matches,
		// the layout's default visibility is kept.
		VoxAccount vAccount = VoxAccount.getVoxAccount(mContext);
		String msisdn = vAccount.getMsisdn();
		if (mMsisdnText != null && !TextUtils.isEmpty(msisdn)
				&& !AppConfig.ENTER_MSISDN_MANUALLY) {

			if (AppConfig.MSIDN_NATIONAL_FORMAT) {
				mMsisdnText.setText(PhoneNumberTools
						.buildNationalPhoneNumber(msisdn));
			} else {
				mMsisdnText.setText(displayInternationalFormat(msisdn));
			}
			mMsisdnText.setVisibility(View.VISIBLE);
			mSignupUsernameET.setVisibility(View.GONE);
		} else if (AppConfig.ENTER_MSISDN_MANUALLY) {
			mMsisdnText.setVisibility(View.GONE);
			mSignupUsernameET.setVisibility(View.VISIBLE);
		}
		Button next = (Button) findViewById(R.id.btn_signup);
		next.setText(R.string.btn_signup);
		// mButtonNext comes from WizardActivity; enableButton toggles it from here on.
		mButtonNext = next;
		activeButtons();

		mSignupEmailET = (EmailAccountAutoCompleteTextView) findViewById(R.id.account_email);

		mSignupPasswordET = (EditText) findViewById(R.id.account_password);

		
		mSignupPasswordConfET = (EditText) findViewById(R.id.account_password_conf);
		if (AppConfig.ENABLE_PASSWORD_CONFIRM) {
			mSignupPasswordConfET.setVisibility(View.VISIBLE);
		} else {
			mSignupPasswordConfET.setVisibility(View.GONE);
		}

		mSignupTcValidation = (CheckBox) findViewById(R.id.tc_validation);
		mTcLayout = (RelativeLayout) findViewById(R.id.tc_layout);
		mWaitAnimation = findViewById(R.id.wait_animation);

		mSignupEmailET.setOnFocusChangeListener(this);
		mSignupEmailET.addTextChangedListener(this);
		mSignupTcValidation.setOnCheckedChangeListener(this);
		mTermsText = (TextView) findViewById(R.id.term);
		mTermsText.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "showTerms");

				startActivity(new Intent(SignUpWizard.this,
						TermsConditionsActivity.class));
			}
		});

		
		/**
		 * set the custom fonts
		 */
		try{
			initFonts();
		}catch (Exception e) {
			Log.e("CLONEPHONE", TAG + " onCreate ", e);
		}
		
		// Email, username and confirm fields share this activity as their TextWatcher, but the
		// password field gets its own watcher below so it can also update the confirm field.
		mSignupPasswordET.setOnFocusChangeListener(this);
		mSignupPasswordConfET.setOnFocusChangeListener(this);

		mSignupPasswordET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// When confirmation is not forced by config, the confirm field shows up only once
				// the password passes enableConfirmPassword's rules.
				if(!AppConfig.ENABLE_PASSWORD_CONFIRM){
					enableConfirmPassword();
				}
				enableValidButton();

			}
		});

		mSignupPasswordConfET.addTextChangedListener(this);

		// If an account already exists and this is not a reload, the form is skipped: the receiver
		// is registered before the broadcast is sent so that it catches its own broadcast and
		// calls signupAlreadyDone. Otherwise, email autocompletion starts.
		boolean accountExist = PreferencesManager.getBoolean(mContext,
				"UISettings", "accountExist", false);
		if (!mSignUpFlowControllerEx.isReloading && accountExist) {
			registerErrorReceiver();
			sendBroadcast(new Intent(ACTION_ACCOUNT_ALREADY_EXIST));
			getWindow().setSoftInputMode(6);
		} else {
			launchContactAccountsTask();
		}
	}

	public void enableConfirmPassword() {
		String a_Psw = mSignupPasswordET.getText().toString();
		String a_Login = mSignupEmailET.getText().toString();
		boolean enable = true;
		if (a_Psw == null
				|| !(PasswordTools.passwordIsAlphaNumericValidated(a_Psw))) {
			enable = false;
		}
		if (a_Psw.equals(a_Login) || a_Psw.equals(a_Login.split("@")[0])) {
			enable=false;
			
		}
		if(enable){
			mSignupPasswordConfET.setVisibility(View.VISIBLE);
		}else{
			mSignupPasswordConfET.setVisibility(View.GONE);
		}
	}

	/**
	 * method called in the case when the user change the focus of the password
	 * field.
	 */
	public void validatePasswordOnFocusChange() {
		// The login compared against depends on config: the typed username for MSISDN logins,
		// otherwise the email.
		String a_Psw = mSignupPasswordET.getText().toString();
		String a_Login;
		if (AppConfig.API_LOGIN_IS_MSISDN) {
			a_Login = mSignupUsernameET.getText().toString();
		} else {
			a_Login = mSignupEmailET.getText().toString();
		}
		// The local-part comparison applies only to email logins; for MSISDN logins, only an exact
		// match counts as identical.
		if (a_Psw.equals(a_Login)
				|| (!AppConfig.API_LOGIN_IS_MSISDN && a_Psw.equals(a_Login
						.split("@")[0]))) {
			if (AppConfig.DEBUG)
				Log.v("CLONEPHONE", TAG + "Same login and password ");
			showToastForLongerDuration(R.string.error_login_password_identical);
		} else if (a_Psw != null
				&& PasswordTools.passwordIsAlphaNumericValidated(a_Psw)) {
			// Ok
		} else {
			showToastForLongerDuration(R.string.error_password_rules);
		}

	}

	/**
	 * method called in the case when the user change the focus of the confirm
	 * password field.
	 */
	public void validateConfirmPasswordOnFocusChange() {
		String a_Psw = mSignupPasswordET.getText().toString();
		String a_Psw2 = mSignupPasswordConfET.getText().toString();
		if (!a_Psw.equals(a_Psw2)) {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "onNextClick - Not same password ");

			showToastForLongerDuration(R.string.error_password_not_same);

		}
	}

	/**
	 * method called in the case when the user change the focus of the user name
	 * field.
	 */
	public void validateUsernameOnFocusChange() {
		String a_Login = mSignupUsernameET.getText().toString();
		// Warns only when national format is configured; with other formats, a bad number is not
		// flagged here.
		if (!checkMsisdn(a_Login)&&AppConfig.MSIDN_NATIONAL_FORMAT) {
			showToastForLongerDuration(R.string.error_msisdn_not_valid_format);
		}

	}

	/**
	 * this method is for checking logic and visible error popup to user
	 * 
	 * 
	 * */
	public boolean checkLogin(String a_Login, String a_Psw) {
		// Unlike the toasts, a failure here opens a modal popup whose result returns to
		// onActivityResult under REQUEST_MSIDN_NOT_VALID_FORMAT.
		if (!checkMsisdn(a_Login)) {
			PopupActivity.launchPopupNoTitle(this, R.string.error_msisdn_not_valid_format,
					R.string.button_ok, 0, REQUEST_MSIDN_NOT_VALID_FORMAT);
			return false;
		}
		return true;
	}

	/**
	 * checks that the msisdn is a national number with the expected length
	 * 
	 * 
	 * */
	public boolean checkMsisdn(String a_msisdn) {
		// All three must hold: non-null, accepted by the PhoneNumberTools national-with-zero
		// check, and exactly AppConfig.MSISDN_LENGTH characters long.
		if (a_msisdn == null 
				|| !PhoneNumberTools.isNationalPhoneNumberWithZero(a_msisdn)
				|| a_msisdn.length() != AppConfig.MSISDN_LENGTH
						) {

			
			return false;
		}
		
		return true;
	}

	/**
	 * A single LENGTH_LONG toast is too short, so the timer re-shows it about once a second for
	 * seven seconds.
	 */
	private void showToastForLongerDuration(int stringid) {
		final Toast toast = Toast.makeText(this, stringid, Toast.LENGTH_LONG);
		toast.show();
		new CountDownTimer(7000, 1000) {
			public void onTick(long millisUntilFinished) {
				toast.show();
			}

			public void onFinish() {
			}
		}.start();
	}

	protected void registerErrorReceiver() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "registerErrorReceiver");
		if (!mErrorReceiverRegistered) {
			mErrorReceiver = new ErrorReceiver();
			final IntentFilter iFilter = new IntentFilter(
					ACTION_ACCOUNT_ALREADY_EXIST);
			// Registered with the internal-broadcast permission, so only senders holding it can
			// trigger the receiver.
			mContext.registerReceiver(mErrorReceiver, iFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
			mErrorReceiverRegistered = true;
		}
	}

	protected void unregisterErrorReceiver() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "unregisterErrorReceiver");
		if (mErrorReceiverRegistered) {
			mContext.unregisterReceiver(mErrorReceiver);
			mErrorReceiver = null;
			mErrorReceiverRegistered = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onResume");
		// The locale is read again on each resume so that the controller sends the current one if
		// it changed while paused.
		mSignUpFlowControllerEx.mLocale = Locale.getDefault().toString();
		// Focus goes to the first field the user must fill, which is the username when MSISDN
		// entry is manual, and otherwise the password.
		displayTCCheckBox();
		if (AppConfig.ENTER_MSISDN_MANUALLY) {
			mSignupUsernameET.requestFocus();
		} else {
			mSignupPasswordET.requestFocus();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onPause");

		mSignUpFlowControllerEx.onPause();

		// Unregistered on pause because registration is on the application context, which would
		// otherwise keep the receiver alive after this activity.
		unregisterErrorReceiver();

		super.onPause();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onDestroy");

		// Cleared before the controller tears down so that no creating state outlives this
		// activity.
		mSignUpFlowControllerEx.mAccountCreating = false; // forced

		mSignUpFlowControllerEx.onDestroy();
		super.onDestroy();
	}

	/**
	 * On next click.
	 * 
	 * @param a_Login
	 *            the a_ login
	 * @param a_Psw
	 *            the a_ psw
	 * @param a_EmailAddress
	 *            the email address
	 * 
	 */
	public void onNextClick(String a_Login, String a_Psw, String a_Psw2,
			String a_EmailAddress, boolean a_bTCChecked) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onNextClick");

		// Terms acceptance is saved before validation, so it is stored even when the checks below
		// fail.
		if (!mProcessCompleted) {
			setEndActivity(false);

			PreferencesManager.setBoolean(mContext,
					"UISettings", "tcAccepted", a_bTCChecked);

			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "Terms and Condition Checked : "
						+ a_bTCChecked);

			if (checkCredential(a_Login, a_EmailAddress, a_Psw, a_Psw2, a_bTCChecked)) {
				
				
				// With manual national-format MSISDN entry, the leading digit is replaced by "44",
				// so "07123456789" becomes "447123456789". This happens after checkMsisdn has
				// validated the national form.
				if (AppConfig.API_LOGIN_IS_MSISDN && AppConfig.ENTER_MSISDN_MANUALLY && AppConfig.MSIDN_NATIONAL_FORMAT) {
					/* pour EE on envoi toujours 44 + le numero à partir du deuxiéme chiffre */
					a_Login = "44" + a_Login.substring(1);
				}
				
				
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "onNextClick - a_Login - " + a_Login);
				
				mSignUpFlowControllerEx.onNextClick(a_Login, a_Psw, a_Psw2,
						a_EmailAddress, a_bTCChecked);
			}
		} else {
			setEndActivity(true);
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "onNextClick mProcessComplete done");
		}
	}

	/**
	 * check and display that the credentials are good
	 */
	public boolean checkCredential(String a_Login, String a_EmailAddress,
			String a_Psw, String a_Psw2, boolean a_bTCChecked) {
		// The checks run in a fixed order, and the first failure shows one message and returns
		// false. The order is email format, email characters, empty password, password equal to
		// login, password rules, confirmation mismatch, MSISDN format, then terms.
		boolean result = false;
		if (!EmailTools.isEmailValid(a_EmailAddress)) {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "onNextClick - invalid email - "
						+ a_EmailAddress);
			showToastForLongerDuration(R.string.error_email_not_valid);

		} else if (! EmailTools.isValidCharacters(a_EmailAddress)) {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "onNextClick - isValidCharacters email - "
						+ a_EmailAddress);
			showToastForLongerDuration(R.string.error_email_not_valid);

		} else if (TextUtils.isEmpty(a_Psw)) {
			// Empty password
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "onNextClick - password empty");
			showToastForLongerDuration(R.string.error_password_empty);
		} else if ((AppConfig.API_LOGIN_IS_MSISDN && a_Psw
				.equals(a_Login))
				|| (!AppConfig.API_LOGIN_IS_MSISDN && (a_Psw.equals(a_EmailAddress) || a_Psw
						.equals(a_EmailAddress.split("@")[0])))) {
			if (AppConfig.DEBUG)
				Log.v("CLONEPHONE", TAG + "onNextClick - Same login and password ");
			showToastForLongerDuration(R.string.error_login_password_identical);
		} else if (a_Psw == null
				|| PasswordTools.passwordIsAlphaNumericValidated(a_Psw) == false) {
			showToastForLongerDuration(R.string.error_password_rules);
		} else if (!a_Psw.equals(a_Psw2)) {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "onNextClick - Not same password ");

			showToastForLongerDuration(R.string.error_password_not_same);

		} else {
			// An empty login only logs a warning and does not fail validation; the MSISDN format
			// check runs only for the manual national-format configuration.
			if (!TextUtils.isEmpty(a_Login)) {
				if (AppConfig.API_LOGIN_IS_MSISDN && AppConfig.ENTER_MSISDN_MANUALLY && AppConfig.MSIDN_NATIONAL_FORMAT) {
					if (!checkLogin(a_Login, a_Psw)) {
						return false;
					}
				}
			} else {
				Log.w("CLONEPHONE", TAG
						+ "onNextClick: login is not defined.");
			}
			
			if (!a_bTCChecked) {
				// Unchecked terms are reported through the controller's error display rather than
				// a toast, and the result stays false.
				mSignUpFlowControllerEx.showError(100000, 101003, true);
			} else 
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * Show Terms and Conditions
	 * 
	 * @param v
	 */
	public void showTerms(View v) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "showTerms");
		// Request code 100 matches none of the cases in onActivityResult, so the result is passed
		// to the flow controller.
		startActivityForResult(new Intent(this, TermsConditionsActivity.class),
				100);
	}

	/**
	 * display valid button
	 */
	private void enableValidButton() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "enableValidButton");

		// The button stays disabled while an account is being created and while any required field
		// is empty; the confirm and username fields are required only when their config flags are
		// on.
		if (mSignUpFlowControllerEx.mAccountCreating) {
			enableButton(false);
		} else if (TextUtils.isEmpty(mSignupEmailET.getText())) {
			enableButton(false);
		} else if (TextUtils.isEmpty(mSignupPasswordET.getText())) {
			enableButton(false);
		} else if (TextUtils.isEmpty(mSignupPasswordConfET.getText()) && AppConfig.ENABLE_PASSWORD_CONFIRM) {
			enableButton(false);
		} else if (TextUtils.isEmpty(mSignupUsernameET.getText())
				&& AppConfig.ENTER_MSISDN_MANUALLY) {
			enableButton(false);
		} else {
			enableButton(true);
		}
	}

	/**
	 * Enables or disables the Valid button.
	 * 
	 * @param a_bEnabled
	 *            true: button is enabled
	 */
	private void enableButton(boolean a_bEnabled) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "enableButton : " + a_bEnabled);
		mButtonNext.setEnabled(a_bEnabled);
	}

	/**
	 * Launches the contact accounts loading task.
	 */
	private void launchContactAccountsTask() {
		// Any running load is stopped first, so at most one autocompletion load runs at a time.
		cancelContactAccountsTask();

		/* set autocompletion only if field is empty */
		if (TextUtils.isEmpty(mSignupEmailET.getText())) {
			mSignupEmailET.startProcessing(getApplication());
		}

	}

	/**
	 * Cancels the contact accounts loading task.
	 */
	private void cancelContactAccountsTask() {
		mSignupEmailET.stopProcessing();
	}

	/**
	 * On focus change.
	 * 
	 * @param v
	 *            the v
	 * @param hasFocus
	 *            true if the view get the focus
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if (AppConfig.DEBUG)
			Log.v("CLONEPHONE", TAG + "onFocusChange view Id - " + v.getId());
		// Each field is validated only when it loses focus, so errors appear after the user leaves
		// the field. The button state is re-evaluated on every focus change.
		switch (v.getId()) {
		case R.id.account_password:
			if (!hasFocus) {
				validatePasswordOnFocusChange();
			} else {
				// Ok
			}
			break;
		case R.id.account_username:
			if (AppConfig.ENTER_MSISDN_MANUALLY && !hasFocus) {
				validateUsernameOnFocusChange();
			} 
			else {
				// Ok
			}
			break;
		case R.id.account_password_conf:
			if (!hasFocus) {
				validateConfirmPasswordOnFocusChange();
			} else {
				// Ok
			}
			break;

		}
		enableValidButton();
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		if (AppConfig.DEBUG)
			Log.v("CLONEPHONE", TAG + "beforeTextChanged");

	}

	/**
	 * {@inheritDoc}
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (AppConfig.DEBUG)
			Log.v("CLONEPHONE", TAG + "onTextChanged");

	}

	/**
	 * {@inheritDoc}
	 */
	public void afterTextChanged(Editable s) {
		if (AppConfig.DEBUG)
			Log.v("CLONEPHONE", TAG + "afterTextChanged");

		// Shared by the email, username and confirm fields; any edit re-evaluates whether the
		// button can be enabled.
		enableValidButton();

	}

	/**
	 * Blocks the form orientation.
	 */
	private void blockOrientation() {
		// Fixes the current orientation while the UI is frozen. Landscape uses the sensor variant
		// so that both landscape directions stay allowed.
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			break;
		}
	}

	/**
	 * Unblocks the form orientation.
	 */
	private void unblockOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Freezes the UI.
	 * 
	 * Shows the wait animation, hides the keyboard and disables the fields.
	 * 
	 * @param a_bFreeze
	 *            true if the UI has to freeze. false to unfreeze.
	 */
	public void freezeUI(boolean a_bFreeze) {

		// Set before enableValidButton so that freezing disables the button and unfreezing lets
		// the field checks decide again.
		mSignUpFlowControllerEx.mAccountCreating = a_bFreeze;

		enableValidButton();

		if (a_bFreeze) {
			blockOrientation();
			mWaitAnimation.setVisibility(View.VISIBLE);
		} else {
			unblockOrientation();
			mWaitAnimation.setVisibility(View.GONE);
		}

		if (a_bFreeze) {
			Utils.hideKeyBoard(mContext, mSignupEmailET);
			Utils.hideKeyBoard(mContext, mSignupPasswordET);
			Utils.hideKeyBoard(mContext, mSignupPasswordConfET);
		}

		// field locking
		if (mSignupEmailET != null) {
			mSignupEmailET.setEnabled(!a_bFreeze);
		}

		if (mSignupPasswordET != null) {
			mSignupPasswordET.setEnabled(!a_bFreeze);
		}
		
		if(mSignupPasswordConfET != null){
			mSignupPasswordConfET.setEnabled(!a_bFreeze);
		}

		if(mSignupUsernameET != null) {
			mSignupUsernameET.setEnabled(!a_bFreeze);
		}
		

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onSaveInstanceState");

		// These keys must match those read in onRestoreInstanceState. This bundle is also what
		// onCreate hands to the controller on recreation.
		outState.putString("email", mSignupEmailET.getText().toString());
		outState.putString("password", mSignupPasswordET.getText().toString());
		
		outState.putString("passwordConf", mSignupPasswordConfET.getText().toString());

		outState.putBoolean("tcChecked", mSignupTcValidation.isChecked());
		outState.putBoolean("accountCreating",
				mSignUpFlowControllerEx.mAccountCreating);
		outState.putString("sentEmail", mSignUpFlowControllerEx.mSentEmail);
		outState.putString("sentPassword",
				mSignUpFlowControllerEx.mSentPassword);

		outState.putBoolean("alreadyLoaded", true);

		super.onSaveInstanceState(outState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onRestoreInstanceState");

		// Runs after onCreate, so the fields exist. Setting their text fires the text watchers,
		// which recompute the button and confirm-field state.
		mSignupEmailET.setText(savedInstanceState.getString("email"));
		mSignupPasswordET.setText(savedInstanceState.getString("password"));
		
		mSignupPasswordConfET.setText(savedInstanceState.getString("passwordConf"));

		mSignupTcValidation.setChecked(savedInstanceState
				.getBoolean("tcChecked"));
		mSignUpFlowControllerEx.mAccountCreating = savedInstanceState
				.getBoolean("accountCreating");
		mSignUpFlowControllerEx.mSentEmail = savedInstanceState
				.getString("sentEmail");
		mSignUpFlowControllerEx.mSentPassword = savedInstanceState
				.getString("sentPassword");
	}

	/**
	 * Terms & Conditions section management.
	 */
	private void displayTCCheckBox() {

		VoxAccount vodaAccount = VoxAccount.getVoxAccount(mContext);
		String mccMncCode = vodaAccount.getMccMncCode();

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "displayTCCheckBox mccMnc = " + mccMncCode);

		// In debug builds with that specific MCC/MNC code, both branches are skipped and the check
		// box and terms text keep their layout defaults.
		if (!AppConfig.DEBUG || !"310260".equals(mccMncCode)) {
			if (mShouldValidateTC) { // force to validate

				mSignupTcValidation.setVisibility(View.VISIBLE);
				String text = getResources().getString(
						R.string.terms_agreement);
				mTermsText.setText(Html.fromHtml(text));

			} else {
				mSignupTcValidation.setVisibility(View.GONE);
				mTermsText.setText(R.string.terms_agreement_auto);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onNextClick()
	{
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onNextClick");

		String login = null;
		VoxAccount vAccount = VoxAccount.getVoxAccount(mContext);
		// The login comes from the stored MSISDN, the typed username or the email, depending on
		// the two MSISDN config flags.
		if (AppConfig.API_LOGIN_IS_MSISDN && !AppConfig.ENTER_MSISDN_MANUALLY) {
			login = vAccount.getMsisdn();
			if (TextUtils.isEmpty(login)) {
				Log.w("CLONEPHONE", TAG + "onNextClick: MSISDN (login) is not defined.");
			}
		} else if (AppConfig.API_LOGIN_IS_MSISDN
				&& AppConfig.ENTER_MSISDN_MANUALLY) {

			login = mSignupUsernameET.getText().toString();
		
			if (TextUtils.isEmpty(login)) {
				Log.w("CLONEPHONE",
						TAG
								+ "onNextClick: MSISDN (login) is not defined in username edittext.");
			}
		}
		else if (mSignupEmailET != null && mSignupEmailET.getText() != null) {
			login = mSignupEmailET.getText().toString();
		}

		String password = null;
		if (mSignupPasswordET != null && mSignupPasswordET.getText() != null) {
			password = mSignupPasswordET.getText().toString();
		}
		
		String password2 = null;
		if (mSignupPasswordConfET != null && mSignupPasswordConfET.getText() != null) {
			password2 = mSignupPasswordConfET.getText().toString();
		}

		// The ternary applies to the whole && condition: if validation is off or the check box is
		// missing, terms count as accepted.
		final boolean tcChecked = mShouldValidateTC && mSignupTcValidation != null ? mSignupTcValidation
				.isChecked() : true;

		onNextClick(login, password, password2, mSignupEmailET.getText()
				.toString(), tcChecked);
	}

	/**
	 * {@inheritDoc}
	 **/
	@Override
	public void onActivityResult(int a_RequestCode, int a_ResultCode,
			Intent data) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onActivityResult req : " + a_RequestCode
					+ ", res : " + a_ResultCode);

		// Popup results land here by request code, and any unlisted code, including the
		// invalid-MSISDN popup and the terms screen, is forwarded to the controller.
		switch (a_RequestCode) {
		case REQUEST_CODE_AUTHENTICATION_ERROR:
			// here the user click on Ok => exit
			cancelExit();
			break;
		case REQUEST_CODE_NO_NETWORK:
		// The result code is not checked, so retry and cancel both reset the password, return to
		// the splash screen and close this activity. The redirect flag is set after that screen is
		// started.
		case REQUEST_CODE_AUTO_LOGIN_FAILED:
		{
			// 1.Reset all accounts
			mSignUpFlowControllerEx.mVoxAccount.resetPassword();

			// 2.go back to splash screen
			startActivity(new Intent(this, SplashScreen.class));
			// 3.Set an attribute to prevent looping

			PreferenceManagerUi.setRedirectToWelcome(this, true);
			cancelExit();
			break;
		}
		case REQUEST_CODE_CONFLICT:
			// Called when the user click on Ok in conflict popup, we
			// let it continue as
			// he can change the wrong parameter.
			break;
		default:
			mSignUpFlowControllerEx.onActivityResult(a_RequestCode, a_ResultCode,data);
		}

	}

	/**
	 * Close the activity
	 */
	public void cancelExit() {
		finishFactory(6);
	}

	/**
	 * {@inheritDoc}
	 */
	public void signupComplete() {
		// The flag is set first so that any later submit click is ignored before moving on to the
		// next screen.
		mProcessCompleted = true;
		setEndActivity(true);
		goToNext();
	}

	// ----------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */

	public void signupAlreadyDone() {
		// Same as signupComplete, but reached from ErrorReceiver when an account already exists,
		// and it moves on through goToNext2 instead.
		mProcessCompleted = true;
		setEndActivity(true);
		goToNext2();
	}

	// ----------------------------------------------------------------------
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ticking or unticking the terms box re-evaluates the button.
		enableValidButton();
	}

	// ----------------------------------------------------------------------
	public void onSwipe(int direction) {
	}

	/**
	 * Initialize the activity's fonts.
	 */
	private void initFonts() {
		// Any missing view or font throws here, and onCreate catches it, so the remaining
		// typefaces are skipped while the activity still starts.
		Typeface font = AppResProxy.getFont(this,
				getString(R.string.font_ee_nobblee_bold));
		
		TextView txt = (TextView) findViewById(R.id.sectionTitleText);
		txt.setTypeface(font);
		
		
		TextView txt1 = (TextView) findViewById(R.id.headersubtitle);
		txt1.setTypeface(font);
		
		
		Button button = (Button) findViewById(R.id.btn_signup);
		button.setTypeface(font);
		
		
		font = AppResProxy.getFont(this,
				"arial_bold.ttf");
		TextView txt2 = (TextView) findViewById(R.id.heading2_msisdn_info);
		txt2.setTypeface(font);
		
		font = AppResProxy.getFont(this,
				getString(R.string.font_arial));
		
		mTermsText.setTypeface(font);
		mSignupEmailET.setTypeface(font);
		mSignupPasswordET.setTypeface(font);
		mSignupPasswordConfET.setTypeface(font);
		
	}

	/**
	 * 
	 * @param a_msisdn
	 * @return the msisdn as an international number, split as
	 *         prefix, 4 digits and the rest (+44 xxxx xxxxxx).
	 */
	private String displayInternationalFormat(String a_msisdn) {
		String s;
		if (!TextUtils.isEmpty(a_msisdn)) {
			String msIsndn = PhoneNumberTools.buildInternationalPhoneNumber(
					"+", a_msisdn, 3);
			// Splits the built number into its first three characters, the next four and the rest.
			// For example, "+447123456789" becomes "+44 7123 456789". A built number shorter than
			// seven characters would throw here.
			String internationalPrefix = msIsndn.substring(0, 3);
			String cityCode = msIsndn.substring(3, 7);
			String PhoneNumber = msIsndn.substring(7, (msIsndn.length()));
			// Formating String
			s = internationalPrefix + " " + cityCode + " " + PhoneNumber;
		} else {
			s = "";
		}
		return s;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void gotoNoNetwork() {
		// Retry and cancel both return under REQUEST_CODE_NO_NETWORK, which onActivityResult
		// handles the same way.
		PopupActivity.launchPopupNoTitle(this, R.string.popup_3g_unavailable,
				R.string.button_retry, R.string.button_cancel,
				REQUEST_CODE_NO_NETWORK);

	}

	/**
	 * {@inheritDoc}
	 */
	public void gotoConflictError() {
		// Its result is ignored in onActivityResult, so the form stays open for the user to change
		// the email.
		PopupActivity.launchPopupNoTitle(this,
				R.string.error_email_already_in_use, R.string.button_ok, 0,
				REQUEST_CODE_CONFLICT);
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public void gotoAuthenticationError(int result) {
		// A 403 shows the account-exists popup, and any other result redirects only for MSISDN
		// logins. For email logins, nothing is shown.
		if (result == 403)
			PopupActivity.launchPopupNoTitle(this,
					R.string.error_account_msisdn_exist, R.string.button_ok, 0,
					REQUEST_CODE_AUTHENTICATION_ERROR);
		else if (AppConfig.API_LOGIN_IS_MSISDN)
			// redirect to splash screen
			startActivityForResult(new Intent(ACTION_INELLIGIBLE_USER).putExtra("isServerError",
					true), REQUEST_CODE_AUTHENTICATION_ERROR);

	}

	/**
	 * Its result is handled like the no-network popup: the password is reset and the splash screen
	 * is shown.
	 */
	@Override
	public void gotoAutoLoginFailed() {
		PopupActivity.launchPopupNoTitle(this,
				R.string.popup_technicalError, R.string.button_ok,
				R.string.button_cancel, REQUEST_CODE_AUTO_LOGIN_FAILED);

	}
}
