/*
 * Walks the non-deleted raw contacts selected for sync and hands each one to the sync engine as a
 * TSyncId. The static getList builds the query selection from the account manager, an optional
 * account selection and the excluded-account config, and BContactList.count reuses it. The
 * constructor leaves the cursor on the first row; nextElement builds an id from the current row,
 * then advances, and closes the cursor after the last row. Callers must check hasMoreElements
 * before each nextElement and should call close if they stop early.
 */
package com.dalvato.sync.client.pim20.contactaccess;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncAccountManager;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.pim.ListIAccountPIM;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

public class RawIdEnumeration implements Enumeration<TSyncId>
{
	/**
	 * Column order here must match INDEX_ID, INDEX_STARRED and INDEX_VERSION.
	 */
	public final static String[] PROJ_RAW_CONTACTS = new String []{
												"_id",
												"starred",
												"version"};

	public final static int INDEX_ID = 0;
	public final static int INDEX_STARRED = 1;
	public final static int INDEX_VERSION = 2;

	private final static String TAG  = "RawIdEnumeration - ";

	/**
	 *
	 */
	protected RawIdEnumeration()
	{

	}

	protected Context _context;

	protected BContactList _pimList;

	protected Cursor _managedCursor;

	/**
	 * True while the cursor sits on a row that has not been returned yet.
	 */
	protected boolean _hasNext;

	/**
	 * 0 asks for id and version only; any other value loads a full contact for each row.
	 */
	protected int mFillMode;

	protected IFields mFields;

	protected ListIAdditionalPIM mListIAdditionalPIM;

	protected ListIAccountPIM mListIAccountPIM;


	/**
	 * @param a_Context
	 * @param a_PimList
	 * @param a_ListIAccountPIM
	 * @return cursor over the non-deleted raw contacts to sync
	 */
	public static Cursor getList(Context a_Context, BContactList a_PimList, ListIAccountPIM a_ListIAccountPIM)
	{
		SyncAccountManager accountManager = a_PimList.getSyncAccountManager();
		Cursor cursor;
		// With an empty account, only rows whose account name and type are both null are read.
		if (accountManager.isEmptyAccount())
		{
			String sNullAccountSelection = "account_name IS NULL AND "
											  + "account_type IS NULL AND "
											  + "deleted<>1";
			cursor = a_Context.getContentResolver().query(accountManager.getContactRawUri(), PROJ_RAW_CONTACTS, sNullAccountSelection, null, null);
		}
		else
		{
			String sAccountSlection = null;
			if (a_ListIAccountPIM != null)
			{
				sAccountSlection = a_ListIAccountPIM.getQuerySelection(a_Context);
			}
			// A non-empty account selection from a_ListIAccountPIM takes priority over the
			// excluded-account config; deleted rows are still left out.
			if (!TextUtils.isEmpty(sAccountSlection))
			{
				// Got a valid account
				sAccountSlection = "deleted<>1 AND " + sAccountSlection;
				cursor = a_Context.getContentResolver().query(accountManager.getContactRawUri(), PROJ_RAW_CONTACTS, sAccountSlection, null, null);
			}
			else
			{
				ContactAccountParserConfig config = a_PimList.getExcludedContactAccountParserConfig();
				if (config != null && config.getContactAccountComponents() != null && !config.getContactAccountComponents().isEmpty())
				{
					StringBuilder sSelection = new StringBuilder();
					List<String> selectionArgs = new ArrayList<String>();
					boolean bFirst = true;
					sSelection.append("deleted");
					sSelection.append("<>1 AND (");
					sSelection.append("account_type");
					sSelection.append(" IS NULL OR (");
					// Adds one account_type not-equal clause with a ? placeholder per excluded
					// type, joined by AND, so two excluded types give two clauses inside the OR
					// group and two bound arguments; rows with a null type always pass.
					for (ContactAccount account : config.getContactAccountComponents())
					{
						if (!bFirst)
						{
							sSelection.append(" AND ");
						}
						sSelection.append("account_type");
						sSelection.append(" <>\t?");
						selectionArgs.add(String.valueOf(account.type));
						bFirst = false;
					}
					sSelection.append("))");
					cursor = a_Context.getContentResolver().query(accountManager.getContactRawUri(), PROJ_RAW_CONTACTS, sSelection.toString(),
							selectionArgs.toArray(new String[selectionArgs.size()]), null);
				}
				else
				{
					// With neither an account selection nor excluded types, every non-deleted raw
					// contact is read.
					String sSelection = "deleted" + " <>1";
					cursor = a_Context.getContentResolver().query(accountManager.getContactRawUri(), PROJ_RAW_CONTACTS, sSelection, null, null);
				}
			}
		}
		// May be null if the query fails; both the constructor and count treat null as no rows.
		return cursor;
	}


