/*
 * Sends one HTTP request per send() call through an Apache HttpClient that initConnection()
 * builds, so initConnection() must run before send() uses _Client and _registry. send() picks PUT,
 * GET or POST from the transport params and the payload length, registers this object as the
 * redirect handler and as a response interceptor, then executes the request and maps each non-2xx
 * status to an exception. Redirects are not followed: process() records the Location header in
 * mRedirectUrl, and send() turns that into HttpRedirectException. The body is either read into a
 * buffer or handed back unread as a stream. setWritableBuffer() routes buffers to _response or
 * _error. With LOG_HTTP_PACKETS on, request and reply payloads go to numbered files that share one
 * persisted counter.
 */
package com.dalvato.http;

import android.content.Context;
import android.net.Proxy;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.utils.BSyncDBLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Http connection implementation is based on HttpClient.
 */
public class BHttpConnection extends BAbstractHttpConnection
                          implements RedirectHandler, HttpResponseInterceptor {

    private static final String TAG = "BHttpConnection - ";
    /** HTTP header name for the redirect */
    private static final String REDIRECT_HEADER = "Location";
    /** HTTP response body */
    private byte[] 			 _response;
    /**
     * Set only when send() runs with a_ReadResponse false; it holds the entity content, passed
     * through uncompressResponseIfNeeded() with the response encoding.
     */
    private InputStream			 _responseStream;
    
    /**
     * Body of a non-2xx response, stored through setWritableBuffer(false, ...); send() puts it as
     * text into the thrown exception.
     */
    private byte[]			_error;
    /**
     * The request in flight; closeHttpConnection() aborts it, and send() resets it to null in its
     * finally block, so between calls there is nothing to abort.
     */
    private HttpRequestBase _nativeRequest;
    /** HTTP Client */
    protected DefaultHttpClient _Client;
    /** HTTP Client scheme registry */
    SchemeRegistry _registry;

    /** Redirection URL */
    private String mRedirectUrl;
    
    /**
     * These four values are returned unchanged by getSize(), getOffset(), getPacketCount() and
     * getPacketPos().
     */
    private int _size;
    private int _offset;
    private int _packageCount;
    private int _packagePos;
    /** Packet counter for LOG_HTTP_PACKETS */
    private int _packetCounter;
    

    /**
     * Constructor
     * @param a_Buffer Buffer of response data.
     */
    public BHttpConnection(Context aContext, byte[] a_Buffer, ITransportParams a_HttpParams) {
        super(aContext, a_HttpParams);
        // The supplied buffer becomes the initial _response, so getResult() returns it until
        // setWritableBuffer(true, ...) replaces it.
        _response = a_Buffer;
    }

    /**
     * Init connection
     */
    public void initConnection() {
        // Base setup runs first; the rest builds a new client and scheme registry, so calling this
        // again replaces the previous ones.
        super.initConnection();

        HttpParams httpParams = new BasicHttpParams();

        // Proxy settings are considered only off Wi-Fi; with a null context the Wi-Fi test is
        // skipped and proxy handling stays on.
        boolean bCheckProxy = true;
		if (_context != null) {
		    if (PhoneStateManager.isWifiNetWork(_context)) {
                bCheckProxy = false;
            }
		}
        if (bCheckProxy) {
            if (!isProxyManagementEnabled()) {
                // proxy network not taken into account
            } else {
                // add proxy settings
                String proxyHost = Proxy.getDefaultHost();
                int proxyport = Proxy.getDefaultPort();
                // A default proxy is applied only when both host and port are usable; for example,
                // a host with port -1 leaves the route direct.
                if (!TextUtils.isEmpty(proxyHost) && proxyport > 0) {
                    if (AppConfig.DEBUG) AndroidDBLogger.debug("BHttpConnection use proxy : " + proxyHost + " proxy port " + proxyport);
                    HttpHost proxy = new HttpHost(proxyHost, proxyport);
                    httpParams.setParameter(ConnRouteParams.DEFAULT_PROXY, proxy);
                }
            }
        }

        // The connect timeout comes from the transport params when present, else from the socket
        // timeout; the read timeout always uses the socket timeout and is set again on each
        // request in send().
        int connectionTimeout = _httpParams != null ? _httpParams.getConnectionTimeout() : getSocketTimeout().intValue();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);

        HttpConnectionParams.setSoTimeout(httpParams, getSocketTimeout());

        //set default version
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);

        // TCP_NODELAY disables Nagle's algorithm, so small requests go out without coalescing
        // delay.
        httpParams.setParameter(CoreConnectionPNames.TCP_NODELAY, Boolean.valueOf(true));
        // With Expect: 100-continue off, POST and PUT bodies are sent right after the headers
        // instead of waiting for an interim 100 response.
        httpParams.setBooleanParameter("http.protocol.expect-continue", false);//important

        // The registry starts empty; send() registers the http and https schemes with the target
        // port just before each execute.
        _registry = new SchemeRegistry();
        // The connection manager shares this registry, so schemes that send() registers later take
        // effect on this client.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, _registry);

        _Client = new DefaultHttpClient(ccm, httpParams);
    }

    /**
     * @see BAbstractHttpConnection#getClient()
     */
    @Override
    protected Object getClient() {
        return _Client;
    }

    /**
     * @see BAbstractHttpConnection#getResult()
     */
    public byte[] getResult() {
        return _response;
    }

    /**
     * Returns the response stream when the response was not read.
     */
    public InputStream getResultAsStream() {
        return _responseStream;
    }

    /**
     * @see BAbstractHttpConnection#closeHttpConnection()
     *
     */
    protected void closeHttpConnection() {
        if (_nativeRequest != null) {
            // Abort lets another thread cancel a blocked execute or body read; the null check
            // covers the time between requests.
            _nativeRequest.abort();
        }
    }

    /**
     * @see BAbstractHttpConnection#addHTTPHeaderField(java.lang.String, java.lang.String)
     *
     */
    protected void addHTTPHeaderField(String a_Name, String a_Value) {
        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("addHTTPHeaderField: HTTP Header Field: " + a_Name + ":" + a_Value);
        }
        // _nativeRequest is non-null only inside send(), after the request object is created; a
        // call at any other time dereferences null.
        _nativeRequest.setHeader(a_Name, a_Value);
    }



    public static void removeAllCookies(Context aContext) {
        // Clears the stored cookies using a throwaway client, then serializes the cookie state for
        // the context; no connection instance is needed.
        BCookiesManager manager = new BCookiesManager();
        manager.removeAllCookies(aContext, new DefaultHttpClient());
        manager.serializeCookies(aContext);
    }

    /**
     * @see BAbstractHttpConnection#send(java.lang.String, byte[], boolean)
     *
     */
    protected int send(String a_Url, byte[] a_Data, boolean a_ReadResponse) throws IOException, BHttpException {
        // Holds the byte count from readResponse() when the body is read; it stays 0 when stopped,
        // when there is no entity, or when the body is returned as a stream.
        int ret = 0;
        try {
            int postLen = 0;
            // A stop requested before sending returns before any request object is built.
            if (_stop) {
                return 0;
            }

            /* Send Http command */
            if (a_Data != null && a_Data.length > 0) {
                postLen = a_Data.length;
                if (AppConfig.LOG_HTTP_PACKETS) {
                    try {
                        // The counter drawn here is reused by logPacket(), so request and reply
                        // files share a number, e.g. logClient_007.wbxml and logServeur_007.wbxml.
                        _packetCounter = getNextPacketCounter();
                        File folder = new File(Environment.getExternalStorageDirectory().getPath(), "phonebackup");
                        if (!folder.exists()) folder.mkdir();
                        if (AppConfig.DEBUG) {
                            AndroidDBLogger.debug("BHttpConnection.send(): logging client request " + _packetCounter);
                        }
                        FileOutputStream tmp = new FileOutputStream(getFile("logClient", _packetCounter));
                        tmp.write(a_Data);
                        tmp.close();
                    } catch (IOException e) {
                        if (AppConfig.DEBUG) AndroidDBLogger.error(e);
                    }
                }
            }
            // A forced PUT wins. Otherwise the request is a GET when there is no payload and POST
            // is not forced, else a POST. For example, empty a_Data with getForcePOST() true gives
            // a POST with postLen 0 and no entity.
            if (_httpParams != null && _httpParams.getForcePUT()) {
                _nativeRequest = new HttpPut(a_Url);
            } else if (!(postLen > 0 || (_httpParams != null
                    && _httpParams.getForcePOST()))) {
                postLen = 0;
                _nativeRequest = new HttpGet(a_Url);
            } else {
                _nativeRequest = new HttpPost(a_Url);
            }

            // The read timeout is set on each request, so it follows getSocketTimeout() at the
            // time of each call.
            _nativeRequest.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, getSocketTimeout());

            /* Adds HTTP Header fields */
            setHTTPHeaderFields(postLen);

            /* Update statistics */
            _sizeSent += postLen;

            // Only PUT and POST get here with postLen above 0, since the GET branch forces it to
            // 0, so this cast always succeeds.
            if (postLen > 0) {
                ((HttpEntityEnclosingRequestBase) _nativeRequest)
                        .setEntity(new ByteArrayEntity(a_Data));
            }

            HttpResponse httpResponse;

            //Send command and receive response
            try {
                boolean found = false;
                // The scan keeps this interceptor registered at most once across repeated send()
                // calls on the same client; each extra copy would run process() again for the same
                // response.
                for (int i = 0; i < _Client.getResponseInterceptorCount(); i++) {
                    if (_Client.getResponseInterceptor(i) == this) {
                        //already registered!
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    _Client.addResponseInterceptor(this);
                }

                // isRedirectRequested() always returns false, so 3xx responses come back
                // unfollowed and are handled further down.
                _Client.setRedirectHandler(this);


                // Port number can be -1, meaning that we have to
                // use the scheme's default port instead.
                URI uri = _nativeRequest.getURI();
                int port = uri.getPort();
                String scheme = uri.getScheme();

                if(scheme.equalsIgnoreCase("https")) {

                    if (port == -1) {
                        port = 443;
                    }

                    Scheme httpsScheme = new Scheme("https", SSLSocketFactory.getSocketFactory(), port);
                    // Registering replaces any earlier scheme of the same name, so each call
                    // rebinds the schemes to the current request's port.
                    _registry.register(httpsScheme);

                    // register http scheme unchanged
                    _registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));

                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE", TAG + "send scheme & port => " + scheme + " : " + port);
                    }

                    // https runs against an explicit HttpHost built with the resolved port; the
                    // plain http branch lets the client derive the host from the request URI.
                    HttpHost targetHost = new HttpHost(uri.getHost(), port, scheme);
                    httpResponse = _Client.execute(targetHost, _nativeRequest);
                } else {

                    if (port == -1) {
                        port = 80;
                    }

                    // register http scheme unchanged
                    _registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));

                    httpResponse = _Client.execute(_nativeRequest);
                }
            } catch (SSLException ex) {
                // SSL failures are caught before the general handler, so here they are raised as
                // SyncException rather than as the BHttpException used for other execute failures.
                Log.e("CLONEPHONE_SRV", TAG + "send() SSLException.", ex);
                throw new SyncException(28, ex.toString());
            } catch (Exception ex) {
                Log.e("CLONEPHONE_SRV", TAG + "send() Exception.", ex);
                throw new BHttpException(16, ex.toString());
            }

            // A stop requested during execute skips status handling and returns 0 without reading
            // the body.
            if (_stop) {
                return 0;
            }

            StatusLine status = httpResponse.getStatusLine();
            HttpEntity entity = httpResponse.getEntity();
            String encoding = null;
            String contentSize = null;
            // The entity's content encoding and the custom contentSize header are both handed to
            // readResponse() or to stream decompression.
            Header header = entity != null ? entity.getContentEncoding() : null;
            if (header != null) {
                encoding = header.getValue();
            }
            header = httpResponse.getFirstHeader("contentSize");
            if (header != null) {
                contentSize = header.getValue();
            }
            // With no status line, every status check is skipped and the response is handled as a
            // success.
            if (status != null) {
                int responseCode = status.getStatusCode();
                if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "Response code has been get = " + responseCode);
                if (_httpParams != null) {
                    // Set response code into http connection params and
                    // update cookies if cookies are enable
                    _httpParams.setupResponse(getContext(), getClient(), responseCode);

                    // Manage response headers
                    if (_httpParams.requireResponseHeaders() || _httpParams.areCookiesEnabled()) {
                        setResponseHTTPHeaderFields(httpResponse);
                    }
                }
                // HTTP Code analysis
                if (responseCode >= HttpStatus.SC_OK && responseCode < HttpStatus.SC_MULTIPLE_CHOICES) {
                    //likely to be OK.
                } else {
                    //NOK throw exception
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "Http retcode : " + responseCode);
                    }
                    //read response and close connection
                    if (entity != null) readResponse(entity.getContent(), (int)entity.getContentLength(), contentSize, encoding, false);
                     // Abort releases the connection without consuming whatever is left of the
                     // entity.
                     _nativeRequest.abort();
                    _nativeRequest = null;
                    String sError = "";
                    if (_error != null) {
                        sError = new String(_error);
                    }
                    // A 301, 302 or 307 becomes HttpRedirectException only if process() captured a
                    // Location header; without one it falls through to the generic error branch.
                    if (mRedirectUrl != null &&
                        (responseCode == HttpStatus.SC_TEMPORARY_REDIRECT ||
                         responseCode == HttpStatus.SC_MOVED_TEMPORARILY ||
                         responseCode == HttpStatus.SC_MOVED_PERMANENTLY)) {
                        throw new HttpRedirectException(24, mRedirectUrl);
                    } else if (responseCode == HttpStatus.SC_UNAUTHORIZED) {
                        // A 401 carries the error body as a separate detail, 403 and 412 carry
                        // none, and 500, 502, 503 and 504 embed it in the message.
                        throw new BHttpException(25,
                                responseCode,
                                "Bad credentials (401)",
                                sError);
                    } else if (responseCode == HttpStatus.SC_FORBIDDEN) {
                        throw new BHttpException(26,
                                responseCode,
                                "Forbidden (403)");
                    } else if (responseCode == HttpStatus.SC_PRECONDITION_FAILED) {
                        throw new BHttpException(29,
                                "PRECONDITION_FAILED (412)");
                    } else if (responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR ||
                            responseCode == HttpStatus.SC_BAD_GATEWAY ||
                            responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE ||
                            responseCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
                        throw new BHttpException(27,
                                responseCode,
                                "Forbidden (500, 502, 503, 504), content=" + sError);
                    } else {
                        throw new BHttpException(16,
                                responseCode,
                                    "Commnunication error: " + responseCode + ", content=" + sError);
                    }
                }
            }
            // Reached only for a 2xx status or a missing status line.
            onRequestSuccess();

            if (entity == null) {
                // the response has no body to read
            } else if (a_ReadResponse) {
                //read response and close connection
                ret = readResponse(entity.getContent(), (int)entity.getContentLength(),  contentSize, encoding, true);
            } else {
                // The stream stays open for the caller through getResultAsStream(); since the
                // finally block clears _nativeRequest, closeHttpConnection() can no longer abort
                // this response.
                _responseStream = uncompressResponseIfNeeded(entity.getContent(), encoding);
            }

        } catch (BHttpException e) {
            // BHttpException is rethrown unchanged so status-specific codes survive; other
            // IOExceptions and any other Throwable are wrapped with their text.
            throw e;
        } catch (IOException e) {
            Log.e("CLONEPHONE_SRV", TAG + "IOException", e);
            throw new BHttpException(23, e.toString());
        } catch (Throwable e) {
            Log.e("CLONEPHONE_SRV", TAG + "UnknownException.", e);
            throw new BHttpException(16, e.toString());
        } finally {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "BHttpConnection.send(): bytesRead = " + ret);
            // Runs on every exit path, including early returns and exceptions.
            _nativeRequest = null;
        }
        return ret;
    }

    /**
     * @see BAbstractHttpConnection#getReadableBuffer(boolean)
     *
     */
    @Override
    protected byte[] getReadableBuffer(boolean a_bNoError) {
        // Only the success buffer is exposed; a request for the error buffer gets null.
        return a_bNoError ? _response : null;
    }

    /**
     * @see BAbstractHttpConnection#setWritableBuffer(boolean, byte[])
     *
     */
    @Override
    protected void setWritableBuffer(boolean a_bNoError, byte[] buffer) {
        // Success data goes to _response for getResult(), and anything else goes to _error, which
        // send() reads after an error status.
        if (a_bNoError) {
            _response = buffer;
        } else {
            _error = buffer;
        }
    }


    /**
     * Get packet counter for LOG_HTTP_PACKETS
     * @return packet counter
     */
    private int getNextPacketCounter() {
        // The counter is kept in preferences and starts at 1, so numbering continues across
        // restarts.
        int n = PreferencesManager.getInt(_context, "SRVSettings", "httppacketcounter",1);
        PreferencesManager.setInt(_context, "SRVSettings", "httppacketcounter", n + 1);
        return n;
    }

    /**
     * Calculate file for LOG_HTTP_PACKETS
     * @param a_Prefix Prefix of file
     * @param a_PacketCounter Packet counter
     * @return File for packet saving
     */
    private File getFile(String a_Prefix, int a_PacketCounter) {
        // Pads to at least three digits: 7 gives 007, while 1234 stays 1234.
        String s = String.format( "%1$03d", a_PacketCounter);
        return new File(Environment.getExternalStorageDirectory(), "phonebackup/" + a_Prefix + "_" + s + ".wbxml");
    }

    protected int getOffset() {
        return _offset;
    }

    protected int getSize() {
        return _size;
    }

    protected int getPacketCount() {
        return _packageCount;
    }

    protected int getPacketPos() {
        return _packagePos;
    }

    // RedirectHandler
    public URI getLocationURI(HttpResponse response, HttpContext context)
            throws ProtocolException {
        if (AppConfig.VERBOSE) BSyncDBLogger.debug("BHttpConnection getLocationURI return null");
        // Together with isRedirectRequested() returning false, the client never computes a
        // redirect target.
        return null;
    }

    // RedirectHandler
    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
        if (AppConfig.VERBOSE) BSyncDBLogger.debug("BHttpConnection isRedirectRequested return false");
        return false;
    }

    // HttpResponseInterceptor
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        if (AppConfig.VERBOSE) BSyncDBLogger.debug("BHttpConnection process response");
        // Runs for every response on this client before send() inspects it, and records the
        // Location only for 301, 302 and 307.
        final StatusLine statusLine = response.getStatusLine();
        final int statusCode = statusLine.getStatusCode();
        if (statusCode == HttpStatus.SC_TEMPORARY_REDIRECT ||
            statusCode == HttpStatus.SC_MOVED_TEMPORARILY ||
            statusCode == HttpStatus.SC_MOVED_PERMANENTLY) {
            if (AppConfig.DEBUG) BSyncDBLogger.debug("BHttpConnection process redirect response");

            Header locationHeader = response.getFirstHeader(REDIRECT_HEADER);
            if (locationHeader != null) {
                mRedirectUrl = locationHeader.getValue();
                if (AppConfig.DEBUG) BSyncDBLogger.debug("BHttpConnection process redirect url is " + mRedirectUrl);
            }
        }
    }

    /**
     * Sets the HTTP response headers.
     */
    protected void setResponseHTTPHeaderFields(HttpResponse response) {
        // Keys are header names, so a repeated name keeps only its last value; with no headers at
        // all, the params are left untouched.
        Header[] aOutHeaders = response.getAllHeaders();
        if (aOutHeaders != null && aOutHeaders.length > 0) {
            //build Map<String, String>
            Map<String, String> outputHeaders = new HashMap<String, String>();
            for (int i = 0; i < aOutHeaders.length; i++) {
                Header h = aOutHeaders[i];
                outputHeaders.put(h.getName(), h.getValue());
            }
            _httpParams.setResponseHeaders(outputHeaders);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.http.BAbstractHttpConnection#logPacket(int, byte[])
     */
    @Override
    protected void logPacket(int bytesRead, byte[] buffer) {
        try {
            // Uses the number of the last logged request so that reply files pair with request
            // files; if no request was logged on this object, the counter is 0, giving
            // logServeur_000.wbxml.
            FileOutputStream tmp = new FileOutputStream(getFile("logServeur", _packetCounter));
            tmp.write(buffer, 0, bytesRead);
            tmp.close();
        } catch (IOException e) {
            if (AppConfig.DEBUG) AndroidDBLogger.error(e);
        }
    }

}
