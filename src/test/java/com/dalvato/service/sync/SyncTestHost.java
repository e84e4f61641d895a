/*
 * Hosts the app for the sync tests. It builds BackupService on the Robolectric application, moves
 * the paused main looper forward along with real time, and reads the broadcasts the app has sent
 * from the shadow application's record. All waiting is done by polling: step idles the looper by
 * 50 ms of its clock and sleeps 20 ms so background sync threads can run, and pump, await and
 * close repeat step until a deadline passes or a broadcast appears. Recorded broadcasts build up
 * until forget clears them, so await and sent return the first match since the last forget. Every
 * test must call close.
 */
package com.dalvato.service.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.syncml.SyncMLServer;

/**
 * Runs the app's own service (BackupService with the components of servicefactory.xml) as the
 * sync tests' host, lets its main looper and threads run, and finds the broadcasts it sends.
 */
final class SyncTestHost {

    /**
     * Prefix of the SyncManager broadcast actions; tests append the action name.
     */
    static final String SYNC = "uk.co.ee.clonephone.service.sync.SyncManager.";

    final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Set only by reachable; close closes it, which also ends the accept thread.
     */
    private ServerSocket mReachability;

    /** The app's service, which a test may destroy as a restart of the phone does. */
    final ServiceController<BackupService> mService;

    /** A used (not first launch) app, its service created; a_StartAll also starts every component. */
    SyncTestHost(boolean a_StartAll) {
        // firstLaunch is set to false before the service is created, so the service starts in an
        // app already in use.
        PreferencesManager.setBoolean(mApp, "Settings", "firstLaunch", false);
        // a new application per test: drop the in-app broadcast receivers of earlier tests' services
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // create() runs onCreate only; the other components start only when a_StartAll is true.
        mService = Robolectric.buildService(BackupService.class).create();
        if (a_StartAll) {
            DeviceService.startAllServices(mApp);
        }
        // Gives the main-thread work of the creation half a second to run.
        pump(500);
    }

    /** The user's account on the SyncML stand-in, logged in as the login screen does, on wifi. */
    void login(String a_Login) throws IOException {
        // SyncMLServer is opened through bind, so a port still held elsewhere is retried.
        bind(new Port() {
            @Override
            public void open() throws IOException {
                SyncMLServer.start();
            }
        });
        // reset followed by addUser leaves a server holding just this user, with the same fixed
        // password the login below uses.
        SyncMLServer.reset();
        SyncMLServer.addUser(a_Login, "secret");
        // Wifi is made active before the login and stays active unless the test changes it.
        network(ConnectivityManager.TYPE_WIFI);
        SyncCoreServices.login(mApp, a_Login, "secret");
        pump(300);
    }

    interface Port {
        void open() throws IOException;
    }

