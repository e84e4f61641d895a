/*
 * Stand-in for the phone's call log (content://call_log/calls) and SMS store (content://sms, with
 * content://sms/inbox, content://sms/sent and content://sms/<id>), which the app's call and SMS
 * journal (service/event BEventCalls, BEventSms) and tools/SmsTools read. Robolectric has neither.
 * It keeps the rows in an in-memory SQLite database, answers the app's queries on them, and notifies
 * the observers of a changed row as the phone does. A test registers one instance per authority:
 * Robolectric.setupContentProvider(TelephonyProvider.class, "call_log") and (..., "sms"), then adds
 * calls and messages with the ContentResolver.
 */
package stubs.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * Every method first turns its URI into a table and a where clause, and query, update and delete
 * join that clause with the caller's selection; unlike the phone's providers, no read or write
 * permission is ever checked.
 */
public class TelephonyProvider extends ContentProvider {

    /** Message types of the SMS store: received and sent. */
    public static final int INBOX = 1;
    public static final int SENT = 2;

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER, type INTEGER, new INTEGER DEFAULT 1, name TEXT)");
        mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
                + " subject TEXT, body TEXT)");
        return true;
    }

    /** The table a URI names and the rows it selects: {table, where or null}. */
    private static String[] target(Uri a_Uri) {
        if ("call_log".equals(a_Uri.getAuthority())) {
            List<String> lPath = a_Uri.getPathSegments();
            return new String[] {"calls", lPath.size() > 1 ? "_id=" + Long.parseLong(lPath.get(1)) : null};
        }
        String lWhere = null;
        for (String lSegment : a_Uri.getPathSegments()) {
            if (lSegment.equals("inbox")) {
                lWhere = "type=" + INBOX;
            } else if (lSegment.equals("sent")) {
                lWhere = "type=" + SENT;
            } else {
                lWhere = (lWhere == null ? "" : lWhere + " AND ") + "_id=" + Long.parseLong(lSegment);
            }
        }
        return new String[] {"sms", lWhere};
    }

    private static String where(String a_Own, String a_Selection) {
        if (a_Own == null) {
            return a_Selection;
        }
        return TextUtils.isEmpty(a_Selection) ? a_Own : a_Own + " AND (" + a_Selection + ")";
    }

    @Override
    public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_Args, String a_Sort) {
        String[] lTarget = target(a_Uri);
        SQLiteQueryBuilder lBuilder = new SQLiteQueryBuilder();
        lBuilder.setTables(lTarget[0]);
        Cursor lCursor = lBuilder.query(mDb, a_Projection, where(lTarget[1], a_Selection), a_Args, null, null, a_Sort);
        lCursor.setNotificationUri(getContext().getContentResolver(), a_Uri);
        return lCursor;
    }

    @Override
    public Uri insert(Uri a_Uri, ContentValues a_Values) {
        String[] lTarget = target(a_Uri);
        ContentValues lValues = new ContentValues(a_Values);
        if (lTarget[0].equals("sms") && !lValues.containsKey("type")) {
            lValues.put("type", a_Uri.getPathSegments().contains("sent") ? SENT : INBOX);
        }
        // Unlike the phone's SMS store, which fills in a missing thread_id and date on insert,
        // this stub leaves them empty.
        Uri lRow = ContentUris.withAppendedId(a_Uri, mDb.insert(lTarget[0], null, lValues));
        getContext().getContentResolver().notifyChange(lRow, null);
        return lRow;
    }

    @Override
    public int update(Uri a_Uri, ContentValues a_Values, String a_Selection, String[] a_Args) {
        String[] lTarget = target(a_Uri);
        int lCount = mDb.update(lTarget[0], a_Values, where(lTarget[1], a_Selection), a_Args);
        getContext().getContentResolver().notifyChange(a_Uri, null);
        return lCount;
    }

    @Override
    public int delete(Uri a_Uri, String a_Selection, String[] a_Args) {
        String[] lTarget = target(a_Uri);
        int lCount = mDb.delete(lTarget[0], where(lTarget[1], a_Selection), a_Args);
        getContext().getContentResolver().notifyChange(a_Uri, null);
        return lCount;
    }

    /**
     * Gives null for every URI, while the phone's call log and SMS providers give a MIME type for
     * their URIs.
     */
    @Override
    public String getType(Uri a_Uri) {
        return null;
    }
}
