/*
 * Routes app tracking calls to a configurable set of ITracker back ends by way of broadcasts. Any
 * code calls the static pageView, event or setTrackingEnable, and these only send intents. onStart
 * registers one receiver for the enabling intent and, if the stored preference allows it, a second
 * receiver for page and event intents. Each page or event intent is handled on a new thread that
 * hands the hit to every tracker from TrackerFactory and counts it; once the count reaches the
 * configured buffer size, dispatch is called on all trackers. onCreate must run before onStart,
 * since it sets the context and builds the factory.
 */
package com.dalvato.service.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.VersionTools;

import java.util.List;
import java.util.Map;

public class TrackManager extends BAbstractServiceComponent
{
	/**
	 * Preferences file name passed to PreferencesManager, together with the key TRACKING_ENABLE,
	 * by isTrackingEnable and setTrackingEnable.
	 */
	public static final String PREFS_NAME = "preferences_tracking"; 

	public static final String PREFIX = "uk.co.ee.clonephone.service.tracker.TrackManager.";

	public static final String ACTION_TRACK_ENABLING = PREFIX + "action.trackenabling";
	public static final String PARAM_TRACK_ENABLING = PREFIX + "msg.trackanabling";

	public static final String ACTION_TRACK_PAGE = PREFIX + "action.trackpage";
	public static final String PARAM_PAGE_URL = PREFIX + "msg.pageurl";

	public static final String ACTION_TRACK_EVENT = PREFIX + "action.trackevent";
	public static final String PARAM_EVENT_CATEGORIE = PREFIX + "msg.eventcategorie";
	public static final String PARAM_EVENT_ACTION = PREFIX + "msg.eventaction";
	public static final String PARAM_EVENT_LABEL= PREFIX + "msg.eventlabel";
	public static final String PARAM_EVENT_VALUE = PREFIX + "msg.eventvalue";
	
	private static final boolean DEFAULT_TRACKING_ENABLE = true;
	public static final String TRACKING_ENABLE = "TrackingEnable";
	
	private static final int DEFAULT_BUFFER_SIZE = 10;

	protected final static String TAG = "TrackManager - ";


	protected Context mContext = null;

	/**
	 * Number of hits between dispatches. It stays 0 if onCreate got no config, and then every hit
	 * dispatches at once because count >= 0 always holds.
	 */
	private int mBufferSize;

	private boolean mbStarted = false;
	/**
	 * These guard flags keep register and unregister calls paired, so the same receiver is never
	 * registered or unregistered twice.
	 */
	private boolean mbRegistred = false;
	private boolean mbTrackRegistred = false;

	/**
	 * Counts hits sent to the trackers since the last dispatch; dispatch resets it.
	 */
	private int count = 0;
	
	private String prefix;
	
	private TrackerFactory trackerFactory = null;
	private List<ITracker> trackers = null;


	public TrackManager(){



	}


	/*
	 * STATIC Method for calling tracking events 
	 */
	public static void pageView(Context a_Context, String a_Url){
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "page View: url="+a_Url );

		// Only sends a broadcast. The hit is handled by the tracking receiver, which is registered
		// only while tracking is enabled, so a hit sent while tracking is off reaches no tracker.
		Intent intent = new Intent(ACTION_TRACK_PAGE);
		intent.putExtra(PARAM_PAGE_URL , a_Url);

