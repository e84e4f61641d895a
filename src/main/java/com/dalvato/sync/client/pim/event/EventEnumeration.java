package com.dalvato.sync.client.pim.event;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.IPIMFilterRecord;
import com.dalvato.utils.InvalidNextElementException;

import java.util.Enumeration;

/**
 * Enumeration of IDs.
 * 
 */
public class EventEnumeration implements Enumeration<TSyncId> {

    /** String use to log Exception */
    private static final String TAG = "EventEnumeration - ";

    /** Cursor of the current event list */
    protected Cursor _managedCursor;

    /**
     * Indicate if next element exists.
     */
    protected boolean _bHasNext;

    /**
     * The context of the calling activity.
     */
    protected Context _context;

    /**
     * PIM list.
     */
    protected BEventList _pimList;

    /** load mode */
    protected int _fillMode;

    /** how to load PIMItem */
    protected IFields _fields;

    private IPIMFilterRecord _filterRecord = null;

    /**
     * Constructor.
     */
    protected EventEnumeration() {

    }

    /**
     * Constructor.
     * 
     * @param a_Context
     *            The context of the calling activity.
     * @param a_PimList
     *            Pim List to create
     * @param a_FillMode
     *            How to fill the PIMItem : already created or load on next
     * @param a_Fields
     *            fields if loading PIM Item on next, attributes if loading
     *            array element, PIM fields to load in the tree : bit
     *            combination see {@link BPIM} xxx_LOAD contants
     * @param a_filter
     *            The filter record used to filter the list
     */
    public EventEnumeration(Context a_Context, BEventList a_PimList, int a_FillMode, IFields a_Fields,
            IPIMFilterRecord a_filter) {

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "EventEnumeration");
        }

        _context = a_Context;
        _pimList = a_PimList;
        _fillMode = a_FillMode;
        _fields = a_Fields;
        _filterRecord = a_filter;

        // The cursor must be open before the first nextElement call, because nextElement reads the
        // current row before it advances. An empty result is closed here and the context is
        // dropped, so an empty enumeration holds no resources and hasMoreElements is false from
        // the start.
        _managedCursor = getList(_context);
        if (null != _managedCursor && _managedCursor.moveToFirst()) {
            _bHasNext = true;
        } else {
            _bHasNext = false;
            if (null != _managedCursor) {
                _managedCursor.close();
            }
            _managedCursor = null;
            _context = null;
        }

    }

    /**
     * Static method to get a list of Event from the native phone content.
     * 
     * @param a_Context
     *            The context of the calling activity.
     * @return A cursor containing the list of Event.
     */
    public static Cursor getList(Context a_Context) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "getList");
        }

        final Cursor cursor;

        // get the local calendar id:
        final CalendarTools.TCalendar calendar = CalendarTools.TCalendar.loadFromPrefs(a_Context);
        // A missing or empty stored calendar id gives an empty MatrixCursor rather than null. The
        // constructor's moveToFirst then returns false, and that path closes the cursor.
        if (!TextUtils.isEmpty(calendar._id)) {

            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG
                        + "getList: retrieving events with calendar id " + calendar._id);
            }

            // get the list of events:
            final String sSelection = CalendarTools.Events.getCalendarSelection();
            // Only rows of the stored calendar are selected; the id is bound as the single
            // selection argument. No sort order is passed, so rows come in the provider's default
            // order.
            cursor = a_Context.getContentResolver().query(CalendarTools.Events.getUri(),
                    CalendarTools.Events.PROJECTION, sSelection,
                    new String[] { String.valueOf(calendar._id) }, null);

        } else {

            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG
                        + "getList: failed to retrieve local calendar id. Returning empty set.");
            }

            // Unable to retrieve the id of the local calendar.
            // We send back an empty set
            cursor = new MatrixCursor(new String[] {});
        }
        return cursor;
    }

    /**
     * Get the counts in the current list.
     * 
     * @return The counts in the current list. -1 if any problem
     */

    public int getCount() {
        // This returns -1 both when the list was empty from the start and after the last row has
        // been consumed, because either case releases the cursor.
        int iCount = -1;
        if (null != _managedCursor) {
            iCount = _managedCursor.getCount();
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "getCount: " + iCount);
            }
        } else {
            Log.w("CLONEPHONE_SRV", TAG + "getCount: cursor not defined.");
        }
        return iCount;
    }

    /**
     * Indicate if there is another element in the enumeration.
     * 
     * @return True if next element exists.
     */
    @Override
    public boolean hasMoreElements() {
        return _bHasNext;
    }

    /**
     * Get the next element.
     * 
     * @return The next element.
     */
    @Override
    public TSyncId nextElement() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "nextElement");
        }

        TSyncId syncId = null;

        // Once the rows are exhausted this returns null instead of throwing, so callers must check
        // hasMoreElements or test for null.
        if (_bHasNext && null != _managedCursor) {
            try {
                BEvent event = BEvent.createAndLoad(_context, _pimList, _managedCursor, _fields);
                // Mode 0 keeps only the id and the item's hash code; any other mode keeps the
                // loaded event itself in the sync id.
                if (_fillMode == 0) {
                    // Creation of ID and hashCode

                    syncId = new TSyncId(event.getId(), 0L, event.hashCode());
                } else {
                    // Creation of ID and event
                    syncId = new TSyncId(event.getId(), event);
                }

                // check event record id
                if (null != _filterRecord && _filterRecord.isItemExcluded(event)) {
                	if (AppConfig.DEBUG) {
                		Log.d("CLONEPHONE_SRV", TAG
                				+ "nextElement: item out of filter " + event.getId());
                	}
                	// Items rejected by the filter are still returned, only flagged out of filter,
                	// so callers see one sync id per row. The filter is checked first, so an
                	// excluded exception event takes this branch.
                	syncId.setInFilter(false);
                }
                // don't back up occurrence exception event
                else if (event.isException()) {
                	if (AppConfig.DEBUG) {
                		Log.d("CLONEPHONE_SRV", TAG
                				+ "nextElement: discard occurrence exception event, with id " + event.getId());
                	}
                	syncId.setInFilter(false);
                }

            } catch (SyncException se) {
                // Enumeration cannot declare checked exceptions, so the SyncException is wrapped
                // unchecked and its id is carried along.
                throw new InvalidNextElementException(se.getMessage(), se.getId());
            } finally {
                // This runs in finally, so the cursor moves on even when loading fails. The next
                // call therefore skips the failing row instead of retrying it. After the last row
                // the cursor is closed and the context released.
                _bHasNext = _managedCursor.moveToNext();
                if (!_bHasNext) {
                    _managedCursor.close();
                    _managedCursor = null;
                    _context = null;
                }
            }
        }
        return syncId;
    }
}
