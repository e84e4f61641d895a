/*
 * Drives the schedule notifications through broadcasts on a ServiceHost and reads the results from
 * the notification manager shadow. Each broadcast is followed by idle(200) so its receiver has run
 * before anything is looked up. The reminder and cannot-sync notifications are found by the string
 * resource id of their text, the auth-needed one by id 0. A sync-started broadcast is expected to
 * withdraw the cannot-sync notification, and the hide broadcast the auth-needed one.
 */
package com.dalvato.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalvato.clonephone.AuthNeededActivity;
import com.dalvato.clonephone.ReminderActivity;
import com.dalvato.service.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import uk.co.ee.clonephone.R;

/** The reminder, cannot-sync and auth-needed notifications. */
@RunWith(RobolectricTestRunner.class)
public class BackupSyncScheduleNotificationManagerTest {

    /**
     * Action prefix shared by the schedule broadcasts; each action name is appended to it.
     */
    private static final String SCHEDULE = "uk.co.ee.clonephone.service.sync.SyncScheduleManager.";

    @Test
    public void syncScheduleNotificationsAreShownAndHidden() {
        ServiceHost lHost = new ServiceHost();
        ShadowNotificationManager lNotifications =
                shadowOf((NotificationManager) lHost.app.getSystemService(Context.NOTIFICATION_SERVICE));

        lHost.app.sendBroadcast(new Intent(SCHEDULE + "shownotification"));
        lHost.idle(200);
        // Looking the notification up by R.string.notification_reminder_text relies on the
        // receiver posting it under that id.
        Notification lReminder = lNotifications.getNotification(R.string.notification_reminder_text);
        assertEquals("Backup reminder", shadowOf(lReminder).getContentTitle());
        assertEquals("Tap to back up your phone now.", shadowOf(lReminder).getContentText());
        assertEquals(ReminderActivity.class.getName(),
                shadowOf(lReminder.contentIntent).getSavedIntent().getComponent().getClassName());

        lHost.app.sendBroadcast(new Intent(SCHEDULE + "showcannotsyncschedulenotification"));
        lHost.idle(200);
        Notification lCannot = lNotifications.getNotification(R.string.notification_cannotsyncschedule_text);
        assertEquals("No connection", shadowOf(lCannot).getContentTitle());
        // a sync that starts withdraws it
        lHost.app.sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncManager.syncstarted"));
        lHost.idle(200);
        assertNull(lNotifications.getNotification(R.string.notification_cannotsyncschedule_text));

        lHost.app.sendBroadcast(new Intent(SCHEDULE + "showauthneedednotification"));
        lHost.idle(200);
        Notification lAuth = lNotifications.getNotification(0);
        assertEquals("Log in needed", shadowOf(lAuth).getContentTitle());
        assertEquals(AuthNeededActivity.class.getName(),
                shadowOf(lAuth.contentIntent).getSavedIntent().getComponent().getClassName());
        lHost.app.sendBroadcast(new Intent(SCHEDULE + "hideauthneedednotification"));
        lHost.idle(200);
        assertNull(lNotifications.getNotification(0));
        // Only the reminder should remain once the other two have been withdrawn.
        assertTrue(lNotifications.size() == 1);
        // Stops the host so its services do not carry over into the next test.
        lHost.stop();
    }
}
