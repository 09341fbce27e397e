/*
 * Hosts the browse pages in a ViewPager with a sliding tab strip, and routes what the user does on
 * those pages to other activities and back. The pager adapter gets this fragment as its action
 * listener, so user taps, call requests and download events from the child pages all arrive here.
 * onPageSelected keeps currentPage up to date, and every later lookup uses it to find the visible
 * page through adapter.instantiateItem. Filter results return through onActivityResult: the
 * visible page is filtered at once, and the other pages are flagged in pendingRefresh so each one
 * re-applies the saved filter only when it is next selected. setupViews, called from onCreateView,
 * must run before any of these callbacks, because it creates the pager, the adapter and that map.
 */
package com.sellalin.playboytvchat.browse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sellalin.common.locale.PhoneUtils;
import com.sellalin.nas.model.AppSession;
import com.sellalin.nas.model.NasUserModel;
import com.sellalin.nas.model.NasUserProfileModel;
import com.sellalin.nas.ui.BaseCallFlowFullActivity;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BaseFragment;
import com.sellalin.playboytvchat.billing.UserActionListener;
import com.sellalin.playboytvchat.maps.FragmentUserBrowseMaps;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.model.UserFilterModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.MainPagerAdapter;
import com.sellalin.playboytvchat.ui.SlidingTabLayout;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.HashMap;

