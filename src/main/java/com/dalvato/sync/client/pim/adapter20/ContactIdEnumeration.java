/*
 * Walks the raw contacts of one account and hands each out as a TSyncId for the sync engine. The
 * constructor opens a cursor on the contacts provider, filtered by the list's account name and
 * type. In fill mode 0 it selects only deleted or dirty rows; in any other mode it selects rows
 * not marked deleted. Each nextElement call reads the current row, loads a BContact through the
 * list when one is needed, then moves the cursor on. The cursor is closed once it runs past its
 * last row.
 */
package com.dalvato.sync.client.pim.adapter20;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ContactIdEnumeration implements Enumeration<TSyncId> {

	/** Members **/
	protected Cursor _managedCursor;
	/**
	 * True while the cursor sits on a row not yet returned; it turns false, and the cursor is
	 * released, once moveToNext fails.
	 */
	protected boolean _hasNext;
	protected Context mContext;
	protected BContactList mPimList;
	protected int mFillMode;
	protected IFields mFields;

	/**
	 * The column order here must match the INDEX_* constants below, which nextElement uses to read
	 * the cursor.
	 */
	private static final String[] PROJ_RAW_CONTACTS = new String[] {
		RawContacts._ID,
		RawContacts.SYNC1,
		RawContacts.DIRTY,
		RawContacts.DELETED,
		RawContacts.STARRED,
		RawContacts.VERSION
	};

	public static final int INDEX_ID = 0;
	public static final int INDEX_SYNC1 = 1;
	public static final int INDEX_DIRTY = 2;
	public static final int INDEX_DELETED = 3;
	public static final int INDEX_STARRED = 4;
	public static final int INDEX_VERSION = 5;

	protected ContactIdEnumeration() {
	}

	/**
	 * Counts every raw contact of the account, deleted ones included, since the query has no
	 * selection; the empty projection is used because only the row count matters. A null cursor
	 * yields 0.
	 */
	public static int getCount(Context a_Context, BContactList a_PimList) {
		int count = 0;
		String accountName = null;

		Account account = a_PimList.getAccount();

		// Each single quote in the account name is doubled, so a name such as a'b goes into the
		// query parameter as a''b; names without a quote pass through unchanged.
		if (!TextUtils.isEmpty(account.name) && account.name.contains("\'")) {
			accountName = account.name.replace("\'", "''");
		} else {
			accountName = account.name;
		}
		Uri uri = RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();
		Cursor cursor = a_Context.getContentResolver().query(uri, new String[] {}, null, null, null);
		if (null != cursor) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 *
	 * @param a_FillMode
	 *            : see PIMList
	 */
	public ContactIdEnumeration(Context a_Context, BContactList a_PimList, int a_FillMode, IFields a_Fields) {
		String accountName = null;
		Account account = a_PimList.getAccount();

		if (!TextUtils.isEmpty(account.name) && account.name.contains("\'")) {
			accountName = account.name.replace("\'", "''");
		} else {
			accountName = account.name;
		}
		Uri uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();
		mContext = a_Context;
		mPimList = a_PimList;
		mFillMode = a_FillMode;
		mFields = a_Fields;

		// fill mode 0: only changed (deleted or dirty) raw contacts
		if( mFillMode == 0){
			_managedCursor = mContext.getContentResolver().query(uri, PROJ_RAW_CONTACTS,
					RawContacts.DELETED + ">0 OR " + RawContacts.DIRTY + ">0",
					null, null);
		}else{
			// Any fill mode other than 0 selects every raw contact whose DELETED column is below
			// 1.
			_managedCursor = mContext.getContentResolver().query(uri, PROJ_RAW_CONTACTS,
					RawContacts.DELETED + "<1",
					null, null);
		}


		// An empty result releases the cursor at once and keeps only the application context, so
		// hasMoreElements is false from the start.
		if (_managedCursor.moveToFirst()) {
			_hasNext = true;
		} else {
			_hasNext = false;
			_managedCursor.close();
			_managedCursor = null;
			mContext = mContext.getApplicationContext();
		}
	}

	/**
	 * Uses the static count, so it ignores the fill mode and can differ from the number of
	 * elements this enumeration returns.
	 */
	public int getCount() {
		return getCount(mContext, mPimList);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Enumeration#hasMoreElements()
	 */
	@Override
	public boolean hasMoreElements() {
		return _hasNext;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Enumeration#nextElement()
	 */
	@Override
	public TSyncId nextElement() {
		// Once the enumeration is exhausted this returns null instead of throwing
		// NoSuchElementException.
		TSyncId retVal = null;
		if (_hasNext) {
			if (null != _managedCursor) {
				try {
					if( mFillMode == 0 ){

						// We first check if it is deleted
						long id = _managedCursor.getLong(INDEX_ID);
						// A deleted row is reported with kind 3 and no contact, so nothing is
						// loaded from the provider for it.
						boolean isDeleted = _managedCursor.getInt(INDEX_DELETED) > 0;

						if(isDeleted){
							// no need to import anything, we have here the info we needs
							retVal = new TSyncId(Long.toString(id), 3, null);
						}else{
							boolean dirty = _managedCursor.getInt(INDEX_SYNC1) > 0;
							try {
								// BContact.createAndLoad reads from the cursor's current row. A
								// PIMException becomes NoSuchElementException, yet the finally
								// block still advances the cursor, so the next call moves past the
								// failing row.
								BContact contact = BContact.createAndLoad(mContext, mPimList, _managedCursor, mFields);
								if (dirty) {
									retVal = new TSyncId(Long.toString(id), 2, contact);
								} else {
									retVal = new TSyncId(Long.toString(id), 1, contact);
								}
							} catch (PIMException e) {
								throw new NoSuchElementException(e.getMessage());
							}
						}

					}else{
						try {
							BContact contact = BContact.createAndLoad(mContext, mPimList, _managedCursor, mFields);
							// In this mode the id comes from the loaded contact's _rawContactId
							// rather than from the cursor's _ID column.
							retVal = new TSyncId(Long.toString(contact._rawContactId), contact);
						}catch(PIMException e){
							throw new NoSuchElementException(e.getMessage());
						}
					}

				} finally {
					// This runs after success and after an exception alike, so each call consumes
					// exactly one row.
					_hasNext = _managedCursor.moveToNext();
					if (!_hasNext) {
						_managedCursor.close();
						_managedCursor = null;
						mContext = mContext.getApplicationContext();

					}
				}
			}
		}
		return retVal;
	}
}
