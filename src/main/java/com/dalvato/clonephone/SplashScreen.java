/*
 * Splash activity that shows the app version and then hands startup to
 * SplashScreenFlowControllerEx, which calls back into the IFirstUseUIEx methods here. Those
 * callbacks route the user to the main screen, the first-use wizard, or one of several error or
 * ineligibility screens. On a fresh start, onCreate posts MESSAGE_START; the handler then runs the
 * controller's service check and starts BackupService. Child screens are launched with request
 * codes, and onActivityResult turns their results into an exit, a retry or the main screen,
 * forwarding any code it does not list to the controller. Account state (mVoxAccount) and flags
 * such as mAccountExist are read from the controller, and pause and destroy are forwarded to it.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalvato.activity_ex.FactorySequencerActivity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.BackupService;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.clonephone.firstuse.ui.WelcomeWizard;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.VersionTools;

import uk.co.ee.clonephone.R;

public class SplashScreen extends Activity implements SplashScreenFlowControllerEx.IFirstUseUIEx {

	/**
	 * Appended to the fixed "CLONEPHONE" log tag as a prefix of each message.
	 */
	private static final String TAG = SplashScreen.class.getSimpleName() + " - ";

	/**
	 * Implicit action resolved by the system; gotoIneligibleUser, loginNotFound1052 and
	 * gotoAuthorizationError start it, each with its own request code.
	 */
	public static final String ACTION_INELLIGIBLE_USER = "uk.co.ee.clonephone.SplashScreen.INELLIGIBLE_USER";
	public static final String ACTION_LOG_IN = "uk.co.ee.clonephone.SplashScreen.LOG_IN";
	public static final String ACTION_WIFI_ON = "uk.co.ee.clonephone.SplashScreen.WIFI_ON";

	/**
	 * Call back codes.
	 */
	public static final int REQUEST_CODE_INELLIGIBLE_USER = 113;

	/**
	 * Returned by the identification-failed sequence; unlike the other codes 113 to 119, its
	 * result is examined rather than always ending in cancelExit.
	 */
	public static final int REQUEST_CODE_IDENTIFICATION_FAILED = 114;

	public static final int REQUEST_CODE_ACCOUNT_BLOCKED = 115;

	public static final int REQUEST_ERROR_LOGIN_NOT_FOUND = 116;

	public static final int REQUEST_CODE_USER_STATUS_TERMINATED = 117;

	public static final int REQUEST_CODE_AUTHORIZATION_ERROR = 118;

	public static final int REQUEST_CODE_SERVER_ERROR = 119;

	/**
	 * Flow controller.
	 */
	private SplashScreenFlowControllerEx mSplashScreenFlowControllerEx;

	/**
	 * Local message id.
	 */
	protected static final int MESSAGE_START = 1;
	/**
	 * First use wizard display codes.
	 */
	protected static final int ACTIVITY_WIZARD_SIGNUP = 0;
	/**
	 * Sent as the "position" extra to FactorySequencerActivity to pick the signup or the login
	 * wizard.
	 */
	protected static final int ACTIVITY_WIZARD_LOGIN = 1;

	/**
	 * Activity context.
	 */
	protected Context mContext;
	
	/**  
	 * Handler for message management into the class
	 */
	private Handler mHandler = new Handler() {
		// Runs on the thread that created the activity; the controller check starts before
		// BackupService.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_START:
				//Start the service
				mSplashScreenFlowControllerEx.checkService();
				//Start background service
				startService(new Intent(SplashScreen.this, BackupService.class));
				break;
			// Any other message id is ignored.
			default:
			}
		}
	};

	/**
	 * Activity onCreate method.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mContext = this;
		// Created before anything else because the handler, lifecycle methods and callbacks all
		// use it; this activity is passed as both context and callback target.
		mSplashScreenFlowControllerEx = new SplashScreenFlowControllerEx(mContext, this , this);
		// Hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onCreate");
		}
		// The requestWindowFeature call above must come before setContentView, or the platform
		// throws.
		setContentView(R.layout.splashscreen_activity);
		View appBackground = findViewById(R.id.image_background);
		// Decoding the large splash drawable can throw OutOfMemoryError; catching it lets the
		// screen show without the background instead of crashing.
		try {
			appBackground.setBackgroundResource(R.drawable.splash_screen);
		} catch (OutOfMemoryError e1) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG
						+ "OutOfMemoryError can not load background#1", e1);
			}
		}
		TextView textVersion = (TextView)findViewById(R.id.splash_version);
		if (textVersion != null) {
			PackageInfo packageInfo;
			try {
				// If the package lookup fails, the error is only logged and the text view keeps
				// its layout default; a null PackageInfo yields an empty string.
				packageInfo = getPackageManager().getPackageInfo( getPackageName(), 0);
				String version = "";
				if (packageInfo != null) {
					version = packageInfo.versionName;
				}
				textVersion.setText(version);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("CLONEPHONE", TAG + " onCreate ", e);
			}
		}

		if(AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onCreate - version " + VersionTools.getVersionName(mContext));
		}

		// DEBUG_NO_FIRST_USE bypasses the controller check entirely: the service starts and
		// goToMain runs at once.
		if (AppConfig.DEBUG_NO_FIRST_USE) {
			startService(new Intent(this, BackupService.class));
			goToMain();
		} else {
			String action = getIntent().getAction();
			if(AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "onCreate - " + action);
			}
			// Opened from the sync login-edit action (compared ignoring case), so the sync
			// notification is hidden first.
			if(!TextUtils.isEmpty(action) && action.equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.EDIT_LOGIN")) {
				// Hide Info Sync Notification
				SyncCoreServices.hideNotification(mContext, true);
			}
			// The flow starts only on first creation; when the activity is recreated from saved
			// state it finishes with RESULT_CANCELED instead of repeating the check.
			if (icicle == null) {
				mHandler.sendEmptyMessage(MESSAGE_START);
			} else {
				cancelExit();
			}
		}
	}

	/**
	 * Activity resume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onResume");
		}
	}

	/**
	 * Activity paused.
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onPause");
		}
		// Forwarded before super.onPause so the controller reacts while the activity is still in
		// its paused transition.
		mSplashScreenFlowControllerEx.onPause();
		super.onPause();
	}

	/**
	 * Activity destroyed.
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onDestroy");
		}
		mSplashScreenFlowControllerEx.onDestroy();
		super.onDestroy();
	}

	/**
	 * Activity result callback.
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onActivityResult req : " + requestCode + ", res : " + resultCode );
		}

		switch (requestCode) {
		// 105 is the request code of the data-unavailable, unknown-error popups; returning from
		// any of them exits.
		case 105:
			// Exit application
			goToExit();
			break;

		case REQUEST_CODE_INELLIGIBLE_USER:
			cancelExit();
			break;

		case REQUEST_CODE_IDENTIFICATION_FAILED:
			// Results 11 or 6 exit if Wi-Fi or airplane mode is on, or when this is not the first
			// launch; on first launch they wait for mobile data instead. Result 1 goes to the main
			// screen, and any other result exits.
			if (resultCode == 11
				|| resultCode == 6) {
				if (PhoneStateManager.isWifiNetWork(SplashScreen.this)
					|| PhoneStateManager.isAirplaneModeOn(SplashScreen.this)) {
					cancelExit();
					break;
				}
				// Defaults to true, so a missing preference counts as a first launch.
				if (PreferencesManager.getBoolean(SplashScreen.this, "Settings",
							"firstLaunch", true)) {
					// Polls mobile data on a worker thread: up to 20 checks, sleeping 500 ms after
					// each failure, so about 20 × 500 ms = 10 s at most before giving up.
					new Thread() {
						public void run() {
							boolean isDataConnected = false;
							int cpt = 0;
							do {
								isDataConnected = isDataConnected();
								if (!isDataConnected) {
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										if (AppConfig.DEBUG) {
											Log.e("CLONEPHONE", TAG + "onActivityResult", e);
										}
									}
								}
								cpt++;
							} while (!isDataConnected && cpt < 20);
							if (isDataConnected) {
								// Runs on this polling thread, not the UI thread.
								mSplashScreenFlowControllerEx.checkService();
							} else {
								// Uses request code 105, so closing the popup leads to goToExit
								// through onActivityResult.
								PopupActivity.launchPopupNoTitle(
									SplashScreen.this,
									R.string.popup_3g_unavailable,
									R.string.button_go_to_settings,
									0,
									105
								);
							}
						}

					}.start();

				} else {
					cancelExit();
				}
			} else if (resultCode == 1) {
				goToMain();
			} else {
				cancelExit();
			}
			break;
		case REQUEST_CODE_ACCOUNT_BLOCKED:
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
			// Unlisted codes, such as 101 from the wizard and 106 from the failed-login sequence,
			// are handled by the controller.
			mSplashScreenFlowControllerEx.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Check if data connection is established
	 * @return true if mobile data is connected
	 */
	private boolean isDataConnected() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG
					+ "is3GNetwork");
		}
		// Delegates to the static check with the application context rather than the activity.
		return isDatatConnected(getApplicationContext());
	}

	/**
	 * Check if data is ON or OFF
	 * @param context
	 * @return true if mobile data is connected
	 */
	public static boolean isDatatConnected(Context context) {
		boolean bdataConnexion = false;
		// The ConnectivityManager is only null-checked; the result comes from
		// TelephonyManager.getDataState, so Wi-Fi alone returns false.
		ConnectivityManager enableMobile = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (enableMobile != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null && tm.getDataState() == TelephonyManager.DATA_CONNECTED) {
				bdataConnexion = true;
			}
		}
		return bdataConnexion;
	}

	/**
	 * Return to calling activity with RESULT_CANCELED.
	 */
	@Override
	public void cancelExit() {
		// Finishes with RESULT_CANCELED so any caller waiting for a result sees a cancellation.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * goToMain
	 * <p>Overloaded function from IFirstUseUIEx
	 */
	@Override
	public void goToMain(boolean startActivityLater) {
		// startActivityLater is ignored; behaves exactly like goToMain().
		goToMain();
	}

	/**
	 * goToMain . 2 things : - Start the main activity - Finish splashscreen
	 * activity
	 */
	@Override
	public void goToMain() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "goToMain");
		}
		// User terminated
		VoxAccount account = VoxAccount.getVoxAccount(this);
		if(account.isUserTerminated()){
			goToTerminateScreen();
		}else{

			// Retrieving flags
			int nextStep = PreferenceManagerUi.getGetStorageErrorPreference(mContext);
			boolean existingUser = mSplashScreenFlowControllerEx.mVoxAccount.getExistingUser();
			int syncStatus = mSplashScreenFlowControllerEx.mVoxAccount.getSyncStatus();
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "goToMain - next step : " + nextStep);
			}
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "goToMain - existing User : " + existingUser);
			}
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "goToMain - sync status : " + syncStatus);
			}

			// Reset storage error preference
			PreferenceManagerUi.setGetStorageErrorPreference(mContext, 8);
			// Only nextStep 2 inspects the account. Example: an existing user with redirect 0 and
			// sync status 1 gets NewPhoneDetectedActivity with new_phone=true. Otherwise, stored
			// credentials lead to the main or upgrade/downgrade screen, a username alone re-runs
			// the service check, and anything else goes to first use.
			if (nextStep == 2) {
				int redirect_to = PreferencesManager.getInt(mContext, "Settings", "PREFS_REDIRECT_TO", 0);
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "goToMain - redirect_to : " + redirect_to);
				}
				if ((existingUser) && (redirect_to == 0)
						&& ((syncStatus == 1) || (syncStatus == 0))) {
					Intent intent = new Intent(this, NewPhoneDetectedActivity.class);
					if (mSplashScreenFlowControllerEx.mVoxAccount.getSyncStatus() == 1) {
						intent.putExtra("new_phone", true);
					} else if (mSplashScreenFlowControllerEx.mVoxAccount.getSyncStatus() == 0) {
						intent.putExtra("new_phone", false);
					}
					startActivity(intent);
					// The next activity is already started; the splash then finishes with
					// RESULT_CANCELED.
					cancelExit();
				} else {
					// Containing  account information ?
					if (mSplashScreenFlowControllerEx.mVoxAccount.containsCredentials()) {
						if(account.isUserClassChanged()){
							int userStatus = account.getUserClassStatus();
							gotoUpgradeDowngrade(userStatus);
						}else {
							startActivity(new Intent(this, MainActivity.class).setAction("com.dalvato.clonephoneRETRIEVE_OCCUPIED_SPACE"));
						}
						// Finishes even when gotoUpgradeDowngrade started nothing for an unknown
						// status.
						finish();
					} else if (!TextUtils.isEmpty(mSplashScreenFlowControllerEx.mVoxAccount.getUsername())){
						mSplashScreenFlowControllerEx.checkService();
					} else {
						goToFirstUse();
					}
				}
			} else {
				// Any nextStep other than 2 skips the account checks and goes to the main or
				// upgrade/downgrade screen.
				if(account.isUserClassChanged()){
					int userStatus = account.getUserClassStatus();
					gotoUpgradeDowngrade(userStatus);
				}else {
					startActivity(new Intent(this, MainActivity.class).setAction("com.dalvato.clonephoneRETRIEVE_OCCUPIED_SPACE"));
				}
				finish();
			}
		}


	}

	/**
	 * Go to Terminate Screen
	 */
	public void goToTerminateScreen(){
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "goToTerminateScreen");
		}

		Intent intent = new Intent(this, LeaveActivity.class);
		// Its result is handled in onActivityResult and ends in cancelExit.
		startActivityForResult(intent, REQUEST_CODE_USER_STATUS_TERMINATED);
	}
	
	/**
	 * Go to a tour.
	 */
	@Override
	public void goToATour() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "goToATour");
		}
		
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "MCC-MNC local validation : 2131165207");
		}
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "goToATour  DATA 5 - "
					+ mSplashScreenFlowControllerEx.mVoxAccount.getData5());
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "goToATour  PROVIS - "
					+ mSplashScreenFlowControllerEx.mVoxAccount.getData4());
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG
					+ "goToATour  FIRST USE - "
					+ PreferencesManager.getBoolean(mContext, "Settings",
							"firstLaunch", false));
		// A non-empty code from the controller marks the user ineligible; it is then cleared, so
		// the next call proceeds normally.
		String mccMnc = mSplashScreenFlowControllerEx.getMccMncCodeEx();
		if(AppConfig.DEBUG){
			Log.d("CLONEPHONE",  TAG + "EX mccMnc : " + mccMnc);
		}
		if(!TextUtils.isEmpty(mccMnc)){
			gotoIneligibleUser(false);
			mSplashScreenFlowControllerEx.setMccMncCodeEx("");
		} else{
			// Without Wi-Fi or mobile data, the MSISDN check is not attempted and the
			// data-unavailable popup (code 105) is shown.
			if (PhoneStateManager.isWifiNetWork(this) || isDataConnected()) {
				// Requires Wi-Fi or mobile data; otherwise the popup with code 105 is shown.
				mSplashScreenFlowControllerEx.checkMsisdnRegistered();
			} else {
				PopupActivity.launchPopupNoTitle(
					this,
					R.string.popup_3g_unavailable,
					R.string.button_go_to_settings,
					0,
					105
				);
			}
		}
	}
	//On Exit, leave the application
	@Override
	public void goToExit() {
		cancelExit();
	}

	/**
	 * Go to First Use if MSISDN provisioned
	 */
	@Override
	public void goToFirstUse() {
		// An MSISDN counts only when the provisioning value from getData5 is also non-empty. With
		// an MSISDN but an empty value, the no-MSISDN branch runs.
		boolean hasMsisdn = mSplashScreenFlowControllerEx.mVoxAccount.containsMsisdn();
		String provisionningUrl = mSplashScreenFlowControllerEx.mVoxAccount.getData5();
		// check if provisioning  URL is empty
		if (hasMsisdn && TextUtils.isEmpty(provisionningUrl) ) {
			hasMsisdn = false;
		}
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG
				+ "goToFirstUse hasMsisdn : " + hasMsisdn);
		
		if (hasMsisdn) {
			// First Use here
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "goToFirstUse");
			}

			// Save passcode status
			PreferencesManager.setBoolean(mContext, "UISettings", "accountExist", mSplashScreenFlowControllerEx.mAccountExist);
			PreferencesManager.setBoolean(mContext, "UISettings", "passcodeSent", mSplashScreenFlowControllerEx.mPasscodeSent);
			
			// Show new login wizard
			int activity = ACTIVITY_WIZARD_SIGNUP;
			boolean bWiFi = false;
			
			if (AppConfig.FIRSTUSE_ENABLE_WIFI) {
				bWiFi = PhoneStateManager.isWifiNetWork(mContext);
			}
			
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "goToFirstUse: account exists: "
					+ mSplashScreenFlowControllerEx.mAccountExist);
			}
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "goToFirstUse: wifi enabled=" + bWiFi);
			}
			
			// Login is chosen when an account exists, or when Wi-Fi counts (FIRSTUSE_ENABLE_WIFI
			// on and Wi-Fi connected) and DEBUG_SIM_MCC is off. Example: no account, Wi-Fi on,
			// both flags favourable, gives ACTIVITY_WIZARD_LOGIN (1); otherwise signup (0).
			if (mSplashScreenFlowControllerEx.mAccountExist || (!AppConfig.DEBUG_SIM_MCC && bWiFi)) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "goToFirstUse: selecting Login.");
				}
				activity = ACTIVITY_WIZARD_LOGIN;
			} else {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "goToFirstUse: selecting Signup.");
				}
			}
			// Request code 101 falls to the default branch of onActivityResult and reaches the
			// controller.
			startActivityForResult(new Intent(this, FactorySequencerActivity.class)
								   .putExtra("position", activity),
								   101);
		} else {
			// Without an MSISDN, Wi-Fi plus a stored username opens the login wizard, Wi-Fi alone
			// opens the identification-failed sequence, and no Wi-Fi shows the 105 popup.
			if (PhoneStateManager.isWifiNetWork(this)) {
				if (mSplashScreenFlowControllerEx.mVoxAccount.containsUsername()) {
					startActivityForResult(new Intent(this, FactorySequencerActivity.class)
						.putExtra("position", ACTIVITY_WIZARD_LOGIN),
						101);
				} else {
					goToWifiScreen();
				}
			} else {
				// No Wifi: data unavailable popup
				PopupActivity.launchPopupNoTitle(
					this,
					R.string.popup_3g_unavailable,
					R.string.button_go_to_settings,
					0,
					105
				);
			}
		}
	}

	/**
	 * Check if msisdn is different from the debug one stored in the preferences.
	 * We extract the msisdn from the preferences and compare with the one existing
	 * into the VOXaccount
	 *
	 * @return true if msisdn are different.
	 */
	private boolean isNotDebugMsisdn() {

		// Returns false only when debug features are on, Wi-Fi first use is off, and the stored
		// web-service MSISDN is non-empty and equal to the account's; every other case returns
		// true.
		if (AppConfig.DEBUG_FEATURES && !AppConfig.FIRSTUSE_ENABLE_WIFI) {
			// retrieve the msisdn from the preference file
			String webServicesMsisdn =
				PreferencesManager.getString(mContext, "Settings", "WebServiceMsisdn", "");
			if (!TextUtils.isEmpty(webServicesMsisdn)) {
				String msisdn = mSplashScreenFlowControllerEx.mVoxAccount.getMsisdn();
				if (msisdn.equals(webServicesMsisdn)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 2 things : 
	 * - set the first use flag to false
	 * - start the correct activity: Upgrade welcome wizard or Downgrade screen
	 *
	 * @param event user class status
	 */
	private void gotoUpgradeDowngrade(int event){
		
		// Set the SYNC_ACTION_FIRST_USE to false
		SyncCoreServices.setFirstUse(this, false);		

		// Status 1 opens the welcome wizard in upgrade mode and 2 opens the downgrade screen; any
		// other value starts nothing, though first use has already been cleared.
		if(event == 1){
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "goToMain - " + "USER_CLASS_STATUS_UPGRADED");
			}
			Intent intent = new Intent(this, WelcomeWizard.class);
			intent.putExtra("upgrade", true);
			startActivity(intent);

		}else if(event == 2){
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "goToMain - " + "USER_CLASS_STATUS_DOWNGRADED");
			}
			Intent intent = new Intent(this, DownGradeActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Show the auto login failed sequence on failed attempt to log in.
	 */
	@Override
	public void goToFailedLogin() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "goToFailedLogin");
		}
		// Request code 106 is not listed in onActivityResult, so its result goes to the
		// controller.
		startActivityForResult(new Intent(this, FactorySequencerActivity.class)
			.putExtra("xmlressourceid", R.xml.auto_login_failed_factory),
			106);
	}

	/**
	 * Go to wireless settings when callback received.
	 */
	@Override
	public void goToSettings() {
		// Only opens the wireless settings; the splash stays in place underneath.
		startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	/**
	 * Show the identification failed sequence.
	 * 
	 */
	public void goToWifiScreen() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "goToFailedLogin");
		}
		// Its result is examined in the REQUEST_CODE_IDENTIFICATION_FAILED case of
		// onActivityResult.
		startActivityForResult(new Intent(this, FactorySequencerActivity.class)
			.putExtra("xmlressourceid", R.xml.identification_failed_factory),
			REQUEST_CODE_IDENTIFICATION_FAILED);
	}

	@Override
	public void setErrorType(int errorType) {
	}

	@Override
	public void gotoIneligibleUser(boolean isServerError) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + " gotoIneligibleUser");
		}

		// The controller's registration data is cleared before the ineligible screen opens; its
		// return (code 113) exits.
		this.mSplashScreenFlowControllerEx.cleanUserRegistration1052();
		startActivityForResult(new Intent(ACTION_INELLIGIBLE_USER).putExtra(
						"isServerError",
						isServerError),
						REQUEST_CODE_INELLIGIBLE_USER);	
	}

	@Override
	public void accountIsBlocked() {
		// Dismissing the popup returns code 115, which exits.
		PopupActivity.launchPopupNoTitle(
			this,
			R.string.popup_user_deactivated,
			R.string.button_ok,
			0,
			REQUEST_CODE_ACCOUNT_BLOCKED
		);
	}

	@Override
	public void loginNotFound1052() {
		// Reuses the ineligible-user screen with isServerError=true; code 116 on return exits.
		startActivityForResult(new Intent(ACTION_INELLIGIBLE_USER)
			.putExtra("isServerError",
				true), REQUEST_ERROR_LOGIN_NOT_FOUND);
	}

	@Override
	public void goToErrorSocketExceptionError() {
		// Shares code 105 with the data popup, so dismissing it exits the app.
		PopupActivity.launchPopupNoTitle(
			this,
			R.string.error_unknown_text,
			R.string.button_ok,
			0,
			105
		);

	}

	@Override
	public void gotoAuthorizationError() {
		// Same screen as loginNotFound1052 but with code 118; its return also exits.
		startActivityForResult(new Intent(ACTION_INELLIGIBLE_USER)
			.putExtra("isServerError",
				true), REQUEST_CODE_AUTHORIZATION_ERROR);
	}

	@Override
	public void gotoServerError() {
		// Dismissing the popup returns code 119, which exits.
		PopupActivity.launchPopupNoTitle(
			this,
			R.string.popup_server_error,
			R.string.button_ok,
			0,
			REQUEST_CODE_SERVER_ERROR
		);
	}

}
