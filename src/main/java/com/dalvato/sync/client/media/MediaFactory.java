/*
 * Picks one of two implementations for video previews, image thumbnails and video thumbnails by
 * platform SDK level. Level 5 or above gets the 20 classes, and anything lower gets the 15
 * classes.
 */
package com.dalvato.sync.client.media;

import android.content.Context;
import android.widget.ImageView;

import com.dalvato.tools.VersionTools;

public class MediaFactory
{
    public static VideoPreview createVideoPreview(Context a_context, ImageView imageThumb, MyVideoView videoPreview)
    {
        return VersionTools.getSdkVersion()>=5 ? new VideoPreview20(a_context, imageThumb, videoPreview) : new VideoPreview15(a_context, imageThumb, videoPreview);
    }

	public static IImageThumbnail createThumbnailGenerator()
	{
		return VersionTools.getSdkVersion()>=5 ? new ImageThumbnail20() : new ImageThumbnail15();
	}

	public static IVideoThumbnail createVideoThumbnailGenerator()
	{
		return VersionTools.getSdkVersion()>=5 ? new VideoThumbnail20() : new VideoThumbnail15();
	}

}
