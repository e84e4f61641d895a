package com.dalvato.service.request;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.core.BAbstractRequestHelper;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.util.PlatformLib;

/**
 * The Class BPhoneBackupRequestHelper encapsulates all business request helper
 * (helper : transformation of data between UI and request)
 */
public class BPhoneBackupRequestHelper extends BAbstractRequestHelper {
	/** The log tag prefix */
    private static final String TAG = "BPhoneBackupRequestHelper - ";

    /**
     * Update availability codes
     */
    public static final int  NO_UPDATE_AVAILABLE                  = 0;
    /**
     * Update availability codes are zero or negative, while every error code below is positive, so
     * the two sets cannot be confused when read from the same int.
     */
    public static final int  CRITICAL_UPDATE_AVAILABLE            = -1;
    public static final int  MAJOR_UPDATE_AVAILABLE               = -2;
    
    /**
     * Error codes
     */
    public static final int  ERROR_TYPE_CLIENT                    = 100000;
    public static final int  ERROR_WS_NO_CONNECTOR                = 99701;
    public static final int  ERROR_LOGIN_NO_RETRY = 99801;
    
    public static final int  ERROR_NO_USER_FOUND                  = 1000;
    public static final int  ERROR_MISSING_PARAMETER              = 20;
    public static final int  ERROR_PASSWD_EMPTY                   = 10200;
    public static final int  ERROR_FORBIDDEN                      = 10301;
    public static final int  ERROR_PRECONDITION_FAILED            = 10302;
    public static final int  ERROR_NO_CERTIFICATE                 = 10300;
    public static final int  ERROR_BLOCKED_ACCOUNT                = 10303;
    
    public static final int  ERROR_AUTHORIZATION_ERROR            = 101009;
    public static final int  ERROR_CREATING_SNAPSHOT              = 10110;
    public static final int  ERROR_SNAPSHOT_NOT_FOUND             = 10120;
    
    public static final int  ERROR_EMAIL_NOT_VALID                = 101006;
    public static final int  ERROR_EMAIL_ALREADY_IN_USE           = 1002;
    public static final int  ERROR_TC_NOT_CHECKED                 = 101003;
    public static final int  ERROR_BLANK_EMAIL                    = 101005;
    public static final int  ERROR_INCORRECT_PASSWORD             = 101008;
    public static final int  ERROR_SERVER_ERROR                   = 101007;
    public static final int  ERROR_SERVER_NO_RESPONSE             = 101004;

    public static final int  ERROR_MSISDN_ACCOUNT_EXIST           = 1010;    // MSISDN
                                                                             // already
                                                                             // used
    public static final int  ERROR_LOGIN_NOT_FOUND                = 1052;

    public static final int  ERROR_PASSWD_NOT_SAME                = 101002;
    public static final int  ERROR_PASSWD_RULES                   = 1040;

    public static final int  ERROR_CONTACTING_REMOTE              = 10100;

    public static final int  ERROR_NO_EMAIL                       = 10150;
    public static final int  ERROR_NO_VALIDATED_EMAIL             = 10151;

    public static final int ERROR_MSISDN_NOT_VF = 10201;
    public static final int ERROR_USERNAME_EMPTY = 1090;
    public static final int ERROR_LOGIN_PASSWORD_IDENTICAL = 1030;
    public static final int ERROR_EMAIL_NOT_VERIFIED = 1080;
    public static final int ERROR_EMAIL_PASSWORD_MISMATCH = 1070;
    public static final int ERROR_MSISDN_DONT_MATCH_CURRENT = 1065;
    public static final int ERROR_LOGIN_MSISDN_DONT_MATCH = 1060;
    public static final int ERROR_LOGIN_MSISDN_NOT_REGISTERED = 1050;
    public static final int ERROR_EMAIL_NOT_FOUND = 1051;
    public static final int ERROR_INVALID_TOKEN = 1055;

    /**
     * C'tor
     * 
     * @param a_Context The current context
     * @param a_Receiver The receiver
     */
    public BPhoneBackupRequestHelper(Context a_Context, final IResponseReceiver a_Receiver) {
        super(a_Context, a_Receiver);
    }

    /**
     * Create an account
     * 
     * @param a_login Login
     * @param a_password Password
     * @param a_email Email
     * @param a_locale Locale
     */
    public void createAccount(String a_login, String a_password, String a_email, String a_locale) {
        // Each request uses the same type code twice: once to derive the operation id and once as
        // the sendRequest type. Changing one without the other makes the logged id describe a
        // different request.
        final int operationId = getOperationId(14, new String[]{a_password, a_email, a_locale});
        
        Log.i("CLONEPHONE_SRV", TAG + operationId + " - createAccount");
        // The logged operation id and the one passed here are the same value, so log lines can be
        // matched to the request they describe.
        sendRequest(operationId, 14, 2, a_login, a_password, a_email, a_locale);
    }

