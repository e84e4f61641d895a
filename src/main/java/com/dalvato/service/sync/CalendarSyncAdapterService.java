package com.dalvato.service.sync;

import com.dalvato.service.SyncAdapterCalendarService;

/**
 * The service the manifest declares for the Android sync framework: the calendar sync adapter.
 */
public class CalendarSyncAdapterService extends SyncAdapterCalendarService {
}
