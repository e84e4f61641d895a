package com.dalvato.sync.client.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import stubs.media.MediaStoreProvider;

/** Shared set-up of the media tests: the device's media store with files in it. */
public final class MediaTestSupport {

    private MediaTestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs the media store stand-in (and mounts the external storage). Robolectric's native
     * graphics can abort the JVM when its JNI constants are first needed on another thread than
     * the main one (PhotoAdapter decodes on its own threads), so a file descriptor is decoded here
     * first.
     */
    public static void installMediaStore() throws IOException {
        MediaStoreProvider.install();
        File file = File.createTempFile("warm", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        java.io.FileInputStream in = new java.io.FileInputStream(file);
        android.graphics.BitmapFactory.decodeFileDescriptor(in.getFD());
        in.close();
    }

    /** A JPEG of one colour at a_Path under the external storage, recorded in the media store. */
    public static long addPhoto(String a_Path, int a_Color) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), a_Path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(a_Color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/jpeg");
    }

    /** a_Bytes written at a_Path under the external storage, recorded in the media store table a_Table. */
    public static long addFile(Uri a_Table, String a_Path, byte[] a_Bytes, String a_MimeType) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), a_Path);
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
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, a_File.lastModified() / 1000);
        return ContentUris.parseId(context().getContentResolver().insert(a_Table, values));
    }

    /** Waits until the thumbnail fetches that PhotoAdapter queued on its threads are done. */
    public static void drainPhotoFetches() throws Exception {
        java.lang.reflect.Field field = com.dalvato.widget.PhotoAdapter.class.getDeclaredField("sFetchThreadPool");
        field.setAccessible(true);
        final java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) field.get(null);
        waitFor(() -> pool == null || pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** Runs the main looper until a_Done holds (the app's threads run meanwhile), at most 20 s. */
    public static void waitFor(Callable<Boolean> a_Done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!a_Done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
