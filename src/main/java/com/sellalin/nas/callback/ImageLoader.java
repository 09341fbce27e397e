/*
 * Contract for putting the image found at a URL into an ImageView, given a Context.
 */
package com.sellalin.nas.callback;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {
    void loadOnGlide(Context context, String url, ImageView imageView);
}
