/*
 * Helpers for the Robolectric media tests: they write files under the external storage and record
 * them in the shadow media store, put encoded files on SyncMLServer, start BackupService logged in
 * on Wi-Fi, and run a sync until its end broadcast. Tests call installMediaStore and startApp
 * before adding photos, serving files or syncing. The app does its work on its own threads and on
 * the main looper, so idle and waitFor sleep in real time while stepping the paused main looper
 * forward. sync, drainPhotoFetches and the port retry in startApp all wait through waitFor or
 * idle.
 */
package com.dalvato.sync.client.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvato.app.service.BackupService;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.SyncIntent;
import com.dalvato.sync.client.engine.encoder.file.BFileObjectEncoder;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.widget.BitmapCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubs.media.MediaStoreProvider;
import stubs.syncml.SyncMLServer;

/**
 * Shared set-up of the media tests: the device's media store with files in it, the app's service
 * logged in to the SyncML stand-in, and the files of the server.
 */
public final class MediaTestSupport {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private MediaTestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs the media store stand-in (and mounts the external storage). Robolectric's native
     * graphics can abort the JVM when its JNI constants are first needed on another thread than
     * the main one (PhotoAdapter decodes on its own threads), so a file descriptor is decoded here
     * first. The media ids start again with each test, so the screens' bitmap cache is emptied, as
     * in a new process.
     */
    public static void installMediaStore() throws IOException {
        MediaStoreProvider.install();
        BitmapCache.getInstance().clear();
        File file = File.createTempFile("warm", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        // One pixel is enough: only the first descriptor decode matters, and its result is thrown
        // away.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        java.io.FileInputStream in = new java.io.FileInputStream(file);
        android.graphics.BitmapFactory.decodeFileDescriptor(in.getFD());
        in.close();
    }

    /** A JPEG of one colour at a_Path under the external storage, recorded in the media store. */
    public static long addPhoto(String a_Path, int a_Color) throws IOException {
        // Returns the media store row id that addFile gets back from the insert.
        return addFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a_Path, jpeg(a_Color), "image/jpeg");
    }

    /** A 320x240 JPEG of one colour. */
    public static byte[] jpeg(int a_Color) {
        // 320x240 ARGB filled with one colour, then compressed to JPEG at quality 90 into memory.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(a_Color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** a_Bytes written at a_Path under the external storage, recorded in the media store table a_Table. */
    public static long addFile(Uri a_Table, String a_Path, byte[] a_Bytes, String a_MimeType) throws IOException {
        // a_Path is relative to the external storage root, so "DCIM/a.jpg" lands in DCIM under it.
        File file = new File(Environment.getExternalStorageDirectory(), a_Path);
        // Creates missing parent folders so nested paths work; an existing file at the path is
        // truncated and overwritten.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(a_Bytes);
        out.close();
        return addMedia(a_Table, file, a_MimeType);
    }

    private static long addMedia(Uri a_Table, File a_File, String a_MimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, a_File.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, a_MimeType);
        // The media store keeps seconds, so the file's millisecond time is divided by 1000, e.g.
        // 1500000000123 becomes 1500000000.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, a_File.lastModified() / 1000);
        // The insert returns the new row's content URI, and parseId takes its trailing number,
        // e.g. ".../media/7" gives 7.
        return ContentUris.parseId(context().getContentResolver().insert(a_Table, values));
    }

    /** A file of the user "media" on the SyncML stand-in, encoded as the connectors encode it; @return its server id */
    public static String serve(String a_Datastore, String a_Name, byte[] a_Body) throws IOException {
        BFileObjectEncoder encoder = new BFileObjectEncoder();
        encoder.setName(a_Name);
        encoder.setSize(a_Body.length);
        // A fixed modification time makes the same name and body encode to the same item on every
        // run.
        encoder.setModificationDate(1500000000000L);
        encoder.setBody(new ByteArrayInputStream(a_Body), 0);
        // The item goes to the user "media" in datastore a_Datastore with the WBXML file type; the
        // returned string is the server's id for it.
        return SyncMLServer.putItem("media", a_Datastore, null, "application/vnd.omads-file+wbxml", encoder.encode(a_Body.length + 100));
    }

