package com.dalvato.app.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.event.Event;
import com.dalvato.service.impl.AdminManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.request.BPhoneBackupRequestHelper;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.core.BAbstractRequestHelper;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The aim of this manager is to receive pending commands at regular intervals & dispatch the relevant actions.
 */
public class PhoneBackupVariousManager extends BAbstractServiceComponent implements BAbstractRequestHelper.IResponseReceiver {

    // Logging
    private static final String TAG = "PhoneBackupVariousManager - ";

    // Broadcast actions
    protected static final String ACTION_GET_PENDING_COMMANDS = "uk.co.ee.clonephone.app.service.PhoneBackupVariousManager.ACTION_GET_PENDING_COMMANDS";

    public static final String ACTION_GET_USER_COMPLETED = "uk.co.ee.clonephone.app.service.PhoneBackupVariousManager.ACTION_GET_USER_COMPLETED";

    public static final String ACTION_UPDATE_COMMAND = "uk.co.ee.clonephone.app.service.PhoneBackupVariousManager.ACTION_UPDATE_COMMAND";

    // Broadcast parameters
    public static final String COMMAND_ID = "COMMAND_ID";

    public static final String COMMAND_STATUS = "COMMAND_STATUS";

    public static final String PARAM_REQUEST_TYPE = "param_request_type";

    public static final String PARAM_REQUEST_STATUS = "param_request_status";

    // Internal variables
    private boolean mRegistered = false;
    protected PowerManager.WakeLock mWakeLock;

    protected BPhoneBackupRequestHelper m_RequestHelper = null;
    private Context _context = null;
    private boolean _bSaveNextSimId = false;
    private boolean _bIsAlarmSet = false;

    private AlarmManager _alarmManager;
    private int _schedule = 10;     // in minutes
    private PendingIntent _alarmIntent;

    private MyBroadcastReceiver _broadcastReceiver;

    // xml parameters
    private static final int PENDING_COMMANDS_SCHEDULE = 10;  // Default value in minutes.

    private boolean bNeedToResetLocation = false;

