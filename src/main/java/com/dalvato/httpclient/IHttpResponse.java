package com.dalvato.httpclient;

import java.io.InputStream;
import java.util.Map;

/**
 * Interface for http response
 * It gives all necessary information to get the response from server  
 * 
 */
public interface IHttpResponse {
	/**
	 * Get the content of the response as a InputStream
	 * This is specially designed to get binaries data such as a picture
	 * 
	 * Call close when done with it to release the connection
	 * @return an InputStream
	 */
	InputStream getContent();
	
	/**
	 * Get the response headers
	 * 
	 * @return The headers
	 */
	Map getResponseHeaders();
	
	/**
	 * Get the http status code 
	 * @return the status code
	 */
	int getStatusCode();

	
	/**
	 * Close the response
	 */
	void close();

}
