/*
 * Sets the base listeners, then puts the video view's surface in the media overlay layer, so it
 * shows above another surface view in the window.
 */
package com.dalvato.sync.client.media;

import android.content.Context;
import android.widget.ImageView;

/**
 * Video preview from SDK 5: the video surface is drawn over the views around it.
 */
public class VideoPreview20 extends VideoPreview {

    public VideoPreview20(Context a_Context, ImageView a_ImageThumb, MyVideoView a_VideoView) {
        super(a_Context, a_ImageThumb, a_VideoView);
        a_VideoView.setZOrderMediaOverlay(true);
    }
}
