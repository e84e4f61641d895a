package com.dalvato.service.request.connector;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.event.Event;
import com.dalvato.service.request.BAbstractPhoneBackupRequestConnector;
import com.dalvato.tools.DatabaseExport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Fetches the list of remote commands for this device and syncs them into the Event provider. Rows
 * already stored are deleted, kept or re-broadcast depending on their stored status.
 */
public class BRequestGetCommandList extends BAbstractPhoneBackupRequestConnector {

    // ----------------------------------------------------------------------
    // Public constants
    // ----------------------------------------------------------------------

    /** Status */
    public static final String STATUS_PENDING = "PENDING";

    /** Status */
    public static final String STATUS_SUCCESSFULL = "SUCCESSFULL";

    /** Status */
    public static final String STATUS_FAILED = "FAILED";

    /** Status */
    public static final String STATUS_WRONG_PASSCODE = "WRONG_PASSCODE";

    /** Status */
    public static final String STATUS_WRONG_DEVICEID = "WRONG_DEVICEID";

    /** Action */
    public static final String ACTION_LOCK = "LOCK";

    /** Action */
    public static final String ACTION_WIPE = "WIPE";

    /** Action */
    public static final String ACTION_ALARM = "ALARM";

    /** Action */
    public static final String ACTION_LOCATE = "LOCATE";

    /** Action */
    public static final String ACTION_RESET_PASSCODE = "RESET_PASSCODE";

    /** Source type */
    public static final String SOURCE_WEB = "WEB";

    /** Source type */
    public static final String SOURCE_SMS = "SMS";

    /** Source type */
    public static final String SOURCE_ADMIN = "ADMIN";

    // ----------------------------------------------------------------------
    // Private constants
    // ----------------------------------------------------------------------

    /** Trace tag */
    private static final String TAG = BRequestGetCommandList.class.getName() + " - ";

    /** Debug mode */
    private static final boolean DEBUG = AppConfig.DEBUG & false;

    /** Debug mode : if set simulates the server response */
    private static boolean DEBUG_SIMULATE_RESPONSE =  false;

    /** Status request parameter */
    private static final String PARAMETER_STATUS = "status";

    /** Array tag */
    private static final String ARRAY_ELEMENT = "array";

    /** Command tag */
    private static final String COMMAND_ELEMENT = "RemoteHandsetCommand";

    /** Date ACK tag */
    private static final String DATE_ACK_ELEMENT = "dateAck";

    /** Source tag */
    private static final String SOURCE_ELEMENT = "source";

    /** Status tag */
    private static final String STATUS_ELEMENT = "status";

    /** Action tag */
    private static final String ACTION_ELEMENT = "action";

    /** Param tag */
    private static final String PARAM_ELEMENT = "param";

    /** Source type tag */
    private static final String SOURCE_TYPE_ELEMENT = "sourceType";

    /** Failure count tag */
    private static final String FAILURE_COUNT_ELEMENT = "failureCount";

    /** ID attribute */
    private static final String ID_ATTRIBUTE = "id";

    /** URL attribute */
    private static final String URL_ATTRIBUTE = "url";

    /** True value */
    private static final String TRUE = "true";

    /** False value */
    private static final String FALSE = "false";

    // ----------------------------------------------------------------------
    // Public properties
    // ----------------------------------------------------------------------

    /** Lock status */
    public boolean _lock;

    /** Wipe status */
    public boolean _wipe;

    /** Locate status */
    public boolean _locate;

    // ----------------------------------------------------------------------
    // Private properties
    // ----------------------------------------------------------------------

    /** Command map (commandId -> command) */
    private HashMap _commands;

    /** Current command */
    private TRemoteCommand _currentCommand;

    /** Passcode details */
    private String _passCode;

    /** Lock enabled status */
    private String _lockEnabled;

    /** Wipe enabled status */
    private String _wipeEnabled;

    /** Locate enabled status */
    private String _locateEnabled;

    // ----------------------------------------------------------------------
    // Protected methods
    // ----------------------------------------------------------------------

    /**
     * @see BAbstractPhoneBackupRequestConnector#isBasicAuthenticationRequired()
     */
    @Override
    protected boolean isBasicAuthenticationRequired()
    {
        // This request is always sent with basic authentication.
        return true;
    }

