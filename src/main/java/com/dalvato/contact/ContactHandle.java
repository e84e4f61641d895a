/*
 * Holds a contact's identifiers: the aggregated contact id, one raw contact id and the lookup key.
 * Every constructor that takes a context calls retrieveData, which fills in the missing
 * identifiers through the provider-specific queries that subclasses implement. The Parcel
 * constructor and the empty constructor leave mContext null, so nothing is looked up and the
 * identifiers stay as given.
 */
package com.dalvato.contact;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.dalvato.account.ContactAccount;

/**
 * Identifies a contact: its contact id, one of its raw contacts and its lookup key. The missing
 * ids are worked out from the known ones when a context is given (-1 marks an unknown id).
 */
public abstract class ContactHandle {

	/**
	 * -1 means unknown; every check in this class treats values of zero or below as unknown.
	 */
	public long ContactId = -1;
	public long RawContactId = -1;
	public String LookupKey;

	/**
	 * A null context turns off every lookup in retrieveData.
	 */
	protected Context mContext;
	/** Account the raw contact is taken from, null for the first valid one. */
	protected ContactAccount mContactAccount;
	/** True to take the raw contact in a writable account only. */
	protected boolean LoadWritableOnly;

	public ContactHandle() {
	}

	/**
	 * Reads the ids written in a parcel (contact id, raw contact id, lookup key).
	 */
	public ContactHandle(Parcel a_In) {
		// Reads contact id, raw contact id and lookup key in that order, which must match the
		// order the writer used. No lookup follows, because there is no context.
		ContactId = a_In.readLong();
		RawContactId = a_In.readLong();
		LookupKey = a_In.readString();
	}

	/**
	 * @param a_Uri a contact or raw contact uri
	 */
	public ContactHandle(Context a_Context, Uri a_Uri) {
		mContext = a_Context;
		if (a_Uri != null) {
			// The last path segment is parsed as a long, so a uri that does not end in a number
			// throws NumberFormatException.
			if (isRawBasedUri(a_Uri)) {
				RawContactId = Long.parseLong(a_Uri.getLastPathSegment());
			} else {
				ContactId = Long.parseLong(a_Uri.getLastPathSegment());
			}
		}
		// Called last, after the fields it reads have been set.
		retrieveData();
	}

	public ContactHandle(Context a_Context, long a_ContactId) {
		mContext = a_Context;
		ContactId = a_ContactId;
		retrieveData();
	}

	public ContactHandle(Context a_Context, long a_ContactId, boolean a_WritableOnly) {
		mContext = a_Context;
		ContactId = a_ContactId;
		LoadWritableOnly = a_WritableOnly;
		retrieveData();
	}

	public ContactHandle(Context a_Context, long a_ContactId, ContactAccount a_ContactAccount) {
		mContext = a_Context;
		ContactId = a_ContactId;
		mContactAccount = a_ContactAccount;
		retrieveData();
	}

	public ContactHandle(Context a_Context, long a_ContactId, long a_RawContactId) {
		mContext = a_Context;
		ContactId = a_ContactId;
		RawContactId = a_RawContactId;
		retrieveData();
	}

	public ContactHandle(Context a_Context, long a_ContactId, long a_RawContactId, String a_LookupKey) {
		mContext = a_Context;
		ContactId = a_ContactId;
		RawContactId = a_RawContactId;
		LookupKey = a_LookupKey;
		retrieveData();
	}

	/**
	 * Works out the unknown ids from the known ones. Nothing is queried without a context.
	 */
	protected void retrieveData() {
		if (mContext == null) {
			return;
		}
		// The order matters: the contact id is first taken from the raw contact, then from the
		// lookup key if it is still unknown. Only after that are the raw contact and lookup key
		// derived from it. For example, a handle with only a lookup key gets its contact id and
		// then its raw contact id, and the lookup key is kept as it is.
		if (ContactId <= 0 && RawContactId > 0) {
			setContactId();
		}
		if (ContactId <= 0 && !TextUtils.isEmpty(LookupKey)) {
			ContactId = queryContactIdFromLookupKey();
		}
		if (RawContactId <= 0 && ContactId > 0) {
			setRawContactId();
		}
		// The lookup key is only fetched when it is null.
		if (LookupKey == null && ContactId > 0) {
			setLookupKey();
		}
	}

	/**
	 * @return true if neither the contact nor a raw contact is known
	 */
	public boolean isEmpty() {
		// A handle that only has a lookup key still counts as empty.
		return ContactId <= 0 && RawContactId <= 0;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [ContactId=" + ContactId + ", RawContactId=" + RawContactId
				+ ", LookupKey=" + LookupKey + "]";
	}

	/** Sets ContactId from RawContactId. */
	public abstract void setContactId();

	/** Sets LookupKey from ContactId. */
	public abstract void setLookupKey();

	/** @return the unique id of the contact */
	public abstract String getUID();

	/** @return the table the handle refers to */
	public abstract Uri getUri();

	/** @return true if the uri is a raw contact one */
	protected abstract boolean isRawBasedUri(Uri a_ContactUri);

	/** @return the uri of the raw contact, null if unknown */
	public abstract Uri getRawContactBasedUri();

	/** @return the uri of the contact, null if unknown */
	public abstract Uri getContactBasedUri();

	protected abstract long queryContactIdFromRawContactId();

	protected abstract long queryContactIdFromLookupKey();

	protected abstract String queryLookupKey();

	/** Sets RawContactId from ContactId (and the account). */
	protected abstract void setRawContactId();
}
