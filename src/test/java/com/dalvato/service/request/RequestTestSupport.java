/*
 * Helpers shared by the request tests: they start BackupService with all its components against
 * AccountServer, log an account in through the app's own login request, and drive the paused main
 * looper until a condition holds. Every waiting helper ends in await, which takes turns idling the
 * main looper and sleeping briefly in real time, so that both main-thread work and background
 * request threads move on. Call startService before login, popupText and the other helpers that
 * need running components. Call stop after each test so that AccountServer and the service do not
 * carry over into the next one.
 */
package com.dalvato.service.request;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvato.app.service.BackupService;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.DeviceService;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.core.BAbstractRequestHelper;
import com.dalvato.sync.client.provider.Sync;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.account.AccountServer;

/** Shared set-up of the request tests: the app's service with its components, the account server stand-in. */
final class RequestTestSupport {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private RequestTestSupport() {
    }

    /**
     * Starts the stand-in and the app's service, which creates RequestManager and the other
     * components, then starts them all as the app does once its service runs.
     */
    static ServiceController<BackupService> startService() throws Exception {
        // AccountServer is started before the service, so it is already up when the components
        // begin sending requests.
        AccountServer.start();
        // a new application per test: drop the in-app broadcast receivers of earlier tests' services
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // create() runs onCreate only; the components are started further down by
        // startAllServices.
        ServiceController<BackupService> lService = Robolectric.buildService(BackupService.class).create();
        Context lContext = lService.get();
        // A one-element array lets the anonymous receiver set a flag that the lambda in await then
        // reads; a plain local could not be assigned from inside either of them.
        boolean[] lStarted = new boolean[1];
        // The receiver is registered before startAllServices, so the ACTION_ALL_MANAGERS_STARTED
        // broadcast cannot arrive unheard.
        lContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context a_Context, Intent a_Intent) {
                lStarted[0] = true;
            }
        }, new IntentFilter(DeviceService.ACTION_ALL_MANAGERS_STARTED));
        DeviceService.startAllServices(lContext);
        // If the broadcast never comes, await gives up after its bound and the service is returned
        // all the same.
        await(() -> lStarted[0]);
        return lService;
    }

    /** Stops the service (its components unregister from the shared broadcast managers) and the stand-in. */
    static void stop(ServiceController<BackupService> a_Service) {
        a_Service.destroy();
        AccountServer.stop();
    }

    /** Lets the main looper and the request threads run until a_Done holds (at most 20 s). */
    static void await(BooleanSupplier a_Done) throws InterruptedException {
        // At most 1000 rounds of idle plus a 20 ms sleep, about 20 s in all. The condition is
        // tested before each round, so a condition that already holds skips the loop entirely.
        for (int i = 0; i < 1000 && !a_Done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs main-thread work queued by whatever made the condition true; it also
        // runs when the limit is hit. await never reports a timeout, so callers assert on the
        // state afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An account on the server, logged in through the app's own login request. Waits until the app
     * has created the account's security profile and reset its locate setting, as a first login
     * does, and has sent nothing more for a second.
     */
    static void login(Context a_Context, String a_Login, String a_Password) throws InterruptedException {
        AccountServer.addAccount(a_Login, a_Password, a_Login, "447700900001");
        Responses lResponses = new Responses();
        new BPhoneBackupRequestHelper(a_Context, lResponses).login(a_Login, a_Password);
        // Status 0 in the first response is taken here as a successful login.
        assertEquals(0, lResponses.await(1).getStatus());
        // A PUT to a path under /profile/ is taken as the sign that the post-login work has begun.
        await(() -> AccountServer.received().stream().anyMatch(lCall -> lCall.startsWith("PUT /profile/")));
        // Repeats one-second waits until a full second passes with no new call recorded. lCount
        // starts at -1, so the body always runs at least once. For example, call counts of 3, 5
        // and 5 take three rounds.
        for (int lCount = -1; lCount != AccountServer.received().size();) {
            lCount = AccountServer.received().size();
            long lEnd = System.currentTimeMillis() + 1000;
            // The condition depends only on time, so this await keeps pumping the looper for the
            // whole second rather than just sleeping.
            await(() -> System.currentTimeMillis() > lEnd);
        }
    }

    /**
     * The view is cast to TextView, so an id for any other kind of view throws ClassCastException.
     */
    static void type(Activity a_Activity, int a_Id, String a_Text) {
        ((TextView) a_Activity.findViewById(a_Id)).setText(a_Text);
    }

    /** The text of the next popup the activity opens. */
    static String popupText(Activity a_Activity) throws InterruptedException {
        // Waits until any activity has been started; peek leaves the intent queued, so
        // getNextStartedActivity below takes it.
        await(() -> shadowOf(a_Activity).peekNextStartedActivity() != null);
        // Consumes that intent, so a second call waits for the next popup.
        Intent lPopup = shadowOf(a_Activity).getNextStartedActivity();
        return lPopup.getStringExtra(PopupActivity.INTENT_TEXT_STR);
    }

    /** The item count the app stored for a storage type, -1 without a row. */
    static int storageCount(Context a_Context, int a_Type) {
        // Only the number column is read, and only from the first row of that type; the int type
        // is concatenated straight into the selection.
        Cursor lCursor = a_Context.getContentResolver().query(Sync.Storage.CONTENT_URI, new String[] {"number"},
                "type=" + a_Type, null, null);
        try {
            // -1 tells an absent row apart from a stored count of 0; the finally closes the cursor
            // on both paths.
            return lCursor.moveToFirst() ? lCursor.getInt(0) : -1;
        } finally {
            lCursor.close();
        }
    }

    /** Turns the mobile data network on or off, as the connectivity broadcast tells the app. */
    static void setNetwork(Context a_Context, boolean a_Connected) {
        // The detailed state and the state both follow a_Connected; the type is mobile, the
        // subtype 0, and available is true.
        NetworkInfo lInfo = ShadowNetworkInfo.newInstance(a_Connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                a_Connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The shadow's active network is set first, so receivers that query ConnectivityManager
        // while handling the broadcast see the new state.
        shadowOf((ConnectivityManager) a_Context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(lInfo);
        // "networkInfo" is the key that ConnectivityManager.EXTRA_NETWORK_INFO stands for.
        a_Context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", lInfo));
    }

    /** A UI callback interface whose calls are recorded by method name. */
    static <T> T recorder(Class<T> a_Interface, List<String> a_Calls) {
        // A dynamic proxy that implements only a_Interface. Every call appends its method name and
        // returns null, so it suits interfaces whose methods return void or objects.
        return a_Interface.cast(Proxy.newProxyInstance(a_Interface.getClassLoader(), new Class<?>[] {a_Interface},
                (lProxy, lMethod, lArgs) -> {
                    // The list is locked because callbacks may arrive on threads other than the
                    // test's; readers should lock the same list.
                    synchronized (a_Calls) {
                        a_Calls.add(lMethod.getName());
                    }
                    return null;
                }));
    }

    /** Collects the responses a request helper hands back. */
    static final class Responses implements BAbstractRequestHelper.IResponseReceiver {
        /**
         * Responses in arrival order; await indexes into this list.
         */
        final List<IResponse> mList = new ArrayList<IResponse>();

        @Override
        public void onResponseReceived(IResponse a_Response) {
            mList.add(a_Response);
        }

        /**
         * Waits until at least a_Count responses have arrived and returns the a_Count-th one,
         * counting from 1: await(1) gives the first. If fewer arrive in time, get throws
         * IndexOutOfBoundsException.
         */
        IResponse await(int a_Count) throws InterruptedException {
            RequestTestSupport.await(() -> mList.size() >= a_Count);
            return mList.get(a_Count - 1);
        }
    }
}
