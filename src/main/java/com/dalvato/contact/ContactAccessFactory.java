/*
 * Chooses the contact implementation for the running platform. Every method returns the 15 variant
 * of ContactAccess or ContactHandle when VersionTools.getSdkVersion() is below 5, and the 20
 * variant otherwise. Callers keep only the ContactAccess and ContactHandle base types, and each
 * overload forwards its arguments to the matching constructor of the chosen class.
 */
package com.dalvato.contact;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.dalvato.account.ContactAccount;
import com.dalvato.tools.VersionTools;

public class ContactAccessFactory {
	public static ContactAccess create(Context a_Context) {
		return VersionTools.getSdkVersion() < 5 ? new ContactAccess15(a_Context) : new ContactAccess20(a_Context);
	}

	/**
	 * Uses the no-argument constructor, so no context or identifiers are set on the returned
	 * handle.
	 */
	public static ContactHandle createEmpty() {
		return VersionTools.getSdkVersion() < 5 ? new ContactHandle15() : new ContactHandle20();
	}

	/**
	 * The SDK version alone picks which subclass reads the Parcel; nothing stored in the parcel
	 * affects the choice.
	 */
	public static ContactHandle createFromParcel(Parcel a_In) {
		return VersionTools.getSdkVersion() < 5 ? new ContactHandle15(a_In) : new ContactHandle20(a_In);
	}

	public static ContactHandle create(Context a_Context, long a_ContactId) {
		return VersionTools.getSdkVersion() < 5 ? new ContactHandle15(a_Context, a_ContactId) : new ContactHandle20(a_Context, a_ContactId);
	}

	/**
	 * a_WritableOnly reaches only ContactHandle20; below SDK 5 it is dropped and the two-argument
	 * ContactHandle15 constructor is used.
	 */
	public static ContactHandle create(Context a_Context, long a_ContactId, boolean a_WritableOnly) {
		return VersionTools.getSdkVersion() < 5 ? new ContactHandle15(a_Context, a_ContactId) : new ContactHandle20(a_Context, a_ContactId, a_WritableOnly);
	}

	public static ContactHandle create(Context a_Context, long a_ContactId, ContactAccount a_ContactAccount) {
		return VersionTools.getSdkVersion() < 5 ? new ContactHandle15(a_Context, a_ContactId, a_ContactAccount) : new ContactHandle20(a_Context, a_ContactId, a_ContactAccount);
	}
	
	/**
	 * Passes a null Context. In ContactHandle20 each query method checks mContext first, so
	 * without a context they return -1 or null instead of reading the provider.
	 */
	public static ContactHandle create(long a_ContactId) {
		return VersionTools.getSdkVersion() < 5 ? new ContactHandle15(null, a_ContactId) : new ContactHandle20(null, a_ContactId);
	}

	public static ContactHandle create(Context a_Context, long a_ContactId, long a_RawContactId) {
		return VersionTools.getSdkVersion() < 5 ? new ContactHandle15(a_Context, a_ContactId, a_RawContactId) : new ContactHandle20(a_Context, a_ContactId, a_RawContactId);
	}

	public static ContactHandle create(long a_ContactId, long a_RawContactId) {
		return VersionTools.getSdkVersion() < 5 ? new ContactHandle15(null, a_ContactId, a_RawContactId) : new ContactHandle20(null, a_ContactId, a_RawContactId);
	}
	
	/**
	 * The four-argument ContactHandle20 constructor is protected; this call compiles because the
	 * factory is in the same package.
	 */
	public static ContactHandle create(long a_ContactId, long a_RawContactId, String a_LookupKey) {
		return VersionTools.getSdkVersion() < 5 ? new ContactHandle15(null, a_ContactId, a_RawContactId, a_LookupKey) : new ContactHandle20(null, a_ContactId, a_RawContactId, a_LookupKey);
	}
	
	public static ContactHandle create(Context a_Context, Uri a_Uri) {
		return VersionTools.getSdkVersion() < 5 ? new ContactHandle15(a_Context, a_Uri) : new ContactHandle20(a_Context, a_Uri);
	}

	public static ContactHandle create(Uri a_Uri) {
		return VersionTools.getSdkVersion() < 5 ? new ContactHandle15(null, a_Uri) : new ContactHandle20(null, a_Uri);
	}

	public static ContactHandle create(Context a_Context, String a_LookupKey) {
		return VersionTools.getSdkVersion() < 5 ? new ContactHandle15(a_Context, a_LookupKey) : new ContactHandle20(a_Context, a_LookupKey);
	}
	
	public static ContactHandle create(Context a_Context, long a_ContactId, long a_RawContactId, String a_LookupKey) {
		return VersionTools.getSdkVersion() < 5 ? new ContactHandle15(a_Context, a_ContactId, a_RawContactId, a_LookupKey) : new ContactHandle20(a_Context, a_ContactId, a_RawContactId, a_LookupKey);
	}
}
