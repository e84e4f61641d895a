package com.dalvato.service.request.connector;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.BAbstractPhoneBackupRequestConnector;

import java.util.ArrayList;
import java.util.Map;

/**
 * Fetches the device's location list. The only result reported is the list of received etags.
 */
public class BRequestGetLocationList extends BAbstractPhoneBackupRequestConnector {

    // ----------------------------------------------------------------------
    // Private constants
    // ----------------------------------------------------------------------

    /** Trace tag */
    private static final String TAG = BRequestGetLocationList.class.getName() + " - ";

    /** Debug mode */
    private static final boolean DEBUG = AppConfig.DEBUG & true;

    /** Debug mode : if set simulates the server response */
    private static boolean DEBUG_SIMULATE_RESPONSE =  true;

    /** Array tag */
    private static final String ARRAY_ELEMENT = "array";

    /** Location tag */
    private static final String LOCATION_ELEMENT = "Location";

    /** Latitude tag */
    private static final String LATITUDE_ELEMENT = "latitude";

    /** Longitude tag */
    private static final String LONGITUDE_ELEMENT = "longitude";

    /** Accuracy tag */
    private static final String ACCURACY_ELEMENT = "accuracy";

    /** Etag attribute */
    private static final String ETAG_ATTRIBUTE = "etag";

    /** URL attribute */
    private static final String URL_ATTRIBUTE = "url";

    // ----------------------------------------------------------------------
    // Private properties
    // ----------------------------------------------------------------------

    /** List of location of the phone */
    private ArrayList _locations;

    /** Current location */
    private TLocation _currentLocation;

    /** Response value: etags of the received locations separated by ';' */
    private String _responseValue;

    // ----------------------------------------------------------------------
    // Protected methods
    // ----------------------------------------------------------------------

    /**
     * @see CommonRequestConnector#getServiceUrl()
     */
    @Override
    public String getServiceUrl()
    {
        // Service URL
        return getUrlValue("data1");
    }

    /**
     * @see CommonRequestConnector#getMethod()
     */
    @Override
    public int getMethod()
    {
        // Simulate a server response to test the tag parsing
        if (DEBUG_SIMULATE_RESPONSE)
        {
            // With DEBUG_SIMULATE_RESPONSE set, which it is here, this always returns 4 instead of
            // 0.
            return 4;
        }

        // Return method
        return 0;
    }

    /**
     * @see BAbstractPhoneBackupRequestConnector#isBasicAuthenticationRequired()
     */
    @Override
    protected boolean isBasicAuthenticationRequired()
    {
        // This request is always sent with basic authentication.
        return true;
    }

    // ----------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------

    /**
     * @see CommonRequestConnector#initialize()
     */
    @Override
    public void initialize()
    {
        // Call super class
        super.initialize();

        // Reset response
        _responseValue = null;

        // Reset locations
        _locations = new ArrayList();
    }

    /**
     * @see CommonSaxHandler#startElement(String, Map).
     */
    @Override
    public void startElement(String a_Name, Map a_Attributes)
    {
        if (ARRAY_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = ARRAY_ELEMENT;
        }
        else if (LOCATION_ELEMENT.equalsIgnoreCase(a_Name))
        {
            // _current names the element whose text dataElement will receive next.
            _current = LOCATION_ELEMENT;

            // Create new location
            _currentLocation = new TLocation();

            // Save attributes
            _currentLocation._etag =  (String) a_Attributes.get(ETAG_ATTRIBUTE);
            // Etag and url come from the attributes of the Location element; the coordinates come
            // from its child elements.
            _currentLocation._url = (String) a_Attributes.get(URL_ATTRIBUTE);
        }
        else if ("deviceId".equalsIgnoreCase(a_Name))
        {
            _current = "deviceId";
        }
        else if (LATITUDE_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = LATITUDE_ELEMENT;
        }
        else if (LONGITUDE_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = LONGITUDE_ELEMENT;
        }
        else if (ACCURACY_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = ACCURACY_ELEMENT;
        }
        else
        {
            // Call super class
            super.startElement(a_Name, a_Attributes);
        }

        Log.d("CLONEPHONE_SRV", TAG + "startElement - current: " + a_Name);
    }

    /**
     * This method is called by the default handler each time an the sax parser meet the end element
     *
     * @param a_Name
     *            : Name of the current element
     */
    @Override
    public void endElement(String a_Name)
    {
        if (a_Name.equalsIgnoreCase(LOCATION_ELEMENT))
        {
            // Save location
            _locations.add(_currentLocation);

            // Constitute response
            if (_responseValue != null)
            {
                // Etags are joined with ';' in arrival order. For example, three locations give
                // "e1;e2;e3". A missing etag after the first is appended as the text "null".
                _responseValue = _responseValue + ";" + _currentLocation._etag;
            }
            else
            {
                _responseValue = _currentLocation._etag;
            }

            // Clearing _current makes text between locations get ignored.
            _current = null;
        }
        else
        {
            super.endElement(a_Name);
        }

        Log.d("CLONEPHONE_SRV", TAG + "endElement - current: " + a_Name);
    }

    /**
     * @see CommonSaxHandler#dataElement(String).
     */
    @Override
    public void dataElement(String a_Data)
    {
        if (a_Data != null // Data not null
                && _current != null) // _current not null
        {
            if (!_current.equalsIgnoreCase(ARRAY_ELEMENT) // Skip array element
                    && !_current.equalsIgnoreCase(LOCATION_ELEMENT) // Skip location element
                    && !_current.equalsIgnoreCase("deviceId")) // Skip deviceId element
            {
                if (_current.equalsIgnoreCase(LATITUDE_ELEMENT))
                {
                    // Latitude, longitude and accuracy are stored as raw text and never parsed as
                    // numbers.
                    _currentLocation._latitude = a_Data;
                }
                else if (_current.equalsIgnoreCase(LONGITUDE_ELEMENT))
                {
                    _currentLocation._longiude = a_Data;
                }
                else if (_current.equalsIgnoreCase(ACCURACY_ELEMENT))
                {
                    _currentLocation._accuracy = a_Data;
                }
                else
                {
                    // Call super class
                    super.dataElement(a_Data);
                }
            }

            Log.d("CLONEPHONE_SRV", TAG + "dataElement - current: " + _current + " - a_Data: "
                    + a_Data);
        }
    }

    /**
     * @see CommonRequestConnector#saveResponse()
     */
    @Override
    public void saveResponse()
    {
        // The response is the joined etag string. It is null when no Location element was closed.
        if (!checkError())
        {
            // No error here
            _errorType = -1;

            // Save result to display
            setResponse(0, _responseValue,
                    _errorType, null);
        }
    }

    /**
     * @see BAbstractPhoneBackupRequestConnector#onResultNotModified()
     */
    @Override
    public void onResultNotModified()
    {}

    /**
     * @see BAbstractPhoneBackupRequestConnector#hasResponseToParse(java.io.InputStream)
     */
    @Override
    public boolean hasResponseToParse(java.io.InputStream a_Input) throws java.io.IOException
    {
        return (a_Input != null);
    }

    /**
     * @see BAbstractPhoneBackupRequestConnector#parseResponse(java.io.InputStream)
     */
    @Override
    public void parseResponse(java.io.InputStream a_Input)
    {
        // The response is not parsed
    }

    // ----------------------------------------------------------------------
    // Private data structure
    // ----------------------------------------------------------------------

    private class TLocation
    {
        /** Etag */
        public String _etag;

        public String _url;

        public String _latitude;

        public String _longiude;

        public String _accuracy;
    }
}
