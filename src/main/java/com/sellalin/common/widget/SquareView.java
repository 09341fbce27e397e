/*
 * A layout container that makes itself and its first child a square. The side is the width the
 * child asks for, limited by the width spec. Only child 0 is measured and laid out, and it must
 * exist.
 */
package com.sellalin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SquareView extends ViewGroup {
	public SquareView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		getChildAt(0).layout(0, 0, r - l, b - t);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View child = getChildAt(0);
		child.measure(widthMeasureSpec, widthMeasureSpec);

		int w = child.getMeasuredWidth();

		w = resolveSize(w, widthMeasureSpec);

		int square = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		child.measure(square, square);
		setMeasuredDimension(w, w);
	}
}
