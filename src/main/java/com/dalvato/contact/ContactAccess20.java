/*
 * Reads and writes contacts through the ContactsContract provider. It maps the parent's KIND_* bit
 * flags to data-row mime types and converts between data rows and ContactField objects. Field
 * reads collect the rows of a contact's raw contacts into a list. Writes target a field's own row
 * uri when it has one, otherwise the first row of its mime type or a new row. Contact lists are
 * queried from the aggregated Contacts table, filtered by flag codes or by the accounts of their
 * raw contacts. Most raw-contact queries are scoped by an account selection whose placeholder
 * values are appended to a shared argument list, so selection text and arguments must be built in
 * the same order.
 */
package com.dalvato.contact;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact access on ContactsContract (SDK 5 and above).
 */
public class ContactAccess20 extends ContactAccess {

	private static final String TAG = "ContactAccess20 - ";

	/** Kinds stored in data rows, with their mime type. Birthdays and other dates share one. */
	private static final int[] DATA_KINDS = { KIND_EMAIL, KIND_POSTAL, KIND_IM, KIND_ORGANIZATION, KIND_PHONE,
		KIND_NOTE, KIND_NICKNAME, KIND_NAME, KIND_PHOTO, KIND_WEBSITE, KIND_BIRTHDAY, KIND_EVENT };
	/**
	 * Parallel to DATA_KINDS: MIMETYPES[i] is the mime type of DATA_KINDS[i]. The Event type
	 * appears twice, so a search by mime type always stops at KIND_BIRTHDAY, and toField then
	 * moves non-birthday events to KIND_EVENT.
	 */
	private static final String[] MIMETYPES = { Email.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE,
		Im.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE,
		Nickname.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE,
		Website.CONTENT_ITEM_TYPE, Event.CONTENT_ITEM_TYPE, Event.CONTENT_ITEM_TYPE };
	/** Kinds whose data column 2 is the type. */
	private static final int TYPED_KINDS = KIND_EMAIL | KIND_POSTAL | KIND_IM | KIND_ORGANIZATION | KIND_PHONE
			| KIND_NICKNAME | KIND_WEBSITE | KIND_BIRTHDAY | KIND_EVENT;

	/**
	 * toField reads these columns by position (0 _ID, 1 raw contact id, 2 mime type, 3 to 8 DATA1
	 * to DATA6, 9 DATA15), so reordering them breaks it.
	 */
	private static final String[] DATA_PROJECTION = { Data._ID, Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1,
		Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA15 };

