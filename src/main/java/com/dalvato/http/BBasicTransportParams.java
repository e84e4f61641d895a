/*
 * Holds the settings of an HTTP transport and runs its per-request hooks. Most members are plain
 * accessors for timeouts, retries, size limits, headers and flags. setupRequest clears the
 * response code and loads cookies, and setupResponse records the new code and then collects and
 * stores cookies. Cookie work is skipped unless cookies are enabled, and every cookie call goes to
 * one cookie manager. setupAuthentication either writes a Basic Authorization entry into the
 * header map or registers credentials on the client object, depending on the authentication mode.
 */
package com.dalvato.http;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.Base64;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;

public class BBasicTransportParams implements ITransportParams {
	private static final String TAG = "BBasicTransportParams - ";

	/**
	 * One cookie manager per instance. Loading, saving, lookup, removal and applying cookies to a
	 * client all go through it, so cookies persist only through the Context passed to those calls.
	 */
	BCookiesManager _cookiesManager = new BCookiesManager();
	// Cookies enabled ?
	private boolean _cookiesEnabled = false;
	// Number of retries
	private int _connectionRetries = 0;
	// Headers for the HTTP header
	private Map _headers = new HashMap();
	// Max size
	private int _maxSize = -1;
	// Max size for WIFI connection
	private int _maxSizeWifi = -1;
	// Max size for multimedia entities over WIFI connection
	private int _maxSizeMultiMediaWifi = -1;
	// Delay between the retries
	private int _retryDelay = 0;
	// HTTP user-agent message in the request
	private String _userAgent = ""; 
	// Proxy management enabled ?
	private boolean _proxyManagementEnabled = false;
	// Connection timeout
	private int _connectionTimeout = 30000;	
	// Connection timeout on WIFI
	private int _connectionTimeoutWifi = 30000;	
	// Socket timeout;
	private int _socketTimeout = 60000;	
	// HTTP content-type message in the request
	private String _contentType = null;
	// is an empty response allowed ?
	private boolean _allowEmptyResponse = false;
	// should the client use the POST method on the next request ?
	private boolean _forcePOST = false;
	// should the client use the PUT method on the next request ?
	private boolean _forcePUT = false;
	// should the GET response include response's headers
	private boolean _requireResponseHeaders = false;
	// indicates if this transport is for push, pull, etc.
	private int _transportType = 0;
    // login and password to send in the request
    private String _login = null;
    /**
     * Mode 1 uses only login and password. Mode 2 also needs the realm and registers nothing if
     * any of the three is null.
     */
    private String _password = null;
    private String _realm = null;
    // maximum number of authentication attempts (-1 = indefinitely)
    private int _nMaxAuthAttempts = -1;
    // authentication mode (1 = basic, 2 = digest)
    private int _authenticationMode = 0;
	// gzip in compression
	private boolean _compression = AppConfig.HTTP_COMPRESS;
	private Map _replyHeaders = null;
	/**
	 * Reset to -1 by setupRequest and set by setupResponse. A value of -1 means no response has
	 * been recorded since the last request was set up.
	 */
	private int _responseCode = -1;
	
	/**
	 * Static helper that does not change _userAgent. It joins brand, model, fingerprint, release
	 * and the given name with slashes, so a name of "app" gives
	 * "brand/model/fingerprint/release/app".
	 */
	public static String getUserAgent(String a_AppName){
		String str =  Build.BRAND + "/" + Build.MODEL + "/" + Build.FINGERPRINT + "/" + Build.VERSION.RELEASE + "/" + a_AppName;
		
		return str;
	}
	
	public void setCookiesEnabled(boolean a_bEnabled) {
		_cookiesEnabled = a_bEnabled;
	}
	
	public void setConnectionRetries(int a_nRetries) {
		_connectionRetries = a_nRetries;
		
	}
	
	public void setHeaders(Map a_Headers) {
		_headers = a_Headers;
	}

	public void setMaxSize(int a_MaxSize) {
		_maxSize = a_MaxSize;
	}

