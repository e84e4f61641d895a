/*
 * Keeps, for one database id, the link between local item ids and their sync data in two
 * content-provider tables. Sync.LastSyncInf holds one pair of last start and end sync times per
 * dbId. Sync.Ids holds one row per item with its hashcode, status, optional server syncId and
 * syncDate. load() reads the time pair and, only when that row exists, every Ids row into
 * _syncIdsMap; save() and revert() both write the in-memory pair back with an update-then-insert.
 * Per-item writes and lookups go straight to the provider, commit() flushes the pending entries in
 * _syncIds by state, and mModeServer decides whether syncId is read and written.
 */
package com.dalvato.sync.client.mapping.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.engine.engineclient.BMappingBase;
import com.dalvato.sync.client.engine.engineclient.IMapping;
import com.dalvato.sync.client.engine.engineclient.TMappingEntry;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.provider.Sync;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The server mode provide the ability to save the client's sync ids.
 */
public class BMapping extends BMappingBase implements IMapping {

    /**
     * Set once in the constructor; every provider call on an instance goes through its content
     * resolver.
     */
    private Context _context;

    /**
      * Attribute's table sync_ids, SERVER mode
      */
    private final static String[] PROJECTION_SERVER = new String[] {
        "itemId",           // 0
        "hashcode",         // 1
        "status",           // 2
        "syncId"            // 3
        };

    /**
      * Attribute's table sync_ids, CLIENT mode
      */
    private final static String[] PROJECTION = new String[] {
        "itemId",           // 0
        "hashcode",         // 1
        "status"            // 2
        };

    /**
     * The context arrives as Object for the base class and is cast here, so anything that is not
     * an Android Context fails with a ClassCastException at construction.
     */
    public BMapping(Object context, int dbId, boolean modeServer) {
        super(context, dbId, modeServer);
        _context = (Context)context;
    }

