package com.dalvato.service.request.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.phonebackup.tools.ErrorDisplayTool;
import com.dalvato.service.request.BPhoneBackupRequestHelper;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.EmailTools;
import com.dalvato.tools.PreferencesManager;

import java.util.Locale;

import uk.co.ee.clonephone.R;

/**
 * LoginFlowManager Flow Manager class initialized with all fields
 *
 */
public class LoginFlowController extends DiscoverController {

	/** log tag */
	private static final String TAG = "LoginFlowController - ";

	// _/
	// _/ Constants
	// _/===========
	/** Request code for callback from Terms */
	public static final int REQUEST_CODE_SHOW_TC = 100;
	/** Request code for callback from Terms migration */
	public static final int REQUEST_CODE_MIGRATION = 101;
	/**
	 * These codes differ from SignUpFlowController's, where 101 is the e-mail-missing popup and
	 * 102 the e-mail popup, so results cannot be routed between the two controllers by number.
	 */
	public static final int REQUEST_CODE_EMAIL_MISSING = 102;

	/** Login UI callbacks */
	public static interface ILoginUI {
		/** Called whenever the user try to cancel the login process */
		public void cancelExit();
		/** Called to indicate UI that it should wait or not */
		public void freezeUI(boolean isEnabled);
		/** Called when login has been successful */
		public void loginComplete();
		/** Called when no login / password can not be found */
		public void loginNotFound();
		/** Called when we have to go back to previous state because something was wrong */
		public void goToPrevious();
	}

	/** Redirection if display like stand alone */
	public static final String PREFS_REDIRECT_TO_AFTER_LOGIN = "PREFS_REDIRECT_TO";

	/** Value to indicate the login UI that it has to start differed-restore. */
	public static final int REDIRECT_TO_RESTORE = 0;
	/** Value to indicate the login UI that it has to start/return to main */
	public static final int REDIRECT_TO_MAIN = 1;

	public static final String ALREADY_LOADED = "alreadyLoaded";
	//values for savedInstanceState
	/** app key for Email */
	public static final String BUNDLE_EMAIL = "email";
	/** app key for Password */
	public static final String BUNDLE_PASSWORD = "password";
	/** app key for Sent Email */
	public static final String BUNDLE_SENT_EMAIL = "sentEmail";
	/** app key for Sent Password */
	public static final String BUNDLE_SENT_PASSWORD = "sentPassword";

	// _/
	// _/ Variables
	// _/===========
	protected String mLoginToken = null;

	protected String mLocale;

	/** Flag to know if the prepare receiver is already registered. */
	protected boolean mPrepareReceiverRegistered = false;
	/** Broadcast receiver service prepare */
	protected BroadcastReceiver mPrepareReceiver = null;
	/** Prepare request result. */
	protected int mPrepareResult = 0;

	public boolean mAccountConnecting = false;
	/** Indicate if an e-mail is missing */
	protected boolean mEmailMissing = false;

	public String mSentEmail;
	public String mSentPassword;

	public String mSyncUsername;
	public String mSyncPassword;

	public boolean isReloading = false;

	private ILoginUI mILoginUI;

