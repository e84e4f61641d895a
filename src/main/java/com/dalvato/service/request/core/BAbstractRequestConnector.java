package com.dalvato.service.request.core;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.httpclient.IHttpClient;
import com.dalvato.httpclient.IHttpResponse;
import com.dalvato.service.impl.PhoneStateManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class contains all the required information for a standard request via a REST API and its answer. <br>
 * The work flow of a request is as follow:
 * <ul>
 * <li>The required parameters to execute the current request are given through the setters of the current class.</li>
 * <li>The method run is called by a thread and gets the parameters necessary to create the header and the content of the request</li>
 * <li>It executes the request through the HttpClient instance.</li>
 * <li>It parses the request answer.</li>
 * <li>It notifies the result in the database from where it was stored.</li>
 * </ul>
 */
public abstract class BAbstractRequestConnector implements Runnable {

    /**
     * Debug tag used with android logging.
     */
    private static final String TAG = "BAbstractRequestConnector - ";

    /** HTTP Get method. */
    public static final int METHOD_GET = 0;

    /** HTTP Post method. */
    public static final int METHOD_POST = 1;

    /** HTTP Put Method. */
    public static final int METHOD_PUT = 2;

    /** HTTP Delete Method. */
    public static final int METHOD_DELETE = 3;

    /** Very special case. Simulates a request method without sending it. */
    public static final int METHOD_SIMULATE = 4;

    /** The labels of each methods. Must be consistent with the methods defined above. */
    public static final String[] METHODS = { "GET", "POST", "PUT", "DELETE", "SIMULATE" };

    /**
     * The action to broadcast to notify another classes that a request has ended.
     */
    public static final String ACTION_SEND_UI_EVENT = "uk.co.ee.clonephone.service.request.core.senduievent";

    /** The name of the intent parameter which contains the name of parameters */
    public static final String PARAM_NAMES = "names";

    /** The name of the intent parameter which contains the values of parameters */
    public static final String PARAM_VALUES = "values";

    /**
     * Always put on the broadcast intent with _requestType, even when no parameters are given.
     */
    public static final String PARAM_REQUEST_TYPE = "requesttype";

    /**
     * The URL of the requested service.
     */
    protected String _serviceUrl;

    /** The username required for @ basic authentication. */
    protected String _username;

    /** The password required for @ basic authentication. */
    protected String _password;

    /** The current authentification used */
    protected Authentification _authentication;

    /** The MSISDN of the current device. */
    protected String _msisdn;

    /** The application identifier. */
    protected String _appId;

    /** The HTTP status code got at the reception of the response. */
    protected int _statusCode;

    /** The request manager that manages the current thread. */
    protected RequestManager _requestManager;

    /** The context of the calling activity. */
    protected Context _context;

    /** The ID of request. The ID is stored in the temporary table in the database */
    protected int _operationId;

    /** Type of request */
    protected int _requestType;

    /** Mode of request */
    private int _requestMode;

    /**
     * Filled only for 204 responses and content-bearing responses. It is read through
     * getResponseHeader.
     */
    protected Map _responseHeaders;

    /**
     * Only logRequest reads the parameter arrays here. Null arrays and null string entries are
     * skipped there.
     */
    protected String[] _stringParameters;

    protected int[] _integerParameters;

    protected long[] _longParameters;

    protected Bundle _bundleParameter;

    /** Number of times this request has been retried. */
    protected int _retried = 0;

    /**
     * Getter for the URL of the service related to the current request.
     * 
     * @return The URL of the service related to the current request.
     */
    public String getServiceUrl() {
        return _serviceUrl;
    }

    public abstract void initialize();

    /**
     * Must return one of the METHOD_* values. The value indexes METHODS in debug logging and
     * selects the HTTP call in run().
     */
    public abstract int getMethod();

    /**
     * Null or empty means no suffix is appended to the service URL.
     */
    public abstract String getSuffixUrl();

    public abstract int getContentLength();

    public abstract String getContentType();

    public abstract void getHeaders(Map a_HeaderMap);

    public abstract void getRequestParameters(Map a_ParameterMap);

