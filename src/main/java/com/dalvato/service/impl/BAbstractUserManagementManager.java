/*
 * Listens for a credential-clearing broadcast and two sync-outcome broadcasts, and clears stored
 * credentials in response. onCreate builds the filter and registers an inner receiver, and
 * onDestroy unregisters it. Each broadcast is handled on a new thread. The clear action clears at
 * once, while the sync broadcasts go through checkErrorCode, which uses the syncretcode extra to
 * decide whether to clear. Clearing resets the default TVoxSyncAccount first and then hands off to
 * the subclass's clearUserAccountCredentials.
 */
package com.dalvato.service.impl;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import java.util.Map;

public abstract class BAbstractUserManagementManager extends BAbstractServiceComponent {

	/**
	 * The receiver compares incoming actions with this value case-insensitively.
	 */
	public static String ACTION_CLEAR_USER_CREDENTIALS = "uk.co.ee.clonephone.action.ACTION_CLEAR_USER_CREDENTIALS";
	
	private static final String TAG = BAbstractUserManagementManager.class.getName() + " - ";
	
	protected NotificationManager mNotificationManager;

	private UserManagementManagerObserver mUserManagementManagerObserver;
	
	private IntentFilter mIntentFilter;
	

	private Context mContext;
	
	private boolean mRegistered;
	
	/**
	 * The three flags start true and nothing in this class changes them; each one gates a single
	 * sync return code in checkErrorCode.
	 */
	private boolean mDeleteOnBadAuthentification = true;
	
	private boolean mDeleteOnForbidden = true;
	
	private boolean mDeleteOnUserDeactivate = true;
	
	@Override
	public void onCreate(IServiceManager a_ServiceManager,
			ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
		
		mContext = (Context)a_ServiceManager.getContext();
		// One filter carries all three actions so a single receiver serves them. It must be built
		// before registerIntentFilter runs, because that method reads it.
		mIntentFilter = new IntentFilter(ACTION_CLEAR_USER_CREDENTIALS);
		mIntentFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart");
		mIntentFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated");
		registerIntentFilter();
	}
	
	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
		
		
	}
	
	/**
	 * Unregistering first keeps a repeated call from leaving an earlier receiver registered
	 * alongside the new one.
	 */
	private void registerIntentFilter() {	
		unregisterIntentFilter();
		
		mUserManagementManagerObserver = new UserManagementManagerObserver();
		// From Android 13 on, the receiver is registered as not exported, so other apps'
		// broadcasts do not reach it. On earlier versions, senders must instead hold the app's
		// internal broadcast permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mUserManagementManagerObserver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mUserManagementManagerObserver, mIntentFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
		}
		mRegistered = true;	
	}
	
	private void unregisterIntentFilter() {
		// mRegistered guards the call because unregisterReceiver throws IllegalArgumentException
		// for a receiver that is not registered.
		if (mRegistered) {			
			if (mUserManagementManagerObserver != null) {
				mContext.unregisterReceiver(mUserManagementManagerObserver);
				mUserManagementManagerObserver = null;				
			}
			mRegistered = false;			
		}	
	}

	@Override
	public void onDestroy() {
		unregisterIntentFilter();
				
	}

	
	public class UserManagementManagerObserver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context a_Context, final Intent a_Intent) {			
			// onReceive runs on the main thread, so clearing moves to a new thread. This path
			// clears with cleanSyncService false.
			if (a_Intent.getAction().equalsIgnoreCase(ACTION_CLEAR_USER_CREDENTIALS)) {				
				if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + " ACTION_CLEAR_USER_CREDENTIALS received Blacklisting user");				
				new Thread() { 
					@Override
					public void run() {
						clearCredentials(a_Context, false);					
					}
					
				}.start();
				
				
			} else if (a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart") 
						|| a_Intent.getAction().equalsIgnoreCase("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated")) {
				
				new Thread() { 
					@Override
					public void run() {						
						checkErrorCode(a_Context, a_Intent);
					}
					
				}.start();
				
			}
		}		
	}
	
	private void checkErrorCode(Context a_Context, Intent a_Intent) {
		
		if (a_Intent != null) {
			// A missing extra yields -1, which matches no branch, so nothing is cleared. For
			// example, 8209 with its flag set clears with cleanSyncService true, while 8206 or
			// 8208 clear with false.
			int retCode = a_Intent.getIntExtra("syncretcode", -1);
			
			if (mDeleteOnBadAuthentification && retCode == 8209) {
				if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", 
											TAG + a_Intent.getAction() 
											+ " received  with BAD_AUTHENTICATION error : Blacklisting user");						
				clearCredentials(a_Context, true);
			} else if (mDeleteOnForbidden && retCode == 8206) {
				if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", 
						TAG + a_Intent.getAction() 
						+ " received  with FORBIDDEN error : Blacklisting user");
				clearCredentials(a_Context, false);
			} else if (mDeleteOnUserDeactivate && retCode == 8208) {
				if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", 
						TAG + a_Intent.getAction() 
						+ " received  with USER_DEACTIVATED error : Blacklisting user");
				clearCredentials(a_Context, false);
			}
		}
	}
	
	/**
	 * Clear credentials.
	 * 
	 * @param a_Context Current context.
	 */
	private void clearCredentials(Context a_Context, boolean cleanSyncService) {
		if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "clearCredentials");				
		
		// Account credentials are cleared before the subclass step. Both steps run on the caller's
		// thread, which is always a worker thread started by the receiver.
		clearVoxCredentials(a_Context);	
		
		clearUserAccountCredentials(a_Context, cleanSyncService);
	}
	
	
	/**
	 * clear vox credentials 
	 * @param a_Context Current context.
	 */
	private void clearVoxCredentials(Context a_Context) {
		if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "clearCredentials");				
		
		// If the lookup returns null, nothing is cleared here and only the subclass step runs.
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(a_Context, 0);
		if (account != null) {
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG + "clearCredentials : " + account.Type);
			account.clearCredentials(a_Context);	
		}
		
	}
	
	
	/**
	 * clear account credentials
	 * @param a_Context Current context.
	 */
	protected abstract void clearUserAccountCredentials(Context a_Context, boolean cleanSyncService);
	
	
}