    private class MyBroadcastReceiver extends BroadcastReceiver {
        public MyBroadcastReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context a_Context, Intent a_Intent) {
            String action = a_Intent.getAction();
            if ("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated".equalsIgnoreCase(action)
                    || "uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart".equalsIgnoreCase(action)) {
                if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onReceive : " + action);

                if (PhoneStateManager.isNetworkConnected(_context)) {
                    int retCode = a_Intent.getIntExtra("syncretcode", 0);
                    // Sync finished fine (0) or without data (8225): fetch the user status.
                    if (retCode == 0 || retCode == 8225) {
                        Thread oThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                VoxAccount oVoxAccount = VoxAccount.getVoxAccount(a_Context);
                                if (oVoxAccount != null && m_RequestHelper != null) {
                                    m_RequestHelper.getUserStatus(oVoxAccount.getUsername(), oVoxAccount.getPassword());
                                } else {
                                    if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onReceive oVoxAccount null");
                                    getUserStatusCompleted(10);
                                }
                            }
                        });
                        oThread.start();
                    } else if (retCode == 8209 || retCode == 8206) {
                        // Authentication failures
                        getUserStatusCompleted(401);
                    } else {
                        getUserStatusCompleted(0);
                    }
                } else {
                    // No connectivity
                    PhoneBackupVariousManager.this.getUserStatusCompleted(33);
                }

            } else if (action.equals("uk.co.ee.clonephone.service.impl.AdminManager.activateLockAndWipeFeatures")) {
                boolean bActivated = a_Intent.getBooleanExtra("activate_features", false);
                if (bActivated == false) {
                    if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onReceive: ACTIVATE_LOCK_WIPE_FEATURES with status disabled.");
                    // De-activated: reset everything:
                    updateSimId(null);
                    unschedulePendingCommandsRetrieval();
                } else {
                    if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onReceive: ACTIVATE_LOCK_WIPE_FEATURES with status enabled.");
                    // Activated: record the next SIM id reported.
                    _bSaveNextSimId = true;

                    Intent oIntent = new Intent("uk.co.ee.clonephone.service.impl.PhoneStateManager.getsimstate");
                    _context.sendBroadcast(oIntent);
                }

                if (bNeedToResetLocation == true) {
                    bNeedToResetLocation = false;
                    PhoneBackupLocationManager.setLocate(a_Context, false);
                }

            } else if (action.equals("uk.co.ee.clonephone.service.impl.PhoneStateManager.voxsimstatechanged")) {
                if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG
                        + "ReceiverObserver - a_Intent.getAction() = ACTION_VOX_SIM_STATE_CHANGED");

                final String simId = a_Intent.getStringExtra("sim_id");
                Thread oThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onSimSwap(simId);
                    }
                });
                oThread.start();

            } else if (action.equals(ACTION_GET_PENDING_COMMANDS)) {
                if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onReceive: action GET_PENDING_COMMANDS");

                mWakeLock.acquire();

                if (m_RequestHelper != null) {
                    if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onSimSwap: retrieve pending commands from server...");
                    m_RequestHelper.getPendingCommandList();
                } else {
                    mWakeLock.release();
                }

            } else if (action.equals(ACTION_UPDATE_COMMAND)) {
                if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "ReceiverObserver - a_Intent.getAction() = ACTION_UPDATE_COMMAND");

                if (m_RequestHelper != null) {
                    final String a_commandId = a_Intent.getStringExtra(COMMAND_ID);
                    final int a_status = a_Intent.getIntExtra(COMMAND_STATUS, 11);
                    if (TextUtils.isEmpty(a_commandId) == false) {
                        new Thread() {
                            public void run() {
                                if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "ReceiverObserver - a_Intent.getAction() = ACTION_UPDATE_COMMAND a_commandId:"
                                            + a_commandId + "a_status:" + a_status);

                                m_RequestHelper.updateCommand(a_commandId, a_status);
                            };
                        }.start();
                    } else if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onReceive can't run updateCommand due to bad command id");

                } else if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onReceive can't run updateCommand due to null request manager");

            } else if (action.equals("uk.co.ee.clonephone.service.sync.VoxAccount.ACTION_ACCOUNT_USER_PROFILE_URL_CHANGED")) {
                if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onReceive" + "; action " +
                        "ACTION_ACCOUNT_USER_PROFILE_URL_CHANGED");

                if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onReceive" + " - profile changed: reset admin & location settings.");

                AdminManager.setLockAndWipe(a_Context, false, false, "");
                bNeedToResetLocation = true;

            } else if (action.equals("uk.co.ee.clonephone.service.devices.DeviceAdminController.ACTION_DEVICE_UNLOCKED")) {
                if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onReceive" + " - UNLOCKED - unschedule pending commands.");

                unschedulePendingCommandsRetrieval();
            }
        }
    }

    public PhoneBackupVariousManager() {
    }

    @Override
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_configParams, Map a_ShareObjects) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onCreate");

        _context = (Context) a_ServiceManager.getContext();

        // Set the request helper:
        m_RequestHelper = new BPhoneBackupRequestHelper(_context, this);

        // --- Set the period scheduling (xml parameter) ---

        String strSchedule = (String) a_configParams.get("PendingCommandsSchedule");
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onCreate: PendingCommandsSchedule=" + strSchedule);
        if (TextUtils.isEmpty(strSchedule) == false) {
            try {
                _schedule = Integer.valueOf(strSchedule);
            } catch (NumberFormatException e) {
                Log.e("CLONEPHONE_SRV", TAG + "onCreate: Bad value for PendingCommandsSchedule", e);
            }

            if (_schedule >= 0 && AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onCreate: _schedule=" + _schedule);
        }

        // --- Schedule the periodic alarm ---

        PowerManager pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
        this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PendingCommandsSchedule");

        mWakeLock.setReferenceCounted(false);
        _alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        _alarmIntent = PendingIntent.getBroadcast(_context, 0, new Intent(ACTION_GET_PENDING_COMMANDS), 0);

        // --- register to updates: ---

        registerObserver();
    }

    @Override
    public void onDestroy() {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onDestroy");

        if (m_RequestHelper != null) {
            m_RequestHelper.close();
        }

        unregisterObserver();
    }

    @Override
    public ShareObject getShareObject() {
        return null;
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {

    }

    @Override
    public void onStart(Object a_Params) {

    }

    @Override
    public Object onBind(Object a_Intent) {
        return null;
    }

    protected void registerObserver() {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "registerObserver");

        IntentFilter filter = new IntentFilter("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated");
        filter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart");
        filter.addAction("uk.co.ee.clonephone.service.impl.AdminManager.activateLockAndWipeFeatures");
        filter.addAction("uk.co.ee.clonephone.service.impl.PhoneStateManager.voxsimstatechanged");
        filter.addAction(ACTION_UPDATE_COMMAND);
        filter.addAction(ACTION_GET_PENDING_COMMANDS);
        filter.addAction("uk.co.ee.clonephone.service.sync.VoxAccount.ACTION_ACCOUNT_USER_PROFILE_URL_CHANGED");
        filter.addAction("uk.co.ee.clonephone.service.devices.DeviceAdminController.ACTION_DEVICE_UNLOCKED");

        _broadcastReceiver = new MyBroadcastReceiver();
        // Register the broadcast receiver
        _context.registerReceiver(_broadcastReceiver, filter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
        mRegistered = true;
    }

    protected void unregisterObserver() {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "unregisterObserver");

        if (mRegistered) {
            _context.unregisterReceiver(_broadcastReceiver);
            mRegistered = false;
        }
    }

    /**
     * This method is called when the SIM has been swapped, or on Feature activation (to have a reference).
     * @param a_simId a new SIM card id.
     */
    protected void onSimSwap(String a_simId) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onSimSwap");

        if (_bSaveNextSimId == true) {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onSimSwap: record SIM ID " + a_simId);
            updateSimId(a_simId);
            _bSaveNextSimId = false;

        } else {
            // check the SIM with the one recorded:
            if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onSimSwap: check SIM with the one recorded.");
            VoxAccount oVoxAccount = VoxAccount.getVoxAccount(_context);
            if (oVoxAccount != null) {
                String originSimId = oVoxAccount.getSimId();
                if (TextUtils.isEmpty(originSimId) == false) {
                    if ((a_simId != null) && (originSimId.equals(a_simId))) {
                        // SIM is ok, unschedule Alarm:
                        unschedulePendingCommandsRetrieval();
                    } else {
                        if (a_simId == null) {
                            if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onSimSwap: SIM is not present");
                        } else if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onSimSwap: SIM mismatches, original="
                                + originSimId + " vs. new=" + a_simId);

                        // Retrieve pending commands from server:
                        schedulePendingCommandsRetrieval();
                    }

                } else if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onSimSwap: no SIM saved on account.");
            }
        }
    }

    private void schedulePendingCommandsRetrieval() {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "schedulePendingCommandsRetrieval");

        // Check if the application is still configured with lock/wipe mode:
        if (AdminManager.isLockWipeActivated(_context)) {
            if (_bIsAlarmSet == false) {
                int a_ScheduleMs = 1000 * 60 * _schedule;
                if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "schedulePendingCommandsRetrieval from now, and each " + _schedule + " minutes");
                _alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0, a_ScheduleMs, _alarmIntent);

                _bIsAlarmSet = true;

            } else if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "schedulePendingCommandsRetrieval: already under schedule.");

        } else if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "schedulePendingCommandsRetrieval: Lock not activated. Abort.");
    }

    private void unschedulePendingCommandsRetrieval() {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "unschedulePendingCommandsRetrieval");

        if (_bIsAlarmSet == true) {
            _alarmManager.cancel(_alarmIntent);
            _bIsAlarmSet = false;
        }
    }


    /**
     * Method to process the pending commands received from the server.
     */
    private void onPendingCommandsReceived() {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onPendingCommandsReceived");

        Cursor c = null;
        try {
            // Retrieve pending Commands:
            String where = "_status=6";
            c = _context.getContentResolver().query(Event.CONTENT_URI, new String[] { "_exid",
                    "_type", "_data" }, where, null, null);

            if (c != null) {
                if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onPendingCommandsReceived: # of pending commands: " + c.getCount());
                while (c.moveToNext()) {
                    String destructeurId = c.getString(0);
                    int actionId = c.getInt(1);
                    String text = c.getString(2);

                    if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onPendingCommandsReceived: processing command ID "
                            + destructeurId + ", action=" + actionId);

                    // Process the action:
                    switch (actionId) {
                    case 15: // lock
                        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onPendingCommandsReceived: LOCK");

                        ArrayList lockParams = new ArrayList();
                        lockParams.add(text);
                        processCommand(destructeurId, 34, lockParams);
                        break;

                    case 16: // wipe
                        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onPendingCommandsReceived: WIPE");

                        ArrayList wipeParams = new ArrayList();
                        wipeParams.add(text);
                        processCommand(destructeurId, 35, wipeParams);
                        break;

                    case 17: // locate
                        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onPendingCommandsReceived: LOCATE");

                        ArrayList locateParams = new ArrayList();
                        locateParams.add(text);
                        processCommand(destructeurId, 36, locateParams);
                        break;

                    case 18: // reset passcode
                        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onPendingCommandsReceived: RESET_PASSCODE");

                        ArrayList passcodeParams = new ArrayList();
                        passcodeParams.add(text);
                        processCommand(destructeurId, 37, passcodeParams);
                        break;

                    case 19: // alarm, without parameters
                        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onPendingCommandsReceived: ALARM");

                        ArrayList alarmParams = new ArrayList();
                        processCommand(destructeurId, 38, alarmParams);
                        break;

                    default:
                        Log.e("CLONEPHONE_SRV", TAG + "onPendingCommandsReceived: unknown action id " + actionId);
                        break;
                    }
                }

            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        // --Wake lock release message ---
        if (mWakeLock.isHeld()) {
            if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
            mWakeLock.release();
        }
    }

    private void changeCommandsStatus(StringBuilder a_listWhere, ArrayList a_listArgs, int a_status) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "changeCommandsStatus");

        if (a_listArgs.size() > 0) {
            String[] selectionArgs = new String[a_listArgs.size()];
            int i = 0;
            Iterator it = a_listArgs.iterator();
            while (it.hasNext()) {
                selectionArgs[i++] = (String) it.next();
            }

            ContentValues cv = new ContentValues(1);
            cv.put("_status", Integer.valueOf(11));
            int nbUpdates = _context.getContentResolver().update(Event.CONTENT_URI, cv,
                            a_listWhere.toString(), selectionArgs);

            if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "changeCommandsStatus: # of changes = " + nbUpdates);
        }
    }

    // ---------------------- PROCESS COMMANDS METHOD ----------------------------

    private boolean processCommand(String a_commandId, int action, ArrayList a_commandParams) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "processCommand - action: " + action);

        boolean bResult = true;

        if (_context != null) {
            LocalBroadcastManager.getInstance(_context).sendBroadcast(
                    new Intent("uk.co.ee.clonephone.service.sync.BVoxSmsManager.ACTION_SMS_SPECIFIC_COMMAND")
                    .putExtra("ITEM_ID", a_commandId)
                    .putExtra("COMMAND_ID", action)
                    .putExtra("SOURCETYPE_ID", 4)
                    .putStringArrayListExtra("ITEM_PARAMS", a_commandParams)
                    );

        } else {
            bResult = false;

            if (AppConfig.DEBUG) Log.e("CLONEPHONE_SRV", TAG + "processCommand invalid context");
        }

        return bResult;
    }

    // ---------------------- REQUEST HELPER CALLBACK METHOD ----------------------------

    /*
     * Listener to responses from the request helper.
     */
    @Override
    public void onResponseReceived(IResponse a_Response) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onResponseReceived");

        if (a_Response == null) {
            Log.e("CLONEPHONE_SRV", TAG + "onResponseReceived error: response is null");
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } else {
            switch (a_Response.getRequestType()) {
            case 7: // get command list
                if (a_Response.getStatus() == 0) {
                    if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onResponseReceived: GET_COMMAND_LIST processed.");

                    Thread oThread = new Thread(new Runnable() {
                        public void run() {
                            onPendingCommandsReceived();
                        };
                    });
                    oThread.start();

                } else {
                    Log.w("CLONEPHONE_SRV", TAG + "onResponseReceived: GET_COMMAND_LIST request failed.");
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                }

                break;

            case 13: // get user status
                if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onResponseReceived: REQUEST_TYPE_GET_USER_STATUS.");

                final int status = a_Response.getStatus();
                Thread oThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateVoxAccount();
                        getUserStatusCompleted(status);
                    }
                });
                oThread.start();
                break;

            default:
                break;
            }
        }
    }

    // ---------------------- BROADCASTING METHOD ----------------------------

    /*
     * Broadcasting of notifications.
     */
    private void getUserStatusCompleted(int a_Status) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + " getUserStatusCompleted ");

        Intent intent = new Intent(ACTION_GET_USER_COMPLETED);
        intent.putExtra(PARAM_REQUEST_TYPE, 13);
        intent.putExtra(PARAM_REQUEST_STATUS, a_Status);

        _context.sendBroadcast(intent);
    }


    // ---------------------- UPDATE METHODS ----------------------------

    /**
     * Restore the earlier user class in the Vox Account when the user class has changed.
     */
    private void updateVoxAccount() {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "updateVoxAccount");

        VoxAccount oVoxAccount = VoxAccount.getVoxAccount(_context);
        int oldClass = PreferencesManager.getInt(_context,
                "Settings", "UserClassEarlier", 101);

        if (oVoxAccount.isUserClassChanged()) {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "updateVoxAccount user class changed - Old class - "
                    + oldClass + " New class - " + oVoxAccount.getUserClass());

            oVoxAccount.setUserClassStatus(0);
            oVoxAccount.setUserClass(oldClass);
            boolean success = oVoxAccount.save_synchronously();

            if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "updateVoxAccount user class changed Success - " + success);
        }
    }

    /**
     * Update the SIM id in the account. Called on the activation of the lock/wipe features (de/activation).
     * @param a_simId the SIM id to save, or null to clear it.
     */
    private void updateSimId(final String a_simId) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "updateSimId with id "
                + ((a_simId == null) ? "null" : a_simId));

        Thread oThread = new Thread(new Runnable() {
            @Override
            public void run() {
                VoxAccount oVoxAccount = VoxAccount.getVoxAccount(_context);
                if (oVoxAccount != null) {
                    oVoxAccount.setSimId(a_simId);
                    oVoxAccount.save();
                }
            }
        });
        oThread.start();
    }
}
