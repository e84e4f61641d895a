/*
 * Serves the application table through the content provider interface. A static UriMatcher maps a
 * collection path and a numeric item path to two codes. Query, insert, update and delete all
 * resolve the table through getTableName, which throws IllegalArgumentException for any other URI.
 * Inserts and updates work on a copy of the caller's values, set the _favorite flag from
 * _packagename, and stamp _modificationdate unless the modified query parameter turns that off.
 * Item URIs narrow the statement with an _id clause taken from the last path segment, ANDed with
 * any caller selection. Each write that does not throw ends with sendNotify so observers can
 * reload.
 */
package com.dalvato.service.application;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Content provider for the application table
 */
public class ApplicationProvider extends BAbstractDatabaseComponent 
{
    private static final String TAG = "applicationprovider - ";

    /**
     * the provider Id
     */
    public static String PROVIDER_ID = "applications";

    /**
     * the provider version
     */
    public static int PROVIDER_VERSION = 1;

    /* (non-Javadoc)
     * @see com.dalvato.service.impl.BAbstractDatabaseComponent#getProviderId()
     */
    @Override
	public String getProviderId() {
		// The same value prefixes both paths registered in the static block, so changing it
		// changes which URIs match.
		return PROVIDER_ID;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.service.impl.BAbstractDatabaseComponent#getProviderVersion()
	 */
	@Override
	public int getProviderVersion() {
		return PROVIDER_VERSION;
	}

	// Corresponds to the _modificationdate field
    /**
     * Constant value use to update the modification date
     */
    public static final String MODIFIED_QUERY_PARAMETER = "modified";

    // Uris
    /**
     * the Uri matcher
     */
    protected static final UriMatcher URL_MATCHER = new UriMatcher(-1);

    /**
     * the Infoservice APPLICATION constant
     */
    protected static final int APPLICATION = 100;
    
    /**
     * the Infoservice APPLICATION_ID constant
     */
    protected static final int APPLICATION_ID = 101;

    /* (non-Javadoc)
     * @see com.dalvato.service.impl.BAbstractDatabaseComponent#onCreate(SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	try {	
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "Create application table");
	    	
	    	// IF NOT EXISTS keeps the statement harmless on a database that already holds the
	    	// table.
	    	db.execSQL("create table IF NOT EXISTS application (_id INTEGER PRIMARY " +
	            "KEY AUTOINCREMENT, _packagename TEXT, _name TEXT, _icon BLOB, " +
	            "_version INTEGER," + 
	            " _installdate INTEGER, " +
	            "_status INTEGER," + 
	            " _installing INTEGER," +
	            " _favorite TEXT," +
	            " _modificationdate INTEGER);");
	    	
    	} catch (SQLException e){
        	// A failed create is only logged, so the exception never reaches the caller.
        	Log.e("ERROR", e.toString());
    	}
    }

    /* (non-Javadoc)
     * @see com.dalvato.service.impl.BAbstractDatabaseComponent#onUpgrade(SQLiteDatabase,int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase a_Db, int a_oldVersion, int a_newVersion) {
        // Only an upward version change rebuilds; equal or lower versions leave the table
        // untouched.
        if (a_oldVersion < a_newVersion) {
                if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "Upgrading database from version " + a_oldVersion + " to "
                        + a_newVersion + ", which will destroy all old data");
                // Dropping discards every stored row, and onCreate then rebuilds an empty table
                // with the current columns.
                a_Db.execSQL("DROP TABLE IF EXISTS application");
                onCreate(a_Db);
        }
    }

    /**
     * Check if a package name is favorite
     * @param a_PackageName the package name
     * @return 1 if the package is a favorite else 0
     */
    private int getFavoriteValue(String a_PackageName)
    {
        int iFavorite = 0;
        // A null package name gives 0 without asking BApplicationManager.
        if ( (a_PackageName != null) && (BApplicationManager.isFavoriteApp(a_PackageName)) )
        {
            iFavorite = 1;
        }
        return iFavorite;
    }
    
    /**
     * Query the application table
     */
    public Cursor dbQuery(Uri a_Url, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Uri notificationUri = null;
        String groupBy = null;
        SQLiteDatabase db = _openHelper.getReadableDatabase();

        // Both codes and the default branch set the same table, but getTableName throws for
        // unmatched URIs, so the default branch ends in IllegalArgumentException rather than a
        // cursor.
        switch (URL_MATCHER.match(a_Url)) {
        case APPLICATION:
            qb.setTables(getTableName(a_Url));
            notificationUri = a_Url;
            break;

        case APPLICATION_ID:
            qb.setTables(getTableName(a_Url));
            // For a matched item URI such as applications/application/42 the segments are
            // applications, application and 42, so the size is 3 and the id 42 comes from the last
            // segment.
            if (a_Url.getPathSegments().size() > 2) {
                qb.appendWhere("_id=" + a_Url.getLastPathSegment());
            } else {
                qb.appendWhere("_id=" + a_Url.getPathSegments().get(1));
            }
            notificationUri = a_Url;
            break;

        default:
            qb.setTables(getTableName(a_Url));
            notificationUri = a_Url;
            break;
        }

        String orderBy;
        // A null or empty sort falls back to status descending, then name in localized order.
        if (TextUtils.isEmpty(a_Sort)) {
            orderBy = getDefaultSortOrder(a_Url);
        } else {
            orderBy = a_Sort;
        }

        Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, groupBy, null, orderBy);
        // Registering the notification URI lets the cursor learn of later sendNotify calls for it;
        // a null cursor is only logged and handed back as null.
        if (c != null && notificationUri != null) {
                c.setNotificationUri(getContext().getContentResolver(), notificationUri);
        }
        else
        {
            Log.e("ERROR", "InfoProvider dbQuery cursor NULL");
        }
        return c;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#delete(Uri,String, String[]))
     */
    @Override
    public int delete(Uri a_Url, String where, String[] whereArgs) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count;
        if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "delete " + a_Url.toString());
        String finalWhere;
        // Collection deletes notify the requested URL itself.
        Uri notificationUri = a_Url;

