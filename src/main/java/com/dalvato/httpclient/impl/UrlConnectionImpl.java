/*
 * Sends GET, POST, PUT and DELETE requests over HttpURLConnection and wraps each opened connection
 * in an inner response object that reads status, body and headers on demand. Every request method
 * takes the same path: parse the URL (null on a malformed one), open a connection, apply the
 * shared timeout and the headers from setRequestHeaders, set the method and body, then hand the
 * connection to HttpResponseImpl. The newest connection is kept in a field so cancel() can
 * disconnect it, and a flag set by cancel() lets the SocketException that follows be logged as
 * expected rather than as an error. Credentials and the preemptive-authentication switch must be
 * set before a request for it to carry them. The constructor also changes process-wide system
 * properties and the default cookie handler.
 */
package com.dalvato.httpclient.impl;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.httpclient.IHttpClient;
import com.dalvato.httpclient.IHttpResponse;
import com.dalvato.tools.IoUtils;
import com.dalvato.tools.VersionTools;
import com.dalvato.utils.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HttpURLConnection-backed client that keeps only the latest connection in _connection, so
 * cancel() affects only that latest request. A GET reads its own connection, as DownloadManager's
 * pool threads share one instance.
 */
public class UrlConnectionImpl implements IHttpClient
{
    private static final String TAG = UrlConnectionImpl.class.getSimpleName() + " - ";

    /**
     * Gates the verbose debug logging; its value is that of AppConfig.DEBUG.
     */
    private static final boolean DEBUG = AppConfig.DEBUG & true;

    /**
     * Used as both connect and read timeout on every connection; always positive once the
     * constructor has run.
     */
    private int _connectionTimeout;

    /**
     * Set by cancel() after it disconnects; each request resets it at its start and again after
     * handling a SocketException, so it only marks the socket failure caused by a cancel.
     */
    private boolean _bCancelByMySelf = false;

    /**
     * Overwritten by every request method, so it always holds the newest connection; cancel()
     * reads it.
     */
    private HttpURLConnection _connection;

    private String _username;

    private String _password;

    /**
     * When true and both credentials are non-empty, setRequestHeaders adds a Basic Authorization
     * header without waiting for a server challenge.
     */
    private boolean _bSendFirstBasicAuthentication;

    /**
     * constructor
     * 
     * @param a_PoolLength
     *            max connection number
     * @param a_ConnectionTimeout
     *            connect and read timeout in milliseconds, default used if not positive
     */
    public UrlConnectionImpl(int a_PoolLength, int a_ConnectionTimeout)
    {
        if(VersionTools.getSdkVersion() < 8)
        {
            // Connection close for pre-froyo
            System.setProperty("http.keepAlive", "false");
        }

        // These system properties are process-wide, so they apply to every HttpURLConnection in
        // the process, and each new instance overwrites the pool size set by an earlier one.
        System.setProperty("http.maxConnections", Integer.toString(a_PoolLength));
        // Installs a fresh CookieManager as the process-wide default, so response cookies are
        // stored and resent on later requests; constructing another instance replaces that store
        // and drops the cookies gathered so far.
        CookieHandler.setDefault(new CookieManager());

        // For example 0 or -5 gives 60000 ms (one minute), while 15000 is kept as is.
        if(a_ConnectionTimeout <= 0)
        {
            // Default timeout
            _connectionTimeout = 60000;
        }
        else
        {
            _connectionTimeout = a_ConnectionTimeout;
        }
    }

    /**
     * Adds Cache-Control to every request, then the caller's headers, then, if enabled, a Basic
     * Authorization header; it must run before the connection connects, as headers cannot be added
     * afterwards.
     */
    protected void setRequestHeaders(HttpURLConnection a_Connection, Map<String, String> a_Headers)
    {
        a_Connection.addRequestProperty("Cache-Control", "no-cache");
        // Caller headers are copied first; preemptive Basic authentication follows this block.
        if(a_Headers != null && a_Headers.size() > 0)
        {
            Iterator<Map.Entry<String, String>> entriesMap = a_Headers.entrySet().iterator();
            while(entriesMap.hasNext())
            {
                Map.Entry<String, String> entryMap = entriesMap.next();
                String key = entryMap.getKey();
                String value = entryMap.getValue();
                // Entries with a null value are skipped rather than sent as empty headers.
                if (value != null)
                {
                    if(DEBUG)
                    {
                        // The Authorization value is masked so credentials never reach the log.
                        Log.d("CLONEPHONE_SRV", TAG + "setRequestHeaders - Field: " + key + "="
                                + ("Authorization".equalsIgnoreCase(key) ? "***" : value));
                    }
                    a_Connection.addRequestProperty(key, value);
                }
                else
                {
                    if (DEBUG)
                    {
                        Log.d("CLONEPHONE_SRV", TAG + "setRequestHeaders - Field cancelled as key " + key + " is set to null");
                    }
                }
            }
        }

        // Preemptive Basic authentication when no Authorization header was given
        if (_bSendFirstBasicAuthentication && (a_Headers == null || !a_Headers.containsKey("Authorization")) && !TextUtils.isEmpty(_username) && !TextUtils.isEmpty(_password))
        {
            if(DEBUG) { Log.d("CLONEPHONE_SRV", TAG + "setRequestHeaders: send Basic authentication for user " + _username); }

            // The user and password are joined with a colon and Base64-encoded, for example "bob"
            // and "pw" give "Basic Ym9iOnB3"; getBytes uses the platform default charset. The
            // containsKey check above is case-sensitive, so only a key spelled exactly
            // "Authorization" stops this header.
            String auth = "Basic " + new String(Base64.encodeBase64((_username + ":" + _password).toString().getBytes()));
            a_Connection.addRequestProperty("Authorization", auth);
        }
    }

