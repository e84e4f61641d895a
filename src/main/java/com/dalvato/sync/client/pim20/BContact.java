/*
 * Reads and writes one raw contact of the contacts provider as a list item, using the fields and
 * attribute bits of the class comment. loadValues checks the raw contact row first (not deleted,
 * starred flag), then turns each data row into field values through loadRow and the paired
 * TYPES/ATTRIBUTES tables. commit goes the other way: one batch of ContentProviderOperation either
 * inserts a raw contact or deletes the kinds of data being replaced, and addDataOperations then
 * adds the data rows. mForUpdate, set by loading and by a successful commit, chooses between
 * insert and replacement; a new contact gets its _rawContactId only after its first commit.
 * Whether each write carries CALLER_IS_SYNCADAPTER comes from the list.
 */
package com.dalvato.sync.client.pim20;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.service.devices.IAndroidDevice;
import com.dalvato.service.sync.SyncAccountManager;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.pim.BPimItem;
import com.dalvato.sync.client.pim.Uid;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A raw contact of the Android contacts provider seen as a JSR 75 contact. Data rows map to
 * fields: structured name to 105 FORMATTED_NAME and 106 NAME {family, given, middle, prefix,
 * suffix}, phone to 115 TEL, e-mail to 103 EMAIL, postal address to 100 ADDR {pobox, neighborhood,
 * street, city, region, postcode, country}, organization to 109 ORG {company} and 116 TITLE,
 * nickname to 107, note to 108, photo to 110, web site to 118 URL, birthday to 101, anniversary to
 * 119, instant messaging to 1100 IM, and the starred flag to 1315. A custom label of a phone,
 * e-mail, address or organization is kept in its string array after the regular elements. The
 * Android types map to attribute bits (HOME 8, CELL 16, OTHER 32, WORK 512, PREF 128 for the
 * primary value...). The hash code of a stored contact is the version of its raw contact, which
 * the provider increments on each change.
 */
public class BContact extends BPimItem implements Contact {

	private static final String TAG = "BContact - ";

	/** Fields a contact can hold. */
	public static int[] _supportedFields = { 100, 101, 103, 105, 106, 107, 108, 109, 110, 115, 116, 118, 119, 1100, 1315 };

	/**
	 * Set on a loaded value whose row has a non-zero IS_PRIMARY, and written back as IS_PRIMARY.
	 * typeOf and phoneType strip it before matching, so it never changes the type.
	 */
	private static final int ATTR_PREFERRED = 128;
	/**
	 * Marks the TYPE_CUSTOM entries. typeOf skips it in its bit-inclusion pass, and commit writes
	 * TYPE_CUSTOM only when a label is present.
	 */
	private static final int ATTR_CUSTOM = 131072;
	/**
	 * The DATA2 (type) value of birthday Event rows, matched in loadRow and written by commit.
	 */
	private static final int DATE_TYPE_BIRTHDAY = 3;
	private static final int DATE_TYPE_ANNIVERSARY = 1;

	/** Phone types, Phone.TYPE_xxx, with their attributes. */
	private static final int[] PHONE_TYPES = { Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_WORK, Phone.TYPE_FAX_WORK,
		Phone.TYPE_FAX_HOME, Phone.TYPE_PAGER, Phone.TYPE_OTHER, Phone.TYPE_CALLBACK, Phone.TYPE_CAR,
		Phone.TYPE_COMPANY_MAIN, Phone.TYPE_ISDN, Phone.TYPE_MAIN, Phone.TYPE_OTHER_FAX, Phone.TYPE_RADIO,
		Phone.TYPE_TELEX, Phone.TYPE_TTY_TDD, Phone.TYPE_WORK_MOBILE, Phone.TYPE_WORK_PAGER, Phone.TYPE_ASSISTANT,
		Phone.TYPE_MMS, Phone.TYPE_CUSTOM };
	/**
	 * PHONE_ATTRIBUTES[i] is the attribute set of PHONE_TYPES[i], so both arrays must keep the
	 * same length and order. Some sets combine bits: TYPE_FAX_WORK is 516 = 512 + 4, which lets
	 * the exact-match pass of phoneType tell it from TYPE_WORK (512).
	 */
	private static final int[] PHONE_ATTRIBUTES = { 8, 16, 512, 516, 12, 64, 32, 1024, 2, 4608, 2048, 4096, 36, 8192,
		16384, 32768, 528, 576, 1, 65536, ATTR_CUSTOM };

	private static final int[] EMAIL_TYPES = { Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_OTHER, Email.TYPE_MOBILE,
		Email.TYPE_CUSTOM };
	private static final int[] EMAIL_ATTRIBUTES = { 8, 512, 32, 16, ATTR_CUSTOM };

	private static final int[] POSTAL_TYPES = { StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_WORK,
		StructuredPostal.TYPE_OTHER, StructuredPostal.TYPE_CUSTOM };
	private static final int[] POSTAL_ATTRIBUTES = { 8, 512, 32, ATTR_CUSTOM };

	private static final int[] ORG_TYPES = { Organization.TYPE_WORK, Organization.TYPE_OTHER, Organization.TYPE_CUSTOM };
	private static final int[] ORG_ATTRIBUTES = { 512, 32, ATTR_CUSTOM };

	private static final int[] NICKNAME_TYPES = { Nickname.TYPE_DEFAULT, Nickname.TYPE_OTHER_NAME,
		Nickname.TYPE_MAIDEN_NAME, Nickname.TYPE_SHORT_NAME, Nickname.TYPE_INITIALS, Nickname.TYPE_CUSTOM };
	private static final int[] NICKNAME_ATTRIBUTES = { 1, 2, 4, 8, 16, ATTR_CUSTOM };

