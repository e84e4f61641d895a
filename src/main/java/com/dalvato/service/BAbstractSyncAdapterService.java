package com.dalvato.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.ab_provider.pim20.ABAccountAuthenticator;
import com.dalvato.sync.client.ab_provider.pim20.ABSyncAdapter;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.pim.event.CalendarTools;
import com.dalvato.tools.PreferencesManager;

import uk.co.ee.clonephone.R;

/**
 * Service that provides the binders of the {@link ABSyncAdapter} and of the {@link ABAccountAuthenticator},
 * and manages the sync account.
 */
public abstract class BAbstractSyncAdapterService extends Service implements OnAccountsUpdateListener {
	/** debug tag **/
	private static final String TAG = "BAbstractSyncAdapterService - ";
	/** Account Name to be used to create a sync account */
	public static String		ACCOUNT_NAME = AppConfig.SYNC_ACCOUNT_NAME;
	
	/** for the notification */
	public static final String	ACTION_CLICK_NOTIFICATION_FIRST_BOOT	= "uk.co.ee.clonephone.service.SyncAdapterContactsService.FIRST_BOOT_NOTIFICATION";
	
	private static final int REQUEST_CODE_INTENT = 1;
	
	/** The ABSyncAdapter instance. */
	private ABSyncAdapter _syncAdapter;
	/** The ABAccountAuthenticator binded to the Account Manager. */
	private ABAccountAuthenticator _ABAccountAuthenticator;
	/** Context to save */
	private Context _context;
	/** Account name used in previous sync */
	private String _accountName;
	
	@Override
	public void onCreate() {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onCreate");
		super.onCreate();

		// The base context is kept for the account manager, the sync adapter and the broadcast
		// sent when the account disappears.
		_context = getBaseContext();
		// Starting from null means the first onAccountsUpdated that finds an account of the sync
		// type only records its name. A later callback can report a removal only after a name has
		// been recorded.
		_accountName = null;
		
		/* Manage the sync account */
		AccountManager accountManager = AccountManager.get(_context);

		// Account lookup, creation and the listener are all skipped when no sync account type is
		// configured. onDestroy unregisters under the same test, so the two checks must stay in
		// step.
		if(!TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE)){
			// ACCOUNT_NAME is static and is overwritten here with the first device account of the
			// type, or null if there is none. With null, saveSyncAdapterAccount below logs and
			// saves nothing.
			ACCOUNT_NAME = getFirstAccountNameFromType(accountManager, AppConfig.SYNC_ACCOUNT_TYPE);
			if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onCreate: account type defined.");
			if(AppConfig.SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN) {
				if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onCreate: createAccount.");
				createAccount();
			}else{
				// in case there is no add account with login, still create a tvox sync account so that we can 
				// leverage the existing code that deal with sync account in the sync preference screen.
				// It mostly allows to select which account is synced
				if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onCreate: create TVoxSyncAccount of type " + AppConfig.SYNC_ACCOUNT_TYPE);
				saveSyncAdapterAccount(_context, ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE, false );
			}
			// Registration asks for an immediate callback with the current accounts, which seeds
			// _accountName before any account is removed.
			registerAccountListener();
		}
		  
		// onBind hands out this adapter's binder for every action except the authenticator one, so
		// it must be set before any bind.
		_syncAdapter = new ABSyncAdapter(_context);
		
