package com.sellalin.playboytvchat.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round image view used by the layouts and adapters: the same view as
 * com.sellalin.common.widget.CircleImageView, under the name the app's own screens use.
 */
public class CircleImageView extends com.sellalin.common.widget.CircleImageView {
    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