	private static final int[] WEBSITE_TYPES = { Website.TYPE_HOMEPAGE, Website.TYPE_BLOG, Website.TYPE_PROFILE,
		Website.TYPE_HOME, Website.TYPE_WORK, Website.TYPE_FTP, Website.TYPE_OTHER };
	private static final int[] WEBSITE_ATTRIBUTES = { 1, 2, 4, 8, 512, 16, 32 };

	private static final int[] IM_TYPES = { Im.TYPE_HOME, Im.TYPE_WORK, Im.TYPE_OTHER };
	private static final int[] IM_ATTRIBUTES = { 8, 512, 32 };
	/**
	 * IM_PROTOCOL_ATTRIBUTES[i] is the bit of IM_PROTOCOLS[i]. These bits start at bit 20, above
	 * the type bits, so a 1100 value carries a type and a protocol in one int.
	 */
	private static final int[] IM_PROTOCOLS = { Im.PROTOCOL_AIM, Im.PROTOCOL_ICQ, Im.PROTOCOL_JABBER, Im.PROTOCOL_MSN,
		Im.PROTOCOL_YAHOO, Im.PROTOCOL_GOOGLE_TALK, Im.PROTOCOL_QQ, Im.PROTOCOL_SKYPE, Im.PROTOCOL_NETMEETING,
		Im.PROTOCOL_CUSTOM };
	private static final int[] IM_PROTOCOL_ATTRIBUTES = { 1 << 20, 1 << 21, 1 << 22, 1 << 23, 1 << 26, 1 << 28,
		1 << 29, 1 << 30, 1 << 31, 1 << 27 };
	/**
	 * Covers bits 20 to 31, every protocol bit including 1 << 31, the sign bit. commit splits an
	 * IM attribute set with this mask and runs typeOf on each half.
	 */
	private static final int IM_PROTOCOL_MASK = 0xFFF << 20;

	/** Mime types of the data rows a contact is made of, with the fields of each. */
	private static final String[] MIMETYPES = { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
		Email.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
		Nickname.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE, Website.CONTENT_ITEM_TYPE,
		Im.CONTENT_ITEM_TYPE };
	/**
	 * MIMETYPE_FIELDS[i] lists the fields stored in rows of MIMETYPES[i]; commit deletes all rows
	 * of that mime type when any of those fields is replaced. Event rows are not in this table
	 * because birthday and anniversary share one mime type, so they are deleted by their DATA2
	 * type instead.
	 */
	private static final int[][] MIMETYPE_FIELDS = { { 105, 106 }, { 115 }, { 103 }, { 100 }, { 109, 116 }, { 107 },
		{ 108 }, { 110 }, { 118 }, { 1100 } };

	private static final String[] DATA_PROJECTION = { Data.MIMETYPE, Data.IS_PRIMARY, Data.DATA1, Data.DATA2,
		Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA15 };
	private static final int COL_MIMETYPE = 0;
	private static final int COL_PRIMARY = 1;
	/**
	 * The ten text columns DATA1 to DATA10 start here and are read into data[0..9] by loadRow;
	 * COL_BLOB is DATA15, which holds the photo.
	 */
	private static final int COL_DATA1 = 2;
	private static final int COL_BLOB = 12;

	/**
	 * Used only when there is no device. The US locale keeps digits and separators independent of
	 * the default locale.
	 */
	private static final String DAY_FORMAT = "yyyy-MM-dd";

	/** Id of the raw contact, -1 while it is not stored. */
	public long _rawContactId;

	protected Context mContext;
	protected IAndroidDevice mDevice;
	/** Account a new contact is stored in, null for the device. */
	protected Account mAccount;
	/** Group a new contact is put in, -1 for none. */
	protected long mGroupId;
	/**
	 * When true, a number whose attributes match no phone type is written as TYPE_OTHER instead of
	 * TYPE_HOME.
	 */
	protected boolean mManageEmptyPhoneType;
	/** True when the contact is stored: commit then replaces it instead of adding a new one. */
	protected boolean mForUpdate;

	public BContact(Context a_Context, long a_RawContactId, BContactList a_ContactList) {
		// The device, account manager and empty-phone flag all come from the list, so the list
		// must be set up before contacts are built from it.
		this(a_Context, a_RawContactId, a_ContactList, a_ContactList.getIAndroidDevice(),
				a_ContactList.getSyncAccountManager(), a_ContactList.mManageEmptyPhoneType);
	}

	/**
	 * @param a_AccountManager gives the account and group of new contacts, may be null
	 */
	protected BContact(Context a_Context, long a_RawContactId, ContactList a_ContactList, IAndroidDevice a_Device,
			SyncAccountManager a_AccountManager, boolean a_ManageEmptyPhoneType) {
		// Without an account manager this passes a null account and group -1, so the device
		// default account below may still apply.
		this(a_Context, a_RawContactId, a_ContactList, a_Device,
				a_AccountManager == null ? null : a_AccountManager.getAccount(),
				a_AccountManager == null ? -1 : a_AccountManager.getGroupId(), a_ManageEmptyPhoneType);
	}

	protected BContact(Context a_Context, long a_RawContactId, ContactList a_ContactList, IAndroidDevice a_Device,
			Account a_Account, long a_GroupId, boolean a_ManageEmptyPhoneType) {
		super(a_ContactList);
		mContext = a_Context;
		_rawContactId = a_RawContactId;
		mDevice = a_Device;
		mAccount = a_Account;
		// without a sync account, the device default account receives the new contacts
		if (mAccount == null && mDevice != null && !TextUtils.isEmpty(mDevice.getDefaultAccountName())
				&& !TextUtils.isEmpty(mDevice.getDefaultAccountType())) {
			// Both name and type are checked first, because the Account constructor rejects an
			// empty name or type.
			mAccount = new Account(mDevice.getDefaultAccountName(), mDevice.getDefaultAccountType());
		}
		mGroupId = a_GroupId;
		mManageEmptyPhoneType = a_ManageEmptyPhoneType;
	}

