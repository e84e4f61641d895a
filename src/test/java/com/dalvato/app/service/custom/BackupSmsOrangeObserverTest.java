/*
 * Checks the prompt that follows an incoming SMS while the app has never been launched. The first
 * message schedules an alarm an hour later, and firing it posts a notification that opens
 * SplashScreen. A message after a prompt the same day schedules the next one a day after that
 * prompt. Once the app has been launched, firing the alarm posts nothing. Trigger times get a
 * five-second tolerance because the receiver reads the clock when it runs.
 */
package com.dalvato.app.service.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalvato.clonephone.SplashScreen;
import com.dalvato.service.ServiceHost;
import com.dalvato.tools.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.co.ee.clonephone.R;

/** While the app was never opened, an incoming SMS leads to a prompt to discover it. */
@RunWith(RobolectricTestRunner.class)
public class BackupSmsOrangeObserverTest {

    /**
     * Action of the prompt alarm's intent, used to pick it out of all scheduled alarms.
     */
    private static final String ALARM = "com.dalvato.app.service.stimulationalarm";

    /**
     * Returns the first scheduled alarm whose PendingIntent carries the prompt action, or null
     * when none is pending.
     */
    private static ShadowAlarmManager.ScheduledAlarm prompt(ShadowAlarmManager a_Alarms) {
        for (ShadowAlarmManager.ScheduledAlarm lAlarm : a_Alarms.getScheduledAlarms()) {
            if (ALARM.equals(shadowOf(lAlarm.operation).getSavedIntent().getAction())) {
                return lAlarm;
            }
        }
        return null;
    }

    @Test
    public void anIncomingSmsLeadsToOnePromptADay() {
        ServiceHost lHost = new ServiceHost();
        ShadowAlarmManager lAlarms = shadowOf((AlarmManager) lHost.app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager lNotifications = (NotificationManager) lHost.app.getSystemService(Context.NOTIFICATION_SERVICE);

        long lNow = System.currentTimeMillis();
        lHost.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        lHost.idle(200);
        // IncentiveDelay: 60 minutes after the message
        ShadowAlarmManager.ScheduledAlarm lAlarm = prompt(lAlarms);
        // Expected trigger is lNow + 3,600,000 ms, give or take 5,000 ms.
        assertTrue(Math.abs(lAlarm.getTriggerAtMs() - (lNow + 60 * 60 * 1000L)) < 5000);
        lAlarms.fireAlarm(lAlarm);
        lHost.idle(200);
        Notification lPrompt = shadowOf(lNotifications).getNotification(R.string.notification_discover);
        assertEquals(lHost.app.getString(R.string.notification_discover), shadowOf(lPrompt).getContentText());
        assertEquals(SplashScreen.class.getName(),
                shadowOf(lPrompt.contentIntent).getSavedIntent().getComponent().getClassName());

        // IncentiveOncePerDay: after a prompt today, the next message is answered tomorrow
        lNotifications.cancelAll();
        // Recording the prompt time as lastalarmtime brings in the once-a-day rule: a message now
        // is deferred to lShown + 86,400,000 ms.
        long lShown = System.currentTimeMillis();
        PreferencesManager.setLong(lHost.app, "Settings", "lastalarmtime", lShown);
        lHost.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        lHost.idle(200);
        assertTrue(Math.abs(prompt(lAlarms).getTriggerAtMs() - (lShown + 24 * 60 * 60 * 1000L)) < 5000);
        // once the app has been opened, no prompt comes
        PreferencesManager.setBoolean(lHost.app, "Settings", "neverlaunched", false);
        // The alarm fires after neverlaunched is cleared, so the receiver checks the flag when the
        // alarm fires, not when it was scheduled.
        lAlarms.fireAlarm(prompt(lAlarms));
        lHost.idle(200);
        assertNull(shadowOf(lNotifications).getNotification(R.string.notification_discover));
        lHost.stop();
    }
}
