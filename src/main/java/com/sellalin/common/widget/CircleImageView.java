package com.sellalin.common.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round image view: the served de.hdodenhof CircleImageView. The app's ui.CircleImageView is the
 * same view under its other name.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {
	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
