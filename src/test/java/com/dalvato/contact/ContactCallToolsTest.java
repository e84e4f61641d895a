package com.dalvato.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.sync.client.connector.pim.PimFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contact handles and the call, SMS and e-mail helpers of the contact screens. */
@RunWith(RobolectricTestRunner.class)
public class ContactCallToolsTest {

    private long mRawId;
    private long mContactId;

    @Before
    public void setUp() throws Exception {
        PimFixture.registerProviders();
        mRawId = PimFixture.addContact(
                new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada" },
                new Object[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+44 1234 567", Phone.TYPE, Phone.TYPE_MOBILE },
                new Object[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "020 7946 0000", Phone.TYPE, Phone.TYPE_HOME },
                new Object[] { Email.CONTENT_ITEM_TYPE, Email.DATA, "ada@example.org", Email.TYPE, Email.TYPE_HOME });
        mContactId = ContactAccessFactory.create(PimFixture.context(), ContentUris.withAppendedId(RawContacts.CONTENT_URI, mRawId)).ContactId;
    }

    @Test
    public void handlesResolveTheIdsOfAContact() {
        ContactHandle lById = ContactAccessFactory.create(PimFixture.context(), mContactId);
        assertEquals(mRawId, lById.RawContactId);
        ContactHandle lByKey = ContactAccessFactory.create(PimFixture.context(), lById.LookupKey);
        assertEquals(mContactId, lByKey.ContactId);
        assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, mContactId), lByKey.getContactBasedUri());

        ContactAccess lAccess = ContactAccessFactory.create(PimFixture.context());
        assertEquals(mContactId, lAccess.getContactHandleWithPhoneNumber("+4412 34567").ContactId);
        assertEquals(mContactId, lAccess.getContactHandleWithPhoneNoPrefix("79460000").ContactId);
        assertNull(lAccess.getContactHandleWithPhoneNumber("+33 1 23 45"));
        assertEquals("Ada", lAccess.getName(lById));
    }

    @Test
    public void callSmsEmailAndRingtoneActOnTheContact() {
        Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ContactCallTools lTools = new ContactCallTools(lActivity);
        lTools.setContactHandle(ContactAccessFactory.create(PimFixture.context(), mContactId));
        lTools.sendSms();
        assertEquals(Intent.ACTION_SENDTO + " smsto:+44 1234 567", next(lActivity));
        lTools.sendEmail();
        assertEquals(Intent.ACTION_SENDTO + " mailto:ada@example.org", next(lActivity));
        // two numbers: the user picks one in a list
        lTools.call();
        assertNull(shadowOf(lActivity).getNextStartedActivity());

        ContactAccess lAccess = ContactAccessFactory.create(PimFixture.context());
        ContactHandle lHandle = ContactAccessFactory.create(PimFixture.context(), mContactId);
        ContactCallTools.setSendVoiceMail(lAccess, lHandle, true);
        ContactCallTools.setCustomRingtone(lAccess, lHandle, "content://media/internal/audio/media/7");
        Cursor lCursor = PimFixture.context().getContentResolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, mContactId),
                new String[] { Contacts.CUSTOM_RINGTONE, Contacts.SEND_TO_VOICEMAIL }, null, null, null);
        lCursor.moveToFirst();
        assertEquals("content://media/internal/audio/media/7 0", lCursor.getString(0) + " " + lCursor.getInt(1));
        lCursor.close();
    }

    private static String next(Activity a_Activity) {
        Intent lIntent = shadowOf(a_Activity).getNextStartedActivity();
        return lIntent.getAction() + " " + lIntent.getScheme() + ":" + lIntent.getData().getSchemeSpecificPart();
    }
}
