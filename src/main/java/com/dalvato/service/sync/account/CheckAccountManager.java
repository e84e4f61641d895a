package com.dalvato.service.sync.account;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.app.BAppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.ee.clonephone.R;

/**
 * Manager whose purpose is to listen the sync, get the contact accounts of the device and manage the user account table. <br>
 * Accounts found on the device but not saved are added to the table, saved accounts no longer found on the device are removed.
 */
public class CheckAccountManager extends BAbstractServiceComponent {
	/**
	 * The " - " suffix separates the class name from the message in every log line.
	 */
	private static final String TAG = CheckAccountManager.class.getSimpleName() + " - ";
	
	private Context mContext;
	/** NotificationManager to launch Notification*/
	private NotificationManager mNotifManager;
	/** BroadCast Receiver for the sync started and account check broadcasts */
	private BroadcastReceiver mReceiver;
	/** true if the broadcast receiver are already register, in order to not register the receiver twice*/
	private boolean mBRRegistered;
	/** Config of contact accounts */
	private ContactAccountParserConfig mContactAccountConfig;
	
	/** Config of contact accounts to exclude */
	private ContactAccountParserConfig mExcludedContactAccountConfig;
	
	/** Broadcast Intent to check Account DB */
	public static final String ACTION_CHECK_SYNC_DBS = "uk.co.ee.clonephone.service.sync.account.CheckAccountManager..checksyncdbs";
	
	/**
	 * Broadcast Intent to hide the account check notifications
	 */
	public static final String ACTION_HIDE_NOTIFS = "uk.co.ee.clonephone.service.sync.account.CheckAccountManager.hideaccountchecknotifs";
	
	/**
	 * Intent to display SyncAccount Activity
	 */
	public static final String ACTION_VIEW_SYNC_DB = "uk.co.ee.clonephone.service.sync.account.CheckAccountManager.VIEW_SYNC_DB";

	/** Extra telling whether account changes have to be notified */
	public static final String PARAM_NOTIFY_CHANGES = "notifychanges";
	
	public static final String PARAM_NOTIFICATION_MESSAGE = "notificationmessage";
	
	private Intent mShowDbIntent;

	/**
	 * Class Constructor. <br>
	 */
	public CheckAccountManager() {
		super();
	}

