/*
 * Asks the MediaStore for the micro-kind thumbnail of the video id, whichever size the caller
 * needs; the MediaStore returns a stored thumbnail or builds one, and no decode options are
 * passed.
 */
package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Video thumbnails from SDK 5: the MediaStore makes the thumbnail when it has none.
 */
public class VideoThumbnail20 implements IVideoThumbnail {

    public Bitmap getThumbnail(ContentResolver a_Resolver, long a_Id) {
        return MediaStore.Video.Thumbnails.getThumbnail(a_Resolver, a_Id,
                MediaStore.Video.Thumbnails.MICRO_KIND, null);
    }
}