    public IHttpResponse doGet(String a_Url)
    {
        return doGet(a_Url, null);
    }
    
    /*
     * (non-Javadoc)
     * @see com.dalvato.httpclient.IHttpClient#doGet(java.lang.String, java.util.Map)
     */
    public IHttpResponse doGet(String a_Url, @SuppressWarnings("rawtypes") Map a_Headers)
    {
        // Clears any flag left by a cancel of an earlier request.
        _bCancelByMySelf = false;
        URL url = null;
        try
        {
            url = new URL(a_Url);
        }
        catch(MalformedURLException ex)
        {
            Log.e("CLONEPHONE_SRV", TAG + "doGet", ex);
            return null;
        }
        try
        {
            // No method is set, so the HttpURLConnection default GET is used, and no connect() is
            // called: the request is only sent when HttpResponseImpl first asks for the status
            // code, body or headers.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            _connection = connection;
            connection.setConnectTimeout(_connectionTimeout);
            connection.setReadTimeout(_connectionTimeout);
            setRequestHeaders(connection, a_Headers);
            return new HttpResponseImpl(connection);
        }
        catch(SocketException ex)
        {
            // SocketException is caught before IOException because it is a subclass; after a
            // cancel() it is only a debug message.
            if(_bCancelByMySelf)
            {
                Log.d("CLONEPHONE_SRV", TAG + "doSendData: SocketException due to canceling by myself");
            }
            else
            {
                Log.e("CLONEPHONE_SRV", TAG + "doSendData: SocketException", ex);
            }
            _bCancelByMySelf = false;
        }
        catch(IOException ex)
        {
            Log.e("CLONEPHONE_SRV", TAG + "doGet", ex);
        }
        // Any failure ends in null, so callers must check for it before using the response.
        return null;
    }

    public IHttpResponse doPost(String a_Url, String body)
    {
        return doPost(a_Url, null, body);
    }
    
    /*
     * (non-Javadoc)
     * @see com.dalvato.httpclient.IHttpClient#doPost(java.lang.String, java.util.Map, java.lang.String)
     */
    public IHttpResponse doPost(String a_Url, Map a_Headers, String body)
    {
        if(DEBUG)
        {
            Log.d("CLONEPHONE_SRV", TAG + "doPost - a_Url = " + a_Url);
        }
        // The string body is turned into bytes with the platform default charset; a null body
        // sends a POST with no body.
        return(body != null ? doMyPost(a_Url, a_Headers, body.getBytes()) : doMyPost(a_Url, a_Headers, (byte[]) null));
    }

	@Override
	public IHttpResponse doPost(String a_Url, Map a_Headers, InputStream bodyStream) {
		IHttpResponse response = null;
		// The whole stream is read into memory before any connection is opened; if that read
		// fails, null is returned and no request is made.
		if(bodyStream != null){
			try {
				response = doMyPost(a_Url, a_Headers, IoUtils.inputStreamToByteArray(bodyStream));
			} catch (IOException e) {
				Log.e("CLONEPHONE", TAG + "doPost exception" + Log.getStackTraceString(e));
			}
		} else {
			response = doMyPost(a_Url, a_Headers, (byte[]) null);
		}
		return response;
	}

