package com.dalvato.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.service.devices.IAndroidDevice;

import java.util.Comparator;
import java.util.List;

/**
 * Contact account backed by the platform AccountManager and the ContactsContract raw contacts
 * table. A blank name and type, or the "emptyaccountname"/"emptyaccounttype" pair, stands for the
 * device-local account.
 */
public class ContactAccount20 extends ContactAccount {
    private static final String TAG = "ContactAccount20 - ";

    private static final long serialVersionUID = 6034044314589513430L;

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Sort order: the empty placeholder type first, then "com.google", then the rest by plain
     * string order of type. For example, Exchange-like types such as "com.x" sort before "org.y".
     * Types must be non-null for the last branch.
     */
    public static final Comparator<ContactAccount> sAccountComparator = new Comparator<ContactAccount>() {
        public int compare(ContactAccount account1, ContactAccount account2) {
            // Empty (device-local) accounts first, then Google accounts, then the others by type
            int ret = -1;

            if ("emptyaccounttype".equals(account1.type)) {
                ret = -1;
            }
            else if ("emptyaccounttype".equals(account2.type)) {
                ret = 1;
            }
            else if (GOOGLE_ACCOUNT_TYPE.equals(account1.type)) {
                ret = -1;
            }
            else if (GOOGLE_ACCOUNT_TYPE.equals(account2.type)) {
                ret = 1;
            }
            else {
                ret = account1.type.compareTo(account2.type);
            }

            return ret;
        }
    };

    /**
     * Not serialized. After deserialization it is null until setContext or getContactAccountAccess
     * rebuilds it.
     */
    private transient ContactAccountAccess20 mContactAccountAccess20;

    private transient IAndroidDevice mAndroidDevice;

    /**
     * Leaves context and access unset. setContext must be called before any method that queries
     * accounts or the content resolver.
     */
    public ContactAccount20() {
        //default constructor
    }

    public ContactAccount20(Context a_Context) {
        super(a_Context);
        mContactAccountAccess20 = new ContactAccountAccess20(mContext);
    }

    public ContactAccount20(Context a_Context, String a_Name, String a_Type) {
        super(a_Context, a_Name, a_Type);
        mContactAccountAccess20 = new ContactAccountAccess20(mContext);
    }

    /**
     * Rebuilds the access so that it uses the new context, not the one it was created with.
     */
    public void setContext(Context a_Context) {
        super.setContext(a_Context);
        mContactAccountAccess20 = new ContactAccountAccess20(mContext);
    }

    /**
     * Returns the account access, recreating it if it is not available
     * (the field is transient).
     * 
     * @return the account access
     * @throws IllegalArgumentException if the context is null
     */
    private ContactAccountAccess20 getContactAccountAccess() {
        if (mContext == null) {
            throw new IllegalArgumentException("Don't call ContactAccountAccess20 with a null context");
        }
        // Lazily recreated because the transient field comes back null after deserialization.
        if (mContactAccountAccess20 == null) {
            mContactAccountAccess20 = new ContactAccountAccess20(mContext);
        }
        return mContactAccountAccess20;

    }

    public void loadDefaultAccount() {

        // Take the first writable account in order
        ContactAccount20[] listAccount = getContactAccountAccess().getOrderedAccounts();
        // loading first account in order, the 1rst account can be phone or
        // exchange or google account
        for (ContactAccount20 account : listAccount) {
            type = account.type;
            setReadOnlyAuthority();

            if (!readOnly) {
                name = account.name;
                type = account.type;
            }
            else {
                continue;
            }
            return;
        }
        // Reached when the ordered list is empty or every pass left readOnly set. The account is
        // then cleared.
        empty();
    }

    public void loadFirstValidAccount(ContactHandle a_ContactHandle) {
        loadFirstValidAccount(a_ContactHandle, false);
    }

    /**
     * Same search as loadFirstValidAccount, but also stores the matching raw contact id into the
     * handle.
     */
    public void loadFirstValidAccountAndUpdateContact(ContactHandle a_ContactHandle) {
        loadFirstValidAccount(a_ContactHandle, true);
    }

    /**
     * SQL selection matching raw contacts of this account's own name and type.
     */
    public StringBuilder getQuerySelection() {
        return getQuerySelection(name, type);
    }

