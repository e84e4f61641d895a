package com.dalvato.service.request.connector;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.BAbstractPhoneBackupRequestConnector;

import java.util.Map;

/**
 * Represents a connector to change the user's password.
 */
public class BRequestChangePassword extends
BAbstractPhoneBackupRequestConnector
{
	// =========================================================================
	// Constants
	// =========================================================================
	
	private static final String TAG = BRequestChangePassword.class.getName() + " - ";

	
	/* PUBLIC */

	/**
	 * Name of the parameter for new information value.
	 */
	public static String PARAMETER_PASSWWORD = "password";


	// =========================================================================
	// Implementation of IRequestConnector
	// =========================================================================

	@Override
	public int getMethod()
	{
		return 2;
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

	/**
	 * Retrieves HTTP request body parameters. In this case, service needs to
	 * have the 'password' parameter.
	 * 
	 * @param a_body
	 *            contains all body parameters.
	 */
	@Override
	public void getBodyParameters(Map a_body)
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getBodyParameters");

		// Only the first string parameter is sent as the new password. A null array gives an empty
		// body, without the parent's entries.
		if (_stringParameters != null)
		{
			// The parent's entries are added before the password, so the "password" put afterwards
			// wins over any parent entry with that key.
			super.getBodyParameters(a_body);

			// Insert new information value in body.
			a_body.put(PARAMETER_PASSWWORD, _stringParameters[0]);
		}
		else
		{
			// There are no parameters, so return an empty body.
			a_body.clear();
		}
	}


	/**
	 * Retrieves HTTP request parameters. In this case, no parameters are
	 * needed.
	 */
	@Override
	public void getRequestParameters(Map a_Parameters)
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getRequestParameters");

		// This request sends no query parameters, so anything the caller left in the map is
		// removed.
		a_Parameters.clear();
	}


	/**
	 * Retrieves the service URL.
	 * 
	 * @return the service URL.
	 */
	@Override
	public String getServiceUrl()
	{
		// The endpoint is read under key "data7", shared with the email change.
		return getUrlValue("data7");
	}


	/**
	 * Called when the result was not modified; only logs.
	 */
	@Override
	public void onResultNotModified()
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResultNotModified");
	}


	private void saveInDatabase()
	{
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "updateItemsInDatabase");
	}

	// =========================================================================
	// Overriden of BAbstractRequestConnector
	// =========================================================================
	
	/**
	 * Handle the the start of an element
	 * 
	 * @param a_Name the name of the element
	 * @param a_Attributes the attributes of the element
	 */
	@Override
	public void startElement(String a_Name, Map a_Attributes)
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "startElement");
		super.startElement(a_Name, a_Attributes);
	}


	/**
	 * Handle the the end of an element
	 * 
	 * @param a_Name the name of the element
	 */
	@Override
	public void endElement(String a_Name)
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "endElement");
		super.endElement(a_Name);
	}


	/**
	 * Handle the the character inside an element
	 * 
	 * @param a_Data the data between the open and closing tags
	 */
	@Override
	public void dataElement(String a_Data)
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "dataElement");
		super.dataElement(a_Data);
	}

	/**
	 * Sets a success response if no error occurred.
	 */
	@Override
	public void saveResponse()
	{    	
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "saveResponse");

		// checkError both tests for failure and records it, so only success needs handling here.
		if (!checkError())
		{

			// Change password on server was successful!
			setResponse(0,
					getResultToDisplay(),
					-1,
					null);
		} 
	}
}
