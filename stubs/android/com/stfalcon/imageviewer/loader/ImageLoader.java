// Stand-in (stubs/android) for the com.stfalcon.imageviewer.loader library, which no registry serves; see the README.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

/**
 * Stand-in for the stfalcon image viewer's loader: the caller draws one image into the view.
 */
public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
