package com.dalvato.activity_ex;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dalvato.tools.VersionTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.ee.clonephone.R;

/**
 * Load the configuration for the activity to display in a sequence
 * The configuration is defined with an xml file (in resources)
 * 
 */
public class ActivityParserConfig {

	/**
	 * Suffix keeps the class name apart from the message in log lines.
	 */
	private static final String TAG = ActivityParserConfig.class.getSimpleName() + " - ";

	/** Current tag */
	private static final int TAG_UNKNOWN = 0;
	private static final int TAG_ACTIVITY = 1;

	private static final String TAG_NAME = "activity";
	private static final String ATTRIBUTE_ID = "id";
	private static final String ATTRIBUTE_CLASS = "class";
	private static final String ATTRIBUTE_CLASS_FACTORY = "classFactory";

	private static final String ATTRIBUTE_NEXT = "next";
	private static final String ATTRIBUTE_NEXT2 = "next2";
	private static final String ATTRIBUTE_NEXT3 = "next3";
	private static final String ATTRIBUTE_PREV = "prev";
	private static final String ATTRIBUTE_BACKGROUND = "background";
	private static final String ATTRIBUTE_TEXT = "text";
	private static final String ATTRIBUTE_INDEX_DISPLAY = "indexDisplay";
	private static final String ATTRIBUTE_NB_SLIDE = "nbSlide";

	private static final String ATTRIBUTE_PARAMETER = "parameter";
	private static final String ATTRIBUTE_SDKMIN = "sdkmin";

	protected int _currentTag;
	protected List<TActivityComponentClass> _activities = new ArrayList<TActivityComponentClass>();
	protected TActivityComponentClass _currentActivityComponent;

	/**
	 * Parser the configuration from the default xml file
	 * 
	 * @param a_Ressources
	 */
	public void loadAndParse(Resources a_Ressources) {
		// Same as passing R.xml.activityfactory explicitly.
		loadAndParse(a_Ressources, R.xml.activityfactory);
	}

