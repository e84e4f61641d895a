package com.dalvato.service.sync;

import static com.dalvato.service.sync.SyncTestHost.SYNC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.RadioButton;

import com.dalvato.app.service.BackupService;
import com.dalvato.clonephone.SettingsCheckerActivity;
import com.dalvato.clonephone.SettingsModeActivity;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.connector.pim.PimFixture;
import com.dalvato.sync.client.pim.event.CalendarTools;
import com.dalvato.tools.PreferencesManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.syncml.SyncMLServer;
import uk.co.ee.clonephone.R;

/** The jobs that start a sync by themselves: schedule, changes, server alerts. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncTriggersTest {

    private SyncTestHost mHost;

    @After
    public void tearDown() throws Exception {
        mHost.close();
    }

    /**
     * Daily chosen on the mode screen; the phone restarts, which ends the app and clears its
     * alarms, and only the boot starts the app's service: the daily alarm is set again and backs
     * up the contacts.
     */
    @Test
    public void dailyBackupModeSetsAnAlarmThatStartsAScheduledSync() throws Exception {
        android.app.Application lApp = org.robolectric.RuntimeEnvironment.getApplication();
        PimFixture.registerProviders();
        PimFixture.addContact(new Object[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada"});
        PimFixture.addCalendar("Home");
        mHost = new SyncTestHost(true);
        mHost.login("alice");
        SettingsModeActivity lMode = Robolectric.buildActivity(SettingsModeActivity.class).setup().get();
        ((RadioButton) lMode.findViewById(R.id.buttonmodedaily)).setChecked(true);
        lMode.findViewById(R.id.button_positive).performClick();
        Intent lCheck = shadowOf(lMode).getNextStartedActivity();
        Activity lChecker = Robolectric.buildActivity(SettingsCheckerActivity.class, lCheck).setup().get();
        shadowOf(lMode).receiveResult(lCheck, shadowOf(lChecker).getResultCode(), null);
        assertEquals(2, PreferencesManager.getInt(lApp, "Settings", "backupmode", -1));

        mHost.mService.destroy();
        ((AlarmManager) lApp.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        lApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackupService.class.getName(), shadowOf(lApp).getNextStartedService().getComponent().getClassName());
        mHost = new SyncTestHost(false);
        ShadowAlarmManager lAlarms = shadowOf((AlarmManager) lApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm lAlarm = scheduleAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, lAlarm.interval);
        assertEquals(PreferencesManager.getLong(lApp, "Settings", "scheduletime", -1L), lAlarm.triggerAtTime);

        // scheduled actions wait for the first minute after boot
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        lAlarms.fireAlarm(lAlarm);
        Intent lStart = mHost.await(SYNC + "startsync");
        assertEquals(1, lStart.getIntExtra("synctype", -1));
        assertArrayEquals(lApp.getResources().getIntArray(uk.co.ee.clonephone.R.array.databasesForAutoSync),
                lStart.getIntArrayExtra("databases"));
        assertTrue(mHost.await(SYNC + "syncterminated").getBooleanExtra("syncok", false));
        assertEquals(1, SyncMLServer.items("alice", "./Address").size());
        // one alarm, one sync
        mHost.pump(3000);
        int lStarts = 0;
        for (Intent lIntent : shadowOf(lApp).getBroadcastIntents().toArray(new Intent[0])) {
            lStarts += (SYNC + "startsync").equals(lIntent.getAction()) ? 1 : 0;
        }
        assertEquals(1, lStarts);
    }

    @Test
    public void theReminderModeRemindsOfChangedContentOnItsAlarm() throws Exception {
        android.app.Application lApp = org.robolectric.RuntimeEnvironment.getApplication();
        PimFixture.registerProviders();
        PimFixture.addContact(new Object[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada"});
        PreferencesManager.setInt(lApp, "Settings", "backupmode", 1);
        PreferencesManager.setBoolean(lApp, "Settings", "reminder", true);
        mHost = new SyncTestHost(true);
        ShadowAlarmManager.ScheduledAlarm lAlarm = scheduleAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY * 30, lAlarm.interval);
        shadowOf((AlarmManager) lApp.getSystemService(Context.ALARM_SERVICE)).fireAlarm(lAlarm);
        assertNotNull(mHost.await(SyncScheduleManager.ACTION_SHOW_NOTIFICATION));
        mHost.pump(300);
        assertNotNull(shadowOf((NotificationManager) lApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(uk.co.ee.clonephone.R.string.notification_reminder_text));
        assertNull(mHost.sent(SYNC + "startsync"));
    }

    @Test
    public void aContactChangeStartsASyncOnceTheUserChoseTheAtChangesMode() {
        android.app.Application lApp = org.robolectric.RuntimeEnvironment.getApplication();
        PreferencesManager.setInt(lApp, "Settings", "backupmode", 2);
        mHost = new SyncTestHost(false);
        android.net.Uri lContacts = ContactAccessFactory.createEmpty().getUri();
        lApp.getContentResolver().notifyChange(lContacts, null);
        mHost.pump(6000);
        assertNull(mHost.sent(SYNC + "startsync"));

        // the mode screen saves "at changes" for the contacts
        PreferencesManager.setInt(lApp, "Settings", "backupmode", 5);
        SyncContactObserver.setSyncAtChange(lApp);
        mHost.pump(300);
        lApp.getContentResolver().notifyChange(lContacts, null);
        Intent lStart = mHost.await(SYNC + "startsync");
        assertArrayEquals(new int[] {2}, lStart.getIntArrayExtra("databases"));
        assertEquals(2, lStart.getIntExtra("synctype", -1));
        assertNotNull(mHost.await(SYNC + "syncstarted"));
    }

    @Test
    public void atFirstLaunchEachObserverOnByDefaultWatchesItsDatabase() {
        android.app.Application lApp = org.robolectric.RuntimeEnvironment.getApplication();
        mHost = new SyncTestHost(false);
        PreferencesManager.setInt(lApp, "Settings", "backupmode", 5);
        PreferencesManager.setBoolean(lApp, "Settings", "firstLaunch", true);
        ServiceParserConfig.TServiceParameters lOn = new ServiceParserConfig.TServiceParameters();
        lOn._parameters.put("default", java.util.Collections.singletonMap("value", "true"));
        SyncContactObserver lContacts = new SyncContactObserver();
        lContacts.onCreate(mHost.mService.get(), lOn, new java.util.HashMap());
        SyncCalendarObserver lCalendar = new SyncCalendarObserver();
        lCalendar.onCreate(mHost.mService.get(), lOn, new java.util.HashMap());
        assertEquals(2 | 2048, PreferencesManager.getInt(lApp, "Settings", "dbsatchanges", 0));

        lApp.getContentResolver().notifyChange(CalendarTools.Events.getUri(), null);
        Intent lStart = mHost.await(SYNC + "startsync");
        lContacts.close();
        lCalendar.close();
        assertNotNull(lStart);
        assertArrayEquals(new int[] {2048}, lStart.getIntArrayExtra("databases"));
    }

    @Test
    public void aServerAlertByWapPushStartsTheSyncItNames() {
        mHost = new SyncTestHost(false);
        ByteArrayOutputStream lPdu = new ByteArrayOutputStream();
        lPdu.writeBytes(new byte[] {1, 6, 0}); // WSP push, no header
        lPdu.writeBytes(new byte[16]); // digest
        byte[] lServer = "server".getBytes(StandardCharsets.US_ASCII);
        byte[] lUri = "./Address".getBytes(StandardCharsets.US_ASCII);
        lPdu.writeBytes(new byte[] {3, 0, 0, 0, 0, 0, 1, (byte) lServer.length}); // version 1.2, session 1
        lPdu.writeBytes(lServer);
        lPdu.writeBytes(new byte[] {0x10, 0x60, 0, 0, 7, (byte) lUri.length}); // one sync: server alerted two-way
        lPdu.writeBytes(lUri);
        mHost.mApp.sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                .setType("application/vnd.syncml.ds.notification").putExtra("data", lPdu.toByteArray()));
        Intent lStart = mHost.await(SYNC + "startsync");
        assertArrayEquals(new int[] {2}, lStart.getIntArrayExtra("databases"));
        assertArrayEquals(new int[] {200}, lStart.getIntArrayExtra("syncmodes"));
        assertEquals(3, lStart.getIntExtra("synctype", -1));
    }

    @Test
    public void anOperatorSmsAlertStartsABackup() {
        mHost = new SyncTestHost(false);
        // alert 1.1, global command backup, one connector: contacts with the global mode
        String lBody = "004F" + "312E31" + "01" + "01" + "00000001" + "00000000" + "00" + "00";
        mHost.mApp.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu(lBody)}).putExtra("format", "3gpp"));
        Intent lStart = mHost.await(SYNC + "startsync");
        assertArrayEquals(new int[] {2}, lStart.getIntArrayExtra("databases"));
        assertArrayEquals(new int[] {202}, lStart.getIntArrayExtra("syncmodes"));
        assertEquals(3, lStart.getIntExtra("synctype", -1));
        assertTrue(mHost.await(SYNC + "syncstarted") != null);
    }

    @Test
    public void anOperatorSettingsSmsChangesTheAccountAndTheSchedule() {
        mHost = new SyncTestHost(false);
        // settings 1.1: replace two settings, the login "bob" and the daily scheduling mode
        byte[] lSettings = {0, 1, 2, 0, 0, 1, 3, 'b', 'o', 'b', 0x0D, 0x65, 2, 1, 3};
        String lBody = "0051" + "312E31" + java.util.Base64.getEncoder().encodeToString(lSettings) + "00";
        mHost.mApp.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu(lBody)}).putExtra("format", "3gpp"));
        assertNotNull(mHost.await(BVoxSmsManager.ACTION_SMS_CONFIG_RECEIVED));
        mHost.pump(300);
        assertEquals("bob", VoxAccount.getVoxAccount(mHost.mApp).getUsername());
        assertEquals(2, PreferencesManager.getInt(mHost.mApp, "Settings", "backupmode", -1));
        assertNotNull(mHost.sent(SyncScheduleManager.ACTION_SET_SCHEDULE));
    }

    /** The alarm of the schedule. */
    private ShadowAlarmManager.ScheduledAlarm scheduleAlarm() {
        ShadowAlarmManager.ScheduledAlarm lAlarm = null;
        for (ShadowAlarmManager.ScheduledAlarm lEach : shadowOf((AlarmManager) mHost.mApp.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            if (lEach.operation != null
                    && SyncScheduleManager.ACTION_REMINDER_ALARM.equals(shadowOf(lEach.operation).getSavedIntent().getAction())) {
                lAlarm = lEach;
            }
        }
        assertNotNull(lAlarm);
        return lAlarm;
    }

    /** A GSM SMS-DELIVER PDU carrying a_Body in UCS-2. */
    private static byte[] deliverPdu(String a_Body) {
        byte[] lText = a_Body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream lPdu = new ByteArrayOutputStream();
        lPdu.writeBytes(new byte[] {0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08,
            0x52, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00, (byte) lText.length});
        lPdu.writeBytes(lText);
        return lPdu.toByteArray();
    }
}
