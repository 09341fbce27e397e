/*
 * Provides the new-users browse tab on top of FragmentBrowse, which owns the gallery view and
 * paging. This subclass supplies the listener, a MemberModel that is replaced on each reset, and a
 * request for one page of users with the saved filters plus newFirst 1 and show "u". On large
 * screens the request goes through DocumentController, otherwise through a new FlirtController;
 * both fill members through a MemberParser. onSearchChanged then passes members to updateGallery
 * on the UI thread and tells the host activity, which must implement UserActionListener.
 */
package com.sellalin.playboytvchat.browse;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.billing.UserActionListener;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.MemberParser;
import com.sellalin.playboytvchat.model.MemberModel;
import com.sellalin.playboytvchat.model.UserFilterModel;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;

/**
 * Fragment responsible for displaying the contents of the users browse list for new users
 *
 */
public class FragmentNewUsers extends FragmentBrowse {

    private UserActionListener observer;
    private static FragmentNewUsers instance;
    private MemberModel members;

    @Override
    protected UserActionListener getListener() {
        return observer;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here at attach time with a
            // ClassCastException carrying this message.
            observer = (UserActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentActionObserver");
        }
    }

    /**
     * The static field keeps the last created fragment until that same fragment is destroyed.
     */
    public static FragmentNewUsers setupGallery() {
        instance = new FragmentNewUsers();
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is cleared only if it still points at this fragment, so a newer instance stays
        // registered.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("FragmentNewUsers", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("FragmentNewUsers", "onCreateView");

        // The model and the page are reset and browse type 3 is set before super builds the view
        // and its gallery.
        scrollToTop();
        setBrowseType(3);
        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackView("browse_new");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Discards all loaded members and returns to page 1, so the next parse starts from an empty
     * model.
     */
    @Override
    public void scrollToTop() {
        members = new MemberModel();
        setCurrentPage(1);
    }

    /**
     * For example, page 3 gives "users/browse?page=3" plus the filter string, or
     * "users/3?filterBy=" plus the filters on a large screen. The saved filters are loaded fresh
     * on each call.
     */
    @Override
    public void downloadFeed() {
        Log.d("FragmentNewUsers", "downloadFeed()");

        StringBuilder document = new StringBuilder("users/browse?");
        document.append("page=").append(getCurrentPage());

        UserFilterModel filters = BaseActivity.loadUserFilterModel(getHostActivity());
        filters.setNewFirst(1);
        filters.setShow("u");

        String filterStr = filters.toString();
        Log.e("FragmentNewUsers", "Filters: " + filterStr);
        document.append(filterStr);

        // On large screens the request goes through DocumentController to users/<page>?filterBy=
        // plus the filters. The listener is still told the page-based users/browse path.
        if (BaseActivity.isLargeScreen(getHostActivity())) {
            filterStr = "users/" + getCurrentPage() + "?filterBy=" + filterStr;
            document = new StringBuilder(document.toString());
            DocumentController controller = DocumentController.getInstance();
            controller.parseDocument(getHostActivity(), this, filterStr, new MemberParser(members));
        } else {
            FlirtController controller = FlirtController.newInstance();
            controller.loadDocument(getHostActivity(), this, document.toString(), new MemberParser(members));
        }

        // The observer hears the users/browse path after the request has been issued, on both
        // branches.
        if (observer != null) {
            observer.onDownloadStarted(document.toString());
        }


    }

    /**
     * Changes the caller's filters object in place. The large-screen path is fixed at page 1,
     * while the other path uses the current page.
     */
    @Override
    public void downloadFilteredFeed(UserFilterModel filters) {
        Log.d("FragmentNewUsers", "downloadFeed()");

        StringBuilder document = new StringBuilder("users/browse?");
        document.append("page=").append(getCurrentPage());

        filters.setNewFirst(1);
        filters.setShow("u");

        String filterStr = filters.toString();
        Log.e("FragmentNewUsers", "Filters: " + filterStr);
        document.append(filterStr);

        if (BaseActivity.isLargeScreen(getHostActivity())) {
            filterStr = "users/1?filterBy=" + filterStr;
            document = new StringBuilder(document.toString());
            DocumentController controller = DocumentController.getInstance();
            controller.parseDocument(getHostActivity(), this, filterStr, new MemberParser(members));
        } else {
            FlirtController controller = FlirtController.newInstance();
            controller.loadDocument(getHostActivity(), this, document.toString(), new MemberParser(members));
        }

        if (observer != null) {
            observer.onDownloadStarted(document.toString());
        }
    }

    @Override
    public void onSearchChanged(final String lastLoadTime) {
        Log.e("FragmentNewUsers", "updateGalleryAfterDownload");

        // Nothing happens if there is no host activity; otherwise the gallery is refreshed before
        // the observer is told the load finished.
        if (getHostActivity() != null) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateGallery(members);
                    if (observer != null) {
                        observer.onDownloadFinished(lastLoadTime);
                    }
                }
            });
        }
    }
}