    public abstract void getBodyParameters(Map a_ParameterMap);

    public abstract InputStream getInputStreamBody();

    public abstract String getStringBody();

    /**
     * Receives null for METHOD_SIMULATE, since no request is sent in that case.
     */
    public abstract void parseResponse(InputStream a_InputStream);

    /**
     * Called only on HTTP 304, before the response is stored as error type 1.
     */
    public abstract void onResultNotModified();

    /**
     * Called with the live response stream before parseResponse gets it. Returning false skips
     * parsing, but saveResponse still runs.
     */
    public abstract boolean hasResponseToParse(InputStream a_InputStream) throws IOException;

    /**
     * Sets the HTTP status code got at the reception of the response.
     * 
     * @param a_StatusCode
     *            The HTTP status code got at the reception of the response.
     */
    public void setStatusCode(final int a_StatusCode) {
        // Set -1 before run() to have the request actually sent; any other value is written as the
        // response status with no HTTP call.
        _statusCode = a_StatusCode;
    }

    /**
     * Seeds the count that is written with error rows and incremented on each scheduled retry.
     */
    public void setRetried(final int a_iRetried) {
        _retried = a_iRetried;
    }

    /**
     * Sets the user credentials.
     * 
     * @param a_username
     *            The basic authentication username.
     * @param a_password
     *            The basic authentication password.
     */
    public void setCredentials(final String a_username, final String a_password) {
        _username = a_username;
        _password = a_password;
    }

    /**
     * Sets the MSISDN of the current device.
     * 
     * @param a_Msisdn
     *            The MSISDN of the current device.
     */
    public void setMsisdn(final String a_Msisdn) {
        _msisdn = a_Msisdn;
    }

    /**
     * Sets the context related to the caller.
     * 
     * @param a_Context
     *            The context used before calling this object.
     */
    public void setContext(final Context a_Context) {
        _context = a_Context;
    }

    /**
     * Setter on the reference of the application request manager.
     * 
     * @param a_RequestManager
     *            The object reference of the application request manager that manages the current thread.
     */
    public void setRequestManager(final RequestManager a_RequestManager) {
        _requestManager = a_RequestManager;
        // Reads the app id right away, so a null manager throws here.
        _appId = _requestManager.getAppId();
    }

    /**
     * Setter for the service URL related to the current request.
     * 
     * @param a_ServiceUrl
     *            The URL of the service related to the current request.
     */
    public void setServiceUrl(final String a_ServiceUrl) {
        _serviceUrl = a_ServiceUrl;
    }

    /**
     * Setter for operation ID.
     * 
     * @param a_OperationId
     *            The operation identifier stored in the temporary table in the database.
     */
    public void setOperationId(final int a_OperationId) {
        _operationId = a_OperationId;
    }

    /**
     * Setter for request Type
     * 
     * @param a_RequestType
     *            The type of request
     */
    public void setRequestType(final int a_RequestType) {
        _requestType = a_RequestType;
    }

    public void setRequestMode(final int a_RequestMode) {
        _requestMode = a_RequestMode;
    }

    /**
     * Sets the parameters which are used to create the request body.
     * 
     * @param a_StringParameters
     *            The parameters of the request body.
     * @param a_IntegerParameters
     *            The parameters of the request body.
     * @param a_LongParameters
     *            The parameters of the request body.
     * @param a_BundleParameter
     *            A bundle that can contain any data required to give bigger information on the current request.
     */
    public void setParameters(final String[] a_StringParameters, final int[] a_IntegerParameters, final long[] a_LongParameters,
            final Bundle a_BundleParameter) {
        _stringParameters = a_StringParameters;
        _integerParameters = a_IntegerParameters;
        _longParameters = a_LongParameters;
        _bundleParameter = a_BundleParameter;
    }

    /**
     * In case of an application error, a response is set with the error type and a message.
     * 
     * @param a_ErrorType
     *            The type of error.
     * @param a_ErrorMessage
     *            The error message.
     */
    protected void setApplicationError(final int a_ErrorType, final String a_ErrorMessage) {
        // Status 30 marks an application error. The response value is stored as null, and the type
        // and message are both kept.
        setResponse(30, null, a_ErrorType, a_ErrorMessage);
    }