    /**
     * Request the delete items with the given id
     * 
     * @param a_listItemsToDelete the items to delete
     */
    public void deleteItems(String a_listItemsToDelete) {
        final int operationId = getOperationId(2, new String[]{a_listItemsToDelete});

        Log.i("CLONEPHONE_SRV", TAG + operationId + " - deleteItems");
        sendRequest(operationId, 2, 6, a_listItemsToDelete);
    }
    
    /**
     * Request the occupied space on the user's home or his account
     * 
     */
    public void retrieveOccupiedSpace() {
        final int operationId = getOperationId(3, new String[]{});
        
        Log.i("CLONEPHONE_SRV", TAG + operationId + " - retrieveOccupiedSpace");
        sendRequest(operationId, 3, 2);
    }

    /**
     * Start the forget password for a given login
     * 
     * @param a_login Login
     */
    public void forgetPassword(String a_login) {
        final int operationId = getOperationId(4, new String[]{a_login});
        
        Log.i("CLONEPHONE_SRV", TAG + operationId + " - forgetPassword");
        sendRequest(operationId, 4, 2, a_login);
    }
    
    /**
     * Change password
     * 
     * @param a_password Password
     */
    public void changePassword(String a_password) {
        final int operationId = getOperationId(17, new String[]{a_password});
        
        Log.i("CLONEPHONE_SRV", TAG + operationId + " - changePassword");
        sendRequest(operationId, 17, 2, a_password);
    }
    
    /**
     * Change email
     * 
     * @param a_email Email
     */
    public void changeEmail(String a_email) {
        final int operationId = getOperationId(18, new String[]{a_email});
        
        Log.i("CLONEPHONE_SRV", TAG + operationId + " - changeEmail");
        sendRequest(operationId, 18, 2, a_email);
    }
    
    /**
     * Request to lock and/or wipe the terminal if it's true or to unlock it if it's false
     * 
     * @param a_lockEnabled true to lock into backoffice, false to unlock
     * @param a_wipeEnabled true to wipe,  false to undo the wipe
     * @param a_passcode the passcode
     */
    public void updateUserProfile(boolean a_lockEnabled, boolean a_wipeEnabled, String a_passcode) {
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE_SRV", TAG + "updateUserProfile");
    	}
    	
