/*
 * Drives the live phone chat screen. The call button builds a user profile from the login model
 * and passes it to a NasCallflowPresenter, which reports back through the NasView methods;
 * showNumber starts the actual VoIP dial. If the shared VoipServiceModel is not yet valid, the
 * number is kept in pendingNumber with dialPending set, the VoIP document is downloaded through
 * DocumentController, and onDocumentReady tries the dial again. The screen also lays out day pass
 * options from the current network's NAS numbers, and it reports the outcome of phone and record
 * audio permission requests to the presenter through onStatusChanged. The presenter is created and
 * started in onCreate and closed in onDestroy.
 */
package com.sellalin.playboytvchat.livechat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.nas.callflow.NasCallflowPresenter;
import com.sellalin.nas.callflow.NasContracts;
import com.sellalin.nas.model.NasModel;
import com.sellalin.nas.model.NasNetworkModel;
import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.nas.model.NasUserModel;
import com.sellalin.nas.model.NasUserProfileModel;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BaseFragment;
import com.sellalin.playboytvchat.controller.DocumentCallback;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.VoipServiceParser;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.model.VoipServiceModel;
import com.sellalin.playboytvchat.permission.StateListener;
import com.sellalin.playboytvchat.permission.PermissionUtil;
import com.sellalin.playboytvchat.points.BuyPointsFragmentActivity;
import com.sellalin.playboytvchat.ui.menu.ConfirmDialog;
import com.sellalin.playboytvchat.ui.menu.ConfirmDialog.ConfirmDialogBuilder;
import com.sellalin.playboytvchat.ui.menu.ConfirmDialog.ConfirmDialogCallback;
import com.sellalin.playboytvchat.user_managment.calls.CallChargesView;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.PreferencesHelper;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.playboytvchat.voip.VoipPhoneActivity;
import com.sellalin.xpandedlibrary.R;

import java.util.Random;