    public StringBuilder getQuerySelection(long a_ContactId) {
        return getQuerySelection(a_ContactId, name, type);
    }

    /**
     * For a contact id above 0, the first writable account in order that owns a raw contact of
     * that contact becomes this account. It copies name, type and readOnly. Read-only accounts are
     * never chosen.
     */
    protected void loadFirstValidAccount(ContactHandle a_ContactHandle, boolean a_bUpdateContactHandle) {
        Cursor oCursor = null;
        long rawcontacId = -1;

        ContactAccount20[] listAccount = getContactAccountAccess().getOrderedAccounts();
        if (mContext == null) {
            throw new IllegalArgumentException("Don't call loadFirstValidAccount with a null context");
        }

        // If we have a valid contact to begin with
        if (a_ContactHandle.ContactId > 0) {
            // loading first account in order, the 1rst account can be phone or
            // exchange or google account
            for (ContactAccount20 account : listAccount) {
                // skip all the read only account
                if (account.readOnly) {
                    continue;
                }

                // For all known accounts, query
                // Get the Contact information
                oCursor = mContext.getContentResolver().query(
                        RawContacts.CONTENT_URI,
                        new String[] {
                            RawContacts._ID
                        }, // Just need the rawcontactid column

                        // filter rawcontact belonging to a valid account and
                        // belonging to a specific contact
                        getQuerySelection(a_ContactHandle.ContactId, account.name, account.type).toString(), null, null/*order*/);

                // The cursor may be null. Only the first row is read, so a contact with several
                // raw contacts in one account yields one id.
                if (oCursor != null) {
                    if (oCursor.moveToFirst()) {
                        rawcontacId = oCursor.getLong(0);
                    }
                    oCursor.close();
                }

                // -1 is the "no raw contact found" marker. Any id read from the cursor ends the
                // search.
                if (rawcontacId != -1) {
                    if (a_bUpdateContactHandle) {
                        a_ContactHandle.RawContactId = rawcontacId;
                    }
                    name = account.name;
                    type = account.type;
                    readOnly = account.readOnly;
                    return;
                }

            }
        }
        // Reached for a contact id of 0 or less, or when no writable account owns a raw contact of
        // it.
        empty();
    }

    /**
     * Like loadFirstValidAccount, but the candidates come from the parser config and raw contacts
     * in excluded accounts never match. The handle is not updated.
     */
    public void loadFirstValidAccountAndIgnoreAccounts(ContactHandle a_ContactHandle,
            ContactAccountParserConfig a_ContactAccountParserConfig,
            ContactAccountParserConfig a_ExcludedContactAccountParserConfig) {
        Cursor oCursor = null;
        long rawcontacId = -1;

        if (mContext == null) {
            throw new IllegalArgumentException("Don't call loadFirstValidAccountAndIgnoreAccounts with a null context");
        }
        List<ContactAccount> listAccounttmp;

        // List of account to be synced
        listAccounttmp = getContactAccountAccess().queryContactAccounts(null,/*a_strExcludedSyncAdapter*/
        false,/*bReadOnlyFilter*/
        a_ContactAccountParserConfig, false);/*a_OnlyAccountsWithContact*/
        // toArray throws ArrayStoreException if any returned element is not a ContactAccount20.
        ContactAccount20[] listAccount = new ContactAccount20[listAccounttmp.size()];
        listAccounttmp.toArray(listAccount);

        // list of excluded account which should not show for sync
        listAccounttmp = a_ExcludedContactAccountParserConfig.getContactAccountComponents();
        ContactAccount20[] excludedListAccount = new ContactAccount20[listAccounttmp.size()];
        listAccounttmp.toArray(excludedListAccount);
        // Prepare the exclude account query conditions (if required)
        String strQueryExcludeAccount = getQuerySelectionExcludeAccount(excludedListAccount).toString();

        String requestAccount;

        // If we have a valid contact to begin with
        if (a_ContactHandle.ContactId > 0) {
            // loading first account in order, the 1rst account can be phone or
            // exchange or google account
            for (ContactAccount20 account : listAccount) {
                // skip all the read only account
                if (account.readOnly) {
                    continue;
                }

                // For all known accounts, query
                // Retrieve the rawcontact of the contact if the contact has one
                // for the current account. Otherwise it will return -1.
                requestAccount = getQuerySelection(a_ContactHandle.ContactId, account.name, account.type).toString();
                // Make sure we have also excluded account condition
                // (if required)
                if (!TextUtils.isEmpty(strQueryExcludeAccount)) {
                    // For example: "contact_id=5 AND account_name='a' AND account_type='t' AND
                    // (account_name IS NULL OR account_type IS NULL OR account_name<>'x' OR account_type<>'y')".
                    requestAccount += " AND " + strQueryExcludeAccount;
                }

                // Get the Contact information
                oCursor = mContext.getContentResolver().query(
                        RawContacts.CONTENT_URI,
                        new String[] {
                            RawContacts._ID
                        }, // Just need the rawcontactid column
                        requestAccount, // filter rawcontact belonging to a
                        // valid account and
                        // belonging to a specific contact
                        null,
                        null);/*order*/

                if (oCursor != null) {
                    if (oCursor.moveToFirst()) {
                        rawcontacId = oCursor.getLong(0);
                    }
                    oCursor.close();
                }

                if (rawcontacId != -1) {
                    name = account.name;
                    type = account.type;
                    readOnly = account.readOnly;
                    return;
                }

            }
        }

        empty();
    }

