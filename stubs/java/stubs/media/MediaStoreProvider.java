/*
 * Stand-in for the device's media store: it replaces the system MediaProvider (authority "media",
 * android.provider.MediaStore), which Robolectric does not have. An SQLite ContentProvider with
 * only the URIs and columns the app uses: the external images, video and audio tables, and the
 * images and video thumbnail tables. Like the device it names a row from its file, gives a row
 * inserted without a file one in the public directory of its kind, opens the file of a row, and
 * makes a thumbnail when asked for one (ContentResolver.loadThumbnail, which
 * MediaStore.Images/Video.Thumbnails.getThumbnail use): the image decoded and cut down, or the
 * first frame of a video as MediaMetadataRetriever gives it; the thumbnail is a JPEG file with
 * its row in the thumbnail table. install() registers it and mounts the external storage.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class MediaStoreProvider extends ContentProvider {

    /** Media tables: URI path, table, public directory of rows inserted without a file. */
    private static final String[][] MEDIA = {
        { "external/images/media", "images", Environment.DIRECTORY_PICTURES },
        { "external/video/media", "video", Environment.DIRECTORY_MOVIES },
        { "external/audio/media", "audio", Environment.DIRECTORY_MUSIC },
    };

    /** Thumbnail tables: URI path, table, column of the media id, media table. */
    private static final String[][] THUMBS = {
        { "external/images/thumbnails", "images_thumbnails", "image_id", "images" },
        { "external/video/thumbnails", "video_thumbnails", "video_id", "video" },
    };

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // codes: 2*i for a table of MEDIA then THUMBS, 2*i+1 for one of its rows
        for (int i = 0; i < MEDIA.length + THUMBS.length; i++) {
            String path = i < MEDIA.length ? MEDIA[i][0] : THUMBS[i - MEDIA.length][0];
            MATCHER.addURI(MediaStore.AUTHORITY, path, 2 * i);
            MATCHER.addURI(MediaStore.AUTHORITY, path + "/#", 2 * i + 1);
        }
    }

    private SQLiteOpenHelper mHelper;

    /** Registers the stand-in as the media store and mounts the external storage. */
    public static MediaStoreProvider install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "media-store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase a_Db) {
                for (String[] media : MEDIA) {
                    a_Db.execSQL("CREATE TABLE " + media[1] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " _data TEXT, _display_name TEXT, title TEXT, _size INTEGER, date_added INTEGER,"
                            + " date_modified INTEGER, mime_type TEXT, description TEXT,"
                            + " is_pending INTEGER DEFAULT 0, orientation INTEGER DEFAULT 0, is_music INTEGER)");
                }
                for (String[] thumbs : THUMBS) {
                    a_Db.execSQL("CREATE TABLE " + thumbs[1] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " _data TEXT, " + thumbs[2] + " INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase a_Db, int a_Old, int a_New) {
            }
        };
        return true;
    }

    private static int match(Uri a_Uri) {
        int code = MATCHER.match(a_Uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + a_Uri);
        }
        return code;
    }

    private static String table(int a_Code) {
        int i = a_Code / 2;
        return i < MEDIA.length ? MEDIA[i][1] : THUMBS[i - MEDIA.length][1];
    }

    /** The selection, narrowed to the row when the URI names one. */
    private static String where(Uri a_Uri, int a_Code, String a_Selection) {
        if (a_Code % 2 == 0) {
            return a_Selection;
        }
        String row = "_id=" + ContentUris.parseId(a_Uri);
        return a_Selection == null ? row : row + " AND (" + a_Selection + ")";
    }

    @Override
    public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_Args, String a_Sort) {
        int code = match(a_Uri);
        Cursor cursor = mHelper.getReadableDatabase().query(table(code), a_Projection,
                where(a_Uri, code, a_Selection), a_Args, null, null, a_Sort);
        cursor.setNotificationUri(getContext().getContentResolver(), a_Uri);
        return cursor;
    }

    @Override
    public String getType(Uri a_Uri) {
        int code = match(a_Uri);
        if (code % 2 == 0 || code / 2 >= MEDIA.length) {
            return code / 2 >= MEDIA.length ? "image/jpeg" : "vnd.android.cursor.dir/" + table(code);
        }
        return column(a_Uri, "mime_type");
    }

    @Override
    public Uri insert(Uri a_Uri, ContentValues a_Values) {
        int code = match(a_Uri);
        if (code % 2 != 0) {
            throw new IllegalArgumentException("Insert into a row " + a_Uri);
        }
        ContentValues values = new ContentValues(a_Values);
        if (code / 2 < MEDIA.length) {
            String data = values.getAsString(MediaStore.MediaColumns.DATA);
            if (data != null && values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == null) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(data).getName());
            }
            if (values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == null) {
                String title = values.getAsString(MediaStore.MediaColumns.TITLE);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, title != null ? title : "media");
            }
            if (values.getAsString(MediaStore.MediaColumns.TITLE) == null) {
                values.put(MediaStore.MediaColumns.TITLE, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            }
            if (values.getAsLong(MediaStore.MediaColumns.DATE_ADDED) == null) {
                values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            }
            if (data != null && values.getAsLong(MediaStore.MediaColumns.SIZE) == null) {
                values.put(MediaStore.MediaColumns.SIZE, new File(data).length());
            }
        }
        long id = mHelper.getWritableDatabase().insert(table(code), null, values);
        if (id < 0) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(a_Uri, id);
        if (code / 2 < MEDIA.length && values.getAsString(MediaStore.MediaColumns.DATA) == null) {
            // a new file in the public directory of the kind, named after the row
            File dir = Environment.getExternalStoragePublicDirectory(MEDIA[code / 2][2]);
            File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            if (file.exists()) {
                file = new File(dir, id + "-" + file.getName());
            }
            ContentValues path = new ContentValues(1);
            path.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            mHelper.getWritableDatabase().update(table(code), path, "_id=" + id, null);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public int update(Uri a_Uri, ContentValues a_Values, String a_Selection, String[] a_Args) {
        int code = match(a_Uri);
        int count = mHelper.getWritableDatabase().update(table(code), a_Values, where(a_Uri, code, a_Selection), a_Args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(a_Uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri a_Uri, String a_Selection, String[] a_Args) {
        int code = match(a_Uri);
        int count = mHelper.getWritableDatabase().delete(table(code), where(a_Uri, code, a_Selection), a_Args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(a_Uri, null);
        }
        return count;
    }

    /** The file of a media or thumbnail row; the folders of a new file are made on writing. */
    @Override
    public ParcelFileDescriptor openFile(Uri a_Uri, String a_Mode) throws FileNotFoundException {
        int code = match(a_Uri);
        String data = code % 2 != 0 ? column(a_Uri, MediaStore.MediaColumns.DATA) : null;
        if (data == null) {
            throw new FileNotFoundException("No file for " + a_Uri);
        }
        File file = new File(data);
        if (!a_Mode.equals("r")) {
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(a_Mode));
    }

    /** With ContentResolver.EXTRA_SIZE the thumbnail of a media row, made when missing. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri a_Uri, String a_MimeFilter, Bundle a_Opts,
            CancellationSignal a_Signal) throws FileNotFoundException {
        int code = match(a_Uri);
        Point size = a_Opts == null ? null : (Point) a_Opts.getParcelable(android.content.ContentResolver.EXTRA_SIZE);
        if (size == null || code % 2 == 0 || code / 2 >= THUMBS.length) {
            return super.openTypedAssetFile(a_Uri, a_MimeFilter, a_Opts, a_Signal);
        }
        File thumb = thumbnail(code / 2, ContentUris.parseId(a_Uri), size);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /**
     * The thumbnail file of media row a_Id of MEDIA[a_Kind] at a_Size: micro (96x96, cropped) or
     * mini (its longer side 512), kept in DCIM/.thumbnails with its row in the thumbnail table.
     */
    private File thumbnail(int a_Kind, long a_Id, Point a_Size) throws FileNotFoundException {
        String[] thumbs = THUMBS[a_Kind];
        int kind = a_Size.x <= 96 ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor cursor = db.query(thumbs[1], new String[] { "_data" }, thumbs[2] + "=? AND kind=?",
                new String[] { Long.toString(a_Id), Integer.toString(kind) }, null, null, null);
        try {
            if (cursor.moveToFirst() && new File(cursor.getString(0)).exists()) {
                return new File(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        String data = column(ContentUris.withAppendedId(Uri.parse("content://media/" + MEDIA[a_Kind][0]), a_Id), "_data");
        Bitmap source = null;
        if (data != null && a_Kind == 0) {
            source = BitmapFactory.decodeFile(data);
        } else if (data != null) {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(data);
                source = retriever.getFrameAtTime(0);
            } catch (IOException | RuntimeException e) {
                source = null;
            }
        }
        if (source == null) {
            throw new FileNotFoundException("No picture in " + data);
        }
        Bitmap bitmap;
        if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
            bitmap = ThumbnailUtils.extractThumbnail(source, 96, 96);
        } else {
            float scale = Math.min(1f, 512f / Math.max(source.getWidth(), source.getHeight()));
            bitmap = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), true);
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails");
        dir.mkdirs();
        File file = new File(dir, thumbs[1] + "-" + a_Id + "-" + kind + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        ContentValues values = new ContentValues(5);
        values.put("_data", file.getAbsolutePath());
        values.put(thumbs[2], a_Id);
        values.put("kind", kind);
        values.put("width", bitmap.getWidth());
        values.put("height", bitmap.getHeight());
        db.delete(thumbs[1], thumbs[2] + "=? AND kind=?", new String[] { Long.toString(a_Id), Integer.toString(kind) });
        db.insert(thumbs[1], null, values);
        return file;
    }

    /** One column of the row the URI names, null when there is no such row. */
    private String column(Uri a_Uri, String a_Column) {
        int code = match(a_Uri);
        Cursor cursor = mHelper.getReadableDatabase().query(table(code), new String[] { a_Column },
                where(a_Uri, code, null), null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
