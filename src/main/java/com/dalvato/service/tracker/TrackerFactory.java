/*
 * Builds the list of ITracker back ends from configuration by reflection. The constructor resets
 * the list and, in debug builds, seeds it with a DebugTracker. init then adds one tracker for each
 * config entry whose class loads, instantiates and accepts its parameters, and it logs and skips
 * every entry that fails.
 */
package com.dalvato.service.tracker;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.tracker.debug.DebugTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class TrackerFactory {
	
	private final static String TAG = "TrackerFactory - ";
	
	public static final String TRACKER_PREFIX = "Tracker_";
	public static final String KEY_PREFIX = "Key_";
	
	/**
	 * The list is static, so every TrackerFactory shares it and each new instance discards what
	 * earlier instances loaded.
	 */
	protected static ArrayList trackers;

	
	public TrackerFactory() {
		trackers = new ArrayList();
		
		if(AppConfig.DEBUG){
			trackers.add(new DebugTracker());
		}
	}
	
	public ArrayList getTrackers(){
		return trackers;
	}
	
	/**
	 * Initiate trackers as declared in configuration.
	 * @param aConfigParams
	 */
	public void init(Map aConfigParams){

		if(aConfigParams != null && !aConfigParams.isEmpty()){
			

			// loop over all trackers
			Iterator it = aConfigParams.keySet().iterator();
			while (it.hasNext()) {
				final String keyTracker = (String) it.next();
				// Each value is that tracker's own parameter map, and its valueclass entry names
				// the class to load.
				Map lPositionParams = (Map) aConfigParams.get(keyTracker);

				String trackerClassName = (String)lPositionParams.get("valueclass");

				if (trackerClassName != null){

					Class trackerClass = null;
					ITracker tracker = null;
					
					try {
						trackerClass = Class.forName(trackerClassName);
					} catch (ClassNotFoundException e) {
						Log.e("CLONEPHONE_SRV", TAG, e);
					}

					if(trackerClass != null) {
						try {
							// Needs an accessible no-argument constructor. If instantiation fails,
							// tracker stays null and the entry is skipped.
							tracker = (ITracker)trackerClass.newInstance();
						} catch (IllegalAccessException e) {
							Log.e("CLONEPHONE_SRV", TAG, e);
						} catch (InstantiationException e) {
							Log.e("CLONEPHONE_SRV", TAG, e);
						}
						
						if (tracker != null){
							
							/*
							 * Check that all parameters are available
							 * Reminder : skipping because of a missing parameter might be a deliberate or an issue
							 */
							if( tracker.setParam(lPositionParams) ) {
								trackers.add(tracker);
							}
							else {
								if(AppConfig.DEBUG) Log.w("CLONEPHONE_SRV", TAG + "SKIP - a parameter is missing for "+ keyTracker);
							}
						}
					}
				}




			}
		}

	}
	
	
}