    /**
     * A blank name falls back to the default account. Otherwise it matches on name only, so the
     * first account in order with that name wins whatever its type. No match clears the account.
     */
    public void loadAccount(String a_StrAccountName) {
        if (!TextUtils.isEmpty(a_StrAccountName)) {
            ContactAccount20[] listAccount = getContactAccountAccess().getOrderedAccounts();
            for (ContactAccount account : listAccount) {
                if (a_StrAccountName.equals(account.name)) {
                    name = account.name;
                    type = account.type;

                    // readOnly is recomputed for the type just copied, not taken from the listed
                    // account.
                    setReadOnlyAuthority();

                    return;
                }

            }
            empty();
        }
        else {
            loadDefaultAccount();
        }
    }

    /**
     * Both fields must be blank, or both must be the placeholder pair. A set type with a blank
     * name is not empty.
     */
    public boolean isEmpty() {
        return (TextUtils.isEmpty(type) && TextUtils.isEmpty(name))
                || ("emptyaccounttype".equals(type) && "emptyaccountname".equals(name));
    }

    /**
     * Checks AccountManager first. If that fails, it checks the contacts Settings table, where a
     * newly created account may already be listed. An empty account always gives false.
     */
    public boolean exist() {
        boolean bExist = false;
        if (mContext == null) {
            throw new IllegalArgumentException("Don't call isInstalled with a null context");
        }
        if (!isEmpty()) {
            AccountManager accountManager = AccountManager.get(mContext);
            Account[] accounts = accountManager.getAccountsByType(type);

            for (Account acc : accounts) {
                // Exchange use account not Email, so no need to check domain
                if (name.equals(acc.name)) {
                    return true;
                }
            }
            // if it is new created exchange account, sometimes it can not query
            // to find the account
            // we also need to query in android settings
            String a_Name = name;
            // Single quotes are doubled to fit inside the SQL literal. For example, O'Brien
            // becomes 'O''Brien'.
            if (!TextUtils.isEmpty(name) && name.contains("'")) {
                a_Name = name.replace("'", "''");
            }
            String a_Type = type;
            if (!TextUtils.isEmpty(type) && type.contains("'")) {
                a_Type = type.replace("'", "''");
            }

            Cursor oCursor = mContext.getContentResolver()
                    .query(Settings.CONTENT_URI, new String[] {
                        Settings.ACCOUNT_NAME
                    },
                            // query(uri, projection, selection, selectionArgs,
                            // sortOrder)
                            Settings.ACCOUNT_NAME + "= '" + a_Name + "'" + " AND " + Settings.ACCOUNT_TYPE + "= '"
                                    + a_Type + "'", null, null);

            if (oCursor != null) {
                if (oCursor.getCount() > 0) {
                    bExist = true;
                }
                oCursor.close();
            }

        }
        return bExist;
    }

    @Override
    public boolean retrieveAccountName() {
        boolean bExist = false;
        if (mContext == null) {
            throw new IllegalArgumentException("Don't call isInstalled with a null context");
        }
        if (!isEmpty()) {
            AccountManager accountManager = AccountManager.get(mContext);
            Account[] accounts = accountManager.getAccountsByType(type);
            for (Account acc : accounts) {
                // take the first account of this type
                name = acc.name;
                bExist = true;
                break;
            }
        }
        return bExist;
    }

