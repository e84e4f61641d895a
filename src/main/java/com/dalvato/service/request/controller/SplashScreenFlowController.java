/*
 * Drives the splash-screen startup sequence as a chain of steps, where each step ends in a
 * "...IsChecked" or "...Done" method that starts the next one. Device broadcasts, AsyncTasks,
 * server responses and popup results all feed back into this chain. In order, the steps are: wait
 * for the device service to report all managers started, check device compliance while a stored
 * flag is unset, check the app version, then check the SIM swap state (if an MCC is already
 * stored) or read and validate the SIM MCC/MNC, then handle the MSISDN or network state, and
 * finally log in or route to first use. The shared account object mVoxAccount is reloaded on
 * worker threads and read by the later steps on the main thread, and results reach the screen
 * through IFirstUseUI. onDestroy unregisters the receivers and cancels the pending timers and
 * tracked tasks.
 */
package com.dalvato.service.request.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.phonebackup.tools.ErrorDisplayTool;
import com.dalvato.service.DeviceService;
import com.dalvato.service.devices.DeviceComplianceParserConfig;
import com.dalvato.service.impl.AdminManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.location.BLocateManager;
import com.dalvato.service.request.BPhoneBackupRequestHelper;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.TimeOutAsyncTask;

import uk.co.ee.clonephone.R;

/**
 * Uses mContext, mActivity, mIFirstUseUI, mVoxAccount, mMsisdn, the request helper, the account
 * flags and checkMsisdn without declaring them, so they come from DiscoverController; response
 * types other than login and version are passed up to its handler.
 */
public class SplashScreenFlowController extends DiscoverController {

    
    ////////////////////////////////
    // CONSTANTS
    ////////////////////////////////
    
    protected static final String TAG = "SplashScreenFlowController - ";
    
    /**
     * Request codes given to PopupActivity and matched in onActivityResult;
     * REQUEST_CODE_SERVICE_UNAVAILABLE and REQUEST_CODE_MAIN_ACTIVITY have no case there and fall
     * to the default branch, which calls cancelExit.
     */
    public static final int REQUEST_CODE_FIRSTUSE = 101;
    public static final int REQUEST_CODE_POPUP_NEW_CRITICAL = 102;
    public static final int REQUEST_CODE_POPUP_NEW_MAJOR = 103;
    public static final int REQUEST_CODE_SERVICE_UNAVAILABLE = 104;
    public static final int REQUEST_CODE_3G_UNAVAILABLE = 105;
    public static final int REQUEST_CODE_AUTO_LOGIN_FAILED = 106;
    public static final int REQUEST_CODE_MIGRATION = 107;
    public static final int REQUEST_CODE_EMAIL_MISSING = 108;
    public static final int REQUEST_CODE_NETWORK_ERROR = 109;
    public static final int REQUEST_CODE_DEVICE_NOT_COMPLIANT = 110;
    public static final int REQUEST_CODE_MAIN_ACTIVITY = 1620;
    
    public static final int FACTORY_SEQUENCER_ACTIVITY = 1;
    public static final int FACTORY_SEQUENCER_AUTO_LOGIN_ACTIVITY = 2;
    
    /**
     * Waiting times handed to TimeOutAsyncTask for the SIM swap and MCC broadcasts; when one
     * expires the step goes on with a fallback value instead of waiting further.
     */
    protected static final int SIM_SWAP_TIMEOUT = 5000;
    protected static final int GET_MCC_TIMEOUT = 5000; 
    protected static final int DELAY_OF_30_DAYS = 30;
    
    ////////////////////////////////

    ////////////////////////////////
    // VARIABLES
    ////////////////////////////////
    
    protected TimeOutAsyncTask mMccTimeoutTask;
    /**
     * Each timer field is null while idle; launch creates and starts one or resets the existing
     * one, and cancel cancels it and sets it back to null.
     */
    protected TimeOutAsyncTask mSimSwapTimeoutTask;
    
    /**
     * Outcome of the SIM swap check, set from the "simswap" broadcast extra or forced true on
     * timeout outside airplane mode; simSwapIsChecked branches on it.
     */
    protected boolean mSimSwapped;
    protected BroadcastReceiver mSimSwapReceiver;
    /**
     * The registration flags make register and unregister calls no-ops when repeated, which
     * matters because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    protected boolean mSimSwapReceiverRegistered;
    
    /**
     * SIM code delivered by MccReceiver; it starts empty and becomes null on timeout, and
     * isMccValid rejects both empty and null.
     */
    protected String mMccMncCode;
    protected BroadcastReceiver mMccReceiver;
    protected boolean mMccReceiverRegistered;

    /**
     * Version outcome read by versionIsChecked: -1 critical update, -2 optional update, 0
     * continue; checkVersion resets it to 0.
     */
    protected int mVersionResult;
    
    protected IResponse mLoginResponse;
    /**
     * Status copied from the last login response; only 0 lets loginIsChecked go on toward the main
     * screen.
     */
    private int mLoginResult;
    protected String mLoginToken;
    
    protected BroadcastReceiver mSettingsReceiver;
    protected boolean mSettingsReceiverRegistered;
    
