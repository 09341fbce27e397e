/*
 * Shows a two-column, page-by-page feed of user posts (shouts, audio, video and photos) and lets
 * the user post their own media or a shout. loadPage builds a relative URL for the current page
 * and passes a parser that fills the shared buzzModel. The result comes back through
 * onDocumentReady, which hands control to showUsers; showUsers takes only the users past
 * loadedUserCount, and addUserViews places each one in whichever column is shorter. Reaching the
 * bottom of the scroll view calls loadNextPageAt, which raises currentPage and requests the next
 * page, while isLoading keeps requests from overlapping. Audio cells queue their clip in
 * FileObjectCache, onFileCached prepares the shared MediaPlayer, and onPrepared starts it only
 * while audioPlayRequested is still set. The player is created in setupMediaPlayer, released and
 * nulled in onStop, and rebuilt in onResume once the first page has been shown.
 */
package com.sellalin.playboytvchat.buzz;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BaseFragment;
import com.sellalin.playboytvchat.controller.BuzzParser;
import com.sellalin.playboytvchat.controller.BuzzParser2;
import com.sellalin.playboytvchat.controller.DocumentCallback;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.error.ConnectionErrorView;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.media_viewer.SinglePhotoScreenActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.AudioVideoModel;
import com.sellalin.playboytvchat.model.BuzzModel;
import com.sellalin.playboytvchat.model.ImageSlot;
import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.ui.ObservableScrollView;
import com.sellalin.playboytvchat.ui.ScrollListener;
import com.sellalin.playboytvchat.user_managment.media.upload.CameraPhotoUpload;
import com.sellalin.playboytvchat.user_managment.media.upload.UploadAudioView;
import com.sellalin.playboytvchat.user_managment.media.upload.UploadVideoView;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.PreferencesHelper;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FragmentBuzz extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, MediaController.MediaPlayerControl,
		FileObjectListener, ScrollListener {
	
	private static final String TAG = "FragmentBuzz";
	
	/**
	 * Counts consecutive over-scroll callbacks at the first position; reaching this count only
	 * logs and resets pullDownCount, and does not start a refresh.
	 */
	private static int pullDownThreshold = 15;
	/**
	 * showUsers checks the count from before the new page is added, so the page that crosses the
	 * limit is still drawn. Example: previous 480, new total 520 keeps paging on; the next page
	 * then sees 520 and stops it.
	 */
	private static int maxLoadedUsers = 500;
	
	/**
	 * Running weights of the two columns: a shout cell adds 1 and a media cell adds 2. Each new
	 * cell goes to column1 when column1Span is less than or equal to column2Span. Both are reset
	 * to 0 whenever the columns are emptied.
	 */
	private int column1Span;
	private int column2Span;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayout loadingMoreLayout;
	private Button retryButton;
	private ProgressBar progressBar;
	private TextView loadingText;
	private ProgressBar buzzProgressBar;
	private ImageView addActionIcon;
	private ImageView shoutActionIcon;
	private ImageView videoActionIcon;
	private ImageView audioActionIcon;
	private ImageView photoActionIcon;
	private LinearLayout actionsLayout;
	private ValueAnimator actionsAnimator;	
	/**
	 * Maps a scroll offset to half the page number. It is written only on even pages, by
	 * loadNextPageAt.
	 */
	private HashMap<Integer, Integer> pageByPosition;
	/**
	 * Photo URL to the ImageSlot of the cell that shows it. When the URL is already present, the
	 * key gets a suffix by post type: 3 for shout, 2 for video, 1 for audio. onFileCached looks up
	 * the same suffixed keys, and releaseThumbnails recycles their bitmaps.
	 */
	private HashMap<String, ImageSlot> thumbnailsByUrl;	
	private List<String> loadedPhotoUrls;
	/**
	 * The shared model from ApplicationModel, which the page parsers fill. showUsers treats
	 * getUsers() as the running list of every page loaded since the last reset.
	 */
	private BuzzModel buzzModel;
	private ObservableScrollView scrollView;
	private LinearLayout column1;
	private LinearLayout column2;
	/**
	 * Widgets of the cell whose clip was last selected. Stop, completion, error and onStop show
	 * the icon again and hide the play layout.
	 */
	private ImageView currentAudioIcon;
	private RelativeLayout currentPlayLayout;
	private ImageView highlightLayout;
	/**
	 * URL of the clip last passed to playAudio. onFileCached compares against it to tell an audio
	 * download from a thumbnail download.
	 */
	private String currentAudioUrl;
	
	/**
	 * Set when playAudio queues a clip, and cleared on stop, completion or error. onPrepared
	 * starts playback only while it is still set, so a stop that comes before preparation finishes
	 * keeps the clip silent.
	 */
	private boolean audioPlayRequested = false;
	/**
	 * Keyed by the index of the user within the batch passed to addUserViews, so an audio cell's
	 * tap handler can find its own icon and play layout.
	 */
	private HashMap<Integer, ImageView> audioIconsByPosition;
	private HashMap<Integer, RelativeLayout> audioPlayLayoutsByPosition;
	
	/**
	 * Null between onStop and the next setupMediaPlayer call. onFileCached returns early in that
	 * window, while the MediaPlayerControl methods below dereference it directly.
	 */
	private MediaPlayer mediaPlayer = null;
	private Bitmap defaultAvatarBitmap = null;
	/**
	 * Gender preference from settings, and never null after loadSettings. loadPage sends gender=m
	 * only for "male" in any case, and loadSettings picks the female avatar for any value starting
	 * with "f".
	 */
	private String lookingFor;
	private boolean hasMorePages = true;	
	/**
	 * Page counter starting at 1. loadMoreUsers raises it before loadPage reads it, and refresh
	 * sets it back to 1.
	 */
	private int currentPage = 1;
	/**
	 * Number of users from buzzModel that have already been drawn. It is the start offset for the
	 * next showUsers batch.
	 */
	private int loadedUserCount = 0;
	/**
	 * Set by loadPage and cleared only by onDocumentReady or onDocumentError. While set, loadPage
	 * returns at once and scrolling requests no further page.
	 */
	private boolean isLoading = false;
	/**
	 * Set when a page after the first fails. It blocks scroll paging until the retry button or a
	 * successful document clears it.
	 */
	private boolean loadError = false;
	/**
	 * Becomes true after the first batch is shown. Scroll paging and the player rebuild in
	 * onResume both wait for it.
	 */
	private boolean viewInitialised = false;
	private int pullDownCount = 0;
	
	/**
	 * Set just before a video is launched and cleared on the next onResume.
	 */
	private boolean returningFromVideo = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds the fragment's view: the layout is inflated, its header hidden, and initViews wires
	 * the widgets and requests the first page.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView");

		// Inflate the layout for this fragment
		MediaCache.getInstance().setEnabled(false);
		
		View view = inflater.inflate(R.layout.buzz, container, false);
		
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.header);
		layout.setVisibility(View.GONE);
		initViews(view);

		return view;
	}
	
	/**
	 * Requests currentPage and shows the refresh indicator. Example without landing mode,
	 * lookingFor "Male", page 3: the URL is "users/buzz?&gender=m&page=3". In landing mode the
	 * same page gives "utilities/landing?&page=3" with no gender. Either path reports back through
	 * onDocumentReady or onDocumentError on this fragment.
	 */
	private void loadPage() {
		
		// Returns without queuing anything; the caller's request is simply dropped while another
		// page is in flight.
		if (isLoading) {
			
			return;
		}
		
		swipeRefreshLayout.setRefreshing(true);

		isLoading = true;	
		boolean showMales = false;
		// lookingFor must already be set, because loadSettings runs before the first loadPage and
		// supplies "female" when nothing else is found.
		if (lookingFor.equalsIgnoreCase("male")) {
			
	        showMales = true;			
		}
		
		StringBuffer buffer = new StringBuffer();
		
		if (SettingsHolder.Companion.getInstance(getHostActivity()).isLandingEnabled()) {
			
			// append returns the same StringBuffer, so buffer2 and buffer are one object.
			StringBuffer buffer2 = buffer.append("utilities/landing?");			
			buffer2.append("&page=");
			buffer2.append(currentPage);
			
			// Landing mode goes through DocumentController with BuzzParser2, while the buzz
			// endpoint goes through FlirtController with BuzzParser. Both write into buzzModel.
			DocumentController.getInstance().parseDocument(getHostActivity(), this,
					buffer2.toString(), new BuzzParser2(buzzModel));			
			
		} else {
			
			buffer.append("users/buzz?");
			if (showMales) {
				
				buffer.append("&gender=m");				
			} else {
				
				buffer.append("&gender=f");								
			}
			
			buffer.append("&page=");
			buffer.append(currentPage);
			Log.e(TAG, "Buzz Url: " + buffer.toString());
			FlirtController.getInstance().loadDocument(getHostActivity(), (DocumentCallback) this,
					buffer.toString(), new BuzzParser(buzzModel));			
		}
	}
	
	/**
	 * Builds the screen in order. The audio maps are created before any cell exists, the player is
	 * created, and the columns are emptied. Next the shared model is reset to match
	 * loadedUserCount of 0 and the thumbnail maps are created. loadSettings then fills lookingFor
	 * before loadPage reads it.
	 */
	private void initViews(View view) {
		
		audioIconsByPosition = new HashMap<Integer, ImageView>();
		audioPlayLayoutsByPosition = new HashMap<Integer, RelativeLayout>();
		
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeColors(getResources().getColor(
				R.color.app_theme));
		// Stays on until the first document callback turns it off.
		swipeRefreshLayout.setRefreshing(true);
		
		actionsLayout = (LinearLayout) view.findViewById(R.id.buzz_actions_layout);
		addActionIcon = (ImageView) view.findViewById(R.id.buzz_actions_icon_add);
		shoutActionIcon = (ImageView) view.findViewById(R.id.buzz_actions_icon_shout);
		videoActionIcon = (ImageView) view.findViewById(R.id.buzz_actions_icon_video);
		audioActionIcon = (ImageView) view.findViewById(R.id.buzz_actions_icon_audio);
		photoActionIcon = (ImageView) view.findViewById(R.id.buzz_actions_icon_photo);
		highlightLayout = (ImageView) view.findViewById(R.id.buzz_actions_highlight_layout);
		loadingMoreLayout = (LinearLayout) view.findViewById(R.id.loading_more_layout);
		retryButton = (Button) view.findViewById(R.id.btn_retry);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		loadingText = (TextView) view.findViewById(R.id.loading_text);
		buzzProgressBar = (ProgressBar) view.findViewById(R.id.buzz_progress_bar);
		setupActionButtons();
		setupMediaPlayer();

		scrollView = (ObservableScrollView) view.findViewById(R.id.scrollview);
        scrollView.setScrollViewListener(this);
        
		column1 = (LinearLayout) view.findViewById(R.id.buzz_column1);
		column2 = (LinearLayout) view.findViewById(R.id.buzz_column2);

		column1.removeAllViews();
		column2.removeAllViews();		
        
		buzzModel = ApplicationModel.getInstance().getBuzzModel();

		// Clears users left in the shared model by an earlier screen, so the first showUsers
		// starts at index 0 on this load's data alone.
		buzzModel.reset();
		
		thumbnailsByUrl = new HashMap<String, ImageSlot>();
		loadedPhotoUrls = new ArrayList<String>();
		pageByPosition = new HashMap<Integer, Integer>();
		loadSettings();
		loadPage();
		initShareViews(view);
		
		if (BaseActivity.shouldPromptRating(getHostActivity())) {

			// Request code 9 is handled by onAlertPositive (open the store listing) and
			// onAlertNegative (tracking only).
			showAlertDialog(9,
					getString(R.string.rate_flx),
					getString(R.string.rate_flx_message),
					getString(R.string.rate_app),
					getString(R.string.close));
			AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
	        trackView("rate_the_app");			
		}
		
		// Animation requires API level 11 or later
		if (Build.VERSION.SDK_INT > 10) {
			
			// Runs once, just before the first draw. It removes itself, hides the actions layout,
			// and measures that layout's natural height with unspecified specs. That height is
			// used to build the 0-to-height animator that showActionsMenu starts. Until this has
			// run, actionsAnimator is null.
			actionsLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				
				@Override
				public boolean onPreDraw() {

			        actionsLayout.getViewTreeObserver().removeOnPreDrawListener(this);
			        
			        actionsLayout.setVisibility(View.GONE);
			        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
			        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);

			        actionsLayout.measure(widthSpec, heightSpec);
			        actionsAnimator = createHeightAnimator(0, actionsLayout.getMeasuredHeight());
			        
			        // Returning true lets the current frame draw.
			        return true;
				}
			});
		}
		
		// Tapping the actions layout toggles it the same way the add icon does.
		actionsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if (actionsLayout.getVisibility() == View.GONE) {
					
					showActionsMenu();
				} else {
					
					hideActionsMenu();
				}
			}
		});
		
        // Track current view
        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
        trackView("buzz");		
	}
	
	/**
	 * Draws the users added since the last call. Example: loadedUserCount 20 and 40 users now
	 * gives users 20 to 39, sorted by UserModel's natural order within this batch only, and
	 * loadedUserCount becomes 40. If no user was added (40 and 40), hasMorePages becomes false and
	 * scrolling stops asking for pages.
	 */
	private void showUsers() {

		Log.i(TAG, "InitialiseView: [Previous Total] " + loadedUserCount);
		
		viewInitialised = true;
		
		List<UserModel> users = buzzModel.getUsers();
		List<UserModel> filteredUsers = new ArrayList<UserModel>();
		
		hasMorePages = true;
		if (loadedUserCount == users.size()
				|| loadedUserCount >= maxLoadedUsers) {
			
			hasMorePages = false;
		}
		
		for (int i = loadedUserCount; i < users.size(); i++) {
			
			filteredUsers.add(users.get(i));
		}
		
		loadedUserCount = users.size();
		
		Context mContext = getHostActivity();		
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Collections.sort needs UserModel to be Comparable. Order across pages stays the order in
		// which the pages arrived.
		Collections.sort(filteredUsers);		
		addUserViews(inflater, filteredUsers);
		
		if (currentPage == 1) {
			
			// load the next page right away when only one media type is shown
			if (buzzModel.isFilterVideosOnly() || buzzModel.isFilterAudioOnly() || buzzModel.isFilterShoutsOnly()) {
						
				// loadMoreUsers raises currentPage to 2, so this extra request happens at most
				// once per refresh.
				loadMoreUsers();
			}			
		}
	}
	
	@Override
	public void logFilterSelected() {
				
		// Request code 27; the result resets the grid in onActivityResult.
		openActivityForResult(BuzzFilterActivity.class, 27,  null);
		
		// Track the event
        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
        trackEvent("Browse Profiles", "filter_content", "buzz", 0);		
	}	
	
	/**
	 * Called when a swipe gesture triggers a refresh.
	 */
	@Override
	public void onRefresh() {

		Log.e(TAG, "onRefresh()");
		refresh();
	}
	
	/**
	 * Frees the default avatar and every cell thumbnail bitmap still held in thumbnailsByUrl.
	 */
	@Override
	public void onDestroy() {
		
		super.onDestroy();

		if (defaultAvatarBitmap != null) {
			
			defaultAvatarBitmap.recycle();
		}
		
		releaseThumbnails();
	}	
	
	/**
	 * Rebuilds the player that onStop released. It waits until the first batch has been shown,
	 * because initViews has already created one before that.
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		
		if (viewInitialised) {
			
			setupMediaPlayer();
		}

		if (returningFromVideo) {
			
			returningFromVideo = false;
		}
		
		// A set cache flag means the data may be stale. Settings are read again before refresh, so
		// a changed gender preference applies to the new request.
		if (MediaCache.getInstance().isEnabled()) {
			
			MediaCache.getInstance().setEnabled(false);
			loadSettings();
			refresh();
		}
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		
		// Playback is paused and reset only if it was playing. The cell highlight is restored,
		// then the player is released and the field cleared until onResume replaces it. The
		// catch keeps a failing player call from breaking onStop.
		try {

			if (mediaPlayer != null) {

				if (mediaPlayer.isPlaying()) {
					
					pause();
					mediaPlayer.reset();
				}
				
				if (currentAudioIcon != null) {
					
					currentAudioIcon.setVisibility(View.VISIBLE);
				}
				
				if (currentPlayLayout != null) {
					
					currentPlayLayout.setVisibility(View.GONE);
				}
				
				mediaPlayer.release();
				mediaPlayer = null;
			}
			
		} catch (Exception e) {

			e.printStackTrace();
		}
	}	
	
	/**
	 * Recycles every slot bitmap that is not already recycled, then empties the map. The null
	 * check covers calls made before initViews creates it.
	 */
	private void releaseThumbnails() {

		if (thumbnailsByUrl != null) {
			
			for (String photoUrl: thumbnailsByUrl.keySet()) {
				
					ImageSlot slot = thumbnailsByUrl.get(photoUrl);
					if (slot != null && slot.getBitmap() != null) {
								
						if (!slot.getBitmap().isRecycled()) {

							slot.getBitmap().recycle();
						}
					}
			}			
		
			// Emptying the map means later onFileCached calls for old URLs find no slot to update.
			thumbnailsByUrl.clear();
		}
	}
	
	/**
	 * Fills lookingFor from three sources in turn: the stored setting, then the logged-in user's
	 * gender preference (saved back to settings), then "female". Example: nothing stored and a
	 * logged-in user who prefers "male" gives "male", saved, and the male avatar. Each call
	 * decodes a fresh avatar bitmap into defaultAvatarBitmap.
	 */
	private void loadSettings() {

		SettingsModel model = BaseActivity.loadSettingsModel(getHostActivity());		
		lookingFor = model.getLookingFor();		
		if (lookingFor == null && BaseActivity.isLoggedIn()) {

			UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
			lookingFor = userModel != null ? userModel.getGenderPreference() : null;
			model.setLookingFor(lookingFor);
			BaseActivity.saveSettingsModel(getHostActivity(), model);			
		}
		if (lookingFor == null) {
		
			Log.e(TAG, "Looking for is NULL");
			lookingFor = "female";
		}
		
		if (lookingFor.startsWith("f")) {
			defaultAvatarBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.avatar_female_thumbnail);			
		} else {
			
			defaultAvatarBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.avatar_male_thumbnail);			
		}		
	}
	
	// Audio Dialog
	private void showUploadAudioDialog() {
		
		// Item 0 opens the recorder and item 1 the gallery picker, both in UploadAudioView.
		// Request code 16 leads to the audio moderation dialog in onActivityResult.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {

				Bundle options = new Bundle();
				if (position == 0) { // RECORD AUDIO
					
					options.putBoolean("LAUNCHRECORDER", true);
				} else if (position == 1) { // FROM GALLERY

					options.putBoolean("LAUNCHRECORDER", false);
				}
				
				options.putString("EXTRA_ANALYTICS_ACTION", "upload_audio");
				options.putString("EXTRA_ANALYTICS_LABEL", "from_buzz");
				openActivityForResult(UploadAudioView.class, 16, options);
			} 
		};		
		
		int[] optionNames = new int[] { R.string.record_your_audio_greeting,
				R.string.select_from_gallery };		
		Dialog dialog = createChoiceDialog(R.string.record_audio, optionNames, listener);
		dialog.show();
	}
	
	// Audio + Video dialog creator
	private Dialog createChoiceDialog(final int titleRes,
			final int[] optionNamesRes, final DialogInterface.OnClickListener listener) {
		
		// Each string resource is resolved to text in array order, so the index the listener
		// receives matches the position in optionNamesRes.
		List<CharSequence> list = new ArrayList<CharSequence>();
		for (int res : optionNamesRes) {
			
			list.add(getText(res));
		}
		
		CharSequence[] optionNames = list.toArray(new CharSequence[list.size()]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
		builder.setTitle(titleRes);
		builder.setItems(optionNames, listener);
		return builder.create();
	}
	
	/**
	 * Wires the action menu. Every action except the add icon checks login first, and otherwise
	 * shows the login prompt with request code 15, which onAlertPositive turns into opening
	 * LoginActivity. Each action records its event whether or not the user is logged in, then
	 * closes the menu.
	 */
	private void setupActionButtons() {
		
		addActionIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (actionsLayout.getVisibility() == View.GONE) {
					
					showActionsMenu();
				} else {
					
					hideActionsMenu();
				}
			}
		});
		
		shoutActionIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (BaseActivity.isLoggedIn()) {
					
					showShoutDialog();
				} else {
					
					// Prompt user to login
					showAlertDialog(15, getString(R.string.members_only), getString(R.string.login_prompt_add_shout), getString(R.string.login), getString(R.string.close));					
				}
				
				// Track the event
		        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
		        trackEvent("Update Profile", "write_shout", "from_buzz", 0);
				hideActionsMenu();
			}
		});
		
		videoActionIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (BaseActivity.isLoggedIn()) {
					
					showVideoUploadDialog();
				} else {
					
					// Prompt user to login
					showAlertDialog(15, getString(R.string.members_only), getString(R.string.login_prompt_share_media), getString(R.string.login), getString(R.string.close));					
				}
				
				// Track the event
		        AnalyticsTracker.getInstance(getHostActivity().getApplication(),
		        		getHostActivity()).
		        trackEvent("Update Profile", "upload_video", "from_buzz", 0);
				hideActionsMenu();
			}
		});
		
		audioActionIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (BaseActivity.isLoggedIn()) {
					
					showUploadAudioDialog();
				} else {
					
					// Prompt user to login
					showAlertDialog(15, getString(R.string.members_only), getString(R.string.login_prompt_share_media), getString(R.string.login), getString(R.string.close));					
				}
				
				// Track the event
		        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
		        trackEvent("Update Profile", "upload_audio", "from_buzz", 0);
				hideActionsMenu();
			}
		});
		
		photoActionIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (BaseActivity.isLoggedIn()) {
				
					Bundle options = new Bundle();
					// Request code 14 has no branch of its own in onActivityResult and falls
					// through to its final log.
					openActivityForResult(CameraPhotoUpload.class, 14, options);	
				} else {
					
					// Prompt user to login
					showAlertDialog(15, getString(R.string.members_only), getString(R.string.login_prompt_add_shout), getString(R.string.login), getString(R.string.close));					
				}
				
				// Track the event
		        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
		        trackEvent("Update Profile", "add_photo", "from_buzz", 0);
				hideActionsMenu();
			}
		});
		
		// An empty click listener still makes the overlay clickable, so taps on it are consumed
		// instead of reaching the grid underneath while the menu is open.
		highlightLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});		
	}
	
	/**
	 * Sends the shout to one of two endpoints, chosen by screen size. Large screens use
	 * ResponseTransaction on "edit_profile/shout", which also shows a success toast. Other screens
	 * use an XmlHttpTransaction set to POST on "mypage/edit/shout". The text is form-encoded in
	 * UTF-8, so "hi there" becomes "hi+there".
	 */
	private void uploadShout(final String shout, final Dialog dialog) {
		
		if (BaseActivity.isLargeScreen(getHostActivity())) {
			
			try {

				Log.d(TAG, "editShout: " + shout);
			
				String baseUrl = "edit_profile/shout?shout=" + URLEncoder.encode(shout, "UTF-8");

				new ResponseTransaction(getHostActivity()) {

					@Override
					protected void notifySuccess(final int success) {
						
						// After the activity is gone, the callback returns before touching views,
						// preferences or the dialog.
						if (!isActivityReady()) {
							
							return;
						}

						// Only code 1 counts as success and stores the shout key, clears the
						// logged-in user's shout text and shows the moderation notice. Any other
						// code skips this block.
						if (success == 1) {

							getHostActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									PreferencesHelper.setShoutKey(getHostActivity(), shout);
									UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
									userModel.getShout().setText(null);
									showModerationDialog(getString(R.string.shout_content));	
									
									// Track the event
							        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
							        trackEvent("Update Profile", "write_shout", "successful", 0);
								}
							});
						}

						// Reached for every code, so the editor dialog closes on any success
						// callback. The error callback leaves it open.
						dialog.dismiss();
					}

					@Override
					protected void notifyError(Exception error) {
						
						if (!isActivityReady()) {
							
							return;
						}
						
						getHostActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {

								AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
						        trackEvent("Update Profile", "write_shout", "failed", 0);
							}
						});
					}
				}.
				setBaseUrl(baseUrl).
				setProgressMessage(R.string.adding_shout).
				setErrorDialog(R.string.error_adding_shout).
				setSuccessToast(R.string.shout_added).
				start();
			} catch (Exception e) {
				
				Log.d(TAG, "Upload Shout Error ", e);
				
				getHostActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {

						AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
				        trackEvent("Update Profile", "write_shout", "failed", 0);
					}
				});
			}
		} else {
			
			try {

				Log.d(TAG, "editShout: " + shout);				
				String url = "mypage/edit/shout?shout="
						+ URLEncoder.encode(shout, "UTF-8");
				
				XmlHttpTransaction httpTransaction = new XmlHttpTransaction(getHostActivity()) {

					@Override
					protected void notifySuccess(final int code) {

						if (!isActivityReady()) {
							
							return;
						}

						if (code == 1) {

							getHostActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									PreferencesHelper.setShoutKey(getHostActivity(), shout);
									UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
									userModel.getShout().setText(null);
									showModerationDialog(getString(R.string.shout_content));	
									
									// Track the event
							        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
							        trackEvent("Update Profile", "write_shout", "successful", 0);
								}
							});
						}
						
						// As on the other path, the dialog closes whatever code came back.
						dialog.dismiss();
					}
				};
				// Switches the transaction to POST before the URL and messages are set and start
				// sends it.
				httpTransaction.performPostTransaction();
				httpTransaction.withPrefixedUrl(url).
				setProgressMessage(R.string.adding_shout).
				setErrorDialog(R.string.error_adding_shout).
				start();
				
			} catch (UnsupportedEncodingException e) {
				
				Log.e(TAG, "uploadShout", e);

				if (!isActivityReady()) {
					
					return;
				}
				
				getHostActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {

						AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
				        trackEvent("Update Profile", "write_shout", "failed", 0);
					}
				});
			}			
		}
	}
	
	/**
	 * Requests the next page when the view is scrolled exactly to its end. Example: last child
	 * bottom 3000, view height 800, scrollY 2200 gives 0 and triggers loadNextPageAt. Positions at
	 * y of 0 or less skip the bottom check, but every callback still goes through maybeRunGc.
	 */
	@Override 
	public void onScrolled(ObservableScrollView scrollView, int x, int y,
			int ox, int oy) {
		
		if (y > 0) {
			
			if (this.scrollView.getChildAt(this.scrollView.getChildCount() - 1).getBottom() - (this.scrollView.getHeight() + this.scrollView.getScrollY()) == 0) { 
				
				Log.e(TAG, "ScrollView: Bottom has been reached");
				
				loadNextPageAt(y);
			}
	    }
		
		maybeRunGc(y);
	}
	
	@Override
	public void onOverScrolled(int scrollState, int first, boolean top, boolean visible) {
		
		// Any callback away from the first position restarts the count, so only an unbroken run of
		// over-scrolls at the top reaches the threshold.
		if (first != 0) {
			
			pullDownCount = 0;
			return;
		}
		
		// Pulling down event
		pullDownCount++;
		if (pullDownCount >= pullDownThreshold) {
			
			Log.i(TAG, "Pulling down: onRefresh()");
			pullDownCount = 0;
		}		
	}
	
	/**
	 * Raises the page before loadPage so the new number goes into the URL. The footer is updated
	 * after loadPage has set isLoading, so it shows the loading state.
	 */
	private void loadMoreUsers() {

		currentPage++;
		loadPage();		
		updateLoadingFooter();
		
		// Track the event
        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
        trackEvent("Browse Profiles", "load_more", "buzz", 0);		
	}
	
	/**
	 * Runs only when no page is in flight, the first batch has been shown, more pages are expected
	 * and no error is pending. The posted fullScroll runs after the next layout pass, so the
	 * loading footer comes into view. Example: after the increment currentPage is 4, so
	 * pageByPosition maps this y to 2; odd pages record nothing.
	 */
	private void loadNextPageAt(int y) {
		
		if (!isLoading && viewInitialised && hasMorePages && !loadError) {
			
			if (!loadError) {
				
				loadMoreUsers();
			}
			
			scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });			
			if (currentPage % 2 == 0) {
				
				int addedPage = currentPage / 2;
				pageByPosition.put(y, addedPage);
			}			
		}		
	}
	
	/**
	 * The condition groups as (hasMorePages && isLoading) || loadError, so an error shows the
	 * footer even when no more pages are expected. Retry clears the error and asks again for the
	 * same currentPage, without raising it.
	 */
	private void updateLoadingFooter() {
		
		if (hasMorePages && isLoading || loadError) {
			
			loadingMoreLayout.setVisibility(View.VISIBLE);
			if (loadError) {
				
				progressBar.setVisibility(View.GONE);
				loadingText.setText(getString(R.string.unable_to_connect));
				retryButton.setVisibility(View.VISIBLE);
				retryButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						loadError = false;
						loadPage();
						updateLoadingFooter();
					}
				});
			} else {
				
				loadingText.setText(getString(R.string.loading));
				retryButton.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
		} else {
			
			loadingMoreLayout.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Asks for a collection only when y is an exact multiple of 500, such as 0 or 1000; 1001 does
	 * nothing.
	 */
	private void maybeRunGc(int y) {

		if (y % 500 == 0) {

			System.gc();

			Log.i(TAG, "GC Asked to run");
		}
	}
	
	/**
	 * The share button leads to the media choice dialog and the text field to the shout editor.
	 * Both show the login prompt (request code 15) for guests.
	 */
	private void initShareViews(View view) {
		
		ImageView shareButton = (ImageView) view.findViewById(R.id.buzz_share_btn);
		TextView shareEditText = (TextView) view.findViewById(R.id.buzz_share_edittext);
		
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (BaseActivity.isLoggedIn()) {
					
					showShareMediaDialog();
				} else {
					
					// Prompt user to login
					showAlertDialog(15, getString(R.string.members_only), getString(R.string.login_prompt_share_media), getString(R.string.login), getString(R.string.close));					
				}
			}
		});
		
		shareEditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (BaseActivity.isLoggedIn()) {
						
					showShoutDialog();
				} else {
		
					// Prompt user to login
					showAlertDialog(15, getString(R.string.members_only), getString(R.string.login_prompt_add_shout), getString(R.string.login), getString(R.string.close));					
				}				
			}
		});		
	}	
	
	/**
	 * Routes results by request code: 7 settings, 27 filter, 11 refresh on result 500, 15 and 16
	 * upload moderation notices. Any other code is only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 7) { // Settings

			// 0 is Activity.RESULT_CANCELED. The grid reloads only when the stored preference
			// differs from lookingFor, compared ignoring case.
			if (resultCode == 0) {
				
				// Update settings and GRID
				SettingsModel model = BaseActivity.loadSettingsModel(getHostActivity());
				if (!lookingFor.equalsIgnoreCase(model.getLookingFor())) {

					lookingFor = model.getLookingFor();					
					refresh();					
				}
			}
			
		} else if (requestCode == 27) {

			// Filter options
			if (resultCode == Activity.RESULT_OK) {
				
				// Empties the grid and its counters but keeps the users in buzzModel and leaves
				// currentPage as it is.
				loadedUserCount = 0;
				column1Span = 0;
				column2Span = 0;
				column1.removeAllViews();
				column2.removeAllViews();
				
				swipeRefreshLayout.setRefreshing(true);
				if (getView() != null) {
					
					showView(getView(), R.id.progress_bar, false);
				}
				
				// scroll to top 
	            scrollView.post(new Runnable() {
	                @Override
	                public void run() {
	                    scrollView.fullScroll(ScrollView.FOCUS_UP);
	                }
	            });
				
				releaseThumbnails();
				
				// redraw the filtered grid after 1.5s
				Handler handler = new Handler();
				// After 1.5 s, onDocumentReady is called directly with no network request.
				// showUsers then redraws every user already in buzzModel from index 0, and
				// addUserViews applies the new filter flags.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						onDocumentReady("utilities/landing?");
					}			
				}, 1500);
				
				// Track the event
				AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
		        trackEvent("Browse Profiles", "filter_content", "successful", 0);
			}
		} else if (requestCode == 11) {
			
			if (resultCode == 500) {
				
				refresh();
			}
		} else if (requestCode == 15) { // Upload Video
			
			if (resultCode == Activity.RESULT_OK) {
				
				showModerationDialog(getString(R.string.video_content));
			}
		} else if (requestCode == 16) { // Upload Audio
			
			if (resultCode == Activity.RESULT_OK) {
				
				showModerationDialog(getString(R.string.audio_content));
			}
		} else { 
		
			Log.d(TAG, "unknown view");
		}		
	}

	/**
	 * Works as a toggle. If a clip was requested, the player is stopped and reset; tapping the
	 * same URL again then only restores its cell and returns. Otherwise the new URL is queued in
	 * FileObjectCache, and once the file is local onFileCached sets it as the data source and
	 * prepares it. onPrepared then starts playback.
	 */
	private void playAudio(String url) {
		
		if (audioPlayRequested) {
			
			// stop pressed
			Log.d(TAG, "playAudio() stop pressed");
			// If stop or reset throws, the request flag is cleared and the cell restored here, and
			// the method carries on as after a normal stop.
			try {
				
				mediaPlayer.stop();
				mediaPlayer.reset();
			} catch (Exception e) {
				
				e.printStackTrace();
				audioPlayRequested = false;
				
				if (currentAudioIcon != null) {
					
					currentAudioIcon.setVisibility(View.VISIBLE);
				}
				
				if (currentPlayLayout != null) {
					
					currentPlayLayout.setVisibility(View.GONE);
				}
			}
			
			audioPlayRequested = false;
			if (currentAudioUrl != null && currentAudioUrl.equals(url)) {

				Log.i(TAG, "same audio clicked");			
				if (currentAudioIcon != null) {
					
					currentAudioIcon.setVisibility(View.VISIBLE);
				}
				
				if (currentPlayLayout != null) {
					
					currentPlayLayout.setVisibility(View.GONE);
				}
				
				return;
			}			
		}
		
		// play pressed
		Log.d(TAG, "playAudio() play pressed");
		currentAudioUrl = url;
		FileObjectCache.getInstance().enqueue(url, this, true);
		audioPlayRequested = true;
		
		// Track the event
		AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
        trackEvent("Browse Profiles", "play_audio", "from_buzz", 0);		
	}
	
	/**
	 * Creates a fresh player and attaches its listeners. Completion and error both reset the
	 * player to the idle state, so the next setDataSource in onFileCached is accepted. Both also
	 * clear the request flag and show the cell's icon again.
	 */
	private void setupMediaPlayer() {

		mediaPlayer = new MediaPlayer();

		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer player, int percent) {

			}
		});

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer player) {

				Log.d(TAG, "onCompletion()");
				audioPlayRequested = false;
				player.reset();
				
				if (currentAudioIcon != null) {
					
					currentAudioIcon.setVisibility(View.VISIBLE);
				}
				
				if (currentPlayLayout != null) {
					
					currentPlayLayout.setVisibility(View.GONE);
				}
			}
		});
		
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer player) {

				Log.d(TAG, "onPrepared()");
				
				// A stop that happened during preparation has cleared the flag, so the prepared
				// clip is not started.
				if (audioPlayRequested) {

					player.setLooping(false);
					player.start();	
				}
			}
		});

		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				
				Log.d(TAG, "onError()");
				audioPlayRequested = false;
				player.reset();
				Toast.makeText(getHostActivity(), "Failed to play", Toast.LENGTH_LONG).show();				
				
				if (currentAudioIcon != null) {
					
					currentAudioIcon.setVisibility(View.VISIBLE);
				}
				
				if (currentPlayLayout != null) {
					
					currentPlayLayout.setVisibility(View.GONE);
				}				
				
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			
			@Override
			public boolean onInfo(MediaPlayer player, int what, int extra) {
								
				// false means the info event is not handled here.
				return false;
			}
		});
	}
	
	/**
	 * Restarts the feed from page 1. Counters, spans and columns are cleared, the shared model is
	 * reset and the thumbnail bitmaps are freed before the request goes out, so the first batch of
	 * the new load is drawn into empty columns.
	 */
	protected void refresh() {

		currentPage = 1;
		loadedUserCount = 0;
		column1Span = 0;
		column2Span = 0;
		buzzModel = ApplicationModel.getInstance().getBuzzModel();

		buzzModel.reset();
		column1.removeAllViews();
		column2.removeAllViews();
		releaseThumbnails();
		
		if (getView() != null) {
			
			showView(getView(), R.id.progress_bar, false);
		}
		loadPage();
				
		// Track the event
        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
        trackEvent("Browse Profiles", "refresh", "buzz", 0);		
	}
	
	@Override
	protected void onAlertPositive(int requestCode) {

		if (requestCode == 9) {

			// Request code 9 is the rating prompt from initViews; 15 is the members-only prompt,
			// which opens login with request code 4.
			openStoreListing();
			
			// Track the event
	        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
	        trackEvent("Sharing", "rate_app", "rate", 0);			
		} else if (requestCode == 15) {
		
			openActivityForResult(LoginActivity.class, 4, null);
			
			// Track the event
	        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
	        trackEvent("Login", "select_login", "from_buzz", 0);			
		}
	}	
	
	@Override	
	protected void onAlertNegative(int requestCode) {
		
		if (requestCode == 15) {
			
			// Track the event
	        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
	        trackEvent("Login", "dont_login", "from_buzz", 0);			
		} else if (requestCode == 9) {
			
			// Track the event
	        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
	        trackEvent("Sharing", "rate_app", "user_cancelled", 0);			
		}
	}	
	
	/**
	 * Needs actionsAnimator, which the pre-draw listener in initViews builds. The animation grows
	 * the layout from 0 to its measured height, the add icon turns 45 degrees, and the highlight
	 * overlay covers the grid.
	 */
	@SuppressLint("NewApi")
	private void showActionsMenu() {
		
		// Show buzz actions list
		actionsLayout.setVisibility(View.VISIBLE);
		
		// Animation requires API level 11 or later
		if (Build.VERSION.SDK_INT > 10) {
			
			actionsAnimator.start();
			addActionIcon.setRotation(45);
		}
		
		highlightLayout.setVisibility(View.VISIBLE);
		
		// Track the event
        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
        trackEvent("Update Profile", "show_update_profile_options", "from_buzz", 0);
	}
		
	/**
	 * Before API 11 the menu and overlay just disappear. Otherwise the height shrinks from its
	 * current value to 0, and the end listener hides the layout, turns the icon back and removes
	 * the overlay.
	 */
	@SuppressLint("NewApi")
	private void hideActionsMenu() {
		
		// Animation requires API level 11 or later
		if (Build.VERSION.SDK_INT <= 10) {
			
			actionsLayout.setVisibility(View.GONE);
			highlightLayout.setVisibility(View.GONE);
			return;
		}		
		
		ValueAnimator hideAnimator = createHeightAnimator(actionsLayout.getHeight(), 0);
		hideAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {

			}
			
			@Override
			public void onAnimationEnd(Animator animation) {

				actionsLayout.setVisibility(View.GONE);
				addActionIcon.setRotation(0);
				highlightLayout.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		hideAnimator.start();		
		
		// Track the event
        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
        trackEvent("Update Profile", "hide_update_profile_options", "from_buzz", 0);		
	}
	
	/**
	 * Each animation frame writes the current value into the actions layout's height and sets the
	 * layout params again so the layout is redone. The animator uses ValueAnimator's default
	 * duration.
	 */
	@SuppressLint("NewApi")
	private ValueAnimator createHeightAnimator(int start, int end) {
		
	    ValueAnimator animator = ValueAnimator.ofInt(start, end);
	 
	    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	 
	        @Override
	        public void onAnimationUpdate(ValueAnimator valueAnimator) {
	 
	            int value = (Integer) valueAnimator.getAnimatedValue();
	            ViewGroup.LayoutParams layoutParams = actionsLayout.getLayoutParams();
	            layoutParams.height = value;
	            actionsLayout.setLayoutParams(layoutParams);
	        }
	    });
	 
	    return animator;
	}
	
	/**
	 * Inflates one cell per user that passes the filter and appends it to the shorter column.
	 * Shout cells use the compact layout and the small photo, and the whole cell opens the
	 * profile. Media cells use the large photo: the bottom bar opens the profile and the image
	 * runs the media action.
	 */
	private void addUserViews(LayoutInflater inflater, List<UserModel> users) {

		// Three density-independent pixels of margin, e.g. 6 px at density 2.0.
		int px3 = UiUtils.multiplyRounded(getResources().getDisplayMetrics().density, 3);
		for (int i = 0; i < users.size(); i++) {
			
			final UserModel user = users.get(i);
			// A user is skipped when its post type has been filtered out. The checks run in this
			// order, so a user flagged for several types is judged by the first type that is
			// turned off.
			if (!buzzModel.isFilterShouts() && user.isBuzzShouts()) {

				Log.i(TAG, "User SHOUT skipped @ " + i);
				continue;				
			} else if (!buzzModel.isFilterAudio() && user.isBuzzAudio()) {
				
				Log.i(TAG, "User AUDIO skipped @ " + i);
				continue;									
			} else if (!buzzModel.isFilterVideos() && user.isBuzzVideos()) {
				
				Log.i(TAG, "User VIDEOS skipped @ " + i);
				continue;				
			} else if (!buzzModel.isFilterPhotos() && user.isBuzzPhotos()) {
				
				Log.i(TAG, "User PHOTOS skipped @ " + i);
				continue;
			}
			
			LinearLayout gridItemView = null;
			String photoUrl = null;
			final boolean isShout;
			if (user.isBuzzShouts()) {
				
				isShout = true;
				gridItemView = (LinearLayout) inflater.inflate(R.layout.buzz_grid_shouts, null);
				TextView shoutView = (TextView) gridItemView.findViewById(R.id.buzz_grid_shout);
				UiUtils.setTextViewFont(getHostActivity(), shoutView, 0);				
				if (user.getShout().hasShout()) {
					
					shoutView.setText("\"" + user.getShout().getText() + "\"");					
				} else {
				
					shoutView.setText("");				
				}				
				photoUrl = buzzModel.getSmallPhotoUrl(user);	
				Log.e(TAG, "Small Photo: " + photoUrl);
			} else {
				
				isShout = false;
				gridItemView = (LinearLayout) inflater.inflate(R.layout.buzz_grid_media, null);
				photoUrl = buzzModel.getLargePhotoUrl(user);
			}
			
			final LinearLayout bottomLayout = (LinearLayout) gridItemView.findViewById(R.id.buzz_grid_bottom_layout);
			TextView profileName = (TextView) gridItemView.findViewById(R.id.buzz_grid_profilename);
			profileName.setText(user.getProfileName().toUpperCase());
			UiUtils.setTextViewFont(getHostActivity(), profileName, 2);
			
			TextView age = (TextView) gridItemView.findViewById(R.id.buzz_grid_age);
			UiUtils.setTextViewFont(getHostActivity(), age, 0);
			String ageText = "";
			// An explicit age wins, then the years since the birthday. With neither, the age field
			// is left empty.
			if (user.getAge() == null) {
				
				if (user.getBirthday() != null) {
					
					ageText = UserModel.calculateYearsSince(user.getBirthday()) + "";					
				}
			} else {
				
				ageText = user.getAge().toString();
			}
			
			age.setText(ageText);
			ImageView online = (ImageView) gridItemView.findViewById(R.id.buzz_grid_online);
			if (user.isOnline()) {
				
				online.setVisibility(View.VISIBLE);
			} else {
				
				online.setVisibility(View.GONE);
			}
			
			ImageView chatHostIcon = (ImageView) gridItemView.findViewById(R.id.buzz_grid_host_icon);
			if (user.isOperator()) {
				
				chatHostIcon.setVisibility(View.VISIBLE);
			} else {
				
				chatHostIcon.setVisibility(View.GONE);
			}
			
			ImageView premiumIcon = (ImageView) gridItemView.findViewById(R.id.buzz_grid_premium_icon);
			if (user.isPremium()) {
				
				premiumIcon.setVisibility(View.VISIBLE);
			} else {
				
				premiumIcon.setVisibility(View.GONE);
			}
			
			final ImageView image = (ImageView) gridItemView.findViewById(R.id.buzz_grid_image);
			
			// A gender avatar is shown until the Glide request below replaces it.
			if (user.isGenderFemale()) {
				
				image.setImageResource(R.drawable.avatar_female_thumbnail);
			} else {
				
				image.setImageResource(R.drawable.avatar_male_thumbnail);
			}
			
			// don't set 'onImageClick' for shouts
			if (isShout) {

				gridItemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
											
						openMemberProfile(user, buzzModel);
						
						// Track the event
				        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
				        trackEvent("Browse Profiles", "view_profile", "from_buzz", 0);						
					}
				});
			} else {
				
				bottomLayout.setOnClickListener(new View.OnClickListener() {
						
					@Override
					public void onClick(View v) {

						openMemberProfile(user, buzzModel);
						
						// Track the event
				        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
				        trackEvent("Browse Profiles", "view_profile", "from_buzz", 0);						
					}
				});				
				
				ImageView mediaIcon = (ImageView) gridItemView.findViewById(R.id.buzz_grid_media_icon);
				final RelativeLayout audioPlayLayout = (RelativeLayout) gridItemView.findViewById(R.id.buzz_grid_media_audio_play_layout);
				
				if (user.isBuzzAudio()) {

					mediaIcon.setVisibility(View.VISIBLE);
					mediaIcon.setImageResource(R.drawable.icon_audio);
					
					// The index i keys the lookup that the tap handler does later to highlight
					// this cell.
					audioIconsByPosition.put(i, mediaIcon);
					audioPlayLayoutsByPosition.put(i, audioPlayLayout);
					final int position = i;
					image.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							
							AudioVideoModel model = user.getAudio();
							// A clip plays only when the user has a non-empty audio path. The URL
							// is the operator or regular stream base followed by that path.
							if (model != null && model.getPath() != null && model.getPath().length() > 0) {

								String audioPath = model.getPath();							
								String url = null;
								if (user.isOperator()) {
									
									url = buzzModel.getAudioStreamOperators();
								} else {
									
									url = buzzModel.getAudioStream();									
								}
								
								url += audioPath;						
								// A tap on the clip that is playing stops it and restores its
								// cell, without going through playAudio.
								if (isPlaying() && url.equalsIgnoreCase(currentAudioUrl)) {
										
									Log.i(TAG, "Same audio has been clicked");
									if (currentAudioIcon != null) {
										
										currentAudioIcon.setVisibility(View.VISIBLE);
									}
									
									if (currentPlayLayout != null) {
										
										currentPlayLayout.setVisibility(View.GONE);
									}
									
									try {

										mediaPlayer.stop();
										mediaPlayer.reset();
										audioPlayRequested = false;
									} catch (Exception e) {

										e.printStackTrace();
									}
									
									Log.i(TAG, "returning...");
									return;
								}
							
								playAudio(url);									
							}
							
							// Shows the previous cell's icon again, hides this cell's icon and
							// shows its play layout, then records this cell as the current one.
							if (currentAudioIcon != null) {
								
								currentAudioIcon.setVisibility(View.VISIBLE);							
							}
							
							if (currentPlayLayout != null) {
								
								currentPlayLayout.setVisibility(View.GONE);
							}					
							
							// Highlight the selected audio
							ImageView audioIcon = audioIconsByPosition.get(position);
							if (audioIcon != null) {
								
								audioIcon.setVisibility(View.GONE);							
							}
							
							RelativeLayout audioPlayLayout = audioPlayLayoutsByPosition.get(position);
							if (audioPlayLayout != null) {
							
								audioPlayLayout.setVisibility(View.VISIBLE);
							}
							
							currentAudioIcon = audioIcon;
							currentPlayLayout = audioPlayLayout;
						}
					});					
				} else if (user.isBuzzVideos()) {

					mediaIcon.setVisibility(View.VISIBLE);
					mediaIcon.setImageResource(R.drawable.icon_video);

					image.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							
							// Getting the URL reads user.getVideo().getPath(), so a video post
							// needs a video model. returningFromVideo is set before playback is
							// handed to BaseActivity.
							String url = BaseActivity.getBestVideoUrl(getHostActivity(), buzzModel, user.isOperator(), user.getVideo().getPath());							
							Log.d(TAG, "Playing video: " + url);
							returningFromVideo = true;

							BaseActivity.playVideo(getHostActivity(), url, "VIDEO_URL");
							
							// Track the event
					        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
					        trackEvent("Browse Profiles", "play_video", "from_buzz", 0);
						}
					});
				} else if (user.isBuzzPhotos()) {

					mediaIcon.setVisibility(View.VISIBLE);
					mediaIcon.setImageResource(R.drawable.icon_photo);

					image.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							
							String photosPath = buzzModel.getPhotosPath();
							String photo = user.getPhotos().getXLarge();							
							// The full-size photo URL is the model's photos path, a slash and the
							// user's extra-large file name, passed to the viewer under "DATA".
							String url = photosPath + "/" + photo;							
							
							Bundle options = new Bundle();
							options.putString("DATA", url);
							
							openActivity(SinglePhotoScreenActivity.class, options);
							
							// Track the event
					        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
					        trackEvent("Browse Profiles", "view_photo", "from_buzz", 0);							
						}
					});
				}
			}
			
			// A URL seen before gets a type suffix so its slot does not replace the first one.
			// Example: a second video post with the same large photo is stored under the URL plus
			// "2". Photo posts get no suffix, so a repeated photo URL replaces the earlier slot.
			if (thumbnailsByUrl.containsKey(photoUrl)) {
				
				String mapKey = photoUrl;
				if (user.isBuzzShouts()) {
					
					mapKey+= "3";
				} else if (user.isBuzzVideos()) {
					
					mapKey+= "2";
				} else if (user.isBuzzAudio()) {
					
					mapKey+= "1";
				}
				
				thumbnailsByUrl.put(mapKey, new ImageSlot(i, null, image));				
			} else {
			
				thumbnailsByUrl.put(photoUrl, new ImageSlot(i, null, image));
			}
			
			loadedPhotoUrls.add(photoUrl);
			
			// Glide.with(this) ties the request to the fragment's lifecycle. The placeholder shows
			// while the photo loads.
			Glide.with(this)
			.load(photoUrl)
			.apply(new RequestOptions().placeholder(R.drawable.photo_placeholder))
			.into(image);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(px3, px3, px3, px3);
			try {

				// Example: spans 0/0 put a media cell in column1 (2/0), then a shout in column2
				// (2/1), then a media cell in column2 (2/3), and the next cell goes back to
				// column1.
				if (column1Span <= column2Span) {
					
					column1.addView(gridItemView, params);
					column1Span+= isShout ? 1 : 2;
					
					int[] location=new int[2];
					column1.getChildAt(column1.getChildCount() - 1).getLocationOnScreen(location);
				} else {
					
					column2.addView(gridItemView, params);
					column2Span+= isShout ? 1 : 2;
				}
			} catch (IllegalStateException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	private void showVideoUploadDialog() {
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {

				Bundle options = new Bundle();
				// Item 0 records with the camera and item 1 picks from the gallery. Request code
				// 15 leads to the video moderation notice in onActivityResult.
				if (position == 0) { // RECORD VIDEO
					
					options.putBoolean("LAUNCHCAMERA", true);
				} else if (position == 1) { // FROM GALLERY

					options.putBoolean("LAUNCHCAMERA", false);
				}
				
				options.putString("EXTRA_ANALYTICS_ACTION", "upload_video");
				options.putString("EXTRA_ANALYTICS_LABEL", "from_buzz");				
				openActivityForResult(UploadVideoView.class, 15, options);
			} 
		};		
		
		int[] optionNames = new int[] { R.string.record_a_video_clip,
				R.string.select_from_gallery };		
		Dialog dialog = createChoiceDialog(R.string.add_a_video, optionNames, listener);
		dialog.show();
	}
	
	/**
	 * Opens the shout editor dialog. OK hands the text and the dialog to uploadShout, which
	 * dismisses it on a success callback.
	 */
	private void showShoutDialog() {
		
		AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
        trackView("write_shout");			
	    final Dialog dialog = new Dialog(getHostActivity());
	    dialog.setContentView(R.layout.add_shout_dialog);
	    dialog.setTitle(R.string.add_a_shout);
	    final TextView charsLeft = (TextView) dialog.findViewById(R.id.characters_left_text);
	    final EditText editor = (EditText) dialog.findViewById(R.id.add_shout_editor);
	    
		editor.addTextChangedListener(new TextWatcher() {
	
	        public void afterTextChanged(Editable s) {
	
            	// Counts down from 126 after each edit, e.g. 26 typed characters show "100
            	// characters left".
            	int left = 126 - editor.getText().length();
            	charsLeft.setText(left + " characters left");
	        }
	
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }
	
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }
	    }); 
		editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		            // The keyboard is forced open when the editor gets focus, since the dialog's
		            // window would not show it on its own.
		            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		    }
		});	    
	    Button dialogButton = (Button) dialog.findViewById(R.id.ok_button);
	    dialogButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).
		        trackEvent("Update Profile", "write_shout", "saved", 0);
				uploadShout(editor.getText().toString(), dialog);
			}
		});
	    dialog.show();		
	}
	
	private void showShareMediaDialog() {
		
        String[] items = {getResources().getString(R.string.video), getResources().getString(R.string.audio)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setTitle(getResources().getString(R.string.share_media_confirmation));

        // The item listener does nothing, so picking Video or Audio just closes the dialog.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();		
	}

	/**
	 * A failure on page 1 opens the connection error screen instead of showing a footer. A failure
	 * on a later page sets loadError and shows the footer with a retry button. isLoading is
	 * cleared either way, so retry or refresh can ask again.
	 */
	@Override
	public void onDocumentError(String url, Exception error) {
		
		Log.e(TAG, "handleParseError " + url);
		
		if (!isActivityReady()) {

			return;
		}
		
		error.printStackTrace();
		
		getHostActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				swipeRefreshLayout.setRefreshing(false);
				isLoading = false;
				if (currentPage == 1) {
					
					openActivity(ConnectionErrorView.class, null);
					return;
				}
				
				loadError = true;
				isLoading = false;
				updateLoadingFooter();
			}
		});
	}

	/**
	 * Also called directly after a filter change. It clears the error and loading state, hides
	 * both progress indicators, then draws the new batch only while the fragment is still
	 * attached.
	 */
	@Override
	public void onDocumentReady(String url) {
		
		Log.e(TAG, "handleDocumentParsed " + url);
		
		if (!isActivityReady()) {

			return;
		}
		
		Log.i(TAG, "Users: " + buzzModel.getUsers().size());
		getHostActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				loadError = false;
				swipeRefreshLayout.setRefreshing(false);
				buzzProgressBar.setVisibility(View.GONE);
				isLoading = false;
				
				if (getView() != null) {
					
					hideView(getView(), R.id.progress_bar, false);			
				}
				
				if (isAdded()) {
					
					showUsers();
					updateLoadingFooter();
				}				
			}
		});		
	}

	@Override
	public void onDownloadProgress(String url, int progress) {
	}

	/**
	 * Handles two kinds of download. When the cached file is the requested clip, its path under
	 * the app's files directory becomes the player's data source and is prepared asynchronously,
	 * and onPrepared starts it. Any other URL is a thumbnail: its base slot and any shout slot get
	 * the full bitmap, and video and audio slots get the sampled bitmap.
	 */
	@Override
	public void onFileCached(final String url) {

		if (!isActivityReady()) {

			return;
		}
		
		if (currentAudioUrl != null && url.equalsIgnoreCase(currentAudioUrl)) {

			// After onStop the player is gone, so the clip is dropped until the user taps it
			// again.
			if (mediaPlayer == null) {

				return;
			}

			try {

				File file = new File(getHostActivity().getFilesDir(), FileObjectCache.getInstance().
						getEntry(url).toString());
            	mediaPlayer.setDataSource(file.getAbsolutePath());
	            mediaPlayer.setLooping(false);				
				mediaPlayer.prepareAsync(); 
			} catch (IOException e) {

				getHostActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {

		        		Toast.makeText(getHostActivity(),
		        				getResources().getString(R.string.error_playing_audio),
		        				Toast.LENGTH_SHORT).show();							
					}
				});

			} 
			
			return;
		}
		
		getHostActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				ImageSlot imageSlot = thumbnailsByUrl.get(url);
				if (imageSlot != null) {
											
					imageSlot.setBitmap(FileObjectCache.getInstance().loadBitmap(url));
				}
				
				if (thumbnailsByUrl.containsKey(url + "3")) {

					ImageSlot shoutsSlot = thumbnailsByUrl.get(url + "3");
					if (shoutsSlot != null) {
												
						shoutsSlot.setBitmap(FileObjectCache.getInstance().loadBitmap(url));
					}
				}
				
				if (thumbnailsByUrl.containsKey(url + "2")) {

					ImageSlot videoSlot = thumbnailsByUrl.get(url + "2");
					if (videoSlot != null) {				
												
						videoSlot.setBitmap(FileObjectCache.getInstance().loadSampledBitmap(url, 1));			
					}
				}
				
				if (thumbnailsByUrl.containsKey(url + "1")) {

					// Audio Badge slot
					ImageSlot audioBadgeSlot = thumbnailsByUrl.get(url + "1");
					if (audioBadgeSlot != null) {
						
						audioBadgeSlot.setBitmap(FileObjectCache.getInstance().loadSampledBitmap(url, 1));
					}
				}				
			}
		});		
	}

	@Override
	public void onFileError(String url, Exception error) {

		
	}

	/**
	 * These MediaPlayerControl methods forward to mediaPlayer, so they need it to be non-null,
	 * which holds between setupMediaPlayer and onStop.
	 */
	@Override
	public void start() {

		mediaPlayer.start();
		
	}

	@Override
	public void pause() {

		mediaPlayer.pause();
	}

	@Override
	public int getDuration() {

		return mediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {

		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {

		mediaPlayer.seekTo(pos);
		
	}

	@Override
	public boolean isPlaying() {

		return mediaPlayer.isPlaying();
	}

	/**
	 * No buffering figure is tracked; the buffering listener in setupMediaPlayer is empty, so this
	 * is always 0.
	 */
	@Override
	public int getBufferPercentage() {

		return 0;
	}

	@Override
	public boolean canPause() {

		return true;
	}

	@Override
	public boolean canSeekBackward() {

		return true;
	}

	@Override
	public boolean canSeekForward() {

		return true;
	}

	/**
	 * Returns a fixed 0 rather than the player's session id.
	 */
	@Override
	public int getAudioSessionId() {

		return 0;
	}
}
