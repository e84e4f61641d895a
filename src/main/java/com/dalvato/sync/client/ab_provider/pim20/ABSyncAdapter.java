/*
 * Runs contact sync requests from the platform's sync framework and keeps the adapter's thread
 * blocked until the app's own sync finishes. While the firstLaunch preference is still true,
 * onPerformSync skips the work and calls setSyncAdaptersSyncable with false. Otherwise it
 * registers a receiver for the sync-terminated broadcast, starts SyncManager and waits on
 * _syncLock until the receiver or onSyncCanceled sets _syncTerminated and notifies.
 */
package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractSyncAdapterService;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.PreferencesManager;

public class ABSyncAdapter extends AbstractThreadedSyncAdapter{
    private BroadcastReceiver _receiver;
    private Context _context;
    /**
     * Static, so every adapter instance shares one lock and one termination flag.
     */
    static final Object _syncLock = new Object();
    /**
     * Set under _syncLock when the sync terminates or is canceled, so a wake-up sent before the
     * wait starts is not lost.
     */
    private static boolean _syncTerminated = false;
    
    private static final String TAG = "ABSyncAdapter - ";
    /**
     * Written as the ungrouped-visible value when LoginActivity saves the contacts display
     * settings.
     */
    public static final boolean UNGROUPED_VISIBLE = true;

    public ABSyncAdapter(Context a_Context) {
        // With true, the framework marks an uninitialized account syncable without calling
        // onPerformSync.
        super(a_Context, true);
        _context = a_Context;
        _receiver = null;
    }
    
    /**
     * Unregisters a receiver left by an unfinished sync; the null check keeps a second unregister
     * from throwing.
     */
    public void onClose() {
    	if (AppConfig.DEBUG) {
        Log.d("CLONEPHONE_SRV", TAG + "onClose");
    	}
        if(_receiver != null) {
            _context.unregisterReceiver(_receiver);
            _receiver = null;
        }
    } 
    
    @Override
    public void onPerformSync(Account a_Account, Bundle a_Extras, String a_Authority, ContentProviderClient a_Provider, SyncResult a_SyncResult){
        if(AppConfig.DEBUG) {
        Log.d("CLONEPHONE_SRV", TAG + "onPerformSync, authority = " + a_Authority);
        }
        // The default of true treats a device that never stored the preference as a first use, so
        // no sync runs.
        if(PreferencesManager.getBoolean(_context, "Settings", "firstLaunch", true)==true) {
            Log.i("CLONEPHONE_SRV", TAG + "onPerformSync: first use, bypass sync.");
            BAbstractSyncAdapterService.setSyncAdaptersSyncable(_context, a_Authority, false);
        } else{
            if(AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "onPerformSync: not in first use, then perfom sync.");
            }
            final String authority = a_Authority;
            final Bundle extras = a_Extras;
            _receiver = new BroadcastReceiver(){
                public void onReceive(Context context, Intent intent) {
                    if ( intent.getAction().equals("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated")) {
                        if(AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "onPerformSync: received ACTION_SYNC_TERMINATED");
                        }
                        synchronized (_syncLock) {
                            _syncTerminated = true;
                            _syncLock.notify();
                        }
                    }
                }
            };
            synchronized (_syncLock) {
                // Cleared before the broadcast can arrive; otherwise a flag left set by an earlier
                // run would end this wait at once.
                _syncTerminated = false;
            }
            
            IntentFilter intentFilter = new IntentFilter("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated");
            // Only senders holding the internal broadcast permission can reach this receiver, and
            // the null handler runs onReceive on the main thread.
            _context.registerReceiver(_receiver, intentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);

            try {
				if(AppConfig.DEBUG) {
    				Log.d("CLONEPHONE_SRV", TAG + "onPerformSync: starting sync.");
				}
                SyncManager.startSync(_context, authority, extras);
                // Block until the sync terminated broadcast or a cancel wakes us up
                synchronized (_syncLock) {
                    // No timeout: only the receiver or onSyncCanceled setting _syncTerminated, or
                    // an interrupt, ends this wait.
                    while (!_syncTerminated) {
                        // wait releases _syncLock so the receiver can take it, and the loop keeps
                        // waiting after a spurious wake-up.
                        _syncLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; it is only logged, and the finally block still
                // unregisters the receiver.
                Log.e("CLONEPHONE_SRV", TAG + "onPerformSync: exception", e);
            } finally{
                if(_receiver != null){
                    _context.unregisterReceiver(_receiver);
                    _receiver = null; 
                }
            }
        }
        if(AppConfig.DEBUG) {
        Log.d("CLONEPHONE_SRV", TAG + "/onPerformSync");
        }
    }

    @Override
    public void onSyncCanceled() {
    	if (AppConfig.DEBUG) {
        Log.d("CLONEPHONE_SRV", TAG + "onSyncCanceled");
    	}
        if(_receiver != null) {
            _context.unregisterReceiver(_receiver);
            _receiver = null;
        }
        // Stops the running sync before the waiting onPerformSync thread is released.
        SyncCoreServices.stopSync(_context, true);
        synchronized(_syncLock) {
            _syncTerminated = true;
            _syncLock.notify();
        }
    }
}
