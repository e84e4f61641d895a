/*
 * Sends GET, POST, PUT and DELETE requests through one pooled Apache DefaultHttpClient and returns
 * each reply as a status code, a header map and a body already read into memory. The constructor
 * builds the client once through initConnection. Each request method then adds the caller's
 * headers, plus an optional Basic Authorization header, through setRequestHeaders, runs the
 * request and wraps the result in the inner HttpResponseImpl. String and stream bodies for POST
 * and PUT are turned into byte arrays and passed to doMyPost and doMyPut. A transport failure
 * returns null, while a body that cannot be buffered returns a response with status and headers
 * but no content; the credentials, the authentication flag and the client itself are instance
 * state shared by all requests.
 */
package com.dalvato.httpclient.impl;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.httpclient.IHttpClient;
import com.dalvato.httpclient.IHttpResponse;
import com.dalvato.tools.IoUtils;
import com.dalvato.utils.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HTTP client built on Apache DefaultHttpClient with a thread safe connection pool.
 */
public class HttpClientImpl implements IHttpClient {

    // Debug
    private static final String TAG = HttpClientImpl.class.getSimpleName() + " - ";
    /**
     * Gates the verbose Log.d calls that print URLs and header values; the & true leaves it equal
     * to AppConfig.DEBUG.
     */
    private static final boolean DEBUG = AppConfig.DEBUG & true;

    /**
     * The one client used by every request method; cancel replaces it with a new instance, so each
     * request reads this field at call time.
     */
    private DefaultHttpClient mHttpClient;

    // Credentials used for Basic authentication
    private String _username;

    /**
     * Read only by setRequestHeaders together with _username; if either is null or empty, no Basic
     * header is built.
     */
    private String _password;
    /**
     * Starts false, so no credentials are sent until sendFirstBasicAuthentication(true) is called;
     * when true, they are added up front to every request built afterwards.
     */
    private boolean _bSendFirstBasicAuthentication;

    /**
     * a_PoolLength caps both total and per-route connections; a_ConnectionTimeout is in
     * milliseconds, and zero or negative values are replaced by a default.
     */
    public HttpClientImpl(int a_PoolLength, int a_ConnectionTimeout) {
        initConnection(a_PoolLength, a_ConnectionTimeout);
    }

