/*
 * Exercises remote lock, wipe, passcode reset and alarm end to end against an in-process
 * AccountServer. setUp makes the app's receiver the device admin, inserts a SIM, signs in, turns
 * lock and wipe on with a passcode and waits until both device and account hold it. command()
 * queues a command on the server and delivers it as an in-app broadcast carrying its id, command
 * number, source and parameters; serverStatus and acks then wait for what the app reports back.
 * The tests cover server commands, SMS commands checked for passcode and device id, a failed poll
 * releasing its wake lock, and a SIM swap that locks the phone.
 */
package com.dalvato.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.dalvato.app.AppConfig;
import com.dalvato.clonephone.AlarmActivity;
import com.dalvato.clonephone.LockInformationActivity;
import com.dalvato.service.ServiceHost;
import com.dalvato.service.devices.DeviceAdminController;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.tools.encryption.BlowFishTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.account.AccountServer;

/** Remote lock, wipe, passcode and alarm, from the server (source 4) and by SMS (source 3). */
@RunWith(RobolectricTestRunner.class)
public class AdminManagerTest {

    private static final String LOGIN = "ann@example.com";

    private ServiceHost mHost;
    /**
     * Shadows of the managers the app uses, kept to read the last password and wipe count and to
     * set the SIM state.
     */
    private ShadowDevicePolicyManager mPolicy;
    private ShadowTelephonyManager mTelephony;