	/**
	 * Holds the shared POST logic; it mirrors doMyPut but also disables caching and enables input
	 * explicitly.
	 */
	private IHttpResponse doMyPost(String a_Url, @SuppressWarnings({ "rawtypes" }) Map a_Headers, byte[] body) {
		_bCancelByMySelf = false;
        URL url = null;
        try
        {
            url = new URL(a_Url);
        }
        catch(MalformedURLException ex)
        {
            Log.e("CLONEPHONE_SRV", TAG + "doPost", ex);
            return null;
        }
        try
        {
            _connection = (HttpURLConnection) url.openConnection();
            _connection.setConnectTimeout(_connectionTimeout);
            _connection.setReadTimeout(_connectionTimeout);
            setRequestHeaders(_connection, a_Headers);
            _connection.setRequestMethod("POST");
            _connection.setDoInput(true);
            _connection.setDoOutput(true);
            _connection.setUseCaches(false);

            // Opening the output stream is what connects and sends the headers; with a null body
            // nothing is written and the request goes out when the response is first read.
            if (body != null)
            {
                OutputStream outStream = _connection.getOutputStream();
                outStream.write(body);
                outStream.close();
            }

            return new HttpResponseImpl(_connection);
        }
        catch(SocketException ex)
        {
            if(_bCancelByMySelf)
            {
                Log.d("CLONEPHONE_SRV", TAG + "doSendData: SocketException due to canceling by myself");
            }
            else
            {
                Log.e("CLONEPHONE_SRV", TAG + "doSendData: SocketException", ex);
            }
            _bCancelByMySelf = false;
        }
        catch(IOException ex)
        {
            Log.e("CLONEPHONE_SRV", TAG + "doPost", ex);
        }
        return null;
	}

    public IHttpResponse doDelete(String a_Url)
    {
        // The cast picks the Map overload rather than another doDelete taking one reference
        // argument.
        return doDelete(a_Url, (Map)null);
    }
    
    public IHttpResponse doDelete(String a_Url, @SuppressWarnings("rawtypes") Map a_Headers)
    {
        if(DEBUG)
        {
            Log.d("CLONEPHONE_SRV", TAG + "doDelete - a_Url = " + a_Url);
        }

        _bCancelByMySelf = false;
        URL url = null;
        try
        {
            url = new URL(a_Url);
        }
        catch(MalformedURLException ex)
        {
            Log.e("CLONEPHONE_SRV", TAG + "doDelete", ex);
            return null;
        }
        try
        {
            _connection = (HttpURLConnection) url.openConnection();
            _connection.setConnectTimeout(_connectionTimeout);
            _connection.setReadTimeout(_connectionTimeout);
            setRequestHeaders(_connection, a_Headers);
            _connection.setRequestMethod("DELETE");

            // Unlike GET, DELETE connects here, so a refused or timed-out connection surfaces as
            // an exception in this method instead of later in getStatusCode.
            _connection.connect();
            return new HttpResponseImpl(_connection);
        }
        catch(SocketException ex)
        {
            if(_bCancelByMySelf)
            {
                Log.d("CLONEPHONE_SRV", TAG + "doSendData: SocketException due to canceling by myself");
            }
            else
            {
                Log.e("CLONEPHONE_SRV", TAG + "doSendData: SocketException", ex);
            }
            _bCancelByMySelf = false;
        }
        catch(IOException ex)
        {
            Log.e("CLONEPHONE_SRV", TAG + "doDelete", ex);
        }
        return null;
    }

    public IHttpResponse doPut(String a_Url, String body)
    {
        return doPut(a_Url, null, body);
    }

    public IHttpResponse doPut(String a_Url, @SuppressWarnings({ "rawtypes", "unchecked" }) Map a_Headers, String body)
    {
        if(DEBUG)
        {
            Log.d("CLONEPHONE_SRV", TAG + "doPost - a_Url = " + a_Url);
        }

        return(body != null ? doMyPut(a_Url, a_Headers, body.getBytes()) : doMyPut(a_Url, a_Headers, (byte[]) null));
    }
    
    @Override
	public IHttpResponse doPut(String a_Url, Map a_Headers, InputStream bodyStream) {
    	IHttpResponse response = null;
		if(bodyStream != null){
			try {
				response = doMyPut(a_Url, a_Headers, IoUtils.inputStreamToByteArray(bodyStream));
			} catch (IOException e) {
				Log.e("CLONEPHONE", TAG + "doPut exception" + Log.getStackTraceString(e));
			}
		} else {
			response = doMyPut(a_Url, a_Headers, (byte[]) null);
		}
		return response;
	}

