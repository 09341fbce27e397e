/*
 * Shows the hotlist screen: a horizontal gallery of admirers, visible only to premium users, and a
 * grid of favourites, both built from the presenter's hotlist model. HotlistPresenter is created
 * in onCreate and asked for data in onCreateView and on each reload. It answers through
 * showUserLists, which copies both lists from the model and, on the UI thread, builds the gallery
 * and grid once until reloadData clears viewsInitialised. A connection error opens a dialog with
 * id 10 whose positive answer reloads. An authorisation error logs the user out and tries
 * auto-login before falling back to restarting the launcher.
 */
package com.sellalin.playboytvchat.user_managment.hotlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.playboytvchat.base.BaseFragment;
import com.sellalin.playboytvchat.login.AutoLoginActivity;
import com.sellalin.playboytvchat.login.AutoLoginController;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.HorizontalListView;
import com.sellalin.playboytvchat.ui.UserGalleryAdapter;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.List;

public class FragmentHotlist extends BaseFragment implements HotlistContract.HotlistView {

	// Model Data
	private List<UserModel> admirers = null;
	private List<UserModel> favourites = null;
	private int pageNumber = 1;

	private UserGalleryAdapter hotlistAdapter;
	private UserGalleryAdapter admirersAdapter;
	private HotlistPresenter presenter;

	private ProgressBar progressBar;
	private HorizontalListView admirersGallery;
	private LinearLayout loadingMoreLayout;
	private GridView gridView;

