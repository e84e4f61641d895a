/*
 * A VideoView subclass with no behaviour of its own, only the three standard constructors, so it
 * can be created from code or inflated from a layout with attributes and a style.
 */
package com.dalvato.sync.client.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video view in which a VideoPreview plays a video.
 */
public class MyVideoView extends VideoView {

    public MyVideoView(Context a_Context) {
        super(a_Context);
    }

    public MyVideoView(Context a_Context, AttributeSet a_Attrs) {
        super(a_Context, a_Attrs);
    }

    public MyVideoView(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
        super(a_Context, a_Attrs, a_DefStyle);
    }
}