		a_Context.sendBroadcast(intent);


	}

	/**
	 * Event call
	 * @param a_Context
	 * @param a_Category Categorie used to encapsulate informations
	 * @param a_Action Action for this Category
	 * @param a_Label Label using for the action to specify his execution
	 * @param a_Value Value of action
	 */
	public static void event(Context a_Context, String a_Category, String a_Action, String a_Label, int a_Value){
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "Event: "+a_Category+", "+a_Action+", "+a_Label+", "+a_Value);

		// The receiver drops an event whose label is null or empty, and such an event is not
		// counted toward dispatch.
		Intent intent = new Intent(ACTION_TRACK_EVENT);
		intent.putExtra(PARAM_EVENT_CATEGORIE , a_Category)
		.putExtra(PARAM_EVENT_ACTION, a_Action)
		.putExtra(PARAM_EVENT_LABEL , a_Label)
		.putExtra(PARAM_EVENT_VALUE , a_Value);

		a_Context.sendBroadcast(intent);

	}


	/*
	 * Enable or disable tracking
	 */
	public static void setTrackingEnable(Context a_Context, boolean a_TrackingEnable) {

		// Goes to mBroadcastReceiver, which stays registered from onStart to onDestroy, so
		// tracking can be switched back on while it is off.
		Intent intent = new Intent(ACTION_TRACK_ENABLING);

		intent.putExtra(PARAM_TRACK_ENABLING , a_TrackingEnable);

		a_Context.sendBroadcast(intent);
	}



	public void onCreate(IServiceManager aServiceManager,
			ServiceParserConfig.TServiceParameters aConfigParams, Map a_SharedObjects) {

		mContext = (Context) aServiceManager.getContext();
		
		trackerFactory = new TrackerFactory();
		

		// Without config, mBufferSize stays 0 and the factory holds only what its constructor
		// added.
		if (aConfigParams != null)
		{
			mBufferSize = aConfigParams.getInt( "TrackBufferSize", DEFAULT_BUFFER_SIZE);
			
			trackerFactory.init(aConfigParams.getParametersList("trackers"));

			}

	}

	public void onUpgrade(int a_OldVersion, int a_NewVersion) {

	}

	public void onDestroy() {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "TrackManager - onStop");

		// Tracking stops before the enabling receiver is removed, so pending hits are flushed
		// before the trackers stop.
		stopTracking();

		unregisterBroadcast();

		mbStarted = false;
	}

	public void onStart(Object a_BundleParams) 
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", "TrackManager - onStart");


		mbStarted = true;

		// The enabling receiver is registered whether or not tracking is on; startTracking then
		// checks the stored preference itself.
		registerBroadcast();

		startTracking();
	}


	public Object onBind(Object a_Intent) 
	{
		return null;
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent a_Intent) {

			if (a_Intent.getAction().equalsIgnoreCase(ACTION_TRACK_ENABLING))
			{	
				// A missing extra is read as the default, which enables tracking.
				boolean enable = a_Intent.getBooleanExtra(PARAM_TRACK_ENABLING, DEFAULT_TRACKING_ENABLE);

				if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onReceive(): action track enabling : "+enable);

				setTrackingEnable(enable);
			}
		}
	};

	public static boolean isTrackingEnable(Context aContext)
	{
		return PreferencesManager.getBoolean(aContext, 
				TrackManager.PREFS_NAME, 
				TrackManager.TRACKING_ENABLE, 
				TrackManager.DEFAULT_TRACKING_ENABLE);
	}


	private void setTrackingEnable(boolean a_TrackingEnable) {
		
		// The old value is read before the new one is written, so the two can be compared below.
		boolean bTrackingEnable = PreferencesManager.getBoolean(mContext, PREFS_NAME, TRACKING_ENABLE, DEFAULT_TRACKING_ENABLE);

		PreferencesManager.setBoolean(mContext, PREFS_NAME, TRACKING_ENABLE, a_TrackingEnable);

		boolean bChange = false;

		// Because == binds tighter than ^, this evaluates old XOR new and is true only when the
		// value changes. For example, stored true with a request for false leads to stopTracking,
		// while repeating the stored value does nothing.
		if (bTrackingEnable ^ a_TrackingEnable == true) {
			bTrackingEnable = a_TrackingEnable;
			bChange = true;
		}

		if (bChange)
		{
			if (bTrackingEnable)
				startTracking();
			else
				stopTracking();
		}
	}

	private void startTracking() {
		// The preference is read again here, so callers can invoke this method unconditionally.
		if (isTrackingEnable(mContext))
		{
			
			// A fresh receiver is created on each start, since unregisterTrackingBroadcast sets
			// tmbr to null.
			tmbr = new TrackManagerBroadcastReceiver();

			registerTrackingBroadcast();


			// Each tracker receives the service Context, which SerializableTrackerAdapter casts
			// back to Context.
			for(ITracker tracker : getTrackers()){
				tracker.start(mContext);
			}

			
		}

	}

	private void stopTracking() {

		unregisterTrackingBroadcast();



		// Hits counted since the last dispatch are flushed before the trackers are stopped.
		if (count > 0)
			dispatch();
		
		for(ITracker tracker : getTrackers()){
			tracker.stop();
		}

	}

	private void registerBroadcast() 
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "registerBroadcast() "+mbRegistred);

		if(!mbRegistred){
			// The permission argument means only senders holding
			// AppConfig.PERMISSION_INTERNAL_BROADCAST have their intents delivered here.
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter( ACTION_TRACK_ENABLING ),
					AppConfig.PERMISSION_INTERNAL_BROADCAST, null);

			mbRegistred = true;
		}
	}

	private TrackManagerBroadcastReceiver tmbr=null;

	/*
	 * Register this broadcast only when track is enable
	 */
	private void registerTrackingBroadcast() 
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "registerTrackingBroadcast() "+mbTrackRegistred);

		if(!mbTrackRegistred){
			// Page and event intents share this single receiver, and both are registered and
			// unregistered together.
			IntentFilter intF = new IntentFilter( ACTION_TRACK_PAGE );
			intF.addAction(ACTION_TRACK_EVENT);

			mContext.registerReceiver(tmbr, intF, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);

			mbTrackRegistred = true;
		}
	}

	private void unregisterBroadcast() 
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "unregisterBroadcast() "+mbRegistred);

		if (mbRegistred)
		{
			mContext.unregisterReceiver(mBroadcastReceiver);

			mbRegistred = false;

		}

	}

	private void unregisterTrackingBroadcast() 
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "unregisterTrackingBroadcast() "+mbTrackRegistred);

		if (mbTrackRegistred)
		{
			mContext.unregisterReceiver(tmbr);
			tmbr = null;
			mbTrackRegistred = false;

		}

	}


	/*
	 * Receiver for track call
	 */
	private class TrackManagerBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, final Intent a_Intent) {

			// Each intent is handled on a new thread, so tracker calls and any resulting dispatch
			// run off the thread that delivers broadcasts.
			Thread t = new Thread(){
				@Override
				public void run() {

					if (a_Intent.getAction().equalsIgnoreCase(ACTION_TRACK_PAGE)) 

					{
						if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onReceive(): action track page");

						String url = a_Intent.getStringExtra(PARAM_PAGE_URL);

						// A null or empty URL is ignored and does not count toward dispatch.
						if (!TextUtils.isEmpty(url) )
							pageView(url);
					}
					else if (a_Intent.getAction().equalsIgnoreCase(ACTION_TRACK_EVENT)) {   

						if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onReceive(): action track event");

						String categorie = a_Intent.getStringExtra(PARAM_EVENT_CATEGORIE);
						String action = a_Intent.getStringExtra(PARAM_EVENT_ACTION);
						String label = a_Intent.getStringExtra(PARAM_EVENT_LABEL);
						// A missing value extra is read as -1.
						int value = a_Intent.getIntExtra(PARAM_EVENT_VALUE, -1);

						// An event is forwarded only when its label is non-empty; category and
						// action may be null.
						if (!TextUtils.isEmpty(label))
						{
							event(categorie, action, label, value);
						}
					}

				}
			};

			t.start();
		}
	}


	protected void pageView(final String url) {

		// Example: a version name of 2.1 and a url of home give android/2.1/home.
		StringBuilder prefUrl = new StringBuilder(getPrefix());
			prefUrl.append("/");
			prefUrl.append(url);
		
		for(ITracker tracker : getTrackers()){
			tracker.pageView(prefUrl.toString());
		}

		newTrack();
	}

	protected void event(String categorie, String action, String label, int value) {

		for(ITracker tracker : getTrackers()){
			tracker.event(categorie, action, label, value);
		}

		newTrack();

	}

	private void newTrack() {

		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "new track");

		count++;
		// Example: with mBufferSize 10, the tenth hit triggers dispatch, which resets count to 0.
		if (count>=mBufferSize)
		{
			dispatch();
	
		}
	}


	private void dispatch() {

		count = 0;
		for(ITracker tracker : getTrackers()){
			tracker.dispatch();
		}
	}

	public boolean isStarted() 
	{
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "isStarted mbStarted "+mbStarted);

		return mbStarted;
	}


	public List<IDatabaseComponent> getDatabaseComponents() {

		return null;
	}


	/*
	 * Constitute the prefix of pageView
	 */
	private String getPrefix(){
		
		// The prefix is built once and cached; it is rebuilt only while it is null or empty.
		if( prefix == null || prefix.equals("") ) {
			prefix = "android/"+VersionTools.getVersionName(mContext);
		}
		
		return prefix;
	}
	
	private List<ITracker> getTrackers(){
		// The list is cached on first use; the factory returns its own list field, not a copy.
		if(trackers == null) {
			trackers = trackerFactory.getTrackers();
		}
		
		return trackers;
	}

	@Override
	public ShareObject getShareObject() {
		return null;
	}
}
