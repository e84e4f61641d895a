package com.dalvato.clonephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.dalvato.app.service.BackupService;
import com.dalvato.service.request.BPhoneBackupRequestHelper;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.DeviceService;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubs.account.AccountServer;

/**
 * What the screen tests of this package do as the user and the host do: sign in, pick the plan
 * the server reports, start the app's service, open a screen, tap, follow the screen it starts
 * and hand its result back.
 */
final class Ui {

    private Ui() {
    }

    /**
     * Every helper reads the application through here, so all of them share the preferences and
     * services of the current test's application.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * In signInOnServer, LOGIN serves as both the server account's login and its e-mail. PASSWORD
     * is the one registered there.
     */
    static final String LOGIN = "user@example.com";
    static final String PASSWORD = "secret1";

    /** The account the server knows, as the login stores it. */
    static void signIn() {
        VoxAccount lAccount = VoxAccount.getVoxAccount(app());
        lAccount.setCredentials(LOGIN, PASSWORD);
        // Saved synchronously, so the credentials are stored before any request that follows reads
        // them.
        lAccount.save_synchronously();
    }

    /**
     * An account on the account server stand-in with the plan a_Cos, signed in, the app's
     * service started, and the user status read from the server as the login reads it (which
     * stores the plan and the server's URLs). AccountServer.stop() undoes it.
     */
    static AccountServer.Account signInOnServer(int a_Cos) throws Exception {
        AccountServer.start();
        AccountServer.Account lAccount = AccountServer.addAccount(LOGIN, PASSWORD, LOGIN, "447700900123");
        AccountServer.setCos(LOGIN, a_Cos);
        signIn();
        startService();
        // The await below waits until the stored firstLaunch flag reads false (unset reads as
        // true). Only then does the status request run.
        SyncCoreServices.setFirstUse(app(), false);
        await(() -> !PreferencesManager.getBoolean(app(), "Settings", "firstLaunch", true));
        final List<IResponse> lResponses = new ArrayList<IResponse>();
        // The callback only appends to lResponses. The await polls until the first response
        // arrives, and its status must be 0, or the test fails.
        new BPhoneBackupRequestHelper(app(), lResponses::add).getUserStatus(LOGIN, PASSWORD);
        await(() -> !lResponses.isEmpty());
        assertEquals(0, lResponses.get(0).getStatus());
        return lAccount;
    }

    /** The user class the server reports: 101 basic, 102 plus, 103 premium. */
    static void plan(int a_UserClass) {
        // Writes the preference directly, with no server round trip, replacing whatever
        // signInOnServer stored.
        PreferencesManager.setInt(app(), "Settings", "userClassCurrent", a_UserClass);
    }

    /** Starts the app's service and all its components, as the main screen does. */
    static void startService() {
        // A new application per test: drop the in-app receivers of earlier tests' services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // startCommand(0, 1) passes no flags and start id 1, as for a single first start.
        Robolectric.buildService(BackupService.class, new Intent(app(), BackupService.class)).create().startCommand(0, 1);
        DeviceService.startAllServices(app());
        // Runs what the service's create and startAllServices posted to the main looper.
        idle();
    }

    static void idle() {
        // Robolectric's main looper runs queued tasks only when told to. This runs those that are
        // due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads and looper run until a_Done holds, for at most ten seconds. */
    static void await(java.util.function.BooleanSupplier a_Done) {
        // 500 rounds of 20 ms make the ten seconds. The condition is tested before each round, so
        // one that already holds costs no sleep. On timeout the method returns quietly and leaves
        // failing to the caller's assertions.
        for (int i = 0; i < 500 && !a_Done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // A last idle runs what the finished background work posted to the main thread.
        idle();
    }

    static <T extends Activity> T open(Class<T> a_Class, Intent a_Intent) {
        // setClass retargets the caller's intent, so its extras are kept. setup() takes the
        // activity through create, start, resume and makes it visible.
        T lActivity = Robolectric.buildActivity(a_Class, a_Intent.setClass(app(), a_Class)).setup().get();
        idle();
        return lActivity;
    }

    static <T extends Activity> T open(Class<T> a_Class) {
        return open(a_Class, new Intent());
    }

    static void tap(Activity a_Activity, int a_Id) {
        View lView = a_Activity.findViewById(a_Id);
        // The resource entry name in the message tells which view was missing.
        assertNotNull(a_Activity.getResources().getResourceEntryName(a_Id), lView);
        lView.performClick();
        idle();
    }

    /** The activity a_Activity started last, checked to be of a_Class. */
    static Intent started(Activity a_Activity, Class<?> a_Class) {
        // The shadow removes the intent it returns, so the same started activity is not returned
        // twice.
        Intent lIntent = shadowOf(a_Activity).getNextStartedActivity();
        assertNotNull("nothing started, " + a_Class.getSimpleName() + " expected", lIntent);
        assertEquals(a_Class.getName(), lIntent.getComponent().getClassName());
        return lIntent;
    }

    /** Opens the screen a_Caller started for a result (of a_Class). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity a_Caller, Class<T> a_Class) {
        // The started intent itself opens the screen, so the callee sees the caller's extras.
        return open(a_Class, started(a_Caller, a_Class));
    }

    /** Hands the result a_Callee finished with back to a_Caller, as the host does. */
    static void giveBack(Activity a_Caller, Activity a_Callee) {
        ShadowActivity lCallee = shadowOf(a_Callee);
        // receiveResult looks up the request code by matching this intent against those the caller
        // started for a result. a_Callee must therefore have been opened with that intent, as
        // follow does.
        shadowOf(a_Caller).receiveResult(a_Callee.getIntent(), lCallee.getResultCode(), lCallee.getResultIntent());
        idle();
    }
}