	/**
	 * @param a_Context
	 * @param a_PimList
	 * @param a_FillMode
	 */
	public RawIdEnumeration(Context a_Context, BContactList a_PimList, int a_FillMode, IFields a_Fields, ListIAdditionalPIM a_ListIAdditionalPIM, ListIAccountPIM a_ListIAccountPIM)
	{
		_context = a_Context;
		_pimList = a_PimList;
		mFillMode = a_FillMode;
		mFields = a_Fields;
		mListIAdditionalPIM = a_ListIAdditionalPIM;
		mListIAccountPIM = a_ListIAccountPIM;

		_managedCursor = getList(_context, a_PimList, mListIAccountPIM);

		// A null or empty cursor is closed at once, so no cursor stays open when there is nothing
		// to enumerate.
		if (_managedCursor != null)
		{
	        if(AppConfig.DEBUG)
	        Log.d("CLONEPHONE", TAG + "RawIdEnumeration: # of contacts: " + _managedCursor.getCount());

	        // Try to move to the first cursor position.
	        if (_managedCursor.moveToFirst())
	        {
				_hasNext = true;
	        }
	        // If the cursor is empty then there are no contacts.
	        else
	        {
	        	_hasNext = false;
	        	this.close();
	        }
		}
		else
		{
			Log.e("CLONEPHONE", TAG + "RawIdEnumeration: # of contacts: (error)");
			_hasNext = false;
			this.close();
		}
	}

	public void close()
	{
        if(AppConfig.DEBUG)
        Log.d("CLONEPHONE", TAG + "close()");

		if (_managedCursor != null)
		{
			_managedCursor.close();
			_managedCursor = null;
		}
	}


	public int getCount()
	{
		// -1 means the cursor is already closed, either after the last row or after a close()
		// call.
		return _managedCursor != null ? _managedCursor.getCount() : -1;
	}

	/* (non-Javadoc)
	 * @see java.util.Enumeration#hasMoreElements()
	 */
	public boolean hasMoreElements()
	{
		return _hasNext;
	}

	/* (non-Javadoc)
	 * @see java.util.Enumeration#nextElement()
	 */
	public TSyncId nextElement()
	{
		TSyncId id;

		if(_hasNext && (_managedCursor != null))
		{
			try
			{
				// Mode 0 reads only id and version through BContact.getVersionAndId; the
				// additional PIM list, when present, decides from the row whether the fast-sync
				// path applies.
				if (mFillMode == 0)
				{
					boolean bFastSync;

					if (mListIAdditionalPIM != null)
					{
						bFastSync = mListIAdditionalPIM.preLoadInFastSync(_managedCursor);
					}
					else
					{
						bFastSync = false;
					}

					id = BContact.getVersionAndId(_context, _pimList, _managedCursor, bFastSync);

					// A raw id not above zero ends this element with NoSuchElementException; the
					// finally block still advances the cursor, so the next call moves on to the
					// following row.
					boolean hasEditableRawContact = (Long.valueOf(id._id) > 0) ? true : false ;
	                if (!hasEditableRawContact)
	                {
	                    throw new NoSuchElementException("No editable RawContact associated to the contact");
	                }
				}
				else
				{
					try
					{
						BContact contact = BContact.createAndLoad(_context, _pimList, _managedCursor, mFields);
						id = new TSyncId(Long.toString(contact._rawContactId), contact);
					}
					catch (PIMException e)
					{
						// A load failure surfaces as NoSuchElementException, while the cursor
						// still advances in the finally block.
						throw new NoSuchElementException(e.getMessage());
					}
				}
			}
			finally
			{
				// Advancing in finally keeps the enumeration moving even when a row throws; after
				// the last row, the cursor and context are released, and any further call returns
				// null.
				_hasNext = _managedCursor.moveToNext();

				if(! _hasNext)
				{
					_managedCursor.close();
					_managedCursor = null;
					_context = null;
				}
			}
		}
		else
		{
			id = null;
		}

		return id;
	}

}
