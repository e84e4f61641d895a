/*
 * Connects a BLocateManager position source to a BPhoneBackupRequestHelper that sends positions,
 * command statuses and profile changes to a server, as a service component with an onCreate and
 * onDestroy lifecycle. onCreate builds the locate manager, registers this object for its position
 * events, registers one broadcast receiver for two local actions and creates the request helper;
 * onDestroy undoes these. Each received broadcast starts its own thread: a specific-command
 * broadcast carrying ACTION_LOCATE uploads the best known position or reports the command's
 * status, and a set-locate broadcast asks the server to update the user profile. Server replies
 * arrive in onResponseReceived, which switches locating on or off and broadcasts the outcome.
 */
package com.dalvato.app.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.event.EventSpecificCommand;
import com.dalvato.service.impl.AdminManager;
import com.dalvato.service.location.BAbstractLocateManager;
import com.dalvato.service.location.BLocateManager;
import com.dalvato.service.location.ILocationListener;
import com.dalvato.service.location.TLocation;
import com.dalvato.service.request.BPhoneBackupRequestHelper;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.core.BAbstractRequestHelper;
import com.dalvato.utils.BroadcastReceiverEx;

import java.util.Map;

/**
 * Implements phone Location.
 */
public class PhoneBackupLocationManager extends BAbstractServiceComponent implements ILocationListener,
        BAbstractRequestHelper.IResponseReceiver {

    /**
     * Prefix put in front of every log message from this class.
     */
    private static final String TAG = "PhoneBackupLocationManager - ";

    /**
     * Broadcast Intent to perform an Locate call.
     */
    protected static final String ACTION_SET_LOCATE = "uk.co.ee.clonephone.app.service.PhoneBackupLocationManager.setlocate";

    /**
     * Action ID an EventSpecificCommand must carry for the receiver thread and processCommand to
     * act on it; commands with other IDs are logged and ignored.
     */
    protected static final int ACTION_LOCATE = 0x24;

    // BroadcastReceivers
    protected com.dalvato.app.service.PhoneBackupLocationManager.MyBroadcastReceiver _broadcastReceiver;

    // request Helpers
    private BPhoneBackupRequestHelper _requestHelper;

    /**
     * Taken from the service manager in onCreate; when it is null, no other field is created and
     * the later methods only log.
     */
    private Context _context;

    /**
     * Owned by this component: it is created in onCreate and destroyed in onDestroy. It supplies
     * the last better position and is told when a location upload has been answered.
     */
    private BLocateManager _locationManagerObject;

    /**
     * Everything is built only when the service manager supplies a context, so the null checks in
     * the other methods cover a failed start.
     */
    @Override
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams,
            @SuppressWarnings("rawtypes") Map a_ShareObjects) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onCreate");
        }

        _context = (Context) a_ServiceManager.getContext();
        if (_context != null) {
            _locationManagerObject = new BLocateManager();
            _locationManagerObject.onCreate(_context, a_ConfigParams, a_ShareObjects);

            // From here on, position updates arrive in the two-argument onLocationChanged and are
            // uploaded with no command ID.
            _locationManagerObject.registerLocationEventListener(this);

            // Matches the specific-command action that other managers also listen for; this
            // receiver filters it by action ID.
            IntentFilter filterSec = new IntentFilter("uk.co.ee.clonephone.service.sync.BVoxSmsManager.ACTION_SMS_SPECIFIC_COMMAND");

            IntentFilter filter = new IntentFilter(ACTION_SET_LOCATE);
            // The receiver is handed only the set-locate filter, but it is registered below for
            // both filters.
            _broadcastReceiver = new MyBroadcastReceiver(_context, filter);

            // Registering the same receiver object twice, once for each filter, lets one onReceive
            // handle both actions and tell them apart by action string.
            LocalBroadcastManager.getInstance(_context).registerReceiver(_broadcastReceiver, filterSec);

            LocalBroadcastManager.getInstance(_context).registerReceiver(_broadcastReceiver, filter);
            // The helper sends its replies back to this object's onResponseReceived.
            _requestHelper = new BPhoneBackupRequestHelper(_context, this);
        } else {
            Log.e("CLONEPHONE_SRV", TAG + "onCreate error: context is null");
        }
    }

    /**
     * Teardown reverses onCreate: the listener is removed before the locate manager is destroyed.
     * LocalBroadcastManager.unregisterReceiver drops the receiver for both filters it was
     * registered with.
     */
    @Override
    public void onDestroy() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onDestroy");
        }

        // _locationManagerObject is set only in onCreate's non-null-context branch, together with
        // the receiver and the helper, so this one check guards all teardown.
        if (null == _locationManagerObject) {
            Log.e("CLONEPHONE_SRV", TAG + "onDestroy error: location observer is null");
        } else {
            _locationManagerObject.unregisterLocationEventListener(this);
            _locationManagerObject.onDestroy();

            if (_requestHelper != null) {
                _requestHelper.close();
            }

            LocalBroadcastManager.getInstance(_context).unregisterReceiver(_broadcastReceiver);
            _broadcastReceiver = null;
        }
    }

    /**
     * Only logs; no stored data is migrated between versions.
     */
    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onUpgrade");
        }
    }

    /**
     * method to perform an Update command.
     * 
     * @param a_ItemId
     *            the Item ID
     * @param a_Status
     *            the new Item Status
     */
    private void updateCommand(String a_ItemId, int a_Status) {
        // Sends a command's status to the server. The receiver thread passes the command's own
        // status; processCommand passes 11 or 12. A null context and a null helper are logged
        // separately, and in both cases no request is sent.
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "UpdateCommand a_ItemId" + "a_Status : " + a_Status);
        }

        if (null == _context) {
            Log.e("CLONEPHONE_SRV", TAG + "UpdateCommand error: context is null");
        } else if (_requestHelper != null) {
            _requestHelper.updateCommand(a_ItemId, a_Status);
        } else {
            if (AppConfig.DEBUG) {
                Log.w("CLONEPHONE_SRV", TAG + "UpdateCommand : requestHelper is null: no request possible");
            }
        }
    }

    /**
     * Method to set (de)activate Locate.
     * 
     * @param a_bEnabled
     *            the Locate enabled flag
     */
    private void setLocate(boolean a_bEnabled) {
        // Runs on a worker thread started by the receiver. It only sends the profile request and
        // does not change the local activation state itself.
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "setLocate a_bEnabled " + a_bEnabled + ". Calling API...");
        }

        // Request to api
        this._requestHelper.updateUserProfile(a_bEnabled);
    }

    /**
     * Lets code that holds only a Context reach this component: the broadcast is turned into the
     * private setLocate on a new thread. If no receiver is registered for the action, nothing
     * happens.
     */
    public static void setLocate(Context a_Context, boolean a_bEnabled) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "setLocate");
        }

        Intent oIntent = new Intent(ACTION_SET_LOCATE);
        // The key must match the one read in onReceive, which falls back to false when the extra
        // is missing.
        oIntent.putExtra("enabled_locate", a_bEnabled);

        LocalBroadcastManager.getInstance(a_Context).sendBroadcast(oIntent);
    }

    /**
     * Checker locate is activated.
     * 
     * @return true if locate enabled, false else
     */
    public static boolean isActivated(Context a_Context) {
        // A null context yields false instead of an exception; otherwise the answer comes from
        // BAbstractLocateManager.isActivated.
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "isLocateActivated");
        }

        boolean bRet = false;

        if (null == a_Context) {
            Log.e("CLONEPHONE_SRV", TAG + "isLocateActivated error: context is null");
        } else {
            bRet = BAbstractLocateManager.isActivated(a_Context);
        }

        return bRet;
    }

    /**
     * Inner class, so its threads can call the enclosing instance's setLocate, processCommand and
     * updateCommand. Each broadcast starts a new thread, and nothing orders these threads against
     * one another.
     */
    private class MyBroadcastReceiver extends BroadcastReceiverEx {
        public MyBroadcastReceiver(Context a_Context, IntentFilter a_Filter) {
            super(a_Context, a_Filter);
        }

        @Override
        public void onReceive(final Context a_Context, final Intent a_Intent) {
            Thread oThread;
            String action = a_Intent.getAction();
            if (action.equalsIgnoreCase("uk.co.ee.clonephone.service.sync.BVoxSmsManager.ACTION_SMS_SPECIFIC_COMMAND")) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "receive ACTION_SMS_SPECIFIC_COMMAND");
                }
                oThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EventSpecificCommand command;
                        // The command is parsed from the intent inside the worker thread, so
                        // onReceive returns without doing that work.
                        command = new EventSpecificCommand(a_Context, a_Intent);
                        // Other managers share the specific-command broadcast, so only commands
                        // carrying ACTION_LOCATE go further.
                        if (command._actionId != PhoneBackupLocationManager.ACTION_LOCATE) {
                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE_SRV", TAG + "ReceiverObserver - action not for this manager");
                            }
                        } else {
                            // double check status
                            command.checkStatus(a_Context);
                            // Processing happens only when the status is 6 after checkStatus; any
                            // other status is sent back to the server unchanged.
                            if (command._status == 6) {
                                processCommand(command);
                            } else {
                                updateCommand(command._itemId, command._status);
                            }
                        }
                    }
                });
                oThread.start();
            } else if (action.equalsIgnoreCase(ACTION_SET_LOCATE)) {
                // A broadcast without the extra reads as false, which asks for locating to be
                // disabled.
                final boolean locateEnable = a_Intent.getBooleanExtra("enabled_locate", false);
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "receive ACTION_SET_LOCATE locate enable = " + locateEnable);
                }
                oThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setLocate(locateEnable);
                    }
                });
                oThread.start();
            }
        }
    };

    /**
     * Event when receiving a BIntent.LOCATE command.
     * 
     * @param a_command
     *            the command
     * @return <code>true</code> if ok, <code>false</code> else
     */
    protected boolean processCommand(EventSpecificCommand a_command) {
        // Returns true only when the action matches and locating is activated, even if no position
        // was found and status 12 was reported.
        boolean bRet = false;

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "processCommand item ID = " + a_command._itemId);
        }
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "processCommand action ID = " + a_command._actionId);
        }

        // The action is checked again here so that direct callers of this protected method get the
        // same filtering as the receiver.
        if (a_command._actionId == ACTION_LOCATE) {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "receive item ID = " + a_command._itemId);
            }

            // When locating is off, status 12 is reported without asking for a position.
            if (!isActivated(_context)) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "processCommand - location manager not activated");
                }
                updateCommand(a_command._itemId, 12);
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "processCommand - location manager activated");
                }
                // May be null when no position is known; that case also reports status 12.
                TLocation oLocation = _locationManagerObject.getLastBetterPosition();

                if (oLocation != null) {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "processCommand - sending last better location");
                    }
                    // The three-argument overload ties the upload to the command's item ID, and
                    // status 11 is reported after the upload is requested.
                    onLocationChanged(_context, oLocation, a_command._itemId);
                    updateCommand(a_command._itemId, 11);
                } else {
                    updateCommand(a_command._itemId, 12);
                }
                bRet = true;
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE_SRV", TAG + "onReceive: not received a locate command.");
            }
        }
        return bRet;
    }

    /**
     * Checker phone Location changed.
     * 
     * @param a_Context
     *            the context
     * @param a_Location
     *            the Location class
     */
    @Override
    public void onLocationChanged(Context a_Context, TLocation a_Location) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onLocationChanged");
        }

        // Position events from the locate manager are not tied to any command, so the command ID
        // is null.
        onLocationChanged(a_Context, a_Location, null);
    }

    /**
     * Checker phone Location changed.
     * 
     * @param a_Context
     *            the context
     * @param a_Location
     *            the Location class
     * @param a_CommandId
     *            the command ID, or null
     */
    public void onLocationChanged(Context a_Context, TLocation a_Location, String a_CommandId) {
        // Each null check only logs, and the location is then dropped rather than kept for later.
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onLocationChanged:");
        }

        if (null == a_Context) {
            Log.e("CLONEPHONE_SRV", TAG + "onLocationChanged error: context is null");
        } else {
            if (null == a_Location) {
                Log.e("CLONEPHONE_SRV", TAG + "onLocationChanged error: location is null");
            } else {
                if (null != _requestHelper) {
                    // accuracy as integer
                    Float f = new Float(a_Location._accuracy);
                    // intValue truncates toward zero, so an accuracy of 12.9 is sent as 12.
                    _requestHelper.createLocationResource(a_Location._latitude, a_Location._longitude, f.intValue(),
                            a_Location._fixTime, a_CommandId);
                } else {
                    if (AppConfig.DEBUG) {
                        Log.e("CLONEPHONE_SRV", "invalid _requestProfileHelper");
                    }
                }
            }
        }
    }

    @Override
    public void onResponseReceived(IResponse a_Response) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onResponseReceived");
        }

        if (null == a_Response) {
            Log.e("CLONEPHONE_SRV", TAG + "onResponseReceived error: response is null");
        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "onResponseReceived --" + " status : " + a_Response.getStatus()
                        + " , error type :  " + a_Response.getErrorType());
            }
            // Only request types 5, 6 and 10 are acted on; any other type is ignored.
            switch (a_Response.getRequestType()) {

                case 5:
                case 6: {
                    // send a broadcast
                    Intent broadcast = new Intent("uk.co.ee.clonephone.service.impl.AdminManager.activateLocateFeature");

                    // The local flag is read first, and on success it is applied again: activate
                    // when true, unactivate when false.
                    boolean bIsActive = PhoneBackupLocationManager.isActivated(_context);
                    if (a_Response.getStatus() == 0) {
                        if (AppConfig.DEBUG) {
                            Log.d("CLONEPHONE_SRV", TAG + "onResponseReceived: received OK"
                                    + ", then change Location to " + bIsActive);
                        }
                        if (_locationManagerObject != null) {
                            if (bIsActive) {
                                if (AppConfig.DEBUG) {
                                    Log.d("CLONEPHONE_SRV", TAG + "onResponseReceived: activate Location");
                                }
                                // activate phone localization feature
                                BLocateManager.activate(_context);
                            } else {
                                if (AppConfig.DEBUG) {
                                    Log.d("CLONEPHONE_SRV", TAG + "onResponseReceived: deactivate Location");
                                }
                                // deactivate phone localization feature
                                BLocateManager.unactivate(_context);
                            }
                        } else {
                            Log.e("CLONEPHONE_SRV", TAG
                                    + "onResponseReceived : FAILED _locationManagerObject is null:");
                        }
                        // On failure, the status code and request type travel with the broadcast
                        // so that receivers can tell which call failed.
                        broadcast.putExtra("activate_locate_feature", true);
                    } else {
                        broadcast.putExtra("activate_locate_feature", false);
                        broadcast.putExtra("status_code", a_Response.getStatus());
                        broadcast.putExtra("request_type", a_Response.getRequestType());
                    }

                    // This goes through Context.sendBroadcast, not LocalBroadcastManager, unlike
                    // the broadcasts this component receives.
                    _context.sendBroadcast(broadcast);

                    break;
                }
                case 10: {
                    if (_locationManagerObject != null) {
                        // send available location for retry
                        _locationManagerObject.endCreateLocationResource();
                    }
                    // Besides turning locating off, these two statuses clear the lock-and-wipe and
                    // admin settings through AdminManager; any other status leaves settings as
                    // they were.
                    if (a_Response.getStatus() == 401
                            || a_Response.getStatus() == 22) {
                        // disable locate feature on 401 and 22 statuses
                        BLocateManager.unactivate(_context);
                        // disable Anti-Theft if locate sending failed
                        AdminManager.setLockAndWipe(_context, false, false, "");
                        AdminManager.setAdmin(_context, false);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }
}
