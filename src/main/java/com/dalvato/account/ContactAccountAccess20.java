package com.dalvato.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.service.devices.IAndroidDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manage contact accounts information which are specific to android SDK 5 and
 * above.
 */
public class ContactAccountAccess20 extends ContactAccountAccess {

	@SuppressWarnings("unused")
	private static final String TAG = "ContactAccountAccess20 - ";

	public ContactAccountAccess20(Context a_Context) {
		super(a_Context);
	}

	/**
	 * Get a sorted array containing account information (Name, type, icon).
	 * An empty account entry is included in the array.
	 */
	public ContactAccount20[] getOrderedAccounts() {
		ArrayList<ContactAccount> aAccountArray = new ArrayList<ContactAccount>(5);
		aAccountArray = getListOrderedAccounts(true);
		
		// Every entry built by getListOrderedAccounts is a ContactAccount20, so copying into this
		// typed array cannot throw ArrayStoreException.
		ContactAccount20[] accountTab = new ContactAccount20[aAccountArray.size()];
		aAccountArray.toArray(accountTab);
					
		return accountTab;
	}

	/**
	 * Get a sorted list containing account information (Name, type, icon).
	 * An empty account entry is added to the list if
	 * <code>a_bAddEmptyAccount</code> is set to true.
	 */
	private ArrayList<ContactAccount> getListOrderedAccounts(boolean a_bAddEmptyAccount) {
		// Retrieve the accounts.
		ArrayList<ContactAccount> aAccountArray = new ArrayList<ContactAccount>(5);
		
		Account[] accs;
		if (mContext == null) {
			throw new IllegalArgumentException("Don't call getOrderedAccounts with a null context");
		}
		AccountManager accountManager = AccountManager.get(mContext);
		accs = accountManager.getAccounts();
		// The placeholder is sorted with the rest, so its position follows the comparator rather
		// than staying first.
		if (a_bAddEmptyAccount) {
			aAccountArray.add(new ContactAccount20(mContext, "emptyaccountname", "emptyaccounttype"));
		}
			
		for (Account acc: accs) {
			aAccountArray.add(new ContactAccount20(mContext, acc.name, acc.type));
		}

		// Sort the entries
		Collections.sort(aAccountArray, ContactAccount20.sAccountComparator);
		
		return aAccountArray;
	}

	/**
	 * Get a sorted list containing account information (Name, type, icon).
	 * An empty account entry is added to the list if
	 * <code>a_bAddEmptyAccount</code> is set to true.
	 * First retrieve account from Android API then add accounts from the XML
	 * component list using {@linkplain ContactAccountParserConfig#getContactAccountComponents()}.
	 * 
	 * @param a_bAddEmptyAccount If true an empty account entry is added.
	 * 
	 * @param a_ContactAccountParserConfig XML pre-parsed information configuration.
	 * 
	 * @return ArrayList of contact account found in Android and XML pre-parsed.
	 */
	private ArrayList<ContactAccount> getListOrderedAccounts(boolean a_bAddEmptyAccount, ContactAccountParserConfig a_ContactAccountParserConfig) {
		// Retrieve the accounts.
		ArrayList<ContactAccount> aAccountArray = new ArrayList<ContactAccount>(5);
		
		Account[] accs;
		if (mContext == null) {
			throw new IllegalArgumentException("Don't call getOrderedAccounts with a null context");
		}
		AccountManager accountManager = AccountManager.get(mContext);
		accs = accountManager.getAccounts();
		if (a_bAddEmptyAccount) {
			aAccountArray.add(new ContactAccount20(mContext, "emptyaccountname", "emptyaccounttype"));
		}
			
		for (Account acc: accs) {
			aAccountArray.add(new ContactAccount20(mContext, acc.name, acc.type));
		}

		// Sort the entries
		Collections.sort(aAccountArray, ContactAccount20.sAccountComparator);
		
		// add the account configurable using XML.
		addAccountFromXml(aAccountArray, a_ContactAccountParserConfig);
		
		// XML entries sit at the front unsorted, since they are inserted after the sort.
		return aAccountArray;
	}
	
