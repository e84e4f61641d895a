/*
 * Holds one constant content URI for the application list.
 */
package com.dalvato.service.application;

import android.net.Uri;

/**
 * Content URI of the installed applications served by ApplicationProvider.
 */
public final class Application {

	/** all applications */
	public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ee.clonephone.provider/applications/application");

	/**
	 * Private, so the class serves only its constant.
	 */
	private Application() {
	}
}
