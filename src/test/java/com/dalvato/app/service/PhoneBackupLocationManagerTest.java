/*
 * Runs the locate feature against AccountServer, with GPS fixes injected through the location
 * manager shadow. setUp starts the server, creates and signs in an account, and turns locate on.
 * It waits until the profile records locate and a GPS request is registered. Each test then feeds
 * a fix and checks what the server receives. tearDown stops the host, then the server.
 */
package com.dalvato.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dalvato.service.ServiceHost;
import com.dalvato.service.location.BLocateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.account.AccountServer;

/** Locate, by server command and periodically while the screen is off. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBackupLocationManagerTest {

    private static final String LOGIN = "ann@example.com";

    private ServiceHost mHost;
    private ShadowLocationManager mLocation;

    @Before
    public void setUp() throws Exception {
        AccountServer.start();
        AccountServer.addAccount(LOGIN, "secret123", LOGIN, "447700900001");
        // GPS is enabled before the host starts; setUp later waits for a location request on that
        // provider.
        mLocation = shadowOf((LocationManager) ServiceHost.app().getSystemService(Context.LOCATION_SERVICE));
        mLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mHost = new ServiceHost();
        mHost.signIn(LOGIN, "secret123");
        // the user turns locate on: the server profile records it, then the location listener runs
        PhoneBackupLocationManager.setLocate(mHost.app, true);
        // The profile update and the listener registration happen off the test thread, so both are
        // awaited together for up to 20 seconds.
        assertTrue(mHost.await(() -> PhoneBackupLocationManager.isActivated(mHost.app)
                && !mLocation.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 20000));
        assertEquals("true", AccountServer.account(LOGIN).profile.get("locateEnabled"));
        assertTrue(BLocateManager.isNetworkOrGPSActivated(mHost.app));
    }

    @After
    public void tearDown() {
        mHost.stop();
        AccountServer.stop();
    }

    /**
     * Builds a GPS fix stamped with the current time.
     */
    private static Location fix(double a_Latitude, double a_Longitude, float a_Accuracy) {
        Location lFix = new Location(LocationManager.GPS_PROVIDER);
        lFix.setLatitude(a_Latitude);
        lFix.setLongitude(a_Longitude);
        lFix.setAccuracy(a_Accuracy);
        lFix.setTime(System.currentTimeMillis());
        return lFix;
    }

    /**
     * Returns the live list of uploads after waiting up to 20 seconds for at least a_Count
     * entries. A timeout does not fail here; the caller's assertions do.
     */
    private List<Map<String, String>> sentLocations(int a_Count) {
        List<Map<String, String>> lSent = AccountServer.account(LOGIN).locations;
        mHost.await(() -> lSent.size() >= a_Count, 20000);
        return lSent;
    }

    @Test
    public void locateCommandSendsThePositionToTheServer() {
        mLocation.simulateLocation(fix(51.5033, -0.1196, 12.5f));
        String lId = String.valueOf(AccountServer.queueCommand(LOGIN, "LOCATE"));
        // Delivers the locate command as a local broadcast carrying the queued command's id as
        // ITEM_ID and an empty parameter list.
        mHost.sendLocal(new Intent("uk.co.ee.clonephone.service.sync.BVoxSmsManager.ACTION_SMS_SPECIFIC_COMMAND")
                .putExtra("ITEM_ID", lId).putExtra("COMMAND_ID", 36).putExtra("SOURCETYPE_ID", 4)
                .putStringArrayListExtra("ITEM_PARAMS", new ArrayList<>()));
        Map<String, String> lSent = sentLocations(1).get(0);
        assertEquals("51.5033", lSent.get("latitude"));
        assertEquals("-0.1196", lSent.get("longitude"));
        // An accuracy of 12.5 is sent as 12, its fractional part dropped.
        assertEquals("12", lSent.get("accuracy"));
        assertEquals(lId, lSent.get("commandId"));
        // Once the position is sent, the command's status on the server changes; it is awaited
        // first, then asserted.
        mHost.await(() -> "SUCCESSFULL".equals(AccountServer.account(LOGIN).commands.get(0).status), 20000);
        assertEquals("SUCCESSFULL", AccountServer.account(LOGIN).commands.get(0).status);
    }

    @Test
    public void whileTheScreenIsOffThePositionIsSentPeriodically() {
        ShadowAlarmManager lAlarms = shadowOf((AlarmManager) mHost.app.getSystemService(Context.ALARM_SERVICE));
        mLocation.simulateLocation(fix(48.8584, 2.2945, 20f));
        mHost.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        mHost.await(() -> lAlarms.peekNextScheduledAlarm() != null, 5000);
        ShadowAlarmManager.ScheduledAlarm lAlarm = lAlarms.peekNextScheduledAlarm();
        // The repeating alarm interval is 30 × 60 × 1000 = 1,800,000 ms, that is thirty minutes.
        assertEquals(30 * 60 * 1000L, lAlarm.getIntervalMs());

        lAlarms.fireAlarm(lAlarms.peekNextScheduledAlarm());
        assertEquals("48.8584", sentLocations(1).get(0).get("latitude"));
        // An upload from the periodic alarm carries no commandId, unlike the command-driven one.
        assertNull(sentLocations(1).get(0).get("commandId"));
        // the phone moved: the next alarm sends the new place; an unchanged place is not sent again
        mLocation.simulateLocation(fix(48.8606, 2.3376, 20f));
        lAlarms.fireAlarm(lAlarms.peekNextScheduledAlarm());
        assertEquals("48.8606", sentLocations(2).get(1).get("latitude"));
        // A third alarm with the place unchanged; after idling a second, still only two uploads
        // exist.
        lAlarms.fireAlarm(lAlarms.peekNextScheduledAlarm());
        mHost.idle(1000);
        assertEquals(2, AccountServer.account(LOGIN).locations.size());

        mHost.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Turning the screen on cancels the periodic alarm.
        assertTrue(mHost.await(() -> lAlarms.peekNextScheduledAlarm() == null, 5000));
    }
}
