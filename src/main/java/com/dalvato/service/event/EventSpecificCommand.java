/*
 * Builds a command from an Intent's extras and decides what status it should get. The constructor
 * reads the item id, command id and source type. It then reads ITEM_PARAMS by position: any
 * action-specific value comes first, then the passcode, then the device id. When AppConfig.TEE is
 * non-empty the passcode is decrypted, and for source type 4 a missing passcode is taken from the
 * VoxAccount. checkStatus must run after construction: for source type 3 it validates the passcode
 * and device id, and otherwise it takes the status stored for the item in the Event provider.
 */
package com.dalvato.service.event;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.tools.encryption.BlowFishTool;

import java.util.ArrayList;

public class EventSpecificCommand {
    private static final String TAG = "EventSpecificCommand - ";

    private static final boolean DEBUG_SIMULATE_STATUS_OK = false;

    /**
     * Identifies the command's row in the Event provider, and is the _exid selection argument in
     * retrieveCommandStatusFromDatabase.
     */
    public String _itemId;
    public int _actionId;
    /**
     * Stays -1 until checkStatus runs, which always assigns it one of 10, 13, the stored status or
     * 6.
     */
    public int _status;
    /**
     * When a cipher key is configured this holds the decrypted value, so validatePasscode compares
     * the decrypted form with the account's passcode.
     */
    public String _passcode;
    public String _deviceId;

    /**
     * Only the values 3 and 4 change behaviour: 3 turns on validation in checkStatus, and 4
     * enables the account passcode fallback in the constructor.
     */
    public int _sourceTypeId;

    //informationText
    public String _informativeText;
    //newPasscode
    public String _newPasscode;


