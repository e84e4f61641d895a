package com.dalvato.sync.client.media;

import static com.dalvato.sync.client.media.MediaTestSupport.context;
import static com.dalvato.sync.client.media.MediaTestSupport.installMediaStore;
import static com.dalvato.sync.client.media.MediaTestSupport.startApp;
import static com.dalvato.sync.client.media.MediaTestSupport.sync;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;

import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.SyncIntent;
import com.dalvato.sync.client.engine.encoder.file.BFileObjectEncoder;
import com.dalvato.sync.client.engine.encoder.folder.BFolderObjectEncoder;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.sync.client.media.provider.MediaTables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import stubs.syncml.SyncMLServer;

/** Media backup and restore through SyncManager, the engine and the SyncML stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaSyncTest {

    /**
     * The chosen photos of the media store, each sent in several messages, reach the server with
     * their name and body; MediaProvider marks them uploaded. Stopped by the user while a photo's
     * chunks are partly held, then resumed, the backup stores the same items.
     */
    @Test
    public void photoBackup() throws Exception {
        installMediaStore();
        long red = bigPhoto("DCIM/Camera/red.jpg", Color.RED);
        long blue = bigPhoto("DCIM/Camera/blue.jpg", Color.BLUE);
        startApp("media");
        SyncIntent backup = SyncCoreServices.createStartSyncIntent().setSyncParameter("databases", new int[] { 4096 })
                .setSyncParameter("syncmodes", new int[] { 202 }).setSyncParameter("syncmaintype", "backup")
                .setSyncParameter("photoids", new long[] { red, blue });

        Intent end = sync(backup);

        assertTrue(end.getBooleanExtra("syncok", false));
        Map<String, byte[]> bodies = received("./Photo");
        assertEquals(2, bodies.size());
        assertArrayEquals(Files.readAllBytes(mediaFile(red).toPath()), bodies.get("red.jpg"));
        assertArrayEquals(Files.readAllBytes(mediaFile(blue).toPath()), bodies.get("blue.jpg"));
        assertEquals(2, MediaTools.getStatus(context(), red));
        assertEquals(2, MediaTools.getStatus(context(), blue));
        // the next selection offers what is new since now
        assertTrue(MediaTools.getLastBackupDate(context(), 1) > 0);
        // each sent photo gets its thumbnail for the cache of the screens (DownloadManager)
        MediaTestSupport.waitFor(() -> MediaTools.getPhotoPath(context(), red) != null
                && MediaTools.getPhotoPath(context(), blue) != null);
        assertTrue(new File(MediaTools.getPhotoPath(context(), red)).length() > 0);

        Map<String, byte[]> whole = stored();
        SyncMLServer.addUser("media", "secret");
        // the answer to the 11th of red's 12 chunks waits while the user stops: the last is left
        SyncMLServer.holdAt(1000000);
        SyncCoreServices.startSync(context(), backup);
        stopWhileHeld(false);
        // resumed, red's last chunk is taken, and its answer lost as the stop cuts the connection
        SyncMLServer.holdAt(1100000);
        SyncCoreServices.resumeLastSync(context());
        stopWhileHeld(true);
        assertTrue(endAfter(() -> {
            SyncCoreServices.resumeLastSync(context());
            return null;
        }).getBooleanExtra("syncok", false));
        Map<String, byte[]> resumed = stored();
        assertEquals(2, resumed.size());
        assertArrayEquals(whole.get("red.jpg"), resumed.get("red.jpg"));
        assertArrayEquals(whole.get("blue.jpg"), resumed.get("blue.jpg"));
    }

    /** Videos chosen one by one and all the music of the media store reach the server in one sync. */
    @Test
    public void videoAndMusicBackup() throws Exception {
        installMediaStore();
        long clip = MediaTestSupport.addFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/clip.mp4",
                "clip".getBytes(), "video/mp4");
        MediaTestSupport.addFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/other.mp4", "other".getBytes(),
                "video/mp4");
        MediaTestSupport.addFile(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", "song".getBytes(), "audio/mpeg");
        startApp("media");

        Intent end = sync(SyncCoreServices.createStartSyncIntent().setSyncParameter("databases", new int[] { 8192, 8388608 })
                .setSyncParameter("syncmodes", new int[] { 202, 202 }).setSyncParameter("syncmaintype", "backup")
                .setSyncParameter("videoids", new long[] { clip }));

        assertTrue(end.getBooleanExtra("syncok", false));
        Map<String, byte[]> videos = received("./Video");
        assertEquals(1, videos.size());
        assertArrayEquals("clip".getBytes(), videos.get("clip.mp4"));
        Map<String, byte[]> music = received("./Music");
        assertEquals(1, music.size());
        assertArrayEquals("song".getBytes(), music.get("song.mp3"));
    }

    /** The photos (one in several messages), videos and music of the server come back into the phone's storage and media store. */
    @Test
    public void mediaRestore() throws Exception {
        installMediaStore();
        startApp("media");
        byte[] jpeg = Files.readAllBytes(mediaFile(bigPhoto("DCIM/Camera/sea.jpg", Color.BLUE)).toPath());
        context().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
        MediaTestSupport.serve("./Photo", "sea.jpg", jpeg);
        MediaTestSupport.serve("./Video", "trip.mp4", "trip".getBytes());
        MediaTestSupport.serve("./Music", "tune.mp3", "tune".getBytes());
        MediaTestSupport.serve("./Music", "../../evil.mp3", "evil".getBytes());
        // a file of that name is there already
        File mine = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "tune.mp3");
        mine.getParentFile().mkdirs();
        Files.write(mine.toPath(), "mine".getBytes());
        // files of that name and of its first numbered variant are there already
        MediaTestSupport.serve("./Music", "song.mp3", "song".getBytes());
        Files.write(new File(mine.getParentFile(), "song.mp3").toPath(), "mine".getBytes());
        File mine1 = new File(mine.getParentFile(), "song (1).mp3");
        Files.write(mine1.toPath(), "mine too".getBytes());

        Intent end = sync(SyncCoreServices.createStartSyncIntent().setSyncParameter("databases", new int[] { 4096, 8192, 8388608 })
                .setSyncParameter("syncmodes", new int[] { 205, 205, 205 }).setSyncParameter("syncmaintype", "restore"));

        assertTrue(end.getBooleanExtra("syncok", false));
        assertArrayEquals(jpeg, restored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "sea.jpg"));
        assertArrayEquals("trip".getBytes(), restored(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "trip.mp4"));
        assertArrayEquals("tune".getBytes(), restored(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "tune (1).mp3"));
        assertArrayEquals("mine".getBytes(), Files.readAllBytes(mine.toPath()));
        assertArrayEquals("song".getBytes(), restored(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song (2).mp3"));
        assertArrayEquals("mine too".getBytes(), Files.readAllBytes(mine1.toPath()));
        // a name leading out of the directory is not written
        assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "evil.mp3").exists());
    }

    /** A file that does not fit in the free storage is not written, and the restore ends telling so. */
    @Test
    public void restoreStopsWhenStorageIsFull() throws Exception {
        installMediaStore();
        startApp("media");
        MediaTestSupport.serve("./Video", "big.mp4", new byte[20000]);
        // 4 free blocks of 4096 bytes
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 4, 4);

        Intent end = sync(SyncCoreServices.createStartSyncIntent().setSyncParameter("databases", new int[] { 8192 })
                .setSyncParameter("syncmodes", new int[] { 205 }).setSyncParameter("syncmaintype", "restore"));

        // the device is full (8212): the database ends in error
        assertEquals(8212, end.getIntExtra("syncretcode", 0));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "big.mp4").exists());
    }

    /** A photo that cannot be saved fails the restore, and no photo is counted as restored. */
    @Test
    public void aPhotoThatCannotBeSavedFailsTheRestore() throws Exception {
        installMediaStore();
        startApp("media");
        MediaTestSupport.serve("./Photo", "sea.jpg", "sea".getBytes());
        // the pictures folder cannot be made: a file holds its name
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.delete();
        pictures.getParentFile().mkdirs();
        Files.write(pictures.toPath(), new byte[0]);

        Intent end = sync(SyncCoreServices.createStartSyncIntent().setSyncParameter("databases", new int[] { 4096 })
                .setSyncParameter("syncmodes", new int[] { 205 }).setSyncParameter("syncmaintype", "restore"));

        // partial sync: an item failed
        assertEquals(8225, end.getIntExtra("syncretcode", 0));
    }

    /** The albums of the server come into MediaProvider's album table (folder connector). */
    @Test
    public void albumListing() throws Exception {
        installMediaStore();
        startApp("media");
        BFolderObjectEncoder album = new BFolderObjectEncoder();
        album.setName("Holidays");
        album.setUid("album-1");
        album.setCount(12);
        album.setModificationDate(1500000000000L);
        SyncMLServer.putItem("media", "./Albums", null, BFolderObjectEncoder.CONTENT_TYPE, album.encode());

        Intent end = sync(SyncCoreServices.createStartSyncIntent().setSyncParameter("databases", new int[] { 8 })
                .setSyncParameter("syncmodes", new int[] { 205 }).setSyncParameter("mediatype", 2));

        assertTrue(end.getBooleanExtra("syncok", false));
        android.database.Cursor cursor = context().getContentResolver().query(MediaTables.Albums.CONTENT_URI,
                new String[] { "_name", "_guid", "_files_count", "_type" }, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Holidays", cursor.getString(0));
        assertEquals("album-1", cursor.getString(1));
        assertEquals(12, cursor.getInt(2));
        assertEquals(MediaTables.TYPE_PHOTO, cursor.getInt(3));
        cursor.close();
    }

    /** The root folders of the photos and of the music each keep a row of their own type. */
    @Test
    public void eachFolderTypeKeepsItsOwnRoot() throws Exception {
        installMediaStore();
        startApp("media");
        String photos = SyncMLServer.putItem("media", "./Albums", null, BFolderObjectEncoder.CONTENT_TYPE, root("root-photo"));
        assertTrue(sync(SyncCoreServices.createStartSyncIntent().setSyncParameter("databases", new int[] { 8 })
                .setSyncParameter("syncmodes", new int[] { 205 }).setSyncParameter("mediatype", 2)).getBooleanExtra("syncok", false));
        SyncMLServer.deleteItem("media", "./Albums", photos);
        SyncMLServer.putItem("media", "./Albums", null, BFolderObjectEncoder.CONTENT_TYPE, root("root-music"));

        assertTrue(sync(SyncCoreServices.createStartSyncIntent().setSyncParameter("databases", new int[] { 8 })
                .setSyncParameter("syncmodes", new int[] { 205 }).setSyncParameter("mediatype", 1)).getBooleanExtra("syncok", false));

        android.database.Cursor cursor = context().getContentResolver().query(MediaTables.Albums.CONTENT_URI,
                new String[] { "_type" }, "_mime_type='x-directory/root'", null, "_type");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(MediaTables.TYPE_PHOTO, cursor.getInt(0));
        cursor.moveToNext();
        assertEquals(MediaTables.TYPE_MUSIC, cursor.getInt(0));
        cursor.close();
    }

    /** A root folder of the server, as the folder parser reads it (MIME type x-directory/root). */
    private static byte[] root(String a_Uid) {
        WbXmlWriter writer = new WbXmlWriter(100);
        writer.startDocument(4, 4612, false);
        writer.startElement(150);
        writer.element(151, "Root");
        writer.element(153, a_Uid);
        writer.element(163, "x-directory/root");
        writer.endElement(150);
        return writer.getData();
    }

    /** A photo larger than a message (about 1.1 MB): a JPEG of one colour, then bytes of no pattern. */
    private static long bigPhoto(String a_Path, int a_Color) throws Exception {
        byte[] jpeg = MediaTestSupport.jpeg(a_Color);
        byte[] bytes = new byte[1100000];
        new Random(a_Color).nextBytes(bytes);
        System.arraycopy(jpeg, 0, bytes, 0, jpeg.length);
        return MediaTestSupport.addFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a_Path, bytes, "image/jpeg");
    }

    /** The content of the one media store row of that name, read from its file. */
    private static byte[] restored(android.net.Uri a_Table, String a_Name) throws Exception {
        android.database.Cursor cursor = context().getContentResolver().query(a_Table, new String[] { MediaStore.MediaColumns.DATA },
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] { a_Name }, null);
        assertEquals(a_Name, 1, cursor.getCount());
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        return Files.readAllBytes(file.toPath());
    }

    /** Once the SyncML stand-in holds an answer, the user stops the sync (a_Force: cutting the connection); the end. */
    private static Intent stopWhileHeld(boolean a_Force) throws Exception {
        MediaTestSupport.waitFor(SyncMLServer::holding);
        Intent end = endAfter(() -> {
            SyncCoreServices.stopSync(context(), a_Force);
            // the service hands the stop to the engine on its threads
            MediaTestSupport.idle(500);
            SyncMLServer.release();
            return null;
        });
        assertFalse(end.getBooleanExtra("syncok", true));
        return end;
    }

    /** Runs a_Action and waits for the end of sync that follows. */
    private static Intent endAfter(Callable<Void> a_Action) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        a_Action.call();
        Intent[] end = new Intent[1];
        MediaTestSupport.waitFor(() -> {
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
                if (intent.getAction().endsWith("SyncManager.syncterminated")) {
                    end[0] = intent;
                }
            }
            return end[0] != null;
        });
        return end[0];
    }

    /** The photos the server holds, as stored, by file name. */
    private static Map<String, byte[]> stored() throws Exception {
        Map<String, byte[]> items = new HashMap<String, byte[]>();
        for (byte[] data : SyncMLServer.items("media", "./Photo").values()) {
            BFileObjectEncoder decoder = new BFileObjectEncoder();
            decoder.decode(data, false);
            items.put(decoder.getFileName(), data);
        }
        return items;
    }

    /** The files of a datastore of the server by name, decoded as the connectors encode them. */
    private static Map<String, byte[]> received(String a_Datastore) throws Exception {
        Map<String, byte[]> bodies = new HashMap<String, byte[]>();
        for (byte[] data : SyncMLServer.items("media", a_Datastore).values()) {
            BFileObjectEncoder decoder = new BFileObjectEncoder();
            decoder.decode(data, false);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            decoder.setOutput(body);
            decoder.decode();
            bodies.put(decoder.getFileName(), body.toByteArray());
        }
        return bodies;
    }

    private static File mediaFile(long a_Id) {
        android.database.Cursor cursor = context().getContentResolver().query(
                android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a_Id),
                new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        return file;
    }
}
