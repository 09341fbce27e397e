/*
 * Searches users by profile name as the user types and pages through the results in a list. Each
 * text change resets the page and result model and records the time. A one-second CountDownTimer,
 * started in onResume and cancelled in onPause, runs performSearch once typing pauses.
 * performSearch sends the request through DocumentController or FlirtController depending on the
 * API setting, with a MemberParser filling memberModel. onDocumentReady or onDocumentError then,
 * on the UI thread, updates the list or shows a retry row, while the searching flag blocks a
 * second request until one of them is called.
 */
package com.sellalin.playboytvchat.browse;

import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.MemberParser;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.MemberModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.UserFilterModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.UserSearchAdapter;
import com.sellalin.playboytvchat.utils.PhotoPathHelper;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.List;

public class SearchUserActivity extends BaseActivity implements AbsListView.OnScrollListener{

    private ListView listView;
	private UserSearchAdapter adapter;
	private  MemberModel memberModel;
	/**
	 * 1-based page sent with each request; reset to 1 on every text change and raised by onScroll.
	 */
	private int page = 1;
	private boolean hasMore = false;
	private CountDownTimer countDownTimer;
	private String searchText;
	private int searchLength;
	/**
	 * SystemClock uptime of the last keystroke; 0 means no typing is waiting to be searched.
	 */
	private long lastInputTime;
	/**
	 * Stays false until the first results arrive, so onScroll ignores the scroll events of the
	 * empty list.
	 */
	private boolean resultsLoaded = false;
	/**
	 * Item count seen when the page was last advanced; the page moves on only after the list grows
	 * past it.
	 */
	private int lastTotalItems = 0;
	private boolean readyToLoadMore = true;
	private boolean hasError = false;
	private LinearLayout loadMoreLayout;
	private Button retryButton;
	private ProgressBar loadingProgress;
	private TextView loadMoreButton;
	private ProgressBar searchProgress;
	private EditText searchEditText;
	private boolean searching;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SearchUserActivity", "onCreate");
		// When relaunchIfDead reports true, the rest of the setup is skipped.
		if (relaunchIfDead()) {
			return;
		}

		prepareWindow();

        setContentView(R.layout.search_user);

        listView = (ListView) findViewById(R.id.listview);
		loadMoreLayout = (LinearLayout) findViewById(R.id.loading_more_layout);
		retryButton = (Button) this.findViewById(R.id.btn_retry);
		loadingProgress = (ProgressBar) this.findViewById(R.id.progress_bar);
		loadMoreButton = (TextView) this.findViewById(R.id.more_button);
		searchProgress = (ProgressBar) this.findViewById(R.id.search_user_progressbar);

		UiUtils.setTextViewFont(this, retryButton, 0);
		UiUtils.setTextViewFont(this, loadMoreButton, 0);

		memberModel = new MemberModel();

