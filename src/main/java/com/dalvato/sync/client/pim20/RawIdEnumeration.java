/*
 * Runs a content-provider query for non-deleted raw contacts, narrowed by the account rules, and
 * walks the resulting cursor one row per call, producing a TSyncId for each row. The constructor
 * runs getList and moves to the first row. From then on _hasNext always reflects whether the
 * cursor sits on a row not yet returned. nextElement builds either a light id/version record (fill
 * mode 0) or a fully loaded BContact, then advances the cursor. The cursor is released once the
 * rows are exhausted or close() is called. BContactList.count also calls getList, only to read the
 * row count.
 */
package com.dalvato.sync.client.pim20;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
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
import com.dalvato.utils.InvalidNextElementException;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumeration over the raw contacts of the device.
 */
public class RawIdEnumeration implements Enumeration<TSyncId>{
	
	
	private static final String TAG = "RawIdEnumeration - ";
	
	// Projection (columns) of the raw contacts query
    public static final String[] PROJ_RAW_CONTACTS = new String[] {
        RawContacts._ID, 		        // 0 
        RawContacts.STARRED,
        RawContacts.VERSION
    };
    
    // Column Index
    public static final int INDEX_ID = 0;
    /**
     * These indexes must match the positions in PROJ_RAW_CONTACTS; reordering the projection
     * without updating them makes readers fetch the wrong column.
     */
    public static final int INDEX_VERSION = 2;

    public static final int INDEX_STARRED = 1;


    protected Context _context;
    protected BContactList _pimList;
    protected Cursor _managedCursor;
	/**
	 * Computed one row ahead: set by moveToFirst in the constructor and by moveToNext after each
	 * element, so hasMoreElements never touches the cursor.
	 */
	protected boolean _hasNext;
	
	/** Set the mode of the enumeration*/
	protected int mFillMode;
	
	/** Set the fields a Fastsync needs to use this enumeration*/
	protected IFields mFields;
	
	/** List of additionnal treatments to add for a contact in Fast Sync */
	protected ListIAdditionalPIM mListIAdditionalPIM;
	
	/** List of additionnal treatments to add for an account */
	protected ListIAccountPIM mListIAccountPIM;
    
    /**
     * Leaves every field unset, so _hasNext is false and hasMoreElements reports an empty
     * enumeration.
     */
    protected RawIdEnumeration() {
    }

    /**
     * Queries the non-deleted raw contacts of the accounts to synchronize.
     */
    public static Cursor getList(Context a_Context, BContactList a_PimList, ListIAccountPIM a_ListIAccountPIM){
    	
        boolean bfirst;
        
        Cursor managedCursor;
        
        SyncAccountManager accountManager = a_PimList.getSyncAccountManager();
        String sAccountQuerySelection = null;
        
        // With no account to synchronize, only raw contacts whose account name and type are both
        // null are selected.
        if (accountManager.isEmptyAccount()){
        	managedCursor = a_Context.getContentResolver().query(
                    accountManager.getContactRawUri(),
                    PROJ_RAW_CONTACTS,
                    RawContacts.ACCOUNT_NAME + " IS NULL AND " + RawContacts.ACCOUNT_TYPE + " IS NULL AND " + RawContacts.DELETED + "<>1",
                    null, 
                    null); 
        }else{
        	// If we send a ListIAccountPIM, we will use it in priorily with these info
        	if (a_ListIAccountPIM != null){
        		sAccountQuerySelection = a_ListIAccountPIM.getQuerySelection(a_Context);
        	}
        	
        	// A non-empty selection from the ListIAccountPIM takes priority; a null or empty one
        	// falls through to the excluded-account configuration.
        	if (!TextUtils.isEmpty(sAccountQuerySelection)){
        		managedCursor = a_Context.getContentResolver().query(
                        accountManager.getContactRawUri(),
                        PROJ_RAW_CONTACTS,
                        RawContacts.DELETED + "<>1" + " AND " + sAccountQuerySelection,
                        null, 
                        null);
        	}else{
	        	ContactAccountParserConfig excludedAccountParser = a_PimList.getExcludedContactAccountParserConfig();
	        	
	        	bfirst = true;
	        	StringBuilder whereClause = new StringBuilder();
	        	whereClause.append(RawContacts.DELETED+"<>1");
	        	
	        	// With excluded types a and b, the clause becomes: deleted<>1 AND (account_type IS
	        	// NULL OR (account_type <> 'a' AND account_type <> 'b')), so contacts without an
	        	// account type are always kept.
	        	if (excludedAccountParser != null && excludedAccountParser.getContactAccountComponents() != null && !excludedAccountParser.getContactAccountComponents().isEmpty()){
	        		
	        		// exclude the raw contacts of the excluded account types
	        		whereClause.append(" AND (");
	        		whereClause.append(RawContacts.ACCOUNT_TYPE);
	        		whereClause.append(" IS NULL OR (");
	                for(ContactAccount cAccount: excludedAccountParser.getContactAccountComponents()){
	                	
	                	// Puts " AND " only between conditions, never before the first one, so the
	                	// inner parentheses stay valid SQL.
	                	if (bfirst){
	                		bfirst = false;
	                	}else{
	                		whereClause.append(" AND ");
	                	}
	                    whereClause.append(RawContacts.ACCOUNT_TYPE );
	                    whereClause.append(" <>\t" );
	                    whereClause.append("'");
	                    whereClause.append(cAccount.type);
	                    whereClause.append("'");
	                }
	                whereClause.append("))");
	        		
	                managedCursor = a_Context.getContentResolver().query(
	                        accountManager.getContactRawUri(),
	                        PROJ_RAW_CONTACTS,
	                        whereClause.toString(),
	                        null, 
	                        null); 	
	        	}else{
	        		managedCursor = a_Context.getContentResolver().query(
		                    accountManager.getContactRawUri(),
		                    PROJ_RAW_CONTACTS,
		                     RawContacts.DELETED + " <>1",
		                    null, 
		                    null);
	        	}
        	}
        }
        // The query can return null; both callers check for null before using the cursor.
        return managedCursor;
    }
    