	/**
	 * Guards updateView so the gallery and grid adapters are built once per load; set true right
	 * after that build.
	 */
	private boolean viewsInitialised = false;
	private boolean loadingMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("FragmentHotlist", "onCreate");
		// Created here so it already exists when onCreateView calls onReady on it.
		presenter = new HotlistPresenter(this);
		presenter.onAttach();
	}

	// Inflate the layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("FragmentHotlist", "onCreateView");

		View rootView = inflater.inflate(R.layout.user_hotlist, container, false);

		// Hide the header
		LinearLayout headerLayout = rootView.findViewById(R.id.header);
        headerLayout.setVisibility(View.GONE);

        // Views are looked up before onReady so the presenter's later callback finds progressBar,
        // gridView and the gallery already assigned.
        initViews(rootView);
		presenter.onReady();

		return rootView;
	}

	@Override
	public void onResume(){
		super.onResume();

	    Log.d("FragmentHotlist", "onResume");

	    presenter.onResume();

	    // show upgrade banner
		if(getView()!=null)
			showPremiumBanner(getView(), R.drawable.upgrade_banner_followers, "from_followers");

	}

	@Override
	public void onCallEnded(){
	    getUiActivity().runOnUiThread(new Runnable() {
	        public void run() {
	        	progressBar.setVisibility(View.VISIBLE);
	        }
	      });
	}

	@Override
	public void onDisconnected(){
	    getUiActivity().runOnUiThread(new Runnable() {
	        public void run() {
	            	progressBar.setVisibility(View.GONE);
	        }
	      });
	}

	@Override
	public Activity getUiActivity() {
		return getHostActivity();
	}

	@Override
	public void refresh() {
		reloadData();
	}

	protected void reloadData() {
		// Clearing the flag lets the next updateView rebuild the gallery and grid. Without it,
		// later data only hides the progress bar.
		viewsInitialised = false;
		presenter.onReady();
	}

	/**
	 * Only finds views, sets fonts and records a hotlist screen view; adapters are attached later
	 * in updateView once data arrives.
	 */
	private void initViews(View rootView) {

		TextView headerText = rootView.findViewById(R.id.hotlist_header_text);
		UiUtils.setTextViewFont(getHostActivity(), headerText, 1);
		TextView emptyTitle = rootView.findViewById(R.id.user_hotlist_empty_title);
		UiUtils.setTextViewFont(getHostActivity(), emptyTitle, 1);
		TextView emptyBody = rootView.findViewById(R.id.user_hotlist_empty_body);
		UiUtils.setTextViewFont(getHostActivity(), emptyBody, 0);

		admirersGallery = rootView.findViewById(R.id.admirers_gallery);

		gridView = rootView.findViewById(R.id.gridview);
		loadingMoreLayout = rootView.findViewById(R.id.loading_more_layout);
		progressBar = rootView.findViewById(R.id.main_progress_bar);

		// Analytics tracking
		AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackView("hotlist");
	}

	// show the admirers count header, hidden when there are no admirers
	private void initAdmirersHeader(View rootView, boolean isPremium) {
		Log.e("FragmentHotlist", "initialiseAdmirersHeader");
		TextView headerText = rootView.findViewById(R.id.admirers_header_text);
		UiUtils.setTextViewFont(getHostActivity(), headerText, 1);
		Integer numberOfAdmirers = presenter.getHotlistModel().getHotlistedCount();
		Log.i("FragmentHotlist", "admirers count: " + numberOfAdmirers);
		// Hidden when the count is null or 0. A count of 1 picks the singular string and any
		// larger count the plural, and the whole label is upper-cased, e.g. 3 followed by the
		// plural string.
		if(numberOfAdmirers!=null && numberOfAdmirers>0) {
			String strAdmirer = numberOfAdmirers==1 ? getString(R.string.admirer) : getString(R.string.admirers);
			headerText.setText((numberOfAdmirers + " " + strAdmirer).toUpperCase());
			headerText.setVisibility(View.VISIBLE);
		}else {
			headerText.setVisibility(View.GONE);
		}
	}

	private void initAdmirersGallery(View rootView) {
		// Does nothing until the presenter has a user. The header is then refreshed for premium
		// and non-premium users alike, while the gallery and its arrow appear only for premium
		// users.
		if(presenter.getUserModel2() != null) {
			ImageView arrow = rootView.findViewById(R.id.gallery_btn);
			boolean isPremium = presenter.getUserModel2().isPremium();
			if (isPremium) {
				String photosPath = presenter.getDataModel() != null ? presenter.getDataModel().getPhotosPath() : null;
				// show admirers gallery
				admirersAdapter = new UserGalleryAdapter(getHostActivity(), admirers, photosPath);
				admirersAdapter.setFixedWidth(true);
				admirersGallery.setVisibility(View.VISIBLE);
				// The arrow to the full admirers screen appears only past four entries, e.g. 5
				// admirers show it and 4 do not.
				if (admirers.size() > 4) {
					arrow.setVisibility(View.VISIBLE);
					arrow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openActivity(UserAdmirersActivity.class, null);
						}
					});
				} else
					arrow.setVisibility(View.GONE);

				admirersGallery.setAdapter(admirersAdapter);

				admirersGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {

						Log.d("FragmentHotlist", "item click at position " + position);

						// The position is checked against the current list size; out of range, an
						// error toast is shown instead of opening a profile.
						if (admirers.size() > position) {
							openMemberProfile(admirers.get(position), presenter.getDataModel());
							// Analytics tracking
							AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Browse Profiles", "view_profile", "from_followers", 0);
						} else {
							showToast(getString(R.string.error), Toast.LENGTH_SHORT);
						}
					}
				});
			} else {
				admirersGallery.setVisibility(View.GONE);
				arrow.setVisibility(View.GONE);
			}
			initAdmirersHeader(rootView, isPremium);
		}
	}

	private void initFavouritesGrid() {
		String photosPath = presenter.getDataModel()!=null ? presenter.getDataModel().getPhotosPath() : null;

		hotlistAdapter = new UserGalleryAdapter(getHostActivity(), favourites, photosPath);

		gridView.setAdapter(hotlistAdapter);

		// The empty-state layout is shown for an empty favourites list and hidden otherwise;
		// without a fragment view neither happens.
		if(favourites.size()>0){
			if(getView()!=null)
				hideView(getView(), R.id.empty_layout, false);
		}else{
			if(getView()!=null)
				showView(getView(), R.id.empty_layout, false);
		}

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {

				Log.d("FragmentHotlist", "item click at position " + position);

				if(favourites.size()>position) {
					openMemberProfile(favourites.get(position), presenter.getDataModel());
					// Analytics tracking
					AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Browse Profiles", "view_profile", "from_favourites", 0);
				}else{
					showToast(getString(R.string.error), Toast.LENGTH_SHORT);
				}

			}
		});

	}

	@Override
	  public void onError(final Exception e, final String errorCode) {


		// Dialog id 10 ties this dialog to onAlertPositive, where a positive answer reloads the
		// data.
		getHostActivity().runOnUiThread(new Runnable() {
			public void run() {
					String title = getString(R.string.app_name);
					String body = getString(R.string.connection_error_retry);
					String negativeLabel = getString(R.string.retry);
					String positiveLabel = getString(R.string.close);
					showAlertDialog(10, title, body, negativeLabel, positiveLabel);
			}
		});

	  }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handle auto-login completion
		AutoLoginController.INSTANCE.handleLoginResult(requestCode);
	}

	@Override
	public void showAuthorisationError() {
		Log.e("FragmentHotlist", "onAuthorisationException");
		// handleLoginRequired is posted to the UI thread because it touches the host activity and
		// opens activities.
		getHostActivity().runOnUiThread(this::handleLoginRequired);
	}

	private void handleLoginRequired() {
		// The user is logged out in every case; the access setting then decides between an
		// auto-login attempt and restarting the launcher.
		logoutUser();

		// Auto-login is only attempted when access is allowed
		if (SettingsHolder.Companion.getAccess(getHostActivity()).isAllowed()) {
			// Attempt auto-login
			AutoLoginController autoLoginController = AutoLoginController.INSTANCE;
			autoLoginController.attemptAutoLogin(getContext(), new AutoLoginController.AutoLoginListener() {
				@Override
				public void onLoginSuccess() {
					// Reload this fragment's data
					reloadData();
				}

				@Override
				public void onLoginFailed() {
					restartLauncher(true);
					getHostActivity().finish();
				}

				@Override
				public void onLoginAttempt() {
					// Request code 41 starts the login screen; its result comes back through
					// onActivityResult, which hands the request code to AutoLoginController.
					openActivityForResult(AutoLoginActivity.class, 41, null);
				}
			});
		} else {
			restartLauncher(true);
			getHostActivity().finish();
		}
	}

	@Override
	public void showUserLists(List<UserModel> admirers, List<UserModel> favourites) {
		updateView(admirers, favourites);
	}

	/**
	 * Replaces the references that the initialisers and click listeners read; the lists themselves
	 * are not copied.
	 */
	public void setUserLists(List<UserModel> admirers, List<UserModel> favourites){
		this.admirers = admirers;
		this.favourites = favourites;
	}

	protected void updateView(List<UserModel> admirers, List<UserModel> favourites) {

		// The lists come from the presenter's hotlist model, not from the arguments: admirers from
		// getHotlisted and favourites from getHotlist. They are stored before posting to the UI
		// thread, so the click listeners read these same references.
		Log.d("FragmentHotlist", "updateView()");

		// set local user list
		setUserLists(presenter.getHotlistModel().getHotlisted(), presenter.getHotlistModel().getHotlist());

		getHostActivity().runOnUiThread(new Runnable() {
			public void run() {

				// hide the progressbar
				progressBar.setVisibility(View.GONE);

				// The gallery needs the fragment's root view and is skipped when that view is
				// gone, while the grid is still built and the flag still set.
				if (!viewsInitialised) {
					Log.d("FragmentHotlist", "initialise all views");
					if(getView()!=null)
						initAdmirersGallery(getView());
					initFavouritesGrid();
					viewsInitialised = true;
				}
			}
		});

	}

	@Override
	protected void onAlertPositive(int id) {

		// Id 10 is the connection-error dialog from onError; any other id is ignored here.
		if (id == 10) {
			reloadData();
		}
	}

	@Override
	protected void onAlertNegative(int id) {
	}

}
