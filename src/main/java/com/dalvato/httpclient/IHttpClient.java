package com.dalvato.httpclient;

import java.io.InputStream;
import java.util.Map;

/**
 * Client to send request and get response 
 * 
 */
public interface IHttpClient {
    /**
     * Type of an HTTP GET request
     */
    public static final int HTTP_REQUEST_GET = 1;

    /**
     * Type of an HTTP POST request
     */
    public static final int HTTP_REQUEST_POST = 2;

    /**
     * Type of an HTTP PUT request
     */
    public static final int HTTP_REQUEST_PUT = 3;
   
    /**
     * Type of an HTTP DELETE request
     */
    public static final int HTTP_REQUEST_DELETE = 4;

    /**
     * Default timeout
     */
    public static final int DEFAULT_TIMEOUT = 60000;
	
    /**
     * Set the HTTP basic authentication data
     * 
     * @param aUsername The user name
     * @param aPassword The password to access
     */
    public void setCredentials(String aUsername, String aPassword);
    
    /**
	 * Execute a POST HTTP request to the server.
	 * 
	 * @param aUri The uri to access
	 * @param aHeaders The headers to add to the request. If null, do not add any header to the request
	 * @param aInputStream The body of the request
	 * 
	 * @return The response
	 */
	public IHttpResponse doPost(String aUri, Map aHeaders, InputStream aInputStream);
	
	/**
	 * Execute a POST HTTP request to the server.
	 * 
	 * @param aUri The uri to access
	 * @param aHeaders The headers to add to the request. If null, do not add any header to the request
	 * @param aBody The body of the request. If null, do not add any body to the request
	 * 
	 * @return The response
	 */
	public IHttpResponse doPost(String aUri, Map aHeaders, String aBody);

	/**
	 * Execute a POST HTTP request to the server.
	 * 
	 * @param aUri The uri to access
     * @param aBody The body of the request. If null, do not add any body to the request
	 * 
	 * @return The response
	 */
	public IHttpResponse doPost(String aUri, String aBody);

	/**
	 * Execute a PUT HTTP request to the server.
	 * 
	 * @param aUri The uri to access
	 * @param aHeaders The headers to add to the request. If null, do not add any header to the request
	 * @param aBody The body of the request. If null, do not add any body to the request
	 * 
	 * @return The response
	 */
	public IHttpResponse doPut(String aUri, Map aHeaders, String aBody);

	
	/**
	 * Execute a PUT HTTP request to the server.
	 * 
	 * @param aUri The uri to access
	 * @param aHeaders The headers to add to the request. If null, do not add any header to the request
	 * @param aInputStream The body of the request. If null, do not add any body to the request
	 * 
	 * @return The response
	 */
	public IHttpResponse doPut(String aUri, Map aHeaders, InputStream aInputStream);

	/**
	 * Execute a PUT HTTP request to the server.
	 * 
	 * @param aUri The uri to access
	 * @param aBody The body of the request. If null, do not add any body to the request
	 * 
	 * @return The response
	 */
	public IHttpResponse doPut(String aUri, String aBody);
	
	/**
	 * Execute a DELETE HTTP request to the server.
	 * 
	 * @param aUri The uri to access
	 * @param aHeaders The headers to add to the request. If null, do not add any header to the request
	 * 
	 * @return The response
	 */
	public IHttpResponse doDelete(String aUri, Map aHeaders);

	/**
	 * Execute a GET HTTP request to the server.
	 * 
	 * @param aUri The uri to access
	 * 
	 * @return The response
	 */
	public IHttpResponse doGet(String aUri);
	
	/**
	 * Execute a DELETE HTTP request to the server.
	 * 
	 * @param aUri The uri to access
	 * 
	 * @return The response
	 */
	public IHttpResponse doDelete(String aUri);
	
	
	/**
     * Execute a GET HTTP request to the server.
     * 
     * @param aUri The uri to access
     * @param aHeaders The headers to add to the request. If null, do not add any header to the request
     * 
     * @return The response
     */
    public IHttpResponse doGet(String aUri, Map aHeaders);
    
    /**
     * Send for Basic Authentication on any request.
     * @param aValue True to send every credential on any request
     */
    public void sendFirstBasicAuthentication(boolean aValue);
    
    /**
	 * Cancel any request.
	 */
	public void cancel();
	
}
