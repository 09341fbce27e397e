/*
 * Builds a full-width call-flow dialog, picks which number to offer from the user's country
 * network and login and points state, and then places a phone call, sends an SMS or hands off to a
 * VOIP hook. buildCallFlowDialog binds the dialog's views into fields, resets the shared CallFlags
 * singleton from the selected network, chooses standardNumber and vipNumber through
 * getCurrentStateNumber, and sets texts, icons and panel visibility branch by branch. Tab clicks
 * go to processTabSelection, which flips the selected tab and then picks both numbers again,
 * because getCurrentStateNumber reads the left tab's selected state. Call buttons go through
 * callNasNumber to placeCall, which falls back to the dialer or to a clipboard dialog, and empty
 * public hooks let subclasses react to clicks, purchases, logins and cancellation.
 */
package com.sellalin.nas.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.gsm.SmsManager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;

import com.sellalin.common.locale.PhoneUtils;
import com.sellalin.nas.model.CallFlags;
import com.sellalin.nas.model.NasCountryModel;
import com.sellalin.nas.model.NasModel;
import com.sellalin.nas.model.NasNetworkModel;
import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.xpandedlibrary.R;
import com.sellalin.nas.model.NasUserModel;
import com.sellalin.nas.model.NasUserProfileModel;
import com.sellalin.nas.parser.NasParserListener;

/**
 * An activity for a call flow dialog.
 */
public class BaseCallFlowActivity extends FragmentActivity {

	private final static String TAG = "BaseCallFlowActivity";

	/**
	 * View references are assigned in buildCallFlowDialog and stay null until it runs.
	 * processTabSelection and getCurrentStateNumber read them, so neither may be called before a
	 * dialog has been built, and each new dialog overwrites the previous dialog's references.
	 */
	private TextView nonPhoneStandardCallText;
	private TextView nonPhoneStandardCallTariff;
	private TextView titleCallText;
	private TextView standardCallTariff;
	private TextView vipCallTariff;
	private TextView tariffText;

	private LinearLayout leftTabLayout;
	private LinearLayout rightTabLayout;
	private TextView leftTabText;
	private TextView rightTabText;
	private TextView voipTabSubtitle;
	private TextView panelTitle;
	private RelativeLayout accountPinPanel;
	private LinearLayout extensionNoPanel;
	private LinearLayout nonPhoneCallPanel;
	private LinearLayout standardCallButton;

	private ImageView standardCallImage;
	private ImageView vipCallImage;

	private Button bottomLeftButton;
	private Button bottomRightButton;

	/**
	 * The numbers the standard and VIP call buttons dial. Both are set when the dialog is built
	 * and set again on every tab switch, and the click listeners read the fields at click time, so
	 * the active tab decides what gets dialled. Either can be null when there is no country model,
	 * no network, or no number with the looked-up name.
	 */
	private NasNumberModel standardNumber;
	private NasNumberModel vipNumber;

	/**
	 * When true, placeCall first tries a direct ACTION_CALL and only opens the dialer if that
	 * throws. When false, it only opens the dialer with the number filled in.
	 */
	private boolean useCallIntent = true;