    @Before
    public void setUp() throws Exception {
        AccountServer.start();
        AccountServer.addAccount(LOGIN, "secret123", LOGIN, "447700900001");
        Context lApp = ServiceHost.app();
        mPolicy = shadowOf((DevicePolicyManager) lApp.getSystemService(Context.DEVICE_POLICY_SERVICE));
        // The app's admin receiver is made the active admin before the service starts, so its
        // policy calls run as that admin.
        mPolicy.setActiveAdmin(new ComponentName(lApp, DeviceAdminController.class));
        // Every media source reports a 1000 ms duration and no preparation delay, so the shadow
        // media player can load the alarm sound.
        ShadowMediaPlayer.setMediaInfoProvider(a_Source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        mTelephony = shadowOf((TelephonyManager) lApp.getSystemService(Context.TELEPHONY_SERVICE));
        mHost = new ServiceHost();
        // The SIM is inserted before sign-in so the activation below records this serial.
        insertSim("8944000000000000001");
        mHost.signIn(LOGIN, "secret123");
        // the user turns lock and wipe on with passcode 1234: the server gets the profile
        int lActivations = mHost.sent(AdminManager.ACTION_ACTIVATE_LOCK_WIPE_FEATURES).size();
        AdminManager.setLockAndWipe(lApp, true, true, "1234");
        assertTrue(mHost.awaitSent(AdminManager.ACTION_ACTIVATE_LOCK_WIPE_FEATURES, lActivations + 1, 20000)
                .getBooleanExtra(AdminManager.PARAM_INTENT_ACTIVATE_FEATURES, false));
        // the activation records the SIM the phone has now
        mHost.idle(1000);
        assertEquals("8944000000000000001", VoxAccount.getVoxAccount(lApp).getSimId());
        assertEquals("1234", VoxAccount.getVoxAccount(lApp).getPassCode());
        assertEquals("1234", AccountServer.account(LOGIN).profile.get("passCode"));
    }

    @After
    public void tearDown() {
        mHost.stop();
        AccountServer.stop();
    }

    private void insertSim(String a_Serial) {
        mTelephony.setSimState(TelephonyManager.SIM_STATE_READY);
        mTelephony.setSimSerialNumber(a_Serial);
        // The broadcast carries no extras, so the new serial is only available from the telephony
        // manager set above.
        mHost.app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        mHost.idle(500);
    }

    private boolean locked() {
        return ((KeyguardManager) mHost.app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    private String command(int a_Command, int a_Source, String a_Action, String... a_Params) {
        // The server's command id travels as ITEM_ID; the app reports under it, which ties the
        // in-app command to the server record.
        String lId = String.valueOf(AccountServer.queueCommand(LOGIN, a_Action));
        // Server and SMS commands both arrive as this in-app broadcast, and SOURCETYPE_ID tells
        // them apart.
        mHost.sendLocal(new Intent("uk.co.ee.clonephone.service.sync.BVoxSmsManager.ACTION_SMS_SPECIFIC_COMMAND")
                .putExtra("ITEM_ID", lId).putExtra("COMMAND_ID", a_Command).putExtra("SOURCETYPE_ID", a_Source)
                .putStringArrayListExtra("ITEM_PARAMS", new ArrayList<>(Arrays.asList(a_Params))));
        return lId;
    }

    private String serverStatus(String a_Id, String a_Final) {
        // Waits up to 20 s, then reads the status again, so a failing test reports the actual
        // status.
        mHost.await(() -> a_Final.equals(status(a_Id)), 20000);
        return status(a_Id);
    }

    /**
     * The acknowledgements the server got for a command. Those that ack "in progress" then "done"
     * at once travel in parallel, so only their number is checked.
     */
    private int acks(String a_Id, int a_Count) {
        // Counts PUTs to this command's path in the server's request log. a_Count is the minimum
        // waited for, and a higher count is returned as found.
        mHost.await(() -> Collections.frequency(AccountServer.received(), "PUT /command/" + a_Id) >= a_Count, 20000);
        return Collections.frequency(AccountServer.received(), "PUT /command/" + a_Id);
    }

    /** The alarm that polls the server for pending commands, or null. */
    private static ShadowAlarmManager.ScheduledAlarm poll(ShadowAlarmManager a_Alarms) {
        for (ShadowAlarmManager.ScheduledAlarm lAlarm : a_Alarms.getScheduledAlarms()) {
            // Matched by the saved intent's action, which picks this alarm out from the app's
            // other alarms.
            if ("uk.co.ee.clonephone.app.service.PhoneBackupVariousManager.ACTION_GET_PENDING_COMMANDS".equals(shadowOf(lAlarm.operation).getSavedIntent().getAction())) {
                return lAlarm;
            }
        }
        return null;
    }

    private static String status(String a_Id) {
        for (AccountServer.Command lCommand : AccountServer.account(LOGIN).commands) {
            if (String.valueOf(lCommand.id).equals(a_Id)) {
                return lCommand.status;
            }
        }
        return null;
    }

    @Test
    public void serverCommandsLockSetPasscodeRingAndWipe() {
        Context lApp = mHost.app;
        // The only parameter is the text the lock screen shows, checked through the
        // informative_text extra below.
        String lLock = command(34, 4, "LOCK", "Call 0700 900 001");
        assertEquals("SUCCESSFULL", serverStatus(lLock, "SUCCESSFULL"));
        assertTrue(locked());
        // Locking sets the passcode from setUp as the device password.
        assertEquals("1234", mPolicy.getLastSetPassword());
        Intent lScreen = shadowOf(mHost.app).getNextStartedActivity();
        assertEquals(LockInformationActivity.class.getName(), lScreen.getComponent().getClassName());
        assertEquals("Call 0700 900 001", lScreen.getStringExtra("informative_text"));
        // while locked, the lock screen comes back when the screen goes off
        mHost.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The first lock screen was already taken from the queue, so this returns the one started
        // for screen-off.
        assertEquals(LockInformationActivity.class.getName(), mHost.awaitActivity(5000));
        // the owner types the code: the device admin receiver reports the unlock
        mHost.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED)
                .setComponent(new ComponentName(mHost.app, DeviceAdminController.class)));
        assertTrue(mHost.await(() -> !AdminManager.isPhoneLocked(mHost.app), 5000));
        // Unlocking clears the device password to the empty string.
        assertEquals("", mPolicy.getLastSetPassword());

        String lPasscode = command(37, 4, "RESET_PASSCODE", "5678");
        assertEquals(2, acks(lPasscode, 2));
        assertEquals("5678", mPolicy.getLastSetPassword());
        // The new passcode is set on the device at once but reaches the account profile later,
        // hence this separate wait.
        mHost.await(() -> "5678".equals(AccountServer.account(LOGIN).profile.get("passCode")), 20000);
        assertEquals("5678", AccountServer.account(LOGIN).profile.get("passCode"));

        String lAlarm = command(38, 4, "ALARM");
        assertEquals(2, acks(lAlarm, 2));
        Intent lRing = shadowOf(mHost.app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), lRing.getComponent().getClassName());
        assertEquals(60000, lRing.getIntExtra("alarm_timeout", -1));

        String lWipe = command(35, 4, "WIPE");
        assertEquals(2, acks(lWipe, 2));
        // The shadow only counts wipes, so the test can assert exactly one.
        mHost.await(() -> mPolicy.getWipeCalledTimes() == 1, 5000);
        assertEquals(1, mPolicy.getWipeCalledTimes());
    }

