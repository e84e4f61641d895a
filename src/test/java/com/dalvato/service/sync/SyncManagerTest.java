/*
 * Robolectric tests, run on a paused main looper, of the syncs the user starts: backup, restore,
 * stop and resume, a sync queued while offline, and a retry after a refused start. setUp registers
 * the PIM providers, builds a SyncTestHost without starting every component, and logs an account
 * in on wifi, so each test begins from a logged-in app. Each test starts a sync through
 * SyncCoreServices, waits for the SyncManager broadcasts, and then checks SyncMLServer, the
 * history provider, the preferences and the alarms. tearDown waits for any started syncs to end.
 */
package com.dalvato.service.sync;

import static com.dalvato.service.sync.SyncTestHost.SYNC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.net.ConnectivityManager;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.dalvato.app.ClonePhone;
import com.dalvato.sync.client.connector.pim.PimFixture;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.PreferencesManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.syncml.SyncMLServer;

/** The syncs the user asks for: backup, restore, stop and resume, the queue and the retry. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncManagerTest {

    private SyncTestHost mHost;

    @Before
    public void setUp() throws Exception {
        PimFixture.registerProviders();
        mHost = new SyncTestHost(false);
        // Logs in on wifi; tests that need a different network change it afterwards.
        mHost.login("alice");
    }

    @After
    public void tearDown() throws Exception {
        mHost.close();
    }

    @Test
    public void backupNowSendsTheContactsAndTheUiFollowsIt() throws Exception {
        PimFixture.addContact(new Object[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada"});
        final List<Bundle> lUi = new ArrayList<Bundle>();
        // A handler on the main looper records every UI message for the backup sync type; its
        // messages are handled only while the host pumps the looper.
        ClonePhone.mSyncObserver.registerSyncListener(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message a_Message) {
                lUi.add(a_Message.getData());
            }
        }, false, SyncObserver.SYNC_TYPE_BACKUP);
        SyncCoreServices.startSync(mHost.mApp, SyncTestHost.start(new int[] {2}, new int[] {202}, "backup"));

        android.content.Intent lEnd = mHost.await(SYNC + "syncterminated");
        assertTrue(lEnd.getBooleanExtra("syncok", false));
        assertEquals(0, lEnd.getIntExtra("syncretcode", -1));
        // synclistdb lists the databases synced, here only the one that was asked for.
        assertArrayEquals(new int[] {2}, lEnd.getIntArrayExtra("synclistdb"));
        assertNotNull(mHost.sent(SYNC + "syncstarted"));
        assertNotNull(mHost.sent(SYNC + "syncstate"));
        assertEquals(1, SyncMLServer.items("alice", "./Address").size());
        // 0 is the history type of a backup, as documented on lastHistoryType.
        assertEquals(0, lastHistoryType());
        // Lets the main looper deliver the UI messages queued during the sync before the test
        // reads them.
        mHost.pump(300);
        boolean lUiEnd = false;
        for (Bundle lMessage : lUi) {
            // Passes if any recorded message carried a true sync status.
            lUiEnd |= lMessage.getBoolean(SyncObserver.MESSAGE_SYNC_STATUS);
        }
        assertTrue(lUiEnd);
    }

    @Test
    public void restoreBringsTheServerContactsBack() throws Exception {
        // One vCard is put on the server so the restore has something to bring down.
        SyncMLServer.putItem("alice", "./Address", null, "text/x-vcard",
                "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lovelace;Ada\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8));
        SyncCoreServices.startSync(mHost.mApp, SyncTestHost.start(new int[] {2}, new int[] {204}, "restore"));

        android.content.Intent lEnd = mHost.await(SYNC + "syncterminated");
        assertTrue(lEnd.getBooleanExtra("syncok", false));
        // 1 is the history type of a restore.
        assertEquals(1, lastHistoryType());
        Cursor lNames = mHost.mApp.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {StructuredName.GIVEN_NAME}, ContactsContract.Data.MIMETYPE + "=?",
                new String[] {StructuredName.CONTENT_ITEM_TYPE}, null);
        assertTrue(lNames.moveToFirst());
        assertEquals("Ada", lNames.getString(0));
        lNames.close();
        // The restore sent at least one alert to the server.
        assertFalse(SyncMLServer.alerts().isEmpty());
    }

    @Test
    public void aRunningSyncRefusesAnotherStopsAndResumes() throws Exception {
        // 600 contacts make the backup long enough to be caught while it is still sending.
        for (int i = 0; i < 600; i++) {
            PimFixture.addContact(new Object[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Name " + i});
        }
        SyncCoreServices.startSync(mHost.mApp, SyncTestHost.start(new int[] {2}, new int[] {202}, "backup"));
        // once it sends the contacts, a manual sync asked meanwhile is refused, the running one is stopped
        assertNotNull(mHost.await(SYNC + "syncstate", "syncstate", 4));
        // A second start, for another database, made while the first sync is running.
        SyncCoreServices.startSync(mHost.mApp, SyncTestHost.start(new int[] {2048}, new int[] {202}, "backup"));
        assertEquals(8219, mHost.await(SYNC + "synccannotstart").getIntExtra("syncretcode", -1));
        // After stopSync, the running sync ends not ok and the app reports itself suspended.
        SyncCoreServices.stopSync(mHost.mApp, true);
        android.content.Intent lEnd = mHost.await(SYNC + "syncterminated");
        assertFalse(lEnd.getBooleanExtra("syncok", true));
        assertTrue(SyncCoreServices.isSuspended(mHost.mApp));
        // The stop cut the sync short: fewer than 600 items reached the server.
        assertTrue(SyncMLServer.items("alice", "./Address").size() < 600);

        // Forgets the first sync's broadcasts, so the next await finds the resumed sync's end.
        mHost.forget();
        SyncCoreServices.resumeLastSync(mHost.mApp);
        lEnd = mHost.await(SYNC + "syncterminated");
        assertTrue(lEnd.getBooleanExtra("syncok", false));
        assertFalse(SyncCoreServices.isSuspended(mHost.mApp));
        // The resumed sync completes the whole set of 600.
        assertEquals(600, SyncMLServer.items("alice", "./Address").size());
    }

    @Test
    public void aSyncAskedOfflineWaitsInTheQueueUntilTheNetworkComesBack() throws Exception {
        PimFixture.addContact(new Object[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada"});
        mHost.network(-1);
        SyncCoreServices.startSync(mHost.mApp, SyncTestHost.start(new int[] {2}, new int[] {202}, "backup")
                .setSyncParameter("synctype", 2));
        assertNotNull(mHost.await(SYNC + "syncenqueued"));
        // The queued request is written to a file in the app's files directory.
        assertTrue(mHost.mApp.getFileStreamPath(SyncQueueManager.FILENAME_TSYNCPARAM_STORE).length() > 0);
        // A second of pumping shows that nothing starts while the app is offline.
        mHost.pump(1000);
        assertNull(mHost.sent(SYNC + "syncstarted"));

        // Opens the port the app's reachability probe connects to, before the network comes back.
        mHost.reachable();
        mHost.network(ConnectivityManager.TYPE_WIFI);
        // The connectivity broadcast carries the newly active wifi NetworkInfo.
        mHost.mApp.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO, ((ConnectivityManager) mHost.mApp
                        .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
        android.content.Intent lEnd = mHost.await(SYNC + "syncterminated");
        assertTrue(lEnd.getBooleanExtra("syncok", false));
        assertEquals(2, lEnd.getIntExtra("synctype", -1));
        assertEquals(1, SyncMLServer.items("alice", "./Address").size());
    }

    @Test
    public void aSyncThatCannotStartIsRetriedOnTheRetryAlarm() throws Exception {
        PimFixture.addContact(new Object[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada"});
        mHost.network(-1);
        SyncCoreServices.startSync(mHost.mApp, SyncTestHost.start(new int[] {2}, new int[] {202}, "backup"));
        // Unlike the queued request above, this one keeps synctype 0 and is refused at start with
        // this return code.
        assertEquals(8218, mHost.await(SYNC + "synccannotstart").getIntExtra("syncretcode", -1));
        mHost.pump(300);
        // The refused database, 2, is stored as a string under retrydbs.
        assertEquals("2", PreferencesManager.getString(mHost.mApp, "SRVSettings", "retrydbs", null));
        ShadowAlarmManager lAlarms = shadowOf((AlarmManager) mHost.mApp.getSystemService(android.content.Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm lRetry = null;
        // Finds the alarm whose PendingIntent carries the retry action; if several match, the last
        // one wins.
        for (ShadowAlarmManager.ScheduledAlarm lEach : lAlarms.getScheduledAlarms()) {
            if (lEach.operation != null && "uk.co.ee.clonephone.service.sync.SyncRetryManager.syncretryalarm"
                    .equals(shadowOf(lEach.operation).getSavedIntent().getAction())) {
                lRetry = lEach;
            }
        }
        assertNotNull(lRetry);

        // The network comes back before the alarm fires, and old broadcasts are forgotten, so the
        // awaits see only the retry's.
        mHost.network(ConnectivityManager.TYPE_WIFI);
        mHost.forget();
        lAlarms.fireAlarm(lRetry);
        // The retried start carries retrysync set to true.
        assertTrue(mHost.await(SYNC + "startsync").getBooleanExtra("retrysync", false));
        assertTrue(mHost.await(SYNC + "syncterminated").getBooleanExtra("syncok", false));
        assertEquals(1, SyncMLServer.items("alice", "./Address").size());
        mHost.pump(300);
        // retrycount is back at 0 after a retry that ended well.
        assertEquals(0, PreferencesManager.getInt(mHost.mApp, "SRVSettings", "retrycount", -1));
    }

    /** The type (0 backup, 1 restore or browsing, 2 sync) of the last sync of the history. */
    private int lastHistoryType() {
        // Sorting by descending _ID puts the newest row first; the assert fails when the history
        // is empty.
        Cursor lHistory = mHost.mApp.getContentResolver().query(Sync.History.CONTENT_URI,
                new String[] {Sync.History.TYPE}, null, null, Sync.History._ID + " DESC");
        assertTrue(lHistory.moveToFirst());
        int lType = lHistory.getInt(0);
        lHistory.close();
        return lType;
    }
}

