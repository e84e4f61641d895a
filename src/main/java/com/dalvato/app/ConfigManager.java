/*
 * Service component that lets other parts of the system read and change the default
 * synchronization account through broadcasts. onCreate stores the service manager's context and
 * registers one receiver for the get and set actions; each request runs onGetSettings or
 * onSetSettings on a new thread. onGetSettings replies with a single string of names and values
 * joined by |#|. onSetSettings accepts such a string or one extra per setting, updates only the
 * settings supplied, saves the account and acknowledges. _context is shared by the component and
 * its receiver and is set only between onCreate and onDestroy.
 */
package com.dalvato.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;

import java.util.Map;

/**
 * Service component that reads and applies the synchronization account settings on broadcast requests.
 *
 */
public class ConfigManager extends BAbstractServiceComponent {

    // Log Tag
    private static final String TAG = "DebugManager - ";

    // Request action constants
    
    /**answered with ACTION_CONFIG_SETTINGS*/
    public static final String ACTION_CONFIG_GET_SETTINGS = "uk.co.ee.clonephone.com.dalvato.app.ConfigManager.getsettings";
    /**param: "voxsetconfig" **/
    public static final String ACTION_CONFIG_SET_SETTINGS = "uk.co.ee.clonephone.com.dalvato.app.ConfigManager.setsettings";
    /**
     * Sent after every set request, including one where no account exists or nothing was parsed,
     * so it signals completion rather than success.
     */
    public static final String ACTION_CONFIG_SET_SETTINGS_OK = "uk.co.ee.clonephone.com.dalvato.app.ConfigManager.setsettingsok";
    
    /**param "voxconfig": name and value pairs separated by |#|
     */ 
    public static final String ACTION_CONFIG_SETTINGS = "uk.co.ee.clonephone.com.dalvato.app.ConfigManager.settings";

    // intent parameters constants
    public static final String PARAM_VOXCONFIG = "voxconfig";
    /**
     * Names the extra of a set request and must also be the first token of that extra's value,
     * whereas get replies begin with voxconfig.
     */
    public static final String PARAM_VOXSETCONFIG = "voxsetconfig";
    public static final String PARAM_VOXGETCONFIG = "voxgetconfig";

    /**
     * These keys serve both as token names inside the joined strings and as the names of
     * individual extras.
     */
    public static final String PARAM_LOGIN = "login";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_MSISDN = "msisdn";
    public static final String PARAM_URL_SYNC = "syncurl";
    public static final String PARAM_URL_SYNC_WIFI = "syncurlwifi";
    public static final String PARAM_SYNC_OVER_WIFI = "syncoverwifi";
    public static final String PARAM_SYNC_WHILE_ROAMING = "syncwhileroaming";

    // members
    protected Context _context = null;
    protected MyReceiver _receiver = null;

    
    /*-- BEGIN of BAbstractServiceComponent overrides -- */
    
    /**
     * @param a_ServiceManager
     * @param a_ConfigParams
     * @param a_ShareObjects
     */
    @Override
    public void onCreate(IServiceManager a_ServiceManager, Map a_ConfigParams, Map a_ShareObjects) {
        super.onCreate(a_ServiceManager, a_ConfigParams, a_ShareObjects);

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onCreate");
        }

        // The receiver registration and every broadcast this component sends use this context.
        _context = (Context)a_ServiceManager.getContext();

