/*
 * Resolves a contact through the ContactsContract provider, keeping ContactId, RawContactId and
 * LookupKey in step by filling whichever is missing with content resolver queries. Each query
 * needs mContext and a positive id or non-empty key; otherwise it returns -1 or null without
 * touching the provider. The UID is the lookup key, and when one raw contact must be picked among
 * several, the handle's ContactAccount supplies the selection.
 */
package com.dalvato.contact;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccount20;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;

public class ContactHandle20 extends ContactHandle {

	private static final boolean DEBUG = true;
	private static final String TAG = "ContactHandle20 - ";

	public ContactHandle20() {
	}

	public ContactHandle20(Parcel a_In) {
		super(a_In);
	}

	/**
	 * mContext and LookupKey must be set before retrieveData, which fills the remaining
	 * identifiers from them.
	 */
	public ContactHandle20(Context a_Context, String a_LookupKey) {
		mContext = a_Context;
		LookupKey = a_LookupKey;
		retrieveData();
	}

	public ContactHandle20(Context a_Context, Uri a_Uri) {
		super(a_Context, a_Uri);
	}

	public ContactHandle20(Context a_Context, long a_ContactId) {
		super(a_Context, a_ContactId);
	}

	public ContactHandle20(Context a_Context, long a_ContactId, boolean a_WritableOnly) {
		super(a_Context, a_ContactId, a_WritableOnly);
	}

	public ContactHandle20(Context a_Context, long a_ContactId, ContactAccount a_ContactAccount) {
		super(a_Context, a_ContactId, a_ContactAccount);
	}

	public ContactHandle20(Context a_Context, long a_ContactId, long a_RawContactId) {
		super(a_Context, a_ContactId, a_RawContactId);
	}

	protected ContactHandle20(Context a_Context, long a_ContactId, long a_RawContactId, String a_LookupKey) {
		super(a_Context, a_ContactId, a_RawContactId, a_LookupKey);
	}
	
	@Override
	public void setContactId() {
		// Overwrites ContactId, even with -1 when there is no context or no positive raw contact
		// id.
		ContactId = queryContactIdFromRawContactId();
	}	
	
	@Override
	public void setLookupKey() {
		LookupKey = queryLookupKey();
	}	

	@Override
	public String getUID() {
		return LookupKey;
	}

	@Override
	public Uri getUri() {
		return RawContacts.CONTENT_URI;
	}

