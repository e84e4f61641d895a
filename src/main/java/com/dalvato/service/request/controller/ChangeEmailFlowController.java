/*
 * Drives the change-e-mail screen: changeEmail freezes the UI and asks a BPhoneBackupRequestHelper
 * to send the new address, and the helper later calls back onResponseReceived on this object. That
 * callback acts only on request type 18. It unfreezes the UI and maps the response status to one
 * IChangeEmailUserUi call or to an ErrorDisplayTool popup shown over mActivity. The hosting screen
 * must forward its onDestroy so the helper is closed, and may pass its saved Bundle so isReloading
 * reflects the ALREADY_LOADED flag.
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
 * Controller which handles the change e-mail flow
 *
 */
public class ChangeEmailFlowController implements BAbstractRequestHelper.IResponseReceiver {

    protected static final String TAG         = "ChangeEmailFlowController - ";
    /**
     * Bundle key that onCreate reads to restore isReloading; nothing in this class writes it.
     */
    public static final String    ALREADY_LOADED = "alreadyLoaded";
   
    public boolean isReloading = false;
    private Context mContext;
    private IChangeEmailUserUi mIChangeEmailFlowUI;
    private Activity mActivity;
    private BPhoneBackupRequestHelper mBPhoneBackupRequestHelper = null;

    public ChangeEmailFlowController(Context a_Context, Bundle savedInstanceState, IChangeEmailUserUi a_IChangeEmailFlowUI, Activity a_Activity) {
        mActivity = a_Activity;
        mContext = a_Context;
        mIChangeEmailFlowUI = a_IChangeEmailFlowUI;
        // The helper is given this controller as its response receiver, so every reply it delivers
        // lands in onResponseReceived.
        mBPhoneBackupRequestHelper = new BPhoneBackupRequestHelper(mContext, this);
        onCreate(a_Context, savedInstanceState);
    }
    
    protected void onCreate(Context a_Context, Bundle a_SavedInstanceState) {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onCreate");
    	// Reset first so a fresh screen with a null Bundle always starts with false;
    	// Bundle.getBoolean also yields false when the key is absent.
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
            // Releases the helper created in the constructor; call this from the hosting screen's
            // onDestroy.
            mBPhoneBackupRequestHelper.close();
        }        
    }
    
    /**
     * Change the e-mail address
     * @param a_Email String
     * @param a_Email2 String
     */
    public void changeEmail(String a_Email, String a_Email2) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "changeEmail");
        if (mIChangeEmailFlowUI != null) {
        	// Input stays frozen until a reply of request type 18 arrives, since that is the only
        	// place freezeUI(false) is called.
        	mIChangeEmailFlowUI.freezeUI(true);
        }
        mBPhoneBackupRequestHelper.changeEmail(a_Email);
    }

    protected void showError(int a_RequestType, int a_ErrorSubType) {
		// The literal true selects the boolean overload, so this path reports result -1 and a null
		// message; e.g. status 400 with error type 7 becomes ErrorDisplayTool.showError(mActivity,
		// -1, 7, 400, null), with the status in the request-type slot.
		showError(a_RequestType, a_ErrorSubType, true);
	}

	protected void showError(int a_RequestType, int a_Result, int a_ErrorSubType) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "showError : " + a_ErrorSubType);
		// The argument order differs from this method's own parameters: the result goes second,
		// the request type fourth, and an empty string last.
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
    		// Only type 18 is acted on; replies to any other request type fall to the empty
    		// default and leave the frozen state unchanged.
    		switch (a_Response.getRequestType()) {
    			case 18: // change e-mail request
    				if (mIChangeEmailFlowUI != null) {
    					// Unfreezes before the status is examined, so every outcome, success or
    					// error, returns control to the user.
    					mIChangeEmailFlowUI.freezeUI(false);
    				}
    				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResponseReceived - REQUEST_TYPE_CHANGE_EMAIL");
    				int lResult = a_Response.getStatus();
    	        	switch (lResult) {
		        		case 0:
		        			if (mIChangeEmailFlowUI != null) {
		        				mIChangeEmailFlowUI.changeEmailDone();;
		        			}
		        			break;
		                // Status 32 is shown with the fixed request type 100000 and the response's
		                // error type, e.g. ErrorDisplayTool.showError(mActivity, 32, errorType,
		                // 100000, "").
		                case 32:
		            		int lErrorCode  = a_Response.getErrorType();
		                	showError(100000, lResult, lErrorCode);
		                	break;
		                case 503:
		                	if (mIChangeEmailFlowUI != null) {
		                		mIChangeEmailFlowUI.onServerError();
		                	}
		                	break;
		                // Statuses 409 and 1002 share the same conflict screen.
		                case 409:
		                case 1002:
		        			if (mIChangeEmailFlowUI != null) {
		        				mIChangeEmailFlowUI.gotoConflictError();
		        			}
		        			break;
		                // Any other status, including unknown ones, goes through the two-argument
		                // showError traced above.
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
     * Implemented by the screen; the controller calls each method only after a null check, so a
     * null UI simply drops the callbacks.
     */
    public interface IChangeEmailUserUi {
    	public void gotoConflictError();
    	public void onServerError();
    	public void onError(int a_Result, int a_ErrorType);
    	public void changeEmailDone();
    	public void freezeUI(boolean a_Freeze);
    }
}
