/*
 * Base class for screens that ask the server for the current user's account and react to it.
 * checkMsisdn triggers the helper's discover request, and the reply arrives in onResponseReceived.
 * For request type 11, that method reloads the VoxAccount stored for mContext and copies its
 * existence, number, username, type and blocked flag into public fields. A blocked account clears
 * credentials, hides the sync notification, shows a popup and skips msisdnIsChecked; otherwise,
 * and also after a failed status, the subclass's msisdnIsChecked runs. Subclasses must assign
 * mBPhoneBackupRequestHelper and implement setError and msisdnIsChecked.
 */
package com.dalvato.service.request.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.phonebackup.tools.ErrorDisplayTool;
import com.dalvato.service.impl.BAbstractUserManagementManager;
import com.dalvato.service.request.BPhoneBackupRequestHelper;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.core.BAbstractRequestHelper;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.VoxAccount;

import uk.co.ee.clonephone.R;

public abstract class DiscoverController implements BAbstractRequestHelper.IResponseReceiver {
	
	protected static final String TAG = "DiscoverController - ";
	
	protected Context mContext;
	protected Activity mActivity;
	protected SplashScreenFlowController.IFirstUseUI mIFirstUseUI;
	
    /**
     * These public results come from the last successful reply; they keep earlier values when the
     * stored account is missing.
     */
    public boolean mAccountExist = false;
    public String mMsisdn = null;
    public VoxAccount mVoxAccount;
	public String mUsername = null;
    /**
     * Only ever set to false in this class; the successful path logs it but does not read it from
     * the account.
     */
    public boolean mTcAccepted = false;
    public boolean mAccountBlocked = false;
    public boolean mPasscodeSent = false;
	public boolean mSupportVanillaAccounts = true;
	public boolean mSupportGroupAccounts = true;
	public boolean mSupportWebFederatedAccounts = true;
	public boolean mSupportFullFederatedAccounts = true;
	
	/**
	 * Request code given to the blocked-account popup in checkForValidAccount.
	 */
	public static final int REQUEST_CODE_FORBIDDEN = 0x6F;
	public static final int REQUEST_CODE_ACCOUNT_NOT_SUPPORTED = 0x70;
	
	/**
	 * Left null here, so checkMsisdn does nothing until a subclass assigns a helper.
	 */
	protected BPhoneBackupRequestHelper mBPhoneBackupRequestHelper = null; 
	
	/**
	 * Stays -1 until a successful reply copies the account type.
	 */
	protected int mAccountType = -1;

	public abstract void setError(int errorCode);
	
    /**
     * Both arguments are ignored; the request carries no number, and the result arrives
     * asynchronously in onResponseReceived.
     */
    protected void checkMsisdn(String a_Msisdn, boolean a_Migration) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "checkMsisdn");
		if (mBPhoneBackupRequestHelper != null) {
			mBPhoneBackupRequestHelper.discover();
		}
    }
	
	public void onResponseReceived(IResponse a_Response) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onResponseReceived");
		if (a_Response != null) {
			int lResult;
			switch (a_Response.getRequestType()) {
				case 11: // get user request
					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE", TAG + "onResponseReceived BPhoneBackupRequestFactory.REQUEST_TYPE_GET_USER");
					// The account is reloaded from storage before the status is checked, so
					// mVoxAccount is refreshed even when the request failed.
					mVoxAccount = VoxAccount.getVoxAccount(mContext);
					lResult = a_Response.getStatus();
					switch (lResult) {
						case 0:
							if (AppConfig.DEBUG)
								Log.d("CLONEPHONE", TAG + "onResponseReceived : a_Response.getResponseValue() " + a_Response.getResponseValue());
				
							if (AppConfig.DEBUG)
								Log.d("CLONEPHONE", TAG + "deviceKey in response: " + a_Response.getResponseValue());
							
							// A null account leaves all copied fields at their previous values, so
							// checkForValidAccount then judges the blocked flag from an earlier
							// reply.
							if (mVoxAccount != null) 	{
							    mAccountExist = mVoxAccount.getExistingUser();
							    mMsisdn = mVoxAccount.getMsisdn();
								mUsername = mVoxAccount.getUsername();
								mAccountType = mVoxAccount.getAccountType();
								mAccountBlocked = mVoxAccount.getUserBlocked();
						    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResponseReceived ------------------------------------------------------");
						    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResponseReceived - onReceive AccountExist = " + mAccountExist);
						    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "MsisdnReceiver - onReceive Msisdn       = " + mMsisdn);
								if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResponseReceived - onReceive UserName     = " + mUsername);
								if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResponseReceived - onReceive TcAccepted   = " + mTcAccepted);
								if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResponseReceived - onReceive AccountBlocked = " + mAccountBlocked);
								if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResponseReceived ------------------------------------------------------");
		
							} else {
								if (AppConfig.DEBUG)
									Log.e("CLONEPHONE", TAG + "onResponseReceived empty account");
							}
							// A blocked account stops here: msisdnIsChecked is not called, and the
							// popup is the only outcome.
							if (checkForValidAccount()) {
								msisdnIsChecked();
							}
							break;
						default:
							if (AppConfig.DEBUG)
								Log.d("CLONEPHONE", TAG + "onResponseReceived status : " + lResult);
							// setError and msisdnIsChecked run before the three flags are cleared,
							// so the subclass still sees the previous values during those calls.
							setError(lResult);
							msisdnIsChecked();
							mAccountExist = false;
							mPasscodeSent = false;
							mTcAccepted = false;
							break;
					}
					break;
			}
		}
	}

	/**
	 * Returns true unless mAccountBlocked is set; only the false path has side effects.
	 */
	public boolean checkForValidAccount() {
		boolean lIsValid = false;
		if (mAccountBlocked) {
			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "MsisdnReceiver - Account is blocked ! Removing all credentials");
			// The broadcast, the hidden notification and the popup happen on every call with a
			// blocked account, so repeated calls repeat all three steps.
			mContext.sendBroadcast(new Intent(BAbstractUserManagementManager.ACTION_CLEAR_USER_CREDENTIALS));
			SyncCoreServices.hideNotification(mContext, true);
			PopupActivity.launchPopupNoTitle(mActivity, R.string.popup_account_blocked, R.string.button_ok, 0, REQUEST_CODE_FORBIDDEN);
		} else {
			lIsValid = true;
		}
		return lIsValid;
	}
	
	abstract protected void msisdnIsChecked();
	
	protected void showError(int a_Result, int a_ErrorType) {
		// Always uses request type 100000 with an empty message.
		ErrorDisplayTool.showError(mActivity, a_Result, a_ErrorType, 100000, "");
	}
	
}
