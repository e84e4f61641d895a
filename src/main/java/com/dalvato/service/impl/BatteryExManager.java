/*
 * Watches Android battery-changed broadcasts and sorts each one into a bad, middle or good band
 * using two percentage thresholds. It stores the result in a static flag and calls registered
 * listeners for the bad and good bands. onCreate must run first: it reads the thresholds from
 * config and builds the listener list and the share object. onStart then registers the receiver,
 * and onDestroy unregisters it and drops that state. Other components reach the listener list
 * through the share object from getShareObject. Each broadcast is handled on its own new thread,
 * which reads the same list.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BatteryExManager extends BAbstractServiceComponent {
	private static final String TAG = "BatteryExManager - ";
	public final static String BATTERY_EX_SHARE_OBJECT ="BatteryExShareObject";
	
	// Default values, replaced by the LevelBad / LevelGood config parameters when valid
	private static final int RATIO_BATTERY_LIMIT_LOW  = 25;
	private static final int RATIO_BATTERY_LIMIT_HIGH = 35;
	private static final String EXTRA_LEVEL = "level";
	private static final String EXTRA_SCALE = "scale";
	private static final String EXTRA_PLUGGED = "plugged";
	
	/**
	 * Static, so isBatteryLevelBad can be read without an instance. It is written from the
	 * receiver's worker threads and becomes true in the middle band as well as the bad band.
	 */
	private static boolean mbBadLevel=false;

	private boolean mbStarted = false;

	private Context mContext = null;

	private final IntentFilter mIntentFilterBatteryChanged = new IntentFilter(
			Intent.ACTION_BATTERY_CHANGED);

	private BatteryExShareObject mBatteryExShareObject = null;
	
	/**
	 * Percentages of the battery scale. The disconnect limit lies in 1..100 and the connect limit
	 * must be strictly greater; otherwise onCreate falls back to 25 and 35.
	 */
	private int miRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT_LOW;
	private int miRatioBatteryLimitForAutoConnect = RATIO_BATTERY_LIMIT_HIGH;
	
	/**
	 * A copy-on-write list, so worker threads iterate a snapshot while register or unregister
	 * calls change it without a ConcurrentModificationException.
	 */
	private List<BatteryEventListener> mBatteryEventListenerList = null;
	
	public interface IBatteryExEventRegister {
		public	void	registerBatteryEventListener(BatteryEventListener a_BatteryEventListener);
		
		public	void	unregisterBatteryEventListener(BatteryEventListener a_BatteryEventListener);
	}
	
	public interface BatteryEventListener {
		/**
		 * battery level is at or below the bad level limit while unplugged
		 */
		public	void	batteryLevelBad();
		
		/**
		 * battery level is above the good level limit, or the device is plugged
		 */
		public	void	batteryLevelGood();

	}

	/**
	 * Share object whose register methods edit the outer manager's listener list. They log an
	 * error and do nothing once onDestroy has nulled that list.
	 */
	private class BatteryExShareObject 
		extends ShareObject 
		implements IBatteryExEventRegister {
		public BatteryExShareObject(String shareObjectName, Object proxy) {
			super(shareObjectName, proxy);
		}
		
		public void registerBatteryEventListener(
				BatteryEventListener a_BatteryEventListener) {
			if (AppConfig.DEBUG) {
				Log.w("CLONEPHONE_SRV", TAG + "registerEventListener");
			}
			if (mBatteryEventListenerList != null) {
				if (a_BatteryEventListener != null) {
					// Registering the same listener twice stores it twice, so it is notified twice
					// per event.
					if (!mBatteryEventListenerList.add(a_BatteryEventListener)) {
						Log.e("CLONEPHONE_SRV", TAG + "registerEventListener FAILED to add event listener");
					}
				} else {
					Log.e("CLONEPHONE_SRV", TAG + "registerEventListener FAILED listener null");	
				}
			} else {
				Log.e("CLONEPHONE_SRV", TAG + "setEventListener FAILED mBatteryEventListenerList null");
			}				
		}
	
		/*
		 * A null listener removes all registered listeners.
		 */
		public void unregisterBatteryEventListener(
				BatteryEventListener a_BatteryEventListener) {
			if (AppConfig.DEBUG) {
				Log.w("CLONEPHONE_SRV", TAG + "unregisterEventListener");
			}
			if (mBatteryEventListenerList != null) {
				if (a_BatteryEventListener != null) {
					// Removes only the first occurrence of a listener that was registered more
					// than once.
					if (!mBatteryEventListenerList.remove(a_BatteryEventListener)) {
						Log.e("CLONEPHONE_SRV", TAG + "unregisterEventListener FAILED to remove event listener");
					}
				} else {
					mBatteryEventListenerList.clear();
				}
			} else {
				Log.e("CLONEPHONE_SRV", TAG + "unregisterEventListener FAILED mBatteryEventListenerList null");
			}
		}

	}
	
	public BatteryExManager() {
		super();
	}

	public void onCreate(IServiceManager a_ServiceManager,
			ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
		if (AppConfig.VERBOSE) {
			Log.d("CLONEPHONE_SRV", TAG + "onCreate");
		}
		mContext = (Context) a_ServiceManager.getContext();
		
		mBatteryEventListenerList = new CopyOnWriteArrayList<BatteryExManager.BatteryEventListener>();
		
		mBatteryExShareObject = new BatteryExShareObject(BATTERY_EX_SHARE_OBJECT, this);
		
		miRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT_LOW;
		// A non-numeric value makes parseInt throw NumberFormatException, which leaves onCreate.
		String valueRatioLevelBad = a_ConfigParams.get("LevelBad");
		if (valueRatioLevelBad!=null) {
			int level = Integer.parseInt(valueRatioLevelBad);
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "onCreate LevelBad from config " + level);
			}	
			// Only values from 1 to 100 replace the default.
			if ((level<=0)||(level>100)) {
				if (AppConfig.DEBUG) {
					Log.w("CLONEPHONE_SRV", TAG + "onCreate bad LevelBad from config ");
				}						
			} else {
				miRatioBatteryLimitForAutoDisconnect = level;
				if (AppConfig.DEBUG) {
					Log.w("CLONEPHONE_SRV", TAG + "onCreate " + "miRatioBatteryLimitForAutoDisconnect "+miRatioBatteryLimitForAutoDisconnect);
				}				
			}			
		}
		
		miRatioBatteryLimitForAutoConnect = RATIO_BATTERY_LIMIT_HIGH;
		String valueRatioLevelGood = a_ConfigParams.get("LevelGood");
		if (valueRatioLevelGood!=null) {
			int level = Integer.parseInt(valueRatioLevelGood);
			if (AppConfig.DEBUG) {
				Log.w("CLONEPHONE_SRV", TAG + "onCreate levelGood from config " + level);
			}
			// Compared against the bad level already chosen, so the order of these two blocks
			// matters. LevelGood has no upper bound check.
			if (level>miRatioBatteryLimitForAutoDisconnect) {
				miRatioBatteryLimitForAutoConnect = level;				
			} else {
				if (AppConfig.DEBUG) {
					Log.w("CLONEPHONE_SRV", TAG + "onCreate bad levelGood from config ");
				}				
			}
		}
		// Example: LevelBad=40 with no LevelGood leaves the connect limit at 35. Since 35 <= 40,
		// both limits are reset to 25 and 35.
		if (miRatioBatteryLimitForAutoConnect<=miRatioBatteryLimitForAutoDisconnect) {
			if (AppConfig.DEBUG) {
				Log.w("CLONEPHONE_SRV", TAG + "onCreate invalid value from config , then used default value");
			}
			miRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT_LOW;
			miRatioBatteryLimitForAutoConnect = RATIO_BATTERY_LIMIT_HIGH;		
		}
	}

	public void open() {
	}

	public void onStart(Object a_BundleParams) {
		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", TAG + "onStart");
		}
		// Set true even when mContext is null and no receiver gets registered.
		mbStarted = true;
		if (mContext != null) {
			// Register for battery changed event
			mContext.registerReceiver(mBroadcastReceiver, mIntentFilterBatteryChanged);
		} else {
			Log.e("CLONEPHONE_SRV", TAG + "onStart mContext null");					
		}
	}

	public void onDestroy() {
		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", TAG + "onDestroy");
		}
		if (mContext != null) {
			// Android throws IllegalArgumentException for a receiver that was never registered, so
			// this expects onStart to have run.
			mContext.unregisterReceiver(mBroadcastReceiver);
		} else {
			Log.e("CLONEPHONE_SRV", TAG + "onDestroy mContext null");					
		}
		mbStarted = false;
		// Worker threads check this list for null before iterating, so a broadcast still in
		// progress after destroy skips notification.
		mBatteryEventListenerList = null;
		mBatteryExShareObject = null;
		mContext = null;
	}

	public boolean isStarted() {
		return mbStarted;
	}

	public ShareObject getShareObject() {
		return mBatteryExShareObject;
	}
	
	/**
	 * Holds the last classification. It is false until the first broadcast is handled.
	 */
	public static boolean isBatteryLevelBad() {
		return mbBadLevel;	
	}

	public void onUpgrade(int a_OldVersion, int a_NewVersion) {

	}

	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	public Object onBind(Object a_Intent) {

		return null;
	}

	/**
	 * Description: Handles battery changed broadcasts on a worker thread and notifies the listeners.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context a_Context, final Intent a_Intent) {
			// Each broadcast gets a new thread, so listeners run off the main thread. Two
			// broadcasts can be processed at once with no ordering between them.
			Thread t = new Thread() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					
					if (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
						// getInt returns 0 for a missing extra, which would make both computed
						// limits 0.
						int iMaxBatLevel = a_Intent.getExtras().getInt(EXTRA_SCALE);
						int iBatLevel = a_Intent.getExtras().getInt(EXTRA_LEVEL);

						// Converts the percentages into raw level units using integer division.
						// With a scale of 255 and defaults 25/35, the limits are 6375/100 = 63 and
						// 8925/100 = 89.
						int iRatioBatteryLimitForAutoDisconnect = (miRatioBatteryLimitForAutoDisconnect * iMaxBatLevel / 100);
						int iRatioBatteryLimitForAutoConnect = (miRatioBatteryLimitForAutoConnect * iMaxBatLevel / 100);
						
						int iPlugged = a_Intent.getExtras().getInt(EXTRA_PLUGGED);
						// Zero means running on battery. Any other plug type goes to the else
						// branch.
						if (iPlugged == 0) {
							//It is in fact considered to be plugged when value is different from 0
							if (iBatLevel > iRatioBatteryLimitForAutoDisconnect) {
								// With scale 100 and default limits, level 36 is good, level 30
								// falls in the middle band, and level 25 is bad.
								if (iBatLevel > iRatioBatteryLimitForAutoConnect) {
									mbBadLevel = false;
									if (mBatteryEventListenerList!= null) {
										Iterator<BatteryEventListener> oIter = mBatteryEventListenerList.iterator();
										while (oIter.hasNext()) {
											oIter.next().batteryLevelGood();
										}
									}
								} else {
									if (AppConfig.DEBUG) {
										Log.d("CLONEPHONE_SRV", TAG + "onReceive ACTION_BATTERY_CHANGED - level superior to " + iRatioBatteryLimitForAutoDisconnect + " but inferior to " + iRatioBatteryLimitForAutoConnect);
									}									
									
									// In the middle band the flag is set but no listener is
									// called, so listeners see only band edges, not each step.
									mbBadLevel = true;	
								}
							} else {
								if (AppConfig.DEBUG) {
									Log.d("CLONEPHONE_SRV", TAG + "onReceive ACTION_BATTERY_CHANGED batteryLevelBad inferior to " + iRatioBatteryLimitForAutoDisconnect);
								}
								// Level at or below the low limit while unplugged.
								mbBadLevel = true;
								if (mBatteryEventListenerList!= null) {
									Iterator<BatteryEventListener> oIter = mBatteryEventListenerList.iterator();
									while (oIter.hasNext()) {
										oIter.next().batteryLevelBad();
									}
								}
							}	
						} else {
							if (AppConfig.VERBOSE) {
								Log.w("CLONEPHONE_SRV", TAG + "onReceive ACTION_BATTERY_CHANGED SUB/ AC plugged");		
							}	
							// Plugged in means good whatever the level, so listeners get
							// batteryLevelGood on every such broadcast.
							mbBadLevel = false;	

							if (mBatteryEventListenerList!= null) {
								Iterator<BatteryEventListener> oIter = mBatteryEventListenerList.iterator();
								while (oIter.hasNext()) {
									oIter.next().batteryLevelGood();
								}
							}
						}
					}
				}		
			};
			t.start();
		}
	};
}
