/*
 * Backs a content provider for two SQLite cache tables, one of conversation rows and one of SMS
 * rows, which other components read and write through ContentResolver URIs under a fixed
 * authority. A static UriMatcher maps each incoming URI to a code, and getType, insert, update,
 * delete and query all switch on that code. The code picks the table and, for URIs that end in a
 * numeric id, limits the work to that _id. Every write that changes rows calls notifyChange, and
 * every query cursor is tied to its request URI with setNotificationUri, so open cursors hear
 * about changes. The nested column classes hold the table names, column names, projections and
 * matching index constants that callers share.
 */
package com.dalvato.service.sync.conversationsmsbrowsing;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * The CRUD methods below take their database from the inherited _openHelper and their resolver
 * from the inherited getContext.
 */
public class ConversationSmsBrowsingContentProvider extends BAbstractDatabaseComponent {

    private static final String TAG = ConversationSmsBrowsingContentProvider.class.getName() + " - ";

    /**
     * First path segment of every URI registered in the static block, so a URI matches only if it
     * starts with this segment under AUTHORITY; it is also passed to getContentUri to build the
     * CONTENT_URI constants.
     */
    public static final String PROVIDER_ID = "smssynccache";

    protected static final int PROVIDER_VERSION = 1;

    private static final String AUTHORITY = "uk.co.ee.clonephone.provider";

    /**
     * Any URI not added in the static block matches NO_MATCH, which sends insert, update, delete
     * and query to their default branch, where they throw IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Each list code has an item variant, except the merged code, which has no "/#" form and is
     * handled only by query.
     */
    private static final int URI_CODE_CONVERSATION_CACHE = 1;
    private static final int URI_CODE_CONVERSATION_CACHE_ID = 2;
    private static final int URI_CODE_SMS_CACHE = 3;
    private static final int URI_CODE_SMS_CACHE_ID = 4;
    private static final int URI_CODE_CONVERSATION_CACHE_MERGED = 5;

    static {
        // The "#" wildcard matches only a numeric segment, so ".../conversation_browsing/42"
        // yields URI_CODE_CONVERSATION_CACHE_ID while ".../conversation_browsing/abc" matches
        // nothing.
        URI_MATCHER.addURI(AUTHORITY, PROVIDER_ID + "/" + ConversationBrowsingColumns.TABLE, URI_CODE_CONVERSATION_CACHE);
        URI_MATCHER.addURI(AUTHORITY, PROVIDER_ID + "/" + ConversationBrowsingColumns.TABLE + "/#", URI_CODE_CONVERSATION_CACHE_ID);
        // Only query has a case for this code, so insert, update or delete on the merged URI
        // throws IllegalArgumentException.
        URI_MATCHER.addURI(AUTHORITY, PROVIDER_ID + "/" + ConversationBrowsingColumns.TABLE_MERGED, URI_CODE_CONVERSATION_CACHE_MERGED);
        URI_MATCHER.addURI(AUTHORITY, PROVIDER_ID + "/" + SmsBrowsingColumns.TABLE, URI_CODE_SMS_CACHE);
        URI_MATCHER.addURI(AUTHORITY, PROVIDER_ID + "/" + SmsBrowsingColumns.TABLE + "/#", URI_CODE_SMS_CACHE_ID);
    }


    @Override
    public int getProviderVersion() {
        return PROVIDER_VERSION;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onCreate");
        }