    	// A profile id of 0 means no profile exists yet for this terminal. The first call creates
    	// one, with locate set to false; later calls update it.
    	if (TVoxSyncAccount.getProfileId(_context) != 0) {
    		updateProfile(a_lockEnabled, a_wipeEnabled, a_passcode);
    	} else {
    		createProfile(a_lockEnabled, a_wipeEnabled, false, a_passcode);
    	}
    }
    
    /**
     * Request to set locate enabled or locate diabled
     * 
     * @param a_locateEnabled true if locate enabled, false if disabled
     */
    public void updateUserProfile(boolean a_locateEnabled) {
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE_SRV", TAG + "updateUserProfile a_locateEnabled " + a_locateEnabled);
    	}
    	
    	// With no profile yet, the profile is created with lock and wipe off and a null passcode,
    	// so only locate can be on.
    	if (TVoxSyncAccount.getProfileId(_context) != 0) {
    		updateProfile(a_locateEnabled);
    	} else {
    		createProfile(false, false, a_locateEnabled, null);
    	}
    }
    
    /**
     * Request to set the passcode
     * 
     * @param a_passcode the passcode
     */
    public void updateUserProfile(String a_passcode) {
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE_SRV", TAG + "updateUserProfile");
    	}
    	
    	// Setting a passcode alone never creates a profile. Without a profile id, no request is
    	// sent and nothing is logged outside debug builds.
    	if (TVoxSyncAccount.getProfileId(_context) != 0) {
    		updateProfile(a_passcode);
    	} else {
    		if (AppConfig.DEBUG) {
    			Log.e("CLONEPHONE_SRV", TAG + "updateUserProfile failed, unable to set passcode and create profile, this is not compliant");
    		}
    	}
    }
    
    /**
     * Request all commands to be executed by the terminal
     * 
     * @param a_lockEnabled lock is enabled
     * @param a_wipeEnabled wipe is enabled
     * @param a_locateEnabled locate is enabled
     * @param a_passCode  the PassCode, maybe null if none
     * @param a_status status to filter
     */
    public void getCommandList(boolean a_lockEnabled, boolean a_wipeEnabled, boolean a_locateEnabled, String a_passCode, String a_status) {
        // The operation id is built from the boolean text and the raw passcode and status, but the
        // request carries the flags as 0/1 ints.
        final int operationId = getOperationId(7, new String[]{PlatformLib.Boolean.toString(a_lockEnabled), PlatformLib.Boolean.toString(a_wipeEnabled), PlatformLib.Boolean.toString(a_locateEnabled), a_passCode, a_status});
        int lockEnable = 0;
        int wipeEnable = 0;
        int locateEnable = 0;
        
        // Example: lock=true, wipe=false, locate=true sends 1, 0, 1.
        if (a_lockEnabled) {
            lockEnable = 1;
        }
        if (a_wipeEnabled) {
            wipeEnable = 1;
        }
        if (a_locateEnabled) {
            locateEnable = 1;
        }
        Log.i("CLONEPHONE_SRV", TAG + operationId + " - getCommandList lock=" + a_lockEnabled + ", wipe=" + a_wipeEnabled + ", locate=" + a_locateEnabled + ", status = " + a_status);
        // The argument order after the mode is lock, wipe, locate, passcode, status.
        sendRequest(operationId, 7, 0, lockEnable, wipeEnable, locateEnable, a_passCode, a_status);
    }
    
    /**
     * Request all commands to be executed by the terminal
     * 
     * @param a_passCode  the PassCode, maybe null if none
     * @param a_status status to filter
     */
    public void getCommandList(String a_passCode, String a_status) {
        // This overload always asks with all three flags on.
        getCommandList(true, true, true, a_passCode, a_status);
    }
    
    /**
     * Request all commands on pending status to be executed by the terminal
     * 
     */
    public void getPendingCommandList() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "getPendingCommandList");
        }
        // Pending commands are fetched with no passcode and the status filter "PENDING".
        getCommandList(null, "PENDING");
    }
    
    /**
     * Update the command on the server side
     * 
     * @param a_commandId the command Id to update
     * @param a_status the new status
     */
    public void updateCommand(String a_commandId, int a_status) {
        final int operationId = getOperationId(8, new String[]{String.valueOf(a_status), a_commandId});
        
        Log.i("CLONEPHONE_SRV", TAG + operationId + " - updateCommand");
        // The operation id lists status before the command id, while the request sends the command
        // id first, then the status and a trailing -1.
        sendRequest(operationId, 8, 1, 2, a_commandId, a_status, -1);
    }
    
    /**
     * Request the location resource creation on the server side
     * 
     * @param a_latitude latitude 
     * @param a_longitude longitude
     * @param a_accuracy accuracy
     * @param a_date date
     * @param a_commandId the command Id to update
     */
    public void createLocationResource(double a_latitude, double a_longitude, int a_accuracy, long a_date, String a_commandId) {
        final int operationId = getOperationId(10, new String[]{Double.toString(a_latitude), Double.toString(a_longitude), Integer.toString(a_accuracy)});
        Bundle locationParameters = null;
        
        Log.i("CLONEPHONE_SRV", TAG + operationId + " - createLocationResource");
        // Location fields travel in a Bundle under fixed keys, and the positional argument before
        // it is null. The keys must match what the receiving side reads.
        locationParameters = new Bundle();
        locationParameters.putDouble("LATITUDE", a_latitude);
        locationParameters.putDouble("LONGITUDE", a_longitude);
        locationParameters.putInt("ACCURACY", a_accuracy);
        locationParameters.putLong("DATE", a_date);
        locationParameters.putString("COMMAND_ID", a_commandId);
        sendRequest(operationId, 10, 0, null, locationParameters);
    }
    
    /**
     * Discovery for msisdn
     * 
     */
    public void discover() {
    	final int operationId = getOperationId(11, null);    	
        Log.i("CLONEPHONE_SRV", TAG + operationId + " - discover for msisidn");
        sendRequest(operationId, 11, 2);
    }
    
    /**
     * Discovery for first use in Wifi
     * 
     */
    public void discoverInWifi()  {
    	final int operationId = getOperationId(19, null);    	
        Log.i("CLONEPHONE_SRV", TAG + operationId + " - discover for first use in wifi");
        sendRequest(operationId, 19, 2);
    }
    
    /**
     * Retrieve the user status from the server depending on the login and password
     * 
     * @param a_login login
     * @param a_password password
     */
    public void getUserStatus(String a_login, String a_password) {
        // Status and login differ only in request type (13 and 12). Both use mode 2 and derive the
        // operation id from login and password.
        getUser(a_login, a_password, 13, 2);
    }
    
    /**
     * Contact server for login
     * 
     * @param a_login
     *            the login
     * 
     * @param a_password
     *            the password
     */
    public void login(String a_login, String a_password) {    	
        getUser(a_login, a_password, 12, 2);
    }
    
    /**
     * Get the user from the server depending on the login and password
     * @param a_login
     * @param a_password
     */
    public void getUser(String a_login, String a_password, int a_RequestType, int a_RequestMode) {
        // The request type is caller-supplied here. Any value works only if sendRequest accepts it
        // as a type.
        final int operationId = getOperationId(a_RequestType, new String[]{a_login, a_password});
        
        Log.i("CLONEPHONE_SRV", TAG + operationId + " - getUser");
        sendRequest(operationId, a_RequestType, a_RequestMode, a_login, a_password);
    }
    
    /**
     * Check version of backup application (only logs, no request is sent)
     * 
     * @param a_Context   the context
     */
    public void checkVersion(Context a_Context) {
    	// The context is not used; this method only writes a debug log.
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE_SRV", TAG + "checkVersion");
    	}
    }
    
    /**
     * Notify login (only logs, no request is sent)
     * 
     * @param a_context
     * 			  the context
     * @param a_extra
     * 			  the extra
     * @param a_notifyCRM
     * 			  the boolean to notify or not
     */
    public void notifyLogin(Context a_context, String a_extra, boolean a_notifyCRM) {
    	// None of the parameters are used; this method only writes a debug log.
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE_SRV", TAG + "notifyLogin");
    	}
    }
    
    /**
     * Create the user profile for this terminal
     * 
     * @param a_lockEnabled lock and/or unlocked enabled
     * @param a_wipeEnabled wipe and/or undo wipe enabled
     * @param a_locateEnabled locate and/or unlocated enabled
     * @param a_passCode the passcode
     */
    private void createProfile(boolean a_lockEnabled, boolean a_wipeEnabled, boolean a_locateEnabled, String a_passCode) {
    	// The operation id is built from the boolean text, but the request carries the same flags
    	// as 0/1 ints in the order lock, wipe, locate, passcode.
    	final int operationId = getOperationId(5, new String[]{PlatformLib.Boolean.toString(a_lockEnabled), PlatformLib.Boolean.toString(a_wipeEnabled), PlatformLib.Boolean.toString(a_locateEnabled), a_passCode});
    	
    	Log.i("CLONEPHONE_SRV", TAG + operationId + " - createProfile");
    	
    	int lockEnable = 0;
    	int wipeEnable = 0;
    	int locateEnable = 0;
    	
    	if (a_lockEnabled) {
    		lockEnable = 1;
    	}
    	if (a_wipeEnabled) {
    		wipeEnable = 1;
    	}
    	if (a_locateEnabled) {
    		locateEnable = 1;
    	}
    	
    	// Profile creation uses type 5. All profile updates use type 6.
    	sendRequest(operationId, 5, 2, lockEnable, wipeEnable, locateEnable, a_passCode);
    }

    /**
     * Request the profile update
     * 
     * @param a_lockEnabled lock and/or unlocked enabled
     * @param a_wipeEnabled wipe and/or undo wipe enabled
     * @param a_passCode the passcode
     */
    private void updateProfile(boolean a_lockEnabled, boolean a_wipeEnabled, String a_passCode) {
        // All three update overloads share type 6 and mode 2. They differ only in which Bundle
        // keys they fill, so each sends just the fields it changes.
        final int operationId = getOperationId(6, new String[]{PlatformLib.Boolean.toString(a_lockEnabled), PlatformLib.Boolean.toString(a_wipeEnabled), a_passCode});
        Bundle parameters = null;
        
        Log.i("CLONEPHONE_SRV", TAG + operationId + " - updateProfile2");
        parameters = new Bundle();
        parameters.putBoolean("LOCK", a_lockEnabled);
        parameters.putBoolean("WIPE", a_wipeEnabled);
        // The passcode goes into the Bundle as given, including null.
        parameters.putString("PINCODE", a_passCode);

        sendRequest(operationId, 6, 2, null, parameters);
    }
    
    /**
     * Request the profile update
     * 
     * @param a_passCode the passcode
     */
    private void updateProfile(String a_passCode) {
        final int operationId = getOperationId(6, new String[]{a_passCode});
        Bundle parameters = null;
        
        Log.i("CLONEPHONE_SRV", TAG + operationId + " - updateProfile3");
        parameters = new Bundle();
        // Only PINCODE is set. LOCK, WIPE and LOCATE are absent from this Bundle rather than
        // false.
        parameters.putString("PINCODE", a_passCode);

        sendRequest(operationId, 6, 2, null, parameters);
    }

    /**
     * Request the profile update
     * 
     * @param a_locateEnabled locate and/or unlocated enabled
     */
    private void updateProfile(boolean a_locateEnabled) {
        final int operationId = getOperationId(6, new String[]{PlatformLib.Boolean.toString(a_locateEnabled)});
        Bundle parameters = null;
        
        Log.i("CLONEPHONE_SRV", TAG + operationId + " - updateProfile4");
        parameters = new Bundle();
        // Only LOCATE is set. Lock, wipe and passcode are absent from this Bundle.
        parameters.putBoolean("LOCATE", a_locateEnabled);
        sendRequest(operationId, 6, 2, null, parameters);
    }
}
