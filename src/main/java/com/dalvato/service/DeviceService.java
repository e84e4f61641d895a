/*
 * Runs as an Android service that creates, starts and tears down the service components listed in
 * an XML resource, through a ServiceFactory it owns. onCreate registers a receiver for start-one,
 * start-all and UI-state broadcasts, then opens the factory, which calls back into this class as
 * its IServiceManager for configuration, logging and component starts. Each command broadcast is
 * handled on a new low-priority thread, while components started through startComponent get
 * onStart on the thread of _Handler. Lifecycle events go out as the public broadcast actions, and
 * onDestroy closes the components the factory holds. Static helpers send the start broadcasts and
 * bind to the service.
 */
package com.dalvato.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.LowPriorityThread;

import java.util.List;

/**
 * Service hosting the configured service components
 */
public class DeviceService
        extends Service
        implements IServiceManager {
    // ------------------------------------------------------------------------
    // DECLARATIONS
    // ------------------------------------------------------------------------

    /* List of the actions to access the service */
    public static final String ACTION_SERVICE_STARTED = "uk.co.ee.clonephone.service.DeviceService.service.started";
    /**
     * Sent from onDestroy once the receiver is gone and the factory has been closed;
     * ACTION_SERVICE_STARTED above is sent from handleCommand on every start request.
     */
    public static final String ACTION_SERVICE_STOPPED = "uk.co.ee.clonephone.service.DeviceService.service.stopped";
    /**
     * Sent from onLowMemory; the service releases nothing itself, so any reaction is up to the
     * receivers.
     */
    public static final String ACTION_SERVICE_LOW_MEMORY = "uk.co.ee.clonephone.service.DeviceService.servicelowmemory";

    public static final String ACTION_YES_SERVICE_STARTED = "uk.co.ee.clonephone.service.DeviceService.yes.service.started";

    /**
     * Sent with EXTRA_SERVICE_NAME after a named start was accepted; ACTION_ALL_MANAGERS_STARTED
     * follows a start-all request once every non-started component has been handed to
     * startComponent, whose onStart calls may still be queued on _Handler.
     */
    public static final String ACTION_MANAGER_STARTED = "uk.co.ee.clonephone.service.DeviceService.manager.started";
    public static final String ACTION_ALL_MANAGERS_STARTED = "uk.co.ee.clonephone.service.DeviceService.allmanagers.started";

    public static final String ACTION_UI_STATE_CHANGE =
            "uk.co.ee.clonephone.service.DeviceService.ui.statechanged";

    /**
     * Private command actions that only this class sends and receives; startAllServices and
     * startService limit their delivery to the app's own package.
     */
    private static final String ACTION_START_SERVICE = "uk.co.ee.clonephone.service.DeviceService.ACTION_START_SERVICE";
    private static final String ACTION_START_ALL_SERVICES =
            "uk.co.ee.clonephone.service.DeviceService.ACTION_START_ALL_SERVICES";

    // String extra for all the places intents are used - for UI to (Core)Service
    public static final String EXTRA_UI_ENABLED = "uienabled";

    /**
     * Extras of the start command: the component key as named in the factory's map, and a Bundle
     * that reaches the component's onStart.
     */
    private static final String EXTRA_SERVICE_NAME = "serviceName";
    private static final String EXTRA_SERVICE_PARAM = "serviceParam";

    private static final String TAG = "DeviceService - ";

    /* The receiver of all the Intents */
    private CmdsReceiver mCmdsReceiver = null;

    /* The service factory */
    private ServiceFactory _ServiceFactory;

    /* The handler to post runnable */
    private Handler _Handler = new Handler();

    /* The binder between the service and the activities */
    private final IDeviceService.Stub _binder = new IDeviceService.Stub() {
        // Remote-callable method with an empty body, so calls through the binder complete with no
        // effect.
        @Override
        public void getServiceInfo() throws RemoteException {
        }

        DeviceService getService() {
            return DeviceService.this;
        }
    };

    // ------------------------------------------------------------------------
    // METHODS
    // ------------------------------------------------------------------------
    public class CmdsReceiver extends BroadcastReceiver {
        // this flag make sure we don't interfere with ourselves
        private boolean mIsStartingAllServices = false;

        // ------------------------------------------------------------------
        // IMPLEMENTS METHODS OF BroadcastReceiver
        // ------------------------------------------------------------------
        @Override
        public void onReceive(Context a_Context, final Intent a_Intent) {
            // for safety, make this whole process low priority
            new LowPriorityThread() {

                // Each broadcast is handled on its own new thread, so onReceive returns at once
                // and component work stays off the receiver callback; two broadcasts can therefore
                // be processed at the same time.
                @Override
                public void run() {

                    if (a_Intent.getAction()
                                    .equalsIgnoreCase(ACTION_START_SERVICE)) {
                        // A missing name extra gives null, which startComponent rejects by
                        // returning false, so no broadcast follows.
                        String serviceName = a_Intent.getStringExtra(EXTRA_SERVICE_NAME);
                        if (_ServiceFactory.startComponent(a_Intent, serviceName)) {
                            // Sent only when the component was known and not yet started; its
                            // onStart may still be queued on _Handler at this point.
                            sendBroadcast(new Intent(ACTION_MANAGER_STARTED)
                                              .putExtra(EXTRA_SERVICE_NAME, serviceName));
                        }
                    } else if (a_Intent.getAction()
                                       .equalsIgnoreCase(
                                               ACTION_START_ALL_SERVICES)) {
                        // Guards against a second start-all while one is running; a request that
                        // finds the flag set is dropped with an error log, not queued.
                        if (!mIsStartingAllServices) {
                            mIsStartingAllServices = true;
                            // The intent is passed along, but startAllComponent hands null to each
                            // component, so components started this way get a null start
                            // parameter.
                            _ServiceFactory.startAllComponent(a_Intent);
                            Log.i("CLONEPHONE_SRV", TAG + "all managers started.");
                            sendBroadcast(new Intent(ACTION_ALL_MANAGERS_STARTED));
                            mIsStartingAllServices = false;
                        } else {
                            Log.e("CLONEPHONE_SRV", TAG + "managers are already being started");
                        }
                    } else if (a_Intent.getAction()
                                       .equalsIgnoreCase(
                                               ACTION_UI_STATE_CHANGE)) {
                        // A broadcast without the extra counts as UI enabled.
                        boolean bUIEnabled = a_Intent.getBooleanExtra(EXTRA_UI_ENABLED, true);
                        if (AppConfig.DEBUG) {
                            Log.d("CLONEPHONE_SRV", TAG + "CmdsReceiver ACTION_UI_STATE_CHANGE enabled = "
                                  + bUIEnabled);
                        }

                        if (_ServiceFactory != null) {
                            _ServiceFactory.onUIStateChanged(bUIEnabled);
                        }
                    }
                }
            }.start();

        }
    }

    // ------------------------------------------------------------------------

    /**
     * Register the broadcast receiver on the service start
     */
    private void registerReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "registerReceiver, " + ACTION_START_SERVICE);
        }

        // One receiver serves all three command actions; it is created once and reused if
        // registration runs again.
        IntentFilter filter = new IntentFilter(ACTION_START_SERVICE);
        filter.addAction(ACTION_START_ALL_SERVICES);
        filter.addAction(ACTION_UI_STATE_CHANGE);

        if (mCmdsReceiver == null) {
            mCmdsReceiver = new CmdsReceiver();
        }

        // From API 33 a runtime receiver must state whether it is exported, and
        // RECEIVER_NOT_EXPORTED accepts broadcasts from this app only; older releases instead
        // accept only senders that hold AppConfig.PERMISSION_INTERNAL_BROADCAST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mCmdsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCmdsReceiver, filter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
        }
    }

    /**
     * Unregister the broadcast receiver on the service stop
     */
    private void unregisterReceiver() {
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mCmdsReceiver);
    }

    /**
     * Broadcast a request to start all the service components
     */
    public static void startAllServices(Context a_Context) {
        // Delivery is limited to this app's package, where the command receiver listens.
        Intent intent = new Intent(ACTION_START_ALL_SERVICES)
                            .setPackage(a_Context.getPackageName());
        a_Context.sendBroadcast(intent);
    }

    /**
     * Broadcast a request to start the named service component
     */
    public static void startService(Context a_Context,
                                    String a_ServiceName,
                                    Bundle a_Params) {
        // The Bundle travels as EXTRA_SERVICE_PARAM and is what the named component's onStart
        // receives; a null Bundle makes it receive null.
        Intent intent = new Intent(ACTION_START_SERVICE)
                            .putExtra(EXTRA_SERVICE_NAME, a_ServiceName)
                            .putExtra(EXTRA_SERVICE_PARAM, a_Params)
                            .setPackage(a_Context.getPackageName());
        a_Context.sendBroadcast(intent);
    }

    /**
     * Creates an instance by reflection from a fully qualified class name through its no-argument
     * constructor, returning null when the class is missing, cannot be instantiated or its
     * constructor is inaccessible. A class that loads but does not implement the interface raises
     * ClassCastException to the caller.
     */
    public static IDatabaseProviderComponent newDatabaseProviderComponent(String a_Class) {
        try {
            return (IDatabaseProviderComponent)Class.forName(a_Class).newInstance();
        } catch (IllegalAccessException ex) {
            if ( AppConfig.DEBUG ) {
                Log.w("CLONEPHONE", TAG + "IllegalAccessException : ", ex);
            }
        } catch (InstantiationException ex) {
            if ( AppConfig.DEBUG ) {
                Log.w("CLONEPHONE", TAG + "InstantiationException : ", ex);
            }
        } catch (ClassNotFoundException ex) {
            if ( AppConfig.DEBUG ) {
                Log.w("CLONEPHONE", TAG + "ClassNotFoundException : ", ex);
            }
        }

        return null;
    }

    /**
     * Same reflective creation and null results as newDatabaseProviderComponent, for
     * IDatabaseComponent.
     */
    public static IDatabaseComponent newDatabaseComponent(String a_Class) {
        try {
            return (IDatabaseComponent)Class.forName(a_Class).newInstance();
        } catch (IllegalAccessException ex) {
            if ( AppConfig.DEBUG ) {
                Log.w("CLONEPHONE", TAG + "IllegalAccessException : ", ex);
            }
        } catch (InstantiationException ex) {
            if ( AppConfig.DEBUG ) {
                Log.w("CLONEPHONE", TAG + "InstantiationException : ", ex);
            }
        } catch (ClassNotFoundException ex) {
            if ( AppConfig.DEBUG ) {
                Log.w("CLONEPHONE", TAG + "ClassNotFoundException : ", ex);
            }
        }

        return null;
    }

    // ------------------------------------------------------------------------
    // IMPLEMENT METHODS OF Service
    // ------------------------------------------------------------------------
    @Override
    public void onStart(Intent intent, int startId) {
        // Legacy start entry point; since onStartCommand below is overridden without calling
        // super, the platform's default forwarding to onStart does not happen, so each start is
        // handled once.
        handleCommand(intent);
    }

    /**
     * Command to be executed when the service is started
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent content is ignored: every start, including a sticky restart with a null
        // intent, only announces ACTION_SERVICE_STARTED.
        handleCommand(intent);

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent a_Intent) {
        if ( AppConfig.DEBUG ) {
            Log.v("CLONEPHONE_SRV", TAG + "onBind, intent = " + a_Intent);
        }

        // Every client gets the same binder instance; bind requests do not reach the factory or
        // its components.
        return _binder;
    }

    /**
     * Starts the component synchronously on the caller's thread, unlike startComponent, which
     * defers onStart to _Handler; the factory's onBind uses this path so the component is started
     * before its binder is requested.
     */
    @Override
    public void onStartComponent(Object a_Intent, final IServiceComponent component) {
        if ( AppConfig.DEBUG ) {
            Log.v("CLONEPHONE_SRV", TAG + "start component " + component.getClass().getName());
        }

        component.onStart(getBundleExtra((Intent)a_Intent, EXTRA_SERVICE_PARAM));
    }

    /**
     * A null intent, as startAllComponent passes, yields a null Bundle instead of an exception.
     */
    private Bundle getBundleExtra(Intent a_Intent, String a_Name) {
        Intent extras = a_Intent;
        return (extras == null) ? null : extras.getBundleExtra(a_Name);
    }

    /**
     * Helper to bind Intent to a Service.
     *
     * @param a_Context        [Context] Current context
     * @param a_ServiceName    [String] Name of the service to bind
     * @param specificServiveFactory - serive class of new specific service factory
     * @param conn             - do not use null here
     * @return [boolean] <code>true</code> if service started,
     * <code>false</code> otherwise
     */
    public static boolean bindService(Context a_Context, Class<? extends DeviceService> specificServiveFactory,
                                      String a_ServiceName,
                                      ServiceConnection conn) {
        // The explicit class lets callers bind to a subclass; the name extra rides on the intent,
        // though onBind here does not read it. BIND_AUTO_CREATE creates the service if it is not
        // running, and the result is that of Context.bindService, false when the service cannot be
        // bound.
        Intent i = new Intent(a_Context, specificServiveFactory)
                        .putExtra(EXTRA_SERVICE_NAME, a_ServiceName);
        return a_Context.bindService(i, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("CLONEPHONE_SRV", TAG + "onCreate");

        // Registering first means onDestroy can always unregister, including after the stopSelf
        // below.
        registerReceiver();

        // create the service factory with service manager
        _ServiceFactory = new ServiceFactory(this);

        // open returns false only when the configuration lists no components; the service then
        // stops itself and onDestroy closes the empty factory. Auto-start components run onStart
        // inside this call, on the main thread.
        if (!_ServiceFactory.open(getContext())) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if ( AppConfig.DEBUG ) {
            Log.v("CLONEPHONE_SRV", TAG + "onDestroy");
        }

        // Unregistered first so no new command broadcast arrives while components are being
        // destroyed.
        unregisterReceiver();

        // close all opened components
        _ServiceFactory.close();

        // Announced only after every component in the factory has had onDestroy.
        sendBroadcast(new Intent(ACTION_SERVICE_STOPPED));
        super.onDestroy();
    }

    // ------------------------------------------------------------------------
    // PRIVATE METHODS
    // ------------------------------------------------------------------------
    private void handleCommand(Intent a_Intent) {

        if ( AppConfig.DEBUG ) {
            Log.d("CLONEPHONE", TAG + "handleCommand, service started");
        }
        // Sent without a package or permission, to any receiver listening for the action.
        sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
    }

    // ------------------------------------------------------------------------
    // IMPLEMENT METHODS OF IServiceManager
    // ------------------------------------------------------------------------
    @Override
    public void debug(String a_Text) {
        // Debug and warning output appears only in debug builds; error below always logs.
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + a_Text);
        }
    }

    @Override
    public void warning(String a_Text) {
        if ( AppConfig.DEBUG ) {
            Log.w("CLONEPHONE_SRV", TAG + a_Text);
        }
    }

    @Override
    public void error(String a_Text) {
        Log.e("CLONEPHONE_SRV", TAG + a_Text);
    }

    @Override
    public void startComponent(Object a_Intent, final IServiceComponent component) {
        // Queues onStart on the looper of _Handler, created with the default constructor while the
        // service was constructed on the main thread, so callers on the command threads return
        // before the component has started.
        _Handler.post(new Runnable() {
            @Override
            public void run() {
                component.onStart(getBundleExtra((Intent)a_Intent, EXTRA_SERVICE_PARAM));
            }
        });
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public List<ServiceParserConfig.TServiceComponentClass> loadConfig() {
        // A new parser reads the XML resource on each call; the factory casts the result to
        // ArrayList, so it must be an ArrayList or null.
        DeviceServiceParserConfig parserConfig = new DeviceServiceParserConfig();
        parserConfig.loadAndParse(getResources());

        return parserConfig.getServiceComponents();
    }

    // ------------------------------------------------------------------------
    // OVERRIDE METHODS OF Service
    // ------------------------------------------------------------------------

    @Override
    public void onLowMemory() {
        if ( AppConfig.DEBUG ) {
            Log.e("CLONEPHONE_SRV", TAG + "onLowMemory");
        }

        // Only notifies listeners; no component is told directly.
        sendBroadcast(new Intent(ACTION_SERVICE_LOW_MEMORY));
    }
}
