/*
 * Horizontal scroll view holding a TabIndicatorView strip of TextView titles, one per page of the
 * attached ViewPager's adapter. setViewPager puts an internal listener in the pager's page-change
 * slot and builds the titles. From then on, page scrolls move the strip's underline and the scroll
 * position together, a selection updates each title's selected state, and every event is forwarded
 * to the listener given to setOnPageChangeListener. The distribution and typeface settings are
 * read only while titles are built, so they must be set before setViewPager.
 */
package com.sellalin.playboytvchat.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of page titles above a ViewPager. The titles sit in a TabIndicatorView, which draws the
 * underline of the current page; a tap on a title selects its page, and the row scrolls so the
 * selected title stays in view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the underline colour of the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Sizes in dp or sp. The offset and the padding are converted with the screen density, e.g. 24
     * dp is 48 px at density 2.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;

    private final TabIndicatorView tabStrip;
    /**
     * Pixels by which a selected tab is kept in from the left edge, leaving part of the previous
     * title in view.
     */
    private final int titleOffset;

    private ViewPager viewPager;
    /**
     * Outside listener that gets every pager event after the strip has handled it. The pager
     * itself holds only the internal listener.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean distributeEvenly;
    private Typeface customTypeface;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the width even when its titles are narrower.
        setFillViewport(true);
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        tabStrip = new TabIndicatorView(context);
        // The strip is the scroll view's only child, as HorizontalScrollView requires.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * With true every title gets the same share of the width.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Typeface of the titles; set before setViewPager, which builds them.
     */
    public void setCustomTypeface(Typeface typeface) {
        this.customTypeface = typeface;
    }

    /**
     * The pager's page changes are passed on to this listener as well.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old titles are dropped first, so calling again with another pager, or with null, leaves
        // no stale tabs.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // This takes the pager's single page-change listener slot, which is why outside
            // listeners go through setOnPageChangeListener.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // Without an adapter the strip stays empty, and setViewPager has to be called again once
        // an adapter is set.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = createTabView(getContext());
            if (distributeEvenly) {
                // Zero width with weight 1 lets the strip's LinearLayout share its width equally
                // among the titles. The cast relies on createTabView having set LinearLayout
                // params.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            CharSequence title = adapter.getPageTitle(i);
            // A null page title becomes an empty label, so the tab still exists and keeps its
            // index matching its page.
            tabView.setText(title != null ? title : "");
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
            // Only the pager's current page starts out selected.
            tabView.setSelected(i == viewPager.getCurrentItem());
        }
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setTypeface(customTypeface != null ? customTypeface : Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        // Recomputed for each tab: 16 dp is 32 px at density 2.
        int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Once attached, the row scrolls to the current page, which may already be past the
            // first.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so the tab (plus the offset toward the next one) stands a little in from the left.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Out-of-range indexes are ignored, for example while the strip has fewer titles than the
        // pager has pages.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // Only the first tab at rest scrolls exactly to its own left edge. For example, at
            // density 2, a tab whose left is 300 px with offset 0 scrolls to 300 − 48 = 252.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            // The strip gets the position and the fraction (0 to 1) toward the next page for its
            // underline.
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // Turns the page fraction into pixels of the current title: halfway (0.5) across a 200
            // px title adds 100 px, so the row follows the drag.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Remembered so onPageSelected can tell a drag, which onPageScrolled already tracks,
            // from a jump made while the pager is idle.
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A tap (no drag) moves the underline at once.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                // Every title is reset, so only the selected page's title shows as selected.
                tabStrip.getChildAt(i).setSelected(position == i);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }
}