	public void setMaxSizeWifi(int a_MaxSizeWifi) {
		_maxSizeWifi = a_MaxSizeWifi;
	}

	public void setMaxSizeMultiMediaWifi(int a_MaxSizeMultiMediaWifi) {
		_maxSizeMultiMediaWifi = a_MaxSizeMultiMediaWifi;
	}

	
	public void setRetryDelay(int a_RetryDelay) {
		_retryDelay = a_RetryDelay;
	}

	public void setUserAgent(String a_UserAgent) {
		_userAgent = a_UserAgent;
	}
	
	public void setProxyManagementEnabled(boolean a_bEnabled) {
		_proxyManagementEnabled = a_bEnabled;
	}
	
	public void setConnectionTimeout(int a_MilliSeconds) {
		_connectionTimeout = a_MilliSeconds;
	}

	public void setConnectionTimeoutWifi(int a_MilliSecondsWifi) {
		_connectionTimeoutWifi = a_MilliSecondsWifi;
	}

	public void setSocketTimeout(int a_MilliSecondsWifi) {
		_socketTimeout = a_MilliSecondsWifi;
	}

	public void setContentType(String a_ContentType) {
		_contentType = a_ContentType;
	}
	
	public String getContentType() {
		return _contentType;
	}
	
	public int getConnectionTimeout() {
		return _connectionTimeout;
	}

	public int getConnectionTimeoutWifi() {
		return _connectionTimeoutWifi;
	}
	
	public int getSocketTimeout() {
		return _socketTimeout;
	}
	
	public boolean areCookiesEnabled() {
		return _cookiesEnabled;
	}

	public int getConnectionRetries() {
		return _connectionRetries;
	}

	public Map getHeaders() {
		return _headers;
	}

	public int getMaxSize() {
		return _maxSize;
	}

	public int getMaxSizeWifi() {
		return _maxSizeWifi;
	}

	public int getMaxSizeMultiMediaWifi() {
		return _maxSizeMultiMediaWifi;
	}
	
	public int getRetryDelay() {
		return _retryDelay;
	}

	public String getUserAgent() {
		return _userAgent;
	}
	
	public boolean isProxyManagementEnabled() {
		return _proxyManagementEnabled;
	}

	public boolean allowsEmptyResponse() {
		return _allowEmptyResponse;
	}

	public void setAllowEmptyResponse(boolean a_AllowEmptyResponse) {
		_allowEmptyResponse = a_AllowEmptyResponse;		
	}

	public void setResponseHeaders(Map a_Map) {
		_replyHeaders = a_Map;
	}

	public Map getResponseHeaders() {
		return _replyHeaders;
	}

	public int getResponseCode() {
		return _responseCode;
	}

	/**
	 * The flag is only ever set to true here, and nothing in this class clears it. Once forced, it
	 * stays set for the life of the instance.
	 */
	public void forcePOST() {
		_forcePOST = true;
	}
	public boolean getForcePOST() {
		return _forcePOST;
	}

	/**
	 * Like forcePOST, this flag is never cleared in this class.
	 */
	public void forcePUT() {
		_forcePUT = true;
	}
	public boolean getForcePUT() {
		return _forcePUT;
	}
	
	public void requireResponseHeaders(boolean aRequire) {
		_requireResponseHeaders = aRequire;
	}

	public boolean requireResponseHeaders() {
		return _requireResponseHeaders;
	}

	public int transportType() {
		return _transportType;
	}
	
	public void transportType(int a_Type) {
		_transportType = a_Type;
	}

	/**
	 * Always answers no. Code that asks whether a retry may happen now will get false from these
	 * base params unless a subclass overrides this.
	 */
	public boolean allowRetryNow(Context c, Object client) {
		return false;
	}

	public void setLogin(String aLogin) {
		_login = aLogin;
	}
	
	public void setPassword(String aPassword) {
		_password = aPassword;
	}
	
	public void setRealm(String aRealm) {
		_realm = aRealm;
	}

	@Override
	public void loadCookies(Context aContext) {
		_cookiesManager.deserializeCookies(aContext);
	}

