package com.dalvato.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.sync.client.connector.pim.PimFixture;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact photo is read and written through the contact access. */
@RunWith(RobolectricTestRunner.class)
public class ContactPhotoToolsTest {

    @Test
    public void aPhotoSetOnAContactIsReadBack() throws Exception {
        PimFixture.registerProviders();
        long lRawId = PimFixture.addContact(new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada" });
        ContactHandle lHandle = ContactAccessFactory.create(PimFixture.context(),
                android.content.ContentUris.withAppendedId(RawContacts.CONTENT_URI, lRawId));
        ContactAccess lAccess = ContactAccessFactory.create(PimFixture.context());
        assertNull(ContactPhotoTools.getPhoto(PimFixture.context(), lHandle, true, true));

        ByteArrayOutputStream lPng = new ByteArrayOutputStream();
        Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, lPng);
        ContactPhotoTools.setContactPhoto(PimFixture.context(), lAccess, lHandle.ContactId, lPng.toByteArray());

        assertArrayEquals(lPng.toByteArray(), ContactPhotoTools.getContactPhotoAsByteArray(PimFixture.context(), lAccess, lHandle.ContactId));
        assertEquals(120, ContactPhotoTools.getPhoto(PimFixture.context(), lHandle, true, true).getWidth());
        assertEquals(60, ContactPhotoTools.getPhoto(PimFixture.context(), lHandle, false, true).getWidth());
    }

    @Test
    public void aContactWithoutPhotoShowsTheDefaultPicture() throws Exception {
        PimFixture.registerProviders();
        long lRawId = PimFixture.addContact(new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada" });
        ContactHandle lHandle = ContactAccessFactory.create(PimFixture.context(),
                android.content.ContentUris.withAppendedId(RawContacts.CONTENT_URI, lRawId));
        assertNotNull(ContactPhotoTools.getPhoto(PimFixture.context(), lHandle, true, false));
        assertNotNull(ContactPhotoTools.getPhoto(PimFixture.context(), lHandle, false, false));
    }
}
