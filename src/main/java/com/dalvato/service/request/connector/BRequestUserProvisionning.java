package com.dalvato.service.request.connector;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.BAbstractPhoneBackupRequestConnector;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.encryption.BlowFishTool;

import java.util.Map;

/**
 * @brief The BRequestUserProvisionning class.
 *        Sends a request to create a profile on the server from the user's
 *        login, password and email in order to synchronize data and features.
 */
public class BRequestUserProvisionning extends BAbstractPhoneBackupRequestConnector{
	/** Debug tag of this class */
	private static final String TAG =
		BRequestUserProvisionning.class.getName() + " - ";

	/** Checks if debug is enabled.  */
	private static final boolean DEBUG = true & AppConfig.DEBUG;
	
	/** Debug flag to fake server response */
	public static boolean DEBUG_SIMULATE_RESPONSE = false;
	
	// Web Service Parameter Keys

	/** Key for the login parameter of the web service */
 	public static String PARAMETER_LOGIN = "login";
 	
 	/** Key for the password parameter of the web service */
	public static String PARAMETER_PASSWORD = "password";
	
	/** Key for the email parameter of the web service */
	public static String PARAMETER_EMAIL = "email";
	
	/** Key for the locale parameter of the web service */
	public static String PARAMETER_LOCALE = "locale";
	
	/** Key for the device key parameter of the web service */
	public static String PARAMETER_DEVICE_KEY = "device-key";
	
	/** Key for the IMEI parameter of the web service */
	public static String PARAMETER_IMEI = "imei";
	
	/** Key for the phone number parameter of the web service */
	public static String PARAMETER_MSISDN = "msisdn";

	/** Android Device Object */
	private IDevice _androidDevice;

	// Parameters sent to the web service
	
	/**
	 * Current email address.
	 */
	private String _email;
	
	/**
	 * Current IMEI of the device.
	 */
	private String _imei;
	
	/**
	 * Current locale in the device.
	 */
	private String _locale;
		
