package com.dalvato.http;

import android.content.Context;

import java.util.Map;

/**
 * Used to put together all minor difference when using http connection from a
 * phone manufacturer to another. The default implementation is
 * {@link BBasicTransportParams} but if more flexibility is needed you can
 * create your own. Some methods reference to a {@link Object} so that the
 * implementation can deduce the real connection type, and some need a
 * {@link Context}.
 * 
 */
public interface ITransportParams {
    /** Use any network to send datas */
    public static final int TRANSPORT_ANY = 0;
    /** Use WIFI to send datas */
    public static final int TRANSPORT_WIFI = 1;
    /** Use cellular to send datas */
    public static final int TRANSPORT_CELLULAR = 2;

    /** No authentication is required */
    public static final int AUTHENTICATION_NONE = 0;
    /** Use the basic authentication */
    public static final int AUTHENTICATION_BASIC = 1;
    /** Use the digest authentication */
    public static final int AUTHENTICATION_DIGEST = 2;

    /**
     * Only use POST method even when the HTTP method is GET or PUT.
     * 
     * @return True no other methods is to be used, false otherwise.
     */
    boolean getForcePOST();

    /**
     * Only use PUT method even when the HTTP method is GET or POST.
     * 
     * @return True no other methods is to be used, false otherwise.
     */
    boolean getForcePUT();

    /**
     * Get the HTTP headers to use for the request.
     * 
     * @return a Map&lt;String, String&gt; containing HTTP headers.
     */
    Map getHeaders();

    /**
     * Get the User-Agent that will be set during the transport.
     * 
     * @return the User-Agent value
     */
    String getUserAgent();

    /**
     * When the transport is with a server, the response may have HTTP headers
     * which are useful and need to be read. This method stores the response
     * header for later use.
     * 
     * @param headers
     *            = list of headers from the response
     */
    void setResponseHeaders(Map headers);

    /**
     * This allows to retrieve the response headers from the last sent message.
     * 
     * @return a Map&lt;String, String&gt; containing HTTP headers.
     */
    Map getResponseHeaders();

    /**
     * This allows to check if all response headers should be stored.
     * 
     * @return True to check the response headers to be stored, false otherwise.
     */
    boolean requireResponseHeaders();

    /**
     * For each sync protocol, this allows you to define a ResponseCode which
     * may need to be treated differently.
     * 
     * @return the associated HTTP response code
     */
    int getResponseCode();

    /**
     * Activate / deactivate compression while sending HTTP request.
     * 
     * @return boolean true allow the use of Compression, false otherwise
     */
    boolean isCompressionEnabled();

    /**
     * Some phones do not have a cellular IP and thus require the proxy
     * parameters to be added to the transport.
     * 
     * @return True if proxy parameters need to be added to transport, false
     *         otherwise.
     */
    boolean isProxyManagementEnabled();

    /**
     * This allows to add parameters for http call such as: proxy or blocking
     * port to configure, management of cookies ...
     * 
     * @param context
     *            should be cast to application context for Proxy information
     * @param httpMethod
     *            the HTTP method of the request
     */
    void setupRequest(Context context, String httpMethod);

    /**
     * Try to use the best authentication possible according to the server
     * response.
     * 
     * @param context
     *            this context can be cast to a suitable activity Context.
     * @param connection
     *            just pass it as an Object. The real Object will be deduced by
     *            the implementation
     */
    void setupAuthentication(Context context, Object connection);

    /**
     * Once a transport request has been made, the response needs to be checked.
     * For each error code, actions can be taken and this method allows to do it
     * automatically.
     * 
     * @param context
     *            this context can be cast to a suitable activity Context.
     * @param connection
     *            just pass it as an Object. The real Object will be deduced by
     *            the implementation
     * @param responseCode
     *            the server response code
     */
    void setupResponse(Context context, Object connection, int responseCode) throws BHttpException;

    /**
     * Get if the response can be empty.
     * 
     * @return True if an empty response is allowed, false otherwise
     */
    boolean allowsEmptyResponse();

    /**
     * This allows to get the type of content to send. It is mainly used with
     * GET or POST requests.
     * 
     * @return the content type
     */
    String getContentType();

    /**
     * Some phone/proxy/ require to have simple cookies to handle requests.
     * These functions allow the handling of basic cookies
     */
    void setCookies(Context context, Object connection);

    /**
     * @return True if the cookies will be enabled (when sending HTTP request),
     *         false otherwise
     */
    boolean areCookiesEnabled();

    /**
     * If cookies are enabled, this should be called to load cookies from memory
     * on a set or operation start-up
     * 
     */
    void loadCookies(Context context);

    /**
     * Once cookies are loaded into memory, they need to be saved to keep them
     * on a phone restart, this is an automatic way to get the cookies saved.
     * 
     */
    void saveCookies(Context context);

    /**
     * Get the maximum length of a packet of a given operation
     * @return The maximum length. If 0 there is no limit.
     */
    int getMaxSize();
    
    /**
     * Get the maximum length of a packet in Wifi without connectivity issues
     * @return The maximum length. If 0 there is no limit.
     */
    int getMaxSizeWifi();
    
    /**
     * Get the maximum length of a multimedia packet in Wifi
     * @return The maximum length for a multimedia packet
     */
    int getMaxSizeMultiMediaWifi();
    
    /**
     * Get the connection timeout for maximum available connection speed.
     * 
     * @return the connection timeout
     */
    int getConnectionTimeout();

    /**
     * Get the connection timeout when using Wifi
     * 
     * @return the connection timeout for Wifi
     */
    int getConnectionTimeoutWifi();

    /**
     * Get the socket timeout.
     * 
     * @return the socket timeout
     */
    int getSocketTimeout();
    
    /**
     * Get the maximum number of connection retries.
     * 
     * @return the number of tries
     */
    int getConnectionRetries();
    
    /**
     * Get the delay in millisecond to wait between each try
     * @return the delay in milliseconds
     */
    int getRetryDelay();

    /**
     * Get the number of attempts while authenticating.
     * 
     * @return the number of attempts
     */
    int getMaxAuthAttempts();
    
    /**
     * Get the transport method that to be used (one of the TRANSPORT_ values).
     * 
     * @return the transport type
     */
    int transportType();
    
    /**
     * This allows to check if a new send/GET request can be done when the
     * connection previously had problems.
     * 
     * @param context
     *            this context can be cast to a suitable activity Context.
     * @param anObject
     *            just pass it as an Object. The real Object will be deduced by
     *            the implementation
     * @return True to request a connection, false on error.
     */
    boolean allowRetryNow(Context context, Object anObject);
}
