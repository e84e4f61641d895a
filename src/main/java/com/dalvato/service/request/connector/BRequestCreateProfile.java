package com.dalvato.service.request.connector;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.BAbstractPhoneBackupRequestConnector;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.tools.PreferencesManager;

import java.util.Map;

/**
 * Represents a connector to create/update a profile.
 */
public class BRequestCreateProfile extends BAbstractPhoneBackupRequestConnector
{
	// =========================================================================
	// Constants
	// =========================================================================

	private static final String TAG = BRequestCreateProfile.class.getName() + " - ";

	private static final boolean DEBUG = AppConfig.DEBUG & true;

	/**
	 * Debug switch to simulate the server response.
	 */
	private static boolean DEBUG_SIMULATE_RESPONSE = false;
	
	// --- Body Parameters
	private static final String PARAMETER_PINCODE = "passCode";
	private static final String PARAMETER_LOCKENABLED = "lockEnabled";
	private static final String PARAMETER_WIPEENABLED = "wipeEnabled";
	private static final String PARAMETER_LOCATEENABLED = "locateEnabled";

	private static final String HEADER_FIELD_LOCATION = "Location";

	private static final String TRUE = "true";
	private static final String FALSE = "false";

	// =========================================================================
	// Variables
	// =========================================================================

	// --- Body Parameters
	private String _passCode;
	private String _lockEnabled;
	private String _wipeEnabled;
	private String _locateEnabled;
	private boolean _lock;
	private boolean _wipe;
	private boolean _locate;
    private int		_type;
    
	// --- Headers
	private String _locationHeaderUrl;


	// =========================================================================
	// Overriden of BAbstractPhoneBackupRequestConnector
	// =========================================================================

	@Override
	protected boolean isBasicAuthenticationRequired() {
		return true;
	}

