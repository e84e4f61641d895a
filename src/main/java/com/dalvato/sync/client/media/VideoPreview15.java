/*
 * Uses the base preview unchanged: only the thumbnail and player listeners are set, with no extra
 * surface ordering.
 */
package com.dalvato.sync.client.media;

import android.content.Context;
import android.widget.ImageView;

/**
 * Video preview before SDK 5.
 */
public class VideoPreview15 extends VideoPreview {

    public VideoPreview15(Context a_Context, ImageView a_ImageThumb, MyVideoView a_VideoView) {
        super(a_Context, a_ImageThumb, a_VideoView);
    }
}
