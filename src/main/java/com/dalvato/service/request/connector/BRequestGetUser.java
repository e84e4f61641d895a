/*
 * Runs a "getuserstatus" request and stores its result on the current VoxAccount.
 * getRequestParameters takes login and password from _stringParameters[0] and [1], builds a key
 * with BSyncInfos and fills the parameter map. parseResponse then reads the plain-text reply one
 * "tag=value" line at a time into the instance fields, and saveResponse turns any error tag into a
 * numeric code. If checkError passes, saveResponse copies those fields onto the VoxAccount, saves
 * it and broadcasts intents for sync-status, user-class and profile-URL changes. The fields are
 * shared state between parsing and saving, so parseResponse must run before saveResponse;
 * REQUEST_TYPE 19 takes a shorter save path.
 */
package com.dalvato.service.request.connector;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.BAbstractPhoneBackupRequestConnector;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.encryption.BlowFishTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * This class is a BRequestConnector implementation.
 */
public class BRequestGetUser extends BAbstractPhoneBackupRequestConnector {
	private static final String TAG = BRequestGetUser.class.getName() + " - ";

	/**
	 * When true, parseResponse ignores the stream and fills the fields from the DEBUG_SIMULATE_*
	 * constants, and getMethod returns 4 instead of 0. It is static and not final, so one change
	 * affects every instance.
	 */
	private static boolean DEBUG_SIMULATE_RESPONSE = false;
	
    /**
     * Keys written into the request parameter map by getRequestParameters; they are public and not
     * final.
     */
    public static String PARAMETER_LOGIN = "login";
    public static String PARAMETER_PASSWORD = "password";
    public static String PARAMETER_XVOX_KEY = "x-vox-key";
    public static String PARAMETER_ACTON = "action";

    private static final String ACTION = "getuserstatus";
    
    /**
     * Tag names compared case-insensitively with the text left of the first '=' on each reply
     * line.
     */
    private static final String DEVICE_KEY_ELEMENT = "device-key";
    private static final String USER_STATUS_ELEMENT = "user-status";
    private static final String CLASS_OF_SERVICE_ELEMENT = "cos";
    private static final String EXISTING_USER_ELEMENT = "existing-user";
    private static final String SUMMARY_URL_ELEMENT = "summary-url";
    private static final String PROFILE_URL_ELEMENT = "profile-url";
    private static final String CURRENT_PROFILE_URL_ELEMENT = "current-profile-url";
    private static final String LOCATION_URL_ELEMENT = "location-url";
    private static final String COMMAND_URL_ELEMENT = "command-url";
    private static final String PROVISIONNING_URL_ELEMENT = "provisionning-url";
    private static final String FORGOT_PASSWORD_URL_ELEMENT = "forgot-password-url";
    private static final String SYNC_STATUS_ELEMENT = "sync-status";
    private static final String USER_URL_ELEMENT = "user-url";
    private static final String USER_EMAIL_ELEMENT = "email-id"; 
    
    /* Error retrieved from getuserstatus */
    private static final String ERROR_TYPE_ELEMENT = "error";
    /**
     * The value of the "message" tag goes into the inherited _errorMessage rather than a field of
     * this class.
     */
    private static final String MESSAGE_ELEMENT = "message";

    /* getuserstatus error values */
    public static final String ERROR_AUTHORIZATION_ERROR = "AUTHORIZATION_ERROR";
    /**
     * Error strings that getErrorType compares, ignoring case, against the "error" tag value, each
     * mapped to its own numeric code.
     */
    public static final String ERROR_BLOCKED_ACCOUNT = "BLOCKED_ACCOUNT";
    public static final String ERROR_INCORRECT_PASSWORD = "INCORRECT_PASSWORD";
    public static final String ERROR_INELIGIBLE = "INELIGIBLE";
    public static final String ERROR_SERVER_ERROR = "SERVER_ERROR";
    public static final String ERROR_UNKNOWN_USER = "UNKNOWN_USER";
    public static final String ERROR_WRONG_MSISDN = "WRONG_MSISDN";
    
    /* getuserstatus message parameters element elements */
    private static final String MSISDN_ELEMENT = "msisdn";

