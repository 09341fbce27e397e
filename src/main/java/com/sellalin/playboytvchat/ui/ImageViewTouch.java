package com.sellalin.playboytvchat.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Zoomable image view (pinch, double tap, scroll): the served it.sephiroth imagezoom
 * ImageViewTouch, with a single tap listener under the name callers use.
 */
public class ImageViewTouch extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    public interface SingleTapListener {
        void onSingleTap();
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSingleTapListener(final SingleTapListener listener) {
        if (listener == null) {
            super.setSingleTapListener(null);
        } else {
            super.setSingleTapListener(() -> listener.onSingleTap());
        }
    }
}
