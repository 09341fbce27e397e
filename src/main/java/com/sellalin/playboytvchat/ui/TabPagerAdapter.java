/*
 * FragmentPagerAdapter for three fixed pages that keeps its own reference to each page fragment,
 * so refreshPage can reach it. getItem creates a page, and instantiateItem records the fragment
 * the manager returns, which may be a restored one rather than a new one. A refresh asked for
 * before the page has a view is parked in pendingRefresh and run from finishUpdate once the pager
 * has built that view.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.sellalin.playboytvchat.billing.UserActionListener;
import com.sellalin.playboytvchat.browse.FragmentMonth;
import com.sellalin.playboytvchat.top_rated.FragmentResults;
import com.sellalin.playboytvchat.top_rated.FragmentTop100;
import com.sellalin.xpandedlibrary.R;

/**
 * The top rated pages: this month's vote (0), the top 100 (1) and the monthly results (2). Each
 * page reports to the listener.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private static final int PAGE_COUNT = 3;

    private final Activity activity;
    private final UserActionListener listener;
    /**
     * Indexed by position, filled by getItem and instantiateItem, and null until a page has been
     * made.
     */
    private final Fragment[] pages = new Fragment[PAGE_COUNT];
    /**
     * Position of one deferred refresh, or -1 for none. A newer deferred request overwrites an
     * older one.
     */
    private int pendingRefresh = -1;

    public TabPagerAdapter(Activity activity, FragmentManager fm, UserActionListener listener) {
        super(fm);
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return activity.getString(R.string.tab_this_month);
            case 1:
                return activity.getString(R.string.tab_top_100);
            // Any position past 1 gets the results title, matching the default case in getItem.
            default:
                return activity.getString(R.string.tab_results);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The title is looked up first because each page is created with its position, its title
        // and the shared listener.
        String title = getPageTitle(position).toString();
        Fragment page;
        switch (position) {
            case 0:
                page = FragmentMonth.newInstance(position, title, listener);
                break;
            case 1:
                page = FragmentTop100.newInstance(position, title, listener);
                break;
            default:
                page = FragmentResults.newInstance(position, title, listener);
                break;
        }
        pages[position] = page;
        return page;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        // Recording the page here as well covers fragments the FragmentManager hands back after a
        // restore, when getItem is not called.
        pages[position] = page;
        return page;
    }

    /**
     * Loads the page's list again. The top 100 and the results load only from here (their views
     * do not fetch by themselves); a page whose view is not built yet loads once the pager has
     * built it (finishUpdate).
     */
    public void refreshPage(int position) {
        if (position < 0 || position >= PAGE_COUNT) {
            return;
        }
        Fragment page = pages[position];
        if (page == null || page.getView() == null) {
            pendingRefresh = position;
            return;
        }
        // Dispatches by page type, since each fragment class names its reload method differently.
        if (page instanceof FragmentMonth) {
            ((FragmentMonth) page).refresh();
        } else if (page instanceof FragmentTop100) {
            ((FragmentTop100) page).reload();
        } else if (page instanceof FragmentResults) {
            ((FragmentResults) page).refresh();
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        int position = pendingRefresh;
        // The refresh runs only once the page has a view. Otherwise the request stays pending for
        // a later finishUpdate.
        if (position >= 0 && pages[position] != null && pages[position].getView() != null) {
            pendingRefresh = -1;
            refreshPage(position);
        }
    }
}