public class FragmentBrowseTabHolder extends BaseFragment
        implements ViewPager.OnPageChangeListener, UserActionListener {
    /**
     * Index of the selected page. It starts at 0 and only onPageSelected changes it, so until the
     * first page change it assumes the pager opened on page 0.
     */
    private int currentPage;
    private ViewPager viewPager;
    private MainPagerAdapter adapter;
    /**
     * Maps a page index to whether that page must re-apply the saved user filter the next time it
     * is selected. A missing key counts as false. The map is created in setupViews, so it does not
     * exist before the view is built.
     */
    private HashMap<Integer, Boolean> pendingRefresh;

    /**
     * Optional. It stays null until setListener is called, and it is used only on large screens in
     * onPageSelected.
     */
    private BrowseCallback listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("FragmentBrowseTabHolder", "onCreateView");
        MediaCache.getInstance().setEnabled(false);
        View view = inflater.inflate(R.layout.browse_tab_holder, container, false);
        LinearLayout featureHeader = (LinearLayout) view.findViewById(R.id.header);
        featureHeader.setVisibility(View.GONE);
        setupViews(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("FragmentBrowseTabHolder", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("FragmentBrowseTabHolder", "onResume");
    }

    private void setupViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.tab_pager);
        adapter = new MainPagerAdapter(getHostActivity(), getFragmentManager(), this);
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive, so neighbouring pages
        // keep their state while the user swipes.
        viewPager.setOffscreenPageLimit(3);

        SlidingTabLayout tabs = (SlidingTabLayout) view.findViewById(R.id.header_tabs);
        tabs.setDistributeEvenly(true);
        // Page changes are observed through the tab strip, which is bound to the pager further
        // down.
        tabs.setOnPageChangeListener(this);
        tabs.setSelectedIndicatorColors(getResources().getColor(R.color.theme_color));
        pendingRefresh = new HashMap<Integer, Boolean>();

        // If the lookup returns null, the tab strip keeps its default typeface.
        Typeface medium = UiUtils.getFontForStyle(getHostActivity(), 1);
        if (medium != null) {
            tabs.setCustomTypeface(medium);
        }
        tabs.setViewPager(viewPager);

        // Runs on every view creation, and it also resets the shared filter-by value to 4.
        initLookingFor();
        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackView("browse");
    }

    public void setListener(BrowseCallback listener) {
        this.listener = listener;
    }

    @Override
    public void logGpsSelected() {
        Log.e("FragmentBrowseTabHolder", "onGPSSelected");
        // Looks up the visible page through the adapter. The request is dropped unless that page
        // is a map page.
        Fragment fragment = (Fragment) adapter.instantiateItem(viewPager, currentPage);
        if (fragment instanceof FragmentUserBrowseMaps) {
            FragmentUserBrowseMaps mapFragment = (FragmentUserBrowseMaps) fragment;
            mapFragment.onGpsSelected();
        }
    }


    @Override
    public void logFilterSelected() {
        Log.e("FragmentBrowseTabHolder", "onFilterSelected");
        // Large screens open a filter screen that returns a single int under request 36. Other
        // screens pass the whole saved UserFilterModel under request 32. onActivityResult handles
        // both.
        if (BaseActivity.isLargeScreen(getHostActivity())) {
            Bundle extras = new Bundle();
            int filterBy = MediaCache.getInstance().getFilterBy();
            extras.putInt("DATA", filterBy);
            openActivityForResult(MaleforceGalleryFilterActivity.class, 36, extras);
        } else {
            UserFilterModel filterModel = BaseActivity.loadUserFilterModel(getHostActivity());
            Bundle extras = new Bundle();
            extras.putSerializable("DATA", filterModel);
            // Page 1 is the index where onLocationPermissionGranted expects the nearby page, so
            // the nearby option is hidden when filtering from it.
            if (currentPage == 1) {
                extras.putSerializable("HIDE_NEARBY", true);
            }

            openActivityForResult(UserGalleryFilterActivity.class, 32, extras);
        }

        AnalyticsTracker tracker = AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity());
        tracker.trackEvent("Search Profiles", "select_search", "from_browse", 0);
    }

    @Override
    public void onLocationPermissionGranted() {
        Log.e("FragmentBrowseTabHolder", "onLocationPermissionGranted");
        Fragment fragment = (Fragment) adapter.instantiateItem(viewPager, currentPage);
        if (fragment instanceof FragmentUserBrowseMaps) {
            FragmentUserBrowseMaps mapFragment = (FragmentUserBrowseMaps) fragment;
            mapFragment.onLocationPermissionGranted();
        }

        // The visible map page has already been told above. The nearby page at index 1 is also
        // told, but only while the stored access state is not allowed.
        if (!SettingsHolder.Companion.getAccessState(getHostActivity()).isAllowed()) {
            fragment = (Fragment) adapter.instantiateItem(viewPager, 1);
            if (fragment instanceof FragmentNearby) {
                FragmentNearby nearbyAdapter = (FragmentNearby) fragment;
                nearbyAdapter.onLocationPermissionGranted();
            }
        }
    }


    /**
     * Finds the gender to browse for. The stored setting comes first. If it is null and the user
     * is logged in, the value comes from the first letter of the account's gender preference, so
     * "m…" becomes "male" and "f…" becomes "female"; any other value is kept as it is. The result
     * is then saved to settings. The "female" fallback is set only after the save, so a null
     * preference is what gets stored.
     */
    private void initLookingFor() {

        // Initialize looking for
        SettingsModel settingsModel = BaseActivity.loadSettingsModel(getHostActivity());
        MediaCache.getInstance().setFilterBy(4);
        String gender = settingsModel.getLookingFor();
        Log.i("FragmentBrowseTabHolder", "lookingFor: " + gender);
        if (gender == null && BaseActivity.isLoggedIn()) {
            UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
            gender = userModel != null ? userModel.getGenderPreference() : null;
            if (gender != null && gender.startsWith("m")) {
                gender = "male";
            } else if (gender != null && gender.startsWith("f")) {
                gender = "female";
            }
            settingsModel.setLookingFor(gender);
            BaseActivity.saveSettingsModel(getHostActivity(), settingsModel);
            if (gender == null) {
                Log.e("FragmentBrowseTabHolder", "Looking for is NULL");
                gender = "female";
            }
        }

        if (gender != null) {
            gender.equalsIgnoreCase("male");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 32 reloads the filter that the filter screen saved, rather than reading it from
        // the result intent. All four page flags are set, and then the current page's flag is
        // cleared because that page is filtered right away. Example: with currentPage 2, pages 0,
        // 1 and 3 become pending and page 2 does not. The cast assumes the visible page is a
        // FragmentBrowse; any other type throws ClassCastException.
        if (requestCode == 32) {
            if (resultCode == Activity.RESULT_OK) {
                UserFilterModel filterModel = BaseActivity.loadUserFilterModel(getHostActivity());
                int lastPosUpdated = filterModel.getFilterLocationModel().getLastSelectedPosition();
                Log.e("FragmentBrowseTabHolder", "Last saved country pos: " + lastPosUpdated);
                pendingRefresh.put(0, true);
                pendingRefresh.put(1, true);
                pendingRefresh.put(2, true);
                pendingRefresh.put(3, true);
                pendingRefresh.put(currentPage, false);
                FragmentBrowse fragment = (FragmentBrowse) adapter.instantiateItem(viewPager, currentPage);
                if (fragment != null) {
                    fragment.applyFilter(filterModel);
                }

            } else {
                // A cancelled filter screen is only recorded in analytics, and the pages stay as
                // they were.
                AnalyticsTracker tracker = AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity());
                tracker.trackEvent("Search Profiles", "search_attempt", "user_cancelled", 0);
            }
        } else if (requestCode == 36) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    int filterBy = data.getIntExtra("DATA", -1);
                    // A missing extra gives -1, and any non-positive choice is ignored, leaving the
                    // current choice in place.
                    if (filterBy > 0) {
                        Log.e("FragmentBrowseTabHolder", "Return from Filter: " + filterBy);
                        // The choice goes into the shared cache and only the visible page is
                        // refreshed. No pages are flagged in pendingRefresh on this path.
                        MediaCache.getInstance().setFilterBy(filterBy);
                        this.refreshBrowse();
                    }
                }
            }
        } else if(requestCode == 11) {
            Log.e("FragmentBrowseTabHolder", "requestCode MemberProfile");
            if (resultCode == 500) {
                this.refreshBrowse();
            }
        }
    }

    /**
     * Reloads the visible page. Like the request 32 path, it assumes that page is a
     * FragmentBrowse.
     */
    public void refreshBrowse() {
        FragmentBrowse fragment = (FragmentBrowse) adapter.instantiateItem(viewPager, currentPage);
        if (fragment != null) {
            fragment.onRefresh();
        }
    }

    @Override
    public void onUserClicked(UserModel item, DataModel data, boolean videoChat) {
        if (item != null)
            Log.e("FragmentBrowseTabHolder", "onUserClicked: " + item.getProfileName());
        // A null item is only kept out of the log line; it is still passed on to the profile
        // screen.
        openMemberProfile(item, data);
    }

    @Override
    public void openMemberProfile(UserModel item, DataModel data) {
        Bundle extras = new Bundle();
        Intent intent = new Intent(getHostActivity(), MemberProfileActivity.class);
        extras.putSerializable("USER", item);
        // The profile screen receives a DataModel built from the given one, not the given instance
        // itself.
        DataModel dataNew = new DataModel(data);
        extras.putSerializable("DATA", dataNew);
        boolean vodChatEnabled = true;
        extras.putBoolean("BAD_VOD_FEED", vodChatEnabled);
        intent.putExtras(extras);
        startActivityForResult(intent, 11);
    }

    @Override
    public void startCallFlow(UserModel model) {
        // The model must be non-null, because it is dereferenced straight away.
        Log.e("FragmentBrowseTabHolder", "*************** " + model.getProfileName());
        String path = ApplicationModel.getInstance().getDataModel().getPhotosPath();
        String photoUrl = "";
        // Prefers the large photo, then the medium one, and otherwise leaves an empty URL.
        // Example: path "p" with large photo "a.jpg" gives "p/a.jpg".
        if (model.getPhotos().hasLargePhoto()) {
            photoUrl = path + "/" + model.getPhotos().getLarge();
        } else if (model.getPhotos().hasMediumPhoto()) {
            photoUrl = path + "/" + model.getPhotos().getMedium();
        }

        NasUserModel nasUserModel = new NasUserModel(model.getProfileName(), model.getOperatorLiveCode(), photoUrl, model.isOnAir(), true);
        UserModel user = ApplicationModel.getInstance().getLoginModel().getUserModel();
        NasUserProfileModel profileModel = new NasUserProfileModel();
        // The account id and PIN are parsed from strings, so non-numeric values throw
        // NumberFormatException. When logged out, the profile model keeps its defaults.
        if (user != null && ApplicationModel.getInstance().getLoginModel().isLoggedIn()) {
            profileModel.setLoggedIn(true);
            profileModel.setAccountId(Long.valueOf(Long.parseLong(user.getAccountId())));
            profileModel.setAccountPin(Integer.parseInt(user.getAccountPin()));
            profileModel.setHasEnoughPoints(user.hasWalletPoints());
        } else {
            Log.e("FragmentBrowseTabHolder", "NOT LOGGED IN");
        }
        // Calls are marked active only when the app is a phone app and the device has telephony.
        boolean canMakePhoneCalls = BaseActivity.isPhoneApp(getHostActivity()) && PhoneUtils.hasTelephony(getHostActivity());
        AppSession.getInstance();
        // The shared session is reset before it is filled, so the setters below work on the fresh
        // session.
        AppSession.reset();
        AppSession.getInstance().setNasModel(ApplicationModel.getInstance().getNasModel());
        AppSession.getInstance().setNasUserModel(nasUserModel);
        AppSession.getInstance().setNasUserProfileModel(profileModel);
        AppSession.getInstance().setActive(canMakePhoneCalls);
        AppSession.getInstance().setPaused(true);
        AppSession.getInstance().setCallInfo(this);
        Intent intent = new Intent(getHostActivity(), BaseCallFlowFullActivity.class);
        startActivityForResult(intent, 1);
        Log.d("FragmentBrowseTabHolder", "New flow launched");
    }

    @Override
    public void onDownloadStarted(String url) {
        Log.d("FragmentBrowseTabHolder", "onDownloadStarted");
        if (!url.contains("page=1")) {
            url.contains("users/1");
        }
    }

    @Override
    public void onDownloadFinished(String url) {
        Log.d("FragmentBrowseTabHolder", "onDownloadFinished " + url);
    }

    @Override
    public void onDownloadFailed(String url) {
        Log.d("FragmentBrowseTabHolder", "onDownloadFailed " + url);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        Log.e("FragmentBrowseTabHolder", "onPageSelected: " + i);
        currentPage = i;
        // On large screens, page 0 reports that browsing started and page 1 reports that it ended.
        // Other pages send nothing.
        if (BaseActivity.isLargeScreen(getHostActivity())) {
            if (listener != null) {
                if (i == 0) {
                    listener.onBrowseStart();
                } else if (i == 1) {
                    listener.onBrowseEnd();
                }
            }

        }
        // The flag is cleared before the filter is applied, so selecting the page again does not
        // re-apply it. Pages that are not FragmentBrowse still have their flag cleared.
        Boolean pending = pendingRefresh.get(currentPage);
        if (pending != null && pending) {
            pendingRefresh.put(currentPage, false);
            Fragment fragment = (Fragment) adapter.instantiateItem(viewPager, currentPage);

            if (fragment instanceof FragmentBrowse) {
                UserFilterModel filterModel = BaseActivity.loadUserFilterModel(getHostActivity());
                FragmentBrowse browse = (FragmentBrowse) fragment;
                if (browse != null ) {
                    browse.applyFilter(filterModel);
                }
            }
        }
        if (adapter != null) {
            // The adapter is told about the page change last, after any pending filter has been
            // applied.
            adapter.onPageChanged(i);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
