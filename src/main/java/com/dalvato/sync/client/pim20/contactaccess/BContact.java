/*
 * Builds contacts of the contactaccess contact list on top of the pim20 contact class, taking the
 * device, the sync account manager and the empty-phone-type setting from the owning list.
 * createAndLoad reads the raw contact id from the current cursor row, constructs the contact and
 * then loads the requested fields, so the cursor must already be on a row. getVersionAndId passes
 * the cursor straight to the superclass reader without building a contact.
 */
package com.dalvato.sync.client.pim20.contactaccess;

import android.content.Context;
import android.database.Cursor;

import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;

/**
 * Contact of the contactaccess list. That list repeats com.dalvato.sync.client.pim20.BContactList,
 * so its contacts are the pim20 ones, built from this list's settings.
 */
public class BContact extends com.dalvato.sync.client.pim20.BContact {

	public BContact(Context a_Context, long a_RawContactId, BContactList a_ContactList) {
		super(a_Context, a_RawContactId, a_ContactList, a_ContactList.getIAndroidDevice(),
				a_ContactList.getSyncAccountManager(), a_ContactList.mManageEmptyPhoneType);
	}

	public static BContact createAndLoad(Context a_Context, BContactList a_ContactList, Cursor a_Cursor,
			IFields a_Fields) throws PIMException {
		BContact contact = new BContact(a_Context, getRawContactId(a_Cursor), a_ContactList);
		contact.loadChecked(a_Fields);
		return contact;
	}

	public static TSyncId getVersionAndId(Context a_Context, BContactList a_ContactList, Cursor a_Cursor,
			boolean a_FastSync) {
		return readVersionAndId(a_Context, a_Cursor, a_FastSync);
	}
}
