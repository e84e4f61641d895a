package com.dalvato.service.request.connector;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.BAbstractPhoneBackupRequestConnector;
import com.dalvato.sync.client.provider.Sync;

import java.util.Map;

/**
 * Represents a connector to delete items.
 */
public class BRequestDeleteItems extends
BAbstractPhoneBackupRequestConnector
{
	// =========================================================================
	// Constants
	// =========================================================================

	private static final String TAG = BRequestDeleteItems.class.getName() + " - ";

	private static final boolean DEBUG = AppConfig.DEBUG & true;

	/**
	 * Debug switch to simulate the server response.
	 */
	private static boolean DEBUG_SIMULATE_RESPONSE = false;

	/* PUBLIC */

	/**
	 * Name of the parameter for target value.
	 */
	public static String PARAMETER_TARGET = "target";

	public static final String SEPERATOR_REQUEST_PARAMETER = ",";
	public static final String AUDIO_REQUEST_PARAMETER = "AUDIO";
	public static final String VIDEO_REQUEST_PARAMETER = "VIDEO";
	public static final String IMAGE_REQUEST_PARAMETER = "IMAGE";
	public static final String CONTACT_REQUEST_PARAMETER = "CONTACT";
	public static final String EVENT_REQUEST_PARAMETER = "EVENT";
	

	// =========================================================================
	// Variables
	// =========================================================================

	// Bit mask of storage types to delete
	private int _target;


	// =========================================================================
	// Implementation of IRequestConnector
	// =========================================================================

	@Override
	public int getMethod()
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getMethod");
		// Returns 3, or 4 when simulating. The flag is never reassigned in this class.
		return DEBUG_SIMULATE_RESPONSE ? 4 : 3;
	}


	/**
	 * Defined in derived class only if a HTTP basic authentication is required
	 */
	@Override
	protected boolean isBasicAuthenticationRequired()
	{
		return true;
	}



	// =========================================================================
	// Overriden of BAbstractRequestConnector
	// =========================================================================

	@Override
	public void initialize()
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "initialize");

		super.initialize();

		// The mask starts at 2 on every initialize, and the requested types are ORed onto it.
		_target = 2;
	}	


	/**
	 * Retrieves HTTP request parameters and builds the target mask from them.
	 */
	@Override
	public void getRequestParameters(Map a_Parameters)
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getRequestParameters");
		
		// Translate the string parameter to the target mask
		if (_stringParameters != null)
		{
			// The parent's parameters go in first. The raw comma-separated list is then passed to
			// the server unchanged under "target".
			super.getRequestParameters(a_Parameters);
			// Pass the target list to the server.
			a_Parameters.put(PARAMETER_TARGET, _stringParameters[0]);
			
			// Each type is matched as a substring of the whole string, and separators are not
			// parsed. For example, "AUDIO,CONTACT" gives 2 | 0x10 | 4 = 0x16.
			if(_stringParameters[0].indexOf(AUDIO_REQUEST_PARAMETER) != -1){
				_target = _target | 0x10;
			}

			if(_stringParameters[0].indexOf(VIDEO_REQUEST_PARAMETER) != -1){
				_target = _target | 0x40;
			}
			if(_stringParameters[0].indexOf(IMAGE_REQUEST_PARAMETER) != -1){
				_target = _target | 0x20;
			}
			if(_stringParameters[0].indexOf(CONTACT_REQUEST_PARAMETER) != -1){
				_target = _target | 4;
			}
			if(_stringParameters[0].indexOf(EVENT_REQUEST_PARAMETER) != -1){
				_target = _target | 8;
			}
		}
		else
		{
			// There are no parameters, so return empty parameters.
			a_Parameters.clear();
		}
	}


	@Override
	public String getServiceUrl()
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getServiceUrl");

		return getUrlValue("data4");
	}


	// =========================================================================
	// Overriden of BAbstractRequestConnector
	// =========================================================================

	@Override
	public void startElement(String a_Name, Map a_Attributes) {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "startElement");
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
	 * If no error occurred, deletes the local items and sets a success response.
	 */

	@Override
	public void saveResponse()
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "saveResponse");

		// We are OK!
		if (!checkError())
		{
			//// Update DB
			saveInDatabase();

			// The local deletion above runs only after checkError passes, so a failed server call
			// leaves the local Storage rows untouched.
			setResponse(0,
					getResultToDisplay(),
					-1,
					null);
		}
	}



	private void saveInDatabase()
	{
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "updateItemsInDatabase");

		if (_target != 0)
		{
			//delete items
			int[] typePossible = { 16, 4, 8, 32, 64 };
			// Only these five bits are checked, so bit 2 on its own deletes nothing. Each set bit
			// deletes every Storage row of that type, so mask 0x16 deletes types 16 and 4.
			for (int i = 0; i < typePossible.length; i++) {
			    int type = typePossible[i];
			    if((_target & type) == type) {
						Log.i("CLONEPHONE_SRV", TAG + "items correctly deleted from database Storage Type : " + type);
			    	// The type is an int concatenated into the selection, so no selection
			    	// arguments are needed.
			    	_context.getContentResolver().delete(Sync.Storage.CONTENT_URI, "type=" + type, null);
			        }
				        
			}
		}
	}


	@Override
	public void onResultNotModified()
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResultNotModified");
	}
}
