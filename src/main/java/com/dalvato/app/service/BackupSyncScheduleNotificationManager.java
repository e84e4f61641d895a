/*
 * Turns internal sync broadcasts into status-bar notifications, showing or cancelling three kinds:
 * a cannot-sync-schedule warning, a reminder, and an auth-needed prompt. onCreate stores the
 * context and NotificationManager, builds the action filter and registers the inner receiver, so
 * every show and hide method depends on onCreate having run first. The receiver matches each
 * incoming action to one of those methods. Each kind is posted under its own fixed notification
 * id, so a repeated show replaces the earlier one and a hide cancels just that kind. onDestroy
 * unregisters the receiver and cancels every notification this app has posted.
 */
package com.dalvato.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.BAppConfig;
import com.dalvato.clonephone.AuthNeededActivity;
import com.dalvato.clonephone.ReminderActivity;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.sync.SyncCoreServices;

import java.util.List;
import java.util.Map;

import uk.co.ee.clonephone.R;

/**
 * This component is used to display all the different sync notifications.
 */
public class BackupSyncScheduleNotificationManager extends
        BAbstractServiceComponent {
    // Identifier of the cannot-sync-schedule notification.
    public static final int NOTIFICATION_ID = R.string.notification_cannotsyncschedule_text;

    private static final String TAG = "BackupSyncScheduleNotificationManager - ";

    /**
     * True only between registerIntentFilter and the next unregisterIntentFilter; it lets
     * unregistering run more than once without calling unregisterReceiver on a receiver that is
     * not registered.
     */
    private boolean mRegistered;

    /**
     * The receiver currently registered, or null once it has been unregistered.
     */
    private NotificationManagerObserver mNotificationManagerObserver;

    /**
     * Holds the six actions the receiver handles; it is built once in onCreate.
     */
    private IntentFilter mIntentFilter;

    /**
     * Notification Manager
     */
    protected NotificationManager mNotificationManager;

    /**
     * Taken from the service manager in onCreate and used for registering, reading resources and
     * building intents.
     */
    private Context mContext;

    @Override
    public ShareObject getShareObject() {
        return null;
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public IBinder onBind(Object a_Intent) {
        return null;
    }

    @Override
    public void onCreate(IServiceManager a_ServiceManager,
            ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
        mContext = (Context) a_ServiceManager.getContext();

        // Every action added here needs a matching branch in
        // NotificationManagerObserver.onReceive, or its broadcasts reach the receiver and do
        // nothing.
        mIntentFilter = new IntentFilter(
                "uk.co.ee.clonephone.service.sync.SyncScheduleManager.showcannotsyncschedulenotification");
        mIntentFilter.addAction("uk.co.ee.clonephone.service.sync.SyncScheduleManager.shownotification");
        mIntentFilter.addAction("uk.co.ee.clonephone.service.sync.SyncScheduleManager.hidecannotsyncschedulenotification");
        mIntentFilter.addAction("uk.co.ee.clonephone.service.sync.SyncScheduleManager.showauthneedednotification");
        mIntentFilter.addAction("uk.co.ee.clonephone.service.sync.SyncScheduleManager.hideauthneedednotification");

        // A sync that has started means the earlier cannot-sync-schedule warning no longer
        // applies, so this action is handled by hiding it.
        mIntentFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.syncstarted");

        // Must be set before registerIntentFilter, because a broadcast can arrive as soon as the
        // receiver is registered and every handler uses this manager.
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        registerIntentFilter();

    }

    @Override
    public void onDestroy() {
        // Unregistering first stops a late broadcast from posting a notification after cancelAll
        // has run.
        unregisterIntentFilter();
        mNotificationManager.cancelAll();
    }

    /**
     * Register Intent Filter
     */
    private void registerIntentFilter() {
        // Unregistering first means a repeat call swaps the receiver for a new one and never
        // leaves two registered.
        unregisterIntentFilter();
        mNotificationManagerObserver = new NotificationManagerObserver();
        // Only senders holding the app's internal broadcast permission can reach this receiver;
        // the null handler makes onReceive run on the main thread.
        mContext.registerReceiver(mNotificationManagerObserver, mIntentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);

        mRegistered = true;
    }

    /**
     * Unregister Intent Filter
     */
    private void unregisterIntentFilter() {
        // Both checks are needed: the flag covers a call before any registration, and the null
        // check covers a receiver that is already gone.
        if (mRegistered) {
            if (mNotificationManagerObserver != null) {
                mContext.unregisterReceiver(mNotificationManagerObserver);
                mNotificationManagerObserver = null;
            }

            mRegistered = false;
        }
    }

    @Override
    public void onStart(Object a_Params) {
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    /**
     * Show cannot-sync-schedule notification
     */
    public void showCantLaunchSyncScheduleNotification() {
        // Built with the app name as ticker text and the current time as its timestamp.
        Notification a_Notification = new Notification(
                R.drawable.status_notification, (CharSequence) mContext.getText(R.string.app_name), System
                .currentTimeMillis());

        // Tapping opens the main activity with the view-history action, so that activity can tell
        // it was opened from this warning.
        Intent a_NotificationIntent = BAppConfig.getMainActivityIntent(mContext);

        a_NotificationIntent
                .setAction("uk.co.ee.clonephone.service.sync.SyncManager.VIEW_HISTORY");

        PendingIntent a_ContentIntent = PendingIntent.getActivity(mContext, 0,
                a_NotificationIntent, 0);

        a_Notification.setLatestEventInfo(
                mContext,
                mContext.getText(R.string.notification_no_connection_title),
                mContext.getText(R.string.notification_cannotsyncschedule_text),
                a_ContentIntent);
        // The text's resource id is reused as the notification id, the same id that
        // hideCantLaunchSyncScheduleNotification cancels.
        mNotificationManager.notify(
                R.string.notification_cannotsyncschedule_text, a_Notification);
    }

    /**
     * Hide cannot-sync-schedule notification
     */
    public void hideCantLaunchSyncScheduleNotification() {
        // Cancelling when nothing is shown has no effect, so the sync-started broadcast can call
        // this every time.
        mNotificationManager.cancel(R.string.notification_cannotsyncschedule_text);
    }

    /**
     * Show Reminder notification
     */
    public void showNotification() {
        Notification a_Notification = new Notification(
                R.drawable.status_notification, (CharSequence) mContext.getText(R.string.app_name), System
                .currentTimeMillis());

        // NEW_TASK is set because the activity is started from outside any existing activity task.
        Intent reminderActivity = new Intent(mContext, ReminderActivity.class);
        reminderActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When syncBackupProduct returns true the activity gets the extra synaction=1; otherwise
        // the extra is left off.
        if(SyncCoreServices.syncBackupProduct(mContext))
        {
        	reminderActivity.putExtra("synaction", 1);
        }

        // With request code 0 and no flags, each notification here targets a different activity
        // class, so their pending intents stay separate.
        PendingIntent a_ContentIntent = PendingIntent.getActivity(mContext, 0,
        		reminderActivity, 0);

        a_Notification.setLatestEventInfo(
                mContext,
                mContext.getText(R.string.notification_reminder_title),
                mContext.getText(R.string.notification_reminder_text),
                a_ContentIntent);
        // Posted under the reminder text's resource id, which no method in this class cancels, so
        // only the user or onDestroy's cancelAll removes it.
        mNotificationManager.notify(R.string.notification_reminder_text,
                a_Notification);
    }

    /**
     * Show Auth needed notification
     */
    public void showAuthNeededNotification() {
        Notification a_Notification = new Notification(
                R.drawable.status_notification, (CharSequence) mContext.getText(R.string.app_name), System
                .currentTimeMillis());

        // Tapping opens AuthNeededActivity in a new task.
        Intent a_NotificationIntent = new Intent(mContext,
                AuthNeededActivity.class);
        a_NotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent a_ContentIntent = PendingIntent.getActivity(mContext, 0,
                a_NotificationIntent, 0);

        a_Notification.setLatestEventInfo(
                mContext, 
                mContext.getText(R.string.auth_needed_header),
                mContext.getText(R.string.auth_needed_expired_text),
                a_ContentIntent);
        // Id 0 is the auth-needed slot; hideAuthNeededNotification cancels the same id.
        mNotificationManager.notify(0,
                a_Notification);
    }

    /**
     * Hide Auth Needed Notification
     */
    public void hideAuthNeededNotification() {
        // Removes only the auth-needed notification and leaves the other two in place.
        mNotificationManager.cancel(0);
    }

    /**
     * Broadcast receiver dispatching the show/hide notification actions
     */
    public class NotificationManagerObserver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context a_Context, final Intent a_Intent) {
            // Logs each received action only when debug output is enabled.
            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", "NotificationManagerObserver - a_Intent.getAction() ="
                        + a_Intent.getAction());

            }
            // Actions are compared without regard to case, and at most one branch runs per
            // broadcast; an action with no branch is ignored.
            if (a_Intent.getAction().equalsIgnoreCase(
                    "uk.co.ee.clonephone.service.sync.SyncScheduleManager.showcannotsyncschedulenotification")) {
                showCantLaunchSyncScheduleNotification();
            } else if (a_Intent.getAction().equalsIgnoreCase(
                    "uk.co.ee.clonephone.service.sync.SyncScheduleManager.shownotification")) {
                showNotification();
            } else if (a_Intent
                    .getAction()
                    .equalsIgnoreCase(
                            "uk.co.ee.clonephone.service.sync.SyncScheduleManager.hidecannotsyncschedulenotification")) {
                hideCantLaunchSyncScheduleNotification();

            } else if (a_Intent.getAction().equalsIgnoreCase(
                    "uk.co.ee.clonephone.service.sync.SyncScheduleManager.showauthneedednotification")) {
                showAuthNeededNotification();
            } else if (a_Intent.getAction().equalsIgnoreCase(
                    "uk.co.ee.clonephone.service.sync.SyncScheduleManager.hideauthneedednotification")) {
                hideAuthNeededNotification();
            } else if (a_Intent.getAction().equalsIgnoreCase(
                    "uk.co.ee.clonephone.service.sync.SyncManager.syncstarted")) {
                // For example, when a sync starts while the cannot-sync-schedule warning is
                // showing, this cancels that warning's id and leaves the reminder and auth-needed
                // notifications untouched.
                hideCantLaunchSyncScheduleNotification();
            }
        }

    }
}
