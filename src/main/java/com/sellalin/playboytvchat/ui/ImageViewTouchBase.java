package com.sellalin.playboytvchat.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Zoomable image view base: the served it.sephiroth imagezoom ImageViewTouchBase, whose
 * DisplayType callers take from here.
 */
public class ImageViewTouchBase extends it.sephiroth.android.library.imagezoom.ImageViewTouchBase {
    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