    /** Opens a stand-in's port, which another test run of this machine may hold for some minutes. */
    void bind(Port a_Port) throws IOException {
        // Up to 601 attempts with about a second of pumping after each BindException, roughly ten
        // minutes before the last one is rethrown; any other IOException propagates at once.
        for (int i = 0;; i++) {
            try {
                a_Port.open();
                return;
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw e;
                }
                pump(1000);
            }
        }
    }

    /** The active network of the phone (a ConnectivityManager type), none for -1. */
    void network(int a_Type) {
        ConnectivityManager lManager = (ConnectivityManager) mApp.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Only the shadow's active network changes and no broadcast is sent, so tests that need
        // the app to react send CONNECTIVITY_ACTION themselves.
        shadowOf(lManager).setActiveNetworkInfo(a_Type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, a_Type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A start of sync as the screens build it. */
    static SyncIntent start(int[] a_Dbs, int[] a_Modes, String a_MainType) {
        // Only the databases, the modes and the main type vary; tests override synctype afterwards
        // when they need to.
        return SyncCoreServices.createStartSyncIntent().setSyncParameter("synccmd", 1)
                .setSyncParameter("databases", a_Dbs).setSyncParameter("syncmodes", a_Modes)
                .setSyncParameter("syncmaintype", a_MainType).setSyncParameter("synctype", 0);
    }

    /** Lets the app run for a_Ms of real time (its clock moves on as much). */
    void pump(long a_Ms) {
        // Loops on the wall clock. Each step sleeps 20 ms of real time and moves the looper clock
        // 50 ms, so the two clocks only roughly agree.
        for (long lEnd = System.currentTimeMillis() + a_Ms; System.currentTimeMillis() < lEnd;) {
            step();
        }
    }

    private void step() {
        // Runs the main-looper tasks due within the next 50 ms of the looper's clock, including
        // delayed messages posted to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than discarding it; the loop carries on.
            Thread.currentThread().interrupt();
        }
    }

    /** The first broadcast of this action sent so far, waiting up to 30 s for it; null if none. */
    Intent await(String a_Action) {
        return await(a_Action, null, 0);
    }

    /** The same, for a broadcast whose int extra a_Extra (if not null) is a_Value. */
    Intent await(String a_Action, String a_Extra, int a_Value) {
        // The check comes before each step, so a broadcast already recorded is returned without
        // pumping; null is returned after 30 s of wall-clock time.
        for (long lEnd = System.currentTimeMillis() + 30000; System.currentTimeMillis() < lEnd; step()) {
            Intent lIntent = sent(a_Action, a_Extra, a_Value);
            if (lIntent != null) {
                return lIntent;
            }
        }
        return null;
    }

    /** The first broadcast of this action sent so far, or null. */
    Intent sent(String a_Action) {
        return sent(a_Action, null, 0);
    }

    private Intent sent(String a_Action, String a_Extra, int a_Value) {
        // Copied into an array first, so broadcasts sent by app threads during the scan do not
        // disturb the iteration.
        for (Intent lIntent : shadowOf(mApp).getBroadcastIntents().toArray(new Intent[0])) {
            // The default a_Value + 1 never equals a_Value, so an intent lacking the extra never
            // matches; when a_Extra is null, only the action is compared.
            if (a_Action.equals(lIntent.getAction()) && (a_Extra == null || lIntent.getIntExtra(a_Extra, a_Value + 1) == a_Value)) {
                return lIntent;
            }
        }
        return null;
    }

    private int count(String a_Action) {
        int lCount = 0;
        for (Intent lIntent : shadowOf(mApp).getBroadcastIntents().toArray(new Intent[0])) {
            lCount += a_Action.equals(lIntent.getAction()) ? 1 : 0;
        }
        return lCount;
    }

    void forget() {
        // Clears the shadow application's record, so later lookups see only broadcasts sent
        // afterwards.
        shadowOf(mApp).clearBroadcastIntents();
    }

    /** Makes the network reachable for the reachability probe (127.0.0.1:80). */
    void reachable() throws IOException {
        bind(new Port() {
            @Override
            public void open() throws IOException {
                // Port 80 on the loopback address with a backlog of 50; bind retries while the
                // port is taken.
                mReachability = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
            }
        });
        // Accepts and closes every connection until close() closes the socket; accept then throws
        // and the thread ends.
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

    /** Lets the syncs started end, so that none of them runs on into the next test. */
    void close() throws IOException {
        // Waits up to 60 s while fewer syncterminated than syncstarted broadcasts are recorded;
        // after a forget, both counts cover only what is still recorded.
        for (long lEnd = System.currentTimeMillis() + 60000; count(SYNC + "syncterminated") < count(SYNC + "syncstarted")
                && System.currentTimeMillis() < lEnd;) {
            step();
        }
        pump(1000); // a silent follow-up sync (RestartSyncAtEnd) sends nothing
        // Null when reachable was never called.
        if (mReachability != null) {
            mReachability.close();
        }
    }
}
