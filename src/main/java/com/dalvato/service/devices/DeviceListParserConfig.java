package com.dalvato.service.devices;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class loads and parses the XML of devices  in order to identify
 * if the current device is compliant or not
 */
public class DeviceListParserConfig 
{
	private static final String TAG = "DeviceListParserConfig - ";

	/** xml file for default account */
    private static final String DEFAULT_XML_DEVICES_LIST = "res/xml/devices_list.xml";

    /**
     * Currently parsed Device
     */
    protected Device  _currentDevice;
    
    /**
     * Name of the default device class
     */
    protected String _defaultDeviceClass;

    /**
     * List of Device object references
     */
    protected List  _devicesList = new ArrayList();
    
    /**
     * Loads and parses device xml file and fills the device list object 
     * @param a_Context
     */
    public void loadAndParse(Context a_Context)
    {
        // Parses the bundled device list. New entries are added after any already in _devicesList,
        // because the list is never cleared.
        loadAndParse(a_Context, DEFAULT_XML_DEVICES_LIST);
    }    

    /**
     * Loads and parses XML file and fills the device list object 
     * @param a_Context
     * @param a_XmlRessourceName
     */
    public void loadAndParse(Context a_Context, String a_XmlRessourceName)
    {
        // we don't load if it's empty
        if( TextUtils.isEmpty(a_XmlRessourceName) )
        {
            // An empty or null name leaves the list unchanged and opens nothing.
            if (AppConfig.DEBUG) Log.e("CLONEPHONE", TAG+"loadAndParse a_XmlRessourceName EMPTY");
            return;
        }

        XmlResourceParser parser = null;
        
        try
        {
            // The file is opened as a compiled XML resource from the package, so the path must
            // name the packaged res/xml file.
            parser = a_Context.getAssets().openXmlResourceParser(a_XmlRessourceName);
        }
        catch (IOException ex)
        {
            if (AppConfig.DEBUG) Log.w("CLONEPHONE", TAG+"loadAndParse - "+a_XmlRessourceName+" not found");
            // A missing file only leaves the list empty, and getDeviceAuthorized then returns
            // null.
            return;
        }

        // couldn't load the file ?
        if( parser == null )
        {
            return;
        }
        
        // parse the XML file
        try
        {
            int eventType = parser.getEventType();
            // Only the devices, device and account start tags and the device end tag have any
            // effect. Every other event is skipped.
            while( eventType != XmlPullParser.END_DOCUMENT)
            {
                switch( eventType )
                {
                    // nothing to parse at startup
                    case XmlPullParser.START_DOCUMENT   :
                        break;

                    // if a tag starts then test the tag name to know which type it is
                    case XmlPullParser.START_TAG 		:
                    	
                        // The default class is read from the devices start tag, so it only applies
                        // to device elements that come after it.
                        if (parser.getName().equalsIgnoreCase("devices"))
                    	{
                            for( int i = 0; i < parser.getAttributeCount(); i++) 
                            {
                                String paramName = parser.getAttributeName(i);
                                if( paramName.equalsIgnoreCase("deviceclass") )
                                {
                                    // save the current device class
                                	_defaultDeviceClass = parser.getAttributeValue(i);
                                }
                            }
                    	}
                        else if (parser.getName().equalsIgnoreCase("device"))
                    	{
                            // Each device start tag replaces the current device. A device with no
                            // matching end tag is dropped.
                            _currentDevice = new Device();

                            for( int i = 0; i < parser.getAttributeCount(); i++) 
                            {
                                String paramName = parser.getAttributeName(i);
                                if( paramName.equalsIgnoreCase("model") )
                                {
                                    _currentDevice.setDeviceModel(parser.getAttributeValue(i));
                                }
                                else if( paramName.equalsIgnoreCase("manufacturer") )
                                {
                                    _currentDevice.setDeviceManufacturer(parser.getAttributeValue(i));
                                }
                                else if( paramName.equalsIgnoreCase("deviceclass") )
                                {
                                    // save the current device class
                                    _currentDevice.setDeviceClass(parser.getAttributeValue(i));
                                }
                                else if( paramName.equalsIgnoreCase("embedded") )
                                {
                                    // save the embedded flag for the current device
                                    String embedded = parser.getAttributeValue(i);
                                    // Only "false", in any case, clears the flag, and any other
                                    // value sets it. Without the attribute the Device keeps its
                                    // own default.
                                    if (embedded != null && "false".equalsIgnoreCase(embedded) ) 
                                    {
                                        _currentDevice.setEmbedded(false);
                                    } else {
                                        _currentDevice.setEmbedded(true);
                                    }
                                }
                            }
                            
                            // if no device class, we assign the default one
                            if (TextUtils.isEmpty(_currentDevice.getDeviceClass()) ) 
							{
	                            // if a default class has been defined...
	                            if( !TextUtils.isEmpty(_defaultDeviceClass) )
	                            {
	                            	// A device's own deviceclass wins. The default fills in only
	                            	// when that is null or empty.
	                            	_currentDevice.setDeviceClass(_defaultDeviceClass);
	                            }
	                            else
	                            {
	                                // With neither class, the device is still added without a
	                                // class, and this is logged only in debug builds.
	                                if (AppConfig.DEBUG) Log.e("CLONEPHONE", TAG+"loadAndParse no device class for this item getDeviceModel "
	                                		+_currentDevice.getDeviceModel()+" getDeviceManufacturer "+_currentDevice.getDeviceManufacturer());
	                            }
							}
                    	}
                        else if (parser.getName().equalsIgnoreCase("account"))
                    	{
                            // if we have to parse results for an account
                            if (_currentDevice != null)
                            {
                            	// we parse it
                            	_currentDevice.setContactAccount( ContactAccountParserConfig.parseContactAccount(a_Context, parser) );
                            	
                            	// retrieve the current account name installed on the device
                                if (_currentDevice.getContactAccount() != null &&
                                	_currentDevice.getContactAccount().name != null && _currentDevice.getContactAccount().name.equals("*")) 
                    			{
                                	// An account outside any device element is ignored. The parser
                                	// object itself is handed over, so the loop resumes from
                                	// wherever parseContactAccount leaves it. A name of "*" is
                                	// then resolved against the phone.
                                	Boolean result = _currentDevice.getContactAccount().retrieveAccountName();
                                	if (!result)
                                    {
                                        // A failed lookup is only logged, and the device keeps its
                                        // account.
                                        if (AppConfig.DEBUG) Log.e("CLONEPHONE", TAG+"cannot retrieveAccountName");
                                    }
                                    else if (AppConfig.DEBUG)
                                    {
                                        Log.e("CLONEPHONE", TAG+"retrieveAccountName "+_currentDevice.getContactAccount().name);
                                    }
                                    
								}
                            }
                    	}
                        break;

                    // if a tag ends then test the tag name to know which type it was
                    case XmlPullParser.END_TAG   	: 
                        if (parser.getName().equalsIgnoreCase("device"))
                        {
                        	// A device only reaches the list here, so a document cut off inside a
                        	// device element loses that device.
                        	_devicesList.add(_currentDevice);
                        	_currentDevice = null;
                        }
                        break;
                        
                    // text between tags is ignored
                    case XmlPullParser.TEXT          :
                        break;
                        
                    // default case
                    default:
                        break;
                }
                
                eventType = parser.next();
            }
        }
        catch (IOException ex)
        {
            // A parse error ends the loop and is logged only in debug builds. Devices completed
            // before the error stay in the list, so a damaged file gives a partial list rather
            // than none.
            if (AppConfig.DEBUG) Log.e("CLONEPHONE", TAG+"loadAndParse", ex);
        }
        
        catch (XmlPullParserException ex)
        {
            if (AppConfig.DEBUG) Log.e("CLONEPHONE", TAG+"loadAndParse", ex);
        }
    }

