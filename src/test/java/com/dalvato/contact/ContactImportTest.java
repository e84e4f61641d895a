package com.dalvato.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.service.DeviceService;
import com.dalvato.service.impl.ContactImportManager;
import com.dalvato.sync.client.connector.pim.PimFixture;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;

/** Contact import into the account the device keeps its contacts in. */
@RunWith(RobolectricTestRunner.class)
public class ContactImportTest {

    /**
     * The account type used for the phone's own contacts. Both its account and its sync adapter
     * are registered under it.
     */
    private static final String PHONE_TYPE = "com.htc.android.pcsc";

    @Before
    public void setUp() {
        PimFixture.registerProviders();
        // a device whose own contacts are in an account (default_account.xml)
        ShadowBuild.setManufacturer("HTC");
        ShadowBuild.setModel("HTC Desire");
        shadowOf(AccountManager.get(PimFixture.context())).addAccount(new Account("pcsc", PHONE_TYPE));
        shadowOf(AccountManager.get(PimFixture.context())).addAccount(new Account("ada@gmail.com", "com.google"));
        shadowOf(AccountManager.get(PimFixture.context())).addAccount(new Account("bob", "com.example.mail"));
        // Each account type gets a contacts-authority sync adapter, marked user-visible and able
        // to upload.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
            new SyncAdapterType(ContactsContract.AUTHORITY, "com.google", true, true),
            new SyncAdapterType(ContactsContract.AUTHORITY, "com.example.mail", true, true),
            new SyncAdapterType(ContactsContract.AUTHORITY, PHONE_TYPE, true, true) });
    }

    @Test
    public void theChosenSourcesAreCopiedIntoThePhoneAccount() throws Exception {
        // the contact the phone account held before is replaced
        PimFixture.addContact("pcsc", PHONE_TYPE,
                new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Old" });
        PimFixture.addContact("ada@gmail.com", "com.google",
                new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada", StructuredName.FAMILY_NAME, "Lovelace" },
                new Object[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+441234567", Phone.TYPE, Phone.TYPE_WORK },
                new Object[] { Email.CONTENT_ITEM_TYPE, Email.DATA, "ada@example.org", Email.TYPE, Email.TYPE_HOME },
                new Object[] { StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "1 Main St", StructuredPostal.CITY, "London" });
        // not a chosen source
        PimFixture.addContact("bob", "com.example.mail",
                new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Bob" });
        // Only the com.google account is stored as a chosen source, so Bob's contact must not be
        // copied.
        ContactAccountFactory.serialize(PimFixture.context(), new ContactAccount[] {
            ContactAccountFactory.create(PimFixture.context(), "ada@gmail.com", "com.google") });

        // The host service must be running before the import component is started through it.
        PimFixture.startService();
        DeviceService.startService(PimFixture.context(), ContactImportManager.NAME, new Bundle());
        // Polls the status the import manager keeps until it reports done.
        PimFixture.await(() -> ContactImportManager.getProcessStatus(PimFixture.context())
                == ContactImportManager.PROCESS_STATUS_DONE);

        // DELETED=0 leaves out raw contacts marked deleted, so the replaced "Old" contact is not
        // counted.
        Cursor lCursor = PimFixture.context().getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] { RawContacts._ID }, RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "=0",
                new String[] { PHONE_TYPE }, null);
        // One row: the old contact was replaced and the unchosen source's contact was not added.
        assertEquals(1, lCursor.getCount());
        lCursor.moveToFirst();
        // One ContentValues per MIME type, so each kind is checked once.
        HashMap<String, ContentValues> lRows = PimFixture.dataRows(lCursor.getLong(0));
        lCursor.close();
        assertEquals("Ada", lRows.get(StructuredName.CONTENT_ITEM_TYPE).getAsString(StructuredName.GIVEN_NAME));
        assertEquals("Lovelace", lRows.get(StructuredName.CONTENT_ITEM_TYPE).getAsString(StructuredName.FAMILY_NAME));
        assertEquals("+441234567", lRows.get(Phone.CONTENT_ITEM_TYPE).getAsString(Phone.NUMBER));
        assertEquals(Phone.TYPE_WORK, (int) lRows.get(Phone.CONTENT_ITEM_TYPE).getAsInteger(Phone.TYPE));
        assertEquals("ada@example.org", lRows.get(Email.CONTENT_ITEM_TYPE).getAsString(Email.DATA));
        // Street and city are joined with a newline to form the formatted address.
        assertEquals("1 Main St\nLondon", lRows.get(StructuredPostal.CONTENT_ITEM_TYPE).getAsString(StructuredPostal.FORMATTED_ADDRESS));
    }
}
