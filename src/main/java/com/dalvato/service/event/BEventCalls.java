package com.dalvato.service.event;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;

/**
 * Wrapper managing calls db
 *
 */
public class BEventCalls extends BAbstractEvent {

	private static final String TAG = "BEventCalls - ";

	/**
	 * Positions in CALL_LOGS_PROJECTION, where index 0 is _ID; reordering the projection requires
	 * changing these.
	 */
	private static final int DATE_COLUMN_INDEX = 1;
	private static final int NUMBER_COLUMN_INDEX = 2;
	private static final int TYPE_COLUMN_INDEX = 3;
	private static final int DURATION_COLUMN_INDEX = 4;
	private static final int NEW_COLUMN_INDEX = 5;
	private static final String[] CALL_LOGS_PROJECTION = { CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.NEW};

	public final static String MSISDN_UNKNOWN = "-1";
	public final static String MSISDN_HIDDEN = "-2";

	public static final String SETTINGS_CALL_LAST_REFRESH = "LastCallRefreshDate";

	/** Last check date (UTC value) */
	protected long mLastCallRefreshDate;

	public BEventCalls(Context a_Context, BEventsManager.INewEvent a_Manager,
			boolean a_bObserver, boolean bNormalizedMsisdnOnly, boolean a_CheckItemDeleted, String a_ArrayListOriginatorFilter) {
		super(a_Context, a_Manager, a_bObserver, bNormalizedMsisdnOnly, a_CheckItemDeleted, a_ArrayListOriginatorFilter);
	}


	public BEventCalls(Context a_Context) {
		super(a_Context);
	}

	/**
	 * init of the db wrapper and refresh of calls
	 * @param a_PreferredName : preference file
	 */
	public void open(String a_PreferredName) {
		super.open(a_PreferredName);

		// get the preference
		mLastCallRefreshDate = PreferencesManager.getLong(mContext, a_PreferredName,
				SETTINGS_CALL_LAST_REFRESH, 0);

	    if ( AppConfig.DEBUG )
			Log.d("CLONEPHONE_SRV", TAG + "open, " + mLastCallRefreshDate );

	    // Deletion check and the initial import from the stored date run before the observer is
	    // registered. Only changes after this point trigger a delayed refresh.
	    checkDeletedItems();

		refreshCall(mContext, true);

		if (mEventObserver != null) {
			// start the call observer to trigger the refresh when the calls are changing from the perspective of the system
			mContext.getContentResolver().registerContentObserver( CallLog.Calls.CONTENT_URI, true, mEventObserver);
			mEventObserverRegistered = true;
		}

		// Call deletion is not observed. The observer made by the base constructor is dropped
		// unregistered, so close() skips it.
		mCheckDeletedEventObserverRegistered = false;
		mCheckDeletedEventObserver = null;
	}

	/**
	 * init of the db wrapper and refresh of last call
	 * @param a_StartDate : the date to start search
	 * @param a_Older : the date should be older than a_StartDate or not
	 */
	public void open(long a_StartDate, boolean a_Older) {

	    if ( AppConfig.DEBUG )
			Log.d("CLONEPHONE_SRV", TAG + "open, a_StartDate " + a_StartDate  + " a_Older " + a_Older);

		super.open(a_StartDate, a_Older);

		checkDeletedItems();

		// With an explicit start date other than -1, the stored last-refresh date is neither read
		// nor advanced.
		refreshCall(mContext, true, a_StartDate, a_Older);
	}

	/**
	 * close the db wrapper
	 */
	public void close() {
		super.close();
	}

	@Override
	protected void saveSettings(String a_PreferredName) {
		// save new preferences
		PreferencesManager.setLong(mContext, a_PreferredName,
				SETTINGS_CALL_LAST_REFRESH, mLastCallRefreshDate);
	}


	@Override
	protected int refreshEvent(Context a_Context, boolean bInitialProcess) {
		checkDeletedItems();

		return refreshCall(a_Context, bInitialProcess);
	}

    /**
     *this method refresh call stored by the system into resource base
     *@param a_Context	Context
	 * @param bInitialProcess : initial process
     */
    private int refreshCall(Context a_Context, boolean bInitialProcess) {
    	// -1 selects calls newer than mLastCallRefreshDate and lets the import advance that date.
    	return  refreshCall(a_Context, bInitialProcess, -1L, false);
    }

