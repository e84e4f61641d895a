/*
 * Drives the contact connector the way the sync engine does, on Robolectric-emulated providers.
 * For backup, createListIds must run before nextSyncId or hasNextId, and getEntry turns the listed
 * id into vCard 2.1 bytes. For restore, addEntry or replaceEntry parses a vCard into data rows and
 * fills the item's ClientId, Uid and Display. Change detection is read from the hash on the
 * TSyncId that a listing returns, and deleteEntry removes the contact. Every test starts from
 * empty providers, so ids and counts refer only to rows the test made.
 */
package com.dalvato.sync.client.connector.pim.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.sync.client.connector.pim.PimFixture;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contact backup and restore through the contact connector, as the sync engine drives it. */
@RunWith(RobolectricTestRunner.class)
public class BContactConnectorTest {

    /**
     * A restore input that touches every mapped field. N carries a prefix in its fourth part, ADR
     * a postcode and country, and the second TEL is WORK;FAX. The NOTE is quoted-printable, and
     * restoreStoresEveryMappedField expects it back as two lines joined by CRLF. The empty line
     * after PHOTO ends the BASE64 value, as vCard 2.1 requires. X-FAVORITE and UID feed the
     * starred flag and the item's Uid.
     */
    private static final String VCARD = "BEGIN:VCARD\r\nVERSION:2.1\r\n"
            + "N:Lovelace;Ada;;Lady;\r\nFN:Ada Lovelace\r\n"
            + "TEL;CELL;PREF:+441234567\r\nTEL;WORK;FAX:+449999\r\n"
            + "EMAIL;WORK:ada@example.org\r\n"
            + "ADR;HOME:;;1 Main St;London;;N1;UK\r\n"
            + "ORG;WORK:Engines Ltd\r\nTITLE:Analyst\r\n"
            + "NICKNAME;X-DEFAULT:Countess\r\n"
            + "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:premi=C3=A8re=0D=0Aprogrammer\r\n"
            + "PHOTO;ENCODING=BASE64:AQIDBAU=\r\n\r\n"
            + "URL;X-HOMEPAGE:http://ada.example.org\r\n"
            + "BDAY:1815-12-10\r\n"
            + "X-IM;HOME;JABBER:ada@jabber\r\n"
            + "X-FAVORITE:TRUE\r\n"
            + "UID:ada-uid-1\r\n"
            + "END:VCARD\r\n";

    @Before
    public void setUp() {
        PimFixture.registerProviders();
    }