    /**
     * Succeeds if the account already exists or the platform accepts the explicit add. Nothing is
     * added for an empty account.
     */
    public boolean register() {
        if ( AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "register" + " name " + name + " type " + type);

        boolean bSuccess = false;
        AccountManager accountManager = AccountManager.get(mContext);

        if (!isEmpty()) {
            // Check if the account doesn't already exist
            if (exist()) {
                bSuccess = true;
            }
            else {
                Account mNewAccount = new Account(name, type);
                // The account password is managed by the component that created
                // it, and thus does not require a password after the account
                // has been created.
                if (accountManager.addAccountExplicitly(mNewAccount, null, null)) {
                    bSuccess = true;
                }
                else {
                    if ( AppConfig.DEBUG) Log.e("CLONEPHONE_SRV", TAG + "register" + " addAccountExplicitly FAILED " );
                }
            }
        }

        return bSuccess;
    }

    /**
     * true means removal was requested, not that it finished. The call passes no callback, so the
     * outcome is not reported.
     */
    public boolean unregister() {
        if ( AppConfig.DEBUG) Log.d("CLONEPHONE_SRV", TAG + "unregister" + " name " + name + " type " + type);

        boolean bSuccess = false;
        AccountManager accountManager = AccountManager.get(mContext);
        // check if exist
        if (exist()) {
            Account account = new Account(name, type);

            // the removal result is not awaited
            accountManager.removeAccount(account, null, null);
            bSuccess = true;
        }

        return bSuccess;
    }

    /**
     * No-op on an empty account.
     */
    @Override
    public void changePassword(String a_Password) {
        AccountManager accountManager = AccountManager.get(mContext);

        if (!isEmpty()) {
            Account account = new Account(name, type);
            accountManager.setPassword(account, a_Password);
        }
    }

    /**
     * Builds "(<exclusions of read-only accounts>) AND contact_id=N", so only raw contacts of
     * writable accounts match. With no read-only accounts, only "contact_id=N" remains.
     */
    public StringBuilder getQuerySelectionFirstWritableAccount(long a_ContactId) {
        // Retrieve the first writable account to keep for the contact.
        // NEVER keep a read-only account.
        StringBuilder oBuilder = new StringBuilder();
        oBuilder.delete(0, oBuilder.length());

        ContactAccount20[] listAccount = getContactAccountAccess().getOrderedAccounts();

        for (ContactAccount account : listAccount) {
            if (account.readOnly) {
                // Begining of the parenthesis (currently empty)
                if (oBuilder.length() == 0) {
                    oBuilder.append("(");
                }
                // For all accounts but "empty" ones
                if (!TextUtils.isEmpty(account.name)
                        && !account.name.equalsIgnoreCase("emptyaccountname")
						&& !TextUtils.isEmpty(account.type)
                        && !account.type.equalsIgnoreCase("emptyaccounttype")) {
                    // Append a "and" before if required
                    if (oBuilder.length() > 1) {
                        oBuilder.append(" AND ");
                    }

					// don't use getQuerySelection the raw_contact which provides
                    // a mix of name and can be modified by user !!

                    // If a name contains a simple quote, we have to
                    // replace
                    // it in order
                    // to escape this character (quoting ANSI SQL standard)
                    if (account.name.contains("'")) {
                        account.name = account.name.replace("'", "''");
                    }
                    oBuilder.append("(");
                    oBuilder.append(RawContacts.ACCOUNT_NAME);
                    oBuilder.append("<>");
                    oBuilder.append("'");
                    oBuilder.append(account.name);
                    oBuilder.append("'");
                    oBuilder.append(" AND ");
                    oBuilder.append(RawContacts.ACCOUNT_TYPE);
                    oBuilder.append("<>");
                    oBuilder.append("'");
                    oBuilder.append(account.type.replace("'", "''"));
                    oBuilder.append("'");
                    oBuilder.append(")");
                }
            }
        }
        // End of the parenthesis if required
        if (oBuilder.length() > 0) {
            oBuilder.append(")");
            oBuilder.append(" AND ");
        }
        oBuilder.append(RawContacts.CONTACT_ID);
        oBuilder.append("=");
        oBuilder.append(a_ContactId);
        return oBuilder;
    }

