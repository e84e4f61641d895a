package com.dalvato.account;

import android.content.Context;
import android.text.TextUtils;

import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.service.devices.IAndroidDevice;
import com.dalvato.tools.VersionTools;

import java.util.ArrayList;

/**
 * Factory use to create instance of ContactAccount according to the android
 * SDK version.
 */
public abstract class ContactAccountFactory {

	/**
	 * Delegates to createEmpty(), so the account has no context attached.
	 */
	public static ContactAccount createDefaultAccount () {
		if (VersionTools.getSdkVersion() >= 5) {
		}
		
		return createEmpty();
	}	
	
	public static ContactAccount createDefaultAccount (Context a_Context) {
		if (VersionTools.getSdkVersion() >= 5) {
			// the account the device keeps its own contacts in, if it has one
			IAndroidDevice device = AndroidDeviceFactory.createDevice(a_Context);
			device.loadContactDefaultAccounts(a_Context);
			if (!TextUtils.isEmpty(device.getDefaultAccountType())) {
				return create(a_Context, device.getDefaultAccountName(), device.getDefaultAccountType());
			}
		}
		
		return createEmpty(a_Context);
	}	
	
	/**
	 * Create an empty account according to the android SDK version.
	 * @return empty account.
	 */
	public static ContactAccount createEmpty() {
		return createEmpty (null);
	}

	/**
	 * Create an empty account according to the android SDK version.
	 * @param a_Context a valid application context.
	 * @return empty account.
	 */
	public static ContactAccount createEmpty(Context a_Context) {
		ContactAccount accountReturn;
		// SDK 5 is the split between the two account classes. Every method in this factory uses
		// the same threshold, so keep them in step.
		if (VersionTools.getSdkVersion() >= 5) {
			accountReturn =  new ContactAccount20();
		}
		else {
			accountReturn = new ContactAccount15();
		}
		
		// The context is set before empty() runs; createEmpty() without a context passes null
		// here.
		accountReturn.setContext(a_Context);
		accountReturn.empty();
		return accountReturn;
	}

	public static ArrayList<ContactAccount> queryContactAccounts(Context a_Context, ContactAccountParserConfig a_contactAccountParserConfig) {
		ContactAccountAccess accountAcc;
		if (VersionTools.getSdkVersion() >= 5) {
			accountAcc = new ContactAccountAccess20(a_Context);
		}
		else {
			accountAcc = new ContactAccountAccess15(a_Context);
		}
		// With no excluded adapter and no filters, on SDK 5 and above this keeps every account
		// whose type is not empty.
		return accountAcc.queryContactAccounts(null, false, a_contactAccountParserConfig, false);
	}
	
	public static ArrayList<ContactAccount> queryContactAccounts(Context a_Context, String a_strExcludedSyncAdapter, boolean bReadOnlyFilter ,ContactAccountParserConfig a_contactAccountParserConfig) {
		// Defaults the contacts-only filter to false.
		return queryContactAccounts(a_Context, a_strExcludedSyncAdapter, bReadOnlyFilter ,a_contactAccountParserConfig, false);
	}
	
	/**
	 * Query contact account from the system and return account for which
	 * contacts exist only if a_OnlyAccountsWithContactsFilter is true. 
	 */	
	public static ArrayList<ContactAccount> queryContactAccounts(Context a_Context, String a_strExcludedSyncAdapter, boolean bReadOnlyFilter,
			ContactAccountParserConfig a_contactAccountParserConfig, boolean a_OnlyAccountsWithContactsFilter) {
		ContactAccountAccess accountAcc;
		
		if (VersionTools.getSdkVersion() >= 5) {
			accountAcc = new ContactAccountAccess20(a_Context);
		}
		else {
			accountAcc = new ContactAccountAccess15(a_Context);
		}
		
		return accountAcc.queryContactAccounts(a_strExcludedSyncAdapter, bReadOnlyFilter, a_contactAccountParserConfig, a_OnlyAccountsWithContactsFilter);
	}

	public static void serialize(Context a_Context, ArrayList<ContactAccount> a_ListContactAccount) {
		if (a_ListContactAccount != null) {
			// A null list serializes nothing; an empty list is passed on as an empty array.
			serialize(a_Context,a_ListContactAccount.toArray(new ContactAccount[a_ListContactAccount.size()]));
		}
	}
	
	public static void serialize(Context a_Context, ContactAccount[] a_arrayContactAccount) {
		ContactAccountAccess accountAcc;
		if (VersionTools.getSdkVersion() >= 5) {
			accountAcc = new ContactAccountAccess20(a_Context);
		}
		else {
			accountAcc = new ContactAccountAccess15(a_Context);
		}
		
		accountAcc.serialize(a_arrayContactAccount);
	}
	
	/**
	 * Picks the access class with the same SDK threshold as serialize.
	 */
	public static ContactAccount[] deserialize(Context a_Context) {
		ContactAccountAccess accountAcc;
		if (VersionTools.getSdkVersion() >= 5) {
			accountAcc = new ContactAccountAccess20(a_Context);
		}
		else {
			accountAcc = new ContactAccountAccess15(a_Context);
		}

		return accountAcc.deserialize();
	}
	
	/**
	 * Create a contact account with the proper object according to the android
	 * SDK version.
	 *  
	 * @return ContactAccount for the given name and type.
	 */
	public static ContactAccount create(Context a_Context, String a_Name, String a_Type) {
		ContactAccount oContactAccount;
		if (VersionTools.getSdkVersion() >= 5) {
			// Each call builds a new object; nothing is cached.
			oContactAccount = new ContactAccount20(a_Context, a_Name, a_Type);
		} else {
			oContactAccount =  new ContactAccount15(a_Context, a_Name, a_Type);
		}
		return oContactAccount;
	}

}
