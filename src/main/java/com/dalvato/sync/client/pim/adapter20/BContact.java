/*
 * Builds contacts of the adapter20 list on the pim20 contact class, passing the list's device
 * helper and account, plus -1 and true, to the parent constructor. createAndLoad reads the raw
 * contact id from the cursor's current row and then loads the fields through loadChecked, which
 * may throw PIMException. isCallerSyncAdapter always answers true, and deleteContact passes true
 * to delete.
 */
package com.dalvato.sync.client.pim.adapter20;

import android.content.Context;
import android.database.Cursor;

import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;

/**
 * Contact of the adapter20 list: a pim20 contact (com.dalvato.sync.client.pim20.BContact) stored
 * in the account of the list, always written as its sync adapter.
 */
public class BContact extends com.dalvato.sync.client.pim20.BContact {

	public BContact(Context a_Context, long a_RawContactId, BContactList a_ContactList) {
		super(a_Context, a_RawContactId, a_ContactList, a_ContactList.getIAndroidDevice(), a_ContactList.getAccount(),
				-1, true);
	}

	public static BContact createAndLoad(Context a_Context, BContactList a_ContactList, Cursor a_Cursor,
			IFields a_Fields) throws PIMException {
		BContact contact = new BContact(a_Context, getRawContactId(a_Cursor), a_ContactList);
		contact.loadChecked(a_Fields);
		return contact;
	}

	@Override
	protected boolean isCallerSyncAdapter() {
		return true;
	}

	public static void deleteContact(Context a_Context, BContactList a_ContactList, long a_RawContactId) {
		delete(a_Context, a_RawContactId, true);
	}
}
