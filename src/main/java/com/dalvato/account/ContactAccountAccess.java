package com.dalvato.account;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Base for account queries. It also stores the selected account list in one private file,
 * "accountlist".
 */
public abstract class ContactAccountAccess {

    // Log Tag
    private static final String TAG = "ContactAccountAccess - ";

    /**
     * File name off the serialisation file
     */
    public static final String FILENAME_ACCOUNT_LIST_SELECTED = "accountlist";

    /**
     * Base context
     */
    protected Context mContext = null;

    /**
     * Constructor
     * 
     * @param a_Context Base context
     */
    public ContactAccountAccess(Context a_Context) {
        mContext = a_Context;
    }

    public abstract ArrayList<ContactAccount> queryContactAccounts(String a_strExcludedSyncAdapter,
            boolean bReadOnlyFilter, ContactAccountParserConfig a_contactAccountParserConfig,
            boolean a_OnlyAccountsWithContact);

    /**
     * Serialize a Contact account set in the dedicated file
     * 
     * @param a_arrayContactAccount Contact accounts to serialize
     */
    public void serialize(ContactAccount[] a_arrayContactAccount) {
        FileOutputStream fos;
        if (mContext != null) {
            try {
                // Open a private file associated with this Context's
                // application
                // package for writing. Creates the file if it doesn't already
                // exist.
                fos = mContext.openFileOutput(FILENAME_ACCOUNT_LIST_SELECTED, 0);

                ObjectOutputStream out = new ObjectOutputStream(fos);

                // Serialize the Object
                out.writeObject(a_arrayContactAccount);

                // Close the Stream
                out.close();
            }
            catch (FileNotFoundException e) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "serialize", e);
                }
            }
            catch (IOException e) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "serialize", e);
                }
            }
        }
    }

    /**
     * Extract a Contact account set from the dedicated file
     * 
     * @return the deserialized contact accounts, or null if unavailable
     */
    public ContactAccount[] deserialize() {
        FileInputStream fos;
        ContactAccount[] retArrayContactAccount = null;
        if (mContext != null) {
            try {
                // Open a private file associated with this Context's
                // application package for reading.
                fos = mContext.openFileInput(FILENAME_ACCOUNT_LIST_SELECTED);

                ObjectInputStream in = new ObjectInputStream(fos);
                try {
                    // Create an Object from the serialized File
                    retArrayContactAccount = (ContactAccount[]) in.readObject();
                }
                catch (ClassNotFoundException e) {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG + "deserialize", e);
                    }
                }
                // Close the Stream
                in.close();
            }
            catch (FileNotFoundException e) {
                // Do nothing
            }
            catch (IOException e) {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE_SRV", TAG + "deserialize", e);
                }
            }
        }

        return retArrayContactAccount;
    }
}