        // register receiver for the actions sent from application
        _receiver = new MyReceiver(_context);
        // Registering last means no request can arrive before _context is set.
        _receiver.register();
    }

    /**
     * Nothing to upgrade
     * @param a_OldVersion previous version
     * @param a_NewVersion current version
     */
    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    @Override
    public void onDestroy() {
        // Unregistering before clearing the fields stops new requests from reaching a component
        // whose context is gone.
        _receiver.unregister();
        _context = null;
        _receiver = null;
    }

    /*-- END of BAbstractServiceComponent overrides -- */

    /**
     * Reads current account parameters from SyncAccount and tranlates it into
     * ACTION_CONFIG_SETTINGS form
     * 
     * String param value="voxconfig|#|name|#|value|#|name|#|value"
     * 
     * @param a_intent no parameters are using
     */
    protected void onGetSettings(Intent a_intent) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onGetSettings()");
        }

        // The reply always starts with voxconfig, and with no account it is only that token.
        // Example: username u, no password or URLs, SyncWhileWifi true and SyncWhileRoaming false
        // give voxconfig|#|login|#|u|#|syncoverwifi|#|true|#|syncwhileroaming|#|false.
        final StringBuilder sb = new StringBuilder(PARAM_VOXCONFIG);
        // The account is fetched anew for each request, so the reply reflects the latest saved
        // values.
        final TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(_context, 0);
        // if sync-adapter has been created
        if (syncAccount != null) {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onSetSettings(): update existing account");
            // Empty or null text fields are left out entirely, while the two booleans are always
            // written as true or false.
            if (!TextUtils.isEmpty(syncAccount.Username))	sb.append("|#|").append(PARAM_LOGIN).append("|#|").append(syncAccount.Username);
            if (!TextUtils.isEmpty(syncAccount.Password)) 	sb.append("|#|").append(PARAM_PASSWORD).append("|#|").append(syncAccount.Password);
            if (!TextUtils.isEmpty(syncAccount.SyncServerUrl)) sb.append("|#|").append(PARAM_URL_SYNC).append("|#|").append(syncAccount.SyncServerUrl);
            if (!TextUtils.isEmpty(syncAccount.SyncServerUrlWifi)) sb.append("|#|").append(PARAM_URL_SYNC_WIFI).append("|#|").append(syncAccount.SyncServerUrlWifi);
            if (!TextUtils.isEmpty(syncAccount.Msisdn)) sb.append("|#|").append(PARAM_MSISDN).append("|#|").append(syncAccount.Msisdn);
            sb.append("|#|").append(PARAM_SYNC_OVER_WIFI).append("|#|").append(syncAccount.SyncWhileWifi ? "true" : "false");
            sb.append("|#|").append(PARAM_SYNC_WHILE_ROAMING).append("|#|").append(syncAccount.SyncWhileRoaming ? "true" : "false");
        }
        // Broadcast even when no account exists, so a requester always gets an answer.
        _context.sendBroadcast(new Intent(ACTION_CONFIG_SETTINGS).putExtra(PARAM_VOXCONFIG, sb.toString()));
    }

    /**
     * Applies new values to current account.
     * @param a_intent extra parameters:<br>
     * {@link #PARAM_VOXSETCONFIG} in form of name and value pairs separated by |#|,
     * or one extra per parameter
     */
    protected void onSetSettings(Intent a_intent) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onSetSettings()");
        }

        // A null here means the setting was not supplied, and the account keeps its current value.
        String username = null;
        String password = null;
        String url = null;
        String urlWifi = null;
        String msisdn = null;
        String syncoverwifi = null;
        String syncwhileroaming = null;

        String a_sVoxSetConfig = a_intent.getStringExtra(PARAM_VOXSETCONFIG);
        if (a_sVoxSetConfig != null) {
            // The separator is escaped because | means alternation in a regular expression. split
            // also drops trailing empty tokens, so voxsetconfig|#|login|#| yields only two tokens
            // and login stays unset.
            String[] lsTab = a_sVoxSetConfig.split("\\|#\\|"); // need to escape this symbol
            // If the first token is not voxsetconfig, nothing is taken from the string, and the
            // individual extras are not read either.
            if (lsTab.length > 1 && lsTab[0].equals(PARAM_VOXSETCONFIG)) {
                for (int i = 1; i < lsTab.length; i = i + 2) {
                    // Tokens are read as key/value pairs from index 1, and a final key with no
                    // value is skipped. Example: voxsetconfig|#|login|#|bob|#|syncoverwifi gives
                    // four tokens; at i=1 login becomes bob, and at i=3 the check 4 >= 5 fails. A
                    // repeated key keeps its last value, and unknown keys are ignored.
                    if (lsTab.length >= i + 2) {
                        String key = lsTab[i];
                        String value = lsTab[i + 1];
                        if (key.equals(PARAM_LOGIN))		username = value;
                        else if (key.equals(PARAM_PASSWORD))	password = value;
                        else if (key.equals(PARAM_URL_SYNC))	url = value;
                        else if (key.equals(PARAM_URL_SYNC_WIFI))	urlWifi = value;
                        else if (key.equals(PARAM_MSISDN))	msisdn = value;
                        else if (key.equals(PARAM_SYNC_OVER_WIFI))	syncoverwifi = value;
                        else if (key.equals(PARAM_SYNC_WHILE_ROAMING))	syncwhileroaming = value;
                    }
                }
            }
        } else {
            // Used only when the joined extra is absent; each missing extra stays null.
            username = a_intent.getStringExtra(PARAM_LOGIN);
            password = a_intent.getStringExtra(PARAM_PASSWORD);
            url = a_intent.getStringExtra(PARAM_URL_SYNC);
            urlWifi = a_intent.getStringExtra(PARAM_URL_SYNC_WIFI);
            msisdn = a_intent.getStringExtra(PARAM_MSISDN);
            syncoverwifi = a_intent.getStringExtra(PARAM_SYNC_OVER_WIFI);
            syncwhileroaming = a_intent.getStringExtra(PARAM_SYNC_WHILE_ROAMING);
        }

        // urlWifi = url if has not been specified
        String useThisUrlWifi = (null == urlWifi) ? url : urlWifi;

        final TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(_context, 0);
        // account has been created
        if (syncAccount != null) {
            if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onSetSettings(): update existing account");
            if (username != null) syncAccount.Username = username;
            if (password != null) syncAccount.Password = password;
            if (url != null) syncAccount.SyncServerUrl = url;
            // Because of the fallback above, a request that sets only syncurl also sets the Wi-Fi
            // URL to the same value.
            if (useThisUrlWifi != null) syncAccount.SyncServerUrlWifi = useThisUrlWifi;
            if (msisdn != null) syncAccount.Msisdn = msisdn;
            // Only true, in any letter case, gives true; any other supplied text, such as yes or
            // 1, gives false.
            if (syncoverwifi != null) syncAccount.SyncWhileWifi = "true".equalsIgnoreCase(syncoverwifi);
            if (syncwhileroaming != null) syncAccount.SyncWhileRoaming = "true".equalsIgnoreCase(syncwhileroaming);
            // The account is saved even when no field changed.
            syncAccount.save(_context);
            // Written after the save from the account's final values, so these preferences match
            // the account whether or not the request supplied the booleans.
            PreferencesManager.setBoolean(_context, "Settings", "roaming", syncAccount.SyncWhileRoaming);
            PreferencesManager.setBoolean(_context, "Settings", "syncoverwifi", syncAccount.SyncWhileWifi);
        } else {
            Log.e("CLONEPHONE", TAG + "onSetSettings(): no account");
        }
        
        _context.sendBroadcast(new Intent(ACTION_CONFIG_SET_SETTINGS_OK));
    }

    /**
     * Class for the receiver.
     * Only ONE receiver for all the intents
     */
    public class MyReceiver extends BroadcastReceiver {

        /**
         * Context of the current receiver
         */
        protected Context _context;

        /**
         * Intent Filter Container
         */
        protected IntentFilter _filter;

        /**
         * tells whether our receiver is registered or not
         */
        protected boolean _bIsRegistered = false;


        /**
         * One filter holds both actions, so a single registration covers get and set requests. As
         * an inner class, the receiver calls the outer component's handlers, which use the outer
         * _context rather than the one stored here.
         */
        public MyReceiver(Context a_context) {
            _context = a_context;

            _filter = new IntentFilter(ACTION_CONFIG_SET_SETTINGS);
            _filter.addAction(ACTION_CONFIG_GET_SETTINGS);
        }

        /**
         * Register to listen for changes
         */
        public void register() {
            // The flag makes repeated register or unregister calls do nothing. Android throws if a
            // receiver that is not registered is unregistered.
            if (!_bIsRegistered) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "MyReceiver.register()");
                }
                _context.registerReceiver(this, _filter);
                _bIsRegistered = true;
            }
        }

        public void unregister() {
            if (_bIsRegistered) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", TAG + "MyReceiver.unregister()");
                }
                _context.unregisterReceiver(this);
                _bIsRegistered = false;
            }
        }

        /**
         * Called when a settings request is broadcast; handles it on a new thread
         */
        @Override
        public void onReceive(final Context a_context, final Intent a_intent) {
            String action = a_intent.getAction();

            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "MyReceiver action: " + action);
            }


            if (action.equals(ACTION_CONFIG_SET_SETTINGS)) {
                // The work runs off the thread that delivers the broadcast. Each request gets its
                // own thread, so two set requests can run at the same time with no ordering
                // between them.
                new Thread(new Runnable() {
                    public void run(){
                        // Set the value
                        onSetSettings(a_intent);

                    }
                }).start();
            } else if (action.equals(ACTION_CONFIG_GET_SETTINGS)) {
                new Thread(new Runnable() {
                    public void run(){
                        // Get the values
                        onGetSettings(a_intent);

                    }
                }).start();

            }
        }
    }
}
