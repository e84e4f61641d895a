/*
 * Drives the event connector (PimFixture.openConnector(2048)) against the emulated calendar
 * provider. Backup turns an event row, its reminders and its cancelled-occurrence rows into
 * vCalendar 1.0 text with UTC times. Restore writes vCalendar text into the calendar chosen
 * through CalendarTools.setCalendar. openConnector checks that choice first and throws a
 * SyncException whose type depends on how many calendars exist and whether the chosen one is still
 * there. The event and insert helpers build and store rows with UTC as the event zone.
 */
package com.dalvato.sync.client.connector.pim.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.dalvato.sync.client.connector.pim.PimFixture;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.pim.event.CalendarTools;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calendar backup and restore through the event connector, for the chosen calendar. */
@RunWith(RobolectricTestRunner.class)
public class BEventConnectorTest {

    /** 2014-05-13 17:00 UTC, a Tuesday. */
    private static final long START = 1400000400000L;

    @Before
    public void setUp() {
        PimFixture.registerProviders();
    }

    @Test
    public void backupSendsTheRepeatedEventsWithTheirExceptions() throws Exception {
        long lCalendar = PimFixture.addCalendar("Home");
        // All the times below are START plus whole minutes, days or hours, so each expected
        // vCalendar time is a simple shift from 17:00 UTC.
        ContentValues lEvent = event(lCalendar, "Standup", START);
        lEvent.put(Events.DURATION, "PT900S");
        lEvent.put(Events.RRULE, "FREQ=WEEKLY;BYDAY=MO,WE;COUNT=5");
        // This stored exception is START plus 8 days, a Wednesday, at the same 17:00 UTC.
        lEvent.put(Events.EXDATE, "20140521T170000Z");
        long lId = insert(Events.CONTENT_URI, lEvent);
        ContentValues lReminder = new ContentValues();
        lReminder.put(Reminders.EVENT_ID, lId);
        lReminder.put(Reminders.MINUTES, 10);
        insert(Reminders.CONTENT_URI, lReminder);
        // the occurrence of 2014-05-19 deleted on the device
        ContentValues lCancelled = event(lCalendar, null, START + 6 * 86400000L);
        lCancelled.put(Events.DTEND, START + 6 * 86400000L + 900000L);
        lCancelled.put(Events.ORIGINAL_ID, lId);
        lCancelled.put(Events.ORIGINAL_INSTANCE_TIME, START + 6 * 86400000L);
        lCancelled.put(Events.STATUS, Events.STATUS_CANCELED);
        insert(Events.CONTENT_URI, lCancelled);

        IDataConnector lConnector = PimFixture.openConnector(2048);
        lConnector.createListIds(true, false, 0);
        TSyncId lSyncId = lConnector.nextSyncId(false);
        assertEquals(Long.toString(lId), lSyncId.getId());
        String lVCal = new String(lConnector.getEntry(lSyncId, 100000, false).Data, "UTF-8");
        // DTEND is DTSTART plus the 900 seconds of DURATION, and AALARM is 10 minutes before
        // DTSTART, from the reminder. EXDATE lists the stored exception first, then the cancelled
        // Monday.
        for (String lLine : new String[] { "DTSTART:20140513T170000Z", "DTEND:20140513T171500Z", "SUMMARY:Standup",
                "AALARM:20140513T165000Z", "RRULE:W1 MO WE #5", "EXDATE:20140521T170000Z;20140519T170000Z",
                "X-ALLDAY:FALSE" }) {
            // A CRLF on both sides means the whole line must match, so an EXDATE with any extra
            // date would fail.
            assertTrue(lLine + " in " + lVCal, lVCal.contains("\r\n" + lLine + "\r\n"));
        }
        // the cancelled occurrence travels as an exception date, not as an event
        assertFalse(lConnector.nextSyncId(false).isInFilter());
    }

    @Test
    public void backupSendsAnExceptionDateOfAZoneInUtc() throws Exception {
        long lCalendar = PimFixture.addCalendar("Home");
        ContentValues lEvent = event(lCalendar, "Standup", START);
        lEvent.put(Events.DURATION, "PT900S");
        lEvent.put(Events.RRULE, "FREQ=WEEKLY;BYDAY=MO,WE;COUNT=5");
        // 13:00 in New York is 17:00 UTC
        lEvent.put(Events.EXDATE, "TZID=America/New_York:20140521T130000");
        insert(Events.CONTENT_URI, lEvent);

        IDataConnector lConnector = PimFixture.openConnector(2048);
        lConnector.createListIds(true, false, 0);
        String lVCal = new String(lConnector.getEntry(lConnector.nextSyncId(false), 100000, false).Data, "UTF-8");
        // The zoned exception is sent in UTC: New York is four hours behind UTC on that date, so
        // 13:00 there becomes 17:00Z.
        assertTrue(lVCal, lVCal.contains("\r\nEXDATE:20140521T170000Z\r\n"));
    }

