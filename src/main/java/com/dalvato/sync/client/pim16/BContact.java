/*
 * Contact of the legacy list, built on the raw-contact code of the pim20 BContact. The person id
 * is used directly as the raw contact id. The contact has no device, no account and no group, so
 * new persons are stored in the device.
 */
package com.dalvato.sync.client.pim16;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts.People;

import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;

import java.util.NoSuchElementException;

/**
 * Contact of the SDK &lt; 5 list. A person of the legacy Contacts API is a raw contact of the
 * contacts provider (same id), so this repeats com.dalvato.sync.client.pim20.BContact, stored in
 * the device (no account).
 */
@SuppressWarnings("deprecation")
public class BContact extends com.dalvato.sync.client.pim20.BContact {

	/** Columns of the persons enumerated by ContactIdEnumeration. */
	public static String[] projectionPeople = { People._ID, People.NAME };

	/** Id of the person. */
	public long _id;

	public BContact(Context a_Context, long a_Id, BContactList a_ContactList) {
		// The device and account are null, so mAccount stays null and the device default account
		// is never used. A group of -1 puts the contact in no group. The true flag makes phoneType
		// write an untyped number as TYPE_OTHER.
		super(a_Context, a_Id, a_ContactList, null, null, -1, true);
		// _id mirrors _rawContactId. commit refreshes it, because an insert gives the contact a
		// new raw contact id.
		_id = a_Id;
	}

	/**
	 * Creates the contact of the current row of a persons cursor and loads it.
	 *
	 * @throws NoSuchElementException if the person is no longer stored
	 */
	public static BContact createAndLoad(Context a_Context, BContactList a_ContactList, Cursor a_Cursor,
			IFields a_Fields) {
		BContact contact = new BContact(a_Context, getRawContactId(a_Cursor), a_ContactList);
		try {
			// A raw contact that is missing or marked deleted makes loadChecked throw
			// PIMException. Here it is rethrown unchecked, with the same message.
			contact.loadChecked(a_Fields);
		} catch (PIMException e) {
			throw new NoSuchElementException(e.getMessage());
		}
		return contact;
	}

	public static void deleteContact(Context a_Context, long a_Id) {
		// Deletes without the CALLER_IS_SYNCADAPTER parameter; the list overload below uses the
		// list's setting instead.
		delete(a_Context, a_Id, false);
	}

	public static void deleteContact(Context a_Context, BContactList a_ContactList, long a_Id) {
		delete(a_Context, a_Id, a_ContactList.usePersonalSyncAdapter());
	}

	@Override
	public void commit(IFields a_Fields, boolean a_FieldLevel) throws PIMException {
		super.commit(a_Fields, a_FieldLevel);
		// After an insert, super.commit has set _rawContactId to the new id, so _id is copied to
		// keep the two equal.
		_id = _rawContactId;
	}
}
