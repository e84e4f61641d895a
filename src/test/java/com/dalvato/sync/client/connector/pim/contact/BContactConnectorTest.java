package com.dalvato.sync.client.connector.pim.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.dalvato.sync.client.connector.pim.PimFixture;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BContactConnectorTest {

    @Before
    public void setUp() {
        PimFixture.registerProviders();
    }

    @Test
    public void backupEncodesTheDeviceContactsAsVCards() throws Exception {
        long lId = PimFixture.addContact(
                new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada", StructuredName.FAMILY_NAME, "Lovelace" },
                new Object[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+441234567", Phone.TYPE, Phone.TYPE_MOBILE },
                new Object[] { Email.CONTENT_ITEM_TYPE, Email.DATA, "ada@example.org", Email.TYPE, Email.TYPE_WORK });
        IDataConnector lConnector = PimFixture.openConnector(2);
        lConnector.createListIds(true, false, 0);
        TSyncId lSyncId = lConnector.nextSyncId(false);
        assertEquals(Long.toString(lId), lSyncId.getId());
        TSyncItem lItem = lConnector.getEntry(lSyncId, 100000, false);
        String lVCard = new String(lItem.Data, "UTF-8");
        assertTrue(lVCard, lVCard.contains("N:Lovelace;Ada"));
    }
}