	/**
	 * Creates the contact of the current row of a raw contacts cursor (column "_id") and loads it.
	 */
	public static BContact createAndLoad(Context a_Context, BContactList a_ContactList, Cursor a_Cursor,
			IFields a_Fields) throws PIMException {
		// loadChecked throws when the raw contact was deleted between reading the cursor and this
		// load.
		BContact contact = new BContact(a_Context, getRawContactId(a_Cursor), a_ContactList);
		contact.loadChecked(a_Fields);
		return contact;
	}

	/**
	 * Id and hash code (the raw contact version) of the current row of a raw contacts cursor
	 * (columns "_id" and "version").
	 *
	 * @param a_FastSync true when the contact may have changed since the cursor was read
	 */
	public static TSyncId getVersionAndId(Context a_Context, BContactList a_ContactList, Cursor a_Cursor,
			boolean a_FastSync) {
		return readVersionAndId(a_Context, a_Cursor, a_FastSync);
	}

	/**
	 * Deletes a raw contact; a personal sync adapter deletes it at once instead of marking it.
	 */
	public static void deleteContact(Context a_Context, BContactList a_ContactList, long a_RawContactId) {
		delete(a_Context, a_RawContactId, a_ContactList.usePersonalSyncAdapter());
	}

	protected static long getRawContactId(Cursor a_Cursor) {
		// getColumnIndexOrThrow makes a cursor without an _id column fail instead of reading some
		// other column.
		return a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow(RawContacts._ID));
	}

	protected static TSyncId readVersionAndId(Context a_Context, Cursor a_Cursor, boolean a_FastSync) {
		long id = getRawContactId(a_Cursor);
		// With a_FastSync the version is queried again, because the cursor's value may be out of
		// date. A raw contact that is gone by then gives version 0.
		long version = a_FastSync ? queryVersion(a_Context, id)
				: a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow(RawContacts.VERSION));
		return new TSyncId(Long.toString(id), 0L, version);
	}

	protected static int delete(Context a_Context, long a_RawContactId, boolean a_CallerIsSyncAdapter) {
		Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, a_RawContactId);
		// Returns the number of rows deleted, 0 when no raw contact has that id; deleteContact()
		// uses this to detect failure.
		return a_Context.getContentResolver().delete(callerIsSyncAdapter(uri, a_CallerIsSyncAdapter), null, null);
	}

	private static Uri callerIsSyncAdapter(Uri a_Uri, boolean a_CallerIsSyncAdapter) {
		// With this parameter the provider treats the call as coming from the account's sync
		// adapter: it does not set DIRTY, and a delete removes the row instead of marking it
		// DELETED.
		return a_CallerIsSyncAdapter ? a_Uri.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : a_Uri;
	}

	private Uri withCaller(Uri a_Uri) {
		return callerIsSyncAdapter(a_Uri, isCallerSyncAdapter());
	}

	/**
	 * @return true if the contact is written as the sync adapter of its account
	 */
	protected boolean isCallerSyncAdapter() {
		return mPimList.usePersonalSyncAdapter();
	}

	private static int queryVersion(Context a_Context, long a_RawContactId) {
		int version = 0;
		// Ids of 0 and below are never stored raw contacts (-1 before the first commit), so no
		// query is made and 0 is returned.
		if (a_RawContactId > 0) {
			Cursor cursor = a_Context.getContentResolver().query(
					ContentUris.withAppendedId(RawContacts.CONTENT_URI, a_RawContactId),
					new String[] { RawContacts.VERSION }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					version = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return version;
	}

	@Override
	public String getId() {
		return Long.toString(_rawContactId);
	}

	/**
	 * @return the UID the Uid additional PIM keeps with the raw contact, null if none
	 */
	@Override
	public String getUid() {
		String uid = null;
		if (_rawContactId > 0) {
			// Reads the row of the Uid mime type attached to this raw contact; if there are
			// several, the first one returned wins.
			Cursor cursor = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Uid.UID_DATA_TYPE },
					Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
					new String[] { Long.toString(_rawContactId), Uid.UID_MIME_TYPE }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					uid = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return uid;
	}

	/**
	 * @return the current version of the raw contact, 0 if it is not stored
	 */
	public int getRawContactVersion() {
		return queryVersion(mContext, _rawContactId);
	}

	@Override
	public int hashCode() {
		// A stored contact hashes to its provider version, so any device edit changes the hash
		// even if the exchanged fields look the same. Example: version 4 at load, 5 after an edit.
		// A contact not yet stored hashes its values.
		return _rawContactId > 0 ? getRawContactVersion() : valuesHashCode();
	}

	/**
	 * @param a_ForUpdate true when the next commit replaces the stored raw contact
	 */
	public void setForUpdate(boolean a_ForUpdate) {
		mForUpdate = a_ForUpdate;
	}

	/**
	 * Reads all the data of the raw contact.
	 *
	 * @param a_Mode load mode of the callers; every mode loads all the fields
	 * @param a_Fields the exchanged fields
	 */
	public void load(int a_Mode, IFields a_Fields) {
		// a_Mode and a_Fields are not used: every load reads all data rows. mForUpdate becomes
		// false when the raw contact is gone, so a later commit inserts a new one.
		mForUpdate = loadValues();
	}

	/**
	 * Loads the contact and fails if its raw contact is not (or no longer) stored.
	 */
	protected void loadChecked(IFields a_Fields) throws PIMException {
		mForUpdate = loadValues();
		if (!mForUpdate) {
			// Only the raw contact row decides. A stored raw contact with no data rows still
			// loads, with no values.
			throw new PIMException("No raw contact " + _rawContactId, PIMException.GENERAL_ERROR, getId());
		}
	}

	/**
	 * @return false if the raw contact is not stored
	 */
	private boolean loadValues() {
		// Clearing first keeps a reload from adding values on top of those of an earlier load.
		clearValues();
		boolean found = false;
		Cursor cursor = mContext.getContentResolver().query(
				ContentUris.withAppendedId(RawContacts.CONTENT_URI, _rawContactId),
				new String[] { RawContacts.STARRED, RawContacts.DELETED }, null, null, null);
		if (cursor != null) {
			// A row with DELETED non-zero counts as missing, the same as no row. Column 0 is
			// STARRED and column 1 is DELETED, as in the projection.
			if (cursor.moveToFirst() && cursor.getInt(1) == 0) {
				found = true;
				if (cursor.getInt(0) != 0 && isSupported(1315)) {
					addBoolean(1315, 0, true);
				}
			}
			cursor.close();
		}
		if (!found) {
			// Loading must not leave the item marked modified; this covers the 1315 value added
			// above too.
			mModified = false;
			return false;
		}

		// Rows are ordered by Data._ID, so values of the same field get their indexes in row
		// creation order.
		cursor = mContext.getContentResolver().query(Data.CONTENT_URI, DATA_PROJECTION, Data.RAW_CONTACT_ID + "=?",
				new String[] { Long.toString(_rawContactId) }, Data._ID);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				try {
					loadRow(cursor);
				} catch (RuntimeException e) {
					// A row that throws is logged and skipped, so the remaining rows still load.
					Log.e("CLONEPHONE_SRV", TAG + "load - data row of " + _rawContactId + " ignored", e);
				}
			}
			cursor.close();
		}
		mModified = false;
		return true;
	}

	private void loadRow(Cursor a_Cursor) {
		String mimetype = a_Cursor.getString(COL_MIMETYPE);
		// data[i] holds DATA(i+1). For most kinds data[1] (DATA2) is the type and data[2] (DATA3)
		// is the custom label.
		String[] data = new String[10];
		for (int i = 0; i < data.length; i++) {
			data[i] = a_Cursor.isNull(COL_DATA1 + i) ? null : a_Cursor.getString(COL_DATA1 + i);
		}
		// A missing type gives -1, and so does a non-numeric one through parseInt. -1 matches no
		// table entry, so attributesOf returns each kind's default.
		int type = TextUtils.isEmpty(data[1]) ? -1 : parseInt(data[1]);
		int preferred = a_Cursor.getInt(COL_PRIMARY) != 0 ? ATTR_PREFERRED : 0;

		if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
			// Reorders the columns DATA3 family, DATA2 given, DATA5 middle, DATA4 prefix and DATA6
			// suffix into the family, given, middle, prefix, suffix order of field 106.
			String[] name = { data[2], data[1], data[4], data[3], data[5] };
			if (isSupported(106) && !isEmpty(name)) {
				addStringArray(106, 0, name);
			}
			String formatted = data[0];
			if (TextUtils.isEmpty(formatted)) {
				// Without a display name, family "Smith" and given "Ann" give "Ann Smith", or
				// "Smith Ann" when the list's getDontReverseFormattedName is true.
				formatted = buildFormattedName(name);
			}
			if (isSupported(105) && !TextUtils.isEmpty(formatted)) {
				addString(105, 0, formatted);
			}
		} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
			// Example: a TYPE_WORK phone on a primary row gives 512 | 128 = 640. An unknown type
			// gives 32 (OTHER). A custom phone passes its DATA3 label, which addLabelled stores
			// after the number.
			addLabelled(115, new String[] { data[0] }, attributesOf(type, PHONE_TYPES, PHONE_ATTRIBUTES, 32) | preferred,
					type == Phone.TYPE_CUSTOM ? data[2] : null);
		} else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
			addLabelled(103, new String[] { data[0] }, attributesOf(type, EMAIL_TYPES, EMAIL_ATTRIBUTES, 32) | preferred,
					type == Email.TYPE_CUSTOM ? data[2] : null);
		} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
			// Maps DATA5 pobox, DATA6 neighborhood, DATA4 street and DATA7 to DATA10 (city,
			// region, postcode, country) into the element order of field 100.
			String[] address = { data[4], data[5], data[3], data[6], data[7], data[8], data[9] };
			if (isEmpty(address)) {
				// An address that has only formatted text (DATA1) is kept by putting that text in
				// the street element.
				address[2] = data[0];
			}
			addLabelled(100, address, attributesOf(type, POSTAL_TYPES, POSTAL_ATTRIBUTES, 32) | preferred,
					type == StructuredPostal.TYPE_CUSTOM ? data[2] : null);
		} else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
			// A row with a title but no company adds no 109 value; its title is still read below.
			if (!TextUtils.isEmpty(data[0])) {
				addLabelled(109, new String[] { data[0] }, attributesOf(type, ORG_TYPES, ORG_ATTRIBUTES, 512),
						type == Organization.TYPE_CUSTOM ? data[2] : null);
			}
			// Only the first title found is kept. commit writes it back on the first organization
			// row.
			if (!TextUtils.isEmpty(data[3]) && isSupported(116) && countValues(116) == 0) {
				addString(116, 0, data[3]);
			}
		} else if (Nickname.CONTENT_ITEM_TYPE.equals(mimetype)) {
			addText(107, data[0], attributesOf(type, NICKNAME_TYPES, NICKNAME_ATTRIBUTES, 1));
		} else if (Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
			addText(108, data[0], 0);
		} else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
			byte[] photo = a_Cursor.isNull(COL_BLOB) ? null : a_Cursor.getBlob(COL_BLOB);
			if (photo != null && photo.length > 0 && isSupported(110)) {
				addBinary(110, 0, photo, 0, photo.length);
			}
		} else if (Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
			addText(118, data[0], attributesOf(type, WEBSITE_TYPES, WEBSITE_ATTRIBUTES, 32));
		} else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimetype)) {
			// Event rows of any other type are skipped. DATA1 holds the start date.
			int field = type == DATE_TYPE_BIRTHDAY ? 101 : (type == DATE_TYPE_ANNIVERSARY ? 119 : -1);
			long day = TextUtils.isEmpty(data[0]) ? 0 : dayFromDevice(data[0]);
			// dayFromDevice returns 0 for text it cannot parse, which adds nothing. Only the first
			// birthday and first anniversary are kept.
			if (field != -1 && day != 0 && isSupported(field) && countValues(field) == 0) {
				addDate(field, 0, day);
			}
		} else if (Im.CONTENT_ITEM_TYPE.equals(mimetype)) {
			// The protocol is read from DATA5. A missing protocol counts as PROTOCOL_CUSTOM, and
			// an unknown number falls back to the same 1 << 27 bit.
			int protocol = TextUtils.isEmpty(data[4]) ? Im.PROTOCOL_CUSTOM : parseInt(data[4]);
			addText(1100, data[0], attributesOf(type, IM_TYPES, IM_ATTRIBUTES, 32)
					| attributesOf(protocol, IM_PROTOCOLS, IM_PROTOCOL_ATTRIBUTES, 1 << 27));
		}
	}

	private void addLabelled(int a_Field, String[] a_Values, int a_Attributes, String a_Label) {
		if (!isSupported(a_Field) || isEmpty(a_Values)) {
			return;
		}
		// For a plain-text field only the first element is kept, with its attributes; any label is
		// dropped.
		if (mPimList.getFieldDataType(a_Field) != STRING_ARRAY) {
			// a list holding the field as a single text
			addString(a_Field, a_Attributes, a_Values[0]);
			return;
		}
		String[] values = a_Values;
		int size = mPimList.stringArraySize(a_Field);
		// The label is appended at index size, the list's element count, only when the values fill
		// that count. Example: if the list gives 100 seven elements, the label goes to index 7 of
		// an 8-element array, where labelOf reads it back.
		if (!TextUtils.isEmpty(a_Label) && size >= a_Values.length) {
			values = new String[size + 1];
			System.arraycopy(a_Values, 0, values, 0, a_Values.length);
			values[size] = a_Label;
		}
		addStringArray(a_Field, a_Attributes, values);
	}

	private void addText(int a_Field, String a_Value, int a_Attributes) {
		if (!TextUtils.isEmpty(a_Value) && isSupported(a_Field)) {
			addString(a_Field, a_Attributes, a_Value);
		}
	}

	private boolean isSupported(int a_Field) {
		return mPimList.isSupportedField(a_Field);
	}

	/**
	 * Stores the contact: a new raw contact, or the replacement of the data of the stored one.
	 * On a replacement, a kind of data is replaced when the item holds one of its fields, or
	 * (unless a_FieldLevel) when the server supports one of them; other kinds are kept.
	 */
	@Override
	public void commit(IFields a_Fields, boolean a_FieldLevel) throws PIMException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// A new contact (id -1) always inserts. A loaded contact whose raw contact has disappeared
		// has mForUpdate false, so it is inserted again as a new raw contact.
		boolean insert = !mForUpdate || _rawContactId <= 0;
		// Only the first 1315 value counts. A contact with no 1315 value is written as not
		// starred.
		boolean starred = countValues(1315) > 0 && getBoolean(1315, 0);

		if (insert) {
			// The raw contact insert must be operation 0: newData's back reference and results[0]
			// below both depend on that index.
			ops.add(ContentProviderOperation.newInsert(withCaller(RawContacts.CONTENT_URI))
					.withValue(RawContacts.ACCOUNT_NAME, mAccount == null ? null : mAccount.name)
					.withValue(RawContacts.ACCOUNT_TYPE, mAccount == null ? null : mAccount.type)
					.withValue(RawContacts.STARRED, starred ? 1 : 0).build());
			// The group membership row is added only on insert, so an update never changes the
			// contact's groups.
			if (mGroupId >= 0) {
				ops.add(newData(GroupMembership.CONTENT_ITEM_TYPE, insert).withValue(GroupMembership.GROUP_ROW_ID, mGroupId)
						.build());
			}
		} else {
			String rawId = Long.toString(_rawContactId);
			for (int i = 0; i < MIMETYPES.length; i++) {
				// Replacing deletes every row of the kind, and addDataOperations then adds rows
				// back from the current values. A kind the item holds no value for is therefore
				// cleared whenever isReplaced is true.
				if (isReplaced(MIMETYPE_FIELDS[i], a_Fields, a_FieldLevel)) {
					ops.add(ContentProviderOperation.newDelete(withCaller(Data.CONTENT_URI))
							.withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
									new String[] { rawId, MIMETYPES[i] }).build());
				}
			}
			int[] dates = { 101, 119 };
			int[] dateTypes = { DATE_TYPE_BIRTHDAY, DATE_TYPE_ANNIVERSARY };
			for (int i = 0; i < dates.length; i++) {
				// Deleting by DATA2 type removes only birthday or anniversary rows and keeps other
				// Event rows.
				if (isReplaced(new int[] { dates[i] }, a_Fields, a_FieldLevel)) {
					ops.add(ContentProviderOperation.newDelete(withCaller(Data.CONTENT_URI))
							.withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND " + Data.DATA2 + "=?",
									new String[] { rawId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
										Integer.toString(dateTypes[i]) }).build());
				}
			}
			// On an update, starred changes only when 1315 is replaced; on insert it is set in the
			// insert itself.
			if (isReplaced(new int[] { 1315 }, a_Fields, a_FieldLevel)) {
				ops.add(ContentProviderOperation.newUpdate(withCaller(ContentUris.withAppendedId(RawContacts.CONTENT_URI,
						_rawContactId))).withValue(RawContacts.STARRED, starred ? 1 : 0).build());
			}
		}

		// The data inserts come after the deletes in the same batch, and the batch runs in order,
		// so the new rows are not deleted.
		addDataOperations(ops, insert);

		try {
			// If the batch throws, a PIMException with UPDATE_ERROR is raised, and _rawContactId
			// and mForUpdate are left unchanged.
			ContentProviderResult[] results = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if (insert) {
				// results[0] belongs to the raw contact insert; its URI ends with the new id.
				_rawContactId = ContentUris.parseId(results[0].uri);
			}
		} catch (RemoteException e) {
			throw new PIMException(e.getMessage(), PIMException.UPDATE_ERROR, getId());
		} catch (OperationApplicationException e) {
			throw new PIMException(e.getMessage(), PIMException.UPDATE_ERROR, getId());
		}
		// After a successful commit, later commits replace this raw contact instead of adding
		// another one.
		mForUpdate = true;
		mModified = false;
	}

	private boolean isReplaced(int[] a_Fields, IFields a_ServerFields, boolean a_FieldLevel) {
		for (int field : a_Fields) {
			if (!isSupported(field)) {
				continue;
			}
			// Example: with a_FieldLevel false and a server that supports 107, an item with no
			// nickname still returns true, so the nickname rows are deleted and none added. With
			// a_FieldLevel true they are kept. A null a_ServerFields counts as supporting every
			// field.
			if (countValues(field) > 0 || (!a_FieldLevel && (a_ServerFields == null || a_ServerFields.isSupported(field, 0)))) {
				return true;
			}
		}
		return false;
	}

	private ContentProviderOperation.Builder newData(String a_Mimetype, boolean a_Insert) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(withCaller(Data.CONTENT_URI));
		if (a_Insert) {
			// Refers to the result of operation 0 of the same batch, the raw contact insert, so
			// this works only when that insert is present.
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
		} else {
			builder.withValue(Data.RAW_CONTACT_ID, _rawContactId);
		}
		return builder.withValue(Data.MIMETYPE, a_Mimetype);
	}

	private void addDataOperations(ArrayList<ContentProviderOperation> a_Ops, boolean a_Insert) {
		// name
		String[] name = countValues(106) > 0 ? getTextArray(106, 0) : null;
		String formatted = countValues(105) > 0 ? getString(105, 0) : null;
		if (!isEmpty(name) || !TextUtils.isEmpty(formatted)) {
			ContentProviderOperation.Builder builder = newData(StructuredName.CONTENT_ITEM_TYPE, a_Insert);
			if (!TextUtils.isEmpty(formatted)) {
				builder.withValue(StructuredName.DISPLAY_NAME, formatted);
			}
			if (name != null) {
				builder.withValue(StructuredName.FAMILY_NAME, element(name, 0))
						.withValue(StructuredName.GIVEN_NAME, element(name, 1))
						.withValue(StructuredName.MIDDLE_NAME, element(name, 2))
						.withValue(StructuredName.PREFIX, element(name, 3))
						.withValue(StructuredName.SUFFIX, element(name, 4));
			}
			a_Ops.add(builder.build());
		}

		for (int i = 0; i < countValues(115); i++) {
			String[] phone = getTextArray(115, i);
			// A phone value without a number writes no row.
			if (TextUtils.isEmpty(element(phone, 0))) {
				continue;
			}
			int attributes = getAttributes(115, i);
			String label = labelOf(115, phone);
			a_Ops.add(newData(Phone.CONTENT_ITEM_TYPE, a_Insert).withValue(Phone.NUMBER, phone[0])
					.withValue(Phone.TYPE, label != null ? Phone.TYPE_CUSTOM : phoneType(attributes))
					.withValue(Phone.LABEL, label)
					.withValue(Data.IS_PRIMARY, (attributes & ATTR_PREFERRED) != 0 ? 1 : 0).build());
		}

		for (int i = 0; i < countValues(103); i++) {
			String[] email = getTextArray(103, i);
			if (TextUtils.isEmpty(element(email, 0))) {
				continue;
			}
			int attributes = getAttributes(103, i);
			String label = labelOf(103, email);
			a_Ops.add(newData(Email.CONTENT_ITEM_TYPE, a_Insert).withValue(Email.DATA, email[0])
					.withValue(Email.TYPE, label != null ? Email.TYPE_CUSTOM : typeOf(attributes, EMAIL_ATTRIBUTES, EMAIL_TYPES, Email.TYPE_OTHER))
					.withValue(Email.LABEL, label)
					.withValue(Data.IS_PRIMARY, (attributes & ATTR_PREFERRED) != 0 ? 1 : 0).build());
		}

		for (int i = 0; i < countValues(100); i++) {
			String[] address = getTextArray(100, i);
			if (isEmpty(address)) {
				continue;
			}
			int attributes = getAttributes(100, i);
			String label = labelOf(100, address);
			a_Ops.add(newData(StructuredPostal.CONTENT_ITEM_TYPE, a_Insert)
					.withValue(StructuredPostal.POBOX, element(address, 0))
					.withValue(StructuredPostal.NEIGHBORHOOD, element(address, 1))
					.withValue(StructuredPostal.STREET, element(address, 2))
					.withValue(StructuredPostal.CITY, element(address, 3))
					.withValue(StructuredPostal.REGION, element(address, 4))
					.withValue(StructuredPostal.POSTCODE, element(address, 5))
					.withValue(StructuredPostal.COUNTRY, element(address, 6))
					.withValue(StructuredPostal.TYPE, label != null ? StructuredPostal.TYPE_CUSTOM
							: typeOf(attributes, POSTAL_ATTRIBUTES, POSTAL_TYPES, StructuredPostal.TYPE_OTHER))
					.withValue(StructuredPostal.LABEL, label)
					.withValue(Data.IS_PRIMARY, (attributes & ATTR_PREFERRED) != 0 ? 1 : 0).build());
		}

		String title = countValues(116) > 0 ? getString(116, 0) : null;
		// Every organization value writes a row, even with an empty company. The title goes on the
		// first row only.
		for (int i = 0; i < countValues(109); i++) {
			String[] org = getTextArray(109, i);
			int attributes = getAttributes(109, i);
			String label = labelOf(109, org);
			a_Ops.add(newData(Organization.CONTENT_ITEM_TYPE, a_Insert).withValue(Organization.COMPANY, element(org, 0))
					.withValue(Organization.TYPE, label != null ? Organization.TYPE_CUSTOM
							: typeOf(attributes, ORG_ATTRIBUTES, ORG_TYPES, Organization.TYPE_WORK))
					.withValue(Organization.LABEL, label)
					.withValue(Organization.TITLE, i == 0 ? title : null).build());
		}
		// A title with no organization gets its own TYPE_WORK row. On load this gives 116 back but
		// no 109, because the company is empty.
		if (countValues(109) == 0 && !TextUtils.isEmpty(title)) {
			a_Ops.add(newData(Organization.CONTENT_ITEM_TYPE, a_Insert).withValue(Organization.TITLE, title)
					.withValue(Organization.TYPE, Organization.TYPE_WORK).build());
		}

		for (int i = 0; i < countValues(107); i++) {
			a_Ops.add(newData(Nickname.CONTENT_ITEM_TYPE, a_Insert).withValue(Nickname.NAME, getString(107, i))
					.withValue(Nickname.TYPE, typeOf(getAttributes(107, i), NICKNAME_ATTRIBUTES, NICKNAME_TYPES,
							Nickname.TYPE_DEFAULT)).build());
		}

		for (int i = 0; i < countValues(108); i++) {
			a_Ops.add(newData(Note.CONTENT_ITEM_TYPE, a_Insert).withValue(Note.NOTE, getString(108, i)).build());
		}

		// Only the first photo value is written.
		if (countValues(110) > 0) {
			a_Ops.add(newData(Photo.CONTENT_ITEM_TYPE, a_Insert).withValue(Photo.PHOTO, getBinary(110, 0)).build());
		}

		for (int i = 0; i < countValues(118); i++) {
			a_Ops.add(newData(Website.CONTENT_ITEM_TYPE, a_Insert).withValue(Website.URL, getString(118, i))
					.withValue(Website.TYPE, typeOf(getAttributes(118, i), WEBSITE_ATTRIBUTES, WEBSITE_TYPES,
							Website.TYPE_OTHER)).build());
		}

		int[] dates = { 101, 119 };
		int[] dateTypes = { DATE_TYPE_BIRTHDAY, DATE_TYPE_ANNIVERSARY };
		for (int i = 0; i < dates.length; i++) {
			if (countValues(dates[i]) > 0) {
				a_Ops.add(newData(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, a_Insert)
						.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, dayToDevice(getDate(dates[i], 0)))
						.withValue(ContactsContract.CommonDataKinds.Event.TYPE, dateTypes[i]).build());
			}
		}

		for (int i = 0; i < countValues(1100); i++) {
			int attributes = getAttributes(1100, i);
			a_Ops.add(newData(Im.CONTENT_ITEM_TYPE, a_Insert).withValue(Im.DATA, getString(1100, i))
					.withValue(Im.TYPE, typeOf(attributes & ~IM_PROTOCOL_MASK, IM_ATTRIBUTES, IM_TYPES, Im.TYPE_OTHER))
					.withValue(Im.PROTOCOL, typeOf(attributes & IM_PROTOCOL_MASK, IM_PROTOCOL_ATTRIBUTES, IM_PROTOCOLS,
							Im.PROTOCOL_CUSTOM)).build());
		}
	}

	/**
	 * Phone type of an attribute set: the exact set first, then the most telling bits.
	 */
	private int phoneType(int a_Attributes) {
		// Exact match first: 512 | 16 = 528 gives TYPE_WORK_MOBILE. Without an exact match the bit
		// tests below apply: 8 | 16 = 24 has the 16 bit and no 512, so it gives TYPE_MOBILE.
		int attributes = a_Attributes & ~ATTR_PREFERRED;
		for (int i = 0; i < PHONE_ATTRIBUTES.length; i++) {
			if (PHONE_ATTRIBUTES[i] == attributes) {
				return PHONE_TYPES[i];
			}
		}
		boolean work = (attributes & 512) != 0;
		if ((attributes & 4) != 0) {
			return work ? Phone.TYPE_FAX_WORK : ((attributes & 8) != 0 ? Phone.TYPE_FAX_HOME : Phone.TYPE_OTHER_FAX);
		} else if ((attributes & (16 | 256)) != 0) {
			return work ? Phone.TYPE_WORK_MOBILE : Phone.TYPE_MOBILE;
		} else if ((attributes & 64) != 0) {
			return work ? Phone.TYPE_WORK_PAGER : Phone.TYPE_PAGER;
		} else if ((attributes & 4096) != 0) {
			return work ? Phone.TYPE_COMPANY_MAIN : Phone.TYPE_MAIN;
		}
		for (int i = 0; i < PHONE_ATTRIBUTES.length; i++) {
			// Last pass: the first table entry that is a single bit set in the attributes.
			// Example: 8 | 2 = 10 passes none of the tests above and matches 8 first, giving
			// TYPE_HOME. With no match, the empty-phone flag decides.
			if ((attributes & PHONE_ATTRIBUTES[i]) == PHONE_ATTRIBUTES[i] && Integer.bitCount(PHONE_ATTRIBUTES[i]) == 1) {
				return PHONE_TYPES[i];
			}
		}
		// a number without type
		return mManageEmptyPhoneType ? Phone.TYPE_OTHER : Phone.TYPE_HOME;
	}

	private static int attributesOf(int a_Type, int[] a_Types, int[] a_Attributes, int a_Default) {
		// Linear search; the first matching type wins, and an unknown type returns a_Default.
		for (int i = 0; i < a_Types.length; i++) {
			if (a_Types[i] == a_Type) {
				return a_Attributes[i];
			}
		}
		return a_Default;
	}

	/**
	 * @return the type whose attribute bits are all in a_Attributes, a_Default if none
	 */
	private static int typeOf(int a_Attributes, int[] a_AttributeSets, int[] a_Types, int a_Default) {
		int attributes = a_Attributes & ~ATTR_PREFERRED;
		for (int i = 0; i < a_AttributeSets.length; i++) {
			// Exact match first, then the first set in table order that is fully included.
			// Example: an e-mail with 512 | 8 = 520 has no exact match and includes 8 first,
			// giving TYPE_HOME.
			if (attributes == a_AttributeSets[i]) {
				return a_Types[i];
			}
		}
		for (int i = 0; i < a_AttributeSets.length; i++) {
			if ((attributes & a_AttributeSets[i]) == a_AttributeSets[i] && a_AttributeSets[i] != ATTR_CUSTOM) {
				return a_Types[i];
			}
		}
		return a_Default;
	}

	/**
	 * @return a value of a field held as a string array, or as a single text by some lists
	 */
	private String[] getTextArray(int a_Field, int a_Index) {
		// A list that holds the field as a single text gives a one-element array, so callers can
		// always use element 0.
		return mPimList.getFieldDataType(a_Field) == STRING_ARRAY ? getStringArray(a_Field, a_Index)
				: new String[] { getString(a_Field, a_Index) };
	}

	private String labelOf(int a_Field, String[] a_Values) {
		if (mPimList.getFieldDataType(a_Field) != STRING_ARRAY) {
			return null;
		}
		int size = mPimList.stringArraySize(a_Field);
		// Reads the slot addLabelled fills, index size. An array of regular size gives null, and
		// so does an empty label.
		String label = element(a_Values, size);
		return TextUtils.isEmpty(label) ? null : label;
	}

	private String buildFormattedName(String[] a_Name) {
		String family = element(a_Name, 0);
		String given = element(a_Name, 1);
		if (TextUtils.isEmpty(family)) {
			return given;
		} else if (TextUtils.isEmpty(given)) {
			return family;
		}
		return mPimList.getDontReverseFormattedName() ? family + " " + given : given + " " + family;
	}

	private long dayFromDevice(String a_Day) {
		if (mDevice != null) {
			// With a device, its own birthday format is used. Without one, yyyy-MM-dd is parsed in
			// the default time zone, and text that does not parse gives 0, which loadRow treats as
			// no date.
			return mDevice.birthdayFromDeviceFormat(a_Day);
		}
		try {
			return new SimpleDateFormat(DAY_FORMAT, Locale.US).parse(a_Day).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	private String dayToDevice(long a_Day) {
		// The reverse of dayFromDevice, with the same choice between the device format and
		// DAY_FORMAT.
		return mDevice != null ? mDevice.birthdayToDeviceFormat(a_Day)
				: new SimpleDateFormat(DAY_FORMAT, Locale.US).format(new Date(a_Day));
	}

	private static String element(String[] a_Values, int a_Index) {
		// A null array or an index out of range gives null, so shorter arrays simply write null
		// columns.
		return (a_Values != null && a_Index >= 0 && a_Index < a_Values.length) ? a_Values[a_Index] : null;
	}

	private static boolean isEmpty(String[] a_Values) {
		// A null array, and an array whose elements are all null or empty, both count as empty.
		if (a_Values != null) {
			for (String value : a_Values) {
				if (!TextUtils.isEmpty(value)) {
					return false;
				}
			}
		}
		return true;
	}

	private static int parseInt(String a_Value) {
		try {
			return Integer.parseInt(a_Value);
		} catch (NumberFormatException e) {
			// -1 matches no type in the tables, so the kind's default attributes apply.
			return -1;
		}
	}

	/**
	 * Deletes the raw contact.
	 */
	public void deleteContact() throws PIMException {
		// A contact never stored, or a delete that removes no row, raises PIMException. The delete
		// carries the list's sync-adapter flag.
		if (_rawContactId <= 0 || delete(mContext, _rawContactId, isCallerSyncAdapter()) == 0) {
			throw new PIMException("No raw contact " + _rawContactId + " to delete", PIMException.GENERAL_ERROR, getId());
		}
	}
}
