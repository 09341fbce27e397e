/*
 * Fills list or grid rows with user data: the profile name upper-cased, status icons for online,
 * calls or voicemail, and premium or host, and a photo loaded through Glide with a placeholder
 * picked from the saved looking-for setting. Each row layout is inflated only when no recycled
 * view is supplied, and its lookups are cached in a ViewHolder kept as the view's tag. In viewType
 * 3 rows the action and play buttons go to private handlers that forward a view id and position to
 * the ProgressListener. playVideo also stops the previously recorded VideoView and remembers the
 * new one. viewType 4 rows add audio and call buttons and refresh the list whenever an avatar
 * finishes loading.
 */
package com.sellalin.playboytvchat.browse;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.sellalin.common.widget.SquareImageView;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.AudioVideoModel;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.CircleImageView;
import com.sellalin.playboytvchat.utils.GenderUtils;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.playboytvchat.utils.UserMediaUtils;
import com.sellalin.xpandedlibrary.R;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

/**
 * Binds users to rows whose layout depends on viewType: 1 or 2 grid, 3 row with actions, video and
 * shout, anything else the live chat row. Row taps go to the listener as onItemAction with the
 * tapped view id and position.
 */
public class BrowseUserAdapter extends BaseAdapter {

	private final static String TAG = "a";

	/**
	 * May be null, in which case getCount reports 0; getItem and getView index it directly.
	 */
	private List<UserModel> users;
	private Activity activity;
	private String baseUrl;
	private UserModel currentUser;
	/**
	 * Fixed at construction with no setter, so a recycled view always already has the layout this
	 * value selects.
	 */
	private int viewType;
	/**
	 * When true, users flagged online-now get their own icon; otherwise only the plain online flag
	 * is checked.
	 */
	private boolean onlineNowOnly;
	private RequestManager glide;
	private ProgressListener listener;
	/**
	 * VideoView of the row last passed to playVideo, kept so the next playVideo call can stop it
	 * first.
	 */
	private VideoView videoView;
	private LinearLayout videoLayout;
	private boolean videoPlaying;
	/**
	 * -1 means no row is recorded; together with videoPlaying it decides which viewType 3 row
	 * shows its video area.
	 */
	private int playingPosition = -1;
	/**
	 * -1 keeps the layout's own text size; any positive value replaces it, in pixels.
	 */
	private float textSize = -1;
	/**
	 * Drawable resource id from GenderUtils, used as the Glide placeholder for every photo.
	 */
	private int lookingForType;

	public BrowseUserAdapter(Activity activity, RequestManager glide, List<UserModel> users, String baseUrl, int viewType, boolean onlineNowOnly, ProgressListener listener) {
		this.activity = activity;
		this.glide = glide;
		this.users = users;
		this.baseUrl = baseUrl;
		this.viewType = viewType;
		this.onlineNowOnly = onlineNowOnly;
		this.listener = listener;

		// Settings are read once here, so a later change to looking-for does not change the
		// placeholder of an existing adapter.
		SettingsModel settingsModel = BaseActivity.loadSettingsModel(activity);
		this.lookingForType = GenderUtils.INSTANCE.getAvatarResource(settingsModel.getLookingFor());
	}
	
	/**
	 * Only swaps the reference and does not call notifyDataSetChanged, so the caller must refresh
	 * the view.
	 */
	public void setUsers(List<UserModel> users) {
		this.users = users;
	}

	public List<UserModel> getUsers() {
		return users;
	}

