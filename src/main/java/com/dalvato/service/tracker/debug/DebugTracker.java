/*
 * Implements the tracker contract by writing calls to the debug log instead of sending anything.
 * dispatch, event, pageView, start and stop each log one line under the CLONEPHONE tag, and only
 * when AppConfig.DEBUG is set. setParam ignores its map.
 */
package com.dalvato.service.tracker.debug;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.tracker.ITracker;

import java.util.Map;

/**
 * Implementation of the ITracker interface using the debug tracker.<br>
 */
public class DebugTracker implements ITracker {
	/** The tag */
	private static final String TAG = "DebugTracker - ";

	/**
	 * Public constructor.<br>
	 */
	public DebugTracker() {
	}

	/**
	 * @see com.dalvato.service.tracker.ITracker#dispatch
	 */
	public boolean dispatch() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "dispatch()");
		}
		// Reports success whether or not debug logging is on, since nothing is held back to send.
		return true;
	}

	/**
	 * @see com.dalvato.service.tracker.ITracker#event
	 */
	public void event(String aCategory, String anAction, String aLabel, int aValue) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "event : " + aCategory + ", " + anAction + ", " + aLabel + ", " + aValue);
		}
	}

	/**
	 * @see com.dalvato.service.tracker.ITracker#pageView
	 */
	public void pageView(String aPage) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "pageView : " + aPage);
		}
	}

	/**
	 * @see com.dalvato.service.tracker.ITracker#setParam
	 */
	public boolean setParam(Map aConfigParams) {
		// The parameters are neither stored nor read, and true is returned for any map, including
		// null.
		return true;
	}

	/**
	 * @see com.dalvato.service.tracker.ITracker#start
	 */
	public void start(Object aContext) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "start()");
		}
	}

	/**
	 * @see com.dalvato.service.tracker.ITracker#stop
	 */
	public void stop() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "stop()");
		}
	}
}