		searchEditText = (EditText) findViewById(R.id.search_user_edittext);
		UiUtils.setTextViewFont(this, searchEditText, 0);
		TextView cancelButton = (TextView) findViewById(R.id.search_user_btn_cancel);
		UiUtils.setTextViewFont(this, cancelButton, 0);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setupResultList();
		addSearchTextListener();
    }

	@Override
	protected void onPause() {
		super.onPause();

		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A fresh timer is created on each resume because onPause cancelled the previous one.
		onRegistered();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (adapter != null) {
			adapter.releaseBitmaps();
		}
	}
	
	// Polls once a second and starts a search when the user has stopped typing for a while
	private void onRegistered() {

		// Runs for 50 minutes (50 * 60 * 1000 ms) with a tick every 1000 ms, and onFinish starts a
		// new one, so polling continues while the screen is resumed.
		countDownTimer = new CountDownTimer(50 * 60 * 1000, 1000) {

			@Override
			public void onTick(long l) {
				long now = SystemClock.uptimeMillis();
				// Needs at least 3 characters and pending input. Example: "ann" typed at uptime
				// 10,000 gives 1,000 ms at 11,000 (still writing) and 2,000 ms at 12,000, which is
				// over 1,800, so the search starts.
				if (searchLength > 2
						&& lastInputTime != 0) {
					if (now - lastInputTime > 1800) {
						Log.e("SearchUserActivity", "Do Username Search");
						performSearch();
					} else {
						Log.e("SearchUserActivity", "Still writing");
					}
				}
			}

			@Override
			public void onFinish() {
				onRegistered();
			}
		}.start();
	}

	private void performSearch() {
		if (searching) {
			Log.e("SearchUserActivity", "Already searching");
			return;
		}

		searchProgress.setVisibility(View.VISIBLE);
		// Clearing the input time makes the timer fire only once per pause in typing.
		lastInputTime = 0;
		StringBuilder builder = new StringBuilder();
		builder.append("users/browse?");
		builder.append("page=")
				.append(page);
		//filter model
		UserFilterModel model = BaseActivity.loadUserFilterModel(this);
		// The trimmed search text is added to the saved filters as the username.
		model.setUsername(searchText.trim());
		String filters = model.toString();
		Log.e("SearchUserActivity", "Filters: " + filters);
		builder.append(filters);

		// The new API ignores the filters. For example, "ann" on page 2 requests
		// users/search/?profilename=ann&page=2&limit=30, with the name URI-encoded.
		if (SettingsHolder.Companion.getInstance(this).useNewApi()) {
			String urlFilter = "users/1?filterBy=" + filters;
			urlFilter = "users/search/?profilename=" + Uri.encode(searchText.trim());
			urlFilter += "&page=" + page;
			urlFilter += "&limit=" + 30;
			// The same memberModel is passed for every page until the text changes, so its user
			// list is what the adapter shows.
			DocumentController.getInstance().parseDocument(this, this, urlFilter, new MemberParser(memberModel));
		} else {
			FlirtController.newInstance().loadDocument(this, this, builder
					.toString(), new MemberParser(memberModel));
		}

		// Cleared again only in onDocumentReady or onDocumentError.
		searching = true;
	}

	private void addSearchTextListener() {
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				Log.e("SearchUserActivity", "onTextChanged: " + s + " Char Counter: " + count);
				// A new model and page 1 make the next results replace the old ones instead of
				// adding to them.
				page = 1;
				memberModel = new MemberModel();
				searchText = s.toString();
				searchLength = searchText.length();
				lastInputTime = SystemClock.uptimeMillis();
			}
		});
	}
	
	private void setupResultList() {

		adapter = new UserSearchAdapter(this, new ArrayList<UserModel>(), PhotoPathHelper.getPhotosPath(ApplicationModel.getInstance().getDataModel()));
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.d("SearchUserActivity", "onGridItemClick " + position);

				List<UserModel> users = adapter.getUsers();
				// Bounds check against the adapter's current list before opening the profile.
				if (users.size() > position) {
					openMemberProfile(users.get(position), ApplicationModel.getInstance().getDataModel());
				}
			}
		});
	}
	
	private void onSearchResultsLoaded() {
		resultsLoaded = true;

		setLoadingVisible(false);

		if (adapter != null) {
			this.updateHasMore(memberModel);
			// The adapter receives the model's whole user list, including any earlier pages
			// gathered for the same text.
			adapter.setUsers(memberModel.getUsers());

			if (adapter.getCount() == 0) {
				showEmptyState();
			} else {
				hideView(R.id.search_user_empty_layout, false);
			}
		}

	}

	private void showEmptyState() {
		showView(R.id.search_user_empty_layout, false);

		TextView title = (TextView) this.findViewById(R.id.search_user_empty_title);
		UiUtils.setTextViewFont(this, title, 0);
	}

	private void setLoadingVisible(boolean visible) {
		if (visible) {
			loadMoreLayout.setVisibility(View.VISIBLE);

			if (hasError) {
				loadingProgress.setVisibility(View.GONE);
				loadMoreButton.setText(getString(R.string.unable_to_connect));
				retryButton.setVisibility(View.VISIBLE);
				// Retry clears the error and repeats the request for the same page.
				retryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hasError = false;
						performSearch();
					}
				});
			} else {
				loadMoreButton.setText(getString(R.string.loading));
				retryButton.setVisibility(View.GONE);
				loadingProgress.setVisibility(View.VISIBLE);
			}
		} else {
			loadMoreLayout.setVisibility(View.GONE);
		}
	}

	private void updateHasMore(MemberModel model) {
		hasMore = false;

		if (model != null && model.getAllUsers() != null) {
			// More pages exist while the server's total is above the users collected; for example,
			// 45 total with 30 collected gives true.
			if (model.getAllUsers() > model.getUsers().size()) {
				hasMore = true;
			}
		}

		Log.d("SearchUserActivity", "There is more = " + hasMore);
	}

	@Override
	public void onDocumentReady(String url) {
		Log.e("SearchUserActivity", "handleDocumentParsed " + url);
		// The flag is cleared immediately, and the view updates are posted to the UI thread with
		// runOnUiThread.
		searching = false;
		SearchUserActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				searchProgress.setVisibility(View.GONE);
				onSearchResultsLoaded();

			}
		});
	}

	@Override
	public void onDocumentError(String url, Exception exception) {
		Log.e("SearchUserActivity", "handleDocumentParseError " + url);
		searching = false;
		SearchUserActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				searchProgress.setVisibility(View.GONE);
				// The error must be set before setLoadingVisible so the row shows the retry button
				// and not the loading text.
				hasError = true;
				setLoadingVisible(true);
			}
		});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!resultsLoaded || isFinishing()) {
			return;
		}

		// Once the list has grown past the last recorded count, the next page number is prepared
		// and the load is armed.
		if (readyToLoadMore && totalItemCount > lastTotalItems) {
			readyToLoadMore = false;
			lastTotalItems = totalItemCount;
			page++;
		}

		if (!readyToLoadMore) {
			// The bottom has been reached; for example, 30 items with 10 visible starting at index
			// 20 gives 30 - 10 <= 20, so the next page is requested.
			if ((totalItemCount - visibleItemCount) <= firstVisibleItem) {
				Log.d("SearchUserActivity", "ready to load more");

				setLoadingVisible(true);

				performSearch();

				readyToLoadMore = true;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

}
