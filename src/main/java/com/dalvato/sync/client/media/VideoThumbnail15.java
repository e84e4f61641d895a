/*
 * Looks up the thumbnail rows stored for a video id, sorted by kind in descending order, and
 * decodes the file of the first row at full size. Nothing is generated here. With no row, a failed
 * query or a read error, the result is null, and the stream and cursor are closed on every path.
 */
package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Video thumbnails before SDK 5: the thumbnail that the media scanner stored for the video.
 */
public class VideoThumbnail15 implements IVideoThumbnail {
    private static final String TAG = "VideoThumbnail15 - ";

    public Bitmap getThumbnail(ContentResolver a_Resolver, long a_Id) {
        Bitmap oResult = null;
        Cursor oCursor = a_Resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Thumbnails._ID },
                MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                new String[] { Long.toString(a_Id) }, MediaStore.Video.Thumbnails.KIND + " DESC");
        if (oCursor != null) {
            // Only the first row is used, so the descending sort on kind decides which stored kind
            // wins when several exist.
            if (oCursor.moveToFirst()) {
                InputStream oIs = null;
                try {
                    oIs = a_Resolver.openInputStream(ContentUris.withAppendedId(
                            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, oCursor.getLong(0)));
                    // decodeStream returns null for data it cannot decode, and that null passes
                    // through as the result.
                    oResult = BitmapFactory.decodeStream(oIs);
                } catch (IOException e) {
                    Log.e("CLONEPHONE", TAG + "getThumbnail " + a_Id, e);
                } finally {
                    if (oIs != null) {
                        try {
                            oIs.close();
                        } catch (IOException e) {
                            Log.e("CLONEPHONE", TAG + "getThumbnail", e);
                        }
                    }
                }
            }
            oCursor.close();
        }
        return oResult;
    }
}
