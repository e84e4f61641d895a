/*
 * Builds and sends a create request for one device location, then records the outcome. The caller
 * fills _bundleParameter; getBodyParameters turns its latitude, longitude, accuracy, date and
 * optional command id into string form fields. getServiceUrl picks the "data1" URL entry and
 * getMethod returns 1, or 4 while DEBUG_SIMULATE_RESPONSE is set. The XML element callbacks only
 * log and pass each event to the parent class, and saveResponse then sets a success response when
 * checkError reports no error.
 */
package com.dalvato.service.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.BAbstractPhoneBackupRequestConnector;
import com.dalvato.tools.DateTools;

import java.util.Map;

/**
 * Represents a connector to create a location.
 */
public class BRequestCreateLocationResource extends BAbstractPhoneBackupRequestConnector
{
	// =========================================================================
	// Constants
	// =========================================================================

	private static final String TAG = BRequestCreateLocationResource.class.getName() + " - ";

	// --- Bundle Parameters key
	public static final String PARAMETER_LATITUDE_KEY = "LATITUDE";
	/**
	 * Keys read from the incoming bundle; they differ from the body field names sent to the
	 * server.
	 */
	public static final String PARAMETER_LONGITUDE_KEY = "LONGITUDE";
	public static final String PARAMETER_ACCURACY_KEY = "ACCURACY";
	public static final String PARAMETER_DATE_KEY = "DATE";
	public static final String PARAMETER_COMMAND_ID_KEY = "COMMAND_ID";
	
	// --- Body Parameters key
	private static final String PARAMETER_LATITUDE = "latitude";
	/**
	 * Form field names written into the request body.
	 */
	private static final String PARAMETER_LONGITUDE = "longitude";
	private static final String PARAMETER_ACCURACY = "accuracy";
	private static final String PARAMETER_DATE = "date";
	private static final String PARAMETER_COMMAND_ID = "commandId";
	
	/**
	 * Debug switch to simulate the server response.
	 */
	private static boolean DEBUG_SIMULATE_RESPONSE = false;


	// =========================================================================
	// Constructors & Destructor
	// =========================================================================

	// Create a Request Object
	public BRequestCreateLocationResource()
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "CREATE BRequestCreateLocationResource");
	}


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
	public void saveResponse() 
	{	if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "saveResponse");
	
	// When checkError returns true, no success response is set here.
	if(!checkError()){

		setResponse(0,
				getResultToDisplay(),
				-1,
				null);
	}
	}


	@Override
	public String getServiceUrl()
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getServiceUrl");
		// Resolved through getUrlValue, so the actual address comes from the parent's URL table.
		return getUrlValue("data1");
	}


	/**
	 * The element callbacks log the tag name or data and always delegate, so parsing behaviour is
	 * the parent's.
	 */
	@Override
	public void startElement(String a_Name, Map a_Attributes) {
		if(AppConfig.DEBUG)
		{
			Log.d("CLONEPHONE", TAG + "startElement: <" + a_Name + ">");
		}
		
		super.startElement(a_Name, a_Attributes);
	}


	@Override
	public void endElement(String a_Name) {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "endElement: </" + a_Name + ">");
		super.endElement(a_Name);

	}


	@Override
	public void dataElement(String a_Data) {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "dataElement: " + a_Data);
		super.dataElement(a_Data);
	}


	@Override
	public int getMethod() 
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getMethod");
		return DEBUG_SIMULATE_RESPONSE ? 4 : 1;
	}

	@Override
	public void getBodyParameters(Map a_body)
    {
    	if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getBodyParameters");
    	
       	// Without a bundle, the body is left untouched and the parent's body parameters are not
       	// added either.
       	if(_bundleParameter != null)
    	{
            super.getBodyParameters(a_body);
            
            // All three of latitude, longitude and accuracy are required; the date is not checked,
            // and a missing date reads as 0 from Bundle.getLong.
            if(_bundleParameter.containsKey(PARAMETER_LATITUDE_KEY) && _bundleParameter.containsKey(PARAMETER_LONGITUDE_KEY) && _bundleParameter.containsKey(PARAMETER_ACCURACY_KEY))
            {
            	// Get all parameters
            	double latitude = _bundleParameter.getDouble(PARAMETER_LATITUDE_KEY);
            	double longitude = _bundleParameter.getDouble(PARAMETER_LONGITUDE_KEY);
            	int accuracy = _bundleParameter.getInt(PARAMETER_ACCURACY_KEY);
            	long date = _bundleParameter.getLong(PARAMETER_DATE_KEY);
            	
        		// A date of 0 or below, for example a missing key, is replaced by the current time
        		// before conversion.
        		if(date <= 0)
        		{
        			if(AppConfig.DEBUG) Log.w("CLONEPHONE", TAG + "getBodyParameters: date invalid, use current");
        			date = System.currentTimeMillis();
        		}
        		
        		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getBodyParameters: latitude=" + latitude + ", longitude=" + longitude + ", accuracy=" + accuracy);
        		
                // Every value is sent as text, so latitude 48.5 becomes "48.5" and accuracy 20
                // becomes "20".
                a_body.put(PARAMETER_LATITUDE, String.valueOf(latitude));
                a_body.put(PARAMETER_LONGITUDE, String.valueOf(longitude));
                a_body.put(PARAMETER_ACCURACY, String.valueOf(accuracy));
                a_body.put(PARAMETER_DATE, DateTools.dateToISO(date));
            }
            
        	// Get COMMAND_ID
        	if(_bundleParameter.containsKey(PARAMETER_COMMAND_ID_KEY))
        	{
        		// The command id is handled apart from the coordinates block, so it is sent even
        		// when coordinates are missing.
        		String commandId = _bundleParameter.getString(PARAMETER_COMMAND_ID_KEY);
				
        		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getBodyParameters: commandId=" + commandId);
        		
        		// Null or empty ids are skipped, since TextUtils.isEmpty covers both.
        		if(!TextUtils.isEmpty(commandId))
        		{
                    a_body.put(PARAMETER_COMMAND_ID, commandId);
        		}
        	}
    	}
    }

	/**
	 * Only logs; no state changes.
	 */
	@Override
	public void onResultNotModified() 
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResultNotModified");
	}

}