	/**
	 * Return true if the Uri is a raw contact-based uri.
	 */
	@Override
	protected boolean isRawBasedUri(Uri a_ContactUri) {
		boolean bRet = false;
		if (a_ContactUri != null) {
			Uri oContactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(a_ContactUri.getLastPathSegment()));
			if (!a_ContactUri.equals(oContactUri)) {
				bRet = true; // not a contact URI
			}
		}
		return bRet;
	}

	/**
	 * Return the raw-contact-based {@link Uri}. Can be <code>null</code> if raw contact can't be found.
	 */
	@Override
	public Uri getRawContactBasedUri() {
		return RawContactId > 0 ? ContentUris.withAppendedId(RawContacts.CONTENT_URI, RawContactId) : null;
	}

	/**
	 * Return the contact-based {@link Uri}. Can be <code>null</code> if contact can't be found.
	 */
	@Override
	public Uri getContactBasedUri() {
		Uri oRet = null;
		if ((LookupKey != null) && (mContext != null)) {
			// With a context, the provider resolves the lookup key, adding the stored ContactId
			// when positive, and returns null when no contact matches. Without a context, only the
			// stored id is used and it is not checked.
			if (ContactId > 0) {
				oRet = Contacts.lookupContact(mContext.getContentResolver(), Contacts.getLookupUri(ContactId, LookupKey));
			} else {
				oRet = Contacts.lookupContact(mContext.getContentResolver(), Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, LookupKey));
			}
		} else if (ContactId > 0) {
			oRet = ContentUris.withAppendedId(Contacts.CONTENT_URI, ContactId);
		} else {
			Log.e("CLONEPHONE_SRV", TAG + "getContactBasedUri, no ContactId and LookupKey = " + LookupKey + ", Context = " + mContext);
		}
		return oRet;
	}

	@Override
	protected long queryContactIdFromRawContactId() {
		long lRet = -1;
		if ((mContext != null) && (RawContactId > 0)) {
			StringBuilder oSelection = new StringBuilder();
			oSelection.append(Data._ID);
			oSelection.append("=?");
			// Selects the raw contact row by _id, bound as an argument, and reads its CONTACT_ID;
			// when no row matches, the result stays -1.
			Cursor oCur = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts.CONTACT_ID}, oSelection.toString(),
					new String[] {String.valueOf(RawContactId)}, null);
			if (oCur != null) {
				if (oCur.moveToFirst()) {
					lRet = oCur.getLong(0);
				}
				oCur.close();
			}
		}
		return lRet;
	}

	@Override
	protected long queryContactIdFromLookupKey() {
		long lRet = -1;
		
		if (mContext != null && !TextUtils.isEmpty(LookupKey)) {
			Uri res = Contacts.lookupContact(mContext.getContentResolver(), Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, LookupKey));
			if (res != null) {
				// The resolved URI ends in the contact id, which is also stored into ContactId.
				lRet = Long.parseLong(res.getLastPathSegment());
				ContactId = lRet;
			}
		}
		return lRet;
	}

	@Override
	protected String queryLookupKey() {
		String sRet = null;
		if ((mContext != null) && (ContactId > 0)) {
			// Reads the lookup key of the single contact row; a missing row leaves null.
			Cursor oCur = mContext.getContentResolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, ContactId), new String[] {Contacts.LOOKUP_KEY}, null, null, null);
			if (oCur != null) {
				if (oCur.moveToFirst()) {
					sRet = oCur.getString(0);
				}
				oCur.close();
			}
		}
		return sRet;
	}
	
	@Override
	protected void setRawContactId() {
		// Stays empty unless a selection is built below; when the account is not empty it is
		// replaced by the account's selection.
		StringBuilder oSelection = new StringBuilder();
		if ((ContactId > 0) && (mContext != null)) {
			if (mContactAccount == null) {
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "setRawContactId loadFirstValidAccountAndUpdateContact mContactAccount = ContactAccountFactory.createDefaultAccount");
				mContactAccount = ContactAccountFactory.createDefaultAccount(mContext);
			}
			if (mContactAccount.isEmpty()) {
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "setRawContactId loadFirstValidAccountAndUpdateContact for ContactId " + ContactId);
				// This call receives the handle and may set RawContactId itself, which is why -1
				// is tested afterwards.
				mContactAccount.loadFirstValidAccountAndUpdateContact(this);
				if (RawContactId == -1) {
					if (LoadWritableOnly) {
						oSelection.append(mContactAccount.getQuerySelectionFirstWritableAccount(ContactId));
					} else {
						// For ContactId 42 the selection is contact_id=42, matching every raw
						// contact of that contact.
						oSelection.append(Data.CONTACT_ID);
						oSelection.append("=");
						oSelection.append(ContactId);
					}
				}
			} else {
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "setRawContactId Use Default account for ContactId " + ContactId + " account name " + mContactAccount.name + " type " + mContactAccount.type);
				// A non-empty account must be a ContactAccount20, or the cast throws
				// ClassCastException.
				oSelection = ((ContactAccount20)mContactAccount).getQuerySelection(ContactId);
			}
			if (RawContactId == -1) {
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "setRawContactId Use default selection for ContactId " + ContactId + " selection " + oSelection.toString());
				// No sort order is given, so when several raw contacts match, the first row
				// returned wins; no row leaves RawContactId at -1.
				Cursor oCursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID}, oSelection.toString(), null, null);
				if (oCursor != null) {
					if (oCursor.moveToFirst()) {
						RawContactId = oCursor.getLong(0);
					}
					oCursor.close();
				}
			}
		}
	}

}
