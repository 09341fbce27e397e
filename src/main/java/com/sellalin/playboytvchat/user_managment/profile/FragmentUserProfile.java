/*
 * Shows the signed-in user's own profile and lets them edit it: media, shout, age, personal-number
 * status, membership and, where allowed, body details. It reads the user from the login model held
 * by ApplicationModel. The presenter built in onCreate reports back through profileListener, whose
 * callbacks move to the UI thread and redraw one section each. Edits made in dialogs or picker
 * activities are written straight into the user model, and saveProfile then posts that model to
 * one of two server endpoints, chosen by screen size. Results from started activities come back to
 * onActivityResult by request code and either reload through the presenter or save. The device
 * location is stored as strings on ApplicationModel and, from the listener path, on the user model
 * too.
 */
package com.sellalin.playboytvchat.user_managment.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.locale.BitmapUtils;
import com.sellalin.common.locale.StringValidator;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BaseFragment;
import com.sellalin.playboytvchat.base.BasePresenter;
import com.sellalin.playboytvchat.billing.AppLocationListener;
import com.sellalin.playboytvchat.login.AutoLoginActivity;
import com.sellalin.playboytvchat.login.AutoLoginController;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.media_viewer.AudioPlayerActivity;
import com.sellalin.playboytvchat.model.AddressLocationModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.Option;
import com.sellalin.playboytvchat.model.OptionRegistry;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.permission.PermissionUtil;
import com.sellalin.playboytvchat.service.AppLocationService;
import com.sellalin.playboytvchat.ui.NumberPickerView;
import com.sellalin.playboytvchat.user_managment.blocked.UserBlockedActivity;
import com.sellalin.playboytvchat.user_managment.calls.DirectConnectActivity;
import com.sellalin.playboytvchat.user_managment.media.PhotoManagementActivity;
import com.sellalin.playboytvchat.user_managment.media.VideoManagementActivity;
import com.sellalin.playboytvchat.user_managment.media.upload.UploadAudioView;
import com.sellalin.playboytvchat.user_managment.premium.PremiumAccountActivity;
import com.sellalin.playboytvchat.user_managment.premium.PremiumUpgradeActivity;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.PreferencesHelper;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Fragment for the profile screen. loginModel stays null until initViews runs from onCreateView,
 * so every click handler and redraw that reads it depends on the view having been created first.
 */
public class FragmentUserProfile extends BaseFragment {
	// Table: row types shown by the row adapter
	private final static Integer[] defaultRowTypes = { 0, 1, 2, 4, 5, 6 };
	/**
	 * Every section container in user_profile_row. getView hides all of them before showing the
	 * one for the row's type, so a recycled row view never keeps a section from its previous type.
	 */
	private static final int[] rowContainerIds = {
		R.id.user_profile_av_buttons_layout,
		R.id.add_shout_layout,
		R.id.info_layout,
		R.id.account_layout
	};

	// Interface
	private ProfileSettingsContract.SettingsPresenter presenter;

	// UI
	private UserProfileRowAdapter	rowAdapter;
	
	// Singletons
	private LoginModel loginModel = null;
	
	// Data Objects
	private ArrayList<Integer> rowTypes = new ArrayList<>(defaultRowTypes.length);
	/**
	 * Image that bindRow rounds and uses as a row background when the row has no icon. A
	 * successful photo result sets it back to null, so such rows fall back to the solid grey
	 * background.
	 */
	private Bitmap backgroundBitmap = null;
	/**
	 * One pattern serves two uses: parsing the text the date picker builds and formatting the
	 * birthday in both save requests. For example 7 March 1990 is sent as 1990/03/07.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	
	// Services
	private AppLocationService locationService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("FragmentUserProfile", "onCreate");
		// The presenter is given profileListener, so its results come back through that object.
		// The onAttach call here is balanced by onDetach in onDetach.
		presenter = new UserProfilePresenter(profileListener);
		((BasePresenter) presenter).onAttach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    Log.e("FragmentUserProfile", "onCreateView");
	    // The header part of the shared user_profile layout is hidden on this screen.
	    View profileView = inflater.inflate(R.layout.user_profile, container, false);
	    LinearLayout headerLayout = (LinearLayout)profileView.findViewById(R.id.header);
	    headerLayout.setVisibility(View.GONE);
	    
	    // initViews has to run before requestLocation, because it creates locationService and
	    // loads loginModel, and requestLocation's listener uses both. presenter.onReady comes
	    // last. Fragment.getView() is null until this method returns, so any listener callback
	    // that runs during it skips its redraw because of the getView() != null checks.
	    initViews(profileView);
		requestLocation();

		presenter.onReady();
		AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackView("user_profile");
		
		return profileView;
	}
	
	@Override
	public void onDestroyView() {
		// Stops the network location updates that requestLocation started, so the listener no
		// longer writes coordinates or calls the presenter once the view is gone.
		if (locationService != null) {
			locationService.stopLocationUpdates();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		((BasePresenter) presenter).onDetach();
	}

	private void initViews(View view) {
		// Copies defaultRowTypes into rowTypes at increasing indices, which keeps the table's
		// order.
		int i=0;
		for (Integer d: defaultRowTypes) {
			rowTypes.add(i++, d);
		}
		loginModel = ApplicationModel.getInstance().getLoginModel();
		// Created here and used by requestLocation and onDestroyView, which checks it for null.
		locationService = new AppLocationService(this.getHostActivity());

		UiUtils.setTextViewFont(getHostActivity(), (TextView) view.findViewById(R.id.user_profile_shout_title), Typeface.NORMAL);
		UiUtils.setTextViewFont(getHostActivity(), (TextView) view.findViewById(R.id.user_profile_about_title), Typeface.NORMAL);
		UiUtils.setTextViewFont(getHostActivity(), (TextView) view.findViewById(R.id.user_profile_about_location_text), Typeface.NORMAL);
		UiUtils.setTextViewFont(getHostActivity(), (TextView) view.findViewById(R.id.user_profile_shout_edit_text), Typeface.NORMAL);
		UiUtils.setTextViewFont(getHostActivity(), (TextView) view.findViewById(R.id.user_profile_flirt_number_title), Typeface.NORMAL);
		UiUtils.setTextViewFont(getHostActivity(), (TextView) view.findViewById(R.id.user_profile_flirt_number_text), Typeface.NORMAL);
		
		// rowAdapter wraps the rowTypes list itself, so it is built only after that list has been
		// filled above.
		rowAdapter = new UserProfileRowAdapter();
		bindMembershipViews(view);
	}
	
	/**
	 * Public entry for opening the shout editor, used by the shout row, the shout button and the
	 * shout area.
	 */
	public void openShoutEditor() {
		showAddShoutDialog();
	}
	
