/*
 * Extends the shared login flow controller with handling for login and authentication errors.
 * onResponseReceived sends responses of other request types straight to the superclass. For login
 * and authentication responses, status 0 continues the normal flow, selected statuses and error
 * types go to specific ILoginUIEx screens, and anything else falls back to the superclass.
 * showError sends one error sub-type to the incorrect-password screen. cleanUserRegistration1052
 * resets the stored account, sync and device-protection settings so the user can register again.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.tools.ErrorDisplayTool;
import com.dalvato.service.impl.AdminManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.location.BLocateManager;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.controller.LoginFlowController;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;

public class LoginFlowControllerEx extends LoginFlowController {
	private static final String TAG = "LoginFlowControllerEx - ";

	// UI Interface
	private ILoginUIEx mILoginUIEx = null;

	/**
	 * Keeps the UI typed as ILoginUIEx so errors can reach the extra screens, then finishes setup
	 * by calling the superclass onCreate with the saved state.
	 */
	public LoginFlowControllerEx(Context a_Context, Bundle savedInstanceState,
			Activity a_Activity, ILoginUIEx a_ILoginUI) {
		super(a_Context, savedInstanceState, a_Activity, a_ILoginUI);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "LoginFlowManager");

		mILoginUIEx = a_ILoginUI;
		super.onCreate(a_Context, savedInstanceState);
	}

	/**
	 * Screens the controller can send the user to for specific login errors; freezeUI comes from
	 * the base interface.
	 */
	public interface ILoginUIEx extends LoginFlowController.ILoginUI {
		public void gotoIneligibleUser();

		public void gotoServerError();

		public void gotoIncorrectPassword();

		public void gotoAuthorizationError();

		public void loginNotFound1052();

		public void accountIsBlocked();
	}

	// ////////////////////
	// ERROR Management
	// ////////////////////

	@Override
	public void showError(int requestType, int errorSubType) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "showError : " + errorSubType);

		// incorrect password
		if (errorSubType == 101008) {
			// Only sub-type 101008 is routed here; every other sub-type uses the superclass
			// display.
			mILoginUIEx.gotoIncorrectPassword();
		} else {
			super.showError(requestType, errorSubType);
		}
	}

	/**
	 * Shows the error through ErrorDisplayTool on the controller's activity with an empty extra
	 * text, bypassing the superclass handling.
	 */
	protected void showError(int requestType, int result, int errorSubType) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "showError : " + errorSubType);

		ErrorDisplayTool.showError(mActivity, result, errorSubType,
				requestType, "");
	}

	// ///////////////////////
	// ACTIVITY Relay methods
	// //////////////////////

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onActivityResult req "
					+ ": " + requestCode + ", res : " + resultCode);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResponseReceived(IResponse a_Response) {
		// A null response is ignored without any UI change.
		if (a_Response != null) {

			int requestType = a_Response.getRequestType();

			int result = a_Response.getStatus();

			// same request ongoing
			if (result == 11) {
				// Status 11 is only logged, so it produces no UI reaction.
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "onResponseReceived - "
							+ "ERROR_SAME_REQUEST_ONGOING");
			} else {

				// Only request types 4 and 12 fall through to the checks below; every other type
				// goes to the superclass and returns.
				switch (requestType) {
				case 4: // login
					break;

				case 12: // authenticate
					break;
				default:
					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE",
								TAG
										+ "onResponseReceived - unmanaged request : "
										+ requestType);
					super.onResponseReceived(a_Response);
					return;
				}

				result = a_Response.getStatus();

				if (AppConfig.DEBUG)
					Log
							.d("CLONEPHONE",
									TAG
											+ "onResponseReceived - REQUEST_TYPE_LOGIN -- result : "
											+ result);

				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG
							+ "onResponseReceived - REQUEST_TYPE_LOGIN -- "
							+ "errorType : " + a_Response.getErrorType());

				// Checked in order: status 0, status 32, then error types 10303, 10301, 101009,
				// 101007 and 1052. For example, status 5 with error type 1052 reaches
				// loginNotFound1052. Only the status 32 and 10303 branches unfreeze the UI before
				// routing.
				if (result == 0) {
					// Continue flow as usual
					super.onResponseReceived(a_Response);

				} else if (result == 32) {
					mILoginUIEx.freezeUI(false);
					// Status 32 is shown through ErrorDisplayTool with request type 100000 instead
					// of going through the superclass.
					showError(100000, result,
							a_Response.getErrorType());
				} else if (a_Response.getErrorType() == 10303) {
					// account blocked
					mILoginUIEx.freezeUI(false);
					mILoginUIEx.accountIsBlocked();

				} else if (a_Response.getErrorType() == 10301) {
					mILoginUIEx.gotoIneligibleUser();

				}
				else if (a_Response.getErrorType() == 101009) {
					mILoginUIEx.gotoAuthorizationError();

				}
				else if (a_Response.getErrorType() == 101007) {
					mILoginUIEx.gotoServerError();

				} else if (a_Response.getErrorType() == 1052) {
					mILoginUIEx.loginNotFound1052();

				} else {
					// Just manage like other procedures
					super.onResponseReceived(a_Response);
				}
			}
		}
	}

	/**
	 * Clears the account and the default sync database, resets the SIM swap state and marks first
	 * use. It then restores the stored settings: available space to its default, user class to
	 * 101, setup, restore and sync flags to 0, and the database selection to -1. Finally it turns
	 * off location, lock and wipe, and admin.
	 */
	public void cleanUserRegistration1052() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "cleanUserRegistration");
		// This is a 1052, make sure i can register again
		mVoxAccount.clear(true);
		// Clean default DataBase
		TVoxSyncAccount.clearDefault(mContext, 0);

		// Reset SIM Swap
		PhoneStateManager.resetSimSwap(mContext);

		SyncCoreServices.setFirstUse(mContext, true);

		Context lContext = mContext;
		String lFileName = "Settings";
		PreferencesManager.setLong(lContext, lFileName,
				"AvailableSpaceAll",
				AppConfig.AVAILABLE_SPACE_T1);
		// Clean userClass Saved Value
		PreferencesManager
				.setInt(mContext, "Settings",
						"UserClassEarlier",
						101);

		// Setup Screen
		PreferencesManager.setInt(mContext, "Settings",
				"setupcomplete", 0);

		PreferencesManager.setInt(mContext, "Settings",
				"restorecompleted", 0);
		PreferencesManager.setInt(mContext, "Settings",
				"lastsynctype", 0);
		PreferencesManager.setInt(mContext, "Settings",
				"deletedDbinLastSync", 0);

		PreferencesManager.setInt(mContext, "Settings",
				"syncinterruptedby", 0);

		PreferencesManager
				.setInt(
						mContext,
						"Settings",
						"dbsselection",
						-1);

		// UNLOCK EVERYTHING

		// UNACTIVATE Locate
		BLocateManager.unactivate(mContext);

		// Set NO WIPE
		AdminManager.setLockAndWipe(mContext, false, false, "");
		AdminManager.setAdmin(mContext, false);
	}

}
