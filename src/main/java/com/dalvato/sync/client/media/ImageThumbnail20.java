/*
 * Hands the image id and kind to the MediaStore thumbnail call, which returns the stored thumbnail
 * or builds one; no decode options are passed.
 */
package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Image thumbnails from SDK 5: the MediaStore makes the thumbnail when it has none.
 */
public class ImageThumbnail20 implements IImageThumbnail {

    public Bitmap getThumbnail(ContentResolver a_Resolver, long a_Id, int a_Kind) {
        return MediaStore.Images.Thumbnails.getThumbnail(a_Resolver, a_Id, a_Kind, null);
    }
}
