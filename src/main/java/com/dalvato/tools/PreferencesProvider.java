/*
 * Exposes one SQLite table of preference rows through Android's content provider interface. Every
 * entry point runs the incoming URI through the shared static URL_MATCHER, filled in the static
 * block, to choose between the whole-table form and the single-row form. Anything else is
 * rejected, either by a default branch or by getTableName throwing IllegalArgumentException. The
 * nested DatabaseHelper creates the table, and query, insert, update and delete all get their
 * database handle from it. Successful writes end in sendNotify, which lets a caller suppress
 * change notifications with the notify query parameter, while query attaches the request URI to
 * the returned cursor so its observers hear those changes.
 */
package com.dalvato.tools;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class PreferencesProvider extends ContentProvider {

    /** Logging tag */
    private static final String TAG = "PreferencesProvider - ";

    /** The query parameter used to skip notifications */
    public static final String NOTIFY_QUERY_PARAMETER = "notify";

    /** Database version */
    public static final int PROVIDER_VERSION = 1;

    /** Database name */
    public static final String DATABASE_NAME = "preferencesmanager.db";

    /** Provider authorities */
    public static final String PROVIDER_AUTHORITIES = "uk.co.ee.clonephone.preferencesprovider";
    /**
     * Serves both as the first URI path segment and, through PreferencesTables, as the table name,
     * so matched paths read preferences/preferences.
     */
    public static final String PROVIDER_ID = "preferences";

    /** Matches incoming URIs against the provider's tables */
    public static UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    // provide a unique content uri for all operations on the preference table
    protected static final int PREFERENCES_DATA = 1;
    /**
     * Code for URIs that end in a numeric row id, such as .../preferences/preferences/5; the bare
     * table path maps to PREFERENCES_DATA instead.
     */
    protected static final int PREFERENCES_DATA_ID = 2;

    /**
     * Extends {@link SQLiteOpenHelper} and contains logic to manage the SQLite
     * database
     */
    private SQLiteOpenHelper _openHelper;

    /**
     * Called when provider starts to allocate resources
     * 
     * @return True is onCreate()was succesful
     */
    @Override
    public boolean onCreate() {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "onCreate");
        // Constructing the helper does not open the file; the database is created or opened on the
        // first getReadableDatabase or getWritableDatabase call, so schema errors surface there
        // rather than here.
        _openHelper = new DatabaseHelper(getContext());
        boolean result = _openHelper != null;
        if (!result) {
            if (AppConfig.DEBUG)
                Log.d("SettingsProvider", "onCreate FAILED");
        }
        return result;
    }

    /**
     * Builds the SELECT for both URI forms and returns a cursor registered for change notification
     * on the request URI. An unmatched URI falls to the default branch, where getTableName throws
     * IllegalArgumentException before any database access.
     */
    public Cursor dbQuery(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        String groupBy = null;
        String orderBy;
        Uri notifyUri = null;

        switch (URL_MATCHER.match(url)) {

            case PREFERENCES_DATA:
                qBuilder.setTables(getTableName(url));
                notifyUri = url;
                break;

            case PREFERENCES_DATA_ID:
                qBuilder.setTables(getTableName(url));
                // A matched id URI has three segments, e.g. [preferences, preferences, 5], so the
                // last one is the id; the matcher's # wildcard only accepts digits, which are
                // concatenated into the WHERE text.
                if (url.getPathSegments().size() > 2) // To handle uri like
                                                      // content://preferencesprovider/preferences/preferences/1
                    qBuilder.appendWhere(PreferencesTables.PreferencesData._ID + "=" + url.getLastPathSegment());
                else
                    qBuilder.appendWhere(PreferencesTables.PreferencesData._ID + "=" + url.getPathSegments().get(1));
                notifyUri = url;
                break;
            default:
                qBuilder.setTables(getTableName(url));
                notifyUri = url;
                break;
        }

        // Use default sort order if none is specified
        orderBy = TextUtils.isEmpty(sortOrder) ? getDefaultSortOrder(url) : sortOrder;

        // Perform the request
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        // groupBy stays null in every branch and having is null, so no grouping applies;
        // SQLiteQueryBuilder ANDs the caller's selection with any id condition appended above.
        Cursor c = qBuilder.query(db, projection, selection, selectionArgs, groupBy, null, orderBy);

        if ((c != null) && (notifyUri != null)) {
            // Ties the cursor to the request URI, so a later sendNotify on that URI reaches
            // whoever observes this cursor.
            c.setNotificationUri(getContext().getContentResolver(), notifyUri);
        } else {
            if (AppConfig.DEBUG)
                Log.e("ERROR", "UserProfileProvider dbQuery cursor NULL");
        }
        return c;
    }

    /**
     * Called by ContentResolver.query queries the table define by the content
     * URI
     */
    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor c = null;
        // All query work, including URI matching, sort fallback and notification setup, happens in
        // dbQuery.
        c = dbQuery(url, projection, selection, selectionArgs, sortOrder);
        return c;
    }

    /**
     * Called by ContentResolver.delete deletes the record in the table define
     * by the content URI
     */
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        // The writable database is fetched before the URI is checked, so an unknown URI still
        // opens the database before the default branch throws.
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count;
        Uri notifyUri = null;
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "delete " + url.toString());
        switch (URL_MATCHER.match(url)) {
            case PREFERENCES_DATA:
                notifyUri = url;
                count = db.delete(getTableName(url), where, whereArgs);
                break;

            case PREFERENCES_DATA_ID:

                String userID = url.getLastPathSegment();
                notifyUri = url;

                // The id filter is combined with any caller clause: .../preferences/preferences/7
                // with where "_key=?" gives "_id=7 AND (_key=?)", and whereArgs bind only the
                // caller's placeholders.
                count = db.delete(getTableName(url), PreferencesTables.PreferencesData._ID + "=" + userID
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);

                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Reached only after a successful delete, since both failing paths throw first; the URI's
        // notify parameter decides whether listeners hear about it.
        sendNotify(notifyUri);

        return count;
    }

    /*
     * Gets the MIME type
     * 
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri url) {
        String returnedType = null;

        // Both matched forms report the same type string, and an unmatched URI yields null instead
        // of an exception.
        switch (URL_MATCHER.match(url)) {
            case PREFERENCES_DATA:
            case PREFERENCES_DATA_ID:
                returnedType = "vnd.uk.co.ee.clonephonepreferencesprovider.cursor.dir/vnd.preferencesprovider.preferencesdata";
                break;
            default:
                // This should handle all errors
                returnedType = null;
        }
        return returnedType;
    }

    /**
     * Called by ContentResolver.insert inserts the record in the table define
     * by the content URI
     */
    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        long rowID;
        Uri insertedUri = null;
        ContentValues values;
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "insert " + url.toString());
        // A null argument is replaced by an empty ContentValues, so db.insert always receives a
        // non-null map.
        if (initialValues != null) {
            values = initialValues;
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = _openHelper.getWritableDatabase();
        // getTableName runs first and throws for unknown URIs; db.insert itself signals failure by
        // returning -1 rather than throwing.
        rowID = db.insert(getTableName(url), getTableName(url), values);

        // Only a positive row id builds a result, e.g. row 12 yields CONTENT_URI/12 whatever form
        // the request URI had; otherwise SQLException is thrown and no notification goes out.
        if (rowID > 0) {
            insertedUri = getContentUri(url);
        }
        if (insertedUri != null) {
            insertedUri = Uri.withAppendedPath(insertedUri, Long.toString(rowID));
        } else {
            throw new SQLException("Failed to insert row into " + url);
        }

        // Notifies the request URI, not the new row's URI.
        sendNotify(url);

        return insertedUri;
    }

    /**
     * Called by ContentResolver.update updates the record in the table define
     * by the content URI
     */
    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count = 0;
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "update" + url.toString());
        // Each matched branch notifies only after db.update returns; any RuntimeException is
        // logged under TAG and rethrown unchanged, so callers still see the failure.
        switch (URL_MATCHER.match(url)) {
            case PREFERENCES_DATA:

                // A failed update is logged and rethrown, so no notification is sent.
                try {
                    count = db.update(getTableName(url), values, where, whereArgs);
                } catch (RuntimeException e) {
                    Log.e(TAG, "update", e);
                    throw e;
                }

                sendNotify(url);
                break;

            case PREFERENCES_DATA_ID:

                String userID = url.getLastPathSegment();

                try {
                    // Same id-plus-caller clause as delete: .../preferences/preferences/3 with
                    // where "_mainkey=?" becomes "_id=3 AND (_mainkey=?)".
                    count = db.update(getTableName(url), values, PreferencesTables.PreferencesData._ID + "=" + userID
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                } catch (RuntimeException e) {
                    Log.e(TAG, "update", e);
                    throw e;
                }

                sendNotify(url);
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        return count;
    }

    /**
     * Called by ContentResolver.insert, ContentResolver.update,
     * ContentResolver.delete notifies the registered listeners
     */
    private void sendNotify(Uri url) {
        // Only an absent parameter or exactly "true" notifies; any other value, including "false"
        // or "TRUE", suppresses it, so callers append ?notify=false to the request URI to skip
        // observers.
        String notify = url.getQueryParameter(NOTIFY_QUERY_PARAMETER);
        if (notify == null || "true".equals(notify)) {
            // A null observer means no observer is excluded, so every registered observer,
            // including the one that caused the change, is told.
            getContext().getContentResolver().notifyChange(url, null);
            if (AppConfig.VERBOSE) {
                Log.v("CLONEPHONE", TAG + "notifying: " + url);
            }
        } else {
            if (AppConfig.VERBOSE) {
                Log.v("CLONEPHONE", TAG + "notification suppressed: " + url);
            }
        }
    }

    /**
     * Returns the table name
     * 
     * @param url
     * @return table name
     */
    public String getTableName(Uri url) {

        String tableName = null;

        // Both URI forms map to one table, and the throw here is what rejects unknown URIs in
        // dbQuery and insert, which do not check the match themselves.
        switch (URL_MATCHER.match(url)) {
            case PREFERENCES_DATA:
            case PREFERENCES_DATA_ID:
                tableName = PreferencesTables.PreferencesData.DATABASE_TABLE;
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        return tableName;
    }

    /**
     * Returns the default sort order
     * 
     * @param url
     * @return The default sort order
     */
    public String getDefaultSortOrder(Uri url) {
        String defaultSortOrder = null;

        // Used by dbQuery only when the caller's sortOrder is null or empty.
        switch (URL_MATCHER.match(url)) {
            case PREFERENCES_DATA:
            case PREFERENCES_DATA_ID:
                defaultSortOrder = PreferencesTables.PreferencesData.DEFAULT_SORT_ORDER;
                break;

            default:
                // This should handle all errors
                defaultSortOrder = null;
        }

        return defaultSortOrder;
    }

    /**
     * Gets the content URI
     * 
     * @param url
     * @return The content URI
     */
    public Uri getContentUri(Uri url) {
        Uri contentUri = null;

        // Both forms map to the table's base URI, which insert then extends with the new row id.
        switch (URL_MATCHER.match(url)) {
            case PREFERENCES_DATA:
            case PREFERENCES_DATA_ID:
                contentUri = PreferencesTables.PreferencesData.CONTENT_URI;
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        return contentUri;
    }

    /**
     * Class extending {@link SQLiteOpenHelper} that helps managing the database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * PROVIDER_VERSION drives the helper: a new database file triggers onCreate, and a value
         * above the stored version triggers onUpgrade.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, PROVIDER_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A failing CREATE statement is logged and swallowed, so the open that triggered
            // onCreate still returns a database.
            try {
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE", TAG + "Create preferences table");
                db.execSQL(PreferencesTables.PreferencesData.DATABASE_CREATE);
            } catch (SQLException ex) {
                Log.e("ERROR", ex.toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs the two version numbers; no statement runs against db here.
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", " + "which will destroy all old data");
        }
    }

    static {
        // Registers the two patterns every entry point matches against: preferences/preferences
        // and preferences/preferences/# under PROVIDER_AUTHORITIES, where # accepts only a run of
        // digits.
        URL_MATCHER.addURI(PROVIDER_AUTHORITIES, PROVIDER_ID + "/" + PreferencesTables.PreferencesData.TABLE_NAME,
                PREFERENCES_DATA);
        URL_MATCHER.addURI(PROVIDER_AUTHORITIES, PROVIDER_ID + "/" + PreferencesTables.PreferencesData.TABLE_NAME
                + "/#", PREFERENCES_DATA_ID);
    }
}