	@Override
	public ArrayList<ContactAccount> queryContactAccounts(String a_strExcludedSyncAdapter, boolean bReadOnlyFilter,
			ContactAccountParserConfig a_contactAccountParserConfig, boolean a_OnlyAccountsWithContact) {
		
		// Do not add the empty account.
		ArrayList<ContactAccount> oArrayList = getListOrderedAccounts(false,
				a_contactAccountParserConfig);
		
		// Filter accounts according to Sync Adapter.
		for (int i = 0; i < oArrayList.size(); )
		{
			// Remove read-only accounts
			if (bReadOnlyFilter && oArrayList.get(i).readOnly)
			{
				// Removing at i shifts the next entry into slot i, so i is advanced only in the
				// branches that keep an entry; advancing here too would skip one.
				oArrayList.remove(i);
			}

			// Should the account appear in the list?
			// Depends on the type of service App is synchronizing on.
			else if (!TextUtils.isEmpty(a_strExcludedSyncAdapter))
			{
				// Types are matched by substring, not equality. Any type containing the excluded
				// adapter or AppConfig.SYNC_ACCOUNT_TYPE is dropped, and so is an empty type.
				if (TextUtils.isEmpty(oArrayList.get(i).type) || oArrayList.get(i).type.contains(a_strExcludedSyncAdapter)
						|| oArrayList.get(i).type.contains(AppConfig.SYNC_ACCOUNT_TYPE))
				{
					oArrayList.remove(i);
				}
				else
				{
					// Remove account without contact if requested.
					if (a_OnlyAccountsWithContact && !oArrayList.get(i).hasContact()) {
						oArrayList.remove(i);
					}
					
					else {					
						oArrayList.get(i).setFullDataDescriptor();
						i++;
					}
				}
			}
			// Display accounts if type not empty.
			else if (TextUtils.isEmpty(oArrayList.get(i).type))
			{
				// Without an excluded adapter, only empty types are dropped; accounts of
				// AppConfig.SYNC_ACCOUNT_TYPE stay.
				oArrayList.remove(i);
			}
			else
			{
				// Remove account without contact if requested.
				if (a_OnlyAccountsWithContact && !oArrayList.get(i).hasContact()) {
					oArrayList.remove(i);
				}
				else
				{
					oArrayList.get(i).setFullDataDescriptor();
					i++;
				}
			}
		}
		return oArrayList;
	}

	/**
	 * Add the accounts described in xml at the start of the account list.
	 * An xml account without name replaces the first account of the same
	 * type in the list, taking its name; it is not added when no such
	 * account exists.
	 * An xml account with a manufacturer is added only when the manufacturer
	 * matches the one of the phone.
	 * 
	 * @param a_Accounts ArrayList of account to be updated by some element from
	 *  the XML list of account components.
	 * @param a_ContactAccountParserConfig XML already parsed document.
	 */
	private void addAccountFromXml(ArrayList<ContactAccount> a_Accounts, ContactAccountParserConfig a_ContactAccountParserConfig)  {
		// Check input parameters.
		if (a_Accounts == null || a_ContactAccountParserConfig == null) {
			// A null list or config leaves the list unchanged.
			return;
		}
		
		List<ContactAccount> oListXmlAccounts = a_ContactAccountParserConfig.getContactAccountComponents();
		if (oListXmlAccounts != null) {
			// Each XML entry is inserted at index 0, so XML order A, B ends up as B, A, ahead of
			// the sorted system accounts.
			for(int i = 0; i < oListXmlAccounts.size(); i++) {
				if (oListXmlAccounts.get(i) != null) {
					// When name of the account is empty we need to add
					// an account for a given type. The type can be added only
					// if corresponding name is accessible from Android account
					// list.
					if (TextUtils.isEmpty(oListXmlAccounts.get(i).name)) {
						ContactAccount oAccountForType = oListXmlAccounts.get(i);
						// The search starts at index 0, where earlier XML entries were already
						// inserted, so an earlier XML entry of the same type is taken before any
						// system account.
						ContactAccount oAccountFromAndroid = getAndRemoveAccountForType(a_Accounts, oAccountForType.type);
						if (oAccountFromAndroid != null) {
							// A copy takes the borrowed name, so the entry held by the config's
							// list stays without name for every later user of that config.
							ContactAccount oAccount = new ContactAccount20(mContext);
							oAccount.name = oAccountFromAndroid.name;
							oAccount.type = oAccountForType.type;
							oAccount.displayLabel = oAccountForType.displayLabel;
							oAccount.icon = oAccountForType.icon;
							oAccount.hidden = oAccountForType.hidden;
							oAccount.setNameVisible(oAccountForType.isNameVisible());
							a_Accounts.add(0, oAccount);
						}
					}
					// When "manufacturer" parameter exists, add this account
					// only if it matches the phone manufacturer.
					else if (!TextUtils.isEmpty(oListXmlAccounts.get(i)._manufacturer)) {
						// A device is created for every XML entry that carries a manufacturer; the
						// match ignores case.
						IAndroidDevice device = AndroidDeviceFactory.createDevice(mContext);
						if (oListXmlAccounts.get(i)._manufacturer.equalsIgnoreCase(device.getManufacturerKey())) {
							a_Accounts.add(0, oListXmlAccounts.get(i));
						}
					}
					else {
						// As there is no manufacturer parameter this account
						// must be added to current list of Android account.
						a_Accounts.add(0, oListXmlAccounts.get(i));
					}
				}
			}
		}
	}
	
	private static final ContactAccount getAndRemoveAccountForType(ArrayList<ContactAccount> a_Accounts, String a_type) {
		ContactAccount oAccount = null;
		if (a_Accounts != null) {
			for (int i = 0; i < a_Accounts.size(); i++) {
				// Types compare ignoring case, and only the first match is removed. Returns null
				// when nothing matches or the list is null.
				if (a_Accounts.get(i).type.equalsIgnoreCase(a_type)) {
					oAccount = a_Accounts.remove(i);
					break;
				}
			}
		}
		return oAccount;				
	}
}
