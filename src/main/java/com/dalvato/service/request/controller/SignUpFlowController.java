package com.dalvato.service.request.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.phonebackup.tools.ErrorDisplayTool;
import com.dalvato.service.request.BPhoneBackupRequestHelper;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.core.BAbstractRequestHelper;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.tools.EmailTools;

import java.util.Locale;

import uk.co.ee.clonephone.R;

/**
 * SignupFlowManager Flow Manager class initialized with all fields
 *
 */
public class SignUpFlowController implements BAbstractRequestHelper.IResponseReceiver {

	/** log tag */
	protected static final String TAG = "SignUpFlowController - ";

	// _/
	// _/ Constants
	// _/===========
	/** Request code for callback from Terms */
	public static final int REQUEST_CODE_SHOW_TC = 100;
	/** Request code for callback from the e-mail missing popup */
	public static final int REQUEST_CODE_EMAIL_MISSING = 101;
	public static final int REQUEST_CODE_POP_UP_EMAIL = 102;

	/** Signup UI callbacks */
	public static interface ISignupUI {
		/** Called whenever the user try to cancel the sign-up process */
		public void cancelExit();
		/** Called to indicate UI that it should wait or not */
		public void freezeUI(boolean isEnabled);
		/** Called when sign-up has been successful */
		public void signupComplete();
		/** Called when the user is trying to sign-up with the same number */
		public void signupAlreadyDone();
	}

	public static final String ALREADY_LOADED = "alreadyLoaded";
	//values for savedInstanceState
	/** app key for Email */
	public static final String BUNDLE_EMAIL = "email";
	/** app key for Password */
	public static final String BUNDLE_PASSWORD = "password";
	/** app key for Password confirmation */
	public static final String BUNDLE_PASSWORD_CONF = "passwordConf";
	/** app key for Sent Email */
	public static final String BUNDLE_SENT_EMAIL = "sentEmail";
	/** app key for Sent Password */
	public static final String BUNDLE_SENT_PASSWORD = "sentPassword";
	/** app key for TC Checked */
	public static final String BUNDLE_TC_CHECKED = "tcChecked";
	/** app key for Account creating */
	public static final String BUNDLE_ACCOUNT_CREATING = "accountCreating";

	// _/
	// _/ Variables
	// _/===========
	public String mLocale;

	public String mMsisdn;
	protected String mOpCo;

	/** Account type. */
	public int mAccountType;
	protected String mToken;

	public String mSentEmail;
	public String mSentPassword;

	public boolean mAccountCreating = false;

	private String mLogin;
	private ISignupUI mISignupUI;
	public VoxAccount mVoxAccount = null;

	public boolean isReloading = false;

	private SignupReceiverAsyncTask mSignupReceiverAsyncTask;

	private BPhoneBackupRequestHelper mBPhoneBackupRequestHelper = null;

	private Activity mActivity;
	private Context mContext;

	// _/
	// _/ Constructors
	// _/==============
	/**
	 * Constructor.
	 * @param a_Context Context.
	 * @param a_SavedInstanceState Saved Instance State.
	 * @param a_ISignupUI Callback to the specific Signup Activity.
	 */
	public SignUpFlowController(Context a_Context, Bundle a_SavedInstanceState, ISignupUI a_ISignupUI, Activity a_Activity) {
		mActivity = a_Activity;
		// Must be set before onCreate, which reads mContext rather than its parameter.
		mContext = a_Context;
		mISignupUI = a_ISignupUI;
		mLocale = Locale.getDefault().toString();
		mBPhoneBackupRequestHelper = new BPhoneBackupRequestHelper(a_Context, this);
		onCreate(a_Context, a_SavedInstanceState);
	}

	// _/
	// _/ Methods
	// _/=========
	protected void onCreate(Context a_Context, Bundle savedInstanceState) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onCreate");

