/*
 * Keeps failed requests in a map keyed by operation id and replays them from their stored data
 * once the network comes back. addQueue uses the handle's retry policy and the last status to
 * decide whether a request qualifies, and caps retries at the configured maximum; status 26
 * bypasses the policy check and replays at once. networkConnected takes a snapshot of the map and
 * empties it, then for each handle reads the stored row through the content resolver, increments
 * the attempt count and passes the request back to RequestManager.addRequest. The map is shared
 * state, and every access to it synchronizes on the map itself.
 */
package com.dalvato.service.request.core;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.NetworkManager;

import java.util.HashMap;
import java.util.Map;

public class BRequestRetryManager implements NetworkManager.NetworkEventListener {

	private static final String TAG = "BRequestRetryManager - ";

	/**
	 * Upper bound on attempts; a handle is queued only while its _nbAttempts is below this value,
	 * so the default of 0 refuses every handle whose count is zero or more.
	 */
	private int _maxUnsuccessfulAttemps = 0;
	/**
	 * Raw map from Integer operation id to TRequestHandle, also used as the lock object; queuing
	 * the same id again replaces the earlier handle.
	 */
	protected Map _requestHandles = new HashMap(); // represents list of RequestHandle

	/**
	 * NETWORK_AVAILABLE accepts statuses 33 and 20, SERVICE_AVAILABLE accepts those plus 503, and
	 * NONE accepts none (see checkPolicy).
	 */
	public static final int RETRY_POLICY_NONE = 0;
	public static final int RETRY_POLICY_NETWORK_AVAILABLE = 1;
	public static final int RETRY_POLICY_SERVICE_AVAILABLE = 2;

	private Context _context;
	private RequestManager _requestManager;

	public BRequestRetryManager(Context a_Context, int a_MaxUnsuccessfulAttemps,
			NetworkManager.INetworkEventRegister a_NetworkEventRegister, RequestManager a_RequestManager) {
		_context = a_Context;
		_maxUnsuccessfulAttemps = a_MaxUnsuccessfulAttemps;
		_requestManager = a_RequestManager;

		if (a_NetworkEventRegister != null) {
			// The listener callbacks below are wired up here; when the register is null only an
			// error is logged and the object is still built.
			a_NetworkEventRegister.registerNetworkEvent(this);
		} else
			Log.e("CLONEPHONE_SRV",
					TAG + "BRequestRetryManager: NetworkEventRegister null");
	}

	/**
	 * Returns true only when the status is in the set accepted by the handle's policy. For
	 * example, status 503 gives false under policy 1 and true under policy 2; a null handle or an
	 * unknown policy also gives false.
	 */
	private boolean checkPolicy(RequestManager.TRequestHandle a_RequestHandle, int a_StatusCode) {
		boolean applies = false;

		if (a_RequestHandle != null) {
			switch (a_RequestHandle._retryPolicy) {
			case RETRY_POLICY_NONE:
				break;
			case RETRY_POLICY_NETWORK_AVAILABLE:
				applies = ((a_StatusCode == 33)
						|| (a_StatusCode == 20) ? true
						: false);
				break;
			case RETRY_POLICY_SERVICE_AVAILABLE:
				applies = ((a_StatusCode == 33)
						|| (a_StatusCode == 20)
						|| (a_StatusCode == 503) ? true
						: false);
				break;
			default:
				Log.e("CLONEPHONE_SRV", TAG + "checkPolicy: unknown policy = "
						+ a_RequestHandle._retryPolicy);
				break;
			}
		} else {
			Log.e("CLONEPHONE_SRV", TAG + "checkPolicy: operation null");
			applies = false;
		}

		return applies;
	}

