package com.dalvato.service.devices;

import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class loads and parses the XML of device resolutions in order to check
 * if the current device is compliant or not
 */
public class DeviceComplianceParserConfig extends AbstractParserConfig {

	/** Tag TAG */
    private static final String TAG = "ComplianceParserConfig - ";
	private static final String XML_FILE = "res/xml/device_compliance.xml";
    
    protected static final int  TAG_UNKNOWN = 0;
    protected static final int  TAG_RESOLUTION = 1;
    
    /**
     * Sizes in pixels, compared directly with the display. An attribute missing from the XML
     * leaves its field at 0.
     */
    public static class TResolutionClass
    {
        public int  _height;
        public int  _width;
    };
    
    protected int  _currentTag;
    protected TResolutionClass  _currentComponent;
    protected ArrayList  _resolutions = new ArrayList();

    /**
     * Constructor of "DeviceComplianceParserConfig" class
     * @param a_context
     */
	public DeviceComplianceParserConfig( Context a_context )
	{
		super(a_context, XML_FILE);
	}
	
    public List getResolutions()
    {
        return _resolutions;
    }
    
    /**
     * Checks if the current device is compliant to the list of given resolutions 
     * @param a_context
     * @return
     */
    public boolean isCompliant(Context a_context)
    {
        // An empty or missing list makes every device compliant. Otherwise width and height must
        // both equal one entry, in the display's current orientation: a 480x800 entry does not
        // match a display reported as 800x480.
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"isCompliant");
        
        boolean result = false;
        
        // test if we have some resolutions
        if( _resolutions != null
        &&  _resolutions.size() > 0 )
        {
            WindowManager wm = (WindowManager) a_context.getSystemService(Context.WINDOW_SERVICE);
            int displayWidth = wm.getDefaultDisplay().getWidth();
            int displayHeight = wm.getDefaultDisplay().getHeight();
            
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"isCompliant: device resolution is "+displayWidth+"x"+displayHeight);
            
            for( Iterator it = _resolutions.iterator(); !result && it.hasNext(); )
            {
                TResolutionClass resolution = (TResolutionClass) it.next(); 
                if( resolution._width == displayWidth 
                && resolution._height == displayHeight )
                {
                    result = true;
                }
            }
        }
        else
        {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"isCompliant: defaulting to TRUE.");
            // we don't have the information, so we assume the device is compliant
            result = true;
        }

        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"isCompliant: result = "+result);
        return result;
    }    
  
    /**
     * Parses XML file and loads the contents
     * Calls the xml parser handler implementation
     */
    @Override
    public void startElement( String a_Name, Map a_Attributes )      
    {
        // Element names are compared ignoring case, but the attribute keys "width" and "height"
        // must match exactly.
        if ( a_Name.equalsIgnoreCase("resolution") )
        {
            _currentTag = TAG_RESOLUTION;
            _currentComponent = new TResolutionClass();
            
            if( a_Attributes.containsKey("width") )
            {
                // A non-numeric value throws NumberFormatException out of startElement.
                _currentComponent._width = Integer.parseInt((String)a_Attributes.get("width"));
            }
            if( a_Attributes.containsKey("height") )
            {
                _currentComponent._height = Integer.parseInt((String)a_Attributes.get("height"));
            }
        }
    }

    @Override
    public void dataElement(String a_Data)
    {
    }      

    
    @Override
    public void endElement(String a_Name)   
    {
        if ( a_Name.equalsIgnoreCase("resolution") )
        {
            // Entries are appended in document order, and duplicates are kept.
            _resolutions.add( _currentComponent );
            
            _currentTag = TAG_UNKNOWN;
            _currentComponent = null;
        }
    } 
    
}
