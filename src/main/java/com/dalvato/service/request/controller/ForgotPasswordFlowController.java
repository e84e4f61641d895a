/*
 * Handles the forgot-password screen: forgotPassword freezes the UI and passes the login to the
 * helper's forgetPassword request, and the reply returns through onResponseReceived. Replies of
 * request type 4 unfreeze the UI. They are sorted by status and error type into
 * forgotPasswordDone, onError, onServerError or an ErrorDisplayTool popup. The hosting screen must
 * forward onDestroy so the helper is closed, and a saved Bundle restores isReloading.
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
 * Forgot password activity controller which handles forget password flow
 *
 */
public class ForgotPasswordFlowController implements BAbstractRequestHelper.IResponseReceiver {

    protected static final String TAG         = "ForgotPasswordFlowController - ";
	public static final int REQUEST_CODE_FORGOT_PASSWORD = 0xC9;
    public static final String    ALREADY_LOADED = "alreadyLoaded";
   
    public boolean isReloading = false;
    private Context mContext;
    private IForgotPSWUserUi mIForgotFlowUI;
    private Activity mActivity;
    
    private BPhoneBackupRequestHelper mBPhoneBackupRequestHelper = null;

    public ForgotPasswordFlowController(Context a_Context, Bundle savedInstanceState, IForgotPSWUserUi a_IForgotFlowUI, Activity a_Activity) {
        mActivity = a_Activity;
        mContext = a_Context;
        mIForgotFlowUI = a_IForgotFlowUI;
        // Registers this controller as the receiver, so the helper's replies arrive in
        // onResponseReceived.
        mBPhoneBackupRequestHelper = new BPhoneBackupRequestHelper(mContext, this);
        onCreate(a_Context, savedInstanceState);
    }
    
    protected void onCreate(Context a_Context, Bundle a_SavedInstanceState) {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onCreate");
    	// Reset first so a null Bundle always gives false.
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
            // Closes the only helper, which the constructor created; call this from the hosting
            // screen's onDestroy.
            mBPhoneBackupRequestHelper.close();
        }        
    }
    
    /**
     * Forgot the password
     * @param a_Login String
     */
    public void forgotPassword(String a_Login) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "forgotPassword");
        if (mIForgotFlowUI != null) {
        	// The UI stays frozen until a type-4 reply arrives; other reply types never unfreeze
        	// it.
        	mIForgotFlowUI.freezeUI(true);
        }
        mBPhoneBackupRequestHelper.forgetPassword(a_Login);
    }

    protected void showError(int a_RequestType, int a_ErrorSubType) {
		// The literal true selects the boolean overload, which sends -1 as the result, null as the
		// message and the status as the request type.
		showError(a_RequestType, a_ErrorSubType, true);
	}

	protected void showError(int a_RequestType, int a_Result, int a_ErrorSubType) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "showError : " + a_ErrorSubType);
		// The request type and result swap positions when passed to ErrorDisplayTool, and the
		// message is an empty string.
		ErrorDisplayTool.showError(mActivity, a_Result, a_ErrorSubType, a_RequestType, "");
	}
	
	public void showError(int a_RequestType, int a_ErrorSubType, boolean a_NewOne) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "showError : " + a_ErrorSubType);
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
    			// Other request types fall to the empty default and leave the UI frozen.
    			case 4: // forget password request
    				if (mIForgotFlowUI != null) {
    					// Unfreezing comes before the status checks, so every branch hands control
    					// back to the screen.
    					mIForgotFlowUI.freezeUI(false);
    				}
    				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResponseReceived - REQUEST_TYPE_FORGET_PASSWORD");
    				int lResult = a_Response.getStatus();
    	        	// The checks run in order, so a status of 0 or 32 wins over any error type.
    	        	if (lResult == 0) {
    	        		if (mIForgotFlowUI != null) {
    	        			mIForgotFlowUI.forgotPasswordDone();
    	        		}
    	        	} else if (lResult == 32) {
    	        		int lErrorCode  = a_Response.getErrorType();
    	        		// Status 32 gives ErrorDisplayTool.showError(mActivity, 32, errorType,
    	        		// 100000, "").
    	        		showError(100000, lResult, lErrorCode);
    	        	} else if (lResult == 400 || a_Response.getErrorType() == 20
    	        			|| lResult == 404 || a_Response.getErrorType() == 1000) {
    	        		// bad request or unknown user
    	        		if (mIForgotFlowUI != null) {
    	        			// Reached when the status is 400 or 404, or when the error type is 20
    	        			// or 1000 whatever the status; e.g. status 503 with error type 20
    	        			// lands here rather than in onServerError. The second argument is
    	        			// always 4.
    	        			mIForgotFlowUI.onError(lResult, 4);
    	        		}
    	        	} else if (lResult == 503) {
    	        		if (mIForgotFlowUI != null) {
    	        			// Only a 503 whose error type is neither 20 nor 1000 reaches this
    	        			// callback.
    	        			mIForgotFlowUI.onServerError();
    	        		}
    	        	} else {
    	        		// For example, status 401 with error type 5 becomes
    	        		// ErrorDisplayTool.showError(mActivity, -1, 5, 401, null).
    	        		showError(lResult, a_Response.getErrorType());
    	        	}
    				break;
    			default:  
    				break;
    		}
    	}
    }
    

   
    /**
     * Implemented by the screen; every call is guarded by a null check, so a null UI drops all
     * four callbacks.
     */
    public interface IForgotPSWUserUi {
    	public void onServerError();
    	public void onError(int a_Result, int a_ErrorType);
    	public void forgotPasswordDone();
    	public void freezeUI(boolean a_Freeze);
    }
}
