/*
 * Runs the startup storage check of a welcome flow. storageRequestInit registers a broadcast
 * receiver and then starts BackupService. The receiver starts all device services when a
 * service-started broadcast arrives. When the all-managers-started broadcast arrives, it
 * unregisters itself and asks the request helper for the occupied space. The helper answers
 * through onResponseReceived: success tells the UI with onStorageRequestCompleted(false), and
 * failure shows an exit popup unless status 11 is suppressed by config. onDestroy must be called
 * to unregister the receiver and close the helper.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.BackupService;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.phonebackup.tools.ErrorDisplayTool;
import com.dalvato.service.DeviceService;
import com.dalvato.service.request.BPhoneBackupRequestHelper;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.core.BAbstractRequestHelper;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

public class WelcomeWizardFlowController implements BAbstractRequestHelper.IResponseReceiver {
	/** Prefix for log messages */
	protected static final String TAG = "WelcomeWizardFlowController - ";

	/**
	 * True only when the saved state carried ALREADY_LOADED set to true; onCreate sets it once.
	 */
	public boolean isReloading = false;
	public static final String ALREADY_LOADED = "alreadyLoaded";

	private BPhoneBackupRequestHelper mBPhoneBackupRequestHelper = null;
	protected Context mContext;
	protected Activity mActivity;

	public interface IWelcomeFlowUI {
		public void onStorageRequestCompleted(boolean exit);

		public void onStorageDataFetchedRemotely();

		public void onExit();
	}

	protected IWelcomeFlowUI mIWelcomeFlowUI;

	public WelcomeWizardFlowController(final Context context,
			final Bundle savedInstanceState,
			final IWelcomeFlowUI iWelcomeFlowUI, final Activity activity) {

		mActivity = activity;
		mContext = context;
		mIWelcomeFlowUI = iWelcomeFlowUI;

		// The helper gets this controller as its receiver, so occupied-space results come back
		// through onResponseReceived.
		mBPhoneBackupRequestHelper = new BPhoneBackupRequestHelper(mContext,
				this);

		// onCreate runs last in the constructor, so an override can already use mContext,
		// mActivity and the helper.
		onCreate(context, savedInstanceState);
	}

	protected void onCreate(Context context, Bundle savedInstanceState) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onCreate");

		// A null bundle on a first launch gives false, and a bundle without the key also gives
		// false, since getBoolean defaults to false.
		isReloading = (savedInstanceState != null && savedInstanceState
				.getBoolean(ALREADY_LOADED));
	}

	public void onPause() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onPause");
	}

	public void onDestroy() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onDestroy");

		// The registration flag guards this call, so it does nothing if serviceIsReady already
		// unregistered the receiver.
		unregisterServiceReceiver();

		if (mBPhoneBackupRequestHelper != null)
			mBPhoneBackupRequestHelper.close();

	}
	
	@SuppressWarnings("unused")
	private String deleteRequestParam = null;

	public void storageRequestInit() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + " storageRequestInit");

		// The receiver is registered before the service is started, so the service's started
		// broadcasts reach it.
		checkService();
		
		mActivity.startService(new Intent(mActivity, BackupService.class));		
	}

	public void storageRequest() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE",
					TAG + "storageRequest -- retrieveOccupiedSpace request");

		// The value is -1 when nothing has been stored yet, and that -1 is copied to the earlier
		// key unchanged.
		long availableSpace = PreferencesManager.getLong(mContext, "Settings", "AvailableSpaceAll", -1L);
		
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG
					+ "storageRequest -- retrieveOccupiedSpace availableSpace  "
					+ availableSpace);
		
		// keep the previous value before asking the server again
		PreferencesManager.setLong(mContext, "Settings", "available_space_earlier", availableSpace);		


		// The result arrives later in onResponseReceived, not as a return value.
		mBPhoneBackupRequestHelper.retrieveOccupiedSpace();

	}

	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onActivityResult req : "
					+ requestCode + ", res : " + resultCode);

		switch (requestCode) {
		default:
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG
						+ "onActivityResult : unknown requestCode "
						+ requestCode);
			break;
		}
	}

	protected void showError(final int requestType, final int errorSubType) {
		// The short form always passes displayPopup as true.
		showError(requestType, errorSubType, true);
	}

	public void showError(final int requestType, final int errorSubType,
			final boolean displayPopup) {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "showError : " + errorSubType);

		ErrorDisplayTool.showError(mActivity, errorSubType, requestType, null);

	}

	@Override
	public void onResponseReceived(IResponse response) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onResponseReceived");

		int status;

		// A null response is ignored, and any request type other than 3 falls through the switch
		// with no action.
		if (response != null) {
			status = response.getStatus();

			switch (response.getRequestType()) {

			// retrieve occupied space
			case 3:
				status = response.getStatus();
				if (status != 0) {
					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE",
								TAG
										+ "onResponseReceived REQUEST_TYPE_RETRIEVE_OCCUPIED_SPACE showError "
										+ response.getErrorType());

					// Status 11 stays silent only while DISPLAY_ERROR_ON_SAME_REQUEST is false;
					// any other non-zero status, say 5, launches the popup whose only button is
					// exit.
					if (status == 11 && !AppConfig.DISPLAY_ERROR_ON_SAME_REQUEST) {
						// nothing	
					} else {
						PopupActivity.launchPopupNoNegative(mActivity, 
								R.string.popup_error_title,
								R.string.popup_technicalError,
								R.string.button_exit, 117);	
					}
					

				} else {
					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE", TAG
								+ "onResponseReceived REQUEST_TYPE_RETRIEVE_OCCUPIED_SPACE No Error");

					// Status 0 counts as success, and the UI is told the request finished with
					// exit set to false.
					mIWelcomeFlowUI.onStorageRequestCompleted(false);
				}

				break;

			
			}
		}
	}
	
	public void checkService() {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "checkService");

		registerServiceReceiver();
	}
	
	protected BroadcastReceiver mServiceReceiver = null;
	protected boolean mServiceReceiverRegistered = false;
	
	
	protected void serviceIsReady() {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "serviceIsReady");

		// Unregistering before the request means a repeated all-managers broadcast cannot start a
		// second storage request.
		unregisterServiceReceiver();

		storageRequest();

	}


	protected void registerServiceReceiver() {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "registerServiceReceiver");

		// The flag keeps repeated checkService calls down to one registered receiver.
		if (!mServiceReceiverRegistered) {

			mServiceReceiver = new ServiceReceiver();

			final IntentFilter iFilter = new IntentFilter(
					"uk.co.ee.clonephone.service.DeviceService.service.started");
			iFilter.addAction("uk.co.ee.clonephone.service.DeviceService.yes.service.started");
			iFilter.addAction("uk.co.ee.clonephone.service.DeviceService.allmanagers.started");

			// Only senders holding the internal permission can deliver these broadcasts; the null
			// handler makes onReceive run on the main thread.
			mContext.registerReceiver(mServiceReceiver, iFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);

			mServiceReceiverRegistered = true;
		}
	}

	protected void unregisterServiceReceiver() {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "unregisterServiceReceiver");

		if (mServiceReceiverRegistered) {
			// Clearing the reference and the flag lets a later registerServiceReceiver create and
			// register a fresh receiver.
			mContext.unregisterReceiver(mServiceReceiver);
			mServiceReceiver = null;
			mServiceReceiverRegistered = false;
		}
	}
	
	protected class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "ServiceReceiver"
						+ " - onReceive");

			// Either of the two started actions triggers startAllServices, while the third action,
			// handled separately below, ends the listening through serviceIsReady.
			if ("uk.co.ee.clonephone.service.DeviceService.service.started"
					.equals(intent.getAction())
					|| "uk.co.ee.clonephone.service.DeviceService.yes.service.started"
							.equals(intent.getAction())) {
				DeviceService.startAllServices(context);
			}
			if ("uk.co.ee.clonephone.service.DeviceService.allmanagers.started".equals(intent
					.getAction())) {
				serviceIsReady();
			}
		}
	}
}
