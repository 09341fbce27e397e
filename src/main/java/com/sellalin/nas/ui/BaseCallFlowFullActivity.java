/*
 * Builds a full-screen call-flow activity that picks which phone number a user should call to
 * reach an operator, and lays out the matching panels, prices, PIN details and call buttons.
 * Numbers come from the session's country and network models through findCurrentStateNumber,
 * chosen by login, points, pending, live-TV, roulette and operator state. onCreate registers the
 * activity as the LoadCallback of the session's call-info object before initialiseView asks that
 * object to prepare the VoIP number, and onSuccess and onError then gate the VoIP button through
 * voipReady. Standard and shortcode buttons go through callNumber and dialNumber, which start a
 * call intent or, without telephony, show and copy the number. The pay-by-phone button, and the
 * buy-points button while pending, toggle the session's pending flag and rebuild the whole screen
 * by running initialiseView again.
 */
package com.sellalin.nas.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.gsm.SmsManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.locale.PhoneUtils;
import com.sellalin.common.widget.CircleImageView;
import com.sellalin.nas.callback.LoadCallback;
import com.sellalin.nas.model.AppSession;
import com.sellalin.nas.model.CallFlags;
import com.sellalin.nas.model.NasCountryModel;
import com.sellalin.nas.model.NasNetworkModel;
import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.xpandedlibrary.R;
import com.sellalin.nas.model.NasUserModel;
import com.sellalin.nas.model.NasUserProfileModel;
import com.sellalin.nas.typeface.TypefaceHelper;

import java.util.Iterator;
import java.util.regex.Matcher;

/**
 * Implements LoadCallback so the session's call-info object can report the outcome of preparing
 * the VoIP number through onSuccess and onError. The screen state lives in the fields below and in
 * the AppSession and CallFlags singletons, which initialiseView rereads on each rebuild.
 */
public class BaseCallFlowFullActivity extends Activity implements LoadCallback {
    /**
     * Number for the VoIP button, picked by findCurrentStateNumber with isVoip true. It is handed
     * to the call-info object both when preparing and in startVoipCall, and it is null when the
     * country model or the named number is missing.
     */
    private NasNumberModel voipNumber;
    /**
     * Picked like voipNumber but with isUser false and isVip true, so the user-prefix override
     * never replaces it and the VIP live-TV names apply.
     */
    private NasNumberModel voipFallbackNumber;
    /**
     * Number behind the standard call button and the dial text bound in bindNumberDetails. The
     * button listener reads this field at tap time, so a rebuild's new value takes effect without
     * binding the listener again.
     */
    private NasNumberModel standardNumber;
    /**
     * Standard-call counterpart of voipFallbackNumber, picked with isUser false and isVip true;
     * bindNumberDetails copies it into a local.
     */
    private NasNumberModel standardFallbackNumber;
    /**
     * Decoded from a drawable on each loadOperatorImage run and shown whenever the operator
     * thumbnail is not already in the file cache.
     */
    private android.graphics.Bitmap defaultAvatar = null;
    /**
     * Overwritten in onCreate with the session's connected state. dialNumber reads it only after
     * both the CALL intent and the first DIAL intent have failed, and a true value makes it give
     * up instead of trying DIAL once more.
     */
    private boolean dialIntentDisabled = true;
    /**
     * Set by onSuccess and cleared by onError; the VoIP button ignores taps while it is false,
     * even when voipNumber is known.
     */
    private boolean voipReady = false;
    /**
     * Set just before the call-info object is asked to prepare the VoIP number and cleared only by
     * onError, so after a success neither flag lets a rebuild prepare again.
     */
    private boolean voipPreparing = false;

    /** Results for the screen that started the flow without a call-info object: Buy points, Join. */
    public static final int RESULT_BUY_POINTS = 1002, RESULT_JOIN = 1003;

    /**
     * Sets the layout first because initialiseView looks up every view by id. The callback is
     * registered on the call-info object before initialiseView, which may call updateNumber on
     * that same object. Without a call-info object no callback is registered and initialiseView
     * skips the VoIP preparation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("BaseCallFlowFull", "onCreate");
        this.setContentView(R.layout.nas_callflow_full);
        // The connected flag is read once here, so a later change in the session does not reach
        // dialNumber until the activity is created again.
        this.dialIntentDisabled = AppSession.getInstance().isConnected();
        if (AppSession.getInstance().getCallInfo() != null) {
            AppSession.getInstance().getCallInfo().setCallback(this);
        }
        this.initialiseView();
    }

    @Override
    public void onBackPressed() {
        // 1001 is the result for leaving with back, alongside RESULT_BUY_POINTS (1002) and
        // RESULT_JOIN (1003) that the buy-points button sets when there is no call-info object. It
        // is set before super.onBackPressed, which finishes the activity and delivers it.
        this.setResult(1001);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate, with the same null check on the call-info
        // object.
        if (AppSession.getInstance().getCallInfo() != null) {
            AppSession.getInstance().getCallInfo().setCallback(null);
        }
        super.onDestroy();
    }

    /**
     * Returns views that an earlier run may have changed to hidden and empty. applyCallFlowState
     * shows the standard call layout again only when isFirstRun is true, so on later runs it stays
     * hidden; the or-VoIP text is shown again only in the points branch for operators, and it
     * stays empty because nothing in this class sets its text again.
     */
    private void resetCallFlowTexts() {
        this.hideViewById(R.id.nas_callflow_or_voip_text);
        ((TextView)this.findViewById(R.id.nas_callflow_or_voip_text)).setText("");
        ((TextView)this.findViewById(R.id.nas_callflow_pay_by_phone_title)).setText("");
        this.hideViewById(R.id.nas_callflow_standard_call_layout);
    }

