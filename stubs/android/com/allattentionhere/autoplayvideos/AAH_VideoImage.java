// Stand-in (stubs/android) for the com.allattentionhere.autoplayvideos library, which no registry serves; see the README.
package com.allattentionhere.autoplayvideos;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

/**
 * Stand-in for the autoplayvideos library's AAH_VideoImage: the platform's VideoView under an
 * ImageView that shows the picture, or the video's frame until the video plays.
 */
public class AAH_VideoImage extends FrameLayout {
    final VideoView videoView;
    final ImageView imageView;

    public AAH_VideoImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