    /**
     * this method refresh call stored in resource base
     *
     * @param a_Context
     * @param bInitialProcess
     * @param a_StartDate : start date, -1 to use the last refresh date
     * @param a_Older : search calls older than the start date
     */
    private int refreshCall(Context a_Context, boolean bInitialProcess, long a_StartDate, boolean a_Older) {

    	// Overwritten by each row's date, so after the loop it holds the date of the last row
    	// read, including rows later skipped by the e-mail check or the filter.
    	long modified = mLastCallRefreshDate;
        int newEvent = 0;

	    if ( AppConfig.DEBUG )
			Log.d("CLONEPHONE_SRV", TAG + "refreshCall");

        // "date>?" excludes a call dated exactly at the start, so the last imported call is not
        // read again. For example, start 1000 excludes a call at 1000, while "date<=?" includes
        // it.
        String selection = (!a_Older ? "date>?" : "date<=?");
        String selectionArgs[] = new String[1];
        selectionArgs[0] = Long.toString(a_StartDate == -1L ? mLastCallRefreshDate : a_StartDate);

        if ( AppConfig.DEBUG )
			Log.d("CLONEPHONE_SRV", TAG + "refreshCall selection = " + selection + " selectionArgs = "  + selectionArgs.toString() );

        // Ascending order puts the newest call last, which both the notification flag and the
        // saved refresh date rely on.
        Cursor cursor = a_Context.getContentResolver().query(CallLog.Calls.CONTENT_URI, CALL_LOGS_PROJECTION, selection, selectionArgs, CallLog.Calls.DATE+" ASC"); //sort date; We need the "ASC" keywords to have the cursor in the good order
        if (cursor != null) {
            boolean bNotify = false;

            if (mIManager != null) {
            	// The total includes rows the e-mail check or filter later skip; onProgress is
            	// called only for imported rows.
            	mIManager.onImportStart(cursor.getCount());
            }

            while (cursor.moveToNext()) {

            	String msisdn = cursor.getString(NUMBER_COLUMN_INDEX);
            	modified = cursor.getLong(DATE_COLUMN_INDEX);

            	// Skip e-mail originators when only normalized msisdns are wanted
            	if (mNormalizedMsisdnOnly && Utils.isEmailAdr(msisdn)) {
        			Log.e("CLONEPHONE_SRV", TAG + "refreshCall skip this item due to msisdn = "  + msisdn );

        			continue;
            	}

            	// Filtering the item
        		if (!filterItem(msisdn)) {

                	int type = cursor.getInt(TYPE_COLUMN_INDEX);
                	long duration = cursor.getLong(DURATION_COLUMN_INDEX);

		            ContactHandle contactHandle = mContactAccess.getContactHandleWithPhoneNumber( msisdn );

	                // create the event corresponding
	                TEvent oEvent = new TEvent();

	                oEvent.Type = 100;

	                int iNew = cursor.getInt(NEW_COLUMN_INDEX);
	                oEvent.Read = (iNew > 0 ? 1 : 0);


	                // Read depends on the call type: missed calls get 0 during the initial import
	                // and 1 afterwards, and all other calls get 0.
	                if ( type == CallLog.Calls.MISSED_TYPE ) {
	                    oEvent.Status = 3;
	                    if (bInitialProcess) {
		                    oEvent.Read = 0;
		                }
		                else {
		                    oEvent.Read = 1;
		                }
	                }
	                else if ( type == CallLog.Calls.INCOMING_TYPE ){
	                    oEvent.Status = 1;
	                    oEvent.Read = 0;
	                }
	                else {
	                    oEvent.Status = 4;
	                    oEvent.Read = 0;
	                }

	                oEvent.Priority = 3;

	                oEvent.ContactId = contactHandle.ContactId;
	                oEvent.RawContactId = contactHandle.RawContactId;
	                oEvent.ContactLookupKey = contactHandle.LookupKey;

	                oEvent.Msisdn = msisdn;

	                oEvent.Modified = modified;
	                oEvent.Begin = modified;
	                oEvent.Created = modified;

	                oEvent.LParam = duration;

	                oEvent.sMergeId = TEvent.createMergeId(contactHandle.ContactId, msisdn);

	                // Warn the UI only for the last entry
	                if (cursor.isLast()) {
	                    // Only the cursor's last row sets bNotify, so a batch requests one
	                    // notification. If that row is skipped, no insert in the batch requests
	                    // one.
	                    bNotify = true;

	                    if ( AppConfig.DEBUG )
	                        Log.d("CLONEPHONE_SRV", TAG + "refreshCall set the notification");
	                }

	                // insert the event in db
	                oEvent.insertInDatabase(mContext, bNotify);

                    // check if we must display a new message device notifications
                    if ((type == CallLog.Calls.MISSED_TYPE)
	                    && (contactHandle.ContactId > 0)
	                    && (iNew > 0)
	                    && (!bInitialProcess)
	                    && (mIManager != null) ) {

	                	// A missed call triggers the incoming process only for a known contact, a
	                	// call log NEW flag, and outside the initial import, so historic calls
	                	// never trigger it.
	                	mIManager.manageIncomingProcess(contactHandle, msisdn);
	                }

                    // check if we must display a new message device notifications
                    if ((type == CallLog.Calls.INCOMING_TYPE)
                        && (duration == 0)
                        && (contactHandle.ContactId > 0)
		                && (iNew > 0)
		                && (!bInitialProcess)
		                && (mIManager != null) ) {

	                	// Same rule for incoming calls of zero duration.
	                	mIManager.manageIncomingProcess(contactHandle, msisdn);
	                }

                    if (mIManager != null) {
	                	mIManager.onProgress(1);

	                	// increase the number of conversation per linked Id
	                    if (contactHandle.RawContactId > 0) {
	                    	// Conversation counts grow only for rows with a positive raw contact
	                    	// id.
	                    	mIManager.increaseNumberofConversation(contactHandle);
	                    }
                    }

	                newEvent++;
        		}
            }

            cursor.close();
        }

        // save the last request date
        if ((a_StartDate == -1) && (modified > mLastCallRefreshDate)) {
        	// Only refreshes driven by the stored date advance it, and only forward. Since the
        	// selection is "date>?", the next refresh starts after the last call read.
        	mLastCallRefreshDate = modified;
        }

        return newEvent;
    }

	@Override
    protected void checkDeletedItems() {

		// For calls, deletion checking only logs in debug builds; no event is removed.
		if (mCheckItemDeleted) {
			if ( AppConfig.DEBUG )
				Log.d("CLONEPHONE_SRV", TAG + "checkDeletedItems NOT Implemented for call");
		}
    }
}
