/*
 * Creates the app's single sync account when Android asks the authenticator to add one. If an
 * account of the configured type exists, onCreate shows an already-exists dialog or finishes.
 * Otherwise LoginTask saves the account on a worker thread behind a progress dialog. saveAccount
 * adds the account, answers the pending authenticator request, sets the contacts sync flags and
 * calls saveSyncAdapterAccount, which records the type and writes the contacts display settings
 * row.
 */
package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import uk.co.ee.clonephone.R;

//The Login Activity is to create the Account
public class LoginActivity extends AccountAuthenticatorActivity{
	private AccountManager mAccountManager;
	/**
	 * True between onPause and onResume; while it is set, onPostExecute skips all UI work,
	 * including dismissing the dialog and finishing.
	 */
	private boolean mPaused;
	
    /**
     * MIME type of the ACTION_VIEW intent started after the account is created; any activity
     * declaring this type may answer it.
     */
    public static final String INTENT_TYPE_ACCOUNT_CREATED	= "vnd.android.cursor.dir/onmobile.clonephone.sync.account.register";

	private static final String TAG = "LoginActivity - ";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is not stored; the checks below read AppConfig's static fields after it is
        // built from these resources.
        new AppConfig(getResources());
        if(! TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE)) {
	        mAccountManager = AccountManager.get(this);
	        Account accounts[] = mAccountManager.getAccountsByType(AppConfig.SYNC_ACCOUNT_TYPE);
	        // Only one account of this type is allowed, so an existing one stops a second from
	        // being created.
	        if(accounts != null && accounts.length>0) {
	        	Log.e("CLONEPHONE_SRV", TAG + "onCreate, account found = " + accounts[0].name);
	        	if(AppConfig.SYNC_ADAPTER_LOGIN_ACTIVITY) {
					 // Not cancelable, so the activity finishes only through the OK button.
					 new AlertDialog.Builder(this)
							.setMessage("")
							.setTitle(R.string.app_name)
							.setIcon(0)
							.setCancelable(false)
							.setMessage(R.string.error_creating_account_alreadyexist)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int arg1) {
									finish();
								}
							}).show();
	        	} else {
	        		// Without the login activity flag, the activity closes without any message.
	        		finish();
	        	}
	        } else {
	        	//No account yet: create it in background
	        	LoginTask t = new LoginTask(this);
	        	t.execute();
	        }
        } else {
        	// With no account type configured, nothing is saved and the activity is left open.
        	Log.e("CLONEPHONE_SRV", TAG + "onCreate, SYNC_ACCOUNT_TYPE not defined");
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
	}
	
	@Override
	protected void onPause() {
		mPaused = true;
		super.onPause();
	}
	
	//The task creating the account, showing a progress dialog meanwhile
    private class LoginTask extends AsyncTask<String, Void, Boolean> {
        Context mContext;
        ProgressDialog mDialog;
        
        LoginTask(Context c) {
            mContext = c;
            // The progress dialog starts indeterminate and not cancelable, then back can dismiss
            // it; that hides only the dialog and does not stop the task.
            mDialog = ProgressDialog.show(c, "", getResources().getString(R.string.ui_activity_authenticating_waiting), true, false);
            mDialog.setCancelable(true);
        }
        
        @Override
        public Boolean doInBackground(String... params) {
        	boolean success;
        	// When this flag is off, the task reports success without adding any account.
        	if(!AppConfig.SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN) { //the account is not added here
        		success = true;
        		Log.w("CLONEPHONE_SRV", TAG + "onCreate, account SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN");
        	} else {
        		success = saveAccount(mContext, mAccountManager);
        	}
        	return success;
        }

		public void onPostExecute(Boolean result) {
			if(!mPaused) {
				mDialog.dismiss();
				if (result) {
					if (AppConfig.SYNC_ADAPTER_LOGIN_ACTIVITY) {
						if (AppConfig.DEBUG) {
							Log.d("CLONEPHONE_SRV",
									TAG
											+ "LoginTask: send intent with type " + INTENT_TYPE_ACCOUNT_CREATED);
						}
						// A missing handler for the account-created type is only logged, and
						// finish still runs.
						try {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setType(INTENT_TYPE_ACCOUNT_CREATED);

							startActivity(i);
						} catch (ActivityNotFoundException e) {
							Log.w("CLONEPHONE_SRV",
									TAG + "LoginTask: activity not found", e);
						}
					} else {
						if (AppConfig.DEBUG) {
							Log.d("CLONEPHONE_SRV", TAG + "LoginTask: no SYNC_ADAPTER_LOGIN_ACTIVITY");
						}
					}
					finish();
				} else {
					// On failure the dialog is dismissed but the activity stays open.
					Log.e("CLONEPHONE_SRV", TAG + "LoginTask fails.");
				}
			}
        }

    }

    /**
     * Save the account in Android account manager and Android contact for displaying group in 
     * Settings->Accounts
     * @param a_Context
     * @param a_AccountManager
     * @return true if the account was added
     */
    public static boolean saveAccount(Context a_Context, AccountManager a_AccountManager) {
    	// Defaults to an account that syncs contacts automatically and is marked syncable.
    	return saveAccount(a_Context, a_AccountManager, true, true);
    }

    /**
     * Save the account in Android account manager and Android contact for displaying group in 
     * Settings->Accounts
     * @param a_Context
     * @param a_AccountManager
     * @param a_bAutoSync : tell if automatically sync must be done
     * @param a_bSyncable : tell what is the "syncable" flag on the contact content
     * @return true if the account was added
     */
    public static boolean saveAccount(Context a_Context, AccountManager a_AccountManager, boolean a_bAutoSync, boolean a_bSyncable) {
        // Returns false when no type is configured or when addAccountExplicitly refuses, for
        // example because an account with this name and type already exists; the contacts flags
        // are then left untouched.
        boolean modified = true;
        if(!TextUtils.isEmpty(AppConfig.SYNC_ACCOUNT_TYPE)) {
        	Account a = new Account(AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE);
        	if(AppConfig.DEBUG) {
        		Log.d("CLONEPHONE_SRV", TAG + "saveAccount");
        	}
        	
            // The account name also serves as its password, and no user data bundle is stored.
            if(a_AccountManager.addAccountExplicitly(a, AppConfig.SYNC_ACCOUNT_NAME, null)) {
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, a.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, a.type);
                if(a_Context instanceof AccountAuthenticatorActivity) {
                	// The added account answers the addAccount request that opened the activity:
                	// without a result, its finish reports the request as canceled.
                	((AccountAuthenticatorActivity)a_Context).setAccountAuthenticatorResult(result);
                }
                // Syncable 1 lets the contacts authority sync this account, and 0 turns that off.
                if(a_bSyncable) {
                	ContentResolver.setIsSyncable(a, ContactsContract.AUTHORITY, 1);
                } else {
                	ContentResolver.setIsSyncable(a, ContactsContract.AUTHORITY, 0);
                }
                ContentResolver.setSyncAutomatically(a, ContactsContract.AUTHORITY, a_bAutoSync);
                // saveAccount returns true once the account is added, whatever this call returns.
                LoginActivity.saveSyncAdapterAccount(a_Context, AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE, true);
            } else {
            	modified = false;
            }
        } else {
        	modified = false;
        	Log.e("CLONEPHONE_SRV", TAG + "saveAccount AppConfig.SYNC_ACCOUNT_TYPE not defined");
        }
        return modified;
    }

    public static boolean saveSyncAdapterAccount(final Context a_Context, String a_Name, String a_Type, boolean a_DisplayOptionsEnable){
    	boolean successfull = false;
    	if(AppConfig.DEBUG) {
    		Log.d("CLONEPHONE_SRV", TAG + "saveSyncAdapterAccount");
    	}
    	// Any null argument makes the call return false.
    	if(a_Context != null && a_Name != null && a_Type != null) {
            if(!TVoxSyncAccount.saveTypeAccount(a_Context, a_Name, a_Type)) { 
            	Log.e("CLONEPHONE_SRV", TAG + "saveSyncAdapterAccount, saveTypeAccount failed");
            	// saveAccount runs on the LoginTask's worker thread: the dialog is built and shown
            	// on the main thread.
            	new Handler(Looper.getMainLooper()).post(new Runnable() {
            		public void run() {
		                new AlertDialog.Builder(a_Context)
		                 .setMessage("")
		                 .setTitle("clonephone")
		                 .setIcon(android.R.drawable.ic_dialog_alert)
		                 .setMessage(R.string.sync_error_updating_account)
		                 .setNeutralButton(R.string.ok, null)
		                 .setCancelable(true)
		                 .show();
            		}
            	});
            }
            else {
            	// Updating first and inserting only when no row matched keeps one Settings row per
            	// name and type pair.
            	if(a_DisplayOptionsEnable) {
	            	if(AppConfig.DEBUG) {
	            		Log.d("CLONEPHONE_SRV", TAG + "saveSyncAdapterAccount, set the display option");
	            	}
	                ContentValues contentValues = new ContentValues(3);
	                contentValues.put(Settings.ACCOUNT_NAME, a_Name);
	                contentValues.put(Settings.ACCOUNT_TYPE, a_Type); // Account type
	            	contentValues.put(Settings.UNGROUPED_VISIBLE, ABSyncAdapter.UNGROUPED_VISIBLE);
	            	int update = a_Context.getContentResolver().update(Settings.CONTENT_URI, 
	            								contentValues, 
	            								Settings.ACCOUNT_NAME + "= ? AND " + Settings.ACCOUNT_TYPE + "= ?", 
	            								new String[] { a_Name, a_Type });
	            	if(update == 0) {
	            		a_Context.getContentResolver().insert(Settings.CONTENT_URI, contentValues);
	            	}
	            	
            	}
            	// Also reached when display options are off; success here means only that the type
            	// was saved.
            	successfull = true;
            }
    	} else {
    		Log.e("CLONEPHONE_SRV", TAG + "saveSyncAdapterAccount, invalid parameter");
    	}
        return successfull;
    }

}
