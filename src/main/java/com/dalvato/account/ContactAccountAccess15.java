package com.dalvato.account;

import android.content.Context;

import java.util.ArrayList;

/**
 * Contact account access without account querying support.
 */
public class ContactAccountAccess15 extends ContactAccountAccess {
    // Log Tag
    private static final String TAG = "ContactAccountAccess15 - ";

    public ContactAccountAccess15(Context a_Context) {
        super(a_Context);
    }

	/**
     * Account querying is not supported here.
     * 
     * @param a_strExcludedSyncAdapter To exclude a SyncAdapter(Exchange,...)
     * @param bReadOnlyFilter
     * @param a_contactAccountParserConfig Provides the list of accounts
     * @param a_OnlyAccountsWithContact To exclude accounts without any contacts
     *            by return accounts only with contacts
     * @return always null.
     */
    @Override
    public ArrayList<ContactAccount> queryContactAccounts(String a_strExcludedSyncAdapter,
            boolean bReadOnlyFilter, ContactAccountParserConfig a_contactAccountParserConfig,
            boolean a_OnlyAccountsWithContact) {
        // Callers get null, not an empty list, so any caller that iterates the result must check
        // for null first.
        return null;
    }
}
