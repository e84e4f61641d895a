/*
 * Runs the whole sync path against a stub SyncML server. Each test fills the emulated contacts or
 * calendar provider and syncs, then checks the item the server stored. It then re-registers the
 * providers to get an empty device and syncs again, so only the server copy can refill it. The
 * first argument of PimFixture.sync matches the value the connector tests give
 * PimFixture.openConnector: 2 for contacts and 2048 for events. Every sync is expected to return
 * 0.
 */
package com.dalvato.sync.client.connector.pim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.dalvato.sync.client.pim.event.CalendarTools;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.syncml.SyncMLServer;

/** Contacts and calendar backed up to and restored from the SyncML server, through the sync engine. */
@RunWith(RobolectricTestRunner.class)
public class PimSyncTest {

    @Before
    public void setUp() throws Exception {
        PimFixture.registerProviders();
        SyncMLServer.start();
        // reset comes after start and clears items an earlier test stored, so each test's item
        // count starts at 0. addUser creates the account the syncs log in with.
        SyncMLServer.reset();
        SyncMLServer.addUser("alice", "secret");
    }

    @Test
    public void contactsGoToTheServerAndComeBack() throws Exception {
        PimFixture.addContact(
                new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada", StructuredName.FAMILY_NAME, "Lovelace" },
                new Object[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+441234567", Phone.TYPE, Phone.TYPE_MOBILE });
        // The first sync sends the one device contact, so the server should hold exactly one item
        // under the contact store path.
        assertEquals(0, PimFixture.sync(2, 202));
        Map<String, byte[]> lItems = SyncMLServer.items("alice", "./Address");
        assertEquals(1, lItems.size());
        String lVCard = new String(lItems.values().iterator().next(), "UTF-8");
        // The message argument prints the whole vCard when either line is missing.
        assertTrue(lVCard, lVCard.contains("N:Lovelace;Ada") && lVCard.contains("TEL;CELL:+441234567"));

        // a new phone
        PimFixture.registerProviders();
        // This sync runs against the freshly registered, empty providers, so the phone row read
        // next can only come from the server's item.
        assertEquals(0, PimFixture.sync(2, 205));
        Cursor lCursor = PimFixture.context().getContentResolver().query(Data.CONTENT_URI, new String[] { Data.DATA1 },
                Data.MIMETYPE + "=?", new String[] { Phone.CONTENT_ITEM_TYPE }, null);
        assertTrue(lCursor.moveToFirst());
        assertEquals("+441234567", lCursor.getString(0));
        lCursor.close();
    }

    @Test
    public void eventsGoToTheServerAndComeBack() throws Exception {
        long lCalendar = PimFixture.addCalendar("Home");
        ContentValues lEvent = new ContentValues();
        lEvent.put(Events.CALENDAR_ID, lCalendar);
        lEvent.put(Events.TITLE, "Standup");
        lEvent.put(Events.DTSTART, 1400000400000L);
        lEvent.put(Events.DURATION, "PT900S");
        lEvent.put(Events.RRULE, "FREQ=WEEKLY;BYDAY=MO,WE;COUNT=5");
        lEvent.put(Events.EVENT_TIMEZONE, "UTC");
        PimFixture.context().getContentResolver().insert(Events.CONTENT_URI, lEvent);
        assertEquals(0, PimFixture.sync(2048, 202));
        Map<String, byte[]> lItems = SyncMLServer.items("alice", "./Event");
        assertEquals(1, lItems.size());
        String lVCal = new String(lItems.values().iterator().next(), "UTF-8");
        // The server keeps the rule in the vCalendar 1.0 form W1 MO WE #5, not in the RRULE text
        // stored on the device.
        assertTrue(lVCal, lVCal.contains("SUMMARY:Standup") && lVCal.contains("RRULE:W1 MO WE #5"));

        // a new phone, whose calendar is chosen
        PimFixture.registerProviders();
        long lNew = PimFixture.addCalendar("Phone");
        // The calendar is chosen before the sync so that the restored event lands in it. The
        // assertion below checks CALENDAR_ID against lNew.
        CalendarTools.setCalendar(PimFixture.context(), new CalendarTools.TCalendar(Long.toString(lNew), "Phone"));
        assertEquals(0, PimFixture.sync(2048, 205));
        Cursor lCursor = PimFixture.context().getContentResolver().query(Events.CONTENT_URI,
                new String[] { Events.CALENDAR_ID, Events.TITLE, Events.RRULE }, null, null, null);
        assertTrue(lCursor.moveToFirst());
        // The restored rule comes back with COUNT before BYDAY, so comparing it with the inserted
        // RRULE string would fail.
        assertEquals(lNew + " Standup FREQ=WEEKLY;COUNT=5;BYDAY=MO,WE", lCursor.getLong(0) + " " + lCursor.getString(1) + " " + lCursor.getString(2));
        lCursor.close();
    }
}
