/*
 * Contact handle that adds no behaviour of its own. Every constructor passes its arguments
 * unchanged to the ContactHandle20 constructor with the same parameters, so creating, parcelling
 * and reading a contact all work exactly as they do in the parent.
 */
package com.dalvato.contact;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.dalvato.account.ContactAccount;

/**
 * Contact handle for SDK &lt; 5 (ContactAccessFactory). The contacts provider serves both cases,
 * so it repeats ContactHandle20.
 */
public class ContactHandle15 extends ContactHandle20 {

	public ContactHandle15() {
	}

	/**
	 * Rebuilds a handle from a Parcel. Which fields are read, and in what order, is decided
	 * entirely by the parent.
	 */
	public ContactHandle15(Parcel a_In) {
		super(a_In);
	}

	public ContactHandle15(Context a_Context, String a_LookupKey) {
		super(a_Context, a_LookupKey);
	}

	public ContactHandle15(Context a_Context, Uri a_Uri) {
		super(a_Context, a_Uri);
	}

	public ContactHandle15(Context a_Context, long a_ContactId) {
		super(a_Context, a_ContactId);
	}

	public ContactHandle15(Context a_Context, long a_ContactId, ContactAccount a_ContactAccount) {
		super(a_Context, a_ContactId, a_ContactAccount);
	}

	public ContactHandle15(Context a_Context, long a_ContactId, long a_RawContactId) {
		super(a_Context, a_ContactId, a_RawContactId);
	}

	public ContactHandle15(Context a_Context, long a_ContactId, long a_RawContactId, String a_LookupKey) {
		super(a_Context, a_ContactId, a_RawContactId, a_LookupKey);
	}
}
