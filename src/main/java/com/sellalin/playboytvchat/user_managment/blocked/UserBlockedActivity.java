/*
 * Screen that lists blocked users and lets the user unblock one after confirming. onCreate sets up
 * the layout, creates and attaches the presenter and starts the load; the presenter answers
 * through showUsers, which builds a new BlockedUsersAdapter each time. Tapping a row stores that
 * user in the presenter and opens confirmation dialog 8, whose positive button starts the unblock,
 * and a successful unblock shows a toast and reloads through presenter.refresh. showUsers,
 * onUserUnblocked, onUnblockError and onDisconnected post their work with runOnUiThread before
 * touching views.
 */
package com.sellalin.playboytvchat.user_managment.blocked;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.List;

/**
 * Activity showing all blocked users
 */
public class UserBlockedActivity extends BaseActivity implements BlockedUsersContract.BlockedUsersViewContract {

    private ListView listView;

    private BlockedUsersAdapter adapter = null;

    private BlockedUsersPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Log.d("UserBlockedActivity", "onCreate");
        // When relaunchIfDead returns true, creation stops before the layout or presenter is set
        // up, so presenter and adapter stay null; onDestroy checks both for that case.
        if (relaunchIfDead()) {
            return;
        }

        prepareWindow();
        setContentView(R.layout.user_blocked_list);

        presenter = new BlockedUsersPresenter(this);
        // onAttach must come before onReady, which hands the member model fetched here to the
        // parser.
        presenter.onAttach();

        this.setActionButtons(-1, -1, -1);
        hideView(R.id.header_ic_drawer, false);
        TextView titleText = (TextView) findViewById(R.id.header_title);
        UiUtils.setTextViewFont(this, titleText, 1);
        TextView emptyText = (TextView) findViewById(R.id.empty_text);
        UiUtils.setTextViewFont(this, emptyText, 0);
        setHeaderTitle(getString(R.string.blocked_users).toUpperCase());

        // listView is assigned before presenter.onReady, so displayUsers can attach the adapter
        // whenever the users arrive.
        listView = (ListView) findViewById(R.id.listview);

        presenter.onReady();

        // send analytics event and screen view
        AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Block and Report", "view_blocked_members", "from_users_profile", 0);
        AnalyticsTracker.getInstance(getApplication(), this).trackView("blocked_users");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Detaches the presenter from this finished activity, then clears the image cache the
            // adapter preloaded.
            presenter.onDetach();
        }
        if (adapter != null) {
            adapter.releaseImageCache();
        }
    }

    /**
     * The bounds check rejects a position past the adapter's list; id is not used. Dialog id 8 is
     * the one onPositiveAction and onNegativeAction handle.
     */
    public void onBlockedUserClicked(int position, long id) {
        if (adapter != null && adapter.getUsers() != null && adapter.getUsers().size() > position) {
            UserModel user = adapter.getUsers().get(position);
            presenter.selectUser(user);
            showDialog(8, user.getProfileName(), getString(R.string.unblock_user_confirmation),
                    getString(R.string.yes), getString(R.string.no));
        } else {
            if (adapter != null && adapter.getUsers() != null) {
                adapter.getUsers().size();
            }
        }
    }

    private void displayUsers(List<UserModel> users) {
        DataModel dataModel = ApplicationModel.getInstance().getDataModel();
        // With no DataModel the path is null, and the adapter then gives every user a null image
        // URL.
        String photosPath = dataModel != null ? dataModel.getPhotosPath() : null;

        adapter = new BlockedUsersAdapter(this, users, photosPath);

        // add adapter to list view
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
                onBlockedUserClicked(position, id);
            }
        });

        // A null or empty list shows the empty layout; one or more users hide it.
        if (users != null && users.size() > 0) {
            showEmptyView(false);
        } else {
            showEmptyView(true);
        }
    }

    private void showEmptyView(boolean show) {
        Log.d("UserBlockedActivity", "displayEmptyView " + show);
        LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        if (show) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPositiveAction(int id) {
        switch (id) {
            // 8 is the unblock confirmation opened in onBlockedUserClicked; the presenter sends
            // the request for the user stored by selectUser.
            case 8:
                presenter.onUnblockConfirmed();
                // send analytics event
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Block and Report", "confirm_unblock_member", "from_blocked_users", 0);
                break;
        }
    }

    @Override
    protected void onNegativeAction(int id) {
        switch (id) {
            case 8:
                // send analytics event
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Block and Report", "cancel_unblock_member", "from_blocked_users", 0);
                break;
        }
    }

    @Override
    public void showUsers(final List<UserModel> users) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayUsers(users);
            }
        });
    }

    @Override
    public void onError(Exception e, String message) {
        // The message argument, which the presenter fills with the failing resource URL, is not
        // shown.
        this.showErrorDialog(e);
    }

    @Override
    public void onUserUnblocked(UserModel user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(getString(R.string.user_unblocked), Toast.LENGTH_SHORT);
                // refresh contents
                presenter.refresh();
            }
        });
    }

    @Override
    public void onUnblockError(Exception e, UserModel user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(getString(R.string.error_unblocking), Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onCallEnded() {
        // The presenter calls this before each load or unblock, and onDisconnected hides the
        // progress again.
        showProgress((CharSequence) getString(R.string.updating), true);
    }

    @Override
    public void onDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
            }
        });
    }

    @Override
    public Activity getUiActivity() {
        // The presenter uses this activity to check the screen size and to run its loads and
        // requests.
        return this;
    }
}
