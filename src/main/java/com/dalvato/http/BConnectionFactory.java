/*
 * Builds BHttpConnection objects for requests made outside the sync session, and forwards cookie
 * removal to that class. createConnection runs initConnection before returning, so callers always
 * get an initialised connection.
 */
package com.dalvato.http;

import android.content.Context;

/**
 * Creates the HTTP connections used outside the sync session.
 */
public class BConnectionFactory {

	/**
	 * @param a_Buffer buffer the response is read into, or null to allocate one per response
	 * @return a new connection, ready to send
	 */
	public static BHttpConnection createConnection(Context aContext, byte[] a_Buffer, ITransportParams a_Params) {
		BHttpConnection connection = new BHttpConnection(aContext, a_Buffer, a_Params);
		connection.initConnection();
		return connection;
	}

	public static void removeAllCookies(Context aContext) {
		BHttpConnection.removeAllCookies(aContext);
	}
}
