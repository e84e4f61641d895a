/*
 * Restore-side wizard controller that gathers per-database storage figures from the Sync storage
 * provider and handles the remote occupied-space response. fetchStorageDataRemotely queues one
 * async query per database id plus a final LAST_TOKEN query. QueryHandler stores results in
 * mStorageTables by token and notifies the UI when the token-2 query completes. onResponseReceived
 * handles request type 3 with an error popup or a success callback and passes other responses, or
 * null, to the superclass.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.sync.client.provider.TStorage;

import java.util.HashMap;
import java.util.Map;

import uk.co.ee.clonephone.R;

public class RestoreFlowController extends WelcomeWizardFlowController {
	protected static final String TAG = "RestoreFlowController - ";

	/**
	 * Keyed by query token, which is also the storage type used in the query's selection.
	 */
	Map<Integer, TStorage> mStorageTables = new HashMap<Integer, TStorage>();
	QueryHandler mQueryHandler;
	public final static int REQUEST_CODE_TECHNICAL_ERROR = 117;
	public final static int REQUEST_CODE_DELETE_ERROR = 1118;
    public final static int REQUEST_CODE_DELETE_ERROR_AUTH_ERROR = 1119;

    private static final int LAST_TOKEN = 2;

    public RestoreFlowController(Context a_Context, Bundle savedInstanceState, IWelcomeFlowUI a_IWelcomeFlowUI,Activity a_Activity) {
        super(a_Context, savedInstanceState, a_IWelcomeFlowUI,a_Activity);
        mQueryHandler= new QueryHandler(a_Context);
    }


	/**
	 * Queries the storage data of the given databases.
	 * 
	 * @param a_DbIds
	 *            an array of Ids of the Databases
	 */
	public void fetchStorageDataRemotely(int[] a_DbIds) {

		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", "RestoreFlowController - fetchStorageDataRemote");//$NON-NLS-1$
		}

		Uri uri = Sync.Storage.CONTENT_URI;
		String[] projection = new String[] { "availablespace", "occupiedspace", "number" };

		int token = -1;

		// Example: ids {2, 4096} queue selections type=4 and type=32, then the final type=2 query.
		// An unlisted id keeps the previous token, or -1 if it comes first.
		for (int i = 0; i < a_DbIds.length; i++) {
			// map the database id to its storage type
			switch (a_DbIds[i]) {
			case 2:
				token = 4;
				break;
			case 2048:
				token = 8;
				break;
			case 4096:
				token = 32;
				break;
			case 8192:
				token = 64;
				break;
			case 8388608:
				token = 16;
				break;
			default:
				break;
			}

			if (uri != null) {
				mQueryHandler.startQuery(token, null, uri, projection, "type" + "="
						+ token, null, null);
			}

		}

        // The last query always uses LAST_TOKEN, and its completion is what triggers the UI
        // callback, so an empty id array still produces that callback.
        token = LAST_TOKEN;
		if (uri != null) {
			mQueryHandler.startQuery(token, null, uri, projection, "type" + "=" + token, null, null);
		}
	}

	/**
	 * inner class collecting Storage data with an async query handler.
	 */
	protected final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(Context a_Context) {
			super(a_Context.getContentResolver());
		}

		/**
		 * mContext is cast to Activity, so the controller needs an activity context. Results that
		 * arrive while the activity is finishing, or with a null cursor, are dropped.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor c) {

			// Ignore the result once the activity is finishing.
			if (!((Activity) mContext).isFinishing() && c != null) {
				boolean goOn;
				for (goOn = c.moveToFirst(); goOn; goOn = c.moveToNext()) {

					long availableSpace = c.getLong(0);
					long occupiedSpace = c.getLong(1);
					int number = c.getInt(2);
					TStorage tStorage = new TStorage(token, availableSpace, occupiedSpace, number);
					// Every row of a query is stored under the same token, so only the last row of
					// each cursor remains.
					mStorageTables.put(token, tStorage);
				}
				c.close();
			}

			// This runs whether or not the result was stored.
			if (token == 2) {
				if (AppConfig.DEBUG) {
					Log.v("CLONEPHONE_SRV", "RestoreFlowController - Storage Data Fetched");//$NON-NLS-1$
				}

                mIWelcomeFlowUI.onStorageDataFetchedRemotely();
			}

		}
	}


	public void onResponseReceived(IResponse a_Response) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onResponseReceived");
		}

		if (a_Response != null) {
			int status = a_Response.getStatus();
			int requestType = a_Response.getRequestType();

			switch (requestType) {
			case 3:
				/**
				 * Result of a retrieveOccupiedSpace request.
				 */
				int error=a_Response.getStatus();
				// Any non-zero status is an error; status 11 is shown only when
				// AppConfig.DISPLAY_ERROR_ON_SAME_REQUEST is set.
				if ( error!= 0){
	                if (AppConfig.DEBUG) {
	                    Log.d("CLONEPHONE", TAG + "onResponseReceived REQUEST_TYPE_RETRIEVE_OCCUPIED_SPACE showError "+a_Response.getErrorType());
	                }
	                if (AppConfig.DEBUG) {
	                    Log.d("CLONEPHONE", TAG + "onResponseReceived REQUEST_TYPE_RETRIEVE_OCCUPIED_SPACE showError  status  -  "+error);
	                }

		                // Show the error unless it is a cached one that should not be displayed again
		                if (  error!=11 || ( error==11 && AppConfig.DISPLAY_ERROR_ON_SAME_REQUEST) ) {

		                    int resId;

		                    // 20 and 25 give the communication message, 32 low battery, 33 network
		                    // issue and 401 authentication; any other code gets the
		                    // technical-error text.
		                    switch (error){
					        case 20:
		                    case 25:
		                        resId=R.string.error_communication;
		                        break;

		                    case 32:
		                        resId=R.string.error_low_battery_text;
		                        break;

		                    case 33:
		                        resId=R.string.popup_network_issue;
		                        break;

		                    case 401:
		                        resId=R.string.error_authentication_text;
		                        break;
                            default :
                                resId=R.string.popup_technicalError;
		                    }

                            // The popup offers only an exit button and reports back under
                            // REQUEST_CODE_TECHNICAL_ERROR; this path never calls
                            // onStorageRequestCompleted.
                            PopupActivity.launchPopupNoNegative(mActivity, R.string.popup_error_title,resId,R.string.button_exit,REQUEST_CODE_TECHNICAL_ERROR);

		                    // remember the storage check failure while no restore was done
		                    if (PreferenceManagerUi.getRestoreDonePreference(mContext) == 0) {
		                        // A restore-done value of 0, which is also the default when unset,
		                        // stores 2 as the storage-error step.
		                        PreferenceManagerUi.setGetStorageErrorPreference(mContext, 2);
		                    }
				        }

				} else {
	                if (AppConfig.DEBUG) {
	                    Log.d("CLONEPHONE", TAG + "onResponseReceived REQUEST_TYPE_RETRIEVE_OCCUPIED_SPACE No Error");
	                }

	                mIWelcomeFlowUI.onStorageRequestCompleted(false);
			}

				break;

			default:
				super.onResponseReceived(a_Response);
				break;
			}
		} else {
			super.onResponseReceived(a_Response);
		}
	}

}
