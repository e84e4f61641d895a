/*
 * Reads and writes rows of the additional-field table through the content resolver at
 * Sync.AdditionalField.CONTENT_URI, each row keyed by an item id together with a sync database id.
 * getFirstFieldById queries by both keys and copies the first matching row into a new instance
 * through load. update writes the version, hash code and last-modified time of an instance, and
 * inserts a new row when no existing row matches. The two delete overloads remove either one
 * item's row or every row of a database, and report whether anything was removed. Two helpers log
 * the contents of this table and of the sync id table.
 */
package com.dalvato.sync.client.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class TAdditionalField {
	private static final String TAG = "TAdditionalField - ";
	private static final boolean LOCAL_DEBUG = false;

	/**
	 * The INDEX_ constants below follow this order; reordering one without the other makes load
	 * read the wrong columns.
	 */
	private static final String[] PROJECTION = {
		Sync.AdditionalField.ITEM_ID,
		Sync.AdditionalField.VERSION,
		Sync.AdditionalField.HASHCODE,
        Sync.AdditionalField.LAST_MODIFIED
	};
	private static final int INDEX_ITEM_ID = 0;
	private static final int INDEX_VERSION = 1;
	private static final int INDEX_HASHCODE = 2;
	private static final int INDEX_LAST_MODIFIED = 3;

	/**
	 * These are filled by load or set by a caller before passing the instance to update, which
	 * takes the item id as a separate argument and does not write _itemId.
	 */
	public String _itemId;
	public int _version;
	public String _hashcode;
	public long _lastModified;

	/**
	 * The cursor must already sit on a row and must have been queried with PROJECTION, because
	 * values are read by fixed position.
	 */
	private void load(Cursor a_cursor) {
		_itemId = a_cursor.getString(INDEX_ITEM_ID);
		_version = a_cursor.getInt(INDEX_VERSION);
		_hashcode = a_cursor.getString(INDEX_HASHCODE);
        _lastModified = a_cursor.getLong(INDEX_LAST_MODIFIED);
	}

	/**
	 * Returns null when the query gives no cursor or no row matches. No sort order is passed, so
	 * when several rows match, the first one the provider returns is used.
	 */
	public static TAdditionalField getFirstFieldById(final Context a_context, 
			final int a_dbId, 
			final String a_itemId) {
        TAdditionalField EEPhotoVersion = null;
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getFirstFieldById: item id " + a_itemId);

        // The placeholders are bound in order from the argument array: the item id first, then the
        // database id as a string.
        final String selection = Sync.AdditionalField.ITEM_ID + "=? AND " 
                + Sync.AdditionalField.DB_ID + "=?";
        Cursor cursor = null;
        try {
            cursor = a_context.getContentResolver().query(Sync.AdditionalField.CONTENT_URI, 
            		PROJECTION, 
            		selection, 
            		new String[] { a_itemId, String.valueOf(a_dbId) }, 
            		null);
            if ((cursor != null)  && (cursor.moveToFirst())) {
            	EEPhotoVersion = new TAdditionalField();
                EEPhotoVersion.load(cursor);

                if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "load iPhotoVersion:"+EEPhotoVersion._version);
                if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "load mPhotoHashCode:"+EEPhotoVersion._hashcode);
            }
        } finally {
        	// Runs even if load throws, so the cursor is always released.
        	if (cursor != null) {
                cursor.close();
            }
        }

        return EEPhotoVersion;
    }

	/**
	 * Update an item's the additional field.
	 *
	 * @param a_context the context to use to make the update
	 * @param a_itemId item's unique id
	 */
	public static boolean update(
			final Context a_context,
			final int a_dbId,
			final String a_itemId,
			final TAdditionalField field) {
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "update: set new additional field for item id " + a_itemId +", with DB id " + a_dbId);

		// Stays true when the update changed at least one row or the insert returned a URI; it
		// becomes false only when the insert returns null.
		boolean bResult = true;

		ContentValues values = new ContentValues();
		// The update matches on item id and db id, so only the row of this sync database is
		// rewritten.
		values.put(Sync.AdditionalField.DB_ID, a_dbId);
		values.put(Sync.AdditionalField.HASHCODE, field._hashcode);
		values.put(Sync.AdditionalField.VERSION, field._version);
		values.put(Sync.AdditionalField.LAST_MODIFIED, field._lastModified);
		// No existing row was updated: insert a new one
		if (a_context.getContentResolver().update(
				Sync.AdditionalField.CONTENT_URI, 
				values,
				Sync.AdditionalField.ITEM_ID + "=? AND " + Sync.AdditionalField.DB_ID + "=?",
				new String[] { a_itemId, String.valueOf(a_dbId) }) == 0) {
			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "update: insert item id " + a_itemId);
			// The item id is added only for the insert, because the update's where clause already
			// fixes it. For example, item "42" in database 3 with no row: the update changes 0
			// rows, then a row is inserted with dbId 3, the hash code, version, last-modified time
			// and itemid "42".
			values.put(Sync.AdditionalField.ITEM_ID, a_itemId);
			if (a_context.getContentResolver().insert(Sync.AdditionalField.CONTENT_URI, values) == null){
				Log.e("CLONEPHONE", TAG + "update: FAILED to insert item_id " + a_itemId);
				bResult = false;
			}
		}

		return bResult;
	}


    /**
     * Delete additional field informations associated to a give item.
     * A sync database id is needed, since the item id alone does not
     * identify the row.
     *
     * @param a_context the context to use to delete the additional field
     * @param a_dbId the sync database id associated to this item
     * @param a_itemId the item id
     */
    public static boolean delete(final Context a_context, final int a_dbId, final String a_itemId) {
        boolean bResult = true;

		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "delete() for db_id " + a_dbId + ", item id = " + a_itemId);
		// Both keys are needed, so only this item's row in this one database is removed.
		int res = a_context.getContentResolver().delete(
				Sync.AdditionalField.CONTENT_URI,
				Sync.AdditionalField.ITEM_ID + "=? AND " + Sync.AdditionalField.DB_ID + "=?",
				new String[]{ a_itemId, String.valueOf(a_dbId)});
		if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "delete() returned " + res);
		// Deleting zero rows, including when no row existed for this pair, is reported as false.
		if (res == 0) {
			bResult = false;
		}
        return bResult;
    }

    /**
     * Removes every additional-field row of one sync database whatever its item id, and returns
     * false when there were none.
     */
    public static boolean delete(final Context a_context, final int a_dbId) {
    	boolean bResult = true;

    	if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "delete() for db_id " + a_dbId);
    	int res = a_context.getContentResolver().delete(
    			Sync.AdditionalField.CONTENT_URI, 
    			Sync.AdditionalField.DB_ID + "=?", 
    			new String[] { String.valueOf(a_dbId)});
    	if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "delete() returned " + res);
    	if (res == 0) {
    		bResult = false;
    	}
    	return bResult;
    }

	@SuppressWarnings("unused")
    private static void dump(final Context a_context) {
        final String[] projection = { Sync.AdditionalField.DB_ID, Sync.AdditionalField.ITEM_ID, Sync.AdditionalField.VERSION, Sync.AdditionalField.HASHCODE, Sync.AdditionalField.LAST_MODIFIED };
        // No selection is given, so every row of the table is read and only logged.
        final Cursor cursor = a_context.getContentResolver().query(Sync.AdditionalField.CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "dump() --------------------------------------- AdditionalField: ");
            while (cursor.moveToNext()) {
                if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "dump() dbid=" + cursor.getInt(0) + ", item id=" + cursor.getString(1) + ", version=" + cursor.getString(2) + ", hashcode=" + cursor.getString(3) + ", last-modified=" + cursor.getLong(4));
            }
            cursor.close();
        }
    }

    /**
     * Logs each row of the Sync.Ids table. The log line reads by projection position, so index 2
     * is the database id and index 0 the item id. The query runs and the cursor is walked even
     * when AppConfig.DEBUG is off; only the log calls are skipped.
     */
    public static void dumpSyncId(final Context a_context) {
        final String[] projection = { Sync.Ids.ITEMID , Sync.Ids.SYNCID, Sync.Ids.DB_ID, Sync.Ids.STATUS };
        Cursor cursor = a_context.getContentResolver().query(Sync.Ids.CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "dump() --------------------------------------- Sync.Ids ");
            while (cursor.moveToNext()) {
                if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "dump() dbid=" + cursor.getString(2) + ", item id=" + cursor.getString(0) + ", sync id =" + cursor.getString(1) + ", status=" + cursor.getString(3));
            }
            cursor.close();
        }
    }
}