	@Override
	public void initialize()
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "initialize");
		super.initialize();

	}

	@Override
	public void getRequestParameters(Map a_Parameters)
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getRequestParameters");

		a_Parameters.clear();
	}

	@Override
	public String getServiceUrl()
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getServiceUrl");

		// The endpoint is read under key "data3".
		return getUrlValue("data3");
	}


	@Override
	public void startElement(String a_Name, Map a_Attributes) {
		if(AppConfig.DEBUG)
		{
			Log.d("CLONEPHONE", TAG + "startElement");
		}
		super.startElement(a_Name, a_Attributes);
	}


	@Override
	public void endElement(String a_Name) {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "endElement");
		super.endElement(a_Name);

	}


	@Override
	public void dataElement(String a_Data) {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "dataElement");
		super.dataElement(a_Data);
	}	

	/**
	 * Test to check if we have received a locationUrl in response.
	 * Create a profile on server and save these data in database.
	 */

	@Override
	public void saveResponse() 
	{	if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "saveResponse");

		// Simulate response
		if(DEBUG_SIMULATE_RESPONSE)
		{
			// Set result so that display message will not be empty
			setResponse(0,
					getResultToDisplay(),
					_errorType,
					null);
			
			// Fake server request, return a predefined Location url containing a profile id.
			_locationHeaderUrl = "http://demo.example/oncloudrestapi/rest/user/153/datasource/Locator/rhm/132/profile/2";
			// Work with this url
			saveInDatabase();
		}
		// Normal usage
		else
		{
			// We are OK!
			if(!checkError())
			{
				//get the ResourceID
				saveLocationHeaderUrl();

				// Work with this url
				saveInDatabase();	

				// Reached for any 2xx status without an application error, whether or not a
				// Location header arrived.
				setResponse(0,
						getResultToDisplay(),
						-1,
						null);
			}
	}
	}

	@Override
	public int getMethod() 
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getMethod");
		// DEBUG_SIMULATE_RESPONSE is never reassigned here, so 1 is returned. With simulation on,
		// 4 is returned and saveResponse uses a fixed Location URL.
		return DEBUG_SIMULATE_RESPONSE ? 4 : 1;
	}

	@Override
	public void getBodyParameters(Map a_body)
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getBodyParameters");

		// Parent
		super.getBodyParameters(a_body);

		// String parameters
		if(_stringParameters[0] != null) _passCode = _stringParameters[0];

		// Defaults
		_lockEnabled = FALSE;
		_wipeEnabled = FALSE;
		_locateEnabled = FALSE;
		
		// All three features are reset on every call. Only an explicit 1 enables one, so a missing
		// array or one whose length is not 3 sends all three as false.
		_lock = false;
		_wipe = false;
		_locate = false;
		
		// Integer parameters
		if(_integerParameters != null && _integerParameters.length == 3)
		{
			// for the 3 features (lock, wipe locate)
			if(_integerParameters[0] == 1){
				// Only the exact value 1 counts. For example, {1, 0, 2} enables lock only.
				_lockEnabled = TRUE;
				_lock = true;
			}
			if(_integerParameters[1] == 1){
				_wipeEnabled = TRUE;
			_wipe = true;
			}
			if(_integerParameters[2]==1){
				_locateEnabled = TRUE;
				_locate = true;
			}
		
		}
		else
		{
			Log.e("CLONEPHONE_SRV", TAG + "intParam is null or the tab length is not 3");
		}
		
		// Body
		if(_passCode != null) a_body.put(PARAMETER_PINCODE, _passCode);
		// The three flags are always sent as "true" or "false". The pass code is sent only when
		// one is known, and that includes one kept from an earlier call, since _passCode is never
		// cleared.
		a_body.put(PARAMETER_LOCKENABLED, _lockEnabled);
		a_body.put(PARAMETER_WIPEENABLED, _wipeEnabled);
		a_body.put(PARAMETER_LOCATEENABLED, _locateEnabled);

	}

	private void saveLocationHeaderUrl()
	{
		if(AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "saveLocationHeaderUrl");

		// saveInDatabase takes the last path segment of this header as the profile id.
		_locationHeaderUrl = getResponseHeader(HEADER_FIELD_LOCATION);

		if(AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "saveLocationHeaderUrl - url: " + _locationHeaderUrl);

	}

	/**
	 * We get a Location Url in response header.
	 * Extract the profile id from this url to save it in database into VoxAccount.
	 */

	private void saveInDatabase()
	{
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "saveProfileInDatabase");

		if(_locationHeaderUrl != null){

			String[] fields = _locationHeaderUrl.split("/");
			if(fields != null){
				// For example, ".../rhm/132/profile/2" gives profile id "2".
				String profile_id = fields[fields.length-1];
				_result = "profile ID = " + profile_id;

				// Get the user account
				VoxAccount clonephone_account = VoxAccount.getVoxAccount(_context);
				// The pass code and profile id are stored only when an account exists. The three
				// feature preferences below are written either way.
				if(clonephone_account != null){

					clonephone_account.setPasscode(_passCode);

					// The account stores the mask from getType. For example, lock plus locate
					// gives 1 + 4 = 5.
					clonephone_account.setFeatureType(getType(_lock, _wipe, _locate));
					// The last segment must be decimal digits, otherwise Integer.valueOf throws
					// NumberFormatException.
					clonephone_account.setProfileId(Integer.valueOf(profile_id));

					// Save into database synchronously.
					if (!clonephone_account.save_synchronously()) Log.e("CLONEPHONE", TAG + "saveProfileInDatabase: error while saving Account.");
					
					//also save the PIN in the default Preferences settings
					PreferencesManager.setString(_context, "Settings", "userPasscode", _passCode);
				}
				
				//set the new profile to the shared pref
				PreferencesManager.setBoolean(_context, "Settings", "lockactivated", _lock);
				PreferencesManager.setBoolean(_context, "Settings", "wipeactivated", _wipe);
				PreferencesManager.setBoolean(_context, "Settings", "locateactivated", _locate);
			}
		}else{
			Log.e("CLONEPHONE_SRV", TAG + "saveProfileInDatabase error: Location Url not in server response!!!");
		}

		Log.i("CLONEPHONE_SRV", TAG + "saveProfileInDatabase - new profile correctly inserted in database");
	}

	/*
	 * Builds the feature mask: lock = 1, wipe = 2, locate = 4.
	 */
	public static int getType(boolean lock, boolean wipe, boolean locate)
	{
		// All three features give 7, and none gives 0.
		int type = 0;

		type |= lock ? (1 << 0) : 0;
		type |= wipe ? (1 << 1) : 0;
		type |= locate ? (1 << 2) : 0;
		
		return type;
	}
	@Override
	public void onResultNotModified() 
	{
	}
}
