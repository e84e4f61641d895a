package com.dalvato.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/*
 * Utilities for getting the version of the application and SDK version.
 */
public class VersionTools {

	/**
	 * CST tag name for the log management
	 */
	private static final String TAG = "VersionTools -- ";


	/**
	 * Returns the version code of the application
	 * 
	 * @param a_Context
	 *            the context of the activity calling this method.
	 * @return the version code of the application
	 */
	public static String getVersionCode(Context a_Context) {
		// An empty string is returned if the package lookup fails.
		String lVersionCode = "";
		PackageInfo lPkgInfo;
		PackageManager lPkgManager = a_Context.getPackageManager();
		try {
			lPkgInfo = lPkgManager.getPackageInfo(a_Context.getPackageName(), 0);
			// versionCode is an int, returned as its decimal string.
			lVersionCode = Integer.toString(lPkgInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CLONEPHONE", TAG + "getVersionCode() exception", e);
		}
		return lVersionCode;
	}

	/**
	 * Returns the version name of the application
	 * 
	 * @param a_Context
	 *            the context of the activity calling this method.
	 * @return the version name of the application
	 */
	public static String getVersionName(Object a_Context) {
		String lVersionName = "";
		PackageInfo lPkgInfo;
		// The argument must be a Context. Any other type throws ClassCastException here.
		PackageManager lPkgManager = ((Context) a_Context).getPackageManager();
		try {
			lPkgInfo = lPkgManager.getPackageInfo(((Context) a_Context).getPackageName(), 0);
			// This may be null when the manifest declares no version name. An empty string means
			// the lookup failed.
			lVersionName = lPkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CLONEPHONE", TAG + "getVersionName() exception", e);
		}
		return lVersionName;
	}

	/**
	 * Gets the version code of the current SDK
	 * 
	 * @return the version code of the current SDK
	 */
	public static int getSdkVersion() {
		// This is the API level of the running device, not the level the app was built against.
		return android.os.Build.VERSION.SDK_INT;
	}
}