	public void setCurrentUser(UserModel currentUser) {
		this.currentUser = currentUser;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	public int getCount() {
		if (users != null) {
			return users.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int index) {
		return users.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflate and build a holder only for a new view; a recycled one keeps its holder in the
		// tag.
		if (view == null) {

			if (viewType == 1 || viewType == 2) {
				view = activity.getLayoutInflater().inflate(R.layout.browse_grid_row, null);
			} else if (viewType == 3) {
				view = activity.getLayoutInflater().inflate(R.layout.fragment_new_row, null);
			} else {
				view = activity.getLayoutInflater().inflate(R.layout.fragment_livechat_row, null);
			}

			viewHolder = new ViewHolder(view);
			view.setTag(viewHolder);

			// The username font is set once per inflated view, not on every bind.
			UiUtils.setTextViewFont(activity, viewHolder.username, 2);

		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// If the position is past the end of the list, the view is returned unchanged and may
		// still show an earlier user's data.
		if (users.size() > position) {

			UserModel userModel = users.get(position);

			viewHolder.username.setText(userModel.getProfileName()
					.toUpperCase());
			// For example, setTextSize(42f) makes every name 42 px tall, whatever the layout
			// specifies.
			if (textSize > 0) {
				viewHolder.username.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						textSize);
			}

			// Icon precedence is online-now (only with onlineNowOnly), then online, then none. It
			// is cleared explicitly because a recycled view keeps the previous user's icon.
			if (onlineNowOnly && userModel.isOnlineNow()) {
				viewHolder.onlineIcon.setImageResource(R.drawable.status_online_now_icon);
			} else {
				if (userModel.isOnline()) {
					viewHolder.onlineIcon
							.setImageResource(R.drawable.status_icon_online);
				} else {
					viewHolder.onlineIcon
							.setImageBitmap(null);
				}
			}

			// Taking calls wins over voicemail, and operators get the host variant of the
			// voicemail icon.
			if (userModel.isTakingCalls()) {
				viewHolder.takingCallsIcon
						.setImageResource(R.drawable.status_icon_taking_calls);
			} else {
				if (userModel.isOnVoicemail()) {
					viewHolder.takingCallsIcon
							.setImageResource(userModel.isOperator() ? R.drawable.voicemail_icon_host
									: R.drawable.voicemail_icon);
				} else {
					viewHolder.takingCallsIcon
							.setImageBitmap(null);
				}
			}

			// Premium wins over the chat-host badge; neither flag clears the icon left by a
			// recycled row.
			if (userModel.isPremium()) {
				viewHolder.premiumIcon
						.setImageResource(R.drawable.status_icon_premium);
			} else {
				if (userModel.isOperator()) {
					viewHolder.premiumIcon
							.setImageResource(R.drawable.status_icon_chat_host);
				} else {
					viewHolder.premiumIcon
							.setImageBitmap(null);
				}
			}

			// Operators get the LARGE photo and other users the MEDIUM one.
			if (viewType == 1 || viewType == 2) {
				String url = userModel.isOperator() ? UserMediaUtils
						.buildPhotoUrl(baseUrl, userModel,
								UserMediaUtils.Type.LARGE) : UserMediaUtils
						.buildPhotoUrl(baseUrl, userModel,
								UserMediaUtils.Type.MEDIUM);

				glide.load(url).apply((new RequestOptions()).placeholder(this.lookingForType)).into(viewHolder.image);
			} else if (viewType == 3) {

				// These views are not cached in ViewHolder, so they are looked up again on every
				// bind of a viewType 3 row.
				TextView actionHotlistLable = (TextView) view.findViewById(R.id.fragment_new_row_action_hotlist_txt);
				UiUtils.setTextViewFont(activity, actionHotlistLable, 0);
				TextView actionChatLable = (TextView) view.findViewById(R.id.fragment_new_row_action_chat_txt);
				UiUtils.setTextViewFont(activity, actionChatLable, 0);
				TextView actionFlashLable = (TextView) view.findViewById(R.id.fragment_new_row_action_flash_txt);
				UiUtils.setTextViewFont(activity, actionFlashLable, 0);

				TextView shoutText = (TextView) view.findViewById(R.id.fragment_row_shout);
				UiUtils.setTextViewFont(activity, shoutText, 0);

				if (userModel.hasShout()) {
					shoutText.setText(userModel.getShout().getText());
					shoutText.setVisibility(View.VISIBLE);
				} else {
					shoutText.setVisibility(View.GONE);
				}

				AudioVideoModel video = userModel.getVideo();
				ImageView playImage = (ImageView) view.findViewById(R.id.fragment_new_row_play_image);
				VideoView videoView = (VideoView) view.findViewById(R.id.fragment_new_row_video_view);
				LinearLayout videoProgressLayout = (LinearLayout) view.findViewById(R.id.fragment_new_row_video_progress_layout);
				RelativeLayout videoLayout = (RelativeLayout) view.findViewById(R.id.fragment_new_row_video_layout);
				// Three states: the recorded playing row shows the video area, a row with a
				// non-empty video path shows only the play button, and any other row shows
				// neither.
				if (videoPlaying && (position == playingPosition)) {
					Log.e(TAG, "video play and right pos: " + position);
					videoLayout.setVisibility(View.VISIBLE);
					videoView.setVisibility(View.VISIBLE);
					playImage.setVisibility(View.GONE);
				} else if (video != null && video.getPath() != null && video.getPath().length() > 0) {
					videoLayout.setVisibility(View.GONE);
					videoView.setVisibility(View.INVISIBLE);
					playImage.setVisibility(View.VISIBLE);
					// The listener is set again on each bind, so it captures this row's current
					// position, VideoView and progress layout rather than those of the view's
					// earlier use.
					playImage.setOnClickListener(v -> playVideo(videoView, videoProgressLayout, position, v));
				} else {
					videoLayout.setVisibility(View.GONE);
					videoView.setVisibility(View.INVISIBLE);
					playImage.setVisibility(View.GONE);
				}

				LinearLayout layout = (LinearLayout) view.findViewById(R.id.fragment_new_row_action_layout);
				LinearLayout hotlistButton = (LinearLayout) view.findViewById(R.id.fragment_new_row_action_hotlist_btn);
				LinearLayout chatButton = (LinearLayout) view.findViewById(R.id.fragment_new_row_action_chat_btn);
				LinearLayout flashButton = (LinearLayout) view.findViewById(R.id.fragment_new_row_action_flash_btn);
				// Users are compared by id. The action bar is hidden on the signed-in user's own
				// row, and with no current user set it is shown on every row.
				if (this.currentUser != null && this.currentUser.getId() == userModel.getId()) {
					layout.setVisibility(View.GONE);
				} else {
					layout.setVisibility(View.VISIBLE);
				}


				// An already hotlisted user shows the unfollow icon, anyone else the follow icon.
				boolean hotlisted = ApplicationModel.getInstance().getHotlistModel().isUserHotlisted(Long.valueOf(userModel.getId()));
				ImageView hotlistImage = (ImageView) view.findViewById(R.id.fragment_new_row_action_hotlist_image);
				hotlistImage.setImageResource(hotlisted ? R.drawable.icon_unfollow : R.drawable.icon_follow);

				// All three action listeners are rebound on each bind, so a recycled view reports
				// its current position, not a stale one.
				hotlistButton.setOnClickListener(v -> {
					onHotlistClick(position, v);
				});

				chatButton.setOnClickListener(v -> {
					onChatClick(position, v);
				});

				flashButton.setOnClickListener(v -> {
					onFlashClick(position, v);
				});

				// viewType 3 always uses the LARGE photo, whether or not the user is an operator.
				String prole = UserMediaUtils.buildPhotoUrl(baseUrl, userModel, UserMediaUtils.Type.LARGE);
				glide.load(prole).apply((new RequestOptions()).placeholder(this.lookingForType)).into(viewHolder.image);
			} else if (viewType == 4) {
				String url;
				if (userModel.isOperator()) {
					url = UserMediaUtils
							.buildPhotoUrl(baseUrl, userModel,
									UserMediaUtils.Type.LARGE);
				} else {
					url = UserMediaUtils
							.buildPhotoUrl(baseUrl, userModel,
									UserMediaUtils.Type.MEDIUM);
				}

				// Both callbacks return false, so Glide still puts the result or the failure
				// drawable into the avatar itself. onResourceReady additionally calls
				// notifyDataSetChanged, so the list rebinds each time an avatar finishes loading.
				glide.load(url).apply((new RequestOptions()).placeholder(this.lookingForType)).listener(new RequestListener<Drawable>() {
					@Override
					public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						notifyDataSetChanged();

						return false;
					}
				}).into(viewHolder.avatar);

				// In this layout the taking-calls icon is always blank, overriding what the shared
				// code above set.
				viewHolder.takingCallsIcon
						.setImageBitmap(null);

				TextView bodyText = (TextView) view.findViewById(R.id.fragment_livechat_row_user_body);
				UiUtils.setTextViewFont(activity, bodyText, 0);

				AudioVideoModel audioModel = userModel.getAudio();
				// The audio button appears only when the user has an audio model with a non-empty
				// path.
				if (audioModel != null && audioModel.getPath() != null
						&& audioModel.getPath().length() > 0) {
					viewHolder.audioButton.setVisibility(View.VISIBLE);
					viewHolder.audioButton.setOnClickListener(v -> onAudioClick(position, v));
				} else {
					viewHolder.audioButton.setVisibility(View.GONE);
				}

				// The call button is visible only for operators with a mobile number, but its
				// listener is attached to every row.
				if (userModel.isOperator() && userModel.hasMobileNumber()) {
					viewHolder.callButton.setVisibility(View.VISIBLE);
				} else {
					viewHolder.callButton.setVisibility(View.GONE);
				}

				viewHolder.callButton.setOnClickListener(v -> onCallClick(position, v));
			}
		}

		return view;
	}

	/**
	 * With no listener nothing happens, not even stopping the current video. Otherwise the
	 * previous VideoView is stopped, the new view, layout and position are recorded, and the play
	 * id is reported.
	 */
	private void playVideo(VideoView videoView, LinearLayout videoLayout, int position, View v) {
		if (listener != null) {
			if (this.videoView != null) {
				this.videoView.stopPlayback();
				this.videoView = null;
			}
			this.videoView = videoView;
			this.videoLayout = videoLayout;
			this.playingPosition = position;
			listener.onItemAction(R.id.fragment_new_row_play_image, position);
		}
	}

	/**
	 * Like the other action handlers below, this drops the tap when no listener is set; otherwise
	 * it reports the button's id and the row position.
	 */
	private void onHotlistClick(int position, View v) {
		if (listener != null) {
			listener.onItemAction(R.id.fragment_new_row_action_hotlist_btn, position);
		}
	}

	private void onChatClick(int position, View v) {
		if (listener != null) {
			listener.onItemAction(R.id.fragment_new_row_action_chat_btn, position);
		}
	}

	private void onFlashClick(int position, View v) {
		if (listener != null) {
			listener.onItemAction(R.id.fragment_new_row_action_flash_btn, position);
		}
	}

	private void onAudioClick(int position, View v) {
		if (listener != null) {
			listener.onItemAction(R.id.fragment_livechat_row_btn_audio, position);
		}
	}

	private void onCallClick(int position, View v) {
		if (listener != null) {
			listener.onItemAction(R.id.fragment_livechat_row_btn_call, position);
		}
	}

	/**
	 * findViewById returns null for ids missing from the inflated layout, so which fields are
	 * usable depends on viewType; every layout must have the username and the three status icons.
	 */
	private static class ViewHolder {

		SquareImageView image;

		ImageView audioButton;

		ImageView callButton;

		TextView username;

		ImageView onlineIcon;

		ImageView takingCallsIcon;

		ImageView premiumIcon;

		CircleImageView avatar;

		public ViewHolder(View v) {
			image = (SquareImageView) v.findViewById(R.id.fragment_row_image);
			username = (TextView) v.findViewById(R.id.username);
			onlineIcon = (ImageView) v.findViewById(R.id.online);
			takingCallsIcon = (ImageView) v.findViewById(R.id.taking_calls);
			premiumIcon = (ImageView) v.findViewById(R.id.premium);
			avatar = (CircleImageView) v.findViewById(R.id.fragment_livechat_row_image);
			audioButton = (ImageView) v.findViewById(R.id.fragment_livechat_row_btn_audio);
			callButton = (ImageView) v.findViewById(R.id.fragment_livechat_row_btn_call);
		}
	}

}