    /**
     * Rebuilds the whole screen from the session state. It runs from onCreate and again from the
     * pay-by-phone and buy-points buttons, so every step must cope with running twice on the same
     * views. The order is: reset texts, bail out without a profile, derive flags, refresh
     * CallFlags, pick the four numbers, maybe prepare VoIP, then bind typefaces, title, image,
     * price, panel state, number details and buttons.
     */
    private void initialiseView() {
        AppSession appSession = AppSession.getInstance();
        // The country code selects the NasCountryModel. If the session has no model for it,
        // userCountryModel is null, every number lookup below returns null, and the price, tariff
        // and dial texts keep the values they already had.
        String countryCode = PhoneUtils.getCountryCode(this);
        Log.e("BaseCallFlowFull", " *****Country Code*********: " + countryCode);

        // On the first run the layout's own visibility is kept; on later runs the views reset by
        // resetCallFlowTexts start hidden and empty.
        if (!appSession.isFirstRun()) {
            this.resetCallFlowTexts();
        }

        // Without a profile there is nothing to base the numbers on, so the activity finishes and
        // returns before any listener is bound or VoIP is prepared.
        if (appSession.getNasUserProfileModel() == null) {
            Log.e("BaseCallFlowFull", "NasUser is NULL");
            this.finish();
            return;
        }

        // Both conditions are needed. This flag selects the points branch of
        // findCurrentStateNumber, and applyCallFlowState treats a logged-in user without enough
        // points like the pending state.
        boolean isLoggedInWithPoints = (appSession.getNasUserProfileModel().isLoggedIn() && appSession.getNasUserProfileModel().hasEnoughPoints());
        boolean isLiveTV = appSession.getNasUserModel().isLiveTV();
        boolean isLoggedIn = appSession.getNasUserProfileModel().isLoggedIn();
        boolean isOperator = appSession.getNasUserModel().isOperator();
        boolean isLiveRoulette = appSession.getNasUserModel().isLiveRoulette();
        boolean isPremiumUser = appSession.getNasUserProfileModel().isPremium();
        boolean isVerifiedUser = appSession.getNasUserProfileModel().isVerified();
        NasCountryModel userCountryModel = appSession.getNasModel().getCountryModel(countryCode);
        if (userCountryModel != null) {
            Log.i("BaseCallFlowFull", "userCountryModel: " + userCountryModel.getCountryCode());
        } else {
            Log.e("BaseCallFlowFull", "NasCountryModel is NULL");
        }


        Log.e("BaseCallFlowFull", "initialiseView:hasCustomNascCodes " + AppSession.getInstance().hasAllPremiumCategories());
        // Runs before any number is picked because it resets the shared CallFlags singleton for
        // this country and network; applyCallFlowState later reads isDialing from it to decide on
        // the account PIN panel.
        this.updateDirectFlags(userCountryModel, AppSession.getInstance().getNasUserProfileModel(), isLiveRoulette);


        // For the standard pair, the main number uses isUser = !isOperator and isVip false, and
        // the fallback uses isUser false and isVip true. For a non-operator the isUser override in
        // findCurrentStateNumber replaces whatever the state branches chose with the nas_pn_prefix
        // number; for an operator isUser is false and the state branch result is kept.
        this.standardNumber = this.findCurrentStateNumber(userCountryModel, AppSession.getInstance().getNasUserProfileModel(), isLoggedInWithPoints, isLoggedIn, isLiveTV, !isOperator, false, isLiveRoulette, isPremiumUser, isVerifiedUser, false);
        this.standardFallbackNumber = this.findCurrentStateNumber(userCountryModel, AppSession.getInstance().getNasUserProfileModel(), isLoggedInWithPoints, isLoggedIn, isLiveTV, false, true, isLiveRoulette, isPremiumUser, isVerifiedUser, false);

        // Same pattern with isVoip true. Because the isUser override does not look at isVoip, a
        // non-operator gets the same nas_pn_prefix number here as in standardNumber.
        this.voipNumber = this.findCurrentStateNumber(userCountryModel, AppSession.getInstance().getNasUserProfileModel(), isLoggedInWithPoints, isLoggedIn, isLiveTV, !isOperator, false, isLiveRoulette, isPremiumUser, isVerifiedUser, true);
        this.voipFallbackNumber = this.findCurrentStateNumber(userCountryModel, AppSession.getInstance().getNasUserProfileModel(), isLoggedInWithPoints, isLoggedIn, isLiveTV, false, true, isLiveRoulette, isPremiumUser, isVerifiedUser, true);

        // voipReady and voipPreparing make prepareVoipCall run at most once while either flag stays true.
        // initialiseView runs again from the pay-by-phone and buy-points buttons, and onError
        // clears the flag, so a rebuild after an error prepares again. This needs a logged-in user
        // and a call-info object.
        if (AppSession.getInstance().getCallInfo() != null && isLoggedIn && !this.voipReady && !this.voipPreparing) {
            // Set before the request so that a rebuild triggered while the request is still
            // outstanding does not send a second one.
            this.voipPreparing = true;
            NasUserModel nasUserModel1 = AppSession.getInstance().getNasUserModel();
            // Passes the freshly picked voipNumber, which may be null, together with the
            // operator's profile name, live code and thumbnail. The last false matches the
            // argument that startVoipCall calls redeemPoints.
            AppSession.getInstance().getCallInfo().updateNumber(this.voipNumber, AppSession.getInstance().getNasUserModel().getProfileName(), nasUserModel1.getOperatorLiveCode(), nasUserModel1.getThumbnailPath(), isLiveTV, false);
        }

        // Bind typefaces
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_voip_connect_txt),1);
        // Typefaces are applied again on every rebuild, and the last argument picks one of two
        // variants, 0 or 1, for each view. Each id here is cast to TextView, so a view of another
        // type under one of these ids would throw ClassCastException.
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_voip_connect_subtxt),0);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_voip_btn_txt),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_voip_tariff),0);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_voip_btn_txt),1);

        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_or_voip_text),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_standard_call_top_txt),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_standard_call_txt),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_standard_call_tariff),0);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_panel_title),0);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_account_pin_panel_once_connected_text),0);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_call_phone_account_no_head_text),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_call_phone_account_no_text),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_call_phone_pin_head_text),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_call_phone_pin_text),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_call_phone_pin_text_info),0);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_extension_no_panel_connect_to_text),0);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_extension_no_panel_head_txt),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_extension_no_panel_txt),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_call_phone_extension_no_text_info),0);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_how_connect_points_text_info),0);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_buy_points_title),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_buy_points_txt),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_buy_points_subtitle1),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_buy_points_subbody1),0);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_buy_points_subtitle2),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_buy_points_subbody2),0);

        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_pay_by_phone_title),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_pay_by_phone_head_txt),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_pay_by_phone_btn),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_standard_call_shortcode_title),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_standard_call_shortcode_txt),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_standard_call_shortcode_tariff),0);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_standard_call_or_shortcode_text),1);
        TypefaceHelper.applyTypeface(this, (TextView) this.findViewById(R.id.nas_callflow_voip_error_txt),0);


        // Update title text with username
        this.updateTitleText(isLiveTV);
        // Operator Image
        this.loadOperatorImage();

        // Update VoIP Price
        this.bindVoipPrice();
        // applyCallFlowState sets panel visibility first. bindNumberDetails then runs with
        // isOperator as showPinPanel and hides the account PIN panel for non-operators, overriding
        // the points branch that may have just shown it.
        this.applyCallFlowState(userCountryModel, isLoggedInWithPoints, isLoggedIn, isOperator, isLiveTV, isLiveRoulette);
        this.bindNumberDetails(isOperator);

        LinearLayout voipCallButton = (LinearLayout)this.findViewById(R.id.nas_callflow_voip_btn);
        final LinearLayout standardCallBtn = (LinearLayout)this.findViewById(R.id.nas_callflow_standard_call_btn);

        // Copy captured by the VoIP listener, so a tap uses the live-TV state of the run that
        // bound it.
        final boolean finalIsLiveTV = isLiveTV;
        voipCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing until onSuccess has set voipReady, and after onError it does
                // nothing again until a later success.
                if (voipNumber != null && voipReady) {
                    Log.d("BaseCallFlowFull", "Voip number: " + voipNumber.getNumberCode());
                    NasUserModel nasUserModel = AppSession.getInstance().getNasUserModel();
                    // startVoipCall hands the number and operator details to the call-info object
                    // and finishes this activity; the last false matches the preparation call
                    // above.
                    startVoipCall(BaseCallFlowFullActivity.this.voipNumber, AppSession.getInstance().getNasUserModel().getProfileName(), nasUserModel.getOperatorLiveCode(), nasUserModel.getThumbnailPath(), finalIsLiveTV, false);
                }
            }
        });

        // Not active - disable the call buttons
        if (!AppSession.getInstance().isActive()) {
            // When the session is inactive, both call buttons are greyed and made unclickable, and
            // the method returns before the standard button gets a listener. setClickable(false)
            // comes after bindShortcodeButton, which applyCallFlowState may already have run; its
            // setOnClickListener makes the shortcode button clickable, so reversing the order
            // would leave that button active. The VoIP listener bound above stays in place.
            standardCallBtn.setBackgroundResource(R.drawable.nas_non_phone_call_bg);
            ImageView imgPhone=(ImageView) findViewById(R.id.nas_callflow_standard_call_img);
            imgPhone.setImageResource(R.drawable.icon_phone_dial);

            TextView txt = ((TextView)this.findViewById(R.id.nas_callflow_standard_call_txt));
            final int white = getResources().getColor(R.color.nas_non_phone_text);
            txt.setTextColor(white);

            standardCallBtn.setClickable(false);

            LinearLayout shortcodeCallBtn = (LinearLayout)this.findViewById(R.id.nas_callflow_standard_call_shortcode_btn);
            shortcodeCallBtn.setBackgroundResource(R.drawable.nas_non_phone_call_bg);
            ImageView shortCodeImgPhone=(ImageView) findViewById(R.id.nas_callflow_standard_call_shortcode_img);
            shortCodeImgPhone.setImageResource(R.drawable.icon_mobile_dial);

            TextView shortcodeMobiletxt = ((TextView)this.findViewById(R.id.nas_callflow_standard_call_shortcode_txt));
            shortcodeMobiletxt.setTextColor(white);
            shortcodeCallBtn.setClickable(false);

            // Ends the rebuild here, so the standard button keeps whatever listener an earlier
            // active run attached, or none.
            return;
        }

        // The listener reads the standardNumber field, not a captured local, so a later rebuild's
        // number is used. A null number only logs, and nothing is dialled.
        standardCallBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (BaseCallFlowFullActivity.this.standardNumber != null) {
                    // Standard / direct call
                    BaseCallFlowFullActivity.this.callNumber(BaseCallFlowFullActivity.this.standardNumber, AppSession.getInstance().getNasUserProfileModel(), AppSession.getInstance().getNasUserModel());
                } else {
                    Log.e("BaseCallFlowFull", "NasStandardNumber is NULL");
                }
            }
        });
    }

    /**
     * Loads the call_operator_phone_title string, fills its first --username-- placeholder,
     * applies typeface variant 1 and sets the result as the title. Live TV falls back to the
     * tv_on_screen_babe string when there is no user model or profile name; otherwise a null name
     * becomes an empty string. A title without the placeholder is shown as it is.
     */
    private void updateTitleText(boolean isLiveTV) {
        // Update the title text
        String titleText = getString(R.string.call_operator_phone_title);

        if (isLiveTV) {
            if (titleText.contains("--username--")) {
                NasUserModel nasUserModel1 = AppSession.getInstance().getNasUserModel();
                if (nasUserModel1 != null && nasUserModel1.hasProfileName()) {
                    // quoteReplacement keeps $ and \ in a name literal. With a title "Call
                    // --username--" and the profile name "A$B", replaceFirst yields "Call A$B",
                    // while the raw name would throw IllegalArgumentException for an illegal group
                    // reference.
                    titleText = titleText.replaceFirst("--username--", Matcher.quoteReplacement(nasUserModel1.getProfileName()));
                } else {
                    titleText = titleText.replaceFirst("--username--", getString(R.string.tv_on_screen_babe));
                }
            }
        } else {
            if (titleText.contains("--username--")) {
                String profileName = AppSession.getInstance().getNasUserModel().getProfileName();
                titleText = titleText.replaceFirst("--username--", Matcher.quoteReplacement(profileName == null ? "" : profileName));
            }
        }

        TextView title = (TextView)this.findViewById(R.id.nas_callflow_title_text);
        TypefaceHelper.applyTypeface(this, title, 1);
        title.setText(titleText);
    }


    /**
     * Fills the extension panel, the standard number's dial text, price and tariff, and wires the
     * two info icons. The parameter receives isOperator from initialiseView and is used only to
     * hide the PIN panel, never to show it.
     */
    private void bindNumberDetails(boolean showPinPanel) {
        NasUserModel nasUserModel = AppSession.getInstance().getNasUserModel();
        NasUserProfileModel nasUserProfileModel = AppSession.getInstance().getNasUserProfileModel();

        TextView standardPrice = (TextView)this.findViewById(R.id.nas_callflow_standard_call_price);
        TextView standardTariff = (TextView)this.findViewById(R.id.nas_callflow_standard_call_tariff);
        TextView extensionNoPanelTxt = (TextView) this.findViewById(R.id.nas_callflow_extension_no_panel_txt);
        TextView extensionNoPanelConnTxt = (TextView)this.findViewById(R.id.nas_callflow_extension_no_panel_connect_to_text);
        final TextView standardTxt = (TextView)this.findViewById(R.id.nas_callflow_standard_call_txt);
        ImageView accountPinPanelInfo = (ImageView) this.findViewById(R.id.nas_callflow_account_pin_panel_info);
        ImageView phoneNoPanelInfo = (ImageView) this.findViewById(R.id.nas_callflow_extension_no_panel_info);
        final TextView accountPinPanelInfoTxt = (TextView) this.findViewById(R.id.nas_callflow_call_phone_pin_text_info);
        final TextView extensionNoPanelInfoTxt = (TextView) this.findViewById(R.id.nas_callflow_call_phone_extension_no_text_info);

        // Bind extension no panel
        extensionNoPanelTxt.setText(nasUserModel.getOperatorLiveCode());
        extensionNoPanelConnTxt.setText(getString(R.string.to_connect_to) + " " + nasUserModel.getProfileName() +":");

        if (this.standardNumber != null) {
            // Without a dial number the dial text keeps its previous value, but price and tariff
            // are still bound, and a null tariff is shown as an empty string.
            if (this.standardNumber.hasDialNumber()) {
                // Active sessions show the call_dynamic_number_text prefix before the number;
                // inactive ones show only the number, on the greyed button that initialiseView
                // sets up.
                if (AppSession.getInstance().isActive()) {
                    standardTxt.setText(getString(R.string.call_dynamic_number_text) + " " + this.standardNumber.getDial());
                } else {
                    standardTxt.setText(this.standardNumber.getDial());
                }
            }
            standardPrice.setText(this.standardNumber.getCostCurrencyRate());
            String tariff=this.standardNumber.getTariff();
            standardTariff.setText(tariff==null?"":tariff);
        }

        NasNumberModel fallbackStandardNumber = this.standardFallbackNumber;

        // Only hides. For operators the panel keeps whatever visibility applyCallFlowState gave
        // it.
        if (!showPinPanel) {
            this.hideViewById(R.id.nas_callflow_account_pin_panel);
        }

        if(nasUserProfileModel.isCruzrUser())
        {
            BaseCallFlowActivity.isUserInGreatBritain(this);
        }
        nasUserProfileModel.isCruzrUser();

        // Init number panel information popups
        accountPinPanelInfo.setOnClickListener(new View.OnClickListener() {
            // Each info icon toggles its own info text with the animated helper, using the text
            // views captured as finals when the listener was bound.
            public void onClick(View v) {
                BaseCallFlowFullActivity.this.toggleVisibilityAnimated(accountPinPanelInfoTxt);
            }
        });

        phoneNoPanelInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BaseCallFlowFullActivity.this.toggleVisibilityAnimated(extensionNoPanelInfoTxt);
            }
        });
    }

    /**
     * Chooses among three layouts: the points layout when the user is logged in with enough points
     * and not pending; the buy-points layout for a logged-in user without points or while pending;
     * and the join/login layout when logged out. Example: a user with points taps pay-by-phone,
     * pending becomes true, and the rebuild fails the first test and lands in the logged-in branch
     * with the call_using_points button text. Tapping buy points then clears pending, and the next
     * rebuild returns to the points layout.
     */
    private void applyCallFlowState(NasCountryModel nasCountryModel, boolean isLoggedInWithPoints, boolean isLoggedIn, boolean isOperator, boolean isLiveTV, boolean isLiveRoulette) {

        final NasUserProfileModel nasUserProfileModel = AppSession.getInstance().getNasUserProfileModel();
        TextView standardCallHeadText = (TextView)this.findViewById(R.id.nas_callflow_standard_call_top_txt);
        TextView pinAccountNoTxt = (TextView) this.findViewById(R.id.nas_callflow_call_phone_account_no_text);
        TextView pinNoTxt = (TextView) this.findViewById(R.id.nas_callflow_call_phone_pin_text);
        final TextView buyPointsTxt = (TextView)this.findViewById(R.id.nas_callflow_buy_points_txt);

        LinearLayout buyPointsBtn = (LinearLayout)this.findViewById(R.id.nas_callflow_buy_points_btn);
        buyPointsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show the buy points panels
                if (AppSession.getInstance().isPending()) {
                    // Pending is set only by pay-by-phone, so this tap undoes it and rebuilds. The
                    // scroll to the top comes after initialiseView so the rebuilt top panels are
                    // in view.
                    AppSession.getInstance().setPending(false);
                    BaseCallFlowFullActivity.this.initialiseView();
                    ((ScrollView) BaseCallFlowFullActivity.this.findViewById(R.id.nas_callflow_scrollview)).scrollTo(0, 0);
                } else if (AppSession.getInstance().getCallInfo() == null) {
                    // No call-info object (the psychics screens pass none): the screen that started
                    // the flow (request 1) buys points or joins.
                    BaseCallFlowFullActivity.this.setResult(isLoggedInWithPoints || isLoggedIn ? RESULT_BUY_POINTS : RESULT_JOIN);
                    BaseCallFlowFullActivity.this.finish();
                } else if (isLoggedInWithPoints || isLoggedIn) {
                    AppSession.getInstance().getCallInfo().hideLoading();

                } else {
                    AppSession.getInstance().getCallInfo().showLoading();
                }
            }
        });

        TextView payByPhoneBtn = (TextView) findViewById(R.id.nas_callflow_pay_by_phone_btn);
        payByPhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pending makes applyCallFlowState treat a points user as one without points, and
                // it makes the points branch of findCurrentStateNumber pick the pay numbers
                // instead of the redeem numbers. The rebuild recomputes all four numbers in that
                // state.
                AppSession.getInstance().setPending(true);
                BaseCallFlowFullActivity.this.initialiseView();
                ((ScrollView) BaseCallFlowFullActivity.this.findViewById(R.id.nas_callflow_scrollview)).scrollTo(0, 0);
            }
        });

        // Change view information dependent on user's loggedin state
        NasNumberModel nasNumberPostPayment = this.findCurrentStateNumber(nasCountryModel, AppSession.getInstance().getNasUserProfileModel(), false, isLoggedIn, isLiveTV, !isOperator, false, isLiveRoulette, AppSession.getInstance().getNasUserProfileModel().isPremium(), AppSession.getInstance().getNasUserProfileModel().isVerified(), false);

        // nasNumberPostPayment above is looked up with isLoggedInWithPoints, isVip and isVoip all
        // false, so it is the number the non-points branches would pick; for non-operators that is
        // the nas_pn_prefix number. Its null check decides whether the pay-by-phone layout here,
        // or the standard call layout in the other branches, can be offered.
        if (isLoggedInWithPoints && !AppSession.getInstance().isPending()) {
            if (nasNumberPostPayment == null) {
                // Hidden
                this.hideViewById(R.id.nas_callflow_pay_by_phone_layout);
            } else {
                // Shown only on a first run. On later runs the layout keeps the visibility a
                // previous run left, for example hidden after the pending branch hid it.
                if (AppSession.getInstance().isFirstRun()) {
                    // Visible
                    this.showViewById(R.id.nas_callflow_pay_by_phone_layout);
                }
            }

            // Hidden
            this.hideViewById(R.id.nas_callflow_standard_call_shortcode_layout);
            // Hidden
            this.hideViewById(R.id.nas_callflow_buy_points_layout);
            // Concatenating with "" gives setText a string. If these getters return an int,
            // setText(int) would instead treat the value as a string resource id.
            pinAccountNoTxt.setText("" + nasUserProfileModel.getAccountId());
            pinNoTxt.setText("" + nasUserProfileModel.getAccountPin());
            standardCallHeadText.setText(getString(R.string.dial_standard_rate_from_any_phone));
            // The VoIP layout and the "or" separator appear only for operators; the other two
            // branches hide both.
            if (isOperator) {
                // Visible
                this.showViewById(R.id.nas_callflow_voip_layout);
                // Visible
                this.showViewById(R.id.nas_callflow_or_voip_text);

            } else {
                // Hidden
                this.hideViewById(R.id.nas_callflow_voip_layout);
                // Hidden
                this.hideViewById(R.id.nas_callflow_or_voip_text);
            }

            this.findMainNumber(nasCountryModel, nasUserProfileModel, isLiveTV);
            // The account PIN panel is offered only when CallFlags has no VoIP-direct number for
            // this network and the operator is not live TV, and roulette hides it. For
            // non-operators, bindNumberDetails hides it again afterwards.
            if (!CallFlags.getInstance().isDialing() && !isLiveTV) {
                if (isLiveRoulette) {
                    // Hidden
                    this.hideViewById(R.id.nas_callflow_account_pin_panel);
                } else {
                    // Visible
                    this.showViewById(R.id.nas_callflow_account_pin_panel);
                }
            } else {
                Log.i("BaseCallFlowFull", "Has VoIP Direct");
            }
        } else {
            if (isLoggedIn) {
                Log.i("BaseCallFlowFull", "Logged In without points");
                // Hidden
                this.hideViewById(R.id.nas_callflow_pay_by_phone_layout);
                // Hidden
                this.hideViewById(R.id.nas_callflow_voip_layout);
                // Hidden
                this.hideViewById(R.id.nas_callflow_or_voip_text);
                // Visible
                this.showViewById(R.id.nas_callflow_buy_points_layout);
                // Hidden
                this.hideViewById(R.id.nas_callflow_account_pin_panel);
                // Logged-in users without points see the dial_from_any_phone heading rather than
                // the standard-rate heading used in the points branch.
                standardCallHeadText.setText(getString(R.string.dial_from_any_phone));
                // While pending, the buy-points button text changes to call_using_points.
                // Otherwise it keeps its previous text, because this branch sets no other value.
                if (AppSession.getInstance().isPending()) {
                    buyPointsTxt.setText(getString(R.string.call_using_points));
                }
                pinAccountNoTxt.setText("" + nasUserProfileModel.getAccountId());
                pinNoTxt.setText("" + nasUserProfileModel.getAccountPin());
                TextView buyPointsTitle = (TextView)this.findViewById(R.id.nas_callflow_buy_points_title);
                // No post-payment number means there is no standard call to offer, so the layout
                // is hidden and the title switches to the international buy-points text. When such
                // a number exists, the layout and title are set only on a first run.
                if (nasNumberPostPayment == null) {
                    // Hidden
                    this.hideViewById(R.id.nas_callflow_standard_call_layout);
                    buyPointsTitle.setText(getString(R.string.call_operator_international_buy_points_text));
                } else {
                    if (AppSession.getInstance().isFirstRun()) {
                        // Visible
                        this.showViewById(R.id.nas_callflow_standard_call_layout);
                        buyPointsTitle.setText(getString(R.string.pay_with_points_title));
                    }
                }
                // The shortcode row is offered in both non-points branches; the points branch
                // hides it instead.
                this.bindShortcodeButton(nasCountryModel);
                CallFlags.getInstance().isRecording();

                try {
                    Integer.parseInt(getString(R.string.dynamic_button_padding));
                } catch (Exception e) {
                }
            } else {
                Log.i("BaseCallFlowFull", "Logged out");
                // Hidden
                this.hideViewById(R.id.nas_callflow_pay_by_phone_layout);
                // Hidden
                this.hideViewById(R.id.nas_callflow_voip_layout);
                // Hidden
                this.hideViewById(R.id.nas_callflow_or_voip_text);
                // Hidden
                this.hideViewById(R.id.nas_callflow_account_pin_panel);
                // The only branch that forces the heading visible; the others set only its text.
                standardCallHeadText.setVisibility(View.VISIBLE);
                standardCallHeadText.setText(getString(R.string.dial_from_any_phone));
                // Logged-out users get the join/login text, and the buy-points listener returns
                // RESULT_JOIN when there is no call-info object.
                buyPointsTxt.setText(getString(R.string.call_operator_join_login));
                // Visible
                this.showViewById(R.id.nas_callflow_buy_points_layout);
                TextView buyPointsTitle = (TextView)this.findViewById(R.id.nas_callflow_buy_points_title);
                if (nasNumberPostPayment == null) {
                    // Hidden
                    this.hideViewById(R.id.nas_callflow_standard_call_layout);
                    buyPointsTitle.setText(getString(R.string.call_operator_international_join_text));
                } else {
                    if (AppSession.getInstance().isFirstRun()) {
                        // Visible
                        this.showViewById(R.id.nas_callflow_standard_call_layout);
                        buyPointsTitle.setText(getString(R.string.pay_with_points_title));
                    }
                }
                this.bindShortcodeButton(nasCountryModel);
                CallFlags.getInstance().isRecording();
            }
        }
    }

    /**
     * Binds the shortcode row from findShortcodeNumber, or hides the row when no such number
     * exists. The listener captures this run's number in a final local, unlike the standard
     * button, which rereads its field.
     */
    private void bindShortcodeButton(NasCountryModel nasCountryModel) {
        final NasNumberModel shortcodeNumber = this.findShortcodeNumber(nasCountryModel, AppSession.getInstance().getNasUserProfileModel());

        if (shortcodeNumber != null) {
            TextView shortCodeText=(TextView) this.findViewById(R.id.nas_callflow_standard_call_shortcode_txt);
            // Uses the same active/inactive text rule as the standard number in bindNumberDetails.
            if (AppSession.getInstance().isActive()) {
                shortCodeText.setText(getString(R.string.call_dynamic_number_text) + " " + shortcodeNumber.getDial());
            } else {
                shortCodeText.setText(shortcodeNumber.getDial());
            }
            ((TextView)this.findViewById(R.id.nas_callflow_standard_call_shortcode_tariff)).setText(shortcodeNumber.getTariff());
            LinearLayout shortcodeCallBtn = (LinearLayout)this.findViewById(R.id.nas_callflow_standard_call_shortcode_btn);
            shortcodeCallBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    BaseCallFlowFullActivity.this.callNumber(shortcodeNumber, AppSession.getInstance().getNasUserProfileModel(), AppSession.getInstance().getNasUserModel());
                }
            });
        } else {
            this.hideViewById(R.id.nas_callflow_standard_call_shortcode_layout);
        }
    }

    /**
     * Binds price and tariff from voipNumber. When it is null, both texts keep their previous
     * content, including values from an earlier run.
     */
    private void bindVoipPrice() {
        LinearLayout voipBtn = (LinearLayout)this.findViewById(R.id.nas_callflow_voip_btn);
        TextView voipPrice = (TextView) this.findViewById(R.id.nas_callflow_voip_price);
        TextView cal_flow_tariff=(TextView)this.findViewById(R.id.nas_callflow_voip_tariff);
        if (this.voipNumber != null) {
            voipPrice.setText(this.voipNumber.getCostCurrencyRate());
            String tariff=this.voipNumber.getTariff();
            cal_flow_tariff.setText(tariff==null?"":tariff);
        }
    }

    /**
     * Passes the number's dial string to dialNumber, and does nothing when the number is null or
     * has no dial number. For non-operator users with a mobile number, the mobile number without
     * its first character is appended: a dial of "123" and a mobile of "0456" give "123456". The
     * standard and shortcode buttons pass the session's profile and user models.
     */
    @SuppressLint("MissingPermission")
    public void callNumber(NasNumberModel nasNumber, NasUserProfileModel nasUserProfileModel, NasUserModel nasUserModel) {
        Log.d("BaseCallFlowFull", "call nas number");

        if (nasNumber != null) {
            if (nasNumber.hasDialNumber()) {
                Log.d("BaseCallFlowFull", "Code: " + nasNumber.getNumberCode());
                String callDialNumber = nasNumber.getDial();
                Log.d("BaseCallFlowFull", "Number Dial: " + nasNumber.getDial());

                String callDialPrefix = new String(callDialNumber);
                if (callDialPrefix.length() > 3) {
                    callDialPrefix = callDialPrefix.substring(0, 3);
                }

                if (!nasUserModel.isOperator() && (nasUserProfileModel != null && nasUserProfileModel.hasMobileNumber())) {
                    callDialNumber = callDialNumber+nasUserProfileModel.getMobileNumber().substring(1);
                }

                Log.d("BaseCallFlowFull", "Tel "+ callDialNumber);
                dialNumber(callDialNumber, nasNumber);
            }
        }
    }

    /**
     * Shows the operator thumbnail from the file cache when it is there. Otherwise it asks the
     * session's number cache, if there is one, to load the URL into the view through loadOnGlide,
     * and sets the default avatar right after that request. Without a user model the default
     * avatar is shown.
     */
    private void loadOperatorImage() {
        this.defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.nas_default_pic );
        CircleImageView operatorImage = (CircleImageView) this.findViewById(R.id.nas_callflow_operator_image);
        NasUserModel nas = AppSession.getInstance().getNasUserModel();
        if ( nas != null ) {
            String url = nas.getThumbnailPath();
            if (url != null && FileObjectCache.getInstance().isCached(url)) {
                operatorImage.setImageBitmap(FileObjectCache.getInstance().loadBitmap(url));
            } else {
                if (AppSession.getInstance().hasNasNumberCache()) {
                    AppSession.getInstance().getNasNumberCache().loadOnGlide(this, url, operatorImage);
                }
                operatorImage.setImageBitmap(this.defaultAvatar);
            }
        } else {
            operatorImage.setImageBitmap(this.defaultAvatar);
        }
    }


    /**
     * Does nothing without a call-info object. Otherwise it saves the number and operator details
     * there and closes this screen.
     */
    public void startVoipCall(NasNumberModel nasNumber, String operatorName, String operatorId,String thumbnail_larg, boolean isLiveTv, boolean redeemPoints) {
        if (AppSession.getInstance().getCallInfo() != null) {
            AppSession.getInstance().getCallInfo().saveNumber(nasNumber, operatorName, operatorId,thumbnail_larg, isLiveTv, redeemPoints);
            this.finish();
        }
    }

    /**
     * Resets the shared CallFlags singleton, then, when the country has networks, sets muted and
     * dialing from the profile's selected network. Muted is true when a direct-redeem number
     * exists and the profile has a mobile number; for roulette it is replaced by the verified flag
     * alone. Dialing is true when a VoIP-direct number exists. Example: a verified roulette user
     * without a mobile number, on a network with no direct-redeem number, ends with muted true.
     */
    private void updateDirectFlags(NasCountryModel nasCountryModel, NasUserProfileModel nasUserProfileModel, boolean isLiveRoulette) {
        CallFlags callFlags = CallFlags.getInstance();
        // Cleared first so that a null country model leaves no flags from an earlier country or
        // rebuild.
        callFlags.clearAll();

        if (nasCountryModel != null && nasCountryModel.hasNasNetworks()) {
            NasNetworkModel nasNetworkModel = nasCountryModel.getNasNetworkModel(nasUserProfileModel.getSelectedNetwork());

            // Used for redeeming direct
            NasNumberModel networkDirect = nasNetworkModel.getNumberByName(this.getString(R.string.nas_direct_redeem));
            callFlags.setMuted(networkDirect != null && nasUserProfileModel.hasMobileNumber());

            if (isLiveRoulette) {
                callFlags.setMuted(nasUserProfileModel.isVerified());
            }

            // Used for voip direct
            NasNumberModel voipDirect = nasNetworkModel.getNumberByName(this.getString(R.string.nas_voip_direct));
            callFlags.setDialing(voipDirect != null);

            Log.d("BaseCallFlowFull", "Has Redeem Direct: " + callFlags.isMuted() + "\nHas Voip Direct: " + callFlags.isDialing());
        }
    }

    /**
     * Returns the live-TV main number or the standard main number of the selected network, or null
     * when the country has no networks.
     */
    private NasNumberModel findMainNumber(NasCountryModel nasCountryModel, NasUserProfileModel nasUserProfileModel, boolean isLiveTV) {
        NasNumberModel nasNumber = null;

        if (nasCountryModel != null && nasCountryModel.hasNasNetworks()) {
            NasNetworkModel nasNetworkModel = nasCountryModel.getNasNetworkModel(nasUserProfileModel.getSelectedNetwork());
            if (isLiveTV) {
                nasNumber = nasNetworkModel.getNumberByName(this.getString(R.string.nas_ltv_main));
            } else {
                nasNumber = nasNetworkModel.getNumberByName(this.getString(R.string.nas_main));
            }
        }
        return nasNumber;
    }

    /**
     * Uses the user's own shortcode category code when the user model has IVR rates enabled and
     * holds such a code; otherwise it uses the default nas_shortcode name. This checks
     * isIvrRateEnabled on the user model, while the points branches of findCurrentStateNumber
     * check the session's own isIvrRateEnabled.
     */
    private NasNumberModel findShortcodeNumber(NasCountryModel nasCountryModel, NasUserProfileModel nasUserProfileModel) {
        NasNumberModel nasNumber = null;

        if (nasCountryModel != null && nasCountryModel.hasNasNetworks()) {
            NasNetworkModel nasNetworkModel = nasCountryModel.getNasNetworkModel(nasUserProfileModel.getSelectedNetwork());
            // If a user HAS custom IVR rates and the shortcode exists
            if(AppSession.getInstance().getNasUserModel().isIvrRateEnabled()
                    && AppSession.getInstance().getNasUserModel().hasNasCategoryCodeShortcode()) {
                nasNumber = nasNetworkModel.getNumberByName(AppSession.getInstance().getNasUserModel().getNasCategoryCodeShortcode());
                Log.e("BaseCallFlowFull", "getShortcodeNumber: USING USER CODE SHORTCODE");
            } else {
                // Otherwise use default shortcode number
                nasNumber = nasNetworkModel.getNumberByName(this.getString(R.string.nas_shortcode));
            }
        }
        return nasNumber;
    }

    /**
     * Picks a number by name from the selected network, and returns null when the country has no
     * networks or the name is not present. The first split is points against no points, then VoIP
     * against standard; live TV takes precedence over the user's own category codes in every
     * branch. Afterwards isUser replaces the result with the nas_pn_prefix number, whether or not
     * that lookup finds one. isLoggedIn is only logged.
     */
    private NasNumberModel findCurrentStateNumber(NasCountryModel nasCountryModel, NasUserProfileModel nasUserProfileModel, boolean isLoggedInWithPoints, boolean isLoggedIn, boolean isLiveTV, boolean isUser, boolean isVip, boolean isLiveRoulette, boolean isPremiumUser, boolean isVerifiedUser, boolean isVoip)
    {
        NasNumberModel nasNumber = null;

        Log.d("BaseCallFlowFull", "**************************************\n" +
                "getCurrentStateNumber: \n" +
                "isLoggedInWithPoints: " + isLoggedInWithPoints +
                "\nisLoggedIn: " + isLoggedIn +
                "\nisLiveTV: " + isLiveTV +
                "\nisLiveRoulette: " + isLiveRoulette +
                "\nisUser: " + isUser +
                "\nisVip: " + isVip +
                "\nisVerifiedUser: " + isVerifiedUser +
                "\nisPremiumUser: " + isPremiumUser +
                "\nisCustomIvrRateEnabled: " + AppSession.getInstance().getNasUserModel().isIvrRateEnabled() +"\n");

        if (nasCountryModel != null && nasCountryModel.hasNasNetworks()) {
            NasNetworkModel nasNetworkModel = nasCountryModel.getNasNetworkModel(nasUserProfileModel.getSelectedNetwork());
            Log.i("BaseCallFlowFull", "NasNetwork: " + nasNetworkModel.getNetworkName());
            // Points branch. Only this branch looks at roulette, premium, verified and pending.
            if (isLoggedInWithPoints) {
                // VoIP order: live TV (VIP or standard), then roulette split by premium, then the
                // user's VoIP category code, then voip-direct with voip-general as its fallback.
                if (isVoip) {
                    if (isLiveTV) {
                        if (isVip) {
                            nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_mobile_iaxvoip_tv_vip_call)));
                        } else {
                            nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_mobile_iaxvoip_tv_strand_call)));
                        }
                    } else if (isLiveRoulette && isPremiumUser) {
                        nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_voipiax_free)));
                    } else if (isLiveRoulette && !isPremiumUser) {
                        nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_voipiax_paid)));
                    } else {
                        // User's own category code, if set
                        if(AppSession.getInstance().isIvrRateEnabled() && AppSession.getInstance().getNasUserModel().hasNasCategoryCodeVoip()) {
                            nasNumber = nasNetworkModel.getNumberByName(AppSession.getInstance().getNasUserModel().getNasCategoryCodeVoip());
                            Log.e("BaseCallFlowFull"," ************* USING USER CODE VOIP");
                        } else {
                            nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_voip_direct)));
                            if (nasNumber == null) {
                                nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_voip_general)));
                            }
                        }
                    }

                } else {
                    // Pending points users get the pay numbers: the user's premium code or the
                    // main number. For live TV, the live-TV main number replaces either one.
                    if (AppSession.getInstance().isPending()) {
                        // Pay
                        if (AppSession.getInstance().isIvrRateEnabled() && AppSession.getInstance().getNasUserModel().hasNasCategoryCodePremium()) {
                            nasNumber = nasNetworkModel.getNumberByName(AppSession.getInstance().getNasUserModel().getNasCategoryCodePremium());
                            Log.e("BaseCallFlowFull"," ****************** USING USER CODE PREMIUM");
                        }
                        else {
                            nasNumber = nasNetworkModel.getNumberByName(this.getString(R.string.nas_main));
                        }
                        if (isLiveTV) {
                            nasNumber = nasNetworkModel.getNumberByName(this.getString(R.string.nas_ltv_main));
                        }
                    } else {
                        // Not pending, so redeem numbers apply: live TV by the VIP flag, roulette
                        // by verification, otherwise the user's redemption code or direct-redeem.
                        if (isLiveTV) {
                            if (isVip) {
                                nasNumber = nasNetworkModel.getNumberByName(this.getString(R.string.nas_ltv_vip_redeem));
                            } else {
                                nasNumber = nasNetworkModel.getNumberByName(this.getString(R.string.nas_ltv_redeem));
                            }
                        } else if (isLiveRoulette && isVerifiedUser) {
                            // Verified - direct redeeming
                            nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_direct_redeem)));
                            // Fallback
                            if (nasNumber==null) {
                                nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_main_redeem)));
                            }
                            if (!isLoggedInWithPoints) {
                                if (nasUserProfileModel.isCruzrUser()) {
                                    nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_main)));
                                }
                            }
                        } else if (isLiveRoulette && !isVerifiedUser) {
                            // Unverified roulette users go straight to the main-redeem number
                            // without trying direct-redeem.
                            nasNumber = nasNetworkModel.getNumberByName(this.getString(R.string.nas_main_redeem));
                            if (!isLoggedInWithPoints) {
                                if (nasUserProfileModel.isCruzrUser()) {
                                    nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_main)));
                                }
                            }
                        } else {
                            // The session's isIvrRateEnabled together with a redemption code on
                            // the user model selects the user's own redemption number; otherwise
                            // direct-redeem is tried.
                            if(AppSession.getInstance().isIvrRateEnabled() && AppSession.getInstance().getNasUserModel().hasNasCategoryCodeRedemption()) {
                                nasNumber = nasNetworkModel.getNumberByName(AppSession.getInstance().getNasUserModel().getNasCategoryCodeRedemption());
                                Log.e("BaseCallFlowFull","**************** USING USER CODE REDEMPTION");
                            } else {
                                // Example: with IVR rates off, a direct-redeem number present and
                                // no mobile number on the profile, the result is the main-redeem
                                // number.
                                nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_direct_redeem)));
                                // Fall back to the main redeem number without a direct number or a mobile number
                                if (nasNumber==null || !nasUserProfileModel.hasMobileNumber()) {
                                    nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_main_redeem)));
                                }
                            }
                            if (isLiveRoulette) {
                                if (!isLoggedInWithPoints) {
                                    if (nasUserProfileModel.isCruzrUser()) {
                                        nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_main)));
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (isVoip) {
                // Without points, VoIP and standard pick by the same names: the live-TV VIP or
                // main number, else the user's premium code or the main number. In this case the
                // VoIP flag does not change the result.
                if (isLiveTV) {
                    if (isVip) {
                        nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_ltv_vip)));
                    } else {
                        nasNumber = nasNetworkModel.getNumberByName(this.getString(R.string.nas_ltv_main));
                    }
                } else {
                    if(AppSession.getInstance().getNasUserModel().isIvrRateEnabled() && AppSession.getInstance().getNasUserModel().hasNasCategoryCodePremium()) {
                        nasNumber = nasNetworkModel.getNumberByName(AppSession.getInstance().getNasUserModel().getNasCategoryCodePremium());
                        Log.e("BaseCallFlowFull","**************** USING USER CODE PREMIUM");
                    } else {
                        nasNumber = nasNetworkModel.getNumberByName(this.getString(R.string.nas_main));
                        if (nasNumber == null) {
                            nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_main)));
                        }
                    }
                }
            } else {
                if (isLiveTV) {
                    if (isVip) {
                        nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_ltv_vip)));
                    } else {
                        nasNumber = nasNetworkModel.getNumberByName(this.getString(R.string.nas_ltv_main));
                    }
                } else {
                    if(AppSession.getInstance().getNasUserModel().isIvrRateEnabled() && AppSession.getInstance().getNasUserModel().hasNasCategoryCodePremium()) {
                        nasNumber = nasNetworkModel.getNumberByName(AppSession.getInstance().getNasUserModel().getNasCategoryCodePremium());
                        Log.e("BaseCallFlowFull","************ USING USER CODE PREMIUM - Part II");
                    } else {
                        nasNumber = nasNetworkModel.getNumberByName(this.getString(R.string.nas_main));
                        if (nasNumber == null) {
                            nasNumber = nasNetworkModel.getNumberByName(this.getString((R.string.nas_main)));
                        }
                    }
                }
            }

            // Override number for user
            if (isUser) {
                Log.i("BaseCallFlowFull", "NasStandardNumber, isUser: true");
                // Every call with isUser true ends here, so for non-operators all the state-based
                // picks above are discarded. When the name is missing the result is null and the
                // network's number codes are logged.
                nasNumber = nasNetworkModel.getNumberByName(this.getString(R.string.nas_pn_prefix));
                if (nasNumber != null) {
                    Log.i("BaseCallFlowFull", "NasStandardNumber, " + nasNumber.getDial());
                } else {
                    // Logging every code lists the names that exist on this network, for
                    // comparison with the missing nas_pn_prefix name.
                    Iterator iterator = nasNetworkModel.getNasNumbers().iterator();
                    while (iterator.hasNext()) {
                        NasNumberModel num = (NasNumberModel) iterator.next();
                        Log.e("BaseCallFlowFull", "NAS NUMBER: " + num.getNumberCode());
                    }
                }
            }
        }
        return nasNumber;
    }


    /**
     * With telephony it tries ACTION_CALL for a result with request code 30, then ACTION_DIAL,
     * then, unless dialIntentDisabled is set, ACTION_DIAL once more; each failure is only printed.
     * ACTION_CALL throws SecurityException without the CALL_PHONE permission, and the catch turns
     * that into the ACTION_DIAL fallback, which opens the dialer with the number filled in.
     * Without telephony the number is shown in a dialog and copied.
     */
    public void dialNumber(String phoneNumber, NasNumberModel nasNumberModel) {
        boolean hasTelePhonyCaps = PhoneUtils.hasTelephony(this);
        Log.e("BaseCallFlowFull","has Telephony capabilities: " + hasTelePhonyCaps);

        if (hasTelePhonyCaps) {
            try {
                // The tel: URI is built from the raw string, so whatever callNumber appended is
                // dialled as one number.
                startActivityForResult(new Intent("android.intent.action.CALL", Uri.parse("tel:" + phoneNumber)), 30);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Intent intentCallNumber = new Intent("android.intent.action.DIAL");
                    intentCallNumber.setData(Uri.parse("tel:" + phoneNumber));
                    startActivity(intentCallNumber);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // When the session was connected at onCreate, the third attempt is skipped and
                    // the failure ends silently.
                    if (this.dialIntentDisabled) {
                        return;
                    } else {
                        try {
                            startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phoneNumber)));
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // No telephony - show the number for manual dialling
            this.showManualDialDialog(phoneNumber, nasNumberModel);
        }
    }


    // Show the number to dial and copy it to the clipboard
    public void showManualDialDialog(String voipNumber, NasNumberModel nasNumberModel) {
        // Builds the message from the tablet_call_handling_body text, the number and the tariff if
        // known, shows it with a single OK button and copies the number to the clipboard. The
        // dialog gets a null number model so that showChoiceDialog does not append the tariff a
        // second time, and type -1 makes OK only dismiss.
        String body = this.getString(R.string.tablet_call_handling_body);
        body = body + "\n\n" + voipNumber;

        if (nasNumberModel != null && nasNumberModel.getTariff() != null) {
            body += "\n\n" + nasNumberModel.getTariff();
        }

        showChoiceDialog(-1, this.getString(R.string.phone_number), body, this.getString(R.string.ok), null, null);
        // Uses the legacy android.text.ClipboardManager, whose setText replaces the clipboard
        // content with the plain number.
        ClipboardManager clipboardManager = ((ClipboardManager) getSystemService(this.CLIPBOARD_SERVICE));
        clipboardManager.setText(voipNumber);
    }

    /**
     * Shows an AlertDialog whose OK action depends on type: 1 sends the shortcode SMS, 2 dials the
     * number's dial string, and any other value only dismisses. Types 1 and 2 read nasNumber, so
     * they need a non-null number. The tariff is appended when known, and a negative button
     * appears only when noText is non-null.
     */
    private void showChoiceDialog(final int type, String title, String body, String okText, String noText, final NasNumberModel nasNumber) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(title);

        if (nasNumber != null && nasNumber.getTariff() != null) {
            body += "\n\n" + nasNumber.getTariff();
        }

        alertDialog.setMessage(body);

        // Positive button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, okText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (type == 1) {
                    BaseCallFlowFullActivity.this.sendShortcodeSms(nasNumber);
                } else if (type == 2) {
                    BaseCallFlowFullActivity.this.dialNumber(nasNumber.getDial(), nasNumber);
                }
                dialog.dismiss();
            }
        });

        // Negative button
        if (noText != null) {
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, noText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        alertDialog.show();
    }

    /**
     * Null-safe lookup, so a layout without this id is skipped rather than failing.
     */
    private void showViewById(int id) {
        View view = this.findViewById(id);

        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE takes the view out of the layout so hidden panels use no space; ids that are not found
     * are skipped, as in showViewById.
     */
    private void hideViewById(int id) {
        View view = this.findViewById(id);

        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    // Apply a SHOW or a HIDE animation to the parameter depending on the current visibility
    @SuppressLint("all")
    private void toggleVisibilityAnimated(final TextView view) {
        // Loads push_out_from_top when the text is visible and push_in_from_top otherwise, starts
        // it, and sets the new visibility 400 ms later through a Handler on the calling thread's
        // looper. The delay is fixed and not read from the animation, so changing the animation's
        // duration means changing this number too.
        Animation animation = null;
        int newVisibility = View.VISIBLE;

        // TextView.VISIBLE is the inherited View constant, so this compares against View.VISIBLE.
        if (view.getVisibility() == TextView.VISIBLE) {
            newVisibility = View.GONE;
            animation = AnimationUtils.loadAnimation(this, R.anim.push_out_from_top);
        } else {
            animation = AnimationUtils.loadAnimation(this, R.anim.push_in_from_top);
        }

        view.startAnimation(animation);
        final int finalNewVisibility = newVisibility;
        // This waits until the animation has finished before setting the new visibility for the TextView
        new Handler().postDelayed(new Runnable() {
            public void run() {
                view.setVisibility(finalNewVisibility);
            }
        }, 400);
    }

    // Send an sms with the shortcode
    private void sendShortcodeSms(NasNumberModel nasNumber) {
        // Sends the number's keyword as an SMS to its shortcode with the deprecated
        // android.telephony.gsm SmsManager, and only when the device has telephony. The toast
        // appears as soon as the send is requested, because no sent or delivery intents are
        // passed.
        String smsMessage = nasNumber.getKeyword();
        String smsTo = nasNumber.getShortcode();

        boolean hasTelePhonyCaps = PhoneUtils.hasTelephony(this);
        Log.d("BaseCallFlowFull","has Telephony capabilities: " + hasTelePhonyCaps);

        if (hasTelePhonyCaps) {
            SmsManager sm = SmsManager.getDefault();
            sm.sendTextMessage(smsTo, null, smsMessage, null,null);
            Toast.makeText(this, getResources().getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the VoIP error panel and lets the VoIP button act. voipPreparing stays true, so later
     * rebuilds do not prepare again.
     */
    @Override
    public void onSuccess() {
        Log.i("BaseCallFlowFull", "onVoipStatusSuccess");
        ((LinearLayout)this.findViewById(R.id.nas_callflow_voip_error_layout)).setVisibility(View.GONE);
        this.voipReady = true;
    }

    /**
     * Shows the VoIP error panel and greys the VoIP button. A later onSuccess hides the panel but
     * sets no background.
     */
    @Override
    public void onError(Exception error) {
        Log.e("BaseCallFlowFull", "onVoipStatusError: " + error);
        // Clearing voipReady makes the VoIP button ignore taps, and clearing voipPreparing lets the
        // next initialiseView run prepare the VoIP call again.
        this.voipReady = false;
        this.voipPreparing = false;
        // The view changes are posted with runOnUiThread so they run on the main thread whichever
        // thread reports the error, while the flags above change at once on the calling thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout)BaseCallFlowFullActivity.this.findViewById(R.id.nas_callflow_voip_error_layout)).setVisibility(View.VISIBLE);
                ((LinearLayout)BaseCallFlowFullActivity.this.findViewById(R.id.nas_callflow_voip_btn)).setBackgroundResource(R.drawable.nas_btn_grey_on);
            }
        });
    }

}
