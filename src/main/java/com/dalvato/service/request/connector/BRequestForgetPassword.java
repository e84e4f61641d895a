/*
 * Asks the phone backup service to send back the password for a phone number, which is taken from
 * the first string parameter and sent as the "msisdn" request parameter. The service URL comes
 * from getUrlValue, and the SAX callbacks only trace and then defer to the superclass, so this
 * class keeps no parse state of its own. Once parsing ends, saveResponse publishes the displayed
 * result only when checkError reports no error.
 */
package com.dalvato.service.request.connector;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.BAbstractPhoneBackupRequestConnector;

import java.util.Map;

/**
 * Class to ask phone backup service to send back the password
 */
public class BRequestForgetPassword extends BAbstractPhoneBackupRequestConnector {
    // ----------------------------------------------------------------------
    // Private constants
    // ----------------------------------------------------------------------

    /** Trace tag */
    private static final String TAG = BRequestForgetPassword.class.getName() + " - ";

    /** Parameter: MSISDN **/
    public static String PARAMETER_MSISDN = "msisdn";

    // ----------------------------------------------------------------------
    // Protected methods
    // ----------------------------------------------------------------------

    /**
     * @see CommonRequestConnector#getServiceUrl()
     */
    @Override
    public String getServiceUrl() {
        return getUrlValue("data6");
    }

    /**
     * @see CommonRequestConnector#getMethod()
     */
    @Override
    public int getMethod() {
        return 0;
    }

    /**
     * @see CommonRequestConnector#getRequestParameters(Map)
     */
    @Override
    public void getRequestParameters(Map a_Parameters)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "getRequestParameters");
        }

        // Optional parameters
         if (_stringParameters != null)
        {
            // The superclass fills the map first, so the msisdn value put afterwards replaces any
            // entry with the same key.
            super.getRequestParameters(a_Parameters);
            // Only index 0 is read; a non-null but empty array would throw
            // ArrayIndexOutOfBoundsException here.
            a_Parameters.put(PARAMETER_MSISDN, _stringParameters[0]);
        }
        else
        {
            // With no string parameters, the map is emptied, which also drops anything the caller
            // had already put in it, so no parameters are sent.
            a_Parameters.clear();
        }
    }

    /**
     * @see BAbstractPhoneBackupRequestConnector#onResultNotModified()
     */
    @Override
    public void onResultNotModified() {
        // A not-modified result needs no handling here beyond the debug trace.
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onResultNotModified");
        }
    }

    // ----------------------------------------------------------------------
    // Private methods
    // ----------------------------------------------------------------------

    /**
     * Placeholder for saving the result of the request; only traces the call
     */
    private void saveInDatabase()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "updateItemsInDatabase");
        }
    }

    // ----------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------

    /**
     * @see CommonSaxHandler#startElement(String, Map).
     */
    @Override
    public void startElement(String a_Name, Map a_Attributes)
    {
        // Tag handling is left entirely to the superclass.
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "startElement");
        }

        // Call super class
        super.startElement(a_Name, a_Attributes);
    }

    /**
     * @see CommonSaxHandler#endElement(String).
     */
    @Override
    public void endElement(String a_Name)
    {
        // Same pattern as startElement: trace, then delegate.
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "endElement");
        }

        // Call super class
        super.endElement(a_Name);
    }

    /**
     * @see CommonSaxHandler#dataElement(String).
     */
    @Override
    public void dataElement(String a_Data)
    {
        // Element text is passed through unchanged to the superclass.
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "dataElement");
        }

        // Call super class
        super.dataElement(a_Data);
    }

    /**
     * @see CommonRequestConnector#saveResponse()
     */
    @Override
    public void saveResponse()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "saveResponse");
        }

        // When checkError returns true, no response is set here.
        if (!checkError())
        {
            // Set result
            setResponse(0, getResultToDisplay(), -1,
                    null);
        }
    }

}
