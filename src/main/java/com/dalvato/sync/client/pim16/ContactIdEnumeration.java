package com.dalvato.sync.client.pim16;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;

import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.util.Enumeration;

/**
 * Enumeration of IDs.
 * 
 */
public class ContactIdEnumeration implements Enumeration<TSyncId> {

	/** Cursor of the current contact list */
	protected Cursor _managedCursor;

	/**
	 * Indicate if next element exists.
	 */
	protected boolean _hasNext;

	/**
	 * The context of the calling activity.
	 */
	protected Context _context;

	/**
	 * PIM list.
	 */
	protected BContactList _pimList;

	/** load mode */
	protected int mFillMode;

	/** how to load PIMItem */
	protected IFields mFields;

	/** List of interface Additional PIM */
	protected ListIAdditionalPIM mListIAdditionalPIM;

	/**
	 * Constructor.
	 * 
	 */
	protected ContactIdEnumeration() {

	}

	/**
	 * Static method to get a list of contacts from the native phone content.
	 * 
	 * @param context
	 *            The context of the calling activity.
	 * @param aPimList
	 *            the PIMList to search a group
	 * @param groupId
	 *            the specified group, not used for filtering
	 * @return A cursor containing the list of contacts.
	 */
	public static Cursor getList(Context context, BContactList aPimList,
			String groupId) {

		// Rows are ordered by name ascending, so enumeration order follows contact names.
		final String[] projection = BContact.projectionPeople;
		final String sortOrder = "name ASC";

		// all contacts are returned, without group filtering
		final String selection = null;

		return context.getContentResolver().query(Contacts.People.CONTENT_URI,
				projection, selection, null, sortOrder);
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context of the calling activity.
	 * @param aPimList
	 *            PIM list
	 * @param fillMode
	 *            How to fill the PIMItem : already created or load on next
	 * @param fields
	 *            fields if loading PIM Item on next, attributes if loading
	 *            array element, PIM fields to load in the tree : bit
	 *            combination of xxx_LOAD contants
	 * @param listIAdditionalPIM
	 *            List of interface Additional PIM
	 */
	public ContactIdEnumeration(Context context, BContactList aPimList,
			int fillMode, IFields fields,
			ListIAdditionalPIM listIAdditionalPIM) {

		_context = context;
		_pimList = aPimList;
		mFillMode = fillMode;
		mFields = fields;
		mListIAdditionalPIM = listIAdditionalPIM;

		_managedCursor = getList(_context, aPimList, aPimList.getGroupId());
		// An empty result is closed at once and the context released. getCount then returns -1
		// rather than 0.
		if (_managedCursor.moveToFirst()) {
			_hasNext = true;
		} else {
			_hasNext = false;
			_managedCursor.close();
			_managedCursor = null;
			_context = null;
		}
	}

	/**
	 * Get the counts in the current list.
	 * 
	 * @return The counts in the current list. -1 if no cursor.
	 */

	public int getCount() {

		if (_managedCursor != null) {
			return _managedCursor.getCount();
		} else {
			return -1;
		}

	}

	/**
	 * Indicate if there is another element in the enumeration.
	 * 
	 * @return True if next element exists.
	 */
	@Override
	public boolean hasMoreElements() {

		return _hasNext;

	}

	/**
	 * Get the next element.
	 * 
	 * @return The next element.
	 */
	@Override
	public TSyncId nextElement() {
		TSyncId tSyncId = null;

		if (_hasNext && _managedCursor != null) {

			try {

				// Both modes fully load the contact. Mode 0 keeps only its id and hash code, and
				// the id becomes the decimal string of contact._id.
				if (mFillMode == 0) {
					BContact contact = BContact.createAndLoad(_context,
							_pimList, _managedCursor, mFields);
					long lID = contact._id;
					long hashcode = contact.hashCode();
					tSyncId = new TSyncId(Long.toString(lID), 0L, hashcode);
				} else {
					// Creation of ID and Contact
					BContact contact = BContact.createAndLoad(_context,
							_pimList, _managedCursor, mFields);
					tSyncId = new TSyncId(Long.toString(contact._id), contact);
				}

			} finally {
				// This is in finally, so a row whose load throws is still passed over. The
				// exception reaches the caller unwrapped. After the last row the cursor is closed
				// and the context dropped, and later calls return null.
				_hasNext = _managedCursor.moveToNext();
				if (!_hasNext) {
					_managedCursor.close();
					_managedCursor = null;
					_context = null;
				}
			}
		}

		// Return null if nothing
		return tSyncId;

	}

}
