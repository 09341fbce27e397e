/*
 * A Gallery that does not fling and holds off relayout while a scroll is going on. Each onScroll
 * records the time, and onLayout runs only when more than 250 ms have passed since then.
 */
package com.sellalin.common.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SingleSwipeGallery extends Gallery {

    private long lastScrollTime;

    public SingleSwipeGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (Math.abs(SystemClock.uptimeMillis() - lastScrollTime) > 250) {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        lastScrollTime = SystemClock.uptimeMillis();
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Skips Gallery's fling handling by returning false without calling super, so the view
        // moves only while dragged.
        return false;
    }
}
