/*
 * Watches the screen turning off and on and turns those broadcasts into sleep and awake calls on
 * registered listeners. onCreate reads the optional SleepDelay parameter and builds the listener
 * list and the share object through which other components register. onStart registers the
 * broadcast receiver and onDestroy unregisters it, so onDestroy expects onStart to have run first.
 * Each broadcast is handled on a new thread: screen off posts a delayed message whose handler
 * calls sleep on every listener, while screen on cancels that message if it is still pending and
 * otherwise calls awake on every listener. The listener list is shared by the share object, the
 * receiver threads and the handler.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Screen saver manager. Intercept OFF and ON screen saver state event and
 * forward to ScreenSaverEventListener object
 */
public class ScreenSaverManager extends BAbstractServiceComponent {
	/**
	 * Debug
	 */
	private static final String TAG = "ScreenSaverManager - ";

	/**
	 * Parameters
	 */
	private static int SCREEN_SAVER_SHUTDOWN_DELAY = 0; // in sec

	/**
	 * Share object name
	 */
	public static final String SCREEN_SAVER_SHARE_OBJECT = "ScreenSaverShareObject";

	/**
	 * Context passed by service
	 */
	private Context mContext;

	/**
	 * Share object instance
	 */
	private ScreenSaverShareObject mScreenSaverShareObject;

	/**
	 * Event listener list, [IScreenSaverEventRegister.registerScreenSaverEventListener]
	 * is used to fill it
	 */
	protected List mScreenSaverEventListenerList = null;

	/**
	 * mSleepDelay in sec
	 */
	private int mSleepDelay = SCREEN_SAVER_SHUTDOWN_DELAY;

