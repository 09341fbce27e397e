/*
 * Runs the app's main screen: a navigation drawer whose items swap screens (fragments) into the
 * inner content frame, under a header that shows the logged-in member's name, age and location,
 * VIP button and photo. onCreate builds the drawer, starts billing, shows the browse screen, then
 * routes an optional "DESTINATION" intent code to another screen, a pushed member profile or a
 * separate activity. showFragment sets currentFragment and mapsShown. onPrepareOptionsMenu reads
 * these to pick toolbar actions, and the menu, permission and activity-result handlers use them to
 * forward events to the shown fragment. Billing callbacks reach the buy-points screen only through
 * billingListener, which is cleared whenever another screen is shown. startCallFlow fills the
 * shared AppSession before launching the call-flow activity.
 */
package com.sellalin.playboytvchat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.locale.PhoneUtils;
import com.sellalin.nas.model.AppSession;
import com.sellalin.nas.model.NasUserModel;
import com.sellalin.nas.model.NasUserProfileModel;
import com.sellalin.nas.ui.BaseCallFlowFullActivity;
import com.sellalin.playboytvchat.billing.BillingListener;
import com.sellalin.playboytvchat.billing.UserActionListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BaseFragment;
import com.sellalin.playboytvchat.base.BaseFragmentActivity;
import com.sellalin.playboytvchat.browse.BrowseCallback;
import com.sellalin.playboytvchat.browse.FragmentBrowseTabHolder;
import com.sellalin.playboytvchat.browse.SearchUserActivity;
import com.sellalin.playboytvchat.buzz.FragmentBuzz;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.iap.MarketKeyProvider;
import com.sellalin.playboytvchat.livechat.FragmentMaleforceLiveChat;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.model.AddressLocationModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.user_managment.profile.UserDownloader;
import com.sellalin.playboytvchat.points.FragmentBuyPoints;
import com.sellalin.playboytvchat.top_rated.FragmentTopRated;
import com.sellalin.playboytvchat.ui.CircleImageView;
import com.sellalin.playboytvchat.user_managment.albums.FragmentMyAlbums;
import com.sellalin.playboytvchat.user_managment.chat.FragmentChat;
import com.sellalin.playboytvchat.user_managment.flashchat.FragmentFlashChat;
import com.sellalin.playboytvchat.user_managment.hotlist.FragmentHotlist;
import com.sellalin.playboytvchat.user_managment.premium.PremiumUpgradeActivity;
import com.sellalin.playboytvchat.user_managment.profile.FragmentUserProfile;
import com.sellalin.playboytvchat.utils.ActivityResolver;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;

/**
 * The activity handles drawer item clicks itself, receives member clicks and browse/map tab
 * changes from its screens, and is the billing handler that BillingProcessor reports to.
 */