    @Test
    public void restoreWritesTheEventInTheChosenCalendar() throws Exception {
        PimFixture.addCalendar("Home");
        long lWork = PimFixture.addCalendar("Work");
        // The choice is stored before the connector opens; otherwise, with two calendars, opening
        // fails (see theCalendarMustBeChosenBeforeASync).
        CalendarTools.setCalendar(PimFixture.context(), new CalendarTools.TCalendar(Long.toString(lWork), "Work"));
        IDataConnector lConnector = PimFixture.openConnector(2048);
        TSyncItem lItem = new TSyncItem();
        lItem.Data = ("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nDTSTART:20140513T170000Z\r\n"
                + "DTEND:20140513T171500Z\r\nSUMMARY:Standup\r\nLOCATION:Room 1\r\nDESCRIPTION:daily\r\n"
                + "AALARM:20140513T165000Z\r\nRRULE:W1 MO WE #5\r\nEXDATE:20140521T170000Z\r\nX-ALLDAY:FALSE\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n").getBytes("UTF-8");
        lConnector.addEntry(null, lItem);

        Cursor lCursor = PimFixture.context().getContentResolver().query(
                ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(lItem.ClientId)),
                new String[] { Events.CALENDAR_ID, Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION, Events.DTSTART,
                    Events.DURATION, Events.RRULE, Events.EXDATE, Events.HAS_ALARM }, null, null, null);
        assertTrue(lCursor.moveToFirst());
        // DTEND minus DTSTART gives 15 minutes, stored as P900S with no T, unlike the PT900S the
        // backup tests insert. The rule is stored with COUNT before BYDAY. AALARM 10 minutes
        // before the start sets HAS_ALARM and the reminder checked below.
        assertEquals(lWork + "|Standup|Room 1|daily|" + START + "|P900S|FREQ=WEEKLY;COUNT=5;BYDAY=MO,WE|20140521T170000Z|1",
                lCursor.getString(0) + "|" + lCursor.getString(1) + "|" + lCursor.getString(2) + "|" + lCursor.getString(3)
                + "|" + lCursor.getLong(4) + "|" + lCursor.getString(5) + "|" + lCursor.getString(6) + "|"
                + lCursor.getString(7) + "|" + lCursor.getInt(8));
        lCursor.close();
        lCursor = PimFixture.context().getContentResolver().query(Reminders.CONTENT_URI,
                new String[] { Reminders.MINUTES }, Reminders.EVENT_ID + "=?", new String[] { lItem.ClientId }, null);
        assertTrue(lCursor.moveToFirst());
        assertEquals(10, lCursor.getInt(0));
        lCursor.close();
    }

    @Test
    public void restoreKeepsAnEndAtMidnightAndAWeeklyRuleWithoutDays() throws Exception {
        long lHome = PimFixture.addCalendar("Home");
        CalendarTools.setCalendar(PimFixture.context(), new CalendarTools.TCalendar(Long.toString(lHome), "Home"));
        TSyncItem lItem = new TSyncItem();
        // 22:00 to 24:00 every Tuesday from the start, for 5 weeks
        lItem.Data = ("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nDTSTART:20140513T220000Z\r\n"
                + "DTEND:20140513T240000Z\r\nSUMMARY:Late shift\r\nRRULE:W1 #5\r\nX-ALLDAY:FALSE\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n").getBytes("UTF-8");
        PimFixture.openConnector(2048).addEntry(null, lItem);

        Cursor lCursor = PimFixture.context().getContentResolver().query(
                ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(lItem.ClientId)),
                new String[] { Events.DTSTART, Events.DURATION, Events.RRULE }, null, null, null);
        assertTrue(lCursor.moveToFirst());
        // DTSTART is START plus 5 hours, that is 22:00 UTC. The T240000 end is read as the next
        // midnight, which gives 2 hours, P7200S. W1 #5 has no days, so no BYDAY is written.
        assertEquals((START + 5 * 3600000L) + "|P7200S|FREQ=WEEKLY;COUNT=5",
                lCursor.getLong(0) + "|" + lCursor.getString(1) + "|" + lCursor.getString(2));
        lCursor.close();
    }

    @Test
    public void restoreKeepsTheDayOfAnAllDayEventInEveryZone() throws Exception {
        long lHome = PimFixture.addCalendar("Home");
        CalendarTools.setCalendar(PimFixture.context(), new CalendarTools.TCalendar(Long.toString(lHome), "Home"));
        // The default zone is changed inside the loop. The finally block puts it back so later
        // tests do not run in a foreign zone.
        TimeZone lDefault = TimeZone.getDefault();
        try {
            for (String lZone : new String[] { "UTC", "Europe/London" }) {
                TimeZone.setDefault(TimeZone.getTimeZone(lZone));
                TSyncItem lItem = new TSyncItem();
                // X-ALLDAY after the dates, as the app's encoder writes it
                lItem.Data = ("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nDTSTART:20270503T000000\r\n"
                        + "DTEND:20270503T240000\r\nSUMMARY:Bank holiday\r\nX-ALLDAY:TRUE\r\n"
                        + "END:VEVENT\r\nEND:VCALENDAR\r\n").getBytes("UTF-8");
                // A new connector is opened after each zone change, and each item gets its own
                // ClientId.
                PimFixture.openConnector(2048).addEntry(null, lItem);
                Cursor lCursor = PimFixture.context().getContentResolver().query(
                        ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(lItem.ClientId)),
                        new String[] { Events.DTSTART, Events.DTEND, Events.ALL_DAY }, null, null, null);
                assertTrue(lCursor.moveToFirst());
                // 2027-05-03 00:00 UTC to 2027-05-04 00:00 UTC
                assertEquals(lZone, "1809302400000|1809388800000|1",
                        lCursor.getLong(0) + "|" + lCursor.getLong(1) + "|" + lCursor.getInt(2));
                lCursor.close();
            }
        } finally {
            TimeZone.setDefault(lDefault);
        }
    }

    @Test
    public void theCalendarMustBeChosenBeforeASync() throws Exception {
        // With no calendar at all, opening fails with 24.
        assertCalendarError(24);
        long lHome = PimFixture.addCalendar("Home");
        long lWork = PimFixture.addCalendar("Work");
        // With two calendars and none chosen, it fails with 23.
        assertCalendarError(23);
        CalendarTools.setCalendar(PimFixture.context(), new CalendarTools.TCalendar(Long.toString(lWork), "Work"));
        PimFixture.openConnector(2048);

        long lHoliday = PimFixture.addCalendar("Holidays");
        PimFixture.context().getContentResolver().delete(ContentUris.withAppendedId(Calendars.CONTENT_URI, lWork), null, null);
        // The chosen calendar was deleted while two others remain, which gives 26.
        assertCalendarError(26);
        PimFixture.context().getContentResolver().delete(ContentUris.withAppendedId(Calendars.CONTENT_URI, lHoliday), null, null);
        // the one calendar left is taken, the sync is told once
        assertCalendarError(27);
        // Only Home remains: opening fails once with 27, and that calendar is stored as the
        // choice. The next openConnector then succeeds.
        assertEquals(Long.toString(lHome), CalendarTools.TCalendar.loadFromPrefs(PimFixture.context())._id);
        PimFixture.openConnector(2048);
    }

    private static void assertCalendarError(int a_Error) throws Exception {
        try {
            PimFixture.openConnector(2048);
            // fail throws an AssertionError, which the SyncException catch does not take, so a
            // connector that opens makes the test fail.
            fail("no error " + a_Error);
        } catch (SyncException e) {
            assertEquals(a_Error, e.getExceptionType());
        }
    }

    /**
     * a_Title may be null, as it is for the cancelled-occurrence row.
     */
    static ContentValues event(long a_Calendar, String a_Title, long a_Start) {
        ContentValues lEvent = new ContentValues();
        lEvent.put(Events.CALENDAR_ID, a_Calendar);
        lEvent.put(Events.TITLE, a_Title);
        lEvent.put(Events.DTSTART, a_Start);
        lEvent.put(Events.EVENT_TIMEZONE, "UTC");
        return lEvent;
    }

    static long insert(android.net.Uri a_Uri, ContentValues a_Values) {
        // The new row's id is parsed from the Uri that the insert returns.
        return ContentUris.parseId(PimFixture.context().getContentResolver().insert(a_Uri, a_Values));
    }
}
