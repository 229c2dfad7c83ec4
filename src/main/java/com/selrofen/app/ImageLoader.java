/*
 * Sets a drawable resource on the view at once, on the calling thread, with no caching.
 */
package com.selrofen.app;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Puts a screen's background image in its view.
 */
final class ImageLoader {

    static void load(ImageView view, Resources resources, int drawableRes) {
        view.setImageDrawable(resources.getDrawable(drawableRes));
    }
}
