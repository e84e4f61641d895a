/*
 * Extends the splash-screen flow controller with SIM MCC/MNC capture and custom handling of
 * get-user and login responses. The constructor registers a receiver that stores the MCC/MNC
 * string from an internal broadcast, and the receiver unregisters itself after the first match or
 * on onDestroy. onResponseReceived sends request types 11 and 12 either to the parent (on success
 * and unmatched errors) or to specific IFirstUseUIEx callbacks chosen by error type. Login error
 * 1052 first wipes the stored account, settings, location and device-admin state, then notifies
 * the UI. checkService also starts BackupService.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.BackupService;
import com.dalvato.service.impl.AdminManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.location.BLocateManager;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.controller.SplashScreenFlowController;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.TimeOutAsyncTask;

/**
 * {@link SplashScreenFlowControllerEx} : controls the flow of the SplashScreen
 * activity.
 */

public class SplashScreenFlowControllerEx extends SplashScreenFlowController {
	
	/**
	 * Empty until the broadcast arrives; can become null if the intent carries no "simMccMnc"
	 * extra, because getStringExtra returns null then.
	 */
	protected String 		mMccMncCodeEx = "";
	protected BroadcastReceiver	mMccReceiverEx	= null;
	/**
	 * Tracks whether the receiver is currently registered, so register and unregister each run at
	 * most once per pairing; unregistering a receiver that is not registered throws
	 * IllegalArgumentException on Android.
	 */
	protected boolean			mMccReceiverRegisteredEx = false;	
	private static final String TAG = "SplashScreenFlowControllerEx - ";
	protected TimeOutAsyncTask mMccTimeoutTaskEx;

	// interfaces
	/**
	 * {@link IFirstUseUIEx} : interface that describes call back methods defined.
	 */
	public static interface IFirstUseUIEx extends IFirstUseUI {
		/**
		 * Both response paths in this class pass true.
		 */
		void gotoIneligibleUser(boolean fromVoxNetwork);
		void gotoAuthorizationError();
		void gotoServerError();
		void loginNotFound1052();
		void goToErrorSocketExceptionError();
		void accountIsBlocked();
	}

	/**
	 * The same object handed to the parent as IFirstUseUI, kept under the extended type so the
	 * extra callbacks can be called.
	 */
	protected IFirstUseUIEx mIFirstUseUIEx;

	// constructor
	/**
	 * Constructor. init member needed
	 * 
	 * @param a_Context
	 *            : [IN] the application context
	 * @param a_Activity 
	 * 			  : [IN] the Activity that requested the Controller
	 * @param a_IFirstUseUI
	 *            : [IN] the activity that requested the controller an interface
	 */
	public SplashScreenFlowControllerEx(Context a_Context, Activity a_Activity,
			IFirstUseUIEx a_IFirstUseUI) {
		// call parent class Constructor
		super(a_Context, a_Activity, a_IFirstUseUI);		
		
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE","SplashScreenFlowControllerEx - LoginFlowManager");
		
		// set the ui interfaces
		mIFirstUseUIEx = a_IFirstUseUI;
		
		// Stays registered until the first matching broadcast or onDestroy, whichever comes first.
		registerMccReceiverEx();
	}

	@Override
	public void checkService() {
		super.checkService();
		// Runs after the parent's checks; calling startService on a running service delivers
		// another start command rather than creating a second instance.
		mActivity.startService(new Intent(mActivity, BackupService.class));
	}
	
    protected void checkMsisdnRegistered() {
        super.checkMsisdnRegistered();
    }
    
    public String getMccMncCodeEx() {
        return mMccMncCodeEx;
    }    
	
