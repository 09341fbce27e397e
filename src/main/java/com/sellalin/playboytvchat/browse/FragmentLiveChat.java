/*
 * Shows the members list for one browse page, and always forces two filter fields: voicemail-first
 * set to 1 and show set to "o". Large screens load pages through DocumentController and other
 * screens through FlirtController. Either way a MemberParser writes into memberModel, and
 * onSearchChanged then shows that model on the UI thread. scrollToTop resets the model and returns
 * to page 1 before each fresh load. Download, finish and user-selection events go to the host
 * activity, which must implement UserActionListener.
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
import com.sellalin.playboytvchat.model.MemberModel;
import com.sellalin.playboytvchat.model.UserFilterModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;

public class FragmentLiveChat extends FragmentBrowse {
    /**
     * Set by setupGallery. onDestroy clears it only if it still points to the fragment being
     * destroyed, so destroying an older fragment leaves a newer one in place.
     */
    private static FragmentLiveChat instance;

    private UserActionListener listener;
    private MemberModel memberModel;

    public static FragmentLiveChat setupGallery() {
        instance = new FragmentLiveChat();
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement UserActionListener. Otherwise attaching fails with
            // a ClassCastException.
            listener = (UserActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentActionObserver");
        }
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
        Log.i("FragmentLiveChat", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("FragmentLiveChat", "onCreateView");
        // Resets the model and page, and sets browse type 4, before the parent builds the view.
        scrollToTop();
        setBrowseType(4);
        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackView("browse_livechat");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected UserActionListener getListener () {
        return listener;
    }

    @Override
    public void scrollToTop() {
        // Replaces the model that later parsers write into, and returns to page 1.
        memberModel = new MemberModel();
        setCurrentPage(1);
    }


    @Override
    public void downloadFeed() {
        Log.d("FragmentLiveChat", "downloadFeed()");
        StringBuilder url = new StringBuilder("users/browse?");
        url.append("page=").append(getCurrentPage());

        UserFilterModel model = BaseActivity.loadUserFilterModel(getHostActivity());
        // The saved filter is loaded and these two fields are overridden on every download.
        model.setVoicemailFirst(1);
        model.setShow("o");
        String mQuery = model.toString();
        Log.e("FragmentLiveChat", "Filters: " + mQuery);
        url.append(mQuery);
        Log.e("FragmentLiveChat", " ************ Feed: " + url);

        // Large screens request "users/<page>?filterBy=" plus the query, for example
        // "users/2?filterBy=". The listener still receives the paged browse URL, for example
        // "users/browse?page=2" followed by the query.
        if (BaseActivity.isLargeScreen(getHostActivity())) {
            String finalUrl = "users/" + getCurrentPage() + "?filterBy=" + mQuery;

            url = new StringBuilder(url);
            DocumentController.getInstance().parseDocument(getHostActivity(), this, finalUrl, new MemberParser(memberModel));

        } else {
            FlirtController.getInstance().loadDocument((Context) getHostActivity(), (DocumentCallback) this, url.toString(), (ElementHandler) new MemberParser(memberModel));
        }
        if (listener != null) {
            listener.onDownloadStarted(url.toString());
        }
    }

    @Override
    public void downloadFilteredFeed(UserFilterModel model) {
        Log.d("FragmentLiveChat", "downloadFeed()");
        StringBuilder url = new StringBuilder("users/browse?");
        url.append("page=").append(getCurrentPage());
        model.setVoicemailFirst(1);
        model.setShow("o");
        String mQuery = model.toString();
        Log.e("FragmentLiveChat", "Filters: " + mQuery);
        url.append(mQuery);
        Log.e("FragmentLiveChat", " ************ Feed: " + url);

        if (BaseActivity.isLargeScreen(getHostActivity())) {
            String finalUrl = "users/1?filterBy=" + mQuery;

            url = new StringBuilder(url);
            DocumentController.getInstance().parseDocument(getHostActivity(), this, finalUrl, new MemberParser(memberModel));

        } else {
            FlirtController.getInstance().loadDocument((Context) getHostActivity(), (DocumentCallback) this, url.toString(), (ElementHandler) new MemberParser(memberModel));
        }
        if (listener != null) {
            listener.onDownloadStarted(url.toString());
        }
    }

    @Override
    /**
     * Document Callback
     */
    public void onSearchChanged(final String query) {
        // If the fragment is no longer attached, the result is dropped. Otherwise the gallery is
        // updated on the UI thread, and the query is reported to the listener as the finished URL.
        if (getHostActivity() != null) {

            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateGallery(memberModel);
                    if (listener != null) {
                        listener.onDownloadFinished(query);
                    }
                }
            });
        }
    }

    @Override
    protected void onUserSelected(UserModel model) {
        Log.e("FragmentLiveChat", "*************** onMakePhoneCall");
        if (listener != null) {
            listener.startCallFlow(model);
        }

    }
}