	@Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
		super.onCreate(a_ServiceManager, a_ConfigParams, a_ShareObjects);
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "onCreate");
		}

		// The service manager hands back its context as an Object. Receiver registration, the
		// content resolver and notifications all use it.
		mContext = (Context) a_ServiceManager.getContext();
		// This can be null. showNotif only sets the action and extra when it is not.
		mShowDbIntent = BAppConfig.getSyncAccountIntent(mContext);
		// Two separate configs. This one selects which device accounts are queried; the next one,
		// read from R.xml.excluded_account, lists accounts to save as excluded.
		mContactAccountConfig = new ContactAccountParserConfig();
		mContactAccountConfig.loadAndParse(mContext);
		
		mExcludedContactAccountConfig = new ContactAccountParserConfig();
		mExcludedContactAccountConfig.loadAndParse(mContext, R.xml.excluded_account);
		
		mNotifManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/* (non-Javadoc)
	 * @see com.dalvato.service.BAbstractServiceComponent#onStart(java.lang.Object)
	 */
	@Override
	public void onStart(Object a_BundleParams) {
		super.onStart(a_BundleParams);
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "onStart");
		}
		
		// Do onStart job here
		checkAccounts(false);
		
		// The first check runs before the receiver is registered and with notify false. Only
		// checks triggered later by broadcasts can notify.
		registerBroadcastReceiver();
	}

	@Override
	public void onUpgrade(int a_DbMajorVersionSrc, int a_DbMajorVersionDst) {
		// nothing to do
	}
	
	@Override
	public void onDestroy() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "onDestroy");
		}
		unregisterBroadcastReceiver();
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "getDatabaseComponents");
		}
		List<IDatabaseComponent> aListComponents = new ArrayList<IDatabaseComponent>(1);

		IDatabaseComponent aDbComponent = new SyncAccountProvider();
		aListComponents.add(aDbComponent);

		return aListComponents;
	}

	/**
	 * Subscribes the BroadCastReceiver
	 */
	private void registerBroadcastReceiver() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "registerBroadcastReceiver");
		}
		
		// The flag stops a second receiver from being registered. In onDestroy it also prevents
		// unregisterReceiver from being called on a receiver that was never registered, which
		// would throw IllegalArgumentException.
		if (!mBRRegistered) {
			mBRRegistered = true;
			mReceiver = new CheckDBBroadcastReceiver();
			IntentFilter aFilter = new IntentFilter();
			aFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.syncstarted");
			aFilter.addAction(ACTION_CHECK_SYNC_DBS);
			aFilter.addAction(ACTION_HIDE_NOTIFS);
			mContext.registerReceiver(mReceiver, aFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
		}
	}

	/**
	 * Unsubscribes the BroadCastReceiver
	 */
	private void unregisterBroadcastReceiver() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "unregisterBroadcastReceiver");
		}
		
		if (mBRRegistered) {
			mBRRegistered = false;
			mContext.unregisterReceiver(mReceiver);
		}
	}

	/**
	 * Check the device accounts and manage the user DB table
	 * @param notify true if we have to manage the notification about the device and checked accounts
	 */
	private void checkAccounts(boolean notify) {
		// A null result leaves the table untouched. A non-null empty list counts as a device with
		// no accounts, so every saved account is deleted.
		List<ContactAccount> accounts = ContactAccountFactory.queryContactAccounts(mContext, mContactAccountConfig);

		if (accounts != null) {
			// Loads saved accounts
			List<ContactAccount> savedAccount = SyncAccountTool.getSavedAccount(mContext);
			int nSavedFounded = 0;
			
			// For each device found accounts
			for (ContactAccount account : accounts) {
				// Matching between device and saved accounts relies on ContactAccount.equals.
				if (savedAccount.contains(account)) {
					// Account exists, does nothing except we increment 
					// number of found account in order to check later if we have to find missing account
					nSavedFounded++;
				} else {
					// If this is a new account
					newAccount(account, notify);
				}
			}

			// if we found less account than we have already saved, then we have some missing account
			if (nSavedFounded < savedAccount.size()) {
				
				// The second scan only runs when fewer saved accounts were matched than are
				// stored. Example: 3 saved and 2 matched means at least one saved account is gone
				// from the device.
				for (ContactAccount account : savedAccount) {
					if (!accounts.contains(account)) {
						// The saved copy is the one passed here, because only it carries the
						// syncAccountId that the delete needs.
						missingAccount(account, notify);
					}
				}
			}
			
			
		}
	}

	/**
	 * Create a SyncAccount DB Data entry for a new account. <br>
	 * A read only account, or an account matching the excluded contact account list, is saved as excluded.
	 * @param account New account found on the device
	 * @param notify true to notify this new account, false else.
	 */
	private void newAccount(ContactAccount account, boolean notify) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "newAccount");
		}
		// by default an account which are readonly are exclude
		account.excluded = account.readOnly;
		
		// Check if the account are in the excluded list
		for (ContactAccount contactAccountCompo : mExcludedContactAccountConfig.getContactAccountComponents()) {
			// exclude the contact account
			if ( contactAccountCompo.type.equals(account.type)
					&&((TextUtils.isEmpty(contactAccountCompo.name))||(contactAccountCompo.name.equals(account.name)))) {
				account.excluded = true;
				account.hidden = contactAccountCompo.hidden;
				break;
			}
		}
		if (notify && !account.excluded) {
			
		}
		
		// This inserts a new row every time. Callers must only pass accounts not already in the
		// table.
		SyncAccountTool.saveAccount(mContext, account);
	}

	/**
	 * Delete the account from the SyncAccount DB. <br>
	 * @param account the account that was deleted from the device
	 * @param notify true to notify that an account is missing, false else
	 */
	private void missingAccount(ContactAccount account, boolean notify) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "missingAccount");
		}
		if (notify && !account.excluded) {
			
		}
		SyncAccountTool.deleteAccount(mContext, account);
	}

	/**
	 * Shows a status bar notification that we found a new or a missing account
	 * @param messageTitle Message passed to the sync account screen
	 * @param message Message to display
	 */
	private void showNotif(String messageTitle, String message) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "showNotif");
		}
		// Id 0 is used for both notify and cancel, so a new notification replaces the previous one
		// and hideNotifs clears it.
		Notification aNotif = new Notification(R.drawable.icon_status_bar_warning, message, 0);
		if (mShowDbIntent != null){
			// The same intent object is mutated on each call. FLAG_UPDATE_CURRENT makes the
			// pending intent carry the latest message extra.
			mShowDbIntent.setAction(ACTION_VIEW_SYNC_DB);
			mShowDbIntent.putExtra(PARAM_NOTIFICATION_MESSAGE, messageTitle);
		}
		aNotif.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), message, PendingIntent
				.getActivity(mContext, 0, mShowDbIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		// Tapping the notification dismisses it.
		aNotif.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotifManager.notify(0, aNotif);
	}

	/**
	 * Hides the notification
	 */
	private void hideNotifs() {
		mNotifManager.cancel(0);
	}
	
	/**
	 * BroadcastReceiver. <br>
	 */
	private class CheckDBBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Class Constructor. <br>
		 */
		public CheckDBBroadcastReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context a_Context, final Intent a_Intent) {

			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE_SRV", TAG + "onReceive : " + a_Intent.getAction());
			}
			final Intent broadcast = a_Intent;

			// onReceive runs on the main thread, and checkAccounts queries and writes through the
			// content resolver, so the work runs on a separate thread.
			Thread t = new Thread() {
				public void run() {
					if (ACTION_CHECK_SYNC_DBS.equalsIgnoreCase(broadcast.getAction())) {
						// Notification defaults to true when the broadcast carries no
						// PARAM_NOTIFY_CHANGES extra.
						checkAccounts(broadcast.getBooleanExtra(PARAM_NOTIFY_CHANGES, true));
					} else if ("uk.co.ee.clonephone.service.sync.SyncManager.syncstarted".equalsIgnoreCase(broadcast.getAction())) {
						checkAccounts(true);
					} else if (ACTION_HIDE_NOTIFS.equalsIgnoreCase(broadcast.getAction())) {
						hideNotifs();
					}
				}
			};
			t.start();

		}
	}
}