	/**
	 * Puts the request in the retry queue when its retry policy applies to the
	 * given status (or the status is the waiting status) and the maximum number
	 * of attempts is not reached. With the waiting status the request is
	 * executed again at once.
	 * 
	 * @param a_RequestHandle RequestHandle to queue
	 * @param lastRequestError status of the last attempt
	 * @return true if the request was queued, false if not
	 */
	public boolean addQueue(RequestManager.TRequestHandle a_RequestHandle, int lastRequestError) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "addQueue");

		synchronized (_requestHandles) {
			if (a_RequestHandle != null)
			{
				// Status 26 is accepted whatever the policy, so even a RETRY_POLICY_NONE handle is
				// queued with it.
				if (checkPolicy(a_RequestHandle, lastRequestError)
						|| lastRequestError == 26) {
					// With a maximum of 3, a handle at 2 attempts is queued and one at 3 is
					// refused.
					if (a_RequestHandle._nbAttempts < _maxUnsuccessfulAttemps) {
						_requestHandles.put(new Integer(a_RequestHandle._operationId),
								a_RequestHandle);
						// For status 26 the handle is both kept in the map and re-executed
						// immediately; true is still returned if its stored data cannot be found.
						if (lastRequestError == 26) {
							// recupere les data d'origine
							RequestProvider.TRequestData reqData = getRequestData(
									_context, a_RequestHandle._operationId);
							if (reqData != null) {
								// Incremented before the call so the new request carries the
								// number of the attempt it starts.
								a_RequestHandle._nbAttempts++;
								// on mets le n° de la prochaine attetpe dans le RequestHandle
								executeRequest(reqData, a_RequestHandle._nbAttempts);
							} else
								Log.e("CLONEPHONE_SRV", TAG
										+ "addQueue: no data associate with operation id = "
										+ a_RequestHandle._operationId);
						}
						return true;
					} else {
						if (AppConfig.DEBUG)
							Log.d("CLONEPHONE_SRV", TAG
									+ "addQueue: number of attemps exceeded");
						return false;
					}
				} else {
					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE_SRV", TAG
								+ "addQueue: policy doesn't apply = "
								+ a_RequestHandle._retryPolicy);
					return false;
				}

			} else {
				Log.e("CLONEPHONE_SRV", TAG + "addQueue: operation null");
				return false;
			}
		}
	}

	public boolean removeQueue(int a_OperationId) {
		boolean exceponly = false;

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "removeQueue");

		synchronized (_requestHandles) {
			// Id 0 is treated as no operation and always yields false.
			if (a_OperationId != 0) {
				if (_requestHandles.remove(new Integer(a_OperationId)) != null)
					exceponly = true;
			} else
				Log.e("CLONEPHONE_SRV", TAG + "removeQueue: operation null");

			return exceponly;
		}
	}

	public boolean removeQueue(RequestManager.TRequestHandle a_RequestHandle) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "removeQueue");

		// A null handle yields false without touching the map.
		if (a_RequestHandle != null)
			return removeQueue(a_RequestHandle._operationId);
		else
			return false;
	}

	private RequestProvider.TRequestData getRequestData(Context a_Context, int a_OperationId) {
		Uri reqDataUri;
		Cursor cursor = null;
		RequestProvider reqProvider;
		RequestProvider.TRequestData requestData = null;

		if (AppConfig.DEBUG)
			Log
					.d("CLONEPHONE_SRV", TAG + "getRequestData operation ID = "
							+ a_OperationId);

		if (a_Context != null) {
			// The row is addressed by appending the operation id to the request-data content URI.
			reqDataUri = ContentUris.withAppendedId(RequestTables.RequestData.CONTENT_URI,
					a_OperationId);
			try {
				cursor = a_Context.getContentResolver().query(reqDataUri,
						RequestTables.RequestData.PROJECTION, null, null, null);
				if (cursor != null) {
					// Only the first row of the cursor is read.
					if (cursor.moveToFirst()) {
						reqProvider = new RequestProvider();
						requestData = reqProvider.new TRequestData();
						// Column indices follow the order of RequestTables.RequestData.PROJECTION;
						// index 13 holds the bundle blob, read last below, so reordering the
						// projection would shift every field.
						requestData.OperationId = cursor.getInt(0);
						requestData.RequestType = cursor.getInt(1);
						requestData.RequestMode = cursor.getInt(2);
						requestData.StringParam1 = cursor.getString(3);
						requestData.StringParam2 = cursor.getString(4);
						requestData.StringParam3 = cursor.getString(5);
						requestData.StringParam4 = cursor.getString(6);
						requestData.StringParam5 = cursor.getString(7);
						requestData.IntegerParam1 = cursor.getInt(8);
						requestData.IntegerParam2 = cursor.getInt(9);
						requestData.IntegerParam3 = cursor.getInt(10);
						requestData.LongParam1 = cursor.getLong(11);
						requestData.LongParam2 = cursor.getLong(12);
						requestData.Status = cursor.getInt(14);
						requestData.ResponseValue = cursor.getString(15);
						requestData.ErrorType = cursor.getInt(16);
						requestData.ErrorMessage = cursor.getString(17);
						requestData.RetryPolicy = cursor.getInt(18);
						requestData.Retried = cursor.getInt(19);
						requestData.BundleParam = cursor.getBlob(13);
					} else
						Log.e("CLONEPHONE_SRV", TAG
								+ "getRequestData: cursor empty");
				} else
					Log.e("CLONEPHONE_SRV", TAG + "getRequestData: cursor null");
			} catch (IllegalArgumentException exception) {
				// Only IllegalArgumentException is caught here; any other exception propagates
				// after the finally block closes the cursor.
				Log.e("CLONEPHONE_SRV", TAG + "getRequestData ", exception);
				requestData = null;
			} finally {
				// Closing in finally releases the cursor on success, on an empty result and on an
				// exception.
				if (cursor != null)
					cursor.close();
			}
		} else
			Log.e("CLONEPHONE_SRV", TAG + "getRequestData: context null");

		return requestData;
	}

	private void executeRequest(RequestProvider.TRequestData a_RequestData, int a_NbAttempts) {
		Parcel parcel;
		Bundle bundle = null;

		if (a_RequestData == null)
			Log.e("CLONEPHONE_SRV", TAG
					+ "executeRequest request datas null");

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "executeRequest operation ID = "
					+ a_RequestData.OperationId);

		// BundleParam holds marshalled Parcel bytes; after unmarshall the read position sits at
		// the end, so it is reset to 0 before readBundle.
		if (a_RequestData.BundleParam != null) {
			parcel = Parcel.obtain();
			parcel.unmarshall(a_RequestData.BundleParam, 0, a_RequestData.BundleParam.length);
			parcel.setDataPosition(0);
			bundle = parcel.readBundle();
		}

		// String, int and long parameters are packed into arrays in column order, and the attempt
		// number is passed last so the new request knows how many tries preceded it.
		_requestManager.addRequest(a_RequestData.OperationId, a_RequestData.RequestType,
				a_RequestData.RequestMode, a_RequestData.RetryPolicy, new String[] {
						a_RequestData.StringParam1, a_RequestData.StringParam2,
						a_RequestData.StringParam3, a_RequestData.StringParam4,
						a_RequestData.StringParam5 }, new int[] { a_RequestData.IntegerParam1,
						a_RequestData.IntegerParam2, a_RequestData.IntegerParam3 },
				new long[] { a_RequestData.LongParam1, a_RequestData.LongParam2 }, bundle,
				a_NbAttempts);
	}

	public boolean hasOperation(int a_OperationId) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "hasOperation operation ID = "
					+ a_OperationId);
		synchronized (_requestHandles) {
			// The int argument is autoboxed to Integer, matching the keys that addQueue stores, so
			// equal ids are found by value.
			boolean bRet = _requestHandles.containsKey(a_OperationId);
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE_SRV", TAG + "hasOperation return "+ bRet);
			return bRet;
		}
	}

	public void networkConnected() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "networkConnected");

		if (_requestHandles == null)
			Log
					.e("CLONEPHONE_SRV", TAG
							+ "networkConnected - internal error: list of request handles not initialized");
		else {
			RequestManager.TRequestHandle reqHandle;
			RequestProvider.TRequestData reqData;
			Object[] aHandles;

			synchronized (_requestHandles) {

				// Copying and clearing under the lock lets addQueue calls made while the loop
				// below runs land in the emptied map instead of being wiped by a later clear.
				aHandles = _requestHandles.values().toArray();
				// on fait le clear ici
				_requestHandles.clear();
			}

			Log.i("CLONEPHONE_SRV", TAG + "networkConnected: will retry "
					+ aHandles.length + " requests.");
			for (int i = 0; i < aHandles.length; i++) {
				reqHandle = (RequestManager.TRequestHandle) aHandles[i];
				if (reqHandle != null) {
					if (AppConfig.DEBUG)
						Log
								.d("CLONEPHONE_SRV", TAG
										+ "networkConnected: retry handle id = "
										+ reqHandle._operationId);

					// If no stored row exists the handle is dropped, since the map was already
					// cleared above.
					reqData = getRequestData(_context, reqHandle._operationId);
					if (reqData != null)
					{
						// Same ordering as in addQueue: the count is raised first so
						// executeRequest receives the number of the new attempt.
						reqHandle._nbAttempts++;
						executeRequest(reqData, reqHandle._nbAttempts);
					}
					else
						Log
								.e("CLONEPHONE_SRV", TAG
										+ "networkConnected: no data associate with operation id = "
										+ reqHandle._operationId);

				} else
					Log.e("CLONEPHONE_SRV", TAG
							+ "networkConnected: operation null");
			}
		}
	}

	/**
	 * Network switches and disconnections take no action; queued handles wait for the next
	 * networkConnected.
	 */
	public void networkSwitch() {
	}

	public void networkDisConnected() {
	}
}