    public RawIdEnumeration(Context a_Context, BContactList a_PimList, int a_FillMode, IFields a_Fields, ListIAdditionalPIM a_ListIAdditionalPIM, ListIAccountPIM a_ListIAccountPIM) {


        _context = a_Context;
        _pimList = a_PimList;
        mFillMode = a_FillMode;
        mFields = a_Fields;
        
        mListIAdditionalPIM = a_ListIAdditionalPIM;
        mListIAccountPIM = a_ListIAccountPIM;
        
        _managedCursor = getList(_context, a_PimList, mListIAccountPIM);
        if (_managedCursor != null){
        	 		 
        	 if (AppConfig.DEBUG)
        		 Log.d("CLONEPHONE", TAG + "RawIdEnumeration: # of contacts: " + _managedCursor.getCount());
        	 
        	 // An empty result closes the cursor immediately, so no cursor stays open while the
        	 // enumeration reports no elements.
        	 if (_managedCursor.moveToFirst()){
        		 _hasNext = true;
        	 }else{
        		 _hasNext = false;
        		 close();
        	 }
        }else{
        	// A failed query leaves an empty enumeration; the error is logged even when debug
        	// logging is off.
        	Log.e("CLONEPHONE", TAG + "RawIdEnumeration: # of contacts: " + "(error)");
        	_hasNext = false;
        	close();
        }
      
    }
	
	/**
	 * close the cursor of the RawIdEnumeration
	 */
	public void close() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "close()");
		
		// Nulling the field makes repeated close calls harmless and makes getCount report -1
		// afterwards.
		if (_managedCursor != null){
    		_managedCursor.close();
    		_managedCursor = null;
    	}
	}

	/**
	 * get the number of element of the RawIdEnumeration
	 */
	public int getCount() {
		// -1 distinguishes a closed or exhausted cursor from a query that returned zero rows.
		int count = -1;
		
		if (_managedCursor != null)
			count = _managedCursor.getCount();
		
		return count;
	}

	/**
	 * return if the enumeration has more elements
	 */
	public boolean hasMoreElements() {
		return _hasNext;
	}

	/**
	 * get the next element of the enumeration
	 */
	public TSyncId nextElement() {

		TSyncId bcontactxport = null; 
		
		// Once exhausted or closed, this returns null rather than throwing NoSuchElementException.
		if (_hasNext && _managedCursor != null) {
			try{
				if (mFillMode == 0){
					
					boolean useFastsync = false;
					// ListIAdditionalPIM is needed to optimise a Fast Sync Logic
					if (mListIAdditionalPIM != null){
						// preLoadInFastSync receives the cursor while it sits on the current row;
						// its result switches getVersionAndId to the fast-sync path.
						useFastsync = mListIAdditionalPIM.preLoadInFastSync(_managedCursor);
					}
					
					bcontactxport = BContact.getVersionAndId(_context, _pimList, _managedCursor, useFastsync);
					
					// The id is parsed from a string; a value of 0 or less aborts this element,
					// but the finally block still advances, so the next call moves on to the
					// following row.
					if (Long.valueOf(bcontactxport._id) <= 0l) {
						throw new NoSuchElementException("No editable RawContact associated to the contact");
					}
				}else{
					try{
						BContact contact = BContact.createAndLoad(_context, _pimList, _managedCursor, mFields);
						
						bcontactxport = new TSyncId(Long.toString(contact._rawContactId), contact);
						
					} catch (PIMException e){
						// The PIMException's message and id are carried into the unchecked
						// InvalidNextElementException, because nextElement cannot declare checked
						// exceptions.
						throw new InvalidNextElementException(e.getMessage(),e.getId());
					}
				}
			}
			finally
			{
				// Runs on success and on failure alike, so a bad row is never returned twice; on
				// the last row the cursor is closed and the context reference dropped.
				_hasNext = _managedCursor.moveToNext();
				if (!_hasNext)
				{
					_managedCursor.close();
					_managedCursor = null;
					_context = null;
				}
			}
		}

		return bcontactxport;
	}
}
