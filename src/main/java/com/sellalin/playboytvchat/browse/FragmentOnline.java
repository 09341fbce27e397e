/*
 * Loads pages of members for a browse gallery, either as one feed parsed straight into mergedModel
 * or as separate user ("u") and operator ("o") feeds that are joined once both have answered. A
 * download method builds the request URLs, registers each split request's URL as a key in
 * pendingDownloads, and hands the controllers parsers bound to userModel, hostModel or
 * mergedModel. The ready and error callbacks run on the UI thread, drop the finished key, and when
 * the map empties they merge the two halves into mergedModel and call onDocumentParsed().
 * scrollToTop() creates the map and fresh models, so it must run before any download.
 */
package com.sellalin.playboytvchat.browse;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.billing.UserActionListener;
import com.sellalin.playboytvchat.controller.DocumentCallback;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.MemberParser;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.model.MemberModel;
import com.sellalin.playboytvchat.model.UserFilterModel;
import com.sellalin.playboytvchat.utils.PreferencesHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class FragmentOnline extends FragmentBrowse {

    /**
     * Most recent instance built by setupGallery(); onDestroy() clears it only when it still
     * points at the fragment being destroyed, so destroying an older fragment does not clear a
     * newer one.
     */
    private static FragmentOnline instance;
    /**
     * The host activity, cast in onAttach(); returned by getListener() and told when a filtered
     * download starts and when the gallery has been refreshed.
     */
    private UserActionListener observer;

    /**
     * Receives the member half of a split download; replaced with a new model at the start of each
     * download.
     */
    private MemberModel userModel;
    /**
     * Receives the operator half of a split download; replaced with a new model at the start of
     * each download.
     */
    private MemberModel hostModel;
    /**
     * Filled directly by the single-feed paths or by merging the two halves, and passed to
     * updateGallery(); it is replaced only in scrollToTop().
     */
    private MemberModel mergedModel;
    /**
     * Keys are the exact URL strings of split requests still awaiting a callback, so a callback
     * URL must match character for character; two equal URLs would share one key and count as one
     * request.
     */
    private HashMap<String, Boolean> pendingDownloads;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement UserActionListener; otherwise attaching fails with a
        // ClassCastException whose message names the activity.
        try {
            this.observer = (UserActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentActionObserver");
        }
    }

    /**
     * Creates a fresh fragment and records it as the current instance, replacing any earlier one.
     */
    public static FragmentOnline setupGallery() {
        instance = new FragmentOnline();
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("FragmentOnline", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup, Bundle bundle) {
        Log.e("FragmentOnline", "onCreateView");
        // Resets the page, models and pending map before the base class builds the view, so each
        // new view starts from page 1 with empty models.
        scrollToTop();
        setBrowseType(1);
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    protected UserActionListener getListener() {
        return observer;
    }

    @Override
    public void scrollToTop() {
        super.scrollToTop();
        Log.e("FragmentOnline", "resetView");
        // pendingDownloads is created only here, so a download started before the first
        // scrollToTop() would find it null.
        pendingDownloads = new HashMap<>();
        userModel = new MemberModel();
        hostModel = new MemberModel();
        mergedModel = new MemberModel();
        setCurrentPage(1);

        // lastUserCount is inherited; zero matches the emptied models.
        lastUserCount = 0;
    }

    @Override
    public void onLocationPermissionGranted() {
        Log.e("FragmentOnline", " **** onLocationPermissionGranted");
    }

    @Override
    public void downloadFeed() {
        Log.e("FragmentOnline", " **** downloadFeed() *****");
        showRefreshing();
        // mergedModel is not replaced here; it is the model the single-feed path hands to its
        // parser.
        userModel = new MemberModel();
        hostModel = new MemberModel();

        StringBuilder url = new StringBuilder("users/browse?");
        url.append("page=").append(getCurrentPage());
        UserFilterModel filters = BaseActivity.loadUserFilterModel(getHostActivity());
        // Sets online-first on the loaded filters before toString(), so every users/browse URL
        // built below carries that setting.
        filters.setOnlineFirst(1);
        String filterString = filters.toString();
        Log.e("FragmentOnline", "Filters: " + filterString);

        // No key is added to pendingDownloads on this path, so the map is empty when the callback
        // arrives and the gallery is updated at once, without the merge.
        if (com.sellalin.playboytvchat.model.settings.LocationSettings.getInstance(getHostActivity()).isEnabled()) {
            // Example: page 3 with stored coordinates 51.5 and -0.1 gives
            // users/3/51.5/-0.1?filterBy= followed by the cached filterBy value.
            String feedUrl = "users/" + getCurrentPage();

            // Coordinates stored in preferences win, ApplicationModel's coordinates are the
            // fallback, and with neither the URL carries only the page.
            JSONObject coords = PreferencesHelper.getCoordinatesJson(getContext());
            if (coords != null) {
                try {
                    // The right side is built before the assignment, so a missing key throws
                    // before feedUrl changes and the request goes out without coordinates.
                    feedUrl += "/" + coords.getString("latitude") + "/" + coords.getString("longitude");
                    Log.e("FragmentOnline", "feed with Json: " + feedUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (ApplicationModel.getInstance().hasUserCoordinates()) {
                feedUrl += "/" + ApplicationModel.getInstance().getLatitude() + "/" + ApplicationModel.getInstance().getLongitude();
            }

            feedUrl += "?filterBy=" + MediaCache.getInstance().getFilterBy();

            url.append(filterString);
            DocumentController.getInstance().parseDocument(getHostActivity(), this, feedUrl,
                    new MemberParser(mergedModel));

        } else if (filters.isShowUsersOnly()) {

            url.append(filterString);

            // One key only, so the first matching callback empties the map and triggers the merge
            // while the operator model is still the new one created above.
            pendingDownloads.put(url.toString(), true);
            FlirtController.newInstance().loadDocument((Context) getHostActivity(), (DocumentCallback) this, url.toString(),
                    (ElementHandler) new MemberParser(userModel));

        } else if (filters.isShowOperatorsOnly()) {

            url.append(filterString);

            pendingDownloads.put(url.toString(), true);
            FlirtController.newInstance().loadDocument((Context) getHostActivity(), (DocumentCallback) this, url.toString(),
                    (ElementHandler) new MemberParser(hostModel));

        } else {

            // The same filters object is switched to show u and then to o, and each toString() is
            // taken at once, so each URL keeps its own show value. With both keys registered, the
            // first callback leaves one key and nothing updates; the second empties the map and
            // triggers the merge.
            StringBuilder userUrl = new StringBuilder("users/browse?");
            userUrl.append("page=").append(getCurrentPage());
            filters.setOnlineFirst(1);
            filters.setShow("u");
            userUrl.append(filters.toString());
            pendingDownloads.put(userUrl.toString(), true);
            FlirtController.newInstance().loadDocument((Context) getHostActivity(), (DocumentCallback) this, userUrl.toString(),
                    (ElementHandler) new MemberParser(userModel));

            StringBuilder hostUrl = new StringBuilder("users/browse?");
            hostUrl.append("page=").append(getCurrentPage());
            filters.setOnlineFirst(1);
            filters.setShow("o");
            hostUrl.append(filters.toString());
            pendingDownloads.put(hostUrl.toString(), true);
            FlirtController.newInstance().loadDocument((Context) getHostActivity(), (DocumentCallback) this, hostUrl.toString(),
                    (ElementHandler) new MemberParser(hostModel));
        }

    }

    /**
     * Same routing as downloadFeed() but with filters from the caller, which this method changes
     * (online-first and, on the split path, show); a large screen takes the place of the location
     * check and always asks for page 1 with the filter string as filterBy.
     */
    @Override
    public void downloadFilteredFeed(final UserFilterModel filters) {
        Log.d("FragmentOnline", "downloadFeed()");
        userModel = new MemberModel();
        hostModel = new MemberModel();

        StringBuilder url = new StringBuilder("users/browse?");
        url.append("page=").append(getCurrentPage());
        filters.setOnlineFirst(1);
        String filterString = filters.toString();
        Log.e("FragmentOnline", "Filters: " + filterString);

        if (BaseActivity.isLargeScreen(getHostActivity())) {
            String feedUrl = "users/1?filterBy=" + filterString;
            DocumentController.getInstance().parseDocument(getHostActivity(), this, feedUrl,
                    new MemberParser(mergedModel));
        } else if (filters.isShowUsersOnly()) {

            url.append(filterString);

            pendingDownloads.put(url.toString(), true);
            FlirtController.newInstance().loadDocument((Context) getHostActivity(), (DocumentCallback) this, url.toString(),
                    (ElementHandler) new MemberParser(userModel));

        } else if (filters.isShowOperatorsOnly()) {

            url.append(filterString);

            pendingDownloads.put(url.toString(), true);
            FlirtController.newInstance().loadDocument((Context) getHostActivity(), (DocumentCallback) this, url.toString(),
                    (ElementHandler) new MemberParser(hostModel));

        } else {

            StringBuilder userUrl = new StringBuilder("users/browse?");
            userUrl.append("page=").append(getCurrentPage());
            filters.setOnlineFirst(1);
            filters.setShow("u");
            userUrl.append(filters.toString());
            pendingDownloads.put(userUrl.toString(), true);
            FlirtController.newInstance().loadDocument((Context) getHostActivity(), (DocumentCallback) this, userUrl.toString(),
                    (ElementHandler) new MemberParser(userModel));

            StringBuilder hostUrl = new StringBuilder("users/browse?");
            hostUrl.append("page=").append(getCurrentPage());
            filters.setOnlineFirst(1);
            filters.setShow("o");
            hostUrl.append(filters.toString());
            pendingDownloads.put(hostUrl.toString(), true);
            FlirtController.newInstance().loadDocument((Context) getHostActivity(), (DocumentCallback) this, hostUrl.toString(),
                    (ElementHandler) new MemberParser(hostModel));
        }

        // The URL reported here is the base users/browse?page=N string; only the single-kind
        // branches appended the filters to it.
        if (observer != null) {
            observer.onDownloadStarted(url.toString());
        }
    }

    @Override
    public void onDocumentReady(final String url) {
        Log.e("FragmentOnline", "FragmentOnline:handleDocumentParsed " + url);

        // The map and the models are read and changed on the UI thread.
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Boolean isPending = pendingDownloads.get(url);
                // A null isPending means the URL was never registered (the single-feed path), so
                // the merge below is skipped and mergedModel is shown as parsed.
                if (isPending != null && isPending) {
                    pendingDownloads.remove(url);
                    if (url.contains("show=u")) {
                    } else if (url.contains("show=o")) {
                    }
                }

                // A registered callback that arrives while another request is still pending stops
                // here; only the last one triggers the merge and onDocumentParsed().
                if (pendingDownloads.isEmpty()) {
                    Log.e("FragmentOnline", "no more to download - update UI");
                    if (isPending != null) {
                        mergedModel.mergeUsers(hostModel.getUsers(), userModel.getUsers());
                        // The total is the sum of both server counts, e.g. 30 members and 12
                        // operators give 42.
                        mergedModel.setAllUsers(userModel.getAllUsersNumValue() + hostModel.getAllUsersNumValue());
                    }
                    Log.e("FragmentOnline", "************ ALL USERS: " + mergedModel.getAllUsers()
                            + " *********** " + "\nUserMemberModel: " + userModel.getAllUsers() + " , HostMemberModel: " + hostModel.getAllUsers());
                    onDocumentParsed(url);
                }
                Log.e("FragmentOnline", "Users list: " + userModel.getUsers().size());
                Log.e("FragmentOnline", "Hots list: " + hostModel.getUsers().size());
            }
        });
    }

    @Override
    public void onDocumentError(final String url, Exception e) {
        Log.e("FragmentOnline", "FragmentOnline:handleDocumentParseError " + url);
        // The base class handles the error first; then the URL is dropped as on success, so one
        // failed half still lets the other half's members be shown.
        super.onDocumentError(url, e);
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Boolean isPending = pendingDownloads.get(url);
                if (isPending != null && isPending) {
                    pendingDownloads.remove(url);
                    if (url.contains("show=u")) {
                    } else if (url.contains("show=o")) {
                    }
                }

                if (pendingDownloads.isEmpty()) {
                    Log.e("FragmentOnline", "no more to download - update UI");
                    if (isPending != null) {
                        // Merges whatever the two models hold at this point, including a half
                        // whose request failed.
                        mergedModel.mergeUsers(userModel.getUsers(), hostModel.getUsers());
                        mergedModel.setAllUsers(userModel.getAllUsersNumValue() + hostModel.getAllUsersNumValue());
                    }
                    Log.e("FragmentOnline", "************ ALL USERS: " + mergedModel.getAllUsers()
                            + " *********** "+ "\nUserMemberModel: " +userModel.getAllUsers() + " , HostMemberModel: " + hostModel.getAllUsers());
                    onDocumentParsed(url);
                }
                Log.e("FragmentOnline", "Users list: " + userModel.getUsers().size());
                Log.e("FragmentOnline", "Users list: " + hostModel.getUsers().size());
            }
        });
    }

    @Override
    public void onSearchChanged(final String url) {
        Log.e("FragmentOnline", "updateGalleryAfterDownload: " + url);
        // The fragment may have left its activity by the time this runs; then neither the gallery
        // nor the observer is updated.
        if (getHostActivity() != null) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateGallery(mergedModel);
                    if (observer != null) {
                        observer.onDownloadFinished(url);
                    }
                }
            });
        }
    }

}
