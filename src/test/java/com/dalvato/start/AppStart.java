/*
 * Walks the app from its launcher activity through each activity it goes on to start, under
 * Robolectric with a paused looper and native graphics. start prepares the phone and the servers.
 * Each step then builds the activity and lets settle run the looper and any requested services
 * until the next activity request, prints the visible texts and saves a screenshot. Implicit
 * intents are resolved to a component before the next step. settle keeps one ServiceController per
 * service class in SERVICES for the current application and sends every start request to it with a
 * rising start id.
 */
package com.dalvato.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.account.AccountServer;
import stubs.syncml.SyncMLServer;
import uk.co.ee.clonephone.R;

/**
 * The start of the program: Robolectric is the host. It creates the Application class that the
 * manifest names, launches the manifest's launcher activity and then each activity (and service)
 * that the app itself starts, for a bounded number of steps. Each screen's class and visible texts
 * are printed and a screenshot is written to target/screens. Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * Overridable with -Dsteps; twelve screens otherwise.
     */
    private static final int MAX_STEPS = Integer.getInteger("steps", 12);

    /**
     * Upper bound of app time that settle waits for the next activity: 30 s in 50 ms steps, so 600
     * rounds.
     */
    private static final long SETTLE_MS = 30000;

    /** The app's clock goes at the pace of the real one, as its own threads do. */
    private static final long STEP_MS = 50;

    /** The services the app started, created once each per application as the host does. */
    private static final java.util.Map<String, ServiceController<? extends Service>> SERVICES = new java.util.HashMap<>();

    /**
     * The application SERVICES belongs to; a different one clears the map so an earlier
     * application's controllers are not reused.
     */
    private static Application mServicesApp;

    /**
     * Incremented before each startCommand, so start ids begin at 1 and never repeat within the
     * run.
     */
    private static int mStartId;

    @Test
    public void start() throws Exception {
        Application lApp = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + lApp.getClass().getName());
        setUpDevice(lApp);
        startServers();
        // Resolved from the manifest's launcher entry; null ends the run before any screen.
        Intent lIntent = lApp.getPackageManager().getLaunchIntentForPackage(lApp.getPackageName());
        if (lIntent == null) {
            System.out.println("[start] the manifest names no launcher activity");
            return;
        }
        File lDir = new File("target/screens");
        lDir.mkdirs();
        // Stops after MAX_STEPS screens or when a screen starts no further activity within the
        // settle time.
        for (int lStep = 1; lStep <= MAX_STEPS && lIntent != null; lStep++) {
            // The component must name an Activity subclass; asSubclass throws otherwise.
            Class<? extends Activity> lClass = Class.forName(lIntent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity lActivity = Robolectric.buildActivity(lClass, lIntent).setup().get();
            // Settled before printing, so the texts and the screenshot show the screen after its
            // start-up work has run.
            Intent lNext = settle(lApp);
            System.out.println("[start] screen " + lStep + ": " + lClass.getName());
            for (String lText : visibleTexts(lActivity.getWindow().getDecorView())) {
                System.out.println("[start]     " + lText);
            }
            screenshot(lActivity, new File(lDir, String.format("%02d-%s.png", lStep, lClass.getSimpleName())));
            lIntent = lNext;
            // An implicit intent has no component; resolve either names the handling activity or
            // falls back to the next recorded start, which may need resolving again.
            while (lIntent != null && lIntent.getComponent() == null) {
                lIntent = resolve(lApp, lIntent);
            }
        }
    }

    /** The number of the phone's mobile line. */
    public static final String LINE = "447700900123";

    /** The servers the app calls, as stand-ins on 127.0.0.1; the operator's network tells the account server the line. */
    public static void startServers() throws Exception {
        AccountServer.start();
        AccountServer.setLine(LINE);
        SyncMLServer.start();
    }

    /**
     * The device as a phone of the operator has it: a ready SIM whose operator code is the first
     * of the app's valid codes, and a connected mobile data network.
     */
    public static void setUpDevice(Application a_App) throws Exception {
        // A client bound to a service of the app is told which one it is
        for (android.content.pm.ServiceInfo lService : a_App.getPackageManager().getPackageInfo(a_App.getPackageName(),
                android.content.pm.PackageManager.GET_SERVICES).services) {
            // With a null binder, Robolectric still calls back a binding client with this
            // component's name.
            shadowOf(a_App).setComponentNameAndServiceForBindService(new android.content.ComponentName(a_App, lService.name), null);
        }
        TelephonyManager lTelephony = (TelephonyManager) a_App.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(lTelephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // The first of the app's valid operator codes, so the operator check sees a known network.
        shadowOf(lTelephony).setSimOperator(a_App.getResources().getStringArray(R.array.valid_mcc_mnc_codes)[0]);
        shadowOf(lTelephony).setSimSerialNumber("8944200000000000001");
        shadowOf(lTelephony).setDataState(TelephonyManager.DATA_CONNECTED);
        ConnectivityManager lConnectivity = (ConnectivityManager) a_App.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An available, connected mobile network, reported as the active one.
        shadowOf(lConnectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Lets the app run as on a device (its looper, its clock, its threads) for at most SETTLE_MS of
     * its time, starting the services it asks for, until it starts an activity, which is returned.
     */
    public static Intent settle(Application a_App) throws Exception {
        return settle(a_App, SETTLE_MS);
    }

    /** As settle(Application), for at most a_Ms of the app's time. */
    public static Intent settle(Application a_App, long a_Ms) throws Exception {
        if (mServicesApp != a_App) {
            SERVICES.clear();
            mServicesApp = a_App;
        }
        // Each round moves the app's clock 50 ms and then sleeps 50 ms of real time, so background
        // threads keep pace with the looper.
        for (long lTime = 0; lTime < a_Ms; lTime += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(STEP_MS));
            Intent lService;
            // Drains every start request queued in this round, including those a service makes
            // while handling an earlier one.
            while ((lService = shadowOf(a_App).getNextStartedService()) != null) {
                String lName = lService.getComponent().getClassName();
                // Each class is created once per application; later starts only deliver
                // onStartCommand, as to a running service.
                if (!SERVICES.containsKey(lName)) {
                    System.out.println("[start] service: " + lName);
                    SERVICES.put(lName, Robolectric.buildService(Class.forName(lName).asSubclass(Service.class), lService).create());
                }
                // withIntent sets this request's intent on the controller, so onStartCommand sees
                // its extras.
                SERVICES.get(lName).withIntent(lService).startCommand(0, ++mStartId);
            }
            // Only one activity request is taken per call; later ones stay queued for resolve or
            // the next settle.
            Intent lActivity = shadowOf(a_App).getNextStartedActivity();
            if (lActivity != null) {
                return lActivity;
            }
            Thread.sleep(STEP_MS);
        }
        // null means no activity was started within a_Ms, which ends the loop in start.
        return null;
    }

    private static Intent resolve(Application a_App, Intent a_Intent) {
        // With no flags; null when no activity in the manifest matches the intent.
        android.content.pm.ResolveInfo lInfo = a_App.getPackageManager().resolveActivity(a_Intent, 0);
        if (lInfo == null) {
            System.out.println("[start] no activity handles " + a_Intent);
            return shadowOf(a_App).getNextStartedActivity();
        }
        // Copies the intent so its action, data and extras survive while the class is set
        // explicitly.
        return new Intent(a_Intent).setClassName(lInfo.activityInfo.packageName, lInfo.activityInfo.name);
    }

    private static List<String> visibleTexts(View a_View) {
        List<String> lTexts = new ArrayList<>();
        // A hidden view hides its whole subtree, so its children are not visited.
        if (!a_View.isShown()) {
            return lTexts;
        }
        // Empty texts are skipped and newlines flattened so that each text prints on one line.
        if (a_View instanceof TextView && ((TextView) a_View).getText().length() > 0) {
            lTexts.add(((TextView) a_View).getText().toString().replace('\n', ' '));
        }
        if (a_View instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) a_View).getChildCount(); i++) {
                lTexts.addAll(visibleTexts(((ViewGroup) a_View).getChildAt(i)));
            }
        }
        return lTexts;
    }

    private static void screenshot(Activity a_Activity, File a_File) throws Exception {
        View lRoot = a_Activity.getWindow().getDecorView();
        // 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi's scale of two.
        int lWidth = 720;
        int lHeight = 1280;
        // Measured and laid out at that size here, so the drawing does not depend on whether the
        // window was laid out before.
        lRoot.measure(View.MeasureSpec.makeMeasureSpec(lWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lHeight, View.MeasureSpec.EXACTLY));
        lRoot.layout(0, 0, lWidth, lHeight);
        Bitmap lBitmap = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_8888);
        lRoot.draw(new Canvas(lBitmap));
        try (FileOutputStream lOut = new FileOutputStream(a_File)) {
            // PNG ignores the quality argument, so 100 changes nothing.
            lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
        }
        System.out.println("[start]     screenshot: " + a_File.getPath());
    }
}
