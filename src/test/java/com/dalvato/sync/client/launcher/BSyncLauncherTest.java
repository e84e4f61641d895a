package com.dalvato.sync.client.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import com.dalvato.sync.client.engine.engineclient.BLastSyncInfos;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.sync.client.provider.SyncProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.syncml.SyncMLServer;

/**
 * The sync jobs as SyncManager runs them (BSyncLauncher.startSync), against the SyncML stand-in,
 * with the file connector (database 4) over plain files.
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
}
