/*
 * Listens for WAP push broadcasts that carry a SyncML data-sync notification, parses the payload
 * with BSanParser and starts a full sync for every named database that the sync manager
 * recognises. onCreate must run first: it takes the context and the shared "SyncShareObject" from
 * the map and registers the receiver, and onDestroy unregisters it. Each notification either calls
 * launchSync at once or, when the device factory asks for a delay after a notification, hands the
 * parsed parameters to a SyncLauncherThread that sleeps and then calls the same method. launchSync
 * turns each requested mode into the code the sync command expects and sends one start-sync intent
 * for all accepted databases.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BSanParser;
import com.dalvato.sync.client.devices.DeviceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SyncSanObserver extends BAbstractServiceComponent
{
    private static final String TAG = "SyncSanObserver - ";

    /**
     * Set in onCreate from the service manager and used both to register the receiver and as the
     * context for the start-sync intent.
     */
    protected Context mContext;
    /**
     * Shared sync-manager object taken from onCreate's map. It is passed to the parser and maps a
     * server URI to a database id, so it must be set before the first broadcast arrives.
     */
    private SyncManager.SyncShareObject mSyncManager;
    private static final String ACTION = "android.provider.Telephony.WAP_PUSH_RECEIVED";
    private static final String TYPE = "application/vnd.syncml.ds.notification";

    /**
     * True only between a successful registerReceiver and the matching unregister. This lets close
     * be called more than once, or after a failed registration, without Android throwing for an
     * unknown receiver.
     */
    private boolean mRegistered;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent)
        {
            // The filter already limits the action and MIME type; this repeats the check before
            // the extras are read.
            if (a_Intent.getAction().equals(ACTION) && a_Intent.getType().equals(TYPE))
            {
                // The payload comes from the "data" byte-array extra; a missing or empty array
                // only logs in debug builds.
                byte[] data = a_Intent.getByteArrayExtra("data");

                if ((data != null) && (data.length > 0))
                {
                    BSanParser sanXmlbject = new BSanParser();

                    sanXmlbject.parse(mSyncManager, data);

                    // The parser leaves SyncParams null or empty when it finds nothing usable, and
                    // then no sync is attempted.
                    if ((sanXmlbject.SyncParams != null) && (sanXmlbject.SyncParams.length > 0))
                    {
                        // Delay the sync when the device requires it
                        long waitDelayMs = DeviceFactory.getInstance().getSyncDelayAfterSan() ;
                        // A delay of zero or less launches the sync directly on the receiver's
                        // thread. A positive delay moves the wait to a new thread so onReceive
                        // returns promptly.
                        if (waitDelayMs > 0) {
                        	new SyncLauncherThread(sanXmlbject.SyncParams, waitDelayMs).start();
                        }
                        else {
                            launchSync(sanXmlbject.SyncParams);
                        }
                    }
                }
                else {
                    if (AppConfig.DEBUG) {
                        Log.v("CLONEPHONE_SRV", TAG +"no data");
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects)
    {
        // The cast assumes the service manager's context object is an Android Context.
        mContext = (Context) serviceManager.getContext();
        mSyncManager = (SyncManager.SyncShareObject) a_ShareObjects.get("SyncShareObject");
        // Registration happens as soon as the component is created. onStart does nothing, and
        // isStarted reports true regardless.
        registerContentObserver();
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion)
    {

    }

    @Override
    public void onDestroy()
    {
        close();
    }

    @Override
    public ShareObject getShareObject()
    {
        return null;
    }

    @Override
    public Object onBind(Object intent)
    {
        return null;
    }

    @Override
    public List getDatabaseComponents()
    {
        return null;
    }

    @Override
    public void onStart(Object a_Params)
    {

    }

    @Override
    public boolean isStarted()
    {
        return true;
    }

    /**
     * Content observer registration function
     */
    protected void registerContentObserver()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("CLONEPHONE_SRV", TAG + "registerContentObserver");
        }

        try
        {
            // An IntentFilter with a data type throws MalformedMimeTypeException when the type
            // string is malformed. In that case mRegistered stays false and no broadcasts are
            // received.
            IntentFilter filter = new IntentFilter(ACTION, TYPE);
            mContext.registerReceiver(mBroadcastReceiver, filter);
            mRegistered = true;
        }
        catch (IntentFilter.MalformedMimeTypeException e)
        {
            if (AppConfig.DEBUG)
            {
                Log.d("CLONEPHONE_SRV", TAG +"registerContentObserver Exception ", e);
            }
        }
    }
    
    protected void unregisterContentObserver() {
        if (mRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
    }

    /**
     * Stops the content change listener
     */
    public void close() {
        unregisterContentObserver();
    }

    /**
     * Builds two parallel lists, databases and syncModes, where entry k of each describes one
     * requested database. An entry is dropped from both lists when its mode is unsupported or its
     * server URI has no known database id, so the lists stay aligned.
     */
    protected void launchSync(BSanParser.TSyncParam[] a_SyncParams)
    {
        int mode = 0;
        final int MODE_1_WAY_CLIENT = 202;// "ONE_WAY_FROM_CLIENT";
        final int MODE_1_WAY_SERVER = 204;// "ONE_WAY_FROM_SERVER";
        final int MODE_2_WAY = 200; // "TWO_WAY";
        final int MODE_REFRESH_CLIENT = 203; // REFRESH_FROM_CLIENT;
        final int MODE_REFRESH_SERVER = 205; // REFRESH_FROM_SERVER;

        final int DB_UNKNOWN = -1; 
        
        final int SYNC_TYPE_FULL_SYNC = 3;

        int i = 0;

        ArrayList<Integer> databases = new ArrayList< Integer >(a_SyncParams.length);
        ArrayList<Integer> syncModes = new ArrayList< Integer >(a_SyncParams.length);
        int databaseId = 0;
        for (i=0; i< a_SyncParams.length; i++)
        {
            // Reset for each entry so a mode from the previous iteration cannot carry over; zero
            // marks the entry as skipped.
            mode = 0;
            switch(a_SyncParams[i].SyncMode)
            {
                // Incoming notification modes are translated to the command's mode codes. For
                // example, 206 becomes MODE_2_WAY (200) and 209 becomes MODE_1_WAY_SERVER (204).
                case 209:
                    if (AppConfig.DEBUG) {
                        Log.v("CLONEPHONE_SRV", TAG +"1 way server");
                    }
                    mode = MODE_1_WAY_SERVER;
                    break;

                case 207:
                    // 1 way client
                    if (AppConfig.DEBUG) {
                        Log.v("CLONEPHONE_SRV", TAG +"1 way client");
                    }
                    mode = MODE_1_WAY_CLIENT;
                    break;

                case 206:
                    if (AppConfig.DEBUG) {
                        Log.v("CLONEPHONE_SRV", TAG +"2 way sync");
                    }
                    mode = MODE_2_WAY;
                    break;
                
                case 208:
                    if (AppConfig.DEBUG) {
                        Log.v("CLONEPHONE_SRV", TAG +"client refresh");
                    }
                    mode = MODE_REFRESH_CLIENT;
                    break;
                    
                case 210:
                    if (AppConfig.DEBUG) {
                        Log.v("CLONEPHONE_SRV", TAG +"server refresh");
                    }
                    mode = MODE_REFRESH_SERVER;
                    break;

                default:
                    if (AppConfig.DEBUG) {
                        Log.v("CLONEPHONE_SRV", TAG +"sync mode NOT SUPPORTED");
                    }
                    break;
            }

            if (mode != 0)
            {
                // getDBIdEx returns DB_UNKNOWN (-1) when the server URI names no database known to
                // the sync manager.
                databaseId = mSyncManager.getDBIdEx(a_SyncParams[i].ServerUri);
                
                if (databaseId == DB_UNKNOWN)
                {
                    if (AppConfig.DEBUG) {
                        Log.v("CLONEPHONE_SRV", "SanObserver - Sync database "+a_SyncParams[i].ServerUri+ " Not supported");
                    }
                }
                else
                {
                    databases.add(databaseId);
                    syncModes.add(mode);
                }
            }
        }

        // Example: two params with modes 206 and 212 for known URIs yield one accepted entry,
        // because 212 has no case. dbs and modes then each hold one element: that database id and
        // 200.
        if (databases.size() > 0)
        {
            int j = 0;
            int[] dbs = new int[databases.size()];
            int[] modes = new int[syncModes.size()];

            // j always equals i here, so dbs[k] and modes[k] stay paired from the same accepted
            // entry.
            for (i=0; i< databases.size(); i++)
            {
                dbs[j] = databases.get(i).intValue();
                modes[j] = syncModes.get(j).intValue();

                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", TAG +"launchSync db : "+dbs[j]+" mode : "+modes[j]);
                }

                j++;
            }
            
            // Marks the app as syncable, then sends a single full-sync command that covers every
            // accepted database. Resume, retry and stop-if-no-change are all off, and roaming
            // follows the stored preference.
            SyncCoreServices.enableSyncable(mContext, true);
            
            SyncIntent intentSyncCmd = SyncCoreServices.createStartSyncIntent();
            intentSyncCmd.setSyncParameter("synccmd", 1);
            intentSyncCmd.setSyncParameter("databases", dbs);
            intentSyncCmd.setSyncParameter("syncmodes", modes);
            intentSyncCmd.setSyncParameter("resume", false);
            intentSyncCmd.setSyncParameter("roaming", SyncCoreServices.syncWhileRoaming(mContext));
            intentSyncCmd.setSyncParameter("synctype", SYNC_TYPE_FULL_SYNC);
            intentSyncCmd.setSyncParameter("retrysync", false);
            intentSyncCmd.setSyncParameter("stopifnochange", false);
            
            SyncCoreServices.startSync(mContext, intentSyncCmd);
        }
        else
        {
            if (AppConfig.DEBUG) {
                Log.v("CLONEPHONE_SRV", TAG +"launchSync nothing to sync");
            }
        }
    }
    
    /**
     * Waits mDelay milliseconds on its own thread, then runs launchSync with the parameters
     * captured at construction.
     */
    private class SyncLauncherThread extends Thread {
    	SyncLauncherThread(BSanParser.TSyncParam[] a_SyncParams, long delay) {
    		mSyncParams = a_SyncParams;
    		mDelay = delay;
    	}
    	
    	@Override
    	public void run() {
    		
    		try {
    			if (AppConfig.DEBUG) {
    				Log.v("CLONEPHONE_SRV", TAG +"Waiting " + mDelay/1000 + " s before launching sync");
    			}
    			// If the sleep is interrupted, the exception is only logged and the sync still
    			// launches, just earlier than requested.
    			Thread.sleep(mDelay);
    		} catch (Exception e) {
    			if (AppConfig.DEBUG) {
    				Log.e("CLONEPHONE_SRV", TAG +"SyncLauncherThread", e);
    			}
    		}
    		
    		launchSync(mSyncParams);
    	}
    	
    	BSanParser.TSyncParam[] mSyncParams;
        long mDelay;
    }
}