	@Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams,
			Map a_ShareObjects) {
		if (AppConfig.VERBOSE) {
			Log.d("CLONEPHONE_SRV", TAG + "onCreate");
		}
		// The service manager hands over the context as a plain Object; it is cast here and later
		// used to register and unregister the broadcast receiver.
		mContext = (Context) a_ServiceManager.getContext();
		// A new list is built on every onCreate, so listeners registered before a re-create are
		// dropped.
		mScreenSaverEventListenerList = new ArrayList<ScreenSaverEventListener>();
		mScreenSaverShareObject = new ScreenSaverShareObject(SCREEN_SAVER_SHARE_OBJECT, this);
		// Reset to the default before reading the configuration, so a missing SleepDelay entry
		// gives 0 seconds and sleep is delivered as soon as the handler runs the message.
		mSleepDelay = SCREEN_SAVER_SHUTDOWN_DELAY;
		String param = a_ConfigParams.get("SleepDelay");
		if (param != null) {
			// The value is in seconds. A non-numeric entry makes Integer.parseInt throw
			// NumberFormatException out of onCreate. A negative value turns off sleep
			// notifications, because the receiver only posts the message when the delay is zero or
			// more.
			mSleepDelay = Integer.parseInt(param);
		}
	}

	public void close() {
		// nothing to do
	}

	@Override
	public Object onBind(Object a_Intent) {
		// no IBinder access
		return null;
	}

	@Override
	public void onStart(Object a_BundleParams) {
		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", TAG + "onStart");
		}

		// Set before registering, so isStarted reports true even when the context is null and no
		// receiver was registered.
		mbStarted = true;

		// Register a broadcast receiver
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Both actions share one filter, so a single receiver sees both transitions.
		filter.addAction(Intent.ACTION_SCREEN_ON);

		if (mContext != null) {
			// ACTION_SCREEN_OFF and ACTION_SCREEN_ON are only delivered to receivers registered at
			// run time, which is why registration happens here.
			mContext.registerReceiver(mBroadcastReceiver, filter);
		} else {
			Log.e("CLONEPHONE_SRV", TAG + "onStart mContext null");
		}
	}

	@Override
	public void onDestroy() {
		if (AppConfig.DEBUG) {
			Log.v("CLONEPHONE_SRV", TAG + "onDestroy");
		}
		if (mContext != null) {
			mContext.unregisterReceiver(mBroadcastReceiver);
		} else {
			Log.e("CLONEPHONE_SRV", TAG + "onDestroy mContext null");
		}
		mbStarted = false;
		mContext = null;
		mScreenSaverShareObject = null;
		mHandler = null;
	}

	@Override
	public boolean isStarted() {
		return mbStarted;
	}

	@Override
	public ShareObject getShareObject() {
		// Returns null before onCreate and after onDestroy.
		return mScreenSaverShareObject;
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
		// nothing to do
	}

	@Override
	public List getDatabaseComponents() {
		// no Database element
		return null;
	}

	/**
	 * Screen saver event listener
	 */
	public interface ScreenSaverEventListener {
		/**
		 * Sleep invocation
		 */
		void sleep();

		/**
		 * Awake invocation
		 */
		void awake();
	}

	/**
	 * Register/unregister screen saver event listener interface
	 */
	public interface IScreenSaverEventRegister {
		/**
		 * @param a_EventListener
		 */
		public void registerScreenSaverEventListener(ScreenSaverEventListener a_EventListener);

		/**
		 * @param a_EventListener
		 */
		public void unregisterScreenSaverEventListener(ScreenSaverEventListener a_EventListener);
	}

	/**
	 * Internal class destined to share instance of IScreenSaverEventRegister
	 * interface.
	 */
	public class ScreenSaverShareObject extends ShareObject implements IScreenSaverEventRegister {
		/**
		 * Constructor
		 * 
		 * @param name
		 *            share object identifier
		 * @param object
		 *            IScreenSaverEventRegister instance
		 */
		public ScreenSaverShareObject(String name, Object object) {
			// The enclosing manager is passed as the wrapped object, while the registration
			// methods are implemented by this share object itself and write into the manager's
			// list.
			super(name, object);
		}

		@Override
		public void registerScreenSaverEventListener(ScreenSaverEventListener a_EventListener) {
			if (AppConfig.DEBUG) {
				Log.w("CLONEPHONE_SRV", TAG + "registerEventListener");
			}
			if (mScreenSaverEventListenerList != null) {
				if (a_EventListener != null) {
					// ArrayList.add accepts duplicates, so a listener registered twice sits in the
					// list twice and receives each sleep and awake call twice.
					if (!mScreenSaverEventListenerList.add(a_EventListener)) {
						Log.e("CLONEPHONE_SRV", TAG
								+ "registerEventListener FAILED to add event listener");
					}
				} else {
					Log.e("CLONEPHONE_SRV", TAG + "registerEventListener FAILED listener null");
				}
			} else {
				Log.e("CLONEPHONE_SRV", TAG
						+ "setEventListener FAILED mBatteryEventListenerList null");
			}
		}

		@Override
		public void unregisterScreenSaverEventListener(ScreenSaverEventListener a_EventListener) {
			if (AppConfig.DEBUG) {
				Log.w("CLONEPHONE_SRV", TAG + "unregisterEventListener");
			}
			if (mScreenSaverEventListenerList != null) {
				if (a_EventListener != null) {
					// remove drops only the first matching entry, so a listener registered twice
					// must be unregistered twice.
					if (!mScreenSaverEventListenerList.remove(a_EventListener)) {
						Log.e("CLONEPHONE_SRV", TAG
								+ "unregisterEventListener FAILED to remove event listener");
					}
				} else {
					// consider null as removing all registered screen saver listeners
					mScreenSaverEventListenerList.clear();
				}
			} else {
				Log.e("CLONEPHONE_SRV", TAG
						+ "unregisterEventListener FAILED mBatteryEventListenerList null");
			}
		}

	}

	/**
	 * started state of the component
	 */
	private boolean mbStarted = false;

	/**
	 * Broadcast receiver to survey ACTION_SCREEN_OFF and ACTION_SCREEN_ON
	 * events
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "onReceive " + a_Intent.toString());
			}
			// Copied into a final local so the anonymous thread below can read it.
			final Intent oIntent = a_Intent;

			/** new background thread to avoid too long broadcast receive */
			Thread t = new Thread() {
				public void run() {
					// With no listeners registered, both broadcasts are dropped: nothing is posted
					// and no pending message is removed.
					if ((mScreenSaverEventListenerList != null)
							&& !mScreenSaverEventListenerList.isEmpty()) {
						if (oIntent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
							/**
							 * Note delay is expressed in millisecond is send
							 * messager parameter
							 */
							if (mSleepDelay >= 0) {
								if (AppConfig.DEBUG) {
									Log.d("CLONEPHONE_SRV", TAG
											+ "onReceive ACTION_SCREEN_OFF postdelayMessage mSleepDelay " + mSleepDelay);
								}
								// Message what 1 marks a pending sleep. The delay is converted
								// from seconds to milliseconds; for example, SleepDelay 5 posts it
								// 5000 ms later.
								mHandler.sendEmptyMessageDelayed(1, mSleepDelay * 1000);
							}
						} else if (oIntent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
							// If the screen comes back on before the delay elapses, the pending
							// sleep is cancelled and no awake is sent, so listeners see neither
							// call for a short off period. awake is sent only when no sleep
							// message is pending, for example after sleep was delivered.
							if (mHandler.hasMessages(1)) {
								if (AppConfig.VERBOSE) {
									Log.d("CLONEPHONE_SRV", TAG + "onReceive ACTION_SCREEN_ON removePendingMessage");
								}
								mHandler.removeMessages(1);
							} else {
								if (AppConfig.VERBOSE) {
									Log.d("CLONEPHONE_SRV", TAG
											+ "onReceive ACTION_SCREEN_ON parse listener");
								}
								if (mScreenSaverEventListenerList != null) {
									for (int i = 0; i < mScreenSaverEventListenerList.size(); i++) {
										ScreenSaverEventListener aScreenSaverEventListener = (ScreenSaverEventListener) mScreenSaverEventListenerList
												.get(i);
										// Null entries are skipped, though registration itself
										// refuses null listeners.
										if (aScreenSaverEventListener != null) {
											if (AppConfig.VERBOSE) {
												Log.d("CLONEPHONE_SRV", TAG
														+ "onReceive ACTION_SCREEN_ON invoke awake");
											}
											aScreenSaverEventListener.awake();
										}
									}
								}
							}
						}
					}
				}
			};
			t.start();
		}
	};

	/**
	 * Created with no looper argument, so it binds to the looper of the thread that constructs the
	 * manager. Sleep calls therefore run on that thread, while awake calls run on the short-lived
	 * receiver thread.
	 */
	private Handler mHandler = new Handler() {

		// dispatchMessage is overridden rather than handleMessage, so every message reaching this
		// handler triggers sleep whatever its what value.
		@Override
		public void dispatchMessage(Message a_Msg) {
			// no need to test message awhat, delay is interpreted as
			// screen_off
			if (mScreenSaverEventListenerList != null) {
				for (int i = 0; i < mScreenSaverEventListenerList.size(); i++) {
					ScreenSaverEventListener aScreenSaverEventListener = (ScreenSaverEventListener) mScreenSaverEventListenerList
							.get(i);
					if (aScreenSaverEventListener != null) {
						aScreenSaverEventListener.sleep();
					}
				}
			}
		}
	};
}
