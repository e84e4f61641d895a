/*
 * Opens an XML asset through the context's asset manager and walks it with a pull parser, turning
 * each start tag into a startElement call with its attributes in a map and each end tag into an
 * endElement call. Subclasses receive these IXmlEvent callbacks and build their state from them.
 * The context and file name come from the constructor. An empty name, a missing file or a parse
 * error is only logged in debug builds. An error stops the walk, and callbacks already made stand.
 */
package com.dalvato.service.devices;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.xml.IXmlEvent;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse XML and trigger event
 */
public abstract class AbstractParserConfig implements IXmlEvent {
	private static final String TAG = "AbstractParserConfig - ";

    protected Context _context;
    protected XmlResourceParser _parser;
    protected String _xmlFile;

    protected AbstractParserConfig(Context a_context, String a_xmlFile) {
        _context = a_context;
        _xmlFile = a_xmlFile;
    }

    public void loadAndParse() {
    	// A null or empty name makes no callbacks at all.
    	if (TextUtils.isEmpty(_xmlFile)) {
    		if (AppConfig.DEBUG) {
        		Log.e("CLONEPHONE", TAG + "loadAndParse a_XmlRessourceName EMPTY");
    		}
    	} else {
    		int eventType;

    		try {
                _parser = _context.getAssets().openXmlResourceParser(_xmlFile);
    		} catch (IOException e) {
        		if (AppConfig.DEBUG) {
            		Log.w("CLONEPHONE", TAG + "loadAndParse - " + _xmlFile + " not found");
    			}
    			return;
    		}

    		if (_parser != null) {
    			try {
    				for (eventType = _parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
    						eventType = _parser.next()) {
    					// Text, comments and the document start produce no callback and are
    					// skipped.
    					if (eventType == XmlPullParser.START_DOCUMENT
    							|| eventType == XmlPullParser.END_DOCUMENT) {
    						continue;
    					}
    					if (eventType == XmlPullParser.START_TAG) {
    						// A fresh map is built for each start tag; for example <account
    						// type="x" name="y"/> yields startElement("account", {type=x, name=y})
    						// followed at once by endElement("account").
    						HashMap<String, String> tags = new HashMap<String, String>();
    						for (int i = 0; i < _parser.getAttributeCount(); i++) {
    							tags.put(_parser.getAttributeName(i), _parser
    									.getAttributeValue(i));
    						}
                    		if (AppConfig.DEBUG) {
                            	Log.d("CLONEPHONE_SRV", "<" + _parser.getName()
                            			+ " " + tags + " >");
                    		}
    						startElement(_parser.getName(), tags);
    					} else if (eventType == XmlPullParser.END_TAG) {
    						if (AppConfig.DEBUG) {
                            	Log.d("CLONEPHONE_SRV", "</" + _parser.getName()
                                		+ ">");
    						}
    						endElement(_parser.getName());
    					}
    				}
    			} catch (IOException e) {
            		// Any I/O or parse failure ends the loop; later elements are never reported.
            		if (AppConfig.DEBUG) {
    					Log.e("CLONEPHONE", TAG + "loadAndParse", e);
    				}
    			} catch (XmlPullParserException e) {
            		if (AppConfig.DEBUG) {
    					Log.e("CLONEPHONE", TAG + "loadAndParse", e);
    				}
    			}
    		}
    	}
    }
}
