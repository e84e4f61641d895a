/*
 * Keeps a local browsing cache of conversations and SMS in step with deletions on a remote sync
 * service. onCreate reads paging and expiration settings into static fields and keeps the context,
 * onStart registers the broadcast receiver, and onDestroy unregisters it, so onCreate must run
 * before onStart. A delete-request broadcast makes the component collect the server ids of rows
 * flagged as deleted and start a delete-item sync for that database. When that sync reports
 * success, the flagged rows are purged. When the conversation element-list phase ends with no
 * changes, the unflagged conversations are purged.
 */
package com.dalvato.service.sync.conversationsmsbrowsing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.SyncIntent;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider.SmsBrowsingColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConversationSmsBrowsingServiceComponent extends BAbstractServiceComponent {

    /**
     * Prefix for log messages, which are all written under the shared "CLONEPHONE" tag and only
     * when AppConfig.DEBUG is set.
     */
    private static final String TAG = ConversationSmsBrowsingServiceComponent.class.getName() + " - ";

    /** Delete conversations action */
    public static final String ACTION_SYNC_DELETED_CONVERSATIONS = "ACTION_SYNC_DELETED_CONVERSATIONS";

    /** Delete sms action */
    public static final String ACTION_SYNC_DELETED_SMS = "ACTION_SYNC_DELETED_SMS";

    /**
     * Action sent by the sync manager when a sync finishes; its extras carry the modes, databases
     * and success flag of that sync.
     */
    private static final String ACTION_SYNC_TERMINATED = "uk.co.ee.clonephone.service.sync.SyncManager.syncterminated";

    /**
     * Action sent by the sync manager on each sync state change, with the state and database id as
     * extras.
     */
    private static final String ACTION_SYNC_STATE = "uk.co.ee.clonephone.service.sync.SyncManager.syncstate";

    /**
     * Mode placed in the outgoing "syncmodes" parameter and compared with the first entry of a
     * terminated broadcast's modes.
     */
    private static final int SYNCMODE_DELETEITEM = 2003;

    /**
     * Used both as the outgoing "databases" value and to match the "syncdbs" and "databaseid"
     * extras of incoming broadcasts.
     */
    private static final int DATABASE_ID_CONVERSATION = 65536;

    private static final int DATABASE_ID_SMS = 131072;

    private static final int SYNCSTATE_GETELEMENTLIST_END = 13;

    /**
     * These static defaults are shared by every instance; onCreate may overwrite them, and the
     * static getters read them.
     */
    private static int sSmsExpirationDelay = 30;

    private static int sNbItemPerPage = 30;

    /**
     * Set in onCreate; the receiver and both startSync calls depend on it.
     */
    private Context mContext;

    /**
     * Receives Sync intents
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (ACTION_SYNC_DELETED_CONVERSATIONS.equals(action)) {
                /** Delete conversations action */
                syncDeletedConversations(context);
            } else if (ACTION_SYNC_DELETED_SMS.equals(action)) {
                /** Delete sms action */
                syncDeletedSms(context);
            } else if (ACTION_SYNC_TERMINATED.equals(action)) {
                // Only the first mode and the first database are examined, so a terminated
                // broadcast whose first mode is not delete-item is ignored.
                int[] syncModes = intent.getIntArrayExtra("syncmodes");
                if (syncModes != null && syncModes.length > 0 &&
                        syncModes[0] == SYNCMODE_DELETEITEM) {
                    // A failed or unflagged sync leaves the rows flagged, so the next delete
                    // request sends their ids again.
                    if (intent.getBooleanExtra("syncok", false)) {
                        int[] syncDbs = intent.getIntArrayExtra("syncdbs");
                        if (syncDbs.length > 0) {
                            if (syncDbs[0] == DATABASE_ID_CONVERSATION) {
                                if (AppConfig.DEBUG) {
                                    Log.d("CLONEPHONE", TAG + "Delete sync terminated for conversations: purging cache");
                                }
                                // Removes only the rows flagged as deleted, now that the server
                                // has confirmed the deletion.
                                mContext.getContentResolver().delete(
                                        ConversationBrowsingColumns.CONTENT_URI, ConversationBrowsingColumns.IS_DELETED + "=1", null);
                            } else if (syncDbs[0] == DATABASE_ID_SMS) {
                                if (AppConfig.DEBUG) {
                                    Log.d("CLONEPHONE", TAG + "Delete sync terminated for sms: purging cache");
                                }
                                mContext.getContentResolver().delete(
                                        SmsBrowsingColumns.CONTENT_URI, SmsBrowsingColumns.IS_DELETED + "=1", null);
                            }
                        }
                    }
                }
            } else if (ACTION_SYNC_STATE.equals(intent.getAction())) {
                // Both default to -1, so a broadcast missing either extra cannot match the check
                // below.
                int syncstate = intent.getIntExtra("syncstate", -1);
                long databaseId = intent.getLongExtra("databaseid", -1);
                // Only the end of the conversation element list triggers this purge; SMS state
                // broadcasts never do.
                if ((syncstate == SYNCSTATE_GETELEMENTLIST_END) &&
                        (databaseId == DATABASE_ID_CONVERSATION)) {

                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE", TAG + "onReceive intent=" + intent);
                    }
                    // The long "size" extra is narrowed to int; a missing extra gives -1, which
                    // does not trigger the purge.
                    int nbChanges = (int) intent.getLongExtra("size", -1);
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE", TAG + "nbChanges=" + nbChanges);
                    }
                    if (nbChanges == 0) {
                        // no changes: purge the conversations not marked as deleted
                        mContext.getContentResolver().delete(
                                ConversationBrowsingColumns.CONTENT_URI, ConversationBrowsingColumns.IS_DELETED + "=0", null);
                    }
                }
            }
        }
    };

    /******************************************
     * Life Cycle Management.
     ******************************************/

    @Override
    public void onCreate(IServiceManager mngr, ServiceParserConfig.TServiceParameters params, Map exposedObjectsHashMap) {

        // Init parameters
        String strParam = params.get("SmsExpirationDelay");
        if (strParam != null) {
            // A non-numeric value makes parseInt throw NumberFormatException; an absent value
            // keeps the default of 30.
            sSmsExpirationDelay = Integer.parseInt(strParam);
        }
        strParam = params.get("NbItemPerPage");
        if (strParam != null) {
            sNbItemPerPage = Integer.parseInt(strParam);
        }

        // The manager's context is cast to an Android Context and kept for the component's
        // lifetime.
        mContext = (Context) mngr.getContext();
    }

    @Override
    public void onUpgrade(int prevVersion, int newVersion) {
    }

    @Override
    public void onStart(Object bundleParams) {
        super.onStart(bundleParams);

        // Register to interesting Intents
        IntentFilter intentFilter = new IntentFilter(ACTION_SYNC_DELETED_CONVERSATIONS);
        intentFilter.addAction(ACTION_SYNC_DELETED_SMS);
        intentFilter.addAction(ACTION_SYNC_TERMINATED);
        intentFilter.addAction(ACTION_SYNC_STATE);
        // The receiver only gets broadcasts from senders holding
        // AppConfig.PERMISSION_INTERNAL_BROADCAST and runs on the main thread, since no handler is
        // given.
        mContext.registerReceiver(mBroadcastReceiver, intentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
    }

    @Override
    public void onDestroy() {
        // Unregister interesting Intents
        mContext.unregisterReceiver(mBroadcastReceiver);

    }

    @Override
    public List getDatabaseComponents() {
        List list = new ArrayList(1);
        // The single database component is the provider that backs both browsing tables queried
        // here.
        list.add(new ConversationSmsBrowsingContentProvider());
        return list;
    }

    /**
     * @return the sSmsExpirationDelay
     */
    public static int getSmsExpirationDelay() {
        return sSmsExpirationDelay;
    }

    /**
     * @return the sNbItemPerPage
     */
    public static int getNbItemPerPage() {
        return sNbItemPerPage;
    }

    /**
     * Sync deleted conversations in data component
     * @param context the android context
     */
    protected void syncDeletedConversations(final Context context) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "syncDeletedConversations");
        }
        // The current time in milliseconds is sent as the "cookies" parameter of this request.
        long cookie = System.currentTimeMillis();

        // Create new Sync Intent for deleting items
        SyncIntent i = SyncCoreServices.createStartSyncIntent();

        i.setSyncParameter("cookies", cookie);

        int[] dbIds = { DATABASE_ID_CONVERSATION };
        i.setSyncParameter("databases", dbIds);

        int[] modes = { SYNCMODE_DELETEITEM };
        i.setSyncParameter("syncmodes", modes);

        // build the server id list of deleted items
        List<String> uids = new ArrayList<String>();

        // Only the server id column of rows flagged IS_DELETED=1 is read.
        Cursor deletedItemsCursor = context.getContentResolver().query(
                ConversationBrowsingColumns.CONTENT_URI,
                new String[] { ConversationBrowsingColumns.SERVER_ID },
                ConversationBrowsingColumns.IS_DELETED + "=1",
                null,
                null);
        try {
            // Each flagged conversation row contributes exactly one id.
            while (deletedItemsCursor.moveToNext()) {
                uids.add(deletedItemsCursor.getString(0));
            }
        } finally {
            if (deletedItemsCursor != null) {
                deletedItemsCursor.close();
            }
        }
        // With nothing flagged, the prepared intent is dropped and no sync is started.
        if (uids.size() == 0) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "syncDeletedConversations no items to delete: don't start a sync");
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "syncDeletedConversations " + uids.size() + " items to delete");
            }
            // The ids go under the "photoguids" key, as an array in cursor order.
            i.setSyncParameter("photoguids", uids.toArray(new String[uids.size()]));

            // Retry and suspend are both disabled, and the sync type is 0, for this delete
            // request.
            i.setSyncParameter("retryallowed", false);

            i.setSyncParameter("suspendallowed", false);

            i.setSyncParameter("synctype", 0);

            // Start synchro
            SyncCoreServices.startSync(mContext, i);
        }
    }

    /**
     * Sync deleted sms in data component
     * @param context the android context
     */
    protected void syncDeletedSms(final Context context) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "syncDeletedSms");
        }
        // The SMS variant builds the same request as syncDeletedConversations, but targets the SMS
        // database.
        long cookie = System.currentTimeMillis();

        // Create new Sync Intent for deleting items
        SyncIntent i = SyncCoreServices.createStartSyncIntent();

        i.setSyncParameter("cookies", cookie);

        int[] dbIds = { DATABASE_ID_SMS };
        i.setSyncParameter("databases", dbIds);

        int[] modes = { SYNCMODE_DELETEITEM };
        i.setSyncParameter("syncmodes", modes);

        // build the server id list of deleted items
        List<String> uids = new ArrayList<String>();

        Cursor deletedItemsCursor = context.getContentResolver().query(
                SmsBrowsingColumns.CONTENT_URI,
                new String[] { SmsBrowsingColumns.SERVER_ID },
                SmsBrowsingColumns.IS_DELETED + "=1", null, null);
        try {
            while (deletedItemsCursor.moveToNext()) {
                // One SMS row may hold several comma-separated server ids; for example "a1,b2"
                // adds two entries, "a1" and "b2". String.split drops trailing empty parts, so
                // "a1," adds only "a1".
                String[] ids = deletedItemsCursor.getString(0).split(",");
                for (int j = 0; j < ids.length; j++) {
                    uids.add(ids[j]);
                }
            }
        } finally {
            if (deletedItemsCursor != null) {
                deletedItemsCursor.close();
            }
        }
        // The check counts the split ids, not rows, so flagged rows still yield a sync as long as
        // their ids are non-empty after splitting.
        if (uids.size() == 0) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "syncDeletedSms no items to delete: don't start a sync");
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "syncDeletedSms " + uids.size() + " items to delete");
            }
            i.setSyncParameter("photoguids", uids.toArray(new String[uids.size()]));

            i.setSyncParameter("retryallowed", false);

            i.setSyncParameter("suspendallowed", false);

            // The parameters match the conversation request, so the terminated broadcast is told
            // apart only by its database id.
            i.setSyncParameter("synctype", 0);

            // Start synchro
            SyncCoreServices.startSync(mContext, i);
        }
    }
}
