/*
 * Connects the sync engine to the device calendar. initConnector builds the event list through
 * EventFactory and, when both the dayback and dayfront parameters are non-empty, installs a
 * TEventFilter. open refuses to run on an emulator and otherwise defers to the base connector.
 * Events are encoded by a BEventObjectEncoder that initEncoder creates once, and
 * getExtendedFieldValue reads recurrence text from that encoder. TEventFilter turns the two day
 * counts into a time window around the current time. It both describes that window as a filter
 * string and tests each item against it.
 */
package com.dalvato.sync.client.connector.pim.event;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.pim.BPimConnector;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.encoder.pim.event.BEventObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.Event;
import com.dalvato.sync.client.engine.pim.api.EventList;
import com.dalvato.sync.client.engine.pim.api.IPIMFilterRecord;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.RepeatRule;
import com.dalvato.sync.client.pim.EventFactory;
import com.dalvato.tools.DateTools;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class BEventConnector extends BPimConnector implements IDataConnector {

    private static final String TAG = "BEventConnector - ";

    public final static String PARAM_DAY_BACK = "dayback";

    public final static String PARAM_DAY_FRONT = "dayfront";

    private int _databaseType;

    /**
     * Runs before initConnector and fixes the encoding to vCalendar 1.0 and the default database
     * name for id 2048.
     */
    public BEventConnector() {
        _clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(2048);

        _encodingContentType = "text/x-vcalendar";
        _encodingVersion = "1.0";
        _revisionIndex = 105;
    }

    @Override
    public void initConnector(Object a_Param, int a_DbId, Map a_XmlStrParam,
            Object a_AdditionalParam) throws IOException, SyncException {

        super.initConnector(a_Param, a_DbId, a_XmlStrParam, a_AdditionalParam);

        _pimList = EventFactory.getEventList(a_DbId, a_Param, a_XmlStrParam);

        String dayback = (String) a_XmlStrParam.get(PARAM_DAY_BACK);
        String dayfront = (String) a_XmlStrParam.get(PARAM_DAY_FRONT);

        // If either value is missing or empty, no filter is created here.
        if (!TextUtils.isEmpty(dayback) && !TextUtils.isEmpty(dayfront)) {
            this._filterRecord = new TEventFilter(dayback, dayfront);
        }
    }

    @Override
    public boolean useNatifSyncAdapter() {
        return _pimList.usePersonalSyncAdapter();
    }

    @Override
    public boolean open(int a_SyncMode) throws SyncException {
        // The emulator check comes before any base open, so no database is touched there. It fails
        // with SyncException 5.
        if (DeviceFactory.getInstance().isEmulator()) {
            throw new SyncException(5, "Event database is not supported on emulator");
        } else
            return super.open(a_SyncMode);
    }

    @Override
    protected PIMItem createItem() {
        return ((EventList) _pimList).createEvent();
    }

    @Override
    protected void deleteItem(final PIMItem a_Item) throws SyncException {
        // Removes the event through the list it belongs to, which need not be _pimList.
        try {
            ((EventList) a_Item.getPIMList()).removeEvent((Event) a_Item);
        } catch (PIMException e) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "deleteItem", e);
            }
            throw new SyncException(12);
        }
    }

    @Override
    protected String getDisplayName(PIMItem a_Item) {
        String sDisplayName = null;
        final Event evt = (Event) a_Item;
        long dt;
        try {
            // The name is the text of field 107, then, if field 106 is supported, a space and that
            // date formatted by BUtils.dateToString. Any exception is logged and the partial name
            // kept: if getDate throws, only the text is returned. If field 107 is unsupported, the
            // result is null.
            if (_pimList.isSupportedField(107)) {
                sDisplayName = evt.getString(107, 0);
                if (_pimList.isSupportedField(106)) {
                    dt = evt.getDate(106, 0);
                    sDisplayName = sDisplayName + " " + BUtils.dateToString(dt);
                }

            }

        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "getDisplayName", e);
            }
        }

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "getDisplayName() - " + sDisplayName);
        }

        return sDisplayName;
    }

    @Override
    protected PIMItem convertItemAfterDecode(int a_DatabaseType, PIMItem a_PIMItem)
            throws SyncException {
        return a_PIMItem;
    }

    @Override
    protected void initEncoder() {
        if (_pimObjectEncoder == null) {
            _pimObjectEncoder = new BEventObjectEncoder(_pimList, _xmlStrParam);
        }
    }

    @Override
    protected String getExtendedFieldValue(PIMItem a_PimItem, int a_FieldId) {
        // Fields 1100 and 1102 cast the encoder, so initEncoder must have run. Field 1103 returns
        // the name of _databaseType. Every other field gives null.
        if (a_FieldId == 1100)
            return ((BEventObjectEncoder) _pimObjectEncoder).getRRule(a_PimItem);
        else if (a_FieldId == 1102)
            return ((BEventObjectEncoder) _pimObjectEncoder).getExDate(a_PimItem);
        else if (a_FieldId == 1103) {
            return CLIENTENUM.DatabaseTypeId.toString(_databaseType);
        }

        return null;
    }

    @Override
    protected long getHashCode(PIMItem a_PimItem, boolean b_MayNeedReload) throws SyncException {
        // Only the item's own hash is used; no additional list is combined here.
        return a_PimItem.hashCode();
    }

    /**
     * Filter record object implements IPimFilterRecord interface
     * 
     * @see IPIMFilterRecord
     */
    public static class TEventFilter implements IPIMFilterRecord {

        /**
         * Each window end is kept both as a Date, for the filter string and logs, and as
         * milliseconds, for the comparisons in isItemExcluded.
         */
        private Date _before;

        private Date _since;

        private long _beforeTime;

        private long _sinceTime;

        public TEventFilter(String a_dayback, String a_dayfront) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "TEventFilter() with " + a_dayback + " / "
                        + a_dayfront);
            }

            try {
                // Non-numeric input throws NumberFormatException and leaves both Dates null. The
                // filter then does nothing: getFilterRecord returns null and isItemExcluded
                // returns false.
                final long dayback = Integer.parseInt(a_dayback);
                final long dayfront = Integer.parseInt(a_dayfront);

                // Get a calendar object based on system time
                Calendar date = Calendar.getInstance();
                // The offset is days × 86,400,000 ms added to now: "-30" gives 30 days before now
                // and "7" gives 7 days after. Starting with 24L keeps the product in long
                // arithmetic.
                _sinceTime = date.getTime().getTime() + 24L * dayback * 3600L * 1000L;
                _since = new Date(_sinceTime);

                // Get a calendar object based on system time
                date = Calendar.getInstance();
                // Each end reads the clock again, so the two ends may be based on instants a few
                // milliseconds apart.
                _beforeTime = date.getTime().getTime() + 24L * dayfront * 3600L * 1000L;
                _before = new Date(_beforeTime);

                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "TEventFilter() since=" + _since.toString()
                            + ", before=" + _before.toString());
                }
            } catch (NumberFormatException e) {
                _before = null;
                _since = null;
                Log.e("CLONEPHONE_SRV", TAG
                        + "Exception while converting dayback/dayfront values", e);
            }
        }

        @Override
        public String getFilterRecord() {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "getFilterRecord()");
            }
            String strResult = null;
            if (_since != null && _before != null) {
                // Each end keeps the first nine characters of its dateToUTC text and appends
                // "000000Z", and the SINCE and BEFORE terms are joined with "&AND;".
                strResult = "SINCE&EQ;"
                        + DateTools.dateToUTC(_since, false).substring(0, 9) + "000000Z&AND;"
                        + "BEFORE&EQ;"
                        + DateTools.dateToUTC(_before, false).substring(0, 9) + "000000Z";
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "getFilterRecord() = " + strResult);
                }
            }

            return strResult;
        }

        @Override
        public boolean isItemExcluded(PIMItem a_item) {

            // A null item or an inactive window never excludes anything.
            if (a_item == null || _since == null || _before == null)
                return false;

            long startDate = a_item.getDate(106, 0);
            long endDate = a_item.getDate(102, 0);
            boolean bInPeriod = true;
            RepeatRule rrule = ((Event) a_item).getRepeat();

            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "isItemExcluded() comparing if:");
            }
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + " ... item  start / end " +
                      new Date(startDate).toString() + " / " + new Date(endDate).toString());
            }
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + " ... windo since / before " + _since.toString() + " / " + _before.toString());
            }

            if (rrule == null) {
                // A single event is kept when it overlaps the window. With a window from day 0 to
                // day 10, an event from day 9 to day 12 is kept and one ending on day -1 is
                // excluded.
                bInPeriod = (((endDate >= _sinceTime) && (startDate <= _beforeTime)));
            } else {
                long repeatEndDate = 0;
                try {
                    // If reading the repeat end throws, repeatEndDate stays 0 and counts as never
                    // ending. The event is then kept whenever it starts by the end of the window.
                    repeatEndDate = rrule.getDate(64);
                } catch (Exception e) {
                    Log.e("CLONEPHONE_SRV", TAG + " Exception in isItemExcluded " + e.toString());
                }
                // A repeat end of 0 means the repetition never ends
                bInPeriod = (startDate <= _beforeTime && (repeatEndDate >= _sinceTime || repeatEndDate == 0));
            }

            // The window test is inverted, because true here means leave the item out.
            return !bInPeriod;
        }
    }

}