    /**
     * List of devices
     * @return
     */
    public List getDevicesList()
    {
        // Returns the field itself, so changes made by the caller affect later lookups on this
        // instance.
        return _devicesList;
    }
    
    /**
     * Determines if the device is authorized or not
     * 
     * @param a_Context
     * 
     * @return device description object if the device authorized
     */
    public static Device getDeviceAuthorized(Object a_Context)
    {
        // Parses the whole file on every call and returns the first entry in file order that
        // matches the phone, so specific entries must come before wildcard ones. Returns null when
        // the list is empty, when the phone reports neither model nor manufacturer, or when
        // nothing matches.
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"getDeviceAuthorized ");

        // get device list from xml resources file
        DeviceListParserConfig oDeviceListParserConfig = new DeviceListParserConfig();
        // a_Context must be a Context; any other object throws ClassCastException here.
        oDeviceListParserConfig.loadAndParse((Context) a_Context);
        
        // get device list size
        int iDeviceListSize = oDeviceListParserConfig.getDevicesList().size();
        
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"getDeviceAuthorized device list size "+iDeviceListSize);

        // check if not empty
        if(iDeviceListSize > 0)
        {
            // not empty
            
            // get device model name on the phone
            String strDeviceModel = BAndroidDevice.getDeviceModel();
            
            // get device manufacturer name on the phone
            String strDeviceManufacturer = BAndroidDevice.getDeviceManufacturer();
            
            // The phone counts as unidentified only when both values are empty.
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"getDeviceAuthorized "
                    +" current device model name : "+strDeviceModel
                    +" manufacturer "+strDeviceManufacturer);

            // check if the device information is available
            if( TextUtils.isEmpty(strDeviceModel) && TextUtils.isEmpty(strDeviceManufacturer) )
            {
                // can't identify the device
                if (AppConfig.DEBUG) Log.e("CLONEPHONE", TAG+"getDeviceAuthorized "
                		+" AndroidDeviceFactory.createDevice FAILED");
                
                
            }
            else
            {
                // look for the current device in the list
                for( int i=0; i < iDeviceListSize; i++ )
                {
                    // An entry's model or manufacturer that is empty or "*" matches anything, and
                    // other values are compared ignoring case. For example, model "X1" with
                    // manufacturer "*" matches a phone reporting model "x1" from any manufacturer.
                    boolean bIsSameModelName = false;

                    // Null entries are skipped.
                    Device deviceTmp = (Device) oDeviceListParserConfig.getDevicesList().get(i);
                    
                    // check if an object device exist for current index
                    if( deviceTmp != null )
                    {
                        // extract other properties to compare
                        String strTemp1 = deviceTmp.getDeviceModel();
                        String strTemp2 = deviceTmp.getDeviceManufacturer();
                        
                        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"getDeviceAuthorized "
                                +" device model name : "+strTemp1
                                +" manufacturer "+strTemp2);
                        
                        // check if model name defined
                        if(TextUtils.isEmpty(strTemp1) || "*".equals(strTemp1) )
                        {
                            // model name null or equals "*" then same model name
                            bIsSameModelName = true;
                        }
                        else
                        {
                            // check if device model name defined in xml file equal to the current device model name
                            if( strDeviceModel.compareToIgnoreCase(strTemp1) == 0)
                            {
                                if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"getDeviceAuthorized "
                                        +" device found : ");
                                bIsSameModelName = true;
                            }
                        }
                        
                        // check if manufacturer name defined
                        if(TextUtils.isEmpty(strTemp2) || "*".equals(strTemp2))
                        {
                            // manufacturer name null or equals "*" then no need to check if same manufacturer
                            if(bIsSameModelName)
                            {
                                // same device model name
                                if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"getDeviceAuthorized "
                                        +" device found : ");

                                // return current device
                                return deviceTmp;
                            }
                            else
                            {
                                // A mismatch does not stop the search, which continues with the
                                // next entry.
                                if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"getDeviceAuthorized "
                                        +" device not found");
                            }
                        }
                        else
                        {
                            // check if device model name and device manufacturer name are the same
                            if( bIsSameModelName &&
                                    strDeviceManufacturer.compareToIgnoreCase(strTemp2) == 0)
                            {
                                if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"getDeviceAuthorized "
                                        +" device found : ");

                                // same device model name and same device manufacturer name
                                // return current device
                                return deviceTmp;
                            }
                        }
                    }
                }
            }
        }
        else
        {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG+"getDeviceAuthorized no device defined ");
        }
        
        return null;
    }
}
