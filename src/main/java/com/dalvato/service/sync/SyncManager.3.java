package com.dalvato.service.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;
import com.dalvato.app.AppConfig;
import com.dalvato.app.BAppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.impl.ApnParserConfig;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.ActivityManagerTools;
import com.dalvato.widget.MyNotificationProgressBar;
import com.dalvato.widget.UiFromService;
import java.util.Arrays;

import uk.co.ee.clonephone.R;

/**
 * Sync manager, manages the sync start/stop.
 */
public class SyncManager extends BAbstractServiceComponent implements BSyncLauncher.ISyncLauncherEvent,
        BatteryExManager.BatteryEventListener {

    protected boolean mSyncStarted;
    private boolean mSyncStopping;
    private boolean mWaiting;
    private boolean mSyncSuspendedBattery;
    protected boolean mRegistered;
    protected UiFromService mUiFromService;
    protected BSyncLauncher mRemoteSyncManager;
    /** Context member. */
    protected Context mContext;
    /** Sync param member. */
    private TSyncParam mSyncParam;
    protected SyncQueueManager mSyncQueueManager;
    private ApnParserConfig mApnParserConfig;
    private BatteryExManager.IBatteryExEventRegister mBatteryExEventRegister;
    protected NetworkManager.INetworkEventRegister mNetworkEventRegister;
    private PhoneStateManager.PhoneStateShareObject mPhoneStateShareObject;

    private boolean mSwitchingApn = false;
    private long mRetrySyncMinInterval = 0;
    private long mLastRetrySyncTime = 0;
    private long mMaxNbDailySync = SyncManager.MAX_NB_DAILY_SYNC;
    private TVoxSyncAccount mVoxSyncAccount = null;

    /** Last sync completed notification identifier. */
    private static int END_SYNC_NOTIF_ID = R.string.sync_done_title;

    protected boolean mShowSyncNotification = true;
    protected boolean mShowSyncNotificationConf = true;
    protected NotificationManager mNotificationManager;
    protected MyNotificationProgressBar mMyNotificationProgressBar;

    /**
     * Show a simple notification.
     * 
     * @param a_Msg The message to display
     */
    protected void showSimpleNotification(String a_Msg, int a_RetCode) {
        if (mSyncParam != null && mSyncParam.ActionNotifIntent) {
            showSimpleNotification(a_Msg, a_RetCode,
                    "uk.co.ee.clonephone.service.sync.SyncManager.NOTIFICATION_CLICKED");
        } else {
            showSimpleNotification(a_Msg, a_RetCode, null);
        }
    }

    /**
     * Show a simple notification.
     * 
     * @param a_Msg The message to display
     * @param a_Action if not null, the action to perform if the user clik on
     */
    protected void showSimpleNotification(String a_Msg, int a_RetCode, String a_Action) {
        showSimpleNotification(a_Msg, a_RetCode, a_Action, false);
    }

    /**
     * Show a simple notification.
     * 
     * @param a_Msg The message to display
     * @param a_Action if not null, the action to perform if the user clik on
     */
    protected void showSimpleNotification(String a_Msg, int a_RetCode, String a_Action,
            boolean a_ShowInForeground) {

        if (!a_ShowInForeground && ActivityManagerTools.IsAppInForeground(mContext)) {
            return;
        }

        Notification notification = new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0);

        if (a_Action != null) {
            Intent intent = BAppConfig.getMainActivityIntent(mContext).setAction(a_Action);
            // When user clike on the notif and bring up the activity already launched, don't need
            // to create a new one, bring up the already launched.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (mSyncParam != null) {
                intent.putExtra("synccmd", mSyncParam.SyncCmd);
            }

            intent.putExtra("syncinprogress", false);
            intent.putExtra("syncretcode", a_RetCode);
            notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg,
                    PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        } else {
            notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg,
                    PendingIntent.getActivity(mContext, 0, new Intent(),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }

        mNotificationManager.notify(R.string.app_name, notification);
    }

    /**
     * Show a simple notification.
     * 
     * @param a_Msg The message to display
     * @param a_Action if not null, the action to perform if the user clik on
     */
    protected void showSimpleNotification(String a_ContentTitle, String a_Msg, int a_RetCode,
            String a_Action, boolean a_ShowInForeground) {

        if (!a_ShowInForeground && ActivityManagerTools.IsAppInForeground(mContext)) {
            return;
        }

        Notification notification = new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0);

        if (a_Action != null) {
            Intent intent = BAppConfig.getMainActivityIntent(mContext).setAction(a_Action);
            // When user clike on the notif and bring up the activity already launched, don't need
            // to create a new one, bring up the already launched.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (mSyncParam != null) {
                intent.putExtra("synccmd", mSyncParam.SyncCmd);
            }

            intent.putExtra("syncinprogress", false);
            intent.putExtra("syncretcode", a_RetCode);
            notification.setLatestEventInfo(mContext, a_ContentTitle, a_Msg,
                    PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        } else {
            notification.setLatestEventInfo(mContext, a_ContentTitle, a_Msg,
                    PendingIntent.getActivity(mContext, 0, new Intent(),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }

        mNotificationManager.notify(R.string.app_name, notification);
    }

    /**
     * Show a toast if the application is in foreground, a simple notification otherwise.
     * 
     * @param a_Msg The message to display
     * @param a_RetCode the return code
     */
    protected void showSimpleNotificationOrToast(String a_Msg, int a_RetCode) {
        if (ActivityManagerTools.IsAppInForeground(mContext)) {
            if (mUiFromService != null) {
                // Toast
                mUiFromService.makeText(mContext, a_Msg, Toast.LENGTH_LONG);
            }
        } else {
            showSimpleNotification(a_Msg, a_RetCode);
        }
    }

    /**
     * Show a simple notification.
     * 
     * @param a_Msg The message to display
     * @param a_Intent if not null, the intent to send when use clik on the notification
     */
    protected void showSimpleNotification(String a_Msg, Intent a_Intent) {
        Notification notification = new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0);

        if (a_Intent == null) {
            notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg,
                    PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
        } else {
            notification
                    .setLatestEventInfo(
                            mContext,
                            mContext.getText(R.string.app_name),
                            a_Msg,
                            PendingIntent.getActivity(mContext, 0, a_Intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT));
        }

        mNotificationManager.notify(R.string.app_name, notification);
    }

    /**
     * Show a simple notification.
     * 
     * @param a_Msg The message to display
     * @param a_Intent if not null, the intent to send when use clik on the notification
     */
    protected void showSimpleNotification(String a_Msg, Intent a_Intent, int id) {
        Notification notification = new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0);

        if (a_Intent == null) {
            notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg,
                    PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
        } else {
            notification
                    .setLatestEventInfo(
                            mContext,
                            mContext.getText(R.string.app_name),
                            a_Msg,
                            PendingIntent.getActivity(mContext, 0, a_Intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT));
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(id, notification);
    }

    /**
     * Show the sync complete error notification.
     * 
     * @param a_Action the action
     * @param a_ContentTitle Content title
     * @param a_Msg the message
     * @param a_RetCode the return code
     * @param a_ShowInForeground to indicate if a notification can be displayed if application is
     *            already in foreground
     * @param a_NotificationImage id of drawable for notification image
     */
    protected void showSyncCompleteErrorNotification(String a_Action, String a_ContentTitle,
            String a_Msg, int a_RetCode, boolean a_ShowInForeground, int a_NotificationImage) {
        if (BAppConfig.DEBUG) {
            Log.d("CLONEPHONE", "SyncManager - showSyncCompleteErrorNotification() - [HISTORY]");
        }
        if (!a_ShowInForeground && ActivityManagerTools.IsAppInForeground(mContext)) {
            return;
        }
        if (a_ContentTitle == null) {
            a_ContentTitle = mContext.getResources().getString(R.string.app_name);
        }
        int l_NotificationImage = a_NotificationImage;
        if (l_NotificationImage == -1) {
            l_NotificationImage = R.drawable.icon_status_bar_warning;
        }
        Notification notification = new Notification(l_NotificationImage, a_Msg, 0);
        if (a_Action != null) {
            // No need to launch the activity, we just want the notification click capture
            Intent intent = BAppConfig.getNotificationDummyIntent(mContext).setAction(a_Action);
            if (mSyncParam != null) {
                intent.putExtra("synccmd", mSyncParam.SyncCmd);
            }
            intent.putExtra("syncinprogress", false);
            intent.putExtra("syncretcode", a_RetCode);
            intent.putExtra("showhistory", true);
            notification.setLatestEventInfo(mContext, a_ContentTitle, a_Msg,
                    PendingIntent.getActivity(mContext, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            notification.setLatestEventInfo(mContext, a_ContentTitle, a_Msg,
                    PendingIntent.getActivity(mContext, 0, new Intent(),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(END_SYNC_NOTIF_ID, notification);
    }

    /**
     * Hiding the sync terminated notification if it's already launched.
     */
    protected void hideSyncTerminatedNotification() {
        mNotificationManager.cancel(END_SYNC_NOTIF_ID);
    }

    /** Hide the simple notification. */
    protected void hideSimpleNotification() {
        mNotificationManager.cancel(R.string.app_name);
    }

    /**
     * Hide the notification.
     */
    protected void hideNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(R.string.service_sync_started);
        } else {
            if (AppConfig.DEBUG)
                Log.w("CLONEPHONE", "SyncManager - hideNotification mNotificationManager invalid");
        }
    }

    /**
     * Register the sync content observer.
     */
    protected void registerContentObserver() {
        IntentFilter filter = new IntentFilter("uk.co.ee.clonephone.service.sync.SyncManager.startsync");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.stopsync");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.cleanservice");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.synclogin");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.synclogout");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.resetsyncinfo");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.resumelastsync");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.actionenableautosync");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.contactmodified");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.actionhidenotification");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.accountupdated");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.firstuse");
        filter.addAction("uk.co.ee.clonephone.service.impl.PhoneStateManager.simready");
        filter.addAction("uk.co.ee.clonephone.sync.client.media.MediaManager.ActionRefreshMedia");

        if (AppConfig.DEBUG) {
            filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.setaccountsettings");
        }

        mContext.registerReceiver(mBroadcastReceiver, filter);

        mRegistered = true;

        if (mNetworkEventRegister != null) {
            mNetworkEventRegister.registerNetworkEvent(mSyncQueueManager);
        }

        if (mBatteryExEventRegister != null) {
            mBatteryExEventRegister.registerBatteryEventListener(this);
        }
    }

    /**
     * Unregister the sync content observer and the network and battery listeners.
     */
    private void unregisterContentObserver() {
        if (mRegistered && mContext != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }

        if (mNetworkEventRegister != null) {
            mNetworkEventRegister.unregisterNetworkEvent(mSyncQueueManager);
        }

        if (mBatteryExEventRegister != null) {
            mBatteryExEventRegister.unregisterBatteryEventListener(this);
        }
    }

    /**
     * Stop the sync.
     * 
     * @param a_ForceCloseConnection true to force the connection to close
     */
    protected void stopSync(boolean a_ForceCloseConnection) {
        if (AppConfig.DEBUG) {
            Log.v("CLONEPHONE_SRV", "SyncManager - stopSync ");
        }

        if (mSyncStarted) {
            mSyncStopping = true;
            final BSyncLauncher launcher = mRemoteSyncManager;
            final boolean a_ForceCloseConnection2 = a_ForceCloseConnection;
            new Thread(new Runnable() {
                public void run() {
                    launcher.stopSync(a_ForceCloseConnection2, true);
                }
            }).start();
        }
    }

    protected void waitEndSync() {
        // if no sync already in progress, it's ok
        if (mSyncStarted) {
            // we have to wait the sync is over
            mWaiting = true;

            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", "SyncManager - startSync - sync already started, wait the end");
            }

            do {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
            } while (mSyncStarted);
            mWaiting = false;
        }
    }

    /**
     * Queue a new sync to start as soon as possible.
     * 
     * @param a_Extras intent extras from where sync type, sync mode, etc are usually got
     * @param dbids The databases ids.
     */
    private void startSync(Bundle a_Extras, int[] dbids) {
        Intent intent = getStartSyncIntent(mContext, a_Extras, dbids);
        mSyncQueueManager.startSyncAsap(intent);
    }

    /**
     * Return the start sync intent.
     * 
     * @param a_context The context.
     * @param a_Extras Sync parameters.
     * @param dbids The databases ids.
     * @return the intent
     */
    protected static Intent getStartSyncIntent(Context a_context, Bundle a_Extras, int[] dbids) {
        int[] ids = dbids == null ? new int[] {
            SyncManager.getContactDBId()
        } : dbids;
        boolean bSyncWhileRoaming = SyncCoreServices.syncWhileRoaming(a_context);
        Intent oIntent = new Intent("uk.co.ee.clonephone.service.sync.SyncManager.startsync").putExtra("synccmd", 1)
                .putExtra("databases", ids);

        if (a_Extras != null) {
            if (a_Extras.getInt("synccmd", -1) == -1) {
                a_Extras.putInt("synccmd", 1);
            }
            a_Extras.putBoolean("resume", true);

            a_Extras.putBoolean("roaming", bSyncWhileRoaming);

            if (a_Extras.getInt("synctype", -1) == -1) {
                a_Extras.putInt("synctype", 2);
            }

            a_Extras.putBoolean("retrysync", false);

            if (!a_Extras.containsKey("stopifnochange")) {

                boolean bStopIfNotChange = true;

                if (a_Extras.containsKey("force")) {
                    if (a_Extras.getBoolean("force")) {
                        bStopIfNotChange = false;
                    } else {
                        bStopIfNotChange = true;
                    }
                } else if (a_Extras.containsKey("upload")) {
                    bStopIfNotChange = a_Extras.getBoolean("upload");
                }

                a_Extras.putBoolean("stopifnochange", bStopIfNotChange);
            }

            oIntent.putExtra("syncmodes", new int[] {
                a_Extras.getInt("syncmode", 200)
            });
            oIntent.putExtras(a_Extras);
        } else {
            oIntent.putExtra("syncmodes", new int[] {
                200
            });
            oIntent.putExtra("resume", true);
            oIntent.putExtra("synctype", 2);
            oIntent.putExtra("retrysync", false);
            oIntent.putExtra("roaming", bSyncWhileRoaming);
            oIntent.putExtra("stopifnochange", true);
        }

        return oIntent;
    }

    /**
     * Start a new sync if possible.
     * 
     * @param a_SyncParam the sync parameters, sync command included
     */
    public void startSyncIfPossible(TSyncParam a_SyncParam) {

        if (AppConfig.DEBUG)
            Log.i("CLONEPHONE_SRV", "SyncManager - startSyncIfPossible - "
                    + Arrays.toString(a_SyncParam.DbIds) + " - "
                    + Arrays.toString(a_SyncParam.SyncModes));

        if (a_SyncParam.DbIds == null || a_SyncParam.DbIds.length == 0) {

            Log.e("CLONEPHONE_SRV", "SyncManager - startSync - invalid datanases list.");
            sendSyncCannotStart(a_SyncParam, 8194);
            return;
        }

        if (mSyncStopping || !mSyncStarted) {
            // sync can be started now, not waiting or already stopping
            mSyncStopping = false;
            mSyncParam = a_SyncParam;

            if (mWaiting) {
                // we cannot, cause it's yet waiting
                Log.i("CLONEPHONE_SRV", "SyncManager - startSync - sync already waiting");
                sendSyncCannotStart(a_SyncParam, 8219);
            } else {
                // if no sync already in progress, it's ok
                waitEndSync();

                if (mSyncStopping) {
                    Log.i("CLONEPHONE_SRV", "SyncManager - startSync - sync stopped");
                    // sync does not take place
                    sendSyncCannotStart(a_SyncParam, 8197);
                } else {
                    mSyncStarted = true;
                    mSyncSuspendedBattery = false;

                    checkAccount();
                    if (mVoxSyncAccount == null) {
                        Log.i("CLONEPHONE_SRV", "SyncManager - startSync - no account we do nothing");

                        mSyncStarted = false;
                        sendSyncCannotStart(a_SyncParam, 8205);

                    } else {
                        if (a_SyncParam.RetrySync) {
                            if (mLastRetrySyncTime > 0
                                    && (System.currentTimeMillis() - mLastRetrySyncTime < mRetrySyncMinInterval)) {
                                mSyncStarted = false;
                                sendSyncCannotStart(a_SyncParam, 8219);
                                return;
                            } else {
                                mLastRetrySyncTime = System.currentTimeMillis();
                            }
                        }

                        if (mMaxNbDailySync > 0) {
                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE_SRV",
                                        "SyncManager - startSync - check for daily sync over quota: "
                                                + mMaxNbDailySync);
                            }

                            int iNb = getNbSyncDaily();
                            if (iNb > mMaxNbDailySync) {
                                Log.e("CLONEPHONE_SRV",
                                        "SyncManager - startSync - sync over quota is reached, can not start sync");
                                mSyncStarted = false;
                                sendSyncCannotStart(a_SyncParam, 8238);
                                return;
                            }
                            setNbSyncDaily(++iNb);
                        }

                        if (mApnParserConfig != null) {
                            mSwitchingApn = true;
                            mApnParserConfig.checkAndSetValidApn(mContext, mPhoneStateShareObject);
                            mSwitchingApn = false;
                        }

                        int iRet = canLaunchSync(a_SyncParam.Roaming, mSyncParam.SyncType != 0);

                        if (iRet == 0) {
                            mShowSyncNotification = mShowSyncNotificationConf;
                            if (mShowSyncNotification && !syncNotifUI(a_SyncParam.SyncNotifsUI)) {
                                if (AppConfig.DEBUG)
                                    Log.v("CLONEPHONE_SRV", "SyncManager - no notif enabled ");
                                mShowSyncNotification = false;
                                mMyNotificationProgressBar = null;
                            }

                            if (mSyncParam.DbIds != null && mSyncParam.DbIds.length > 0
                                    && mSyncParam.SyncModes != null
                                    && mSyncParam.SyncModes.length > 0) {
                                ContentValues contentValues = new ContentValues(2);
                                contentValues.put("dbId", mSyncParam.DbIds[0]);
                                contentValues.put("syncMode", mSyncParam.SyncModes[0]);
                                mContext.getContentResolver().insert(Sync.CurrentSyncInf.CONTENT_URI,
                                        contentValues);

                                if (AppConfig.DEBUG) {
                                    Log.v("CLONEPHONE_SRV",
                                            "SyncManager - insertCurrentSyncInf - dbId = "
                                                    + mSyncParam.DbIds[0] + " syncMode = "
                                                    + mSyncParam.SyncModes[0]);
                                }
                            }

                            sendSyncBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncManager.syncstarted")
                                    .putExtra("cookies", a_SyncParam.Cookie).putExtra(
                                            "itemluid", a_SyncParam.ItemLuid));

                            setSyncParameters();
                            iRet = launchSync(mSyncParam);
                            // send sync finished callback over queue, include error sync
                            mSyncQueueManager.onSyncEnd(a_SyncParam, iRet);
                        } else {
                            if (AppConfig.DEBUG) {
                                Log.i("CLONEPHONE_SRV",
                                        "SyncManager - startSync - cannot launch the sync");
                            }
                            sendSyncCannotStart(a_SyncParam, iRet);
                            mSyncStarted = false;
                            setSyncType(mRemoteSyncManager, mSyncParam.SyncModes,
                                    mSyncParam.DbIds);
                            {
                                SyncProvider.saveHistory(mContext, 0, System.currentTimeMillis(),
                                        0, mRemoteSyncManager.getSyncInfos().getLastSyncInfos()
                                                .getLastSyncType(), mSyncParam.SyncType != 0,
                                        iRet, 0, null, true, -1, null);
                            }
                        }
                    }
                }
            }
        } else {
            Log.i("CLONEPHONE_SRV", "SyncManager - startSync - sync already started");
            sendSyncCannotStart(a_SyncParam, 8219);
        }
    }

    /**
     * Inform Launcher that the Sync Activity cannot be started
     * 
     * @param a_SyncParam the sync parameters
     * @param a_ReturnCode cause of the error
     */
    protected void sendSyncCannotStart(TSyncParam a_SyncParam, int a_ReturnCode) {
        mSyncParam = a_SyncParam;
        sendSyncBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart").putExtra("syncretcode",
                a_ReturnCode).putExtra("syncdbs", a_SyncParam.DbIds).putExtra("syncmodes",
                a_SyncParam.SyncModes).putExtra("cookies", a_SyncParam.Cookie).putExtra(
                "synctype", a_SyncParam.SyncType).putExtra("retryallowed",
                a_SyncParam.RetryAllowed));
    }

    /**
     * Send the sync broadcast command.
     * 
     * @param a_Intent The broadcast intent
     */
    private void sendSyncBroadcast(Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", "SyncManager - sendSyncBroadcast - SilentMode = "
                    + mSyncParam.SilentMode);
        }

        if (!mSyncParam.SilentMode) {
            mContext.sendBroadcast(a_Intent);
        }

    }

}