    protected BroadcastReceiver mServiceReceiver;
    protected boolean mServiceReceiverRegistered;
    
    protected boolean mEmailMissing;
    
    /**
     * Task handles kept so that a newer run or onDestroy can cancel the previous one; a cancelled
     * AsyncTask gets onCancelled instead of onPostExecute, so it can no longer advance the flow.
     */
    private LoginIsCheckedAsyncTask mLoginIsCheckedAsyncTask = null;
    private ManageDefaultSettingsAsyncTask mManageDefaultSettingsAsyncTask = null;
    private AsyncTask _checkMccRegisteredAsyncTask = null;
    
    ////////////////////////////////
    
    ////////////////////////////////
    // PUBLIC METHOD
    ////////////////////////////////
    
    public SplashScreenFlowController(final Context a_Context, final Activity a_Activity, final IFirstUseUI a_IFirstUseUI) {
        // All receiver and result fields start cleared, so the first register call really
        // registers and the first version pass takes the continue branch.
        mSimSwapped = false;
        mSimSwapReceiver = null;
        mSimSwapReceiverRegistered = false;
        
        mMccMncCode = "";
        mMccReceiver = null;
        mMccReceiverRegistered = false;

        mVersionResult = 0;
        
        mLoginResponse = null;
        mLoginToken = null;
        
        mSettingsReceiver = null;
        mSettingsReceiverRegistered = false;
        
        mServiceReceiver = null;
        mServiceReceiverRegistered = false;
        
        mEmailMissing = false;
        
        mContext = a_Context;
        mActivity = a_Activity;
        mIFirstUseUI = a_IFirstUseUI;
        
        // The helper is built with this controller as its second argument; version, login and
        // login-notification requests all go through it, and onDestroy closes it.
        mBPhoneBackupRequestHelper = new BPhoneBackupRequestHelper(a_Context, this);
        
        // Flags persisted under "UISettings"; mAccountExist later selects which network-error
        // popup text checkNetworkErrorFlag shows.
        mAccountExist = PreferencesManager.getBoolean(mContext, "UISettings", "accountExist", false);
        mTcAccepted = PreferencesManager.getBoolean(mContext, "UISettings", "tcAccepted", false);
        mPasscodeSent = PreferencesManager.getBoolean(mContext, "UISettings", "passcodeSent", false);
    }
    
