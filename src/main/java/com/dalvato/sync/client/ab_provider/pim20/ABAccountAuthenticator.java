/*
 * Acts as the account authenticator for the app's sync account. An add request is answered with an
 * intent that opens LoginActivity, and a removal request is answered from a flag fixed at
 * construction. Every other callback only logs when AppConfig.DEBUG is set and returns null.
 */
package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalvato.app.AppConfig;

public class ABAccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Fixed at construction and returned unchanged by getAccountRemovalAllowed for every account.
     */
    private boolean mAllowSyncAdapterRemoval;
	private Context mContext;
    private static final String TAG = "ABAccountAuthenticator - ";
    
    
    /**
     * The context is kept so addAccount can build an explicit intent to LoginActivity.
     */
    public ABAccountAuthenticator(Context a_Context, boolean a_AllowSyncAdapterRemoval) {
        super(a_Context);
        mContext = a_Context;
        mAllowSyncAdapterRemoval = a_AllowSyncAdapterRemoval;
    }
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse a_Response,
			String a_AccountType, String a_AuthTokenType,
			String[] a_RequiredFeatures, Bundle a_Options)
			throws NetworkErrorException {
	     // No account is created here; the bundle carries only the KEY_INTENT entry, which
	     // AccountManager uses to launch the login screen for the caller.
	     final Bundle result = new Bundle();
         final Intent i = new Intent(mContext, LoginActivity.class);
         // The response travels with the intent so LoginActivity, as an
         // AccountAuthenticatorActivity, can report its result or cancellation back to the waiting
         // request.
         i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, a_Response);
         result.putParcelable(AccountManager.KEY_INTENT, i);
         return result;
	}
	
	@Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
    	if (AppConfig.DEBUG) {
        android.util.Log.v("CLONEPHONE_SRV", TAG + "confirmCredentials");
    	}
        // A null bundle gives the caller no result; none of these stubbed callbacks checks
        // credentials or issues tokens.
        return null;
    }
	
	@Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    	if (AppConfig.DEBUG) {
        android.util.Log.v("CLONEPHONE_SRV", TAG + "editProperties");
    	}
        return null;
    }
	
	@Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
    	if (AppConfig.DEBUG) {
        android.util.Log.v("CLONEPHONE_SRV", TAG + "getAuthToken");
    	}
        return null;
    }
	
	@Override
    public String getAuthTokenLabel(String authTokenType) {
    	if (AppConfig.DEBUG) {
        android.util.Log.v("CLONEPHONE_SRV", TAG + "getAuthTokenLabel");
    	}
        return null;
    }
	
	@Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
    	if (AppConfig.DEBUG) {
        android.util.Log.v("CLONEPHONE_SRV", TAG + "hasFeatures: " + features);
    	}
        return null;
    }
	
	@Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
    	if (AppConfig.DEBUG) {
        android.util.Log.v("CLONEPHONE_SRV", TAG + "updateCredentials");
    	}
        return null;
    }

	@Override
	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse a_Response, Account a_Account) throws NetworkErrorException
	{
	     // A KEY_BOOLEAN_RESULT of false makes AccountManager refuse to remove the account, and
	     // true lets removal go ahead.
	     final Bundle bundle = new Bundle();
	     bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, mAllowSyncAdapterRemoval);
	     return bundle;
	}
}