    @Test
    public void backupEncodesEveryFieldOfTheDeviceContacts() throws Exception {
        // One raw contact with one row per mimetype. The phone is marked primary so that backup
        // must add PREF to its TEL line.
        long lId = PimFixture.addContact(
                new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada", StructuredName.FAMILY_NAME, "Lovelace" },
                new Object[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+441234567", Phone.TYPE, Phone.TYPE_MOBILE, Data.IS_PRIMARY, 1 },
                new Object[] { Email.CONTENT_ITEM_TYPE, Email.DATA, "ada@example.org", Email.TYPE, Email.TYPE_WORK },
                new Object[] { StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "1 Main St", StructuredPostal.CITY, "London",
                    StructuredPostal.TYPE, StructuredPostal.TYPE_HOME },
                new Object[] { Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Engines Ltd", Organization.TITLE, "Analyst" },
                new Object[] { Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, "Countess" },
                new Object[] { Note.CONTENT_ITEM_TYPE, Note.NOTE, "première" },
                new Object[] { Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, new byte[] { 1, 2, 3, 4, 5 } },
                new Object[] { Website.CONTENT_ITEM_TYPE, Website.URL, "http://ada.example.org", Website.TYPE, Website.TYPE_HOMEPAGE },
                new Object[] { Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1815-12-10", Event.TYPE, Event.TYPE_BIRTHDAY },
                new Object[] { Im.CONTENT_ITEM_TYPE, Im.DATA, "ada@jabber", Im.TYPE, Im.TYPE_HOME, Im.PROTOCOL, Im.PROTOCOL_JABBER });
        ContentValues lStarred = new ContentValues();
        lStarred.put(RawContacts.STARRED, 1);
        // The null selection stars every raw contact, which here is only the one just added.
        PimFixture.context().getContentResolver().update(RawContacts.CONTENT_URI, lStarred, null, null);

        IDataConnector lConnector = PimFixture.openConnector(2);
        lConnector.createListIds(true, false, 0);
        TSyncId lSyncId = lConnector.nextSyncId(false);
        // The sync id is the raw contact id as a decimal string. Restore hands back ClientId in
        // the same form.
        assertEquals(Long.toString(lId), lSyncId.getId());
        String lVCard = new String(lConnector.getEntry(lSyncId, 100000, false).Data, "UTF-8");
        // The expected lines show how empty parts are kept: N keeps five parts and ADR seven, with
        // empty slots. UID and REV are generated, so only their presence is checked.
        for (String lLine : new String[] { "N:Lovelace;Ada;;;", "FN:Ada Lovelace", "TEL;CELL;PREF:+441234567",
                "EMAIL;WORK:ada@example.org", "ADR;HOME:;;1 Main St;London;;;", "ORG;WORK:Engines Ltd", "TITLE:Analyst",
                "NICKNAME;X-DEFAULT:Countess", "NOTE;CHARSET=UTF-8:première", "PHOTO;ENCODING=BASE64:AQIDBAU=",
                "URL;X-HOMEPAGE:http://ada.example.org", "BDAY:1815-12-10", "X-IM;HOME;JABBER:ada@jabber",
                "X-FAVORITE:TRUE", "UID:", "REV:" }) {
            // Prefixing CRLF makes each line match only at its start. For example, N:Lovelace
            // would otherwise not be told apart from the end of the FN line.
            assertTrue(lLine + " in " + lVCard, lVCard.contains("\r\n" + lLine));
        }
        // One device contact yields exactly one listed id.
        assertFalse(lConnector.hasNextId());
    }

    @Test
    public void restoreStoresEveryMappedField() throws Exception {
        IDataConnector lConnector = PimFixture.openConnector(2);
        TSyncItem lItem = new TSyncItem();
        lItem.Data = VCARD.getBytes("UTF-8");
        // addEntry takes no existing id (null) and writes the new ClientId, Uid and Display back
        // into the item it was given. It also returns a TSyncId with the same id.
        TSyncId lId = lConnector.addEntry(null, lItem);
        assertEquals(lItem.ClientId, lId.getId());
        assertEquals("ada-uid-1", lItem.Uid);
        assertEquals("Ada Lovelace", lItem.Display);

        long lRawId = Long.parseLong(lItem.ClientId);
        // dataRows keys rows by mimetype, so it can hold only one row per kind. The two phones are
        // therefore checked with their own query below.
        HashMap<String, ContentValues> lRows = PimFixture.dataRows(lRawId);
        assertRow(lRows, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada", StructuredName.FAMILY_NAME, "Lovelace",
                StructuredName.PREFIX, "Lady", StructuredName.DISPLAY_NAME, "Ada Lovelace");
        assertRow(lRows, Email.CONTENT_ITEM_TYPE, Email.DATA, "ada@example.org", Email.TYPE, "" + Email.TYPE_WORK);
        assertRow(lRows, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "1 Main St", StructuredPostal.CITY, "London",
                StructuredPostal.POSTCODE, "N1", StructuredPostal.COUNTRY, "UK", StructuredPostal.TYPE, "" + StructuredPostal.TYPE_HOME);
        assertRow(lRows, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Engines Ltd", Organization.TITLE, "Analyst");
        assertRow(lRows, Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, "Countess");
        assertRow(lRows, Note.CONTENT_ITEM_TYPE, Note.NOTE, "premi\u00e8re\r\nprogrammer");
        assertRow(lRows, Website.CONTENT_ITEM_TYPE, Website.URL, "http://ada.example.org", Website.TYPE, "" + Website.TYPE_HOMEPAGE);
        assertRow(lRows, Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1815-12-10", Event.TYPE, "" + Event.TYPE_BIRTHDAY);
        assertRow(lRows, Im.CONTENT_ITEM_TYPE, Im.DATA, "ada@jabber", Im.TYPE, "" + Im.TYPE_HOME, Im.PROTOCOL, "" + Im.PROTOCOL_JABBER);
        // The PHOTO value AQIDBAU= is stored as the same five bytes that
        // backupEncodesEveryFieldOfTheDeviceContacts encodes to it.
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, lRows.get(Photo.CONTENT_ITEM_TYPE).getAsByteArray(Photo.PHOTO));
        // Ordering by Data._ID keeps the phones in vCard order. The assertions rely on this: the
        // first TEL, with CELL and PREF, becomes TYPE_MOBILE and primary, and WORK;FAX becomes
        // TYPE_FAX_WORK and not primary.
        Cursor lPhones = PimFixture.context().getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone.NUMBER, Phone.TYPE, Data.IS_PRIMARY }, Data.RAW_CONTACT_ID + "=?", new String[] { lItem.ClientId }, Data._ID);
        assertEquals(2, lPhones.getCount());
        lPhones.moveToFirst();
        assertEquals("+441234567 " + Phone.TYPE_MOBILE + " 1", lPhones.getString(0) + " " + lPhones.getInt(1) + " " + lPhones.getInt(2));
        lPhones.moveToNext();
        assertEquals("+449999 " + Phone.TYPE_FAX_WORK + " 0", lPhones.getString(0) + " " + lPhones.getInt(1) + " " + lPhones.getInt(2));
        lPhones.close();
        Cursor lRaw = PimFixture.context().getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] { RawContacts.STARRED, RawContacts.ACCOUNT_NAME }, RawContacts._ID + "=?", new String[] { lItem.ClientId }, null);
        lRaw.moveToFirst();
        // X-FAVORITE:TRUE becomes STARRED 1. A null ACCOUNT_NAME means the restored raw contact is
        // not tied to an account.
        assertEquals(1, lRaw.getInt(0));
        assertNull(lRaw.getString(1));
        lRaw.close();
    }

