/*
 * Reports a command's status to the server and copies that status into the local Event table.
 * getServiceUrl takes the command id from the first string parameter and appends it to the base
 * URL. getBodyParameters turns the first integer parameter into a status word for the request
 * body. saveResponse then writes the integer status onto the event row whose _exid equals the
 * command id. Both fields are set by those earlier calls, so they must run before saveResponse, or
 * the update uses their defaults of 0.
 */
package com.dalvato.service.request.connector;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.event.Event;
import com.dalvato.service.request.BAbstractPhoneBackupRequestConnector;

import java.util.Map;

public class BRequestUpdateCommand extends BAbstractPhoneBackupRequestConnector
{
    private static final String TAG = BRequestUpdateCommand.class.getName() + " - ";
    
    private static final boolean DEBUG = AppConfig.DEBUG & true;

    private static boolean DEBUG_SIMULATE_RESPONSE = false;
    
    private static final String PARAMETER_STATUS = "status";
    
    private static final String STATUS_SUCCESSFULL = "SUCCESSFULL";
    
    private static final String STATUS_PENDING = "PENDING";
    
    private static final String STATUS_FAILED = "FAILED";
    
    private static final String STATUS_WRONG_DEVICEID = "WRONG_DEVICEID";
    
    private static final String STATUS_WRONG_PASSCODE = "WRONG_PASSCODE";
    
    /**
     * Numeric status taken from the first integer parameter; it stays 0 until getBodyParameters
     * runs with one.
     */
    private int _status;
    
    /**
     * Command id set in getServiceUrl; it is used both in the URL path and to select the event row
     * to update.
     */
    private int _commandId;
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#isBasicAuthenticationRequired()
     */
    @Override
    protected boolean isBasicAuthenticationRequired()
    {
        return true;
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#initialize()
     */
    @Override
    public void initialize()
    {
        if (DEBUG) if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "initialize");
        super.initialize(); 
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#saveResponse()
     */
    @Override
    public void saveResponse()
    {
        if (DEBUG) if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "saveResponse");
        // With the simulate flag set, the row is written without checking for errors and no
        // response is set. Otherwise the update and setResponse happen only when checkError
        // reports no error.
        if(DEBUG_SIMULATE_RESPONSE)
        {
            saveInDatabase();
        }
        else
        {
            if (!checkError())
            {
                saveInDatabase();
                setResponse(0, getResultToDisplay(), -1, null);
            }
        }
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#getServiceUrl()
     */
    @Override
    public String getServiceUrl()
    {
        if (DEBUG) if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getServiceUrl");
		
		// With no string parameters the id is 0 and the URL ends in /0. Otherwise the first
		// parameter must be a plain integer, or Integer.parseInt throws NumberFormatException; for
		// example "17" gives the data2 URL followed by "/17".
		if(_stringParameters!= null)
		{
            _commandId = Integer.parseInt(_stringParameters[0]);
		}
		else
		{
		    _commandId = 0;
		}
        return getUrlValue("data2") + "/" + _commandId;
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#startElement(java.lang.String, java.util.Map)
     */
    @Override
    public void startElement(String a_Name, Map a_Attributes)
    {
        if (DEBUG) if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "startElement");
        super.startElement(a_Name, a_Attributes);
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#endElement(java.lang.String)
     */
    @Override
    public void endElement(String a_Name)        
    {
        if (DEBUG) if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "endElement");
        super.endElement(a_Name);
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#dataElement(java.lang.String)
     */
    @Override
    public void dataElement(String a_Data)
    {
        if (DEBUG) if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "dataElement");

        super.dataElement(a_Data);
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#getMethod()
     */
    @Override
    public int getMethod()
    {
        if (DEBUG) if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getMethod");
        // Returns 2 normally and 4 only when the simulate flag is set.
        return ((DEBUG_SIMULATE_RESPONSE) ? 4 : 2);
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#getBodyParameters(java.util.Map)
     */
    @Override
    public void getBodyParameters(Map a_body)
    {
        if (DEBUG) if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getBodyParameters");
        // The base parameters are added only when an integer parameter is present. Without one the
        // body map is emptied and _status keeps its previous value.
        if(_integerParameters != null && _integerParameters.length > 0 )
        {
            super.getBodyParameters(a_body);
            _status = _integerParameters[0];
            String statusStr = null;
			
            // Mapping: 4 and 11 send SUCCESSFULL, 6 sends PENDING, 13 WRONG_DEVICEID, 12 FAILED
            // and 10 WRONG_PASSCODE. Any other code adds no status key, yet _status still holds
            // that code and saveInDatabase stores it.
            switch(_status)
            {
                case 4:  
                case 11:
				    statusStr = STATUS_SUCCESSFULL;
				    break;                   
				case 6:
					statusStr = STATUS_PENDING;
				    break;
				case 13:
					statusStr = STATUS_WRONG_DEVICEID;
					break;
                case 12:
					statusStr = STATUS_FAILED;
					break;
				case 10:
					statusStr = STATUS_WRONG_PASSCODE;
					break;
                default:
                    break;
            
            }
            if(statusStr != null)
            {
			    a_body.put(PARAMETER_STATUS, statusStr);
		    }
			
        }
        else
        {
            a_body.clear();
        }
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#onResultNotModified()
     */
    @Override
    public void onResultNotModified()
    {
        if (DEBUG) if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResultNotModified");
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#getHeaders(java.util.Map)
     */
    @Override
    public void getHeaders(Map a_Headers)
    {
        if (DEBUG) if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getHeaders");
        super.getHeaders(a_Headers);
    }
    
    private void saveInDatabase()
    {
        if (DEBUG) if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "updateCommandInDatabase");

        // Only _status is set, so the matched row's other columns keep their values. The stored
        // value is the raw integer, not the status word sent to the server.
        ContentValues values = new ContentValues(1);
        values.put("_status", _status);

        ContentResolver cr = _context.getContentResolver();
        // Only the row kept under the server's command id (_exid, as the command list stores it)
        // changes. If no row matches, nothing is updated and nothing is inserted.
        cr.update(Event.CONTENT_URI, values, "_exid=" + _commandId, null);

        values.clear();
        // Logged at info level whatever the debug flags are, and also when the update matched no
        // row.
        Log.i("CLONEPHONE_SRV", TAG + "command correctly inserted in database");
    }
}
