package com.dalvato.service.request.connector;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.BAbstractPhoneBackupRequestConnector;

import java.util.Map;

/**
 * Represents a connector to change the user's email.
 */
public class BRequestChangeEmail extends BAbstractPhoneBackupRequestConnector
{
	// =========================================================================
	// Constants
	// =========================================================================

	private static final String TAG = BRequestChangeEmail.class.getName()
	+ " - ";
	/* PUBLIC */
	/**
	 * Name of the parameter for new information value.
	 */
	public static String PARAMETER_EMAIL = "email";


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

	@Override
	public void getBodyParameters(Map a_body)
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getBodyParameters");

		// Only the first string parameter is sent. A null array gives an empty body rather than
		// the parent's entries alone.
		if (_stringParameters != null)
		{
			// The parent's entries go in first, so the email put afterwards replaces any parent
			// entry with the same key.
			super.getBodyParameters(a_body);

			// Insert new information value in body.
			a_body.put(PARAMETER_EMAIL, _stringParameters[0]);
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

		// This request sends no query parameters, so anything already in the map is removed.
		a_Parameters.clear();
	}


	@Override
	public String getServiceUrl()
	{
		// The endpoint is read under key "data7", the same key the password change uses.
		return getUrlValue("data7");
	}


	@Override
	public void onResultNotModified()
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResultNotModified");
	}


	/**
	 * Only logs the call; nothing is stored.
	 */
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
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "startElement");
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
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "endElement");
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
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "dataElement");
		super.dataElement(a_Data);
	}


	/**
	 * Sets a success response if no error occurred.
	 */
	@Override
	public void saveResponse()
	{
		if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "saveResponse");

		// A response is set only on success. On failure checkError has already recorded the system
		// or application error, so no else branch is needed.
		if (!checkError())
		{
			// Change email address on server was successful!
			setResponse(0,
					getResultToDisplay(),
					-1,
					null);
		}
	}
}
