/*
 * Reads the service-factory XML resource with a pull parser and feeds each element nested inside a
 * services element, with its attributes, to the inherited startElement and endElement callbacks.
 * The services element itself is not forwarded, and tags outside it are ignored.
 */
package com.dalvato.service;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.ee.clonephone.R;

// /////////////////////////////////////////////////////////////////////////////
//
// CLASS
//
// /////////////////////////////////////////////////////////////////////////////
public class DeviceServiceParserConfig
	extends ServiceParserConfig {

	// ------------------------------------------------------------------------
	// IMPLEMENTS METHODS Of ServiceParserConfig
	// ------------------------------------------------------------------------
	@Override
	public void loadAndParse(Object a_Ressources) {

		// A null Resources argument leaves the configuration untouched.
		Resources res = (Resources)a_Ressources;

		if ( res != null ) {

			XmlResourceParser xpp = res.getXml(R.xml.servicefactory);

			try {

				int eventType = xpp.getEventType();
				boolean bStartParsing = false;

				while ( eventType != XmlPullParser.END_DOCUMENT ) {

					if ( (eventType == XmlPullParser.START_DOCUMENT) ) {

					} else if ( eventType == XmlPullParser.END_DOCUMENT ) {

					} else if ( eventType == XmlPullParser.START_TAG ) {

						// Tag names match case-insensitively; any closing services tag turns the
						// flag off, so after a nested services element ends, its later siblings
						// are skipped. Example: a services element holding one service tag with
						// name="a" yields startElement("service", {name=a}) then
						// endElement("service").
						if ( xpp.getName().equalsIgnoreCase("services") ) {
							bStartParsing = true;
						} else if ( bStartParsing == true ) {

							HashMap<String, String> attributes = new HashMap<String, String>();

							// Attributes are collected by name into an unordered map, so name="a"
							// enable="true" becomes {name=a, enable=true}.
							for ( int i = 0; i < xpp.getAttributeCount(); i++ ) {
								attributes.put(	xpp.getAttributeName(i), xpp.getAttributeValue(i));
							}

							if (AppConfig.DEBUG) {
							    Log.d("CLONEPHONE_SRV", "<" + xpp.getName() + " " + attributes + " >");
							}

							startElement(xpp.getName(), attributes);
						}

					} else if ( eventType == XmlPullParser.END_TAG ) {

						if ( xpp.getName().equalsIgnoreCase("services") ) {
							bStartParsing = false;
						} else if ( bStartParsing == true ) {
						    if (AppConfig.DEBUG) {
						        Log.d("CLONEPHONE_SRV", "</" + xpp.getName() + ">");
						    }
							endElement(xpp.getName());
						}

					}

					eventType = xpp.next();
				} // while()

			} catch (IOException ex) {
				// A read or syntax error stops parsing; elements already passed to startElement
				// stay applied.
				Log.e("CLONEPHONE", "SyncConfig", ex);
			} catch (XmlPullParserException ex) {
				Log.e("CLONEPHONE", "SyncConfig", ex);
			}
		}
	}
}
