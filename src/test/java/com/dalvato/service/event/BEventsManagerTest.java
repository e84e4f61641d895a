package com.dalvato.service.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.dalvato.service.DeviceService;
import com.dalvato.service.ServiceHost;
import com.dalvato.service.sync.SyncEventsObserver;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.telephony.TelephonyProvider;

/** The call and SMS journal (SyncEventsObserver, the BEventsManager the config names). */
@RunWith(RobolectricTestRunner.class)
public class BEventsManagerTest {

    private ServiceHost mHost;

    private static void call(ContentResolver a_Resolver, String a_Number, int a_Type, long a_Duration) {
        ContentValues lCall = new ContentValues();
        lCall.put(CallLog.Calls.NUMBER, a_Number);
        lCall.put(CallLog.Calls.DATE, System.currentTimeMillis());
        lCall.put(CallLog.Calls.TYPE, a_Type);
        lCall.put(CallLog.Calls.DURATION, a_Duration);
        a_Resolver.insert(CallLog.Calls.CONTENT_URI, lCall);
    }

    private static long sms(ContentResolver a_Resolver, String a_Box, String a_Address, String a_Body) {
        ContentValues lSms = new ContentValues();
        lSms.put("address", a_Address);
        lSms.put("date", System.currentTimeMillis());
        lSms.put("body", a_Body);
        return Long.parseLong(a_Resolver.insert(Uri.parse("content://sms/" + a_Box), lSms).getLastPathSegment());
    }

    /** The journal: "type status msisdn data exid" per event, oldest first. */
    private List<String> journal() {
        List<String> lRows = new ArrayList<>();
        Cursor lCursor = mHost.app.getContentResolver().query(Event.CONTENT_URI,
                new String[] {"_type", "_status", "_msisdn", "_data", "_exid"}, null, null, "_id");
        while (lCursor.moveToNext()) {
            lRows.add(lCursor.getInt(0) + " " + lCursor.getInt(1) + " " + lCursor.getString(2) + " "
                    + lCursor.getString(3) + " " + lCursor.getLong(4));
        }
        lCursor.close();
        return lRows;
    }

    @Test
    public void callsAndMessagesAreRecordedInTheJournal() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "call_log");
        Robolectric.setupContentProvider(TelephonyProvider.class, "sms");
        ContentResolver lResolver = ServiceHost.app().getContentResolver();
        call(lResolver, "0612345678", CallLog.Calls.OUTGOING_TYPE, 42);
        long lOld = sms(lResolver, "inbox", "0612345678", "See you at 8");

        // the journal starts with the other components and takes in what the phone already has
        mHost = new ServiceHost();
        DeviceService.startAllServices(mHost.app);
        // the SMS journal watches the phone once its import is saved (the sent watermark moves to now)
        assertTrue(mHost.await(() -> journal().size() == 2 && PreferencesManager.getLong(mHost.app,
                SyncEventsObserver.PREFS_NAME, BEventSms.SETTINGS_SENT_LAST_REFRESH, 0) > 0, 20000));
        assertEquals("100 4 0612345678 null 0", journal().get(0));
        assertEquals("101 1 0612345678 See you at 8 " + lOld, journal().get(1));

        // then each new call and message as the phone records it
        call(lResolver, "0698765432", CallLog.Calls.MISSED_TYPE, 0);
        long lIn = sms(lResolver, "inbox", "0698765432", "Call me back");
        long lOut = sms(lResolver, "sent", "0698765432", "On my way");
        assertTrue(mHost.await(() -> journal().size() == 5, 20000));
        List<String> lJournal = journal();
        assertTrue(lJournal.toString(), lJournal.contains("100 3 0698765432 null 0"));
        assertTrue(lJournal.toString(), lJournal.contains("101 1 0698765432 Call me back " + lIn));
        assertTrue(lJournal.toString(), lJournal.contains("101 2 0698765432 On my way " + lOut));

        // a message deleted from the phone leaves the journal
        lResolver.delete(Uri.parse("content://sms/" + lOld), null, null);
        sms(lResolver, "inbox", "0611111111", "Hello");
        assertTrue(mHost.await(() -> journal().size() == 5 && !journal().contains("101 1 0612345678 See you at 8 " + lOld), 20000));
        mHost.stop();
    }

    @Test
    public void aCallGoingOnWhileTheJournalStartsIsRecorded() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "call_log");
        Robolectric.setupContentProvider(TelephonyProvider.class, "sms");
        long lStart = System.currentTimeMillis();
        mHost = new ServiceHost();
        DeviceService.startAllServices(mHost.app);
        assertTrue(mHost.await(() -> PreferencesManager.getLong(mHost.app, SyncEventsObserver.PREFS_NAME,
                BEventSms.SETTINGS_SENT_LAST_REFRESH, 0) > 0, 20000));

        // the call ends once the journal has read the empty log; the phone dates it at its start
        ContentValues lCall = new ContentValues();
        lCall.put(CallLog.Calls.NUMBER, "0612345678");
        lCall.put(CallLog.Calls.DATE, lStart);
        lCall.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        lCall.put(CallLog.Calls.DURATION, 42);
        mHost.app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, lCall);
        assertTrue(mHost.await(() -> journal().size() == 1, 20000));
        assertEquals("100 1 0612345678 null 0", journal().get(0));
        mHost.stop();
    }

    @Test
    public void aDeleteThroughTheFeedOrLinkAddressKeepsTheOtherEvents() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "call_log");
        Robolectric.setupContentProvider(TelephonyProvider.class, "sms");
        mHost = new ServiceHost();
        DeviceService.startAllServices(mHost.app);
        assertTrue(mHost.await(() -> PreferencesManager.getLong(mHost.app, SyncEventsObserver.PREFS_NAME,
                BEventSms.SETTINGS_SENT_LAST_REFRESH, 0) > 0, 20000));
        ContentResolver lResolver = mHost.app.getContentResolver();
        for (int lType : new int[] {1, 7, 100}) {
            ContentValues lEvent = new ContentValues();
            lEvent.put("_type", lType);
            lResolver.insert(Event.CONTENT_URI, lEvent);
        }

        assertEquals(1, lResolver.delete(Event.CONTENT_FILTER_FEED_URI, null, null));
        assertEquals(1, lResolver.delete(Event.CONTENT_FILTER_LINK_URI, null, null));
        assertEquals("[100 0 null null 0]", journal().toString());
        mHost.stop();
    }
}
