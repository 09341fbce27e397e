/*
 * Shows a phone chat screen in one of two modes, held in the static chatMode, and swaps text,
 * images and call-cost details to match the mode. onCreate reads the intent, builds the tabs,
 * binds views and listeners, sets the title and, for logged-in users, starts a VoIP services
 * download. A ViewFlipper slides between the chat panel and an info panel, and the back key slides
 * it back. Tapping call now routes by login state and wallet balance to a VoIP call, a redeem
 * popup, a buy-points popup or a login popup. Each of these looks up a dial number by key in the
 * network model resolved at creation.
 */
package com.sellalin.playboytvchat.livechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sellalin.nas.model.NasModel;
import com.sellalin.nas.model.NasNetworkModel;
import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.browse.HostInfoActivity;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.VoipServiceParser;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.model.VoipServiceModel;
import com.sellalin.playboytvchat.points.BuyPointsActivity;
import com.sellalin.playboytvchat.ui.AlertPopupDialog;
import com.sellalin.playboytvchat.user_managment.calls.CallChargesView;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.playboytvchat.video_chat.BaseVideoCall;
import com.sellalin.playboytvchat.voip.VoipPhoneActivity;
import com.sellalin.xpandedlibrary.R;

/**
 * Relies on inherited helpers used below: relaunchIfDead, openActivity, the boolean overload of
 * dialNumber, progress display and the document load callbacks.
 */
public class LivePhoneChatActivity extends BaseVideoCall {

	/**
	 * Milliseconds, as setDuration expects; all four slide animations share it so the incoming and
	 * outgoing panels move in step.
	 */
	private final static Integer ANIMATION_DURATION = 500;

	// 1 = host chat, 2 = member voice message exchange
	private static int chatMode = 1;
	/**
	 * Static reference set in onCreate, so it holds whichever instance was created last, even
	 * after that instance finishes.
	 */
	private static Activity currentActivity = null;

	/**
	 * Stays null when the NAS model has no countries; every lookup below checks for null and
	 * treats that as the number being unavailable.
	 */
	private NasNetworkModel nasNetworkModel = null;
	/**
	 * showNext is used both to open and to close the info panel, so isInfoShown is what tells the
	 * back key which panel is up.
	 */
	private ViewFlipper viewFlipper = null;
	private boolean isInfoShown = false;
	/**
	 * Read once in onCreate; in mode 1 setupCallButtons calls equals on it, so it must be set
	 * before initViews runs.
	 */
	private String countryCode = null;
	/**
	 * Filled from the VoipServiceModel singleton in tryVoipCall; startVoipCall uses it, so
	 * tryVoipCall must have run first.
	 */
	private VoipServiceModel voipServiceModel = null;

	/**
	 * Moves the view horizontally from one parent width to the right (+1.0) to its resting place
	 * (0.0) with no vertical movement; on a 1080 px wide parent it starts at x=1080 and reaches 0
	 * after 500 ms, speeding up as it goes.
	 */
	private Animation slideInFromRight() {
		Animation slideInFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		slideInFromRight.setDuration(ANIMATION_DURATION);
		slideInFromRight.setInterpolator(new AccelerateInterpolator());
		return slideInFromRight;
	}

	/**
	 * Mirror of slideInFromRight, from 0 to -1.0 parent widths, so the outgoing panel leaves past
	 * the left edge while the new one enters from the right.
	 */
	private Animation slideOutToLeft() {
		Animation slideOutToLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideOutToLeft.setDuration(ANIMATION_DURATION);
		slideOutToLeft.setInterpolator(new AccelerateInterpolator());
		return slideOutToLeft;
	}

	/**
	 * Used when closing the info panel: the incoming chat panel starts one parent width to the
	 * left.
	 */
	private Animation slideInFromLeft() {
		Animation slideInFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		slideInFromLeft.setDuration(ANIMATION_DURATION);
		slideInFromLeft.setInterpolator(new AccelerateInterpolator());
		return slideInFromLeft;
	}