		isReloading = (savedInstanceState != null)
				&& savedInstanceState.getBoolean(ALREADY_LOADED);
		mVoxAccount = VoxAccount.getVoxAccount(mContext);
		// Snapshot taken once at creation. Later account changes are not seen here.
		mAccountType = mVoxAccount.getAccountType();
		mOpCo = mVoxAccount.getOpCo();
		mMsisdn = mVoxAccount.getMsisdn();
	}

	/**
	 * Called to indicate to the flow manager the activity or fragment is being paused.
	 */
	public void onPause() {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onPause");

		// Cancelling here keeps onPostExecute from running after the pause.
		if (mSignupReceiverAsyncTask != null) {
			mSignupReceiverAsyncTask.cancel(true);
		}
	}

	/**
	 * Called to destroy all linked stuffs. This method should be called
	 * from onDestroy callbacks.<br>
	 */
	public void onDestroy() {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onDestroy");

		if (mBPhoneBackupRequestHelper != null) {
			mBPhoneBackupRequestHelper.close();
		}
	}

	/**
	 * Called when user click on Sign-up button.
	 * @param a_Login login for the connection.
	 * @param a_Psw Password.
	 * @param a_ConfPsw Confirm password.
	 * @param a_Email Email.
	 * @param a_bTcChecked TC checked.
	 */
	public void onNextClick(String a_Login, String a_Psw, String a_ConfPsw, String a_Email, boolean a_bTcChecked) {
		// Checks run in order: e-mail format, empty password, length, confirmation, password equal
		// to e-mail, terms. The first failure shows its error and returns without a request.
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onNextClick");

		mLogin = a_Login;
		// Email
		mSentEmail = a_Email;
		if (!EmailTools.isEmailValid(mSentEmail)) {
			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onNextClick - invalid email - " + mSentEmail);
			mSentEmail = null;
			showError(100000, 101006);
			return;
		}
		// Password
		mSentPassword = a_Psw;
		if (TextUtils.isEmpty(mSentPassword)) {
			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onNextClick - password empty");
			showError(100000, 10200);
			return;
		}
		// Runs after the empty check, so mSentPassword is non-null here.
		if (mSentPassword.length() < AppConfig.PASSWORD_MINIMAL_LENGTH) {
			showError(100000, 1040);
			return;
		}
		// Confirm password
		if (!mSentPassword.equals(a_ConfPsw)) {
			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onNextClick - Not same password ");
			showError(100000, 101002);
			return;
		}
		// Email equals password
		if (mSentPassword.equals(a_Email)) {
			if (AppConfig.DEBUG) Log.v("CLONEPHONE", TAG + "onNextClick - Same login and password ");
			showError(100000, 1040);
			return;
		}
		// Terms and conditions
		if (!a_bTcChecked) {
			showError(100000, 101003);
			return;
		}

			if (mISignupUI != null) {
				mISignupUI.freezeUI(true);
			}
			 // Precedence is the configured API locale, then the device locale (e.g. "en_GB") if
			 // enabled, else null.
			 if (!TextUtils.isEmpty(AppConfig.API_SET_LOCALE)) {
				mLocale = AppConfig.API_SET_LOCALE;
			} else if (AppConfig.ENABLE_DEVICE_LOCALE) {
				mLocale = Locale.getDefault().toString();
			} else {
				mLocale = null;
			}
			// The UI stays frozen until the type 13 or 14 response is handled.
			mBPhoneBackupRequestHelper.createAccount(a_Login, mSentPassword, mSentEmail, mLocale);
	}

	protected void goToMyNext() {
		PopupActivity.launchPopupNoNegative(mActivity, 0, R.string.signup_email_group_send, R.string.ok, REQUEST_CODE_POP_UP_EMAIL);
	}

	/**
	 * Both paths end in signupComplete. Missing e-mail shows the popup (101), its result calls
	 * goToMyNext, and that popup's result (102) completes.
	 */
	protected void handleEmailMissing(boolean a_EmailMissing) {
		if (a_EmailMissing) {
			PopupActivity.launchPopupNoTitle(mActivity, R.string.popup_email_missing, R.string.button_ok, 0, REQUEST_CODE_EMAIL_MISSING);
		} else {
			goToMyNext();
		}
	}

	public void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data){
		 if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onActivityResult req : " + a_RequestCode + ", res : " + a_ResultCode);

		 switch (a_RequestCode) {
		// RESULT_OK means the sign-up was already done. Any other result cancels.
		case 1010:
			if (a_ResultCode == Activity.RESULT_OK) {
				if (mISignupUI != null) {
					mISignupUI.signupAlreadyDone();
				}
			} else {
				if (mISignupUI != null) {
					mISignupUI.cancelExit();
				}
			}
			break;
		// Any result code moves on to the e-mail popup.
		case REQUEST_CODE_EMAIL_MISSING:
			goToMyNext();
			break;

		case REQUEST_CODE_POP_UP_EMAIL:
			if (mISignupUI != null) {
				mISignupUI.signupComplete();
			}
			break;

		case 101004:
			if (mISignupUI != null) {
				mISignupUI.cancelExit();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Display error.
	 */
	protected void showError(int a_RequestHelperErrorType, int a_ErrorSubType) {
		// All overloads end in the four-argument one, with -1 when there is no response code. No
		// e-mail is passed to the error display.
		showError(a_RequestHelperErrorType, -1, a_ErrorSubType, true);
	}

	/**
	 * Display error.
	 * @param a_ErrorType Error type.
	 * @param a_ResponseErrorCode Response error code.
	 * @param a_ErrorSubType Error sub-type.
	 */
	protected void showError(int a_ErrorType, int a_ResponseErrorCode, int a_ErrorSubType) {
		showError(a_ErrorType, a_ResponseErrorCode, a_ErrorSubType, true);
	}

	/**
	 * Display error.
	 */
	public void showError(int a_ErrorType, int a_ErrorSubType, boolean a_bWebService) {
		showError(a_ErrorType, -1, a_ErrorSubType, a_bWebService);
	}

	/**
	 * Display error.
	 * @param a_ErrorType Error type.
	 * @param a_ResponseErrorCode Response error code.
	 * @param a_ErrorSubType Error sub-type.
	 */
	public void showError(int a_ErrorType, int a_ResponseErrorCode, int a_ErrorSubType, boolean a_bWebService) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "showError : " + a_ErrorSubType);

		ErrorDisplayTool.showError(mActivity, a_ResponseErrorCode, a_ErrorSubType, a_ErrorType, null);
	}

	/**
	 * Check credentials as given by server.
	 * @param a_Username Username.
	 * @param a_Password Password
	 * @return wether username and password are valid.
	 */
	protected boolean checkCredentials(String a_Username, String a_Password) {
		// A null username skips the username comparison. A null password always gives false. Valid
		// only when the password matches the stored one, and the username too when given.
		boolean valid = false;

		if (a_Username != null) {
			String userNameStored = mVoxAccount.getUsername();
			if (!a_Username.equals(userNameStored)) {
				return valid;
			}
		}
		if (a_Password != null) {
			String passwordStored = mVoxAccount.getPassword();
			if (a_Password.equals(passwordStored)) {
				valid = true;
			}
		}

		return valid;
	}

	/** task asyn for bakcground call */
	public class SignupReceiverAsyncTask extends AsyncTask {
		/** appm userName */
		public String mStrUserName;

		/** {@inheritDoc} */
		@Override
		protected Object doInBackground(Object... params) {
			// Reloads the account off the main thread. onPostExecute then writes the credentials
			// only when they differ from the stored ones.
			mVoxAccount = VoxAccount.getVoxAccount(mContext);
			return null;
		}

		/** {@inheritDoc} */
		@Override
		protected void onPostExecute(Object params) {
			// Make sure credentials are stored in the account
			if (!checkCredentials(mStrUserName, mSentPassword)) {
				mVoxAccount.setCredentials(mStrUserName, mSentPassword);
			}
		}
	}

	@Override
	public void onResponseReceived(IResponse a_Response) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResponseReceived");

		if (a_Response != null) {
			// Read once before the switch, so both cases see the same status.
			int status = a_Response.getStatus();
			switch (a_Response.getRequestType()) {
			// Success goes straight to signupComplete without unfreezing.
			case 13:
				status = a_Response.getStatus();
				if (status == 0) {
					if (mISignupUI != null) {
						mISignupUI.signupComplete();
					}
				} else {
					if (mISignupUI != null) {	// Enable all UI Fields
						mISignupUI.freezeUI(false);
					}
					// Unlike the login controller, the server status is passed as the response
					// code and 100000 as the type.
					showError(100000, status, a_Response.getErrorType());
				}
				break;

			// Success chains getUserStatus with the saved login and password while the UI stays
			// frozen.
			case 14:
				if (status == 0) {
					// Now call getUserStatus to collect details
					mBPhoneBackupRequestHelper.getUserStatus(mLogin, mSentPassword);
				} else {
					if (mISignupUI != null) {	// Enable all UI Fields
						mISignupUI.freezeUI(false);
					}
					showError(100000, status, a_Response.getErrorType());
				}
				break;
			default:
				break;
			}
		}
	}

}
