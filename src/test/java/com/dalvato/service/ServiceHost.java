/*
 * Boots BackupService inside a Robolectric test and gives tests ways to wait on its asynchronous
 * effects. The constructor clears LocalBroadcastManager's singleton, then builds, creates and
 * starts the service, then idles so its components can start. component() reaches into the
 * service's factory map by reflection. Every waiting helper funnels into await, which advances the
 * main looper by 50 ms and sleeps 20 ms of real time in turn, so both posted work and background
 * threads move forward. The broadcast helpers read the shadow application's recorded broadcasts,
 * and stop() destroys the service and idles again so work posted during shutdown can run.
 */
package com.dalvato.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvato.app.service.BackupService;
import com.dalvato.service.request.BPhoneBackupRequestHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: runs the app's BackupService as Robolectric's host does and lets the app's own time,
 * looper and threads run while a test waits for an effect.
 */
public final class ServiceHost {

    /**
     * Robolectric's current application, shared by every helper below, so broadcasts and started
     * activities are all read from the same shadow.
     */
    public final Application app = app();

    public final ServiceController<BackupService> controller;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates and starts BackupService, which opens every component of servicefactory.xml. */
    public ServiceHost() {
        this(new Intent(RuntimeEnvironment.getApplication(), BackupService.class));
    }

    public ServiceHost(Intent a_Intent) {
        // a new application per test: drop the in-app broadcast receivers of earlier tests' services
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // create() runs onCreate, and startCommand(0, 1) delivers the intent with flags 0 and
        // start id 1; the singleton reset above comes first, so the new service registers with a
        // fresh manager.
        controller = Robolectric.buildService(BackupService.class, a_Intent).create().startCommand(0, 1);
        // Gives the components opened in onCreate 200 ms of real and looper time before the caller
        // uses them.
        idle(200);
    }

    /** The component the service created under its configured name. */
    public IServiceComponent component(String a_Name) {
        // Both field names are read by reflection. An unknown component name yields null, and a
        // value that is not an IServiceComponent throws ClassCastException.
        Object lFactory = ReflectionHelpers.getField(controller.get(), "_ServiceFactory");
        Map<?, ?> lComponents = ReflectionHelpers.getField(lFactory, "_ServiceComponents");
        return (IServiceComponent) lComponents.get(a_Name);
    }

    /** Lets the main looper and the app's threads run for a_Ms of real time. */
    public void idle(long a_Ms) {
        // A condition that never holds makes await run until the deadline, so this always takes at
        // least a_Ms.
        await(() -> false, a_Ms);
    }

    /** Runs the app until the condition holds or a_Ms have passed; returns the condition. */
    public boolean await(BooleanSupplier a_Condition, long a_Ms) {
        // The deadline uses wall-clock time, because idleFor moves the looper's clock on its own.
        long lEnd = System.currentTimeMillis() + a_Ms;
        while (true) {
            // Each pass moves the main looper's clock 50 ms and runs what falls due, so delayed
            // posts fire sooner than in real time. For example, a 10 s wait makes at most about
            // 500 passes and so can advance the looper clock by about 25 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (a_Condition.getAsBoolean()) {
                return true;
            }
            // This check comes after the condition check, so the pass that crosses the deadline
            // still gets one last chance to succeed.
            if (System.currentTimeMillis() > lEnd) {
                return false;
            }
            try {
                // The real pause lets the app's own worker threads make progress between looper
                // steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure; the interrupt flag is not set again.
                return false;
            }
        }
    }

    /** The broadcasts the app sent with this action, oldest first. */
    public List<Intent> sent(String a_Action) {
        List<Intent> lList = new ArrayList<>();
        // The loop runs over a copy, so broadcasts recorded by the app's threads during it do not
        // disturb the iteration. Intents with no action never match.
        for (Intent lIntent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (a_Action.equals(lIntent.getAction())) {
                lList.add(lIntent);
            }
        }
        return lList;
    }

    /** Waits for the a_Count-th broadcast of the action and returns it, or null. */
    public Intent awaitSent(String a_Action, int a_Count, long a_Ms) {
        // The result of await is ignored and the list is read again, so a broadcast that lands
        // just after the deadline still counts. Example: with a_Count 3, two broadcasts give null
        // and four give the third, at index 2.
        await(() -> sent(a_Action).size() >= a_Count, a_Ms);
        List<Intent> lList = sent(a_Action);
        return lList.size() >= a_Count ? lList.get(a_Count - 1) : null;
    }

    /**
     * Signs the app in to the account server stand-in as the login screen does, and lets the reset
     * of lock, wipe and locate that a new profile URL brings run to its end.
     */
    public void signIn(String a_Login, String a_Password) {
        // The response callback does nothing; success is judged by the broadcast awaited next,
        // with up to 20 s allowed.
        new BPhoneBackupRequestHelper(app, a_Response -> { }).login(a_Login, a_Password);
        await(() -> !sent("uk.co.ee.clonephone.service.impl.AdminManager.activateLocateFeature").isEmpty(), 20000);
    }

    /** Waits for the next activity the app starts and returns its class name, or null. */
    public String awaitActivity(long a_Ms) {
        Intent[] lNext = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the array keeps it from the
        // pass that finds it.
        await(() -> (lNext[0] = shadowOf(app).getNextStartedActivity()) != null, a_Ms);
        // Null when no activity started in time.
        return lNext[0] == null ? null : lNext[0].getComponent().getClassName();
    }

    /** Sends an in-app (LocalBroadcastManager) broadcast, as BVoxSmsManager does. */
    public void sendLocal(Intent a_Intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(a_Intent);
    }

    public void stop() {
        controller.destroy();
        // Lets work posted by onDestroy run before the test moves on.
        idle(100);
    }
}