    /**
     * Same steps as doMyPost without the caching and input settings, but public, so it can be
     * called with a byte body directly.
     */
    public IHttpResponse doMyPut(String a_Url, @SuppressWarnings({ "rawtypes" }) Map a_Headers, byte[] body)
    {
        if(DEBUG)
        {
            Log.d("CLONEPHONE_SRV", TAG + "doPut - a_Url = " + a_Url);
        }

        _bCancelByMySelf = false;
        URL url = null;
        try
        {
            url = new URL(a_Url);
        }
        catch(MalformedURLException ex)
        {
            Log.e("CLONEPHONE_SRV", TAG + "doPut", ex);
            return null;
        }
        try
        {
            _connection = (HttpURLConnection) url.openConnection();
            _connection.setConnectTimeout(_connectionTimeout);
            _connection.setReadTimeout(_connectionTimeout);
            setRequestHeaders(_connection, a_Headers);
            // Output must be enabled before getOutputStream below, or that call throws.
            _connection.setDoOutput(true);
            _connection.setRequestMethod("PUT");

            if (body != null)
            {
                OutputStream outStream = _connection.getOutputStream();
                outStream.write(body);
                outStream.close();
            }

            return new HttpResponseImpl(_connection);
        }
        catch(SocketException ex)
        {
            if(_bCancelByMySelf)
            {
                Log.d("CLONEPHONE_SRV", TAG + "doSendData: SocketException due to canceling by myself");
            }
            else
            {
                Log.e("CLONEPHONE_SRV", TAG + "doSendData: SocketException", ex);
            }
            _bCancelByMySelf = false;
        }
        catch(IOException ex)
        {
            Log.e("CLONEPHONE_SRV", TAG + "doPut", ex);
        }
        return null;
    }
    
    public void setCredentials(String a_username, String a_password)
    {
        _username = a_username;
        _password = a_password;
    }

    public void sendFirstBasicAuthentication(boolean a_bRequired)
    {
        _bSendFirstBasicAuthentication = a_bRequired;
    }

    /**
     * Disconnecting closes the socket, so a read or write blocked in another thread fails with a
     * SocketException, which the request method then logs at debug level thanks to the flag. With
     * no request made yet it does nothing.
     */
    public void cancel()
    {
        if(_connection != null)
        {
            if(AppConfig.DEBUG)
            {
                Log.w("CLONEPHONE", TAG + "cancel() shutdown the connection");
            }
            _connection.disconnect();
            _bCancelByMySelf = true;
        }
    }
    
    /**
     * Holds one connection and reads from it only when asked; the constructor is private, so only
     * the enclosing client creates instances.
     */
    public class HttpResponseImpl implements IHttpResponse
    {
        private HttpURLConnection mUrlConnection;

        private HttpResponseImpl(HttpURLConnection a_UrlConnection)
        {
            mUrlConnection = a_UrlConnection;
        }

        /**
         * The first getResponseCode call sends the request if needed; on IOException it is tried
         * once more. If the retry also fails and its message contains "authentication challenge",
         * 401 is returned, otherwise 0, so 0 means no status could be read.
         */
        public int getStatusCode()
        {
            int code = 0;
            try
            {
                code = mUrlConnection.getResponseCode();
            }
            catch(IOException ex)
            {
                Log.e("CLONEPHONE_SRV", TAG + "getStatusCode", ex);
                try
                {
                    code = mUrlConnection.getResponseCode();
                }
                catch(IOException e)
                {
                    Log.e("CLONEPHONE_SRV", TAG + "getStatusCode third", ex);
                    if(e.getMessage() != null && e.getMessage().contains("authentication challenge"))
                    {
                        code = 401;    // Authentication
                    }
                }
            }
            return code;
        }

        /**
         * For an error status getInputStream throws, so the body is taken from getErrorStream
         * instead; that may be null, in which case null is returned. Both paths are wrapped in a
         * BufferedInputStream.
         */
        public InputStream getContent()
        {
            InputStream stream = null;
            try
            {
                stream = new BufferedInputStream(mUrlConnection.getInputStream());
            }
            catch(IOException ex)
            {
                Log.e("CLONEPHONE_SRV", TAG + "getContent", ex);
                stream = mUrlConnection.getErrorStream();
                if(stream != null)
                {
                    stream = new BufferedInputStream(stream);
                }
            }
            return stream;
        }

        /**
         * Releases this response's connection; call it after the content stream has been read.
         */
        public void close()
        {
            mUrlConnection.disconnect();
        }

        /**
         * Reads the header fields by index from 0 until one is null, storing key to value; put
         * overwrites, so a repeated header name keeps only its last value, and a field with a null
         * key is stored under the null key. Any exception returns null rather than an empty map.
         */
        @SuppressWarnings("rawtypes")
		public Map getResponseHeaders()
        {
            Map headers = new HashMap();
            try
            {
                Map<String, List<String>> headerFields = mUrlConnection.getHeaderFields();
                if(headerFields != null)
                {
                    for(int i = 0; mUrlConnection.getHeaderField(i) != null; i++)
                    {
                        headers.put(mUrlConnection.getHeaderFieldKey(i), mUrlConnection.getHeaderField(i));
                    }
                }
            }
            catch(Exception e)
            {
                Log.e("CLONEPHONE_SRV", TAG + "getResponseHeaders", e);
                headers = null;
            }
            return headers;
        }
    }
}