	/**
	 * The columns of every contact list cursor, including the empty MatrixCursor that
	 * queryContactList returns when no contact matches.
	 */
	private static final String[] CONTACT_PROJECTION = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY,
		Contacts.STARRED };

	/**
	 * Receives the results of the asynchronous email query; it is read when each query completes,
	 * so it may be set or replaced after the query starts.
	 */
	private QueryHandler mQueryHandler;
	/**
	 * Created on the first email query and reused afterwards, so cancelOperation can reach queries
	 * that are still pending.
	 */
	private AsyncQueryHandler mAsyncQueryHandler;

	public ContactAccess20(Context a_Context) {
		super(a_Context);
	}

	/**
	 * Fields read at once from the provider.
	 */
	private static class TFieldsIterator implements ContactFieldsIterator {
		/**
		 * A list that is already filled, so the iterator holds no cursor; next returns null once
		 * the end is reached.
		 */
		private final ArrayList<ContactField> mFields;
		private int mPos;

		TFieldsIterator(ArrayList<ContactField> a_Fields) {
			mFields = a_Fields;
		}

		@Override
		public ContactField next() {
			return mPos < mFields.size() ? mFields.get(mPos++) : null;
		}

		@Override
		public boolean hasNext() {
			return mPos < mFields.size();
		}

		@Override
		public void close() {
			// Closing only moves to the end, so hasNext is false afterwards; getCount still
			// reports every field.
			mPos = mFields.size();
		}

		@Override
		public int getCount() {
			return mFields.size();
		}
	}

	@Override
	public int getCount(ContactAccount a_ContactAccount) {
		ArrayList<String> args = new ArrayList<String>();
		// Counts raw contacts, not aggregated contacts, so one person with two raw contacts in
		// this account counts twice. Rows flagged as deleted are left out.
		String selection = RawContacts.DELETED + "=0 AND " + accountSelection(a_ContactAccount, args);
		Cursor cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				selection, args.toArray(new String[args.size()]), null);
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	@Override
	public void deleteAllContacts(ContactAccount a_ContactAccount) {
		ArrayList<String> args = new ArrayList<String>();
		// Unlike getCount, this selection has no DELETED condition. The number logged is the count
		// returned by the provider.
		String selection = accountSelection(a_ContactAccount, args);
		int count = mContext.getContentResolver().delete(RawContacts.CONTENT_URI, selection,
				args.toArray(new String[args.size()]));
		Log.i("CLONEPHONE", TAG + "deleteAllContacts: " + count + " raw contacts deleted");
	}

	@Override
	public ContactFieldsIterator getAllFields(ContactHandle a_ContactHandle, long a_Kinds,
			ContactAccount[] a_ContactAccounts) {
		// Only raw contacts in the given accounts are read; ringtone and voicemail values still
		// come from the contact as a whole.
		return readFields(getRawContactIds(getContactId(a_ContactHandle), a_ContactAccounts), getContactId(a_ContactHandle),
				a_Kinds);
	}

	@Override
	public ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_Kinds) {
		long contactId = getContactId(a_ContactHandle);
		ArrayList<Long> rawIds;
		// A handle that names a raw contact restricts the read to that one raw contact; otherwise
		// every non-deleted raw contact of the contact is read, in any account.
		if (a_ContactHandle.RawContactId > 0) {
			rawIds = new ArrayList<Long>();
			rawIds.add(a_ContactHandle.RawContactId);
		} else {
			rawIds = getRawContactIds(contactId, null);
		}
		return readFields(rawIds, contactId, a_Kinds);
	}

	private ContactFieldsIterator readFields(ArrayList<Long> a_RawContactIds, long a_ContactId, long a_Kinds) {
		ArrayList<ContactField> fields = new ArrayList<ContactField>();
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder mimetypes = new StringBuilder();
		// Builds one placeholder per distinct mime type. KIND_BIRTHDAY and KIND_EVENT share a mime
		// type, and the contains check keeps it from being added twice.
		for (int i = 0; i < DATA_KINDS.length; i++) {
			if ((a_Kinds & DATA_KINDS[i]) != 0 && !args.contains(MIMETYPES[i])) {
				mimetypes.append(mimetypes.length() > 0 ? ",?" : "?");
				args.add(MIMETYPES[i]);
			}
		}
		// The query is skipped when there are no raw contacts or no data kinds were asked for.
		// Mime type values are in args before the raw ids, matching the order of the placeholders.
		// For example, EMAIL|PHONE with raw ids 12 and 15 gives "mimetype IN (?,?) AND
		// raw_contact_id IN (?,?)" and args [email type, phone type, "12", "15"].
		if (!a_RawContactIds.isEmpty() && mimetypes.length() > 0) {
			StringBuilder selection = new StringBuilder(Data.MIMETYPE + " IN (" + mimetypes + ") AND " + Data.RAW_CONTACT_ID
					+ " IN (");
			for (int i = 0; i < a_RawContactIds.size(); i++) {
				selection.append(i > 0 ? ",?" : "?");
				args.add(Long.toString(a_RawContactIds.get(i)));
			}
			selection.append(')');
			Cursor cursor = mContext.getContentResolver().query(Data.CONTENT_URI, DATA_PROJECTION, selection.toString(),
					args.toArray(new String[args.size()]), Data.RAW_CONTACT_ID + "," + Data._ID);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ContactField field = toField(cursor);
					// This second check is needed because of the shared Event mime type. Asking
					// only for KIND_BIRTHDAY still returns every event row, and the rows that
					// toField turned into KIND_EVENT are dropped here.
					if (field != null && (a_Kinds & field.Kind) != 0) {
						fields.add(field);
					}
				}
				cursor.close();
			}
		}
		// Ringtone and send-to-voicemail are columns of the aggregated contact, not data rows.
		// They can only be read when a contact id is known.
		if ((a_Kinds & (KIND_RINGTONE | KIND_SEND_TO_VOICEMAIL)) != 0 && a_ContactId > 0) {
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactId);
			Cursor cursor = mContext.getContentResolver().query(uri,
					new String[] { Contacts.CUSTOM_RINGTONE, Contacts.SEND_TO_VOICEMAIL }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if ((a_Kinds & KIND_RINGTONE) != 0 && !cursor.isNull(0)) {
						// A ringtone field is only added when one is set. The voicemail field is
						// always added, as "1" or "0", and both fields point to the contact uri.
						fields.add(contactField(KIND_RINGTONE, cursor.getString(0), uri));
					}
					if ((a_Kinds & KIND_SEND_TO_VOICEMAIL) != 0) {
						fields.add(contactField(KIND_SEND_TO_VOICEMAIL, cursor.getInt(1) != 0 ? "1" : "0", uri));
					}
				}
				cursor.close();
			}
		}
		return new TFieldsIterator(fields);
	}

	private static ContactField contactField(int a_Kind, String a_Value, Uri a_Uri) {
		ContactField field = new ContactField();
		field.Kind = a_Kind;
		field.Data1 = a_Value;
		field.FieldUri = a_Uri;
		return field;
	}

	private static ContactField toField(Cursor a_Cursor) {
		// Column 4 is DATA2, which is the type column for the typed kinds.
		String mimetype = a_Cursor.getString(2);
		String type = a_Cursor.getString(4);
		int kind = 0;
		// The loop stops at the first matching mime type. Because of the kind == 0 condition, an
		// Event row always starts out as KIND_BIRTHDAY.
		for (int i = 0; i < DATA_KINDS.length && kind == 0; i++) {
			if (MIMETYPES[i].equals(mimetype)) {
				kind = DATA_KINDS[i];
			}
		}
		// The type is compared as a decimal string, so a row with no type also becomes KIND_EVENT.
		if (kind == KIND_BIRTHDAY && !Integer.toString(Event.TYPE_BIRTHDAY).equals(type)) {
			kind = KIND_EVENT;
		}
		// The mime type belongs to no known kind, so the row is skipped by readFields.
		if (kind == 0) {
			return null;
		}
		ContactField field = new ContactField();
		field.Kind = kind;
		// Type stays at its default when DATA2 is empty and becomes 0 when DATA2 is not a number.
		// Data2 keeps the raw text in both cases.
		if ((kind & TYPED_KINDS) != 0 && !TextUtils.isEmpty(type)) {
			try {
				field.Type = Integer.parseInt(type);
			} catch (NumberFormatException e) {
				field.Type = 0;
			}
		}
		field.Data1 = a_Cursor.getString(3);
		field.Data2 = type;
		field.Data3 = a_Cursor.getString(5);
		field.Data4 = a_Cursor.getString(6);
		field.Data5 = a_Cursor.getString(7);
		field.Data6 = a_Cursor.getString(8);
		// Only photo rows carry a blob, and it is read from DATA15.
		if (kind == KIND_PHOTO && !a_Cursor.isNull(9)) {
			field.Blob = a_Cursor.getBlob(9);
		}
		field.RawContactId = a_Cursor.getLong(1);
		// The uri of the data row itself, which updateField later writes to directly.
		field.FieldUri = ContentUris.withAppendedId(Data.CONTENT_URI, a_Cursor.getLong(0));
		return field;
	}

	/**
	 * @return the data values of a field, without its raw contact and mime type
	 */
	private static ContentValues toValues(ContactField a_Field) {
		ContentValues values = new ContentValues();
		values.put(Data.DATA1, a_Field.Data1);
		// For typed kinds DATA2 is written from Type, so a type that failed to parse (0) is
		// written as "0" and not as the original text.
		values.put(Data.DATA2, (a_Field.Kind & TYPED_KINDS) != 0 ? Integer.toString(a_Field.Type) : a_Field.Data2);
		values.put(Data.DATA3, a_Field.Data3);
		if (a_Field.Kind != KIND_POSTAL) {
			// an address is written from its formatted text (data 1), the provider splits it
			values.put(Data.DATA4, a_Field.Data4);
			values.put(Data.DATA5, a_Field.Data5);
			values.put(Data.DATA6, a_Field.Data6);
		}
		// Photo.PHOTO is the DATA15 column, the same one toField reads the blob from.
		if (a_Field.Kind == KIND_PHOTO) {
			values.put(Photo.PHOTO, a_Field.Blob);
		}
		return values;
	}

	/**
	 * Returns the first match, so KIND_BIRTHDAY and KIND_EVENT both map to the Event mime type.
	 * Unknown kinds, such as ringtone, give null.
	 */
	private static String mimetypeOf(int a_Kind) {
		for (int i = 0; i < DATA_KINDS.length; i++) {
			if (DATA_KINDS[i] == a_Kind) {
				return MIMETYPES[i];
			}
		}
		return null;
	}

	@Override
	public void updateField(ContactField a_ContactField, ContactHandle a_ContactHandle) {
		// A field that was read from the provider has a FieldUri and is updated in place. A new
		// field falls back to the first row of its kind in the handle's raw contact; RawContactId
		// is filled in from the handle before that happens.
		if (a_ContactField.Kind == KIND_RINGTONE || a_ContactField.Kind == KIND_SEND_TO_VOICEMAIL) {
			updateContact(a_ContactField, getContactId(a_ContactHandle));
		} else if (a_ContactField.FieldUri != null) {
			mContext.getContentResolver().update(a_ContactField.FieldUri, toValues(a_ContactField), null, null);
		} else {
			if (a_ContactField.RawContactId <= 0) {
				a_ContactField.RawContactId = a_ContactHandle.RawContactId;
			}
			updateFirstField(a_ContactField);
		}
	}

	@Override
	public void updateFirstField(ContactField a_ContactField) {
		// Without a mime type or a raw contact there is no row to look up, so the call is logged
		// and ignored.
		String mimetype = mimetypeOf(a_ContactField.Kind);
		if (mimetype == null || a_ContactField.RawContactId <= 0) {
			Log.e("CLONEPHONE", TAG + "updateFirstField: no raw contact or kind for " + a_ContactField);
			return;
		}
		// Sorted by _ID, so moveToFirst takes the oldest row of this mime type in the raw contact,
		// whatever its type.
		Cursor cursor = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Data._ID },
				Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { Long.toString(a_ContactField.RawContactId), mimetype }, Data._ID);
		long dataId = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				dataId = cursor.getLong(0);
			}
			cursor.close();
		}
		// When a row is found it is updated and the field takes its uri. When none is found a new
		// row is inserted, and insertField sets the uri in that case.
		if (dataId > 0) {
			a_ContactField.FieldUri = ContentUris.withAppendedId(Data.CONTENT_URI, dataId);
			mContext.getContentResolver().update(a_ContactField.FieldUri, toValues(a_ContactField), null, null);
		} else {
			insertField(a_ContactField, a_ContactField.RawContactId);
		}
	}

	/**
	 * Writes ringtone or voicemail on the contact row. It returns true only if the provider
	 * reports at least one updated row, and false at once when the contact id is unknown.
	 */
	private boolean updateContact(ContactField a_ContactField, long a_ContactId) {
		if (a_ContactId <= 0) {
			return false;
		}
		ContentValues values = new ContentValues();
		if (a_ContactField.Kind == KIND_RINGTONE) {
			values.put(Contacts.CUSTOM_RINGTONE, a_ContactField.Data1);
		} else {
			// Only "1" turns voicemail on; any other value, including null, writes 0.
			values.put(Contacts.SEND_TO_VOICEMAIL, "1".equals(a_ContactField.Data1) ? 1 : 0);
		}
		return mContext.getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactId), values,
				null, null) > 0;
	}

	/**
	 * Returns null without calling the provider when the kind has no mime type or the raw contact
	 * id is not positive. Otherwise the returned uri is also stored on the field.
	 */
	private Uri insertField(ContactField a_ContactField, long a_RawContactId) {
		String mimetype = mimetypeOf(a_ContactField.Kind);
		if (mimetype == null || a_RawContactId <= 0) {
			return null;
		}
		ContentValues values = toValues(a_ContactField);
		values.put(Data.RAW_CONTACT_ID, a_RawContactId);
		values.put(Data.MIMETYPE, mimetype);
		Uri uri = mContext.getContentResolver().insert(Data.CONTENT_URI, values);
		a_ContactField.FieldUri = uri;
		return uri;
	}

	@Override
	public byte[] getPhotoData(long a_PhotoId) {
		byte[] photo = null;
		// a_PhotoId is the id of a data row. The result is null when the row is missing or has no
		// blob.
		Cursor cursor = mContext.getContentResolver().query(ContentUris.withAppendedId(Data.CONTENT_URI, a_PhotoId),
				new String[] { Photo.PHOTO }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				photo = cursor.getBlob(0);
			}
			cursor.close();
		}
		return photo;
	}

	@Override
	public void setQueryHandler(QueryHandler a_QueryHandler) {
		mQueryHandler = a_QueryHandler;
	}

	@Override
	public void startContactListWithEmailQuery(int a_Token, Object a_Cookie, String a_Selection,
			String[] a_SelectionArgs) {
		// The handler is created lazily and only once. Its callback reads mQueryHandler at
		// completion time.
		if (mAsyncQueryHandler == null) {
			mAsyncQueryHandler = new AsyncQueryHandler(mContext.getContentResolver()) {
				@Override
				protected void onQueryComplete(int a_QueryToken, Object a_QueryCookie, Cursor a_Cursor) {
					// With no listener, the cursor is closed here so it does not leak.
					if (mQueryHandler != null) {
						mQueryHandler.onQueryComplete(a_QueryToken, a_QueryCookie, a_Cursor);
					} else if (a_Cursor != null) {
						a_Cursor.close();
					}
				}
			};
		}
		// The query reads email data rows, not contacts, sorted by display name. Completion is
		// reported through mQueryHandler.
		mAsyncQueryHandler.startQuery(a_Token, a_Cookie, Email.CONTENT_URI,
				new String[] { Email._ID, Email.DISPLAY_NAME, Email.CONTACT_ID, Email.TYPE, Email.DATA }, a_Selection,
				a_SelectionArgs, Email.DISPLAY_NAME + " ASC");
	}

	@Override
	public void cancelOperation(int a_Token) {
		// Does nothing if no email query was ever started.
		if (mAsyncQueryHandler != null) {
			mAsyncQueryHandler.cancelOperation(a_Token);
		}
	}

	@Override
	public Cursor queryContactList(int[] a_Filters, String[] a_Args, int a_SortOrder) {
		// A limit of -1 means no limit, because queryContacts only adds a limit when it is
		// positive.
		return queryContactList(a_Filters, a_Args, a_SortOrder, -1);
	}

	@Override
	public Cursor queryContactList(int[] a_Filters, int a_SortOrder, int a_Limit) {
		return queryContactList(a_Filters, null, a_SortOrder, a_Limit);
	}

	@Override
	public Cursor queryContactList(int[] a_Filters, String[] a_Args, int a_SortOrder, int a_Limit) {
		StringBuilder selection = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		// Only filters 3 and 6 take an argument, and they take them from a_Args in order. For
		// example, filters {1, 3} with args {"5"} give "starred=1 AND times_contacted>?" with
		// ["5"].
		int argIndex = 0;
		if (a_Filters != null) {
			for (int filter : a_Filters) {
				String condition = null;
				switch (filter) {
					// Filter codes other than 1, 2, 3, 4 and 6 are ignored.
					case 1:
						condition = Contacts.STARRED + "=1";
						break;
					case 2:
						condition = Contacts.IN_VISIBLE_GROUP + "=1";
						break;
					case 3:
						condition = Contacts.TIMES_CONTACTED + ">?";
						args.add(argument(a_Args, argIndex++));
						break;
					case 4:
						condition = Contacts.HAS_PHONE_NUMBER + "=1";
						break;
					case 6:
						condition = Contacts._ID + "=?";
						args.add(argument(a_Args, argIndex++));
						break;
					default:
						break;
				}
				if (condition != null) {
					selection.append(selection.length() > 0 ? " AND " : "").append(condition);
				}
			}
		}
		// With no valid filter the selection is null, so every contact is returned.
		return queryContacts(selection.length() > 0 ? selection.toString() : null, args, a_SortOrder, a_Limit);
	}

	/**
	 * @param a_Args not used: the accounts are the only condition
	 */
	@Override
	public Cursor queryContactList(ContactAccount[] a_ContactAccounts, String[] a_Args, int a_SortOrder, int a_Limit) {
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder accounts = new StringBuilder();
		for (ContactAccount account : a_ContactAccounts) {
			if (account != null) {
				// Accounts are joined with OR, and each account appends its name and type to args
				// in the same order as its placeholders. Null entries are skipped.
				accounts.append(accounts.length() > 0 ? " OR " : "").append(accountSelection(account, args));
			}
		}
		ArrayList<String> ids = new ArrayList<String>();
		// When every account is null the query is skipped, and an empty cursor is returned below.
		if (accounts.length() > 0) {
			Cursor cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
					new String[] { RawContacts.CONTACT_ID }, RawContacts.DELETED + "=0 AND (" + accounts + ")",
					args.toArray(new String[args.size()]), null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					if (id != null && !ids.contains(id)) {
						ids.add(id);
					}
				}
				cursor.close();
			}
		}
		// An empty MatrixCursor has the same columns as a real result, so callers can read either
		// kind of cursor by column name.
		if (ids.isEmpty()) {
			return new MatrixCursor(CONTACT_PROJECTION);
		}
		StringBuilder selection = new StringBuilder(Contacts._ID + " IN (");
		for (int i = 0; i < ids.size(); i++) {
			// The ids are written into the SQL as numbers and not as placeholders. Parsing each
			// one as a long means only numeric text reaches the selection.
			selection.append(i > 0 ? "," : "").append(Long.parseLong(ids.get(i)));
		}
		selection.append(')');
		return queryContacts(selection.toString(), new ArrayList<String>(), a_SortOrder, a_Limit);
	}

	private Cursor queryContacts(String a_Selection, ArrayList<String> a_Args, int a_SortOrder, int a_Limit) {
		Uri uri = Contacts.CONTENT_URI;
		// The limit is passed as the provider's LIMIT query parameter on the uri, not in the sort
		// order.
		if (a_Limit > 0) {
			uri = uri.buildUpon().appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, Integer.toString(a_Limit)).build();
		}
		String sortOrder;
		// Sort code 1 orders by times contacted and 2 by last contact time, both descending. Any
		// other code sorts by display name with localized collation.
		switch (a_SortOrder) {
			case 1:
				sortOrder = Contacts.TIMES_CONTACTED + " DESC";
				break;
			case 2:
				sortOrder = Contacts.LAST_TIME_CONTACTED + " DESC";
				break;
			default:
				sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
				break;
		}
		return mContext.getContentResolver().query(uri, CONTACT_PROJECTION, a_Selection,
				a_Args.toArray(new String[a_Args.size()]), sortOrder);
	}

	private static String argument(String[] a_Args, int a_Index) {
		// Returns "0" when the array is null, the index is past its end or the entry is null, so
		// each placeholder always gets a value.
		return (a_Args != null && a_Index < a_Args.length && a_Args[a_Index] != null) ? a_Args[a_Index] : "0";
	}

	@Override
	public boolean isContactExist(ContactHandle a_ContactHandle) {
		long contactId = getContactId(a_ContactHandle);
		if (contactId <= 0) {
			return false;
		}
		ArrayList<String> args = new ArrayList<String>();
		args.add(Long.toString(contactId));
		// Only non-deleted raw contacts in the default account count. A contact whose raw contacts
		// all belong to other accounts is reported as missing.
		String selection = RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0 AND "
				+ accountSelection(ContactAccountFactory.createDefaultAccount(mContext), args);
		Cursor cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				selection, args.toArray(new String[args.size()]), null);
		boolean exist = false;
		if (cursor != null) {
			exist = cursor.getCount() > 0;
			cursor.close();
		}
		return exist;
	}

	@Override
	public String getName(ContactHandle a_ContactHandle) {
		String name = null;
		// The result is null when the contact id is unknown or the contact row is missing.
		Cursor cursor = queryContact(a_ContactHandle, Contacts.DISPLAY_NAME);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		return name;
	}

	@Override
	public boolean isStarred(ContactHandle a_ContactHandle) {
		boolean starred = false;
		Cursor cursor = queryContact(a_ContactHandle, Contacts.STARRED);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				starred = cursor.getInt(0) != 0;
			}
			cursor.close();
		}
		return starred;
	}

	private Cursor queryContact(ContactHandle a_ContactHandle, String a_Column) {
		long contactId = getContactId(a_ContactHandle);
		// Returns null without a query when there is no contact id; callers check for a null
		// cursor.
		if (contactId <= 0) {
			return null;
		}
		return mContext.getContentResolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
				new String[] { a_Column }, null, null, null);
	}

	@Override
	public ContactHandle add(ContentValues a_CoreValues, List<ContentValues> a_DataValues) {
		// The raw contact insert must stay at index 0 of the batch, because newData
		// back-references the id produced by operation 0 and results[0] is read below.
		ContactAccount account = ContactAccountFactory.createDefaultAccount(mContext);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// An empty default account gives null name and type, so the raw contact is not tied to any
		// account.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_NAME, account.isEmpty() ? null : account.name)
				.withValue(RawContacts.ACCOUNT_TYPE, account.isEmpty() ? null : account.type)
				.withValue(RawContacts.STARRED, "1".equals(a_CoreValues.getAsString("STARRED")) ? 1 : 0).build());

		String[] nameKeys = { "NAME_GIVEN_NAME", "NAME_MIDDLE_NAME", "NAME_FAMILY_NAME", "NAME_PREFIX", "NAME_SUFFIX",
			"NAME_FORMATTED_NAME" };
		String[] nameColumns = { StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME,
			StructuredName.PREFIX, StructuredName.SUFFIX, StructuredName.DISPLAY_NAME };
		// The name row is only added when at least one name part is non-empty, so no empty
		// StructuredName row is created.
		ContentProviderOperation.Builder name = newData(StructuredName.CONTENT_ITEM_TYPE);
		boolean hasName = false;
		for (int i = 0; i < nameKeys.length; i++) {
			String value = a_CoreValues.getAsString(nameKeys[i]);
			if (!TextUtils.isEmpty(value)) {
				name.withValue(nameColumns[i], value);
				hasName = true;
			}
		}
		if (hasName) {
			ops.add(name.build());
		}
		byte[] photo = a_CoreValues.getAsByteArray("PHOTO");
		if (photo != null && photo.length > 0) {
			ops.add(newData(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build());
		}
		// A birthday is stored as an Event row of type birthday, which toField later reads as
		// KIND_BIRTHDAY.
		String birthday = a_CoreValues.getAsString("BIRTHDAY");
		if (!TextUtils.isEmpty(birthday)) {
			ops.add(newData(Event.CONTENT_ITEM_TYPE).withValue(Event.START_DATE, birthday)
					.withValue(Event.TYPE, Event.TYPE_BIRTHDAY).build());
		}
		if (a_DataValues != null) {
			for (ContentValues row : a_DataValues) {
				Integer kind = row.getAsInteger("KING");
				Integer type = row.getAsInteger("CONTACT_ACCESS_TYPE");
				// Only phone and email rows are added; other kinds, and rows without a kind, are
				// skipped. A missing type defaults to mobile for phones and other for emails.
				if (kind != null && kind == KIND_PHONE) {
					ops.add(newData(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, row.getAsString("PHONE_NUMBER"))
							.withValue(Phone.TYPE, type == null ? Phone.TYPE_MOBILE : type).build());
				} else if (kind != null && kind == KIND_EMAIL) {
					ops.add(newData(Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, row.getAsString("EMAIL_DATA"))
							.withValue(Email.TYPE, type == null ? Email.TYPE_OTHER : type).build());
				}
			}
		}

		try {
			// The batch is applied as one call. results[0].uri is the new raw contact, and the
			// handle is built from -1L and that raw contact's id.
			ContentProviderResult[] results = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			return ContactAccessFactory.create(mContext, -1L, ContentUris.parseId(results[0].uri));
		} catch (Exception e) {
			Log.e("CLONEPHONE", TAG + "add failed", e);
			return ContactAccessFactory.createEmpty();
		}
	}

	private static ContentProviderOperation.Builder newData(String a_Mimetype) {
		// Fills the raw contact id from the result of batch operation 0 when the batch is applied.
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, a_Mimetype);
	}

	@Override
	public ContactField newField(int a_Kind, ContactHandle a_ContactHandle) {
		ContactField field = new ContactField();
		field.Kind = a_Kind;
		// The field has no FieldUri, so updateField on it takes the first-row-of-its-kind path.
		if (a_ContactHandle != null) {
			field.RawContactId = a_ContactHandle.RawContactId;
		}
		return field;
	}

	@Override
	public boolean addField(ContactHandle a_ContactHandle, ContactField[] a_ContactFields) {
		boolean added = true;
		for (ContactField field : a_ContactFields) {
			if (field != null) {
				// The &= operator does not short-circuit, so every field is still added after one
				// fails. The result is true only if every non-null field produced a uri, and a
				// null entry has no effect on it.
				added &= addField(a_ContactHandle, field) != null;
			}
		}
		return added;
	}

	@Override
	public Uri addField(ContactHandle a_ContactHandle, ContactField a_ContactField) {
		// Ringtone and voicemail change the contact row. On success the contact uri is returned
		// instead of a data row uri.
		if (a_ContactField.Kind == KIND_RINGTONE || a_ContactField.Kind == KIND_SEND_TO_VOICEMAIL) {
			long contactId = getContactId(a_ContactHandle);
			return updateContact(a_ContactField, contactId) ? ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)
					: null;
		}
		// The field's own raw contact takes priority over the handle's; insertField returns null
		// if neither one is positive.
		long rawContactId = a_ContactField.RawContactId > 0 ? a_ContactField.RawContactId : a_ContactHandle.RawContactId;
		return insertField(a_ContactField, rawContactId);
	}

	@Override
	public boolean supportStructuredName() {
		return true;
	}

	@Override
	public ContactHandle getContactHandleWithPhoneNumber(String a_PhoneNumber) {
		// an unknown number gives the empty handle, as its callers (the call and SMS journal) expect
		if (TextUtils.isEmpty(a_PhoneNumber)) {
			return ContactAccessFactory.createEmpty();
		}
		ContactHandle handle = ContactAccessFactory.createEmpty();
		// The number is URI-encoded so characters such as '+' or '/' stay within one path segment.
		// Only the first match is used.
		Cursor cursor = mContext.getContentResolver().query(
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(a_PhoneNumber)),
				new String[] { PhoneLookup._ID }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				handle = ContactAccessFactory.create(mContext, cursor.getLong(0));
			}
			cursor.close();
		}
		return handle;
	}

	@Override
	public ContactHandle getContactHandleWithPhoneNoPrefix(String a_PhoneNumber) {
		if (TextUtils.isEmpty(a_PhoneNumber)) {
			return null;
		}
		// stripSeparators removes spaces, dashes and parentheses, so formatting differences are
		// ignored in the suffix match.
		String number = PhoneNumberUtils.stripSeparators(a_PhoneNumber);
		ContactHandle handle = null;
		Cursor cursor = mContext.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.CONTACT_ID, Phone.NUMBER }, null, null, null);
		if (cursor != null) {
			// Scans every phone row and keeps the first one whose stripped number ends with the
			// stripped input. For example, "5551234" matches a stored "+1 (202) 555-1234". Unlike
			// getContactHandleWithPhoneNumber, this returns null when nothing matches.
			while (handle == null && cursor.moveToNext()) {
				String phone = cursor.getString(1);
				if (phone != null && PhoneNumberUtils.stripSeparators(phone).endsWith(number)) {
					handle = ContactAccessFactory.create(mContext, cursor.getLong(0));
				}
			}
			cursor.close();
		}
		return handle;
	}

	/**
	 * @return the contact id of a handle, from its raw contact when it has none
	 */
	private long getContactId(ContactHandle a_ContactHandle) {
		// A known contact id is returned as it is. When neither id is known, the handle's contact
		// id (for example -1) is returned without a query.
		if (a_ContactHandle.ContactId > 0 || a_ContactHandle.RawContactId <= 0) {
			return a_ContactHandle.ContactId;
		}
		// Stays -1 when the raw contact row cannot be found.
		long contactId = -1;
		Cursor cursor = mContext.getContentResolver().query(
				ContentUris.withAppendedId(RawContacts.CONTENT_URI, a_ContactHandle.RawContactId),
				new String[] { RawContacts.CONTACT_ID }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contactId = cursor.getLong(0);
			}
			cursor.close();
		}
		return contactId;
	}

	/**
	 * @param a_ContactAccounts accounts the raw contacts belong to, null for any
	 * @return the raw contacts of a contact
	 */
	private ArrayList<Long> getRawContactIds(long a_ContactId, ContactAccount[] a_ContactAccounts) {
		ArrayList<Long> ids = new ArrayList<Long>();
		// An unknown contact has no raw contacts.
		if (a_ContactId <= 0) {
			return ids;
		}
		ArrayList<String> args = new ArrayList<String>();
		args.add(Long.toString(a_ContactId));
		StringBuilder selection = new StringBuilder(RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0");
		// A non-null array whose entries are all null selects no account, so the result is empty;
		// only a null array means any account.
		if (a_ContactAccounts != null) {
			StringBuilder accounts = new StringBuilder();
			for (ContactAccount account : a_ContactAccounts) {
				if (account != null) {
					accounts.append(accounts.length() > 0 ? " OR " : "").append(accountSelection(account, args));
				}
			}
			if (accounts.length() == 0) {
				return ids;
			}
			selection.append(" AND (").append(accounts).append(')');
		}
		Cursor cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				selection.toString(), args.toArray(new String[args.size()]), RawContacts._ID);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
			}
			cursor.close();
		}
		return ids;
	}

	/**
	 * @return the selection of the raw contacts of an account, its values added to a_Args
	 */
	private static String accountSelection(ContactAccount a_ContactAccount, ArrayList<String> a_Args) {
		// A null or empty account matches the local raw contacts, whose account name and type are
		// both NULL, and adds no arguments.
		if (a_ContactAccount == null || a_ContactAccount.isEmpty()) {
			return "(" + RawContacts.ACCOUNT_NAME + " IS NULL AND " + RawContacts.ACCOUNT_TYPE + " IS NULL)";
		}
		// Name then type, the same order as the two placeholders returned below.
		a_Args.add(a_ContactAccount.name);
		a_Args.add(a_ContactAccount.type);
		return "(" + RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?)";
	}
}