    public void onDestroy() {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"onDestroy"); 
        // Does nothing if the receiver already unregistered itself, since the flag was cleared
        // then.
        unregisterMccReceiverEx();
        super.onDestroy();
    }

    public void setMccMncCodeEx(String aMccMncCodeEx) {
        mMccMncCodeEx = aMccMncCodeEx;
    }
	
    /**
     * Shows user-friendly error messages when transaction with the server
     * is finished and an error occurs.
     * 
     * @param requestType the type of request being executed
     * @param errorSubType identifies which exact error
     */
    public void showError(int requestType, int errorSubType) {
        if(AppConfig.DEBUG) Log.d( "CLONEPHONE", TAG+"showError : "+errorSubType);
        super.showError(requestType, errorSubType);
    }	

    /**
     * Call to retrieve the result of an asynchronous operation.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppConfig.DEBUG)Log.d("CLONEPHONE",TAG+"onActivityResult req : "
                + requestCode + ", res : " + resultCode);	
        super.onActivityResult(requestCode, resultCode, data);	
    }

	
    /**
     * Broadcast receiver to get the MccMncCode.
     */
     protected class MccReceiverEx extends BroadcastReceiver {
     @Override
     public void onReceive(Context context, Intent intent) {
         if (AppConfig.DEBUG) Log.d("CLONEPHONE",TAG+
                 "MccReceiverEx - onReceive");
         // Compared case-insensitively with the same action string the IntentFilter uses.
         if ("uk.co.ee.clonephone.service.impl.PhoneStateManager.mccmncresult".equalsIgnoreCase(intent.getAction())) {
             mMccMncCodeEx = intent.getStringExtra("simMccMnc");
           
             if (AppConfig.DEBUG) Log.d("CLONEPHONE",TAG+
                     "MccReceiver - onReceive mMccMncCodeEx" + mMccMncCodeEx);
            
             // Only the first matching result is kept; later broadcasts are not received until
             // registerMccReceiverEx runs again.
             unregisterMccReceiverEx();
        }
    }
}

    protected void registerMccReceiverEx() {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE",TAG+"registerMccReceiverEx");
    	if (!mMccReceiverRegisteredEx) {
    		mMccReceiverRegisteredEx = true;
    		mMccReceiverEx = new MccReceiverEx();
    		IntentFilter iFilter = new IntentFilter("uk.co.ee.clonephone.service.impl.PhoneStateManager.mccmncresult");
    		// Only senders holding AppConfig.PERMISSION_INTERNAL_BROADCAST reach this receiver;
    		// the null handler means onReceive runs on the main thread.
    		mContext.registerReceiver(mMccReceiverEx, iFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
    	}
    }
    
    protected void unregisterMccReceiverEx() {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE",TAG+"unregisterMccReceiverEx");
    	if (mMccReceiverRegisteredEx) {
    		mMccReceiverRegisteredEx = false;
    		mContext.unregisterReceiver(mMccReceiverEx);
    		// Cleared so a later registration creates a fresh receiver instance.
    		mMccReceiverEx = null;
    	}
    }
    
    @Override
	/**
	 * callback of request (event on the request)
	 */
	public void onResponseReceived(IResponse a_Response) {
		int requestType;
		int result;

		// A null response is dropped without any callback.
		if (a_Response != null) // integrity check
		{
			requestType = a_Response.getRequestType();
			// 11 : same request already ongoing
			if (a_Response.getStatus() == 11) {
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", "SplashScreenFlowControllerEx - onResponseReceived - ERROR_SAME_REQUEST_ONGOING");
				return;
			}

			// Only request types 11 and 12 are handled here; type 4 and every other type go
			// straight to the parent.
			switch (requestType) {

			case 11: // get user
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", "SplashScreenFlowControllerEx - onResponseReceived - REQUEST_TYPE_GET_USER");
				}
				result = a_Response.getStatus();
				// Status 0 takes the parent path, status 32 becomes a three-argument showError
				// call with code 100000, and any other status is matched by error type. Example:
				// status 5 with error type 10301 calls gotoIneligibleUser(true); status 5 with
				// error type 7 goes to the parent.
				switch (result) {
				case 0:
					// do parent stuff
					super.onResponseReceived(a_Response);
					break;
				case 32:
				{
					showError(100000,
							result,a_Response.getErrorType());
				}	
				break;
				default:
					if (a_Response.getErrorType()==10303)
					{
						mIFirstUseUIEx.accountIsBlocked();
						break;
					} else if (a_Response.getErrorType()==10301) {
						mIFirstUseUIEx.gotoIneligibleUser(true);
						break;
					} else if (a_Response.getErrorType()==101009) {
						mIFirstUseUIEx.gotoAuthorizationError();
						break;
					} else if (a_Response.getErrorType()==101007) {
						mIFirstUseUIEx.gotoServerError();
						break;
					} else if (a_Response.getErrorType()==-1 && result==-1) {
						mIFirstUseUIEx.goToErrorSocketExceptionError();
						break;
					} else {
						super.onResponseReceived(a_Response);
						break;
					}
				}
				break; // break get user
			case 4:
				super.onResponseReceived(a_Response);
				break;

			case 12: // login
				result = a_Response.getStatus();
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", "SplashScreenFlowControllerEx - onResponseReceived - REQUEST_TYPE_LOGIN -- result : "
							+ result);
	
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", "SplashScreenFlowControllerEx - onResponseReceived - REQUEST_TYPE_LOGIN -- errorType : "
							+ a_Response.getErrorType());
				
				// Unlike get user, login has no status 32 branch and additionally handles error
				// type 1052.
				if (result==0)
				{
					// do parent stuff
					super.onResponseReceived(a_Response);
				}
				else {
					if ( a_Response.getErrorType()==10303 )
					{
						mIFirstUseUIEx.accountIsBlocked();
					} else if (a_Response.getErrorType()==10301) {
						mIFirstUseUIEx.gotoIneligibleUser(true);
					} else if (a_Response.getErrorType()==101009) {
						mIFirstUseUIEx.gotoAuthorizationError();
					} else if (a_Response.getErrorType()==101007) {
						mIFirstUseUIEx.gotoServerError();
					} else if (a_Response.getErrorType()==1052) {
						// Local registration is cleared before the UI is told, so whatever screen
						// loginNotFound1052 opens starts from first-use state.
						cleanUserRegistration1052();
						mIFirstUseUIEx.loginNotFound1052();
					} else if (a_Response.getErrorType()==-1 && result==-1) {
						mIFirstUseUIEx.goToErrorSocketExceptionError();
					} else {
						super.onResponseReceived(a_Response);
					}
				}
				break;
	
			default:
				super.onResponseReceived(a_Response);
				break;
			}
			
		}
	}
    
    /**
     * called when errorType=1052
     * 
     */
    public void cleanUserRegistration1052() {
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE",TAG+"cleanUserRegistration1052");
    	}
    	// Clears the account held by the parent, then the default sync account, the SIM-swap
    	// record and the first-use flag, putting the app back in first-use state.
    	mVoxAccount.clear(true);
    	TVoxSyncAccount.clearDefault(mContext, 0);
    	PhoneStateManager.resetSimSwap(mContext);
    	SyncCoreServices.setFirstUse(mContext, true);
    	// Available space is reset to AppConfig.AVAILABLE_SPACE_T1 and the earlier user class to
    	// 101 under the "Settings" preferences.
    	PreferencesManager.setLong(mContext, "Settings", "AvailableSpaceAll", AppConfig.AVAILABLE_SPACE_T1);
    	PreferencesManager.setInt(mContext, "Settings", "UserClassEarlier", 101);

    	// Setup, restore and sync progress values are zeroed; dbsselection is set to -1 instead of
    	// 0.
    	PreferencesManager.setInt(mContext, "Settings","setupcomplete",0);
    	PreferencesManager.setInt(mContext, "Settings","restorecompleted",0);
    	PreferencesManager.setInt(mContext, "Settings","lastsynctype",0);
    	PreferencesManager.setInt(mContext, "Settings","deletedDbinLastSync",0);
    	PreferencesManager.setInt(mContext, "Settings","syncinterruptedby",0);
    	PreferencesManager.setInt(mContext, "Settings","dbsselection",-1);
    	
        // blocate
    	// deactivate Blocate
    	BLocateManager.unactivate(mContext);
    	// remove the administrator
    	AdminManager.setLockAndWipe(mContext, false, false, "");
    	// Device admin is switched off after lock-and-wipe has been disabled with an empty value.
    	AdminManager.setAdmin(mContext, false);
    }
    

	
}