    /**
     * Load information date and Item in memory
     */
    @Override
    public void load() {
        // Column order matters: the reads below take the start time from index 0 and the end time
        // from index 1.
        String[] projection = new String[] {
                "lastStartSync",  // 0
                "lastEndSync"     // 1
               };
        Cursor cursor = _context.getContentResolver().query(
                Sync.LastSyncInf.CONTENT_URI,
                projection, 
                "dbId=?", 
                new String[] { mDbId }, 
                null);

        // The Ids table is only read when a LastSyncInf row exists for this dbId; with no such row
        // the dates, _empty and _syncIdsMap keep whatever values they already had.
        if ((cursor != null) && cursor.moveToFirst()) {
            _lastStartSyncDate = cursor.getLong(0);
            _lastEndSyncDate = cursor.getLong(1);

            // Close LastSyncInf query cursor
            cursor.close();

            // Start Ids query
            String[] proj = mModeServer? PROJECTION_SERVER : PROJECTION;

            cursor = _context.getContentResolver().query(
                    Sync.Ids.CONTENT_URI,
                    proj, 
                    "dbId=?", 
                    new String[] { mDbId }, 
                    null);

            if ((cursor != null) && cursor.moveToFirst()) {
                int count = cursor.getCount();
                if (count == 0) {
                        cursor.close();
                } else {
                    _empty = false;
                    // The map is rebuilt from scratch and sized to the row count, so entries from
                    // an earlier load are dropped.
                    _syncIdsMap = new HashMap<String,TSyncId>(cursor.getCount());
                    do {
                        String itemId = cursor.getString(0);
                        // The hashcode column is read as an int here, while update() writes a long
                        // value to the same column.
                        int hasCode = cursor.getInt(1);
                        int status = (int) cursor.getInt(2);
                        // Stays null in client mode because PROJECTION has no syncId column to
                        // read.
                        String syncId = null;

                        if (mModeServer) {
                            syncId = cursor.getString(3);
                            if (AppConfig.DEBUG) AndroidDBLogger.debug("loadSyncInf() - Read Id = " + itemId + " syncId = " + syncId + " Hash code = " + hasCode + " status = " + status);
                        } else {
                            if (AppConfig.DEBUG) AndroidDBLogger.debug("loadSyncInf() - Read Id = " + itemId + " Hash code = " + hasCode + " status = " + status);

                        }
                        // Entries are keyed by itemId, so if two rows share an itemId the one read
                        // later replaces the earlier.
                        _syncIdsMap.put(itemId, new TSyncId(itemId, syncId, hasCode, false, true, status));
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            } else {
                if (cursor != null)
                    cursor.close();
            }
        } else {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Save the anchors into the dedicated table
     */
    @Override
    public void save() {
        // Only the start and end times are written; the Ids rows were already written one by one
        // through add, update and delete.
        restoreLastSyncInf();
    }

    /**
     * Restore the anchors into the dedicated table
     */
    @Override
    public void revert() {
        // Writes the in-memory times back, so the times held at this call end up in the table.
        restoreLastSyncInf();
    }

    /**
     * Save the anchors into the dedicated table
     */
    private void restoreLastSyncInf() {
        // Upsert: update the existing row for this dbId, and insert only when no row matched.
        ContentValues values = new ContentValues();
        values.put("lastStartSync", _lastStartSyncDate);
        values.put("lastEndSync", _lastEndSyncDate);

        int nb = _context.getContentResolver().update(Sync.LastSyncInf.CONTENT_URI, values, "dbId=?", new String[] { mDbId });
        // Example: the first save for a new dbId updates 0 rows, so dbId is added to the values
        // and a new row is inserted; later saves update that row and nb is 1.
        if (nb == 0) {
            values.put("dbId", mDbId);
            _context.getContentResolver().insert(Sync.LastSyncInf.CONTENT_URI, values);
        }
    }

    /**
     * Remove all mapping data for one instance of contact/memo/calendar
     */
    @Override
    public void removeAll() {
        // Any exception from either delete is caught and only logged in debug builds, so callers
        // never see a failure here.
        try {
            _context.getContentResolver().delete(Sync.LastSyncInf.CONTENT_URI, "dbId=?", new String[] { mDbId });
            _context.getContentResolver().delete(Sync.Ids.CONTENT_URI, "dbId=?", new String[] { mDbId });
            // These fields are reset only after both deletes return; if the first delete throws,
            // the in-memory times and _empty are left as they were.
            _lastStartSyncDate = 0;
            _lastEndSyncDate = 0;
            _empty = true;
            if (AppConfig.DEBUG) AndroidDBLogger.debug("BMapping, removeAll()");
        } catch (Exception e) {
            if (AppConfig.DEBUG) AndroidDBLogger.debug("BMapping, removeAll() Exception - " + e.getMessage());
        }
    }

    /**
     * Remove all mapping data for one instance of contact/memo/calendar
     */
    public static void removeAll(Context context, String dbId) {
        // Static variant for callers without a BMapping instance; it touches only the provider
        // rows and throws if a delete fails.
        context.getContentResolver().delete(Sync.LastSyncInf.CONTENT_URI, "dbId=?", new String[] { dbId });
        context.getContentResolver().delete(Sync.Ids.CONTENT_URI, "dbId=?", new String[] { dbId });
        if (AppConfig.DEBUG) AndroidDBLogger.debug("BMapping, removeAll() with dbId = " + dbId);
    }

    /**
     * Remove all mapping data for all clients
     */
    public static void removeAll(Context context) {
        // A null selection matches every row, so this clears the times and item mappings of every
        // dbId at once.
        context.getContentResolver().delete(Sync.LastSyncInf.CONTENT_URI, null, null);
        context.getContentResolver().delete(Sync.Ids.CONTENT_URI, null, null);
        if (AppConfig.DEBUG) AndroidDBLogger.debug("BMapping, removeAll()");
    }

    /**
     * Add a SyncId to the map
     * 
     * @param tSyncId
     */
    @Override
    public void add(final TSyncId tSyncId) {
                // Insert into DataBase
                ContentValues values = new ContentValues();

                // Each call inserts a new row without checking for an existing one; exist() can be
                // used to test beforehand.
                values.put("dbId", mDbId);
                values.put("itemId", tSyncId.getId());
                values.put("hashcode", tSyncId.getHashcode());
                values.put("status", tSyncId.getStatus());

                // syncId is stored in server mode, or in client mode when the entry asks for its
                // server id to be kept.
                if (mModeServer || tSyncId.mUseServerId) {
                    values.put("syncId", tSyncId.mSyncId);
                }

                // A syncDate of 0 or less is left out of the values, so the inserted row gets no
                // value from this call for that column.
                if (tSyncId.getSyncDate() > 0) {
                    values.put("syncDate", tSyncId.getSyncDate());
                }

                _context.getContentResolver().insert(Sync.Ids.CONTENT_URI, values);

                if (AppConfig.DEBUG) AndroidDBLogger.debug("addSyncInf() - Add Id = " + tSyncId.getId() + " Hash code = " + tSyncId.getHashcode() );
    }
    
    /**
     * 
     * @param syncId
     * @return The id in mapping for this syncId, null otherwise
     */
    @Override
    public String getItemIdWithSyncId(String syncId) {
        // Returns null both when the query gives no cursor and when no row matches; with several
        // matches only the first row is used.
        String itemId = null;
        Cursor cursor = _context.getContentResolver().query(
                Sync.Ids.CONTENT_URI,
                new String[] { "itemId" }, 
                "syncId=? and dbId=?", 
                new String[] { syncId, mDbId },
                null);
        if ((cursor != null) && cursor.moveToFirst()) {
            itemId = cursor.getString(0);
            cursor.close();
            if (AppConfig.DEBUG) AndroidDBLogger.debug("getItemIdWithSyncId() - Id = " + syncId + " syncId = " + itemId );
        }
        else {
            // Close old cursor
            if (cursor != null)
                cursor.close();

            if (AppConfig.DEBUG) AndroidDBLogger.debug("getItemIdWithSyncId() - Id = " + syncId + " not exist" );
        }
        return itemId;
    }

    /**
     * Remove an Id from the mapping table and broadcast the deletion
     * 
     * @param tSyncId
     */
    @Override
    public void delete(final TSyncId tSyncId) {
        // Removes every row for this item in this dbId, then broadcasts the deletion whether or
        // not any row was removed.
        _context.getContentResolver().delete(
                Sync.Ids.CONTENT_URI, 
                "itemId=? and dbId=?", 
                new String[] { tSyncId.getId(), mDbId });

        Intent intent = new Intent("uk.co.ee.clonephone.service.sync.ContactRevisionManager.deleterevision");
        // The item id is sent as the rawcontactid extra so that receivers can act on that same
        // item.
        intent.putExtra("rawcontactid", tSyncId.getId());
        _context.sendBroadcast(intent);
    }

    /**
     * Update the hashcode of the TSyncId
     * 
     * @param localId
     * @param id
     * @param hashcode
     * @param status
     * @param syncDate
     */
    @Override
    public void update(final String localId, final String id, final long hashcode, final int status, final long syncDate) {
        // Update in DataBase
        ContentValues values = new ContentValues();
        // Only hashcode and status are always written; syncId is written in server mode only, so
        // in client mode the id argument has no effect.
        values.put("hashcode", hashcode);
        values.put("status", status);
        if (mModeServer) {
            values.put("syncId", id);
        }

        // A syncDate of 0 or less leaves the stored syncDate as it was.
        if (syncDate > 0)
            values.put("syncDate", syncDate);

        _context.getContentResolver().update(
                Sync.Ids.CONTENT_URI, 
                values, 
                "itemId=? and dbId=?", 
                new String[] { localId, mDbId });
    }

    /**
     * Static helper that sets only the syncId of one item; the int dbId is turned into a string to
     * match the selection argument form.
     */
    public static void update(final Object context, final int dbId, final String itemId, final String serverId) {
        // Update in DataBase
        ContentValues values = new ContentValues();
        values.put("syncId", serverId);
        ((Context)context).getContentResolver().update(
                Sync.Ids.CONTENT_URI, 
                values, 
                "itemId=? and dbId=?", 
                new String[] { itemId, Integer.toString(dbId) });
    }

    /**
     * 
     * @param context
     * @param dbId
     * @param itemId
     * @return The mapping serverId
     */
    public static String getServerId(final Context context, final int dbId, final String itemId) {
        // Stays null when the query gives no cursor or no row matches.
        String serverId = null;
        Cursor cursor = context.getContentResolver().query(
                Sync.Ids.CONTENT_URI,
                new String[] { "syncId" }, 
                "itemId=? and dbId=?", 
                new String[] { itemId, String.valueOf(dbId) },
                null);

        if ((cursor==null) || !cursor.moveToFirst()) {
            if (cursor!=null)
                cursor.close();

        } else {
            serverId = cursor.getString(0);
            cursor.close();         
        }
        // Logs in debug builds whether or not a server id was found.
        if (AppConfig.DEBUG) AndroidDBLogger.debug("getServerId() - Id = " + itemId + ", serverId = " + serverId);
        return serverId;
    }
    
    /**
     * 
     * @param context
     * @param dbId
     * @param serverId
     * @return The mapping itemId
     */
    public static String getItemId(final Context context, final int dbId, final String serverId) {
        // Reverse lookup of getServerId: server id to local item id, null when nothing matches.
        String itemId = null;
        Cursor cursor = context.getContentResolver().query(
                Sync.Ids.CONTENT_URI,
                new String[] { "itemId" }, 
                "syncId=? and dbId=?", 
                new String[] { serverId, String.valueOf(dbId) }, 
                null);

        if ((cursor==null) || !cursor.moveToFirst()) {
            if (cursor!=null)
                cursor.close();

        } else {
            itemId = cursor.getString(0);
            cursor.close();
        }
        if (AppConfig.DEBUG) AndroidDBLogger.debug("getServerId() - ServerId = " + serverId + ", itemId = " + itemId);
        return itemId;
    }

    /**
     * 
     * @param context
     * @param dbId
     * @param itemId
     * @return The mapping serverId and syncdate
     */
    public static TMappingEntry getMappingEntry(final Context context, final int dbId, final String itemId) {
        // Sorting by syncDate descending makes the first row, the only one read, the most recent
        // mapping when an item has several rows.
        TMappingEntry entry = new TMappingEntry();
        Cursor cursor = context.getContentResolver().query(
                Sync.Ids.CONTENT_URI,
                new String[] { "syncId", "syncDate" }, 
                "itemId=? and dbId=?", 
                new String[] { itemId, String.valueOf(dbId) }, 
                "syncDate DESC");

        if ((cursor==null) || !cursor.moveToFirst()) {
            // Close old cursor
            if (cursor!=null)
                cursor.close();
            if (AppConfig.DEBUG) AndroidDBLogger.debug("getMappingEntry() - Id = " + itemId + ", no mapping entry");
            // Returns null rather than an empty entry, so callers must check for null before
            // reading ServerId or SyncDate.
            entry = null;   
        } else {
            entry.ServerId = cursor.getString(0);
            entry.SyncDate = cursor.getLong(1);
            cursor.close();
            if (AppConfig.DEBUG) AndroidDBLogger.debug("getMappingEntry() - Id = " + itemId + ", serverId = " + entry.ServerId + ", syncDate = " + entry.SyncDate);            
        }
        return entry;
    }

    /**
     * @param dbId
     * @return The number of mapping entries with status 0
     */
    public static int getOnServerCount(final Context context, final int dbId) {
        // Stays 0 when the query gives no cursor.
        int count = 0;

        // Only _id is projected because just the row count is used; rows are counted for this dbId
        // with status 0.
        Cursor cursor = context.getContentResolver().query(
                Sync.Ids.CONTENT_URI,
                new String[] { "_id" }, 
                "dbId=? AND status=?", 
                new String[] { String.valueOf(dbId), String.valueOf(0) }, 
                null);

        if (cursor!=null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }


    public static Map<String, Long> getSyncDateMap(final Context context, final int dbId) {
        // Returns null when the query gives no cursor, and an empty map when the dbId has no rows.
        Map<String, Long> syncDateMap = null;

        Cursor cursor = context.getContentResolver().query(
                Sync.Ids.CONTENT_URI,
                new String[] { "itemId", "syncDate" }, 
                "dbId=?", 
                new String[] { String.valueOf(dbId) },
                "syncDate DESC");

        if (cursor != null) {
            syncDateMap = new HashMap<String, Long>();
            // moveToFirst returns false on an empty result, so the loop body is skipped and the
            // map stays empty.
            boolean next = cursor.moveToFirst();
            while (next) {
                syncDateMap.put(cursor.getString(0), cursor.getLong(1));
                next = cursor.moveToNext();
            }
            cursor.close();
        }

        return syncDateMap;
    }

    /**
     * Checks if Id exists in the map
     * 
     * @param itemId
     * @return
     */
    @Override
    public boolean exist(final String itemId) {
        // False when the query gives no cursor or no row.
        boolean result = false;
        // The empty projection asks for no columns; only whether a first row exists is checked.
        Cursor cursor = _context.getContentResolver().query(
                Sync.Ids.CONTENT_URI, 
                new String[] {}, // To get only the item, no attributes
                "itemId=? and dbId=?", 
                new String[] { itemId, mDbId },
                null);
        if ((cursor != null) && cursor.moveToFirst()) {
            cursor.close();
            result = true;
            if (AppConfig.DEBUG) AndroidDBLogger.debug("existSyncInf() - Id = " + itemId + " exist" );
        } else {
            // Close old cursor
            if (cursor != null)
                cursor.close();
            if (AppConfig.DEBUG) AndroidDBLogger.debug("existSyncInf() - Id = " + itemId + " not exist" );
        }
        return result;
    }

    /**
     * Has no effect in this class.
     */
    @Override
    public void setUnchanged(TSyncId tSyncId) {}

    @Override
    public void removeWithValue(String itemId) {
        // Same delete as delete(TSyncId) but keyed by a plain item id, and no broadcast is sent.
        _context.getContentResolver().delete(
                Sync.Ids.CONTENT_URI, 
                "itemId=? and dbId=?", 
                new String[] { itemId, mDbId });
    }

    /**
     * 
     * Dump the Mapping to Log for analysis
     * 
     */
    @Override
    public void dump() {
        // Walks the same two queries as load() but only logs the values; no field is changed.
        String[] projection = new String[] {
                "lastStartSync",  // 0
                "lastEndSync"     // 1
        };

        Cursor cursor = _context.getContentResolver().query(
                Sync.LastSyncInf.CONTENT_URI,
                projection, 
                "dbId=?", 
                new String[] { mDbId }, 
                null);

        if ((cursor != null) && cursor.moveToFirst()) {
            long lastStartSyncDate = cursor.getLong(0);
            long lastEndSyncDate = cursor.getLong(1);

            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("MAPPING - DUMP - ****************************");
                AndroidDBLogger.debug("MAPPING - DUMP - lastStartSyncDate = " + lastStartSyncDate + ", (" + lastStartSyncDate + ")");
                AndroidDBLogger.debug("MAPPING - DUMP - lastEndSyncDate = " + lastEndSyncDate + ", (" + lastStartSyncDate + ")");
            }
            // Close LastSyncInf query cursor
            cursor.close();

            // Start Ids query
            String[] proj = mModeServer? PROJECTION_SERVER : PROJECTION;

            cursor = _context.getContentResolver().query(
                    Sync.Ids.CONTENT_URI,
                    proj, 
                    "dbId=?", 
                    new String[] { mDbId }, 
                    null);

            if ((cursor != null) && cursor.moveToFirst()) {
                int count = cursor.getCount();
                if (count == 0) {
                    cursor.close();
                } else {
                    do {
                        String itemId = cursor.getString(0);
                        int hasCode = cursor.getInt(1);
                        int status = (int) cursor.getInt(2);
                        // Set to the empty string here and replaced only in server mode, where
                        // column 3 exists.
                        String syncId = "";

                        if (mModeServer) {
                            syncId = cursor.getString(3);
                            if (AppConfig.DEBUG) AndroidDBLogger.debug("MAPPING - DUMP - Id = " + itemId + " syncId = " + syncId + " Hash code = " + hasCode + " status = " + status);
                        } else {
                            if (AppConfig.DEBUG) AndroidDBLogger.debug("MAPPING - DUMP - Id = " + itemId + " hash code = " + hasCode + " status = " + status);

                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                    if (AppConfig.DEBUG) AndroidDBLogger.debug("MAPPING - DUMP - ****************************");
                }
            } else {
                if (cursor != null)
                    cursor.close();
            }
        } else {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Write the pending add, update and delete operations to the database
     */
    @Override
    public void commit() {
        // _syncIds holds the pending entries; each is written according to its state and then the
        // whole collection is cleared.
        Iterator<TSyncId> it = _syncIds.values().iterator();

        while (it.hasNext()) {
            TSyncId tSyncId = (TSyncId) it.next();

            // The time is taken per entry, so entries committed in one pass can get slightly
            // different sync dates; add and the update path store it only because it is greater
            // than 0.
            tSyncId.setSyncDate(System.currentTimeMillis());

            // State 1 inserts, 2 updates, 3 deletes and broadcasts; any other state is skipped but
            // still cleared below.
            switch(tSyncId._state){
            case 1:
                add(tSyncId);
                break;
            case 2:
                update(tSyncId);
                break;
            case 3:
                delete(tSyncId);
                break;
            }
        }
        // Clearing after the loop means a second commit with no new entries writes nothing.
        _syncIds.clear();
    }

}