public class NavigationDrawerActivity extends BaseFragmentActivity
		implements NavigationView.OnNavigationItemSelectedListener, UserActionListener, BrowseCallback, BillingProcessor.IBillingHandler {
	/**
	 * Fragment created by the last showFragment call. It is null after a failed creation or a
	 * login redirect, and the menu and permission handlers skip it then. Those handlers cast it to
	 * BaseFragment, so each screen shown here is expected to extend it.
	 */
	private Fragment currentFragment;
	/**
	 * Last checked drawer item, kept so it can be unchecked when the profile (which has no drawer
	 * item) is opened from the header.
	 */
	private MenuItem selectedMenuItem;
	/**
	 * The first three are action views of drawer items. headerCounter is a badge outside the
	 * drawer that mirrors the inbox count.
	 */
	private TextView inboxCounter, buyPointsCounter, flashChatCounter, headerCounter;

	private boolean mapsShown = false; // true while the map tab of the browse holder is shown
	/**
	 * Set when location permission arrives and the map tab is not showing. onBrowseEnd delivers it
	 * once to the shown fragment and clears it.
	 */
	private boolean pendingLocationUpdate = false;

	private BillingProcessor billingProcessor;
	private BillingListener billingListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("NavDrawerActivity", "NavigationDrawerActivity");
		FlirtController.getInstance().setActivity(this);
		// When this returns true, onCreate ends before any layout, billing or drawer setup, so
		// none of the fields below are set in that case.
		if (relaunchIfProcessDead()){
			return;
		}
		setContentView(R.layout.activity_navigation_drawer);
		FlirtController.getInstance().setActivity(this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Created before any showFragment call, because showing the buy-points screen hands this
		// processor to the fragment.
		initBillingProcessor();

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		// Syncs the toggle's hamburger icon with the drawer's current open or closed state.
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		View headerLayout = navigationView.getHeaderView(0);

		// The extended menu swaps the top-rated item for the live-chat and my-albums items, which
		// the menu otherwise keeps hidden.
		if(SettingsHolder.companion.getInstance(this).isExtendedMenu()){
			// hide top rated from drawer
			navigationView.getMenu().findItem(R.id.drawer_menu_top_rated).setVisible(false);
			// show hidden modules
			navigationView.getMenu().findItem(R.id.drawer_menu_maleforce_live_chat).setVisible(true);
			navigationView.getMenu().findItem(R.id.drawer_menu_my_albums).setVisible(true);
		}

		if (headerLayout != null) {
			TextView title = (TextView) headerLayout.findViewById(R.id.nav_row_top_page_title);
			UiUtils.setTextViewFont(this, title, 2);
			TextView subtitle = (TextView) headerLayout.findViewById(R.id.nav_row_top_page_subtitle);
			subtitle.setMaxLines(2);
			UiUtils.setTextViewFont(this, subtitle, 0);
			Button vipButton = (Button) headerLayout.findViewById(R.id.nav_row_top_page_vip_btn);
			UiUtils.setButtonFont(this, vipButton, 1);

			// A visitor who is not logged in sees the login label as the header title, an
			// unchanged subtitle, and no photo.
			String userName = getString(R.string.login);
			if (ApplicationModel.getInstance().getLoginModel().isLoggedIn()
					&& ApplicationModel.getInstance().getLoginModel().getUserModel() != null) { // show member name, age and location
				UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
				if (userModel != null) {
					userName = userModel.getProfileName().toUpperCase();
				}
				// The subtitle joins the age and the address line with a comma. For example, age
				// 34 and address line "Main St" give "34, Main St". With no usable age it shows
				// only "Main St", and with neither part it is empty.
				String nameAndLocation = "";
				if (userModel.getAge() != null) {
					nameAndLocation = userModel.getAge().toString();
				} else if (userModel.getBirthday() != null) {
					Log.e("NavDrawerActivity", "BDay: " + userModel.getBirthday().toString());
					int age = UserModel.calculateYearsSince(userModel.getBirthday());
					// An age computed from the birthday is shown only from 17 to 99. A stored age
					// from getAge is shown as is.
					if (age < 100 && age > 16) {
						nameAndLocation = Integer.toString(age);
					}
				}
				AddressLocationModel locationModel = BaseActivity.loadAddressLocationModel(this);
				if (locationModel.hasAddressLine()) {
					if (nameAndLocation.length() > 0) {
						nameAndLocation = nameAndLocation + ", " + locationModel.getAddressLine();
					} else {
						nameAndLocation = locationModel.getAddressLine();
					}
				}
				subtitle.setText(nameAndLocation);

				// Premium members get no VIP button. Others get one that opens the upgrade screen.
				if (userModel.isPremium()) {
					vipButton.setVisibility(View.GONE);
				} else {
					vipButton.setVisibility(View.VISIBLE);
					vipButton.setOnClickListener(v -> onPremiumClicked(v));
				}

				// set profile image
				final CircleImageView militaryImage = (CircleImageView) headerLayout.findViewById(R.id.nav_row_top_page_image);
				// The medium photo is preferred over the small one. With neither, or with no
				// photos path, the header keeps its default image.
				if (ApplicationModel.getInstance().getLoginModel().getPhotosPath() != null) {
					String url = null;
					if (userModel.getPhotos().hasMediumPhoto()) {
						url = ApplicationModel.getInstance().getLoginModel().getPhotosPath()
								+ "/" + userModel.getPhotos().getMedium();
					} else if (userModel.getPhotos().hasSmallPhoto()) {
						url = ApplicationModel.getInstance().getLoginModel().getPhotosPath()
								+ "/" + userModel.getPhotos().getSmall();
					}
					Log.e("NavDrawerActivity", "Photo Url: " + url);
					if (url != null) {
						loadProfileImage(militaryImage, url);
					}
				} // end set profile image
			}
			title.setText(userName);
			// The header opens the member's own profile through the code 10 that showFragment
			// handles.
			headerLayout.setOnClickListener(v -> onProfileClicked(v));
		}
		// A null tint list keeps each drawer icon in its own colors instead of the navigation
		// view's tint.
		navigationView.setItemIconTintList(null);
		navigationView.setNavigationItemSelectedListener(this);

		// The inbox, buy-points and flash-chat menu items must declare TextView action views,
		// because they are cast and styled directly here.
		inboxCounter = (TextView) MenuItemCompat.getActionView(navigationView.getMenu()
				.findItem(R.id.drawer_menu_inbox));
		UiUtils.setTextViewFont(this, inboxCounter, 1);

		buyPointsCounter = (TextView) MenuItemCompat.getActionView(navigationView.getMenu()
				.findItem(R.id.drawer_menu_buy_points));
		UiUtils.setTextViewFont(this, buyPointsCounter, 1);

		flashChatCounter = (TextView) MenuItemCompat.getActionView(navigationView.getMenu()
				.findItem(R.id.drawer_menu_flashchat));
		UiUtils.setTextViewFont(this, flashChatCounter, 1);

		headerCounter = (TextView) findViewById(R.id.header_ic_drawer_counter);

		initCountDrawer();

		// The destination code defaults to -1 when the extra is absent. Only positive codes are
		// passed to handleExtras.
		int processedAction = getIntent().getIntExtra("DESTINATION", -1);
		Log.e("NavDrawerActivity", "Destination: " + processedAction);

		// show default fragment on start
		showFragment(R.id.drawer_menu_browse);

		// check for action
		boolean processed = false;
		if (processedAction > 0) {
			// A handled destination skips the what's-new dialog. It is shown only on a plain start
			// or when no destination code matched.
			processed = handleExtras(processedAction);
			if (processed) {
				return;
			}
		}

		showWhatsNewDialog();
	}

	private void onPremiumClicked(View v) {
		openActivity(PremiumUpgradeActivity.class, null);
	}

	private void onProfileClicked(View v) {
		// 10 is checked in showFragment before any drawer id and selects the user profile.
		showFragment(10);
	}

	/**
	 * A cached photo is set at once. Otherwise the download is queued and the listener re-reads
	 * the bitmap from the cache on the UI thread once it is stored. Progress and errors are
	 * ignored, so a failed download leaves the default image.
	 */
	private void loadProfileImage(final CircleImageView militaryImage, final String url) {
		if (FileObjectCache.getInstance().isCached(url)) {
			Bitmap myBitmap = FileObjectCache.getInstance().loadBitmap(url);
			militaryImage.setImageBitmap(myBitmap);
		} else {
			FileObjectListener listener = new FileObjectListener() {
				@Override
				public void onFileCached(String cachedUrl) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setImageFromCache(militaryImage, url);
						}
					});
				}

				@Override
				public void onDownloadProgress(String url, int pos) {
				}

				@Override
				public void onFileError(String url, Exception e) {
				}

				private void setImageFromCache(CircleImageView ivAvatar, String url) {
					ivAvatar.setImageBitmap(FileObjectCache.getInstance().loadBitmap(url));
				}
			};
			FileObjectCache.getInstance().enqueue(url, listener, true);
		}
	}

	/**
	 * Returns true when the code was routed. Codes 3, 23 and 22 switch screens here. Code 11 with
	 * a profile_id opens that member. Any other code is looked up as an activity, and false means
	 * nothing matched.
	 */
	private boolean handleExtras(int action) {
		Log.e("NavDrawerActivity", "processExtrasActivity: " + action);

		if (action == 3) {
			showFragment(R.id.drawer_menu_inbox);
			return true;
		} else if (action == 23) {
			showFragment(R.id.drawer_menu_flashchat);
			return true;
		} else if (action == 22) {
			showFragment(R.id.drawer_menu_hotlist);
			return true;
		}
		// A pushed member's profile (code 11 with the push's profile_id) opens once the member is loaded
		String profileId = getIntent().getStringExtra("profile_id");
		if (action == 11 && profileId != null) {
			UserModel member = new UserModel();
			// profile_id must be a decimal number for parseLong. The model carries only this id
			// until UserDownloader fills in the rest.
			member.setId(Long.parseLong(profileId));
			new UserDownloader(member, new UserDownloader.Callback() {
				@Override
				public void onUserLoaded(UserModel user) {
					// The profile is opened and this activity finished on the UI thread after the
					// member has loaded. If the download fails, nothing opens and the browse
					// screen stays.
					runOnUiThread(() -> {
						openMemberProfile(user, ApplicationModel.getInstance().getDataModel());
						finish();
					});
				}

				@Override
				public void onDownloadFailed(Exception e) {
					Log.e("NavDrawerActivity", "pushed member not loaded", e);
				}
			}).download(this);
			// Returns true before the download finishes, so the what's-new dialog is skipped even
			// if the member never loads.
			return true;
		}
		// other actions open their own activity
		Class activityClass = ActivityResolver.resolveActivityClass(action);
		// The resolved activity replaces this one, since this activity finishes right after
		// starting it.
		if (activityClass != null) {
			openActivity(activityClass, null);
			finish();
			return true;
		}
		return false; //not processed
	}

	private void setToolbarTitle(String title) {
		((Toolbar) findViewById(R.id.toolbar)).setTitle(title);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("NavDrawerActivity", "onResume");
		// Refreshed on every resume, so message, flash-chat and wallet changes made on other
		// screens show when the user returns.
		refreshCounters();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e("NavDrawerActivity", "onPause");
	}

	/**
	 * The browse holder reports its list tab. Invalidating the menu makes onPrepareOptionsMenu
	 * show filter and search again.
	 */
	@Override
	public void onBrowseStart() {
		Log.e("NavDrawerActivity", "onFragmentBrowseShown");
		mapsShown = false;
		invalidateOptionsMenu();
	}

	/**
	 * The map tab is now visible, so the menu switches to the GPS action and any location
	 * permission stored while the map was hidden is delivered.
	 */
	@Override
	public void onBrowseEnd() {
		Log.e("NavDrawerActivity", "onFragmentMapsShown");
		mapsShown = true;
		invalidateOptionsMenu();

		// apply a location permission granted while the map was hidden
		if (currentFragment != null) {
			Log.e("NavDrawerActivity", "mCurrentFrg: " + pendingLocationUpdate);
			if (pendingLocationUpdate) {
				((BaseFragment) currentFragment).onLocationPermissionGranted();
				pendingLocationUpdate = false;
			}
		}
	}

	/**
	 * Gives the three drawer counters the same centered, bold style and counter color. onCreate
	 * calls it once, after their views are found.
	 */
	private void initCountDrawer() {
		Log.e("NavDrawerActivity", "initCountDrawer");
		inboxCounter.setGravity(Gravity.CENTER_VERTICAL);
		inboxCounter.setTypeface(null, Typeface.BOLD);
		inboxCounter.setTextColor(getResources().getColor(R.color.nav_item_counter));

		buyPointsCounter.setGravity(Gravity.CENTER_VERTICAL);
		buyPointsCounter.setTypeface(null, Typeface.BOLD);
		buyPointsCounter.setTextColor(getResources().getColor(R.color.nav_item_counter));

		flashChatCounter.setGravity(Gravity.CENTER_VERTICAL);
		flashChatCounter.setTypeface(null, Typeface.BOLD);
		flashChatCounter.setTextColor(getResources().getColor(R.color.nav_item_counter));
	}

	/**
	 * Runs only when logged in. Otherwise the counters keep whatever text they had. Inbox 5 shows
	 * "5" in the drawer and on the header badge, while 0 blanks both and hides the badge. A wallet
	 * gives e.g. "120 PTS", and no wallet points give "0 PTS".
	 */
	public void refreshCounters() {
		Log.e("NavDrawerActivity", "updateCountDrawer");
		if (ApplicationModel.getInstance().getLoginModel().isLoggedIn()) {
			UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();

			int countInbox = getNewMessageCount();
			int coundFlash = getUnreadFlashchatCount();
			if (countInbox > 0) {
				inboxCounter.setText("" + countInbox);
				headerCounter.setText("" + countInbox);
				headerCounter.setVisibility(View.VISIBLE);
			} else {
				inboxCounter.setText("");
				headerCounter.setText("");
				headerCounter.setVisibility(View.GONE);
			}
			if (coundFlash > 0) {
				flashChatCounter.setText("" + coundFlash);
			} else {
				flashChatCounter.setText("");
			}

			if (userModel != null && userModel.hasWalletPoints()) {
				buyPointsCounter.setText(userModel.getWalletBalance() + " PTS");
			} else {
				buyPointsCounter.setText("0 PTS");
			}
		}
	}

	private void initBillingProcessor() {
		// The processor reports back to this activity's IBillingHandler methods, which pass events
		// on only while billingListener is set.
		billingProcessor = new BillingProcessor(this, MarketKeyProvider.getMarketDevelopmentKey(this), this);
		billingProcessor.initialize();
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back closes an open drawer first. Only with the drawer closed does it leave the screen.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.navigation_drawer, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// With no current fragment, the items keep their previous visibility. For buzz and for the
		// last branch, the GPS item also keeps its previous visibility.
		if (currentFragment != null) {
			if (currentFragment instanceof FragmentBrowseTabHolder) {
				// mapsShown is false after each showFragment and changes only through the holder's
				// onBrowseStart and onBrowseEnd callbacks.
				if (mapsShown) {// tab is Map
					menu.findItem(R.id.action_filter).setVisible(false);
					menu.findItem(R.id.action_search).setVisible(false);
					menu.findItem(R.id.action_gps).setVisible(true);
					menu.findItem(R.id.action_preview_profile).setVisible(false);
				} else {// tab is Browse
					menu.findItem(R.id.action_filter).setVisible(true);
					menu.findItem(R.id.action_search).setVisible(true);
					menu.findItem(R.id.action_gps).setVisible(false);
					menu.findItem(R.id.action_preview_profile).setVisible(false);
				}
			} else if (currentFragment instanceof FragmentBuzz) {
				menu.findItem(R.id.action_filter).setVisible(true);
				menu.findItem(R.id.action_search).setVisible(false);
				menu.findItem(R.id.action_preview_profile).setVisible(false);
			} else if (currentFragment instanceof FragmentUserProfile) {
				menu.findItem(R.id.action_filter).setVisible(false);
				menu.findItem(R.id.action_search).setVisible(false);
				menu.findItem(R.id.action_gps).setVisible(false);
				menu.findItem(R.id.action_preview_profile).setVisible(true);
			} else { // all other fragments
				menu.findItem(R.id.action_filter).setVisible(false);
				menu.findItem(R.id.action_search).setVisible(false);
				menu.findItem(R.id.action_preview_profile).setVisible(false);
			}
		} // end currentFragment != null
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Filter, GPS and preview-profile are forwarded to the shown fragment. Search opens its
		// own activity. Every item still reaches the superclass.
		if (id == R.id.action_filter) {
			Log.e("NavDrawerActivity", "Action Filter " + currentFragment);
			if (currentFragment != null) {
				((BaseFragment) currentFragment).logFilterSelected();
			} else {
				Log.e("NavDrawerActivity", "Filter - fragment null or not instance");
			}
		} else if (id == R.id.action_search) {
			openActivity(SearchUserActivity.class, null);
		} else if (id == R.id.action_gps) {
			if (currentFragment != null) {
				((BaseFragment) currentFragment).logGpsSelected();
			} else {
				Log.e("NavDrawerActivity", "Filter - fragment null or not instance");
			}
		} else if (id == R.id.action_preview_profile) {
			if (currentFragment != null) {
				((BaseFragment) currentFragment).onRefreshData();
			} else {
				Log.e("NavDrawerActivity", "Preview Profile - fragment null or not instance");
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		showFragment(item.getItemId());
		// The clicked item is checked and remembered even when showFragment redirected to login or
		// opened settings.
		item.setChecked(true);
		selectedMenuItem = item;
		return true;
	}

	/**
	 * Settings opens an activity and leaves the current screen and state untouched. For other ids,
	 * the matching screen is created and committed with its toolbar title, and the drawer is
	 * closed. An id with no matching screen skips the login check.
	 */
	private void showFragment(int id) {
		Class fragmentClass = null;
		boolean showLogin = true;

		if (id == R.id.drawer_menu_settings) { //process immediately
			openActivity(SettingsActivity.class, null);
			return;
		}

		// Cleared before anything else, so a login redirect or a failed creation leaves it null,
		// and later handlers skip the fragment.
		currentFragment = null;
		mapsShown = false; // a shown screen starts off the map (browse on its first page)
		String toolbarTitle = getString(R.string.app_name_uc);

		if (id == 10) { // user profile, opened from the drawer header
			fragmentClass = FragmentUserProfile.class;
			Log.i("NavDrawerActivity", "FragmentUserProfile Selected");
			if (selectedMenuItem != null) {
				selectedMenuItem.setChecked(false);
			}
			// override title
			if (ApplicationModel.getInstance().getLoginModel().isLoggedIn()) {
				UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
				if (userModel != null) {
					toolbarTitle = userModel.getProfileName();
				}
			}
		} else if (id == R.id.drawer_menu_browse) {
			fragmentClass = FragmentBrowseTabHolder.class;
			toolbarTitle = getString(R.string.browse_uc);
			Log.i("NavDrawerActivity", "FragmentBrowseTabHolder Selected");
		} else if (id == R.id.drawer_menu_top_rated) {
			fragmentClass = FragmentTopRated.class;
			toolbarTitle = getString(R.string.top_rated_uc);
			Log.i("NavDrawerActivity", "FragmentTopRated Selected");
		} else if (id == R.id.drawer_menu_buzz) {
			fragmentClass = FragmentBuzz.class;
			toolbarTitle = getString(R.string.buzz_uc);
			Log.i("NavDrawerActivity", "FragmentBuzz Selected");
		} else if (id == R.id.drawer_menu_inbox) {
			fragmentClass = FragmentChat.class;
			toolbarTitle = getString(R.string.messages_uc);
			Log.i("NavDrawerActivity", "FragmentChat Selected");
		} else if (id == R.id.drawer_menu_flashchat) {
			fragmentClass = FragmentFlashChat.class;
			toolbarTitle = getString(R.string.flashchat_uc);
			Log.i("NavDrawerActivity", "FragmentFlashChat Selected");
		} else if (id == R.id.drawer_menu_buy_points) {
			fragmentClass = FragmentBuyPoints.class;
			toolbarTitle = getString(R.string.points_uc);
			Log.i("NavDrawerActivity", "FragmentBuyPoints Selected");
		} else if (id == R.id.drawer_menu_hotlist) {
			fragmentClass = FragmentHotlist.class;
			toolbarTitle = getString(R.string.hotlist_uc);
			Log.i("NavDrawerActivity", "FragmentHotlist Selected");
		} else if (id == R.id.drawer_menu_my_albums) {
			fragmentClass = FragmentMyAlbums.class;
			toolbarTitle = getString(R.string.my_albums_uc);
			Log.i("NavDrawerActivity", "FragmentMyAlbums Selected");
		} else if (id == R.id.drawer_menu_maleforce_live_chat) {
			fragmentClass = FragmentMaleforceLiveChat.class;
			toolbarTitle = getString(R.string.live_chat_uc);
			Log.i("NavDrawerActivity", "FragmentMaleforceLiveChat Selected");
		} else {
			showLogin = false;
		}

		// Every listed screen, the profile included, needs a login. The redirect returns early, so
		// the old screen stays displayed while currentFragment is null.
		if (showLogin && !ApplicationModel.getInstance().getLoginModel().isLoggedIn()) { // if not logged in and want to show fragment that requires authorization
			openActivity(LoginActivity.class, null);
			return;
		}

		try {
			// Each screen class must have a public no-argument constructor, because it is created
			// by reflection.
			currentFragment = (Fragment) fragmentClass.newInstance();
			if (currentFragment instanceof FragmentBrowseTabHolder) {
				((FragmentBrowseTabHolder) currentFragment).setListener(this); // 'forward' callback
			}
			if (toolbarTitle != null) {
				setToolbarTitle(toolbarTitle);
			}

			// Cleared for every screen, so billing events reach a listener only while the
			// buy-points screen is the current one.
			billingListener = null; // init for each fragment except BuyPoints
			if (currentFragment instanceof FragmentBuyPoints) {
				// Initialization is retried here when the first attempt in onCreate has not
				// finished setting up the processor.
				if (!billingProcessor.isInitialized()) {
					Log.e("NavDrawerActivity", "BillingProcessor not initialized");
					billingProcessor.initialize(); // try to init
				}
				((FragmentBuyPoints) currentFragment).setCallback(billingProcessor);
				billingListener = ((FragmentBuyPoints) currentFragment).getBillingListener();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.inner_content_frame, currentFragment).commit();

		// Invalidating the menu re-runs onPrepareOptionsMenu for the new screen and the reset
		// mapsShown.
		invalidateOptionsMenu();

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
	}

	@Override
	public void onDownloadStarted(String showItem) {
		Log.d("NavDrawerActivity", "onDownloadStarted");
		if (!(showItem.contains("page=1")
				|| showItem.contains("users/1"))) {
		}
	}

	@Override
	public void onDownloadFinished(String showItem) {
		Log.d("NavDrawerActivity", "onDownloadFinished " + showItem);
	}

	/**
	 * A failed download hides any progress dialog the base activity shows. Start and finish only
	 * log.
	 */
	@Override
	public void onDownloadFailed(String showItem) {
		Log.d("NavDrawerActivity", "onDownloadFailed " + showItem);
		hideProgressDialog();
	}

	@Override
	public void onUserClicked(UserModel model, DataModel dataModel, boolean isSupport) {
		if (model != null) Log.e("NavDrawerActivity", "onUserClicked: " + model.getProfileName());
		openMemberProfile(model, dataModel);
	}

	/**
	 * The thumbnail prefers the large photo over the medium one, and stays empty when the member
	 * has neither. A logged-in caller's account id and PIN must be numeric strings, since they are
	 * parsed. A caller who is not logged in gets an empty profile model.
	 */
	@Override
	public void startCallFlow(UserModel model) {
		Log.e("NavDrawerActivity", "*************** " + model.getProfileName());

		String photosPath = ApplicationModel.getInstance().getDataModel().getPhotosPath();
		String thumbUrl = "";
		if (model.getPhotos().hasLargePhoto()) {
			thumbUrl = photosPath + "/" + model.getPhotos().getLarge();
		} else if (model.getPhotos().hasMediumPhoto()) {
			thumbUrl = photosPath + "/" + model.getPhotos().getMedium();
		}

		NasUserModel nasUserModel = new NasUserModel(model.getProfileName(), model.getOperatorLiveCode(),
				thumbUrl,
				model.isOnAir(), true);
		UserModel user = ApplicationModel.getInstance().getLoginModel().getUserModel();
		NasUserProfileModel nasUserProfileModel = new NasUserProfileModel();
		if (user == null || !ApplicationModel.getInstance().getLoginModel().isLoggedIn()) {
			Log.e("NavDrawerActivity", "NOT LOGGED IN");
		} else { // logged in
			nasUserProfileModel.setLoggedIn(true);
			nasUserProfileModel.setAccountId(Long.parseLong(user.getAccountId()));
			nasUserProfileModel.setAccountPin(Integer.parseInt(user.getAccountPin()));
			nasUserProfileModel.setHasEnoughPoints(user.hasWalletPoints());
		}

		// VoIP counts as active only when this is the phone app and the device has telephony.
		boolean isVoipActive = BaseActivity.isPhoneApp(this)
				&& PhoneUtils.hasTelephony(this);

		// The shared session is reset before it is filled, so nothing from an earlier call carries
		// into this one. The call-flow activity is then started with request code 1.
		AppSession.getInstance().reset();
		AppSession.getInstance().setNasModel(ApplicationModel.getInstance().getNasModel());
		AppSession.getInstance().setNasUserModel(nasUserModel);
		AppSession.getInstance().setNasUserProfileModel(nasUserProfileModel);
		AppSession.getInstance().setActive(isVoipActive);
		AppSession.getInstance().setPaused(true);
		AppSession.getInstance().setCallInfo(this);
		// The call flow loads its images through Glide via this lambda instead of the app's own
		// file cache.
		AppSession.getInstance().setNasNumberCache((context, url, view) -> loadImage(context, url, view));

		Intent newIntent = new Intent(this, BaseCallFlowFullActivity.class);
		startActivityForResult(newIntent, 1);
		Log.d("NavDrawerActivity", "New flow launched");
	}

	private static void loadImage(Context context, String url, ImageView target) {
		Glide.with(context).load(url).into(target);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("NavDrawerActivity", "onActivityResult: " + requestCode);

		// The billing processor sees each result first. Only results it does not consume reach the
		// superclass and, for the member profile, the current screen.
		if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
			// The member profile (request 11) is opened from here (openMemberProfile); the shown
			// screen handles its result (500: reload).
			if (requestCode == 11 && currentFragment != null) {
				currentFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Each billing callback is passed on only while the buy-points screen set billingListener.
	 * With another screen showing, the event is dropped.
	 */
	@Override
	public void onBillingInitialized() {
		if (billingListener != null) {
			billingListener.onBillingInitialized();
		}
	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		if (billingListener != null) {
			billingListener.onProductPurchased(productId, details);
		}
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
		if (billingListener != null) {
			billingListener.onBillingError(errorCode, error);
		}
	}

	@Override
	public void onPurchaseHistoryRestored() {
		if (billingListener != null) {
			billingListener.onPurchaseHistoryRestored();
		}
	}

	/**
	 * The fragment is always told at once. When the map is hidden, the flag stays set, so
	 * onBrowseEnd tells it again when the map tab opens. When the map is showing, one delivery is
	 * enough and the flag is cleared.
	 */
	@Override
	public void onPermissionGranted100() {
		Log.e("NavDrawerActivity", "onLocationPermissionGranted");
		// if there is GPS Map active - request location updates, otherwise set flag and check it when Map fragment is active
		pendingLocationUpdate = true;
		if (currentFragment != null) {
			((BaseFragment) currentFragment).onLocationPermissionGranted();
			if (mapsShown) {
				pendingLocationUpdate = false;
			}
		}
	}

	/**
	 * The record-audio grant is forwarded only when a screen is shown. Nothing stores it for
	 * later.
	 */
	@Override
	public void onPermissionGranted300() {
		Log.e("NavDrawerActivity", "onCallPermissionGranted");
		if (currentFragment != null) {
			((BaseFragment) currentFragment).onRecordAudioPermissionGranted();
		}
	}

}