public class FragmentMaleforceLiveChat extends BaseFragment implements
		NasContracts.NasView, DocumentCallback {

	/**
	 * Shared VoipServiceModel singleton, fetched again in each dial and each document callback
	 * rather than kept between them.
	 */
	private VoipServiceModel voipService;

	/**
	 * The presenter is created in onCreate, before onCreateView. setupViews and its click handlers
	 * use it, so it must exist before the views are built.
	 */
	private NasContracts.NasUserCallback liveChatPresenter;
	/**
	 * Set when a dial is waiting for the VoIP configuration. onDocumentReady reads it to decide
	 * whether to dial again. It is cleared after a successful start, on a download error, when no
	 * retry takes place, and on every setupViews call.
	 */
	private boolean dialPending = false;
	/**
	 * Last number handed to dialVoipNumber once audio permission was present; onDocumentReady
	 * dials it again after the download.
	 */
	private String pendingNumber;
	/**
	 * Assigned in setupViews and written by showConnectedCount, which setupViews calls after this
	 * assignment.
	 */
	private TextView subtitleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("FragmentMFLiveChat", "onCreate");
		liveChatPresenter = new NasCallflowPresenter(this);
		// The login-started event opens the presenter's lifecycle; onComplete in onDestroy closes
		// it.
		liveChatPresenter.onLoginStarted();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		Log.e("FragmentMFLiveChat", "onCreateView");
		View view = inflater.inflate(R.layout.mf_live_phone_chat, container, false);
		setupViews(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with onLoginStarted in onCreate, so the presenter is closed once this fragment is
		// destroyed.
		liveChatPresenter.onComplete();
	}

	@Override
	public Activity getUiActivity() {
		return getHostActivity();
	}

	@Override
	public void refreshView() {
		// When the presenter asks for a refresh, this view sends the user to the login screen.
		openActivity(LoginActivity.class, null);
	}

	@Override
	public void onBackPressed() {
		openActivity(BuyPointsFragmentActivity.class, null);
	}

	// Requests the record audio permission, explaining it or pointing to the settings when needed
	private void requestRecordAudioPermission2(){

		// Judging by each callback's log text: onShow means the permission is needed, onHide means
		// it was denied before, onEnable means it is disabled, and onDisable means it is granted.
		PermissionUtil.requestAudioPermission(getHostActivity(), new StateListener() {
			@Override
			public void onShow() {
				Log.e("FragmentMFLiveChat", "RecordAudio:onNeedPermission");
				requestRecordAudioPermission();
			}

			@Override
			public void onHide() {
				Log.e("FragmentMFLiveChat",	"RecordAudio:onPermissionPreviouslyDenied");

				// When the permission was denied before, a dialog explains it. Confirming sets a
				// preference flag keyed by the RECORD_AUDIO permission name, then requests the
				// permission again; cancelling does nothing.
				ConfirmDialogBuilder builder = new ConfirmDialogBuilder(41);
				builder.setTitle(getString(R.string.camera))
						.setMessage(getString(R.string.record_audio_permission_explained))
						.setPositiveText(getString(R.string.grant))
						.setNegativeText(getString(R.string.close));

				new ConfirmDialog(builder, new ConfirmDialogCallback() {
					@Override
					public void onConfirm(int action) {
						PreferencesHelper.setPreferenceFlag(getHostActivity(),
								Manifest.permission.RECORD_AUDIO, true);
						requestRecordAudioPermission();
					}

					@Override
					public void onCancel(int action) {
					}

				}).show(getHostActivity());
			}

			@Override
			public void onEnable() {
				Log.e("FragmentMFLiveChat", "RecordAudio:onPermissionDisabled");

				// When the permission is disabled, the only way forward offered is this app's
				// system settings page, opened by package name.
				ConfirmDialogBuilder builder = new ConfirmDialogBuilder(40);
				builder.setTitle(getString(R.string.camera))
						.setMessage(
								getString(R.string.record_audio_permission_go_to_settings))
						.setPositiveText(getString(R.string.settings))
						.setNegativeText(getString(R.string.close));

				new ConfirmDialog(builder, new ConfirmDialogCallback() {
					@Override
					public void onConfirm(int action) {
						openAppSettings(getHostActivity().getPackageName());
					}

					@Override
					public void onCancel(int action) {
					}

				}).show(getHostActivity());
			}

			@Override
			public void onDisable() {
				Log.e("FragmentMFLiveChat", "RecordAudio:onPermissionGranted");
			}

		});
	}

	// Requests whichever of the phone and record audio permissions are still missing
	private void requestCallPermissions() {

		// When both permissions are missing, one combined request is made. Otherwise only the
		// missing one is requested. When neither is missing, nothing runs and the presenter gets
		// no status update.
		boolean requestAudio = PermissionUtil.needsAudioPermission(getHostActivity());
		boolean requestPhone = PermissionUtil.needsPhonePermission(getHostActivity());
		if(requestPhone && requestAudio){
			requestCallAndAudioPermissions();
		} else {
			if (requestAudio) {
				requestRecordAudioPermission2();
			} else if (requestPhone) {
				PermissionUtil.requestPhonePermission(getHostActivity(),
						new StateListener() {
							@Override
							public void onShow() {
								Log.e("FragmentMFLiveChat",
										"onNeedPermission");
								// Each phone permission outcome reports false to the presenter
								// except the granted one. Only the need and previously-denied
								// cases ask again.
								liveChatPresenter.onStatusChanged(false);
								requestCallPermission();
							}

							@Override
							public void onHide() {
								Log.e("FragmentMFLiveChat",
										"onPermissionPreviouslyDenied");
								liveChatPresenter.onStatusChanged(false);
								requestCallPermission();
							}

							@Override
							public void onEnable() {
								Log.e("FragmentMFLiveChat",
										"onPermissionDisabled");
								liveChatPresenter.onStatusChanged(false);
							}

							@Override
							public void onDisable() {
								Log.e("FragmentMFLiveChat",
										"onPermissionGranted");
								liveChatPresenter.onStatusChanged(true);
							}
						});
			}
		}
	}

	@Override
	public void onRecordAudioPermissionGranted() {
		Log.e("FragmentMFLiveChat", "onCallPermissionGranted");
		// Reports the granted record audio permission to the presenter as a positive status.
		liveChatPresenter.onStatusChanged(true);
	}

	/**
	 * Runs from onCreateView and again from onActivityResult with the existing view, so every
	 * listener and visibility is set again each time.
	 */
	private void setupViews(View view) {

		NasModel nasModel = ApplicationModel.getInstance().getNasModel();
		// Rebuilding the views drops any dial that was waiting for the VoIP download.
		dialPending = false;
		subtitleView = (TextView) view.findViewById(R.id.subtitle_text);
		TextView liveChatHeaderText = (TextView) view.findViewById(R.id.header_title);
		UiUtils.setTextViewFont(getHostActivity(), liveChatHeaderText,	Typeface.BOLD);

		RelativeLayout liveChatCallView = (RelativeLayout) view.findViewById(R.id.call_now_button);
		liveChatCallView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// One click starts the call flow with the presenter and, in the same handler, asks
				// for whatever call permissions are missing.
				callLiveChat();
				requestCallPermissions();
			}
		});

		final TextView callChargesText = (TextView) view.findViewById(R.id.charges_text);
		// The network is found by the network code in the saved settings. When none matches, only
		// the error log runs: no listeners, no VoIP load, no connected count and no analytics.
		final NasNetworkModel networkModel = nasModel.getNasNetworkModel(BaseActivity.loadSettingsModel(getHostActivity()).getNetworkCode());

		if (networkModel != null) {
			NasNumberModel liveChatData = networkModel.getNumberByName (getString(R.string.nas_main));

			if (null != liveChatData) {
				callChargesText.setText(liveChatData.getCostCurrencyRate());
			}

			// The day pass section is shown only when the network has a day pass call number.
			if (null == networkModel || null == networkModel.getNumberByName (getString(R.string.nas_daypass_call))) {
				View daypassInfoLayout = (View) view.findViewById(R.id.info_layout);
				daypassInfoLayout.setVisibility(View.GONE);
			} else {
				TextView buyDaypassText = (TextView) view.findViewById(R.id.buy_daypass_text);
				// To know how much to display for the call to buy a day pass
				if (null != networkModel.getNumberByName(getResources().getString(R.string.nas_daypass_sms))) {
					// Appends the SMS day pass cost to the label text already set in the layout;
					// without an SMS number the label is hidden.
					buyDaypassText.setText(buyDaypassText.getText() + " "	+ networkModel
							.getNumberByName(getResources().getString(R.string.nas_daypass_sms)).getCostCurrency());
				} else {
					buyDaypassText.setVisibility(View.GONE);
				}

				Button step1Button = (Button) view.findViewById(R.id.step1_button);
				step1Button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showBuyDaypassDialog();
					}
				});

				Button step2Button = (Button) view.findViewById(R.id.step2_button);
				step2Button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The dial string is looked up at click time, prefixed with "tel:", and
						// handed to the presenter through callNumber.
						String number = networkModel.getNumberByName(getResources().getString(R.string.nas_daypass_call)).getDial();
						callNumber("tel:" + number, "day_pass");
					}
				});
			}

			Button callInfoBtn = (Button) view.findViewById(R.id.call_charge_info_button);
			callInfoBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					openActivity(CallChargesView.class, null);
				}
			});

			// Returns at once when the user is not logged in.
			loadVoipConfig();

			showConnectedCount();

			// The bottom section stays visible only for UK users in an app that is not a phone
			// app; it is hidden in every other case.
			if (!BaseActivity.isUkCountry(getHostActivity())) {

				hideView(view, R.id.live_phone_chat_bottom_section, false);

			} else {

				if (BaseActivity.isPhoneApp(getHostActivity())) {
					hideView(view, R.id.live_phone_chat_bottom_section, false);
				}
			}

			// Logged-in users get the v2 bottom block with a use-day-pass button, worded by
			// premium status. Logged-out users get the v1 block with login and guest day pass
			// buttons.
			if (ApplicationModel.getInstance().getLoginModel().isLoggedIn()) {
				hideView(view, R.id.live_phone_chat_bottom_v1, false);
				showView(view, R.id.live_phone_chat_bottom_v2, false);
				hideView(view, R.id.bottom_section_text, false);

				TextView useDaypassText = (TextView) view.findViewById(R.id.use_daypass_text);
				if (!ApplicationModel.getInstance().getLoginModel().getUserModel().isPremium()) {
					useDaypassText.setText(getString(R.string.mf_use_daypass_logged_in));
				} else {
					useDaypassText.setText(getString(R.string.mf_use_daypass_vip));
				}

				Button chatBtn = (Button) view.findViewById(R.id.use_daypass_btn);
				chatBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						startUseDaypass();
					}
				});

			} else {

				hideView(view, R.id.live_phone_chat_bottom_v2, false);
				showView(view, R.id.live_phone_chat_bottom_v1, false);
				showView(view, R.id.bottom_section_text, false);

				RelativeLayout loginCallView = (RelativeLayout) view.findViewById(R.id.btn_login);
				loginCallView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Request code 4 is matched in onActivityResult, which reloads the VoIP
						// configuration and rebuilds the views after a successful login.
						openActivityForResult(LoginActivity.class, 4, null);
					}
				});

				RelativeLayout guessCallView = (RelativeLayout) view.findViewById(R.id.btn_guess_daypass);
				guessCallView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						startUseDaypass();
					}
				});
			}

			AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackView("live_phone_chat");

		} else {
			Log.e("FragmentMFLiveChat", "NetworkModel is NULL");
		}
	}

	/**
	 * Reached only from the step 1 button, which setupViews wires only when a network model was
	 * found. The network model is looked up again here from the saved network code.
	 */
	private void showBuyDaypassDialog() {
		final Dialog dialog = new Dialog(getHostActivity());
		dialog.setContentView(R.layout.mf_call_to_buy_dialog);
		dialog.setTitle(R.string.mf_buy_a_daypass);
		ApplicationModel.getInstance().getNasModel();
		SettingsModel settingsModel = BaseActivity.loadSettingsModel(getHostActivity());
		final NasNetworkModel networkModel = ApplicationModel.getInstance().getNasModel().getNasNetworkModel(settingsModel.getNetworkCode());

		Button callBtn = (Button) dialog.findViewById(R.id.call_button);
		// The call option appears only when the network has a buy-to-call day pass number.
		if (networkModel.getNumberByName(getResources().getString(R.string.nas_daypass_buy2call)) != null) {
			callBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String number = networkModel.getNumberByName(getResources().getString(R.string.nas_daypass_buy2call)).getDial();
					callNumber("tel:" + number, "daypass_buy2call");
					dialog.dismiss();
				}
			});
		} else {
			callBtn.setVisibility(View.GONE);
			// The "or" separator is hidden whenever either option is missing, so it shows only
			// between two options.
			dialog.findViewById(R.id.or_text).setVisibility(View.GONE);
		}

		Button textBtn = (Button) dialog.findViewById(R.id.text_button);
		if (networkModel.getNumberByName(getResources().getString(R.string.nas_daypass_sms)) != null) {
			final NasNumberModel daypassCallNumber = networkModel.getNumberByName(getResources().getString(R.string.nas_daypass_sms));
			// Fills the placeholders in the layout label. For example, "Text WORD to NUMBER
			// (RATE)" with keyword PASS, shortcode 12345 and cost 1.50 becomes "Text PASS to 12345
			// (1.50)".
			textBtn.setText(textBtn.getText().toString().replace("WORD", daypassCallNumber.getKeyword()).replace("NUMBER", daypassCallNumber.getShortcode()).replace("RATE", daypassCallNumber.getCostCurrency()));
			textBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String textBody = networkModel.getNumberByName(getResources().getString(R.string.nas_daypass_sms)).getKeyword();
					String toNumber = networkModel.getNumberByName(getResources().getString(R.string.nas_daypass_sms)).getShortcode();
					// The SMS is sent directly, with the keyword as the body and the shortcode as
					// the recipient. No sent or delivery intents are passed, so the toast confirms
					// only that the message was handed off.
					SmsManager.getDefault().sendTextMessage(toNumber, null, textBody, null, null);
					String message = getResources().getString(R.string.message_sent);
					Toast.makeText(getHostActivity(), message, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			});
		} else {
			textBtn.setVisibility(View.GONE);
			dialog.findViewById(R.id.or_text).setVisibility(View.GONE);
		}

		dialog.show();
	}

	private void showConnectedCount() {

		// A new value is drawn every time setupViews runs.
		int connected = randomBetween(170, 260, new Random());

		if (BaseActivity.isUkCountry(getHostActivity())) {
			subtitleView.setText(connected + " " + getString(R.string.mf_live_chat_connected_guys));
		} else {
			subtitleView.setText(connected + " "+ getString(R.string.mf_live_chat_connected_guys_non_uk));
		}
	}

	private int randomBetween(int min, int max, Random random) {

		// The range is computed in long so that max - min + 1 cannot overflow int. nextDouble is
		// in [0, 1), so the result lies in [min, max]. For 170 and 260 the range is 91; 0.5 gives
		// 45, which yields 215, and a draw just below 1 gives 90, which yields 260.
		long range = (long) max - min + 1;
		long fraction = (long) (range * random.nextDouble());
		int result = (int) (fraction + min);

		Log.d("FragmentMFLiveChat", "Generated : " + result);

		return result;
	}

	/**
	 * Builds the profile in the same way as callLiveChat, but without the premium points override
	 * or the network, and hands it to the presenter as a saved profile.
	 */
	private void startUseDaypass() {
		NasUserProfileModel profile = new NasUserProfileModel();
		if (ApplicationModel.getInstance().getLoginModel().isLoggedIn()) {
			LoginModel loginModel = ApplicationModel.getInstance()
					.getLoginModel();
			profile.setLoggedIn(true);

			// Account id and PIN default to 0. Both are parsed inside one try block, so if the PIN
			// fails to parse, an id already parsed is kept while the PIN stays 0.
			Long accountId = 0L;
			Integer accountPin = 0;
			try {
				if (loginModel.getUserModel().getAccountId() != null) {
					accountId = Long
							.parseLong(loginModel.getUserModel().getAccountId());
				}
				if (loginModel.getUserModel().getAccountPin() != null) {
					accountPin = Integer.parseInt(loginModel.getUserModel()
							.getAccountPin());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			profile.setAccountId(accountId);
			profile.setAccountPin(accountPin);

			// The points check asks the user model for a wallet balance of 25.
			profile.setHasEnoughPoints(loginModel.getUserModel().hasWalletBalance(25));
			profile.setPremium((loginModel.getUserModel().isPremium()));
			profile.setVerified((loginModel.getUserModel().hasMobileNumber()));

		} else {
			profile.setLoggedIn(false);
		}

		liveChatPresenter.onProfileSaved(ApplicationModel.getInstance().getNasModel(), profile, null);
	}

	private void callLiveChat() {
		// Live chat
		Log.i("FragmentMFLiveChat", "callLiveChat");
		NasUserModel userModel = new NasUserModel(getString(R.string.live_chat), "",
				"", false, true);
		// The live chat user model is flagged for live roulette before it is handed to the
		// presenter.
		userModel.setLiveRoulette(true);
		NasUserProfileModel profile = new NasUserProfileModel();
		if (ApplicationModel.getInstance().getLoginModel().isLoggedIn()) {
			LoginModel loginModel = ApplicationModel.getInstance()
					.getLoginModel();
			profile.setLoggedIn(true);

			Long accountId = 0L;
			Integer accountPin = 0;
			try {
				if (loginModel.getUserModel().getAccountId() != null) {
					accountId = Long
							.parseLong(loginModel.getUserModel().getAccountId());
				}
				if (loginModel.getUserModel().getAccountPin() != null) {
					accountPin = Integer.parseInt(loginModel.getUserModel()
							.getAccountPin());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			profile.setAccountId(accountId);
			profile.setAccountPin(accountPin);

			profile.setHasEnoughPoints(loginModel.getUserModel().hasWalletBalance(25));
			profile.setPremium((loginModel.getUserModel().isPremium()));
			profile.setVerified((loginModel.getUserModel().hasMobileNumber()));

			// Only in this flow do premium users count as having enough points whatever their
			// wallet balance.
			if (profile.isPremium()) {
				profile.setHasEnoughPoints(true);
			}

		} else {
			profile.setLoggedIn(false);
		}
		BaseActivity.loadSettingsModel(getHostActivity());
		// The profile always carries the fixed network name "Other" here, not the network code
		// from the settings.
		profile.setSelectedNetwork("Other");

		NasModel model = ApplicationModel.getInstance().getNasModel();

		Log.i("FragmentMFLiveChat", "Nas Codes: " + model.hasNasCountries());
		// The presenter receives the phone-app flag with the profile; when a number is ready, it
		// comes back through showNumber.
		liveChatPresenter.onProfileLoaded(model, userModel, profile, null,
				BaseActivity.isPhoneApp(getHostActivity()));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 4 (login) reloads the VoIP configuration and rebuilds the views. Code 19 only
		// rebuilds the views. Code 24 (the VoIP phone screen started in dialVoipNumber) is only
		// logged.
		if (requestCode == 4) {
			if (resultCode == Activity.RESULT_OK) {
				loadVoipConfig();
				setupViews(getView());
			}
		} else if (requestCode == 19) {
			if (resultCode == Activity.RESULT_OK) {
				setupViews(getView());
			}
		}else if (requestCode == 24){
			Log.d("FragmentMFLiveChat", "from voip view - "+resultCode);
		}
	}



	/**
	 * Forwards the number to the presenter's message event together with the phone-app flag; the
	 * tracker argument is not read.
	 */
	private void callNumber(String number, String tracker) {
		Log.d("LivePhoneChatView", "call() " + number);
		if (number != null) {
			liveChatPresenter.onMessage(number, BaseActivity.isPhoneApp(getHostActivity()));
		}else{
			Toast.makeText(getHostActivity(), "Chat number not available for your operator", Toast.LENGTH_LONG).show();
		}
	}

	// FOR VOIP
	private void loadVoipConfig() {
		if (!BaseActivity.isLoggedIn())
			return;

		// The progress shown here is hidden in both onDocumentReady and onDocumentError.
		showProgress(getString(R.string.downloading), true);
		// The result comes back to this fragment through onDocumentReady or onDocumentError.
		// The document is a bare <data>: parseDocument's own handler takes a <response> root.
		DocumentController.getInstance().parseDocument(getHostActivity(), this,"voip", new VoipServiceParser("data"));
	}

	/**
	 * These view hooks do nothing; progress goes through showProgress(String, boolean) and
	 * hideProgressDialog instead.
	 */
	@Override
	public void showProgress() {
	}

	@Override
	public void hideProgress() {
	}

	@Override
	public void showError() {
	}

	@Override
	public void showMessage() {
	}

	@Override
	public void finishView() {
	}

	@Override
	public void clearSession() {
	}

	@Override
	public void showNumber(NasNumberModel chatModel, String startChats, String startText, String subText, boolean isVoip, boolean comesFromDaypass) {
		Log.i("FragmentMFLiveChat", "callVoipNumber");
		if(null == chatModel)
			Log.i("FragmentMFLiveChat", "voipModel is NULL");
		else
			Log.i("FragmentMFLiveChat", "voipModel hasDialNumber? " + chatModel.hasDialNumber());

		if (chatModel != null && chatModel.hasDialNumber()) {
			dialVoipNumber(chatModel.getDial());
		}
	}

	private void dialVoipNumber(String number) {

		// With audio permission missing, the request is made and the number is not stored, so the
		// dial does not resume by itself once permission is granted.
		if (PermissionUtil.needsAudioPermission(getHostActivity())) {
			requestRecordAudioPermission2();
		} else {
			Log.e("FragmentMFLiveChat", "phone number " + number);
			pendingNumber = number;
			voipService = VoipServiceModel.getInstance();
			// The number is set on the shared VoIP singleton before the validity check, so the
			// phone screen or a later retry can read it from there.
			voipService.setPhoneNumber(number);
			if (voipService.isValid()) {
				Intent intent = new Intent(getHostActivity(),
						VoipPhoneActivity.class);
				// Request code 24 matches the branch in onActivityResult that only logs the
				// result.
				startActivityForResult(intent, 24);
				dialPending = false;
			} else {
				dialPending = true;
				// The download's callback decides whether to dial again with the stored pending
				// number.
				loadVoipConfig();
			}
		}
	}

	@Override
	public void onDocumentReady(String msgUrl) {
		Log.d("FragmentMFLiveChat", "handleDocumentParsed " + msgUrl);
		hideProgressDialog();
		// The singleton is read again after the download, and its validity is checked again before
		// any retry.
		voipService = VoipServiceModel.getInstance();

		// A retry needs the pending flag, a non-empty stored number and a configuration that is
		// now valid. Because validity is checked before dialVoipNumber runs, the retry cannot set
		// off another download.
		if (dialPending
				&& pendingNumber != null
				&& pendingNumber.length() > 0
				&& voipService.isValid()) {
			// The retry is posted to the UI thread because dialVoipNumber can show permission
			// dialogs and start an activity.
			getHostActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialVoipNumber(pendingNumber);
				}
			});

		} else {
			Log.e("FragmentMFLiveChat", "VoIP downloaded");
			// With no dial to retry, the number on the shared VoIP model is cleared so no stale
			// number stays on it.
			dialPending = false;
			voipService.setPhoneNumber("");
		}
	}

	@Override
	public void onDocumentError(String msgUrl, Exception error) {
		Log.e("FragmentMFLiveChat", "handleDocumentParseError " + msgUrl);
		hideProgressDialog();
		// Clearing the flag here keeps a later successful download from dialling a number after
		// this failure.
		dialPending = false;
	}
}