    @Test
    public void smsCommandsNeedThePasscodeAndTheDeviceId() {
        String lDevice = DeviceFactory.getInstance().getDeviceId();
        // SMS commands take three parameters: an empty one, the passcode encrypted by BlowFishTool
        // under AppConfig.TEE, and the device id from DeviceFactory.
        String lWrong = command(34, 3, "LOCK", "", BlowFishTool.encrypt("9999", AppConfig.TEE), lDevice);
        assertEquals("WRONG_PASSCODE", serverStatus(lWrong, "WRONG_PASSCODE"));
        String lOther = command(34, 3, "LOCK", "", BlowFishTool.encrypt("1234", AppConfig.TEE), "another-device");
        assertEquals("WRONG_DEVICEID", serverStatus(lOther, "WRONG_DEVICEID"));
        assertFalse(locked());
        // Neither rejected command started a lock screen.
        assertNull(shadowOf(mHost.app).getNextStartedActivity());

        String lLock = command(34, 3, "LOCK", "", BlowFishTool.encrypt("1234", AppConfig.TEE), lDevice);
        assertEquals("SUCCESSFULL", serverStatus(lLock, "SUCCESSFULL"));
        assertTrue(locked());
    }

    @Test
    public void aPollForCommandsThatFailsLetsThePhoneSleep() {
        // The wake lock is read from the VariousManager component by reflection before the server
        // stops.
        PowerManager.WakeLock lWakeLock = ReflectionHelpers.getField(mHost.component("VariousManager"), "mWakeLock");
        // With the server stopped, the poll's request fails.
        AccountServer.stop();
        mHost.app.sendBroadcast(new Intent("uk.co.ee.clonephone.app.service.PhoneBackupVariousManager.ACTION_GET_PENDING_COMMANDS"));
        // Held once and then released: the failure path still lets go of the lock.
        assertTrue(mHost.await(() -> shadowOf(lWakeLock).getTimesHeld() == 1 && !lWakeLock.isHeld(), 20000));
    }

    @Test
    public void anotherSimLocksThePhoneUntilItsSimIsBack() {
        // A different serial from the one the activation recorded.
        insertSim("8944000000000000002");
        assertEquals(LockInformationActivity.class.getName(), mHost.awaitActivity(10000));
        assertTrue(locked());
        assertEquals("1234", mPolicy.getLastSetPassword());
        assertTrue(mHost.await(() -> AdminManager.isPhoneLocked(mHost.app), 5000));

        // on a foreign SIM the app polls the server for pending commands and runs them
        String lAlarm = String.valueOf(AccountServer.queueCommand(LOGIN, "ALARM"));
        ShadowAlarmManager lAlarms = shadowOf((AlarmManager) mHost.app.getSystemService(Context.ALARM_SERVICE));
        mHost.await(() -> poll(lAlarms) != null, 5000);
        ShadowAlarmManager.ScheduledAlarm lPoll = poll(lAlarms);
        // 10 × 60 × 1000 = 600000 ms, a ten-minute repeat.
        assertEquals(10 * 60 * 1000L, lPoll.getIntervalMs());
        // Fired by hand instead of waiting out the interval.
        lAlarms.fireAlarm(lPoll);
        assertEquals(AlarmActivity.class.getName(), mHost.awaitActivity(20000));
        assertEquals(2, acks(lAlarm, 2));

        insertSim("8944000000000000001");
        // Putting the recorded SIM back clears the password, unlocks the phone and cancels the
        // poll alarm, as the three waits expect.
        assertTrue(mHost.await(() -> "".equals(mPolicy.getLastSetPassword()), 10000));
        assertFalse(AdminManager.isPhoneLocked(mHost.app));
        assertTrue(mHost.await(() -> poll(lAlarms) == null, 5000));
    }
}
