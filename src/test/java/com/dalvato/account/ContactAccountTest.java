package com.dalvato.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.service.sync.account.SyncAccountTool;
import com.dalvato.sync.client.connector.pim.PimFixture;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;


/** The contact sources of the device and the saved choice of those backed up. */
@RunWith(RobolectricTestRunner.class)
public class ContactAccountTest {

    @Before
    public void setUp() throws Exception {
        PimFixture.registerProviders();
        shadowOf(AccountManager.get(PimFixture.context())).addAccount(new Account("ada@gmail.com", "com.google"));
        shadowOf(AccountManager.get(PimFixture.context())).addAccount(new Account("news", "com.example.feed"));
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
            new SyncAdapterType(ContactsContract.AUTHORITY, "com.google", true, true),
            new SyncAdapterType(ContactsContract.AUTHORITY, "com.example.feed", true, false) });
    }

    @Test
    public void theBackupTakesTheContactsOfTheWritableSources() throws Exception {
        List<ContactAccount> lSources = ContactAccountFactory.queryContactAccounts(PimFixture.context(),
                config());
        assertEquals(3, lSources.size());
        assertEquals("emptyaccounttype", lSources.get(0).type);
        assertEquals("com.google", lSources.get(1).type);
        assertFalse(lSources.get(1).readOnly);
        assertEquals("com.example.feed", lSources.get(2).type);
        assertTrue(lSources.get(2).readOnly);

        long lPhone = addContact(null, null, "Phone");
        long lGoogle = addContact("ada@gmail.com", "com.google", "Google");
        addContact("news", "com.example.feed", "Feed");
        PimFixture.startService();
        PimFixture.await(() -> SyncAccountTool.getSavedAccount(PimFixture.context()).size() == 3);
        IDataConnector lConnector = PimFixture.openConnector(2);
        lConnector.createListIds(false, false, 0);
        List<String> lIds = new ArrayList<String>();
        while (lConnector.hasNextId()) {
            lIds.add(lConnector.nextSyncId(false).getId());
        }
        assertEquals("[" + lPhone + ", " + lGoogle + "]", lIds.toString());
    }

    @Test
    public void aSourceConfiguredByTypeAloneIsListedOnceEachTime() throws Exception {
        ContactAccountParserConfig lConfig = config();
        ContactAccount lByType = ContactAccountFactory.createEmpty(PimFixture.context());
        lByType.type = "com.google";
        lConfig.getContactAccountComponents().add(lByType);
        for (int i = 0; i < 2; i++) {
            List<ContactAccount> lSources = ContactAccountFactory.queryContactAccounts(PimFixture.context(), lConfig);
            assertEquals(3, lSources.size());
            assertEquals("ada@gmail.com", lSources.get(0).name);
            assertEquals("com.google", lSources.get(0).type);
        }
    }

    static ContactAccountParserConfig config() {
        ContactAccountParserConfig lConfig = new ContactAccountParserConfig();
        lConfig.loadAndParse(PimFixture.context());
        return lConfig;
    }

    static long addContact(String a_AccountName, String a_AccountType, String a_Name) throws Exception {
        ArrayList<ContentProviderOperation> lOps = new ArrayList<ContentProviderOperation>();
        lOps.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, a_AccountName)
                .withValue(RawContacts.ACCOUNT_TYPE, a_AccountType).build());
        lOps.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, a_Name).build());
        return android.content.ContentUris.parseId(
                PimFixture.context().getContentResolver().applyBatch(ContactsContract.AUTHORITY, lOps)[0].uri);
    }
}