        // IF NOT EXISTS makes a repeated call leave existing tables and rows untouched. merge_id
        // is the column the merged query groups on; there is no server_ids column, because that
        // name exists only as an alias in PROJECTION_MERGED.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + ConversationBrowsingColumns.TABLE + " ("
                + ConversationBrowsingColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ConversationBrowsingColumns.SERVER_ID + " INTEGER,"
                + ConversationBrowsingColumns.MSISDN + " TEXT,"
                + ConversationBrowsingColumns.SENT_DATE + " INTEGER,"
                + ConversationBrowsingColumns.BODY + " TEXT,"
                + ConversationBrowsingColumns.ITEM_COUNT + " INTEGER,"
                + ConversationBrowsingColumns.IS_FAVORITE + " INTEGER,"
                + ConversationBrowsingColumns.PAGE + " INTEGER,"
                + ConversationBrowsingColumns.FAVORITE_FILTER + " INTEGER,"
                + ConversationBrowsingColumns.IS_DELETED + " INTEGER,"
                + ConversationBrowsingColumns.MERGE_ID + " TEXT" + ");");

        // Boolean-like columns such as is_deleted are stored as INTEGER, and the service component
        // filters them with "=1" and "=0". The service component reads server_id from this table
        // as a string and splits it on commas.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + SmsBrowsingColumns.TABLE + " ("
                + SmsBrowsingColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SmsBrowsingColumns.MSISDN + " TEXT,"
                + SmsBrowsingColumns.SENT_DATE + " INTEGER,"
                + SmsBrowsingColumns.BODY + " TEXT,"
                + SmsBrowsingColumns.IS_SENT + " INTEGER,"
                + SmsBrowsingColumns.IS_FAVORITE + " INTEGER,"
                + SmsBrowsingColumns.PAGE + " INTEGER,"
                + SmsBrowsingColumns.CONVERSATION_IDS + " TEXT,"
                + SmsBrowsingColumns.IS_DELETED + " INTEGER,"
                + SmsBrowsingColumns.SERVER_ID + " INTEGER" + ");");
    }

    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public String getType(Uri uri) {
        String result = null;
        // List URIs get a "vnd.android.cursor.dir/" type and id URIs get a
        // "vnd.android.cursor.item/" type. Any other code, including the merged one, leaves result
        // null.
        switch(URI_MATCHER.match(uri)) {
        case URI_CODE_CONVERSATION_CACHE :
            result = "vnd.android.cursor.dir/" + ConversationBrowsingColumns.TABLE;
            break;
        case URI_CODE_CONVERSATION_CACHE_ID :
            result = "vnd.android.cursor.item/" + ConversationBrowsingColumns.TABLE;
            break;
        case URI_CODE_SMS_CACHE :
            result = "vnd.android.cursor.dir/" + SmsBrowsingColumns.TABLE;
            break;
        case URI_CODE_SMS_CACHE_ID :
            result = "vnd.android.cursor.item/" + SmsBrowsingColumns.TABLE;
            break;
        }
        return result;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the two list URIs are accepted. An item URI or the merged URI throws before any row
        // is written.
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        long rowId;
        switch (URI_MATCHER.match(uri)) {
        case URI_CODE_CONVERSATION_CACHE :
            rowId = db.insert(ConversationBrowsingColumns.TABLE, null, values);
            break;
        case URI_CODE_SMS_CACHE :
            rowId = db.insert(SmsBrowsingColumns.TABLE, null, values);
            break;
        default :
            throw new IllegalArgumentException("Unknown uri " + uri);
        }

        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so the
        // failure is turned into an SQLException here.
        if (rowId == -1) {
            throw new SQLException("Failed to insert row into " + uri);
        }

        // For example, inserting into ".../sms_browsing" with new row id 7 returns and notifies
        // ".../sms_browsing/7".
        Uri resultUri = Uri.withAppendedPath(uri, Long.toString(rowId));
        getContext().getContentResolver().notifyChange(resultUri, null);
        return resultUri;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        // For id URIs the last segment is the numeric id. For example, ".../sms_browsing/7" with
        // selection "is_deleted=1" gives "_id=7 AND (is_deleted=1 )". _ID is the BaseColumns "_id"
        // name, so the same clause fits the SMS table. selectionArgs bind only to "?" placeholders
        // in the caller's selection.
        String id = uri.getLastPathSegment();
        String where = null;
        if (TextUtils.isEmpty(selection)) {
            where = ConversationBrowsingColumns._ID + "=" + id;
        } else {
            where = ConversationBrowsingColumns._ID + "=" + id + " AND (" + selection + " )";
        }
        // List URIs pass the caller's selection straight through, so a null selection updates
        // every row of the table. Only the id cases use the built where clause.
        switch(URI_MATCHER.match(uri)) {
        case URI_CODE_CONVERSATION_CACHE :
            count = db.update(ConversationBrowsingColumns.TABLE, values, selection, selectionArgs);
            break;
        case URI_CODE_CONVERSATION_CACHE_ID :
            count = db.update(ConversationBrowsingColumns.TABLE, values, where, selectionArgs);
            break;
        case URI_CODE_SMS_CACHE :
            count = db.update(SmsBrowsingColumns.TABLE, values, selection, selectionArgs);
            break;
        case URI_CODE_SMS_CACHE_ID :
            count = db.update(SmsBrowsingColumns.TABLE, values, where, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown uri " + uri);
        }

        // Observers of the request URI are notified only when at least one row changed. An update
        // that matches nothing stays silent.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        // The id is taken and the where clause built the same way as in update. For example,
        // deleting ".../conversation_browsing/42" with no selection runs "_id=42".
        String id = uri.getLastPathSegment();
        String where = null;
        if (TextUtils.isEmpty(selection)) {
            where = ConversationBrowsingColumns._ID + "=" + id;
        } else {
            where = ConversationBrowsingColumns._ID + "=" + id + " AND (" + selection + " )";
        }
        // A list-URI delete with a null selection removes every row. The service component always
        // passes an is_deleted filter here.
        switch(URI_MATCHER.match(uri)) {
        case URI_CODE_CONVERSATION_CACHE :
            count = db.delete(ConversationBrowsingColumns.TABLE, selection, selectionArgs);
            break;
        case URI_CODE_CONVERSATION_CACHE_ID :
            count = db.delete(ConversationBrowsingColumns.TABLE, where, selectionArgs);
            break;
        case URI_CODE_SMS_CACHE :
            count = db.delete(SmsBrowsingColumns.TABLE, selection, selectionArgs);
            break;
        case URI_CODE_SMS_CACHE_ID :
            count = db.delete(SmsBrowsingColumns.TABLE, where, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown uri " + uri);
        }

        // As in update, change notification fires only when rows were actually removed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteQueryBuilder sqliteQueryBuilder = new SQLiteQueryBuilder();
        // defaultOrder stays null for id URIs, so single-item queries get no ORDER BY unless the
        // caller gives one. groupBy is set only for the merged URI.
        String defaultOrder = null;
        String groupBy = null;
        int uri_code = URI_MATCHER.match(uri);
        switch (uri_code) {
        case URI_CODE_CONVERSATION_CACHE :
            sqliteQueryBuilder.setTables(ConversationBrowsingColumns.TABLE);
            defaultOrder = ConversationBrowsingColumns.DEFAULT_SORT_ORDER;
            break;
        case URI_CODE_CONVERSATION_CACHE_MERGED :
            // The subquery sorts by sent_date ascending, and grouping on merge_id collapses each
            // merge_id to one row. Read with PROJECTION_MERGED, two rows with merge_id "m",
            // server_id 10 and 11 and item_count 3 and 5 come back as one row. That row has
            // server_ids "10,11" (the join order is SQLite's), item_count 8, and the larger
            // sent_date and is_favorite. Bare columns such as body come from a row SQLite picks
            // within the group.
            sqliteQueryBuilder.setTables("( select * from " + ConversationBrowsingColumns.TABLE + " order by " + ConversationBrowsingColumns.SENT_DATE + " )");
            groupBy = ConversationBrowsingColumns.MERGE_ID;
            defaultOrder = ConversationBrowsingColumns.DEFAULT_SORT_ORDER;
            break;
        case URI_CODE_CONVERSATION_CACHE_ID :
            sqliteQueryBuilder.setTables(ConversationBrowsingColumns.TABLE);
            // SQLiteQueryBuilder ANDs this restriction with any caller selection, so
            // ".../conversation_browsing/42" returns at most that one row.
            sqliteQueryBuilder.appendWhere(ConversationBrowsingColumns._ID + " = " + uri.getLastPathSegment());
            break;
        case URI_CODE_SMS_CACHE :
            sqliteQueryBuilder.setTables(SmsBrowsingColumns.TABLE);
            defaultOrder = SmsBrowsingColumns.DEFAULT_SORT_ORDER;
            break;
        case URI_CODE_SMS_CACHE_ID :
            sqliteQueryBuilder.setTables(SmsBrowsingColumns.TABLE);
            sqliteQueryBuilder.appendWhere(SmsBrowsingColumns._ID + " = " + uri.getLastPathSegment());
            break;
        default:
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        String orderBy;
        // Only a null sortOrder falls back to the default. An empty string is passed through as
        // given.
        if (sortOrder == null) {
            orderBy = defaultOrder;
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = _openHelper.getWritableDatabase();
        // HAVING is always null. The groupBy value matters only in the merged case.
        cursor = sqliteQueryBuilder.query(db, projection, selection, selectionArgs, groupBy, null, orderBy);
        if (cursor != null) {
            // Tying the cursor to the request URI lets the notifyChange calls in insert, update
            // and delete reach cursors opened on it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Database columns for SMS items
     */
    public final static class SmsBrowsingColumns implements BaseColumns {

        /** <b>Table name</b> */
        public final static String TABLE = "sms_browsing";

        /**
         * The {@link android.content.ContentProvider} URI for the SMS browsing
         * cache items
         */
        public final static Uri CONTENT_URI = getContentUri(PROVIDER_ID, TABLE);

        /** Column identifior <b>Msisdn</b> (Type : TEXT) */
        public final static String MSISDN = "msisdn";

        /** Column identifior <b>Sent date</b> (Type : INTEGER) */
        public final static String SENT_DATE = "sent_date";

        /** Column identifior <b>Body</b> (Type : TEXT) */
        public final static String BODY = "body";

        /** Column identifior <b>Server Id</b> (Type : INTEGER) */
        public final static String SERVER_ID = "server_id";

        /** Column identifior <b>Is Sent</b> (Type : BOOLEAN) */
        public final static String IS_SENT = "is_sent";

        /** Column identifior <b>IS Favorite</b> (Type : BOOLEAN) */
        public final static String IS_FAVORITE = "is_favorite";

        /** Column identifior <b>Page</b> (Type : INTEGER) */
        public final static String PAGE = "page";

        /** Column identifior <b>Conversation Ids</b> (Type : TEXT) */
        public final static String CONVERSATION_IDS = "conversation_ids";

        /** Column identifior <b>Is deteleted</b> (Type : BOOLEAN) */
        public final static String IS_DELETED = "is_deleted";

        /** The default sort order for this table */
        public final static String DEFAULT_SORT_ORDER = "sent_date desc";

        /** The default projection for this table */
        public final static String[] PROJECTION = new String[] {
            _ID,
            MSISDN,
            SENT_DATE,
            BODY,
            IS_SENT,
            IS_FAVORITE,
            PAGE,
            CONVERSATION_IDS,
            IS_DELETED,
            SERVER_ID
        };

        /**
         * The index in the {@link PROJECTION} answered by the <b>_id</b>
         * column of the table
         */
        public final static int INDEX_ID = 0;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Msisdn</b>
         * column of the table
         */
        public final static int INDEX_MSISDN = 1;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Sent Date</b>
         * column of the table
         */
        public final static int INDEX_SENT_DATE = 2;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Body</b>
         * column of the table
         */
        public final static int INDEX_BODY = 3;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Is Sent</b>
         * column of the table
         */
        public final static int INDEX_IS_SENT = 4;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Is Favorite</b>
         * column of the table
         */
        public final static int INDEX_IS_FAVORITE = 5;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Page</b>
         * column of the table
         */
        public final static int INDEX_PAGE = 6;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Conversation Id</b>
         * column of the table
         */
        public final static int INDEX_CONVERSATION_ID = 7;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Is Deleted</b>
         * column of the table
         */
        public final static int INDEX_IS_DELETED = 8;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Server Id</b>
         * column of the table
         */
        public final static int INDEX_SERVER_ID = 9;

    }

    /**
     * Database columns for Conversation items
     */
    public final static class ConversationBrowsingColumns implements BaseColumns {

        /** <b>Table name</b> */
        public final static String TABLE = "conversation_browsing";

        /** <b>Merged Table name</b> */
        public final static String TABLE_MERGED = "conversation_browsing_merged";

        /**
         * The {@link android.content.ContentProvider} URI for the conversation
         * browsing cache items
         */
        public final static Uri CONTENT_URI = getContentUri(PROVIDER_ID, TABLE);

        /**
         * The {@link android.content.ContentProvider} URI for the merged
         * conversation browsing cache items
         */
        public final static Uri CONTENT_URI_MERGED = getContentUri(PROVIDER_ID, TABLE_MERGED);

        /** Column identifior <b>Server Id</b> (Type : INTEGER) */
        public final static String SERVER_ID = "server_id";

        /** Column identifior <b>Server Id</b> (Type : STRING) */
        public final static String SERVER_IDS = "server_ids";

        /** Column identifior <b>Msisdn</b> (Type : TEXT) */
        public final static String MSISDN = "msisdn";

        /** Column identifior <b>Sent date</b> (Type : INTEGER) */
        public final static String SENT_DATE = "sent_date";

        /** Column identifior <b>Body</b> (Type : TEXT) */
        public final static String BODY = "body";

        /** Column identifior <b>Item Count</b> (Type : INTEGER) */
        public final static String ITEM_COUNT = "item_count";

        /** Column identifior <b>IS Favorite</b> (Type : BOOLEAN) */
        public final static String IS_FAVORITE = "is_favorite";

        /** Column identifior <b>Page</b> (Type : INTEGER) */
        public final static String PAGE = "page";

        /** Column identifior <b>Favorite Filter</b> (Type : INTEGER) */
        public final static String FAVORITE_FILTER = "favorite_filter";

        /** Column identifior <b>Is Delete</b> (Type : BOOLEAN) */
        public final static String IS_DELETED = "is_deleted";

        /** Column identifior <b>Merged Id</b> (Type : STRING) */
        public final static String MERGE_ID = "merge_id";

        /** The default sort order for this table */
        public final static String DEFAULT_SORT_ORDER = "sent_date desc";

        /** The default projection for this table */
        public final static String[] PROJECTION = new String[] {
            _ID,
            SERVER_ID,
            MSISDN,
            SENT_DATE,
            BODY,
            ITEM_COUNT,
            IS_FAVORITE,
            PAGE,
            FAVORITE_FILTER,
            IS_DELETED,
            MERGE_ID
        };

        /** The projection for the merged table */
        public final static String[] PROJECTION_MERGED = new String[] {
            _ID,
            "group_concat(" + SERVER_ID + ") as " + SERVER_IDS,
            MSISDN,
            "max(" + SENT_DATE + ") as " + SENT_DATE,
            BODY,
            "sum(" + ITEM_COUNT + ") as " + ITEM_COUNT,
            "max(" + IS_FAVORITE + ") as " + IS_FAVORITE,
            PAGE,
            FAVORITE_FILTER,
            IS_DELETED,
            MERGE_ID
        };

        /**
         * The index in the {@link PROJECTION} answered by the <b>_id</b>
         * column of the table
         */
        public final static int INDEX_ID = 0;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Server Id</b>
         * column of the table
         */
        public final static int INDEX_SERVER_ID = 1;

        /**
         * The index in the {@link PROJECTION_MERGED} answered by the <b>Server Ids</b>
         * column of the table
         */
        public final static int INDEX_SERVER_IDS = 1;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Msisdn</b>
         * column of the table
         */
        public final static int INDEX_MSISDN = 2;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Sent Date</b>
         * column of the table
         */
        public final static int INDEX_SENT_DATE = 3;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Body</b>
         * column of the table
         */
        public final static int INDEX_BODY = 4;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Item count</b>
         * column of the table
         */
        public final static int INDEX_ITEM_COUNT = 5;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Favorite</b>
         * column of the table
         */
        public final static int INDEX_IS_FAVORITE = 6;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Page</b>
         * column of the table
         */
        public final static int INDEX_PAGE = 7;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Favorite Filter</b>
         * column of the table
         */
        public final static int INDEX_FAVORITE_FILTER = 8;

        /**
         * The index in the {@link PROJECTION} answered by the <b>Is Deleted</b>
         * column of the table
         */
        public final static int INDEX_IS_DELETED = 9;

        /**
         * The index in the {@link PROJECTION} answered by the <b>merge id</b>
         * column of the table
         */
        public final static int INDEX_MERGE_ID = 10;

    }

}