        switch (URL_MATCHER.match(a_Url)) {
        case APPLICATION:
        	count = db.delete(getTableName(a_Url), where, whereArgs);
            break;

        case APPLICATION_ID:
            String segment = a_Url.getLastPathSegment();
            // Example: deleting applications/application/7 with where _status=2 runs _id=7 AND
            // (_status=2); the parentheses stop an OR in the caller's clause from escaping the id
            // restriction.
            if (TextUtils.isEmpty(where)) {
                finalWhere = "_id=" + segment;
            } else {
                finalWhere = "_id=" + segment+ " AND (" + where + ")";
            }

    		// Item deletes notify the collection URI rather than the item URI, so observers of the
    		// whole list are told.
    		notificationUri = Application.CONTENT_URI;
        	count = db.delete(getTableName(a_Url), finalWhere, whereArgs);
            break;

        default:
            // Unknown URLs throw before anything is deleted or notified.
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        sendNotify(notificationUri);
        return count;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#getType(Uri)
     */
    @Override
    public String getType(Uri a_Url) {
        String s;
        switch (URL_MATCHER.match(a_Url)) {
        case APPLICATION_ID:
        case APPLICATION:
            // Both the collection and the item code report this same type.
            s = "vnd.info.cursor.dir/vnd.APPLICATION";
            break;

        default:
            s = null;
            break;
        }
        return s;
    }

    /**
     * Set the current date as modification date if modified parameter is not in Uri or == true
     * 
     * @param a_Url
     * @param a_Values
     */
    protected void setModifiedValue(Uri a_Url, ContentValues a_Values)
    {
        // Set modification date to now if the parameter is not present or set to true
        String notifyModified = a_Url.getQueryParameter(MODIFIED_QUERY_PARAMETER);
        // The comparison is case sensitive: no parameter or modified=true stamps the time, while
        // modified=false, modified=TRUE or any other value leaves the values alone.
        if ((notifyModified == null) || "true".equals(notifyModified))
        {
            if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "setModifiedValue true" + a_Url.toString());
        
            switch (URL_MATCHER.match(a_Url)) {
            case APPLICATION:
            case APPLICATION_ID:
                // Milliseconds since the epoch, overwriting any _modificationdate the caller
                // supplied.
                a_Values.put("_modificationdate", Long.valueOf(System.currentTimeMillis()));
                break;
            }
        }
        else
        {
            if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "setModifiedValue false " + a_Url.toString());
         }
    }

    /**
     * Set favorite value according to the content of the package name column
     * @param a_Values content values
     */
    protected void setFavoriteValue(ContentValues a_Values)
    {
        // Without _packagename in the values, _favorite is not touched, so an update that only
        // changes status keeps the stored flag.
        if (a_Values.containsKey("_packagename"))
        {
            // Stores 1 when BApplicationManager reports the package as a favorite, otherwise 0.
            a_Values.put("_favorite", Integer.valueOf(getFavoriteValue(a_Values.getAsString("_packagename"))));
        }
    }
    
    /* (non-Javadoc)
     * @see android.content.ContentProvider#query(Uri, String[],String, String[], String)
     */
    @Override
    public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
        return dbQuery(a_Url, a_Projection, a_Selection, a_SelectionArgs, a_Sort);
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#update(Uri, ContentValues,String, String[])
     */
    @Override
    public int update(Uri a_Url, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
        int count = 0;
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "update" + a_Url.toString());
        String finalWhere;
        ContentValues values;
        if (a_Values != null) {
            // Working on a copy keeps the derived _favorite and _modificationdate out of the
            // caller's object.
            values = new ContentValues(a_Values);
            setFavoriteValue(values);
        }
        else
        {
            // With null input only the timestamp from setModifiedValue, if any, can end up in the
            // update.
            values = new ContentValues();
        }
        
        switch (URL_MATCHER.match(a_Url)) {
        case APPLICATION:
            // The timestamp is added after the favorite flag and before the write, so both reach
            // the database in one statement.
            setModifiedValue(a_Url, values);
            /* We only update the items that matches the requested modifier */
            try {
                // If the update throws, the error is logged and rethrown, so no notification is
                // sent.
                count = db.update(getTableName(a_Url), values, a_Where, a_WhereArgs);
            } catch (RuntimeException e) { 
                Log.e(TAG, "update", e);
                // Rethrowing after logging means the caller sees the failure and no notification
                // is sent.
                throw e;
            }
            
            // The notified URI is the request URL, including any modified query parameter.
            sendNotify(a_Url);
            break;

        case APPLICATION_ID:
            setModifiedValue(a_Url, values);
            String segment = a_Url.getLastPathSegment();
            /* We add on the url /_id to the request modifiers */
            if (TextUtils.isEmpty(a_Where))
            {
                finalWhere = "_id=" + segment;
            }
            else
            {
                // Same combination as delete: id 7 with a_Where _status=1 becomes _id=7 AND
                // (_status=1).
                finalWhere = "_id=" + segment  + " AND (" + a_Where + ")";
            }
            
            try {
                count = db.update(getTableName(a_Url), values, finalWhere, a_WhereArgs);
            } catch (RuntimeException e) { 
                Log.e(TAG, "update", e);
                throw e;
            }
            
            // Unlike delete, item updates notify the item URI itself.
            sendNotify(a_Url);
            break;

        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        return count;
    }

    /**
     * Get the table name for an Uri
     */
    public String getTableName(Uri uri) 
    {
        // Both codes map to the single application table; anything else is rejected here, which
        // guards every caller.
        switch (URL_MATCHER.match(uri)) {
        case APPLICATION_ID:
        case APPLICATION:
            return "application";

        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /**
     * Get the default sort order for an Uri
     */
    public String getDefaultSortOrder(Uri uri) {
        String s;
        switch (URL_MATCHER.match(uri)) {
        case APPLICATION_ID:
        case APPLICATION:
            // LOCALIZED is the collator Android registers in SQLite, so names sort by the device
            // locale.
            s = "_status DESC , _name COLLATE LOCALIZED ASC";
            break;
        default:
            s = null;
        }

        return s;
    }

    /**
     * Get the content Uri for an Uri
     */
    public Uri getContentUri(Uri a_Url) 
    {
        switch (URL_MATCHER.match(a_Url)) {
        case APPLICATION_ID:
        case APPLICATION:
            // Item and collection URIs both map to the collection base, so insert can append the
            // new id to it.
            return Application.CONTENT_URI;

        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#insert(Uri, ContentValues)
     */
    @Override
    public Uri insert(Uri a_Url, ContentValues a_InitialValues) 
    {
        ContentValues values; 
        long rowID;
        Uri contentUri = null; 

        if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "insert " + a_Url.toString());
        
        if (a_InitialValues != null) {
            // Copying keeps the derived favorite flag and timestamp out of the caller's values.
            values = new ContentValues(a_InitialValues);
            setFavoriteValue(values);
        }
        else {
            values = new ContentValues();
        }

        SQLiteDatabase db = _openHelper.getWritableDatabase();
        // Stamping happens after the favorite flag is set, so the stored row gets both derived
        // columns.
        setModifiedValue(a_Url, values);

        rowID = db.insert(getTableName(a_Url), getTableName(a_Url), values);
        // SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so only a
        // positive id marks a stored row.
        if (rowID > 0) {
            contentUri = getContentUri(a_Url);
        }

        if (contentUri == null) {
            // Thrown before any notification, so observers see nothing for a failed insert.
            throw new SQLException("Failed to insert row into " + a_Url);
        }

        // notify all listeners of changes and return itemUri
        contentUri = Uri.withAppendedPath(contentUri, Long.toString(rowID));

        // Observers of the requested URL are notified, not the new item URI.
        sendNotify(a_Url);

        // Example: rowID 15 yields the collection content URI with /15 appended.
        return contentUri;
    }

    static {
        // The # wildcard matches only a numeric segment, so applications/application/abc matches
        // neither code and the table lookup throws for it.
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/application", APPLICATION);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", PROVIDER_ID + "/application/#", APPLICATION_ID);
    }

}
