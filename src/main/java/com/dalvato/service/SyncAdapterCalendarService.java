/*
 * Abstract sync-adapter service for calendar data: it hands the base class the calendar provider
 * authority from CalendarTools through getAuthority, and its onCreate adds nothing beyond the
 * inherited one.
 */
package com.dalvato.service;

import com.dalvato.sync.client.pim.event.CalendarTools;

public abstract class SyncAdapterCalendarService
    extends BAbstractSyncAdapterService {
    private final static String TAG = "SyncAdapterCalendarService - ";

    // --------------------------------------------------------------------------------------------
    // METHODS
    // --------------------------------------------------------------------------------------------
    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected String getAuthority() {
        return CalendarTools.Calendars.AUTHORITY;
    }
}
