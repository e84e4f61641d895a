package com.dalvato.service.request.connector;

import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.BAbstractPhoneBackupRequestConnector;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.PreferencesManager;

import java.util.Map;

/**
 * @brief The BRequestUpdateProfile class.
 *        Sends a request to update the user's profile
 *        with the user's passcode and selected features.
 */
public class BRequestUpdateProfile extends BAbstractPhoneBackupRequestConnector {
	/** Debug tag of this class */
	private static final String TAG = BRequestUpdateProfile.class.getName() + " - ";
	
	/** Checks if debug is enabled.  */
	private static final boolean DEBUG = true & AppConfig.DEBUG;
	
	/** Debug flag to fake server response */
	private static boolean DEBUG_SIMULATE_RESPONSE = false;
	
	/** Update profile passcode key */
	public static final String PARAMETER_PINCODE_KEY = "PINCODE";
	
	/** Update profile lock key */
	public static final String PARAMETER_LOCK_KEY = "LOCK";
	
	/** Update profile wipe key */
	public static final String PARAMETER_WIPE_KEY = "WIPE";
	
	/** Update profile locate key */
	public static final String PARAMETER_LOCATE_KEY = "LOCATE";
	
	// Web Service Parameter Keys
	
	/** Key for the passcode parameter of the web service */
	private static final String PARAMETER_PINCODE = "passCode";
	
	/** Key for the lock enabled parameter of the web service */
	private static final String PARAMETER_LOCKENABLED = "lockEnabled";
	
	/** Key for the Wipe enabled parameter of the web service */
	private static final String PARAMETER_WIPEENABLED = "wipeEnabled";
	
	/** Key for the locate enabled parameter of the web service */
	private static final String PARAMETER_LOCATEENABLED = "locateEnabled";
	
	/** True value for the lock, wipe or locate web service parameters */
	private static final String TRUE = "true";
	
	/** False value for the lock, wipe or locate web service parameters */
	private static final String FALSE = "false";
	
	/**
	 * Current passcode.
	 */
	private String _passCode;
	
	/**
	 * Current value of the lock feature.
	 */
	private String _lockEnabled;
	
	/**
	 * Current value of the wipe feature.
	 */
	private String _wipeEnabled;
	
	/**
	 * Current value of the locate feature.
	 */
	private String _locateEnabled;
	
	/**
	 * Current boolean value of the lock feature.
	 */
	private boolean _lock;
	
	/**
	 * Current boolean value of the wipe feature.
	 */
	private boolean _wipe;
	
	/**
	 * Current boolean value of the locate feature.
	 */
	private boolean _locate;
	
	@Override
	protected boolean isBasicAuthenticationRequired() {
		return true;
	}