		/* manage notification */
		if(AppConfig.ENABLE_NOTIFICATION_AT_FIRST_BOOT && isFirstBoot(getBaseContext())	) {
			saveFirstBoot(_context);
			showNotification(_context);
		}
	}
	
	@Override
	public IBinder onBind(Intent a_Intent) {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onBind");
		IBinder binder = null;
		String action = null;
		/* Determination de l'action */
		action = a_Intent.getAction();

		// This is the action the account manager binds an authenticator with. Every other intent,
		// sync adapter binds included, gets the adapter binder. A new authenticator is built on
		// each such bind.
		if ((action != null) && (action.equals("android.accounts.AccountAuthenticator"))) {
			if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onBind: binding authenticator");
			_ABAccountAuthenticator = new ABAccountAuthenticator(_context, AppConfig.SYNC_ACCOUNT_ALLOW_REMOVAL);
			binder = _ABAccountAuthenticator.getIBinder();
		}
		else {
			binder = _syncAdapter.getSyncAdapterBinder(); // return the binder for the adapter
		}

		return binder;
	}
	
	@Override
	public void onDestroy() {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onDestroy");
		// This uses the same test as onCreate, so the listener is removed only when it was added.
		if(!TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE)){
			unregisterAccountListener();
		}
		if(_syncAdapter != null)
			_syncAdapter.onClose();
		super.onDestroy();
	}

	/**
	 * Show a notification (only retrieves the notification manager)
	 * @param a_Context Application context
	 */
	@SuppressWarnings("unused")
	private void showNotification(Context a_Context) {
		NotificationManager manager = (NotificationManager) a_Context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	
	/**
	 * Check if it's the first boot
	 * 
	 * @param a_Context Application context
	 * @return true if it's the first boot
	 */
	private boolean isFirstBoot(Context a_Context) {
		return PreferencesManager.getBoolean(a_Context, "Settings", "firstboot", true);
	}

	/**
	 * Save the first boot
	 * 
	 * @param a_Context Application context
	 */
	private void saveFirstBoot(Context a_Context) {
		PreferencesManager.setBoolean(a_Context, "Settings", "firstboot", false);
	}

	/**
	 * helper usefull to retrieve the account name after we have created it
	 * 
	 * @param a_accountManager the account manager
	 * @param a_type the account type
	 * @return the first encountered account name for a given type,
	 *         <code>null</code> if no account exists
	 */
	public static String getFirstAccountNameFromType(AccountManager a_accountManager, String a_type) {
		String name = null;
		// All accounts are scanned, not only those of the type. Accounts with a null type are
		// skipped, and the first match in the account manager's order wins.
		Account[] accounts = a_accountManager.getAccounts();
		for (Account account : accounts) {
			if (account.type != null) {
				if (account.type.equals(a_type)) {
					name = account.name;
					break;
				}
			}
		}
		return name;
	}
	
	
	
	/**
	 * register a listener to accounts update, will trigger clear sync info when account is removed.
	 */
	private void registerAccountListener(){
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "registerAccountListener");

		AccountManager accountManager = AccountManager.get(_context);
		// The null handler delivers callbacks on the main thread. The true flag calls
		// onAccountsUpdated at once with the current accounts.
		accountManager.addOnAccountsUpdatedListener(this, null, true);
		
		if(AppConfig.DEBUG) {
			Log.d("CLONEPHONE_SRV", TAG + "registerAccountListener: existing account = {");
			for(Account a : accountManager.getAccounts()){
				Log.d("CLONEPHONE_SRV", TAG + "registerAccountListener: name=" + a.name + ", type=" + a.type);
			}
			Log.d("CLONEPHONE_SRV", TAG + "registerAccountListener: }");
		}
	}
	
	/**
	 * unregister listener to accounts update.
	 */
	private void unregisterAccountListener(){
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "unregisterAccountListener");
		AccountManager accountManager = AccountManager.get(_context);
		accountManager.removeOnAccountsUpdatedListener(this);
	}
	
	/**
	 * called when accounts have been updated, test if the tvox account have been removed. 
	 * Will trigger clear sync info in that case.
	 */
	@Override
	public void onAccountsUpdated(Account[] a_accounts) {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onAccountsUpdated");
		
		String name = null;
		for(Account a : a_accounts){
			if(a.type.equals(AppConfig.SYNC_ACCOUNT_TYPE)){
				name = a.name;
				break;
			}
		}
		
		// Only two transitions act: none to a name records it, and a name to none broadcasts. A
		// switch from one name of the type to another is not reported.
		if(_accountName == null){
			if(name != null){
				_accountName = name;
				if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "onAccountsUpdated: keep trace of account name " + _accountName);
			}
		}else{
			if(name == null){
				// name have been defined, and now this account have been deleted
				// broadcast the account update so that sync info get cleared
				Log.w("CLONEPHONE_SRV", TAG + "onAccountsUpdated: account " + _accountName + " not found, clear sync infos.");
				// The broadcast lets receivers clear sync information. Resetting the name lets the
				// next account of the type be recorded afresh.
				_context.sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncManager.accountupdated"));
				_accountName = null;
			}
		}
	}
	
	/**
	 * create a account for the sync. do nothing if account already exists
	 */
	private void createAccount() {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "createAccount");
		if (!TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE )) {
			AccountManager accountManager = AccountManager.get(_context);

			// The configured name also serves as the password passed to addAccountExplicitly.
			Account account = new Account(AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE);

			boolean isSyncAccountNew = false;
			Account[] accounts = accountManager.getAccountsByType(AppConfig.SYNC_ACCOUNT_TYPE);
			if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "createAccount, addAccountExplicitly");
			// The account is created only when no account of the type exists. An existing one with
			// another name is kept, yet the configured name is still saved below.
			if (accounts == null || accounts.length == 0) {
				// A failed add is only logged. The syncable flags are still set and the account is
				// still treated as new.
				if (!accountManager.addAccountExplicitly(account, AppConfig.SYNC_ACCOUNT_NAME, null)) {
					// Error creating account
					Log.e("CLONEPHONE_SRV", TAG + "createAccount, addAccountExplicitly failed for " + AppConfig.SYNC_ACCOUNT_NAME);
				}
				/* let the user account be synced */
				ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
				// Automatic sync is turned on only for the contacts authority.
				ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
				/* there was no account so it is new */
				isSyncAccountNew = true;
			}
			else {
				if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "createAccount, addAccountExplicitly account already exists");
			}
			/* save the account in settings */
			saveSyncAdapterAccount(_context, AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE, isSyncAccountNew);
		}else{
			Log.e("CLONEPHONE_SRV", TAG + "createAccount, addAccountExplicitly failed AppConfig.SYNC_ACCOUNT_TYPE not defined");
		}
	}
	
	/**
	 * save in settings the account in use for this sync
	 * @param a_Context the context
	 * @param a_Name the account name
	 * @param a_Type the account type
	 * @param a_DisplayOptionsEnable true to make the ungrouped contacts of the account visible
	 * @return true if the account has been saved
	 */
	public static boolean saveSyncAdapterAccount(Context a_Context, String a_Name, String a_Type, boolean a_DisplayOptionsEnable) {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "saveSyncAdapterAccount");
		boolean success = false;
		// If any argument is null, nothing is saved and false is returned.
		if(a_Context != null && a_Name != null && a_Type != null) {
			if(TVoxSyncAccount.saveTypeAccount(a_Context, a_Name, a_Type)) {
				success = true;
				// Settings are written only when the flag is true, so UNGROUPED_VISIBLE is always
				// stored as true. Passing false leaves any existing row untouched.
				if(a_DisplayOptionsEnable) {
					if(AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "saveSyncAdapterAccount, set the display option");
					// Set display options
					ContentValues values = new ContentValues(3);
					values.put(ContactsContract.Settings.ACCOUNT_NAME, a_Name);				// the account name
					values.put(ContactsContract.Settings.ACCOUNT_TYPE, a_Type);				// the type
					values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, a_DisplayOptionsEnable);	// display or not the contact
					// try to update
					int rowAffected = a_Context.getContentResolver().update(
							ContactsContract.Settings.CONTENT_URI, values, ContactsContract.Settings.ACCOUNT_NAME + "=? AND " + ContactsContract.Settings.ACCOUNT_TYPE + "=?", new String[] { a_Name, a_Type });
					// Update first, then insert, so an account with no settings row gets one
					// instead of being skipped.
					if(rowAffected == 0) {
						// no update
						a_Context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);
					}
				}
			}
			else {
				Log.e("CLONEPHONE_SRV", TAG + "saveSyncAdapterAccount, saveTypeAccount failed");
				if(a_Context instanceof Activity) {
					new AlertDialog.Builder(a_Context).setMessage("").setTitle("clonephone")
							.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.sync_error_updating_account)
							.setNeutralButton(R.string.ok, null)
							.setCancelable(true).show();
				}
			}
		}
		else {
			Log.e("CLONEPHONE_SRV", TAG + "saveSyncAdapterAccount, invalid parameter");
		}

		return success;
	}
	
	/**
	 * Set the first sync account syncable or not for the given authority,
	 * or for contacts and calendar when no authority is given.
	 */
	public static void setSyncAdaptersSyncable(Context a_context, String a_authority, boolean a_bIsSyncable) {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "setSyncAdaptersSyncable: " + a_bIsSyncable);

		if(!TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE)) {

			AccountManager accountManager = AccountManager.get(a_context);

			Account[] tabAccounts = accountManager.getAccountsByType(AppConfig.SYNC_ACCOUNT_TYPE);
			// Only the first account of the type is changed, and nothing happens when there is
			// none.
			if(tabAccounts != null && tabAccounts.length > 0) {
				Account account = tabAccounts[0];
				if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "setSyncAdaptersSyncable: change account " + account.name);
				
				// A null authority switches both contacts and calendar. The flag maps to syncable
				// 1 or 0.
				if(a_authority == null) {
					ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, a_bIsSyncable ? 1 : 0);
					ContentResolver.setIsSyncable(account, CalendarTools.Calendars.AUTHORITY, a_bIsSyncable ? 1 : 0);
				} 
				else {
					ContentResolver.setIsSyncable(account, a_authority, a_bIsSyncable ? 1 : 0);
				}
			}
		}
		else {
			Log.e("CLONEPHONE", TAG + "setSyncAdaptersSyncable: failed SYNC_ACCOUNT_TYPE not defined");
		}
	}

	protected abstract String getAuthority();
}
