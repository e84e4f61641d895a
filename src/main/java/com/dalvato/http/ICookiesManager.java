/*
 * Contract for moving the transport's cookies between its own store, an HTTP client and the
 * application's files. The client is passed as an Object, so each implementation casts it to the
 * client type it handles.
 */
package com.dalvato.http;

import android.content.Context;

/**
 * Keeps the cookies of the HTTP transport: copies them between its own store and the HTTP client,
 * and saves them to, or loads them from, the application's files.
 */
public interface ICookiesManager {

	boolean removeCookie(Context aContext, String a_Name);

	/** Puts the kept cookies into the client's cookie store. */
	void setCookies(Context aContext, Object aClient);

	/** Takes the cookies from the client's cookie store. */
	void getCookies(Context aContext, Object aClient);

	void serializeCookies(Context aContext);

	void deserializeCookies(Context aContext);
}
