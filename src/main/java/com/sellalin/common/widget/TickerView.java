/*
 * A TextView that reports itself as focused at all times. It passes focus and window-focus events
 * to the superclass only when they gain focus, so a loss of focus never reaches TextView.
 */
package com.sellalin.common.widget;

import android.graphics.Rect;
import android.util.Log;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused.
 */
public class TickerView extends TextView {

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		Log.d("DEBUG", "ON FOCUS CHANGED");
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		Log.d("DEBUG", "ON WINDOW FOCUS CHANGED" + (focused ? "FOCUSED" : "NOT FOCUSED"));
		if (focused)
			super.onWindowFocusChanged(focused);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	protected TickerView() {
		super(null);
	}

}