    @Test
    public void changesAreSeenReplacedAndDeleted() throws Exception {
        long lId = PimFixture.addContact(
                new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Alan" },
                new Object[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "111", Phone.TYPE, Phone.TYPE_HOME });
        IDataConnector lConnector = PimFixture.openConnector(2);
        // Two listings with no edit in between must give the same hash; otherwise every fast sync
        // would resend the contact.
        long lHash = fastSyncHash(lConnector, lId);
        assertEquals(lHash, fastSyncHash(lConnector, lId));

        ContentValues lNumber = new ContentValues();
        lNumber.put(Phone.NUMBER, "222");
        // The selection limits the update to phone rows, so only the number changes and the hash
        // must move.
        PimFixture.context().getContentResolver().update(Data.CONTENT_URI, lNumber, Data.MIMETYPE + "=?",
                new String[] { Phone.CONTENT_ITEM_TYPE });
        long lEdited = fastSyncHash(lConnector, lId);
        assertNotEquals(lHash, lEdited);

        TSyncItem lItem = new TSyncItem();
        lItem.ClientId = Long.toString(lId);
        lItem.Data = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Turing;Alan\r\nTEL;WORK:333\r\nEND:VCARD\r\n".getBytes("UTF-8");
        // The TSyncId carries the hash seen after the edit, as the engine would pass it. After the
        // replace, the phone is 333 with TYPE_WORK, the family name is set, and the hash differs
        // again.
        lConnector.replaceEntry(new TSyncId(lItem.ClientId, null, lEdited, false, false), lItem);
        assertRow(PimFixture.dataRows(lId), Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "333", Phone.TYPE, "" + Phone.TYPE_WORK);
        assertRow(PimFixture.dataRows(lId), StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME, "Turing");
        assertNotEquals(lEdited, fastSyncHash(lConnector, lId));

        lConnector.deleteEntry(Long.toString(lId));
        // Listing again after deleteEntry shows the contact is gone from both the id list and
        // getCount.
        lConnector.createListIds(false, false, 0);
        assertFalse(lConnector.hasNextId());
        assertEquals(0, lConnector.getCount());
    }

    @Test
    public void aContactWithoutANameIsSentToo() throws Exception {
        PimFixture.addContact(new Object[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+441234567", Phone.TYPE, Phone.TYPE_MOBILE });
        IDataConnector lConnector = PimFixture.openConnector(2);
        lConnector.createListIds(true, false, 0);
        String lVCard = new String(lConnector.getEntry(lConnector.nextSyncId(false), 100000, false).Data, "UTF-8");
        // With no name rows, the TEL line is followed directly by UID, so no N or FN line is
        // written. With no primary flag, no PREF is added.
        assertTrue(lVCard, lVCard.contains("\r\nTEL;CELL:+441234567\r\nUID:"));
    }

    @Test
    public void theContactsOfTheSyncAccountAreSentWhateverItsName() throws Exception {
        // The account must exist in the shadow AccountManager before contacts are added under it
        // and it is saved as the sync account.
        shadowOf(AccountManager.get(PimFixture.context())).addAccount(new Account("Bob's phone", "com.example"));
        long lId = PimFixture.addContact("Bob's phone", "com.example", new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada" });
        // The saved account name contains a space and an apostrophe. The listing below must still
        // find the contact under it.
        TVoxSyncAccount.saveTypeAccount(PimFixture.context(), "Bob's phone", "com.example");
        IDataConnector lConnector = PimFixture.openConnector(2);
        lConnector.createListIds(true, false, 0);
        assertEquals(Long.toString(lId), lConnector.nextSyncId(false).getId());
    }

    /** The hash code the engine keeps for a contact in a fast sync. */
    private static long fastSyncHash(IDataConnector a_Connector, long a_Id) throws Exception {
        // Assumes the provider holds exactly one contact. The assertion on the id guards that, so
        // the returned hash is that contact's.
        a_Connector.createListIds(false, false, 0);
        TSyncId lSyncId = a_Connector.nextSyncId(false);
        assertEquals(Long.toString(a_Id), lSyncId.getId());
        return lSyncId.getHashcode();
    }

    /**
     * Takes column and value pairs, and compares the values as strings; that is why integer
     * constants are passed as "" + constant. A mimetype with no row gives a null lRow and fails
     * with a NullPointerException.
     */
    private static void assertRow(HashMap<String, ContentValues> a_Rows, String a_Mimetype, String... a_Values) {
        ContentValues lRow = a_Rows.get(a_Mimetype);
        for (int i = 0; i < a_Values.length; i += 2) {
            assertEquals(a_Mimetype + " " + a_Values[i], a_Values[i + 1], lRow.getAsString(a_Values[i]));
        }
    }
}
