/*
 * Hosts the rated-user pages as tabs in a ViewPager. One progress bar is shared by all pages and
 * follows their download callbacks. The child pages report here through UserActionListener; a user
 * choice opens the member profile, and the nominate button opens TwitterHandleActivity. Choosing a
 * tab, or getting a reload result back from the profile, asks the pager adapter to refresh that
 * page.
 */
package com.sellalin.playboytvchat.top_rated;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalin.playboytvchat.billing.UserActionListener;
import com.sellalin.playboytvchat.base.BaseFragment;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.SlidingTabLayout;
import com.sellalin.playboytvchat.ui.TabPagerAdapter;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

public class FragmentTopRated extends BaseFragment implements ViewPager.OnPageChangeListener, UserActionListener {

    private TabPagerAdapter pagerAdapter;

    private ViewPager pager;

    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("FragmentTopRated", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("FragmentTopRated", "onCreateView");

        View v = inflater.inflate(R.layout.vote, container, false);

        LinearLayout headerLayout = (LinearLayout) v.findViewById(R.id.header);

        // This layout is shared with other screens, and its header is hidden here.
        headerLayout.setVisibility(View.GONE);

        initViews(v);

        return v;
    }

    private void initViews(View view) {
        UiUtils.setTextViewFont(getHostActivity(), (TextView) view.findViewById(R.id.vote_month_btn_nominate_txt), 1);
        progressBar = (ProgressBar) view.findViewById(R.id.main_progress_bar);

        pager = (ViewPager) view.findViewById(R.id.vote_pager);
        // The child fragment manager ties the pages to this fragment's lifecycle, and passing this
        // makes the fragment the pages' UserActionListener.
        pagerAdapter = new TabPagerAdapter(getHostActivity(), getChildFragmentManager(), this);
        pager.setAdapter(pagerAdapter);

        SlidingTabLayout deviceList = (SlidingTabLayout) view.findViewById(R.id.vote_tabs);
        deviceList.setDistributeEvenly(true);
        deviceList.setOnPageChangeListener(this);
        deviceList.setSelectedIndicatorColors(getResources().getColor(R.color.theme_color));

        Typeface tf = UiUtils.getFontForStyle(getHostActivity(), 1);

        // The style lookup can return null, and the tab strip then keeps its default font.
        if (tf != null)
            deviceList.setCustomTypeface(tf);

        // The tab strip takes its titles and its page tracking from this pager.
        deviceList.setViewPager(pager);


        RelativeLayout btnNominate = (RelativeLayout) view.findViewById(R.id.vote_month_btn_nominate);
        btnNominate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(TwitterHandleActivity.class, null);
                // The event is sent after the activity is started, with the "from_top_rated" label
                // marking where the nomination began.
                AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Vote", "select_nominate", "from_top_rated", 0);
            }
        });

        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackView("view_top_rated");
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        Log.e("FragmentTopRated", "onPageSelected: " + position);

        // Each tab choice refreshes the chosen page, so switching back to a tab loads its data
        // again.
        if (pagerAdapter != null)
            pagerAdapter.refreshPage(position);
    }

    @Override
    public void onUserClicked(UserModel user, DataModel votingModel, boolean favoriteClicked) {
        // The flag tells whether the user tapped the row or the favourite action, and it is passed
        // to the profile screen as is.
        openMemberProfileWithFlag(user, votingModel, favoriteClicked);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The profile answers 500 after a vote: the page shown loads its chart again.
        if (requestCode == 11 && resultCode == MemberProfileActivity.RESULT_RELOAD && pagerAdapter != null)
            pagerAdapter.refreshPage(pager.getCurrentItem());
    }

    @Override
    public void startCallFlow(UserModel user) {
    }

    @Override
    public void onDownloadStarted(String document) {
        // No count of pending downloads is kept: a finish or failure from any page hides the bar,
        // even if another page is still loading.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDownloadFinished(String document) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDownloadFailed(String document) {
        progressBar.setVisibility(View.GONE);
    }
}
