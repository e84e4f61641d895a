/*
 * Drives the Wi-Fi discovery step of the forgot-password screen. discoverInWifi freezes the UI and
 * asks a BPhoneBackupRequestHelper to run discovery, and the helper's reply comes back through
 * onResponseReceived. Any reply unfreezes the UI and signals onRequestCompleted, whatever its type
 * or status, even a null one. The hosting screen forwards onDestroy to close the helper, and a
 * saved Bundle restores isReloading.
 */
package com.dalvato.service.request.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.BPhoneBackupRequestHelper;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.core.BAbstractRequestHelper;
import com.dalvato.service.sync.VoxAccount;

/**
 *
 * Controller which handles the discovery over Wi-Fi in the forgot password flow
 *
 */
public class ForgotPasswordDiscoverController implements BAbstractRequestHelper.IResponseReceiver {

    protected static final String TAG         = "ForgotPasswordDiscoverController - ";
    public static final String    ALREADY_LOADED = "alreadyLoaded";
   
    public boolean isReloading = false;
    private Context mContext;
    private IDiscoverWifiUserUi mIDiscoverWifiFlowUI;
    private Activity mActivity;
    public VoxAccount mVoxAccount;
    
    private BPhoneBackupRequestHelper mBPhoneBackupRequestHelper = null;

    public ForgotPasswordDiscoverController(Context a_Context, Bundle savedInstanceState, 
    		IDiscoverWifiUserUi a_IDiscoverWifiFlowUI, Activity a_Activity) {
        mActivity = a_Activity;
        mContext = a_Context;
        mIDiscoverWifiFlowUI = a_IDiscoverWifiFlowUI;
        // This controller is the helper's receiver, so the discovery reply is delivered to
        // onResponseReceived.
        mBPhoneBackupRequestHelper = new BPhoneBackupRequestHelper(mContext, this);
        onCreate(a_Context, savedInstanceState);
    }
    
    protected void onCreate(Context a_Context, Bundle a_SavedInstanceState) {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onCreate");
    	// Cleared first so that a null Bundle leaves it false.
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
            // Call this from the hosting screen's onDestroy; the helper is never recreated.
            mBPhoneBackupRequestHelper.close();
        }        
    }
    
    /**
     * Request a discovery over Wi-Fi
     */
    public void discoverInWifi() {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "discoverInWifi");
        if (mIDiscoverWifiFlowUI != null) {
        	mIDiscoverWifiFlowUI.freezeUI(true);
        }
        // The call returns without a result; the UI stays frozen until onResponseReceived runs.
        mBPhoneBackupRequestHelper.discoverInWifi();  

    }
    

	/**
     * Called when a response to a request is received
     */
    public void onResponseReceived(IResponse a_Response) {
    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResponseReceived");
  		// The response is never inspected, so success and failure give the same two callbacks,
  		// with freezeUI(false) always before onRequestCompleted.
  		if (mIDiscoverWifiFlowUI != null) {
			mIDiscoverWifiFlowUI.freezeUI(false);
		}
		if (mIDiscoverWifiFlowUI != null) {
			mIDiscoverWifiFlowUI.onRequestCompleted();
		}
    }
    
   
    /**
     * Implemented by the screen; a null UI passed to the constructor makes both callbacks no-ops.
     */
    public interface IDiscoverWifiUserUi {
    	public void onRequestCompleted();
    	public void freezeUI(boolean a_Freeze);
    }
}