	/**
	 * Pairs with slideInFromLeft on back, so the info panel exits to the right and the opening
	 * direction is reversed.
	 */
	private Animation slideOutToRight() {
		Animation slideOutToRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideOutToRight.setDuration(ANIMATION_DURATION);
		slideOutToRight.setInterpolator(new AccelerateInterpolator());
		return slideOutToRight;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("LivePhoneChatActivity", "onCreate");
		// When this returns true, onCreate stops before any field, view or listener is set up for
		// this instance.
		if (relaunchIfDead()) {
			return;
		}

		currentActivity = this;
		NasModel nasModel = ApplicationModel.getInstance().getNasModel();
		// The network model is looked up by the network code saved in settings; with no countries
		// it stays null.
		if (nasModel.hasNasCountries()) {
			nasNetworkModel = nasModel.getNasNetworkModel(BaseActivity.loadSettingsModel(this).getNetworkCode());
		}
		countryCode = BaseActivity.getCountryCode(this);
		prepareWindow();
		setContentView(R.layout.live_phone_chat);
		// Only the presence of the key matters; its value is never read. It is read before the
		// tabs and views below are set up, so they follow the same mode as the title.
		if ((getIntent().getExtras() != null) && getIntent().getExtras().containsKey("VOICE_MESSAGE_EXCHANGE")){
			// Without the extra, chatMode is not reset here, so it keeps its initial 1, the value
			// left by an earlier instance, or one set through setChatMode.
			chatMode = 2;
		}
		// chatTabs is inherited; the tabs are built with the mode chosen above.
		buildSubnavTabs(this, chatTabs, chatMode);
		UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.header_title), 1);
		// initViews ends in applyChatMode, which writes chatMode back to the static field and
		// binds the call buttons again.
		initViews();
		setActionButtons(-1, -1, -1);  

		updateChatTitle(chatMode);
		// Runs last; for a logged-out user it does nothing and shows no progress.
		loadVoipServices();
		AnalyticsTracker.getInstance(getApplication(), this).trackView("live_phone_chat");
	}
	
	/**
	 * The header string comes from the static field: 1 gives host_chat and any other value gives
	 * member_chat.
	 */
	private void updateChatTitle(int chatMode){
		if (LivePhoneChatActivity.chatMode == 1){
			setHeaderTitle(getString(R.string.host_chat));
		}else{
			setHeaderTitle(getString(R.string.member_chat));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("LivePhoneChatActivity", "onKeyDown");
		// Only the first event of a held back key is handled (repeat count 0); with the info panel
		// up it slides back and the event is consumed, otherwise the superclass handles the key as
		// usual.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (isInfoShown) {
				viewFlipper.setInAnimation(slideInFromLeft());
				viewFlipper.setOutAnimation(slideOutToRight());
				viewFlipper.showNext();
				isInfoShown = false;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initChatView() {
	}

	private void initViews() {
		// The flipper must be found before the listeners run, because the more-info click and the
		// back key both use it.
		viewFlipper = (ViewFlipper) findViewById(R.id.live_phone_chat_view_flipper);
		initChatView();
		initListeners();
	}

	/**
	 * setupMoreInfoButton binds the call buttons, and applyChatMode binds them again after storing
	 * the mode, so the later binding is the one in effect.
	 */
	private void initListeners() {
		setupMoreInfoButton();
		setupInfoButtons();
		applyChatMode(chatMode);
	}

	private void setupMoreInfoButton() {
		setupCallButtons();
		Button moreInfoButton = (Button) findViewById(R.id.more_info_button);
		moreInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewFlipper.setInAnimation(slideInFromRight());
				viewFlipper.setOutAnimation(slideOutToLeft());
				viewFlipper.showNext();
				// Set after the flip so onKeyDown knows to reverse it.
				isInfoShown = true;
				// The premium-rate info event is always sent; a second, mode-specific event
				// follows.
				AnalyticsTracker.getInstance(getApplication(), LivePhoneChatActivity.this).trackEvent("Make Calls",
						"info_premium_rate", "from_live_phone_chat", 0);
				if (chatMode == 1){
					AnalyticsTracker.getInstance(getApplication(), LivePhoneChatActivity.this).trackEvent("Make Calls",
							"info_live_phone_chat", "from_live_phone_chat", 0);			
				}else{
					AnalyticsTracker.getInstance(getApplication(), LivePhoneChatActivity.this).trackEvent("Make Calls",
							"info_member_virtual_chat", "from_member_virtual_chat", 0);	
				}
			}
		});
	}

	private void setupInfoButtons() {
		Button whoAreFlirtHostsButton = (Button) findViewById(R.id.who_are_flirt_hosts_button);
		whoAreFlirtHostsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens host info with no extras; the analytics event is recorded after the
				// activity is started.
				openActivity(HostInfoActivity.class, null);
				AnalyticsTracker.getInstance(getApplication(), LivePhoneChatActivity.this).trackEvent("Help and Info",
						"info_operators", "from_member_virtual_chat_info", 0);
			}
		});
		Button whatIsThisServiceButton = (Button) findViewById(R.id.what_is_this_service_button);
		whatIsThisServiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		Button usingPointsForThisServiceButton = (Button) findViewById(R.id.using_points_for_this_service_button);
		usingPointsForThisServiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}

	/**
	 * Binds call now and call charges and fills the charges line; each call replaces the listeners
	 * of the earlier one.
	 */
	private void setupCallButtons() {
		RelativeLayout callNowButton = (RelativeLayout) findViewById(R.id.call_now_button);
		callNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// handleCallNow runs before the analytics event, so the event is logged whichever
				// popup or call it leads to.
				handleCallNow();

				if (chatMode == 1){
					AnalyticsTracker.getInstance(getApplication(), LivePhoneChatActivity.this).trackEvent("Make Calls",
							"call_live_phone_chat", "from_live_phone_chat", 0);
				}else{
					AnalyticsTracker.getInstance(getApplication(), LivePhoneChatActivity.this).trackEvent("Make Calls",
							"call_member_virtual_chat", "from_member_virtual_chat", 0);
				}

			}
		});
		Button callChargesButton = (Button) findViewById(R.id.call_charges_button);
		callChargesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openActivity(CallChargesView.class, null);
				AnalyticsTracker.getInstance(getApplication(), LivePhoneChatActivity.this).trackEvent("Help and Info",
						"info_call_charges", "from_live_phone_chat_info", 0);
			}
		});
		TextView chargesText = (TextView) findViewById(R.id.charges_text);
		// The charges line shows only in mode 1: US gets freephone text, GB gets the cost rate of
		// the number under numberKey, and any other country hides the line.
		if (chatMode == 1) {
			String numberKey;
			if (chatMode == 1) {
				numberKey = "NAS_FLX_IPHONE_MAIN";
			} else {
				numberKey = "NAS_FLX_VOICE_MESSAGE";
			}
			chargesText.setVisibility(View.VISIBLE);
			if (countryCode.equals("US")) {
				chargesText.setText(R.string.freephone);
			} else if (countryCode.equals("GB")) {
				if (nasNetworkModel != null && nasNetworkModel.getNumberByName(numberKey) != null) {
					chargesText.setText(nasNetworkModel.getNumberByName(numberKey).getCostCurrencyRate());
				} else {
					// With no network model or no such number, the line stays visible but empty.
					chargesText.setText(null);
				}
			} else {
				chargesText.setVisibility(View.GONE);
			}
		} else {
			chargesText.setVisibility(View.GONE);
		}
	}

	private void applyChatMode(int chatMode) {
		// Stored first because setupCallButtons reads the static field rather than a parameter;
		// the images and texts then follow mode 1 or anything else.
		LivePhoneChatActivity.chatMode = chatMode;
		setupCallButtons();
		ImageView chatImage = (ImageView) findViewById(R.id.chat_image);
		ImageView infoBackground = (ImageView) findViewById(R.id.info_background);
		TextView titleText = (TextView) findViewById(R.id.title_text);
		TextView infoTitleText = (TextView) findViewById(R.id.info_title_text);
		TextView chatText = (TextView) findViewById(R.id.chat_text);
		TextView pointsInfoText = (TextView) findViewById(R.id.points_info_text);
		if (chatMode == 1) {
			chatImage.setImageResource(R.drawable.flirt_chat_image_transparent);
			infoBackground.setImageResource(R.drawable.flirt_hosts_info_image_transparent);
			titleText.setText(R.string.chat_with_out_flirt_hosts_uc);
			titleText.setTextColor(getResources().getColor(R.color.flirt_host_maroon));
			infoTitleText.setText(R.string.chat_with_out_flirt_hosts_uc);
			chatText.setText(R.string.our_flirt_hosts_are_always_ready);
			pointsInfoText.setText(R.string.if_you_have_points);
		} else {
			chatImage.setImageResource(R.drawable.member_chat_image_large);
			infoBackground.setImageResource(R.drawable.member_chat_image_large);
			titleText.setText(R.string.member_chat_uc);
			titleText.setTextColor(getResources().getColor(R.color.light_grey));
			infoTitleText.setText(R.string.voice_message_exchange_uc);
			chatText.setText(R.string.listen_to_random);
			pointsInfoText.setText(R.string.when_the_wheel_stops);
		}
	}

	/**
	 * Changes only the static field; an open instance keeps its views until applyChatMode or a new
	 * onCreate reads the value, and later launches without the extra keep it.
	 */
	public static void setChatMode(int chatMode) {
		LivePhoneChatActivity.chatMode = chatMode;
	}

	public void showBuyVirtualGiftInfo() {
		// Opens BuyPointsActivity with no extras; both buttons of the buy-points popup call this
		// after dismissing.
		openActivity(BuyPointsActivity.class, null);
	}

	/**
	 * Looks up numberKey and dials through the inherited overload that takes the isPhoneApp flag;
	 * a missing or empty dial string shows service_not_available. A non-empty accountNoPin is
	 * appended after a semicolon: dial string X with account 123 and pin 45 becomes "X;123,45".
	 * With no network model nothing is dialled and no message appears.
	 */
	private void dialNumber(String numberKey, String accountNoPin) {
		// The event is sent before the lookup, so it is logged even when no number is found.
		AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Make Calls", "dial_premium_rate",
				"from_live_phone_chat", 0);
		if (nasNetworkModel != null) {
			NasNumberModel nasNumberModel = nasNetworkModel.getNumberByName(numberKey);
			if ((nasNumberModel == null) || (nasNumberModel.getDial() == null) || (nasNumberModel.getDial().length() == 0)) {
				Toast.makeText(this, R.string.service_not_available, Toast.LENGTH_SHORT).show();
				return;
			}
			String numberToDial = nasNumberModel.getDial();
			if ((accountNoPin != null) && accountNoPin.length() > 0) {
				numberToDial = numberToDial + ";" + accountNoPin;
			}
			dialNumber(numberToDial, BaseActivity.isPhoneApp(this));
		}
	}

	/**
	 * Logged out leads to the login popup, and a null or zero wallet balance leads to the
	 * buy-points popup. With a positive balance in mode 2 and a preferred voice connection, a VoIP
	 * call is tried first, and if it starts nothing else happens. Otherwise the redeem popup skips
	 * the PIN only when the mobile is verified (a value above 0) and the device has telephony.
	 */
	private void handleCallNow() {
		Log.i("LivePhoneChatActivity", "handleCallNowButton");
		AnalyticsTracker.getInstance(getApplication(), this).trackView("live_chat_premium_rate_call_option");
		AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Make Calls", "dial_redemption",
				"from_live_phone_chat", 0);
		SettingsModel settingsModel = BaseActivity.loadSettingsModel(this);

		if (ApplicationModel.getInstance().getLoginModel().isLoggedIn()) {
			UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
			if ((userModel.getWalletBalance() != null) && (userModel.getWalletBalance() > 0)) {
				Log.i("LivePhoneChatActivity", "loginHasPoints");
				// Decide if VOIP possible and preferred
				if ((chatMode == 2) && settingsModel.getPreferredVoiceConnection()) {
					if (tryVoipCall()) {
						return;
					}
				}
				if ((userModel.getMobileVerified() != null) && (userModel.getMobileVerified() > 0)) {
					if (BaseActivity.hasTelephony(this)) {
						showRedeemPopup(true);
					} else {
						showRedeemPopup(false);
					}
				} else {
					showRedeemPopup(false);
				}
			} else {
				showBuyPointsPopup();
			}
		} else {
			showLoginPopup();
		}
	}

	/**
	 * Returns true only off Google TV, when the network model has a number under the VoIP main
	 * category key and the model is valid once that number is stored; any other case returns
	 * false, so handleCallNow falls through to the redeem popup.
	 */
	private boolean tryVoipCall() {
		if (!BaseActivity.isGoogleTv(this)) {
			// Cached in the field because startVoipCall reads it from there.
			voipServiceModel = VoipServiceModel.getInstance();
			if (nasNetworkModel != null) {
				NasNumberModel nasNumberModel = nasNetworkModel.getNumberByName(voipServiceModel.getCategoryMain());
				if (nasNumberModel != null) {
					voipServiceModel.setPhoneNumber(nasNumberModel.getDial());
					if (VoipServiceModel.getInstance().isValid()) {
						startVoipCall(voipServiceModel.getPhoneNumber());
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * In the UK a verified mobile (noPinRequired) gets the plain REDEEM key and otherwise the
	 * _ACCPIN variant; outside the UK the _ACCPIN variant is always used. For example, UK, mode 2
	 * and noPinRequired false give NAS_FLX_VOICE_MESSAGE_REDEEM_ACCPIN.
	 */
	private void showRedeemPopup(final boolean noPinRequired) {
		UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
		// Final so the click listener below can capture it.
		final String numberKey;
		boolean isUkCountry = BaseActivity.isUkCountry(this);
		if (isUkCountry) {
			if (chatMode == 1) {
				if (noPinRequired) { 
					// When logged in and mobile is verified
					numberKey = "NAS_FLX_IPHONE_MAIN_REDEEM";
				} else {
					// When logged in and mobile is not verified
					numberKey = "NAS_FLX_IPHONE_MAIN_REDEEM_ACCPIN";
				}
			} else {
				if (noPinRequired) {
					// When logged in and mobile is verified
					numberKey = "NAS_FLX_VOICE_MESSAGE_REDEEM";
				} else {
					// When logged in and mobile is not verified
					numberKey = "NAS_FLX_VOICE_MESSAGE_REDEEM_ACCPIN";
				}
			}
		} else {
			if (chatMode == 1) {
				numberKey = "NAS_FLX_IPHONE_MAIN_REDEEM_ACCPIN";
			} else {
				numberKey = "NAS_FLX_VOICE_MESSAGE_REDEEM_ACCPIN";
			}
		}

		NasNumberModel nasNumberModel = null;
		if (nasNetworkModel != null) {
			nasNumberModel = nasNetworkModel.getNumberByName(numberKey);
		}
		// Without a dial string a long toast is shown instead of the popup.
		if ((nasNumberModel == null) || (nasNumberModel.getDial() == null) || (nasNumberModel.getDial().length() == 0)) {
			Toast.makeText(this, R.string.service_not_available, Toast.LENGTH_LONG).show();
			return;
		}

		final AlertPopupDialog popup = new AlertPopupDialog(this, R.layout.popup_call_acc_pin_dialog);

		TextView callNowText = (TextView) popup.findViewById(R.id.call_now_text);
		Button callNowButton = (Button) popup.findViewById(R.id.call_now_button);
		TextView fromAnyNoText = (TextView) popup.findViewById(R.id.from_any_no_text);

		// With telephony the popup offers a button that dials; without it the number is shown as
		// text to be dialled from another phone.
		if (BaseActivity.hasTelephony(this)) {
			callNowText.setText(getString(R.string.call_now_for) + " " + nasNumberModel.getCostCurrencyRate());
			fromAnyNoText.setText(nasNumberModel.getTariff());
			fromAnyNoText.setVisibility(View.VISIBLE);
			callNowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Read again at click time, so the account id and pin are the ones current
					// when the button is tapped.
					UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
					String accNoPin = null;
					if (!noPinRequired) {
						accNoPin = userModel.getAccountId() + "," + userModel.getAccountPin();
					}
					dialNumber(numberKey, accNoPin);
				}
			});
		} else {
			callNowButton.setVisibility(View.GONE);
			callNowText.setText(R.string.to_connect_now_dial);
			TextView callNowNumberText = (TextView) popup.findViewById(R.id.call_now_number_text);
			callNowNumberText.setVisibility(View.VISIBLE);
			callNowNumberText.setText(nasNumberModel.getDial());
			fromAnyNoText = (TextView) popup.findViewById(R.id.from_any_no_text);
			fromAnyNoText.setVisibility(View.VISIBLE);
			fromAnyNoText.setText(getText(R.string.from_any_phone) + " " + nasNumberModel.getCostCurrencyRate()
					+ "?");
		}

		// The account and pin block is hidden only in the UK with a verified mobile, which matches
		// the plain REDEEM key; otherwise it shows the account number and pin, or just their
		// labels when they are null.
		if (noPinRequired && isUkCountry) {
			popup.findViewById(R.id.account_no_pin_layout).setVisibility(View.GONE);
		} else {
			TextView accountNoText = (TextView) popup.findViewById(R.id.account_no_text);
			TextView pinText = (TextView) popup.findViewById(R.id.pin_text);
			if (userModel.getAccountId() != null) {
				accountNoText.setText(getText(R.string.account_no) + " " + userModel.getAccountId());
			} else {
				accountNoText.setText(getText(R.string.account_no));
			}
			if (userModel.getAccountPin() != null) {
				pinText.setText(getText(R.string.pin) + " " + userModel.getAccountPin());
			} else {
				pinText.setText(getText(R.string.pin));
			}
			Button getFlirtNoButton = (Button) popup.findViewById(R.id.get_flirt_no_button);
			getFlirtNoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// This button only closes the popup.
					popup.dismiss();
				}
			});
		}
		popup.show();
	}

	/**
	 * Unlike the redeem popup, a missing number does not stop the popup from opening: the model is
	 * set to null and only the buy-points options stay, with the call text, button and divider
	 * hidden.
	 */
	private void showBuyPointsPopup() {
		String numberKey;
		if (chatMode == 1) {
			numberKey = "NAS_FLX_IPHONE_MAIN";
		} else {
			numberKey = "NAS_FLX_VOICE_MESSAGE";
		}
		NasNumberModel nasNumberModel = nasNetworkModel != null ? nasNetworkModel.getNumberByName(numberKey) : null;
		if ((nasNumberModel == null) || (nasNumberModel.getDial() == null) || (nasNumberModel.getDial().length() == 0)) {
			nasNumberModel = null;
		}

		final AlertPopupDialog popup = new AlertPopupDialog(this, R.layout.popup_call_now_dialog);
		final TextView callNowText = (TextView) popup.findViewById(R.id.call_now_text);
		Button callNowButton = (Button) popup.findViewById(R.id.call_now_button);
		TextView fromAnyNoText = (TextView) popup.findViewById(R.id.from_any_no_text);
		Button buyPointsButton = (Button) popup.findViewById(R.id.buy_points_button);
		buyPointsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popup.dismiss();
				showBuyVirtualGiftInfo();
			}
		});
		Button tellMeMoreButton = (Button) popup.findViewById(R.id.tell_me_more_button);
		tellMeMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popup.dismiss();
				showBuyVirtualGiftInfo();
			}
		});

		if (nasNumberModel != null) {
			if (BaseActivity.hasTelephony(this)) {
				callNowText.setText(getString(R.string.or_call_now) + " " + nasNumberModel.getCostCurrencyRate()
						+ "?");
				fromAnyNoText.setText(nasNumberModel.getTariff());
				fromAnyNoText.setVisibility(View.VISIBLE);
				callNowButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialNumber(numberKey, null);
					}
				});
			} else {
				// INVISIBLE keeps the button's space in the layout, where the redeem popup uses
				// GONE.
				callNowButton.setVisibility(View.INVISIBLE);
				callNowText.setText(R.string.or_to_connect_now_dial);
				TextView callNowNumberText = (TextView) popup.findViewById(R.id.call_now_number_text);
				callNowNumberText.setVisibility(View.VISIBLE);
				callNowNumberText.setText(nasNumberModel.getDial());
				fromAnyNoText = (TextView) popup.findViewById(R.id.from_any_no_text);
				fromAnyNoText.setVisibility(View.VISIBLE);
				fromAnyNoText.setText(getText(R.string.from_any_phone) + " " + nasNumberModel.getCostCurrencyRate()
						+ "?");
			}
		} else {
			callNowText.setVisibility(View.GONE);
			callNowButton.setVisibility(View.GONE);
			popup.findViewById(R.id.divider).setVisibility(View.GONE);
		}
		popup.show();
	}

	/**
	 * Reuses the call-now layout: the buy-points button becomes a login button and tell-me-more is
	 * hidden. The call option appears only with telephony and a non-empty dial string, so without
	 * telephony the number is never shown here.
	 */
	private void showLoginPopup() {
		final AlertPopupDialog popup = new AlertPopupDialog(this, R.layout.popup_call_now_dialog);
		Button callNowButton = (Button) popup.findViewById(R.id.call_now_button);
		TextView buyPointsText = (TextView) popup.findViewById(R.id.buy_points_text);
		TextView callNowText = (TextView) popup.findViewById(R.id.call_now_text);
		TextView fromAnyNoText = (TextView) popup.findViewById(R.id.from_any_no_text);

		Button tellMeMoreButton = (Button) popup.findViewById(R.id.tell_me_more_button);
		tellMeMoreButton.setVisibility(View.GONE);

		buyPointsText.setText(R.string.login_to_call_for_less);

		Button loginButton = (Button) popup.findViewById(R.id.buy_points_button);
		loginButton.setText(R.string.login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popup.dismiss();
				// The popup is dismissed before login opens for a result with request code 4 and
				// no extras.
				openActivityForResult(LoginActivity.class, 4, null);
			}
		});
		String numberKey;
		if (chatMode == 1) {
			numberKey = "NAS_FLX_IPHONE_MAIN";
		} else {
			numberKey = "NAS_FLX_VOICE_MESSAGE";
		}
		NasNumberModel nasNumberModel = nasNetworkModel != null ? nasNetworkModel.getNumberByName(numberKey) : null;
		if (BaseActivity.hasTelephony(this) && (nasNumberModel != null)
				&& (nasNumberModel.getDial() != null) && (nasNumberModel.getDial().length() > 0)) {
			callNowText.setText(getString(R.string.call_now_for) + " " + nasNumberModel.getCostCurrencyRate());
			fromAnyNoText.setText(nasNumberModel.getTariff());
			fromAnyNoText.setVisibility(View.VISIBLE);
			callNowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialNumber(numberKey, null);
				}
			});
		} else {
			callNowText.setVisibility(View.GONE);
			callNowButton.setVisibility(View.GONE);
			popup.findViewById(R.id.divider).setVisibility(View.GONE);
		}
		popup.show();
	}

	/**
	 * Only for logged-in users. The progress shown here is hidden in both onDocumentReady and
	 * onDocumentError.
	 */
	private void loadVoipServices() {
		if (ApplicationModel.getInstance().getLoginModel().isLoggedIn()) {
			showProgress(getString(R.string.downloading), true);
			// Only the roulette service type is requested; the callbacks in this class hide the
			// progress and read nothing from the result.
			FlirtController.getInstance().loadDocument(this, this, "services/voip?service_type=roulette",
					new VoipServiceParser());
		}
	}

	/**
	 * Stores the number again and checks validity once more; if valid, it starts VoipPhoneActivity
	 * for a result with request code 24, otherwise it shows a short error toast.
	 */
	private void startVoipCall(String phoneNumber) {
		Log.d("LivePhoneChatActivity", "phone number " + phoneNumber);
		voipServiceModel.setPhoneNumber(phoneNumber);
		if (voipServiceModel.isValid()) {
			startActivityForResult(new Intent(this, VoipPhoneActivity.class), 24);
		} else {
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onDocumentError(String documentUrl, Exception exception) {
		// The error is not shown to the user; only the progress is hidden.
		hideProgressDialog();
	}

	@Override
	public void onDocumentReady(String documentUrl) {
		hideProgressDialog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items to the menu; returning true reports it as handled.
		return true;
	}

}