    /* getuserstatus message parameters element elements field values*/
    public static final String SYNC_STATUS_NO_SYNC = "NO_SYNC_DATA";
    /**
     * getSyncStatus maps SAME_DEVICE to 0 and OTHER_DEVICE to 1; NO_SYNC, any other value and null
     * all give 2.
     */
    public static final String SYNC_STATUS_SAME_DEVICE = "SYNC_DATA_SAME_DEVICE";
    public static final String SYNC_STATUS_OTHER_DEVICE = "SYNC_DATA_OTHER_DEVICE";
    
    /* getuserstatus message parameters element elements field values - end */

    private static final String DEBUG_SIMULATE_SYNC_STATUS = "SYNC_ACTIVE"; 
    /**
     * getUserStatus maps only ACTIVE (1) and TERMINATED (3); every other status here, including
     * INACTIVE and BLOCKED, becomes -1.
     */
    public static final String USER_STATUS_DEFAULT = "INACTIVE";
    public static final String USER_STATUS_INACTIVE = "INACTIVE";
    public static final String USER_STATUS_ACTIVE = "ACTIVE";
    private static final String DEBUG_SIMULATE_USER_STATUS = "ACTIVE";
    public static final String USER_STATUS_WAITING_RESET = "WAITING_RESET";
    public static final String USER_STATUS_WAITING_DELETE = "WAITING_DELETE";
    public static final String USER_STATUS_TERMINATED = "TERMINATED";
    public static final String USER_STATUS_BLOCKED = "BLOCKED";
    private static final String DEBUG_SIMULATE_DEVICE_KEY = "device-key";
    private static final String DEBUG_SIMULATE_CLASS_OF_SERVICE = "1";
    private static final String DEBUG_SIMULATE_USER_URL_ELEMENT = "http://demo.service.example/oncloudrestapi/rest/user";
    private static final String DEBUG_SIMULATE_PROFILE_URL_ELEMENT = "http://demo.service.example/oncloudrestapi/rest/user/153/datasource/Locator/rhm/132/profile";;
    private static final String DEBUG_SIMULATE_LOCATION_URL_ELEMENT = "http://demo.service.example/oncloudrestapi/rest/user/153/datasource/Locator/rhm/132/location";
    private static final String DEBUG_SIMULATE_COMMAND_URL_ELEMENT = "http://demo.service.example/oncloudrestapi/rest/user/153/datasource/Locator/rhm/132/command";
    private static final String DEBUG_SIMULATE_SUMMARY_URL_ELEMENT = "http://demo.service.example/oncloudrestapi/rest/user/153/datasource/Locator/summary";
    private static final String DEBUG_SIMULATE_ERROR_TYPE = "0";
    private static final String DEBUG_SIMULATE_EXISTING_USER = "true";
    private static final String DEBUG_SIMULATE_CURRENT_PROFILE_URL_ELEMENT = "http://demo.service.example/oncloudrestapi/rest/user/153/datasource/Locator/rhm/132/profile/1";
    
    /**
     * Filled on each getRequestParameters call and sent as the x-vox-key parameter.
     */
    private String _xVoxKey;

    /* informations concerning the user we handle */
    private Boolean _existingUser;
    private String _userEmail;

    /* Login and Password of the user */
    private String _username;
    /**
     * Taken from _stringParameters[0] and [1] in getRequestParameters and written to the account
     * in saveInDatabase, even when null.
     */
    private String _password;

    private String _syncStatusStr;

    private String _userStatusStr;

    private String _deviceKey;

    /**
     * Stays 0 when no "cos" tag arrives; saveInDatabase treats 0 or less as unknown when it
     * compares classes.
     */
    private int _userClass;

    private String _summaryUrl;

    private String _profileUrl;

    private String _currentProfileUrl;

    private String _locationUrl;

    private String _commandUrl;

    private String _userProvisionningUrl;

    private String _userUrl;

    private String _forgotPasswordUrl;

    /* Error after response getuserstatus */
    private String _errorTypeStr;

    /**
     * 0 when built with the no-argument constructor; saveResponse gives the value 19 a path that
     * saves only the forgot-password URL.
     */
    private int REQUEST_TYPE;
    
	public BRequestGetUser() {
	}

	public BRequestGetUser(int request_type) {
		REQUEST_TYPE = request_type;
	}
	
