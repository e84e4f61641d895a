/*
 * Defines the contact storage operations that a platform implementation supplies over one shared
 * context. Fields move as ContactField values: they are read through a ContactFieldsIterator
 * chosen by a mask of kinds and written back with updateField, updateFirstField or addField. Lists
 * come either as synchronous cursors from queryContactList or asynchronously. In the asynchronous
 * case a QueryHandler is set first, startContactListWithEmailQuery delivers to it, and
 * cancelOperation stops the query by the same token. Contacts are named by ContactHandle
 * throughout.
 */
package com.dalvato.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvato.account.ContactAccount;

import java.util.List;

/**
 * Reads and writes the contacts of the device. A contact is made of fields of several kinds, each
 * kind a bit so that several can be asked at once: 1 e-mail, 2 postal address, 4 instant
 * messaging, 8 organization, 16 phone, 32 note, 64 nickname, 128 name, 256 photo, 512 web site,
 * 1024 birthday, 2048 other dates, 4096 ringtone and 8192 send to voicemail (the last two belong to
 * the contact, not to a raw contact).
 * <p>
 * queryContactList filters: 1 starred, 2 in a visible group ("my contacts"), 3 contacted more times
 * than its argument, 4 with a phone number, 6 the contact whose id is its argument; the filters
 * taking an argument read the arguments in order. Sort orders: 1 most contacted first, 2 last
 * contacted first, 3 by name. Every cursor has the contact id in column 0.
 * <p>
 * add() takes the core values NAME_GIVEN_NAME, NAME_MIDDLE_NAME, NAME_FAMILY_NAME, NAME_PREFIX,
 * NAME_SUFFIX, NAME_FORMATTED_NAME, PHOTO (bytes), BIRTHDAY ("yyyy-MM-dd") and STARRED ("1"), and
 * data rows holding KING (16 phone or 1 e-mail), PHONE_NUMBER or EMAIL_DATA, and
 * CONTACT_ACCESS_TYPE (the Android type).
 */
public abstract class ContactAccess {

	/**
	 * Each kind is its own bit, so kinds OR together into the long a_Kinds of getAllFields and
	 * getFields. For example, KIND_PHONE | KIND_EMAIL is 17 and asks for phones and e-mails.
	 */
	public static final int KIND_EMAIL = 1;
	public static final int KIND_POSTAL = 2;
	public static final int KIND_IM = 4;
	public static final int KIND_ORGANIZATION = 8;
	public static final int KIND_PHONE = 16;
	public static final int KIND_NOTE = 32;
	public static final int KIND_NICKNAME = 64;
	public static final int KIND_NAME = 128;
	public static final int KIND_PHOTO = 256;
	public static final int KIND_WEBSITE = 512;
	public static final int KIND_BIRTHDAY = 1024;
	public static final int KIND_EVENT = 2048;
	public static final int KIND_RINGTONE = 4096;
	public static final int KIND_SEND_TO_VOICEMAIL = 8192;

	/**
	 * One field of a contact: its kind, its Android type, its data (the data columns 1 to 6 of its
	 * row, 15 for the blob), the raw contact holding it and the uri of its row.
	 */
	public static class ContactField {
		/**
		 * Holds a single kind constant, not a combination, since a field is of one kind.
		 */
		public int Kind;
		public int Type;
		public String Data1;
		public String Data2;
		public String Data3;
		public String Data4;
		public String Data5;
		public String Data6;
		public byte[] Blob;
		/**
		 * -1 by default, so a new field names no raw contact and addField then uses the raw
		 * contact of the handle.
		 */
		public long RawContactId = -1;
		/**
		 * The row of the field once it has been read or added; updateField uses it to find the row
		 * to change.
		 */
		public Uri FieldUri;

		@Override
		public String toString() {
			// Data2 to Data6 and the blob are left out, so photo bytes never reach the string.
			return "ContactField [Kind=" + Kind + ", Type=" + Type + ", Data1=" + Data1 + ", RawContactId="
					+ RawContactId + ", FieldUri=" + FieldUri + "]";
		}
	}

	/**
	 * Fields read from the contacts provider.
	 */
	public interface ContactFieldsIterator {
		/**
		 * @return the next field, null at the end
		 */
		ContactField next();

		boolean hasNext();

		void close();

		/**
		 * @return the number of fields
		 */
		int getCount();
	}

	/**
	 * Receives the result of an asynchronous query.
	 */
	public interface QueryHandler {
		void onQueryComplete(int a_Token, Object a_Cookie, Cursor a_Cursor);
	}

