/*
 * Fragment listing message threads in a swipe-to-refresh RecyclerView that loads further pages as
 * the user scrolls. It creates a ChatPresenter in onCreate, starts loading in onCreateView and
 * detaches it in onDestroy, and receives results through ThreadsCallback. Loaded threads fill the
 * adapter and toggle the empty view, counts update the drawer counters, errors show a retry panel,
 * and an authorisation failure logs out, then tries auto-login or restarts the launcher. Push
 * payloads flagged as hotlist also ask the presenter to refresh, and callbacks post their UI work
 * through runOnUiThread.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BaseFragment;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.controller.StatusWatcher;
import com.sellalin.playboytvchat.login.AutoLoginActivity;
import com.sellalin.playboytvchat.login.AutoLoginController;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.ThreadModel;
import com.sellalin.playboytvchat.push_notification.NotificationsUpdater;
import com.sellalin.playboytvchat.push_notification.PushObserver;
import com.sellalin.playboytvchat.push_notification.PushPayload;
import com.sellalin.playboytvchat.ui.EndlessScrollListener;
import com.sellalin.playboytvchat.ui.ThreadListAdapter;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentChat extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ProgressListener, PushObserver, ChatCallbacks.ThreadsCallback {

    /**
     * Created in onCreate, so it already exists when onCreateView calls onReady on it.
     */
    private ChatPresenter presenter;
    private ThreadListAdapter adapter;

    private EndlessScrollListener scrollListener;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private RecyclerView recyclerView;
    private LinearLayout retryLayout;
    private Button retryButton;
    /**
     * Set when the retry panel is shown. The next successful thread load clears it and hides the
     * panel.
     */
    private boolean pendingRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new ChatPresenter(this);
        // onAttach runs here, while onReady waits until the views exist in onCreateView.
        presenter.onAttach();

        // Registered under the key "FragmentChat"; onDestroy unregisters with the same key.
        NotificationsUpdater.getInstance().register("FragmentChat", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("FragmentChat", "onCreateView");

        View view = inflater.inflate(R.layout.fragment_chat_messages, container, false);

        ((LinearLayout) view.findViewById(R.id.header)).setVisibility(View.GONE);

        bindViews(view);

        // Must follow bindViews, because the results it triggers touch refreshLayout and the
        // adapter.
        presenter.onReady();

        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackView("messages");

        return view;
    }

    /**
     * The messages / voicemail tabs (BaseActivity.messageTabs), once the view is in the host.
     */
    @Override
    public void onStart() {
        super.onStart();
        BaseActivity.buildSubnavTabs(getHostActivity(), BaseActivity.messageTabs, 12);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        presenter.onDetach();

        NotificationsUpdater.getInstance().unregister("FragmentChat", this);
    }

    @Override
    public void onError(Exception e, String errorMessage) {
        // Stops the spinner and offers a retry, which sets pendingRefresh for the next successful
        // load to clear.
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                showRetry();
            }
        });
    }

    @Override
    public void onCallEnded() {
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void onDisconnected() {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public Activity getUiActivity() {
        return getHostActivity();
    }

    @Override
    public void onAuthorisationFailed() {
        Log.e("FragmentChat", "onAuthorisationException");

        // reauthenticate touches the UI and starts activities, so it is posted to the UI thread.
        getHostActivity().runOnUiThread(() -> reauthenticate());
    }

    /**
     * Logs out first. If the access manager still reports a login, auto-login is tried: success
     * reloads threads, failure restarts the launcher and closes the host, and onLoginAttempt opens
     * AutoLoginActivity with request code 41, whose result reaches handleLoginResult in
     * onActivityResult. With no login, the launcher is restarted and the host closed at once.
     */
    private void reauthenticate() {
        logoutUser();

        if (SettingsHolder.Companion.getAccessManager(getHostActivity()).isLoggedIn()) {
            AutoLoginController.INSTANCE.attemptAutoLogin(getContext(), new AutoLoginController.AutoLoginListener() {
                @Override
                public void onLoginSuccess() {
                    refreshThreads();
                }

                @Override
                public void onLoginFailed() {
                    restartLauncher(true);
                    getHostActivity().finish();
                }

                @Override
                public void onLoginAttempt() {
                    openActivityForResult(AutoLoginActivity.class, 41, null);
                }
            });
        } else {
            restartLauncher(true);
            getHostActivity().finish();
        }
    }

    @Override
    public void onThreadsLoaded(List<ThreadModel> threads) {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("FragmentChat", "dataset changed");
                refreshLayout.setRefreshing(false);

                // Hides the retry panel only after a load that followed an error.
                if(pendingRefresh) {
                    pendingRefresh = false;

                    hideRetry();
                }

                if (adapter != null) {
                    adapter.setThreads(threads);

                    // The count after setThreads decides the view: zero hides the list and shows
                    // the empty view, otherwise the reverse.
                    if (adapter.getItemCount() == 0) {
                        refreshLayout.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        refreshLayout.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Called on the callback's thread right after posting, not inside the runnable.
        StatusWatcher.getInstance().refresh(getHostActivity(), this);
    }

    @Override
    public void onNewMessagesCount(int count) {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The count is stored in the application model first, because refreshCounters is
                // then called on it. The cast assumes the host is a NavigationDrawerActivity.
                ApplicationModel.getInstance().setNewMessages(count);

                ((NavigationDrawerActivity) getHostActivity()).refreshCounters();
            }
        });
    }

    @Override
    public void onRefresh() {
        Log.e("FragmentChat", "onRefresh()");

        refreshThreads();
    }

    protected void refreshThreads() {
        presenter.refresh();

        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Read Messages", "refresh", "messages", 0);
    }

    //FRAGMENT
    private void bindViews(View view) {
        emptyView = view.findViewById(R.id.empty);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.app_theme));
        // The spinner starts on because onReady starts a load right after the views are bound.
        refreshLayout.setRefreshing(true);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycleview);

        setupRecyclerView(recyclerView);

        retryLayout = (LinearLayout) view.findViewById(R.id.retry_layout);
        retryButton = (Button) view.findViewById(R.id.retry_button);
        UiUtils.setButtonFont(getHostActivity(), retryButton, 0);
        UiUtils.setTextViewFont(getHostActivity(), (TextView) view.findViewById(R.id.retry_body_text), 0);
    }


    private void setupRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getHostActivity());

        recyclerView.setLayoutManager(layoutManager);

        // EndlessScrollListener calls onLoadMore with the page to fetch. Its paging state is
        // cleared in onActivityResult before a reload from the top.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadNextPage(page);
            }
        };

        // Starts with an empty list; thread lists arrive later through onThreadsLoaded.
        adapter = new ThreadListAdapter(getHostActivity(), new ArrayList<ThreadModel>(), this, "");

        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(scrollListener);


    }

    @Override
    public void onItemAction(int section, int position) {

        Log.e("FragmentChat","onItemClicked: " + position);

        // Positions beyond the current thread list are ignored, and section is not used.
        if (adapter !=null && adapter.getThreads().size() > position) {
            openThread(adapter.getThreads().get(position));

            AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Read Messages", "select_message", "", 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is handed to AutoLoginController, not only request code 41.
        AutoLoginController.INSTANCE.handleLoginResult(requestCode);

        // Code 12 is the one openThread uses. When the messages model is dirty on return, the list
        // scrolls to the top, paging restarts, and threads are reloaded.
        if(requestCode == 12) {
            if (ApplicationModel.getInstance().getMessagesModel().isDirty()) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);

                scrollListener.reset();

                refreshThreads();
            }
        }
    }

    /**
     * nextPage is called before onReady starts the load. The spinner stays on until
     * onThreadsLoaded or onError turns it off.
     */
    private void loadNextPage(int page) {
        Log.e("FragmentChat", "downloadNextPage " + page);

        presenter.nextPage();

        refreshLayout.setRefreshing(true);

        presenter.onReady();
    }

    private void showRetry() {
        pendingRefresh = true;

        retryLayout.setVisibility(View.VISIBLE);

        // The listener is set again on each call, replacing the earlier one.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoad();
            }
        });
    }

    private void hideRetry() {
        retryLayout.setVisibility(View.GONE);
    }

    /**
     * The panel stays visible here. It is hidden by the next successful load through
     * pendingRefresh.
     */
    private void retryLoad() {
        refreshLayout.setRefreshing(true);

        presenter.onReady();
    }

    protected void openThread(ThreadModel thread) {
        Log.d("FragmentChat", "showMessageView");

        // Request code 12 is checked in onActivityResult to decide whether to reload.
        openActivityForResult(MessageActivity.class, 12, presenter.createMessageBundle(thread));
    }

    @Override
    public void onPayloadChanged(PushPayload notificationPayload) {
        Log.e("FragmentChat", "updateViewFromNotification: " + notificationPayload.getType() + " " + notificationPayload.isHotlist());
        // Only hotlist payloads refresh. The host check skips the refresh when the fragment is not
        // attached.
        if (!notificationPayload.isHotlist()) return;

        if (getHostActivity() != null) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    presenter.refresh();
                }
            });
        }
    }
}
