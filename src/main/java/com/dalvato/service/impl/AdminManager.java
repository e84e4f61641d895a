package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.devices.DeviceAdmin;
import com.dalvato.service.devices.DeviceAdminFactory;
import com.dalvato.service.event.EventSpecificCommand;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.core.BAbstractRequestHelper;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.util.PlatformLib;

import java.util.Map;

/**
 * This class manages the device administration abilities.
 */
public class AdminManager extends BAbstractServiceComponent implements BAbstractRequestHelper.IResponseReceiver {


    /**
     * States of the device.
     */
    private enum DeviceLockState {
        NOT_LOCKED,
        LOCKED_BY_REMOTE_COMMAND,
        LOCKED_BY_SIM_SWAP,
    }

    private boolean mRegistered;

    private static final int DEVICE_LOCK_STATE_NOT_LOCKED = 0;

    private static final int DEVICE_LOCK_STATE_LOCKED_BY_REMOTE_COMMAND = 1;

    private static final int DEVICE_LOCK_STATE_LOCKED_BY_SIM_SWAP = 2;

    private static final int DEVICE_LOCK_STATE_LENGTH = 3;

    private static final int DEVICE_STATE_NOT_LOCKED = 0;

    private static final int DEVICE_STATE_LOCKED_BY_APP = 1;

    private final static String TAG = "AdminManager - ";

    /** Current device lock state. */
    private DeviceLockState _deviceLockState = DeviceLockState.NOT_LOCKED;

    // Action definition
    public static final int ACTION_LOCK = 34;

    public static final int ACTION_WIPE = 35;

    public static final int ACTION_SET_PASSCODE = 37;

    public static final int ACTION_ALARM = 38;

    // Intent parameter
    protected final static String PARAM_INTENT_PIN_CODE = "pincode";

    // alarm timeout
    public static final String PARAM_INTENT_ALARM_TIMEOUT = "alarm_timeout";

    // Intent action to set admin
    protected final static String ACTION_SET_ADMIN = "uk.co.ee.clonephone.service.impl.AdminManager.setAdmin";

    // Intent action to set lock and wipe
    public final static String ACTION_SET_LOCK_WIPE = "uk.co.ee.clonephone.service.impl.AdminManager.setlockwipe";

    // Intent action to check update for lock and wipe
    protected final static String ACTION_CHECK_UPDATE_LOCK_WIPE = "uk.co.ee.clonephone.service.impl.AdminManager.ACTION_CHECK_UPDATE_LOCK_WIPE";

    // Intent action to check update for lock and wipe
    public final static String ACTION_CHECK_UPDATE_LOCK_WIPE_DONE = "uk.co.ee.clonephone.service.impl.AdminManager.ACTION_CHECK_UPDATE_LOCK_WIPE_DONE";

    // Intent action to stop alarm
    protected final static String ACTION_STOP_ALARM = "uk.co.ee.clonephone.service.impl.AdminManager.ACTION_STOP_ALARM";

    // Intent action to request feature activation
    public final static String ACTION_ACTIVATE_LOCATE_FEATURE = "uk.co.ee.clonephone.service.impl.AdminManager.activateLocateFeature";

    // Intent action to request lock and wipe feature activation
    public final static String ACTION_ACTIVATE_LOCK_WIPE_FEATURES = "uk.co.ee.clonephone.service.impl.AdminManager.activateLockAndWipeFeatures";

    // Intent action to set admin status
    public final static String ACTION_SET_ADMIN_STATUS = "uk.co.ee.clonephone.service.impl.AdminManager.setAdminStatus";

    // Intent parameter use to define the lock status
    public final static String PARAM_INTENT_ACTIVATE_LOCK = "enabled_lock";

    // Intent parameter use to define the wipe status
    public final static String PARAM_INTENT_ACTIVATE_WIPE = "enabled_wipe";

    // Intent parameter use to define the admin status
    public final static String PARAM_INTENT_ACTIVATE_ADMIN = "enabled_admin";

    // Intent parameter use to define the locate status
    public final static String PARAM_INTENT_ACTIVATE_LOCATE = "enabled_locate";

    // Intent parameter to provide the activation status back to the launcher
    public final static String PARAM_INTENT_ACTIVATE_FEATURES = "activate_features";

    // Intent parameter to provide the activation status back to the launcher
    public final static String PARAM_INTENT_ACTIVATE_LOCATE_FEATURE = "activate_locate_feature";

    // Intent parameter to provide the status code back to the factory
    public final static String PARAM_INTENT_STATUS_CODE = "status_code";

    // Intent parameter to provide the request type
    public final static String PARAM_INTENT_REQUEST_TYPE = "request_type";

    // Intent parameter to provide the extra data to the action
    public final static String PARAM_ACTION_EXTRA = "action_extra";

    // Intent parameter to provide the informative text to the action
    public final static String PARAM_INTENT_INFORMATIVE_TEXT = "informative_text";

    private static DeviceAdmin mDeviceAdmin;

    protected Context mContext;

    private IAdminManager mIAdminManager = null;

    private ReceiverObserver mReceiverObserver;

    /**
     * lock or wipe components
     */
    private static String[] params = {"WipeContact", "WipeEvent", "WipeToDo", "WipeEmail", "WipeSDCard",
                                      "WipeInternalMemory", "WipeApplications", };