	/**
	 * Parse the configuration from the passed xml file
	 * 
	 * @param a_Ressources getxml from this resource
	 * @param a_RessourceFile
	 */
	public void loadAndParse(Resources a_Ressources, int a_RessourceFile) {

		XmlResourceParser parser = a_Ressources.getXml(a_RessourceFile);
		String paramName, name = null, value = null;

		try {

			// Walks the whole document; tag and attribute names for <activity> are matched
			// case-insensitively.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				switch (eventType) {
					case XmlPullParser.START_TAG:

						// parser for the <activity> tag
						if (parser.getName().equalsIgnoreCase(TAG_NAME)) {
							_currentTag = TAG_ACTIVITY;

							// create an object for this activity
							_currentActivityComponent = new TActivityComponentClass();

							// Unknown attributes are ignored; if an attribute repeats, the last
							// value wins.
							for (int i = 0; i < parser.getAttributeCount(); i++) {
								paramName = parser.getAttributeName(i);
								if (paramName.equalsIgnoreCase(ATTRIBUTE_ID)) {
									_currentActivityComponent._id = parser.getAttributeValue(i);
								}

								else if (paramName.equalsIgnoreCase(ATTRIBUTE_CLASS)) {

									try {
										// An unresolved class name leaves _class as it was (null
										// unless classFactory already set it).
										_currentActivityComponent._class = Class.forName(parser.getAttributeValue(i));
									} catch (ClassNotFoundException e) {
										// nothing to do
									}
								} else if (paramName.equalsIgnoreCase(ATTRIBUTE_CLASS_FACTORY)) {

									try {
										// The factory class needs a public no-argument constructor
										// and must implement IClassFactory; the name it returns
										// becomes _class.
										Class oClassFactory = Class.forName(parser.getAttributeValue(i));

										IClassFactory oIClassFactory = (IClassFactory) oClassFactory.newInstance();

										_currentActivityComponent._class = Class.forName(oIClassFactory.getClassName());

									} catch (IllegalAccessException e) {
										Log.e("CLONEPHONE", TAG + "loadAndParse exception", e);
									} catch (InstantiationException e) {
										Log.e("CLONEPHONE", TAG + "loadAndParse exception", e);
									} catch (ClassNotFoundException e) {
										// nothing to do
									}
								} else if (paramName.equalsIgnoreCase(ATTRIBUTE_SDKMIN)) {
									// A value that is not an integer gives -1, which
									// canLaunchActivity treats as "no minimum".
									_currentActivityComponent._sdkminversion = parser.getAttributeIntValue(i, -1);
								} else if (paramName.equalsIgnoreCase(ATTRIBUTE_BACKGROUND)) {
									_currentActivityComponent._background = parser.getAttributeValue(i);
								} else if (paramName.equalsIgnoreCase(ATTRIBUTE_NEXT)) {
									_currentActivityComponent._next = parser.getAttributeValue(i);
								}

								else if (paramName.equalsIgnoreCase(ATTRIBUTE_NEXT2)) {
									_currentActivityComponent._next2 = parser.getAttributeValue(i);
								}

								else if (paramName.equalsIgnoreCase(ATTRIBUTE_NEXT3)) {
									_currentActivityComponent._next3 = parser.getAttributeValue(i);
								}

								else if (paramName.equalsIgnoreCase(ATTRIBUTE_PREV)) {
									_currentActivityComponent._prev = parser.getAttributeValue(i);
								} else if (paramName.equalsIgnoreCase(ATTRIBUTE_TEXT)) {
									_currentActivityComponent._text = parser.getAttributeValue(i);
								} else if (paramName.equalsIgnoreCase(ATTRIBUTE_INDEX_DISPLAY)) {
									_currentActivityComponent._indexdisplay = parser.getAttributeValue(i);
								} else if (paramName.equalsIgnoreCase(ATTRIBUTE_NB_SLIDE)) {
									_currentActivityComponent._nbslide = parser.getAttributeValue(i);
								}
							}
						}

						if (parser.getAttributeCount() > 0) {

							// parser for the <parameter> tag
							if (parser.getName().equalsIgnoreCase(ATTRIBUTE_PARAMETER)
									&& _currentTag == TAG_ACTIVITY) {
								name = null;

								value = null;

								for (int i = 0; i < parser.getAttributeCount(); i++) {
									paramName = parser.getAttributeName(i);
									// Unlike the activity attributes, "name" and "value" are
									// matched case-sensitively.
									if (paramName.equals("name")) {
										name = parser.getAttributeValue(i);
									} else if (paramName.equals("value")) {
										value = parser.getAttributeValue(i);
									}
								}

								// add the parameter to the current activity
								if (name != null && value != null) {
									// A parameter missing its name or value is dropped; a repeated
									// name replaces the earlier value.
									_currentActivityComponent._parameters.put(name, value);
								}
							}
						}

						break;
					case XmlPullParser.END_TAG:
						// Activities are added on their closing tag, so list order is document
						// order and the list index is the position the sequencer uses.
						if (parser.getName().equalsIgnoreCase(TAG_NAME)) {
							// save the current activity in the list of activity
							_activities.add(_currentActivityComponent);
							_currentTag = TAG_UNKNOWN;
							_currentActivityComponent = null;
						}

						break;
				}
			}

		} catch (IOException ex) {
			// On a parse error, activities already closed stay in the list, so a partial sequence
			// is returned.
			Log.e("CLONEPHONE", "SyncConfig", ex);
		} catch (XmlPullParserException ex) {
			Log.e("CLONEPHONE", "SyncConfig", ex);
		}
	}

	/**
	 * Get the component
	 * 
	 * @return
	 */
	public List<TActivityComponentClass> getServiceComponents() {
		// Returns the internal list itself; changes made by the caller show up here.
		return _activities;
	}

	/**
	 * This class contains the service componants definitions
	 */
	public static class TActivityComponentClass {
		/** Id for the recognition */
		public String _id;
		public String _next;
		public String _next2;
		public String _next3;
		public String _prev;
		public String _prev2;
		public String _background;
		public String _text;
		/**
		 * -1 (or any value <= 0) means the activity runs on every SDK level.
		 */
		protected int _sdkminversion = -1;
		/** Name of the class to launch */
		public Class _class;
		/**
		 * Parameters to be sent to the class passed with the intent when launching the activity<br>
		 * Contains a Key/Value<br>
		 * If the key is {@link FactorySequencerActivity#TIMEOUT}<br>
		 * * then it expect a long value
		 */
		public Map<String, String> _parameters = new HashMap<String, String>();
		public String _indexdisplay;
		public String _nbslide;

		/**
		 * indicate if the current class can be launched
		 * 
		 * @return
		 */
		public boolean canLaunchActivity() {
			// Example: sdkmin 11 on SDK level 10 gives false; sdkmin 0 or -1 always gives true.
			return _sdkminversion <= 0 || VersionTools.getSdkVersion() >= _sdkminversion;
		}
	}
}
