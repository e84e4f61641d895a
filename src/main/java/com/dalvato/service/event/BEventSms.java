/*
 * Imports text messages from the device's inbox and sent folders into the app's event store as
 * TEvent rows, and keeps per-folder "last refresh" timestamps in preferences so repeated imports
 * only fetch newer messages. open(String) loads those timestamps, purges deleted events, imports
 * inbox then sent, and registers content observers on the SMS URIs. open(long, boolean) imports a
 * date range without touching the stored timestamps. refreshEvent repeats the incremental import,
 * and saveSettings writes the timestamps back under the same preferences name. Progress and counts
 * go to the optional BEventsManager.INewEvent callback.
 */
package com.dalvato.service.event;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.SmsTools;

public class BEventSms extends BAbstractEvent {
    private static final String TAG = "BEventSms - ";

    /**
     * Preference keys read in open(String) and written in saveSettings; each holds the newest
     * message date seen by an incremental import of that folder.
     */
    public static final String        SETTINGS_INBOX_LAST_REFRESH             = "LastInboxRefreshDate";
    public static final String        SETTINGS_SENT_LAST_REFRESH              = "LastSentRefreshDate";

    protected long                    mLastInboxRefreshDate                   = 0;
    protected long                    mLastSentRefreshDate                    = 0;

    private boolean                   mSyncAfterImport                        = false;

    /**
     * Only the sync flag is kept here; every other argument goes to the base class.
     */
    public BEventSms(Context a_Context, BEventsManager.INewEvent a_Manager, boolean a_bObserver, boolean bNormalizedMsisdnOnly, boolean a_SyncAfterImport, boolean a_CheckItemDeleted, String a_ArrayListOriginatorFilter) {
        super(a_Context, a_Manager, a_bObserver, bNormalizedMsisdnOnly, a_CheckItemDeleted, a_ArrayListOriginatorFilter);
        mSyncAfterImport = a_SyncAfterImport;
    }

    /**
     * This constructor leaves mSyncAfterImport false, so no updateUI call is ever made after an
     * import.
     */
    public BEventSms(Context a_Context) {
        super(a_Context);
    }

