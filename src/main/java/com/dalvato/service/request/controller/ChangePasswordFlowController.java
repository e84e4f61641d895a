/*
 * Runs the change-password screen: changePassword freezes the UI and hands the new password to a
 * BPhoneBackupRequestHelper, which reports back through onResponseReceived. Only replies of
 * request type 17 are handled. They unfreeze the UI and turn the status into a success callback, a
 * server-error callback or an ErrorDisplayTool popup over mActivity. The hosting screen must
 * forward onDestroy so the helper is closed, and a non-null saved Bundle restores isReloading from
 * the ALREADY_LOADED key.
 */
package com.dalvato.service.request.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.tools.ErrorDisplayTool;
import com.dalvato.service.request.BPhoneBackupRequestHelper;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.core.BAbstractRequestHelper;

/**
 *
 * Controller which handles the change password flow
 *
 */
public class ChangePasswordFlowController implements BAbstractRequestHelper.IResponseReceiver {

    protected static final String TAG           = "ChangePasswordFlowController - ";
    public static final String    ALREADY_LOADED = "alreadyLoaded";
   
    /**
     * Set from the saved Bundle in onCreate; it is false on a first launch.
     */
    public boolean isReloading = false;
    private Context mContext;
    private IChangePSWUserUi mILoginFlowUI;
    private Activity mActivity;
    private BPhoneBackupRequestHelper mBPhoneBackupRequestHelper = null;

    public ChangePasswordFlowController(Context a_Context, Bundle savedInstanceState, IChangePSWUserUi a_ILoginFlowUI, Activity a_Activity) {
        mActivity = a_Activity;
        mContext = a_Context;
        mILoginFlowUI = a_ILoginFlowUI;
        // Registers this controller as the helper's receiver, which is how replies reach
        // onResponseReceived.
        mBPhoneBackupRequestHelper = new BPhoneBackupRequestHelper(mContext, this);
        onCreate(a_Context, savedInstanceState);
    }
    
    protected void onCreate(Context a_Context, Bundle a_SavedInstanceState) {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onCreate");
    	// Cleared first so that a null Bundle yields false.
    	isReloading = false;
    	if (a_SavedInstanceState != null) {
    		isReloading = a_SavedInstanceState.getBoolean(ALREADY_LOADED);
    	}
    }
  
    public void onPause() {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onPause");
    }
    
    /**
     * call it from parent activity lifecycle method
     */
    public void onDestroy() {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onDestroy");
        if (mBPhoneBackupRequestHelper != null) {
            // The helper is created once in the constructor and is not recreated, so the
            // controller is finished after this.
            mBPhoneBackupRequestHelper.close();
        }        
    }
    
    /**
     * Change the password
     * @param a_Psw String
     */
    public void changePassword(String a_Psw) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "changePassword");
        if (mILoginFlowUI != null) {
        	// The UI stays frozen until a type-17 reply arrives.
        	mILoginFlowUI.freezeUI(true);
        }
        mBPhoneBackupRequestHelper.changePassword(a_Psw);
    }

    protected void showError(int a_RequestType, int a_ErrorSubType) {
		// The literal true picks the boolean overload below, which sends -1 as the result and null
		// as the message.
		showError(a_RequestType, a_ErrorSubType, true);
	}

	protected void showError(int a_RequestType, int a_Result, int a_ErrorSubType) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "showError : " + a_ErrorSubType);
		ErrorDisplayTool.showError(mActivity, a_Result, a_ErrorSubType, a_RequestType, "");
	}
	
	public void showError(int a_RequestType, int a_ErrorSubType, boolean a_NewOne) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "showError : " + a_ErrorSubType);
		// For example, status 400 with error type 3 arrives as
		// ErrorDisplayTool.showError(mActivity, -1, 3, 400, null).
		ErrorDisplayTool.showError(mActivity, -1, a_ErrorSubType, a_RequestType, null);
	}

	/**
     * Called when a response to a request is received
     */
    public void onResponseReceived(IResponse a_Response) {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResponseReceived");
    	if (a_Response != null) {
    		/*
    		 * according to the request type, we take actions
    		 */
    		a_Response.getStatus();
    		switch (a_Response.getRequestType()) {
    			// Other request types fall to the empty default and are ignored.
    			case 17: // change password request
    				if (mILoginFlowUI != null) {
    					// Unfreezing happens before the status switch so that every branch leaves
    					// the screen usable.
    					mILoginFlowUI.freezeUI(false);
    				}
    				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResponseReceived - REQUEST_TYPE_CHANGE_PASSWORD");
    				int lResult = a_Response.getStatus();
    	        	switch (lResult) {
		        		case 0:
		        			if (mILoginFlowUI != null) {
		        				mILoginFlowUI.changePasswordDone();
		        			}
		        			break;
		                // Status 32 reaches the three-argument showError with the fixed request
		                // type 100000, giving ErrorDisplayTool.showError(mActivity, 32, errorType,
		                // 100000, "").
		                case 32:
		            		int lErrorCode  = a_Response.getErrorType();
		                	showError(100000, lResult, lErrorCode);
		                	break;
		                // 503 is reported through the UI callback instead of a popup.
		                case 503:
		                	if (mILoginFlowUI != null) {
		                		mILoginFlowUI.onServerError();
		                	}
		                	break;
		                // Every other status is shown as a generic error; unlike the change-e-mail
		                // flow, there is no conflict case here.
		                default:
		                	showError(lResult, a_Response.getErrorType());
		                	break;
	        		}
    				break;
    			default:  
    				break;
    		}
    	}
    }
   
    /**
     * Screen callbacks; each call is guarded by a null check on the UI reference.
     */
    public interface IChangePSWUserUi {
    	public void onServerError();
    	public void onError(int a_Result, int a_ErrorType);
    	public void changePasswordDone();
    	public void freezeUI(boolean a_Freeze);
    }
}
