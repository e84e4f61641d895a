/*
 * Holds the schema constants PreferencesProvider relies on: the table name, column names, CREATE
 * statement, base content URI and a fixed column order shared by PROJECTION and the column index
 * constants. The provider resolves every matched URI to DATABASE_TABLE and builds inserted-row
 * URIs from CONTENT_URI.
 */
package com.dalvato.tools;

import android.net.Uri;
import android.provider.BaseColumns;

public class PreferencesTables {

    /**
     * Data table
     * 
     */
    public static final class PreferencesData implements BaseColumns {

        /**
         * Reuses PROVIDER_ID, so the table is named preferences and CONTENT_URI repeats that word
         * in its path.
         */
        public static final String TABLE_NAME = PreferencesProvider.PROVIDER_ID;
        public static final String DATABASE_TABLE = TABLE_NAME;

        /**
         * Effective index values for the query results
         */
        public static final int ID_COLUMN_INDEX = 0;
        /**
         * Indexes follow the column order of PROJECTION and DATABASE_CREATE (_id 0, _mainkey 1,
         * _key 2, _value 3) and hold for cursors queried with PROJECTION.
         */
        public static final int MAINKEY_COLUMN_INDEX = 1;
        public static final int KEY_COLUMN_INDEX = 2;
        public static final int VALUE_COLUMN_INDEX = 3;

        /**
         * The content:// style URL base for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + PreferencesProvider.PROVIDER_AUTHORITIES
                + '/' + PreferencesProvider.PROVIDER_ID + '/' + TABLE_NAME);
        /**
         * The Columns Specific for this Table
         */

        public static final String MAIN_KEY = "_mainkey";
        public static final String KEY = "_key";
        public static final String VALUE = "_value";
        /**
         * IF NOT EXISTS makes rerunning the statement harmless, and AUTOINCREMENT keeps SQLite
         * from reusing the ids of deleted rows.
         */
        public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + MAIN_KEY + " TEXT, "
                + KEY + " TEXT, " + VALUE + " TEXT" + ");";

        public static final String DEFAULT_SORT_ORDER = "";

        /**
         * The possible values Status
         */
        public static final int STATUS_PENDING = 0;

        /**
         * All columns of this table
         */
        public static final String[] PROJECTION = { _ID, MAIN_KEY, KEY, VALUE };
    }
}
