/*
 * Fetches the account's storage summary from the server and stores it on the device. The inherited
 * XML callbacks drive the parse: startElement records which tag is open in the inherited _current
 * field, and dataElement parses that tag's text into the TNode that initialize creates. When
 * checkError reports no error, saveResponse writes the numbers to shared preferences and then to
 * one Sync.Storage row per type code (2, 16, 32, 64, 4 and 8). The request uses basic
 * authentication and a no-cache header, and any non-null response stream is parsed.
 */
package com.dalvato.service.request.connector;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.request.BAbstractPhoneBackupRequestConnector;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.PreferencesManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class BRequestRetrieveOccupiedSpace extends BAbstractPhoneBackupRequestConnector
{
    private static final String TAG = BRequestRetrieveOccupiedSpace.class.getName() + " - ";

    /**
     * Extra gate on the verbose logging in dataElement; since "& true" leaves a boolean unchanged,
     * this always equals AppConfig.DEBUG.
     */
    private static final boolean DEBUG = AppConfig.DEBUG & true;
    
    private static final String STORAGE_ELEMENT = "storage";
    
    private static final String AVAILABLE_SPACE_ELEMENT = "availableSpace";
    
    private static final String USED_SPACE_ELEMENT = "usedSpace";
    
    private static final String SUMMARY_ELEMENT = "summary";
    
    private static final String AB_ELEMENT = "ab";
    
    private static final String CALENDAR_ELEMENT = "calendar";
    
    private static final String IMAGE_OCCUPIED_SPACE_ELEMENT = "imageUsedSpace";
    
    private static final String VIDEO_OCCUPIED_SPACE_ELEMENT = "videoUsedSpace";
    
    private static final String AUDIO_OCCUPIED_SPACE_ELEMENT = "audioUsedSpace";
    
    private static final String NB_IMAGE_ELEMENT = "imageNb";

    private static final String NB_VIDEO_ELEMENT = "videoNb";
    
    private static final String NB_AUDIO_ELEMENT = "audioNb";
    
    private static final String NB_CONTACT_ELEMENT = "contactNb";
    
    private static final String NB_EVENT_ELEMENT = "eventNb";
    
    private static boolean DEBUG_SIMULATE_RESPONSE = false;
    
    private static final int DEBUG_SIMULATE_AVAILABLE_SPACE = 100000;

    private static final int DEBUG_SIMULATE_USED_SPACE = 5000;
    
    private static final int DEBUG_SIMULATE_NB_IMAGE = 10;

    private static final int DEBUG_SIMULATE_NB_VIDEO = 3;
    
    private static final int DEBUG_SIMULATE_NB_AUDIO = 10;
    
    private static final int DEBUG_SIMULATE_NB_CONTACT = 32;
    
    private static final int DEBUG_SIMULATE_NB_EVENT = 67;

    private static final int DEBUG_SIMULATE_IMAGE_OCCUPIED_SPACE = 1000;

    private static final int DEBUG_SIMULATE_VIDEO_OCCUPIED_SPACE = 3000;
    
    private static final int DEBUG_SIMULATE_AUDIO_OCCUPIED_SPACE = 1000;
    
    /**
     * Holds the numbers parsed from the current response; initialize replaces it, so a field whose
     * element never appears in the response stays 0.
     */
    private TNode _currentNode;
    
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
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "initialize");
        super.initialize();
        // A fresh node keeps values from an earlier parse out of this one, because every field of
        // a new TNode starts at 0.
        _currentNode = new TNode();
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#getServiceUrl()
     */
    @Override
    public String getServiceUrl()
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getServiceUrl");
        // The endpoint is looked up in the inherited URL table under the key data4, with no path
        // or query added.
        return getUrlValue("data4");
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#startElement(java.lang.String,
     *      java.util.Map)
     */
    @Override
    public void startElement(String a_Name, Map a_Attributes)
    {
        // A recognised tag name is matched case-insensitively but stored as the canonical
        // constant, so dataElement can compare against a known spelling; an unknown tag is passed
        // to the base class.
        if (SUMMARY_ELEMENT.equalsIgnoreCase(a_Name))
        {
            // summary, storage, ab and calendar are recorded as current, but dataElement has no
            // branch for them, so their text falls through to the base class handler.
            _current = SUMMARY_ELEMENT;
        }
        else if (STORAGE_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = STORAGE_ELEMENT;
        }
        else if (AVAILABLE_SPACE_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = AVAILABLE_SPACE_ELEMENT;
        }
        else if (USED_SPACE_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = USED_SPACE_ELEMENT;
        }
        else if (AB_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = AB_ELEMENT;
        }
        else if (CALENDAR_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = CALENDAR_ELEMENT;
        }
        else if (IMAGE_OCCUPIED_SPACE_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = IMAGE_OCCUPIED_SPACE_ELEMENT;
        }
        else if (VIDEO_OCCUPIED_SPACE_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = VIDEO_OCCUPIED_SPACE_ELEMENT;
        }
        else if (AUDIO_OCCUPIED_SPACE_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = AUDIO_OCCUPIED_SPACE_ELEMENT;
        }
        else if (NB_IMAGE_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = NB_IMAGE_ELEMENT;
        }
        else if (NB_VIDEO_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = NB_VIDEO_ELEMENT;
        }
        else if (NB_AUDIO_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = NB_AUDIO_ELEMENT;
        }
        else if (NB_CONTACT_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = NB_CONTACT_ELEMENT;
        }
        else if (NB_EVENT_ELEMENT.equalsIgnoreCase(a_Name))
        {
            _current = NB_EVENT_ELEMENT;
        }
        else
        {
            super.startElement(a_Name, a_Attributes);
        }
        
        // Logs every start tag, whether recognised or not.
        if (AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "startElement - current: " + a_Name);
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#endElement(java.lang.String)
     */
    @Override
    public void endElement(String a_Name)        
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "endElement");
        // Tag closing is left entirely to the base class; _current is not cleared here, so it
        // keeps the last recognised name.
        super.endElement(a_Name);
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#dataElement(java.lang.String)
     */
    @Override
    public void dataElement(String a_Data)
    {
        if (DEBUG) if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "_current : " + _current);
        
        if(DEBUG)if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "a_Data : " + a_Data);

        // The text is parsed for whichever field _current names. Long.parseLong and
        // Integer.parseInt throw NumberFormatException on text that is not a plain integer,
        // including text with surrounding whitespace, so element text must be digits only (with an
        // optional sign).
        if (AVAILABLE_SPACE_ELEMENT.equalsIgnoreCase(_current))
        {  	
            _currentNode._availableSpace = Long.parseLong(a_Data);
        }
        else if (USED_SPACE_ELEMENT.equalsIgnoreCase(_current))
        {
            _currentNode._usedSpace = Long.parseLong(a_Data);
        }
        else if (IMAGE_OCCUPIED_SPACE_ELEMENT.equalsIgnoreCase(_current))
        {
            _currentNode._imageOccupiedSpace = Long.parseLong(a_Data);
        }
        else if (VIDEO_OCCUPIED_SPACE_ELEMENT.equalsIgnoreCase(_current))
        {
            _currentNode._videoOccupiedSpace = Long.parseLong(a_Data);
        }
        else if (AUDIO_OCCUPIED_SPACE_ELEMENT.equalsIgnoreCase(_current))
        {
            _currentNode._audioOccupiedSpace = Long.parseLong(a_Data);
        }
        else if (NB_IMAGE_ELEMENT.equalsIgnoreCase(_current))
        {
            // Item counts are parsed as int and byte sizes as long; a count above the int range
            // throws instead of being truncated.
            _currentNode._imageItemsNumber = Integer.parseInt(a_Data);
        }
        else if (NB_VIDEO_ELEMENT.equalsIgnoreCase(_current))
        {
            _currentNode._videoItemsNumber = Integer.parseInt(a_Data);
        }
        else if (NB_AUDIO_ELEMENT.equalsIgnoreCase(_current))
        {
            _currentNode._audioItemsNumber = Integer.parseInt(a_Data);
        }
        else if (NB_CONTACT_ELEMENT.equalsIgnoreCase(_current))
        {
            _currentNode._contactsNumber = Integer.parseInt(a_Data);
        }
        else if(NB_EVENT_ELEMENT.equalsIgnoreCase(_current))
        {
            _currentNode._eventsNumber = Integer.parseInt(a_Data);
        }
        else
        {
            // Text for any other tag, including the container tags, is handled by the base class.
            super.dataElement(a_Data);
        }
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#saveResponse()
     */
    @Override
    public void saveResponse()
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "saveResponse");
        // Nothing is stored and no response is set when checkError reports an error. On success
        // the database is written before setResponse publishes the result.
        if (!checkError())
        {
            saveInDatabase();
            setResponse(0, getResultToDisplay(), -1, null);
        }
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#getMethod()
     */
    @Override
    public int getMethod()
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getMethod");
        // Returns 0 normally and 4 only when DEBUG_SIMULATE_RESPONSE is set; that flag starts
        // false and is never assigned in this class.
        return ((DEBUG_SIMULATE_RESPONSE) ? 4 : 0);
    }
    
    private void saveInDatabase()
    {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "insertInDatabase");
        
        ContentResolver cr = null;
        ContentValues values= null;
        
        // The total is the sum of the five counts, for example 10 audio + 32 contacts + 67 events
        // + 10 images + 3 videos = 122, and it is stored as the number in the type 2 row.
        _currentNode._allItemsNumber = _currentNode._audioItemsNumber + _currentNode._contactsNumber
            + _currentNode._eventsNumber + _currentNode._imageItemsNumber + _currentNode._videoItemsNumber;
        
        // Preferences are written first, from the same parsed node, before any storage row is
        // touched.
        setRetrievePreferences();
        
        /******************************** STORAGE ALL ********************************/
        
         // add available space in database
        cr = _context.getContentResolver();
        
        // One ContentValues is reused for all six rows. Each block puts the same four keys (type,
        // availablespace, occupiedspace, number) and clears them afterwards.
        values= new ContentValues(4);
        values.put("type", 2);
        values.put("availablespace", _currentNode._availableSpace);
        values.put("occupiedspace", _currentNode._usedSpace);
        values.put("number", _currentNode._allItemsNumber);
        
        // update or create ?
        
        int j = cr.update(Sync.Storage.CONTENT_URI, values, "type=2", null);
        // update returns how many rows it changed. Zero means no row of this type exists yet, so
        // one is inserted; later runs then update that row instead of adding another.
        if(j == 0)
        {
            cr.insert(Sync.Storage.CONTENT_URI, values);
        }
	
        values.clear();
        
        
        /******************************** STORAGE AUDIO ********************************/
        values.put("type", 16);
        // Every per-type row repeats the account-wide available space; only the occupied space and
        // the count differ between rows.
        values.put("availablespace", _currentNode._availableSpace);
	    values.put("occupiedspace", _currentNode._audioOccupiedSpace);
	    values.put("number", _currentNode._audioItemsNumber);
	    
	    // update or create ?
	    j = cr.update(Sync.Storage.CONTENT_URI, values, "type=16", null);
	    if(j == 0)
	    {
	        cr.insert(Sync.Storage.CONTENT_URI, values);
	    }
	
        values.clear();
        
        /******************************** STORAGE IMAGE ********************************/
        values.put("type", 32);
        values.put("availablespace", _currentNode._availableSpace);
	    values.put("occupiedspace", _currentNode._imageOccupiedSpace);
	    values.put("number", _currentNode._imageItemsNumber);
	    
	    // update or create ?
	    j = cr.update(Sync.Storage.CONTENT_URI, values, "type=32", null);
	    if(j == 0)
	    {
	        cr.insert(Sync.Storage.CONTENT_URI, values);
	    }
		
        values.clear();
        
        /******************************** STORAGE VIDEO ********************************/
        values.put("type", 64);
        values.put("availablespace", _currentNode._availableSpace);
		values.put("occupiedspace", _currentNode._videoOccupiedSpace);
		values.put("number", _currentNode._videoItemsNumber);
		
        // update or create ?
        j = cr.update(Sync.Storage.CONTENT_URI, values, "type=64", null);
	    if(j == 0)
	    {
	        cr.insert(Sync.Storage.CONTENT_URI, values);
	    }
		
        values.clear(); 
		
		/******************************** STORAGE CONTACT ********************************/
        values.put("type", 4);
        // The response carries no size for contacts or events, so their rows take the account-wide
        // used space as their occupied space.
        values.put("availablespace", _currentNode._availableSpace);
		// TODO : estimated occupied space
        values.put("occupiedspace", _currentNode._usedSpace);
		values.put("number", _currentNode._contactsNumber);
		
        // update or create ?
        j = cr.update(Sync.Storage.CONTENT_URI, values, "type=4", null);
	    if(j == 0)
	    {
	        cr.insert(Sync.Storage.CONTENT_URI, values);
	    }
		
        values.clear();
        
        /******************************** STORAGE EVENT ********************************/
        values.put("type", 8);
        values.put("availablespace", _currentNode._availableSpace);
		values.put("occupiedspace", _currentNode._usedSpace);
		values.put("number", _currentNode._eventsNumber);
		
        // update or create ?
        j = cr.update(Sync.Storage.CONTENT_URI, values, "type=8", null);
	    if(j == 0)
	    {
	        cr.insert(Sync.Storage.CONTENT_URI, values);
	    }
		
        values.clear();
    }

    private void setRetrievePreferences()
    {
	    boolean tmpHasSmallDataToRestore = false;
	    boolean tmpHasBigDataToRestore = false;

	    // Stored under Settings/AvailableSpaceAll, overwriting the previous value on every
	    // successful retrieve.
	    PreferencesManager.setLong(_context, "Settings", "AvailableSpaceAll", _currentNode._availableSpace); 

	    // Quick restore is enabled when contacts or events are present. With contacts 0 and events
	    // 5 it is true; with both at 0 it is false.
	    if (_currentNode._contactsNumber != 0 || _currentNode._eventsNumber != 0)
	    {
	        tmpHasSmallDataToRestore = true;
	    }

	    PreferencesManager.setBoolean(_context, "Settings", "QuickRestoreEnable", tmpHasSmallDataToRestore);

	    // Full restore is enabled when any of the three media counts is non-zero. A response that
	    // has only contacts and events sets it to false.
	    if (_currentNode._imageItemsNumber != 0 || _currentNode._videoItemsNumber != 0 || _currentNode._audioItemsNumber != 0)
	    {
	        tmpHasBigDataToRestore = true;
	    }

	    PreferencesManager.setBoolean(_context, "Settings", "FullRestoreEnable", tmpHasBigDataToRestore);
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#onResultNotModified()
     */
    @Override
    public void onResultNotModified()
    {
        // A not-modified result only logs, so the stored rows and preferences keep their earlier
        // values.
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResultNotModified");
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#hasResponseToParse(java.io.InputStream)
     */
    @Override
    public boolean hasResponseToParse(InputStream is) throws IOException
    {
        // Any non-null stream counts as having a response to parse, even one with no bytes.
        return (is != null);
    }
    
    /**
     * 
     * @see com.dalvato.service.request.BAbstractPhoneBackupRequestConnector#getHeaders(java.util.Map)
     */
    @Override
    public void getHeaders(Map a_Headers){
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "getHeaders");
        // make sure to not use the http cache
        a_Headers.put("Cache-Control", "no-cache");
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "Cache-Control added in header ");
        // Cache-Control is put into the map before the base class adds its own headers to the same
        // map.
        super.getHeaders(a_Headers);
    }
    
    /**
     * Plain holder for one response's numbers: sizes are long, counts are int, and all default to
     * 0.
     */
    private class TNode
    {
        public long _availableSpace;
        public long _usedSpace;
        public long _imageOccupiedSpace;
        public long _videoOccupiedSpace;
        public long _audioOccupiedSpace;
        public int _imageItemsNumber;
        public int _videoItemsNumber;
        public int _audioItemsNumber;
        public int _contactsNumber;
        public int _eventsNumber;
        /**
         * Not parsed from the response; saveInDatabase computes it as the sum of the other five
         * counts.
         */
        public int _allItemsNumber;
    }
    
}