    /**
     * By default, when no error, assumes that there is no error type.
     * The response status is set to the default value.
     * 
     * @param a_ResponseValue
     *            The response value to store.
     */
    protected void setResponse(final String a_ResponseValue) {
        // Status 0 with error type -1 marks a successful response.
        setResponse(0, a_ResponseValue, -1, null);
    }

    /**
     * Sets the response command to execute. The response can be as follow:
     * <ul>
     * <li>A system error: sets the status and the error type. The error message is null.</li>
     * <li>The business error: sets the status, the error type and a related error message.</li>
     * <li>A server response: sets the status and reponse value.</li>
     * </ul>
     * 
     * @param a_Status
     *            The status of the response.
     * @param a_ResponseValue
     *            The response value to store.
     * @param a_ErrorType
     *            The type of error.
     * @param a_ErrorMessage
     *            The error message
     */
    protected void setResponse(final int a_Status, final String a_ResponseValue, final int a_ErrorType, final String a_ErrorMessage) {
        setResponse(a_Status, a_ResponseValue, a_ErrorType, a_ErrorMessage, 0);
    }

    /**
     * Sets the response command to execute. The response can be as follow:
     * <ul>
     * <li>A system error: sets the status and the error type. The error message is null.</li>
     * <li>The business error: sets the status, the error type and a related error message.</li>
     * <li>A server response: sets the status and reponse value.</li>
     * </ul>
     * 
     * @param a_Status
     *            The status of the response.
     * @param a_ResponseValue
     *            The response value to store.
     * @param a_ErrorType
     *            The type of error.
     * @param a_ErrorMessage
     *            The error message
     * @param a_iRetries
     *            The number of times the request has been retried.
     */
    protected void setResponse(final int a_Status, final String a_ResponseValue, final int a_ErrorType, final String a_ErrorMessage,
            final int a_iRetries) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + _operationId + " - setResponse - status = " + a_Status + " responseValue = " + a_ResponseValue
                    + " errorType = " + a_ErrorType + " errorMessage = " + a_ErrorMessage + " Retries " + a_iRetries);
        }
        // Updates the row whose id is _operationId. All five columns are overwritten, so a null
        // message clears any earlier one.
        Uri requestUri = ContentUris.withAppendedId(RequestTables.RequestData.CONTENT_URI, _operationId);
        ContentValues values = new ContentValues(5);
        values.put("_status", a_Status);
        values.put("_response_value", a_ResponseValue);
        values.put("_error_type", a_ErrorType);
        values.put("_error_message", a_ErrorMessage);
        values.put("_retried", a_iRetries);
        // _context must have been set through setContext before any response is stored.
        _context.getContentResolver().update(requestUri, values, null, null);
    }

    /**
     * In case of system errors (which imply a non HTTP success status code or those which prevent the assembly of the request), sets the request
     * status without error type.
     * 
     * @param a_Status
     *            HTTP status.
     */
    protected void setSystemError(final int a_Status) {
        // Error type -1 means no error type.
        setResponse(a_Status, null, -1, null);
    }

    /**
     * In case of system errors (which imply a non HTTP success status code or those which prevent the assembly of the request), sets the request
     * status with the given error type.
     * 
     * @param a_Status
     *            HTTP status.
     * @param a_errorType
     *            The type of error.
     */
    protected void setSystemError(final int a_Status, final int a_errorType) {
        setResponse(a_Status, null, a_errorType, null);
    }

    /**
     * The run method is automatically called by the execute method of a Runnable within a Thread or by the ThreadPoolExecutor. <br>
     * First it gets the httpClient from the _requestManager that also contains some methods for the creation of the request header and body. Then
     * it creates the request thanks to the method of an HttpClient, and set an HttpResponse object.<br>
     * Checks the response status: error statuses are stored as an error response, otherwise the response content is parsed and saved.
     */
    public void run() {
        Thread.yield();
        String url = null;
        InputStream input = null;
        int errorType = 0;// No Error
        // An error is set in the temporary database only if no more retries are managed and if this is not already
        // done previously.
        boolean bSetReponseError = false;

        IHttpResponse response = null;
        IHttpClient httpClient = null;
        url = buildUrl();

        if (TextUtils.isEmpty(url)) {
            Log.e("CLONEPHONE_SRV", TAG + "Request URL is empty.");
            errorType = 10;
            // The four-argument overload writes 0 into _retried, not the current count.
            setResponse(errorType, null, -1, null);
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + _operationId + " - run() - remove operation from queue");
            }
            if (_requestManager != null) {
                // operationRemoved is used here instead of operationEnded, so no retry is
                // considered. No UI event is broadcast on this path.
                _requestManager.operationRemoved(_operationId);
            }
        }
        else if (_statusCode != -1) {
            // The request already has a status: wait a little, then store it as the response.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.e("CLONEPHONE_SRV", TAG, e);
            }
            errorType = _statusCode;
            // This early path also skips operationEnded and the broadcast, but it keeps the
            // current retry count.
            setResponse(errorType, null, -1, null, _retried);
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + _operationId + " - run() - remove operation from queue");
            }
            if (_requestManager != null) {
                _requestManager.operationRemoved(_operationId);
            }
        }
        else {
            try {
                // This branch dereferences _requestManager without a null check, so
                // setRequestManager must have been called. Anything thrown before the inner try
                // propagates out of run(). The finally block still reports errorType 0 and writes
                // no error row.
                httpClient = _requestManager.getHttpClient(_requestMode);

                if (AppConfig.DEBUG) {
                    Log.i("CLONEPHONE_SRV", TAG + _operationId + " - run() - url = " + url);
                }

                Map headerMap = new HashMap();
                getHeaders(headerMap);

                // Add the ETag if available.
                String s_etag = getEtag();
                if (s_etag != null) {
                    // The ETag is added after getHeaders, so it replaces any If-None-Match a
                    // subclass put in the map.
                    headerMap.put("If-None-Match", s_etag);
                }

                httpClient.setCredentials(_username, _password);
                boolean bUseHTTPS = true;

                // if mode HTTPS
                if (bUseHTTPS) {
                    // Send the basic authentication up front only when the request requires it
                    httpClient.sendFirstBasicAuthentication(isBasicAuthenticationRequired());
                }

                if (AppConfig.DEBUG) {
                    Iterator iter = headerMap.keySet().iterator();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        String val = (String) headerMap.get(key);
                        if (AppConfig.DEBUG) {
                            Log.i("CLONEPHONE_SRV", TAG + _operationId + " - run() - header " + key + " = " + val);
                        }
                    }
                }

                input = buildBody();
                try {
                    long ldstart = System.currentTimeMillis();

                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + _operationId + " - input: " + input);
                    }
                    int iMethod = getMethod();
                    switch (iMethod) {
                    case METHOD_PUT:
                        response = httpClient.doPut(url, headerMap, input);
                        break;
                    case METHOD_POST:
                        response = httpClient.doPost(url, headerMap, input);
                        break;
                    case METHOD_DELETE:
                        response = httpClient.doDelete(url, headerMap);
                        break;
                    case METHOD_GET:
                        response = httpClient.doGet(url, headerMap);
                        break;
                    case METHOD_SIMULATE:
                        // No request
                        response = null;
                        break;
                    }
                    // Elapsed milliseconds, used only for debug logging.
                    ldstart = System.currentTimeMillis() - ldstart;
                    if (response != null) {
                        _statusCode = response.getStatusCode();

                        if (_statusCode == -1) {
                            Log.e("CLONEPHONE_SRV", TAG + _operationId + " - the HTTP layer returns -1 as a status code.");
                            errorType = 20;
                            bSetReponseError = true;
                        }
                        else if (_statusCode == 0) {
                            // No status code received => Define the error type regarding the network state.
                            Log.e("CLONEPHONE_SRV", TAG + _operationId + " - No status code received: communication error.");
                            // A zero status is split by network state: 26 when a network is
                            // connected but the reply was unusable, 20 when there is no
                            // connection.
                            if (PhoneStateManager.isNetworkConnected(this._context)) {
                                // Network connected, but no valid response.
                                errorType = 26;
                                bSetReponseError = true;
                            }
                            else {
                                // No network connection.
                                errorType = 20;
                                bSetReponseError = true;
                            }
                        }
                        else if (_statusCode == 304) {
                            // 304 is recorded as error type 1 after onResultNotModified has run.
                            // The If-None-Match header sent from getEtag is what makes the server
                            // answer 304.
                            errorType = 1;
                            bSetReponseError = true;
                            onResultNotModified();
                        }
                        else if (_statusCode == 401) {
                            errorType = 401;
                            bSetReponseError = true;
                        }
                        else if (_statusCode == 403) {
                            errorType = 403;
                            bSetReponseError = true;
                        }
                        else if (_statusCode >= 500) {
                            // Every 5xx code is stored as 503, so 500 and 502 both become error
                            // type 503.
                            errorType = 503;
                            bSetReponseError = true;
                        }
                        else if (_statusCode == 204) {
                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE", TAG + "run() - HTTP status code=204 => OK, no content.");
                            }
                            _responseHeaders = response.getResponseHeaders();
                            saveResponse();
                        }
                        else {
                            // Retrieve the response headers sent by the server.
                            _responseHeaders = response.getResponseHeaders();
                            // This branch covers 200 and 201, and also any 3xx other than 304 and
                            // any 4xx other than 401 and 403. All of these are parsed and saved as
                            // a success.
                            InputStream inputStream = response.getContent();
                            if (inputStream != null) {
                                // hasResponseToParse receives the same stream that parseResponse
                                // reads next, so bytes it consumes are not seen again. The stream
                                // is closed either way before saveResponse runs.
                                if (hasResponseToParse(inputStream)) {
                                    parseResponse(inputStream);
                                }
                                inputStream.close();
                                saveResponse();
                            }
                            else {
                                // With no body, the HTTP code itself becomes the error type. For
                                // example, 404 without content is stored as error 404.
                                errorType = _statusCode;
                                bSetReponseError = true;
                            }
                        }
                    }
                    else {
                        if (iMethod == METHOD_SIMULATE) {
                            parseResponse(null);
                            saveResponse();
                        }
                        else {
                            // A null response for a real method counts as a network error (20).
                            // This includes getMethod values outside 0 to 4, which match no case
                            // in the switch.
                            errorType = 20;
                            bSetReponseError = true;
                        }
                    }
                    if (AppConfig.DEBUG) {
                        Log.i("CLONEPHONE_SRV", TAG + _operationId + " - run() - HTTP status code = " + _statusCode + " request duration = "
                                + ldstart + " ms");
                    }

                } catch (IOException e) {
                    // I/O failures map to 20, the same code as no network. Any other exception
                    // maps to 10, the same code as an empty URL.
                    Log.e("CLONEPHONE_SRV", TAG, e);
                    errorType = 20;
                    bSetReponseError = true;
                } catch (Exception e) {
                    Log.e("CLONEPHONE_SRV", TAG, e);
                    errorType = 10;
                    bSetReponseError = true;
                } finally {
                    if (response != null) {
                        // Closed in finally so the connection is released even when parsing
                        // throws.
                        response.close();
                    }
                }
            }
            finally {

                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + _operationId + " - run() - remove operation from queue");
                }
                // Indicating that the request is ended.
                boolean bRetried = false;

                if (_requestManager != null) {
                    // A true result means the manager has scheduled another attempt. The error row
                    // is then left untouched, and the count grows for the next try.
                    if (_requestManager.operationEnded(this._operationId, errorType)) {
                        bRetried = true;
                        ++_retried;
                    }
                }

                // The error response is only set when the request has not been retried.
                if (bSetReponseError && !bRetried) {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + _operationId + " - run() - set response with error " + errorType);
                    }
                    // Guarded so that a failed database update cannot prevent the client cancel
                    // and the broadcast below.
                    try {
                        setResponse(errorType, null, -1, null, _retried);
                    } catch (Exception e) {
                        Log.e("CLONEPHONE_SRV", TAG + _operationId + " - run() - exception while calling setResponse()", e);
                    }
                }
                if (httpClient != null) {
                    // The client is cancelled after every attempt, whatever the outcome.
                    httpClient.cancel();
                }
                else {
                    if (AppConfig.DEBUG) {
                        Log.w("CLONEPHONE", TAG + _operationId + " - run() no connection to cancel.");
                    }
                }

                // Sent for every request that took the HTTP branch, on success, on error and when
                // a retry was scheduled. The two early branches never broadcast.
                setEvent(null);
            }

        }
    }

    /**
     * Creates the url of the request from its service name and the additional
     * parameter (ID for an update for instance) that have been previously set.<br>
     * The parameters can be added to the URL if needed (Usually GET requests).
     * 
     * @return The url of the request.
     */
    public String buildUrl() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + _operationId + " - buildUrl");
        }
        StringBuilder requestUrl = new StringBuilder();
        String tmpUrl = getServiceUrl();
        if (TextUtils.isEmpty(tmpUrl)) {
            Log.e("CLONEPHONE_SRV", TAG + _operationId + " - buildUrl: empty service URL.");
            // A null return makes run() take the empty-URL branch and store status 10.
            tmpUrl = null;
        }
        else {
            requestUrl.append(tmpUrl);

            String suffixUrl = getSuffixUrl();

            // If an additional identifier is needed for the service request,
            // complete the URL
            if (!TextUtils.isEmpty(suffixUrl)) {
                if (!tmpUrl.endsWith("/")) {
                    requestUrl.append("/");
                }
                requestUrl.append(suffixUrl);
            }

            // Add the request parameters to the URL for GET, DELETE and SIMULATE methods
            int iMethod = getMethod();
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + _operationId + " - ############ NEW REQUEST:");
            }
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + _operationId + " - ############   " + METHODS[iMethod] + " " + tmpUrl);
            }
            if (iMethod == METHOD_GET || iMethod == METHOD_DELETE || iMethod == METHOD_SIMULATE) {
                // Get the url parameters
                Map paramMap = new HashMap();
                getRequestParameters(paramMap);
                // Query parameters are used only for GET, DELETE and SIMULATE. For example, {id=3}
                // appends "?id=3". Parameter order follows HashMap iteration, which is
                // unspecified.
                requestUrl.append(getUrlEncoded(paramMap, true).toString());
            }

            tmpUrl = requestUrl.toString();
        }
        return tmpUrl;
    }

    /**
     * Defines the body of the request.
     * 
     * @return
     *         The body of the request.
     */
    public InputStream buildBody() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "buildBody");
        }
        InputStream sInputStream = null;
        int iMethod = getMethod();

        // Only POST, PUT and SIMULATE requests have a body.
        if (iMethod == METHOD_POST || iMethod == METHOD_PUT || iMethod == METHOD_SIMULATE) {
            // Select the body as an InputStream
            sInputStream = getInputStreamBody();

            // If no InputStream has been set, the body is described by
            // parameters
            if (sInputStream == null) {
                Map paramMap = new HashMap();
                // Get the parameters
                getBodyParameters(paramMap);
                String strTemp = getUrlEncoded(paramMap, false).toString();

                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + _operationId + " - buildBody - a_bodyStr: " + strTemp);
                }

                // An empty parameter map yields a null body rather than an empty stream. GET and
                // DELETE never get a body, even if body parameters exist.
                if (!TextUtils.isEmpty(strTemp)) {
                    // getBytes() uses the platform default charset.
                    sInputStream = new ByteArrayInputStream(strTemp.getBytes());
                }

            }

        }

        return sInputStream;
    }

    private StringBuilder getUrlEncoded(Map a_paramMap, boolean a_isRequestParameters) {
        boolean isFirstParam = true;
        StringBuilder bodyStr = new StringBuilder();
        for (Iterator iterator = a_paramMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry e = (Map.Entry) iterator.next();

            // Check the entry:
            if ((e != null) && (e.getKey() != null) && (e.getValue() != null)) {
                // For the first parameter, append the character '?' in the URL
                // otherwise append '&':
                if (isFirstParam) {
                    // The '?' is used only for query strings. Body strings start directly with the
                    // first key, for example "a=1&b=x+y".
                    if (a_isRequestParameters) {
                        bodyStr.append("?");
                    }
                    // Entries skipped below never consume the separator, so the first valid entry
                    // still gets '?'.
                    isFirstParam = false;
                }
                else {
                    bodyStr.append("&");
                }

                // Keys are appended unencoded and only values are escaped. For example, the value
                // "a b&c" becomes "a+b%26c".
                bodyStr.append(e.getKey().toString());
                bodyStr.append("=");
                // Encode the value so that & and = in it are escaped.
                bodyStr.append(URLEncoder.encode(e.getValue().toString()));
            }
            else {
                Log.w("CLONEPHONE_SRV", TAG + "buildBody - error: some parameters are null");
            }
        }

        return bodyStr;
    }

    /**
     * This method returns any information from the HTTP response regarding the header parameter.
     * 
     * @param a_Name
     *            The name of the header parameter to get its value.
     * @return The String value of the header parameter requested.
     */
    protected String getResponseHeader(final String a_Name) {
        String headerResponse = null;

        if (_responseHeaders != null) {
            // Stays null until a 204 or a content-bearing response sets _responseHeaders. It is
            // also null on every error status.
            headerResponse = (String) _responseHeaders.get(a_Name);
        }

        return headerResponse;
    }

    /**
     * Broadcasts a message to inform the UI that the request has ended, with the optional parameters.
     */
    protected void setEvent(final Map a_ParameterMap) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "setEvent");
        }
        Intent outgoingIntent = new Intent(ACTION_SEND_UI_EVENT);
        int i;
        outgoingIntent.putExtra(PARAM_REQUEST_TYPE, _requestType);

        if (a_ParameterMap != null) {
            Iterator iterator = a_ParameterMap.entrySet().iterator();
            // The names and values arrays are parallel: index i of each comes from the same map
            // entry.
            String[] keys = new String[a_ParameterMap.size()];
            String[] values = new String[a_ParameterMap.size()];
            Map.Entry e;
            for (i = 0; iterator.hasNext(); i++) {
                e = (Map.Entry) iterator.next();
                // Keys and values are cast to String, so a non-String entry throws
                // ClassCastException before the broadcast.
                keys[i] = (String) e.getKey();
                values[i] = (String) e.getValue();
            }
            outgoingIntent.putExtra(PARAM_NAMES, keys);
            outgoingIntent.putExtra(PARAM_VALUES, values);
        }

        _context.sendBroadcast(outgoingIntent);
    }

    /**
     * Log request paramaters.
     */
    public void logRequest() {

        Log.v("CLONEPHONE_SRV", TAG + "operationId = " + this._operationId);
        if (_stringParameters != null) {
            for (int i = 0; i < _stringParameters.length; i++) {
                if (_stringParameters[i] != null) {
                    Log.v("CLONEPHONE_SRV", TAG + "stringParameter" + i + " = " + _stringParameters[i]);
                }
            }

        }
        if (_integerParameters != null) {
            for (int i = 0; i < _integerParameters.length; i++) {
                Log.v("CLONEPHONE_SRV", TAG + "integerParameter" + i + " = " + _integerParameters[i]);
            }

        }
        if (_longParameters != null) {
            for (int i = 0; i < _longParameters.length; i++) {
                Log.v("CLONEPHONE_SRV", TAG + "longParameter" + i + " = " + _longParameters[i]);
            }

        }
        if (_bundleParameter != null) {
            Log.v("CLONEPHONE_SRV", TAG + "bundleParameter not null");
        }
    }

    /**
     * Null leaves out the If-None-Match header. A non-null value overrides any If-None-Match set
     * by getHeaders.
     */
    public abstract String getEtag();

    /**
     * Called after a parsed response, after a 204 and after a simulated request. It is never
     * called on the error paths.
     */
    public abstract void saveResponse();

    /**
     * False by default: credentials are still given to the client, but they are not sent
     * preemptively.
     */
    protected boolean isBasicAuthenticationRequired() {
        return false;
    }

}