	protected Context mContext;

	public ContactAccess(Context a_Context) {
		mContext = a_Context;
	}

	/**
	 * @return the number of contacts of an account
	 */
	public abstract int getCount(ContactAccount a_ContactAccount);

	/**
	 * Deletes the contacts of an account.
	 */
	public abstract void deleteAllContacts(ContactAccount a_ContactAccount);

	/**
	 * @param a_Kinds kinds of fields
	 * @param a_ContactAccounts accounts whose raw contacts are read, null for all
	 * @return the fields of all the raw contacts of a contact
	 */
	public abstract ContactFieldsIterator getAllFields(ContactHandle a_ContactHandle, long a_Kinds,
			ContactAccount[] a_ContactAccounts);

	/**
	 * @return the fields of the raw contact of the handle (of the whole contact without one)
	 */
	public abstract ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_Kinds);

	/**
	 * Changes a field of a contact: its row (FieldUri) or the first one of its kind.
	 */
	public abstract void updateField(ContactField a_ContactField, ContactHandle a_ContactHandle);

	/**
	 * Replaces the first field of its kind in its raw contact, or adds it.
	 */
	public abstract void updateFirstField(ContactField a_ContactField);

	/**
	 * @return the photo held by a photo row, null if none
	 */
	public abstract byte[] getPhotoData(long a_PhotoId);

	/**
	 * Must be set before startContactListWithEmailQuery, whose cursor goes to this handler.
	 */
	public abstract void setQueryHandler(QueryHandler a_QueryHandler);

	/**
	 * Starts the query of the e-mail addresses (column 1 the contact name, column 4 the address);
	 * the query handler receives the cursor.
	 */
	public abstract void startContactListWithEmailQuery(int a_Token, Object a_Cookie, String a_Selection,
			String[] a_SelectionArgs);

	/**
	 * Takes the token that was given when the query to stop was started.
	 */
	public abstract void cancelOperation(int a_Token);

	/**
	 * Filters that take an argument read a_Args in order. With filters {3, 6}, a_Args[0] is the
	 * count for 3 and a_Args[1] the contact id for 6.
	 */
	public abstract Cursor queryContactList(int[] a_Filters, String[] a_Args, int a_SortOrder);

	/**
	 * @param a_Limit maximum number of contacts, -1 for all
	 */
	public abstract Cursor queryContactList(int[] a_Filters, String[] a_Args, int a_SortOrder, int a_Limit);

	/**
	 * Takes no arguments, so it suits filters 1, 2 and 4, which read none.
	 */
	public abstract Cursor queryContactList(int[] a_Filters, int a_SortOrder, int a_Limit);

	/**
	 * @return the contacts having a raw contact in one of the accounts
	 */
	public abstract Cursor queryContactList(ContactAccount[] a_ContactAccounts, String[] a_Args, int a_SortOrder,
			int a_Limit);

	/**
	 * @return true if the contact has a raw contact in the default account
	 */
	public abstract boolean isContactExist(ContactHandle a_ContactHandle);

	public abstract String getName(ContactHandle a_ContactHandle);

	public abstract boolean isStarred(ContactHandle a_ContactHandle);

	/**
	 * Adds a raw contact to the default account.
	 *
	 * @return its handle, an empty one if it could not be added
	 */
	public abstract ContactHandle add(ContentValues a_CoreValues, List<ContentValues> a_DataValues);

	/**
	 * @return a field of a kind, in the raw contact of the handle if one is given
	 */
	public abstract ContactField newField(int a_Kind, ContactHandle a_ContactHandle);

	/**
	 * Adds fields, each to its own raw contact (else the one of the handle).
	 *
	 * @return true if they were all added
	 */
	public abstract boolean addField(ContactHandle a_ContactHandle, ContactField[] a_ContactFields);

	/**
	 * @return the uri of the added field, null if it was not added
	 */
	public abstract Uri addField(ContactHandle a_ContactHandle, ContactField a_ContactField);

	/**
	 * @return true if names are stored in parts (given, family...)
	 */
	public abstract boolean supportStructuredName();

	/**
	 * @return the contact having this phone number, null if none
	 */
	public abstract ContactHandle getContactHandleWithPhoneNumber(String a_PhoneNumber);

	/**
	 * @return the contact having a phone number ending with this one, null if none
	 */
	public abstract ContactHandle getContactHandleWithPhoneNoPrefix(String a_PhoneNumber);
}
