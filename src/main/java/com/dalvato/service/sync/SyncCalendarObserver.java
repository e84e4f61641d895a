/*
 * Calendar-specific observer. It gives its superclass one database id, 2048, and the calendar
 * event and reminder URIs to watch. Its static helpers pass that same id, with false, to the
 * superclass's static overloads. Revision updates do nothing but write a debug log.
 */
package com.dalvato.service.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.pim.event.CalendarTools;

import java.util.Map;

public class SyncCalendarObserver extends SyncPimObserver {
	private static final String TAG = "SyncCalendarObserver - ";

	/**
	 * A single bit, kept static so the static helpers can pass it without an instance.
	 */
	private static final int m_dbId = 2048;

	public SyncCalendarObserver() {
		super();
	}

	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
		super.onCreate(a_ServiceManager, a_ConfigParams, a_ShareObjects);
	}

	@Override
	protected int[] getObservedDbId() {
		// A new one-element array is built on each call, so OR-ing its entries always gives
		// exactly 2048.
		int[] dbid = { m_dbId };

		return dbid;
	}

	public static void setSyncAtChange(Context a_Context) {
		setSyncAtChange(a_Context, m_dbId, false);
	}

	/**
	 * Set the database observer.
	 * @param a_Context
	 */
	public static void setObserver(Context a_Context) {
		setObserver(a_Context, m_dbId, false);
	}

	public static void unsetSyncAtChange(Context a_Context) {
		unsetSyncAtChange(a_Context, m_dbId, false);
	}

	/**
	 * Unset the database observer.
	 * @param a_Context
	 */
	public static void unsetObserver(Context a_Context) {
		unsetObserver(a_Context, m_dbId, false);
	}

	protected void updateRevisions() {

		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "updateRevisions (nothing todo)");
		}
	}

	@Override
	protected Uri[] getUri() {
		
		// Returns two URIs, events first, then reminders.
		Uri[] uris = new Uri[]{CalendarTools.Events.getUri(), 
				CalendarTools.Reminders.getUri()
		};
		
		
		return uris;
	}
}