	@Override
	public void saveCookies(Context aContext) {
		_cookiesManager.serializeCookies(aContext);
		
	}

	public boolean hasCookie(String aCookieName){
		return _cookiesManager.hasCookie(aCookieName);
	}
	
	public void removeAllCookies(Context c){
		_cookiesManager.removeAllCookies(c, null);
	}
	
	@Override
	public void setupRequest(Context aContext, String aUrl) {
		// Cleared before each request, so a code left over from an earlier exchange cannot be
		// mistaken for the current one.
		_responseCode = -1;
		if(areCookiesEnabled()) {
			loadCookies(aContext);
		}
	}

	@Override
	public void setupResponse(Context c, Object client, int a_iResponseCode) throws BHttpException {
		// The code is stored even when cookies are disabled.
		_responseCode = a_iResponseCode;
		
		if (areCookiesEnabled()) {
			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "setupResponse(): saving cookies");
			// Cookies are pulled from the client before saving. Reversing the two calls would
			// store the cookie set from before this response.
			_cookiesManager.getCookies(c, client);
			saveCookies(c);
		}
	}
	
	@Override
	public void setupAuthentication(Context c, Object client) {
		// Mode 1 adds a header, and mode 2 sets credentials on the client. Any other mode leaves
		// both the headers and the client untouched.
		switch (_authenticationMode) {
			case 1:
				{
					String strBasic = getBasicAuthentication();
					if (strBasic != null) {
						// put replaces any earlier Authorization value, so calling this before
						// every request keeps one entry rather than adding duplicates.
						_headers.put("Authorization", "Basic " + strBasic);
					}
					else {
						if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "setupAuthentication() - Basic: no credentials to send.");
					}
				}
				break;
			case 2:
				{
					// Mode 2 assumes the client is a DefaultHttpClient. Any other client type
					// throws a ClassCastException here.
					DefaultHttpClient httpC = (DefaultHttpClient) client;

					if ((_login != null) && (_password != null) && (_realm != null)) {
						// The scope matches any host and port but only this realm, so the
						// credentials answer only challenges for that realm.
						AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, _realm);
						Credentials credentials = new UsernamePasswordCredentials(_login, _password);
						httpC.getCredentialsProvider().setCredentials(authScope, credentials);
					}
					else {
						if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "setupAuthentication() - Digest: no credentials to send.");
					}
				}
				break;
		}
	}

    /**
     * Returns null when the login or password is null or empty, and otherwise returns the Base64
     * text of "login:password". For example, login "ann" and password "pw" encode the bytes of
     * "ann:pw".
     */
    protected String getBasicAuthentication() {
    	String strAuth = null;
    	
    	// encode the login:password in Base64
    	if ((_login == null) || (_login.length() <= 0) || (_password == null) || (_password.length() <= 0)) {
			strAuth = null;
		}
		else {
			String strLoginPassword = _login + ':' + _password;
			// getBytes uses the platform default charset, so non-ASCII logins or passwords encode
			// according to the device setting.
			byte[] encodedPassword = Base64.encodeBase64(strLoginPassword.getBytes());			
	    	strAuth = new String(encodedPassword);
		}

		return strAuth;
    }

	@Override
	public void setCookies(Context a_Context, Object a_Client) {
		_cookiesManager.setCookies(a_Context, a_Client);
	}

	@Override
	public int getMaxAuthAttempts() {
		return _nMaxAuthAttempts;
	}
	
	public void setMaxAuthAttempts(int aValue) {
		_nMaxAuthAttempts = aValue;
	}
	
	public void setAuthenticationMode(int aMode) {
		_authenticationMode = aMode;
	}
	
	/**
	 * The default comes from AppConfig.HTTP_COMPRESS. Connections read this both to gzip large
	 * request bodies and to advertise gzip in Accept-Encoding.
	 */
	public boolean isCompressionEnabled() {
		return _compression;
	}

	public void setCompressionEnabled(boolean a_Compression) {
		_compression = a_Compression;
	}

}
