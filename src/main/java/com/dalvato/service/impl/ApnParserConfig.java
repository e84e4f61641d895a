/*
 * Loads APN entries from the packaged XML asset and uses them to steer the device's preferred APN.
 * loadAndParse must run first to fill _apn, and match finds an entry by APN name ignoring case.
 * checkAndSetValidApn compares the current APN with the list. On a mismatch it makes the first
 * listed entry preferred and then waits for the connection to come back.
 */
package com.dalvato.service.impl;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApnParserConfig {

    private static final String TAG = ApnParserConfig.class.getSimpleName() + " - ";

    /**
     * Filled in document order by loadAndParse. It stays empty if the asset is missing and keeps
     * the entries parsed before any parse error.
     */
    protected List<Apn> _apn;
    /**
     * Holds the entry being built between an apn start tag and its end tag.
     */
    protected Apn _currentApnComponent;
    
    public ApnParserConfig() {
        _apn = new ArrayList<Apn>();
    }
    
    public void loadAndParse( Context context ) {
        XmlResourceParser parser;
        
        try {
            // Opens the compiled XML from the package assets by path. If the file is missing, the
            // list stays empty and the method returns without an error log.
            parser = context.getAssets().openXmlResourceParser("res/xml/apns_list.xml");
        } catch (IOException ioException) {
            if( AppConfig.DEBUG ) {
                Log.d("CLONEPHONE_SRV", TAG + "loadAndParse - res/xml/apns_list.xml not found");
            }
            return;
        }
        
        try {
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // Only the name, proxy and port attributes are read, with their names compared
                    // ignoring case. The name fills both mName and mApn, which is the value match
                    // compares.
                    if (parser.getName().equalsIgnoreCase("apn")) {
                        _currentApnComponent = new Apn( context );
                        for (int i=0; i<parser.getAttributeCount(); i++) {
                            String paramName = parser.getAttributeName(i);
                            if ( paramName.equalsIgnoreCase("name") ) {
                                _currentApnComponent.mName = parser.getAttributeValue(i);
                                _currentApnComponent.mApn = _currentApnComponent.mName;
                            }
                            else if ( paramName.equalsIgnoreCase("proxy") ) {
                                _currentApnComponent.mProxy = parser.getAttributeValue(i);
                            }
                            else if ( paramName.equalsIgnoreCase("port") ) {
                                _currentApnComponent.mPort = parser.getAttributeValue(i);
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // An entry is appended only at its closing apn tag.
                    if ( parser.getName().equalsIgnoreCase("apn") ) {
                        _apn.add( _currentApnComponent );
                        _currentApnComponent = null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            Log.e("CLONEPHONE", "SyncConfig", e);
        } catch (XmlPullParserException e) {
            Log.e("CLONEPHONE", "SyncConfig", e);
        }
    }
    
    public List<Apn> getApnComponents() {
        return _apn;
    }
    
    public boolean isEmpty() {
        return _apn.isEmpty();        
    }
    
    /**
     * Returns the first entry whose mApn equals the argument's ignoring case, or null. Entries
     * with a null mApn are skipped, and a null mApn in the argument matches nothing.
     */
    public Apn match( Apn a_Apn ) {
        Apn oRetApn = null;
        
        if ( a_Apn != null && _apn != null ) {
            for ( int i = 0; i < _apn.size(); i++ ) {
                if ( _apn.get( i ) != null && _apn.get( i ).mApn != null )
                {
                    if ( _apn.get( i ).mApn.equalsIgnoreCase( a_Apn.mApn ) ) {
                        oRetApn = _apn.get( i );
                        break;
                    }
                }
            }
        }
        
        return oRetApn;
    }
    
    public void checkAndSetValidApn(Context context, PhoneStateManager.PhoneStateShareObject a_PhoneStateShareObject )
    {
        if (AppConfig.DEBUG) {
            Log.v("CLONEPHONE_SRV", TAG + "setValidApn");
        }

        // Nothing happens when the list is empty or getWifi reports true. A null share object
        // counts as not on Wi-Fi, but then no reconnection wait follows.
        if ( !_apn.isEmpty() && ( a_PhoneStateShareObject == null ||  !a_PhoneStateShareObject.getWifi() ) ) {
            Apn a_Apn = new Apn(context);
            if ( a_Apn.loadCurrent() ) 
            {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "current APN is " + a_Apn.mName);
                }
                        
                Apn oApnToSet = match( a_Apn );
                        
                // A change is needed when no entry matches, or when the matched entry sets a proxy
                // or port that differs from the current one ignoring case. A null proxy or port in
                // the entry accepts any current value, while entry proxy "p1" against current "p2"
                // triggers a change.
                if ( oApnToSet == null ||
                    ( ( oApnToSet.mProxy != null &&
                        oApnToSet.mProxy.equalsIgnoreCase( a_Apn.mProxy ) == false ) ||
                        ( oApnToSet.mPort != null &&
                        oApnToSet.mPort.equalsIgnoreCase( a_Apn.mPort ) == false ) 
                    )
                ) {
                    // The first list entry is selected, not the matched one. setSelectedApn looks
                    // that entry up among the current provider rows by apn and proxy.
                    if ( _apn.get(0).setSelectedApn() ) {
                        if ( a_PhoneStateShareObject != null ) {
                            /* 
                             * in case the data bearer is up as we change the APN we wait 
                             * until we get a connected status again.  
                             */
                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE_SRV", TAG + "APN changed, waiting for network reconnection");
                            }

                            int i = 0;
                            // Sleeps 3 s before each check and stops once getConnected is true or
                            // after 7 sleeps, so the wait lasts between 3 and 21 seconds. An
                            // interrupt only cuts one sleep short and is logged.
                            do {
                                final long LACK_TIME = 3*1000;
                                
                                try {
                                    Thread.sleep( LACK_TIME );
                                } catch (InterruptedException e) {
                                    if (AppConfig.DEBUG) {
                                        Log.e("CLONEPHONE_SRV", TAG + "waitForApnSwitch", e);
                                    }
                                }
                            } while ( !a_PhoneStateShareObject.getConnected() && ++i < 7);
                        }
                    }
                }
                else {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "current APN matches one from resource file");
                    }                    
                }
            }
        }        
    }
}