    /**
     * For example, contact 3 in ("a","t") gives "contact_id=3 AND account_name='a' AND
     * account_type='t'".
     */
    private StringBuilder getQuerySelection(long a_ContactId, String a_Name, String a_Type) {
        StringBuilder oBuilder = new StringBuilder();
        oBuilder.delete(0, oBuilder.length());
        oBuilder.append(RawContacts.CONTACT_ID);
        oBuilder.append("=");
        oBuilder.append(a_ContactId);
        oBuilder.append(" AND ");
        oBuilder.append(getQuerySelection(a_Name, a_Type).toString());
        return oBuilder;
    }

    /**
     * Link to a specific phone account
     * 
     * @param a_Name
     * @param a_Type
     * @return account selection query
     */
    private StringBuilder getQuerySelection(String a_Name, String a_Type) {
        // Blank or placeholder values, compared case-insensitively, become IS NULL so that they
        // match raw contacts that have no account. For example, the placeholder pair gives
        // "account_name IS NULL AND account_type IS NULL".
        StringBuilder oBuilder = new StringBuilder();
        oBuilder.append(RawContacts.ACCOUNT_NAME);
        if (TextUtils.isEmpty(a_Name) || a_Name.equalsIgnoreCase("emptyaccountname")) {
            oBuilder.append(" IS NULL");
        }
        else {
            oBuilder.append("=");
            oBuilder.append("'");
            oBuilder.append(a_Name.contains("'") ? a_Name.replace("'", "''") : a_Name);
            oBuilder.append("'");
        }
        oBuilder.append(" AND ");
        oBuilder.append(RawContacts.ACCOUNT_TYPE);
        if (TextUtils.isEmpty(a_Type) || a_Type.equalsIgnoreCase("emptyaccounttype")) {
            oBuilder.append(" IS NULL");
        }
        else {
            oBuilder.append("=");
            oBuilder.append("'");
            oBuilder.append(a_Type.replace("'", "''"));
            oBuilder.append("'");
        }
        return oBuilder;
    }

    /**
     * Prepare the query condition excluding the given accounts.
     * 
     * @return query condition excluding the given accounts
     */
    public StringBuilder getQuerySelectionExcludeAccount(ContactAccount20[] accountList) {
        StringBuilder oBuilder = new StringBuilder();

        for (ContactAccount account : accountList) {
            // For all accounts but "empty" ones
            if (!TextUtils.isEmpty(account.name) && !account.name.equalsIgnoreCase("emptyaccountname")
                    && !TextUtils.isEmpty(account.type) && !account.type.equalsIgnoreCase("emptyaccounttype")) {
                // Append a "and" before if required
                if (oBuilder.length() > 1) {
                    oBuilder.append(" AND ");
                }

			// don't use getQuerySelection the raw_contact which provides a
                // mix of name and can be modified by user !!

                // If a name contains a simple quote, we have to
                // replace
                // it in order to escape this character (quoting ANSI SQL
                // standard)
                if (account.name.contains("'")) {
                    account.name = account.name.replace("'", "''");
                }
                oBuilder.append("(");
                oBuilder.append(RawContacts.ACCOUNT_NAME);
                oBuilder.append(" IS NULL OR ");
                oBuilder.append(RawContacts.ACCOUNT_TYPE);
                oBuilder.append(" IS NULL OR ");
                oBuilder.append(RawContacts.ACCOUNT_NAME);
                oBuilder.append("<>");
                oBuilder.append("'");
                oBuilder.append(account.name);
                oBuilder.append("'");
                oBuilder.append(" OR ");
                oBuilder.append(RawContacts.ACCOUNT_TYPE);
                oBuilder.append("<>");
                oBuilder.append("'");
                oBuilder.append(account.type.replace("'", "''"));
                oBuilder.append("'");
                oBuilder.append(")");
            }
        }
        return oBuilder;
    }