	@Override
	public void initialize() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "initialize");
		}
		
		// _imei stays null when no device is available, and getBodyParameters then leaves the IMEI
		// out.
		_androidDevice = DeviceFactory.getInstance();
		if (_androidDevice != null) {
			_imei = _androidDevice.getDeviceId();
		}
		else {
			Log.e("CLONEPHONE", TAG + "_androidDevice object is null.");
		}
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "initialize - imei = " +
				_imei);
		}
        super.initialize();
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
		
		if (checkError() == false) {
			saveInDatabase();
			setResponse(0, getResultToDisplay(),
						-1, null);
		}
	}
	
	@Override
	public String getServiceUrl() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getServiceUrl");
		}
		
		// Unlike the profile update, no profile id is appended to this URL.
		return getUrlValue("data5");
	}
	
	@Override
	public int getMethod() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getMethod");
		}
		// Method code 4 is used only while simulating, otherwise 1.
		return DEBUG_SIMULATE_RESPONSE ? 4 : 1;
	}
	
	@Override
	public void getBodyParameters(Map rRequest) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getBodyParameters");
		}
		
		super.getBodyParameters(rRequest);

		// _stringParameters must hold at least four entries: login, password, email and locale, in
		// that order. Empty entries are skipped and not sent.
		if (TextUtils.isEmpty(_stringParameters[0]) == false) {
			// _username and _password are kept for saveInDatabase. When an entry is empty, the
			// field keeps its previous value.
			_username = _stringParameters[0];
			// Login, password, email and MSISDN are encrypted with AppConfig.TEE. Locale and IMEI
			// are sent as plain text.
			rRequest.put(PARAMETER_LOGIN, BlowFishTool.encrypt(_username, AppConfig.TEE));
		}
		if (TextUtils.isEmpty(_stringParameters[1]) == false) {
			_password = _stringParameters[1];
			rRequest.put(PARAMETER_PASSWORD, BlowFishTool.encrypt(_password, AppConfig.TEE));
		}
		if (TextUtils.isEmpty(_stringParameters[2]) == false) {
			_email = _stringParameters[2];
			rRequest.put(PARAMETER_EMAIL, BlowFishTool.encrypt(_email, AppConfig.TEE));
		}
		if (TextUtils.isEmpty(_stringParameters[3]) == false) {
			_locale = _stringParameters[3];
			rRequest.put(PARAMETER_LOCALE, _locale);
		}
		else {
			Log.e("CLONEPHONE", TAG + "getBodyParameters: Locale empty");
		}

		if (TextUtils.isEmpty(_msisdn) == false) {
			// When the login is the MSISDN and it is entered manually, the username replaces the
			// MSISDN, so the value sent always equals the login.
			if (AppConfig.API_LOGIN_IS_MSISDN == true && AppConfig.ENTER_MSISDN_MANUALLY && !_msisdn.equals(_username)) {
				// Case where MSISDN is entered manually and it's different from the username.
				_msisdn = _username;
			}
			rRequest.put(PARAMETER_MSISDN, BlowFishTool.encrypt(_msisdn, AppConfig.TEE));
		}
		else {
		    // Case where MSISDN is not specified.
			if (AppConfig.API_LOGIN_IS_MSISDN && AppConfig.ENTER_MSISDN_MANUALLY) {
				// Case where MSISDN is not specified AND the login is the MSISDN
				_msisdn = _username;
			}
			// The MSISDN may have been set from the username above, but it is still not added to
			// this request.
			Log.e("CLONEPHONE", TAG + "getBodyParameters: no MSISDN");
		}

		if (TextUtils.isEmpty(_imei) == false) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "getBodyParameters - _imei: " + _imei);
			}
			rRequest.put(PARAMETER_IMEI, _imei);
		}
		else {
			Log.e("CLONEPHONE_SRV", TAG
				+ "There is no imei in database");
		}
	}
	
	/**
	 * Retrieve the device key from the database.
	 * @return The device key.
	 */
	private String getDeviceKey() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getDeviceKey");
		}
		
		// Returns null when no selected account of type 0 exists. Only the first matching row is
		// read.
		String deviceKey = null;
	    Cursor resultSet = null;
	    /*
	     * SELECT DEVICEKEY FROM ACCOUNT
		 *   WHERE SELECTED = 1 AND TYPE = 0;
	     */
	    try {
		    resultSet = _context.getContentResolver().query(Sync.Account.CONTENT_URI,
			    		new String[] { "devicekey" },
			    		"selected=1 AND type=0",
			    		null, null);
			if (resultSet != null && resultSet.moveToFirst()) {
				deviceKey = resultSet.getString(0);
			}
	    }
	    finally {
	    	if (resultSet != null) {
	    		resultSet.close();
	    	}
	    }
	    
	    if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getDeviceKey - deviceKey: " + deviceKey);
	    }
		return deviceKey;
	}
	
	@Override
	public void onResultNotModified() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "onResultNotModified");
		}
	}
	
	
	/**
	 * Saves data in the database after the web service request has been
	 * successful.
	 */
	private void saveInDatabase() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "saveInDatabase");
		}

		VoxAccount oCurrentAccount = VoxAccount.getVoxAccount(_context);

		if (oCurrentAccount != null) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "saveInDatabase current user class");
			}
			// Updating existing row...
			oCurrentAccount.setLabel("");
			oCurrentAccount.setUsername(_username);
			oCurrentAccount.setPassword(_password);
			// Type 0 is the account type that the queries in this class filter on.
			oCurrentAccount.setType(0);

			// A failed save is only logged. saveResponse still sets a success response.
			if (oCurrentAccount.save_synchronously() == false) {
				Log.e("CLONEPHONE_SRV",
						TAG + "saveInDatabase - Insertion failed!");
			}
		}
		else {
			Log.e("CLONEPHONE_SRV",
					TAG + "saveInDatabase current VoxAccount is null!");
		}
	}

	@Override
	public void getHeaders(Map rHeaders) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "getHeaders");
		}
		super.getHeaders(rHeaders);
	}
	
}
