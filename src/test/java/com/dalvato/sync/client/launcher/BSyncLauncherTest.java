package com.dalvato.sync.client.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.dalvato.sync.client.connector.pim.PimFixture;
import com.dalvato.sync.client.engine.encoder.file.BFileObjectEncoder;
import com.dalvato.sync.client.engine.encoder.file.TFileParams;
import com.dalvato.sync.client.engine.engineclient.BLastSyncInfos;
import com.dalvato.sync.client.engine.engineclient.BUserInfos;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.utils.BUtils;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.syncml.SyncMLServer;

/**
 * The sync jobs as SyncManager runs them (BSyncLauncher.startSync), against the SyncML stand-in,
 * with the file connector (database 4) over plain files and the contact connector (database 2)
 * over the device's contacts (provider stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class BSyncLauncherTest {

    @Before
    public void setUp() throws Exception {
        SyncMLServer.start();
        SyncMLServer.reset();
        SyncMLServer.addUser("alice", "secret");
    }

    /** The bodies of the user's files on the server (a file object holds its name and body) */
    private static List<String> serverFiles() throws Exception {
        List<String> lFiles = new ArrayList<String>();
        for (byte[] lData : SyncMLServer.items("alice", "./Files").values()) {
            lFiles.add(new String(lData, "ISO-8859-1"));
        }
        return lFiles;
    }

    private static int count(LauncherFixture a_Phone, android.net.Uri a_Uri) {
        Cursor lCursor = a_Phone.mContext.getContentResolver().query(a_Uri, null, "dbId=4", null, null);
        int lCount = lCursor.getCount();
        lCursor.close();
        return lCount;
    }

    @Test
    public void backupReachesTheServer() throws Exception {
        LauncherFixture lPhone = new LauncherFixture("alice", "secret", false);
        File lFile = lPhone.file("photo1.jpg", "first photo body".getBytes("UTF-8"));

        assertEquals(0, lPhone.sync(LauncherFixture.FILES, 202, lPhone.backup(lFile)));

        // first sync: slow (refresh from client), the file stored once, with its name
        assertEquals("[./Files 203]", SyncMLServer.alerts().toString());
        List<String> lFiles = serverFiles();
        assertEquals(1, lFiles.size());
        assertTrue(lFiles.get(0), lFiles.get(0).contains("first photo body") && lFiles.get(0).contains("photo1.jpg"));
        // the mapping and the last-sync infos are saved
        assertEquals(1, count(lPhone, Sync.Ids.CONTENT_URI));
        assertEquals(1, count(lPhone, Sync.LastSyncInf.CONTENT_URI));
        BLastSyncInfos lLast = new BLastSyncInfos(lPhone.mContext);
        lLast.load();
        assertEquals(0, lLast.getLastSyncError());
        TDataBaseParameters lDb = lLast.getLastDatabase(0);
        assertEquals(LauncherFixture.FILES, lDb.DbId);
        assertEquals(1, lDb.ResultsValues[0][0]);
    }

    @Test
    public void restoreBringsTheServerItems() throws Exception {
        LauncherFixture lPhone = new LauncherFixture("alice", "secret", false);
        byte[] lBody = "second photo body".getBytes("UTF-8");
        File lFile = lPhone.file("photo2.jpg", lBody);
        assertEquals(0, lPhone.sync(LauncherFixture.FILES, 202, lPhone.backup(lFile)));
        lFile.delete();

        assertEquals(0, lPhone.sync(LauncherFixture.FILES, 205, lPhone.restore()));

        File lRestored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "photo2.jpg");
        assertArrayEquals(lBody, Files.readAllBytes(lRestored.toPath()));
    }

    @Test
    public void serverItemsAreFetchedAndDeletedById() throws Exception {
        LauncherFixture lPhone = new LauncherFixture("alice", "secret", false);
        byte[] lBody = "third photo body".getBytes("UTF-8");
        File lFile = lPhone.file("photo3.jpg", lBody);
        assertEquals(0, lPhone.sync(LauncherFixture.FILES, 202, lPhone.backup(lFile)));
        String lSid = SyncMLServer.items("alice", "./Files").keySet().iterator().next();
        lFile.delete();

        // task 2001: Get of the item by its server id
        assertEquals(0, lPhone.sync(LauncherFixture.FILES, 2001,
                new TFileParams(lPhone.mContext, null, ".", lPhone.mFactory.getXmlParameters(LauncherFixture.FILES), 0), lSid));
        File lFetched = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "photo3.jpg");
        assertArrayEquals(lBody, Files.readAllBytes(lFetched.toPath()));

        // task 2003: Delete on the server by its server id
        assertEquals(0, lPhone.sync(LauncherFixture.FILES, 2003,
                new TFileParams(lPhone.mContext, null, null, lPhone.mFactory.getXmlParameters(LauncherFixture.FILES)), lSid));
        assertTrue(SyncMLServer.items("alice", "./Files").isEmpty());
    }

    private static Object[] name(String a_Given, String a_Family) {
        return new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, a_Given, StructuredName.FAMILY_NAME, a_Family };
    }

    /** The family names of the device's contacts */
    private static List<String> deviceContacts() {
        List<String> lNames = new ArrayList<String>();
        Cursor lCursor = PimFixture.context().getContentResolver().query(Data.CONTENT_URI, new String[] { StructuredName.FAMILY_NAME },
                Data.MIMETYPE + "=?", new String[] { StructuredName.CONTENT_ITEM_TYPE }, null);
        while (lCursor.moveToNext()) {
            lNames.add(lCursor.getString(0));
        }
        lCursor.close();
        Collections.sort(lNames);
        return lNames;
    }

    /** The contacts of the user on the server, by server id */
    private static Map<String, String> serverContacts() {
        Map<String, String> lCards = new HashMap<String, String>();
        for (Map.Entry<String, byte[]> lItem : SyncMLServer.items("alice", "./Address").entrySet()) {
            lCards.put(lItem.getKey(), new String(lItem.getValue(), StandardCharsets.UTF_8));
        }
        return lCards;
    }

    @Test
    public void twoWaySendsAndReceivesOnlyTheChanges() throws Exception {
        PimFixture.registerProviders();
        LauncherFixture lPhone = new LauncherFixture("alice", "secret", false);
        long lAda = PimFixture.addContact(name("Ada", "Lovelace"));
        PimFixture.addContact(name("Alan", "Turing"));
        assertEquals(0, lPhone.sync(LauncherFixture.CONTACTS, 200, lPhone.contacts()));
        assertEquals(2, serverContacts().size());

        // the phone adds and edits a contact, the server adds one and deletes one
        PimFixture.addContact(name("Edsger", "Dijkstra"));
        ContentValues lFamily = new ContentValues();
        lFamily.put(StructuredName.FAMILY_NAME, "Byron");
        lPhone.mContext.getContentResolver().update(Data.CONTENT_URI, lFamily, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { Long.toString(lAda), StructuredName.CONTENT_ITEM_TYPE });
        SyncMLServer.putItem("alice", "./Address", null, "text/x-vcard",
                "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hopper;Grace\r\nEND:VCARD\r\n".getBytes("UTF-8"));
        for (Map.Entry<String, String> lCard : serverContacts().entrySet()) {
            if (lCard.getValue().contains("Turing")) {
                SyncMLServer.deleteItem("alice", "./Address", lCard.getKey());
            }
        }

        // the changes counted without syncing (SyncManager's count of pending changes)
        assertEquals(2, SyncLauncher.getNumberOfChanges(lPhone.mContext, lPhone.mFactory, lPhone.contacts(), LauncherFixture.CONTACTS));

        assertEquals(0, lPhone.sync(LauncherFixture.CONTACTS, 200, lPhone.contacts()));

        assertEquals("[./Address 201, ./Address 200]", SyncMLServer.alerts().toString());
        BLastSyncInfos lLast = new BLastSyncInfos(lPhone.mContext);
        lLast.load();
        TDataBaseParameters lDb = lLast.getLastDatabase(0);
        // sent: one added, one updated; applied on the device: one added, one deleted
        assertArrayEquals(new int[] { 1, 0, 1 }, lDb.ResultsValues[0]);
        assertArrayEquals(new int[] { 1, 1, 0 }, lDb.ResultsValues[2]);
        assertEquals("[Byron, Dijkstra, Hopper]", deviceContacts().toString());
        String lServer = serverContacts().values().toString();
        assertEquals(3, serverContacts().size());
        assertTrue(lServer, lServer.contains("N:Byron;Ada") && lServer.contains("N:Dijkstra;Edsger"));
    }

    @Test
    public void largeContactsGoInChunks() throws Exception {
        PimFixture.registerProviders();
        LauncherFixture lPhone = new LauncherFixture("alice", "secret", false);
        StringBuilder lNote = new StringBuilder();
        for (int i = 0; lNote.length() < 25000; i++) {
            lNote.append("line ").append(i).append(' ');
        }
        PimFixture.addContact(name("Ada", "Lovelace"), new Object[] { Note.CONTENT_ITEM_TYPE, Note.NOTE, lNote.toString() });

        // the phone's card goes in chunks (split by the engine), rebuilt whole by the server
        assertEquals(0, lPhone.sync(LauncherFixture.CONTACTS, 200, lPhone.contacts()));
        String lCard = serverContacts().values().iterator().next();
        assertTrue(lCard.contains(lNote.toString()));

        // and a large card of the server in chunks too, rebuilt by the engine
        String lOther = lCard.replace("Lovelace", "Byron").replace("line 1 ", "line one ");
        SyncMLServer.putItem("alice", "./Address", null, "text/x-vcard", lOther.getBytes("UTF-8"));
        assertEquals(0, lPhone.sync(LauncherFixture.CONTACTS, 200, lPhone.contacts()));
        assertEquals("[Byron, Lovelace]", deviceContacts().toString());
        Cursor lNotes = lPhone.mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Note.NOTE },
                Data.MIMETYPE + "=? AND " + Note.NOTE + " LIKE 'line 0 line one %'", new String[] { Note.CONTENT_ITEM_TYPE }, null);
        assertTrue(lNotes.moveToFirst());
        assertEquals(lNote.length() + 2, lNotes.getString(0).length());
        lNotes.close();
    }

    @Test
    public void stoppedOrBrokenSyncResumes() throws Exception {
        PimFixture.registerProviders();
        LauncherFixture lPhone = new LauncherFixture("alice", "secret", false);
        for (int i = 0; i < 3; i++) {
            PimFixture.addContact(name("Given" + i, "Family" + i));
        }

        // the user stops the sync while the first contact goes out
        lPhone.mStopOn = 4;
        assertEquals(8197, lPhone.sync(LauncherFixture.CONTACTS, 202, lPhone.contacts()));
        assertTrue(lPhone.mEvents.contains(7));
        assertTrue(SyncLauncher.isSuspended());
        assertEquals(1, serverContacts().size());

        assertEquals(0, lPhone.sync(LauncherFixture.CONTACTS, 202, lPhone.contacts()));
        List<String> lAlerts = SyncMLServer.alerts();
        assertEquals(lAlerts.toString(), "./Address 225", lAlerts.get(lAlerts.size() - 1));
        assertEquals(3, serverContacts().size());
        assertFalse(SyncLauncher.isSuspended());

        // the server breaks the session off after sending a new contact, before the device's Map
        SyncMLServer.putItem("alice", "./Address", null, "text/x-vcard",
                "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hopper;Grace\r\nEND:VCARD\r\n".getBytes("UTF-8"));
        SyncMLServer.breakAfter(2);
        assertEquals(8242, lPhone.sync(LauncherFixture.CONTACTS, 200, lPhone.contacts()));
        assertTrue(SyncLauncher.isSuspended());

        assertEquals(0, lPhone.sync(LauncherFixture.CONTACTS, 200, lPhone.contacts()));
        lAlerts = SyncMLServer.alerts();
        assertEquals(lAlerts.toString(), "./Address 225", lAlerts.get(lAlerts.size() - 1));
        assertEquals("[Family0, Family1, Family2, Hopper]", deviceContacts().toString());
        assertEquals(4, serverContacts().size());
    }

    @Test
    public void eachSessionIsWrittenToTheHistory() throws Exception {
        LauncherFixture lPhone = new LauncherFixture("alice", "secret", false);
        File lFile = lPhone.file("d.jpg", "body d".getBytes("UTF-8"));
        assertEquals(0, lPhone.sync(LauncherFixture.FILES, 202, lPhone.backup(lFile)));

        SyncProvider.TVoxSyncHistory lDone = SyncProvider.loadHistory(lPhone.mContext);
        assertEquals(0, lDone.Error);
        assertEquals("d.jpg", lDone.ItemName);
        TDataBaseParameters lDb = (TDataBaseParameters) lDone.Databases.get(0);
        assertEquals(LauncherFixture.FILES, lDb.DbId);
        assertEquals(1, lDb.ResultsValues[0][0]);
        // and its last operations
        assertEquals(1, count(lPhone, Sync.SyncLastOperation.CONTENT_URI));

        LauncherFixture lWrong = new LauncherFixture("alice", "wrong", false);
        assertEquals(8209, lWrong.sync(LauncherFixture.FILES, 202, lWrong.backup(lFile)));
        SyncProvider.TVoxSyncHistory lFailed = SyncProvider.loadHistory(lPhone.mContext);
        assertTrue(lFailed.Id > lDone.Id);
        assertEquals(8209, lFailed.Error);
    }

    @Test
    public void authentication() throws Exception {
        LauncherFixture lMd5 = new LauncherFixture("alice", "secret", true);
        File lFile = lMd5.file("e.txt", "e".getBytes("UTF-8"));
        assertEquals(0, lMd5.sync(LauncherFixture.FILES, 202, lMd5.backup(lFile)));

        LauncherFixture lWrongMd5 = new LauncherFixture("alice", "wrong", true);
        assertEquals(8209, lWrongMd5.sync(LauncherFixture.FILES, 202, lWrongMd5.backup(lFile)));
    }

    @Test
    public void aRestoredFileThatCannotBeSavedFailsTheSync() throws Exception {
        LauncherFixture lPhone = new LauncherFixture("alice", "secret", false);
        File lFile = lPhone.file("photo5.jpg", "fifth photo body".getBytes("UTF-8"));
        assertEquals(0, lPhone.sync(LauncherFixture.FILES, 202, lPhone.backup(lFile)));
        // the downloads folder cannot be made: a file holds its name
        File lDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        lDownloads.delete();
        Files.write(lDownloads.toPath(), new byte[0]);

        lPhone.sync(LauncherFixture.FILES, 205, lPhone.restore());
        // partial sync: an item failed
        assertEquals(8225, SyncProvider.loadHistory(lPhone.mContext).Error);
    }

    @Test
    public void aRestoredFileCutShortFailsItsItemOnly() throws Exception {
        LauncherFixture lPhone = new LauncherFixture("alice", "secret", false);
        WbXmlWriter lWriter = new WbXmlWriter(100);
        lWriter.startDocument(3, 4610, false);
        lWriter.startElement(124);
        lWriter.element(125, "photo6.jpg");
        lWriter.element(128, BUtils.dateToUTC(1500000000000L));
        lWriter.element(127, "4");
        lWriter.element(126, "body".getBytes("UTF-8"));
        lWriter.element(145, "123456789");
        lWriter.endElement(124);
        byte[] lData = lWriter.getData();
        // the item ends inside the hash that follows the body; a whole file comes next
        SyncMLServer.putItem("alice", "./Files", null, "application/vnd.omads-file+wbxml", Arrays.copyOf(lData, lData.length - 8));
        BFileObjectEncoder lWhole = new BFileObjectEncoder();
        lWhole.setName("photo7.jpg");
        lWhole.setSize(4);
        lWhole.setModificationDate(1500000000000L);
        lWhole.setBody(new ByteArrayInputStream("next".getBytes("UTF-8")), 0);
        SyncMLServer.putItem("alice", "./Files", null, "application/vnd.omads-file+wbxml", lWhole.encode(100));

        lPhone.sync(LauncherFixture.FILES, 205, lPhone.restore());
        // partial sync: an item failed
        assertEquals(8225, SyncProvider.loadHistory(lPhone.mContext).Error);
        File lDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertFalse(new File(lDownloads, "photo6.jpg").exists());
        assertArrayEquals("next".getBytes("UTF-8"), Files.readAllBytes(new File(lDownloads, "photo7.jpg").toPath()));
    }

    @Test
    public void theUserNumberIsSavedWithTheLogin() throws Exception {
        LauncherFixture lPhone = new LauncherFixture("alice", "secret", false);
        BUserInfos lInfos = lPhone.mLauncher.getSyncInfos().getUserInfos();
        lInfos.setLogin("alice");
        lInfos.setPassword("secret");
        lInfos.setMsisdn("447700900123");
        lInfos.save();

        BUserInfos lLoaded = new BUserInfos(lPhone.mContext);
        lLoaded.load();
        assertEquals("alice", lLoaded.getLogin());
        assertEquals("447700900123", lLoaded.getMsisdn());

        // settings saved with a login and password only still load
        DataOutputStream lOld = new DataOutputStream(lPhone.mContext.openFileOutput(lLoaded.getObjectId(), Context.MODE_PRIVATE));
        lOld.writeUTF("bob");
        lOld.writeUTF("pass");
        lOld.close();
        lLoaded.load();
        assertEquals("bob", lLoaded.getLogin());
        assertEquals("pass", lLoaded.getPassword());
    }
}
