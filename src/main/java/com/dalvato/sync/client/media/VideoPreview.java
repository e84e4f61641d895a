/*
 * Wires a video view to a thumbnail image through three media player listeners set in the
 * constructor. When preparing finishes, the thumbnail is hidden and playback starts. On completion
 * or on error, the thumbnail is shown again. Subclasses only add setup after calling this
 * constructor, so every preview shares these transitions.
 */
package com.dalvato.sync.client.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

/**
 * Preview of a video: the thumbnail shows until the video view is ready to play, and again when
 * the video ends or fails.
 */
public abstract class VideoPreview {
    protected Context mContext;
    protected ImageView mImageThumb;
    protected MyVideoView mVideoView;

    protected VideoPreview(Context a_Context, ImageView a_ImageThumb, MyVideoView a_VideoView) {
        mContext = a_Context;
        mImageThumb = a_ImageThumb;
        mVideoView = a_VideoView;
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer a_Player) {
                mImageThumb.setVisibility(View.GONE);
                mVideoView.start();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer a_Player) {
                mImageThumb.setVisibility(View.VISIBLE);
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer a_Player, int a_What, int a_Extra) {
                mImageThumb.setVisibility(View.VISIBLE);
                // Returning true reports the error as handled by this listener.
                return true;
            }
        });
    }
}