    /**
     * @see CommonRequestConnector#initialize()
     */
    @Override
    public void initialize()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "initialize");
        }

        // Reset the command map on every run so commands from an earlier response are never
        // inserted again.
        super.initialize();

        // Commands
        _commands = new HashMap();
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

        // Call super class
        super.getRequestParameters(a_Parameters);

        // Optional parameters
        if (_stringParameters[1] != null)
        {
            // The second string parameter is the status filter; the first is reserved for the
            // passcode body field.
            a_Parameters.put(PARAMETER_STATUS, _stringParameters[1]);
        }
        else
        {
            // Without a status filter the map is emptied, which also drops the base parameters
            // added just above.
            a_Parameters.clear();
        }

    }

    /**
     * @see CommonSaxHandler#startElement(String, Map).
     */
    @Override
    public void startElement(String a_Name, Map a_Attributes)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV", TAG + "startElement - current: " + a_Name);
        }

        if (ARRAY_ELEMENT.equalsIgnoreCase(a_Name))
        {
            // _current names the element whose text dataElement will receive next.
            _current = ARRAY_ELEMENT;
        }
        else if (COMMAND_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _currentCommand = new TRemoteCommand();
            _current = COMMAND_ELEMENT;

            // Save attributes
            _currentCommand._commandId = (String) a_Attributes.get(ID_ATTRIBUTE);
            // Id and url arrive as attributes of the command element, so they must be read here,
            // not in dataElement.
            _currentCommand._url = (String) a_Attributes.get(URL_ATTRIBUTE);
        }
        else if ("deviceId".equalsIgnoreCase(a_Name))
        {
            _current = "deviceId";
        }
        else if (DATE_ACK_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = DATE_ACK_ELEMENT;
        }
        else if (STATUS_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = STATUS_ELEMENT;
        }
        else if (ACTION_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = ACTION_ELEMENT;
        }
        else if (SOURCE_TYPE_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = SOURCE_TYPE_ELEMENT;
        }
        else if (SOURCE_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = SOURCE_ELEMENT;
        }
        else if (FAILURE_COUNT_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = FAILURE_COUNT_ELEMENT;
        }
        else if (PARAM_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = PARAM_ELEMENT;
        }
        else
        {
            // Call super class
            super.startElement(a_Name, a_Attributes);
        }
    }

    /**
     * @see CommonSaxHandler#dataElement(String).
     */
    @Override
    public void dataElement(String a_Data)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV", TAG + "dataElement - current: " + _current + " - a_Data: "
                    + a_Data);
        }

        // Text under array, command or deviceId is ignored. Only the field elements below fill the
        // current command.
        if (a_Data != null // Data not null
                && _current != null // _current not null
                && !_current.equalsIgnoreCase(ARRAY_ELEMENT) // Skip array element
                && !_current.equalsIgnoreCase(COMMAND_ELEMENT) // Skip command element
                && !_current.equalsIgnoreCase("deviceId")) // Skip deviceId element
        {
            // Field text is written to _currentCommand without a null check, so it must sit inside
            // a RemoteHandsetCommand element.
            if (_current.equalsIgnoreCase(DATE_ACK_ELEMENT))
            {
                _currentCommand._dateAck = a_Data;
            }
            else if (_current.equalsIgnoreCase(STATUS_ELEMENT))
            {
                // Values are matched case-sensitively, although element names are matched ignoring
                // case. An unknown status, action or source type throws IllegalArgumentException
                // from the setter.
                _currentCommand.setStatus(a_Data);
            }
            else if (_current.equalsIgnoreCase(ACTION_ELEMENT))
            {
                _currentCommand.setAction(a_Data);
            }
            else if (_current.equalsIgnoreCase(SOURCE_TYPE_ELEMENT))
            {
                _currentCommand.setSourceType(a_Data);
            }
            else if (_current.equalsIgnoreCase(SOURCE_ELEMENT))
            {
                _currentCommand._source = a_Data;
            }
            else if (_current.equalsIgnoreCase(FAILURE_COUNT_ELEMENT))
            {
                // A non-numeric failureCount throws NumberFormatException.
                _currentCommand._failureCount = Integer.parseInt(a_Data);
            }
            else if (_current.equalsIgnoreCase(PARAM_ELEMENT))
            {
                _currentCommand._text = a_Data;
            }
            else
            {
                // Call super class
                super.dataElement(a_Data);
            }
        }
    }

    /**
     * This method is called by the default handler each time an the sax parser meet the end
     * element
     *
     * @param a_Name
     *            : Name of the current element
     */
    @Override
    public void endElement(String a_Name)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV", TAG + "endElement - current: " + a_Name);
        }

        if (a_Name.equalsIgnoreCase(COMMAND_ELEMENT))
        {
            // Commands are keyed by id, so a repeated id replaces the earlier entry. A command
            // without an id attribute is stored under a null key.
            _commands.put(_currentCommand._commandId, _currentCommand);
            // Clearing _current makes text between commands get ignored.
            _current = null;
        }
        else
        {
            super.endElement(a_Name);
        }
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

        // On error nothing is written to the database and no response is set.
        if (!checkError())
        {
            // No error here
            _errorType = -1;

            // Save the command in the database
            saveInDatabase();

            // Save result to display
            setResponse(0,
                    getResultToDisplay(), _errorType, null);
        }
    }

    /**
     * @see CommonRequestConnector#getServiceUrl()
     */
    @Override
    public String getServiceUrl()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "getServiceUrl");
        }

        return getUrlValue("data2");
    }

    /**
     * @see CommonRequestConnector#getMethod()
     */
    @Override
    public int getMethod()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "getMethod");
        }

        // Simulate a server response to test the tag parsing
        if (DEBUG_SIMULATE_RESPONSE)
        {
            // Returns 4 instead of 0 so that parseResponse fills in the simulated command.
            return 4;
        }

        return 0;
    }

    /**
     * @see CommonRequestConnector#getBodyParameters(Map)
     */
    @Override
    public void getBodyParameters(Map a_body)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "getBodyParameters");
        }

        // Default: everything disabled
        _lockEnabled = FALSE;
        // Every flag is reset on each call, so a missing or non-1 parameter always sends "false".
        // State from a previous call never carries over.
        _wipeEnabled = FALSE;
        _locateEnabled = FALSE;
        _lock = false;
        _wipe = false;
        _locate = false;

        // Enabled features: lock, wipe, locate
        if (_integerParameters != null)
        {
            // _integerParameters needs at least three entries: lock, wipe, locate. Only the value
            // 1 enables a feature.
            if (_integerParameters[0] == 1)
            {
                _lockEnabled = TRUE;
                _lock = true;
            }
            if (_integerParameters[1] == 1)
            {
                _wipeEnabled = TRUE;
                _wipe = true;
            }
            if (_integerParameters[2] == 1)
            {
                _locateEnabled = TRUE;
                _locate = true;
            }
        }

        // Optional passcode
        if (_stringParameters[0] != null)
        {
            // The passcode is sent only when given; otherwise the body has no passcode key.
            _passCode = _stringParameters[0];
            a_body.put("passcode", _passCode);
        }

        // Flags travel as the strings "true" and "false", not as booleans.
        a_body.put("lockenabled", _lockEnabled);
        a_body.put("wipeenabled", _wipeEnabled);
        a_body.put("locateenabled", _locateEnabled);
    }

    /**
     * @see BAbstractPhoneBackupRequestConnector#onResultNotModified()
     */
    @Override
    public void onResultNotModified()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "onResultNotModified");
        }
    }

    /**
     * @see BAbstractPhoneBackupRequestConnector#hasResponseToParse(java.io.InputStream)
     */
    @Override
    public boolean hasResponseToParse(java.io.InputStream a_Input) throws java.io.IOException
    {
        // Any non-null stream counts as a response, even an empty one.
        return (a_Input != null);
    }

    /**
     * @see BAbstractPhoneBackupRequestConnector#parseResponse(java.io.InputStream)
     */
    @Override
    public void parseResponse(java.io.InputStream a_Input)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE", TAG + "parseResponse");
        }

        if (DEBUG_SIMULATE_RESPONSE)
        {
            // The input is not read. One command is built with status 6 (PENDING), action 16
            // (WIPE) and source type 3 (SMS), the codes produced by the setters below.
            _currentCommand = new TRemoteCommand();
            _currentCommand._commandId = "102";
            _currentCommand._dateAck = "Ven 1 juin 2012";
            _currentCommand._status = 6;
            _currentCommand._action = 16;
            _currentCommand._sourceType = 3;
            _currentCommand._source = "33600000000";
            _currentCommand._failureCount = 321;
            _commands.put(_currentCommand._commandId, _currentCommand);
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV", TAG + "parseResponse - currentCommand: "
                        + _currentCommand._action);
            }
        }
        else
        {
            // Call super class
            super.parseResponse(a_Input);
        }
    }

    /**
     * Get the source type as an event service value.
     *
     * @param a_Source
     *            A source name
     * @return A source type value
     */
    public int getSourceType(String a_Source)
    {
        // Same codes as setSourceType: SMS 3, WEB 4, ADMIN 5. Matching ignores case, and any other
        // value maps to 6 instead of throwing. A null source throws NullPointerException.
        return a_Source.equalsIgnoreCase(SOURCE_SMS) ? 3 : a_Source
                .equalsIgnoreCase(SOURCE_WEB) ? 4 : a_Source
                .equalsIgnoreCase(SOURCE_ADMIN) ? 5 : 6;
    }

    // ----------------------------------------------------------------------
    // Private methods
    // ----------------------------------------------------------------------

    /**
     * Save the result of the request in the event database
     */
    private void saveInDatabase()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV", TAG + "updateInDatabase");
        }

        // Loop variables
        String commandId;
        int type;
        TRemoteCommand command;

        // Get existing commands
        Cursor cursor = null;
        ArrayList deleteCommands = new ArrayList();
        StringBuilder deleteCommandWhereClause = new StringBuilder();
        ArrayList renotifyCommands = new ArrayList();

        try
        {
            // Only the id and status of stored rows are needed to decide what happens to each one.
            cursor = _context.getContentResolver().query(Event.CONTENT_URI, new String[]
                {
                        "_exid", "_status"
                },
                    null, // selection
                    null, // selectionArgs
                    null // sortOrder
                    );

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    commandId = cursor.getString(0);
                    type = cursor.getInt(1);
                    command = (TRemoteCommand) _commands.get(commandId);

                    // A stored row is deleted when the new response no longer lists its id, or
                    // when its status is 12 (FAILED). If the response still lists it, it is
                    // inserted again below.
                    if (command == null
                            || type == 12)
                    {
                        // Delete existing command in the database and process it again only if is no more
                        // pending at server side or if it needs to be retried.
                        if (AppConfig.DEBUG)
                        {
                            Log
                                    .d(
                                            "CLONEPHONE_SRV",
                                            TAG
                                                    + "updateInDatabase: delete command "
                                                    + commandId
                                                    + (command == null ? "no more pending"
                                                            : "to be re-tried"));
                        }
                        // Builds one placeholder per id, joined by OR. For two ids the clause is
                        // "( _exid =? ) OR ( _exid =? )", and whereParams holds the ids in the
                        // same order.
                        if (deleteCommands.size() > 0)
                        {
                            deleteCommandWhereClause.append(" OR ");
                        }
                        deleteCommandWhereClause.append("( _exid =? )");

                        deleteCommands.add(commandId);
                    }
                    else if (type == 11)
                    {
                        // Command is still pending, re-send the command id and do not delete it from the
                        // list or from the database
                        if (AppConfig.DEBUG)
                        {
                            Log.d("CLONEPHONE_SRV", TAG + "updateInDatabase: command " + commandId
                                    + "is still pending at server side, re-notify.");
                        }
                        // A stored row with status 11 is kept. Removing it from _commands stops it
                        // from being inserted a second time, and it is re-broadcast instead.
                        _commands.remove(commandId);
                        renotifyCommands.add(commandId);
                    }
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                // The cursor is closed even when the query loop throws.
                cursor.close();
            }
        }

        // *** Delete the command in the list that already exist in the database
        if (deleteCommands.size() > 0)
        {
            // Copies the ids in the order their placeholders were appended, so each "?" binds to
            // the matching id.
            String[] whereParams = new String[deleteCommands.size()];
            int index = 0;
            Iterator i = deleteCommands.iterator();
            while (i.hasNext())
            {
                whereParams[index++] = (String) i.next();
            }
            // DEBUG purpose
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV", TAG + "updateInDatabase: list of deleted commands: "
                        + deleteCommands);
            }
            // Delete
            _context.getContentResolver().delete(Event.CONTENT_URI,
                    deleteCommandWhereClause.toString(), whereParams);
        }

        // *** Insert received commands into the database
        Iterator i = _commands.values().iterator();

        while (i.hasNext())
        {
            command = (TRemoteCommand) i.next();

            // Create values
            ContentValues values = new ContentValues(6);

            // Fill the values
            values.put("_exid", command._commandId);
            // Command fields map to provider columns: action goes to _type, source type to
            // _service, failure count to _lparam and param text to _data.
            values.put("_created", command._dateAck);
            values.put("_status", command._status);
            values.put("_type", command._action);
            values.put("_service", command._sourceType);
            values.put("_source", command._source);
            values.put("_lparam", command._failureCount);
            values.put("_data", command._text);

            // DEBUG purpose
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV", TAG + "updateInDatabase: new pending command "
                        + command._commandId + " with action " + command._action);
            }

            // Insert in content provider
            _context.getContentResolver().insert(Event.CONTENT_URI, values);

            // Clear values
            values.clear();
        }

        // *** Re-send commands already in the database and still pending at server side
        if (renotifyCommands.size() > 0)
        {
            i = renotifyCommands.iterator();
            while (i.hasNext())
            {
                commandId = (String) i.next();

                if (AppConfig.DEBUG)
                {
                    Log.d("CLONEPHONE_SRV", TAG + "updateInDatabase: renotify command id "
                            + commandId);
                }

                // Each kept command is re-broadcast with COMMAND_STATUS 11, whatever status the
                // server just sent.
                _context
                        .sendBroadcast(new Intent(
                                "uk.co.ee.clonephone.app.service.PhoneBackupVariousManager.ACTION_UPDATE_COMMAND").putExtra(
                                "COMMAND_ID", commandId).putExtra(
                                "COMMAND_STATUS",
                                11));
            }
        }
    }

    /**
     * DEBUG METHOD - Dump the content of the event database to a file.
     *
     * @param a_name
     *            Name of the file
     */
    private void dumpDatabase(String a_name)
    {
        DatabaseExport dbExport = new DatabaseExport(_context, Event.CONTENT_URI, a_name);
        dbExport.exportData();
    }

    // ----------------------------------------------------------------------
    // Private data structure
    // ----------------------------------------------------------------------

    public class TRemoteCommand
    {
        /** Command id */
        public String _commandId;

        /** URL of the Acknowledge */
        public String _url;

        /** ACK date status */
        public String _dateAck;

        /** The text received by the command */
        public String _text;

        /** eTag */
        public String _etag;

        /** Status */
        public int _status;

        /** Action */
        public int _action;

        /** Source type */
        public int _sourceType;

        /** Source */
        public String _source;

        /** Failure count */
        public int _failureCount;

        /**
         * Convert status value from the backup server convention to the convention used internally.
         *
         * @param a_status
         *            A status in server convention
         */
        public void setStatus(String a_status)
        {
            // Maps server statuses to internal codes: PENDING 6, SUCCESSFULL 11, FAILED 12,
            // WRONG_PASSCODE 10, WRONG_DEVICEID 13.
            if (a_status.equals(STATUS_PENDING))
            {
                // Pending
                _status = 6;
            }
            else if (a_status.equals(STATUS_SUCCESSFULL))
            {
                // Successful
                _status = 11;
            }
            else if (a_status.equals(STATUS_FAILED))
            {
                // Failed
                _status = 12;
            }
            else if (a_status.equals(STATUS_WRONG_PASSCODE))
            {
                // Wrong passcode
                _status = 10;
            }
            else if (a_status.equals(STATUS_WRONG_DEVICEID))
            {
                // Wrong deviceid
                _status = 13;
            }
            else
            {
                throw new IllegalArgumentException("Unknown status " + a_status);
            }
        }

        /**
         * Convert action value from the backup server convention to the convention used internally.
         *
         * @param a_action
         *            A action in server convention
         */
        public void setAction(String a_action)
        {
            // Maps server actions to internal codes: LOCK 15, WIPE 16, LOCATE 17, RESET_PASSCODE
            // 18, ALARM 19.
            if (a_action.equals(ACTION_LOCATE))
            {
                // Locate
                _action = 17;
            }
            else if (a_action.equals(ACTION_LOCK))
            {
                // Lock
                _action = 15;
            }
            else if (a_action.equals(ACTION_WIPE))
            {
                // Wipe
                _action = 16;
            }
            else if (a_action.equals(ACTION_RESET_PASSCODE))
            {
                // Reset passcode
                _action = 18;
            }
            else if (a_action.equals(ACTION_ALARM))
            {
                // Alarm
                _action = 19;
            }
            else
            {
                throw new IllegalArgumentException("Unknown action " + a_action);
            }
        }

        /**
         * Convert source type value from the backup server convention to the convention used
         * internally.
         *
         * @param a_sourceType
         *            A source type in server convention
         */
        public void setSourceType(String a_sourceType)
        {
            // Unlike getSourceType, "DEFAULT" must be spelled exactly, and any other unknown value
            // throws instead of mapping to 6.
            if (a_sourceType.equals(SOURCE_WEB))
            {
                // Web
                _sourceType = 4;
            }
            else if (a_sourceType.equals(SOURCE_SMS))
            {
                // SMS
                _sourceType = 3;
            }
            else if (a_sourceType.equals(SOURCE_ADMIN))
            {
                // Admin
                _sourceType = 5;
            }
            else if (a_sourceType.equals("DEFAULT"))
            {
                // Default
                _sourceType = 6;
            }
            else
            {
                throw new IllegalArgumentException("Unknown source type " + a_sourceType);
            }
        }
    }

}
