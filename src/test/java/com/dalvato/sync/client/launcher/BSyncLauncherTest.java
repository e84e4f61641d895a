package com.dalvato.sync.client.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.syncml.SyncMLServer;

@RunWith(RobolectricTestRunner.class)
public class BSyncLauncherTest {

    @Before
    public void setUp() throws Exception {
        SyncMLServer.start();
        SyncMLServer.reset();
        SyncMLServer.addUser("alice", "secret");
    }

    @Test
    public void backupReachesTheServer() throws Exception {
        LauncherFixture lPhone = new LauncherFixture("alice", "secret", false);
        File lFile = lPhone.file("photo1.jpg", "first photo body".getBytes("UTF-8"));

        int lCode = lPhone.sync(LauncherFixture.FILES, 202, lPhone.backup(lFile));

        assertEquals(0, lCode);
        Map<String, byte[]> lItems = SyncMLServer.items("alice", "./Files");
        assertEquals(1, lItems.size());
        String lData = new String(lItems.values().iterator().next(), "ISO-8859-1");
        assertTrue(lData, lData.contains("first photo body") && lData.contains("photo1.jpg"));
    }

    @Test
    public void authentication() throws Exception {
        LauncherFixture lMd5 = new LauncherFixture("alice", "secret", true);
        File lFile = lMd5.file("a.txt", "a".getBytes("UTF-8"));
        assertEquals(0, lMd5.sync(LauncherFixture.FILES, 202, lMd5.backup(lFile)));

        LauncherFixture lWrongMd5 = new LauncherFixture("alice", "wrong", true);
        assertEquals(8209, lWrongMd5.sync(LauncherFixture.FILES, 202, lWrongMd5.backup(lFile)));

        LauncherFixture lWrongBasic = new LauncherFixture("alice", "wrong", false);
        assertEquals(8209, lWrongBasic.sync(LauncherFixture.FILES, 202, lWrongBasic.backup(lFile)));
    }
}
