package com.dalvato.clonephone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.List;

import uk.co.ee.clonephone.R;

/**
 * Main flow controller: starts the backup service and issues the storage and
 * delete requests, reporting their results to the UI.
 */
public class MainFlowController implements BAbstractRequestHelper.IResponseReceiver {

	protected static final String TAG = "MainFlowController - ";
	private Activity mActivity;
	private Context mContext;

	private IMainFlowUI mIMainFlowUI;

	public boolean isReloading = false;
	public LocalStorage mLocalStorage;
	public RetrievedStorage mRetrievedStorage;

	/** Bundle value and Intent value used to tell local storage spinner was already loaded */
	public final static String ALREADY_LOADED = "alreadyLoaded";

	protected BroadcastReceiver mServiceReceiver = null;

	protected boolean mServiceReceiverRegistered = false;

	/**
	 * Holds one of the ACTION_* values, or -1 until an action is set. serviceIsReady() runs a
	 * request only for ACTION_REQUEST_STORAGE or ACTION_REQUEST_DELETE.
	 */
	private int mCurrentAction = -1;

	public final static int ACTION_REQUEST_STORAGE = 1;
	
	public final static int ACTION_REQUEST_DELETE = 2;

	public final static int ACTION_SYNC = 3;
	
	public final static int ACTION_MANAGE_DB = 4;
	
	public final static int ACTION_NONE = 5;

	
	/**
	 * Bit mask of the database ids put in the last delete request. It is rebuilt by OR-ing each id
	 * in getDeleteRequestParams().
	 */
	private long mDeletedDbIds = 0;
	
	/**
	 * Bit mask of every database id left unselected in the last deleteRequestInit() call,
	 * including ones already deleted earlier.
	 */
	private long mUnSelectedDbIds = 0;

	private BPhoneBackupRequestHelper mBPhoneBackupRequestHelper = null;

	private String deleteRequestParam;

	/**
	 * Constructs the main flow controller.
	 * 
	 * @param a_Context
	 *            Android context to work with
	 * @param savedInstanceState
	 *            saved bundle
	 * @param a_IMainFlowUI
	 *            Callback for UI control during service calls
	 * @param a_Activity 
	 * 				Activity
	 */
	public MainFlowController(final Context a_Context, Bundle savedInstanceState,
			IMainFlowUI a_IMainFlowUI,final Activity a_Activity) {
		
		mActivity = a_Activity;
		mContext = a_Context;
		mIMainFlowUI = a_IMainFlowUI;
		// Responses from this helper come back through onResponseReceived().
		mBPhoneBackupRequestHelper = new BPhoneBackupRequestHelper(mContext, this);
		mLocalStorage = new LocalStorage(a_Context, a_IMainFlowUI);
		mRetrievedStorage = new RetrievedStorage(a_Context, a_IMainFlowUI);
		onCreate(a_Context, savedInstanceState);
	}

	public void setCurrentAction(final int action) {
		mCurrentAction = action;
	}

	public int getCurrentAction() {
		return mCurrentAction;
	}

	// ##################################
	// Overload Activity callbacks
	// ##################################

	/** @see Activity.onCreate */
	protected void onCreate(final Context a_Context, Bundle savedInstanceState) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onCreate");