	// _/
	// _/ Constructors
	// _/==============
	/**
	 * Constructor
	 * @param savedInstanceState saved instance state from activity
	 * @param a_Activity activity which init this flow
	 */
	public LoginFlowController(Context a_Context, Bundle savedInstanceState, Activity a_Activity, ILoginUI a_ILoginUI) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "LoginFlowManager");
		mILoginUI = a_ILoginUI;
		mActivity = a_Activity;
		mBPhoneBackupRequestHelper = new BPhoneBackupRequestHelper(a_Context, this);
		// Locale.toString form, e.g. "en_GB".
		mLocale = Locale.getDefault().toString();
		// mContext is assigned only inside onCreate, so it stays null until this call.
		onCreate(a_Context, savedInstanceState);
	}

	// _/
	// _/ Methods
	// _/=========
	protected void onCreate(Context a_Context, Bundle savedInstanceState) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onCreate");
		mContext = a_Context;
		// True only when a saved bundle holds ALREADY_LOADED set to true. A missing key reads as
		// false.
		isReloading = (savedInstanceState != null)
				&& savedInstanceState.getBoolean(ALREADY_LOADED);
		mVoxAccount = VoxAccount.getVoxAccount(mContext);
		mMsisdn = mVoxAccount.getMsisdn();
		mUsername = mVoxAccount.getUsername();
		mPasscodeSent = PreferencesManager.getBoolean(mContext, "UISettings", "passcodeSent", false);
	}

	/**
	 * Called to indicate to the flow manager the activity or fragment is being paused.
	 */
	public void onPause() {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onPause");
	}

	/**
	 * Called to destroy all linked stuffs. This method should be called
	 * from montoredActivity onDestroy callbacks.<br>
	 */
	public void onDestroy() {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onDestroy");

		if (mBPhoneBackupRequestHelper != null) {
			mBPhoneBackupRequestHelper.close();
		}
	}

	/**
	 * Launch forgot my credentials.
	 * @param a_Login the login.
	 */
    public void forgotPassword(String a_Login) {
        if (AppConfig.DEBUG) {
        	Log.d("CLONEPHONE", TAG + "forgotPassword");
        }
        if (mILoginUI != null) {
        	mILoginUI.freezeUI(true);
        }
        // The reset is keyed on the entered login. The UI stays frozen until the
        // type 4 response arrives.
        mBPhoneBackupRequestHelper.forgetPassword(a_Login);
    }

    //Called when user click on login button
    public void onNextClick(String a_Login, String a_Psw, boolean a_bTCChecked) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onNextClick");

	    if (!AppConfig.API_LOGIN_IS_MSISDN && !verifyEmail(a_Login)) {
	    	Log.i("CLONEPHONE", TAG + "onNextClick: invalid email");
	    } else if (!verifyPassword(a_Psw) || !verifyTC(a_bTCChecked)) {
	    	Log.i("CLONEPHONE", TAG + "onNextClick: invalid parameters");
	    } else {
	        if (mILoginUI != null) {
	        	mILoginUI.freezeUI(true);
	        }

        	// Sends mSentPassword, which verifyPassword assigned just above, so the password check
        	// must stay ahead of this call. When API_LOGIN_IS_MSISDN is set, verifyEmail never
        	// runs and mSentEmail keeps its earlier value.
        	mBPhoneBackupRequestHelper.login(a_Login, mSentPassword);
	    }
    }

    private boolean verifyPassword(String a_Psw) {
    	// Password
    	mSentPassword = a_Psw;
		if (TextUtils.isEmpty(mSentPassword)) {
			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onNextClick - password empty");
			showError(100000, 10200);
			return false;
		}
		return true;
    }

    private boolean verifyEmail(String a_Email) {
    	mSentEmail = a_Email;

        // check email format
        if (!EmailTools.isEmailValid(mSentEmail)) {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onNextClick - invalid email - " + mSentEmail);
            // Cleared so that showError passes null instead of the rejected address.
            mSentEmail = null;
            showError(100000, 101006);
            return false;
        }
		return true;
    }

    private boolean verifyTC(boolean a_bTCChecked) {
    	boolean valid = true;
		// Terms And Conditions
		if (!PreferencesManager.getBoolean(mContext, "UISettings", "tcAccepted", false) && !a_bTCChecked) {
			showError(100000, 101003);
			valid = false;
		}
		return valid;
    }

    /**
     * Display error.
     */
    @Override
    public void showError(int a_RequestHelperErrorType, int a_ErrorSubType) {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "showError : " + a_ErrorSubType);
    	// -1 stands in for the response code. The last submitted e-mail is passed along, null
    	// after a failed format check.
    	ErrorDisplayTool.showError(mActivity, -1, a_ErrorSubType, a_RequestHelperErrorType, mSentEmail);
    }

	@Override
	public void setError(int a_ErrorSubType) {
	}

	/**
	 * Called when Sync Account has been checked.
	 */
    private void syncAccountIsChecked() {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "syncAccountIsChecked");
        if (mILoginUI != null) {	// Callback ok
            mILoginUI.loginComplete();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onActivityResult req : " + requestCode + ", res : " + resultCode);

		switch (requestCode) {
		// Both finish the login whatever the result code.
		case REQUEST_CODE_MIGRATION:
		case REQUEST_CODE_EMAIL_MISSING:
			if (mILoginUI != null) {
				mILoginUI.loginComplete();
			}
			break;
		// RESULT_OK reports no login found. Any other result cancels.
		case 1050:
			if (resultCode == android.app.Activity.RESULT_OK) {
				if (mILoginUI != null) {
					mILoginUI.loginNotFound();
				}
			} else if (mILoginUI != null) {
				mILoginUI.cancelExit();
			}
			break;

		// Only RESULT_CANCELED reports no login found. RESULT_OK does nothing here.
		case 1051:
			if (resultCode == android.app.Activity.RESULT_CANCELED && mILoginUI != null) {
				mILoginUI.loginNotFound();
			}
			break;

		// The default sync account is cleared before the UI is told to cancel.
		case 99801:
			TVoxSyncAccount.clearDefault(mContext, 0);
			if (mILoginUI != null) {
				mILoginUI.cancelExit();
			}
			break;
		}
    }

    /** Set the msisdn info as received from the server */
    @Override
    protected void msisdnIsChecked() {
    	// Make sure all UI Fields are enabled
    	if (mILoginUI != null) {
	        mILoginUI.freezeUI(false);
        }
    	// Update the account type in Sync account
    	int oldAccountType = mVoxAccount.getAccountType();
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "msisdnIsChecked account type: old = " + oldAccountType + " new = " + mAccountType);

    	// The MSISDN and new type are written after the clear, so they are what the account keeps.
    	// goToPrevious then sends the user back a step.
    	if (mAccountType != oldAccountType) {
    		mVoxAccount.clear(true);
    		mVoxAccount.setMsisdn(mMsisdn);
    		mVoxAccount.saveAccountType(mAccountType);
    		if (mILoginUI != null) {
    			mILoginUI.goToPrevious();
			}
        }
    }

    @Override
	public void onResponseReceived(IResponse a_Response) {
   		// A null response is ignored.
   		if ( a_Response != null ) {
			int status;
			switch (a_Response.getRequestType() ) {
			// Forget-password response. The UI is unfrozen first, then either the success popup or
			// the error is shown.
			case 4:
				mILoginUI.freezeUI(false);
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResponseReceived - REQUEST_TYPE_FORGET_PASSWORD");
				status = a_Response.getStatus();
				if (status == 0) {
					int textId = R.string.reset_password_succes;
					PopupActivity.launchPopupNoTitle(mActivity, textId, R.string.button_ok, 0, 0);
				} else {
					showError(status, a_Response.getErrorType());
				}
				break;

			case 12:
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResponseReceived - REQUEST_TYPE_LOGIN");
				status = a_Response.getStatus();
				if (status == 0) {
					// On success the submitted values become the sync credentials. The UI is not
					// unfrozen because loginComplete ends the flow.
					mSyncUsername = mSentEmail;
					mSyncPassword = mSentPassword;
					mEmailMissing = false;
					syncAccountIsChecked();
				} else {
					// Unfreezing on failure lets the user edit and resubmit. The server status
					// goes in as the error type.
					if (mILoginUI != null) {	// Enable all UI Fields
						mILoginUI.freezeUI(false);
					}
					showError(status, a_Response.getErrorType());
				}
				break;

			default:
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "onResponseReceived - unmanaged request : " + a_Response.getRequestType());
				break;
			}
		}
	}
}
