/*
 * Starts every device service, turns the debug flag on, and reads Robolectric's captured log to
 * check that page views and events reach the debug tracker, and that disabling tracking
 * dispatches, stops and then drops later page views.
 */
package com.dalvato.service.tracker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvato.app.AppConfig;
import com.dalvato.service.DeviceService;
import com.dalvato.service.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Page views and events reach the trackers servicefactory.xml lists (DebugTracker, which logs). */
@RunWith(RobolectricTestRunner.class)
public class TrackManagerTest {

    /**
     * Matches whole messages, so the expected text must follow the tracker's exact format.
     */
    private static boolean logged(String a_Message) {
        for (ShadowLog.LogItem lItem : ShadowLog.getLogsForTag("CLONEPHONE")) {
            if (lItem.msg.equals("DebugTracker - " + a_Message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pageViewsAndEventsReachTheTrackers() {
        ServiceHost lHost = new ServiceHost();
        DeviceService.startAllServices(lHost.app);
        // Tracking before the all-managers-started broadcast would find no tracker to reach.
        lHost.awaitSent("uk.co.ee.clonephone.service.DeviceService.allmanagers.started", 1, 10000);
        lHost.idle(500);
        // the debug tracker writes to the log only in a debug build
        AppConfig.DEBUG = true;
        // The flag is static, so the finally block resets it for later tests in the same JVM.
        try {
            TrackManager.pageView(lHost.app, "home");
            TrackManager.event(lHost.app, "sync", "start", "contacts", 3);
            // Tracking is delivered asynchronously, so the log is polled for up to five seconds.
            assertTrue(lHost.await(() -> logged("pageView : android/1.0/home"), 5000));
            assertTrue(lHost.await(() -> logged("event : sync, start, contacts, 3"), 5000));

            // switched off, tracking sends what it counted and stops
            TrackManager.setTrackingEnable(lHost.app, false);
            assertTrue(lHost.await(() -> logged("dispatch()") && logged("stop()"), 5000));
            TrackManager.pageView(lHost.app, "settings");
            lHost.idle(500);
            // Half a second of idling shows the settings page view is dropped after the stop, not
            // merely late.
            assertFalse(logged("pageView : android/1.0/settings"));
            lHost.stop();
        } finally {
            AppConfig.DEBUG = false;
        }
    }
}