	@Override
	public void initialize() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "initialize");
		}
        super.initialize();
	}

	@Override
	public void getRequestParameters(Map rRequest) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getRequestParameters");
		}
		// Cleared so that this request carries no query parameters.
		rRequest.clear();
	}
	
	@Override
	public String getServiceUrl() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getServiceUrl");
		}
		// The profile id is appended as a last path segment after the "data3" URL value.
		return getUrlValue("data3") + "/" +
			TVoxSyncAccount.getProfileId(_context);
	}
	
	@Override
	public void startElement(String localName, Map attributes) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "startElement");
		}
		super.startElement(localName, attributes);
	}
	
	@Override
	public void endElement(String localName) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "endElement");
		}
		super.endElement(localName);
	}

	@Override
	public void dataElement(String data) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "dataElement");
		}
		super.dataElement(data);
	}
	
	@Override
	public void saveResponse() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "saveResponse");
		}
		
		// In simulation the data is saved without checkError() and the current _errorType is
		// passed on. Otherwise nothing is saved or reported when checkError() returns true.
		if (DEBUG_SIMULATE_RESPONSE == true) {
			saveInDatabase();
			setResponse(0, getResultToDisplay(), _errorType, null);
		}
		else if (checkError() == false) {
			saveInDatabase();
			setResponse(0, getResultToDisplay(),
						-1, null);
		}
	}

	@Override
	public int getMethod() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getMethod");
		}
		// Method code 4 is used only while simulating, otherwise 2. saveResponse checks the same
		// flag, so change both together.
		return DEBUG_SIMULATE_RESPONSE ? 4 : 2;
	}
	
	@Override
	public void getBodyParameters(Map rParameters) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getBodyParameters");
		}
		
		// Stored feature bits are loaded first. The bundle then overrides only the features it
		// names, so any feature it leaves out keeps its database value when saveInDatabase
		// rebuilds the feature type.
		retrieveSelectedFeatures();
		
		// Without a bundle, nothing is added to rParameters, not even the base parameters. Only
		// the three flags are refreshed from the database.
		if (_bundleParameter != null) {
			super.getBodyParameters(rParameters);

			if (_bundleParameter.containsKey(PARAMETER_PINCODE_KEY)) {
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "getBodyParameters: set passcode");
				}
				// The passcode is kept for saveInDatabase. If the key is absent, _passCode is left
				// as it was, and the stored passcode is not touched when it is null.
				_passCode = _bundleParameter.getString(PARAMETER_PINCODE_KEY);
				rParameters.put(PARAMETER_PINCODE, _passCode);
			}
			
			if (_bundleParameter.containsKey(PARAMETER_LOCK_KEY)) {
				// Bundle.getBoolean returns false for a value that is not a boolean, so such a
				// value is sent as "false".
				if (_bundleParameter.getBoolean(PARAMETER_LOCK_KEY)) {
					_lockEnabled = TRUE;
					_lock = true;
				} else {
					_lockEnabled = FALSE;
					_lock = false;
				}
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "getBodyParameters: set lock to " +
						_lockEnabled);
				}
				rParameters.put(PARAMETER_LOCKENABLED, _lockEnabled);
			}
			
			if (_bundleParameter.containsKey(PARAMETER_WIPE_KEY)) {
				if (_bundleParameter.getBoolean(PARAMETER_WIPE_KEY)) {
					_wipeEnabled = TRUE;
					_wipe = true;
				} else {
					_wipeEnabled = FALSE;
					_wipe = false;
				}
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "getBodyParameters: set wipe to " +
						_wipeEnabled);
				}
				rParameters.put(PARAMETER_WIPEENABLED, _wipeEnabled);
			}
			
			if (_bundleParameter.containsKey(PARAMETER_LOCATE_KEY)) {
				if (_bundleParameter.getBoolean(PARAMETER_LOCATE_KEY)) {
					_locateEnabled = TRUE;
					_locate = true;
				} else {
					_locateEnabled = FALSE;
					_locate = false;
				}
				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "getBodyParameters: set location to "
						+ _locateEnabled);
				}
				rParameters.put(PARAMETER_LOCATEENABLED, _locateEnabled);
			}
		}
	}
	
	/**
	 * Retrieves the features selected from the database.
	 */
	private void retrieveSelectedFeatures() {
		// Stays 0 when no selected account of type 0 exists, which turns all three flags off.
		int feature_type = 0;
	    Cursor resultSet = null;
	    /*
	     * SELECT FEATURETYPE FROM ACCOUNT
		 *   WHERE SELECTED = 1 AND TYPE = 0;
	     */
	    try {
		    resultSet = _context.getContentResolver().query(Sync.Account.CONTENT_URI,
		    		new String[] { "featuretype" },
		    		"selected=1 AND type=0",
		    		null, null);
			// Only the first matching row is read.
			if (resultSet != null && resultSet.moveToFirst()) {
				feature_type = resultSet.getInt(0);
			}
	    }
	    finally {
	    	if (resultSet != null) {
	    		resultSet.close();
	    	}
	    }
	    // Bit flags: 1 = lock, 2 = wipe, 4 = locate
	    _lock = (feature_type & 1) == 1;
	    // Example: a feature type of 5 (4 + 1) gives lock and locate on and wipe off.
	    _wipe = (feature_type & 2) == 2;
	    _locate = (feature_type & 4) == 4;
	}
	
	/**
	 * Save changes to the database if the server sends a successful response.
	 */
	private void saveInDatabase() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "updateProfileInDatabase");
		}

		// With no account, the passcode is not written to preferences either. Only the feature
		// preferences below are still updated.
		VoxAccount account = VoxAccount.getVoxAccount(_context);
		if (account != null) {
			if (_passCode != null) {
				account.setPasscode(_passCode);
				PreferencesManager.setString(_context, "Settings",
						"userPasscode", _passCode);
			}
			// All three flags are combined here, whether they came from the bundle or from the
			// database.
			account.setFeatureType(BRequestCreateProfile.getType(_lock, _wipe,
					_locate));
			// A failed save is only logged. Preferences are still written and saveResponse still
			// reports success.
			if (account.save_synchronously() == false) {
				Log.e("CLONEPHONE", TAG +
					"updateProfileInDatabase: error while saving Account.");
			}
		}
		
		// Update shared preferences
		if (_bundleParameter != null) {
			// Only features named in the bundle are written to preferences.
			if (_bundleParameter.containsKey(PARAMETER_LOCK_KEY)) {
				PreferencesManager.setBoolean(_context, "Settings",
						"lockactivated", _lock);
			}
			if (_bundleParameter.containsKey(PARAMETER_WIPE_KEY)) {
				PreferencesManager.setBoolean(_context, "Settings",
						"wipeactivated", _wipe);
			}
			if (_bundleParameter.containsKey(PARAMETER_LOCATE_KEY)) {
				PreferencesManager.setBoolean(_context, "Settings",
						"locateactivated", _locate);
			}
		}

		if (DEBUG) {
			Log.i("CLONEPHONE_SRV",
					TAG + "profile correctly updated in database");
		}
	}

	@Override
	public void onResultNotModified() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onResultNotModified");
		}
	}
}