    private static long[] masks = {1, 2, 4, 8, 16, 32, 64, };

    /**
     * Maximum time of the alarm.
     */
    private int _alarmtimeout = -1;

    private String mAlarmActivityClass;

    private String mLockInformationActivityClass;

    /**
     * lock or wipe components mask
     */
    private long _lWipeMask = 0;

    /**
     * Prefix used to not alter the native module
     */
    private String _PrefixModuleAvoid = null;

    @Override
    public void onStart(Object a_Params) {}

    @Override
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams,
        Map a_ShareObjects) {

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onCreate");
        }

        mContext = (Context)a_ServiceManager.getContext();

        mDeviceAdmin = DeviceAdminFactory.create(mContext);

        // Class name for the activity to display when the phone is locked.
        if (a_ConfigParams.get("LockInformationActivityClass") != null) {
            mLockInformationActivityClass = a_ConfigParams
                    .get("LockInformationActivityClass");
        }

        // Class name for the activity to display when an alarm is started.
        if (a_ConfigParams.get("AlarmActivityClass") != null) {
            mAlarmActivityClass = a_ConfigParams.get("AlarmActivityClass");
        }

        // Read maximum alarm time.
        if (a_ConfigParams.get("alarmtimeout") != null) {
            String timeout = a_ConfigParams.get("alarmtimeout");
            _alarmtimeout = Integer.valueOf(timeout);
        }

        // Read wipe configuration parameters from oma file
        for (int i = 0; i < params.length; i++) {
            String param = a_ConfigParams.get(params[i]);
            if (param != null) {
                if (PlatformLib.Boolean.parseBoolean(param))
                    _lWipeMask |= masks[i];
            }
        }

        // Read modules to avoid from oma file
        _PrefixModuleAvoid = a_ConfigParams.get("PrefixModuleAvoid");

        if (AppConfig.DEBUG) {
            Log.v("CLONEPHONE_SRV", TAG + "Wipe Masks =" + _lWipeMask);
        }
        if (AppConfig.DEBUG) {
            Log.v("CLONEPHONE_SRV", TAG + "Modules to avoid : " + _PrefixModuleAvoid);
        }

        // read last lock state (locked or not)
        int istate = PreferencesManager.getInt(mContext,
                "Settings", "devicelockstate",
                DeviceLockState.NOT_LOCKED.ordinal());
        if (istate >= 0 && istate < DeviceLockState.values().length) {
            _deviceLockState = DeviceLockState.values()[istate];
        } else {
            Log.e("CLONEPHONE_SRV", TAG + "onCreate: non valid device lock state " + istate);
            _deviceLockState = DeviceLockState.NOT_LOCKED;
        }

        // SIM id currently detected
        _currentSimId = PreferencesManager.getString(mContext,
                "Settings", "currentsimid", null);
        // previously detected SIM id
        VoxAccount account = VoxAccount.getVoxAccount(mContext);
        _originalSimId = account.getSimId();

        // Register Receivers
        registerReceiver();
    }

    /**
     * This method is called to register the observers.
     */
    private void registerReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "registerReceiver");
        }

        mReceiverObserver = new ReceiverObserver();

        // Register receivers
        IntentFilter filterSec = new IntentFilter("uk.co.ee.clonephone.service.sync.BVoxSmsManager.ACTION_SMS_SPECIFIC_COMMAND");

        IntentFilter filter = new IntentFilter(ACTION_SET_LOCK_WIPE);
        filter.addAction(ACTION_SET_ADMIN);
        filter.addAction(ACTION_CHECK_UPDATE_LOCK_WIPE);
        filter.addAction(ACTION_STOP_ALARM);
        filter.addAction("uk.co.ee.clonephone.service.devices.DeviceAdminController.ACTION_DEVICE_UNLOCKED");
        filter.addAction("uk.co.ee.clonephone.service.impl.PhoneStateManager.voxsimstatechanged");
        filter.addAction("uk.co.ee.clonephone.service.impl.PhoneStateManager.simready");

        // Use local receiver for security (internal to current application).
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiverObserver, filterSec);
        mContext.registerReceiver(mReceiverObserver, filter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);

        mRegistered = true;
    }

    /**
     * Unregister all receivers.
     */
    private void unregisterReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "unregisterReceiver");
        }

        if (mRegistered) {
            if (mReceiverObserver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiverObserver);
                mContext.unregisterReceiver(mReceiverObserver);
                mReceiverObserver = null;
            }

            mRegistered = false;
        }
    }

    //--------------------------
    // SIM swap feature handling.
    //--------------------------
    /** SIM ID previously recorded (before the SIM swap). */
    private String _originalSimId;

    /** Currently detected SIM ID. */
    private String _currentSimId;

    /**
     * Called when the device was unlocked.
     * All related elements must be reset.
     */
    private void onDeviceUnlocked() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onDeviceUnlocked");
        }

        if (_deviceLockState == DeviceLockState.NOT_LOCKED) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "onDeviceUnlocked: device not considered as locked. Abort.");
            }
            return;
        }

        // Reset the password.
        boolean b = setPassword("", false);
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onDeviceUnlocked - reset passcode result: " + b);
        }

        // Record current SIM ID as original SIM id.
        _originalSimId = _currentSimId;
        updateSimIdInDatabase(false);

        // Record device is not locked anymore.
        _deviceLockState = DeviceLockState.NOT_LOCKED;
        PreferencesManager.setInt(mContext, "Settings",
                "devicelockstate", _deviceLockState.ordinal());
    }

    /**
     * Called when the SIM state changed.
     * @param a_simId current SIM ID.
     */
    private void onSimStateChanged(String a_simId) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onSimStateChanged: SIM id = " + a_simId);
        }

        // Cases:
        // previousSimId is null/empty/defined and simid null/empty/defined
        boolean bIsSameSimState = false;
        if ((TextUtils.isEmpty(a_simId) == true && TextUtils.isEmpty(_currentSimId) == true)
                || (a_simId != null && _currentSimId != null && a_simId.equals(_currentSimId) == true)) {
            bIsSameSimState = true;
        }

        // Record SIM ID as previous SIM ID.
        _currentSimId = a_simId;

        if (bIsSameSimState == true) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "onSimStateChanged: same SIM state than previous.");
            }

        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "onSimStateChanged: different SIM state.");
            }
            onSimSwap(true);
        }

        // Update current simid.
        PreferencesManager.setString(mContext, "Settings",
                "currentsimid", a_simId);

        // When original SIM id is not set and a SIM id is provided,
        // we also need to set the original.
        if (_originalSimId == null && a_simId != null) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "onSimStateChanged: also set the original SIM id");
            }
            _originalSimId = a_simId;
            updateSimIdInDatabase(true);
        }
    }

    /**
     * Called to update database (in background or not).
     */
    private void updateSimIdInDatabase(boolean a_bThread) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "updateSimIdInDatabase (" + (a_bThread ? "threaded" : "not threaded") + ") with SIM id " + _originalSimId);
        }

        Runnable r = new Runnable() {

            @Override
            public void run() {
                // Update SIM id in database.
                VoxAccount account = VoxAccount.getVoxAccount(mContext);
                account.setSimId(_originalSimId);
                account.save();
            }
        };

        if (a_bThread == true) {
            new Thread(r).start();
        } else {
            r.run();
        }
    }

    /**
     * Called when the SIM card is swapped.
     *
     * @param a_bSimSwap true if the SIM card is swapped.
     */
    public void onSimSwap(boolean a_bSimSwap) {
        if (a_bSimSwap == true) {

            // Check lock/wipe is enable (lock enabled is required to lock the
            // phone).
            if (isLockActivated(mContext) == false) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "onSimSwap: lock not enabled, do nothing.");
                }
                return;
            }

            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "onSimSwap: originalSimId = " + _originalSimId + ", currentSimId = " + _currentSimId);
            }

            if (TextUtils.isEmpty(_currentSimId) == true) {
                // No SIM inserted.
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "onSimSwap: no SIM detected");
                }

                if (_originalSimId != null) {
                    // Check if there was a previous SIM recorded.
                    // If there was a previous SIM, we lock the device.
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "onSimSwap: previous SIM recorded, then auto-lock now.");
                    }
                    autoLockDevice();
                }

            } else {
                // A SIM card is recorded.
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "onSimSwap: SIM detected");
                }

                if (TextUtils.isEmpty(_originalSimId) == true || _originalSimId.equals(_currentSimId) == false) {
                    // SIM card is different

                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "onSimSwap: new SIM is different from previous.");
                    }

                    // Lock the device
                    autoLockDevice();

                } else if (_originalSimId.equals(_currentSimId) == true) {

                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "onSimSwap: SIM card is back, we auto-unlock.");
                    }

                    // Unlock the device
                    autoUnlockDevice();
                }
            }
        }
    }

    /**
     * Called to automatically lock the device because of a SIM swap.
     */
    private void autoLockDevice() {
        // Code to block the device.
        // Use command 34 to lock and wipe.
        // => need to test if the device is not already locked by remote command.
        if (_deviceLockState != DeviceLockState.LOCKED_BY_REMOTE_COMMAND) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "autoLockDevice: lock device, state = " + _deviceLockState);
            }
            setPhoneLock();

        } else {
            if (AppConfig.VERBOSE) {
                Log.d("CLONEPHONE_SRV", TAG + "autoLockDevice: device already locked by command.");
            }
        }
    }

    /**
     * Called to unlock the device after a SIM swap detection.
     * <p>
     * When the SIM card is back, the device should be automatically unlocked.
     */
    private void autoUnlockDevice() {
        // Perform unlock only if locked state is locked by SIM swap.
        if (_deviceLockState == DeviceLockState.LOCKED_BY_SIM_SWAP) {
            if (AppConfig.VERBOSE) {
                Log.d("CLONEPHONE_SRV", TAG + "autoUnlockDevice, because previously locked by SIM swap");
            }
            unsetPhoneLock();

        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "autoUnlockDevice - Abort auto-unlock. State = " + _deviceLockState);
            }
        }
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {}

    @Override
    public ShareObject getShareObject() {
        return null;
    }

    @Override
    public boolean isStarted() {

        return true;
    }

    @Override
    public void onDestroy() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onDestroy ");
        }

        unregisterReceiver();
    }

    @Override
    public Object onBind(Object a_Intent) {

        return null;
    }

    /**
     * This method is called to set the IAdminManager instance.
     *
     * @param a_IAdminManager
     *            IAdminManager instance.
     */
    protected void setIAdminManager(IAdminManager a_IAdminManager) {
        mIAdminManager = a_IAdminManager;
    }

    /**
     * This method is called to check if the enable flag is up for lock.
     *
     * @param a_commandId
     *            Current command identification
     *
     * @return true if lock is enable, false otherwise
     */
    private boolean IsLockEnabled(String a_commandId) {
        boolean lReturn = false;

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "IsLockEnabled a_commandId " + a_commandId);
        }

        boolean adminActivated = mDeviceAdmin.isAdminActive();
        if (adminActivated == false) {
            if (mIAdminManager != null) {
                mIAdminManager.sendAcknowlegeCommand(a_commandId, 12);
            }

            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", TAG + "IsLockEnabled - Admin is inactive");
            }

        } else {
            boolean lockActivated = isLockActivated(mContext);
            if (lockActivated == false) {

                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", TAG + "IsLockEnabled - lock is inactive");
                }

            } else {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "Lock is enabled");
                }

                lReturn = true;
            }
        }

        return lReturn;
    }

    /**
     * This method is called to check if the enable flag is up for wipe.
     *
     * @param a_commandId
     *            Current command identification
     *
     * @return true if wipe is enable, false otherwise
     */
    private boolean IsWipeEnabled(String a_commandId) {
        boolean lReturn = false;

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "IsWipeEnabled a_commandId " + a_commandId);
        }

        boolean adminActivated = mDeviceAdmin.isAdminActive();
        if (adminActivated == false) {
            if (mIAdminManager != null) {
                mIAdminManager.sendAcknowlegeCommand(a_commandId, 12);
            }

            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", TAG + "IsWipeEnabled - Admin is inactive");
            }

        } else {
            boolean wipeActivated = isWipeActivated(mContext);
            if (wipeActivated == false) {

                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", TAG + "IsWipeEnabled - wipe is inactive");
                }

            } else {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "Wipe is enabled");
                }

                lReturn = true;
            }
        }

        return lReturn;
    }

    /**
     * Process the specific command.
     *
     * @param a_command
     *            Specific command received from SMS.
     *
     * @return true is action has successfully executed on phone or false.
     */
    protected boolean processCommand(EventSpecificCommand a_command) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "processCommand - action: " + a_command._actionId);
        }

        boolean isLockEnabled = IsLockEnabled(a_command._itemId);
        boolean isWipeEnabled = IsWipeEnabled(a_command._itemId);

        switch (a_command._actionId) {
            case ACTION_LOCK:
            case ACTION_WIPE:
                a_command._status = lockAndWipe(isLockEnabled, isWipeEnabled, a_command._itemId, a_command._actionId, a_command._informativeText, a_command._passcode, false);
                break;

            case ACTION_SET_PASSCODE:
                a_command._status = setPasscode(isLockEnabled, isWipeEnabled, a_command._itemId, a_command._actionId, a_command._newPasscode);
                break;

            case ACTION_ALARM:
                a_command._status = startAlarm(isLockEnabled, isWipeEnabled, a_command._itemId, a_command._actionId);
                break;

            default:
                Log.e("CLONEPHONE_SRV", TAG + "processCommand - Incorrect command " + a_command._actionId);
                break;
        }

        if (mIAdminManager != null && a_command._actionId != ACTION_WIPE) {
            mIAdminManager.sendAcknowlegeCommand(a_command._itemId, a_command._status);
        }

        return a_command._status == 11 ? true : false;
    }

    /**
     * This method is called to lock or wipe the device.
     *
     * @param a_bIsLockEnabled
     *            Enabled lock flag
     * @param a_bIsWipeEnabled
     *            Enabled wipe flag
     * @param a_commandId
     *            Current command identification
     * @param a_actionId
     *            action identifier, ACTION-LOCK or ACTION-WIPE.
     * @param a_bLockFromSimSwap Indicates it is auto-locking (true) or locking by remote command or SMS (false).
     *
     * @return the status code of the command.
     */
    private int lockAndWipe(boolean a_bIsLockEnabled, boolean a_bIsWipeEnabled, String a_commandId,
        int a_actionId, String a_informativeText, String a_passcode, boolean a_bLockFromSimSwap) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "lockAndWipe");
        }

        int nStatus = 12;

        if (a_bIsLockEnabled || a_bIsWipeEnabled) {

            if (mIAdminManager != null && a_commandId != null) {
                mIAdminManager.sendAcknowlegeCommand(a_commandId, 6);
            }

            mDeviceAdmin.activateAdmin();

            if (setPassword(a_passcode, false) == true) {

                mDeviceAdmin.enableLockPhone();

                if (a_actionId == ACTION_LOCK && a_bIsLockEnabled) {
                    // LOCK PHONE
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "lockAndWipe - LOCK the phone");
                    }

                    if (lockNow() == true) {
                        nStatus = 11;

                        if (a_informativeText != null && a_informativeText.length() != 0) {
                            a_informativeText = a_informativeText.trim();
                        }

                        if (!TextUtils.isEmpty(mLockInformationActivityClass)) {
                            try {
                                Intent intent = new Intent(mContext, Class
                                        .forName(mLockInformationActivityClass));

                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra(PARAM_INTENT_INFORMATIVE_TEXT,
                                    a_informativeText);

                                mContext.startActivity(intent);

                            } catch (ClassNotFoundException e) {
                                Log
                                        .e(
                                                "CLONEPHONE_SRV",
                                                TAG + "lockAndWipe - error : class "
                                                        + mLockInformationActivityClass + " not found.");
                                return nStatus;
                            }
                        }

                        // Record locked state.
                        if (a_bLockFromSimSwap == true) {
                            _deviceLockState = DeviceLockState.LOCKED_BY_SIM_SWAP;
                        } else {
                            _deviceLockState = DeviceLockState.LOCKED_BY_REMOTE_COMMAND;
                        }
                        PreferencesManager.setInt(mContext, "Settings",
                                "devicelockstate", _deviceLockState.ordinal());

                    } else
                        nStatus = 12;

                } else if (a_actionId == ACTION_WIPE && a_bIsWipeEnabled) {
                    // WIPE PHONE
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "lockAndWipe - WIPE the phone");
                    }

                    // Acknowledge before wiping, the reply cannot be sent afterwards.
                    nStatus = 11;

                    if (mIAdminManager != null) {
                        mIAdminManager.sendAcknowlegeCommand(a_commandId, nStatus);
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.e("CLONEPHONE_SRV", TAG + "lockAndWipe: sleep exception", e);
                    }

                    if (wipeNow() == true)
                        nStatus = 11;
                    else
                        nStatus = 12;

                } else {
                    Log.e("CLONEPHONE_SRV", TAG + "lockAndWipe - unknown action.");
                }

            } else {
                Log.e("CLONEPHONE_SRV", TAG + "lockAndWipe - setpassword failed");
            }
        }

        return nStatus;
    }

    /**
     * This method is called to set the new passcode or disable set passcode.
     *
     * @param a_bIsLockEnabled
     *            Enabled lock flag
     * @param a_bIsWipeEnabled
     *            Enabled wipe flag
     * @param a_commandId
     *            Current command identification
     * @param a_actionId
     *            action identification
     *
     * @return the status code of the command.
     */
    private int setPasscode(boolean a_bIsLockEnabled, boolean a_bIsWipeEnabled, String a_commandId,
        int a_actionId, String a_newPasscode) {
        int nStatus = 12;

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "setPasscode");
        }

        if (a_bIsLockEnabled || a_bIsWipeEnabled) {

            if (mIAdminManager != null) {
                mIAdminManager.sendAcknowlegeCommand(a_commandId, 6);
            }

            if (setPassword(a_newPasscode, true) == true) {
                nStatus = 11;
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "setPasscode - command is successfull");
                }
            } else {
                Log.e("CLONEPHONE_SRV", TAG + "setPasscode - failed to reset password");
            }
        }

        return nStatus;
    }

    /**
     * This method is called to start the alarm.
     *
     * @param a_bIsLockEnabled
     *            Enabled lock flag
     * @param a_bIsWipeEnabled
     *            Enabled wipe flag
     * @param a_commandId
     *            Current command identification
     * @param a_actionId
     *            action identification
     *
     * @return the status code of the command.
     */
    private int startAlarm(boolean a_bIsLockEnabled, boolean a_bIsWipeEnabled, String a_commandId,
        int a_actionId) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "setAlarm");
        }

        int nStatus = 12;

        if (a_bIsLockEnabled || a_bIsWipeEnabled) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "setAlarm: lock or wipe enable. Sending Alarm...");
            }

            if (mIAdminManager != null) {
                mIAdminManager.sendAcknowlegeCommand(a_commandId, 6);
            }

            if (startAlarm() == true) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "setAlarm: Alarm started.");
                }

                try {
                    // start the alarm activity
                    Intent intent = new Intent(mContext, Class.forName(mAlarmActivityClass));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(PARAM_INTENT_ALARM_TIMEOUT, _alarmtimeout);
                    mContext.startActivity(intent);
                    nStatus = 11;

                } catch (ClassNotFoundException e) {
                    Log.e("CLONEPHONE_SRV", TAG + "error in awake function: class " + mAlarmActivityClass + " not found.");
                }
            } else {
                Log.e("CLONEPHONE_SRV", TAG + "Alarm cannot be started");

                nStatus = 12;
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "setAlarm: Can not start alarm because lock or wipe disable.");
            }
        }

        return nStatus;
    }

    /**
     * This method is called to enable alarm.
     *
     * @return true if the alarm is performed, false otherwise.
     */
    private boolean startAlarm() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "startAlarm ");
        }

        return mDeviceAdmin.startAlarm();
    }

    /**
     * This method is called to disable alarm.
     */
    private void stopAlarm() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "stopAlarm ");
        }

        mDeviceAdmin.stopAlarm();
    }

    /**
     * This method is called to enable lock.
     *
     * @return true if the lock is performed, false otherwise.
     */
    private boolean lockNow() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "lockNow ");
        }

        return mDeviceAdmin.lockNow();
    }

    /**
     * This method is called to enable wipe.
     *
     * @return true if the wipe is performed, false otherwise.
     */
    private boolean wipeNow() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "wipeNow ");
        }

        return mDeviceAdmin.wipeData(_lWipeMask, _PrefixModuleAvoid);
    }

    /**
     * This method is called to enable or disable lock or wipe.
     *
     * @param a_LockActivated
     *            lock activated flag.
     * @param a_WipeActivated
     *            wipe activated flag.
     * @param a_PinCode
     *            pin code to use.
     */
    private void enableLockAndWipe(boolean a_LockActivated, boolean a_WipeActivated, String a_PinCode) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "enableLockAndWipe LockActivated = " + a_LockActivated
                    + " WipeActivated = " + a_WipeActivated);
        }

        boolean bRet = true;
        boolean lock_oldvalue = PreferencesManager.getBoolean(mContext, "Settings", "lockactivated", false);
        boolean wipe_oldvalue = PreferencesManager.getBoolean(mContext, "Settings", "wipeactivated", false);

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "enableLockAndWipe Lock_oldvalue = " + lock_oldvalue
                    + " Wipe_oldvalue = " + wipe_oldvalue);
        }

        if ((lock_oldvalue && (a_LockActivated == false)) || (wipe_oldvalue
                && (a_WipeActivated == false))) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "enableLockAndWipe: unactivate lock or wipe");
            }

            String passcode_oldvalue = "";
            VoxAccount oVoxAccount = VoxAccount.getVoxAccount(mContext);
            if (null != oVoxAccount) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "enableLockAndWipe: get Vox Account");
                }

                passcode_oldvalue = oVoxAccount.getPassCode();
            }

            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "enableLockAndWipe: passcode: old set = "
                        + !TextUtils.isEmpty(passcode_oldvalue) + " new set = " + !TextUtils.isEmpty(a_PinCode));
            }

            if (a_LockActivated == false && a_WipeActivated == false) {
                setPassword("", false);
                setAdmin(false);
            } else if (!TextUtils.equals(passcode_oldvalue, a_PinCode)) {
                bRet = false;
            }
        }

        if (bRet) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "enableLockAndWipe: update profile");
            }

            PreferencesManager.setBoolean(mContext, "Settings", "lockactivated", a_LockActivated);
            PreferencesManager.setBoolean(mContext, "Settings", "wipeactivated", a_WipeActivated);

            updateProfile(a_LockActivated, a_WipeActivated, a_PinCode);
        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "enableLockAndWipe: password dont match");
            }

            Intent intent = new Intent(ACTION_ACTIVATE_LOCK_WIPE_FEATURES);
            intent.putExtra(PARAM_INTENT_ACTIVATE_FEATURES, false);
            intent.putExtra(PARAM_INTENT_STATUS_CODE, 34);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * This method is called to set the passcode of the phone. By default, the passcode is reset.
     *
     * @param a_PinCode Pin code wanted
     * @param a_bUpdateProfile TRUE would update the provisioning passcode.
     */
    protected boolean setPassword(String a_PinCode, boolean a_bUpdateProfile) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "setPassword a_bUpdateProfile " + a_bUpdateProfile);
        }

        boolean bReturn = false;

        if (null != mDeviceAdmin) {
            if (mDeviceAdmin.isAdminActive()) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "setPassword: admin is active, reset password.");
                }

                if (!TextUtils.isEmpty(a_PinCode)) {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "setPassword: non empty passcode.");
                    }

                    // Simply check whether the PIN code is numeric.
                    for (int i = 0; i < a_PinCode.length(); i++) {
                        char c = a_PinCode.charAt(i);

                        if (c < '0' || c > '9') {
                            Log.e("CLONEPHONE_SRV", TAG + "PIN code not strictly numerical. Abort.");

                            return bReturn;
                        }
                    }

                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "setPassword: do reset passcode.");
                    }
                    mDeviceAdmin.resetPassword(a_PinCode);

                } else {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "setPassword: empty passcode. reset.");
                    }

                    mDeviceAdmin.resetPassword("");
                }

                if (a_bUpdateProfile) {
                    updateProfile(a_PinCode);
                }

                bReturn = true;
            } else {
                Log.e("CLONEPHONE_SRV", TAG + "The administrator is deactivated!");
            }
        } else {
            Log.e("CLONEPHONE_SRV", TAG + "The device admin is null!");
        }

        return bReturn;
    }

    /**
     * This method is called to update the current provisioning with the supplied lock and wipe
     * parameters.
     *
     * @param a_LockActivated
     *            Lock activated flag
     * @param a_WipeActivated
     *            Wipe activated flag
     * @param a_PinCode
     *            Pin code wanted
     */
    private void updateProfile(boolean a_LockActivated, boolean a_WipeActivated, String a_PinCode) {
        if ((mContext != null) && (mIAdminManager != null)) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "updateProfile create or update profile");
            }

            mIAdminManager.updateProfile(a_LockActivated, a_WipeActivated, a_PinCode);
        } else {
            Log.e("CLONEPHONE_SRV", TAG + "updateProfile the context or the requestHelper object is null");
        }
    }

    /**
     * This method is called to update the current provisioning with the supplied passcode.
     *
     * @param a_PinCode Pin code wanted
     * @see #setPassword(String, boolean)
     */
    private void updateProfile(String a_PinCode) {
        if ((mContext != null) && (mIAdminManager != null)) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "updateProfile create or update profile");
            }

            mIAdminManager.updateProfile(a_PinCode);
        } else {
            Log.e("CLONEPHONE_SRV", TAG + "updateProfile the context or the requestHelper object is null");
        }
    }

    /**
     * This method is called to active or disable the DPM.
     *
     * @param a_Enabled
     *            admin activated flag
     */
    protected void setAdmin(boolean a_Enabled) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "setAdmin a_Enabled " + a_Enabled);
        }

        if ((mContext != null) && (mDeviceAdmin != null)) {
            if (a_Enabled) {
                // Activate the device administrator
                Intent oIntent = mDeviceAdmin.activateAdmin();
                if (oIntent == null) {
                    // Notify the launcher of the device administrator was activated
                    mContext.sendBroadcast(new Intent(ACTION_SET_ADMIN_STATUS)
                            .putExtra(PARAM_INTENT_ACTIVATE_ADMIN, a_Enabled));
                } else {
                    // Display the system dialog to allow the user to enable the device administrator
                    oIntent.putExtra(PARAM_ACTION_EXTRA, oIntent.getAction());
                    oIntent.setAction(ACTION_SET_ADMIN_STATUS);
                    oIntent.putExtra(PARAM_INTENT_ACTIVATE_ADMIN, a_Enabled);
                    mContext.sendBroadcast(oIntent);
                }

            } else {
                mDeviceAdmin.unactivateAdmin();

                // Notify the launcher of the device administrator was deactivated
                mContext.sendBroadcast(new Intent(ACTION_SET_ADMIN_STATUS)
                        .putExtra(PARAM_INTENT_ACTIVATE_ADMIN, a_Enabled));
            }
        } else {
            Log.e("CLONEPHONE_SRV", TAG + "setAdmin invalid parameter");
        }
    }

    /**
     * Checks if the phone is locked.
     *
     * @param a_Context
     *            Context use to read value from the share preferences.
     */
    public static boolean isPhoneLocked(Context a_Context) {
        return PreferencesManager.getInt(a_Context, "Settings",
                "devicelockstate", DEVICE_LOCK_STATE_NOT_LOCKED) != DEVICE_LOCK_STATE_NOT_LOCKED;
    }

    /**
     * This method is called to set the phone locked.<br>
     * Note: When it is called the lock flag must be already set.
     */
    public void setPhoneLock() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "setPhoneLock");
        }

        Thread oThread = new Thread(new Runnable() {

            @Override
            public void run() {
                VoxAccount account = VoxAccount.getVoxAccount(mContext);

                // Use command 34 to lock, recorded as locked by SIM swap,
                // so that the device is automatically unlocked when the SIM card is back.
                lockAndWipe(isLockActivated(mContext), false, null, 34, null,
                        account.getPassCode(), true);
            }
        });
        oThread.start();
    }

    /**
     * This method is called to unset the phone locked.
     */
    public void unsetPhoneLock() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "unsetPhoneLock");
        }

        Thread oThread = new Thread(new Runnable() {

            @Override
            public void run() {
                onDeviceUnlocked();
            }
        });
        oThread.start();
    }

    /**
     * This method is called to active or disable the DPM.
     *
     * @param a_Context
     *            Application context use to send the broadcast.
     * @param a_Enabled
     *            admin activated flag
     */
    public static void setAdmin(Context a_Context, boolean a_Enabled) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "setAdmin");
        }

        if (a_Context != null) {
            a_Context.sendBroadcast(new Intent(ACTION_SET_ADMIN).putExtra(PARAM_INTENT_ACTIVATE_ADMIN, a_Enabled));
        }
    }

    /**
     * Checks if the lock feature is activated.
     *
     * @return true if the lock feature is activated, false otherwise
     */
    public static boolean isLockActivated(Context a_Context) {
        return PreferencesManager.getBoolean(a_Context, "Settings",
                "lockactivated", false);
    }

    /**
     * Checks if the wipe feature is activated.
     *
     * @return true if the wipe feature is activated, false otherwise
     */
    public static boolean isWipeActivated(Context a_Context) {
        return PreferencesManager.getBoolean(a_Context, "Settings",
                "wipeactivated", false);
    }

    /**
     * This function is used to check both lock and wipe is activated.
     *
     * @param a_Context
     *            Application Context
     *
     * @return true if Lock and Wipe is activated, false otherwise
     */
    public static boolean isLockWipeActivated(Context a_Context) {
        return PreferencesManager.getBoolean(a_Context, "Settings",
                "lockactivated", false)
                && PreferencesManager.getBoolean(a_Context, "Settings",
                        "wipeactivated", false);
    }

    /**
     * This function is used to check lock and wipe credentials and update them.
     *
     * @param a_Context
     *            Application Context
     */
    public static void checkUpdateLockAndWipe(Context a_Context) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "checkUpdateLockAndWipe");
        }

        if (a_Context != null) {
            a_Context.sendBroadcast(new Intent(ACTION_CHECK_UPDATE_LOCK_WIPE));
        }
    }

    /**
     * This method is called to enable or disable the lock and wipe.
     *
     * @param a_Context
     *            Application Context
     * @param a_LockActivated
     *            LockActivated flag
     * @param a_WipeActivated
     *            Wipe activated flag
     * @param a_PinCode
     *            Pin code wanted
     */
    public static void setLockAndWipe(Context a_Context, boolean a_LockActivated, boolean a_WipeActivated,
        String a_PinCode) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "setLockAndWipe");
        }

        if (a_Context != null) {
            Intent intent = new Intent(ACTION_SET_LOCK_WIPE);
            intent.putExtra(PARAM_INTENT_ACTIVATE_LOCK, a_LockActivated);
            intent.putExtra(PARAM_INTENT_ACTIVATE_WIPE, a_WipeActivated);
            intent.putExtra(PARAM_INTENT_PIN_CODE, a_PinCode);
            intent.setPackage(a_Context.getPackageName());

            a_Context.sendBroadcast(intent);
        }
    }

    /**
     * This function is used to check if the Administrator is activated.
     *
     * @param a_context
     *            Application Context
     *
     * @return true if the administrator is activated, false otherwise.
     */
    public static boolean isAdminActive(Context a_context) {
        if (mDeviceAdmin == null) {
            mDeviceAdmin = DeviceAdminFactory.create(a_context);
        }

        return mDeviceAdmin.isAdminActive();
    }

    /**
     * This function is used to stop alarm
     *
     * @param a_Context
     *            Application context
     */
    public static void stopAlarm(Context a_Context) {
        if (a_Context != null) {
            a_Context.sendBroadcast(new Intent(ACTION_STOP_ALARM));
        }
    }

    /**
     * This class is used to receive the Intent sent for the BVoxSms module or launcher
     */
    protected class ReceiverObserver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context a_Context, final Intent a_Intent) {
            String action = a_Intent.getAction();

            if (action.equals("uk.co.ee.clonephone.service.sync.BVoxSmsManager.ACTION_SMS_SPECIFIC_COMMAND")) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "ReceiverObserver - a_Intent.getAction() =" + action);
                }

                // Handle the specific command in a background thread.
                Thread oThread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        EventSpecificCommand command = new EventSpecificCommand(a_Context, a_Intent);

                        if (command._actionId != ACTION_LOCK && command._actionId != ACTION_WIPE &&
                                command._actionId != ACTION_SET_PASSCODE &&
                                command._actionId != ACTION_ALARM) {
                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE_SRV", TAG + "ReceiverObserver - action not for AdminManager");
                            }
                        } else {
                            command.checkStatus(a_Context);

                            // Perform the operation if everything is OK.
                            // Otherwise, return the error message.
                            if (command._status == 6) {
                                processCommand(command);

                            } else {
                                // Send the error status.
                                if (mIAdminManager != null) {
                                    mIAdminManager.sendAcknowlegeCommand(command._itemId, command._status);
                                }
                            }
                        }
                    }
                });
                oThread.start();

            } else if (action.equals(ACTION_SET_LOCK_WIPE)) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "ReceiverObserver - ACTION_SET_LOCK_WIDE");
                }

                final Intent oIntent = a_Intent;
                Thread oThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        enableLockAndWipe(
                            oIntent.getBooleanExtra(PARAM_INTENT_ACTIVATE_LOCK, false),
                            oIntent.getBooleanExtra(PARAM_INTENT_ACTIVATE_WIPE, false),
                            oIntent.getStringExtra(PARAM_INTENT_PIN_CODE));
                    }
                });

                // Start the thread
                oThread.start();

            } else if (action.equals(ACTION_SET_ADMIN)) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "ReceiverObserver - ACTION_SET_ADMIN");
                }

                final Intent oIntent = a_Intent;
                Thread oThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        setAdmin(oIntent.getBooleanExtra(PARAM_INTENT_ACTIVATE_ADMIN, false));
                    }
                });
                oThread.start();

            } else if (action.equals(ACTION_CHECK_UPDATE_LOCK_WIPE)) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "ReceiverObserver - ACTION_CHECK_UPDATE_LOCK_WIPE");
                }

                final Context oContext = a_Context;
                Thread oThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Get the current account.
                        VoxAccount oVoxAccount = VoxAccount.getVoxAccount(oContext);

                        // If a passcode is set but the admin is not active, reset lock and wipe
                        if (oVoxAccount != null && !TextUtils.isEmpty(oVoxAccount.getPassCode())
                                && mDeviceAdmin.isAdminActive() == false) {
                            setLockAndWipe(oContext, false, false, "");
                        }

                        // Notify the process is done
                        oContext.sendBroadcast(new Intent(ACTION_CHECK_UPDATE_LOCK_WIPE_DONE));
                    }
                });
                oThread.start();

            } else if (action.equals(ACTION_STOP_ALARM)) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "ReceiverObserver - a_Intent.getAction() =" + action);
                }

                Thread oThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        stopAlarm();
                    }
                });
                oThread.start();

            } else if (action.equals("uk.co.ee.clonephone.service.devices.DeviceAdminController.ACTION_DEVICE_UNLOCKED")) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "ReceiverObserver - device unlocked");
                }

                // Reset the lock state once the user has entered the correct code
                unsetPhoneLock();

            } else if (action.equals("uk.co.ee.clonephone.service.impl.PhoneStateManager.voxsimstatechanged")) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "ReceiverObserver - ACTION_VOX_SIM_STATE_CHANGED");
                }

                String simId = a_Intent.getStringExtra("sim_id");
                onSimStateChanged(simId);

            } else if (action.equals("uk.co.ee.clonephone.service.impl.PhoneStateManager.simready")) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "ReceiverObserver - ACTION_SIM_READY_RESULT");
                }

                boolean bSimSwap = a_Intent.getBooleanExtra("simswap", false);
                onSimSwap(bSimSwap);
            }
        }
    } // end of ReceiverObserver

    @Override
    public void onResponseReceived(IResponse a_Response) {
    }
}
