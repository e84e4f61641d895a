/*
 * Adds nothing of its own: ContactAccount20 does all the work, and this class only gives it a
 * separate serialized type and the constructors.
 */
package com.dalvato.account;

import android.content.Context;

/**
 * Contact account for SDK &lt; 5 (ContactAccountFactory). The accounts of the contacts provider
 * serve both cases, so it repeats ContactAccount20.
 */
public class ContactAccount15 extends ContactAccount20 {

	private static final long serialVersionUID = -5127433591650117276L;

	public ContactAccount15() {
	}

	public ContactAccount15(Context a_Context, String a_Name, String a_Type) {
		super(a_Context, a_Name, a_Type);
	}
}
