/*
 * A ViewPager that lets a TouchImageView under the touch claim a horizontal drag, so a zoomed
 * image can pan before the pager turns the page.
 */
package com.sellalin.playboytvchat.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {

    protected ExtendedViewPager() {
        super(null);
    }

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.ViewPager#canScroll(android.view.View, boolean, int, int, int)
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            // dx is negated before the image is asked; true makes the pager leave the drag to the
            // image.
            return ((TouchImageView) v).canPanHorizontally(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
