package com.dalvato.service.impl;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.dalvato.service.DeviceService;
import com.dalvato.sync.client.connector.pim.PimFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SIM contacts import (SimManager), as the import dialog starts it. */
@RunWith(RobolectricTestRunner.class)
public class SimImportTest {

    @Test
    public void theSimContactsBecomePhoneContacts() throws Exception {
        // The providers must be registered before the inserts, or the icc/adn rows would have
        // nowhere to go.
        PimFixture.registerProviders();
        // The "/W" suffix is expected to be dropped from the name and to turn the number into a
        // work number. The e-mail field holds two addresses separated by a comma.
        addSimContact("Bob/W", "+4411", "bob@example.org,bob@work.example.org");
        // No suffix gives a mobile number. A null e-mail field produces no e-mail rows, which is
        // why only two e-mail rows, both Bob's, are awaited.
        addSimContact("Ann", "+4422", null);

        PimFixture.startService();
        // The fixture service has to be running before SimManager is started through
        // DeviceService.
        DeviceService.startService(PimFixture.context(), SimManager.NAME, null);
        // The import writes rows asynchronously, so the test waits for the final row counts before
        // asserting.
        PimFixture.await(() -> rows(Email.CONTENT_ITEM_TYPE).size() == 2 && rows(Phone.CONTENT_ITEM_TYPE).size() == 2);

        // Each name row has the display name in data1 and the given name in data2, so "Bob/W"
        // becomes "Bob Bob".
        assertEquals("[Bob Bob, Ann Ann]", rows(StructuredName.CONTENT_ITEM_TYPE).toString());
        assertEquals("[+4411 " + Phone.TYPE_WORK + ", +4422 " + Phone.TYPE_MOBILE + "]", rows(Phone.CONTENT_ITEM_TYPE).toString());
        // The comma-separated field becomes one row per address, in the order given.
        assertEquals("[bob@example.org " + Phone.TYPE_WORK + ", bob@work.example.org " + Phone.TYPE_WORK + "]",
                rows(Email.CONTENT_ITEM_TYPE).toString());
    }

    private static void addSimContact(String a_Name, String a_Number, String a_Emails) {
        ContentValues lValues = new ContentValues();
        lValues.put("name", a_Name);
        lValues.put("number", a_Number);
        lValues.put("emails", a_Emails);
        // Writes one SIM phonebook entry through the content resolver with the name, number and
        // emails columns.
        PimFixture.context().getContentResolver().insert(Uri.parse("content://icc/adn"), lValues);
    }

    /** data1 and data2 (the type, or the given name) of the data rows of a mime type. */
    private static java.util.List<String> rows(String a_Mimetype) {
        java.util.List<String> lRows = new java.util.ArrayList<String>();
        Cursor lCursor = PimFixture.context().getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.DATA1, Data.DATA2 }, Data.MIMETYPE + "=?", new String[] { a_Mimetype }, Data._ID);
        while (lCursor.moveToNext()) {
            // A null data2 leaves only data1, without a trailing space.
            lRows.add(lCursor.getString(0) + (lCursor.isNull(1) ? "" : " " + lCursor.getString(1)));
        }
        // The cursor is closed before returning. It is not closed if an exception is thrown while
        // reading.
        lCursor.close();
        return lRows;
    }
}