	/**
	 * Dispatches on a moderation code. 8 opens the audio record or gallery choice, 9 starts video
	 * management, 3 opens the personal-number status dialog, and 4 opens the shout dialog. Any
	 * other value does nothing. The work runs through runOnUiThread because it creates dialogs and
	 * starts activities.
	 */
	public void handleModerationCode(int moderationCode) {
		Log.e("FragmentUserProfile", "checkInModerationDialog: "+moderationCode);
		
		getHostActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (moderationCode == 8) {
					showAudioDialog();
				} else if (moderationCode == 9) {
					openVideoManagement();
				} else if (moderationCode == 3) {
					createFlirtNumberDialog().show();
				} else if (moderationCode == 4) {
					showAddShoutDialog();
				}
			}
		});
	}
	
	@Override
	public void onRefreshData() {
		// Reopens the member profile of the signed-in user, using the base-class
		// openMemberProfile.
		openMemberProfile(loginModel.getUserModel(), loginModel);
	}
	
	/**
	 * Shows the membership line from BaseActivity.isPremiumUser. Premium users see no upgrade
	 * button, and the row opens the account screen. Basic users get both the button and the row
	 * opening PremiumUpgradeActivity under request code 13, whose RESULT_OK shows a toast and
	 * reloads through presenter.onReady. The hideProgress callback calls this again to redraw the
	 * line.
	 */
	private void bindMembershipViews(View view) {
		Button upgradeButton = (Button) view.findViewById(R.id.user_profile_vip_btn);
		UiUtils.setButtonFont(getHostActivity(), upgradeButton, Typeface.BOLD);
		
		TextView membershipText = (TextView) view.findViewById(R.id.user_profile_about_membership_text);
		UiUtils.setTextViewFont(getHostActivity(), membershipText, Typeface.NORMAL);
		
		LinearLayout membershipLayout = (LinearLayout) view.findViewById(R.id.user_profile_about_membership_layout);
		
		if (BaseActivity.isPremiumUser()) {
			//VIP Account
			upgradeButton.setVisibility(View.GONE);
			membershipText.setText(getString(R.string.vip_member));

			membershipLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openActivity(PremiumAccountActivity.class, null);
	
				}
			});
			
		} else {
			//Basic Account
			upgradeButton.setVisibility(View.VISIBLE);	
			membershipText.setText(getString(R.string.basic_member));

			upgradeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Request code 13 matches the premium-upgrade case in onActivityResult.
					openActivityForResult(PremiumUpgradeActivity.class, 13, null);
				}
			});
			
			membershipLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openActivityForResult(PremiumUpgradeActivity.class, 13, null);
				}
			});
		}
		
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d("FragmentUserProfile", "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to AutoLoginController before the switch, whatever its code. That
		// includes code 41 from the auto-login activity started in enableEmail; it has no case
		// here and only reaches the default log.
		AutoLoginController.INSTANCE.handleLoginResult(requestCode);
		
		switch (requestCode) {
		case 13: // premium upgrade
			if (resultCode == Activity.RESULT_OK) {
				showToast(getString(R.string.premium_upgrade_success_message), Toast.LENGTH_LONG);
				presenter.onReady();
			}
			break;
		case 16: // audio upload
			if (resultCode == Activity.RESULT_OK) {
				
				showModerationDialog(getString(R.string.audio_content));
				// The presenter reloads only when the login model is marked dirty, and the flag is
				// then cleared, so a later result does not reload a second time for the same
				// change.
				if (loginModel.isDirty()) {
					presenter.onReady();
					loginModel.setDirty(false);
				}
			}
			break;
		case 15: // video upload
			if (resultCode == Activity.RESULT_OK) {
				showModerationDialog(getString(R.string.video_content));
				if (loginModel.isDirty()) {
					presenter.onReady();
					loginModel.setDirty(false);
				}
			}
			break;
		case 14: // photos
			if (resultCode == Activity.RESULT_OK) {
				// Clears the cached row background and redraws the screen (if a view exists)
				// before the photo moderation notice is shown.
				backgroundBitmap = null;
				if (getView() != null) {
					updateViews(getView());
				}
				showModerationDialog(getString(R.string.photo_content));
				if (loginModel.isDirty()) {
					presenter.onReady();
					loginModel.setDirty(false);
				}
			}
			break;
		case 20: // weight picker
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// The picker returns its value in RESULT_EXTRA, and -1 means no value. For
					// example, a missing extra leaves the weight unchanged and nothing is saved.
					int result = data.getIntExtra("RESULT_EXTRA", -1);
					if (result != -1) {
						SettingsModel settingsModel = BaseActivity.loadSettingsModel(getHostActivity());
						// Weight goes through the settings model's convertToPounds before it is
						// stored, while height in case 10 is stored exactly as the picker returns
						// it.
						int weightPounds =  settingsModel.convertToPounds(result);
						loginModel.getUserModel().setWeight(weightPounds);
						saveProfile();
					}
				}
			}
			break;
		case 10: // height picker
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					int result = data.getIntExtra("RESULT_EXTRA", -1);
					if (result != -1) {
						loginModel.getUserModel().setHeight(result);
						saveProfile();
					}
				}
			}
			break;
		case 28: // photo management: a photo was added, set as main or deleted
			if (resultCode == Activity.RESULT_OK) {
				presenter.onReady();
			}
			break;
		case 40:
			// Result of VideoManagementActivity, which openVideoManagement starts under code 40.
			// It reloads only if the login model became dirty.
			if (resultCode == Activity.RESULT_OK && loginModel.isDirty()) {
				presenter.onReady();
				loginModel.setDirty(false);
			}
			break;
		default:
			Log.d("FragmentUserProfile", "unknown view");
		}
	}
	
	@Override
	protected void onAlertPositive(int whichButton) {
		// Alert button 1 logs out and tracks the event; button 10 reloads the profile. Other
		// buttons do nothing.
		if (whichButton == 1) {
			logout4();
			AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Login", "logout", "confirm", 0);
		} else if (whichButton == 10) {
			refreshProfile();
		}
	}
	
	protected void refreshProfile() {
		presenter.onReady();
	}
	
	
	private void updateAboutSection(View view) {
		// Redraws the body-detail rows. It returns early, leaving them as they were, when the
		// login model has no user. Layouts are looked up through getView() and texts through the
		// view argument; every caller passes getView(), so both come from the same tree.
		UserModel um = loginModel.getUserModel();
		if (um == null) {
		    Log.e("FragmentUserProfile", "updateMaleforceInfo: User is NULL");
			return;
		}
		LinearLayout forLayout = (LinearLayout) getView().findViewById(R.id.user_profile_about_here_for_layout);
		LinearLayout heightLayout = (LinearLayout) getView().findViewById(R.id.user_profile_about_height_layout);
		LinearLayout weightLayout = (LinearLayout) getView().findViewById(R.id.user_profile_about_weight_layout);
		LinearLayout buildLayout = (LinearLayout) getView().findViewById(R.id.user_profile_about_build_layout);
		LinearLayout ethnicityLayout = (LinearLayout) getView().findViewById(R.id.user_profile_about_ethnicity_layout);
		LinearLayout bodyHairLayout = (LinearLayout) getView().findViewById(R.id.user_profile_about_body_hair_layout);
		LinearLayout facialHairLayout = (LinearLayout) getView().findViewById(R.id.user_profile_about_facial_hair_layout);
		showView(getView(), R.id.user_profile_about_height_layout, false);
		showView(getView(), R.id.user_profile_about_weight_layout, false);
		// HEIGHT
		heightLayout.setVisibility(View.VISIBLE);
		heightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onHeightClick(v);
			}
		});
		// WEIGHT
		weightLayout.setVisibility(View.VISIBLE);
		weightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWeightClick(v);
			}
		});
		// HERE FOR
		forLayout.setVisibility(View.VISIBLE);
		forLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onIntoClick(v);
			}
		});
		// BUILD
		buildLayout.setVisibility(View.VISIBLE);
		buildLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBuildClick(v);
			}
		});

		// ETHNICITY
		ethnicityLayout.setVisibility(View.VISIBLE);
		ethnicityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEthnicClick(v);
			}
		});
		// BODY HAIR
		bodyHairLayout.setVisibility(View.VISIBLE);
		bodyHairLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBodyHairClick(v);
			}
		});
		// FACIAL HAIR
		facialHairLayout.setVisibility(View.VISIBLE);
		facialHairLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFacialHairClick(v);
			}
		});

		TextView hereForText = (TextView) view.findViewById(R.id.user_profile_about_here_for_text);
		// getIntoResource turns the stored value into a string resource. showIntoDialog lists the
		// same mapping by index, so the chosen position is the value stored.
		hereForText.setText(UserModel.getIntoResource(um.getInto()));

		SettingsModel settingsModel = BaseActivity.loadSettingsModel(getHostActivity());  
		Integer heightRaw = um.getHeight();
		// Height is shown only when it is positive and weight only when it is non-zero. In other
		// cases the text view keeps whatever text it had before.
		if (heightRaw != null && heightRaw.intValue() > 0) {
			String heightText = settingsModel.getConvertedHeight(heightRaw);
			TextView heightView = (TextView) view.findViewById(R.id.user_profile_about_height_text);
			heightView.setText(heightText);
		}
		Integer weightRaw = um.getWeight();
		if (weightRaw != null && weightRaw.intValue() != 0) {
			String weightText = settingsModel.getConvertedWeight(weightRaw);
			TextView weightView = (TextView) view.findViewById(R.id.user_profile_about_weight_text);
			weightView.setText(weightText);
		}
		// Build, ethnicity and hair values are stored as the option strings themselves, so they
		// are shown without any mapping.
		TextView buildText = (TextView) view.findViewById(R.id.user_profile_about_build_text);
		buildText.setText(um.getBuild());
		TextView etnicityText = (TextView) view.findViewById(R.id.user_profile_about_ethnicity_text);
		etnicityText.setText(um.getEthnic());
		TextView bodyHairText = (TextView) view.findViewById(R.id.user_profile_about_body_hair_text);
		bodyHairText.setText(um.getBodyHair());
		TextView facialHairText = (TextView) view.findViewById(R.id.user_profile_about_facial_hair_text);
		facialHairText.setText(um.getFacialHair());
	}
	
	private void onHeightClick(View v) {
		// Request code 10 is both the result code and the PICKER_EXTRA value, which tells the
		// picker what to edit. The value comes back in case 10 of onActivityResult.
		openNumberPicker(10);
	}

	private void onWeightClick(View v) {
		// Request code 20 returns to case 20 of onActivityResult, where the value is converted
		// before it is stored as weight.
		openNumberPicker(20);
	}

	private void onIntoClick(View v) {
		showIntoDialog();
	}

	private void onBuildClick(View v) {
		showBuildDialog();
	}

	private void onEthnicClick(View v) {
		showEthnicDialog();
	}

	private void onBodyHairClick(View v) {
		showBodyHairDialog();
	}

	private void onFacialHairClick(View v) {
		showFacialHairDialog();
	}

	
	
	// Private
	private void updateViews(View view) {
	    // Rebuilds the main profile section from the login model: media entries, shout, age,
	    // location, personal number and, when access allows, the about rows. It runs after a
	    // successful save, after a photo result and from the enableFeatureMe callback.
	    Log.e("FragmentUserProfile", "updateViews");

		LinearLayout photoLayout = (LinearLayout) view.findViewById(R.id.user_profile_media_photo_layout);
		LinearLayout videoLayout = (LinearLayout) view.findViewById(R.id.user_profile_media_video_layout);
		LinearLayout audioLayout = (LinearLayout) view.findViewById(R.id.user_profile_media_audio_layout);
		photoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPhotosClick(v);
			}
		});
		
		ImageView videoIcon = (ImageView) view.findViewById(R.id.user_profile_media_video_add);
		
		// The edit icon and its listener are set only when a video exists. Otherwise the icon
		// shows add and keeps no listener of its own, and a tap on the whole video area reaches
		// onVideoClick, which starts recording.
		if (loginModel.getUserModel() != null && loginModel.getUserModel().hasVideo()) {
			videoIcon.setImageResource(R.drawable.icon_edit);
			videoIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onVideoAddClick(v);
				}
			});
		} else {
			videoIcon.setImageResource(R.drawable.icon_add);
		}
		videoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onVideoClick(v);
			}
		});
		
		
		ImageView audioIcon = (ImageView) view.findViewById(R.id.user_profile_media_audio_add);
		if (loginModel.getUserModel() != null && loginModel.getUserModel().hasAudio()) {
			audioIcon.setImageResource(R.drawable.icon_edit);
			audioIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAudioAddClick(v);
				}
			});
		} else {
			audioIcon.setImageResource(R.drawable.icon_add);
		}
		audioLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAudioClick(v);
			}
		});

		Button shoutButton = (Button) view.findViewById(R.id.user_profile_shout_btn);
		UiUtils.setButtonFont(getHostActivity(), shoutButton, Typeface.BOLD);
		TextView shoutIntroText = (TextView) view.findViewById(R.id.user_profile_shout_intro);
		UiUtils.setTextViewFont(getHostActivity(), shoutIntroText, Typeface.NORMAL);
		// With a shout set, the button is hidden and the text and edit controls are shown, and a
		// tap on the area reopens the editor. Without one, the button and intro text are shown
		// instead.
		if (loginModel.getUserModel().getShout() != null && loginModel.getUserModel().getShout().hasShout()) {
			shoutButton.setVisibility(View.GONE);
			showView(view, R.id.user_profile_shout_text_layout, false);
			TextView shoutBodyText = (TextView) view.findViewById(R.id.user_profile_shout_body);
			UiUtils.setTextViewFont(getHostActivity(), shoutBodyText, Typeface.NORMAL);
			shoutBodyText.setText(loginModel.getUserModel().getShout().getText());
			showView(view, R.id.user_profile_shout_edit_text, false);
			showView(view, R.id.user_profile_shout_edit_icon, false);
			shoutIntroText.setVisibility(View.GONE);
			
			LinearLayout shoutLayout = (LinearLayout) view.findViewById(R.id.user_profile_shout_layout);
			shoutLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onShoutClick(v);
				}
			});
		} else {
			shoutButton.setVisibility(View.VISIBLE);
			hideView(view, R.id.user_profile_shout_text_layout, false);
			hideView(view, R.id.user_profile_shout_edit_text, false);
			hideView(view, R.id.user_profile_shout_edit_icon, false);
			shoutIntroText.setVisibility(View.VISIBLE);
			shoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onShoutButtonClick(v);
				}
			});
		}
		TextView ageText = (TextView) view.findViewById(R.id.user_profile_about_age_text);
		UiUtils.setTextViewFont(getHostActivity(), ageText, Typeface.NORMAL);
		// Age comes first from the server age, then is computed from the birthday, and falls back
		// to "-". This is the same order bindInfoRow uses, except that bindInfoRow clears the text
		// instead of showing "-".
		if (loginModel.getUserModel().getAge() != null) {
			ageText.setText(loginModel.getUserModel().getAge().toString());
		} else if (loginModel.getUserModel().getBirthday() != null) {
			ageText.setText(Integer.toString(UserModel.calculateYearsSince(loginModel.getUserModel().getBirthday())));
		} else {
			ageText.setText("-");
		}
		LinearLayout ageLayout = (LinearLayout) view.findViewById(R.id.user_profile_about_age_layout);
		ageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAgeClick(v);
			}
		});
		TextView locationText = (TextView) view.findViewById(R.id.user_profile_about_location_text);
		UiUtils.setTextViewFont(getHostActivity(), locationText, Typeface.NORMAL);

		AddressLocationModel addressLocationModel = BaseActivity.loadAddressLocationModel(getHostActivity());
		// The address comes from the stored address location model, not from the coordinates
		// requestLocation fetches, and is blank when that model has no address line.
		if (addressLocationModel.hasAddressLine()) {
			locationText.setText(addressLocationModel.getAddressLine());
		} else {
			locationText.setText("");
		}

		final UserModel um = loginModel.getUserModel(); 
		// Status 3 is what the personal-number dialog writes for taking calls and 2 for voicemail,
		// so this reads that choice back. A null status counts as not taking calls.
		final boolean hasTakingCallsAccess = (um.getDcStatus() != null) && (um.getDcStatus().intValue() == 3);
			
		// Only a non-empty mobile number decides which personal-number layout is shown.
		final boolean hasPersonalNumberSet = (loginModel.getUserModel().getMobile() != null) && (loginModel.getUserModel().getMobile().length() > 0);
		//noinspection UnnecessaryLocalVariable
		final boolean hasAlternativeAccess = hasPersonalNumberSet;

		LinearLayout directConnectLayout = (LinearLayout) view.findViewById(R.id.user_profile_flirt_number_layout);
		TextView directConnectText = (TextView) view.findViewById(R.id.user_profile_flirt_number_text);
		ImageView directConnectIcon = (ImageView) view.findViewById(R.id.user_profile_flirt_number_icon);
			

		LinearLayout directConnectCallsLayout = (LinearLayout) view.findViewById(R.id.user_profile_flirt_number_calls_layout);
		TextView takingCallsText = (TextView) view.findViewById(R.id.user_profile_flirt_number_taking_calls_text);
		TextView voicemailText = (TextView) view.findViewById(R.id.user_profile_flirt_number_voicemail_text);

		UiUtils.setTextViewFont(getHostActivity(), takingCallsText, Typeface.NORMAL);
		UiUtils.setTextViewFont(getHostActivity(), voicemailText, Typeface.NORMAL);
		
		// With a number, the status row shows the number and either the taking-calls or the
		// voicemail label, and a tap opens the status dialog through moderation code 3.
		if (hasAlternativeAccess) {
			// Update status
			directConnectCallsLayout.setVisibility(View.VISIBLE);
			directConnectIcon.setVisibility(View.GONE);
			if (hasTakingCallsAccess) {
				takingCallsText.setVisibility(View.VISIBLE);
				voicemailText.setVisibility(View.INVISIBLE);
			} else {
				takingCallsText.setVisibility(View.INVISIBLE);
				voicemailText.setVisibility(View.VISIBLE);
			}
			directConnectText.setText(loginModel.getUserModel().getMobile());
			
			directConnectCallsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFlirtNumberClick(v);

				}
			});
		} else {
			// Without a number, the whole personal-number block and its title are hidden.
			directConnectCallsLayout.setVisibility(View.GONE);
			directConnectIcon.setVisibility(View.VISIBLE);
			directConnectIcon.setVisibility(View.GONE);
			directConnectLayout.setVisibility(View.GONE);
			
			hideView(view, R.id.user_profile_flirt_number_title, false);

			directConnectLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDirectConnectClick(v);

				}
			});
		}
		
		// The about rows are redrawn only when SettingsHolder access is allowed.
		if(SettingsHolder.Companion.getAccess(this.getHostActivity()).isAllowed())
		    updateAboutSection(getView());
	}
	
	private void onPhotosClick(View v)	{
		openPhotoManagement();
	}

	private void onVideoAddClick(View v) {
		// Uses the same path as moderation code 9, which starts video management, and then tracks
		// the event.
		handleModerationCode(9);
		AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "record_video", "from_user_profile", 0);
	}
	
	private void onVideoClick(View v) {
		// With a video, it plays the URL chosen by BaseActivity.getBestVideoUrl for this user's
		// operator flag and video path. Without one, it starts video management as the add icon
		// does.
		if (loginModel.getUserModel().hasVideo()) {
			String bestVideoUrl =  BaseActivity.getBestVideoUrl(getHostActivity(), loginModel, loginModel.getUserModel().isOperator(), loginModel.getUserModel().getVideo().getPath());
			Log.d("FragmentUserProfile", "videoLayout.OnClick -> Playing video: "+bestVideoUrl);
			BaseActivity.playVideo(getHostActivity(), bestVideoUrl, "VIDEO_URL");
			AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "play_personal_video", "from_user_profile", 0);
		} else {
			handleModerationCode(9);
			AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "record_video", "from_user_profile", 0);
		}
	}
	
	private void onAudioAddClick(View v) {
		handleModerationCode(8);
		AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "record_audio", "from_user_profile", 0);
	}
	
	private void onAudioClick(View v) {
		// With audio, it opens the player and passes the user and login models as serializable
		// extras. Without audio, it opens the record or gallery choice through moderation code 8.
		if (loginModel.getUserModel().hasAudio()) {
			Bundle args = new Bundle();
			args.putSerializable("USER", loginModel.getUserModel());
			args.putSerializable("DATA", loginModel);
			openActivity(AudioPlayerActivity.class, args);
			AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "play_personal_audio", "from_user_profile", 0);
		} else {
			handleModerationCode(8);
			AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "record_audio", "from_user_profile", 0);
		}
	}

	private void onShoutClick(View v) {
		openShoutEditor();
		AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "update_shout", "from_user_profile", 0);
	}
	
	private void onShoutButtonClick(View v) {
		openShoutEditor();
		AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "update_shout", "from_user_profile", 0);
	}

	private void onAgeClick(View v) {
			showAgeDialog();
	}
	
	private void onFlirtNumberClick(View v) {
		// Moderation code 3 opens the personal-number status dialog.
		handleModerationCode(3);
	}
	
	private void onDirectConnectClick(View v) {
		openActivity(DirectConnectActivity.class, null);
		AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Personal Number", "select_get_personal_number", "from_user_profile", 0);
	}
	
	private void openPhotoManagement() {
	    // Request code 28 returns to onActivityResult, where RESULT_OK reloads through the
	    // presenter.
	    openActivityForResult(PhotoManagementActivity.class, 28, null);
		AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "update_photo", "from_user_profile", 0);
	}
	
	private void updateMainPicture(String homeUrl) {
	    // Sets the large main picture; it is reached from the showMessage callback on the UI
	    // thread. It returns when there is no view. With a large photo, Glide loads homeUrl over a
	    // placeholder and crops it to fill. Otherwise an upload icon is shown centred on the theme
	    // colour. Either way, a tap opens photo management.
	    Log.e("FragmentUserProfile", "updateMainPic");
		if (getView() == null) {
			return;
		}
		ImageView mainPictureImage = (ImageView) getView().findViewById(R.id.user_profile_main_pic);

		if (loginModel.getUserModel().getPhotos().hasLargePhoto()) {
			mainPictureImage.setBackgroundResource(R.color.transparent);
			mainPictureImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

			Glide.with(getHostActivity())
					.load(homeUrl)
					.apply(new RequestOptions()
							.placeholder(R.drawable.photo_placeholder))
					.into(mainPictureImage);
		} else {
			mainPictureImage.setImageResource(R.drawable.icon_photo_upload);
			mainPictureImage.setScaleType(ImageView.ScaleType.CENTER);
			mainPictureImage.setBackgroundResource(R.color.theme_color);
		}
		
		mainPictureImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPhotoIconClick(v);
			}
		});
	}
	
	private void onPhotoIconClick(View v) {
		openPhotoManagement();
	}
	
	private void updateMyPhotosCount(View view) {
	    // Shows the number of the user's photos. The text is left unchanged when ApplicationModel
	    // has no photos model yet.
	    Log.e("FragmentUserProfile", "updateMyPhotos");
		TextView photosButtonText = (TextView) view.findViewById(R.id.user_profile_media_photo_add);
		UiUtils.setTextViewFont(getHostActivity(), photosButtonText, Typeface.BOLD);
		if (ApplicationModel.getInstance().getMyUserPhotosModel() != null) {
			photosButtonText.setText("" + ApplicationModel.getInstance().getMyUserPhotosModel().getPhotos().size());
		}
	}
	
	private void requestLocation() {
	    // Returns at once while location permission is still needed, so nothing is stored and
	    // loadSettings is not called. startLocationUpdates may return a location straight away.
	    // That path stops updates and stores the coordinates only on ApplicationModel. Otherwise
	    // the listener does the work on its first non-null fix. Both paths then call
	    // presenter.loadSettings.
	    Log.e("FragmentUserProfile", "doLocationRequest");

	    if (PermissionUtil.INSTANCE.needsLocationPermission(getHostActivity())) return;

		AppLocationListener locationListener = new AppLocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					// Updates are stopped on the first fix, so the listener stores coordinates at
					// most once per request.
					locationService.stopLocationUpdates();

					double latRaw = location.getLatitude();
					double lonRaw =	location.getLongitude();

					// Coordinates are kept as strings made with "" + double, for example "52.52".
					// Both save requests send these values without encoding.
					ApplicationModel.getInstance().setLatitude("" + latRaw);
					ApplicationModel.getInstance().setLongitude("" + lonRaw);
					// Only this listener path also copies the coordinates into the user model and
					// persists the login model. The immediate-result path below does neither.
					if ((loginModel != null) && (loginModel.getUserModel() != null)) {
					    loginModel.getUserModel().setLatitude("" + latRaw);
					    loginModel.getUserModel().setLongitude("" + lonRaw);
						BaseActivity.saveLoginModel(loginModel, getHostActivity());
					}
					presenter.loadSettings();
				}
			}
		};
		
		
		Location l = locationService.startLocationUpdates(LocationManager.NETWORK_PROVIDER, locationListener);
		
		if (l != null) {
			double latRaw = l.getLatitude();
			double lonRaw = l.getLongitude();
			
			locationService.stopLocationUpdates();
	
			ApplicationModel.getInstance().setLatitude("" + latRaw);
			ApplicationModel.getInstance().setLongitude("" + lonRaw);
			presenter.loadSettings();
		}
	}
	
	private void showAddShoutDialog() {
		final Dialog d = new Dialog(getHostActivity());
		d.setContentView(R.layout.add_shout_dialog);
		d.setTitle(R.string.add_a_shout);
		final TextView charactersLeft = (TextView) d.findViewById(R.id.characters_left_text);
		final EditText shoutEditText = (EditText) d.findViewById(R.id.add_shout_editor);
		shoutEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The label counts down from 126 and is refreshed after each edit. For example, 20
				// typed characters shows 106 characters left.
				int left = 126 - shoutEditText.getText().length();
				charactersLeft.setText(left + " characters left");
			}
		});
		
		shoutEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Asks for the soft keyboard to stay visible while the shout field has focus.
				if (hasFocus) {
					d.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				}				
			}
		});
		
		Button dialogButton = (Button) d.findViewById(R.id.ok_button);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is passed along so that the transaction callback can dismiss it once
				// the server answers.
				submitShout(shoutEditText.getText().toString(), d);				
			}
		});
		d.show();
	}
	private void showAgeDialog() {
	    // Opens a date picker that starts at the stored birthday, or at today when there is none.
	    // The chosen date becomes the birthday only when it gives an age of at least 18.
	    Log.e("FragmentUserProfile", "selectAgeDialog");
		DatePickerDialog.OnDateSetListener ppdl = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int d) {
				// DatePicker months start at 0, hence the + 1. For example, 7 March 1990 arrives
				// as month 2 and becomes "1990/3/7", which the yyyy/MM/dd pattern still parses.
				String sDate = "" + year + "/" + (monthOfYear + 1) + "/" + d;
				try {
					Date date = dateFormat.parse(sDate);
					int age = UserModel.calculateYearsSince(date);
					// Under 18, a warning is shown and its OK button reopens the picker, so
					// nothing is stored until a valid date is chosen or the user cancels.
					if (age < 18) {
						// Ask for age again
						AlertDialog alertDialog = new AlertDialog.Builder(getHostActivity()).create();
						alertDialog.setMessage(getResources().getText(R.string.age_warning));
						alertDialog.setButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showAgeDialog();
							}
						});
						alertDialog.show();
					} else {
						Log.d("FragmentUserProfile", "updating birthday");
						loginModel.getUserModel().setBirthday(dateFormat.parse(sDate));
						// the age row shows the age, which is the server's until the profile is loaded again
						loginModel.getUserModel().setAge(age);
						saveProfile();
						AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "update_profile_info", "age", 0);
					}
				} catch (ParseException e) {
				}
				
			}
		};
		
		GregorianCalendar calendar = (GregorianCalendar)GregorianCalendar.getInstance();
		Date birthday = loginModel.getUserModel().getBirthday();
		if (birthday == null) {
			calendar.setTime(new Date());
		} else {
			calendar.setTime(birthday);
		}
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog dpg = new DatePickerDialog(getHostActivity(), ppdl,
				year, month, day);
		dpg.show();
		
	}
	
	private Dialog openVideoManagement() {
		// Starts video management under request code 40, handled in onActivityResult, and returns
		// null. handleModerationCode discards the return value.
		openActivityForResult(VideoManagementActivity.class, 40, null);
		return null;
	}
	
	private void showAudioDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Bundle extras = new Bundle();
				// Item 0 (record) sets LAUNCHRECORDER to true, and item 1 (gallery) sets it to
				// false. The result returns as request code 16, which shows the audio moderation
				// notice.
				extras.putBoolean("LAUNCHRECORDER", whichButton == 0);
				extras.putString("EXTRA_ANALYTICS_ACTION", "update_audio");
				extras.putString("EXTRA_ANALYTICS_LABEL", "from_user_profile");
				FragmentUserProfile.this.openActivityForResult(UploadAudioView.class, 16, extras);
			}
		};
		int[] choices = new int[] {
			R.string.record_your_audio_greeting,
			R.string.select_from_gallery };
		createChoiceDialog(R.string.record_audio, choices, listener).show();
	}
	
	/**
	 * Builds a list dialog from string resources, keeping their order, so the index the listener
	 * receives is the position in resChoices.
	 */
	private Dialog createChoiceDialog(int title, int[] resChoices, DialogInterface.OnClickListener listener) {
		ArrayList<CharSequence> choices = new ArrayList<CharSequence>();
		for (int res : resChoices) {
			choices.add(getText(res));
		}
		CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getHostActivity());
		dialogBuilder.setTitle(title);
		dialogBuilder.setItems(cs, listener);
		Dialog dialog = dialogBuilder.create();
		return dialog;
	}
		
	/**
	 * Offers taking calls (item 0, status 3) and voicemail (item 1, status 2). Picking the status
	 * already set returns before saveProfile, so no request is sent. A null status never equals
	 * either value, so picking either one saves.
	 */
	private Dialog createFlirtNumberDialog() {
		ArrayList<CharSequence> choices = new ArrayList<CharSequence>();
			choices.add(getResources().getText(R.string.taking_calls));
			choices.add(getResources().getText(R.string.voicemail));
		
		CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getHostActivity());
		dialogBuilder.setItems(cs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (whichButton == 0 && !Integer.valueOf(3).equals(loginModel.getUserModel().getDcStatus())) {
					loginModel.getUserModel().setDcStatus(3);
				    AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Personal Number", "set_personal_number_to_taking_calls", "from_user_profile", 0);

				} else if (whichButton == 1 && !Integer.valueOf(2).equals(loginModel.getUserModel().getDcStatus())) {
					// Voicemail
					loginModel.getUserModel().setDcStatus(2);
				    AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Personal Number", "set_personal_number_to_voicemail", "from_user_profile", 0);
				} else {
					return;
				}
				saveProfile();
			}
		});
		Dialog dialog = dialogBuilder.create();
		return dialog;
	}
	
	private void saveProfile() {
		// Sends the edited profile. On large screens saveMaleforceProfile posts every personal
		// field. Otherwise this posts only birthday, coordinates, country, dc_status, a non-empty
		// current location and the gender preference. Height, weight, build, ethnicity, hair and
		// into are therefore sent only on the large-screen path.
		Log.e("FragmentUserProfile", "updateProfile");
	    if (BaseActivity.isLargeScreen(getHostActivity())) {
	        saveMaleforceProfile();
	    } else {
			Log.d("FragmentUserProfile", "updateProfile()");

			UserModel userModel = loginModel.getUserModel();
			String locationString = userModel.getCurrentLocation();
			// A null location becomes "", which the length check below then leaves out of the URL.
			if (locationString == null) {
				locationString = "";
			}
			String countryIso2 = BaseActivity.getCountryCode(getHostActivity());
			try {
				// dc_status and the coordinates are added as they are, with no encoding. A null
				// value becomes the text "null"; a missing birthday is sent empty.
				String url = "mypage/edit/profile/?"
					+ "birthday=" + (userModel.getBirthday() != null ? dateFormat.format(userModel.getBirthday()) : "")
					+ "&latitude=" + userModel.getLatitude()
					+ "&longitude=" + userModel.getLongitude()
					+ "&country_iso2="+ countryIso2
					+ "&dc_status="+ userModel.getDcStatus();
				if (locationString != null && locationString.length() > 0) {
					url = url + "&current_location=" + URLEncoder.encode(locationString, "UTF-8");
				}
				SettingsModel settingsModel = BaseActivity.loadSettingsModel(getHostActivity());
				// The gender preference comes from the settings model, "m" when looking for guys
				// and "f" otherwise, and is sent on every save.
				if (settingsModel.isLookingForGuys()) {
					url = url + "&gender_preference=m";
				} else {
					url = url + "&gender_preference=f";
				}
				XmlHttpTransaction httpTransaction = new XmlHttpTransaction(getHostActivity()) {
					@Override
					protected void notifySuccess(int status) {
						// Only status 1 redraws the screen and persists the login model held by
						// ApplicationModel; any other status leaves both unchanged.
						if (status == 1) {
							getHostActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (getView() != null) {
										updateViews(getView());
									}
								}
							});
							
							BaseActivity.saveLoginModel(ApplicationModel.getInstance().getLoginModel(), getHostActivity());
						}
					}
		
				};
				httpTransaction.withPrefixedUrl(url);
				httpTransaction.performPostTransaction();
				
				httpTransaction.setProgressMessage(R.string.updating);
				httpTransaction.setErrorDialog(R.string.error_updating);
				httpTransaction.setCompletionToast(R.string.updated);
				httpTransaction.start();
			} catch (Exception ioex) {
			}
	    }
	}
	
	private void saveMaleforceProfile() {
		// Large-screen save to edit_profile/personal with every personal field. A null weight or
		// height is sent as an empty value. The birthday and current location are added only when
		// present.
		Log.e("FragmentUserProfile", "updateMaleforceProfile()");
		String countryIso2 = BaseActivity.getCountryCode(getHostActivity());
		
		UserModel userModel = loginModel.getUserModel();
		
		String sWeight = "";
		String sHeight = "";
		String locationString = userModel.getCurrentLocation();

		if (userModel.getWeight() != null) {
			sWeight = userModel.getWeight().toString();
		}
		if (userModel.getHeight() != null) {
			sHeight = userModel.getHeight().toString();
		}

		try {
			// The one-argument URLEncoder.encode uses the platform default charset. A null build,
			// ethnicity, body hair or facial hair makes it throw, which the catch below prints,
			// and then no request is sent.
			String url = "edit_profile/personal/?"
					+ "height=" + sHeight
					+ "&weight=" + sWeight
					+ "&build=" + URLEncoder.encode(userModel.getBuild())
					+ "&ethnic=" + URLEncoder.encode(userModel.getEthnic())
					+ "&body_hair=" + URLEncoder.encode(userModel.getBodyHair())
					+ "&facial_hair=" + URLEncoder.encode(userModel.getFacialHair())
					+ "&into=" + userModel.getInto()
					+ "&latitude=" + userModel.getLatitude()
					+ "&longitude=" + userModel.getLongitude()
					+ "&country_iso2="+ countryIso2
					+ "&dc_status="+ userModel.getDcStatus();
			if (userModel.getBirthday() != null) {
				url = url
						+ "&birthday=" + dateFormat.format(userModel.getBirthday());
			}
			if (StringValidator.isNotEmpty(locationString)) {
				url = url
						+ "&current_location=" + URLEncoder.encode(locationString, "UTF-8");
			}
			ResponseTransaction transaction = new ResponseTransaction(getHostActivity()) {
				@Override
				protected void notifySuccess(int status) {
					Log.e("FragmentUserProfile", "updateMFProfile:handleTransactionCompleted: " + status);
					// As in the other save path, only status 1 redraws the view on the UI thread
					// and persists the login model.
					if (status == 1) {
						getHostActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (getView() != null) {
									updateViews(getView());
								}
								
							}
						});
						
						BaseActivity.saveLoginModel(ApplicationModel.getInstance().getLoginModel(), getHostActivity());
					}
				}
				

			};
			transaction.setBaseUrl(url);
			transaction.setProgressMessage(R.string.updating);
			transaction.setErrorDialog(R.string.error_updating);
			transaction.setSuccessToast(R.string.updated);
			transaction.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void submitShout(final String shout, final Dialog dialog) {
		// Like saveProfile, this picks its endpoint by screen size. On status 1 both paths store
		// the submitted text in preferences, set the model's shout text to null and show the shout
		// moderation notice. With the text null, bindShoutRow shows the enter-a-shout prompt.
		if (BaseActivity.isLargeScreen(getHostActivity())) {
			try {
				Log.d("FragmentUserProfile", "editShout: " + shout);
				String url = "edit_profile/shout?shout=" + URLEncoder.encode(shout, "UTF-8");
				
				ResponseTransaction transaction = new ResponseTransaction(getHostActivity()) {
					@Override
					protected void notifySuccess(int status) {
						if (status == 1) {
							getHostActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									PreferencesHelper.setShoutKey(getHostActivity(), shout);
									ApplicationModel.getInstance().getLoginModel().getUserModel().getShout().setText(null);
									showModerationDialog(getString(R.string.shout_content));
									AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "write_shout", "successful", 0);
								}
							});
						}
						// The dialog is dismissed whenever the server answers, for status 1 or any
						// other.
						dialog.dismiss();
					}
					
					@Override
					protected void notifyError(Exception ex) {
						getHostActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "write_shout", "failed", 0);								
							}
						});
					}

				};
				transaction
					.setBaseUrl(url)
					.setProgressMessage(R.string.adding_shout)
					.setErrorDialog(R.string.error_adding_shout)
					.setSuccessToast(R.string.shout_added)
					.start();
			} catch (Exception e) {
				Log.d("FragmentUserProfile", "Upload Shout Error ", e);
				getHostActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "write_shout", "failed", 0);
					}
				});
			}
		} else {
			try {
				Log.d("FragmentUserProfile", "editShout: " + shout);
				String url = "mypage/edit/shout?shout=" + URLEncoder.encode(shout, "UTF-8");
				XmlHttpTransaction httpTransaction = new XmlHttpTransaction(getHostActivity()) {
					@Override
					protected void notifySuccess(int status) {
						// Unlike the large-screen path, this one also redraws the whole profile
						// view before the moderation notice.
						if (status == 1) {
							// Save in PreferenceManager
							PreferencesHelper.setShoutKey(getHostActivity(), shout);
							loginModel.getUserModel().getShout().setText(null);
							getHostActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (getView() != null) {
										updateViews(getView());
									}
									// Show Moderation Dialog
									showModerationDialog(getString(R.string.shout_content));
								}
							});
							AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackView("/UpdateShoutEvent");
						}
						dialog.dismiss();
					}
					

				};
				httpTransaction.performPostTransaction();
				
				httpTransaction.withPrefixedUrl(url)
					.setProgressMessage(R.string.adding_shout)
					.setErrorDialog(R.string.error_adding_shout)
					.start();
			} catch (UnsupportedEncodingException e) {
				Log.e("FragmentUserProfile", "uploadShout", e);
			}
		}

	}
	
	private void showIntoDialog() {
		
		ArrayList<CharSequence> choices = new ArrayList<CharSequence>();
		int i = 0;
		while (true) {
			int into = UserModel.getIntoResource(i);
			if (into != R.string.empty) {
				choices.add(getResources().getText(into));
			} else {
				break;
			}
			i++;
		}
		CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getHostActivity());
		dialogBuilder.setTitle("" + getResources().getString(R.string.into_here_for));
		dialogBuilder.setItems(cs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				loginModel.getUserModel().setInto(whichButton);
				saveProfile();
			}
		});
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}
	private void showBuildDialog() {
		// Option strings come from OptionRegistry under "build", in the registry's order. The
		// chosen string itself is stored, not its index.
		String[] results = OptionRegistry.getInstance().findOption("build").getValues().toArray(new String[0]);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getHostActivity());
		dialogBuilder.setTitle("" + getResources().getString(R.string.build));
		dialogBuilder.setItems(results, (dialog, whichButton) -> {
			setBuildFromSelection(results, dialog, whichButton);
			
			
		});
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}
	
	private void setBuildFromSelection(String[] results, DialogInterface dialog, int whichButton) {
		UserModel userModel = loginModel.getUserModel();
		// whichButton indexes the same array the dialog was built from, so it is always within
		// range.
		userModel.setBuild(results[whichButton]);
		saveProfile();

	}
	
	private void showEthnicDialog() {

		ArrayList<CharSequence> choices = new ArrayList<CharSequence>();
		// Ethnicity options come from the registry under "ethnic", and the chosen string is stored
		// and saved.
		String[] results = OptionRegistry.getInstance().findOption("ethnic").getValues().toArray(new String[0]);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getHostActivity());
		dialogBuilder.setTitle("" + getResources().getString(R.string.ethnicity));
		dialogBuilder.setItems(results, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				loginModel.getUserModel().setEthnic(results[whichButton]);
				saveProfile();
			}
		});
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}
	private void showBodyHairDialog() {

		ArrayList<CharSequence> choices = new ArrayList<CharSequence>();
		// Body-hair options come from the registry under "body_hair", and the chosen string is
		// stored and saved.
		String[] results = OptionRegistry.getInstance().findOption("body_hair").getValues().toArray(new String[0]);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getHostActivity());
		dialogBuilder.setTitle("" + getResources().getString(R.string.body_hair));
		dialogBuilder.setItems(results, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				loginModel.getUserModel().setBodyHair(results[whichButton]);
				saveProfile();
			}
		});
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}
	
	private void showFacialHairDialog() {
		
		ArrayList<CharSequence> choices = new ArrayList<CharSequence>();
		String[] results;
		Option facialHairOption = OptionRegistry.getInstance().findOption("facial_hair");
		// When the registry has no facial_hair option, no dialog is shown and nothing changes.
		if (facialHairOption == null) {
			return;
		} else {
			results = facialHairOption.getValues().toArray(new String[0]);
		}
				
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getHostActivity());
		dialogBuilder.setTitle("" + getResources().getString(R.string.facial_hair));
		dialogBuilder.setItems(results, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				loginModel.getUserModel().setFacialHair(results[whichButton]);
				saveProfile();
			}
		});
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}
	private void openNumberPicker(int requestCode) {
		// Starts NumberPickerView with this fragment's own startActivityForResult, so the value
		// returns to onActivityResult under the same code, 10 or 20.
		Intent intent = new Intent(getHostActivity(), NumberPickerView.class);
		intent.putExtra("PICKER_EXTRA", requestCode);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Callbacks the presenter uses to drive this screen. Each one that touches views posts to the
	 * UI thread and skips the work when the view is gone.
	 */
	private ProfileSettingsContract.SettingsView profileListener = new ProfileSettingsContract.SettingsView() {
		@Override
		public void showProgress() {
			// Redraws the about rows.
			Log.e("FragmentUserProfile", "onUserInfoDownloaded");
			getHostActivity().runOnUiThread(() -> {
				if (getView() != null) {
					updateAboutSection(getView());
				}
			});
		}
		
		@Override
		public void onCallEnded() {
			// Shows the base fragment's downloading progress.
			FragmentUserProfile.this.showProgress(getString(R.string.downloading), true);
		}
		
		@Override
		public void onDisconnected() {
			// Hides the progress dialog.
			hideProgressDialog();
		}
		
		@Override
		public void hideProgress() {
			// Redraws the membership line, for example after the premium status has been reloaded.
			getHostActivity().runOnUiThread(() -> {
				if (getView() != null) {
					bindMembershipViews(getView());
				}
			});
		}
		
		@Override
		public void enableFeatureMe() {
			// Redraws the whole main profile section.
			Log.e("FragmentUserProfile", "updateScreenViews");
			getHostActivity().runOnUiThread(() -> {
				if (getView() != null) {
					updateViews(getView());
				}
			});
		}
		
		@Override
		public void enableEmail() {
			// Logs the user out first. When access is allowed, auto-login is attempted: starting
			// it opens AutoLoginActivity under code 41, success reloads the profile, and failure
			// restarts the launcher and closes this activity. Without access, the launcher is
			// restarted at once.
			logoutUser();
			
			if (SettingsHolder.Companion.getAccess(getHostActivity()).isAllowed()) {
				AutoLoginController.AutoLoginListener listener = new AutoLoginController.AutoLoginListener() {
					@Override
					public void onLoginAttempt() {
						openActivityForResult(AutoLoginActivity.class, 41, null);
					}
					
					@Override
					public void onLoginSuccess() {
						refreshProfile();
					}
					
					@Override
					public void onLoginFailed() {
						restartLauncher(true);
						getHostActivity().finish();
					}
				};
				
				AutoLoginController.INSTANCE.attemptAutoLogin(getContext(), listener);
			} else {
				restartLauncher(true);
				getHostActivity().finish();
			}
		}
		
		@Override
		public void onError(Exception error, String message) {
		
		}
		
		private void showMainPicture(String url) {
			updateMainPicture(url);
		}
		
		@Override
		public void showMessage(String url) {
			// Loads the given URL into the main picture through updateMainPicture.
			getHostActivity().runOnUiThread(() -> showMainPicture(url));
		}
		
		private void downloadMainPicture(String url) {
			Log.e("FragmentUserProfile", "downloadMainProfilepic: " +url);
			if (getView() != null) {
			    ImageView mainPictureImage = (ImageView) getView().findViewById(R.id.user_profile_main_pic);
			    // A non-empty URL is loaded fitted to the view; an empty or null URL shows the
			    // placeholder instead.
			    if (StringValidator.isNotEmpty(url)) {
	                Glide.with(FragmentUserProfile.this.getHostActivity())
	                    .load(url)
	                    .apply(new RequestOptions().fitCenter())
	                    .into(mainPictureImage);
	            } else {
	                mainPictureImage.setImageResource(R.drawable.photo_placeholder);
	            }
			} 
		}
		
		@Override
		public void showConsent(String url, FileObjectListener listener) {
			// Draws the main picture from the URL on the UI thread through downloadMainPicture.
			getHostActivity().runOnUiThread(() -> downloadMainPicture(url));
		}
		
		private void updateMyPhotos() {
			if (getView() == null) return;
			// The photo count is redrawn before presenter.onStart, and nothing runs at all when
			// the view is gone.
			updateMyPhotosCount(getView());
			presenter.onStart();
		}
		
		@Override
		public void enableSms() {
			getHostActivity().runOnUiThread(() -> updateMyPhotos());
		}
		
		@Override
		public void showSaved() {
			// Asks the presenter to save settings, on the UI thread.
			getHostActivity().runOnUiThread(() -> presenter.saveSettings());
		}
		
		@Override
		public void showError() {
			// Calls the presenter's onStop2 on the UI thread.
			getHostActivity().runOnUiThread(this::stopPresenter);
		}

		private void stopPresenter() {
			presenter.onStop2();
		}

		@Override
		public Activity getUiActivity() {
			// Gives the presenter the host activity.
			return getHostActivity();
		}

	};

	/**
	 * List adapter over rowTypes. Each position's integer picks which section of the shared row
	 * layout is shown and bound.
	 */
	class UserProfileRowAdapter extends ArrayAdapter<Integer> {

		UserProfileRowAdapter() {
			// The adapter holds the fragment's rowTypes list, so getCount and getView always read
			// the current contents of that list.
			super(getHostActivity(), R.layout.user_profile_row, rowTypes);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getHostActivity().getLayoutInflater()
					.inflate(R.layout.user_profile_row, parent, false);
			}
			// All sections are hidden first, so only the one chosen by the switch below is
			// visible, even in a recycled view.
			for (int containerId : rowContainerIds) {
				convertView.findViewById(containerId).setVisibility(View.GONE);
			}
			
			switch (rowTypes.get(position)) {
			case 0:
				// Media buttons
				bindMediaRow(convertView);
				break;
			case 1:
			    // Setup the Shout
				bindShoutRow(convertView);
				break;
			case 5:
				// Setup the Age
				bindInfoRow(convertView);
				break;
			case 3:
				// Direct connect
				bindDirectConnectRow(convertView);
				break;
			case 6:
				bindAccountRow(convertView);
				break;
			default:
				break;
			}
			
			return convertView;
		}
		
		@Override
		public int getCount() {
			return rowTypes.size();
		}
		
		private void bindShoutRow(View convertView) {
			RelativeLayout shoutLayout = (RelativeLayout) convertView.findViewById(R.id.add_shout_layout);
			shoutLayout.setVisibility(View.VISIBLE);
			
			TextView updatedText = (TextView) convertView.findViewById(R.id.add_shout_title_text);
			TextView addShoutButton = (TextView) convertView.findViewById(R.id.add_shout_text);
			
			// Shows the shout text with an "updated" time when the text is non-empty, and the
			// enter prompt otherwise. A null shout date shows the unknown string.
			if (loginModel.getUserModel().getShout() != null
					&& loginModel.getUserModel().getShout().getText() != null
					&& loginModel.getUserModel().getShout().getText().length() > 0) {
				addShoutButton.setText(loginModel.getUserModel().getShout().getText());
				updatedText.setText(getResources().getString(R.string.shout_updated) + " " + formatShoutTime(loginModel.getUserModel().getShout().getDate()));
			} else {
				addShoutButton.setText(R.string.tap_to_enter_your_shout_message);
				updatedText.setText(R.string.get_noticed_add_a_shout);
			}
			addShoutButton.setVisibility(View.VISIBLE);
			addShoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openShoutEditor();
					AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "update_shout", "from_user_profile", 0);
				}
			});	
			
		}
		
		/**
		 * Fills one media button. A textButtonId above 0 shows the edit button wired to
		 * editIconClick, which also goes on the icon when there is no fullWidthClick. A titleId of
		 * 0 or a null subtitle collapses that text to 0 by 0, so it takes no space. A non-zero
		 * buttonText shows it on a grey background. An iconId of 0 hides the icon and uses the
		 * rounded backgroundBitmap or solid grey instead. A fullWidthClick, when given, goes on
		 * the icon.
		 */
		private void bindRow(RelativeLayout container,
			int iconId, int buttonText, int titleId, String subtitle,
			int textButtonId, View.OnClickListener editIconClick, View.OnClickListener fullWidthClick) {
			ImageView icon = (ImageView) container.findViewById(R.id.button_icon);
			TextView buttonTextView = (TextView) container.findViewById(R.id.button_text);
			TextView titleTextView = (TextView) container.findViewById(R.id.updated_text);
			TextView subtitleTextView = (TextView) container.findViewById(R.id.since_text);
			Button textButton = (Button) container.findViewById(R.id.update_button);

			if (textButtonId > 0) {
				textButton.setText(textButtonId);
				textButton.setOnClickListener(editIconClick);
				textButton.setBackgroundResource(R.drawable.btn_grey_transparent_selector);
				if (fullWidthClick == null) icon.setOnClickListener(editIconClick);
			} else {
				textButton.setVisibility(View.INVISIBLE);
			}

			if (titleId != 0) {
				titleTextView.setText(titleId);
			} else {
				// INVISIBLE alone would keep the text's space, so its layout size is also set to
				// zero.
				titleTextView.setVisibility(View.INVISIBLE);
				// Collapse the text
				ViewGroup.LayoutParams params = titleTextView.getLayoutParams();
				params.width = 0;
				params.height = 0;
				titleTextView.setLayoutParams(params);
			}

			if (subtitle != null) {
				subtitleTextView.setText(subtitle);
			} else {
				subtitleTextView.setVisibility(View.INVISIBLE);
				// Collapse the text
				ViewGroup.LayoutParams params = subtitleTextView.getLayoutParams();
				params.width = 0;
				params.height = 0;
				subtitleTextView.setLayoutParams(params);
			}

			if (buttonText != 0) {
				buttonTextView.setText(buttonText);
				container.setBackgroundResource(R.drawable.btn_grey_solid);
			} else {
				buttonTextView.setVisibility(View.GONE);
				// Collapse the text
				ViewGroup.LayoutParams params = subtitleTextView.getLayoutParams();
				params.width = 0;
				params.height = 0;
				subtitleTextView.setLayoutParams(params);
			}

			if (iconId != 0) {
				icon.setImageResource(iconId);
			} else {
				icon.setVisibility(View.INVISIBLE);
				if (backgroundBitmap != null) {
					// The cached bitmap is rounded by BitmapUtils.roundCorners with 5 before it
					// becomes the row background.
					Bitmap probablyNotHere = BitmapUtils.roundCorners(backgroundBitmap, 5);
					container.setBackgroundDrawable(new BitmapDrawable(probablyNotHere));
				} else {
					container.setBackgroundResource(R.drawable.btn_grey_solid);
				}
			}

			if (fullWidthClick != null) {
				icon.setOnClickListener(fullWidthClick);
			}
			
		}

		private String formatShoutTime(Date date) {
			// Turns the time since a date into a relative label, and shows the unknown string for
			// a null date. Integer division truncates at each step. For example, 90 minutes shows
			// "90 minutes ago", 180 minutes shows 3 hours, and 50 hours shows 2 days. A future
			// date gives a negative minute count, which falls into the minutes branch.
			if (date == null) {
				return getResources().getString(R.string.unknown);
			}
			Date now = new Date();
			long timeElapsed = now.getTime() - date.getTime();
			long minutes = 1000L * 60L;
			
			timeElapsed = timeElapsed / minutes;
			long hourAmount = timeElapsed / 60L;
			long dayAmount = hourAmount / 24L;
			
			if (timeElapsed < 120) {
				return ("" + timeElapsed + " " + getResources().getString(R.string.minutes_ago));
			} else if (hourAmount < 48) {
				return ("" + hourAmount + " " + getResources().getString(R.string.hours_ago));
			} else {
				return ("" + dayAmount + " " + getResources().getString(R.string.days_ago));
			}
			
		}
		
		private void bindMediaRow(View convertView) {
			LinearLayout mediaLayout = (LinearLayout) convertView.findViewById(R.id.user_profile_av_buttons_layout);
			mediaLayout.setVisibility(View.VISIBLE);
			
			View.OnClickListener photoClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAddPhotoClick(v);
				}
			};
			
			
			RelativeLayout photoButton = (RelativeLayout) convertView.findViewById(R.id.add_photo_button);
			// With a small photo, the button shows no icon and offers edit. Without one, it shows
			// the photo icon and offers add. Both open photo management through request code 28.
			if (loginModel.getUserModel().getPhotos().getSmall() != null
					&& loginModel.getUserModel().getPhotos().getSmall().length() > 0) {
			    bindRow(photoButton, 0, 0, 0, null, R.string.edit_photo, photoClick, null);
			} else {
				bindRow(photoButton, R.drawable.photo_btn, 0, 0, null, R.string.add_a_photo, photoClick, null);
			}
			
			
			final View.OnClickListener recordVideoClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleModerationCode(9);
					AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "record_video", "from_user_profile", 0);
				}
			};
			RelativeLayout recordVideoButton = (RelativeLayout) convertView.findViewById(R.id.add_video_button);
			// With a video path, the icon plays the video and the edit button records a new one,
			// and the subtitle shows the time since upload. Without a path, only add is offered,
			// and the icon records too.
			if (loginModel.getUserModel().getVideo().getPath() != null
					&& loginModel.getUserModel().getVideo().getPath().length() > 0) {
				String title = formatShoutTime(loginModel.getUserModel().getVideo().getDate());
				View.OnClickListener playVideoClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String bestVideoUrl =  BaseActivity.getBestVideoUrl(getHostActivity(), loginModel, loginModel.getUserModel().isOperator(), loginModel.getUserModel().getVideo().getPath());
						Log.e("FragmentUserProfile", "Playing video: "+bestVideoUrl);
						BaseActivity.playVideo(getHostActivity(), bestVideoUrl, "VIDEO_URL");
						AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "play_personal_video", "from_user_profile", 0);
					}
				};
				bindRow(recordVideoButton, R.drawable.video_btn, R.string.play, R.string.uploaded, title, R.string.edit_video, recordVideoClick, playVideoClick);				
			} else {
				bindRow(recordVideoButton, R.drawable.video_btn, 0, 0, null, R.string.add_a_video, recordVideoClick, null);
			}
			
			
			final View.OnClickListener recordAudioClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleModerationCode(8);
					AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "record_audio", "from_user_profile", 0);
				}
			};
			RelativeLayout recordAudioButton = (RelativeLayout) convertView.findViewById(R.id.add_audio_button);
			if (loginModel.getUserModel().getAudio().getPath() != null
					&& loginModel.getUserModel().getAudio().getPath().length() > 0) {
				String title = formatShoutTime(loginModel.getUserModel().getAudio().getDate());
				View.OnClickListener playAudioClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The stream base is chosen by the operator flag, and the audio path is
						// appended to it directly. The result is played through
						// BaseActivity.playVideo with the same key used for video.
						String audioUrl = loginModel.getUserModel().isOperator() ? loginModel.getAudioStreamOperators() : loginModel.getAudioStream();
						String path = audioUrl + loginModel.getUserModel().getAudio().getPath();
						BaseActivity.playVideo(getHostActivity(), path, "VIDEO_URL");
						AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Update Profile", "play_personal_audio", "from_user_profile", 0);
					}
				};
				bindRow(recordAudioButton, R.drawable.audio_btn, R.string.play, R.string.recorded, title, R.string.edit_audio, recordAudioClick, playAudioClick);				
			} else {
				bindRow(recordAudioButton, R.drawable.audio_btn, 0, 0, null, R.string.record_audio, recordAudioClick, null);
			}
			
		}
		
		private void onAddPhotoClick(View v) {
			openPhotoManagement();
		}
		
		private void bindDirectConnectRow(View convertView) {
			 // Shows the personal-number row only as a premium prompt: the number, both status
			 // labels and the white box are hidden, and the icon is cleared.
			 RelativeLayout directConnectLayout = (RelativeLayout) convertView.findViewById(R.id.direct_connect_layout);
			 directConnectLayout.setVisibility(View.VISIBLE);
			 
			 View directConnectNumberText = convertView.findViewById(R.id.direct_connect_number_text);
			 directConnectNumberText.setVisibility(View.GONE);
			 
			 View takingCallsText = convertView.findViewById(R.id.taking_calls_text);
			 takingCallsText.setVisibility(View.GONE);
			 
			 View voicemailText = convertView.findViewById(R.id.voicemail_text);
			 voicemailText.setVisibility(View.GONE);
			 
			 View whiteBox = convertView.findViewById(R.id.white_box);
			 whiteBox.setVisibility(View.GONE);
			 
			 ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			 icon.setImageBitmap(null);
			 
			 TextView directConnectText = (TextView) convertView.findViewById(R.id.direct_connect_text);
			 directConnectText.setVisibility(View.VISIBLE);
			 directConnectText.setText(R.string.become_a_premium_member);
			 
			 Button moreInfoButton = (Button) convertView.findViewById(R.id.more_info_button);
			 moreInfoButton.setVisibility(View.VISIBLE);
			 moreInfoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			 });
		}
		
		private void bindInfoRow(View convertView) {
			RelativeLayout ageLayout = (RelativeLayout) convertView.findViewById(R.id.info_layout);
			ageLayout.setVisibility(View.VISIBLE);
			
			TextView profileText = (TextView) convertView.findViewById(R.id.profile_info_text);
			profileText.setVisibility(View.VISIBLE);
			
			RelativeLayout ageRow = (RelativeLayout) convertView.findViewById(R.id.info_layout_row);
			ageRow.setBackgroundResource(R.drawable.row_profile_round_selector);
			
			TextView ageText = (TextView) convertView.findViewById(R.id.info_title);
			ageText.setText(R.string.age);
			
			TextView ageInfo = (TextView) convertView.findViewById(R.id.info);
			
			// Age comes from the server age first, then from the birthday, and the text is cleared
			// when neither is known.
			if (loginModel.getUserModel().getAge() != null) {
				ageInfo.setText(loginModel.getUserModel().getAge().toString());
			} else if (loginModel.getUserModel().getBirthday() != null) {
				ageInfo.setText(Integer.toString(UserModel.calculateYearsSince(loginModel.getUserModel().getBirthday())));
			} else {
				ageInfo.setText(null);
			}
		}
		
		private void bindAccountRow(View convertView) {
			RelativeLayout accountLayout = (RelativeLayout) convertView.findViewById(R.id.account_layout);
			accountLayout.setVisibility(View.VISIBLE);
			
			LinearLayout accountButton = (LinearLayout) convertView.findViewById(R.id.account_layout_btn);
			// The account row opens the blocked-users screen without waiting for a result.
			accountButton.setOnClickListener(new View.OnClickListener() {
								
				@Override
				public void onClick(View v) {
				    openActivity(UserBlockedActivity.class, null);
				}
			});
		}

	}
	
}