    /**
     * Fills the label and icon only when both are still unset, using the authenticator registered
     * for this type. If no authenticator matches, nothing changes.
     */
    public void setFullDataDescriptor() {
        if (TextUtils.isEmpty(displayLabel) && icon == null) {
            AuthenticatorDescription[] accounts = AccountManager.get(mContext).getAuthenticatorTypes();
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].type.equals(type)) {
                    String packageName = accounts[i].packageName;
                    PackageManager pm = mContext.getPackageManager();

                    if (accounts[i].labelId != 0) {
                        displayLabel = pm.getText(packageName, accounts[i].labelId, null);
                        if (displayLabel == null) {
                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE", TAG + "LabelID provided, but label not found");
                            }
                            // Empty label, not null, so a second call does not retry while the
                            // icon is also set.
                            displayLabel = "";
                        }
                    }
                    else {
                        displayLabel = "";
                    }

                    if (accounts[i].iconId != 0) {
                        icon = pm.getDrawable(packageName, accounts[i].iconId, null);
                        if (icon == null) {
                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE", TAG + "IconID provided, but drawable not found");
                            }
                            // The default application icon replaces a missing drawable.
                            icon = mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                        }
                    }
                    else
                    {
                        icon = mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                    }

                    return;
                }
            }
        }
    }

    /**
     * Affects only the contacts authority for this name and type.
     */
    public void enableAutoSync(boolean a_Enable) {
        Account ppAcount = new Account(name, type);

        if (a_Enable) {
            ContentResolver.setSyncAutomatically(ppAcount, ContactsContract.AUTHORITY, true);
        }
        else {
            ContentResolver.setSyncAutomatically(ppAcount, ContactsContract.AUTHORITY, false);
        }
    }

    /**
     * 1 marks the account syncable for contacts, 0 not syncable.
     */
    public void enableSyncable(boolean a_Enable) {
        Account ppAcount = new Account(name, type);

        if (a_Enable) {
            ContentResolver.setIsSyncable(ppAcount, ContactsContract.AUTHORITY, 1);
        }
        else {
            ContentResolver.setIsSyncable(ppAcount, ContactsContract.AUTHORITY, 0);
        }
    }

    public boolean hasContact() {
        return (ContactAccessFactory.create(mContext).getCount(this) > 0);
    }

    /**
     * Only a positive value counts. 0 and negative values, such as an unknown state, give false.
     */
    public boolean isSyncable() {
        return (ContentResolver.getIsSyncable(new Account(name, type), ContactsContract.AUTHORITY) > 0);
    }

    /**
     * Returns the name of the first account of that exact type, or null. a_Type must not be null
     * because compareTo would throw.
     */
    @Override
    public String getAccountName(String a_Type) {
        String strRet = null;

        AccountManager am = AccountManager.get(mContext);
        Account[] accounts = am.getAccounts();
        for (Account account : accounts) {
            if (account.type.compareTo(a_Type) == 0) {
                strRet = account.name;
                break;
            }
        }
        return strRet;
    }

	/**
     * Check if the account is a read only account according to: 1) the hard
     * coded readonly account type in NV if available. 2) If no readonly account
     * is defined, either by default or customization, check if the sync adapter
     * is in read only mode.
     */
    @Override
    public void setReadOnlyAuthority() {
        // First check if it is a known read only account
        // if not done, we instantiate the device
        if (mAndroidDevice == null) {
            // Created once per object and then reused.
            mAndroidDevice = AndroidDeviceFactory.createDevice(mContext);
        }
        boolean isReadOnly = mAndroidDevice.isContactAccountTypeReadOnly(type);
        Log.d("CLONEPHONE","ContactAccount20 - setReadOnlyAuthority----" + type + "   " +isReadOnly);
        if (isReadOnly == false) {

            // Check sync adapter in read only mode
            SyncAdapterType[] authorities = ContentResolver.getSyncAdapterTypes();
            for (SyncAdapterType syncAdapterType : authorities) {
                authority = syncAdapterType.authority;
                // Should find the contacts sync adapter of this account type
                if (ContactsContract.AUTHORITY.equalsIgnoreCase(syncAdapterType.authority)
						&& syncAdapterType.accountType.equals(type)) {
                    Log.d("CLONEPHONE","ContactAccount20 - setReadOnlyAuthority----  syncAdapterType.supportsUploading   " + !syncAdapterType.supportsUploading());
                    readOnly = syncAdapterType.supportsUploading() ? false : true;
                    return;
                }
            }
            readOnly = false;
        }
        else {
            readOnly = true;
        }// End if of the hard coded readonly account
    }
}
