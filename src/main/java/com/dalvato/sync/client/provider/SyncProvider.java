/*
 * Implements a SQLite-backed content provider that stores synchronization accounts, per-run
 * history, per-database result counts, item id mappings, last operations and storage figures, plus
 * one in-memory record of the sync in progress. The static UriMatcher maps each content path to an
 * integer code. query, insert, update, delete and getType switch on that code to pick a table, and
 * the numeric-suffix variants narrow the statement to one _id. onCreate builds the full current
 * schema, while onUpgrade walks an older database forward step by step until it reaches
 * PROVIDER_VERSION. The static helpers and nested record classes work through a Context's
 * ContentResolver rather than the database directly, and they bound the history and last-operation
 * tables by deleting their oldest rows. The current-sync record lives only in a static field
 * guarded by mLock, so every instance in the process shares it and it is lost when the process
 * ends.
 */
package com.dalvato.sync.client.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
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
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.engine.engineclient.TSyncResult;
import com.dalvato.tools.encryption.BlowFishTool;
import com.dalvato.util.PlatformLib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * SyncProvider
 * 
 * The SyncProvider is responsible for storing the account and history information of the
 * synchronization with associate observer on data :
 * 
 * 1.	Account information
 * Save the configuration (username, server url, etc.)about the synchronization
 * 
 * 2.	Synchronization information 
 * Save synchronization information and metadata (itemid, hashcode, etc.) to make synchronization session working
 * 
 * 3.	Last operation information
 * Saves the last operation and result information
 * 
 * 4.	History
 * Saves history about synchronization result
 */
public class SyncProvider extends BAbstractDatabaseComponent
{
    private static final String TAG = SyncProvider.class.getName() + " - ";

    /**
     * Identifier returned by getProviderId; the base component receives it through that override
     * rather than reading the constant directly.
     */
    public static final String PROVIDER_ID = "sync";
    /**
     * Schema version returned by getProviderVersion. It must equal the value onUpgrade's last step
     * leaves in vCurrentVersion (26 becomes 27). A new upgrade step needs both a new block at the
     * end of onUpgrade and a bump of this constant, or the new block will never be reached.
     */
    public static final int PROVIDER_VERSION = 27;

    /**
     * Monitor for every read and write of mCurrentSyncInf in query, insert, update and delete.
     * Because it is static, it serializes access across all provider instances in the process, not
     * just within one.
     */
    private static Object mLock = new Object();
    /**
     * The only current-sync state the provider holds. It is never written to SQLite, so it starts
     * as null in each new process; insert replaces it, update edits it only when present, and
     * delete resets it to null.
     */
    private static TCurrentSyncInf mCurrentSyncInf = null;

    /**
     * Resolves incoming URIs to the integer codes below; URIs that match no registered pattern
     * yield NO_MATCH, which each switch sends to its default branch and an
     * IllegalArgumentException.
     */
    private static final UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Each table has a collection code for its path and an item code for the same path followed by
     * a numeric id. The values only need to be distinct, because they serve solely as switch
     * labels.
     */
    private static final int ACCOUNT = 1;
    private static final int ACCOUNT_ID = 2;
    private static final int HISTORY = 3;
    private static final int HISTORY_ID = 4;
    private static final int HISTORY_DATABASE = 5;
    private static final int HISTORY_DATABASE_ID = 6;

    private static final int SYNC_INF = 7;
    private static final int SYNC_INF_ID = 8;

    private static final int SYNC_IDS = 9;
    private static final int SYNC_IDS_ID = 10;

    private static final int SETTINGSSERVICEINFO_IDS = 11;
    private static final int SETTINGSSERVICEINFO_IDS_ID = 12;

    private static final int CONTACT_REVISION = 13;
    private static final int CONTACT_REVISION_ID = 14;

    private static final int SYNC_LAST_OPERATION = 16;
    private static final int SYNC_LAST_OPERATION_ID = 17;

    /**
     * Registered without a numeric-id variant. Queries, inserts, updates and deletes on this path
     * act on mCurrentSyncInf in memory and never touch the database.
     */
    private static final int CURRENT_SYNC_INF = 15;

    private static final int STORAGE = 18;
    private static final int STORAGE_ID = 19;

    private static final int ADDITIONAL_FIELD = 20;
    private static final int ADDITIONAL_FIELD_ID = 21;

    /**
     * Inclusive bounds of the return codes counted as successful operations.
     * saveSyncLastOperations uses them to split results into two groups, and
     * cleanSyncLastOperations binds them as query arguments; 200 and 299 count as OK, 199 and 300
     * do not.
     */
    private static final int MIN_OK_RET_CMD_CODE = 200;
    private static final int MAX_OK_RET_CMD_CODE = 299;

