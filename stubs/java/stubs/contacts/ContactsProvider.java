/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It replaces android's ContactsProvider2 with an in-memory SQLite store holding only
 * the URIs and columns the app reads and writes: raw_contacts (filtered by the account_name and
 * account_type query parameters), data with its phones and emails subsets, contacts (one per raw
 * contact: no aggregation) with their lookup URIs, phone_lookup, settings and groups. As on a
 * device, a name and an address get their display text from their parts (an address given as a
 * text only keeps it as its street), a raw contact's version goes up on every change to it or its
 * data, a data row's data_version on every update, a deletion by a non sync adapter only marks a
 * raw contact of an account as deleted, and a batch runs in one transaction.
 * A test registers it with: Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
 */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {

	private static final int RAW = 1, RAW_ID = 2, DATA = 3, DATA_ID = 4, PHONES = 5, EMAILS = 6, CONTACTS = 7,
			CONTACTS_ID = 8, LOOKUP = 9, LOOKUP_ID = 10, PHONE_LOOKUP = 11, SETTINGS = 12, GROUPS = 13;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String lAuthority = ContactsContract.AUTHORITY;
		MATCHER.addURI(lAuthority, "raw_contacts", RAW);
		MATCHER.addURI(lAuthority, "raw_contacts/#", RAW_ID);
		MATCHER.addURI(lAuthority, "data", DATA);
		MATCHER.addURI(lAuthority, "data/#", DATA_ID);
		MATCHER.addURI(lAuthority, "data/phones", PHONES);
		MATCHER.addURI(lAuthority, "data/emails", EMAILS);
		MATCHER.addURI(lAuthority, "contacts", CONTACTS);
		MATCHER.addURI(lAuthority, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(lAuthority, "contacts/lookup/*", LOOKUP);
		MATCHER.addURI(lAuthority, "contacts/lookup/*/#", LOOKUP_ID);
		MATCHER.addURI(lAuthority, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(lAuthority, "settings", SETTINGS);
		MATCHER.addURI(lAuthority, "groups", GROUPS);
	}

	/** Tables of the raw contacts of a contact, used by the views. */
	private static final String LIVE_DATA = " FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id"
			+ " WHERE r.contact_id=c._id AND r.deleted=0 AND d.mimetype=";

	/**
	 * In view_contacts, in_visible_group is always 1 and display_name comes only from a structured
	 * name, while the device works out group visibility and falls back to a nickname,
	 * organization, email or phone number for the display name.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, custom_ringtone TEXT,"
			+ " send_to_voicemail INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0,"
			+ " last_time_contacted INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
			+ " account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
			+ " version INTEGER NOT NULL DEFAULT 1)",
		"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
			+ " is_primary INTEGER NOT NULL DEFAULT 0, data1, data2, data3, data4, data5, data6, data7, data8, data9,"
			+ " data10, data11, data12, data13, data14, data15, data_version INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT, account_type TEXT,"
			+ " group_visible INTEGER NOT NULL DEFAULT 0)",
		"CREATE TRIGGER data_inserted AFTER INSERT ON data BEGIN"
			+ " UPDATE raw_contacts SET version=version+1 WHERE _id=NEW.raw_contact_id; END",
		"CREATE TRIGGER data_updated AFTER UPDATE ON data BEGIN"
			+ " UPDATE data SET data_version=data_version+1 WHERE _id=NEW._id;"
			+ " UPDATE raw_contacts SET version=version+1 WHERE _id=NEW.raw_contact_id; END",
		"CREATE TRIGGER data_deleted AFTER DELETE ON data BEGIN"
			+ " UPDATE raw_contacts SET version=version+1 WHERE _id=OLD.raw_contact_id; END",
		"CREATE TRIGGER raw_contact_updated AFTER UPDATE OF account_name, account_type, deleted, starred ON raw_contacts"
			+ " BEGIN UPDATE raw_contacts SET version=version+1 WHERE _id=NEW._id; END",
		"CREATE VIEW view_contacts AS SELECT c._id AS _id, c.lookup AS lookup, c.custom_ringtone AS custom_ringtone,"
			+ " c.send_to_voicemail AS send_to_voicemail, c.times_contacted AS times_contacted,"
			+ " c.last_time_contacted AS last_time_contacted, 1 AS in_visible_group,"
			+ " (SELECT MAX(r.starred) FROM raw_contacts r WHERE r.contact_id=c._id AND r.deleted=0) AS starred,"
			+ " (SELECT COALESCE(d.data1, TRIM(COALESCE(d.data2, '') || ' ' || COALESCE(d.data3, '')))" + LIVE_DATA
			+ "'" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY d._id LIMIT 1) AS display_name,"
			+ " EXISTS (SELECT 1" + LIVE_DATA + "'" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
			+ " (SELECT d._id" + LIVE_DATA + "'" + Photo.CONTENT_ITEM_TYPE + "' AND d.data15 IS NOT NULL ORDER BY d._id"
			+ " LIMIT 1) AS photo_id"
			+ " FROM contacts c WHERE EXISTS (SELECT 1 FROM raw_contacts r WHERE r.contact_id=c._id AND r.deleted=0)",
		"CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
			+ " r.account_type AS account_type, v.display_name AS display_name, v.photo_id AS photo_id, v.lookup AS lookup"
			+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id LEFT JOIN view_contacts v ON v._id=r.contact_id"
	};

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		for (String lStatement : SCHEMA) {
			mDb.execSQL(lStatement);
		}
		return true;
	}

	@Override
	public String getType(Uri a_Uri) {
		// Every URI gets null here, while the device's contacts provider gives MIME types such as
		// ContactsContract.Contacts.CONTENT_TYPE for the contacts directory.
		return null;
	}

	@Override
	public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_SortOrder) {
		String lTable;
		ArrayList<String> lArgs = new ArrayList<String>();
		StringBuilder lWhere = new StringBuilder();
		switch (match(a_Uri)) {
			case RAW:
				lTable = "raw_contacts";
				String lAccountName = a_Uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
				if (lAccountName != null) {
					and(lWhere, lArgs, "account_name=? AND account_type=?", lAccountName,
							a_Uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE));
				}
				break;
			case RAW_ID:
				lTable = "raw_contacts";
				and(lWhere, lArgs, "_id=?", a_Uri.getLastPathSegment());
				break;
			case DATA:
				lTable = "view_data";
				break;
			case DATA_ID:
				lTable = "view_data";
				and(lWhere, lArgs, "_id=?", a_Uri.getLastPathSegment());
				break;
			case PHONES:
				lTable = "view_data";
				and(lWhere, lArgs, "mimetype=?", Phone.CONTENT_ITEM_TYPE);
				break;
			case EMAILS:
				lTable = "view_data";
				and(lWhere, lArgs, "mimetype=?", Email.CONTENT_ITEM_TYPE);
				break;
			case CONTACTS:
				lTable = "view_contacts";
				break;
			case CONTACTS_ID:
				lTable = "view_contacts";
				and(lWhere, lArgs, "_id=?", a_Uri.getLastPathSegment());
				break;
			case LOOKUP:
			case LOOKUP_ID:
				lTable = "view_contacts";
				and(lWhere, lArgs, "lookup=?", a_Uri.getPathSegments().get(2));
				break;
			case PHONE_LOOKUP:
				// These rows have only the columns of view_contacts, without the number, type and
				// label that a PhoneLookup row on the device also holds.
				lTable = "view_contacts";
				and(lWhere, lArgs, "_id IN (" + TextUtils.join(",", contactsWithNumber(a_Uri.getLastPathSegment())) + ")");
				break;
			case SETTINGS:
				lTable = "settings";
				break;
			default:
				lTable = "groups";
				break;
		}
		String lSelection = a_Selection;
		if (lWhere.length() > 0) {
			lSelection = TextUtils.isEmpty(a_Selection) ? lWhere.toString() : "(" + a_Selection + ") AND " + lWhere;
		}
		if (a_SelectionArgs != null) {
			for (int i = a_SelectionArgs.length - 1; i >= 0; i--) {
				lArgs.add(0, a_SelectionArgs[i]);
			}
		}
		SQLiteQueryBuilder lBuilder = new SQLiteQueryBuilder();
		lBuilder.setTables(lTable);
		Cursor lCursor = lBuilder.query(mDb, a_Projection, lSelection, lArgs.toArray(new String[lArgs.size()]), null,
				null, a_SortOrder, a_Uri.getQueryParameter(ContactsContract.LIMIT_PARAM_KEY));
		lCursor.setNotificationUri(getContext().getContentResolver(), a_Uri);
		return lCursor;
	}

	/**
	 * @return the ids of the contacts holding a phone number that matches a_Number
	 */
	private ArrayList<String> contactsWithNumber(String a_Number) {
		ArrayList<String> lIds = new ArrayList<String>();
		Cursor lCursor = mDb.rawQuery("SELECT contact_id, data1 FROM view_data WHERE mimetype=?",
				new String[] { Phone.CONTENT_ITEM_TYPE });
		while (lCursor.moveToNext()) {
			if (PhoneNumberUtils.compare(a_Number, lCursor.getString(1))) {
				lIds.add(Long.toString(lCursor.getLong(0)));
			}
		}
		lCursor.close();
		return lIds;
	}

	@Override
	public Uri insert(Uri a_Uri, ContentValues a_Values) {
		ContentValues lValues = new ContentValues(a_Values);
		long lId;
		Uri lBase;
		switch (match(a_Uri)) {
			case RAW:
				ContentValues lContact = new ContentValues();
				lContact.putNull("lookup");
				lValues.put("contact_id", mDb.insertOrThrow("contacts", null, lContact));
				lId = mDb.insertOrThrow("raw_contacts", null, lValues);
				// The lookup key is built here from 'r' and the raw contact id, whereas the
				// device's lookup keys have another form, so a contact's key can only be read from
				// its lookup column.
				lContact.put("lookup", "r" + lId);
				mDb.update("contacts", lContact, "_id=?", new String[] { lValues.getAsString("contact_id") });
				lBase = ContactsContract.RawContacts.CONTENT_URI;
				break;
			case DATA:
				String lMimetype = lValues.getAsString(ContactsContract.Data.MIMETYPE);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(lMimetype)) {
					fillName(lValues);
				} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(lMimetype)) {
					fillPostal(lValues);
				}
				lId = mDb.insertOrThrow("data", null, lValues);
				lBase = ContactsContract.Data.CONTENT_URI;
				break;
			case SETTINGS:
				lId = mDb.insertOrThrow("settings", null, lValues);
				lBase = ContactsContract.Settings.CONTENT_URI;
				break;
			case GROUPS:
				lId = mDb.insertOrThrow("groups", null, lValues);
				lBase = ContactsContract.Groups.CONTENT_URI;
				break;
			default:
				throw new UnsupportedOperationException("insert " + a_Uri);
		}
		notifyChange();
		return Uri.withAppendedPath(lBase, Long.toString(lId));
	}

	/**
	 * As the device does, a name given in parts gets its display name.
	 */
	private static void fillName(ContentValues a_Values) {
		// A name given only as a display name keeps no parts here, where the device splits it into
		// given, middle, family and other names.
		if (TextUtils.isEmpty(a_Values.getAsString(StructuredName.DISPLAY_NAME))) {
			a_Values.put(StructuredName.DISPLAY_NAME, join(a_Values, " ", StructuredName.PREFIX, StructuredName.GIVEN_NAME,
					StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX));
		}
	}

	/**
	 * As the device does, an address given in parts gets its formatted text, and an address given
	 * as a formatted text only is kept as its street.
	 */
	private static void fillPostal(ContentValues a_Values) {
		String lFormatted = join(a_Values, "\n", StructuredPostal.STREET, StructuredPostal.POBOX,
				StructuredPostal.NEIGHBORHOOD, StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE,
				StructuredPostal.COUNTRY);
		String lAddress = a_Values.getAsString(StructuredPostal.FORMATTED_ADDRESS);
		if (TextUtils.isEmpty(lAddress)) {
			a_Values.put(StructuredPostal.FORMATTED_ADDRESS, lFormatted);
		} else if (lFormatted == null) {
			a_Values.put(StructuredPostal.STREET, lAddress);
		}
	}

	/**
	 * @return the values of the columns that are set, joined by a_Separator, null if none is
	 */
	private static String join(ContentValues a_Values, String a_Separator, String... a_Columns) {
		StringBuilder lJoined = new StringBuilder();
		for (String lColumn : a_Columns) {
			String lValue = a_Values.getAsString(lColumn);
			if (!TextUtils.isEmpty(lValue)) {
				lJoined.append(lJoined.length() > 0 ? a_Separator : "").append(lValue);
			}
		}
		return lJoined.length() > 0 ? lJoined.toString() : null;
	}

	@Override
	public int update(Uri a_Uri, ContentValues a_Values, String a_Selection, String[] a_SelectionArgs) {
		int lCount;
		switch (match(a_Uri)) {
			case RAW:
			case RAW_ID:
				lCount = mDb.update("raw_contacts", a_Values, where(a_Uri, a_Selection), a_SelectionArgs);
				break;
			case DATA:
			case DATA_ID:
				// The display name of a name and the formatted text of an address are only derived
				// on insert, so updating such a row here leaves the derived text as it was, where
				// the device derives it again.
				lCount = mDb.update("data", a_Values, where(a_Uri, a_Selection), a_SelectionArgs);
				break;
			case CONTACTS_ID:
				ContentValues lValues = new ContentValues(a_Values);
				String[] lId = { a_Uri.getLastPathSegment() };
				if (lValues.containsKey(ContactsContract.Contacts.STARRED)) {
					ContentValues lStarred = new ContentValues();
					lStarred.put("starred", lValues.getAsInteger(ContactsContract.Contacts.STARRED));
					mDb.update("raw_contacts", lStarred, "contact_id=?", lId);
					lValues.remove(ContactsContract.Contacts.STARRED);
				}
				lCount = lValues.size() == 0 ? 1 : mDb.update("contacts", lValues, "_id=?", lId);
				break;
			case SETTINGS:
				lCount = mDb.update("settings", a_Values, a_Selection, a_SelectionArgs);
				break;
			default:
				throw new UnsupportedOperationException("update " + a_Uri);
		}
		notifyChange();
		return lCount;
	}

	@Override
	public int delete(Uri a_Uri, String a_Selection, String[] a_SelectionArgs) {
		int lCount;
		switch (match(a_Uri)) {
			case RAW:
			case RAW_ID:
				boolean lSyncAdapter = a_Uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
				ArrayList<String> lIds = new ArrayList<String>();
				Cursor lCursor = mDb.query("raw_contacts", new String[] { "_id", "account_name" }, where(a_Uri, a_Selection),
						a_SelectionArgs, null, null, null);
				ContentValues lDeleted = new ContentValues();
				lDeleted.put("deleted", 1);
				while (lCursor.moveToNext()) {
					String[] lId = { lCursor.getString(0) };
					if (lSyncAdapter || lCursor.isNull(1)) {
						lIds.add(lId[0]);
						mDb.delete("data", "raw_contact_id=?", lId);
						mDb.delete("raw_contacts", "_id=?", lId);
					} else {
						mDb.update("raw_contacts", lDeleted, "_id=?", lId);
					}
				}
				lCount = lCursor.getCount();
				lCursor.close();
				mDb.delete("contacts", "NOT EXISTS (SELECT 1 FROM raw_contacts r WHERE r.contact_id=contacts._id)", null);
				break;
			case DATA:
			case DATA_ID:
				lCount = mDb.delete("data", where(a_Uri, a_Selection), a_SelectionArgs);
				break;
			default:
				throw new UnsupportedOperationException("delete " + a_Uri);
		}
		notifyChange();
		return lCount;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> a_Operations)
			throws OperationApplicationException {
		mDb.beginTransaction();
		try {
			ContentProviderResult[] lResults = super.applyBatch(a_Operations);
			mDb.setTransactionSuccessful();
			return lResults;
		} finally {
			mDb.endTransaction();
		}
	}

	private static int match(Uri a_Uri) {
		int lMatch = MATCHER.match(a_Uri);
		if (lMatch == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + a_Uri);
		}
		return lMatch;
	}

	/**
	 * @return a_Selection, restricted to the row whose id ends a_Uri if it does
	 */
	private static String where(Uri a_Uri, String a_Selection) {
		int lMatch = match(a_Uri);
		if (lMatch != RAW_ID && lMatch != DATA_ID) {
			return a_Selection;
		}
		String lId = "_id=" + Long.parseLong(a_Uri.getLastPathSegment());
		return TextUtils.isEmpty(a_Selection) ? lId : "(" + a_Selection + ") AND " + lId;
	}

	private static void and(StringBuilder a_Where, ArrayList<String> a_Args, String a_Condition, String... a_Values) {
		a_Where.append(a_Where.length() > 0 ? " AND " : "").append(a_Condition);
		for (String lValue : a_Values) {
			a_Args.add(lValue);
		}
	}

	/**
	 * Tells the observers of the contacts, as the device notifies the whole authority.
	 */
	private void notifyChange() {
		Uri[] lUris = { ContactsContract.RawContacts.CONTENT_URI, ContactsContract.Data.CONTENT_URI,
			ContactsContract.Contacts.CONTENT_URI };
		for (Uri lUri : lUris) {
			getContext().getContentResolver().notifyChange(lUri, null, false);
		}
	}
}
