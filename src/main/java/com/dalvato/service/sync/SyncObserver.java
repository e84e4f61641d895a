/*
 * Receives the sync manager's state, termination, cannot-start and wifi-auth broadcasts. Each one
 * becomes a Message whose Bundle holds the numeric state, counts, sizes, error codes and a
 * localized step text, and the Message goes to one registered Handler. The constructor registers
 * the receiver under the internal-broadcast permission, and unregisterSyncObserver undoes that.
 * Messages that cannot be delivered, including those sent while no Handler is registered, stay
 * queued; a newer message with the same sync state replaces an older one. registerSyncListener
 * then replays either the whole queue or only its newest entry.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Iterator;
import java.util.LinkedList;

import uk.co.ee.clonephone.R;

public class SyncObserver extends BroadcastReceiver implements
        ISyncObserver {

    private static final String TAG = SyncObserver.class.getName() + " - ";
    /**
     * Sync types a listener passes at registration. In the shown code they only choose the text
     * used for state 6.
     */
    public static final int SYNC_TYPE_UNKNOWN = 0;
    public static final int SYNC_TYPE_BACKUP = 1;
    public static final int SYNC_TYPE_RESTORE = 2;
    public static final int SYNC_TYPE_2WAY = 3;
    /**
     * Bundle keys a listener reads. MESSAGE_SYNC_STEP is put on every delivered message, possibly
     * as an empty string; the others depend on the action and state.
     */
    public static final String MESSAGE_SYNC_STATE = "SyncState";
    public static final String MESSAGE_ITEM_NAME = "ItemName";
    public static final String MESSAGE_ITEM_CURRENT = "ItemCurrent";
    public static final String MESSAGE_SIZE_CURRENT = "SizeCurrent";
    public static final String MESSAGE_SIZE_TOTAL = "SizeTotal";
    public static final String MESSAGE_ITEMS_COUNT = "ItemsCount";
    public static final String MESSAGE_DATABASE_ID = "DatabaseId";
    public static final String MESSAGE_SYNC_ERROR = "SyncError";
    public static final String MESSAGE_SYNC_STATUS = "SyncStatus";
    public static final String MESSAGE_WIFI_AUTH = "WifiAuth";
    public static final String MESSAGE_SYNC_STEP = "SyncStep";
    public static final String MESSAGE_COOKIE = "Cookie";

    /**
     * The single current listener, replaced by each registration with a non-null Handler and set
     * to null by unregisterSyncListener.
     */
    private Handler mSyncEventHandler;
    /**
     * Undelivered messages, oldest first. sendMessage keeps at most one per MESSAGE_SYNC_STATE
     * value. Messages from actions other than syncstate carry no state, so Bundle.getInt reads 0
     * for them and they share a slot with state-0 messages.
     */
    private LinkedList mLastMessages;
    /**
     * Set only by registerSyncListener and reset by unregisterSyncListener; read only when state 6
     * arrives.
     */
    private int mSyncType;
    private Context mContext;
    /**
     * Item count from the latest state 12 or 13 broadcast, cut from long to int; a value of 0
     * suppresses that notification.
     */
    private int mContactCount;
    private boolean _isRegistered = false;

    /**
     * The receiver is live from construction, before any listener is registered, so early
     * broadcasts are queued in mLastMessages.
     */
    public SyncObserver(Context a_Context) {
        mContext = a_Context;
        mLastMessages = new LinkedList();
        mSyncType = SYNC_TYPE_UNKNOWN;
        IntentFilter intent = new IntentFilter(
                "uk.co.ee.clonephone.service.sync.SyncManager.syncterminated");
        intent.addAction("uk.co.ee.clonephone.service.sync.SyncManager.syncstate");
        intent.addAction("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart");
        intent.addAction("uk.co.ee.clonephone.service.sync.SyncManager.wifiauthrequested");
        // Only senders holding AppConfig.PERMISSION_INTERNAL_BROADCAST can deliver to this
        // receiver; the null scheduler runs onReceive on the main thread.
        mContext.registerReceiver(this, intent, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
        _isRegistered = true;
    }

    @Override
    public void onReceive(Context a_Context, Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.v("CLONEPHONE_SRV", TAG + "onReceive " + a_Intent.getAction());
        }

        // Defaults to notifying; only unknown states, zero item counts and unknown actions turn it
        // off.
        boolean notify = true;
        String syncStep = "";
        Bundle dataInfo = new Bundle();

        if (a_Intent
                .getAction()
                .equalsIgnoreCase(
                        "uk.co.ee.clonephone.service.sync.SyncManager.syncstate")) {
            // A missing syncstate extra yields -1, which falls to the default branch and sends
            // nothing.
            int state = a_Intent.getIntExtra("syncstate", -1);
            dataInfo.putInt(SyncObserver.MESSAGE_SYNC_STATE, state);
            switch(state) {
                case 0:
                    syncStep = mContext.getString(R.string.sync_intializing);
                    break;
                case 1:
                    syncStep = mContext.getString(R.string.sync_connecting);
                    break;
                case 2:
                    syncStep = mContext.getString(R.string.sync_authenticating);
                    break;
                // Both states get the same step text.
                case 11:
                case 18:
                    syncStep = mContext
                            .getString(R.string.sync_checking_differences);
                    break;
                // Carries the item count, database id and total size only when the count is
                // non-zero; with no items no message is sent at all.
                case 12:
                    mContactCount = (int) a_Intent.getLongExtra("itemcount", 0);
                    if (mContactCount != 0) {
                        dataInfo.putInt(SyncObserver.MESSAGE_ITEMS_COUNT, mContactCount);
                        dataInfo.putInt(SyncObserver.MESSAGE_DATABASE_ID, (int) a_Intent
                                .getLongExtra("databaseid", 0));
                        long totalSize = a_Intent.getLongExtra("size", 0);
                        dataInfo.putLong(SyncObserver.MESSAGE_SIZE_TOTAL, totalSize);
                        syncStep = mContext.getString(R.string.sync_send_item);
                    } else {
                        notify = false;
                    }
                    break;
                case 13:
                    mContactCount = (int) a_Intent.getLongExtra("itemcount", 0);
                    if (mContactCount != 0) {
                        dataInfo.putInt(SyncObserver.MESSAGE_ITEMS_COUNT, mContactCount);
                        dataInfo.putInt(SyncObserver.MESSAGE_DATABASE_ID, (int) a_Intent
                                .getLongExtra("databaseid", 0));
                        long totalSize = a_Intent.getLongExtra("size", 0);
                        dataInfo.putLong(SyncObserver.MESSAGE_SIZE_TOTAL, totalSize);
                        syncStep = mContext.getString(R.string.sync_receive_item);
                    } else {
                        notify = false;
                    }
                    break;
                // The total size is put only when it exceeds the current size. Example:
                // currentsize 500 and size 500 give no MESSAGE_SIZE_TOTAL, so a listener must not
                // assume the key is present.
                case 4:
                    dataInfo.putCharSequence(SyncObserver.MESSAGE_ITEM_NAME, a_Intent
                            .getStringExtra("itemname"));
                    dataInfo.putLong(SyncObserver.MESSAGE_ITEM_CURRENT, a_Intent
                            .getLongExtra("currentitem", 0));
                    long currentSize = a_Intent.getLongExtra("currentsize", 0);
                    dataInfo.putLong(SyncObserver.MESSAGE_SIZE_CURRENT, currentSize);
                    long totalSize = a_Intent.getLongExtra("size", 0);
                    if (totalSize > currentSize) {
                        dataInfo.putLong(SyncObserver.MESSAGE_SIZE_TOTAL, totalSize);
                    }
                    syncStep = mContext.getString(R.string.sync_send_item);
                    break;
                // Reuses currentSize and totalSize declared in case 4, since a switch body is one
                // scope.
                case 5:
                    dataInfo.putCharSequence(SyncObserver.MESSAGE_ITEM_NAME, a_Intent
                            .getStringExtra("itemname"));
                    dataInfo.putLong(SyncObserver.MESSAGE_ITEM_CURRENT, a_Intent
                            .getLongExtra("currentitem", 0));
                    currentSize = a_Intent.getLongExtra("currentsize", 0);
                    dataInfo.putLong(SyncObserver.MESSAGE_SIZE_CURRENT, currentSize);
                    totalSize = a_Intent.getLongExtra("size", 0);
                    if (totalSize > currentSize) {
                        dataInfo.putLong(SyncObserver.MESSAGE_SIZE_TOTAL, totalSize);
                    }
                    syncStep = mContext.getString(R.string.sync_receive_item);
                    break;
                case 7:
                    syncStep = mContext.getString(R.string.sync_suspended);
                    break;
                // The text depends on the sync type of the listener registered last;
                // SYNC_TYPE_UNKNOWN and SYNC_TYPE_2WAY both get the generic suspending text.
                case 6:
                    if (mSyncType == SYNC_TYPE_RESTORE) {
                        syncStep = mContext
                                .getString(R.string.sync_restore_suspending);
                    } else if (mSyncType == SYNC_TYPE_BACKUP) {
                        syncStep = mContext
                                .getString(R.string.sync_backup_suspending);
                    } else {
                        syncStep = mContext
                                .getString(R.string.sync_sync_suspending);
                    }
                    break;
                case 14:
                    syncStep = mContext.getString(R.string.sync_finalizing);
                    break;
                // The text is cleared as well as notify, so nothing is sent for states without a
                // case.
                default:
                    notify = false;
                    syncStep = "";
                    break;
            }
        } else if (a_Intent
                .getAction()
                .equalsIgnoreCase(
                        "uk.co.ee.clonephone.service.sync.SyncManager.syncterminated")) {
            // A missing syncok extra counts as success.
            boolean syncOk = a_Intent.getBooleanExtra("syncok", true);

            int retCode = a_Intent.getIntExtra("syncretcode", 0);

            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", TAG + "Sync terminated");
            }
            dataInfo
                    .putBoolean(SyncObserver.MESSAGE_SYNC_STATUS, syncOk);
            dataInfo.putInt(SyncObserver.MESSAGE_SYNC_ERROR, retCode);
            // The extra is read under the key cookies and passed on under MESSAGE_COOKIE.
            dataInfo.putLong(SyncObserver.MESSAGE_COOKIE, a_Intent
                    .getLongExtra("cookies", 0));
            syncStep = mContext.getString(R.string.sync_terminated);

        } else if (a_Intent
                .getAction()
                .equalsIgnoreCase(
                        "uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart")) {
            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", TAG + "Sync can not start");
            }
            // No step text is set here, so the message carries an empty MESSAGE_SYNC_STEP.
            int retCode = a_Intent.getIntExtra("syncretcode", 0);
            dataInfo.putInt(SyncObserver.MESSAGE_SYNC_ERROR, retCode);
            dataInfo.putLong(SyncObserver.MESSAGE_COOKIE, a_Intent
                    .getLongExtra("cookies", 0));
            // For return code 8219 MESSAGE_SYNC_STATUS is left out rather than set false.
            // Bundle.getBoolean gives false either way, so only containsKey tells the two apart.
            if (retCode != 8219) {
                dataInfo.putBoolean(
                        SyncObserver.MESSAGE_SYNC_STATUS, false);
            }

        } else if (a_Intent
                .getAction()
                .equalsIgnoreCase(
                        "uk.co.ee.clonephone.service.sync.SyncManager.wifiauthrequested")) {
            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", TAG + "Starting wifi authentication process");
            }
            dataInfo.putBoolean(SyncObserver.MESSAGE_WIFI_AUTH, true);
            syncStep = mContext.getString(R.string.sync_authenticating);
        } else {
            // Reached only for an action outside the four filtered ones; nothing is sent.
            notify = false;
        }

        if (notify) {
            // A fresh Message is built per broadcast, so queued messages never share a Bundle.
            dataInfo.putString(SyncObserver.MESSAGE_SYNC_STEP, syncStep);

            Message message = new Message();
            message.setData(dataInfo);
            sendMessage(message);
        }
    }

    /**
     * Called by registered listener to get event from the model
     * 
     * @param handler
     *            handler where to send notify message
     */
    @Override
    public void registerSyncListener(Handler handler) {
        // Replays every queued message and uses the unknown sync type.
        registerSyncListener(handler, true, SYNC_TYPE_UNKNOWN);
    }

    /**
     * Called by registered listener to get event from the model
     * 
     * @param handler
     *            handler where to send notify message
     * @param getOldData
     *            true if the listener want to get old data notify by the
     *            observer
     */
    @Override
    public void registerSyncListener(Handler handler, boolean getOldData, int a_SyncType) {
        // Never replays only the newest message.
        registerSyncListener(handler, getOldData, false, a_SyncType);
    }

    /**
     * Called by registered listener to get event from the model
     * 
     * @param handler
     *            handler where to send notify message
     * @param getOldData
     *            true if the listener want to get old data notify by the
     *            observer
     * @param a_GetLastData
     *            true if the listener want to get/catch up the most interesting
     *            Data notify by the observer
     */
    public void registerSyncListener(Handler handler, boolean getOldData,
            boolean a_GetLastData) {
        // Registers with the unknown sync type.
        registerSyncListener(handler, getOldData, a_GetLastData, SYNC_TYPE_UNKNOWN);
    }

    /**
     * Called by registered listener to get event from the model
     * 
     * @param handler
     *            handler where to send notify message
     * @param getOldData
     *            true if the listener want to get old data notify by the
     *            observer
     * @param a_GetLastData
     *            true if the listener want to get/catch up the most interesting
     *            Data notify by the observer
     */
    public void registerSyncListener(Handler handler, boolean getOldData,
            boolean a_GetLastData, int a_SyncType) {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "registerSyncListener");

        // A null handler is only logged: the previous handler, queue and sync type all stay as
        // they were.
        if (handler != null) {
            mSyncEventHandler = handler;
            if (getOldData) {
                Message m = null;
                // Drains the queue head first, so messages arrive in the order they were queued.
                // Each is removed whether or not the Handler accepts it.
                while ((m = (Message) mLastMessages.poll()) != null) {
                    mSyncEventHandler.sendMessage(m);
                }
            } else {
                // send only the last queued message
                if (a_GetLastData && mLastMessages.size() > 0) {
                    Message m = (Message) mLastMessages.getLast();
                    if (m != null) {
                        mSyncEventHandler.sendMessage(m);
                    }
                }
                // Runs whatever a_GetLastData is, so with both flags false every undelivered
                // message is dropped unsent.
                mLastMessages.clear();
            }
            // Set after the replay, so a replayed message's text was already fixed under the
            // earlier sync type.
            mSyncType = a_SyncType;
        } else {
            Log.e("CLONEPHONE", TAG + "registerSyncListener " +
                    "handler == null");
        }
    }

    /**
     * Called by the listener where it doesn't want to listen to the service
     * anymore
     */
    @Override
    public void unregisterSyncListener() {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "unregisterSyncListener");

        // The queue is kept, and broadcasts arriving after this point queue up for the next
        // listener.
        mSyncEventHandler = null;
        mSyncType = SYNC_TYPE_UNKNOWN;

    }

    public void unregisterSyncObserver() {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "unregisterSyncObserver");

        // Must be called at most once per registration, since the platform throws
        // IllegalArgumentException for a receiver that is not registered.
        if (mContext != null) {
            mContext.unregisterReceiver(this);
            _isRegistered = false;
        }
    }

    /**
     * Message handling.
     * This function will remove previous messages associated with the same sync state.
     * The message stays queued only if it could not be delivered to the listener.
     */
    private void sendMessage(Message a_Message) {
        // Drops any queued message with the same MESSAGE_SYNC_STATE, so for each state only the
        // newest one is kept. Example: queued states {4, 0} and a new 4 leave {0, 4}.
        if (mLastMessages.size() > 0) {
            int syncState = a_Message.getData().getInt(MESSAGE_SYNC_STATE);
            for (Iterator iter = mLastMessages.iterator(); iter.hasNext();) {
                Message m = (Message) iter.next();
                if (syncState == m.getData().getInt(MESSAGE_SYNC_STATE)) {
                    iter.remove();
                }
            }
        }
        // The message is queued before delivery is tried, so it stays queued when no Handler is
        // set or the Handler rejects it.
        mLastMessages.add(a_Message);
        if (mSyncEventHandler != null) {
            if (mSyncEventHandler.sendMessage(a_Message)) {
                // removeLast takes out the message just added, as nothing else has touched the
                // queue since it was added.
                mLastMessages.removeLast();
            }
        }
    }

    /**
     * True from construction until unregisterSyncObserver runs with a non-null context.
     */
    public boolean isRegistered() {
        return _isRegistered;
    }

}