	/**
	 * The dial argument selects the positive button's action: 1 sends the shortcode SMS, 2 calls
	 * nasNumber's dial string, and any other value, such as the -1 from showTelephonyFallback,
	 * only dismisses. For 1 and 2 nasNumber must be non-null because its methods are called on
	 * click. A non-null tariff is appended after a blank line.
	 */
	private void showCallDialog(final int dial, String title,
			String message, String positive, String negative, final NasNumberModel nasNumber) {
		AlertDialog callDialog = new AlertDialog.Builder(this).create();
		callDialog.setTitle(title);
		if (nasNumber != null && nasNumber.getTariff() != null)
			callDialog.setMessage(message + "\n\n" + nasNumber.getTariff());
		else
			callDialog.setMessage(message);
		callDialog.setButton(android.app.Dialog.BUTTON_POSITIVE, positive,
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (dial == 1)
							sendShortcodeSms(nasNumber);
						else if (dial == 2)
							placeCall(nasNumber.getDial(), nasNumber);
						dialog.dismiss();
					}
				});
		// The negative button is added only when a label is given. showTelephonyFallback passes
		// null, so its dialog has a single OK button.
		if (negative != null)
			callDialog.setButton(android.app.Dialog.BUTTON_NEGATIVE, negative,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		callDialog.show();
	}

	/**
	 * Clears the points flag on the caller's own profile object, so the rebuilt dialog computes
	 * isLoggedInWithPoints as false and offers the no-points numbers. The change persists on that
	 * profile after the dialog closes. The bottom-right button uses this in the with-points case.
	 */
	public void showCallFlowWithoutPoints(NasModel nasModel, NasUserModel nasUserModel, NasUserProfileModel userProfile, NasParserListener downloadListener) {
		userProfile.setHasEnoughPoints(false);
		showCallFlowDefault(nasModel, nasUserModel, userProfile, downloadListener);
	}

	/**
	 * With hasData true the call goes through placeCall, which still checks telephony itself.
	 * Otherwise the number is shown and copied at once, with no tariff line because no number
	 * model is passed.
	 */
	public void callOrDial(final String tel, boolean hasData)
	{
		if (hasData)
			placeCall(tel, null);
		else
			showTelephonyFallback(tel, null);
	}

	/**
	 * Three outcomes: a direct call, the prefilled dialer, or, on devices without telephony, the
	 * dialog that shows the number and copies it to the clipboard. nasNumber is used only to add
	 * its tariff to that dialog, so it may be null.
	 */
	public void placeCall(final String tel, final NasNumberModel nasNumber) {

		boolean telephony = PhoneUtils.hasTelephony(this);
		Log.d(TAG, "has Telephony capabilities: " + telephony);

		if (telephony)
		{
			if (useCallIntent)
			{
				try
				{
					// ACTION_CALL needs the CALL_PHONE permission. Any exception here, such as a
					// missing permission or no handling activity, drops to the dialer intent,
					// where the user must press call.
					Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
					startActivityForResult(i, 30);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					startActivity(new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + tel)));
				}
			}
			else
			{
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ tel)));
			}
		}
		else
		{
			showTelephonyFallback(tel, nasNumber);
		}
	}

	public void showTelephonyFallback (String phoneNumber, NasNumberModel nasNumber)
	{
		// The message is the explanatory body, a blank line, the number, then the tariff if
		// present. The tariff is added here, and showCallDialog receives a null number, so it
		// never appends the tariff a second time.
		String message = getString(R.string.tablet_call_handling_body) + "\n\n" + phoneNumber;
		if (nasNumber != null && nasNumber.getTariff() != null)
			message += "\n\n" +nasNumber.getTariff();

		// Passing -1 and a null negative label gives a single OK button that only dismisses.
		showCallDialog(-1,
				getString(R.string.phone_number),
				message
				,getString(R.string.ok), null, null);

		// The number is copied so it can be pasted into another calling app. setText replaces
		// whatever the clipboard held.
		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(phoneNumber);

	}


	/**
	 * Sends the number's keyword as the message body to its shortcode. On a device without
	 * telephony nothing is sent and no feedback is shown.
	 */
	public void sendShortcodeSms(NasNumberModel nasNumber) {
		String message = nasNumber.getKeyword();
		String destination = nasNumber.getShortcode();

		boolean telephony = PhoneUtils.hasTelephony(this);
		Log.d(TAG, "has Telephony capabilities: " + telephony);

		if (telephony)
		{
			SmsManager sm = SmsManager.getDefault();
			// No sent or delivery intents are passed, so the toast below only confirms that the
			// send call returned, not that the message arrived.
			sm.sendTextMessage(destination, null, message, null, null);

			Toast.makeText(this,
					getResources().getString(R.string.message_sent),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * The boolean is passed on as buildCallFlowDialog's hasData. It decides whether the right tab
	 * shows the call button or the manual-dial panel, and recommended mode is always on from this
	 * entry point.
	 */
	public void startCallFlow(NasModel nasModel, NasUserModel nasUserModel, NasUserProfileModel profile, NasParserListener downloadListener, boolean hasPoints) {
		buildCallFlowDialog(nasModel, nasUserModel, profile, downloadListener, hasPoints, true);
	}

	public void showCallFlowDefault(NasModel nasModel, NasUserModel nasUserModel, NasUserProfileModel profile, NasParserListener downloadListener) {
		// Uses the device's telephony capability as that flag, so tablets without telephony get
		// the manual-dial panel on the right tab.
		startCallFlow(nasModel, nasUserModel, profile, downloadListener, PhoneUtils.hasTelephony(this));
	}

	/**
	 * Creates a new Dialog on every call. The order matters: views are bound into fields,
	 * CallFlags are reset before any branch reads isDialing or isMuted, and the left tab is marked
	 * selected before the first getCurrentStateNumber call, so the initial numbers are the
	 * left-tab ones. For operators without a main number the method opens the points dialog and
	 * returns before show, leaving this dialog unshown.
	 */
	public void buildCallFlowDialog(final NasModel nasModel, final NasUserModel nasUserModel, final NasUserProfileModel profile, final NasParserListener downloadListener,
			final boolean hasData, boolean showRecommended) {
		Log.d(TAG, "startCallFlow");

		final Dialog dialog = new Dialog(BaseCallFlowActivity.this, R.style.Theme_CustomDialogTheme);
		dialog.setContentView(R.layout.nas_call_flow);
		// Only a cancel, such as back or a tap outside, reaches onDialogCancelled. Dismissals from
		// the buttons below do not fire it.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				BaseCallFlowActivity.this.onDialogCancelled();
			}
		});

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The root is sized to the screen width minus 20 raw pixels, so a 720 px wide display
		// gives a 700 px dialog. The height wraps its content.
		int width = displaymetrics.widthPixels - 20;

		LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.root_call_flow);
		ViewGroup.LayoutParams lp = layout.getLayoutParams();
		lp.width = width;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		layout.setLayoutParams(lp);

		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView pinAccountNoText = (TextView) dialog.findViewById(R.id.call_phone_account_no_text);
		TextView pinText = (TextView) dialog.findViewById(R.id.call_phone_pin_text);
		TextView extensionNoText = (TextView) dialog.findViewById(R.id.extension_no_panel_txt);
		final LinearLayout vipCall = (LinearLayout) dialog.findViewById(R.id.btn_vip_call);
		final TextView bottomTextTitle = (TextView) dialog.findViewById(R.id.bottom_text_title);

		final LinearLayout tabsHolder =(LinearLayout) dialog.findViewById(R.id.tabs_holder);
		ImageView titleInfoImage = (ImageView) dialog.findViewById(R.id.title_info);
		final ImageView titleCallInfo = (ImageView) dialog.findViewById(R.id.title_call_info);
		ImageView accountPinInfoImage = (ImageView) dialog.findViewById(R.id.account_pin_panel_info);
		ImageView extensionNoInfoImage = (ImageView) dialog.findViewById(R.id.extension_no_panel_info);
		TextView standardCallText =  (TextView) dialog.findViewById(R.id.text_standard_call);

		LinearLayout bottomLyt = (LinearLayout) dialog.findViewById(R.id.bottom_section);

		// These lines overwrite the shared fields, so later tab clicks, which call
		// processTabSelection, act on this dialog's views.
		nonPhoneStandardCallText = (TextView) dialog.findViewById(R.id.non_phone_text_standard_call);
		nonPhoneStandardCallTariff =  (TextView) dialog.findViewById(R.id.non_phone_text_standard_call_tariff);
		titleCallText =  (TextView) dialog.findViewById(R.id.title_call);
		leftTabLayout = (LinearLayout) dialog.findViewById(R.id.btn_left_tab);
		rightTabLayout = (LinearLayout) dialog.findViewById(R.id.btn_right_tab);
		leftTabText = (TextView) dialog.findViewById(R.id.txt_left_tab);
		rightTabText = (TextView) dialog.findViewById(R.id.txt_right_tab);
		voipTabSubtitle = (TextView) dialog.findViewById(R.id.voip_tab_subtitle);
		panelTitle = (TextView) dialog.findViewById(R.id.panel_title);
		accountPinPanel =  (RelativeLayout) dialog.findViewById(R.id.account_pin_panel_bg);
		extensionNoPanel =  (LinearLayout) dialog.findViewById(R.id.extension_no_panel);
		standardCallImage =  (ImageView) dialog.findViewById(R.id.img_standard_call);
		vipCallImage =  (ImageView) dialog.findViewById(R.id.img_vip_call);
		bottomLeftButton =  (Button) dialog.findViewById(R.id.btn_bottom_left);
		bottomRightButton =  (Button) dialog.findViewById(R.id.btn_bottom_right);

		standardCallTariff =  (TextView) dialog.findViewById(R.id.text_standard_call_tariff);
		vipCallTariff =  (TextView) dialog.findViewById(R.id.text_vip_call_tariff);
		tariffText =  (TextView) dialog.findViewById(R.id.tariff);

		nonPhoneCallPanel = (LinearLayout) dialog.findViewById(R.id.panel_non_phone_standard_call);
		standardCallButton = (LinearLayout) dialog.findViewById(R.id.btn_standard_call);

		final TextView pinTextInfo = (TextView) dialog.findViewById(R.id.call_phone_pin_text_info);
		final TextView titleCallTextInfo = (TextView) dialog.findViewById(R.id.call_phone_title_call_text_info);
		final TextView titleTextInfo = (TextView) dialog.findViewById(R.id.call_phone_title_text_info);
		final TextView extensionNoTextInfo = (TextView) dialog.findViewById(R.id.call_phone_extension_no_text_info);
		final TextView whyUsePointsTextInfo = (TextView) dialog.findViewById(R.id.call_phone_why_use_points_text_info);

		// The country code can be null, which is checked further down. If getCountryModel finds
		// nothing, both number lookups return null and the flags stay cleared.
		String dialCountry = PhoneUtils.getCountryCode(this);

		// Two similar-looking states differ here. isVerifiedUser is the login state, isVerified is
		// the profile's separate verified flag, and isUser means the caller is not an operator.
		final boolean isLoggedInWithPoints = profile.isLoggedIn() && profile.hasEnoughPoints();
		final boolean isLiveTV = nasUserModel.isLiveTV();
		final boolean isVerifiedUser = profile.isLoggedIn();
		final boolean isUser = (!(nasUserModel.isOperator()));
		final boolean isLiveRoulette = (nasUserModel.isLiveRoulette());
		final boolean isPremiumUser = (profile.isPremium());
		final boolean isVerified = (profile.isVerified());
		final NasCountryModel userCountryModel = nasModel.getCountryModel(dialCountry);
		if (userCountryModel != null)
		{
			Log.i(TAG, "userCountryModel: " + userCountryModel.getCountryCode());
		}

		// The initial selection must be set here because getCurrentStateNumber reads
		// leftTabLayout.isSelected() to choose between the VOIP and phone-call cases.
		leftTabLayout.setSelected(true);
		rightTabLayout.setSelected(false);

		// Default panel state: extension shown, PIN and title hidden. Live roulette hides the
		// extension panel too, and the points branches below may override this.
		panelTitle.setVisibility(View.GONE);
		accountPinPanel.setVisibility(View.GONE);
		extensionNoPanel.setVisibility(View.VISIBLE);
		if(isLiveRoulette){
			panelTitle.setVisibility(View.GONE);
			extensionNoPanel.setVisibility(View.GONE);
		}
		// When recommendations are off, the title info toggle is hidden. The block at the end also
		// hides the left tab and switches to the right one.
		if(!showRecommended)
			titleInfoImage.setVisibility(View.GONE);

		//Configure the call flags according to the matching NasNetworkModel, present for the select NasNumberModel
		configureFlagsFromNetwork(userCountryModel, profile, isLiveRoulette);

		//Here we load such NasNumberModel case model is not null respecting the call flags
		standardNumber = getCurrentStateNumber(userCountryModel, profile, isLoggedInWithPoints, isVerifiedUser, isLiveTV, isUser, false, isLiveRoulette, isPremiumUser, isVerified);
		// The VIP lookup passes isUser as false and isVip as true, so it never takes the
		// phone-number-prefix override that standard users get for standardNumber.
		vipNumber = getCurrentStateNumber(userCountryModel, profile, isLoggedInWithPoints, isVerifiedUser, isLiveTV, false, true, isLiveRoulette, isPremiumUser, isVerified);

		String titleTxt = getString(R.string.call_operator_phone_title);
		//Tries to replace the custom token presented with the username
		if (isLiveTV)
		{
			if (titleTxt.contains("--username--"))
			{
				titleTxt = titleTxt.replaceFirst("--username--", getString(R.string.tv_on_screen_babe));
			}
			vipCall.setVisibility(View.VISIBLE);
			standardCallText.setText(getString(R.string.call_operator_cheap_call));
			titleCallInfo.setVisibility(View.VISIBLE);
			titleCallInfo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleViewVisibility(titleCallTextInfo);
					onCallInfoShown();
				}
			});
		}
		else
		{
			if (titleTxt.contains("--username--"))
			{
				// quoteReplacement stops $ and backslash in the profile name from being read as
				// group references by replaceFirst. A null name becomes the text null through
				// string concatenation.
				titleTxt = titleTxt.replaceFirst("--username--", Matcher.quoteReplacement("" + nasUserModel.getProfileName()));
			}
			// Outside live TV the call info icon keeps its space but can't be tapped.
			titleCallInfo.setVisibility(View.INVISIBLE);
			titleCallInfo.setClickable(false);
		}

		title.setText(titleTxt);

		updateInfoPanelVisibility(isLoggedInWithPoints, isUser, tabsHolder, titleInfoImage);

		if (isLoggedInWithPoints) {
			//User is logged in
			pinAccountNoText.setText(getString(R.string.account_number) + " " + profile.getAccountId());
			pinText.setText(getString(R.string.account_pin) + " " + profile.getAccountPin());
			leftTabText.setText(getString(R.string.voip_call));
			rightTabText.setText(getString(R.string.phone_call));

			// The left tab is always selected at this point, so the subtitle shows exactly when
			// the caller is an operator.
			if(leftTabLayout.isSelected() && !isUser)
				voipTabSubtitle.setVisibility(View.VISIBLE);
			else
				voipTabSubtitle.setVisibility(View.GONE);

			// Without a main number, the "don't use points" button is hidden because the
			// points-less rebuild would look up that same main number and find none.
			if (getMainNumber(userCountryModel, profile, isLiveTV)==null)
			{
				bottomRightButton.setVisibility(View.GONE);
			}

			//The redeem panels are hidden when the dialing flag is set or during live tv
			if (CallFlags.getInstance().isDialing() || isLiveTV) {
				accountPinPanel.setVisibility(View.GONE);
				extensionNoPanel.setVisibility(View.GONE);
				panelTitle.setVisibility(View.GONE);
			} else if(isLiveRoulette){				
				accountPinPanel.setVisibility(View.GONE);
				extensionNoPanel.setVisibility(View.GONE);
				panelTitle.setVisibility(View.GONE);
			}else {
				accountPinPanel.setVisibility(View.VISIBLE);
				extensionNoPanel.setVisibility(View.VISIBLE);
				panelTitle.setVisibility(View.VISIBLE);
			}

			bottomTextTitle.setVisibility(View.GONE);

			titleTextInfo.setText(R.string.info_voip_vs_call_body);
			if(!isUser){
				standardCallImage.setImageResource(R.drawable.icon_voip);
				vipCallImage.setImageResource(R.drawable.icon_voip_tv);
			}
			else
			{
				standardCallImage.setImageResource(R.drawable.icon_phone_call);
				vipCallImage.setImageResource(R.drawable.icon_phone_call_tv);
			}

			bottomLeftButton.setText(getString(R.string.call_operator_topup_points));
			bottomRightButton.setText(getString(R.string.call_operator_dont_use_points));

		} else { //The user is not logged in with points

			if (isVerifiedUser) {
				//The user is logged in
				pinAccountNoText.setText(getString(R.string.account_number) + " " + profile.getAccountId());
				pinText.setText(getString(R.string.account_pin) + " " + profile.getAccountPin());

				leftTabText.setText(getString(R.string.shortcode));
				rightTabText.setText(getString(R.string.number_09));

				// An operator without a main number gets the points or login dialog instead. The
				// return skips show, so this dialog is never displayed, although its views were
				// already bound into the fields.
				if (getMainNumber(userCountryModel, profile, isLiveTV)==null && !isUser)
				{
					showPointsInfoDialog(profile, nasUserModel, isLiveTV);
					return;
				}

				bottomTextTitle.setText(getString(R.string.call_operator_logged_in_info));
				titleTextInfo.setText(R.string.info_shortcode_vs_09_body);

				//Image should is setup according to if call is recording or not
				if(CallFlags.getInstance().isRecording()){
					standardCallImage.setImageResource(R.drawable.icon_mobile_call);
					vipCallImage.setImageResource(R.drawable.icon_mobile_call_tv);
				}
				else
				{
					standardCallImage.setImageResource(R.drawable.icon_phone_call);
					vipCallImage.setImageResource(R.drawable.icon_phone_call_tv);
				}
				bottomLeftButton.setText(getString(R.string.call_operator_more_info_button));
				bottomRightButton.setText(getString(R.string.call_operator_purchase_points));
				bottomRightButton.setBackgroundResource(R.drawable.btn_footer_promo_selector);
				bottomRightButton.setTextColor(getResources().getColor(R.color.white));

				// Padding comes from a string resource parsed as an integer, in raw pixels. For
				// example, "16" gives 16 px on every side, while any text that isn't an integer
				// leaves the default of 10.
				int dPadding = 10;
				try
				{
					dPadding = Integer.parseInt((getString(R.string.dynamic_button_padding)));
				}
				catch (Exception ex)
				{
				}

				bottomRightButton.setPadding(dPadding, dPadding, dPadding, dPadding);
			} else {
				// User not logged in

				leftTabText.setText(getString(R.string.shortcode));
				rightTabText.setText(getString(R.string.number_09));


				if (getMainNumber(userCountryModel, profile, isLiveTV)==null && !isUser)
				{
					showPointsInfoDialog(profile, nasUserModel, isLiveTV);
					return;
				}

				bottomTextTitle.setText(getString(R.string.call_operator_not_logged_in_info));
				titleTextInfo.setText(R.string.info_shortcode_vs_09_body);

				//Image should is setup according to if call is recording or not
				if(CallFlags.getInstance().isRecording()){
					standardCallImage.setImageResource(R.drawable.icon_mobile_call);
					vipCallImage.setImageResource(R.drawable.icon_mobile_call_tv);
				}
				else
				{
					standardCallImage.setImageResource(R.drawable.icon_phone_call);
					vipCallImage.setImageResource(R.drawable.icon_phone_call_tv);
				}
				
				bottomLeftButton.setText(getString(R.string.call_operator_more_info_button));
				bottomRightButton.setText(getString(R.string.call_operator_join_login));
				bottomRightButton.setBackgroundResource(R.drawable.btn_footer_promo_selector);
				bottomRightButton.setTextColor(getResources().getColor(R.color.white));
				bottomRightButton.setPadding(10, 10, 10, 10);
			}
		}

		// Shows the profile name, the panel text, a space and the operator's live code.
		extensionNoText.setText(nasUserModel.getProfileName() + getString(R.string.extension_no_panel) + " "
				+ nasUserModel.getOperatorLiveCode());
		// A null tariff is replaced by an empty string so that any previous text is cleared.
		if (standardNumber!=null)
		{
			standardCallTariff.setText(standardNumber.getCostCurrencyRate());
			String nasCallDetails = standardNumber.getTariff();
			if (nasCallDetails==null)
				nasCallDetails = "";
			tariffText.setText(nasCallDetails);
		}
		if (vipNumber!=null)
		{
			vipCallTariff.setText(vipNumber.getCostCurrencyRate());
		}
		// Runs after the points branches and overrides them for every non-operator caller: the
		// bottom section and all account panels are hidden whatever was set before. The
		// international note appears for any known country other than GB, and a null country
		// leaves the layout's default.
		if(isUser){
			//Standard users: show the international call text outside GB and hide the account panels
			final TextView standardText = (TextView) dialog.findViewById(R.id.text_standard_user_international_call);
			if(dialCountry != null)
			{
				if(!(dialCountry.equalsIgnoreCase("GB"))) {
					standardText.setVisibility(View.VISIBLE);
				}
			}
			bottomLyt.setVisibility(View.GONE);
			pinAccountNoText.setVisibility(View.GONE);
			pinText.setVisibility(View.GONE);

			accountPinPanel.setVisibility(View.GONE);
			extensionNoPanel.setVisibility(View.GONE);
			panelTitle.setVisibility(View.GONE);
		}

		final NasCountryModel countryCopy = userCountryModel;
		final boolean isLiveRoulette2 = isLiveRoulette;
		final boolean isPremiumUser2 = isPremiumUser;
		final boolean isVerified2 = isVerified;

		// Cruzr users outside GB lose the bottom buttons, and every Cruzr user loses the extension
		// panel.
		if (profile.isCruzrUser())
		{
			if (!isUserInGreatBritain(this))
			{
				bottomLyt.setVisibility(View.GONE);
			}
		}

		if (profile.isCruzrUser())
		{
			extensionNoPanel.setVisibility(View.GONE);
		}


		//========== Listeners ==========
		final TextView titleTextInfoCopy = titleTextInfo;
		titleInfoImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
 				toggleViewVisibility(titleTextInfoCopy);
				onTitleInfoClicked();
 			}
		});

		accountPinInfoImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleViewVisibility(pinTextInfo);
				onAccountPinInfoClicked();
			}
		});

		extensionNoInfoImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleViewVisibility(extensionNoTextInfo);
				onExtensionInfoClicked();
			}
		});

		final TextView pinTextInfoCopy = pinTextInfo;
		final TextView extensionNoTextInfoCopy = extensionNoTextInfo;
		final boolean isLiveTVCopy = isLiveTV;
		final boolean standardTariffCopy = isUser;
		final boolean isPhone = hasData;
		// Tapping the already selected tab does nothing. Otherwise all info texts are collapsed
		// and processTabSelection toggles the tabs. Both tab listeners share this logic, because
		// processTabSelection flips based on the left tab's current state rather than on which
		// view was tapped.
		leftTabLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!v.isSelected())
				{
					pinTextInfoCopy.setVisibility(View.GONE);
					extensionNoTextInfoCopy.setVisibility(View.GONE);
					titleTextInfoCopy.setVisibility(View.GONE);
					whyUsePointsTextInfo.setVisibility(View.GONE);
					titleCallTextInfo.setVisibility(View.GONE);
					processTabSelection(countryCopy, profile, isLoggedInWithPoints, isVerifiedUser, isLiveTVCopy,
							isLiveRoulette2, isPremiumUser2, isVerified2,
							isPhone, standardTariffCopy);
				}
			}
		});

		rightTabLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!v.isSelected())
				{
					pinTextInfoCopy.setVisibility(View.GONE);
					extensionNoTextInfoCopy.setVisibility(View.GONE);
					titleTextInfoCopy.setVisibility(View.GONE);
					whyUsePointsTextInfo.setVisibility(View.GONE);
					titleCallTextInfo.setVisibility(View.GONE);
					processTabSelection(countryCopy, profile, isLoggedInWithPoints, isVerifiedUser, isLiveTVCopy, isLiveRoulette2,							
							isPremiumUser2, isVerified2,
							isPhone, standardTariffCopy);
				}
			}
		});

		final Dialog dialogRef = dialog;

		final boolean hasPointsCpy= isLoggedInWithPoints;
		// With points the button buys points and closes the dialog. In both other cases it toggles
		// the why-use-points explanation and leaves the dialog open, since those two branches do
		// the same thing.
		bottomLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(hasPointsCpy){
					onPurchasePoints();
					dialogRef.dismiss();
				}else if (isVerifiedUser){
					whyUsePointsTextInfo.setText(R.string.info_why_use_points_body);
					toggleViewVisibility(whyUsePointsTextInfo);
					onPointsInfoClicked();
 				}else{
 					whyUsePointsTextInfo.setText(R.string.info_why_use_points_body);
					toggleViewVisibility(whyUsePointsTextInfo);
					onPointsInfoClicked();
				}
			}
		});

		// With points the button opens a new points-less dialog before dismissing this one.
		// Otherwise it routes to purchase or join by login state. This dialog is dismissed in
		// every case.
		bottomRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hasPointsCpy){
					showCallFlowWithoutPoints(nasModel, nasUserModel, profile, downloadListener);
				}else if (isVerifiedUser){
					onPurchasePoints();
				}else{
					onJoinLogin();
				}
				dialogRef.dismiss();
			}
		});

		// A number code containing VOIP goes to the placeVoipCall hook with the operator's name,
		// live code and thumbnail. Any other code is dialled through callNasNumber. When
		// standardNumber is null the tap is only logged and the dialog stays open.
		standardCallButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (standardNumber!=null)
				{
					String shortCode = standardNumber.getNumberCode();
					if (shortCode.contains("VOIP")) {
						Log.d(TAG, "Voip number: " + shortCode);
						placeVoipCall(standardNumber, nasUserModel.getProfileName(),
								nasUserModel.getOperatorLiveCode(), nasUserModel.getThumbnailPath(), isLiveTV, false);
					} else {
						callNasNumber(standardNumber, profile, nasUserModel);
					}
					dialogRef.dismiss();
				} else {
					Log.e(TAG, "NasStandardNumber is NULL");
				}
			}
		});

		// The VIP button only gets a listener in live TV. A null vipNumber makes the tap do
		// nothing and keeps the dialog open.
		if (isLiveTV)
		{
			vipCall.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (vipNumber!=null)
					{
						String shortCode = vipNumber.getNumberCode();
						if (shortCode.contains("VOIP"))
						{
							placeVoipCall(vipNumber,
									nasUserModel.getProfileName(),
									nasUserModel.getOperatorLiveCode(), nasUserModel.getThumbnailPath(), isLiveTV, true);
						}
						else
						{
							callNasNumber(vipNumber, profile, nasUserModel);
						}
						dialogRef.dismiss();
					}

				}
			});
		}

		// Without recommendations the left tab is hidden, and one processTabSelection call moves
		// the selection from left to right, which also picks the numbers again for the phone-call
		// tab.
		if(!showRecommended){
			pinTextInfo.setVisibility(View.GONE);
			extensionNoTextInfo.setVisibility(View.GONE);
			titleTextInfo.setVisibility(View.GONE);
			whyUsePointsTextInfo.setVisibility(View.GONE);
			titleCallTextInfo.setVisibility(View.GONE);
			leftTabLayout.setVisibility(View.GONE);
			processTabSelection(countryCopy, profile, isLoggedInWithPoints, isVerifiedUser, isLiveTV, isLiveRoulette, isPremiumUser, isVerified,hasData, isUser);
		}
		dialog.show();
	}


	/**
	 * Toggles between the tabs, updates icons and panels for the newly selected one, and then
	 * picks both numbers again. The first parameter is a country model despite its name, and
	 * isLoggedIn receives the caller's login state. The number lookup must follow the selection
	 * change because it reads leftTabLayout.isSelected().
	 */
	private void processTabSelection(NasCountryModel nasModel, NasUserProfileModel nasProfile, boolean isLoggedInWithPoints, boolean isLoggedIn, boolean isLiveTV, boolean isLiveRoulette, boolean isPremiumUser, boolean isVerified, boolean isPhone, boolean isUser) {
		Log.d(TAG, "processTabSelection, is Phone " + isPhone);
		if (leftTabLayout.isSelected()) {
			leftTabLayout.setSelected(false);
			rightTabLayout.setSelected(true);
			leftTabText.setBackgroundResource(R.drawable.empty);
			rightTabText.setBackgroundResource((R.drawable.subtab_underline));

			// Without telephony, or with a false hasData, the right tab replaces the call button
			// with a manual-dial panel. Switching back to the left tab restores the button.
			if (!isPhone)
			{
				titleCallText.setText(getString(R.string.call_operator_connect_now_dial));
				standardCallButton.setVisibility(View.GONE);
				nonPhoneCallPanel.setVisibility(View.VISIBLE);
			}

			if (isLoggedInWithPoints) {

				voipTabSubtitle.setVisibility(View.GONE);
				standardCallImage.setImageResource(R.drawable.icon_phone_call);
				vipCallImage.setImageResource(R.drawable.icon_phone_call_tv);

				// The muted flag holds when the network has a direct redeem number and the profile
				// a mobile number, or for live roulette when the profile is verified. In that
				// case, on a phone-capable device for a non-Cruzr user, the PIN panel and its
				// title are hidden.
				if (CallFlags.getInstance().isMuted()) {
					extensionNoPanel.setVisibility(View.VISIBLE);
					if (isPhone && !nasProfile.isCruzrUser())
					{
						accountPinPanel.setVisibility(View.GONE);
						panelTitle.setVisibility(View.GONE);
					}
					else
					{
						accountPinPanel.setVisibility(View.VISIBLE);
						panelTitle.setVisibility(View.VISIBLE);
					}
				} else {
					accountPinPanel.setVisibility(View.VISIBLE);
					extensionNoPanel.setVisibility(View.VISIBLE);
					panelTitle.setVisibility(View.VISIBLE);
				}
			} else {
				standardCallImage.setImageResource(R.drawable.icon_phone_call);
				vipCallImage.setImageResource(R.drawable.icon_phone_call_tv);
			}
		} else {
			rightTabLayout.setSelected(false);
			leftTabLayout.setSelected(true);
			leftTabText.setBackgroundResource(R.drawable.subtab_underline);
			rightTabText.setBackgroundResource(R.drawable.empty);

			titleCallText.setText(getString(R.string.call_operator_nas_phone_subtitle));
			standardCallButton.setVisibility(View.VISIBLE);
			nonPhoneCallPanel.setVisibility(View.GONE);

			if (isLoggedInWithPoints) {
				voipTabSubtitle.setVisibility(View.VISIBLE);
				standardCallImage.setImageResource(R.drawable.icon_voip);
				vipCallImage.setImageResource(R.drawable.icon_voip_tv);

				// The VOIP tab hides all redeem panels when a VOIP direct number exists or in live
				// TV, mirroring the initial build.
				if (CallFlags.getInstance().isDialing() || isLiveTV) {
					accountPinPanel.setVisibility(View.GONE);
					extensionNoPanel.setVisibility(View.GONE);
					panelTitle.setVisibility(View.GONE);
				}
				else if (isLiveRoulette){
					panelTitle.setVisibility(View.GONE);
					accountPinPanel.setVisibility(View.GONE);
					extensionNoPanel.setVisibility(View.GONE);

				}					
				else
				{
					panelTitle.setVisibility(View.VISIBLE);
					accountPinPanel.setVisibility(View.VISIBLE);
					extensionNoPanel.setVisibility(View.VISIBLE);
				}

			} else {
				standardCallImage.setImageResource(R.drawable.icon_mobile_call);
				vipCallImage.setImageResource(R.drawable.icon_mobile_call_tv);
			}

		}

		// Live roulette always hides the panel title and extension panel, whichever tab was
		// chosen.
		if(isLiveRoulette){
			panelTitle.setVisibility(View.GONE);
			extensionNoPanel.setVisibility(View.GONE);
		}

		standardNumber = getCurrentStateNumber(nasModel, nasProfile, isLoggedInWithPoints, isLoggedIn, isLiveTV, isUser, false, isLiveRoulette, isPremiumUser, isVerified);
		vipNumber = getCurrentStateNumber(nasModel, nasProfile, isLoggedInWithPoints, isLoggedIn, isLiveTV, false, true, isLiveRoulette, isPremiumUser, isVerified);

		if (standardNumber!=null)
		{
			Log.i(TAG, "Nas Standard number is NOT NULL");
			standardCallTariff.setText(standardNumber.getCostCurrencyRate());
			String nasCallDetails = standardNumber.getTariff();
			if (nasCallDetails==null)
				nasCallDetails = "";
			tariffText.setText(nasCallDetails);
		}
		if (vipNumber!=null)
		{
			Log.i(TAG, "Nas VIP number is NOT NULL");
			vipCallTariff.setText(vipNumber.getCostCurrencyRate());
		}

		//Cruzr users outside GB without points cannot use the standard call button
		if (nasProfile.isCruzrUser() && !isUserInGreatBritain(this) && !isLoggedInWithPoints)
		{
			if (!isUser)
			{
				standardCallButton.setVisibility(View.GONE);
				standardCallTariff.setText("");
			}
		}

		// The manual-dial texts are only written when a dial number or rate exists. Otherwise they
		// keep whatever they showed before.
		if (!isPhone)
		{
			// Configure the texts/tariffs
			if (standardNumber!=null && standardNumber.hasDialNumber())
			{
				nonPhoneStandardCallText.setText(standardNumber.getDial());
			}
			if (standardNumber!=null && standardNumber.getCostCurrencyRate()!=null)
			{
				nonPhoneStandardCallTariff.setText(getString(R.string.call_operator_non_phone_rate) + " " + standardNumber.getCostCurrencyRate());
			}

		}

		//Standard Cruzr users never see the extension and PIN panels
		if (isUser && nasProfile.isCruzrUser())
		{
			accountPinPanel.setVisibility(View.GONE);
			extensionNoPanel.setVisibility(View.GONE);
			panelTitle.setVisibility(View.GONE);
		}

		//Cruzr users never see the extension panel
		if (nasProfile.isCruzrUser())
		{
				extensionNoPanel.setVisibility(View.GONE);
		}

	}


	/**
	 * Returns null unless the country model has networks, and otherwise looks numbers up by
	 * resource name on the profile's selected network. With points, the left tab chooses among
	 * live TV VOIP numbers, free or paid roulette VOIP numbers, and VOIP direct with VOIP general
	 * as fallback. The right tab chooses redeem numbers. Without points both tabs choose live TV
	 * numbers or the main number. For example, a logged-in caller with points on the left tab, not
	 * in live TV or roulette, on a network without VOIP direct, gets the VOIP general number.
	 */
	private NasNumberModel getCurrentStateNumber(NasCountryModel nasModel, NasUserProfileModel nasProfile, boolean isLoggedInWithPoints, boolean isLoggedIn, boolean isLiveTV, boolean isUser, boolean isVip, boolean isLiveRoulette, boolean isPremiumUser,boolean isVerified) {
		Log.i(TAG,
				"************************** getCurrentStateNumber: \n" +
						"isLoggedInWithPoints: " + isLoggedInWithPoints + "\n"+
						"isLoggedIn: " + isLoggedIn + "\n" +
						"isLiveTV: " + isLiveTV + "\n" +
						"isLiveRoulette: " + isLiveRoulette + "\n" +
						"isUser: " + isUser + "\n" +
						"isVip: " + isVip + "\n" +
						"isVerifiedUser: " + isVerified + "\n" +
						"isPremiumUser: " + isPremiumUser + "\n");
		// The tab state is read once at the start, so the whole lookup uses one consistent
		// selection.
		final boolean isSelectVoipBefore = leftTabLayout.isSelected();
		NasNumberModel currentNumber = null;


		if (nasModel != null && nasModel.hasNasNetworks())
		{
			// The network model is dereferenced without a null check, so the selected network must
			// exist in the country model.
			NasNetworkModel networkModel = nasModel.getNasNetworkModel(nasProfile.getSelectedNetwork());
			Log.i(TAG, "NasNetwork: " + networkModel.getNetworkName());
			if (isLoggedInWithPoints){
				if (isSelectVoipBefore) //CASE 1 -  Loggedin with points/SelectVoip
				{
					if (isLiveTV) //CASE ADITIONAL - Loggedin with points/SelectVoip/ON LIVETV (VIP / NON)
					{
						if (isVip)
						{
							currentNumber = networkModel.getNumberByName(getString(R.string.nas_mobile_iaxvoip_tv_vip_call));
						}
						else
						{
							currentNumber = networkModel.getNumberByName(getString(R.string.nas_mobile_iaxvoip_tv_strand_call));
						}
					} else if(isLiveRoulette && isPremiumUser){
						currentNumber = networkModel.getNumberByName(getString(R.string.nas_voipiax_free));						
					}else if(isLiveRoulette && !isPremiumUser){
						currentNumber = networkModel.getNumberByName(getString(R.string.nas_voipiax_paid));						
					}									
					else {
						currentNumber = networkModel
								.getNumberByName(getString(R.string.nas_voip_direct));
						if (currentNumber == null)
						{
							currentNumber = networkModel.getNumberByName(getString(R.string.nas_voip_general));
						}
					}
				} else { // CASE 2 -  Loggedin with points/SelectPhoneCall

					if (isLiveTV) // CASE ADITIONAL - Loggedin with points/SelectPhoneCall/ON LIVETV (VIP/NON)
					{
						if (isVip)
						{
							currentNumber = networkModel
									.getNumberByName(getString(R.string.nas_ltv_vip_redeem));
						}
						else
						{
							currentNumber = networkModel
									.getNumberByName(getString(R.string.nas_ltv_redeem));
						}
					}
					else if (isLiveRoulette && isVerified) {
						currentNumber = networkModel
								.getNumberByName(getString(R.string.nas_direct_redeem));
						if ( currentNumber == null)									
							currentNumber = networkModel
									.getNumberByName(getString(R.string.nas_main_redeem));
						if (!isLoggedInWithPoints && nasProfile.isCruzrUser())
							currentNumber = networkModel
							.getNumberByName(getString(R.string.nas_main));
					} else if (isLiveRoulette && !isVerified) {
						currentNumber = networkModel
								.getNumberByName(getString(R.string.nas_main_redeem));
						if (!isLoggedInWithPoints && nasProfile.isCruzrUser())
							currentNumber = networkModel
							.getNumberByName(getString(R.string.nas_main));
					} else {
						// The direct redeem number is used only when it exists and the profile has
						// a mobile number. Otherwise the main redeem number is used.
						currentNumber = networkModel.getNumberByName(getString(R.string.nas_direct_redeem));
						if (currentNumber == null || !nasProfile.hasMobileNumber() )
						{
							currentNumber = networkModel
									.getNumberByName(getString(R.string.nas_main_redeem));
						}
						if (isLiveRoulette && !isLoggedInWithPoints && nasProfile.isCruzrUser())

							currentNumber = networkModel
							.getNumberByName(getString(R.string.nas_main));
					}
				}
			} else { //Not logged in with points
				if (isSelectVoipBefore) //CASE 3 - No points/Select08
				{
					if (isLiveTV) { //CASE ADITIONAL - No points/Select08/On live tv
						if (isVip)
						{
							currentNumber = networkModel
									.getNumberByName(getString(R.string.nas_ltv_vip));
						}
						else
						{
							currentNumber = networkModel
									.getNumberByName(getString(R.string.nas_ltv_main));
						}
					} else {
						currentNumber = networkModel.getNumberByName(getString(R.string.nas_main));
						if (currentNumber == null)
						{
							currentNumber = networkModel
									.getNumberByName(getString(R.string.nas_main));
						}
					}
				} else { //CASE 4 - No points/Select09

					if (isLiveTV) //CASE ADITIONAL - No points/Select09/On live tv
					{
						if (isVip)
						{
							currentNumber = networkModel
									.getNumberByName(getString(R.string.nas_ltv_vip));
						}
						else
						{
							currentNumber = networkModel
									.getNumberByName(getString(R.string.nas_ltv_main));
						}
					} else {
						currentNumber = networkModel.getNumberByName(getString(R.string.nas_main));
						if (currentNumber == null)
						{
							currentNumber = networkModel
									.getNumberByName(getString(R.string.nas_main));
						}
					}
				}
			}

			// Non-operator callers ignore everything chosen above and always get the
			// phone-number-prefix number. When it is missing, every number code on the network is
			// logged and null is returned.
			if (isUser)
			{
				Log.i(TAG, "NasStandardNumber, isUser: true");
				currentNumber = networkModel.getNumberByName(getString(R.string.nas_pn_prefix));
				if (currentNumber!=null)
				{
					Log.i(TAG, "NasStandardNumber, " + currentNumber.getDial());
				}
				else
				{
					for (NasNumberModel n : networkModel.getNasNumbers())
					{
						Log.e(TAG, "NAS NUMBER: " + n.getNumberCode());
					}
				}
			}

		}

		return currentNumber;
	}

	/**
	 * Without points the tabs and the recommended icon show only while the recording flag is set.
	 * With points they keep their layout visibility. Non-operator callers always have both hidden.
	 */
	private void updateInfoPanelVisibility(boolean isLoggedInWithPoints, boolean isUser, LinearLayout topicsHolder, ImageView recommendedImage)
	{
		if (!isLoggedInWithPoints)
		{
			if (CallFlags.getInstance().isRecording())
			{
				topicsHolder.setVisibility(View.VISIBLE);
				recommendedImage.setVisibility(View.VISIBLE);
			}
			else
			{
				topicsHolder.setVisibility(View.GONE);
				recommendedImage.setVisibility(View.GONE);
			}
		}
		if (isUser) {
			topicsHolder.setVisibility(View.GONE);
			recommendedImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the shared singleton first, so flags from an earlier dialog can't carry over. With no
	 * country or no networks every flag stays cleared. For live roulette the muted flag is
	 * overwritten by the profile's verified state alone, ignoring the direct redeem check.
	 */
	private void configureFlagsFromNetwork(NasCountryModel countryModel, NasUserProfileModel nasProfile, boolean isLiveRoulette)
	{
		CallFlags flags = CallFlags.getInstance();
		flags.clearAll();

		if (countryModel != null && countryModel.hasNasNetworks())
		{
			NasNetworkModel networkModel = countryModel.getNasNetworkModel(nasProfile.getSelectedNetwork());
			NasNumberModel redeemDirectNumber = networkModel.getNumberByName(getString(R.string.nas_direct_redeem));
			flags.setMuted(redeemDirectNumber != null && nasProfile.hasMobileNumber());
			if(isLiveRoulette)
				flags.setMuted(nasProfile.isVerified());
			NasNumberModel voipDirectNumber = networkModel.getNumberByName(getString(R.string.nas_voip_direct));
			flags.setDialing(voipDirectNumber != null);

			Log.d(TAG, "Has Redeem Direct: " + flags.isMuted() + "\n" +
					"Has Voip Direct: " + flags.isDialing());
		}
	}

	/**
	 * Looks up the live TV main or the general main number on the selected network. Returns null
	 * without a country model or networks, which the dialog uses to hide buttons or switch to the
	 * points dialog.
	 */
	private NasNumberModel getMainNumber(NasCountryModel nasModel, NasUserProfileModel nasProfile, boolean isLiveTV) {
		NasNumberModel currentNumber = null;

		if (nasModel != null && nasModel.hasNasNetworks())
		{
			NasNetworkModel networkModel = nasModel.getNasNetworkModel(nasProfile.getSelectedNetwork());
			if (isLiveTV) {
				currentNumber = networkModel.getNumberByName(getString(R.string.nas_ltv_main));
			}
			else
			{
				currentNumber = networkModel
						.getNumberByName(getString(R.string.nas_main));
			}
		}

		return currentNumber;
	}

	/**
	 * Does nothing when the number is null or has no dial string. For a non-operator caller with a
	 * mobile number, the mobile number minus its first character is appended to the dial string: a
	 * dial of 5551000 and a mobile of 01234 give 55510001234. The mobile number must be non-empty
	 * for substring(1).
	 */
	public void callNasNumber(NasNumberModel nasNumber, NasUserProfileModel nasProfile, NasUserModel nasUserModel) {
		Log.d(TAG, "call nas number");
		if (nasNumber != null && nasNumber.hasDialNumber()) {
			Log.d(TAG, "Code: " + nasNumber.getNumberCode());
			String nasNumberDial = nasNumber.getDial();
			Log.d(TAG, "Number Dial: " + nasNumber.getDial());
			String number = new String(nasNumberDial);
			String prefix = "";
			if (number.length() > 3)
				prefix = number.substring(0, 3);
			if (!(nasUserModel.isOperator())
					&& nasProfile != null
					&& nasProfile.hasMobileNumber()) {
				number += nasProfile.getMobileNumber().substring(1);
 			}
			Log.d(TAG, "Tel " + number);
			// The tariff model is passed along so that a device without telephony can show it next
			// to the number.
			placeCall(number, nasNumber);
		}

	}

	/**
	 * A separate login or points dialog, sized like the call-flow dialog. Its main button buys
	 * points for a logged-in profile and otherwise opens join or login, then dismisses. The info
	 * button toggles the explanation the same way in both login states.
	 */
	private void showPointsInfoDialog(final NasUserProfileModel profile, NasUserModel user, boolean isLiveTv) {
		Log.d(TAG, "showPointsInfoDialog");
		final Dialog dialog = new Dialog(BaseCallFlowActivity.this, R.style.Theme_CustomDialogTheme);

		dialog.setContentView(R.layout.nas_login_dialog);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels - 20;

		LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.root_layout);
		ViewGroup.LayoutParams lp = layout.getLayoutParams();
		lp.width = width;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		layout.setLayoutParams(lp);

		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView bottomTextTitle = (TextView) dialog.findViewById(R.id.bottom_text_title);
		Button btnLogin = (Button) dialog.findViewById(R.id.btn_login);
		Button btnPointsInfo = (Button) dialog.findViewById(R.id.btn_points_info);
		final TextView whyUsePointsTextInfo = (TextView) dialog.findViewById(R.id.call_phone_why_use_points_text_info);

		String titleTxt = getString(R.string.call_operator_phone_title);
		//Tries to replace the custom token presented with the username
		if (isLiveTv)
		{
			if (titleTxt.contains("--username--"))
			{
				titleTxt = titleTxt.replaceFirst("--username--", getString(R.string.tv_on_screen_babe));
			}
		}
		else
		{
			if (titleTxt.contains("--username--"))
			{
				String profileName = user.getProfileName();
				// Unlike buildCallFlowDialog, a null profile name becomes an empty string here.
				titleTxt = titleTxt.replaceFirst("--username--", Matcher.quoteReplacement(profileName == null ? "" : profileName));
			}
		}
		title.setText(titleTxt);
		if (profile.isLoggedIn())
		{
			btnLogin.setText(getString(R.string.call_operator_purchase_points));
			bottomTextTitle.setText(getString(R.string.call_operator_international_buy_points_text));
		}
		else
		{
			btnLogin.setText(getString(R.string.call_operator_join_login));
			bottomTextTitle.setText(getString(R.string.call_operator_international_join_text));
		}
		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (profile.isLoggedIn())
					onPurchasePoints();
				else
					onJoinLogin();
				dialog.dismiss();
			}
		});

		btnPointsInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (profile.isLoggedIn())
				{
					whyUsePointsTextInfo.setText(R.string.info_why_use_points_body);
					toggleViewVisibility(whyUsePointsTextInfo);
				}
				else
				{
					whyUsePointsTextInfo.setText(R.string.info_why_use_points_body);
					toggleViewVisibility(whyUsePointsTextInfo);
				}
			}
		});

		dialog.show();
	}

	/**
	 * The visibility is read now, and the animation plays while the view keeps its old state. The
	 * new state is applied 400 ms later through a Handler bound to the calling thread's looper, so
	 * this must be called from a thread with a looper, such as the UI thread.
	 */
	private void toggleViewVisibility(final TextView view)
	{
		Animation hideAnimation;
		final int visibility;
		if (view.getVisibility() == View.VISIBLE)
		{
			visibility = View.GONE;
			hideAnimation = AnimationUtils.loadAnimation(this, R.anim.push_out_from_top);
		}
		else
		{
			visibility = View.VISIBLE;
			hideAnimation = AnimationUtils.loadAnimation(this, R.anim.push_in_from_top);
		}
		view.startAnimation(hideAnimation);
		new Handler().postDelayed(
				new Runnable() {
					public void run() {
						view.setVisibility(visibility);
					}

				}, 400);
	}

	/**
	 * True only when the device's country code is exactly GB, compared without case. A null or
	 * empty code returns false.
	 */
	public static boolean isUserInGreatBritain(Context context)
	{
		final String dialCountry = PhoneUtils.getCountryCode(context);

		return dialCountry!=null &&
				dialCountry.length()>0 &&
				dialCountry.equalsIgnoreCase("GB");
	}

	// Hooks for subclasses to react to the call flow dialog.
	public void onCallInfoShown ()
	{

	}

	/**
	 * Called by the standard and VIP buttons for numbers whose code contains VOIP. The dialog is
	 * dismissed right after, so without an override such a tap just closes the dialog.
	 */
	public void placeVoipCall (NasNumberModel nasNumber, String username, String extension, String thumbnailUrl, boolean isLiveTV, boolean isVip)
	{

	}

	/**
	 * Fires after the PIN info text starts toggling.
	 */
	public void onAccountPinInfoClicked ()
	{

	}

	/**
	 * Called from the bottom-left button with points, the bottom-right button for a logged-in
	 * caller without points, and the login dialog for a logged-in profile.
	 */
	public void onPurchasePoints ()
	{

	}

	/**
	 * Called when a caller who is not logged in taps the bottom-right button or the login dialog's
	 * main button.
	 */
	public void onJoinLogin ()
	{

	}

	/**
	 * Fires after the title info text starts toggling.
	 */
	public void onTitleInfoClicked ()
	{

	}

	/**
	 * Fires after the extension info text starts toggling.
	 */
	public void onExtensionInfoClicked ()
	{

	}

	/**
	 * Fires only from the call-flow dialog's bottom-left button, not from the login dialog's info
	 * button.
	 */
	public void onPointsInfoClicked ()
	{

	}

	/**
	 * Fires only when the call-flow dialog is cancelled, not when a button dismisses it or for the
	 * login dialog.
	 */
	public void onDialogCancelled ()
	{

	}

}
