/*
 * Adapts the device calendar's events to the sync engine's event-list interface. The constructor
 * takes the list name from the "DbName" parameter or a factory default, then checks the calendar
 * state and throws SyncException when no calendar can be used. Deletes run at once, or, between
 * startBatchMode and endBatchMode, are queued and sent through applyBatch. Failures of a queued
 * batch are collected and raised together as a BatchModeException. Event ids are enumerated by
 * EventEnumeration, and many of the category, label and item queries return null, 0 or false.
 */
package com.dalvato.sync.client.pim.event;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.BatchModeException;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Event;
import com.dalvato.sync.client.engine.pim.api.EventList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.IPIMFilterRecord;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.tools.VersionTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class BEventList implements EventList {
    private static final String TAG = "BEventList - ";
    /**
     * flushOps runs when a delete finds more than this many queued ops; with 101 ops queued, the
     * next delete flushes them and then queues its own op, leaving 1.
     */
    private static final int BATCH_MODE_MAX_OPS = 100;
    protected Context _context;

    protected int _dbId;
    protected String _clientDbName;
    /**
     * Only the "DbName" entry is read, in the constructor.
     */
    protected Map<String, String> _strXMLParam;

    /**
     * Null outside batch mode; when it is non-null, delete queues operations here instead of
     * calling the resolver.
     */
    ArrayList<ContentProviderOperation> _ops;
    /**
     * Maps an event id to 500 for each queued delete whose batch threw; it exists only between
     * startBatchMode and endBatchMode.
     */
    HashMap<String, Integer> _cmdErrors;

    /**
     * aParam is cast to Context, and checkCalendar runs last, so a calendar in an unusable state
     * makes construction fail.
     */
    public BEventList(int aDbId, Object aParam, Map<String, String> aStrXMLParam) throws IOException, SyncException {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "BEventList with dbid " + aDbId);
        }
        _context = (Context) aParam;
        _strXMLParam = aStrXMLParam;
        _dbId = aDbId;
        final String defaultStr = _strXMLParam.get("DbName");
        if (!TextUtils.isEmpty(defaultStr)) {
            _clientDbName = defaultStr;
        } else {
            _clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_dbId);
        }
        checkCalendar();
    }

    /**
     * Check a calendar with detail types. Throw exception if state is not equal
     * S_CALENDAR_ID_IS_SET
     *
     * @throws SyncException
     */
    private void checkCalendar() throws SyncException {
        // The list is usable only when the state is 3.
        final int stateCal = CalendarTools.checkCalendarState(_context, null, false);
        if (stateCal == 3) {
            // OK. continue
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "BEventList: calendar ID is decided.");
            }
        } else {
            // calendar ID is not decided. stop;
            Log.w("CLONEPHONE_SRV", TAG + "BEventList: calendar ID is NOT decided: " + stateCal);
            // States 1, 2, 6 and 5 map to SyncException codes 24, 23, 26 and 27. Any other state
            // besides 3 is only logged, and construction goes on.
            if (stateCal == 1) {
                throw new SyncException(24, "No available calendar to sync.");
            }
            if (stateCal == 2) {
                throw new SyncException(23, "Need to choose a calendar to sync.");
            }
            if (stateCal == 6) {
                throw new SyncException(26, "previous calendar removed and Need to choose a calendar to sync.");
            }

            if (stateCal == 5) {
                throw new SyncException(27, "previous calendar removed and new calendar ready to sync.");
            }
        }

    }

    @Override
    public Object getParameters() {
        return _context;
    }

    @Override
    public void setGroupId(String groupID) {
    }

    @Override
    public Event createEvent() {
        // The id -1 is passed on to BEvent as the event id when no id is given.
        return createEvent(-1);
    }

    public Event createEvent(long eventId) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "createEvent");
        }
        return new BEvent(_context, eventId, this);
    }

    @Override
    public void deleteCategory(String category, boolean deleteUnassignedItems) {
    }

    /**
     * A null result reports that no repeat-rule fields are supported, whatever the frequency.
     */
    @Override
    public int[] getSupportedRepeatRuleFields(int repeatRuleFrequency) {
        // does not support RepeatRule
        return null;
    }

    @Override
    public Event importEvent(Event event) {
        return null;
    }

    @Override
    public void removeEvent(Event event) throws PIMException {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "removeEvent");
        }
        if (event != null) {
            // The event's string id goes through delete, so the batch-or-immediate choice there
            // applies here as well.
            delete(event.getId());
        } else {
            Log.e("CLONEPHONE_SRV", TAG + "removeEvent: event is null");
        }
    }

    @Override
    public void addCategory(String category) {
    }

    @Override
    public void close() throws PIMException {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "close");
        }
    }

    @Override
    public void delete(String id) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "delete: event id " + id);
        }

        // An id that is not numeric is logged and nothing is deleted; the id "-1" is skipped too,
        // because -1 doubles as the not-parsed marker.
        long evId = -1;
        try {
            evId = Long.parseLong(id);
        } catch (final NumberFormatException e) {
            Log.e("CLONEPHONE_SRV", TAG + "delete: invalid id", e);
        }
        if (evId != -1) {
            if (_ops != null) {
                // The flush happens before the new op is added, so a flush never carries the op
                // that triggered it.
                if (_ops.size() > BATCH_MODE_MAX_OPS) {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "delete: flush batch list");
                    }
                    flushOps();
                }
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "delete: add to batch list");
                }
                final Uri uri = ContentUris.withAppendedId(CalendarTools.Events.getUri(), evId);
                _ops.add(ContentProviderOperation.newDelete(uri).build());
            } else {
                // An immediate delete records nothing in _cmdErrors; its result is ignored.
                _context.getContentResolver().delete(ContentUris.withAppendedId(CalendarTools.Events.getUri(), evId), null, null);
            }
        }
    }

    @Override
    public String getArrayElementLabel(int stringArrayField, int arrayElement) {
        return null;
    }

    @Override
    public String getAttributeLabel(int attribute) {
        return null;
    }

    @Override
    public String[] getCategories() {
        return null;
    }

    @Override
    public int getFieldDataType(int a_Field) {
        // Fields 100 and 105 report type 3, 102 and 106 report type 2, and every other field,
        // unsupported ones included, reports type 4.
        switch (a_Field) {
            case 100:
            case 105:
                return 3;
            case 102:
            case 106:
                return 2;
            default:
                return 4;
        }
    }

    @Override
    public String getFieldLabel(int field) {
        return null;
    }

    @Override
    public int[] getSupportedArrayElements(int stringArrayField) {
        return null;
    }

    @Override
    public int[] getSupportedAttributes(int field) {
        return null;
    }

    @Override
    public int[] getSupportedFields() {
        return BEvent.mSupportedFields;
    }

    /**
     * This overload always returns null; enumerations come only from the three-argument ids
     * method.
     */
    public Enumeration<TSyncId> ids(int filterMode, boolean isLightWeightMode) throws PIMException {
        return null;
    }

    @Override
    public boolean isCategory(String category) {
        return false;
    }

    @Override
    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return false;
    }

    @Override
    public boolean isSupportedAttribute(int field, int attribute) {
        return true;
    }

    @Override
    public boolean isSupportedField(int field) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "isSupportedField for " + field);
        }
        // Linear scan over BEvent.mSupportedFields.
        final int[] supported = getSupportedFields();
        for (int fieldCurrent : supported) {
            if (field == fieldCurrent) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Enumeration<PIMItem> items() throws PIMException {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "items");
        }
        return null;
    }

    @Override
    public Enumeration<PIMItem> items(PIMItem matchingItem) throws PIMException {
        return null;
    }

    @Override
    public Enumeration<PIMItem> items(String matchingValue) throws PIMException {
        return null;
    }

    @Override
    public Enumeration<PIMItem> itemsByCategory(String category) throws PIMException {
        return null;
    }

    @Override
    public int maxCategories() {
        return 0;
    }

    @Override
    public int maxValues(int field) {
        return 0;
    }

    @Override
    public void renameCategory(String currentCategory, String newCategory) {
    }

    @Override
    public int stringArraySize(int stringArrayField) {
        return 0;
    }

    @Override
    public int count() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "count");
        }
        // The cursor from EventEnumeration.getList is used only for its row count and is closed
        // here; a null cursor counts as 0 events.
        final Cursor cursor = EventEnumeration.getList(_context);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "count() # of events: " + count);
        }
        return count;
    }

    @Override
    public int getDbId() {
        // Always 2048, whatever dbId was given to the constructor.
        return 2048;
    }

    @Override
    public boolean getDontReverseFormattedName() {
        return false;
    }

    @Override
    public PIMItem getItem(long id, boolean a_Load, IFields fields) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "getItem() for id " + id);
        }
        // With a_Load false, the event is returned without its fields loaded.
        final BEvent event = (BEvent) createEvent(id);
        if (a_Load) {
            event.load(fields);
        }
        return event;

    }

    @Override
    public Enumeration<TSyncId> ids(int filterMode, IFields filterFields, IPIMFilterRecord recordFilter) throws PIMException {
        // The filter arguments pass unchanged to EventEnumeration, which receives this list as
        // well.
        return new EventEnumeration(_context, this, filterMode, filterFields, recordFilter);
    }

    @Override
    public void setDontReverseFormattedName(boolean reverseFormattedName) {
    }

    @Override
    public boolean supportDetectionModifications() {
        return false;
    }

    @Override
    public String getName() {
        return _clientDbName;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dalvato.sync.client.engine.pim.api.IPimList#isGroupingField(int)
     */
    @Override
    public boolean isGroupingField(int field) {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dalvato.sync.client.engine.pim.api.IPimList#groupingArrayPos(int,
     * int, com.dalvato.sync.client.engine.pim.api.IFields)
     */
    @Override
    public int groupingArrayPos(int mainField, int groupingField, IFields fields) {
        return -1;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dalvato.sync.client.engine.pim.api.IPimList#getGroupingField(int,
     * com.dalvato.sync.client.engine.pim.api.IFields)
     */
    @Override
    public int getGroupingField(int field, IFields fields) {
        return -1;
    }

    /**
     * Flush the batch list of pending deletes. Failed operations are recorded
     * in the command errors.
     */
    private void flushOps() {
        if (_ops != null) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "flushOps: # of ops = " + _ops.size());
            }
            try {
                // All queued ops go in one applyBatch call under the calendar authority, so each
                // queued event URI has to belong to that authority.
                final ContentProviderResult[] res = _context.getContentResolver()
                        .applyBatch(CalendarTools.Calendars.AUTHORITY, _ops);
                if (res != null) {
                    if (res.length == _ops.size()) {
                        if (AppConfig.DEBUG) {
                            Log.d("CLONEPHONE_SRV", TAG + "flushOps: flush entirely succeeded.");
                        }
                    } else {
                        Log.e("CLONEPHONE_SRV", TAG + "flushOps - flush partially failed: "
                                + (res == null ? "no result" : "processed opds = " + res.length));
                    }
                }
            } catch (final Exception e) {
                Log.e("CLONEPHONE_SRV", TAG + "flushOps: Exception while applying batch of deletes.", e);
                // The last path segment of each URI is the event id appended by delete, so every
                // op in the failed batch is recorded under that id with 500.
                for (ContentProviderOperation opd : _ops) {
                    _cmdErrors.put(opd.getUri().getLastPathSegment(), 500);
                }
            }
            // The queue is emptied whatever the outcome, so no op is sent twice.
            _ops.clear();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.pim.api.IPimList#startBatchMode()
     */
    @Override
    public void startBatchMode() {
        // Below SDK version 5, _ops stays null, so deletes run immediately and endBatchMode does
        // nothing.
        if (VersionTools.getSdkVersion() >= 5) {
            _ops = new ArrayList<ContentProviderOperation>();
            _cmdErrors = new HashMap<String, Integer>();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.sync.client.engine.pim.api.IPimList#endBatchMode()
     */
    @Override
    public void endBatchMode() throws BatchModeException {
        // A final flush sends the remaining deletes, and only afterwards are the collected errors
        // checked.
        if (_ops != null) {
            if (_ops.size() > 0) {
                flushOps();
            }
            // _ops is cleared before the possible throw, so the list is back in immediate mode
            // even when BatchModeException is raised.
            _ops = null;
            try {
                if (_cmdErrors.size() > 0) {
                    throw new BatchModeException(_cmdErrors);
                }
            } finally {
                // The error map is dropped even when the exception is thrown; the next
                // startBatchMode creates a new one.
                _cmdErrors = null;
            }
        }
    }

    @Override
    public boolean usePersonalSyncAdapter() {
        return false;
    }
}
