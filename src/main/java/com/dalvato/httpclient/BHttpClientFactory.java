package com.dalvato.httpclient;

import com.dalvato.httpclient.impl.HttpClientImpl;
import com.dalvato.httpclient.impl.UrlConnectionImpl;
import com.dalvato.tools.VersionTools;

/**
 * Allows to decide to use or not the standard HttpClient
 * or the HttpUrlConnection
 * 
 */
public class BHttpClientFactory {

	/**
	 * Create an HttpClient instance
	 * @return an HttpClient
	 */
	public static IHttpClient create(int a_PoolLength, int a_ConnectionTimeout) {
		// API 19 and above use the HttpURLConnection implementation; older versions use Apache
		// HttpClient.
		if (VersionTools.getSdkVersion() >= 19) {// KITKAT
			return new UrlConnectionImpl(a_PoolLength, a_ConnectionTimeout);
		} else {
			return new HttpClientImpl(a_PoolLength, a_ConnectionTimeout);
		}
	}
}