    @Override
    public void open(String a_PreferredName) {
        super.open(a_PreferredName);
        // The default of 0 means that with no stored value the search starts from 0 and the first
        // open imports everything the search returns.
        mLastInboxRefreshDate = PreferencesManager.getLong(mContext, a_PreferredName, SETTINGS_INBOX_LAST_REFRESH, 0);
        mLastSentRefreshDate = PreferencesManager.getLong(mContext, a_PreferredName, SETTINGS_SENT_LAST_REFRESH, 0);
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "open, " + mLastInboxRefreshDate + "/" + mLastSentRefreshDate);
        }
        // Deleted events are purged before importing, so the import never runs against rows that
        // are about to be removed.
        checkDeletedItems();
        int newEvents = refreshInboxSms(mContext);
        if (mIManager != null) {
            mIManager.onImportStep();
        }

        newEvents += refreshSentSms(mContext);
        // Observers are registered only after both imports finish, so changes to the SMS URIs are
        // watched from this point on; the flags record that each registration happened.
        if (mEventObserver != null) {
            mContext.getContentResolver().registerContentObserver(SmsTools.SMS_URI, true, mEventObserver);
            mEventObserverRegistered = true;
        }
        if (mCheckDeletedEventObserver != null) {
            mContext.getContentResolver().registerContentObserver(SmsTools.SMS_CONVERSATION_URI, true, mCheckDeletedEventObserver);
            mCheckDeletedEventObserverRegistered = true;
        }
        // Example: 3 inbox rows and 0 sent rows inserted gives newEvents 3, so updateUI runs when
        // the sync flag is set and a manager exists.
        if (mSyncAfterImport && newEvents > 0 && mIManager != null) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "import finished, launching sync if enabled");
            }
            mIManager.updateUI();
        }
    }

    @Override
    public void open(long a_StartDate, boolean a_Older) {
        // Passing a_StartDate to both searches means the stored dates are neither used nor
        // advanced; a value of -1 instead behaves like the incremental import. No observers are
        // registered on this path.
        super.open(a_StartDate, a_Older);

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "open, a_StartDate " + a_StartDate + " a_Older " + a_Older);
        }

        checkDeletedItems();
        int newEvents = refreshInboxSms(mContext, a_StartDate, a_Older);
        if (mIManager != null) {
            mIManager.onImportStep();
        }
        newEvents += refreshSentSms(mContext, a_StartDate, a_Older);
        if (mSyncAfterImport && newEvents > 0 && mIManager != null) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "import finished, launching sync if enabled");
            }
            mIManager.updateUI();
        }
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    protected void saveSettings(String a_PreferredName) {
        PreferencesManager.setLong(mContext, a_PreferredName, SETTINGS_INBOX_LAST_REFRESH, mLastInboxRefreshDate);
        PreferencesManager.setLong(mContext, a_PreferredName, SETTINGS_SENT_LAST_REFRESH, mLastSentRefreshDate);
    }

    @Override
    protected int refreshEvent(Context a_Context, boolean bInitialProcess) {
        checkDeletedItems();
        int newEvents = refreshInboxSms(mContext);
        return newEvents + refreshSentSms(mContext);
    }

    private int refreshSentSms(Context a_Context) {
        return refreshSentSms(a_Context, -1, false);
    }

    /**
     * Searches sent messages either from mLastSentRefreshDate (a_StartDate -1) or over the given
     * range, inserts one TEvent per row whose number passes filterItem, and returns how many were
     * inserted.
     */
    private int refreshSentSms(Context a_Context, long a_StartDate, boolean a_Older) {
        Cursor outbox;
        // If the cursor has no rows this current time is kept and, on the incremental path,
        // becomes the new stored date.
        long dateItem = System.currentTimeMillis();
        String person = "";
        int newEvent = 0;
        boolean bNotify = false;
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "refreshSentSms");
        }

        if (a_StartDate == -1) {
            outbox = SmsTools.searchSentByDate(a_Context, mLastSentRefreshDate);
        } else {
            outbox = SmsTools.searchSentByDate(a_Context, a_StartDate, a_Older);
        }
        if (outbox == null) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "refreshSentSms cursor is null");
            }
        } else {
            if (mIManager != null) {
                // The count is taken before filtering, so it can be larger than the number of
                // events inserted.
                mIManager.onImportSent(outbox.getCount());
            }
            while (outbox.moveToNext()) {
                person = outbox.getString(2);
                // Filtered rows still move dateItem forward, so the stored date also covers
                // messages that were skipped.
                dateItem = outbox.getLong(3);
                if (!filterItem(person)) {
                    ContactHandle contactHandle = mContactAccess.getContactHandleWithPhoneNumber(person);
                    TEvent oEvent = new TEvent();
                    // Sent rows always get Read 0 and Status 2, where inbox rows get Status 1.
                    oEvent.Type = 101;
                    oEvent.Read = 0;
                    oEvent.Status = 2;
                    oEvent.Priority = 3;
                    oEvent.ContactId = contactHandle.ContactId;
                    oEvent.RawContactId = contactHandle.RawContactId;
                    oEvent.ContactLookupKey = contactHandle.LookupKey;
                    oEvent.Msisdn = person;
                    oEvent.Begin = dateItem;
                    oEvent.Data = outbox.getString(6);
                    oEvent.Modified = dateItem;
                    oEvent.Created = dateItem;
                    oEvent.sMergeId = TEvent.createMergeId(contactHandle.ContactId, person);
                    oEvent.ExId = outbox.getLong(0);
                    // Only the insert for the final cursor row asks for a notification; if that
                    // row is filtered out, no insert in this pass does.
                    if (outbox.isLast()) {
                        bNotify = true;
                        if (AppConfig.DEBUG) {
                            Log.d("CLONEPHONE_SRV", TAG + "refreshSentSms set the notification");
                        }
                    }
                    oEvent.insertInDatabase(mContext, bNotify);
                    ++newEvent;
                    if (mIManager != null) {
                        mIManager.onProgress(1);
                        // don't increase count for non-contact conversation
                        if (contactHandle.ContactId > 0) {
                            mIManager.increaseNumberofConversation(contactHandle);
                        }
                    }
                }
            }
            outbox.close();

            // dateItem is the date of the last row read, kept only if it is larger. Example:
            // stored 5000, last row dated 4000 leaves 5000; last row dated 7000 stores 7000.
            if (a_StartDate == -1 && dateItem > mLastSentRefreshDate) {
                mLastSentRefreshDate = dateItem;
            }
        }
        return newEvent;
    }

    private int refreshInboxSms(Context a_Context) {
        return refreshInboxSms(a_Context, -1, false);
    }

    /**
     * Mirrors the sent import over the inbox, with mLastInboxRefreshDate, onImportInbox, Status 1
     * and a Read value taken from the cursor.
     */
    private int refreshInboxSms(Context a_Context, long a_StartDate, boolean a_Older) {
        Cursor inbox;
        long dateItem = System.currentTimeMillis();
        String person = "";
        int newEvent = 0;
        boolean bNotify = false;
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "refreshInboxSms");
        }
        if (a_StartDate == -1) {
            inbox = SmsTools.searchInboxByDate(a_Context, mLastInboxRefreshDate);
        } else {
            inbox = SmsTools.searchInboxByDate(a_Context, a_StartDate, a_Older);
        }
        if (inbox == null) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "refreshInboxSms cursor is null");
            }
        } else {
            if (mIManager != null) {
                mIManager.onImportInbox(inbox.getCount());
            }
            while (inbox.moveToNext()) {
                person = inbox.getString(2);
                dateItem = inbox.getLong(3);
                if (!filterItem(person)) {
                    ContactHandle contactHandle = mContactAccess.getContactHandleWithPhoneNumber(person);
                    TEvent oEvent = new TEvent();
                    oEvent.Type = 101;
                    int iRead = inbox.getInt(4);
                    // The cursor value is inverted: 1 in column 4 gives Read 0, and 0 gives Read
                    // 1.
                    oEvent.Read = (iRead > 0) ? 0 : 1;
                    oEvent.Status = 1;
                    oEvent.Priority = 3;
                    oEvent.ContactId = contactHandle.ContactId;
                    oEvent.RawContactId = contactHandle.RawContactId;
                    oEvent.ContactLookupKey = contactHandle.LookupKey;
                    oEvent.Msisdn = person;
                    oEvent.Begin = dateItem;
                    oEvent.Data = inbox.getString(6);
                    oEvent.Modified = dateItem;
                    oEvent.Created = dateItem;
                    oEvent.sMergeId = TEvent.createMergeId(contactHandle.ContactId, person);
                    oEvent.ExId = inbox.getLong(0);

                    if (inbox.isLast()) {
                        bNotify = true;
                        if (AppConfig.DEBUG) {
                            Log.d("CLONEPHONE_SRV", TAG + "refreshInboxSms set the notification");
                        }
                    }
                    oEvent.insertInDatabase(mContext, bNotify);
                    ++newEvent;
                    if (mIManager != null) {
                        mIManager.onProgress(1);
                        // don't increase count for non-contact conversation
                        if (contactHandle.ContactId > 0) {
                            mIManager.increaseNumberofConversation(contactHandle);
                        }
                    }
                }
            }
            inbox.close();
            // Same rule as for sent messages: only the incremental path advances the stored inbox
            // date, and only upward.
            if (a_StartDate == -1 && dateItem > mLastInboxRefreshDate) {
                mLastInboxRefreshDate = dateItem;
            }
        }
        return newEvent;
    }

    /**
     * The date only ever moves forward; a smaller or equal value is ignored and nothing is saved.
     */
    public void setLastSentRefreshDate(long a_RefreshDate) {
        if (a_RefreshDate > mLastSentRefreshDate) {
            mLastSentRefreshDate = a_RefreshDate;
            saveSettings();
        }
    }

    @Override
    protected void checkDeletedItems() {
        // Only runs when the handler was built with the deleted-item check, and removes events of
        // type 101, the type every row here is inserted with.
        if (mCheckItemDeleted) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "checkDeletedItems");
            }
            TEvent.removeEventDeleted(mContext, 101);
        }
    }
}
