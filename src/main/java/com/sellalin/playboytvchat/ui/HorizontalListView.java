package com.sellalin.playboytvchat.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list that runs sideways: the adapter's views stand in a row at the full height of the list
 * and scroll by drag or fling. Only the views in sight are attached; views that leave are reused.
 * A tap on a view reports it to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /** Scroll position in pixels from the start of the row. */
    private int scrollX = 0;
    private int maxScrollX = Integer.MAX_VALUE;
    /** Adapter position of the first attached child, and the left edge of that child. */
    private int firstPosition = 0;
    private int firstLeft = 0;
    private final LinkedList<View> recycled = new LinkedList<View>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetRow(false);
        }

        @Override
        public void onInvalidated() {
            resetRow(true);
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollTo((int) (scrollX + distanceX));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(scrollX, 0, (int) -velocityX, 0, 0, maxScrollX, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = firstPosition + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        resetRow(true);
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Drops the attached views; with toStart the row also goes back to its beginning.
     */
    private void resetRow(boolean toStart) {
        if (toStart) {
            scrollX = 0;
            maxScrollX = Integer.MAX_VALUE;
        }
        firstPosition = 0;
        firstLeft = 0;
        removeAllViewsInLayout();
        recycled.clear();
        requestLayout();
    }

    private void scrollTo(int x) {
        scrollX = Math.max(0, Math.min(x, maxScrollX));
        requestLayout();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev) || true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        // Views that went out of sight on the left or right are kept for reuse.
        while (getChildCount() > 0 && getChildAt(0).getRight() - scrollDelta() <= 0) {
            firstLeft += getChildAt(0).getMeasuredWidth();
            firstPosition++;
            recycle(0);
        }
        while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() - scrollDelta() >= width) {
            recycle(getChildCount() - 1);
        }
        // Views coming into sight on the left.
        while (firstPosition > 0 && firstLeft - scrollX > 0) {
            View child = obtainChild(firstPosition - 1, 0, height);
            firstPosition--;
            firstLeft -= child.getMeasuredWidth();
        }
        // Lay out the attached views from the first one, then add views on the right.
        int x = firstLeft - scrollX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        int position = firstPosition + getChildCount();
        while (x < width && position < adapter.getCount()) {
            View child = obtainChild(position, -1, height);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
            position++;
        }
        // At the end of the row: the row can scroll no further than its last view.
        if (position >= adapter.getCount()) {
            int rowEnd = x + scrollX;
            maxScrollX = Math.max(0, rowEnd - width);
            if (scrollX > maxScrollX) {
                scrollTo(maxScrollX);
            }
        }
        lastLayoutScrollX = scrollX;
    }

    private int lastLayoutScrollX = 0;

    private int scrollDelta() {
        return scrollX - lastLayoutScrollX;
    }

    private View obtainChild(int position, int index, int height) {
        View convertView = recycled.poll();
        View child = adapter.getView(position, convertView, this);
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, index, params, true);
        int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return child;
    }

    private void recycle(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        recycled.offer(child);
    }
}