    public void onPause() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onPause");
        }
    }
    
    /**
     * Tears down the sources of callbacks that would otherwise keep advancing the flow: receivers,
     * both timers, the tracked AsyncTasks and the request helper.
     */
    public void onDestroy() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onDestroy");
        }
        
        // Each unregister and cancel call tests its own flag or null field first, so steps that
        // never started are skipped without error.
        unregisterMccReceiver();
        
        unregisterServiceReceiver();
        
        unregisterSimSwapReceiver();
        cancelSimSwapTimeout();

        cancelMccTimeout();

        // cancel loginIsChecked Thread to avoid a null exception on 'VoxAccount'
        if (mLoginIsCheckedAsyncTask != null) {
            mLoginIsCheckedAsyncTask.cancel(true);
        }
        if (mManageDefaultSettingsAsyncTask != null) {
            mManageDefaultSettingsAsyncTask.cancel(true);
        }
        if (_checkMccRegisteredAsyncTask != null){
        	// cancel(false) lets a running account load finish without interrupting its thread,
        	// but still stops onPostExecute from choosing between the SIM swap and MCC steps.
        	_checkMccRegisteredAsyncTask.cancel(false);
        }
        
        if (mBPhoneBackupRequestHelper != null) {
            mBPhoneBackupRequestHelper.close();
        }
    }
    
    /**
     * Maps popup and child-activity results back onto the chain; -1 is Activity.RESULT_OK and 1 is
     * Activity.RESULT_FIRST_USER.
     */
    public void onActivityResult(final int a_RequestCode, final int a_ResultCode, final Intent a_Data) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onActivityResult req : " + a_RequestCode + ", res : " + a_ResultCode);
        }
        switch(a_RequestCode) {
        
        // After first use or the failed-login screen, a result of 1 applies the default backup
        // schedule and opens the main screen; any other result calls cancelExit.
        case REQUEST_CODE_FIRSTUSE:
        case REQUEST_CODE_AUTO_LOGIN_FAILED:
            if (a_ResultCode == 1) {
                manageDefaultSettings();
            } else {
                if (mIFirstUseUI != null) {
					mIFirstUseUI.cancelExit();
				}
            }
            break;
        
        // For both update popups RESULT_OK starts the download; declining the optional update
        // continues to the MCC step through versionActionIsDone, while declining the critical one
        // calls cancelExit instead of continuing.
        case REQUEST_CODE_POPUP_NEW_CRITICAL:
        case REQUEST_CODE_POPUP_NEW_MAJOR:
            if (a_ResultCode == -1) {
                SyncCoreServices.startDownloadNewVersion(mContext);
            } else if (a_RequestCode == REQUEST_CODE_POPUP_NEW_MAJOR) {
                versionActionIsDone();
            } else {
                if (mIFirstUseUI != null) {
					mIFirstUseUI.cancelExit();
				}
            }
            break;
        
        // RESULT_OK opens settings and then exits; any other result does nothing, so the flow
        // stays where it stopped.
        case REQUEST_CODE_3G_UNAVAILABLE:
            if (a_ResultCode == -1) {
                if (mIFirstUseUI != null) {
					mIFirstUseUI.goToSettings();
				}
                if (mIFirstUseUI != null) {
					mIFirstUseUI.goToExit();
				}
            }
            break;
        
        // Both codes go straight to the main screen, whatever the result code.
        case REQUEST_CODE_MIGRATION:
        case REQUEST_CODE_EMAIL_MISSING:
            if (mIFirstUseUI != null) {
				mIFirstUseUI.goToMain();
			}
            break;
        
        // The network-error popup only informs, so whatever the result, the flow resumes at
        // networkErrorFlagIsChecked.
        case REQUEST_CODE_NETWORK_ERROR:
            networkErrorFlagIsChecked();
            break;
                           
        // The flow continues to the version check after the non-compliance popup, whatever the
        // result.
        case REQUEST_CODE_DEVICE_NOT_COMPLIANT:
            deviceCompliancyChecked();
            break;

       // For these codes RESULT_OK drops the stored password and the default sync account and
       // restarts first use; any other result calls cancelExit.
       case 1050: 
       case 1055:
       case 1060:
       case 1065:
       case 1080:
            if (a_ResultCode == -1) {
                mVoxAccount.resetPassword();
                TVoxSyncAccount.clearDefault(mContext, 0);
				if (mIFirstUseUI != null) {
					mIFirstUseUI.goToFirstUse();
				}
            } else {
				if (mIFirstUseUI != null) {
					mIFirstUseUI.cancelExit();
				}
            }
            break;
            
        // Only RESULT_OK acts here: the whole account is cleared, not just the password, and the
        // flow restarts at the MSISDN check; other results do nothing, unlike the default branch.
        case 1051:
            if (a_ResultCode == -1) {
                mVoxAccount.clear(true);
                TVoxSyncAccount.clearDefault(mContext, 0);
                checkMsisdnRegistered();
            }
            break;

        // The password is reset before the result is tested, so it is dropped even when the user
        // cancels; RESULT_OK then opens the failed-login screen.
        case 1052:
        case 1070:
        case 101008:
            mVoxAccount.resetPassword(); 
            if (a_ResultCode == -1) {
				if (mIFirstUseUI != null) {
					mIFirstUseUI.goToFailedLogin();
				}
            } else {
				if (mIFirstUseUI != null) {
					mIFirstUseUI.cancelExit();
				}
            }
            break;

        default:
			if (mIFirstUseUI != null) {
				mIFirstUseUI.cancelExit();
			}
            break;
        }
    }
    
    ////////////////////////////////
    // PROTECTED METHOD
    ////////////////////////////////
    
    protected void manageDefaultSettings() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "manageDefaultSettings");
        }
        // Cancelling the earlier run first leaves only the newest task able to open the main
        // screen in onPostExecute.
        if (mManageDefaultSettingsAsyncTask != null) {
            mManageDefaultSettingsAsyncTask.cancel(true);
        }
        mManageDefaultSettingsAsyncTask = new ManageDefaultSettingsAsyncTask();
        mManageDefaultSettingsAsyncTask.execute(mContext);
    }
    
    /**
     * Registers the receiver before asking PhoneStateManager for the SIM state, because a
     * broadcast sent before registration would be lost, then starts the timeout that forces a
     * result if no broadcast comes.
     */
    protected void checkSimSwap() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "checkSimSwap");
        }
        registerSimSwapReceiver();
        PhoneStateManager.getSimSwap(mContext);
        launchSimSwapTimeout();
    }
    
    /**
     * Reached from the receiver or from the timeout; both paths first unregister the receiver and
     * cancel the timer. A swapped SIM wipes the registration on a worker thread and then re-reads
     * the MCC, otherwise the flow moves on to the MSISDN check.
     */
    protected void simSwapIsChecked() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "simSwapIsChecked");
        }
        unregisterSimSwapReceiver();
        cancelSimSwapTimeout();
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "simSwapIsChecked  SimSwapped -  " + mSimSwapped);
        }
        if (mSimSwapped) {
        	ClearVoxAccountAsyncTask clearVoxAccountTask = new ClearVoxAccountAsyncTask();
        	clearVoxAccountTask.execute();
        } else {
            checkMsisdnRegistered();
        }
    }
    
    /**
     * Loads the account on a worker thread, then chooses on the main thread: an MCC stored by
     * mccIsChecked leads to the SIM swap check, and no MCC leads to reading and validating the SIM
     * code.
     */
    protected void checkMccRegistered() {
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE", TAG + "checkMccRegistered");
    	}
    	// Any earlier load is cancelled so that only one onPostExecute continues the flow.
    	if (_checkMccRegisteredAsyncTask != null){
    		_checkMccRegisteredAsyncTask.cancel(false);
    	}
    	_checkMccRegisteredAsyncTask = new AsyncTask(){

			@Override
			protected Object doInBackground(Object... params) {
				// Replaces the shared account object that every later step reads.
				mVoxAccount = VoxAccount.getVoxAccount(mContext);

				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				if (mVoxAccount.containsMcc()) {
					checkSimSwap();
				} else {
					checkMCC();
				}
			}
			
		};
		_checkMccRegisteredAsyncTask.execute();
    	
    }
    
    /**
     * Same order as checkSimSwap: receiver first, then the request, then a timeout that forces
     * mccIsChecked with a null code.
     */
    protected void checkMCC() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "checkMCC");
        }
        registerMccReceiver();
        PhoneStateManager.getSimMccMnc(mContext);
        launchMCCTimeout();
    }
    
    /**
     * A valid code turns on the reminder setting, is stored on the account so later starts take
     * the SIM swap branch, and leads to the MSISDN check; an invalid, empty or timed-out code
     * sends the user to the tour.
     */
    protected void mccIsChecked() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "mccIsChecked");
        }
        unregisterMccReceiver();
        cancelMccTimeout();
        if (isMccValid()) {
            PreferencesManager.setBoolean(mContext, "Settings", "reminder", true);
            mVoxAccount.saveMcc(mMccMncCode);
            checkMsisdnRegistered();
        } else {
        	if (mIFirstUseUI != null) {
				mIFirstUseUI.goToATour();
			}
        }
    }
    
    /**
     * False for a null or empty code; otherwise true unless validation is on and the code is
     * missing from a non-empty valid_mcc_mnc_codes list. For example, with validation on and a
     * one-entry list, only that exact string passes; with an empty list, any non-empty code
     * passes.
     */
    protected boolean isMccValid() {
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE", TAG + "isMccValid : " + mMccMncCode);
    	}
    	if (!TextUtils.isEmpty(mMccMncCode)) {
    		// In debug builds one fixed code is accepted before any other check.
    		if (AppConfig.DEBUG && "310260".equals(mMccMncCode)) {
    			return true;
    		}
    		if (!AppConfig.ENABLE_MCC_VALIDATION) {
    			return true;
    		}
    		String valicMccMncCodes[] = mContext.getResources().getStringArray(uk.co.ee.clonephone.R.array.valid_mcc_mnc_codes);
    		if (valicMccMncCodes == null) {
    			return true;
    		}
    		if (valicMccMncCodes.length == 0) {
    			return true;
    		}
    		// Comparison uses equals, so a list entry must match the broadcast string exactly,
    		// including case.
    		for (int i = 0; i < valicMccMncCodes.length; i++) {
    			if (valicMccMncCodes[i].equals(mMccMncCode)) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Logs in when credentials are stored, otherwise starts the MSISDN check with the stored
     * number.
     */
    protected void checkRegistered() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "checkRegistered");
        }
        if (isUserRegistered()) {
            checkLogin();
        } else {
            checkMsisdn(mVoxAccount.getMsisdn(), false);
        }
    }
    
    /**
     * Sends the version request and then at once runs versionIsChecked with 0, so the flow moves
     * on to the MCC step without waiting; when the type 15 reply arrives, onResponseReceived runs
     * versionIsChecked again with the server's value.
     */
    public void checkVersion() {
        mBPhoneBackupRequestHelper.checkVersion(mContext);
        mVersionResult = 0;
        versionIsChecked();
    }
    
    /**
     * Any value other than -1, -2 or 0 matches no case, so this call shows no popup and starts no
     * next step.
     */
    protected void versionIsChecked() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "versionIsChecked");
        }
        switch (mVersionResult) {
        case -1:
            PopupActivity.launchPopupNoTitle(mActivity, R.string.update_critical_text, R.string.button_yes, R.string.button_no, REQUEST_CODE_POPUP_NEW_CRITICAL);
            break;
        case -2:
            PopupActivity.launchPopupNoTitle(mActivity, R.string.update_available_text, R.string.button_yes, R.string.button_no, REQUEST_CODE_POPUP_NEW_MAJOR);
            break;
        case 0:
            versionActionIsDone();
            break;
        }
    }
    
    protected void versionActionIsDone() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "versionActionIsDone");
        }
        checkMccRegistered();
    }
    
    /**
     * Sends the stored username and password; the reply comes back as a type 12 response in
     * onResponseReceived.
     */
    protected void checkLogin() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "checkLogin");
        }
        mBPhoneBackupRequestHelper.login(mVoxAccount.getUsername(), mVoxAccount.getPassword());
    }
    /**
     * Error subtype passed to showError; this initial value is used until a login response
     * supplies its own.
     */
    private int mLoginError = 101004;
    
    /**
     * A non-zero status shows the error with request type 100000; a zero status reloads the
     * account on a worker thread and opens the main screen when a username is present.
     */
    protected void loginIsChecked() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "loginIsChecked");
        }
       
        if (mLoginResult != 0) {
            showError(100000, mLoginResult, mLoginError);
        } else {
            if (mLoginIsCheckedAsyncTask != null) {
                // only one thread should be instantiated
                // to avoid null exeption on VoxAccount object 
                mLoginIsCheckedAsyncTask.cancel(true);
            }
            mLoginIsCheckedAsyncTask = new LoginIsCheckedAsyncTask();
            mLoginIsCheckedAsyncTask.execute(mContext);
        }
    }
    
    protected void checkMsisdnRegistered() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "checkMsisdnRegistered");
        }
        
        // Stored credentials skip the MSISDN step entirely and go straight to login.
        if (mVoxAccount.containsCredentials()) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "checkMsisdnRegistered: login available, checkRegistered.");
            }
            checkLogin();
        } else {
            // Wi-Fi bypasses the MSISDN check only when FIRSTUSE_ENABLE_WIFI is on and SIM debug
            // mode is off; the flow then goes directly to the auto-login decision.
            if (!AppConfig.DEBUG_SIM_MCC && AppConfig.FIRSTUSE_ENABLE_WIFI && PhoneStateManager.isWifiNetWork(mContext)) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "checkMsisdnRegistered: Wifi available, don't check MSISDN.");
                }
                networkErrorFlagIsChecked();
            } else {
                // For example, with Wi-Fi on and FIRSTUSE_ENABLE_WIFI off, is3GNetwork returns
                // false because it excludes Wi-Fi, so the popup appears with its Wi-Fi text; SIM
                // debug mode skips this test and checks the MSISDN.
                if (!is3GNetwork() && !AppConfig.DEBUG_SIM_MCC) {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE", TAG + "checkMsisdnRegistered: no network, display error.");
                    }
                    showNo3gConnectionPopUp();
                } else {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE", TAG + "checkMsisdnRegistered: 3G available, check MSISDN.");
                    }
                    checkMsisdn(mVoxAccount.getMsisdn(), false);
                }
            }
        }
    }
    
    /**
     * The message depends on whether Wi-Fi is active; both popups pass second button id 0 and
     * share REQUEST_CODE_3G_UNAVAILABLE, so onActivityResult handles them alike.
     */
    protected void showNo3gConnectionPopUp() {
        if (PhoneStateManager.isWifiNetWork(mContext)) {
            PopupActivity.launchPopupNoTitle(mActivity, R.string.popup_first_use_wifi_activated, R.string.button_go_to_settings, 0, REQUEST_CODE_3G_UNAVAILABLE);
        } else {
            PopupActivity.launchPopupNoTitle(mActivity, R.string.popup_3g_unavailable, R.string.button_go_to_settings, 0, REQUEST_CODE_3G_UNAVAILABLE);
        }
    }
    
    protected boolean checkIfInMigration() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "checkIfInMigration");
        }
        return false;
    }
    
    /**
     * After the MSISDN step the flow goes to the network-error flag check.
     */
    @Override
    protected void msisdnIsChecked() { 
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "msisdnIsChecked");
        }
        checkNetworkErrorFlag();
    }
    
    /**
     * Earliest step of the chain: it only registers the receiver, and the chain moves on when the
     * all-managers-started broadcast arrives.
     */
    public void checkService() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "checkService");
        }
        registerServiceReceiver();
    }
    
    /**
     * The receiver is removed first so that repeated broadcasts do not rerun the compliance and
     * version steps.
     */
    protected void serviceIsReady() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "serviceIsReady");
        }
        unregisterServiceReceiver();
        checkDeviceCompliancy();
    }
    
    /**
     * The stored flag is cleared before the popup, so it is shown once; the popup result resumes
     * at networkErrorFlagIsChecked, while an unset flag goes there directly.
     */
    protected void checkNetworkErrorFlag() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "checkNetworkErrorFlag");
        }
        if (PreferencesManager.getBoolean(mContext, "Settings", "networkerrorflag", false)) {
            PreferencesManager.setBoolean(mContext, "Settings", "networkerrorflag", false);
            if (mAccountExist) {
                PopupActivity.launchPopupNoTitle(mActivity, R.string.popup_network_error_reg_ok, R.string.button_ok, 0, REQUEST_CODE_NETWORK_ERROR);
            } else {
                PopupActivity.launchPopupNoTitle(mActivity, R.string.popup_network_error_reg_ko, R.string.button_ok, 0, REQUEST_CODE_NETWORK_ERROR);
            }
        } else {
            networkErrorFlagIsChecked();
        }
    }
    
    /**
     * Runs the compliance check only while the stored flag is unset, and sets the flag before
     * parsing, so even a failed parse is not retried. A parse exception is logged and the device
     * counts as compliant.
     */
    protected void checkDeviceCompliancy() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "checkDeviceCompliancy");
        }
        
        boolean bCompliant = true;
        boolean bAlreadyChecked = PreferencesManager.getBoolean(mContext, "Settings", "devicecompliancechecked", false);
        if (!bAlreadyChecked) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "serviceIsReady: checking device compliancy.");
            }
            PreferencesManager.setBoolean(mContext, "Settings", "devicecompliancechecked", true);
            try {
                DeviceComplianceParserConfig compliance;
                compliance = new DeviceComplianceParserConfig(mContext);
                compliance.loadAndParse();
                if (!compliance.isCompliant(mContext)) {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE", TAG + "checkDeviceCompliancy: device NOT compliant");
                    }
                    PopupActivity.launchPopup(mActivity, 
                                               0, 
                                              mContext.getString(R.string.error_device_not_compliant), 
                                              R.string.button_ok, 
                                              0,
                                              REQUEST_CODE_DEVICE_NOT_COMPLIANT);
                    // Stops the direct continuation below; the popup result in onActivityResult
                    // continues the flow instead.
                    bCompliant = false;
                }
            } catch (Exception e) {
                Log.e("CLONEPHONE", TAG + "checkDeviceCompliancy: exception", e);
            }
        }
        
        if (bCompliant) {
            deviceCompliancyChecked();
        }
    }
    
    protected void deviceCompliancyChecked() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "deviceCompliancyChecked");
        }
        checkVersion();
    }
    
    /**
     * Fills the account MSISDN from mMsisdn only when none is stored, saves account type 0 on
     * every pass, and logs in automatically only when both username and password are non-empty;
     * otherwise first use starts.
     */
    protected void networkErrorFlagIsChecked() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "networkErrorFlagIsChecked (save account type)");
        }      
        boolean launchAutoLogin = false;

        if (!mVoxAccount.containsMsisdn()) {
            mVoxAccount.setMsisdn(mMsisdn);
        }

        mVoxAccount.saveAccountType(0);
      
        if (!TextUtils.isEmpty(mVoxAccount.getUsername()) &&
            !TextUtils.isEmpty(mVoxAccount.getPassword())) {              
            launchAutoLogin = true;
        }
        if (launchAutoLogin) {
            checkLogin();
        } else {
        	if (mIFirstUseUI != null) {
				mIFirstUseUI.goToFirstUse();
			}
        }
    }
    
    protected boolean isUserRegistered() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "isUserRegistered");
        }
        return mVoxAccount.containsCredentials();
    }
    
    /**
     * Runs on the ClearVoxAccountAsyncTask worker thread after a SIM swap. Besides clearing the
     * account and the default sync account, it resets the SIM swap record, marks first use, sets
     * several Settings preferences back to fixed starting values, turns off location, and drops
     * lock-and-wipe and device admin.
     */
    protected void cleanUserRegistration() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "cleanUserRegistration");
        }
        mVoxAccount.clear(true);
        TVoxSyncAccount.clearDefault(mContext, 0);
        PhoneStateManager.resetSimSwap(mContext);
        SyncCoreServices.setFirstUse(mContext, true);
        PreferencesManager.setLong(mContext, "Settings", "AvailableSpaceAll", AppConfig.AVAILABLE_SPACE_T1);
        PreferencesManager.setInt(mContext, "Settings", "UserClassEarlier", 101);
         
        PreferencesManager.setInt(mContext, "Settings", "setupcomplete", 0);
        PreferencesManager.setInt(mContext, "Settings", "restorecompleted", 0);
        PreferencesManager.setInt(mContext, "Settings", "lastsynctype", 0);
        PreferencesManager.setInt(mContext, "Settings", "deletedDbinLastSync", 0);
        PreferencesManager.setInt(mContext, "Settings", "syncinterruptedby", 0);

        BLocateManager.unactivate(mContext);
        
        AdminManager.setLockAndWipe(mContext, false, false, "");
        AdminManager.setAdmin(mContext, false);
    }
    
    /**
     * Any connected network other than Wi-Fi counts here; both a Wi-Fi connection and no
     * connection return false.
     */
    protected boolean is3GNetwork() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "is3GNetwork");
        }
        return PhoneStateManager.isNetworkConnected(mContext) && !PhoneStateManager.isWifiNetWork(mContext);
    }
    
    //-------------------------------------------------------------------------------------------------
    // SIM SWAP
    //-------------------------------------------------------------------------------------------------
    protected void launchSimSwapTimeout() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "launchSimSwapTimeout");
        }
        // Only one timer is kept; a second launch resets the existing one instead of creating
        // another.
        if (mSimSwapTimeoutTask == null) {
            mSimSwapTimeoutTask = new TimeOutAsyncTask(SIM_SWAP_TIMEOUT, new TimeOutAsyncTask.TimeOutCallback() {
                @Override
                public void onTimeout() {
                    onSimSwapTimeout();                    
                }
            });
            mSimSwapTimeoutTask.start();
        } else {
            mSimSwapTimeoutTask.reset();
        }
    }
    
    /**
     * Setting the field to null after cancel makes the next launch create a fresh timer rather
     * than reset a cancelled one.
     */
    public void cancelSimSwapTimeout() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "cancelSimSwapTimeout");
        }
        if (mSimSwapTimeoutTask != null) {
            mSimSwapTimeoutTask.cancel();
            mSimSwapTimeoutTask = null;
        }
    }
    
    /**
     * With no broadcast in time, the SIM is treated as swapped unless airplane mode is on; in
     * airplane mode mSimSwapped keeps its value, which starts false, so the account is kept.
     */
    public void onSimSwapTimeout() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onSimSwapTimeout");
        }        
        //Do not test Simswap if device in airplane mode
        if (!PhoneStateManager.isAirplaneModeOn(mContext)) {
             mSimSwapped = true;
        }
        simSwapIsChecked();
    }
    
    /**
     * Only broadcasts sent with AppConfig.PERMISSION_INTERNAL_BROADCAST are delivered, and the
     * null handler makes onReceive run on the main thread, like the other receivers here.
     */
    protected void registerSimSwapReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "registerSimSwapReceiver");
        }
        if (!mSimSwapReceiverRegistered) {
            mSimSwapReceiver = new SimSwapReceiver();
            IntentFilter iFilter = new IntentFilter("uk.co.ee.clonephone.service.impl.PhoneStateManager.simready"); 
            mContext.registerReceiver(mSimSwapReceiver, iFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
            mSimSwapReceiverRegistered = true;
        }
    }
    
    protected void unregisterSimSwapReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "unregisterSimSwapReceiver");
        }
        if (mSimSwapReceiverRegistered) {
            mContext.unregisterReceiver(mSimSwapReceiver);
            mSimSwapReceiver = null;
            mSimSwapReceiverRegistered = false;
        }
    }
    
    //-------------------------------------------------------------------------------------------------
    // MCC
    //-------------------------------------------------------------------------------------------------
    protected void launchMCCTimeout() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "launchMCCTimeout");
        }
        if (mMccTimeoutTask == null) {
            mMccTimeoutTask = new TimeOutAsyncTask(GET_MCC_TIMEOUT, new TimeOutAsyncTask.TimeOutCallback() {
                @Override
                public void onTimeout() {
                    onMccTimeout();                    
                }
            });
            mMccTimeoutTask.start();
        } else {
            mMccTimeoutTask.reset();
        }
    }
    
    public void cancelMccTimeout() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "cancelMccTimeout");
        }
        if (mMccTimeoutTask != null) {
            mMccTimeoutTask.cancel();
            mMccTimeoutTask = null;
        }
    }
    
    /**
     * A null code fails isMccValid, so a timeout sends the user to the tour.
     */
    public void onMccTimeout() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onMccTimeout");
        }
        mMccMncCode = null;
        mccIsChecked();
    }
    
    protected void registerMccReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "registerMccReceiver");
        }
        if (!mMccReceiverRegistered) {
            mMccReceiverRegistered = true;
            mMccReceiver = new MccReceiver();
            IntentFilter iFilter = new IntentFilter("uk.co.ee.clonephone.service.impl.PhoneStateManager.mccmncresult"); 
            mContext.registerReceiver(mMccReceiver, iFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
        }
    }
    
    protected void unregisterMccReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "unregisterMccReceiver");
        }
        if (mMccReceiverRegistered) {
            mMccReceiverRegistered = false;
            mContext.unregisterReceiver(mMccReceiver);
            mMccReceiver = null;
        }
    }
    
    ////////////////////////////////
    // ASYNCTASK
    ////////////////////////////////
    
    public class LoginIsCheckedAsyncTask extends AsyncTask<Object, Object, Object> {  
        public String mStrUserName;          
        
        /**
         * Reloads the account after a successful login, so onPostExecute tests a freshly loaded
         * instance rather than the earlier one.
         */
        @Override
        protected Object doInBackground(Object... params) {
            mVoxAccount = VoxAccount.getVoxAccount(mContext);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Object result) {
        	// A missing account or username calls cancelExit instead of opening the main screen.
        	if (mVoxAccount != null && mVoxAccount.containsUsername()) {
				if (mIFirstUseUI != null) {
					mIFirstUseUI.goToMain();
				}
            } else {
            	if (mIFirstUseUI != null) {
					mIFirstUseUI.cancelExit();
				}
            }
        }
    }
    
    /**
     * Reads the response that notifyLogin has just stored; without one it returns and
     * loginIsChecked is not reached.
     */
    private void manageLoginResult() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG +  "manageLoginResult");
        }
        
        if (mIntentLoginResponse != null) {
            mLoginResult = mIntentLoginResponse.getStatus();
            mLoginError = mIntentLoginResponse.getErrorType();
            mLoginToken = mIntentLoginResponse.getResponseValue();
        } else {
            return;
        }
        
        loginIsChecked();
    }
    
    
    /**
     * Must run before manageLoginResult, which reads the response stored here. Any status of 0 or
     * more is reported to the helper as success, while loginIsChecked continues only on exactly 0;
     * a status of -2, for example, is reported as failure and shown as an error.
     */
    private void notifyLogin(final IResponse a_LoginResponse) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "notifyLogin");
        }

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "notifyLogin for group and we fereadted account");
        }
        mIntentLoginResponse = a_LoginResponse;
        int result = a_LoginResponse.getStatus();
        mBPhoneBackupRequestHelper.notifyLogin(mContext, mVoxAccount.getMsisdn(), (result >= 0));
    }    

    private IResponse mIntentLoginResponse = null;
    
    /**
     * Listens for three actions: the two service-started actions make the receiver start all
     * services, and the all-managers-started action advances the flow.
     */
    protected void registerServiceReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "registerServiceReceiver");
        }
        if (!mServiceReceiverRegistered) {
            mServiceReceiver = new ServiceReceiver();
            IntentFilter iFilter = new IntentFilter("uk.co.ee.clonephone.service.DeviceService.service.started");
            iFilter.addAction("uk.co.ee.clonephone.service.DeviceService.yes.service.started");
            iFilter.addAction("uk.co.ee.clonephone.service.DeviceService.allmanagers.started");
            mContext.registerReceiver(mServiceReceiver, iFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
            mServiceReceiverRegistered = true;
        }
    }
    
    protected void unregisterServiceReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "unregisterServiceReceiver");
        }
        if (mServiceReceiverRegistered) {
            mContext.unregisterReceiver(mServiceReceiver);
            mServiceReceiver = null;
            mServiceReceiverRegistered = false;
        }
    }
    
    /**
     * Stores the subtype on the screen, then passes status, subtype and request type to
     * ErrorDisplayTool with an empty message.
     */
    protected void showError(int requestType, int result, int errorSubType) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "showError : " + errorSubType);
        }
        if (mIFirstUseUI != null) {
            mIFirstUseUI.setErrorType(errorSubType);
        }
        ErrorDisplayTool.showError(mActivity, result, errorSubType, requestType, "");
    }
    
    /**
     * A null response is only logged and the flow stays where it is. Login replies run notifyLogin
     * and then manageLoginResult, in that order.
     */
    @Override
    public void onResponseReceived(IResponse a_Response) {
        if (a_Response != null) {
            int result = a_Response.getStatus();
            int type = a_Response.getRequestType();
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "onResponseReceived: type of request=" + type + ", result=" + result);
            }
            switch (type) {
            // login request
            case 12:
                Log.d("CLONEPHONE", TAG + "onResponseReceived: TYPE LOGIN");
                notifyLogin(a_Response);
                manageLoginResult();
                break;
            // version request
            case 15:
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "onResponseReceived: TYPE VERSION");
                }
                // The version outcome is read from the error type, not the status; an error type
                // of -2, for example, shows the optional update popup.
                mVersionResult = a_Response.getErrorType();
                versionIsChecked();
                break;
            default:
                super.onResponseReceived(a_Response);
                break;
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "onResponseReceived: - No Data");
            }
        }
    }
    
    /**
     * Forwards the status to the screen as its error type without changing the flow.
     */
    @Override
    public void setError(int status) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + " setError STATUS = " + status);
        }
        if (mIFirstUseUI != null) {
            mIFirstUseUI.setErrorType(status);
        }
    }
    
    
    ////////////////////////////////
    // LISTENER
    ////////////////////////////////
    
    protected class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {        
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "ServiceReceiver - onReceive");
            }         
            // Either service-started action asks DeviceService to start all services; the flow
            // advances only on the all-managers-started action.
            if ("uk.co.ee.clonephone.service.DeviceService.service.started".equals(intent.getAction()) ||
                "uk.co.ee.clonephone.service.DeviceService.yes.service.started".equals(intent.getAction())) {
                DeviceService.startAllServices(context);
            }
            if ("uk.co.ee.clonephone.service.DeviceService.allmanagers.started".equals(intent.getAction())) {
                serviceIsReady();
            }
        }
    }
    
    protected class MccReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {        
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "MccReceiver - onReceive");
            }         
            // The action is compared ignoring case; getStringExtra returns null when "simMccMnc"
            // is absent, and isMccValid rejects that.
            if ("uk.co.ee.clonephone.service.impl.PhoneStateManager.mccmncresult".equalsIgnoreCase(intent.getAction())) {
                mMccMncCode = intent.getStringExtra("simMccMnc");                
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "MccReceiver - onReceive mMccMncCode" + mMccMncCode);
                }   
                mccIsChecked();
            }
        }
    }
    
    protected class SimSwapReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "SimSwapReceiver - onReceive");
            }         
            if ("uk.co.ee.clonephone.service.impl.PhoneStateManager.simready".equalsIgnoreCase(intent.getAction())) {
                // A missing "simswap" extra counts as not swapped.
                mSimSwapped = intent.getBooleanExtra("simswap", false);
                simSwapIsChecked();
            }
        }
    }

    /**
     * Wipes the registration on a worker thread and, once that is done, re-reads the SIM MCC on
     * the main thread, so the new SIM is validated against a cleared account.
     */
    private class ClearVoxAccountAsyncTask extends AsyncTask<Object, Object, Object> {
		
		@Override
		protected Object doInBackground(Object... params) {
			cleanUserRegistration();
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			checkMCC();
		}
		
	}
    
    /**
     * Resets the sync schedule when backupmode is 1, which is also the default when the preference
     * is missing; then it opens the main screen with goToMain(false). Other backup modes keep
     * their schedule.
     */
    public class ManageDefaultSettingsAsyncTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {

            int backupmode = PreferencesManager.getInt(mContext, "Settings", "backupmode", 1);
            if (backupmode == 1) {

                SyncScheduleManager.resetSchedule(mContext, false);
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        	if (mIFirstUseUI != null) {
				mIFirstUseUI.goToMain(false);
			}
        }
    }

    ////////////////////////////////

	public interface IFirstUseUI {
		/**
		 * Callbacks through which the flow hands control to the screen; every call site in this
		 * class checks mIFirstUseUI for null before calling.
		 */
		public void goToATour();
		public void goToSettings();
		public void cancelExit();
		public void goToFirstUse();
		public void goToFailedLogin();
		public void goToMain();
		public void goToMain(boolean forceCreation);
		public void goToExit();
		public void setErrorType(int status);
	}
    
}
