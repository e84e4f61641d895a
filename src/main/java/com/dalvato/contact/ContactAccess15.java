/*
 * Contact access for the oldest platform versions, which reuses the ContactsContract code of
 * ContactAccess20 without changes.
 */
package com.dalvato.contact;

import android.content.Context;

/**
 * Contact access for SDK &lt; 5 (ContactAccessFactory). The contacts provider serves both cases,
 * so it repeats ContactAccess20.
 */
public class ContactAccess15 extends ContactAccess20 {

	public ContactAccess15(Context a_Context) {
		super(a_Context);
	}
}
