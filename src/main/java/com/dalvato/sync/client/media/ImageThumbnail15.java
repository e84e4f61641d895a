/*
 * Finds an image thumbnail in two steps. First it looks up the stored thumbnail row that matches
 * the image id and kind, and decodes that file at full size. If there is no such row, or the file
 * does not decode, it measures the original image and decodes it with a power-of-two sample size
 * that keeps the shorter side near the target for the kind. decodeBounds and decode each open
 * their own stream on a content URI and always release it through close, turning read errors into
 * a null result.
 */
package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image thumbnails before SDK 5: the thumbnail that the media scanner stored, else the image
 * itself decoded at the size of the kind.
 */
public class ImageThumbnail15 implements IImageThumbnail {
    private static final String TAG = "ImageThumbnail15 - ";

    public Bitmap getThumbnail(ContentResolver a_Resolver, long a_Id, int a_Kind) {
        Bitmap oResult = null;
        Cursor oCursor = a_Resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Thumbnails._ID },
                MediaStore.Images.Thumbnails.IMAGE_ID + "=? AND " + MediaStore.Images.Thumbnails.KIND + "=?",
                new String[] { Long.toString(a_Id), Integer.toString(a_Kind) }, null);
        if (oCursor != null) {
            if (oCursor.moveToFirst()) {
                oResult = decode(a_Resolver, ContentUris.withAppendedId(
                        MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, oCursor.getLong(0)), 1);
            }
            oCursor.close();
        }
        if (oResult == null) {
            Uri oImage = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a_Id);
            // Target for the shorter side: 96 pixels for the micro kind and 512 for any other
            // kind.
            int lSize = (a_Kind == MediaStore.Images.Thumbnails.MICRO_KIND) ? 96 : 512;
            BitmapFactory.Options oBounds = decodeBounds(a_Resolver, oImage);
            // A null result or unknown dimensions (data that is not a decodable image) skip the
            // fallback and leave the result null.
            if (oBounds != null && oBounds.outWidth > 0 && oBounds.outHeight > 0) {
                int lSample = 1;
                // Doubles the sample while the shorter side would still reach the target after one
                // more halving. For example, a 3000x2000 image with target 512: 2000/2=1000 is
                // enough, so the sample becomes 2; 2000/4=500 is not, so it stops at 2, giving
                // about 1500x1000 pixels.
                while (Math.min(oBounds.outWidth, oBounds.outHeight) / (lSample * 2) >= lSize) {
                    lSample *= 2;
                }
                oResult = decode(a_Resolver, oImage, lSample);
            }
        }
        return oResult;
    }

    private static BitmapFactory.Options decodeBounds(ContentResolver a_Resolver, Uri a_Uri) {
        BitmapFactory.Options oOptions = new BitmapFactory.Options();
        // Reads only the header, so outWidth and outHeight are filled without allocating pixels.
        oOptions.inJustDecodeBounds = true;
        InputStream oIs = null;
        try {
            oIs = a_Resolver.openInputStream(a_Uri);
            BitmapFactory.decodeStream(oIs, null, oOptions);
        } catch (IOException e) {
            Log.e("CLONEPHONE", TAG + "decodeBounds " + a_Uri, e);
            oOptions = null;
        } finally {
            close(oIs);
        }
        return oOptions;
    }

    private static Bitmap decode(ContentResolver a_Resolver, Uri a_Uri, int a_SampleSize) {
        BitmapFactory.Options oOptions = new BitmapFactory.Options();
        oOptions.inSampleSize = a_SampleSize;
        InputStream oIs = null;
        try {
            oIs = a_Resolver.openInputStream(a_Uri);
            return BitmapFactory.decodeStream(oIs, null, oOptions);
        } catch (IOException e) {
            Log.e("CLONEPHONE", TAG + "decode " + a_Uri, e);
            return null;
        } finally {
            close(oIs);
        }
    }

    private static void close(InputStream a_Is) {
        if (a_Is != null) {
            try {
                a_Is.close();
            } catch (IOException e) {
                Log.e("CLONEPHONE", TAG + "close", e);
            }
        }
    }
}
