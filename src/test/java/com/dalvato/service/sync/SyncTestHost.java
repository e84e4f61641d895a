package com.dalvato.service.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dalvato.app.service.BackupService;
import com.dalvato.service.DeviceService;
import com.dalvato.tools.PreferencesManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app's own service (BackupService with the components of servicefactory.xml) as the
 * sync tests' host, lets its main looper and threads run, and finds the broadcasts it sends.
 */
final class SyncTestHost {

    static final String SYNC = "uk.co.ee.clonephone.service.sync.SyncManager.";

    final Application mApp = RuntimeEnvironment.getApplication();

    private ServerSocket mReachability;

    /** A used (not first launch) app, its service created; a_StartAll also starts every component. */
    SyncTestHost(boolean a_StartAll) {
        PreferencesManager.setBoolean(mApp, "Settings", "firstLaunch", false);
        Robolectric.buildService(BackupService.class).create();
        if (a_StartAll) {
            DeviceService.startAllServices(mApp);
        }
        pump(500);
    }

    /** Lets the app run for a_Ms of real time (its clock moves on as much). */
    void pump(long a_Ms) {
        for (long lEnd = System.currentTimeMillis() + a_Ms; System.currentTimeMillis() < lEnd;) {
            step();
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The first broadcast of this action sent so far, waiting up to 30 s for it; null if none. */
    Intent await(String a_Action) {
        for (long lEnd = System.currentTimeMillis() + 30000; System.currentTimeMillis() < lEnd; step()) {
            Intent lIntent = sent(a_Action);
            if (lIntent != null) {
                return lIntent;
            }
        }
        return null;
    }

    /** The first broadcast of this action sent so far, or null. */
    Intent sent(String a_Action) {
        for (Intent lIntent : shadowOf(mApp).getBroadcastIntents()) {
            if (a_Action.equals(lIntent.getAction())) {
                return lIntent;
            }
        }
        return null;
    }

    void forget() {
        shadowOf(mApp).clearBroadcastIntents();
    }

    /** Makes the network reachable for the reachability probe (127.0.0.1:80). */
    void reachable() throws IOException {
        mReachability = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket lSocket = mReachability.accept();
                        lSocket.close();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }.start();
    }

    void close() throws IOException {
        if (mReachability != null) {
            mReachability.close();
        }
    }
}