    /** Waits until the thumbnail fetches that PhotoAdapter queued on its threads are done. */
    public static void drainPhotoFetches() throws Exception {
        // The pool is a private static field of PhotoAdapter, read by reflection because the
        // widget exposes no way to wait for it.
        java.lang.reflect.Field field = com.dalvato.widget.PhotoAdapter.class.getDeclaredField("sFetchThreadPool");
        field.setAccessible(true);
        final java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) field.get(null);
        // Done when no pool was ever created, or when no task is running and none is queued; &&
        // binds tighter than ||, so a null pool never reaches the count calls.
        waitFor(() -> pool == null || pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /**
     * The app's own service (BackupService with servicefactory.xml's components) running, the
     * user a_Login known to the SyncML stand-in and logged in as the login screen does, on Wi-Fi.
     */
    public static void startApp(String a_Login) throws Exception {
        PreferencesManager.setBoolean(context(), "Settings", "firstLaunch", false);
        // a new application per test: drop the in-app broadcast receivers of earlier tests' services
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // create() runs only onCreate of the service; no start command is delivered.
        Robolectric.buildService(BackupService.class).create();
        // another test run of this machine may hold the port a while
        for (int i = 0; !serverStarted(); i++) {
            // The server is tried 241 times with 240 pauses of 500 ms, so the port gets about 120
            // s to come free before the test fails.
            if (i == 240) {
                throw new java.net.BindException("127.0.0.1:8182 stays in use");
            }
            idle(500);
        }
        // Reset after a successful start, so users and items of earlier tests are gone before the
        // user is added.
        SyncMLServer.reset();
        SyncMLServer.addUser(a_Login, "secret");
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported as active, so code that checks the network type
        // sees Wi-Fi.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the external storage has room (Robolectric's StatFs reports none by default)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Logs in with the same password just given to SyncMLServer.addUser.
        SyncCoreServices.login(context(), a_Login, "secret");
        // Gives the login 300 ms of real time, with the main looper stepped meanwhile, before the
        // caller goes on.
        idle(300);
    }

    /**
     * Only a BindException counts as "port busy" and returns false; any other IOException reaches
     * the caller of startApp.
     */
    private static boolean serverStarted() throws IOException {
        try {
            SyncMLServer.start();
            return true;
        } catch (java.net.BindException e) {
            return false;
        }
    }

    /** Sends the start of sync as the screens do and returns the end of that sync. */
    public static Intent sync(SyncIntent a_Intent) throws Exception {
        // A nanoTime value differs for each call, so the end broadcast of this sync is not
        // mistaken for the end of an earlier one that is still in the recorded broadcast list.
        final long cookie = System.nanoTime();
        SyncCoreServices.startSync(context(), a_Intent.setSyncParameter("cookies", cookie));
        final Intent[] end = new Intent[1];
        waitFor(() -> {
            // a copy: the app's threads add broadcasts meanwhile
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
                // Matches the action by suffix and the cookie extra; a broadcast without the extra
                // reads as 0 and is skipped, and the last match wins.
                if (intent.getAction().endsWith("SyncManager.syncterminated") && intent.getLongExtra("cookies", 0) == cookie) {
                    end[0] = intent;
                }
            }
            return end[0] != null;
        });
        return end[0];
    }

    /** Lets the main looper and the app's threads run for a_Ms. */
    public static void idle(long a_Ms) throws InterruptedException {
        // Each round sleeps 20 ms of real time and advances the main looper clock by 50 ms. For
        // a_Ms 300 that is about 15 rounds and 750 ms of looper time; a_Ms 0 runs no round.
        for (long end = System.currentTimeMillis() + a_Ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper until a_Done holds (the app's threads run meanwhile), at most 60 s. */
    public static void waitFor(Callable<Boolean> a_Done) throws Exception {
        // The deadline is checked only between calls of a_Done, and an exception thrown from
        // a_Done ends the wait at once.
        long end = System.currentTimeMillis() + 60000;
        while (!a_Done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(20);
        }
    }
}