		// Reloading is true only when a saved bundle exists and holds ALREADY_LOADED set to true.
		// A missing key or a null bundle gives false.
		isReloading = (savedInstanceState != null && savedInstanceState
				.getBoolean(ALREADY_LOADED));
	}

	/** @see Activity.onPause */
	public void onPause() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onPause");
	}

	/** @see Activity.onDestroy */
	public void onDestroy() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onDestroy");

		// Unregistering does nothing if the receiver is not registered, so this is harmless when
		// the service never reached serviceIsReady().
		unregisterServiceReceiver();
		if(mBPhoneBackupRequestHelper != null){
			mBPhoneBackupRequestHelper.close();
		}
	}

	public void initService() {
		
		if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "initService");
		
		// The receiver is registered before the service is started, so the "service started"
		// broadcast cannot arrive before anyone listens for it.
		registerServiceReceiver();
		mActivity.startService(new Intent(mActivity, BackupService.class));
	}

	/**
	 * Initialise the Storage Request Call to get space occupied using
	 * (RequestHelper)
	 */
	public void storageRequestInit() {
		
		if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + " storageRequestInit");
		
		setCurrentAction(ACTION_REQUEST_STORAGE);
		initService();
	}

	/**
	 * Initialise the Delete Request Call for the databases that are not
	 * selected (RequestHelper)
	 * 
	 * @param a_SelectedDbIds ids of the selected databases
	 */
	public void deleteRequestInit(int[] a_SelectedDbIds) {
		
		if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + " deleteRequestInit");
		
		// Both masks are only OR-ed into while the parameters are built, so they must start from 0
		// on each call.
		setDeletedDbIds(0);
		setUnSelectedDbIds(0);
		
		deleteRequestParam = getDeleteRequestParams(false, a_SelectedDbIds);

		// A null or empty parameter string means nothing needs deleting. The service is not
		// started and the UI is told the delete succeeded.
		if (!TextUtils.isEmpty(deleteRequestParam)) {
			if (null != deleteRequestParam && deleteRequestParam.length() > 0) {
				setCurrentAction(ACTION_REQUEST_DELETE);
				initService();
			}
		} else {
			if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + " deleteRequestInit Request Not Made");
			mIMainFlowUI.onDeleteRequestCompleted(true, true);
		}
	}

	/**
	 * Call to retrieve occupied space
	 */
	public void storageRequest() {
		if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "storageRequest -- retrieveOccupiedSpace request");
		
		// Defaults to -1 when no available space has been stored yet. The value is copied to
		// "available_space_earlier" before the new request overwrites the current figures.
		long availableSpace = PreferencesManager.getLong(mContext, "Settings",
				"AvailableSpaceAll", -1L);
		
		if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "storageRequest -- retrieveOccupiedSpace availableSpace  " +availableSpace);
		
		PreferencesManager.setLong(mContext, "Settings",
				"available_space_earlier", availableSpace);
		
		mBPhoneBackupRequestHelper.retrieveOccupiedSpace();
	}

	/**
	 * Call to delete items
	 */
	public void deleteRequest() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "storageRequest -- deleteItems request");

		// The same empty-parameter rule as deleteRequestInit() applies: with nothing to delete,
		// success is reported without a request.
		if (!TextUtils.isEmpty(deleteRequestParam)) {
			if (null != deleteRequestParam && deleteRequestParam.length() > 0) {
				mBPhoneBackupRequestHelper.deleteItems(deleteRequestParam);
			}
		} else {
			mIMainFlowUI.onDeleteRequestCompleted(true, true);
		}
	}	

	/**
	 * Tells whether the given database was already deleted after the last sync.
	 * 
	 * @param a_DbId database id
	 * @return true if the database is in the deleted databases preference
	 */
	private boolean wasUncheckedInLastSync(long a_DbId) {
		
		if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "wasUncheckedInLastSync  " + "check for db " +a_DbId);
		boolean deleted = false;
		
		long deletedDb = PreferenceManagerUi.getDeletedDbIdsPreference(mContext);
		if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "wasUncheckedInLastSync  " + "deleted db " +deletedDb);
		// The id is treated as a bit mask, and it counts as deleted only if all its bits are set
		// in the stored mask. For example, stored 12288 (4096|8192) and id 4096 give 12288 & 4096
		// = 4096, so the result is true.
		if((deletedDb & a_DbId) == a_DbId){
			if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "wasUncheckedInLastSync  " + a_DbId + "  DELETED ");
			deleted = true;
		}
		return deleted;
	}
	
	/**
	 * Get Delete Request String
	 * 
	 * @param a_MediaOnly if true only media databases are put in the request
	 * @param a_SelectedDbIds ids of the selected databases
	 * @return comma separated list of the databases to delete, or null if
	 *         nothing is selected
	 */
	private String getDeleteRequestParams(final boolean a_MediaOnly, int[] a_SelectedDbIds) {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "getDeleteRequestParams -- Media Only : " + a_MediaOnly);
		String deleteParams = null;
		List<Integer> selectedDbIds = new ArrayList<Integer>();
		
		// A null or empty selection returns null, which the callers treat as "nothing to delete".
		if(a_SelectedDbIds != null && a_SelectedDbIds.length > 0){
			for(int i=0; i<a_SelectedDbIds.length;i++){
				selectedDbIds.add(a_SelectedDbIds[i]);
			}
			
			int[] allDbIds = mContext.getResources().getIntArray(R.array.databasesToBackup);
			
			StringBuffer unSelectedDb = new StringBuffer();
			for(int i=0;i<allDbIds.length;i++){
				if(!(selectedDbIds.contains(allDbIds[i]))){
					
					// Every unselected id is recorded here, even ids the switch below ignores and
					// ids skipped as already deleted.
					setUnSelectedDbIds(getUnSelectedDbIds() | allDbIds[i]);
					
					// Databases already removed after the last sync are not sent again.
					if(!wasUncheckedInLastSync(allDbIds[i])){
						
						// Only these five ids produce a request token. Contacts and events are
						// left out when a_MediaOnly is true.
						switch (allDbIds[i]) {
	
							case 4096: // photos
							{
								unSelectedDb.append("IMAGE");
								unSelectedDb.append(",");
								if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "getDeleteRequestParams -- PHOTO ");
								setDeletedDbIds(getDeletedDbIds() | allDbIds[i]);
							}
							break;
							
							case 8192: // videos
							{
								
								unSelectedDb.append("VIDEO");
								unSelectedDb.append(",");
								if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "getDeleteRequestParams -- VIDEO ");
								setDeletedDbIds(getDeletedDbIds() | allDbIds[i]);
								
							}
							break;
							
							case 8388608: // music
							{
								unSelectedDb.append("AUDIO");
								unSelectedDb.append(",");
								if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "getDeleteRequestParams -- MUSIC ");
								setDeletedDbIds(getDeletedDbIds() | allDbIds[i]);
								
							}
							break;
							
							case 2: // contacts
							{
								if (!a_MediaOnly) {
									unSelectedDb.append("CONTACT");
									unSelectedDb.append(",");
									if (AppConfig.DEBUG)
										Log.d("CLONEPHONE", TAG + "getDeleteRequestParams -- CONTACT ");
									
									setDeletedDbIds(getDeletedDbIds() | allDbIds[i]);
								}
							}
							break;
							
							case 2048: // events
							{
								if (!a_MediaOnly) {
									unSelectedDb.append("EVENT");
									unSelectedDb.append(",");
									if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "getDeleteRequestParams -- EVENT ");
									setDeletedDbIds(getDeletedDbIds() | allDbIds[i]);
								}
							}
							break;
							
							default:
								break;
						}
					}
				}
			}
			
			// Drops the trailing comma, so "IMAGE,VIDEO," becomes "IMAGE,VIDEO". If every
			// unselected database was already deleted, the result is "", which callers treat as no
			// request.
			if (unSelectedDb.length() > 0) {
				unSelectedDb.deleteCharAt(unSelectedDb.length() - 1);
			}

			deleteParams = unSelectedDb.toString();
		}
		
		return deleteParams;
	}

	/**
	 * See original documentation for Activity.onActivityResult.
	 */
	public void onActivityResult(int a_RequestCode, int a_ResultCode, Intent data) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onActivityResult req : " + a_RequestCode + ", res : "
					+ a_ResultCode);

		// Request codes 1118, 1119 and 117 are the ones passed to the error popups in
		// onResponseReceived().
		switch (a_RequestCode) {
			
			case 1118: // delete request not complete
				
				mIMainFlowUI.onDeleteRequestCompleted(false, false);
				
				break;
			// Raised after a 401 on delete. The flow restarts from SplashScreen and this activity
			// is closed.
			case 1119: // delete request authentication failed

				mIMainFlowUI.onDeleteRequestCompleted(false, false);
				
				mActivity.startActivity(new Intent(mContext, SplashScreen.class));
				mActivity.finish();
				
				
				break;

			case 117: // exit
				mActivity.finish();
				break;
				
			case 32:
				mIMainFlowUI.setUIModeMain();				
				break;

			default:
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "onActivityResult : unknown requestCode "
							+ a_RequestCode);
				break;
		}
	}

	protected void showError(final int requestType,final int errorSubType) {
		showError(requestType, errorSubType, true);
	}

	/**
	 * Displays the error matching the request type and error sub type.
	 * 
	 * @param errorSubType
	 */
	public void showError(final int requestType,final int errorSubType, final boolean creation) {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "showError : " + errorSubType);

		ErrorDisplayTool.showError(mActivity, errorSubType, requestType, null);

	}

	/******************************************************************************/
	/** Interface callbacks */
	/******************************************************************************/
	public interface IMainFlowUI {

		/**
		 * Called when service is started and is able to process requests.
		 */
		void onServiceStarted();

		/**
		 * Called when storage request is completed.
		 * 
		 * @param a_bHasItems
		 *            Set if bundle has items
		 * 
		 */
		void onStorageRequestCompleted(boolean a_bHasItems);

		/**
		 * Called when delete request is completed.
		 * 
		 * @param a_bSuccess
		 *            <code>true</code> if successful, <code>false</code> if an
		 *            error occurs.
		 * @param a_bTheOnlyUiController 
		 * 				<code>true</code> if no parent controller, <code>false</code> if multiple controllers
		 */
		void onDeleteRequestCompleted(boolean a_bSuccess, boolean a_bTheOnlyUiController);

		/**
		 * Called when a bundle is added.
		 * 
		 * @param a_Id
		 *            Id of the bundle added
		 * 
		 */
		void onStorageBundleAdded(final long a_Id);

		/**
		 * Called when a bundle is removed.
		 * 
		 * @param a_Id
		 *            Id of the bundle removed
		 * 
		 */
		void onStorageBundleRemoved(final long a_Id);

		/**
		 * Called when storage limit is reached.
		 */
		void onStorageLimitReached();

		/**
		 * Called when storage limit is almost reached.
		 */
		void onStorageLimitAlmostReached();

		/**
		 * Called when local data are fetched by storage manager.
		 * 
		 * @param a_bLocal
		 *            Set which kind of data is fetched (local/remote)
		 */
		void onStorageDataFetchedLocally(boolean a_bLocal);

		/**
		 * Called when remote data are fetched by storage manager.
		 */
		void onStorageDataFetchedRemotely();
		
		/**
		 *  To set the UI in Main Mode 
		 */
		void setUIModeMain();

	}

	interface IRestoreFlowUI {
		/**
		 * Called when the restore is started manually.
		 */
		void onRestoreStart();

		/**
		 * Called when the full restore is started.
		 */
		void onRestoreFullStart();

		/**
		 * Called when the restore is active / resumed.
		 */
		void onRestoreResume();

		/**
		 * Called when user decides to back the restore manually, eg: DONE
		 * button.
		 */
		void onRestoreBackManually();

		/**
		 * Called when user decides to skip the restore or restore later
		 */
		void onRestoreSkip();

		/**
		 * Called when the restore is skipped by the user, to restore later.
		 */
		void onRestoreLater();

		/**
		 * Tells the UI that the process is busy.
		 */
		void onRestoreProgress();

		/**
		 * Tells the UI that the process is over
		 */
		void onRestoreCompleted(boolean a_bError);

		/**
		 * Tells the UI that the restore failed.
		 */
		void onRestoreError();
	}

	/**
	 * Called once all service managers are started: stops listening to the
	 * service and runs the pending action.
	 */
	protected void serviceIsReady() {

		if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "serviceIsReady  " + "Current Action : " + mCurrentAction);

		
		// Unregistering first means later "all managers started" broadcasts no longer reach this
		// controller, so the pending action runs once per initService().
		unregisterServiceReceiver();
		mIMainFlowUI.onServiceStarted();
		if(mCurrentAction == ACTION_REQUEST_STORAGE){
			storageRequest();
		}else if(mCurrentAction == ACTION_REQUEST_DELETE){
			deleteRequest();
		}		
	}

	protected void registerServiceReceiver() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "registerServiceReceiver");

		// The flag prevents registering a second receiver, which would run serviceIsReady() twice.
		if (!mServiceReceiverRegistered) {
			mServiceReceiver = new ServiceReceiver();
			IntentFilter iFilter = new IntentFilter(
					"uk.co.ee.clonephone.service.DeviceService.service.started");
			iFilter.addAction("uk.co.ee.clonephone.service.DeviceService.yes.service.started");
			iFilter.addAction("uk.co.ee.clonephone.service.DeviceService.allmanagers.started");
			mContext.registerReceiver(mServiceReceiver, iFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
			mServiceReceiverRegistered = true;
		}
	}

	protected void unregisterServiceReceiver() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "unregisterServiceReceiver");

		if (mServiceReceiverRegistered) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. The flag avoids that.
			mContext.unregisterReceiver(mServiceReceiver);
			mServiceReceiver = null;
			mServiceReceiverRegistered = false;
		}
	}

	/**
	 * To catch the status of the service when started.
	 */
	protected class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "ServiceReceiver - onReceive");

			// If the service has started, start all its managers
			if ("uk.co.ee.clonephone.service.DeviceService.service.started".equals(intent
					.getAction())
					|| "uk.co.ee.clonephone.service.DeviceService.yes.service.started".equals(intent
							.getAction())) {
				// The broadcasts come in two stages: a "service started" broadcast makes this
				// start the managers, and only "all managers started" triggers the pending action.
				DeviceService.startAllServices(context);
			}

			// If managers have started
			if ("uk.co.ee.clonephone.service.DeviceService.allmanagers.started".equals(intent
					.getAction())) {
				serviceIsReady();
			}
		}
	}

	public long getDeletedDbIds() {
		return mDeletedDbIds;
	}

	private void setDeletedDbIds(long a_deletedDbIds) {
		if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + " a_DeletedDbIds " + a_deletedDbIds);
		mDeletedDbIds = a_deletedDbIds;
	}
	
	public long getUnSelectedDbIds() {
		return mUnSelectedDbIds;
	}

	private void setUnSelectedDbIds(long a_UnSelectedDbIds) {
		if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + " setUnSelectedDbIds " + a_UnSelectedDbIds);
		mUnSelectedDbIds = a_UnSelectedDbIds;
	}

	@Override
	public void onResponseReceived(IResponse a_Response) {
		
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onResponseReceived");
		
		if(a_Response != null){
			a_Response.getStatus();
			
			switch (a_Response.getRequestType()) {
				// Request type 3 is the occupied-space request and type 2 is the delete request,
				// matching storageRequest() and deleteRequest().
				case 3: // retrieve occupied space
									
					int res = a_Response.getStatus();
					
					switch (res) {
						
						case 0:
							if (AppConfig.DEBUG)
								Log.d("CLONEPHONE", TAG + "onResponseReceived "
										+ "REQUEST_TYPE_RETRIEVE_OCCUPIED_SPACE " + "No Error");
							mIMainFlowUI.onStorageRequestCompleted(false);

							break;
						default:
						{
							if (AppConfig.DEBUG)
								Log.d("CLONEPHONE", TAG + "onResponseReceived "
										+ "REQUEST_TYPE_RETRIEVE_OCCUPIED_SPACE " + "showError "
										+ a_Response.getErrorType());
							if (AppConfig.DEBUG)
								Log.d("CLONEPHONE",
										TAG
												+ "onResponseReceived "
												+ "REQUEST_TYPE_RETRIEVE_OCCUPIED_SPACE "
												+ "showError "
												+ " status  -  "
												+ res);
							boolean restoreError = false;
							
							// Defaults to 1 when no last sync action has been saved.
							int lastSyncType = PreferencesManager.getInt(mActivity, "Settings",
									"synclastaction", 1);

							// Only restore-done values 4, 5 and 6 count as a restore error.
							if (PreferenceManagerUi.getRestoreDonePreference(mContext) == 6
									|| PreferenceManagerUi.getRestoreDonePreference(mContext) == 5
									|| PreferenceManagerUi.getRestoreDonePreference(mContext) == 4) {
								
								restoreError = true;	
							}

							if (AppConfig.DEBUG)
								Log.d("CLONEPHONE",
										TAG
												+ "onResponseReceived "
												+ "REQUEST_TYPE_RETRIEVE_OCCUPIED_SPACE "
												+ "restoreError  -  "
												+ restoreError);

							if (AppConfig.DEBUG)
								Log.d("CLONEPHONE",
										TAG
												+ "onResponseReceived "
												+ "REQUEST_TYPE_RETRIEVE_OCCUPIED_SPACE "
												+ "lastSyncType  -  "
												+ lastSyncType);

							/**
							 * Status 11 (same request already running) is only
							 * shown when configured to do so
							 */
							if (res != 11
									|| (res == 11 && AppConfig.DISPLAY_ERROR_ON_SAME_REQUEST)) {
								/**
								 * Remember the kind of storage error so that the
								 * following screens can adapt their UI.
								 */
								if (lastSyncType == 2 && restoreError) {
									PreferenceManagerUi.setGetStorageErrorPreference(mContext, 2);
								} else {
									PreferencesManager.setInt(mContext, "Settings",
											"PREFS_REDIRECT_TO", 1);
									PreferenceManagerUi.setGetStorageErrorPreference(mContext, 4);
								}
								int a_textId;
								// Here status 33 shows the network popup, while the delete branch
								// maps 33 to the communication error text.
								if (res == 33) {
									a_textId = R.string.popup_network_issue;
								} else if (res == 32) {
									a_textId = R.string.popup_low_battery;
								} else if (res == 401) {
									a_textId = R.string.error_authentication_text;
								} else if (res == 20 || res == 25) {
									a_textId = R.string.error_communication;
								} else {
									a_textId = R.string.popup_technicalError;
								}
								// The only button exits, and its request code 117 makes
								// onActivityResult() finish the activity.
								PopupActivity.launchPopupNoNegative(mActivity,
										R.string.popup_error_title, a_textId, R.string.button_exit,
										117);
							}
							break;
						}
					}
	
					break;

				case 2: // delete items
					
					int status = a_Response.getStatus();
					
					switch (status) {
						
						case 0:
						// Status 11 (same request already running) counts as success for a delete.
						case 11:
							
							if (AppConfig.DEBUG)
								Log.d("CLONEPHONE", TAG + "onResponseReceived "
										+ "REQUEST_TYPE_DELETE_ITEMS " + "No Error");
							
							mIMainFlowUI.onDeleteRequestCompleted(true, true);
	
							break;
						default:
						{
							if (AppConfig.DEBUG)
								Log.d("CLONEPHONE", TAG + "onResponseReceived "
										+ "REQUEST_TYPE_DELETE_ITEMS " + "showError "
										+ a_Response.getErrorType() + " Status " + " : " + status);
							boolean close = false;
							int a_textId = 0;
							
							if (status == 33) {
								a_textId = R.string.error_communication;
							} else if (status == 32) {
								a_textId = R.string.popup_low_battery;
							} else if (status == 401) {
								a_textId = R.string.error_authentication_text;
								close = true;
							} else if (status == 20 || status == 25) {
								a_textId = R.string.error_communication;
							} else {
								a_textId = R.string.error_unknown_text;
							}
							// Code 1119 sends the user back to SplashScreen. Code 1118 only
							// reports the failed delete to the UI.
							if (close) {
								PopupActivity.launchPopupNoNegative(mActivity,
										R.string.popup_error_title, a_textId, R.string.button_ok,
										1119);
							} else {
								PopupActivity.launchPopupNoNegative(mActivity,
										R.string.popup_error_title, a_textId, R.string.button_ok,
										1118);
							}
						}
						break;
					}
	
					break;
		
				default:
					break;
	
			}
		}
	}
}