    /**
     * Builds the params, the scheme registry and the thread-safe pool, then stores the resulting
     * client in mHttpClient.
     */
    private void initConnection(int a_PoolLength, int a_ConnectionTimeout) {
        HttpParams httpParams = new BasicHttpParams();

        // In HttpClient a timeout of zero means wait forever, so zero and negative values fall
        // back to 60000 ms, which is one minute.
        if (a_ConnectionTimeout <= 0)
            a_ConnectionTimeout = 60000;
        // The same value bounds both opening the connection and each wait on socket reads, so with
        // the default a server silent for over 60 s makes execute throw an IOException, which the
        // request methods turn into null.
        HttpConnectionParams.setConnectionTimeout(httpParams, a_ConnectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, a_ConnectionTimeout);

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

        // Disable Expect: 100-continue.
        httpParams.setBooleanParameter("http.protocol.expect-continue", false);

        // Total and per-route limits are equal, so with a_PoolLength 4 a single host can use all 4
        // connections at once.
        ConnManagerParams.setMaxTotalConnections(httpParams, a_PoolLength);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(a_PoolLength));

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only http and https are registered, on default ports 80 and 443; https uses the
        // platform's default SSLSocketFactory.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // The thread-safe manager lets several threads run requests on mHttpClient at the same
        // time, each borrowing its own pooled connection.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        // The pool and the client share one params object, which cancel later reads back through
        // getParams to rebuild both with the same settings.
        this.mHttpClient = new DefaultHttpClient(ccm, httpParams);
    }

    @Override
    public void setCredentials(String a_username, String a_password) {
        // Only stored; setRequestHeaders reads them each time a request is built, so a change
        // applies to the next request.
        _username = a_username;
        _password = a_password;
    }

    /**
     * Do an HTTP Get
     * 
     * @param a_Url
     *            Url where we want to connect
     * @return The server response
     */
    @Override
    public IHttpResponse doGet(String a_Url) {
        return doGet(a_Url, null);
    }

    @Override
    public IHttpResponse doGet(String a_Url, Map a_Headers) {
        if (DEBUG) Log.d("CLONEPHONE_SRV", TAG + "doGet - a_Url = " + a_Url);
        // The URL is parsed here, before the try block, so a malformed string reaches the caller
        // as an IllegalArgumentException rather than a null return.
        final HttpGet httpRequest = new HttpGet(a_Url);

        HttpResponse httpResponse;

        setRequestHeaders(httpRequest, a_Headers);

        try {
            // On ClientProtocolException or IOException the method returns null, so callers must
            // tell a missing reply (null) apart from a reply with an error status.
            httpResponse = mHttpClient.execute(httpRequest);
        } catch (ClientProtocolException e) {
            Log.e("CLONEPHONE_SRV", TAG + "doGet", e);
            return null;
        } catch (IOException e) {
            Log.e("CLONEPHONE_SRV", TAG + "doGet", e);
            return null;
        }

        Header[] headers = httpResponse.getAllHeaders();
        int httpStatus = httpResponse.getStatusLine().getStatusCode();

        IHttpResponse lIHttpResponse = null;
        if (httpResponse.getEntity() == null) {
            lIHttpResponse = new HttpResponseImpl(httpStatus, null, headers);
        } else {
            try {
                // Buffering reads the whole body into memory now, so the stream in the result no
                // longer reads from the network and the connection can return to the pool; a large
                // body is held in full.
                HttpEntity lHttpEntity = new BufferedHttpEntity(httpResponse.getEntity());
                InputStream inputStream = lHttpEntity.getContent();
                lIHttpResponse = new HttpResponseImpl(httpStatus, inputStream, headers);
            } catch (IllegalStateException e) {
                Log.e("CLONEPHONE_SRV", TAG + "doGet", e);
                // If buffering fails partway, the status and headers already received are still
                // returned, with a null body, unlike the null returned when execute fails.
                return new HttpResponseImpl(httpStatus, null, headers);
            } catch (IOException e) {
                Log.e("CLONEPHONE_SRV", TAG + "doGet", e);
                return new HttpResponseImpl(httpStatus, null, headers);
            }

        }
        return lIHttpResponse;
    }

    /**
     * Do an HTTP Post
     * 
     * @param a_Url
     *            Url where we want to connect
     * @param a_Body
     *            String to send in the body of the request
     * @return The server response
     */
    @Override
    public IHttpResponse doPost(String a_Url, String a_Body) {
        return doPost(a_Url, null, a_Body);
    }

    @Override
    public IHttpResponse doPost(String a_Url, Map a_Headers, String a_Body) {
        if (DEBUG) Log.d("CLONEPHONE_SRV", TAG + "doPost - a_Url = " + a_Url);

        if (a_Body != null) {
            // String.getBytes uses the platform default charset, which is UTF-8 on Android, so "é"
            // is sent as two bytes.
            return doMyPost(a_Url, a_Headers, a_Body.getBytes());
        } else {
            // A null body reaches doMyPost as a null array, and the POST is sent with no entity.
            return doMyPost(a_Url, a_Headers, null);
        }
    }

    /**
     * Do an HTTP Post
     */
    @Override
    public IHttpResponse doPost(String a_Url, Map a_Headers, InputStream a_BodyStream) {
        IHttpResponse ret = null;
        if (a_BodyStream != null) {
            try {
                // The stream is read fully into a byte array before the request is built; if
                // reading fails, the IOException is logged and null is returned, the same as for a
                // transport failure.
                ret = doMyPost(a_Url, a_Headers, IoUtils.inputStreamToByteArray(a_BodyStream));
            } catch (final IOException e) {
                Log.e("CLONEPHONE", TAG + "doPost exception" + Log.getStackTraceString(e));
            }
        } else {
            ret = doMyPost(a_Url, a_Headers, null);
        }
        return ret;
    }

    /**
     * Do an HTTP Post
     * 
     * @param a_Url
     *            Url where we want to connect
     * @param a_Headers
     *            key = header name, value ::= header value
     * @param a_ByteArray
     *            Byte array to send in the body of the request
     * @return The server response
     */
    private IHttpResponse doMyPost(String a_Url, Map a_Headers, byte[] a_ByteArray) {
        // Shared by both public doPost overloads that take a body; only the byte array, or null
        // for no body, reaches this point.
        if (DEBUG) Log.d("CLONEPHONE_SRV", TAG + "doPost - a_Url = " + a_Url);
        HttpPost httpRequest = new HttpPost(a_Url);
        setRequestHeaders(httpRequest, a_Headers);

        HttpResponse httpResponse;
        try {
            // Without this entity the POST goes out with no body; a zero-length array still sets
            // an entity whose length is 0.
            if (a_ByteArray != null) {
                ((HttpPost) httpRequest).setEntity(new ByteArrayEntity(a_ByteArray));
            }

            httpResponse = mHttpClient.execute(httpRequest);
        } catch (ClientProtocolException e) {
            Log.e("CLONEPHONE_SRV", TAG + "doPost", e);
            return null;
        } catch (IOException e) {
            Log.e("CLONEPHONE_SRV", TAG + "doPost", e);
            return null;
        }

        Header[] headers = httpResponse.getAllHeaders();
        int httpStatus = httpResponse.getStatusLine().getStatusCode();

        IHttpResponse lIHttpResponse = null;
        // Response handling matches doGet: a missing entity gives a null body, and a buffering
        // failure keeps the status and headers.
        if (httpResponse.getEntity() == null) {
            lIHttpResponse = new HttpResponseImpl(httpStatus, null, headers);
        } else {
            try {
                HttpEntity lHttpEntity = new BufferedHttpEntity(httpResponse.getEntity());
                InputStream inputStream = lHttpEntity.getContent();
                lIHttpResponse = new HttpResponseImpl(httpStatus, inputStream, headers);
            } catch (IllegalStateException e) {
                Log.e("CLONEPHONE_SRV", TAG + "doPost", e);
                return new HttpResponseImpl(httpStatus, null, headers);
            } catch (IOException e) {
                Log.e("CLONEPHONE_SRV", TAG + "doPost", e);
                return new HttpResponseImpl(httpStatus, null, headers);
            }
        }
        return lIHttpResponse;
    }

    /**
     * Set header of the request
     * 
     * @param a_HttpRequest
     * @param a_Headers
     *            key = header name, value ::= header value. If value==null then set ignored
     */
    protected void setRequestHeaders(HttpRequestBase a_HttpRequest, Map<String,String> a_Headers) {
        // A null or empty map skips only this loop; the Basic authentication block below still
        // runs.
        if (a_Headers != null && a_Headers.size() > 0) {
            Set<Entry<String,String>> entriesMap = a_Headers.entrySet();
            Iterator<Entry<String,String>> it = entriesMap.iterator();
            while (it.hasNext()) {
                Entry<String,String> entryMap = it.next();
                String key = entryMap.getKey();
                String value = entryMap.getValue();
                // addHeader appends rather than replaces, so a name already on the request gets a
                // second header line.
                if (value != null) {
                    if (DEBUG) Log.d("CLONEPHONE_SRV", TAG + "setRequestHeaders - Field: " + key + "=" + value);
                    a_HttpRequest.addHeader(key, value);
                } else {
                    if (DEBUG)
                            Log.d("CLONEPHONE_SRV", TAG + "setRequestHeaders - Field cancelled as key " + key
                                    + " is set to null");
                }
            }
        }

        // Basic credentials are added only when sendFirstBasicAuthentication(true) was called, the
        // header map (if any) has no "Authorization" key, and both username and password are
        // non-empty. The one-argument doGet, doDelete, doPost and doPut pass null, so they carry
        // this header too.
        if (_bSendFirstBasicAuthentication) {
            // containsKey checks only the key, so an entry mapping Authorization to null drops the
            // caller's header in the loop above and also blocks the Basic one, leaving the request
            // with no Authorization header.
            if (a_Headers == null || !a_Headers.containsKey("Authorization")) {
                if (!TextUtils.isEmpty(_username) && !TextUtils.isEmpty(_password)) {
                    if (DEBUG)
                            Log.d("CLONEPHONE_SRV", TAG
                                    + "setRequestHeaders: send Basic authentication for user " + _username);
                    // The username and password are joined with a colon, so user "a" and password
                    // "b" encode the bytes of "a:b"; getBytes uses the platform default charset.
                    String auth = "Basic "
                            + new String(Base64.encodeBase64((_username + ':' + _password).toString().getBytes()));
                    a_HttpRequest.addHeader("Authorization", auth);
                }
            }
        }
    }

    /**
     * Do an HTTP Delete
     * 
     * @param a_Url
     *            Url where we want to connect
     * @return The server response
     */
    @Override
    public IHttpResponse doDelete(String a_Url) {
        return doDelete(a_Url, null);
    }

    @Override
    public IHttpResponse doDelete(String a_Url, Map a_Headers) {
        if (DEBUG) Log.d("CLONEPHONE_SRV", TAG + "doDelete - a_Url = " + a_Url);
        // As in doGet, the URL is parsed before the try block and headers are attached before
        // execute.
        final HttpDelete httpRequest = new HttpDelete(a_Url);

        HttpResponse httpResponse;
        setRequestHeaders(httpRequest, a_Headers);

        try {
            httpResponse = mHttpClient.execute(httpRequest);
        } catch (ClientProtocolException e) {
            Log.e("CLONEPHONE_SRV", TAG + "doDelete", e);
            return null;
        } catch (IOException e) {
            Log.e("CLONEPHONE_SRV", TAG + "doDelete", e);
            return null;
        } catch (Exception e) {
            Log.e("CLONEPHONE_SRV", TAG + "doDelete", e);
            return null;
        }

        Header[] headers = httpResponse.getAllHeaders();
        int httpStatus = httpResponse.getStatusLine().getStatusCode();

        IHttpResponse lIHttpResponse = null;
        if (httpResponse.getEntity() == null) {
            lIHttpResponse = new HttpResponseImpl(httpStatus, null, headers);
        } else {
            try {
                HttpEntity lHttpEntity = new BufferedHttpEntity(httpResponse.getEntity());
                InputStream inputStream = lHttpEntity.getContent();
                lIHttpResponse = new HttpResponseImpl(httpStatus, inputStream, headers);
            } catch (IllegalStateException e) {
                Log.e("CLONEPHONE_SRV", TAG + "doDelete", e);
                return new HttpResponseImpl(httpStatus, null, headers);
            } catch (IOException e) {
                Log.e("CLONEPHONE_SRV", TAG + "doDelete", e);
                return new HttpResponseImpl(httpStatus, null, headers);
            }
        }
        return lIHttpResponse;
    }

    /*************************************************************************
     * All Http put
     */

    @Override
    public IHttpResponse doPut(String a_Url, String a_body) {
        return doPut(a_Url, null, a_body);
    }

    @Override
    public IHttpResponse doPut(String a_Url, Map a_Headers, String a_Body) {

        if (DEBUG) Log.d("CLONEPHONE_SRV", TAG + "doPost - a_Url = " + a_Url);
        if (a_Body != null) {
            // Same conversion as doPost: the string is encoded with the default charset, and null
            // means no entity.
            return doMyPut(a_Url, a_Headers, a_Body.getBytes());
        } else {
            return doMyPut(a_Url, a_Headers, null);
        }
    }

    @Override
    public IHttpResponse doPut(String a_Url, Map a_Headers, InputStream a_BodyStream) {

        IHttpResponse ret = null;
        if (a_BodyStream != null) {
            try {
                // The stream is fully read into memory first; a read failure is logged and gives
                // null.
                ret = doMyPut(a_Url, a_Headers, IoUtils.inputStreamToByteArray(a_BodyStream));
            } catch (final IOException e) {
                Log.e("CLONEPHONE", TAG + "doPut exception" + Log.getStackTraceString(e));
            }
        } else {
            ret = doMyPut(a_Url, a_Headers, null);
        }
        return ret;
    }

    /**
     * Public, so callers can send a ready byte array directly; a null array sends the PUT with no
     * body, and the response is handled as in doMyPost.
     */
    public IHttpResponse doMyPut(String a_Url, Map a_Headers, byte[] a_ByteArray) {

        if (DEBUG) Log.d("CLONEPHONE_SRV", TAG + "doPut - a_Url = " + a_Url);
        final HttpPut httpRequest = new HttpPut(a_Url);

        HttpResponse httpResponse;
        setRequestHeaders(httpRequest, a_Headers);

        try {
            // The cast is redundant with the HttpPut type but harmless; the entity must be set
            // before execute.
            if (a_ByteArray != null) {
                ((HttpPut) httpRequest).setEntity(new ByteArrayEntity(a_ByteArray));
            }

            httpResponse = mHttpClient.execute(httpRequest);
        } catch (ClientProtocolException e) {
            Log.e("CLONEPHONE_SRV", TAG + "doPut", e);
            return null;
        } catch (IOException e) {
            Log.e("CLONEPHONE_SRV", TAG + "doPut", e);
            return null;
        }
        Header[] headers = httpResponse.getAllHeaders();
        int httpStatus = httpResponse.getStatusLine().getStatusCode();

        IHttpResponse lIHttpResponse = null;
        // A missing entity gives a response with a null body; a buffering failure below still
        // returns the status and headers.
        if (httpResponse.getEntity() == null) {
            lIHttpResponse = new HttpResponseImpl(httpStatus, null, headers);
        } else {
            try {
                HttpEntity lHttpEntity = new BufferedHttpEntity(httpResponse.getEntity());
                InputStream inputStream = lHttpEntity.getContent();
                lIHttpResponse = new HttpResponseImpl(httpStatus, inputStream, headers);
            } catch (IllegalStateException e) {
                Log.e("CLONEPHONE_SRV", TAG + "doPut", e);
                return new HttpResponseImpl(httpStatus, null, headers);
            } catch (IOException e) {
                Log.e("CLONEPHONE_SRV", TAG + "doPut", e);
                return new HttpResponseImpl(httpStatus, null, headers);
            }
        }
        return lIHttpResponse;
    }

    @Override
    public void sendFirstBasicAuthentication(boolean a_bRequired) {
        // Only sets the flag; setRequestHeaders checks it on every request built afterwards, and
        // false stops the Basic header even when credentials are set.
        _bSendFirstBasicAuthentication = a_bRequired;
    }

    /**
     * Holds the status, body stream and raw header array captured by the request methods; the
     * private constructor means only the enclosing client builds instances.
     */
    public class HttpResponseImpl implements IHttpResponse {

        private int mStatusCode;
        private InputStream mContent;
        private Header[] _headers;

        private HttpResponseImpl(int a_StatusCode, InputStream a_Content, Header[] a_headers) {
            mStatusCode = a_StatusCode;
            // Null when the reply had no entity or its body could not be buffered.
            mContent = a_Content;

            _headers = a_headers;
        }

        @Override
        public int getStatusCode() {
            return mStatusCode;
        }

        @Override
        public InputStream getContent() {
            // Returns the same stream object on each call, so its bytes can be read through it
            // only once.
            return mContent;
        }

        @Override
        public void close() {
        }

        @Override
        public Map getResponseHeaders() {
            Map map = null;
            if (_headers != null) {
                map = new HashMap();
                for (int i = 0; i < _headers.length; i++) {
                    map.put(_headers[i].getName(), _headers[i].getValue());
                }
            }
            return map;
        }
    }

    @Override
    public void cancel() {

        // Logs with AppConfig.DEBUG directly, so these lines follow the app flag whatever DEBUG
        // holds.
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "cancel()");

        if (mHttpClient != null) {
            ClientConnectionManager connectionManager = mHttpClient.getConnectionManager();
            if (connectionManager != null) {
                if (AppConfig.DEBUG) Log.w("CLONEPHONE", TAG + "cancel() shutdown the connection");
                // Shuts down the pool shared by every request on this instance, then builds a new
                // one with the same settings so later requests still work.
                connectionManager.shutdown();
                // The rebuilt client reuses the old params and scheme registry, so timeouts, pool
                // size and schemes carry over; credentials and the authentication flag are fields
                // of this object and are unaffected.
                mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(mHttpClient.getParams(),
                        connectionManager.getSchemeRegistry()), mHttpClient.getParams());
            } else {
                if (AppConfig.DEBUG) Log.w("CLONEPHONE", TAG + "cancel() ClientConnectionManager is null");
            }
        } else {
            if (AppConfig.DEBUG) Log.w("CLONEPHONE", TAG + "cancel() DefaultHttpClient is null");
        }
    }
}