    static
    {
        // All patterns share one authority and differ only by path under "sync/". The "#" wildcard
        // matches only a numeric segment, so an item URI such as ".../sync/history/12" resolves to
        // HISTORY_ID, while ".../sync/history/abc" matches nothing.
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/account", ACCOUNT);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/account/#", ACCOUNT_ID);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/history", HISTORY);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/history/#", HISTORY_ID);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/databasehistory", HISTORY_DATABASE);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/databasehistory/#", HISTORY_DATABASE_ID);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/syncinf", SYNC_INF);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/syncinf/#", SYNC_INF_ID);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/syncids", SYNC_IDS);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/syncids/#", SYNC_IDS_ID);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/settingsserviceinfo", SETTINGSSERVICEINFO_IDS);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/settingsserviceinfo/#", SETTINGSSERVICEINFO_IDS_ID);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/contactrevision", CONTACT_REVISION);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/contactrevision/#", CONTACT_REVISION_ID);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/synclastoperation", SYNC_LAST_OPERATION);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/synclastoperation/#", SYNC_LAST_OPERATION_ID);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/currentsyncinf", CURRENT_SYNC_INF);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/storage", STORAGE);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/storage/#", STORAGE_ID);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/additionalfield", ADDITIONAL_FIELD);
        URL_MATCHER.addURI("uk.co.ee.clonephone.provider", "sync/additionalfield/#", ADDITIONAL_FIELD_ID);
    }


    public SyncProvider()
    {
        super();
    }

    /**
     * Creates every table in its current form. Each statement uses CREATE TABLE IF NOT EXISTS, so
     * onUpgrade can call this method again after dropping some tables: only the dropped ones are
     * rebuilt, and the others keep their rows and their existing columns.
     */
    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        String vQuery;

        // Account table holding credentials, server endpoints, flags and spare data columns.
        // onUpgrade's version-20 step rewrites username, password, passcode and msisdn as
        // encrypted text, so readers of existing rows may receive ciphertext in those columns.
        vQuery = "CREATE TABLE IF NOT EXISTS " + "account";
        vQuery += " (";
        vQuery += BaseColumns._ID + " INTEGER PRIMARY KEY,";
        vQuery += "label" + " TEXT,";
        vQuery += "username" + " TEXT,";
        vQuery += "password" + " TEXT,";
        vQuery += "server" + " TEXT,";
        vQuery += "serverWifi" + " TEXT,";
        vQuery += "database" + " TEXT,";
        vQuery += "msisdn" + " TEXT,";
        vQuery += "icon" + " INTEGER,";
        vQuery += "type" + " INTEGER,";
        vQuery += "iparam" + " INTEGER,";
        vQuery += "selected" + " INTEGER,";
        vQuery += "roaming" + " INTEGER,";
        vQuery += "wifi" + " INTEGER,";
        vQuery += "autosync" + " INTEGER,";
        vQuery += "syncing" + " INTEGER,";
        vQuery += "syncstatus" + " INTEGER,";
        vQuery += "userstatus" + " INTEGER,";
        vQuery += "userclass" + " INTEGER,";
        vQuery += "userclassstatus" + " INTEGER,";
        vQuery += "devicekey" + " TEXT,";
        vQuery += "profileid" + " INTEGER,";
        vQuery += "passcode" + " TEXT,";
        vQuery += "featuretype" + " INTEGER,";
        vQuery += "data1" + " TEXT,";
        vQuery += "data2" + " TEXT,";
        vQuery += "data3" + " TEXT,";
        vQuery += "data4" + " TEXT,";
        vQuery += "data5" + " TEXT,";
        vQuery += "data6" + " TEXT,";
        vQuery += "data7" + " TEXT,";
        vQuery += "useremail" + " TEXT,";
        vQuery += "mncmcc" + " TEXT,";
        vQuery += "sim_id" + " TEXT,";
        vQuery += "existinguser" + " INTEGER";
        vQuery += " );";
        db.execSQL(vQuery);

        // One row per recorded sync run. The databasehistory rows for a run refer back to this
        // table's _id through their syncId column.
        vQuery = "CREATE TABLE IF NOT EXISTS " + "history";
        vQuery += " (";
        vQuery += BaseColumns._ID + " INTEGER PRIMARY KEY,";
        vQuery += "dbId" + " INTEGER,";
        vQuery += "status" + " INTEGER,";

        vQuery += "date" + " INTEGER,";
        vQuery += "duration" + " INTEGER,";
        vQuery += "size" + " INTEGER,";
        vQuery += "type" + " INTEGER,";
        vQuery += "itemaction" + " INTEGER,";
        vQuery += "itemname" + " TEXT,";

        vQuery += "auto" + " INTEGER";
        vQuery += ");";
        db.execSQL(vQuery);

        // Per-database counts for a history row: three per-run and three cumulative figures for
        // each side. The "first" column defaults to 1 when an insert omits it.
        vQuery = "CREATE TABLE IF NOT EXISTS " + "databasehistory";
        vQuery += " (";
        vQuery += BaseColumns._ID + " INTEGER PRIMARY KEY,";
        vQuery += "syncId" + " INTEGER,";
        vQuery += "database" + " TEXT,";
        vQuery += "databaseId" + " INTEGER,";
        vQuery += "syncMode" + " INTEGER,";
        vQuery += "status" + " INTEGER,";
        vQuery += "first" + " INTEGER default '1',";

        vQuery += "clientAdded" + " INTEGER,";
        vQuery += "clientUpdated" + " INTEGER,";
        vQuery += "clientDeleted" + " INTEGER,";
        vQuery += "serverAdded" + " INTEGER,";
        vQuery += "serverUpdated" + " INTEGER,";
        vQuery += "serverDeleted" + " INTEGER,";

        vQuery += "clientAddedTotal" + " INTEGER,";
        vQuery += "clientUpdatedTotal" + " INTEGER,";
        vQuery += "clientDeletedTotal" + " INTEGER,";
        vQuery += "serverAddedTotal" + " INTEGER,";
        vQuery += "serverUpdatedTotal" + " INTEGER,";
        vQuery += "serverDeletedTotal" + " INTEGER";
        vQuery += ");";
        db.execSQL(vQuery);

        vQuery = "CREATE TABLE IF NOT EXISTS " + "syncinf";
        vQuery += " (";
        vQuery += BaseColumns._ID + " INTEGER PRIMARY KEY,";
        vQuery += "dbId" + " INTEGER,";
        vQuery += "lastStartSync" + " INTEGER,";
        vQuery += "lastEndSync" + " INTEGER";
        vQuery += ");";
        db.execSQL(vQuery);

        // Item mapping table keyed by dbId plus item and sync identifiers. The status column
        // defaults to 0, which matches the default the version-7 upgrade adds with ALTER TABLE.
        vQuery = "CREATE TABLE IF NOT EXISTS " + "syncids";
        vQuery += " (";
        vQuery += BaseColumns._ID + " INTEGER PRIMARY KEY,";
        vQuery += "dbId" + " INTEGER,";
        vQuery += "syncId" + " TEXT,";
        vQuery += "itemId" + " TEXT,";
        vQuery += "hashcode" + " INTEGER,";
        vQuery += "status" + " INTEGER default '0',";
        vQuery += "extraLParam" + " INTEGER,";
        vQuery += "extraSParam" + " TEXT,";
        vQuery += "syncDate" + " INTEGER";
        vQuery += ");";
        db.execSQL(vQuery);

        vQuery = "CREATE TABLE IF NOT EXISTS " + "settingsserviceinfo";
        vQuery += " (";
        vQuery += BaseColumns._ID + " INTEGER PRIMARY KEY,";
        vQuery += "appstatus" + " TEXT,";
        vQuery += "appstatuswifi" + " TEXT,";
        vQuery += "data1" + " TEXT";
        vQuery += ");";
        db.execSQL(vQuery);

        vQuery = "CREATE TABLE IF NOT EXISTS " + "contactrevision";
        vQuery += " (";
        vQuery += BaseColumns._ID + " INTEGER PRIMARY KEY,";
        vQuery += "rawcontactid" + " INTEGER,";
        vQuery += "rawcontactversion" + " INTEGER,";
        vQuery += "revision" + " INTEGER";
        vQuery += ");";
        db.execSQL(vQuery);

        // Stores recent per-item operation results. cleanSyncLastOperations orders these rows by
        // _id to decide which ones are newest, so the insertion order determines which rows
        // survive a trim.
        vQuery = "CREATE TABLE IF NOT EXISTS " + "synclastoperation";
        vQuery += " (";
        vQuery += BaseColumns._ID + " INTEGER PRIMARY KEY,";
        vQuery += "dbId" + " INTEGER,";
        vQuery += "cmd" + " INTEGER,";
        vQuery += "info" + " TEXT,";
        vQuery += "localID" + " TEXT,";
        vQuery += "operatorType" + " INTEGER,";
        vQuery += "remoteID" + " TEXT,";
        vQuery += "retCmdCode" + " INTEGER,";
        vQuery += "storageDate" + " INTEGER,";
        vQuery += "syncDate" + " INTEGER";
        vQuery += ");";
        db.execSQL(vQuery);

        // The only table declared AUTOINCREMENT, so SQLite never reuses a deleted storage _id. The
        // other tables use a plain INTEGER PRIMARY KEY, where a new row can take the id of a
        // deleted row that held the highest id.
        vQuery = "CREATE TABLE IF NOT EXISTS " + "storage";
        vQuery += " (";
        vQuery += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        vQuery += "type" + " INTEGER,";
        vQuery += "availablespace" + " INTEGER, ";
        vQuery += "occupiedspace" + " INTEGER, ";
        vQuery += "number" + " INTEGER";
        vQuery += ");";
        db.execSQL(vQuery);

        vQuery = "CREATE TABLE IF NOT EXISTS " + "additionalfield";
        vQuery += " (";
        vQuery += BaseColumns._ID + " INTEGER PRIMARY KEY,";
        vQuery += "itemid" + " TEXT,";
        vQuery += "dbId" + " INTEGER,";
        vQuery += "version" + " INTEGER,";
        vQuery += "hashcode" + " TEXT,";
        vQuery += "lastmodified" + " INTEGER";
        vQuery += ");";
        db.execSQL(vQuery);
    }

    /**
     * Each block checks the running version, applies one schema change and advances the counter,
     * so a single call can chain from any supported old version to the current one. For example,
     * oldVersion 24 adds mncmcc, then creates additionalfield, then adds data7 and useremail, and
     * ends at 27. Blocks must stay in ascending order, because each one relies on the columns that
     * earlier blocks added.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        if (AppConfig.DEBUG)
        {
            Log.w("CLONEPHONE_SRV", TAG + "Upgrading database from version " + oldVersion + " to " + newVersion);
        }

        // Upgrade sync
        int vCurrentVersion = oldVersion;
        // Version 1 jumps straight to 7, skipping the version-5 drop and rebuild. From there, the
        // version-7 block and every later step still run in order.
        if (vCurrentVersion == 1)
        {
            vCurrentVersion = 7;
        }
        // Versions 2 through 4 carry no schema change and only advance the counter, so they fall
        // through to the destructive version-5 rebuild.
        if (vCurrentVersion == 2)
        {
            vCurrentVersion++;
        }

        if (vCurrentVersion == 3)
        {
            vCurrentVersion++;
        }

        if (vCurrentVersion == 4)
        {
            vCurrentVersion++;
        }

        // Drops the five original tables and rebuilds them through onCreate. Old rows are lost.
        // onCreate builds the current schema, so the version then jumps to PROVIDER_VERSION.
        if (vCurrentVersion == 5)
        {
            if (AppConfig.DEBUG)
            {
                Log.w("CLONEPHONE_SRV", TAG + "Upgrading database from version " + oldVersion + " to 6 which will destroy all old data");
            }
            db.execSQL("DROP TABLE IF EXISTS account");
            db.execSQL("DROP TABLE IF EXISTS history");
            db.execSQL("DROP TABLE IF EXISTS databasehistory");
            db.execSQL("DROP TABLE IF EXISTS syncinf");
            db.execSQL("DROP TABLE IF EXISTS syncids");
            onCreate(db);
            vCurrentVersion = PROVIDER_VERSION;
        }
        if (vCurrentVersion == 6)
        {
            vCurrentVersion++;
        }
        // Adds the three columns that onCreate already includes for syncids. This block runs only
        // on databases that started below version 8 and did not pass through the version-5
        // rebuild.
        if (vCurrentVersion == 7)
        {
            db.execSQL("ALTER TABLE syncids ADD COLUMN status INTEGER default '0'");
            db.execSQL("ALTER TABLE syncids ADD COLUMN extraLParam INTEGER");
            db.execSQL("ALTER TABLE syncids ADD COLUMN extraSParam TEXT");
            vCurrentVersion++;
        }
        // Written as "< 9" rather than "== 9", so any version that reaches this point below 9
        // gains serverWifi once; the increment then moves version 8 to 9.
        if (vCurrentVersion < 9)
        {
            db.execSQL("ALTER TABLE account ADD COLUMN serverWifi TEXT");
            vCurrentVersion++;
        }
        // Creates settingsserviceinfo without data1. That column arrives two steps later in the
        // version-12 block, so the two steps must stay in this order.
        if (vCurrentVersion == 9)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS settingsserviceinfo (_id INTEGER PRIMARY KEY,appstatus TEXT,appstatuswifi TEXT);");
            vCurrentVersion++;
        }
        if (vCurrentVersion == 10)
        {
            db.execSQL("ALTER TABLE syncids ADD COLUMN syncDate INTEGER");
            vCurrentVersion++;
        }
        if (vCurrentVersion == 11)
        {
            db.execSQL("ALTER TABLE account ADD COLUMN msisdn TEXT");
            vCurrentVersion++;
        }
        if (vCurrentVersion == 12)
        {
            db.execSQL("ALTER TABLE settingsserviceinfo ADD COLUMN data1 TEXT");
            vCurrentVersion++;
        }
        if (vCurrentVersion == 13)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS contactrevision (_id INTEGER PRIMARY KEY,rawcontactid INTEGER,rawcontactversion INTEGER,revision INTEGER);");
            vCurrentVersion++;
        }
        if (vCurrentVersion == 14)
        {
            db.execSQL("ALTER TABLE history ADD COLUMN itemaction INTEGER");
            db.execSQL("ALTER TABLE history ADD COLUMN itemname TEXT");
            vCurrentVersion++;
        }
        if (vCurrentVersion == 15)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS synclastoperation (_id INTEGER PRIMARY KEY,dbId INTEGER,cmd INTEGER,info TEXT,localID TEXT,operatorType INTEGER,remoteID TEXT,retCmdCode INTEGER,storageDate INTEGER,syncDate INTEGER);");

            vCurrentVersion++;
        }
        // Version 16 creates storage, adds the extended account columns in one step, and then
        // jumps to 20. The counter skips 17 through 19.
        if (vCurrentVersion == 16)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,availablespace INTEGER, occupiedspace INTEGER, number INTEGER);");

            db.execSQL("ALTER TABLE account ADD COLUMN syncstatus INTEGER");
            db.execSQL("ALTER TABLE account ADD COLUMN userstatus INTEGER");
            db.execSQL("ALTER TABLE account ADD COLUMN userclass INTEGER");
            db.execSQL("ALTER TABLE account ADD COLUMN userclassstatus INTEGER");
            db.execSQL("ALTER TABLE account ADD COLUMN devicekey TEXT");
            db.execSQL("ALTER TABLE account ADD COLUMN profileid INTEGER");
            db.execSQL("ALTER TABLE account ADD COLUMN passcode TEXT");
            db.execSQL("ALTER TABLE account ADD COLUMN featuretype INTEGER");
            db.execSQL("ALTER TABLE account ADD COLUMN data1 TEXT");
            db.execSQL("ALTER TABLE account ADD COLUMN data2 TEXT");
            db.execSQL("ALTER TABLE account ADD COLUMN data3 TEXT");
            db.execSQL("ALTER TABLE account ADD COLUMN data4 TEXT");
            db.execSQL("ALTER TABLE account ADD COLUMN data5 TEXT");

            // Sets the counter explicitly instead of incrementing it, so the version-20 encryption
            // step that follows runs next.
            vCurrentVersion = 20;
        }

        // Version 20 encrypts existing account credentials in place. It runs only while stepping
        // through this version, so each upgrade path passes through it a single time; databases
        // created fresh by onCreate never enter it.
        if (vCurrentVersion == 20)
        {
            // When AppConfig.TEE is empty the rows are left as they are, but the counter still
            // advances below, so later upgrades will not revisit this step.
            if (!TextUtils.isEmpty(AppConfig.TEE))
            {
                if (AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE_SRV", TAG + "Upgrading database from version " + oldVersion + " to " + vCurrentVersion + " which will encode few data");
                }

                // Encrypt all stored data
                Cursor vCur = db.query("account", null, null, null, null, null, null);

                if (vCur != null)
                {

                    while (vCur.moveToNext())
                    {
                        // The _id is read first so the update below can target exactly this row;
                        // the cursor is read while rows are being updated on the same database.
                        int vId = vCur.getInt(vCur.getColumnIndex(BaseColumns._ID));

                        String vPassCode = vCur.getString(vCur.getColumnIndex("passcode"));
                        String vUsername = vCur.getString(vCur.getColumnIndex("username"));
                        String vPassword = vCur.getString(vCur.getColumnIndex("password"));
                        String vMsisdn = vCur.getString(vCur.getColumnIndex("msisdn"));

                        ContentValues vValues = new ContentValues();

                        // Only non-empty values are encrypted and put into the update; null or
                        // empty fields stay untouched. For example, a row with a password but no
                        // passcode gets a single-column update.
                        if (!TextUtils.isEmpty(vPassCode))
                        {
                            vPassCode = BlowFishTool.encrypt(vPassCode, AppConfig.TEE);
                            vValues.put("passcode", vPassCode);
                        }

                        if (!TextUtils.isEmpty(vUsername))
                        {
                            vUsername = BlowFishTool.encrypt(vUsername, AppConfig.TEE);
                            vValues.put("username", vUsername);
                        }

                        if (!TextUtils.isEmpty(vPassword))
                        {
                            vPassword = BlowFishTool.encrypt(vPassword, AppConfig.TEE);
                            vValues.put("password", vPassword);
                        }

                        if (!TextUtils.isEmpty(vMsisdn))
                        {
                            vMsisdn = BlowFishTool.encrypt(vMsisdn, AppConfig.TEE);
                            vValues.put("msisdn", vMsisdn);
                        }

                        // A row whose four fields are all empty produces no ContentValues entries
                        // and is skipped. Issuing an update with an empty ContentValues would
                        // fail, so this check is required.
                        if (0 != vValues.size())
                        {
                            int vcountUpdate = db.update("account", vValues, BaseColumns._ID + "=?", new String[]
                            {
                                String.valueOf(vId)
                            });
                            if (AppConfig.DEBUG)
                            {
                                Log.d("CLONEPHONE_SRV", TAG + "Database updating : Encryption of " + vcountUpdate + " row(s).");
                            }
                        }
                    }
                }
                vCur.close();
            }
            vCurrentVersion++;
        }

        // ================================================================
        // DON'T FORGET TO INCREMENT PROVIDER_VERSION WHEN ADDING NEW UPGRADE
        // ================================================================

        if (vCurrentVersion == 21)
        {
            // Steps 21 through 26 each add columns or tables that onCreate already declares, which
            // keeps upgraded databases in line with freshly created ones.
            db.execSQL("ALTER TABLE account ADD COLUMN sim_id TEXT");
            vCurrentVersion++;
        }

        // Version 22 changes nothing and only advances the counter.
        if (vCurrentVersion == 22)
        {
            vCurrentVersion++;
        }

        if (vCurrentVersion == 23)
        {
            db.execSQL("ALTER TABLE account ADD COLUMN existinguser INTEGER");
            db.execSQL("ALTER TABLE account ADD COLUMN data6 TEXT");
            vCurrentVersion++;
        }

        if (vCurrentVersion == 24)
        {
            db.execSQL("ALTER TABLE account ADD COLUMN mncmcc TEXT");
            vCurrentVersion++;
        }

        if (vCurrentVersion == 25)
        {
            // Drops the contactphoto table, which onCreate never creates, and adds additionalfield
            // in its place.
            db.execSQL("DROP TABLE IF EXISTS contactphoto");
            db.execSQL("CREATE TABLE IF NOT EXISTS additionalfield (_id INTEGER PRIMARY KEY,itemid TEXT,dbId INTEGER,version INTEGER,hashcode TEXT, lastmodified INTEGER);");
            vCurrentVersion++;
        }

        if (vCurrentVersion == 26)
        {
            db.execSQL("ALTER TABLE account ADD COLUMN data7 TEXT");
            db.execSQL("ALTER TABLE account ADD COLUMN useremail TEXT");
            vCurrentVersion++;
        }
        // DON'T FORGET TO INCREMENT PROVIDER_VERSION WHEN ADDING NEW UPGRADE
    }

    /**
     * Hands the base component this provider's identifier.
     */
    @Override
    public String getProviderId()
    {
        return PROVIDER_ID;
    }

    /**
     * Hands the base component the schema version, and onUpgrade must end at this same value.
     */
    @Override
    public int getProviderVersion()
    {
        return PROVIDER_VERSION;
    }

    /**
     * Builds a SQLiteQueryBuilder for the matched table, runs it on the readable database and
     * returns the cursor. Account and storage cursors are registered for change notifications on
     * the requested URI. The current-sync path returns at once with a cursor over an in-memory
     * copy. Unknown URIs throw IllegalArgumentException before the database is opened.
     */
    @Override
    public Cursor query(final Uri a_Url, final String[] a_Projection, final String a_Selection, final String[] a_SelectionArgs, final String a_Sort)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy = "";
        boolean vNotify = false;

        if (AppConfig.DEBUG)
        {
            Log.i("CLONEPHONE_SRV", TAG + "Query a_Url " + a_Url);
        }
        // Generate the body of the query
        switch (URL_MATCHER.match(a_Url))
        {
            // vNotify is set only for account and storage paths, so only those cursors react when
            // insert, update or delete report a change on the same URI.
            case ACCOUNT:
                qb.setTables("account");
                vNotify = true;
                break;
            // The item id is appended to the WHERE clause directly; UriMatcher's "#" guarantees it
            // is numeric. Any caller selection is ANDed after it, so ".../sync/account/3" with
            // selection "type=?" reads only row 3, and only if its type matches.
            case ACCOUNT_ID:
                qb.setTables("account");
                qb.appendWhere(BaseColumns._ID + "=" + a_Url.getLastPathSegment());
                vNotify = true;
                break;
            case HISTORY:
                qb.setTables("history");
                break;
            case HISTORY_ID:
                qb.setTables("history");
                qb.appendWhere(BaseColumns._ID + "=" + a_Url.getLastPathSegment());
                break;
            case HISTORY_DATABASE:
                qb.setTables("databasehistory");
                break;
            case HISTORY_DATABASE_ID:
                qb.setTables("databasehistory");
                qb.appendWhere(BaseColumns._ID + "=" + a_Url.getLastPathSegment());
                break;
            case SYNC_INF:
                qb.setTables("syncinf");
                break;
            case SYNC_INF_ID:
                qb.setTables("syncinf");
                qb.appendWhere(BaseColumns._ID + "=" + a_Url.getLastPathSegment());
                break;
            case SYNC_IDS:
                qb.setTables("syncids");
                break;
            case SYNC_IDS_ID:
                qb.setTables("syncids");
                qb.appendWhere(BaseColumns._ID + "=" + a_Url.getLastPathSegment());
                break;
            case SETTINGSSERVICEINFO_IDS:
                qb.setTables("settingsserviceinfo");
                break;
            case SETTINGSSERVICEINFO_IDS_ID:
                qb.setTables("settingsserviceinfo");
                qb.appendWhere(BaseColumns._ID + "=" + a_Url.getLastPathSegment());
                break;
            case CONTACT_REVISION:
                qb.setTables("contactrevision");
                break;
            case CONTACT_REVISION_ID:
                qb.setTables("contactrevision");
                qb.appendWhere(BaseColumns._ID + "=" + a_Url.getLastPathSegment());
                break;
            // Returns under the lock and never reaches the database. The cursor receives a clone,
            // so later insert or update calls cannot change values a reader already holds; when no
            // sync is recorded, a null is passed instead.
            case CURRENT_SYNC_INF:
                synchronized (mLock)
                {
                    if (null == mCurrentSyncInf)
                    {
                        return new CurrentSyncInfCursor(null);
                    }
                    return new CurrentSyncInfCursor(mCurrentSyncInf.clone());
                }
            case SYNC_LAST_OPERATION:
                qb.setTables("synclastoperation");
                break;
            case SYNC_LAST_OPERATION_ID:
                qb.setTables("synclastoperation");
                qb.appendWhere(BaseColumns._ID + "=" + a_Url.getLastPathSegment());
                break;
            case STORAGE:
                qb.setTables("storage");
                vNotify = true;
                break;
            case STORAGE_ID:
                qb.setTables("storage");
                qb.appendWhere(BaseColumns._ID + "=" + a_Url.getLastPathSegment());
                vNotify = true;
                break;
            case ADDITIONAL_FIELD:
                qb.setTables("additionalfield");
                break;
            case ADDITIONAL_FIELD_ID:
                qb.setTables("additionalfield");
                qb.appendWhere(BaseColumns._ID + "=" + a_Url.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        // If no sort order is specified use the default
        if (!TextUtils.isEmpty(a_Sort))
        {
            // An empty orderBy makes SQLiteQueryBuilder omit the ORDER BY clause, so SQLite's
            // natural order applies unless the caller passes a sort.
            orderBy = a_Sort;
        }

        // Get the database and run the query
        SQLiteDatabase db = _openHelper.getReadableDatabase();

        // Any caller selection and its arguments are combined with any WHERE that appendWhere set
        // above.
        Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, null, null, orderBy);

        // setNotificationUri is called only when vNotify is set; history and the other tables
        // return cursors that are not registered for change notifications.
        if (vNotify)
        {
            // Tells the Cursor what Uri to watch, so it knows when its source
            // data changes
            c.setNotificationUri(getContext().getContentResolver(), a_Url);
        }
        return c;
    }

    /**
     * Maps each matched code to a MIME type, with a "cursor.dir" form for collection paths and a
     * "cursor.item" form for single rows. CURRENT_SYNC_INF reports the item form, since it always
     * stands for at most one record.
     */
    @Override
    public String getType(final Uri a_Url)
    {
        switch (URL_MATCHER.match(a_Url))
        {
            case ACCOUNT:
                return "vnd.dalvato.cursor.dir/vnd.voxsync.account";
            case ACCOUNT_ID:
                return "vnd.dalvato.cursor.item/vnd.voxsync.account";
            case HISTORY:
                return "vnd.dalvato.cursor.dir/vnd.voxsync.history";
            case HISTORY_ID:
                return "vnd.dalvato.cursor.item/vnd.voxsync.history";
            case HISTORY_DATABASE:
                return "vnd.dalvato.cursor.dir/vnd.voxsync.databasehistory";
            case HISTORY_DATABASE_ID:
                return "vnd.dalvato.cursor.item/vnd.voxsync.databasehistory";
            case SYNC_INF:
                return "vnd.dalvato.cursor.dir/vnd.voxsync.syncinf";
            case SYNC_INF_ID:
                return "vnd.dalvato.cursor.item/vnd.voxsync.syncinf";
            case SYNC_IDS:
                return "vnd.dalvato.cursor.dir/vnd.voxsync.syncids";
            case SYNC_IDS_ID:
                return "vnd.dalvato.cursor.item/vnd.voxsync.syncids";
            case SETTINGSSERVICEINFO_IDS:
                return "vnd.dalvato.cursor.dir/vnd.voxsync.settingsserviceinfo";
            case SETTINGSSERVICEINFO_IDS_ID:
                return "vnd.dalvato.cursor.item/vnd.voxsync.settingsserviceinfo";
            case CONTACT_REVISION:
                return "vnd.dalvato.cursor.dir/vnd.voxsync.contactrevision";
            case CONTACT_REVISION_ID:
                return "vnd.dalvato.cursor.item/vnd.voxsync.contactrevision";
            case CURRENT_SYNC_INF:
                return "vnd.dalvato.cursor.item/vnd.voxsync.currentsyncinf";
            case SYNC_LAST_OPERATION:
                return "vnd.dalvato.cursor.dir/vnd.voxsync.synclastoperation";
            case SYNC_LAST_OPERATION_ID:
                return "vnd.dalvato.cursor.dir/vnd.voxsync.synclastoperation";
            case STORAGE:
                return "vnd.dalvato.cursor.dir/vnd.voxsync.storage";
            case STORAGE_ID:
                return "vnd.dalvato.cursor.item/vnd.voxsync.storage";
            case ADDITIONAL_FIELD:
                return "vnd.dalvato.cursor.dir/vnd.voxsync.additionalfield";
            case ADDITIONAL_FIELD_ID:
                return "vnd.dalvato.cursor.item/vnd.voxsync.additionalfield";
            default:
                throw new IllegalArgumentException("Unknown URL " + a_Url);
        }
    }

    /**
     * Inserts one row into the table matched by a collection URI and returns that URI with the new
     * row id appended, for example ".../history/42". Item URIs with a numeric suffix are not
     * accepted here and throw IllegalArgumentException.
     */
    @Override
    public Uri insert(final Uri a_Url, final ContentValues a_InitialValues)
    {
        boolean vNotify = false;
        long vRowId;
        ContentValues values;
        Uri vInsertedUri;
        if (AppConfig.DEBUG)
        {
            Log.i("CLONEPHONE_SRV", TAG + "Insert a_Url " + a_Url);
        }
        // Validate the requested a_Url
        if (a_InitialValues != null)
        {
            // Works on a copy, so neither the caller's ContentValues nor a null argument changes
            // what reaches the database; a null becomes an empty set of values.
            values = new ContentValues(a_InitialValues);
        }
        else
        {
            values = new ContentValues();
        }
        // Each branch calls URL_MATCHER.match again. The branch order has no effect on the result,
        // because each URI yields a single code.
        if (URL_MATCHER.match(a_Url) == ACCOUNT)
        {
            vRowId = _openHelper.getWritableDatabase().insert("account", "account", values);
            vInsertedUri = Sync.Account.CONTENT_URI;
            vNotify = true;
        }
        else if (URL_MATCHER.match(a_Url) == HISTORY)
        {
            vRowId = _openHelper.getWritableDatabase().insert("history", "history", values);
            vInsertedUri = Sync.History.CONTENT_URI;
        }
        else if (URL_MATCHER.match(a_Url) == HISTORY_DATABASE)
        {
            vRowId = _openHelper.getWritableDatabase().insert("databasehistory", "databasehistory", values);
            vInsertedUri = Sync.DatabaseHistory.CONTENT_URI;
        }
        else if (URL_MATCHER.match(a_Url) == SYNC_INF)
        {
            vRowId = _openHelper.getWritableDatabase().insert("syncinf", "syncinf", values);
            vInsertedUri = Sync.LastSyncInf.CONTENT_URI;
        }
        else if (URL_MATCHER.match(a_Url) == SYNC_IDS)
        {
            vRowId = _openHelper.getWritableDatabase().insert("syncids", "syncids", values);
            vInsertedUri = Sync.Ids.CONTENT_URI;
        }
        else if (URL_MATCHER.match(a_Url) == SETTINGSSERVICEINFO_IDS)
        {
            vRowId = _openHelper.getWritableDatabase().insert("settingsserviceinfo", "settingsserviceinfo", values);
            vInsertedUri = Sync.SettingsServiceInfo.CONTENT_URI;
        }
        else if (URL_MATCHER.match(a_Url) == CONTACT_REVISION)
        {
            vRowId = _openHelper.getWritableDatabase().insert("contactrevision", "contactrevision", values);
            vInsertedUri = Sync.ContactRevision.CONTENT_URI;
        }
        else if (URL_MATCHER.match(a_Url) == SYNC_LAST_OPERATION)
        {
            vRowId = _openHelper.getWritableDatabase().insert("synclastoperation", "synclastoperation", values);
            vInsertedUri = Sync.SyncLastOperation.CONTENT_URI;
        }
        else if (URL_MATCHER.match(a_Url) == CURRENT_SYNC_INF)
        {
            // Replaces any existing current-sync record with a new one instead of merging fields.
            // Both dbId and syncMode must be present in the values, because a missing key makes
            // getAsInteger return null, and unboxing that null into the int fields throws
            // NullPointerException.
            synchronized (mLock)
            {
                mCurrentSyncInf = new TCurrentSyncInf();
                mCurrentSyncInf.DbId = values.getAsInteger("dbId");
                mCurrentSyncInf.SyncMode = values.getAsInteger("syncMode");
            }
            // The in-memory record has no row id, so a fixed 1 is used; this makes the result URI
            // the current-sync URI followed by "/1" and keeps it clear of the failure check below.
            vRowId = 1;
            vInsertedUri = Sync.CurrentSyncInf.CONTENT_URI;
        }

        else if (URL_MATCHER.match(a_Url) == STORAGE)
        {
            vRowId = _openHelper.getWritableDatabase().insert("storage", "storage", values);
            vInsertedUri = Sync.Storage.CONTENT_URI;
            vNotify = true;
        }
        else if (URL_MATCHER.match(a_Url) == ADDITIONAL_FIELD)
        {
            vRowId = _openHelper.getWritableDatabase().insert("additionalfield", "additionalfield", values);
            vInsertedUri = Sync.AdditionalField.CONTENT_URI;
        }
        else
        {
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        // SQLiteDatabase.insert returns -1 on failure. Only positive ids produce a result URI and,
        // for account or storage, a change notification on that URI.
        if (vRowId > 0)
        {
            Uri contactUri = Uri.withAppendedPath(vInsertedUri, Long.toString(vRowId));

            if (vNotify)
            {
                // Notifies registered observers that rows were updated.
                getContext().getContentResolver().notifyChange(contactUri, null);
            }
            return contactUri;
        }
        // Failed inserts throw instead of returning null.
        throw new SQLException("Failed to insert row into " + a_Url);
    }

    /**
     * Deletes rows from the matched table and returns how many rows were removed. Item URIs
     * restrict the delete to one _id, and the current-sync path clears the in-memory record
     * instead. Account and storage deletes post change notifications on the URI passed in.
     */
    @Override
    public int delete(final Uri a_Url, final String where, final String[] whereArgs)
    {
        boolean vNotify = false;
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count;

        if (AppConfig.DEBUG)
        {
            Log.i("CLONEPHONE_SRV", TAG + "delete a_Url " + a_Url);
        }
        switch (URL_MATCHER.match(a_Url))
        {
            case ACCOUNT:
                count = db.delete("account", where, whereArgs);
                vNotify = true;
                getContext().getContentResolver().notifyChange(a_Url, null);
                break;
            case ACCOUNT_ID:
                String accountId = a_Url.getLastPathSegment();
                vNotify = true;
                // Prepends the id test to any caller clause; with id 7 and where "dbId=?", the
                // statement filters on "_id=7 AND (dbId=?)", and whereArgs still bind only to the
                // caller's placeholders.
                count = db.delete("account", BaseColumns._ID + "=" + accountId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                getContext().getContentResolver().notifyChange(a_Url, null);
                break;
            case HISTORY:
                count = db.delete("history", where, whereArgs);
                break;
            case HISTORY_ID:
                String historyId = a_Url.getLastPathSegment();
                count = db.delete("history", BaseColumns._ID + "=" + historyId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            case HISTORY_DATABASE:
                count = db.delete("databasehistory", where, whereArgs);
                break;
            case HISTORY_DATABASE_ID:
                String databasehistoryId = a_Url.getLastPathSegment();
                count = db.delete("databasehistory", BaseColumns._ID + "=" + databasehistoryId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            case SYNC_INF:
                count = db.delete("syncinf", where, whereArgs);
                break;
            case SYNC_INF_ID:
                String synInfId = a_Url.getLastPathSegment();
                count = db.delete("syncinf", BaseColumns._ID + "=" + synInfId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            case SYNC_IDS:
                count = db.delete("syncids", where, whereArgs);
                break;
            case SYNC_IDS_ID:
                String synIdId = a_Url.getLastPathSegment();
                count = db.delete("syncids", BaseColumns._ID + "=" + synIdId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            case SETTINGSSERVICEINFO_IDS:
                count = db.delete("settingsserviceinfo", where, whereArgs);
                break;
            case SETTINGSSERVICEINFO_IDS_ID:
                String settingsserviceinfoId = a_Url.getLastPathSegment();
                count = db.delete("settingsserviceinfo", BaseColumns._ID + "=" + settingsserviceinfoId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                    whereArgs);
                break;
            case CONTACT_REVISION:
                count = db.delete("contactrevision", where, whereArgs);
                break;
            case CONTACT_REVISION_ID:
                String contactrevisionId = a_Url.getLastPathSegment();
                count = db.delete("contactrevision", BaseColumns._ID + "=" + contactrevisionId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                    whereArgs);
                break;
            case SYNC_LAST_OPERATION:
                count = db.delete("synclastoperation", where, whereArgs);
                break;
            case SYNC_LAST_OPERATION_ID:
                String synclastoperationId = a_Url.getLastPathSegment();
                count = db.delete("synclastoperation", BaseColumns._ID + "=" + synclastoperationId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            // Reports 1 when a record existed and is now cleared, and 0 when nothing was set,
            // which mirrors the row count a table delete would return.
            case CURRENT_SYNC_INF:
                synchronized (mLock)
                {
                    if (null != mCurrentSyncInf)
                    {
                        mCurrentSyncInf = null;
                        count = 1;
                    }
                    else
                    {
                        count = 0;
                    }
                }
                break;
            case STORAGE:
                count = db.delete("storage", where, whereArgs);
                vNotify = true;
                getContext().getContentResolver().notifyChange(a_Url, null);
                break;
            case STORAGE_ID:
                String StorageId = a_Url.getLastPathSegment();
                vNotify = true;
                count = db.delete("storage", BaseColumns._ID + "=" + StorageId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                getContext().getContentResolver().notifyChange(a_Url, null);
                break;
            case ADDITIONAL_FIELD:
                count = db.delete("additionalfield", where, whereArgs);
                break;
            case ADDITIONAL_FIELD_ID:
                String contactphotoId = a_Url.getLastPathSegment();
                count = db.delete("additionalfield", BaseColumns._ID + "=" + contactphotoId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        // Only account and storage paths set vNotify, so observers of the other tables hear
        // nothing from deletes.
        if (vNotify)
        {
            // Notifies registered observers that rows were updated.
            getContext().getContentResolver().notifyChange(a_Url, null);
        }
        return count;
    }

    /**
     * Mirrors delete: it updates the matched table with an optional id restriction and returns the
     * affected row count. Account and storage changes are announced on the URI passed in.
     */
    @Override
    public int update(final Uri a_Url, final ContentValues a_Values, final String a_Where, final String[] a_WhereArgs)
    {
        boolean vNotify = false;
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count;

        if (AppConfig.DEBUG)
        {
            Log.i("CLONEPHONE_SRV", TAG + "update a_Url " + a_Url);
        }
        switch (URL_MATCHER.match(a_Url))
        {
            case ACCOUNT:
                count = db.update("account", a_Values, a_Where, a_WhereArgs);
                vNotify = true;
                getContext().getContentResolver().notifyChange(a_Url, null);
                break;
            case ACCOUNT_ID:
                String accountId = a_Url.getLastPathSegment();
                vNotify = true;
                count = db.update("account", a_Values, BaseColumns._ID + "=" + accountId + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
                getContext().getContentResolver().notifyChange(a_Url, null);
                break;
            case HISTORY:
                count = db.update("history", a_Values, a_Where, a_WhereArgs);
                break;
            case HISTORY_ID:
                String historyId = a_Url.getLastPathSegment();
                count =
                    db.update("history", a_Values, BaseColumns._ID + "=" + historyId + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
                break;
            case HISTORY_DATABASE:
                count = db.update("databasehistory", a_Values, a_Where, a_WhereArgs);
                break;
            case HISTORY_DATABASE_ID:
                String databasehistoryId = a_Url.getLastPathSegment();
                count =
                    db.update("databasehistory", a_Values, BaseColumns._ID + "=" + databasehistoryId + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""),
                        a_WhereArgs);
                break;
            case SYNC_INF:
                count = db.update("syncinf", a_Values, a_Where, a_WhereArgs);
                break;
            case SYNC_INF_ID:
                String synInfId = a_Url.getLastPathSegment();
                count =
                    db.update("syncinf", a_Values, BaseColumns._ID + "=" + synInfId + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
                break;
            case SYNC_IDS:
                count = db.update("syncids", a_Values, a_Where, a_WhereArgs);
                break;
            case SYNC_IDS_ID:
                String synIdId = a_Url.getLastPathSegment();
                count =
                    db.update("syncids", a_Values, BaseColumns._ID + "=" + synIdId + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
                break;
            case SETTINGSSERVICEINFO_IDS:
                count = db.update("settingsserviceinfo", a_Values, a_Where, a_WhereArgs);
                break;
            case SETTINGSSERVICEINFO_IDS_ID:
                String settingsserviceinfoId = a_Url.getLastPathSegment();
                count =
                    db.update("settingsserviceinfo", a_Values, BaseColumns._ID + "=" + settingsserviceinfoId + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""),
                        a_WhereArgs);
                break;
            case CONTACT_REVISION:
                count = db.update("contactrevision", a_Values, a_Where, a_WhereArgs);
                break;
            case CONTACT_REVISION_ID:
                String contactrevisionId = a_Url.getLastPathSegment();
                count =
                    db.update("contactrevision", a_Values, BaseColumns._ID + "=" + contactrevisionId + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""),
                        a_WhereArgs);
                break;
            case SYNC_LAST_OPERATION:
                count = db.update("synclastoperation", a_Values, a_Where, a_WhereArgs);
                break;
            case SYNC_LAST_OPERATION_ID:
                String synclastoperationId = a_Url.getLastPathSegment();
                count =
                    db.update("synclastoperation", a_Values, BaseColumns._ID + "=" + synclastoperationId + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""),
                        a_WhereArgs);
                break;
            // Changes the record in place only if insert created it earlier; when none exists, it
            // returns 0 and creates nothing. The same presence rule for dbId and syncMode applies
            // as in insert.
            case CURRENT_SYNC_INF:
                synchronized (mLock)
                {

                    if (null != mCurrentSyncInf)
                    {
                        mCurrentSyncInf.DbId = a_Values.getAsInteger("dbId");
                        mCurrentSyncInf.SyncMode = a_Values.getAsInteger("syncMode");
                        count = 1;
                    }
                    else
                    {
                        count = 0;
                    }
                }
                break;

            case STORAGE:
                count = db.update("storage", a_Values, a_Where, a_WhereArgs);
                vNotify = true;
                getContext().getContentResolver().notifyChange(a_Url, null);
                break;
            case STORAGE_ID:
                String StorageId = a_Url.getLastPathSegment();
                vNotify = true;
                count = db.update("storage", a_Values, BaseColumns._ID + "=" + StorageId + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
                getContext().getContentResolver().notifyChange(a_Url, null);
                break;
            case ADDITIONAL_FIELD:
                count = db.update("additionalfield", a_Values, a_Where, a_WhereArgs);
                break;
            case ADDITIONAL_FIELD_ID:
                String contactphotoId = a_Url.getLastPathSegment();
                count = db.update("additionalfield", a_Values, BaseColumns._ID + "=" + contactphotoId + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + a_Url);

        }

        if (vNotify)
        {
            // Notifies registered observers that rows were updated.
            getContext().getContentResolver().notifyChange(a_Url, null);
        }

        return count;

    }

    /**
     * Load the last history item
     * 
     * @param a_context
     *            the context
     * @return a History object
     */
    public static TVoxSyncHistory loadHistory(final Object a_context)
    {
        // Passes -1 so the overload below skips the id filter and returns the newest row by _id.
        return loadHistory(a_context, -1);
    }

    /**
     * Load an History item
     * 
     * @param a_context
     *            the context
     * @param a_Id
     *            the id of the item, if <=0 the last item is returned
     * @return a History object
     */
    public static TVoxSyncHistory loadHistory(final Object a_context, final long a_Id)
    {
        // Reads one history row and then attaches its per-database rows, matched by syncId. The
        // method returns null when no history row matches. Databases stays null, not an empty
        // list, when the row has no per-database entries. a_context must be a Context, because it
        // is cast without a check.
        TVoxSyncHistory vResult = null;
        String vSelection = null;
        if (a_Id > 0)
        {
            vSelection = BaseColumns._ID + "=" + a_Id;
        }

        // Sorting by _id descending makes moveToFirst land on the highest id, which is the most
        // recent insert when no id filter is set.
        Cursor managedCursor = ((Context) a_context).getContentResolver().query(Sync.History.CONTENT_URI, null, vSelection, null, BaseColumns._ID + " DESC");
        if ((managedCursor != null) && managedCursor.moveToFirst())
        {
            vResult = new TVoxSyncHistory();
            vResult.Id = managedCursor.getLong(managedCursor.getColumnIndexOrThrow(BaseColumns._ID));
            vResult.Date = managedCursor.getLong(managedCursor.getColumnIndexOrThrow("date"));
            vResult.Duration = managedCursor.getLong(managedCursor.getColumnIndexOrThrow("duration"));
            vResult.Type = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("type"));
            vResult.ItemAction = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("itemaction"));
            vResult.ItemName = managedCursor.getString(managedCursor.getColumnIndexOrThrow("itemname"));

            // The auto column stores 1 or 0, as addHistory writes it; any non-zero value reads as
            // true.
            int i = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("auto"));
            if (0 != i)
            {
                vResult.SyncAuto = true;
            }
            else
            {
                vResult.SyncAuto = false;
            }
            vResult.Error = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("status"));
            vResult.Size = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("size"));

            managedCursor.close();

            // Runs only after the history row has been read; its id selects the matching
            // databasehistory rows.
            managedCursor =
                ((Context) a_context).getContentResolver().query(Sync.DatabaseHistory.CONTENT_URI, null, "syncId" + "=?",
                    new String[]
                    {
                        Long.toString(vResult.Id)
                    }, null);

            if ((managedCursor != null) && managedCursor.moveToFirst())
            {
                vResult.Databases = new ArrayList(managedCursor.getCount());
                do
                {
                    TDataBaseParameters item = new TDataBaseParameters();

                    item.DbId = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("databaseId"));
                    item.nSyncTask = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("syncMode"));
                    item.LastError = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("status"));
                    item.FirstSync = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("first"));
                    // Layout of ResultsValues: row 0 holds the server counts for this run, row 1
                    // the server totals, row 2 the client counts for this run, and row 3 the
                    // client totals. Within a row, index 0 is added, 1 is deleted and 2 is
                    // updated. addDatabasesHistory writes with the same layout, so both methods
                    // must change together.
                    item.ResultsValues = new int[4][3];
                    item.ResultsValues[0][0] = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("serverAdded"));
                    item.ResultsValues[0][1] = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("serverDeleted"));
                    item.ResultsValues[0][2] = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("serverUpdated"));
                    item.ResultsValues[1][0] = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("serverAddedTotal"));
                    item.ResultsValues[1][1] = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("serverDeletedTotal"));
                    item.ResultsValues[1][2] = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("serverUpdatedTotal"));
                    item.ResultsValues[2][0] = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("clientAdded"));
                    item.ResultsValues[2][1] = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("clientDeleted"));
                    item.ResultsValues[2][2] = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("clientUpdated"));
                    item.ResultsValues[3][0] = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("clientAddedTotal"));
                    item.ResultsValues[3][1] = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("clientDeletedTotal"));
                    item.ResultsValues[3][2] = managedCursor.getInt(managedCursor.getColumnIndexOrThrow("clientUpdatedTotal"));
                    vResult.Databases.add(item);
                } while (managedCursor.moveToNext());

                managedCursor.close();
            }
            else
            {
                if (managedCursor != null)
                {
                    managedCursor.close();
                }
            }
        }
        else
        {
            if (managedCursor != null)
            {
                managedCursor.close();
            }
        }

        return vResult;
    }

    /**
     * History : add and item
     * 
     * @param a_context
     *            the context
     * @param a_id
     *            the account id
     * @param a_lastSyncDate
     *            the sync date
     * @param a_lastSyncDuration
     *            the sync duration
     * @param a_lastSyncType
     *            the sync type
     * @param a_lastSyncAuto
     *            is the sync was automatic
     * @param a_lastSyncError
     *            the last error
     * @param a_lastSyncSize
     *            the size of data exchange
     * @return the id of the new item
     */
    private static long addHistory(final Context a_context, final long a_id, final long a_lastSyncDate, final long a_lastSyncDuration, final int a_lastSyncType,
        final boolean a_lastSyncAuto, final int a_lastSyncError, final int a_lastSyncSize, final int a_LastSyncAction, final String a_LastSyncItemName)
    {
        // Builds a history row from the given figures and inserts it through the ContentResolver.
        // The account id parameter is not placed in the row.
        ContentValues values = new ContentValues();
        values.put("date", a_lastSyncDate);
        values.put("duration", a_lastSyncDuration);
        values.put("type", a_lastSyncType);
        values.put("status", a_lastSyncError);
        values.put("size", a_lastSyncSize);
        values.put("itemaction", a_LastSyncAction);
        values.put("itemname", a_LastSyncItemName);

        if (a_lastSyncAuto)
        {
            // Stored as 1 or 0 because SQLite has no boolean type; readers test for a non-zero
            // value.
            values.put("auto", 1L);
        }
        else
        {
            values.put("auto", 0L);
        }
        // Save history in the database
        Uri uri = a_context.getContentResolver().insert(Sync.History.CONTENT_URI, values);
        // The new row id is parsed from the last path segment of the URI that insert returns, and
        // it becomes the syncId that links the per-database rows.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * History : add a list of databases change
     * 
     * @param a_context
     *            the context
     * @param a_id
     *            the id of the history item
     * @param a_lastSyncDatabases
     *            the list of databases change
     */
    private static void addDatabasesHistory(final Context a_context, final long a_id, final ArrayList a_lastSyncDatabases)
    {
        if (a_lastSyncDatabases != null)
        {
            // A single ContentValues is reused for every item. Each pass puts every key again, so
            // no value from an earlier item is carried into the next insert.
            ContentValues values = new ContentValues();

            Iterator i = a_lastSyncDatabases.iterator();
            while (i.hasNext())
            {
                TDataBaseParameters item2 = (TDataBaseParameters) i.next();

                values.put("syncId", a_id);
                values.put("databaseId", item2.DbId);

                values.put("database", "");
                values.put("syncMode", item2.nSyncTask);
                values.put("status", item2.LastError);
                values.put("first", item2.FirstSync);

                // Unpacks ResultsValues using the layout loadHistory reads: index 2 of each row is
                // updated and index 1 is deleted, not the reverse.
                int vServerAdded = item2.ResultsValues[0][0];
                int vServerUpdated = item2.ResultsValues[0][2];
                int vServerDeleted = item2.ResultsValues[0][1];
                int vServerAddedTotal = item2.ResultsValues[1][0];
                int vServerUpdatedTotal = item2.ResultsValues[1][2];
                int vServerDeletedTotal = item2.ResultsValues[1][1];
                int vClientAdded = item2.ResultsValues[2][0];
                int vClientUpdated = item2.ResultsValues[2][2];
                int vClientDeleted = item2.ResultsValues[2][1];
                int vClientAddedTotal = item2.ResultsValues[3][0];
                int vClientUpdatedTotal = item2.ResultsValues[3][2];
                int vClientDeletedTotal = item2.ResultsValues[3][1];

                values.put("serverAdded", vServerAdded);
                values.put("serverUpdated", vServerUpdated);
                values.put("serverDeleted", vServerDeleted);
                values.put("serverAddedTotal", vServerAddedTotal);
                values.put("serverUpdatedTotal", vServerUpdatedTotal);
                values.put("serverDeletedTotal", vServerDeletedTotal);
                values.put("clientAdded", vClientAdded);
                values.put("clientUpdated", vClientUpdated);
                values.put("clientDeleted", vClientDeleted);
                values.put("clientAddedTotal", vClientAddedTotal);
                values.put("clientUpdatedTotal", vClientUpdatedTotal);
                values.put("clientDeletedTotal", vClientDeletedTotal);
                // Save history in the database
                a_context.getContentResolver().insert(Sync.DatabaseHistory.CONTENT_URI, values);
            }
        }
    }

    /**
     * Save an history entry
     * 
     * @param a_context
     *            the context
     * @param a_id
     *            the account id
     * @param a_lastSyncDate
     *            the sync date
     * @param a_lastSyncDuration
     *            the sync duration
     * @param a_lastSyncType
     *            the sync type
     * @param a_lastSyncAuto
     *            is the sync was automatic
     * @param a_lastSyncError
     *            the last error
     * @param a_lastSyncSize
     *            the size of data exchange
     * @param a_lastSyncDatabases
     *            the list of all database that have been synchronised
     * @param a_hasChanged
     *            has data changed ?
     */
    public static void saveHistory(final Object a_context, final long a_id, final long a_lastSyncDate, final long a_lastSyncDuration, final int a_lastSyncType,
        final boolean a_lastSyncAuto, final int a_lastSyncError, final int a_lastSyncSize, final ArrayList a_lastSyncDatabases, final boolean a_hasChanged, final int a_LastSyncAction,
        final String a_LastSyncItemName)
    {
        // Do the history only if it has changed and the error is not 8228
        if (a_hasChanged && (a_lastSyncError != 8228))
        {
            // Delete older entries
            Cursor cur = ((Context) a_context).getContentResolver().query(Sync.History.CONTENT_URI, new String[]
            {
                BaseColumns._ID
            }, null, null, BaseColumns._ID + " ASC");
            // History rows are read by ascending _id, so the first row is the oldest one inserted.
            // With five or more rows, that oldest row and its databasehistory rows are deleted
            // before the new entry goes in. For example, ids 3 to 7 become 4 to 8.
            if ((null != cur) && cur.moveToFirst())
            {
                // The check removes a single row per call, so a table that already holds more than
                // five rows keeps its size rather than shrinking to five.
                if (cur.getCount() >= 5)
                {
                    long vHistoryId = cur.getLong(0);
                    cur.close();
                    ((Context) a_context).getContentResolver().delete(ContentUris.withAppendedId(Sync.History.CONTENT_URI, vHistoryId), null, null);
                    ((Context) a_context).getContentResolver().delete(Sync.DatabaseHistory.CONTENT_URI, "syncId" + "=?", new String[]
                    {
                        Long.toString(vHistoryId)
                    });
                }
                else
                {
                    cur.close();
                }
            }
            else
            {
                if (cur != null)
                {
                    cur.close();
                }
            }
            // Inserts the new history row first so its id is known, and only then writes the
            // per-database rows that refer to it.
            final long vHistoryId = addHistory((Context) a_context, a_id, a_lastSyncDate, a_lastSyncDuration, a_lastSyncType, a_lastSyncAuto, a_lastSyncError, a_lastSyncSize,
                a_LastSyncAction, a_LastSyncItemName);
            addDatabasesHistory((Context) a_context, vHistoryId, a_lastSyncDatabases);
        }
    }

    /**
     * Delete all history
     * 
     * @param a_context
     *            the context
     */
    public static void cleanHistory(final Object a_context)
    {
        ((Context) a_context).getContentResolver().delete(Sync.History.CONTENT_URI, null, null);
        ((Context) a_context).getContentResolver().delete(Sync.DatabaseHistory.CONTENT_URI, null, null);
    }

    /**
     * Stores, from the most recent, up to a_LimitItem successful and a_LimitItem failed
     * operations, then removes the older entries beyond that limit
     */
    public static void saveSyncLastOperations(final Object a_context, final long a_Dbid, final long a_Date, final LinkedHashMap a_SyncResult, final int a_LimitItem)
    {
        // Walks the results from the newest key to the oldest and keeps up to a_LimitItem results
        // in each of the OK and failed groups. It inserts the kept results, then trims each group
        // in the table to its newest a_LimitItem rows. Nothing is read, written or trimmed when
        // the map is null or empty.
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "saveLastOperations with limit " + a_LimitItem);
        }

        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "a_SyncResult : " + a_SyncResult);
        }

        if ((null != a_SyncResult) && (AppConfig.DEBUG))
        {
            Log.d("CLONEPHONE", TAG + "a_SyncResult size = " + a_SyncResult.size());
        }

        ArrayList vSyncLastOperations = new ArrayList();
        
        int vOkCount = 0;
        int vNOkCount = 0;
        
        if (a_SyncResult != null && !a_SyncResult.isEmpty())
        {
            // LinkedHashMap keeps insertion order, so the last key is the most recent result, and
            // walking the array from the end takes the newest results first.
            Object[] vArray = a_SyncResult.keySet().toArray();
            
            for (int i = vArray.length - 1; i > -1; i--)
            {
                // Stops once both groups are full. With limit 2 and results A:200, B:500, C:201,
                // D:404, E:250, the walk keeps E, D, C and B, then stops before reaching A.
                if (vOkCount >= a_LimitItem && vNOkCount >= a_LimitItem)
                {
                    // Max item storage reached
                    break;
                }

                TSyncResult vSyncResult = (TSyncResult) a_SyncResult.get(vArray[i]);
                if (AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE", TAG + "syncResult " + vSyncResult.DisplayName + " " + vSyncResult.Id + " " + vSyncResult.nError + " " + vSyncResult.Type);
                }

                // A code inside 200 to 299 counts toward the OK quota, and any other code counts
                // toward the failed quota. A result whose group is already full is skipped, but
                // the walk goes on to fill the other group.
                if (vSyncResult.nError >= MIN_OK_RET_CMD_CODE && vSyncResult.nError <= MAX_OK_RET_CMD_CODE)
                {
                    // Operation OK
                    if (vOkCount < a_LimitItem)
                    {                    
                        if (AppConfig.DEBUG)
                        {
                            Log.d("CLONEPHONE", TAG + "syncResult added to OK");
                        }
                        vSyncLastOperations.add(retieveSyncLastOperation(vSyncResult, a_Dbid, a_Date));
                        vOkCount++;
                    }
                } 
                else
                {
                    if (vNOkCount < a_LimitItem)
                    {                    
                        if (AppConfig.DEBUG)
                        {
                            Log.d("CLONEPHONE", TAG + "syncResult added to NOK");
                        }
                        vSyncLastOperations.add(retieveSyncLastOperation(vSyncResult, a_Dbid, a_Date));
                        vNOkCount++;
                    }
                }
            }

            // Insertion is skipped when nothing was kept, but the trims below still run in that
            // case.
            if (vSyncLastOperations.size() > 0)
            {
                insertSyncLastOperations(a_context, vSyncLastOperations);
            } 

            // Called once for each group, so each group keeps its own a_LimitItem newest rows, and
            // a run of failures cannot push out the stored successes.
            cleanSyncLastOperations(a_context, a_LimitItem, true);
            cleanSyncLastOperations(a_context, a_LimitItem, false);

        } 
        else
        {
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE", TAG + "saveLastOperations: Nothing to save");
            }
        }
    }


    private static TSyncLastOperation retieveSyncLastOperation(final TSyncResult a_SyncResult, final long a_Dbid, final long a_Date) { 
        // Maps a result onto a last-operation record: DisplayName goes to Info, Id to LocalId,
        // Type to OperatorType, and nError to RetCmdCode. Cmd and the row id start at 0, RemoteId
        // stays null, StorageDate is set later at insert time, and SyncDate carries the sync date.
        TSyncLastOperation vSyncLastOperation = new TSyncLastOperation(
            0,
            a_Dbid,
            0,
            a_SyncResult.DisplayName,
            a_SyncResult.Id,
            a_SyncResult.Type,
            null,
            a_SyncResult.nError,
            0,
            a_Date);

        return vSyncLastOperation;
    }

    private static int insertSyncLastOperations(final Object a_Context, final ArrayList a_Operations) {
        int vResult = 0;
        
        if (a_Operations != null && a_Operations.size()>0) 
        {
            // The list runs newest first, so iterating it backwards inserts the oldest kept result
            // first. The newest result therefore gets the highest _id, which is what
            // cleanSyncLastOperations relies on when it orders by _id.
            for (int i = a_Operations.size() - 1; i > -1; i--)
            {
                TSyncLastOperation vLastSyncOperation = (TSyncLastOperation) a_Operations.get(i);

                // Define storage date
                vLastSyncOperation.StorageDate = System.currentTimeMillis();

                // insert data in database
                vLastSyncOperation.create((Context) a_Context);
            }
        }

        return vResult;
    }

    private static int cleanSyncLastOperations(final Object a_Context, final int a_maxEntry, final boolean a_okResult) {
        
        int vCount = 0;
        String vWhereClause = "";
        String[] vWhereClauseArgs = null;
 
        // Both clauses take the same two arguments, in the order MIN then MAX. The OK clause
        // selects codes inside the range and the failed clause selects codes outside it.
        if (a_okResult)
        {
            vWhereClause += "(? <=" + "retCmdCode" + " AND " + "retCmdCode" + " <= ?)"; 
        } 
        else
        {
            vWhereClause += "(? > " + "retCmdCode" + " OR  " + "retCmdCode" + " > ?)"; 
        }

        // Reads only the ids of the chosen group, highest first, so position k of the cursor is
        // the (k+1)-th newest row in that group.
        Cursor cursor = ((Context)a_Context).getContentResolver().query(Sync.SyncLastOperation.CONTENT_URI, 
            new String[] { BaseColumns._ID },
            vWhereClause, 
            new String[] { Integer.toString(MIN_OK_RET_CMD_CODE), Integer.toString(MAX_OK_RET_CMD_CODE) }, 
            BaseColumns._ID + " DESC");
        
        if (null != cursor)
        {
            // A fresh cursor sits at position -1, so move(a_maxEntry) lands on index a_maxEntry-1,
            // which is the oldest row to keep. For example, ids 9, 7, 5, 3 with a limit of 2 land
            // on 7.
            if (cursor.getCount() > a_maxEntry && cursor.move(a_maxEntry)) { 
                int vId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                // Appends a third placeholder, so the delete removes only rows in the same group
                // whose _id is smaller than the oldest kept id. In the example above, ids 5 and 3
                // are deleted and ids 9 and 7 stay.
                vWhereClause += " AND ? > _id"; 

                // The argument order must follow the placeholders: MIN, then MAX, then the cutoff
                // id.
                vWhereClauseArgs = new String[]{Integer.toString(MIN_OK_RET_CMD_CODE), Integer.toString(MAX_OK_RET_CMD_CODE), Integer.toString(vId)};


                StringBuilder vDebugTrace = new StringBuilder("{");
                for (int i = 0; i<vWhereClauseArgs.length; i++)
                {
                    vDebugTrace.append(vWhereClauseArgs[i]).append(' ');
                }
                vDebugTrace.append("}");
                
                if (AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE", TAG+ "cleanSyncLastOperations selection:" + vWhereClause + " | " + vDebugTrace.toString());
                }
                
                // Deletes through the ContentResolver with the collection URI, so the plain table
                // branch of delete runs with this clause.
                vCount = ((Context)a_Context).getContentResolver().delete(
                    Sync.SyncLastOperation.CONTENT_URI, 
                    vWhereClause, 
                    vWhereClauseArgs);

                if (AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE", TAG+ "cleanSyncLastOperations " + vCount + " entries");
                }
            
            } else {
                if (AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE", TAG+ "cleanSyncLastOperations nothing to remove");
                } 
            }

            cursor.close();
        }
        else
        {
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE", TAG+ "cleanSyncLastOperations cursor null");
            }
        }

        return 0;
    }

    
    /**
     * Table for the last synchronization operation information
     */
    public static class TSyncLastOperation
    {
    
        // Synchronization last operation information member
        public long Id;
        /**
         * Fields mirror the synclastoperation columns one to one. create writes them under the
         * matching column names and stores the new row id back into Id.
         */
        public long DbId;
        public long Cmd;
        public String Info;
        public String LocalId;
        public long OperatorType;
        public String RemoteId;
        public long RetCmdCode;
        public long StorageDate;
        public long SyncDate;
        
        private static final String TAG = "TSyncLastOperation - ";

        public TSyncLastOperation()
        {
        }

        /**
         * TSyncLastOperation with parameter
         * <p>
         * Create TSyncLastOperation with parameters
         * </p>
         * @param a_Id
         *            : id
         * @param a_DbId
         *            : Db id
         * @param a_Cmd
         *            : command
         * @param a_Info
         *            : info
         * @param a_LocalId
         *            : item local id
         * @param a_OperatorType
         *            : operator type
         * @param a_RemoteId
         *            : item remote id
         * @param a_RetCmdCode
         *            : command result
         * @param a_StorageDate
         *            : storage date of the operation
         * @param a_SyncDate
         *            : date of synchronisation 
         */
        public TSyncLastOperation(final long a_Id, final long a_DbId, final long a_Cmd, final String a_Info, final String a_LocalId, final long a_OperatorType, final String a_RemoteId,
            final long a_RetCmdCode, final long a_StorageDate, final long a_SyncDate)
        {
            super();
            this.Id = a_Id;
            this.DbId = a_DbId;
            this.Cmd = a_Cmd;
            this.Info = a_Info;
            this.LocalId = a_LocalId;
            this.OperatorType = a_OperatorType;
            this.RemoteId = a_RemoteId;
            this.RetCmdCode = a_RetCmdCode;
            this.StorageDate = a_StorageDate;
            this.SyncDate = a_SyncDate;
        }

        /**
         * Create the current item
         * <p>
         * 
         * </p> 
         * @param a_Context
         *            : context application
         * @return true if the item has been created, either false
         */
        public boolean create(final Context a_Context)
        {
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV", TAG + "create");
            }

            boolean vResult;
            // Every field except Id is written. Id is filled in only after a successful insert,
            // from the returned URI.
            ContentValues vValues = new ContentValues();
            vValues.put("dbId", Long.valueOf(DbId));
            vValues.put("cmd", Long.valueOf(Cmd));
            vValues.put("info", Info);
            vValues.put("localID", LocalId); 
            vValues.put("operatorType", Long.valueOf(OperatorType));  
            vValues.put("remoteID", RemoteId); 
            vValues.put("retCmdCode", RetCmdCode);
            vValues.put("storageDate", StorageDate);
            vValues.put("syncDate", SyncDate);
            
            Uri uri = a_Context.getContentResolver().insert(Sync.SyncLastOperation.CONTENT_URI, vValues);

            // A null URI means the insert went nowhere; Id is then left unchanged.
            if (uri == null)
            {
                vResult = false;
            }
            else
            {
                vResult = true;
                Id = Long.parseLong(uri.getLastPathSegment());
            }

            return vResult;
        }

    }

    /**
     * Class TCurrentSyncInf
     * <p>
     * Represents current synchronization information
     * </p>
     */
    public class TCurrentSyncInf{
        /**
         * Non-static inner class, so each instance is tied to an enclosing SyncProvider. insert
         * creates it inside a provider method, which supplies that enclosing instance.
         */
        public int DbId;
        public int SyncMode;
        
        /**
         * Copy the current object in a new one
         * <p>
         * 
         * </p>
         * @return the new TCurrentSyncInf object
         */
        public TCurrentSyncInf clone() {
            // Copies both fields into a new object, so a cursor built from the copy keeps its
            // values even if the shared record later changes or is cleared.
            TCurrentSyncInf vCurrentSyncInf = new TCurrentSyncInf();
            vCurrentSyncInf.DbId = this.DbId;
            vCurrentSyncInf.SyncMode = this.SyncMode;
            
            return vCurrentSyncInf;
        }
    }

    /**
     * Record for one settingsserviceinfo row; Id links an in-memory object to its row between
     * create, save and getDefault. Each method that takes a Uri can target another table with the
     * same columns, and the overloads without one use the settingsserviceinfo URI.
     */
    public static class TSettingsServiceInfo
    {
        // SettingsServiceInfo member
        public long Id;
        public String SyncAppStatusServerUrl;
        public String SyncAppStatusServerUrlWifi;
        public String SyncData1;

        private static final String TAG = "TSettingsServiceInfo - ";

        public TSettingsServiceInfo()
        {
        }
        
        public TSettingsServiceInfo(final String a_SyncAppStatusServerUrl, final String a_SyncAppStatusServerUrlWifi, final String a_SyncNamespace)
        {
            // Chains to the two-URL constructor and then fills SyncData1, which is stored in the
            // data1 column.
            this(a_SyncAppStatusServerUrl, a_SyncAppStatusServerUrlWifi);
            SyncData1 = a_SyncNamespace;
        }
        
        public TSettingsServiceInfo(final String a_SyncAppStatusServerUrl, final String a_SyncAppStatusServerUrlWifi)
        {
            SyncAppStatusServerUrl = a_SyncAppStatusServerUrl;
            SyncAppStatusServerUrlWifi = a_SyncAppStatusServerUrlWifi;
        }
        
        public static void deleteAll(final Context a_Context)
        {
            deleteAll(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
        }
        
        public static void deleteAll(final Context a_Context, final Uri a_Uri)
        {
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV", TAG + "deleteAll");
            }

            a_Context.getContentResolver().delete(a_Uri, null, null);
        }

        public static TSettingsServiceInfo getDefault(final Object a_Context)
        {
            return getDefault(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
        }
        
        public static TSettingsServiceInfo getDefault(final Object a_Context, final Uri a_Uri)
        {
            TSettingsServiceInfo vSyncSettingServiceinfo;
            // Queries with no selection or sort and takes the first row returned; when several
            // rows exist, SQLite's natural order decides which one comes back. An empty table
            // yields null.
            Cursor controlCursor = ((Context) a_Context).getContentResolver().query(a_Uri, null, null, null, null);
            if ((controlCursor != null) && controlCursor.moveToFirst())
            {
                vSyncSettingServiceinfo = new TSettingsServiceInfo();
                vSyncSettingServiceinfo.Id = controlCursor.getLong(controlCursor.getColumnIndexOrThrow(BaseColumns._ID));
                vSyncSettingServiceinfo.SyncAppStatusServerUrl = controlCursor.getString(controlCursor.getColumnIndexOrThrow("appstatus"));
                vSyncSettingServiceinfo.SyncAppStatusServerUrlWifi = controlCursor.getString(controlCursor.getColumnIndexOrThrow("appstatuswifi"));
                vSyncSettingServiceinfo.SyncData1 = controlCursor.getString(controlCursor.getColumnIndexOrThrow("data1"));
                controlCursor.close();
            }
            else
            {
                if (controlCursor != null)
                {
                    controlCursor.close();
                }
                vSyncSettingServiceinfo = null;
            }

            return vSyncSettingServiceinfo;
        }
        
        /**
         * Save the current settings in the database
         * 
         * @param a_Context
         *            : context application
         * @return true if the settings were saved, false if they are a new
         *         entry
         */
        public boolean save(final Context a_Context)
        {
            return save(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
        }
        
        public boolean save(final Context a_Context, final Uri a_Uri)
        {
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV", TAG + "save");
            }
            
            boolean vResult;
            // Addresses the row through an item URI built from Id. An object never created or
            // loaded keeps Id at 0, which matches no stored row.
            Uri refUri = Uri.withAppendedPath(a_Uri, Long.toString(Id));
            Cursor controlCursor = a_Context.getContentResolver().query(refUri, null, null, null, null);

            // The object is written only when its row still exists; otherwise save returns false
            // and inserts nothing, so a missing row has to be added with create.
            if ((controlCursor != null) && controlCursor.moveToFirst())
            {
                controlCursor.close();
                vResult = true;

                ContentValues values = new ContentValues(3);
                values.put("appstatus", SyncAppStatusServerUrl);
                values.put("appstatuswifi", SyncAppStatusServerUrlWifi);
                values.put("data1", SyncData1);
                a_Context.getContentResolver().update(refUri, values, null, null);
            }
            else
            {
                if (controlCursor != null)
                {
                    controlCursor.close();
                }
                vResult = false;
            }
            return vResult;
        }

        /**
         * Create the current item
         * 
         * @param a_Context
         *            : context application
         * @return true if the item has been created, either false
         */
        public boolean create(final Context a_Context)
        {
            return create(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
        }

        public boolean create(final Context a_Context, final Uri a_Uri)
        {
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV", TAG + "create");
            }

            boolean vResult;
            ContentValues vValues = new ContentValues();
            vValues.put("appstatus", SyncAppStatusServerUrl);
            vValues.put("appstatuswifi", SyncAppStatusServerUrlWifi);
            vValues.put("data1", SyncData1);

            // Inserts a new row every time, even if one already exists, and replaces Id with the
            // new row id.
            Uri uri = a_Context.getContentResolver().insert(a_Uri, vValues);

            if (uri == null)
            {
                vResult = false;
            }
            else
            {
                vResult = true;
                Id = Long.parseLong(uri.getLastPathSegment());
            }

            return vResult;
        }


    }

    /**
     * Settings fields
     */
    public static interface SettingsColumns {
        /**
         * Key string, unique
         * <P>Type: TEXT</P>
         */
        public static final String KEY = "name";

        /**
         * Value string
         * <P>Type: TEXT</P>
         */
        public static final String VALUE = "value";
    }
    
    /**
     * Writes per-provider automatic sync flags as key and value rows through its own content URI,
     * separate from the provider's matcher.
     */
    public static final class Settings implements BaseColumns, SettingsColumns{

        /**
         * Prefixed to the provider name to form the key; for a provider named "contacts" the key
         * is "sync_provider_contacts".
         */
        public static final String SETTING_SYNC_PROVIDER_PREFIX = "sync_provider_";

        public static final Uri CONTENT_URI = Uri.parse("content://sync/settings");

        /**
         * The boolean is turned into text by PlatformLib.Boolean.toString and inserted as a new
         * row under the given name.
         */
        private static void putBoolean(ContentResolver contentResolver, String name, boolean val) {
            ContentValues values = new ContentValues();
            values.put(Settings.KEY, name);
            values.put(Settings.VALUE, PlatformLib.Boolean.toString(val));
            contentResolver.insert(CONTENT_URI, values);
        }

        public static void setSyncProviderAutomatically(ContentResolver cr, String providerName,
                boolean sync) {
            putBoolean(cr, Settings.SETTING_SYNC_PROVIDER_PREFIX + providerName, sync);
        }

    }

    /**
     * Record for one history row. Databases holds TDataBaseParameters entries and is filled only
     * by SyncProvider.loadHistory, not by getDefault here.
     */
    public static class TVoxSyncHistory
    {
        public long Id;
        // Date of history
        public long Date;
        // Duration of the synchro
        public long Duration;
        // Type of synchro
        public int Type;

        /** last sync action  : delete, update, etc*/
        public int ItemAction;
        /** last sync name  */
        public String ItemName;

        public boolean SyncAuto;
        // Sync status
        public int Error;
        public int Size;
        // Array which contains all database reference synchronize with the
        // result by the database
        public ArrayList Databases;

        /**
         * Create the current item
         * 
         * @param a_Context
         *            the application context
         * @param a_NewStatus
         *            the status
         */
        private static void create(final Context a_Context, final int a_NewStatus)
        {
            // Writes only status and the current time; every other history column is left null.
            ContentValues vValues = new ContentValues();
            vValues.put("status", Integer.valueOf(a_NewStatus));
            vValues.put("date", Long.valueOf(System.currentTimeMillis()));

            a_Context.getContentResolver().insert(Sync.History.CONTENT_URI, vValues);
        }

        /**
         * Load the last history item
         * 
         * @param a_Context
         *            the application context
         * @return a History object
         */
        public static TVoxSyncHistory getDefault(final Context a_Context)
        {
            TVoxSyncHistory vResult;
            // Picks the latest row by the date column, unlike loadHistory, which picks by highest
            // _id; the two can differ when dates are written out of insertion order.
            Cursor controlCursor = a_Context.getContentResolver().query(Sync.History.CONTENT_URI, null, null, null, "date" + " DESC");

            if ((controlCursor != null) && controlCursor.moveToFirst())
            {
                vResult = new TVoxSyncHistory();
                vResult.Id = controlCursor.getLong(controlCursor.getColumnIndexOrThrow(BaseColumns._ID));
                vResult.Date = controlCursor.getLong(controlCursor.getColumnIndexOrThrow("date"));
                vResult.Duration = controlCursor.getLong(controlCursor.getColumnIndexOrThrow("duration"));
                vResult.Type = controlCursor.getInt(controlCursor.getColumnIndexOrThrow("type"));
                vResult.ItemAction = controlCursor.getInt(controlCursor.getColumnIndexOrThrow("itemaction"));
                vResult.ItemName = controlCursor.getString(controlCursor.getColumnIndexOrThrow("itemname"));
                int i = controlCursor.getInt(controlCursor.getColumnIndexOrThrow("auto"));
                if (0 != i)
                {
                    vResult.SyncAuto = true;
                }
                else
                {
                    vResult.SyncAuto = false;
                }
                vResult.Error = controlCursor.getInt(controlCursor.getColumnIndexOrThrow("status"));
                vResult.Size = controlCursor.getInt(controlCursor.getColumnIndexOrThrow("size"));
                controlCursor.close();
            }
            else
            {
                if (controlCursor != null)
                {
                    controlCursor.close();
                }
                vResult = null;
            }
            return vResult;
        }

        /**
         * Record a new status: once five entries exist, the oldest one is
         * reused, otherwise a new entry is created
         * 
         * @param a_Context
         *            the application context
         * @param a_NewStatus
         *            the new status
         */
        public static void updateDefaultStatus(final Context a_Context, final int a_NewStatus)
        {
            // Orders by date ascending, so the first row is the entry with the oldest date.
            Cursor controlCursor = a_Context.getContentResolver().query(Sync.History.CONTENT_URI, new String[]
            {
                BaseColumns._ID
            }, null, null, "date" + " ASC");

            long vItemid = -1;
            if ((controlCursor != null) && controlCursor.moveToFirst())
            {
                // With five or more rows, the oldest-dated row is reused in place and its other
                // columns stay as they were; below five rows, a new row is created, so the table
                // grows to five and then stays there.
                if (controlCursor.getCount() >= 5)
                {
                    vItemid = controlCursor.getLong(0);
                    controlCursor.close();

                    ContentValues vValues = new ContentValues(2);
                    vValues.put("status", Integer.valueOf(a_NewStatus));
                    vValues.put("date", Long.valueOf(System.currentTimeMillis()));
                    // Addresses the row through the collection URI with an "_id=?" selection
                    // rather than an item URI; both paths reach the history table in update.
                    a_Context.getContentResolver().update(Sync.History.CONTENT_URI, vValues, BaseColumns._ID + "=?", new String[]
                    {
                        Long.toString(vItemid)
                    });
                }
                else
                {
                    controlCursor.close();
                    // Fewer than five rows, so a new entry is added instead of reusing an old one.
                    create(a_Context, a_NewStatus);
                }

            }
            else
            {
                if (controlCursor != null)
                {
                    controlCursor.close();
                }
                create(a_Context, a_NewStatus);
            }
        }

    }

}
