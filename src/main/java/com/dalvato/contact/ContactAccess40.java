/*
 * Extends ContactAccess20 with getUserProfile, which logs the call when AppConfig.DEBUG is set and
 * returns null whatever field kinds are requested.
 */
package com.dalvato.contact;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class ContactAccess40 extends ContactAccess20 {

	private static final String TAG = "ContactAccess40 - ";

	public ContactAccess40(Context a_Context) {
		super(a_Context);
	}

	public ContactField[] getUserProfile(long a_FieldsKinds) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "getUserProfile");
		ContactField [] oRet = null;
		return oRet;
	}
}
