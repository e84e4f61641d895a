package com.dalvato.service.request.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.BAppConfig;
import com.dalvato.httpclient.BHttpClientFactory;
import com.dalvato.httpclient.IHttpClient;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.util.PlatformLib;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestManager extends BAbstractServiceComponent
{
	private final static String TAG = "RequestManager - ";

	private final static boolean DEBUG			= AppConfig.DEBUG & false;

	/**
	 * 180 * 1000 = 180000 ms, three minutes. It is used only for requests with
	 * REQUEST_MODE_LONG_CONNECTION.
	 */
	public static final int DEFAULT_LONG_CONNECTION_TIMEOUT = 180 * 1000; // in milliseconds

	/**
	 * Upper bound for MaxUnsuccessfulAttemps. A configured 0 is also mapped to this value.
	 */
	public static final int MAX_ATTEMPS = 200;

	//-------------------------------------------------------------------------------------------
	public static final int	RESULT_UNKNOWN = -1;
	public static final int	RESULT_OK = 0;
	public static final int	RESULT_NOT_MODIFIED = 1;

	//-------------------------------------------------------------------------------------------
	public static final int	ERROR_COMMUNICATION	= 20;
	public static final int	ERROR_NO_CERTIFICATE	= 21;
	public static final int	ERROR_SERVER_NO_RESPONSE = 24;
	public static final int	ERROR_CONNECTION_TIME_OUT = 25;
	public static final int	ERROR_COMMUNICATION_RETRY = 26;
	public static final int	ERROR_INTERNAL = 10;
	public static final int	ERROR_SAME_REQUEST_ONGOING = 11;
	public static final int ERROR_MISSING_PARAMETER = 12;
	public static final int ERROR_INVALID_PARAMETER = 13;
	public static final int	ERROR_APPLICATION = 30;
	public static final int	ERROR_SIM_SWAP_FORBIDDEN = 31;
	public static final int	ERROR_LOW_BATTERY = 32;
	public static final int	ERROR_NETWORK_UNAVAILABLE = 33;

	public static final int ERROR_PASSWORD_DONT_MATCH = 34;
	
	/**
	 * Error codes share one int space with HTTP status codes: 401, 403, 404, 500 and 503 appear
	 * here as themselves. New internal codes must stay clear of those values. ERROR_FORBIDDEN (22)
	 * is distinct from ERROR_HTTP_FORBIDDEN (403).
	 */
	public static final int ERROR_AUTHENTICATION = HttpURLConnection.HTTP_UNAUTHORIZED;
	public static final int ERROR_FORBIDDEN		= 22;
	public static final int ERROR_PRECONDITION_FAILED = 23;
	
	public static final int ERROR_HTTP_FORBIDDEN = HttpURLConnection.HTTP_FORBIDDEN;
	public static final int ERROR_NOT_FOUND     = HttpURLConnection.HTTP_NOT_FOUND;

	public static final int ERROR_SERVER_INTERNAL = HttpURLConnection.HTTP_INTERNAL_ERROR;
	public static final int ERROR_SERVER_UNAVAILABLE = HttpURLConnection.HTTP_UNAVAILABLE;

	//-------------------------------------------------------------------------------------------
	public static final String[] REQUEST_PROJECTION = new String[]
	{
		"_operation_id",		// index=0
		"_request_type",		// index=1
		"_request_mode",		// index=2
		"_string_param1",		// index=3
		"_string_param2",		// index=4
		"_string_param3",		// index=5
		"_string_param4",		// index=6
		"_string_param5",		// index=7
		"_integer_param1",		// index=8
		"_integer_param2",		// index=9
		"_integer_param3",		// index=10
		"_long_param1",			// index=11
		"_long_param2",			// index=12
		"_bundle_param",		// index=13
		"_retry_policy",		// index=14
	};

	//-------------------------------------------------------------------------------------------
	public final static int	OPERATION_ID_COLUMN_INDEX = 0;
	/**
	 * Each index is the position of its column in REQUEST_PROJECTION, so the array and these
	 * constants must be reordered together.
	 */
	public final static int	REQUEST_TYPE_COLUMN_INDEX = 1;
	public final static int	REQUEST_MODE_COLUMN_INDEX = 2;
	public final static int	STRING_PARAM1_COLUMN_INDEX = 3;
	public final static int	STRING_PARAM2_COLUMN_INDEX = 4;
	public final static int	STRING_PARAM3_COLUMN_INDEX = 5;
	public final static int	STRING_PARAM4_COLUMN_INDEX = 6;
	public final static int	STRING_PARAM5_COLUMN_INDEX = 7;
	public final static int	INTEGER_PARAM1_COLUMN_INDEX = 8;
	public final static int	INTEGER_PARAM2_COLUMN_INDEX = 9;
	public final static int	INTEGER_PARAM3_COLUMN_INDEX = 10;
	public final static int	LONG_PARAM1_COLUMN_INDEX = 11;
	public final static int	LONG_PARAM2_COLUMN_INDEX = 12;
	public final static int	BUNDLE_PARAM_COLUMN_INDEX = 13;
	public final static int	RETRY_POLICY_COLUMN_INDEX = 14;

	//-------------------------------------------------------------------------------------------
	public static final int	REQUEST_MODE_FORCE_ENQUEUE = 1;		/* Force request to be enqueued even if the same request is ongoing */
	public static final int	REQUEST_MODE_NO_RETRY	= 2;/* Do not retry the request in case of error */


	/**
	 * Request modes are single bits, combined with OR and tested with &. A new mode needs the next
	 * free power of two, 8.
	 */
	public static final int REQUEST_MODE_LONG_CONNECTION = 4;

	protected Context _context;
	protected String _serviceUrl;
	protected String _appId;
	protected ThreadPoolExecutor _executor;

	private int _defaultPoolLength;

	/**
	 * Requests queue.
	 */
	protected BlockingQueue _worksQueue = new ArrayBlockingQueue(50);

	/**
	 * Rejected execution handler.
	 */
	protected RejectedExecutionHandler _executionHandler = new RejectedExecutionHandelerImpl();

	/**
	 * Request factory to build command implementation.
	 */
	protected IRequestFactory _requestFactory;
	
	/**
	 * Request provider.
	 */
	protected RequestProvider _requestProvider;

	/**
	 * List of ongoing operations in the executor.
	 */
	protected Map _ongoingOperations = new HashMap();

	/**
	 * Retry manager.
	 */
	protected BRequestRetryManager _requestRetryManager;
	
	private int _connectionTimeout;
	private int _longConnectionTimeout;

	private String _debugMsisdn;

	protected int _defaultRetryPolicy;
	//-------------------------------------------------------------------------------------------
	/**
	 * Constructor.
	 */
	public RequestManager()
	{
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * onCreate.
	 *
	 * @param	a_ServiceManager
	 * @param	a_ConfigParameters
	 * @param a_ShareObjects
	 */
	@Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParameters, Map a_ShareObjects)
	{
		super.onCreate(a_ServiceManager, a_ConfigParameters, a_ShareObjects);
		if(AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "onCreate " + this);
		}
		_context = (Context) a_ServiceManager.getContext();
		// The same value also sizes the HTTP client pool in getHttpClient().
		_defaultPoolLength = a_ConfigParameters.getInt("PoolLength", 5);// Five by default

		// Core and maximum size are both PoolLength, so at most that many requests run at once.
		// Further requests wait in the 50-slot _worksQueue, and once it is full they go to
		// _executionHandler.
		_executor = new ThreadPoolExecutor(_defaultPoolLength, _defaultPoolLength, 30, TimeUnit.SECONDS, _worksQueue, _executionHandler);


		// Create the request provider
		_requestProvider = new RequestProvider();
		_requestProvider.setRequestManager(this);

		try
		{
			// The factory class is named by configuration. If loading fails, _requestFactory stays
			// null and every addRequest returns false.
			_requestFactory = (IRequestFactory) Class.forName( a_ConfigParameters.get("RequestFactoryClass") ).newInstance();
			_requestFactory.setContext(_context);
		}
		catch (Exception e)
		{
			Log.e("CLONEPHONE_SRV", TAG, e);
		}

		_serviceUrl = a_ConfigParameters.get("ServiceUrl");
		
		_appId = BAppConfig.APP_ID;
		if(TextUtils.isEmpty(_appId))
		{
			Log.i("CLONEPHONE_SRV", TAG + "onCreate: appId  not defined.");
		}
		
		_debugMsisdn = a_ConfigParameters.get("DebugMsisdn");
		// This is written on every create, so the configured value replaces whatever was stored
		// before.
		PreferencesManager.setString(_context, "Settings", "WebServiceMsisdn", _debugMsisdn);

		// Create the retry manager
		int maxUnsuccessfulAttemps = a_ConfigParameters.getInt("MaxUnsuccessfulAttemps", 1);
		_defaultRetryPolicy = a_ConfigParameters.getInt("RetryPolicy", 1);

		// 0 and anything above MAX_ATTEMPS both become 200. For example, 0 gives 200, 500 gives
		// 200, and 3 stays 3.
		if(maxUnsuccessfulAttemps == 0)
		{
			maxUnsuccessfulAttemps = MAX_ATTEMPS;
		}
		if(maxUnsuccessfulAttemps > MAX_ATTEMPS)
		{
			maxUnsuccessfulAttemps = MAX_ATTEMPS;
		}

		// If the shared object is absent, null is passed on to the retry manager.
		NetworkManager.INetworkEventRegister networkEventRegister = (NetworkManager.INetworkEventRegister) a_ShareObjects.get("NetworkShareObject");
		_requestRetryManager = new BRequestRetryManager(_context, maxUnsuccessfulAttemps, networkEventRegister, this);

		// Check if request should be stopped in case of bad battery level
		_requestCaresBatteryLevel = PlatformLib.Boolean.parseBoolean(a_ConfigParameters.get("StopRequestLowBattery")) ;
		_simSwapManagement = PlatformLib.Boolean.parseBoolean(a_ConfigParameters.get("SimSwap")) ;
		
		_connectionTimeout = a_ConfigParameters.getInt("connectionTimeout", 60000);
		_longConnectionTimeout = a_ConfigParameters.getInt("longConnectionTimeout", DEFAULT_LONG_CONNECTION_TIMEOUT);
		
		// When this is null, canLaunchRequest() skips both the sim swap and the connectivity
		// checks.
		_phoneStateShareObject = (PhoneStateManager.PhoneStateShareObject) a_ShareObjects.get("PhoneStateShareObject");
	}

	//-------------------------------------------------------------------------------------------
	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion)
	{
	}

	//-------------------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		if ( _executor != null )
		{
			// shutdown() lets queued requests finish but accepts no new ones.
			_executor.shutdown();
		}
		_requestProvider.setRequestManager(null);
		_requestFactory = null;
		_phoneStateShareObject = null;
		_requestRetryManager = null;
		_executionHandler = null;
		_context = null;
	}

	//-------------------------------------------------------------------------------------------
	@Override
	public List getDatabaseComponents()
	{
		Log.d("CLONEPHONE_SRV", TAG + "getDatabaseComponents " + this);
		return null;
	}

	//-------------------------------------------------------------------------------------------
	public IHttpClient getHttpClient(int requestMode)
	{
		
		int connectionTimeout;
		// The long-connection bit selects longConnectionTimeout (default 180000 ms); otherwise
		// connectionTimeout (default 60000 ms) applies. A new client is built on each call.
		if((requestMode & REQUEST_MODE_LONG_CONNECTION) != 0)
		{
			connectionTimeout = _longConnectionTimeout;
		}
		else
		{
			connectionTimeout = _connectionTimeout;
		}
		IHttpClient httpClient = BHttpClientFactory.create(_defaultPoolLength, connectionTimeout);
		
		return httpClient;
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * hasOperation
	 */
	private boolean hasOperation(int operationID)
	{
		boolean hasOperation = false;

		if(AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV",TAG + "hasOperation operation ID = " + operationID);
		}

		// It could be in the retry list -> remove it from the retry list
		if(_requestRetryManager.removeQueue(operationID))
		{
			if(AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV",TAG + operationID + " - hasOperation: operation was in retry list. Remove it.");
			}
		}
		else
		{
			// Check if request was already requested
			hasOperation = _ongoingOperations.containsKey( new Integer(operationID) );
			
			if(AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV",TAG + operationID + " - hasOperation return " + hasOperation);
			}
		}
		
		return hasOperation;
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * Enqueue a new request.
	 * @param	a_OperationId the global identifier for this request.
	 * @param	a_RequestType the type of this request.
	 * @param	a_RequestMode the mode for this request. This mode is defined in this class.
	 * @param retryPolicy the retry policy, or -1 for the default one.
	 * @param	a_StringParameters an array of String parameters.
	 * @param	a_IntParameters an array of int parameters.
	 * @param	a_LongParameters an array of long parameters.
	 * @param a_BundleParameter
	 * @return true if the Request has been enqueued. False it there is already a same request ongoing (if REQUEST_MODE_FORCE_ENQUEUE mode is not requested).
	 */

	//-------------------------------------------------------------------------------------------
	protected boolean addRequest(int a_OperationId, int a_RequestType, int a_RequestMode, int retryPolicy, String[] a_StringParameters,
																int[] a_IntParameters, long[] a_LongParameters, Bundle a_BundleParameter)
	{
		// New requests start with zero attempts; the overload below lets a caller carry an attempt
		// count forward.
		return addRequest(a_OperationId, a_RequestType, a_RequestMode, retryPolicy, a_StringParameters, a_IntParameters, a_LongParameters, a_BundleParameter, 0);
	}
	//-------------------------------------------------------------------------------------------
	protected boolean addRequest(int a_OperationId, int a_RequestType, int a_RequestMode, int retryPolicy,  String[] a_StringParameters,
																int[] a_IntParameters, long[] a_LongParameters, Bundle a_BundleParameter, int a_NbAttempts)
	{
		BAbstractRequestConnector request;
		boolean					isRequestSent = false;

		if(AppConfig.DEBUG)
		{
			Log.d("CLONEPHONE_SRV",TAG + a_OperationId + " - addRequest");
		}

		if(AppConfig.DEBUG)
		{
			Log.d("CLONEPHONE_SRV",TAG + a_OperationId + " - addRequest: ongoing operations = " + _ongoingOperations.size());
			Log.d("CLONEPHONE_SRV",TAG + a_OperationId + " - addRequest: retry   operations = " + _requestRetryManager._requestHandles.size());
		}

		if(a_BundleParameter != null)
		{
			if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG+"addRequest - bundle not null");
		}
		else
		{
			if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG+"addRequest - bundle null!!!");
		}

		// Check if there is already the same request running
		synchronized (_ongoingOperations)
		{
			// Check if request can be enqueued
			if ( ((a_RequestMode & REQUEST_MODE_FORCE_ENQUEUE) == 0) && hasOperation(a_OperationId) )
			{
				if(AppConfig.DEBUG)
				{
					Log.i("CLONEPHONE_SRV",TAG + a_OperationId + " - addRequest - request rejected");
				}
				
				return false;
			}
		}

		// Create the request
		if(_requestFactory == null)
		{
			Log.e("CLONEPHONE_SRV",TAG + "addRequest - error: _requestFactory null");
			return false;
		}
		request = _requestFactory.newRequest(a_RequestType);
		request.setContext(_context);
		request.setRequestManager(this);
		request.setServiceUrl(_serviceUrl);
		request.setOperationId(a_OperationId);
		request.setRequestType(a_RequestType);
		request.setRequestMode(a_RequestMode);
		request.setParameters(a_StringParameters, a_IntParameters, a_LongParameters, a_BundleParameter);
		request.setStatusCode(RequestManager.RESULT_UNKNOWN);
		request.setRetried(0);

		// Check if we can launch the request depending on sim swap, battery level, etc.
		int statusCode = canLaunchRequest();
		int selectedRetryPolicy = 0;
		
		// -1 selects the default retry policy
		if(retryPolicy != -1)
		{
			if((a_RequestMode & REQUEST_MODE_NO_RETRY) > 0)
			{
				//nunca se reintenta
				selectedRetryPolicy = 0;
			}
			else
			{
				selectedRetryPolicy = retryPolicy;
			}
		}
		else
		{
			if((a_RequestMode & REQUEST_MODE_NO_RETRY) > 0)
			{
				selectedRetryPolicy = 0;
			}
			else
			{
				selectedRetryPolicy = _defaultRetryPolicy;
			}
		}

		if(AppConfig.DEBUG) {
			Log.i("CLONEPHONE_SRV",TAG + "addRequest - retryPolicy = " + selectedRetryPolicy );
		}

		// When a launch condition fails, the request is still handed to the executor below. It
		// carries the failing status code, and retried is set to 1 only if the retry manager
		// accepted the handle.
		if(statusCode != RequestManager.RESULT_OK)
		{
			// Set the status code in the request.
			request.setStatusCode(statusCode);

			if(AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "addRequest - cannot launch request, with status: " + statusCode);
			}
			
			// add the request in the retry manager;
			TRequestHandle requestHandle = new TRequestHandle(a_OperationId, selectedRetryPolicy, a_NbAttempts);
			boolean addedToRetry = addRetryOperation(requestHandle, statusCode);
			if(addedToRetry)
			{
				request.setRetried(1);
			}
		}
			
		// Add the request in the ongoing map.
		synchronized (_ongoingOperations)
		{
			// There is one handle per operation id, so a forced duplicate replaces the earlier
			// handle for the same id.
			TRequestHandle requestHandle = new TRequestHandle(a_OperationId, selectedRetryPolicy, a_NbAttempts);
			_ongoingOperations.put( new Integer(a_OperationId), requestHandle );
			
			isRequestSent = true;
		}

		// A new task can be enqueued.
		try
		{
			_executor.execute(request);
		}
		catch (RejectedExecutionException e)
		{
			operationRemoved(a_OperationId);
			return false;
		}

		if(AppConfig.VERBOSE) {
			Log.v("CLONEPHONE_SRV",TAG + "addRequest - request added to the queue:");
		}

		return isRequestSent;
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * Add a new operation in the retry manager given the status code and an operation handle.
	 * @param operationHandle
	 * @param statusCode
	 */
	private boolean addRetryOperation(TRequestHandle operationHandle, int statusCode)
	{
		// Returns true only when the retry manager accepted the handle. A null handle, which means
		// the operation was not in the ongoing map, gives false.
		boolean bRet = false;
		BRequestRetryManager retryManager = _requestRetryManager;
		if( operationHandle != null && retryManager != null )
		{
			// add the operation
			if(retryManager.addQueue(operationHandle, statusCode) == false)
			{
				Log.d("CLONEPHONE",TAG + "addRetryOperation: operation id = " + operationHandle._operationId + " was not added to retry manager");
			}
			else
			{
				if(AppConfig.DEBUG) {
					Log.i("CLONEPHONE_SRV", TAG + "operationEnded operation ID = " + operationHandle._operationId + " added to the retry manager");
				}
				bRet = true;
			}
		}
		else
		{
			Log.e("CLONEPHONE",TAG + "addRetryOperation: operation null");
		}
		return bRet;
	}
	/**
	 * Tell the request manager that an operation has ended.
	 * @param operationID the operation that has ended.
	 * @param errorID the status code
	 */

	//-------------------------------------------------------------------------------------------
	public boolean operationEnded(int operationID, int errorID)
	{
		if(DEBUG) {
			Log.v("CLONEPHONE_SRV",TAG + operationID + " - operationEnded - errorCode = " + errorID);
		}

		// Check if request had an error and needs to be kept in the retry manager
		boolean addedToRetry = false;
		// The handle must be read before operationRemoved() clears the entry. In the other order
		// it is always null, and addRetryOperation() then refuses it, so nothing is ever retried.
		TRequestHandle operationHandle = (TRequestHandle) _ongoingOperations.get(operationID);

		operationRemoved(operationID);

		// Only ERROR_COMMUNICATION, ERROR_COMMUNICATION_RETRY and HTTP 503 go back to the retry
		// manager. Every other code, including ERROR_CONNECTION_TIME_OUT and
		// ERROR_SERVER_NO_RESPONSE, ends the operation here.
		switch( errorID )
		{
			case RequestManager.ERROR_COMMUNICATION:
			case RequestManager.ERROR_COMMUNICATION_RETRY:
			case RequestManager.ERROR_SERVER_UNAVAILABLE:
				
				addedToRetry = addRetryOperation(operationHandle, errorID);
				
			break;
		}
		// True means the operation is now pending in the retry manager rather than finished.
		return addedToRetry;
	}


	//-------------------------------------------------------------------------------------------
	/**
	 * Tell the request manager that an operation should be removed from the request queue.
	 * @param a_OperationId the operation that has to be removed.
	 */
	public void operationRemoved(int a_OperationId)
	{
		synchronized (_ongoingOperations)
		{
			// remove the operation in the ongoing structure
			_ongoingOperations.remove( new Integer(a_OperationId) );
		}
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * Check if a request can be launched depending on several parameters: sim swap, battery level, etc.
	 * @return Status code.
	 */
	public int canLaunchRequest()
	{
		if(AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", TAG + "canLaunchRequest");
		}

		int retCode = RequestManager.RESULT_OK;

		// sim swap
		if(_simSwapManagement && (_phoneStateShareObject != null))
		{
			if( _phoneStateShareObject.getSimSwapped() )
			{
				if(AppConfig.DEBUG) {
					Log.w("CLONEPHONE_SRV",TAG + "canLaunchRequest - SIM has been swapped");
				}

				return RequestManager.ERROR_SIM_SWAP_FORBIDDEN;
			}
		}

		// battery level
		if( _requestCaresBatteryLevel && BatteryExManager.isBatteryLevelBad() )
		{
			if(AppConfig.DEBUG) {
				Log.w("CLONEPHONE_SRV",TAG + "canLaunchRequest - Battery level is too low");
			}

			return RequestManager.ERROR_LOW_BATTERY;
		}
		//Check if there is data connectivity
		if(_phoneStateShareObject != null)
		{
			if( !_phoneStateShareObject.getConnected() )
			{
				if(AppConfig.DEBUG) {
					Log.w("CLONEPHONE_SRV",TAG + "canLaunchRequest - No Connectivity");
				}
	
				return RequestManager.ERROR_NETWORK_UNAVAILABLE;
			}
		}

		if(AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", TAG + "canLaunchRequest = true");
		}

		return retCode;
	}

	/**
	 * Gets service url as defined in RequestManager configuration section.
	 * @return Service url.
	 */
	//-------------------------------------------------------------------------------------------
	public String getServiceUrl()
	{
		return _serviceUrl;
	}

	/**
	 * Gets the application id.
	 * @return Application Id.
	 */
	//-------------------------------------------------------------------------------------------
	public String getAppId()
	{
		return _appId;
	}



	//#########################################################################################
	//
	/**
	 * Executor rejected execution handler implementation.
	 *
	 * When a new request is submitted but there is no more place in the request queue,
	 * then the request is rejected.
	 */
	//
	//#########################################################################################
	public class RejectedExecutionHandelerImpl implements RejectedExecutionHandler
	{
		//-------------------------------------------------------------------------------------------
		@Override
		public void rejectedExecution(Runnable a_Runnable, ThreadPoolExecutor a_Executor)
		{
			// The rejected request is logged and reported to the caller; it is not run.
			Log.e("CLONEPHONE",TAG + a_Runnable.toString() + ": I've been rejected!");
			throw new RejectedExecutionException(a_Runnable.toString());
		}
	}

	//#########################################################################################
	//
	/**
	 * Class which represents a request.
	 */
	//
	//#########################################################################################
	protected class TRequestHandle
	{
		/**
		 * _nbAttempts starts from the count passed to addRequest, which is 0 for new requests.
		 */
		int _operationId;
		int _retryPolicy;
		int _nbAttempts;
		
		//-------------------------------------------------------------------------------------------
		public TRequestHandle(int a_OperationId, int a_RetryPolicy, int a_NbAttempts)
		{
			_operationId = a_OperationId;
			_retryPolicy = a_RetryPolicy;
			_nbAttempts = a_NbAttempts;
		}
	}

	protected boolean _requestCaresBatteryLevel;
	protected boolean _simSwapManagement;
	protected PhoneStateManager.PhoneStateShareObject _phoneStateShareObject;
	

}
