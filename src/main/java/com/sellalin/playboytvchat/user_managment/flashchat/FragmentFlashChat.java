/*
 * Shows the user's flash chats as a pull-to-refresh, endlessly scrolling list and routes taps on
 * them. It creates a FlashChatPresenter in onCreate, starts the first load in onCreateView, and
 * acts as the presenter's ChatView: onCallEnded and onDisconnected drive the spinner,
 * onChatsLoaded renders the list, onError shows a retry panel, and onAuthorisationError logs the
 * user out and tries auto-login. Scrolling to the end asks for the next page. Swipes, flash-chat
 * push notifications, a return from the photo viewer and resuming after more than ten seconds all
 * reload from page 1. Callbacks that touch views are posted to the UI thread.
 */
package com.sellalin.playboytvchat.user_managment.flashchat;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BaseFragment;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.login.AutoLoginActivity;
import com.sellalin.playboytvchat.login.AutoLoginController;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.push_notification.NotificationsUpdater;
import com.sellalin.playboytvchat.push_notification.PushObserver;
import com.sellalin.playboytvchat.push_notification.PushPayload;
import com.sellalin.playboytvchat.ui.EndlessScrollListener;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentFlashChat extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ProgressListener, PushObserver, FlashChatContract.ChatView {

    private RecyclerView chatList;
    private SwipeRefreshLayout refreshLayout;

    private EndlessScrollListener scrollListener;
    private FlashChatAdapter adapter;
    /**
     * Time of the last successful load in milliseconds, which onResume uses to decide whether the
     * list is stale.
     */
    private long lastRefreshTime;
    private RelativeLayout listLayout;
    private LinearLayout emptyLayout;
    /**
     * Set while a load has failed, so the next successful render hides the retry panel.
     */
    private boolean retryPending = false;
    private LinearLayout retryLayout;
    private Button retryButton;
    /**
     * True once a list has rendered. onResume auto-refreshes only then, and openChat clears it
     * before opening the photo viewer so that onActivityResult handles the return instead.
     */
    private boolean chatsLoaded = false;
    private boolean needsRefresh = false;
    private FlashChatPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new FlashChatPresenter(this);
        // onAttach resets the chats model, so it must run before the first onReady in
        // onCreateView.
        presenter.onAttach();
        // Registered under 'FragmentFlashChat' and removed under the same key in onDestroy.
        NotificationsUpdater.getInstance().register("FragmentFlashChat", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_flashchat, container, false);
        bindViews(rootView);
        // bindViews must come first, because the presenter's callbacks use refreshLayout and the
        // adapter it creates.
        presenter.onReady();
        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackView("flashchat");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chatsLoaded) {
            // Example: resumed 12000 ms after the last load, 12000 > 10000, so the spinner shows
            // and the list reloads from page 1; at 8000 ms nothing happens.
            long refreshInterval = System.currentTimeMillis() - lastRefreshTime;
            if (refreshInterval > 10000) {
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with onAttach and the push registration in onCreate.
        presenter.onDetach();
        NotificationsUpdater.getInstance().unregister("FragmentFlashChat", this);
    }


    @Override
    public void onError(Exception ex, String message) {
        // The flag is set before posting so that a later successful render hides the panel.
        retryPending = true;
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRetry();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onChatsLoaded(final List<FlashChatModel> chatModels) {
        // The timestamp and flag are set on the calling thread; only the rendering is posted to
        // the UI thread.
        lastRefreshTime = System.currentTimeMillis();
        retryPending = false;

        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderChats(chatModels);
            }
        });
    }

    @Override
    public void onCallEnded() {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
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
    public void onAuthorisationError() {
        Log.e("FragmentFlashChat", "onAuthorisationException");
        // Logout, auto-login and any activity start all run on the UI thread.
        getHostActivity().runOnUiThread(() -> handleAuthorisation());
    }

    private void handleAuthorisation() {
        logoutUser();
        // With auto-login enabled, success reloads the list, failure restarts the launcher and
        // closes this activity, and a required login screen opens AutoLoginActivity with request
        // code 41. Without auto-login the launcher restart happens at once.
        if (SettingsHolder.Companion.getInstance(getHostActivity()).isAutoLoginEnabled()) {
            AutoLoginController.INSTANCE.attemptAutoLogin(getContext(), new AutoLoginController.AutoLoginListener() {
                @Override
                public void onLoginSuccess() {
                    FragmentFlashChat.this.onRefresh();
                }

                @Override
                public void onLoginFailed() {
                    FragmentFlashChat.this.restartLauncher(true);
                    getHostActivity().finish();
                }

                @Override
                public void onLoginAttempt() {
                    FragmentFlashChat.this.openActivityForResult(AutoLoginActivity.class, 41, null);
                }
            });
        } else {
            FragmentFlashChat.this.restartLauncher(true);
            getHostActivity().finish();
        }
    }

    private void bindViews(View rootView) {
        listLayout = (RelativeLayout) rootView.findViewById(R.id.flashchat_list_layout);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.flashchat_empty);
        chatList = (RecyclerView) rootView.findViewById(R.id.flashchat_fragment_recycleview);
        setupRecyclerView(chatList);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.app_theme));
        refreshLayout.setOnRefreshListener(this);
        // The spinner is on from the start because onCreateView begins the first load right after
        // binding.
        refreshLayout.setRefreshing(true);
        retryLayout = (LinearLayout) rootView.findViewById(R.id.retry_layout);
        retryButton = (Button) rootView.findViewById(R.id.retry_button);
        UiUtils.setButtonFont(getHostActivity(), retryButton, 0);
        UiUtils.setTextViewFont(getHostActivity(), (TextView) rootView.findViewById(R.id.retry_body_text), 0);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getHostActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The listener calls onLoadMore when scrolling nears the end. Its page number is only
        // logged, because the presenter keeps its own counter.
        scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                downloadNextPage(page);
            }
        };
        // The adapter starts empty and renderChats supplies the list later; this fragment receives
        // row taps through onItemAction.
        adapter = new FlashChatAdapter(getHostActivity(), new ArrayList<FlashChatModel>(), this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to AutoLoginController first. Request 25 is the photo viewer opened by
        // openChat, and its return reloads the list from page 1.
        AutoLoginController.INSTANCE.handleLoginResult(requestCode);
        if (requestCode == 25) {
            refreshLayout.setRefreshing(true);
            onRefresh();
            needsRefresh = true;
        }
    }

    public void downloadNextPage(int page) {
        Log.e("FragmentFlashChat", "downloadNextPage " + page);
        // nextPage only raises the counter; onReady then requests that page, and its chats join
        // those already loaded.
        presenter.nextPage();
        refreshLayout.setRefreshing(true);
        presenter.onReady();
    }

    @Override
    public void onRefresh() {
        Log.e("FragmentFlashChat", "onRefresh()");
        // Resetting the scroll listener lets endless paging start again from the first page that
        // presenter.refresh reloads.
        scrollListener.reset();
        presenter.refresh();
    }

    private void renderChats(List<FlashChatModel> chats) {
        chatsLoaded = true;
        refreshLayout.setRefreshing(false);
        if (retryPending) {
            retryPending = false;
            hideRetry();
        }
        adapter.setFlashChats(chats);
        adapter.notifyDataSetChanged();
        // An empty result swaps the list for the empty-state layout; any chats bring the list
        // back.
        if (chats.size() == 0) {
            listLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            listLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemAction(int id, int position) {
        if (id == R.id.flashchat_row_layout) {
            // The position is checked against the adapter's list, so a tap on a stale row does
            // nothing.
            if (adapter != null && adapter.getFlashChats().size() > position) {
                FlashChatModel flashChat = (FlashChatModel) adapter.getFlashChats().get(position);
                openChat(flashChat);
            }
        }
    }

    private void openChat(FlashChatModel chat) {
        String savedView = chat.getView();
        long myId = 0;
        // myId stays 0 when logged out, and the 'myId != 0' test keeps a sender id of 0 from
        // matching.
        if (BaseActivity.isLoggedIn()) {
            myId = ApplicationModel.getInstance().getLoginModel().getUserModel().getId();
        }
        // There are three cases: a chat the user sent opens the recipient's profile, a received
        // chat already viewed opens the sender's profile, and an unviewed received chat opens the
        // photo viewer with request code 25.
        if (chat.getSenderId() == myId && myId != 0) {
            presenter.openProfile(chat, false);
            AnalyticsTracker.getInstance(getHostActivity().getApplication(),getHostActivity())
                    .trackEvent("Browse Profiles", "view_profile", "from_flashchat", 0);
        } else {
            if (chat.hasBeenViewed()) {
                presenter.openProfile(chat, true);
                AnalyticsTracker.getInstance(getHostActivity().getApplication(),getHostActivity())
                        .trackEvent("Browse Profiles", "view_profile", "from_flashchat", 0);
            } else {
                // Cleared so that onResume does not reload on return; onActivityResult handles the
                // reload instead.
                chatsLoaded = false;
                Bundle data = new Bundle();
                data.putSerializable("DATA", chat);
                openActivityForResult(FlashChatPhotoActivity.class, 25, data);
            }
        }
        // This read event is sent for every opened chat, whichever branch ran above.
        AnalyticsTracker.getInstance(getHostActivity().getApplication(),getHostActivity()).
                trackEvent("Read Messages", "read_flashchat_message", "", 0);
        Log.e("FragmentFlashChat", "flashView: " + savedView);
    }

    @Override
    public void openProfile(UserModel profile, DataModel data) {
        openMemberProfile(profile, data);
    }

    private void showRetry() {
        retryPending = true;
        retryLayout.setVisibility(View.VISIBLE);
        // The listener is set again each time the panel shows, replacing the previous one.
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


    private void retryLoad() {
        refreshLayout.setRefreshing(true);
        // Retries the same page without resetting the page number or the model.
        presenter.onReady();
    }

    @Override
    public void onPayloadChanged(PushPayload payload) {
        Log.e("FragmentFlashChat", "updateViewFromNotification: " + payload.getType() + " " + payload.isFlashChat());
        // Only flash-chat pushes trigger a reload, and only while the fragment has a host
        // activity; the reload starts from page 1.
        if (payload.isFlashChat() && getHostActivity() != null) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    presenter.refresh();
                }
            });
        }
    }
}
