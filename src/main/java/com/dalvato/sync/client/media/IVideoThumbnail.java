package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;

/**
 * Gives the thumbnail of a video of the MediaStore.
 */
public interface IVideoThumbnail {
    /**
     * @return the thumbnail, null if the video has none
     */
    Bitmap getThumbnail(ContentResolver a_Resolver, long a_Id);
}