    /**
     * True only when _stringParameters is non-null and both its first two entries are non-empty; a
     * non-null array needs at least two entries or the index access throws.
     */
    protected boolean isBasicAuthenticationRequired() {
    	boolean ret = false;
    	ret = (_stringParameters != null && !TextUtils.isEmpty(_stringParameters[0]) && !TextUtils.isEmpty(_stringParameters[1]));
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE", TAG + "isBasicAuthenticationRequired: return " + ret);
    	}
        return ret;
    }

    public void initialize() {
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE", TAG + "initialize");
    	}
    	super.initialize();
    };

    public void getHeaders(Map a_Headers) {
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE", TAG + "getHeaders");
    	}
    	if (!TextUtils.isEmpty(_msisdn)) {
    	}
    	super.getHeaders(a_Headers);
    }
    
	public void getRequestParameters(Map a_Parameters) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getRequestParameters");
		}

        // The product string passed to getXVoxKey with "en" depends on whether SyncCoreServices
        // reports the backup product.
        String product = (SyncCoreServices.syncBackupProduct(_context))?"backup":"sync";
        _xVoxKey = BSyncInfos.getXVoxKey(_context, product, "en");
        if (_stringParameters != null) {
        	_username = _stringParameters[0];
        	_password = _stringParameters[1];
			// Credentials are set whenever a username is present, even if the password is empty.
			if (!TextUtils.isEmpty(_username)) {
		        setCredentials(_username, _password);
			}
        }
        // The base class fills the map first, so the action and key put below replace any entries
        // it put under the same keys.
        super.getRequestParameters(a_Parameters);
        a_Parameters.put(PARAMETER_ACTON, ACTION);
        if (AppConfig.DEBUG) {
        	Log.d("CLONEPHONE", TAG + "action : " + ACTION);
        }
        a_Parameters.put(PARAMETER_XVOX_KEY, _xVoxKey);
        if (AppConfig.DEBUG) {
	        Log.d("CLONEPHONE", TAG + "x-vox-key : " + _xVoxKey);
		}
        // Login and password are sent as parameters only when both are non-empty, which is
        // stricter than the setCredentials check above.
        if (!TextUtils.isEmpty(_username) && !TextUtils.isEmpty(_password)) {
	        a_Parameters.put(PARAMETER_LOGIN, _username);
	        a_Parameters.put(PARAMETER_PASSWORD, _password);
        }
	}

	/**
	 * Any non-null stream counts as a response; an empty stream still reaches parseResponse and
	 * leaves every field untouched.
	 */
	public boolean hasResponseToParse(InputStream a_Input) throws IOException {
		return a_Input != null;
	}

	public void parseResponse(InputStream a_Input) {
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE", TAG + "parseResponse");
    	}
    	if (DEBUG_SIMULATE_RESPONSE) {
    		_deviceKey = DEBUG_SIMULATE_DEVICE_KEY;
    		_syncStatusStr = DEBUG_SIMULATE_SYNC_STATUS;
    		_userStatusStr = DEBUG_SIMULATE_USER_STATUS;
    		_userClass = Integer.parseInt(DEBUG_SIMULATE_CLASS_OF_SERVICE);
    		_errorTypeStr = DEBUG_SIMULATE_ERROR_TYPE;
    		_existingUser = new Boolean(DEBUG_SIMULATE_EXISTING_USER.equalsIgnoreCase("true"));
    		_locationUrl = DEBUG_SIMULATE_LOCATION_URL_ELEMENT;
    		_commandUrl = DEBUG_SIMULATE_COMMAND_URL_ELEMENT;
    		_profileUrl = DEBUG_SIMULATE_PROFILE_URL_ELEMENT;
    		_currentProfileUrl = DEBUG_SIMULATE_CURRENT_PROFILE_URL_ELEMENT;
    		_summaryUrl = DEBUG_SIMULATE_SUMMARY_URL_ELEMENT;
    		_userProvisionningUrl = DEBUG_SIMULATE_USER_URL_ELEMENT;
    		_forgotPasswordUrl = DEBUG_SIMULATE_USER_URL_ELEMENT;
    	}
    	else {
			// InputStreamReader without a charset decodes with the platform default.
			BufferedReader reader = new BufferedReader(new InputStreamReader(a_Input));
			String line;
			StringBuilder response = new StringBuilder();
			String current_element = null;
			String data = null;
			try {
				while ((line = reader.readLine()) != null) {
					String[] tabLine = line.split("=", 2);
		        	if (AppConfig.DEBUG) {
		        		Log.d("CLONEPHONE", TAG + "[reply] " + line);
		        	}
		        	// skip lines without a "tag=value" pair
		        	if (null == tabLine || tabLine.length < 2) {
		        		continue;
		        	}
		        	/*
		        	 ** read incoming tag
		        	 */
		        	current_element = tabLine[0];
		        	/*
		        	 ** read tag data
		        	 */
		        	data = tabLine[1];
		        	/*
		        	 ** UPDATE informations on user depending on information received in response of getUserStatus
		        	 */
		            if (current_element.equalsIgnoreCase(DEVICE_KEY_ELEMENT)) {
		            	/* fill the structure */
		            	_deviceKey = data;
		            }
		            else if (current_element.equalsIgnoreCase(MSISDN_ELEMENT)) {
		            	// The msisdn arrives encrypted and is decrypted with AppConfig.TEE; if
		            	// that yields null for non-empty data, the raw value is kept so _msisdn is
		            	// not lost.
		            	_msisdn = BlowFishTool.decrypt(data, AppConfig.TEE);
		            	if (_msisdn == null && !TextUtils.isEmpty(data)) {
		            		Log.e("CLONEPHONE_SRV", TAG + "failed to decrypt msisdn: " + data);
		            		_msisdn = data;
		            	}
		            }
		            else if (current_element.equalsIgnoreCase(USER_STATUS_ELEMENT)) {
		            	_userStatusStr = data;
		            }
		            else if (current_element.equalsIgnoreCase(EXISTING_USER_ELEMENT)) {
		            	// Only "true", in any case, gives TRUE and any other value gives FALSE;
		            	// without the tag the field stays null, which saveInDatabase and
		            	// getErrorType treat as "not received".
		            	_existingUser = new Boolean("true".equalsIgnoreCase(data));
		            }
		            else if (current_element.equalsIgnoreCase(CLASS_OF_SERVICE_ELEMENT)) {
		            	// A non-numeric value throws NumberFormatException, which the catch below
		            	// handles by ending the loop, so tags after it in the reply are never
		            	// read.
		            	_userClass = Integer.parseInt(data);
		            }	
		            else if (current_element.equalsIgnoreCase(SUMMARY_URL_ELEMENT)) {
		              	_summaryUrl = data;
		            }
		            else if (current_element.equalsIgnoreCase(PROFILE_URL_ELEMENT)) {
		            	_profileUrl = data;
		            }
		            else if (current_element.equalsIgnoreCase(CURRENT_PROFILE_URL_ELEMENT)) {
		            	_currentProfileUrl = data;
		            }
		            else if (current_element.equalsIgnoreCase(LOCATION_URL_ELEMENT)) {
		            	_locationUrl = data;
		            }
		            else if (current_element.equalsIgnoreCase(COMMAND_URL_ELEMENT)) {
		            	_commandUrl = data;
		            }
		            else if (current_element.equalsIgnoreCase(PROVISIONNING_URL_ELEMENT)) {
		            	_userProvisionningUrl = data;
		            }
		            else if (current_element.equalsIgnoreCase(FORGOT_PASSWORD_URL_ELEMENT)) {
		            	_forgotPasswordUrl = data;
		            }
		            else if (current_element.equalsIgnoreCase(SYNC_STATUS_ELEMENT)) {
		            	_syncStatusStr = data;
		            }
		            else if (current_element.equalsIgnoreCase(USER_URL_ELEMENT)) {
		            	_userUrl = data;
		            }
		            else if (current_element.equalsIgnoreCase(USER_EMAIL_ELEMENT)) {
		            	_userEmail = data;
		            }
		            else if (current_element.equalsIgnoreCase(ERROR_TYPE_ELEMENT)) {
		                _errorTypeStr = data;
		            }
		            else if (current_element.equalsIgnoreCase(MESSAGE_ELEMENT)) {
		                _errorMessage = data;
		            }
		            else {
		            	// Unrecognised tags are logged and ignored; parsing goes on with the next
		            	// line.
		            	Log.e("CLONEPHONE_SRV", TAG + "unknown tag in server response : " + current_element);
		            }
				} // END ==> while((line = reader.readLine()) != null)
				Log.d("CLONEPHONE_SRV", TAG + "dataElement - current: " + _current + " - a_Data: " + data);
			} // END ==> try 
			catch (Exception ex) {
				// Any exception ends parsing; fields already read keep their values and
				// saveResponse still runs on them.
				Log.e("CLONEPHONE_SRV", TAG, ex);
			}
    	}
	}

	/**
	 * Saves only what parseResponse put into the fields, so it must run after it.
	 */
	public void saveResponse() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "saveResponse");
		}
		
		if (_existingUser == null) {
		}			
		// Type 19 skips error checking: it stores only the forgot-password URL and always sets a
		// response, even when there is no account.
		if (REQUEST_TYPE == 19) {
			VoxAccount oCurrentAccount = VoxAccount.getVoxAccount(_context);
			if (oCurrentAccount != null) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "saveInDatabase current user class");
				}
				oCurrentAccount.setData6(_forgotPasswordUrl);
				
				if (!oCurrentAccount.save_synchronously()) {
					Log.e("CLONEPHONE_SRV", TAG + "saveInDatabase - Insertion failed!");
				}
			}
			setResponse(0, getResultToDisplay(), -1, null);
		}
		else {
			// getErrorType sets the inherited _errorType before checkError is called; its return
			// value is not used here.
			getErrorType();
			// The account is updated and a response set only when checkError returns false.
			if (!checkError()) {
				saveInDatabase();
				setResponse(0, getResultToDisplay(), -1, null);
			}
		}
	}
	
	public String getServiceUrl() {
		String url = _serviceUrl;
		if(_stringParameters != null && (TextUtils.isEmpty(_stringParameters[0]) || TextUtils.isEmpty(_stringParameters[1]))) {
			url = _serviceUrl.replace("https://", "http://");
		}
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getServiceUrl, URL=" + url);
		}
		return url;
	}
	
	public int getMethod() {
    	if (AppConfig.DEBUG) {
    		Log.d("CLONEPHONE", TAG + "getMethod");
    	}
		// 4 when simulating a response, otherwise 0.
		return (DEBUG_SIMULATE_RESPONSE)?4:0;
	}
	
	/**
	 * Stores the values received in the getuserstatus response in the
	 * current VoxAccount and broadcasts the detected changes.
	 */
	private void saveInDatabase() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "saveInDatabase");
		}
		// Set during the profile check below but acted on only after the account is saved, so the
		// broadcast follows the save attempt.
		boolean bUserProfileUrlHasChanged = false;
		
		// current account stored in the application
		VoxAccount oCurrentAccount = VoxAccount.getVoxAccount(_context);

		if (oCurrentAccount != null) {

			if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "saveInDatabase current user class");
            }

			// The old class and sync status are read before any setter runs so that changes can be
			// detected.
			int iOldUserClass = oCurrentAccount.getUserClass();
			int iOldSyncStatus = oCurrentAccount.getSyncStatus();
			
			oCurrentAccount.setUsername(_username);
			oCurrentAccount.setPassword(_password);
			// Every save forces type 0 and marks this account as the default.
			oCurrentAccount.setType(0);
			oCurrentAccount.setDefault(true);
			oCurrentAccount.setMsisdn(this._msisdn);
			oCurrentAccount.setSyncStatus(getSyncStatus(_syncStatusStr));
			if (_existingUser != null) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "saveInDatabase: existing user=" + _existingUser);
				}
				oCurrentAccount.setExistingUser(_existingUser);
			}			   
			else {
				Log.w("CLONEPHONE", TAG + "saveInDatabase: no existing-user received.");
			} 

			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "saveInDatabase old sync status = " + iOldSyncStatus);
			}
			// if the sync status changed, broadcast it
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "saveInDatabase current sync status = " + oCurrentAccount.getSyncStatus());
			}

			// Compares the stored old value with the freshly mapped one; e.g. old 2 and reply
			// SYNC_DATA_SAME_DEVICE (0) sends the sync-status-changed broadcast.
			if (iOldSyncStatus != getSyncStatus(_syncStatusStr)) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "saveInDatabase - sync status changed");
				}
				_context.sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.VoxAccount.ACTION_ACCOUNT_SYNC_STATUS_CHANGED"));
			}
			
			oCurrentAccount.setUserStatus(getUserStatus(_userStatusStr));
			oCurrentAccount.setUserClass(_userClass);

			if(AppConfig.DEBUG){
				Log.d("CLONEPHONE", TAG + "saveInDatabase Old User Class = " + iOldUserClass);
			}
			if(AppConfig.DEBUG){
				Log.d("CLONEPHONE", TAG + "saveInDatabase current  User Class = " + _userClass);
			}
			// Compared only when both classes are positive: old 1 and new 2 sets status 1 and
			// broadcasts, old 2 and new 1 sets 2 and broadcasts, equal values set 0. If either is
			// 0 or less the class status is left as it was.
			if (_userClass > 0 && iOldUserClass > 0) {
				if (_userClass > iOldUserClass) {
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", TAG + "saveInDatabase - user class status upgraded");
					}
					oCurrentAccount.setUserClassStatus(1);
					_context.sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.VoxAccount.ACTION_ACCOUNT_USER_CLASS_CHANGED"));
				}

				else if (_userClass < iOldUserClass) {
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", TAG + "saveInDatabase - user class status downgraded");
					}
					oCurrentAccount
							.setUserClassStatus(2);
					_context
							.sendBroadcast(new Intent(
									"uk.co.ee.clonephone.service.sync.VoxAccount.ACTION_ACCOUNT_USER_CLASS_CHANGED"));
				}

				else {
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE",	TAG + "saveInDatabase - user class status not changed");
					}
					oCurrentAccount.setUserClassStatus(0);
				}
			}

			// saved backup service user class in application preferences
			PreferencesManager.setInt(_context, "Settings", 
										"UserClassEarlier", iOldUserClass);
			// Both the earlier and the current class are written to the "Settings" preferences on
			// every save, whether or not they differ.
			PreferencesManager.setInt(_context, "Settings", 
										"userClassCurrent", _userClass);

			// on first launch without a profile, flag a changed profile url so it is broadcast after saving
			if (!TextUtils.isEmpty(_profileUrl)) {			
				// firstLaunch counts as true when it was never stored.
				boolean firstuse = PreferencesManager.getBoolean(_context, "Settings",
								"firstLaunch", true);
				if (firstuse) {
					// Checked only for an account with no stored profile id; the new URL is
					// compared with the old data3 value, which setData3 below then overwrites.
					if (oCurrentAccount.getProfileId() == 0) {
						String oldProfile = oCurrentAccount.getData3();
					if (TextUtils.isEmpty(oldProfile) || !_profileUrl.equals(oldProfile)) {
			    		if (AppConfig.DEBUG) {
			    			Log.d("CLONEPHONE", TAG + "saveInDatabase - user profile URL has changed: send intent ACTION_ACCOUNT_USER_PROFILE_URL_CHANGED");
			    		}
			    		bUserProfileUrlHasChanged = true;
					}
				}
			}
		}

			// These setters run on every save, so a tag missing from the reply writes null over
			// the value stored before.
			oCurrentAccount.setDeviceKey(_deviceKey);
			// The profile id comes from the last path segment of the current-profile URL; see
			// getProfileId.
			oCurrentAccount.setProfileId(getProfileId());			   
		    oCurrentAccount.setData1(_locationUrl);
		    oCurrentAccount.setData2(_commandUrl);
		    oCurrentAccount.setData3(_profileUrl);
		    oCurrentAccount.setData4(_summaryUrl);
		    oCurrentAccount.setData5(_userProvisionningUrl);
		    oCurrentAccount.setData6(_forgotPasswordUrl);
		    oCurrentAccount.setData7(_userUrl);
		    oCurrentAccount.setUserEmail(_userEmail);
	
			if (!oCurrentAccount.save_synchronously()) {
				Log.e("CLONEPHONE_SRV", TAG + "saveInDatabase - Insertion failed!");
			}
			
			// Sent even when save_synchronously reported failure.
			if (bUserProfileUrlHasChanged) {
				_context.sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.VoxAccount.ACTION_ACCOUNT_USER_PROFILE_URL_CHANGED"));
				
			}
			
		} else {
			Log.e("CLONEPHONE_SRV", TAG + "saveInDatabase current VoxAccount is null!");
		}
	}

	/**
	 * The onResultNotModified method
	 */
	public void onResultNotModified() {
		// Only logs; no field or account data changes.
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onResultNotModified");
		}
	}

	/**
	 * Returns the last "/" segment of _currentProfileUrl as an int, e.g. ".../profile/1" gives 1;
	 * split drops trailing empty strings, so ".../profile/1/" also gives 1. A non-numeric last
	 * segment throws NumberFormatException to the caller, and an empty or null URL gives 0.
	 */
	private int getProfileId() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getProfileId");
		}
		int profile_id = 0;
		if (!TextUtils.isEmpty(_currentProfileUrl)) {
			String[] url_fields = _currentProfileUrl.split("/");
			String profileid = url_fields[url_fields.length - 1];
			profile_id = Integer.parseInt(profileid);
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "getProfileId return profile_id "	+ profile_id);
			}
		}
		else {
			Log.w("CLONEPHONE", TAG + "getProfileId: no current profile URL available.");
		}

		return profile_id;
	}
	
	/**
	 * A known error string sets _errorType to its code; an unknown one leaves _errorType as it was
	 * and returns it. With no error tag, existing-user FALSE plus a non-empty login and password
	 * gives 1052, the same code as UNKNOWN_USER; otherwise 0 is returned and _errorType is left
	 * untouched.
	 */
	private int getErrorType() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getErrorType");
		}
		int errorType = 0;
		if (_errorTypeStr != null) {
			if (_errorTypeStr.equalsIgnoreCase(ERROR_SERVER_ERROR))
				_errorType = 101007;
			else if (_errorTypeStr.equalsIgnoreCase(ERROR_AUTHORIZATION_ERROR))
				_errorType = 101009;
			else if (_errorTypeStr.equalsIgnoreCase(ERROR_UNKNOWN_USER))
				_errorType = 1052;
			else if (_errorTypeStr.equalsIgnoreCase(ERROR_INCORRECT_PASSWORD))
				_errorType = 101008;
			else if (_errorTypeStr.equalsIgnoreCase(ERROR_WRONG_MSISDN))
				_errorType = 10201;
			else if (_errorTypeStr.equalsIgnoreCase(ERROR_INELIGIBLE))
				_errorType = 10301;
			else if (_errorTypeStr.equalsIgnoreCase(ERROR_BLOCKED_ACCOUNT))
				_errorType = 10303;
			errorType = _errorType;

		}
		else if (_existingUser != null && !_existingUser
				&& !TextUtils.isEmpty(_username) && !TextUtils.isEmpty(_password)) {
			_errorType = 1052;
			
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "getErrorType return _errorType " + _errorType);
			}
			errorType = _errorType;
		}

		return errorType;
	}

	@Override
	public String getSuffixUrl() {
		// Returns null, so no suffix is added to the URL for this request.
		return null;
	}
	
	/**
	 * The getUserStatus function
	 * @param a_UserStatus
	 */
	public int getUserStatus(String a_UserStatus) {
		// Matching ignores case; null, or any status other than ACTIVE or TERMINATED, falls
		// through to -1.
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getUserStatus a_UserStatus " + a_UserStatus);
		}
	    if (a_UserStatus != null) {
	    	if (a_UserStatus.equalsIgnoreCase(USER_STATUS_ACTIVE)) {
	    		return 1;
	    	}
	    	else if (a_UserStatus.equalsIgnoreCase(USER_STATUS_TERMINATED)) {
	    		return 3;
	    	}
	    }

	    return -1;
	  }

  public int getSyncStatus(String a_SyncStatus) {
    // Starts at 2, so null or an unrecognised value reads the same as NO_SYNC_DATA.
    int reponse = 2;
    if (a_SyncStatus != null) {
      if (a_SyncStatus.equalsIgnoreCase(SYNC_STATUS_SAME_DEVICE))
        reponse =  0;
      else if (a_SyncStatus.equalsIgnoreCase(SYNC_STATUS_OTHER_DEVICE))
        reponse =  1;
      else if (a_SyncStatus.equalsIgnoreCase(SYNC_STATUS_NO_SYNC))
        reponse =  2;
    }
    return reponse;
  } 
}
