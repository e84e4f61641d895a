package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;

/**
 * Gives the thumbnail of an image of the MediaStore.
 */
public interface IImageThumbnail {
    /**
     * @param a_Kind MediaStore.Images.Thumbnails.MICRO_KIND or MINI_KIND
     * @return the thumbnail, null if the image has none
     */
    Bitmap getThumbnail(ContentResolver a_Resolver, long a_Id, int a_Kind);
}
