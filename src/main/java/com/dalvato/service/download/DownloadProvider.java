/*
 * Exposes a SQLite "filecache" table through content URIs. URL_MATCHER maps the table path to
 * FILECACHE and the table path plus a numeric id to FILECACHE_ID. query, getType, delete and
 * update switch on that match, as insert does through getTableName and getContentUri, and any
 * other URI throws IllegalArgumentException. onCreate builds the table and its two indexes, and
 * onUpgrade brings an older schema forward one version at a time. Database access goes through the
 * inherited _openHelper: readable for queries, writable for inserts, updates and deletes.
 */
package com.dalvato.service.download;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Implement the download provider.
 *
 */
public class DownloadProvider extends BAbstractDatabaseComponent{

	/** Log prefix. */
	private static final String TAG = DownloadProvider.class.getSimpleName() + " - ";

	/** provider authority part of content URI.*/
	public final static String PROVIDER_ID = "download";

	/** current provider version */
	protected final static int PROVIDER_VERSION = 3;

	/**
	 * Match codes from URL_MATCHER: FILECACHE addresses the whole table and FILECACHE_ID a single
	 * row.
	 */
	private static final int FILECACHE = 1;
	private static final int FILECACHE_ID = 2;

	/** Url matcher */
	private static final UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URL_MATCHER.addURI( "uk.co.ee.clonephone.provider", PROVIDER_ID + "/" + DownloadTables.FileCache.DATABASE_TABLE, FILECACHE);
		// "#" matches only a numeric segment, so ".../download/filecache/42" gives FILECACHE_ID
		// while a non-numeric last segment matches nothing.
		URL_MATCHER.addURI( "uk.co.ee.clonephone.provider", PROVIDER_ID + "/" + DownloadTables.FileCache.DATABASE_TABLE + "/#", FILECACHE_ID);
	};

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "Create filecache table");

		db.execSQL(DownloadTables.FileCache.DATABASE_CREATE);
		// The indexes on the URL and GUID columns serve lookups that filter by those columns.
		db.execSQL("CREATE INDEX urlIdx ON " + DownloadTables.FileCache.DATABASE_TABLE + " (" + DownloadTables.FileCache.URL + ");");
		db.execSQL("CREATE INDEX guidIdx ON " + DownloadTables.FileCache.DATABASE_TABLE + " (" + DownloadTables.FileCache.GUID + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "onUpgrade - oldVersion " + oldVersion + " newVersion " + newVersion);

	    // Each block upgrades by one version and increments currentVersion, so oldVersion 1 runs
	    // the column add and then the drop-and-recreate, ending at 3.
	    int currentVersion = oldVersion;

	    if (currentVersion == 0) {
	        currentVersion++;
	    }

	    // add the file type column
	    if (currentVersion == 1) {
	        db.execSQL("ALTER TABLE " + DownloadTables.FileCache.DATABASE_TABLE + " ADD COLUMN " + DownloadTables.FileCache.TYPE + " INTEGER");
	        currentVersion++;
	    }

	    if (currentVersion == 2) {
	    	// recreate the filecache table
            db.execSQL("DROP TABLE IF EXISTS " + DownloadTables.FileCache.DATABASE_TABLE);
            // Dropping the table discards every cached row, and onCreate then rebuilds it with
            // both indexes in the current schema.
            onCreate(db);
	        currentVersion++;
	    }
	}


	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	@Override
	public int getProviderVersion() {
		return PROVIDER_VERSION;
	}

	@Override
	public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// FILECACHE_ID restricts to its row id and then runs the FILECACHE query; unknown URIs
		// reach default and throw.
		switch (URL_MATCHER.match(a_Url)) {
			// --- Download table
			case FILECACHE_ID:
				// The row id from the last path segment is ANDed to the caller's selection as a
				// bound argument, so "/42" with selection "_status=?" runs "(_status=?) AND
				// (_id=?)".
				a_Selection = DatabaseUtils.concatenateWhere(a_Selection, DownloadTables.FileCache._ID + "=?");
				a_SelectionArgs = DatabaseUtils.appendSelectionArgs(a_SelectionArgs, new String[] { a_Url.getLastPathSegment() });
				// fall through
			case FILECACHE: {
				qb.setTables(DownloadTables.FileCache.DATABASE_TABLE);
				// An empty order string is passed through, so the database's natural order
				// applies.
				String orderBy = "";
				if (!TextUtils.isEmpty(a_Sort)) {
					orderBy = a_Sort;
				}
				SQLiteDatabase db = _openHelper.getReadableDatabase();
				Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, null,
						null, orderBy);
				// Registers the cursor for change notifications on the requested URI.
				c.setNotificationUri(getContext().getContentResolver(), a_Url);
				return c;
			}
			default: {
				throw new IllegalArgumentException("Unknown URL " + a_Url);
			}
		}
	}

	@Override
	public String getType(Uri a_Url) {
		String s = null;
		switch (URL_MATCHER.match(a_Url)) {
			case FILECACHE: {
				// The dir type is for the whole table and the item type for a single row.
				s = "vnd.dalvato.cursor.dir/vnd." + PROVIDER_ID + "." + DownloadTables.FileCache.DATABASE_TABLE;
				break;
			}
			case FILECACHE_ID: {
				s = "vnd.dalvato.cursor.item/vnd." + PROVIDER_ID + "." + DownloadTables.FileCache.DATABASE_TABLE;
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown URL " + a_Url);
			}
		}

		return s;
	}

	/**
	 * FILECACHE and FILECACHE_ID map to the same table, so insert works with either URI form.
	 */
	public String getTableName(Uri url)	{
		switch (URL_MATCHER.match(url))	{
			case FILECACHE:
			case FILECACHE_ID:
				return DownloadTables.FileCache.DATABASE_TABLE;
			default: {
				throw new IllegalArgumentException("Unknown URL " + url);
			}
		}
	}

	public Uri getContentUri(Uri url)	{
		switch (URL_MATCHER.match(url))	{
			case FILECACHE:
			case FILECACHE_ID:
				return DownloadTables.FileCache.CONTENT_URI;
			default: {
				throw new IllegalArgumentException("Unknown URL " + url);
			}
		}
	}

	@Override
	public Uri insert(Uri a_Url, ContentValues a_InitialValues) {
		Uri uri = null;

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE_SRV", TAG + "insert " + a_Url.toString());

		ContentValues values;
		if (a_InitialValues != null) {
			// The caller's values are copied, and a null argument becomes an empty set of values.
			values = new ContentValues(a_InitialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = _openHelper.getWritableDatabase();
		long rowID = db.insert(getTableName(a_Url), getTableName(a_Url), values);
		// A failed SQLiteDatabase.insert returns -1, which skips the URI and throws SQLException
		// below.
		if (rowID > 0) {
			uri = getContentUri(a_Url);
		}

		if (uri == null) {
			throw new SQLException("Failed to insert row into " + a_Url);
		}

		// A new row id 7 yields CONTENT_URI followed by "/7".
		return Uri.withAppendedPath(uri, Long.toString(rowID));
	}

	@Override
	public int delete(Uri a_Url, String where, String[] whereArgs)
	{
		int count;
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		switch (URL_MATCHER.match(a_Url)) {
			case FILECACHE: {
				count = db.delete(DownloadTables.FileCache.DATABASE_TABLE, where, whereArgs);
				break;
			}
			case FILECACHE_ID: {
				String segment = a_Url.getLastPathSegment();
				// The path id is ANDed with any caller clause in parentheses, and whereArgs fill
				// only the caller's placeholders. The result is the number of rows removed.
				count = db.delete(DownloadTables.FileCache.DATABASE_TABLE, DownloadTables.FileCache._ID +"="
						+ segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown URL " + a_Url);
			}
		}

		return count;
	}

	@Override
	public int update(Uri a_Url, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
		int count;
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		switch (URL_MATCHER.match(a_Url)) {
			case FILECACHE: {
				count = db
						.update(DownloadTables.FileCache.DATABASE_TABLE, a_Values, a_Where, a_WhereArgs);
				break;
			}
			case FILECACHE_ID: {
				// filecache_id
				String segment = a_Url.getLastPathSegment();
				// Same row restriction as delete; the result is the number of rows changed.
				count = db.update(DownloadTables.FileCache.DATABASE_TABLE, a_Values, DownloadTables.FileCache._ID + "="
						+ segment + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : ""),
						a_WhereArgs);
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown URL " + a_Url);
			}
		}

		return count;
	}
}
