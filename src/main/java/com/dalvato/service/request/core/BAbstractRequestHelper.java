package com.dalvato.service.request.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.connector.RequestResponse;
import com.dalvato.util.PlatformLib;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BAbstractRequestHelper {
	
	private static final boolean DEBUG = AppConfig.DEBUG & true;

	private final String TAG = PlatformLib.getSimpleName(BAbstractRequestHelper.class) + " - ";
	
	// Callback on response received
	public interface IResponseReceiver {
		public void onResponseReceived(IResponse aResponse);
	}
	
	// Inner class to observe & receive response
	private class RequestObserver extends ContentObserver {

		private final String TAG = PlatformLib.getSimpleName(RequestObserver.class) + " - ";
		protected Uri _uri;
		
		/**
		 * Registers itself at once, with descendants included. Change callbacks run on the
		 * helper's _handler thread.
		 */
		private RequestObserver(Uri aUri) {
			super(_handler);
			if (AppConfig.DEBUG) 
				Log.v("CLONEPHONE_SRV", TAG + "RequestObserver() - registerContentObserver");
			_uri = aUri;
			_context.getContentResolver().registerContentObserver(_uri, true, this);
			if (AppConfig.DEBUG) 
				Log.v("CLONEPHONE_SRV", TAG + "RequestObserver() - registerContentObserver DONE");
		}
		
		/**
		 * True only when the observed uri and aUri compare as equal.
		 */
		public boolean isObserve(Uri aUri) {
			if (AppConfig.DEBUG) 
				Log.d("CLONEPHONE_SRV", TAG + "isObserve() - compare observed uri=" + _uri + " with new uri=" + aUri);
			if (_uri.compareTo(aUri) == 0) {
				if (AppConfig.DEBUG) 
					Log.d("CLONEPHONE_SRV", TAG + "isObserve() - uri = " + _uri + " is observed.");
				return true;
			}
			if (AppConfig.DEBUG) 
				Log.d("CLONEPHONE_SRV", TAG + "isObserve() - uri = " + _uri + " is not observed.");
			return false;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			if (AppConfig.DEBUG) 
				Log.v("CLONEPHONE_SRV", TAG + "RequestObserver.onChange() - uri = " + _uri);
			int retried = 0;
			try {
				// Columns are read by position, so the order of
				// RequestTables.RequestData.PROJECTION must keep request type at 1, status at 14,
				// response value at 15, error type at 16, error message at 17 and the retried flag
				// at 19.
				Cursor cur = _context.getContentResolver().query(_uri, RequestTables.RequestData.PROJECTION, null, null, null);
				if (cur != null) {
					RequestResponse res = new RequestResponse();
					if (cur.moveToFirst() && res != null) {
						res.setRequestType(cur.getInt(1));
						res.setStatus(cur.getInt(14));
						res.setResponseValue(cur.getString(15));
						res.setErrorType(cur.getInt(16));
						res.setErrorMessage(cur.getString(17));
						retried = cur.getInt(19);
						// A retried value of 0 means the response is final, so the row is deleted;
						// any other value keeps the row so the next response can be written to the
						// same uri.
						if (retried == 0) {
							if (AppConfig.DEBUG) 
								Log.d("CLONEPHONE_SRV", TAG + "RequestObserver.onChange() - removing uri = " + _uri);
							_context.getContentResolver().delete(_uri, null, null);
						} else {
							if (AppConfig.DEBUG) 
								Log.d("CLONEPHONE_SRV", TAG + "RequestObserver.onChange() - RETRIED so not removing uri = " + _uri);
						}
						// The receiver is called after the row is deleted, so it gets only the
						// copied values in the response, not the row.
						if (_receiver != null) {
							_receiver.onResponseReceived(res);
						} else {
							Log.e("CLONEPHONE_SRV", TAG + "onChange error: no _receiver");
						}
					} else {
						Log.e("CLONEPHONE_SRV", TAG + "onChange error: no response");
					}
					cur.close();
				} else {
					Log.e("CLONEPHONE_SRV", TAG + "onChange error: cursor null on query uri = " + _uri);
				}
			} catch (Exception e) {
				Log.e("CLONEPHONE_SRV", TAG + "onChange - uri = " + _uri, e);
			}
			
			// The observer stays registered only when retried is exactly 1. If the query fails or
			// throws, retried is still 0, so the observer is unregistered.
			if (retried != 1) {
				// If not retried, unregister observer (else, it will stay to observe upcoming response)
				_context.getContentResolver().unregisterContentObserver(this);
				// The observer leaves the list only once unregistered, so close() and a later
				// setObserver for the same uri still find one that stays registered.
				_observerList.remove(this);
			}
		}
	}
	
	protected Context _context;
	protected IResponseReceiver _receiver;
	protected ArrayList _observerList;

	protected Handler _handler;
	
	/**
	 * new Handler() binds to the Looper of the calling thread, so the helper must be built on a
	 * thread that has one; on Android it throws otherwise. Observer callbacks are delivered on
	 * that thread.
	 */
	public BAbstractRequestHelper(Context aContext, IResponseReceiver aReceiver) {
		_context = aContext;
		_receiver = aReceiver;
		_observerList = new ArrayList();
		_handler = new Handler();
	}
	
	/**
	 * Builds the request type and the parameters joined by ";", then hashes the result. For
	 * example, type 3 with {"a","b"} hashes "3;a;b", and a null array hashes just "3". A null
	 * element is appended as "null". The same type and parameters always give the same id.
	 */
	protected int getOperationId(int aRequestType, String[] aParameters) {
		StringBuilder str = new StringBuilder();
		str.append(aRequestType);
		if (aParameters != null) {
			for (int i=0; i<aParameters.length; i++) {
				str.append(";");
				str.append(aParameters[i]);
			}
		}
		// Math.abs keeps the id non-negative for ordinary hash values.
		return Math.abs(str.toString().hashCode());
	}
	
	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				null, null, null, null, null,  
				-1, -1, -1, 
				-1L, -1L);
	}

	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aStringParam1
	 * @param aStringParam2
	 * @param aIntParam1
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, String aStringParam1, String aStringParam2, 
			int aIntParam1) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, aStringParam2, null, null, null,  
				aIntParam1, -1, -1, 
				-1L, -1L);
	}
	
	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aStringParam1
	 * @param aStringParam2
	 * @param aIntParam1
	 * @param aIntParam2
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, String aStringParam1, String aStringParam2, 
			int aIntParam1, int aIntParam2) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, aStringParam2, null, null, null,  
				aIntParam1, aIntParam2, -1, 
				-1L, -1L);
	}

	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aStringParam1
	 * @param aStringParam2
	 * @param aStringParam3
	 * @param aIntParam1
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, String aStringParam1, String aStringParam2, 
			String aStringParam3, int aIntParam1) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, aStringParam2, aStringParam3, null, null,  
				aIntParam1, -1, -1, 
				-1L, -1L);
	}

	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aStringParam1
	 * @param aLongParam1
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, String aStringParam1, long aLongParam1) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, null, null, null, null,  
				-1, -1, -1, 
				aLongParam1, -1L);
	}

	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aStringParam1
	 * @param aStringParam2
	 * @param aStringParam3
	 * @param aStringParam4
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, String aStringParam1, String aStringParam2, 
			String aStringParam3, String aStringParam4) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, aStringParam2, aStringParam3, aStringParam4, null,  
				-1, -1, -1, 
				-1L, -1L);
	}

	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aStringParam1
	 * @param aIntParam1
	 * @param aIntParam2
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, String aStringParam1, int aIntParam1, 
			int aIntParam2) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, null, null, null, null,  
				aIntParam1, aIntParam2, -1, 
				-1L, -1L);
	}

	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aStringParam1
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, String aStringParam1) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, null, null, null, null,  
				-1, -1, -1, 
				-1L, -1L);
	}

	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aStringParam1
	 * @param aStringParam2
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, String aStringParam1, String aStringParam2) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, aStringParam2, null, null, null,  
				-1, -1, -1, 
				-1L, -1L);
	}
	
	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aStringParam1
	 * @param aStringParam2
	 * @param aStringParam3
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, String aStringParam1, String aStringParam2,
			String aStringParam3) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, aStringParam2, aStringParam3, null, null,  
				-1, -1, -1, 
				-1L, -1L);
	}
	
	/**
	 * Insert request into the request table using retry policy. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aRetryPolicy
	 * @param aStringParam1
	 * @param aIntParam1
	 * @param aIntParam2
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, int aRetryPolicy, String aStringParam1, 
			int aIntParam1, int aIntParam2) {
		sendRequest(aOperationId, aRequestType, aRequestMode, aRetryPolicy,  
				aStringParam1, null, null, null, null,  
				aIntParam1, aIntParam2, -1, 
				-1L, -1L);
	}

	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aIntParam1
	 * @param aIntParam2
	 * @param aIntParam3
	 * @param aStringParam1
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, int aIntParam1, int aIntParam2, int aIntParam3, 
			String aStringParam1) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, null, null, null, null,  
				aIntParam1, aIntParam2, aIntParam3, 
				-1L, -1L);
	}

	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aLongParam1
	 * @param aLongParam2
	 * @param aIntParam1
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, long aLongParam1, long aLongParam2, int aIntParam1) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				null, null, null, null, null,  
				aIntParam1, -1, -1, 
				aLongParam1, aLongParam2, null);
	}

	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aIntParam1
	 * @param aIntParam2
	 * @param aIntParam3
	 * @param aStringParam1
	 * @param aStringParam2
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, int aIntParam1, int aIntParam2, int aIntParam3, 
			String aStringParam1, String aStringParam2) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, aStringParam2, null, null, null,  
				aIntParam1, aIntParam2, aIntParam3, 
				-1L, -1L);
	}

	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aIntParam1
	 * @param aIntParam2
	 * @param aIntParam3
	 * @param aStringParam1
	 * @param aStringParam2
	 * @param aStringParam3
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, int aIntParam1, int aIntParam2, int aIntParam3, 
			String aStringParam1, String aStringParam2, String aStringParam3) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, aStringParam2, aStringParam3, null, null,  
				aIntParam1, aIntParam2, aIntParam3, 
				-1L, -1L);
	}

	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aStringParam1
	 * @param aStringParam2
	 * @param aStringParam3
	 * @param aStringParam4
	 * @param aIntParam1
	 * @param aIntParam2
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, String aStringParam1, String aStringParam2, 
			String aStringParam3, String aStringParam4, int aIntParam1, 
			int aIntParam2) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, aStringParam2, aStringParam3, aStringParam4, null,  
				aIntParam1, aIntParam2, -1, 
				-1L, -1L);
	}

	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aStringParam1
	 * @param aStringParam2
	 * @param aStringParam3
	 * @param aStringParam4
	 * @param aStringParam5
	 * @param aIntParam1
	 * @param aIntParam2
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, String aStringParam1, String aStringParam2, 
			String aStringParam3, String aStringParam4, String aStringParam5, 
			int aIntParam1, int aIntParam2) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, aStringParam2, aStringParam3, aStringParam4, aStringParam5,  
				aIntParam1, aIntParam2, -1, 
				-1L, -1L);
	}

	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aStringParam1
	 * @param aStringParam2
	 * @param aStringParam3
	 * @param aStringParam4
	 * @param aStringParam5
	 * @param aIntParam1
	 * @param aIntParam2
	 * @param aIntParam3
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, String aStringParam1, String aStringParam2, 
			String aStringParam3, String aStringParam4, String aStringParam5, 
			int aIntParam1, int aIntParam2, int aIntParam3) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, aStringParam2, aStringParam3, aStringParam4, aStringParam5,  
				aIntParam1, aIntParam2, aIntParam3, 
				-1L, -1L);
	}
	
	/**
	 * Insert request into the request table together with a Bundle. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aStringParam1
	 * @param aBundle
	 */
	protected void sendRequest( int aOperationId, int aRequestType, 
			int aRequestMode, String aStringParam1, Bundle aBundle) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, null, null, null, null,  
				-1, -1, -1, 
				-1L, -1L, aBundle);
	}

	/**
	 * Insert request into the request table together with a Bundle. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aStringParam1
	 * @param aStringParam2
	 * @param aBundle
	 */
	protected void sendRequest(int aOperationId, int aRequestType, 
			int aRequestMode, String aStringParam1, String aStringParam2, Bundle aBundle) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				aStringParam1, aStringParam2, null, null, null,  
				-1, -1, -1, 
				-1L, -1L, aBundle);
	}
	
	/**
	 * Insert request into the request table together with a Bundle. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aBundle
	 */
	protected void sendRequest(int aOperationId, int aRequestType, 
			int aRequestMode, Bundle aBundle) {
		sendRequest(aOperationId, aRequestType, aRequestMode, -1,  
				null, null, null, null, null,  
				-1, -1, -1, 
				-1L, -1L, aBundle);
	}
	
	/**
	 * Insert request into the request table using retry policy. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aRetryPolicy
	 * @param aStringParam1
	 * @param aStringParam2
	 * @param aStringParam3
	 * @param aStringParam4
	 * @param aStringParam5
	 * @param aIntParam1
	 * @param aIntParam2
	 * @param aIntParam3
	 * @param aLongParam1
	 * @param aLongParam2
	 */
	protected void sendRequest(int aOperationId, int aRequestType, 
			int aRequestMode, int aRetryPolicy, String aStringParam1, 
			String aStringParam2, String aStringParam3, String aStringParam4, 
			String aStringParam5, int aIntParam1, int aIntParam2, 
			int aIntParam3, long aLongParam1, long aLongParam2) {
		sendRequest(aOperationId, aRequestType, aRequestMode, aRetryPolicy, 
				aStringParam1, aStringParam2, aStringParam3, aStringParam4, aStringParam5, 
				aIntParam1, aIntParam2, aIntParam3, aLongParam1, aLongParam2, null);
	}
	
	/**
	 * Insert request into the request table. Response will be returned to
	 * IResponseReceiver previously passed into object constructor. 
	 * 
	 * @param aOperationId
	 * @param aRequestType
	 * @param aRequestMode
	 * @param aRetryPolicy
	 * @param aStringParam1
	 * @param aStringParam2
	 * @param aStringParam3
	 * @param aStringParam4
	 * @param aStringParam5
	 * @param aIntParam1
	 * @param aIntParam2
	 * @param aIntParam3
	 * @param aLongParam1
	 * @param aLongParam2
	 * @param aBundle
	 */
	protected void sendRequest(int aOperationId, int aRequestType, 
			int aRequestMode, int aRetryPolicy, String aStringParam1, 
			String aStringParam2, String aStringParam3, String aStringParam4, 
			String aStringParam5, int aIntParam1, int aIntParam2, 
			int aIntParam3, long aLongParam1, long aLongParam2, 
			Bundle aBundle) {
		if (AppConfig.DEBUG) 
			Log.d("CLONEPHONE_SRV",TAG + aOperationId + " - sendRequest()");
		
		// Init ContentValues
		final ContentValues values = new ContentValues(15);
		
		values.put("_operation_id", aOperationId);
		values.put("_request_type", aRequestType);
		values.put("_request_mode", aRequestMode);
		values.put("_retry_policy", aRetryPolicy);
		values.put("_string_param1", aStringParam1);
		values.put("_string_param2", aStringParam2);
		values.put("_string_param3", aStringParam3);
		values.put("_string_param4", aStringParam4);
		values.put("_string_param5", aStringParam5);
		values.put("_integer_param1", aIntParam1);
		values.put("_integer_param2", aIntParam2);
		values.put("_integer_param3", aIntParam3);
		values.put("_long_param1", aLongParam1);
		values.put("_long_param2", aLongParam2);
		// The Bundle is stored only when one is given; otherwise _bundle_param is left out of the
		// insert.
		if (aBundle != null) {
			putBundle(aBundle, values);
		}
		values.put("_status", -1);
		// Insert request into the request table
		final Runnable sendRequest = new Runnable() {
			public void run() {
				// The insert and the observer setup run on the calling thread, because the
				// Runnable is run directly and not posted.
				Uri uri = _context.getContentResolver().insert(RequestTables.RequestData.CONTENT_URI, values);
				if (uri != null) {
					// Set observer on this uri
					setObserver(uri, aRequestMode);					
				} else {
					// Else, something went wrong: send error response to receiver
					Log.e("CLONEPHONE_SRV",TAG + aOperationId + " - sendRequest failed");
					// When the insert returns no uri, no observer is created. The receiver, if
					// any, gets a response with status 11 that carries only the request type.
					if (_receiver != null) {
						RequestResponse response = new RequestResponse();
						response.setRequestType(aRequestType);
						response.setStatus(11);
						_receiver.onResponseReceived(response);
					}
				}
			}
		};	

		sendRequest.run();
	}
		
	/**
	 * Creates and records an observer for the inserted row.
	 */
	private void setObserver(Uri aUri, int aRequestMode) {

		if (AppConfig.DEBUG) 
			Log.d("CLONEPHONE_SRV",TAG + "setObserver() uri=" + aUri + " RequestMode=" + aRequestMode);
		// Mode 1 always gets a new observer, even when the uri is already watched. Other modes
		// reuse an existing observer for an equal uri.
		if (aRequestMode != 1) {
			// For request modes other than 1, check if this uri is already observed.
			// If yes, return
			for (int i=0; i<_observerList.size(); i++) {
				RequestObserver observer = (RequestObserver)_observerList.get(i);
				if (observer != null && observer.isObserve(aUri)) {
					if (AppConfig.DEBUG) 
						Log.d("CLONEPHONE_SRV",TAG + "setObserver() uri=" + aUri + " already observed.");
					return;  
				}
			}
			if (AppConfig.DEBUG) 
				Log.d("CLONEPHONE_SRV",TAG + "setObserver() uri=" + aUri + " not observed: create new RequestObserver.");
		}
		
		// Create new RequestObserver to observe uri
		RequestObserver observer = new RequestObserver(aUri);
		_observerList.add(observer);
	}
	
	/**
	 * Stores the Bundle as its Parcel bytes in _bundle_param. The reader must unmarshall these
	 * bytes with the same Parcel layout.
	 */
	protected void putBundle(Bundle aBundle, ContentValues values) {
		// Marshall bundle into byte array
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(aBundle);
		
		byte marshalledBytes[] = parcel.marshall();		
		
		values.put("_bundle_param", marshalledBytes);
	}
	
	/**
	 * Unregisters every observer still in the list. Observers that already handled their final
	 * response have removed themselves and are not touched here.
	 */
	public void close() {
		Iterator iter = _observerList.iterator();
		while(iter.hasNext()) {
			RequestObserver observer = (RequestObserver)iter.next();
			_context.getContentResolver().unregisterContentObserver(observer);
		}
	}
}