    public EventSpecificCommand(Context a_context, Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV",
                    TAG + "EventSpecificCommand");
        }

        // Every field is reset to its absent value (null or -1) before parsing, so fields an
        // action does not carry stay distinguishable from received ones.
        _itemId = null;
        _actionId = -1;
        _status = -1;
        _passcode = null;
        _deviceId = null;
        _informativeText = null;
        _newPasscode = null;
        _sourceTypeId = -1;

        // Missing int extras default to -1. Without COMMAND_ID no action-specific case matches,
        // and without SOURCETYPE_ID both validation and the account fallback are skipped.
        _itemId = a_Intent.getStringExtra("ITEM_ID");
        _actionId = a_Intent.getIntExtra("COMMAND_ID", -1);
        _sourceTypeId = a_Intent.getIntExtra("SOURCETYPE_ID", -1);


        // Parameters are positional. Action 34 with ["hello", "1234", "devA"] gives informative
        // text "hello", passcode "1234" and device id "devA". Any other action except 37 with
        // ["1234", "devA"] reads only the passcode and device id, and a shorter list leaves the
        // trailing fields null.
        ArrayList<String> params = a_Intent.getStringArrayListExtra("ITEM_PARAMS");
        if (params != null) {
            int param_index = 0;
            int param_num = params.size();

            //Specific action parameters
            switch (_actionId) {
            case 34:
                // Each read is guarded by the index, so a list that is too short leaves the field
                // null instead of throwing.
                if (param_index < param_num) {
                    _informativeText = params.get(param_index++);

                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "informativeText: " + _informativeText);
                    }
                }
                break;

            case 37:
                if (param_index < param_num) {
                    _newPasscode = params.get(param_index++);

                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "newPasscode received");
                    }
                }
                break;
            }

            //passcode
            if (param_index < param_num) {
                // The passcode sits at index 1 for actions 34 and 37 and at index 0 for every
                // other action.
                _passcode = params.get(param_index++);

                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "passcode received");
                }

                // If TEE define and _passcode defines then use TEE to decrypt it
                if ((!TextUtils.isEmpty(AppConfig.TEE)) && (!TextUtils.isEmpty(_passcode))) {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "EventSpecificCommand: decrypting passcode");
                    }

                    // Decryption runs only for a non-empty passcode, so an empty string reaches
                    // validatePasscode unchanged, where it can match an account that has no
                    // passcode.
                    _passcode = BlowFishTool.decrypt(_passcode, AppConfig.TEE);
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "passcode decrypted");
                    }
                }
            }

            //deviceId
            if (param_index < param_num) {
                // The device id is the last value read; any further entries in the list are
                // ignored.
                _deviceId = params.get(param_index++);

                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "deviceId:" + _deviceId);
                }
            }
        }

        // in case not passed as a parameter get it from the account for source type 4
        if ((_passcode == null) && (_sourceTypeId == 4)) {
            // Only a null passcode triggers this fallback, so an empty string received in the
            // params is kept. If no account exists, the passcode stays null.
            VoxAccount voxAccount = VoxAccount.getVoxAccount(a_context);

            if (voxAccount != null) {
                _passcode = voxAccount.getPassCode();
            }
        }
    }

    /**
     * Returns true when the received passcode equals the account's, or when the account has no
     * passcode and an empty one was received. A null received passcode, a missing account or any
     * other difference gives false and logs an error.
     */
    private boolean validatePasscode(Context a_context) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "validatePasscode");
        }

        boolean res = false;

        if (_passcode == null) {
            Log.e("CLONEPHONE_SRV", TAG + "validatePasscode failed: passcode is null.");
        }
        else {
            String passCode = null;

            VoxAccount voxAccount = VoxAccount.getVoxAccount(a_context);
            if (voxAccount != null) {
                passCode = voxAccount.getPassCode();

                // Example: an account passcode of null with "" received gives true, while an
                // account passcode of "1234" with "" received gives false.
                if (passCode == null && _passcode.length() == 0 ) {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "validatePasscode: both passcodes are empty");
                    }
                    res = true;
                }
                else if ((passCode != null) && _passcode.equals(passCode)) {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "validatePasscode: passcode matches");
                    }
                    res = true;
                }
                else {
                    Log.e("CLONEPHONE_SRV", TAG + "validatePasscode failed: passcode mismatches");
                }
            }
            else {
                Log.e("CLONEPHONE_SRV", TAG + "validatePasscode failed: VoxAccount is null.");
            }
        }

        return res;
    }

    /**
     * Compares _deviceId case-sensitively with the id from DeviceFactory's shared instance. A null
     * _deviceId fails before that id is fetched.
     */
    private boolean validateDevideId() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "validateDevideId");
        }

        boolean res = false;

        if (_deviceId == null) {
            Log.e("CLONEPHONE_SRV", TAG + "validateDevideId failed: deviceId is null.");
        }
        else {
            String devID = DeviceFactory.getInstance().getDeviceId();

            if (devID.equals(_deviceId)) {
                res = true;
            }
            else {
                Log.e("CLONEPHONE_SRV", TAG + "validateDevideId failed: deviceId mismatches.");
            }
        }

        return res;
    }

    /**
     * Returns the _status of the first Event row whose _exid equals _itemId. It returns 0 when the
     * provider gives no cursor or no row, so that case looks the same as a stored 0.
     */
    public int retrieveCommandStatusFromDatabase(Context a_context) {
        int status = 0;

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                "_status"
           };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                null;

        String selection = "_exid=?";
        String[] selectionArgs = { _itemId };

        Cursor cursor = null;

        // The finally block closes the cursor even if query or getInt throws, and the exception
        // still reaches the caller.
        try {
            // returns a cursor positioned at the beginning of the result set
            cursor = a_context.getContentResolver().query(
                    Event.CONTENT_URI,
                    projection,                       // The columns to return for each row
                    selection,                        // The selection criteria
                    selectionArgs,                    // The values for selection arguments
                    sortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return status;
    }

    /**
     * Checks run in a fixed order, passcode first and device id second, and the first failure
     * skips the rest. A command failing both checks therefore gets 10, not 13. Only source type 3
     * is validated; every other source goes straight to the stored status.
     */
    public void checkStatus(Context a_context) {
        boolean stop = false;

        if (!stop) {
            if (_sourceTypeId == 3) {
                boolean passcodeValid = validatePasscode(a_context);
                if (!passcodeValid) {
                    Log.e("CLONEPHONE_SRV", TAG + "checkNewCommandStatus - passcode not validated for action " + _actionId);

                    _status = 10;

                    stop = true;
                }
            }
        }

        if (!stop) {
            if (_sourceTypeId == 3) {
                boolean deviveIdValid = validateDevideId();
                if (!deviveIdValid) {
                    Log.e("CLONEPHONE_SRV", TAG + "checkNewCommandStatus - deviceId not validated for action " + _actionId);

                    _status = 13;

                    stop = true;
                }
            }
        }

        // A stored status of 0, or no row at all, becomes 6, so after this step _status is never
        // 0.
        if (!stop) {
            int retrievedStatus = retrieveCommandStatusFromDatabase(a_context);
            if (retrievedStatus != 0) {
                _status = retrievedStatus;
            }
            else {
                _status = 6;
            }
        }
    }
}
