/*
 * Builds the call-choice dialogs and turns the user's choice into a phone call, a dialer screen, a
 * manual-dial notice, a shortcode SMS or a callback on the attached NasView. startCallFlow reads
 * login, points, LiveTV and LiveRoulette state, then picks a standard and a VIP NasNumberModel
 * from the country and network model. It fills one dialog and wires its tabs and buttons to
 * processTabSelection, callNasNumber, startPhoneCall or the view. The widget fields and
 * standardNumber/vipNumber are shared between startCallFlow, processTabSelection and the click
 * listeners. The CallFlags singleton is reset by updatePointsAvailability before any number is
 * chosen. onProfileSaved builds a separate daypass dialog, and onComplete detaches the view so
 * that guarded callbacks stop reaching it.
 */
package com.sellalin.nas.callflow;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.gsm.SmsManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.locale.PhoneUtils;
import com.sellalin.nas.model.CallFlags;
import com.sellalin.nas.callflow.NasContracts.NasUserCallback;
import com.sellalin.nas.callflow.NasContracts.NasView;
import com.sellalin.nas.model.NasCountryModel;
import com.sellalin.nas.model.NasModel;
import com.sellalin.nas.model.NasNetworkModel;
import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.xpandedlibrary.R;
import com.sellalin.nas.model.NasUserModel;
import com.sellalin.nas.model.NasUserProfileModel;
import com.sellalin.nas.parser.NasParserListener;

import java.util.List;
import java.util.regex.Matcher;

/**
 * Implements NasUserCallback, so the callback entry points (onProfileLoaded, onStatusChanged,
 * onMessage, onComplete) feed the same dialog logic as the public startCallFlow overloads.
 */
public class NasCallflowPresenter implements NasUserCallback {

    /**
     * Set by the constructor and cleared by onComplete. Every UI-facing path reads its activity
     * through getUiActivity(), so the dialog builders need a non-null view when they start.
     */
    private NasView view;
    /**
     * Starts true, so calls go straight out until onStatusChanged reports otherwise.
     * startPhoneCall reads it to choose between ACTION_CALL and ACTION_DIAL.
     */
    private boolean hasCallPermission = true;
    /**
     * These widget fields are rebound from the dialog on every startCallFlow run.
     * processTabSelection and getCurrentStateNumber work on whichever dialog was built last.
     */
    private TextView panelTitle, tariffText, standardCallTariffText, vipCallTariffText;
    private LinearLayout leftTabButton, rightTabButton, extensionNoPanel, standardCallButton, nonPhoneStandardCallPanel;
    private RelativeLayout accountPinPanel;
    private TextView leftTabText, rightTabText, nonPhoneStandardCallText, nonPhoneStandardCallTariffText, titleCallText, voipTabSubtitle;
    private ImageView standardCallImage, vipCallImage;
    private Button bottomLeftButton, bottomRightButton;
    /**
     * Recomputed in startCallFlow and again on every tab switch. The click listeners read the
     * fields at click time, so a call always uses the number for the tab that is currently
     * selected.
     */
    private NasNumberModel standardNumber, vipNumber;

    public NasCallflowPresenter(NasView view) {
        this.view = view;
    }

    /**
     * The guard used before every view callback issued from a listener or handler. It turns those
     * callbacks into no-ops once onComplete has run.
     */
    private boolean isViewAttached() {
        return (view != null);
    }

    /**
     * Detaches the view. Listeners still open in a dialog then skip their view calls, and
     * processTabSelection returns without changing anything.
     */
    @Override
    public void onComplete() {
        view = null;
    }

    @Override
    public void onLoginStarted() {

    }

    /**
     * Stores the call-permission result for later use by startPhoneCall. It does not affect a
     * dialog that is already showing until a call is attempted.
     */
    @Override
    public void onStatusChanged(boolean permission) {
        hasCallPermission = permission;
    }

    /**
     * Derives isPhone from the device's telephony support and enters through onProfileLoaded,
     * which always shows the login states. startCallFlowWithoutPoints also re-enters here.
     */
    public void startCallFlow(final NasModel nasModel, final NasUserModel user, final NasUserProfileModel profile, final NasParserListener listener) {
        onProfileLoaded(nasModel, user, profile, listener, PhoneUtils.hasTelephony(view.getUiActivity()));
    }

    /**
     * Callback entry point: it always passes showLoginStates as true, so the info icons and the
     * left tab stay available.
     */
    @Override
    public void onProfileLoaded(final NasModel nasModel, final NasUserModel user, final NasUserProfileModel profile, final NasParserListener listener, final boolean isPhone) {
        startCallFlow(nasModel, user, profile, listener, isPhone, true);
    }

    /**
     * Builds and shows the main call-flow dialog. It binds the widgets, derives the user flags,
     * selects the numbers, applies the login-specific texts and visibility, attaches the
     * listeners, and finally shows the dialog. Two branches (logged in without points, and logged
     * out, when an operator has no main number) return early and show the points-info dialog
     * instead.
     */
    public void startCallFlow(final NasModel nasModel, final NasUserModel user, final NasUserProfileModel profile, final NasParserListener listener, final boolean isPhone, final boolean showLoginStates) {
        Log.d("NasCallflowPresenter", "startCallFlow");
        // Each call creates a new dialog. Earlier dialogs are not dismissed here; their listeners
        // dismiss them when tapped.
        final Dialog dialog = new Dialog(view.getUiActivity(), R.style.Theme_CustomDialogTheme);
        dialog.setContentView(R.layout.nas_call_flow);
        // Cancelling with back or an outside tap only asks the attached view to show its progress
        // state; no call or navigation happens.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (isViewAttached()) {
                    view.showProgress();
                }
            }
        });
        // Adapt width according to screen size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        view.getUiActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The root layout gets the full screen width minus 20 pixels, for example 1080 becomes
        // 1060, and wraps its height.
        int adaptiveWidth = displayMetrics.widthPixels - 20;

        LinearLayout rootLayout = (LinearLayout) dialog.findViewById(R.id.root_call_flow);
        LayoutParams rootLayoutParams = rootLayout.getLayoutParams();
        rootLayoutParams.width = adaptiveWidth;
        rootLayoutParams.height = LayoutParams.WRAP_CONTENT;
        rootLayout.setLayoutParams(rootLayoutParams);

        final TextView title = (TextView) dialog.findViewById(R.id.title);
        final TextView accountNumberText = (TextView) dialog.findViewById(R.id.call_phone_account_no_text);
        final TextView accountPinText = (TextView) dialog.findViewById(R.id.call_phone_pin_text);
        final TextView extensionNoText = (TextView) dialog.findViewById(R.id.extension_no_panel_txt);

        LinearLayout vipCallButton = (LinearLayout) dialog.findViewById(R.id.btn_vip_call);
        final TextView bottomTextTitle = (TextView) dialog.findViewById(R.id.bottom_text_title);
        final LinearLayout tabs = (LinearLayout) dialog.findViewById(R.id.tabs_holder);
        final ImageView titleInfo = (ImageView) dialog.findViewById(R.id.title_info);
        final ImageView titleCallInfo = (ImageView) dialog.findViewById(R.id.title_call_info);
        final ImageView accountPinInfo = (ImageView) dialog.findViewById(R.id.account_pin_panel_info);
        final ImageView extensionNoInfo = (ImageView) dialog.findViewById(R.id.extension_no_panel_info);
        final TextView standardCallTitle = (TextView) dialog.findViewById(R.id.text_standard_call);
        final LinearLayout bottomSection = (LinearLayout) dialog.findViewById(R.id.bottom_section);

        nonPhoneStandardCallText = (TextView) dialog.findViewById(R.id.non_phone_text_standard_call);
        nonPhoneStandardCallTariffText = (TextView) dialog.findViewById(R.id.non_phone_text_standard_call_tariff);

        titleCallText = (TextView) dialog.findViewById(R.id.title_call);

        leftTabButton = (LinearLayout) dialog.findViewById(R.id.btn_left_tab);
        rightTabButton = (LinearLayout) dialog.findViewById(R.id.btn_right_tab);
        leftTabText = (TextView) dialog.findViewById(R.id.txt_left_tab);
        rightTabText = (TextView) dialog.findViewById(R.id.txt_right_tab);
        voipTabSubtitle = (TextView) dialog.findViewById(R.id.voip_tab_subtitle);

        panelTitle = (TextView) dialog.findViewById(R.id.panel_title);
        accountPinPanel = (RelativeLayout) dialog.findViewById(R.id.account_pin_panel_bg);
        extensionNoPanel = (LinearLayout) dialog.findViewById(R.id.extension_no_panel);
        standardCallImage = (ImageView) dialog.findViewById(R.id.img_standard_call);
        vipCallImage = (ImageView) dialog.findViewById(R.id.img_vip_call);
        bottomLeftButton = (Button) dialog.findViewById(R.id.btn_bottom_left);
        bottomRightButton = (Button) dialog.findViewById(R.id.btn_bottom_right);

        standardCallTariffText = (TextView) dialog.findViewById(R.id.text_standard_call_tariff);
        vipCallTariffText = (TextView) dialog.findViewById(R.id.text_vip_call_tariff);
        tariffText = (TextView) dialog.findViewById(R.id.tariff);

        nonPhoneStandardCallPanel = (LinearLayout) dialog.findViewById(R.id.panel_non_phone_standard_call);
        standardCallButton = (LinearLayout) dialog.findViewById(R.id.btn_standard_call);

        final TextView callPhonePinTextInfo = (TextView) dialog.findViewById(R.id.call_phone_pin_text_info);
        final TextView callPhoneTitleCallTextInfo = (TextView) dialog.findViewById(R.id.call_phone_title_call_text_info);
        final TextView callPhoneTitleTextInfo = (TextView) dialog.findViewById(R.id.call_phone_title_text_info);
        final TextView callPhoneExtensionNoInfo = (TextView) dialog.findViewById(R.id.call_phone_extension_no_text_info);
        final TextView callPhoneWhyUsePoints = (TextView) dialog.findViewById(R.id.call_phone_why_use_points_text_info);

        // The country code picks the NasCountryModel. When no model matches, every number lookup
        // below yields null and the tariff texts keep their layout defaults.
        final String countryCode = PhoneUtils.getCountryCode(view.getUiActivity());
        // Points only count when the profile is logged in and has enough points.
        // startCallFlowWithoutPoints clears the second flag to force the other branch.
        final boolean isLoggedWithPoints = profile.isLoggedIn() && profile.hasEnoughPoints();
        final boolean isLiveTV = user.isLiveTV();
        final boolean isLoggedIn = profile.isLoggedIn();
        // Despite its name, isUser holds user.isOperator(). Later calls pass !isUser to helpers
        // whose parameter is also named isUser, so that parameter is true for non-operator users.
        final boolean isUser = user.isOperator();
        final boolean isPremiumUser = profile.isPremium();
        final boolean isVerifiedUser = profile.isVerified();
        final NasCountryModel userCountryModel = nasModel.getCountryModel(countryCode);
        final boolean isLiveRoulette = user.isLiveRoulette();
        if (userCountryModel != null) {
            Log.i("NasCallflowPresenter", "userCountryModel: " + userCountryModel.getCountryCode());
        }

        // The tab state must be set before the number lookups below, because getCurrentStateNumber
        // treats a selected left tab as the VoIP tab.
        leftTabButton.setSelected(true);
        rightTabButton.setSelected(false);
        panelTitle.setVisibility(View.GONE);
        accountPinPanel.setVisibility(View.GONE);
        extensionNoPanel.setVisibility(View.VISIBLE);

        // LiveRoulette always hides the panel title and the extension panel. processTabSelection
        // repeats this rule after each tab switch.
        if (isLiveRoulette) {
            panelTitle.setVisibility(View.GONE);
            extensionNoPanel.setVisibility(View.GONE);
        }

        // Hide Info Icon
        if (!showLoginStates) {
            titleInfo.setVisibility(View.GONE);
        }

        // Must run before the lookups and the visibility branches. It clears CallFlags and
        // re-derives isMuted and isDialing, which this method and processTabSelection read
        // afterwards.
        updatePointsAvailability(userCountryModel, profile, isLiveRoulette);
        // The standard number passes !isUser, so for a non-operator user getCurrentStateNumber
        // replaces its choice with the nas_pn_prefix entry. The VIP lookup always passes false and
        // keeps the tree result.
        standardNumber = getCurrentStateNumber(userCountryModel, profile, isLoggedWithPoints, isLoggedIn, isLiveTV, (!isUser ? true : false), false, isLiveRoulette, isPremiumUser, isVerifiedUser);
        vipNumber = getCurrentStateNumber(userCountryModel, profile, isLoggedWithPoints, isLoggedIn, isLiveTV, false, true, isLiveRoulette, isPremiumUser, isVerifiedUser);

        // The title resource may hold a "--username--" placeholder; only its first occurrence is
        // replaced.
        String titleString = view.getUiActivity().getString(R.string.call_operator_phone_title);
        if (isLiveTV) {
            if (titleString.contains("--username--")) {
                // On LiveTV the placeholder becomes a fixed string resource, the VIP button is
                // shown, and the call-info icon toggles its explanatory text.
                titleString = titleString.replaceFirst("--username--", view.getUiActivity().getString(R.string.tv_on_screen_babe));
            }
            vipCallButton.setVisibility(View.VISIBLE);
            standardCallTitle.setText(view.getUiActivity().getString(R.string.call_operator_cheap_call));
            titleCallInfo.setVisibility(View.VISIBLE);
            titleCallInfo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    animateToggle(callPhoneTitleCallTextInfo);
                    if (isViewAttached()) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            if (titleString.contains("--username--")) {
                // Matcher.quoteReplacement keeps characters such as "$" or "\" in a profile name
                // from being read as group references by replaceFirst.
                titleString = titleString.replaceFirst("--username--", Matcher.quoteReplacement("" + user.getProfileName()));
            }
            // INVISIBLE keeps the icon's space in the layout, unlike GONE, and it also stops
            // responding to taps.
            titleCallInfo.setVisibility(View.INVISIBLE);
            titleCallInfo.setClickable(false);
        }

        title.setText(titleString);

        // The tabs and the title info icon depend on the points state and the recording flag, and
        // are hidden for non-operator users.
        setPanelVisibility(isLoggedWithPoints, !isUser, tabs, titleInfo);

        // Three layouts: logged in with points (VoIP or phone tabs), logged in without points, and
        // logged out (shortcode or 09 tabs in both of the last two).
        if (isLoggedWithPoints) {
            accountNumberText.setText(view.getUiActivity().getString(R.string.account_number) + " " + profile.getAccountId());
            accountPinText.setText(view.getUiActivity().getString(R.string.account_pin) + " " + profile.getAccountPin());

            leftTabText.setText(view.getUiActivity().getString(R.string.voip_call));
            rightTabText.setText(view.getUiActivity().getString(R.string.phone_call));

            // set VoIP subtitle
            if (leftTabButton.isSelected() && isUser) {
                voipTabSubtitle.setVisibility(View.VISIBLE);
            } else {
                voipTabSubtitle.setVisibility(View.GONE);
            }

            // When the network has no main number, the "don't use points" button is hidden, since
            // its path restarts the flow without points.
            NasNumberModel nasMainNumberNoPoints = getMainNumber(userCountryModel, profile, isLiveTV);
            if (nasMainNumberNoPoints == null) {
                bottomRightButton.setVisibility(View.GONE);
            }

            // isDialing is true when the network has a direct VoIP number; in that case, or on
            // LiveTV, the account and extension panels stay hidden.
            if (CallFlags.getInstance().isDialing() || isLiveTV) {
                accountPinPanel.setVisibility(View.GONE);
                extensionNoPanel.setVisibility(View.GONE);
                panelTitle.setVisibility(View.GONE);
            } else {
                if (isLiveRoulette) {
                    accountPinPanel.setVisibility(View.GONE);
                    extensionNoPanel.setVisibility(View.GONE);
                    panelTitle.setVisibility(View.GONE);
                } else {
                    accountPinPanel.setVisibility(View.VISIBLE);
                    extensionNoPanel.setVisibility(View.VISIBLE);
                    panelTitle.setVisibility(View.VISIBLE);
                }
            }

            bottomTextTitle.setVisibility(View.GONE);

            callPhoneTitleTextInfo.setText(R.string.info_voip_vs_call_body);

            // Operators see VoIP icons on the default left tab; other users see phone-call icons.
            if (isUser) {
                standardCallImage.setImageResource(R.drawable.icon_voip);
                vipCallImage.setImageResource(R.drawable.icon_voip_tv);
            } else {
                standardCallImage.setImageResource(R.drawable.icon_phone_call);
                vipCallImage.setImageResource(R.drawable.icon_phone_call_tv);
            }

            bottomLeftButton.setText(view.getUiActivity().getString(R.string.call_operator_topup_points));
            bottomRightButton.setText(view.getUiActivity().getString(R.string.call_operator_dont_use_points));

        } else if (isLoggedIn) {
            accountNumberText.setText(view.getUiActivity().getString(R.string.account_number) + " " + profile.getAccountId());
            accountPinText.setText(view.getUiActivity().getString(R.string.account_pin) + " " + profile.getAccountPin());

            leftTabText.setText(view.getUiActivity().getString(R.string.shortcode));
            rightTabText.setText(view.getUiActivity().getString(R.string.number_09));

            NasNumberModel nasMainNumberNoPoints = getMainNumber(userCountryModel, profile, isLiveTV);
            // For an operator without a main number the method returns before any listener is
            // attached or the call dialog is shown; only the points-info dialog appears.
            if (nasMainNumberNoPoints == null && isUser) {
                showPointsInfoDialog(profile, user, isLiveTV);
                return;
            }

            bottomTextTitle.setText(view.getUiActivity().getString(R.string.call_operator_logged_in_info));

            callPhoneTitleTextInfo.setText(R.string.info_shortcode_vs_09_body);
            // isRecording comes from the shared CallFlags and picks mobile-style icons over
            // phone-call icons.
            if (CallFlags.getInstance().isRecording()) {
                standardCallImage.setImageResource(R.drawable.icon_mobile_call);
                vipCallImage.setImageResource(R.drawable.icon_mobile_call_tv);
            } else {
                standardCallImage.setImageResource(R.drawable.icon_phone_call);
                vipCallImage.setImageResource(R.drawable.icon_phone_call_tv);
            }

            bottomLeftButton.setText(view.getUiActivity().getString(R.string.call_operator_more_info_button));
            bottomRightButton.setText(view.getUiActivity().getString(R.string.call_operator_purchase_points));
            bottomRightButton.setBackgroundResource(R.drawable.btn_footer_promo_selector);
            bottomRightButton.setTextColor(view.getUiActivity().getResources().getColor(R.color.white));

            // Padding comes from a string resource, falling back to 10
            int padding = 10;
            try {
                String paddingString = view.getUiActivity().getString(R.string.dynamic_button_padding);
                padding = Integer.parseInt(paddingString);
            } catch (Exception e) {

            }
            bottomRightButton.setPadding(padding, padding, padding, padding);
        } else {
            leftTabText.setText(view.getUiActivity().getString(R.string.shortcode));
            rightTabText.setText(view.getUiActivity().getString(R.string.number_09));

            NasNumberModel nasMainNumberNoPoints = getMainNumber(userCountryModel, profile, isLiveTV);
            if (nasMainNumberNoPoints == null && isUser) {
                showPointsInfoDialog(profile, user, isLiveTV);
                return;
            }

            bottomTextTitle.setText(view.getUiActivity().getString(R.string.call_operator_not_logged_in_info));

            callPhoneTitleTextInfo.setText(R.string.info_shortcode_vs_09_body);
            if (CallFlags.getInstance().isRecording()) {
                standardCallImage.setImageResource(R.drawable.icon_mobile_call);
                vipCallImage.setImageResource(R.drawable.icon_mobile_call_tv);
            } else {
                standardCallImage.setImageResource(R.drawable.icon_phone_call);
                vipCallImage.setImageResource(R.drawable.icon_phone_call_tv);
            }

            bottomLeftButton.setText(view.getUiActivity().getString(R.string.call_operator_more_info_button));
            bottomRightButton.setText(view.getUiActivity().getString(R.string.call_operator_join_login));
            bottomRightButton.setBackgroundResource(R.drawable.btn_footer_promo_selector);
            bottomRightButton.setTextColor(view.getUiActivity().getResources().getColor(R.color.white));
            bottomRightButton.setPadding(10, 10, 10, 10);
        }

        // The extension text joins the profile name, a resource string, a space and the operator
        // live code.
        extensionNoText.setText(user.getProfileName() + view.getUiActivity().getString(R.string.extension_no_panel) + " " + user.getOperatorLiveCode());
        // The standard tariff falls back to an empty string so a missing tariff clears the field
        // instead of showing "null".
        if (standardNumber != null) {
            standardCallTariffText.setText(standardNumber.getCostCurrencyRate());
            String tariff = standardNumber.getTariff();
            if (tariff == null) {
                tariff = "";
            }
            tariffText.setText(tariff);
        }
        if (vipNumber != null) {
            vipCallTariffText.setText(vipNumber.getCostCurrencyRate());
        }

        // Text Standard Call TV for International Users
        if (!isUser) {
            TextView internationalUserTvCall = (TextView) dialog.findViewById(R.id.text_standard_user_international_call);
            if (countryCode != null && !countryCode.equalsIgnoreCase("GB")) {
                internationalUserTvCall.setVisibility(View.VISIBLE);
            }

            bottomSection.setVisibility(View.GONE);

        /* Do not display account no. & pin */
            accountNumberText.setVisibility(View.GONE);
            accountPinText.setVisibility(View.GONE);
            accountPinPanel.setVisibility(View.GONE);
            extensionNoPanel.setVisibility(View.GONE);
            panelTitle.setVisibility(View.GONE);

        }

        // Cruzr users outside the UK lose the bottom buttons, and every Cruzr user loses the
        // extension panel.
        if (profile.isCruzrUser() && !isInUk(view.getUiActivity())) {
            bottomSection.setVisibility(View.GONE);
        }

        if (profile.isCruzrUser()) {
            extensionNoPanel.setVisibility(View.GONE);
        }

        // Each info icon toggles its own explanation text with the slide animation, then notifies
        // the attached view through a different NasView method.
        titleInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                animateToggle(callPhoneTitleTextInfo);
                if (isViewAttached()) {
                    view.showMessage();
                }
            }
        });

        accountPinInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                animateToggle(callPhonePinTextInfo);
                if (isViewAttached()) {
                    view.finishView();
                }
            }
        });

        extensionNoInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateToggle(callPhoneExtensionNoInfo);
                if (isViewAttached()) {
                    view.clearSession();
                }
            }
        });

        // Each tab acts only when it is not already selected. It collapses all five info texts,
        // then lets processTabSelection flip the selection and reselect the numbers, so the tapped
        // tab ends up selected.
        leftTabButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    callPhonePinTextInfo.setVisibility(View.GONE);
                    callPhoneExtensionNoInfo.setVisibility(View.GONE);
                    callPhoneTitleTextInfo.setVisibility(View.GONE);
                    callPhoneWhyUsePoints.setVisibility(View.GONE);
                    callPhoneTitleCallTextInfo.setVisibility(View.GONE);
                    processTabSelection(userCountryModel, profile, isLoggedWithPoints, isLoggedIn, isLiveTV, isLiveRoulette, isPremiumUser, isVerifiedUser, isPhone, !isUser);
                }
            }
        });

        rightTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {

                    callPhonePinTextInfo.setVisibility(View.GONE);
                    callPhoneExtensionNoInfo.setVisibility(View.GONE);
                    callPhoneTitleTextInfo.setVisibility(View.GONE);
                    callPhoneWhyUsePoints.setVisibility(View.GONE);
                    callPhoneTitleCallTextInfo.setVisibility(View.GONE);
                    processTabSelection(userCountryModel, profile, isLoggedWithPoints, isLoggedIn, isLiveTV, isLiveRoulette, isPremiumUser, isVerifiedUser, isPhone, !isUser);
                }
            }
        });

        // With points, the left button goes back and closes the dialog. Without points, both login
        // states show the why-use-points text and notify the view, leaving the dialog open.
        bottomLeftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isLoggedWithPoints) {
                    if (isViewAttached()) {
                        view.onBackPressed();
                    }
                    dialog.dismiss();
                } else {
                    if (isLoggedIn) {
                        callPhoneWhyUsePoints.setText(R.string.info_why_use_points_body);
                        animateToggle(callPhoneWhyUsePoints);
                        if (isViewAttached()) {
                            view.showPointsInfo();
                        }
                    } else {
                        callPhoneWhyUsePoints.setText(R.string.info_why_use_points_body);
                        animateToggle(callPhoneWhyUsePoints);
                        if (isViewAttached()) {
                            view.showPointsInfo();
                        }
                    }
                }
            }
        });

        // With points, this restarts the flow without points in a new dialog. Otherwise logged-in
        // users go back and logged-out users trigger refreshView. In all cases the current dialog
        // is dismissed.
        bottomRightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isLoggedWithPoints) {
                    if (isViewAttached()) {
                        startCallFlowWithoutPoints(nasModel, user, profile, listener);
                    }
                } else {
                    if (isLoggedIn) {
                        if (isViewAttached()) {
                            view.onBackPressed();
                        }
                    } else {
                        if (isViewAttached()) {
                            view.refreshView();
                        }
                    }
                }
                dialog.dismiss();
            }
        });

        // The standardNumber field is read at tap time, so it reflects the latest tab. A number
        // code containing "VOIP" is handed to the view as a non-VIP number; anything else is
        // dialled through callNasNumber. A null number leaves the dialog open.
        standardCallButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (standardNumber != null) {
                    final String numberCode = standardNumber.getNumberCode();
                    if (numberCode.contains("VOIP")) {
                        Log.d("NasCallflowPresenter", "Voip number: " + numberCode);
                        if (isViewAttached()) {
                            view.showNumber(standardNumber, user.getProfileName(), user.getOperatorLiveCode(), user.getThumbnailPath(), isLiveTV, false);
                        }
                    } else {
                        callNasNumber(standardNumber, profile, user);
                    }
                    dialog.dismiss();

                } else {
                    Log.e("NasCallflowPresenter", "NasStandardNumber is NULL");
                }

            }
        });

        // The VIP button gets a listener only on LiveTV; otherwise tapping it does nothing. Its
        // flow mirrors the standard button with isVip set to true, but it logs nothing when no VIP
        // number exists.
        if (isLiveTV) {
            vipCallButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (vipNumber != null) {
                        if (vipNumber.getNumberCode().contains("VOIP")) {
                            if (isViewAttached()) {
                                view.showNumber(vipNumber, user.getProfileName(), user.getOperatorLiveCode(), user.getThumbnailPath(), isLiveTV, true);
                            }
                        } else {
                            callNasNumber(vipNumber, profile, user);
                        }
                        dialog.dismiss();
                    }
                }
            });
        }

        // Without login states the info texts collapse, the left tab is hidden, and
        // processTabSelection runs once to switch to the right-hand (non-VoIP) tab and reselect
        // both numbers. onProfileLoaded never takes this path because it always passes true.
        if (!showLoginStates) {
            callPhonePinTextInfo.setVisibility(View.GONE);
            callPhoneExtensionNoInfo.setVisibility(View.GONE);
            callPhoneTitleTextInfo.setVisibility(View.GONE);
            callPhoneWhyUsePoints.setVisibility(View.GONE);
            callPhoneTitleCallTextInfo.setVisibility(View.GONE);
            leftTabButton.setVisibility(View.GONE);
            processTabSelection(userCountryModel, profile, isLoggedWithPoints, isLoggedIn, isLiveTV, isLiveRoulette, isPremiumUser, isVerifiedUser, isPhone, !isUser);
        }

        dialog.show();
    }

    /**
     * Builds the daypass dialog with three actions: buy by call, buy by SMS, or call directly. The
     * dialog is shown only when the user's country model exists and has networks; otherwise the
     * method ends with nothing displayed.
     */
    @Override
    public void onProfileSaved(final NasModel nasModel, final NasUserProfileModel profile, final NasParserListener listener) {
        Log.d("NasCallflowPresenter", "startDaypassFlow");
        final Dialog dialog = new Dialog(view.getUiActivity(), R.style.Theme_CustomDialogTheme);
        dialog.setContentView(R.layout.nas_daypass);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                if (isViewAttached()) {
                    view.showProgress();
                }
            }
        });
        // Adapt width according to screen size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        view.getUiActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Uses the same sizing rule as the call-flow dialog: screen width minus 20 pixels, with
        // wrapped height.
        int adaptiveWidth = displayMetrics.widthPixels - 20;

        LinearLayout rootLayout = (LinearLayout) dialog.findViewById(R.id.root_daypass);
        LayoutParams rootLayoutParams = rootLayout.getLayoutParams();
        rootLayoutParams.width = adaptiveWidth;
        rootLayoutParams.height = LayoutParams.WRAP_CONTENT;
        rootLayout.setLayoutParams(rootLayoutParams);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        ImageView infoImge = (ImageView) dialog.findViewById(R.id.title_info);
        LinearLayout buyCallButton = (LinearLayout) dialog.findViewById(R.id.btn_call_to_buy);
        LinearLayout sendSmsButton = (LinearLayout) dialog.findViewById(R.id.btn_send_sms);
        LinearLayout callDaypassButton = (LinearLayout) dialog.findViewById(R.id.btn_call_daypass);
        TextView daypassTariff = (TextView) dialog.findViewById(R.id.tariff);

        final TextView callPhoneTitleTextInfo = (TextView) dialog.findViewById(R.id.call_phone_title_text_info);

        String titleString = view.getUiActivity().getString(R.string.call_operator_phone_title);
        if (titleString.contains("--username--")) {
            titleString = titleString.replaceFirst("--username--", view.getUiActivity().getString(R.string.daypass));
        }
        title.setText(titleString);

        // The info icon is hidden but still wired, so it only toggles the text if something makes
        // it visible again.
        infoImge.setVisibility(View.GONE);
        infoImge.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                animateToggle(callPhoneTitleTextInfo);
            }
        });

        final String countryCode = PhoneUtils.getCountryCode(view.getUiActivity());
        NasCountryModel userCountryModel = nasModel.getCountryModel(countryCode);
        if (userCountryModel != null) {
            if (userCountryModel.hasNasNetworks()) {
                // All three daypass numbers are looked up by resource-string name in the profile's
                // selected network. Any of them may be null, and each button checks its own.
                NasNetworkModel nasNetworkModel = userCountryModel.getNasNetworkModel(profile.getSelectedNetwork());

                final NasNumberModel buyNumber = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_daypass_buy2call));
                final NasNumberModel smsNumber = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_daypass_sms));
                final NasNumberModel callNumber = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_daypass_call));

                // Buying needs a non-empty dial string and goes through a confirmation with type 2
                // (call). The daypass dialog is dismissed whether or not confirmation is offered.
                buyCallButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (buyNumber != null) {
                            String buyDialNumber = buyNumber.getDial();
                            if (buyDialNumber != null && buyDialNumber.length() > 0) {
                                showConfirmDialog(2, view.getUiActivity().getString(R.string.daypass), view.getUiActivity().getString(R.string.daypass_phone_confirmation), view.getUiActivity().getString(R.string.yes), view.getUiActivity().getString(R.string.no), buyNumber);
                            }
                        }
                        dialog.dismiss();
                    }
                });

                // SMS needs both shortcode and keyword; without them the user sees a short "Error"
                // toast. Either way the daypass dialog closes.
                sendSmsButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (smsNumber != null && smsNumber.hasShortcodeAndKeyword()) {
                            showConfirmDialog(1, view.getUiActivity().getString(R.string.daypass), view.getUiActivity().getString(R.string.daypass_sms_confirmation), view.getUiActivity().getString(R.string.yes), view.getUiActivity().getString(R.string.no), smsNumber);
                        } else {
                            Toast.makeText(view.getUiActivity(), "Error", Toast.LENGTH_SHORT).show();
                            Log.e("NasCallflowPresenter", "shortcode or keyword missing!");
                        }
                        dialog.dismiss();
                    }
                });

                // Unlike the buy action, the daypass call starts at once with no confirmation
                // step.
                callDaypassButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (callNumber != null) {
                            String callDialNumber = callNumber.getDial();
                            if (callDialNumber != null && callDialNumber.length() > 0) {
                                startPhoneCall(callDialNumber, callNumber);
                            }
                        }
                        dialog.dismiss();
                    }
                });

                // A missing number or tariff clears the tariff text.
                if (callNumber != null && callNumber.getTariff() != null) {
                    daypassTariff.setText(callNumber.getTariff());
                } else {
                    daypassTariff.setText("");
                }

                dialog.show();
            }
        }
    }

    /**
     * Flips the tab selection and re-applies the matching icons, panels and numbers. The flip is
     * decided by which tab is currently selected, not by which one was tapped. The isUser
     * parameter receives the caller's !isUser, so it is true for non-operator users.
     */
    private void processTabSelection(NasCountryModel userCountryModel, NasUserProfileModel profile, boolean isLoggedWithPoints, boolean isLoggedIn, boolean isLiveTV, boolean isLiveRoulette, boolean isPremiumUser, boolean isVerifiedUser, boolean isPhone, boolean isUser) {

        Log.d("NasCallflowPresenter", "processTabSelection, is Phone " + isPhone);
        // After onComplete the tabs keep their previous state, since no view activity is available
        // for strings.
        if (!isViewAttached()) {
            return;
        }

        // Left to right: the right tab stands for the non-VoIP state in getCurrentStateNumber.
        if (leftTabButton.isSelected()) {
            leftTabButton.setSelected(false);
            rightTabButton.setSelected(true);
            leftTabText.setBackgroundResource(R.drawable.empty);
            rightTabText.setBackgroundResource(R.drawable.subtab_underline);

            // Without telephony, the right tab swaps the call button for a panel that shows the
            // number and rate to dial by hand.
            if (!isPhone) {
                titleCallText.setText(view.getUiActivity().getString(R.string.call_operator_connect_now_dial));
                standardCallButton.setVisibility(View.GONE);
                nonPhoneStandardCallPanel.setVisibility(View.VISIBLE);
            }

            if (isLoggedWithPoints) {

                voipTabSubtitle.setVisibility(View.GONE);

                standardCallImage.setImageResource(R.drawable.icon_phone_call);
                vipCallImage.setImageResource(R.drawable.icon_phone_call_tv);

                // isMuted is true when a direct-redeem number exists and the profile has a mobile
                // number (or, for LiveRoulette, when the profile is verified). With it set, a
                // phone hides the account panel for non-Cruzr users only.
                if (CallFlags.getInstance().isMuted()) {

                    extensionNoPanel.setVisibility(View.VISIBLE);

                    // Special handling for Cruzr Users
                    if (isPhone && !profile.isCruzrUser()) {
                        accountPinPanel.setVisibility(View.GONE);
                        panelTitle.setVisibility(View.GONE);
                    } else {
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
            // Right to left: the call button and the "nas phone" subtitle come back and the
            // non-phone panel is hidden.
            rightTabButton.setSelected(false);
            leftTabButton.setSelected(true);
            leftTabText.setBackgroundResource(R.drawable.subtab_underline);
            rightTabText.setBackgroundResource(R.drawable.empty);

            titleCallText.setText(view.getUiActivity().getString(R.string.call_operator_nas_phone_subtitle));
            standardCallButton.setVisibility(View.VISIBLE);
            nonPhoneStandardCallPanel.setVisibility(View.GONE);

            if (isLoggedWithPoints) {

                voipTabSubtitle.setVisibility(View.VISIBLE);

                standardCallImage.setImageResource(R.drawable.icon_voip);
                vipCallImage.setImageResource(R.drawable.icon_voip_tv);
                // The same panel rule as startCallFlow's points branch: a direct VoIP number or
                // LiveTV hides the account panels, and LiveRoulette hides them as well.
                if (CallFlags.getInstance().isDialing() || isLiveTV) {
                    accountPinPanel.setVisibility(View.GONE);
                    extensionNoPanel.setVisibility(View.GONE);
                    panelTitle.setVisibility(View.GONE);
                } else {
                    if (isLiveRoulette) {
                        panelTitle.setVisibility(View.GONE);
                        accountPinPanel.setVisibility(View.GONE);
                        extensionNoPanel.setVisibility(View.GONE);
                    } else {
                        panelTitle.setVisibility(View.VISIBLE);
                        accountPinPanel.setVisibility(View.VISIBLE);
                        extensionNoPanel.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                standardCallImage.setImageResource(R.drawable.icon_mobile_call);
                vipCallImage.setImageResource(R.drawable.icon_mobile_call_tv);
            }
        }

        if (isLiveRoulette) {
            panelTitle.setVisibility(View.GONE);
            extensionNoPanel.setVisibility(View.GONE);
        }

        // Runs after the flip, so the lookup sees the new tab state. The standard number again
        // gets the nas_pn_prefix override for non-operator users.
        standardNumber = getCurrentStateNumber(userCountryModel, profile, isLoggedWithPoints, isLoggedIn, isLiveTV, (isUser) ? true : false, false, isLiveRoulette, isPremiumUser, isVerifiedUser);
        vipNumber = getCurrentStateNumber(userCountryModel, profile, isLoggedWithPoints, isLoggedIn, isLiveTV, false, true, isLiveRoulette, isPremiumUser, isVerifiedUser);
        // Tariff texts are updated only when a number exists. A null result leaves the previous
        // tab's text in place.
        if (standardNumber != null) {
            Log.i("NasCallflowPresenter", "Nas Standard number is NOT NULL");
            standardCallTariffText.setText(standardNumber.getCostCurrencyRate());
            String tariff = standardNumber.getTariff();
            if (tariff == null) {
                tariff = "";
            }
            tariffText.setText(tariff);
        }

        if (vipNumber != null) {
            Log.i("NasCallflowPresenter", "Nas VIP number is NOT NULL");
            vipCallTariffText.setText(vipNumber.getCostCurrencyRate());
        }

        // Here !isUser is true for operators. Cruzr operators outside the UK without points lose
        // the standard call button and its rate.
        if (profile.isCruzrUser() && !isInUk(view.getUiActivity()) && !isLoggedWithPoints && !isUser) {
            standardCallButton.setVisibility(View.GONE);
            standardCallTariffText.setText("");
        }

        // Without telephony, the manual-dial panel shows the dial string and a prefixed rate
        // whenever the standard number provides them.
        if (!isPhone) {
            if (standardNumber != null && standardNumber.hasDialNumber()) {
                nonPhoneStandardCallText.setText(standardNumber.getDial());
            }
            if (standardNumber != null && standardNumber.getCostCurrencyRate() != null) {
                nonPhoneStandardCallTariffText.setText(view.getUiActivity().getString(R.string.call_operator_non_phone_rate) + " " + standardNumber.getCostCurrencyRate());
            }

        }

        // Cruzr non-operator users never see account or extension details. Every Cruzr user loses
        // the extension panel, as in startCallFlow.
        if (isUser && profile.isCruzrUser()) {
            accountPinPanel.setVisibility(View.GONE);
            extensionNoPanel.setVisibility(View.GONE);
            panelTitle.setVisibility(View.GONE);
        }

        // Special handling for Cruzr Users
        if (profile.isCruzrUser()) {
            extensionNoPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Dials a NAS number that has a dial string. For non-operator users with a mobile number, the
     * mobile number minus its first character is appended; for example, a dial string "12345" and
     * a mobile number "0789" give "12345789". Numbers without a dial string are ignored.
     */
    public void callNasNumber(NasNumberModel number, NasUserProfileModel profile, NasUserModel user) {
        Log.d("NasCallflowPresenter", "call nas number");
        if (number != null && number.hasDialNumber()) {
            Log.d("NasCallflowPresenter", "Code: " + number.getNumberCode());
            String callDialNumberStandardLegacy = number.getDial();
            Log.d("NasCallflowPresenter", "Number Dial: " + number.getDial());
            String dialStandard = new String(callDialNumberStandardLegacy);
            if (dialStandard.length() > 3) {
                dialStandard.substring(0, 3);
            }
            if (!user.isOperator()) {
                if (profile != null) {
                    if (profile.hasMobileNumber()) {
                        callDialNumberStandardLegacy += profile.getMobileNumber().substring(1);
                    }
                }
            }
            Log.d("NasCallflowPresenter", "Tel " + callDialNumberStandardLegacy);
            startPhoneCall(callDialNumberStandardLegacy, number);
        }
    }

    /**
     * Chooses a number by resource-string name through a decision tree: with or without points,
     * then VoIP (left tab) or phone tab, then LiveTV and VIP, LiveRoulette with premium or
     * verified status, and fallbacks. It returns null when there is no country model, no networks,
     * or no matching name. Setting isUser replaces the result with the nas_pn_prefix entry.
     */
    private NasNumberModel getCurrentStateNumber(NasCountryModel userCountryModel, NasUserProfileModel profile, boolean isLoggedWithPoints, boolean isLoggedIn, boolean isLiveTV, boolean isUser, boolean isVip, boolean isLiveRoulette, boolean isPremiumUser, boolean isVerifiedUser) {
        Log.i("NasCallflowPresenter", "************************** getCurrentStateNumber: \n" +
                "isLoggedInWithPoints: " + isLoggedWithPoints + "\n" + "isLoggedIn: " + isLoggedIn + "\n" +
                "isLiveTV: " + isLiveTV + "\n" + "isLiveRoulette: " + isLiveRoulette + "\n" + "isUser: " + isUser + "\n" +
                "isVip: " + isVip + "\n" + "isVerifiedUser: " + isVerifiedUser + "\n" + "isPremiumUser: " + isPremiumUser + "\n");
        NasNumberModel number = null;
        // The tab state is read from the shared field, so callers must set or flip the selection
        // before calling.
        boolean isVoip = leftTabButton.isSelected();
        if (userCountryModel != null) {
            if (userCountryModel.hasNasNetworks()) {
                NasNetworkModel nasNetworkModel = userCountryModel.getNasNetworkModel(profile.getSelectedNetwork());
                Log.i("NasCallflowPresenter", "NasNetwork: " + nasNetworkModel.getNetworkName());
                if (isLoggedWithPoints) {
                    // With points on the VoIP tab: LiveTV picks the VIP or standard IAX VoIP
                    // entry, and LiveRoulette picks free for premium users and paid for the rest.
                    // Otherwise direct VoIP is used, falling back to the general VoIP entry.
                    if (isVoip) {
                        if (isLiveTV) {
                            if (isVip) {
                                number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_mobile_iaxvoip_tv_vip_call));
                            } else {
                                number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_mobile_iaxvoip_tv_strand_call));
                            }
                        } else {
                            if (isLiveRoulette) {
                                if (isPremiumUser) {
                                    number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_voipiax_free));
                                } else {
                                    number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_voipiax_paid));
                                }
                            } else {
                                number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_voip_direct));
                                if (number == null) {
                                    number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_voip_general));
                                }
                            }
                        }
                    } else {
                        // With points on the phone tab, LiveTV chooses between the VIP and
                        // standard redeem entries.
                        if (isLiveTV) {
                            if (isVip) {
                                number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_ltv_vip_redeem));
                            } else {
                                number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_ltv_redeem));
                            }
                        } else {
                            if (isLiveRoulette) {
                                // For LiveRoulette, verified users try the direct-redeem entry and
                                // fall back to main redeem; unverified users go straight to main
                                // redeem.
                                if (isVerifiedUser) {
                                    number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_direct_redeem));
                                    if (number == null) {
                                        number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_main_redeem));
                                    }
                                    if (!isLoggedWithPoints) {
                                        if (profile.isCruzrUser()) {
                                            number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_main));
                                        }
                                    }
                                } else {
                                    number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_main_redeem));
                                    if (!isLoggedWithPoints) {
                                        if (profile.isCruzrUser()) {
                                            number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_main));
                                        }
                                    }
                                }
                            } else {
                                // Direct redeem is kept only for profiles with a mobile number,
                                // because callNasNumber appends that number. Otherwise, or when no
                                // direct-redeem entry exists, main redeem is used.
                                number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_direct_redeem));
                                if (number != null) {
                                    if (!profile.hasMobileNumber()) {
                                        number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_main_redeem));
                                    }
                                } else {
                                    number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_main_redeem));
                                }
                                if (isLiveRoulette && !isLoggedWithPoints) {
                                    if (profile.isCruzrUser()) {
                                        number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_main));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without points both tabs resolve the same names: the LiveTV VIP or main
                    // entry on LiveTV, and nas_main otherwise. The tab choice therefore does not
                    // change the number here.
                    if (isVoip) {
                        if (isLiveTV) {
                            if (isVip) {
                                number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_ltv_vip));
                            } else {
                                number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_ltv_main));
                            }
                        } else {
                            number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_main));
                            if (number == null) {
                                number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_main));
                            }
                        }
                    } else {
                        if (isLiveTV) {
                            if (isVip) {
                                number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_ltv_vip));
                            } else {
                                number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_ltv_main));
                            }
                        } else {
                            number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_main));
                            if (number == null) {
                                number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_main));
                            }
                        }
                    }
                }

                // The override replaces whatever the tree chose, even with null. When the prefix
                // entry is missing, every number code in the network is logged to show what the
                // network offers.
                if (isUser) {
                    Log.i("NasCallflowPresenter", "NasStandardNumber, isUser: true");
                    number = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_pn_prefix));
                    if (number != null) {
                        Log.i("NasCallflowPresenter", "NasStandardNumber, " + number.getDial());
                    } else {
                        List<NasNumberModel> list = nasNetworkModel.getNasNumbers();
                        for (NasNumberModel nasNumberModel : list) {
                            Log.e("NasCallflowPresenter", "NAS NUMBER: " + nasNumberModel.getNumberCode());
                        }
                    }
                }
            }
        }
        return number;
    }

    /**
     * Without points, the tabs and the title info icon show only while CallFlags records
     * recording. The isUser flag (the caller's !isUser) then hides both regardless. With points,
     * operators keep the layout defaults.
     */
    private void setPanelVisibility(boolean isLoggedWithPoints, boolean isUser, LinearLayout tabs, ImageView titleInfo) {
        if (!isLoggedWithPoints) {
            if (!CallFlags.getInstance().isRecording()) {
                tabs.setVisibility(View.GONE);
                titleInfo.setVisibility(View.GONE);
            } else {
                tabs.setVisibility(View.VISIBLE);
                titleInfo.setVisibility(View.VISIBLE);
            }
        }

        if (isUser) {
            tabs.setVisibility(View.GONE);
            titleInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Resets CallFlags and re-derives it from the user's network. A missing country model or
     * network list leaves every flag cleared, so later isMuted and isDialing checks read false.
     */
    private void updatePointsAvailability(NasCountryModel userCountryModel, NasUserProfileModel profile, boolean isLiveRoulette) {
        CallFlags callFlags = CallFlags.getInstance();
        callFlags.clearAll();
        if (userCountryModel != null) {
            if (userCountryModel.hasNasNetworks()) {
                NasNetworkModel nasNetworkModel = userCountryModel.getNasNetworkModel(profile.getSelectedNetwork());
                NasNumberModel redeemNumberByName = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_direct_redeem));
                // isMuted means a direct-redeem number exists and the profile has a mobile number.
                // For LiveRoulette the verification state alone replaces that result.
                callFlags.setMuted((redeemNumberByName != null && profile.hasMobileNumber()));

                if (isLiveRoulette) {
                    callFlags.setMuted(profile.isVerified());
                }

                NasNumberModel voipNumberByName = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_voip_direct));
                // isDialing marks that the network offers a direct VoIP number. Both dialog
                // builders use it to hide the account panels on the VoIP tab.
                callFlags.setDialing((voipNumberByName != null));
                Log.d("NasCallflowPresenter", "Has Redeem Direct: " + callFlags.isMuted() + "\nHas Voip Direct: " + callFlags.isDialing());
            }
        }
    }

    /**
     * Returns the LiveTV main entry on LiveTV and nas_main otherwise, or null without a country
     * model or networks. startCallFlow uses a null result to hide buttons or to switch to the
     * points-info dialog.
     */
    private NasNumberModel getMainNumber(NasCountryModel userCountryModel, NasUserProfileModel profile, boolean isLiveTV) {
        NasNumberModel nasMainNumber = null;
        if (userCountryModel != null) {
            if (userCountryModel.hasNasNetworks()) {
                NasNetworkModel nasNetworkModel = userCountryModel.getNasNetworkModel(profile.getSelectedNetwork());
                if (isLiveTV) {
                    nasMainNumber = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_ltv_main));
                } else {
                    nasMainNumber = nasNetworkModel.getNumberByName(view.getUiActivity().getString(R.string.nas_main));
                }
            }
        }

        return nasMainNumber;
    }

    /**
     * Shown instead of the call dialog when an operator has no main number. It offers purchase or
     * login, plus a points explanation. The title uses the same placeholder rule as startCallFlow,
     * with a null profile name becoming an empty string.
     */
    private void showPointsInfoDialog(final NasUserProfileModel profile, final NasUserModel user, boolean isLiveTV) {
        Log.d("NasCallflowPresenter", "showPointsInfoDialog");
        final Dialog dialog = new Dialog(view.getUiActivity(), R.style.Theme_CustomDialogTheme);
        dialog.setContentView(R.layout.nas_login_dialog);

        // Adapt width according to screen size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        view.getUiActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int adaptiveWidth = displayMetrics.widthPixels - 20;

        LinearLayout rootLayout = (LinearLayout) dialog.findViewById(R.id.root_layout);
        LayoutParams rootLayoutParams = rootLayout.getLayoutParams();
        rootLayoutParams.width = adaptiveWidth;
        rootLayoutParams.height = LayoutParams.WRAP_CONTENT;
        rootLayout.setLayoutParams(rootLayoutParams);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView subTitle = (TextView) dialog.findViewById(R.id.bottom_text_title);
        Button login = (Button) dialog.findViewById(R.id.btn_login);
        Button pointsInfo = (Button) dialog.findViewById(R.id.btn_points_info);
        final TextView callPhoneWhyUsePoints = (TextView) dialog.findViewById(R.id.call_phone_why_use_points_text_info);

        String titleString = view.getUiActivity().getString(R.string.call_operator_phone_title);
        if (isLiveTV) {
            if (titleString.contains("--username--")) {
                titleString = titleString.replaceFirst("--username--", view.getUiActivity().getString(R.string.tv_on_screen_babe));
            }
        } else {
            if (titleString.contains("--username--")) {
                String profileName = user.getProfileName();
                titleString = titleString.replaceFirst("--username--", Matcher.quoteReplacement(profileName == null ? "" : profileName));
            }
        }
        title.setText(titleString);

        if (profile.isLoggedIn()) {
            login.setText(view.getUiActivity().getString(R.string.call_operator_purchase_points));
            subTitle.setText(view.getUiActivity().getString(R.string.call_operator_international_buy_points_text));
        } else {
            login.setText(view.getUiActivity().getString(R.string.call_operator_join_login));
            subTitle.setText(view.getUiActivity().getString(R.string.call_operator_international_join_text));
        }

        // Logged-in users go back through the view and logged-out users trigger refreshView. The
        // dialog is dismissed even when the view is detached.
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isViewAttached()) {
                    if (profile.isLoggedIn()) {
                        view.onBackPressed();
                    } else {
                        view.refreshView();
                    }
                }
                dialog.dismiss();
            }
        });

        // Both branches set the same text and toggle it, and the dialog stays open.
        pointsInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (profile.isLoggedIn()) {
                    callPhoneWhyUsePoints.setText(R.string.info_why_use_points_body);
                    animateToggle(callPhoneWhyUsePoints);
                } else {
                    callPhoneWhyUsePoints.setText(R.string.info_why_use_points_body);
                    animateToggle(callPhoneWhyUsePoints);
                }
            }
        });

        dialog.show();
    }

    /**
     * Sets the enough-points flag to false on the shared profile object before restarting. The new
     * dialog and any later use of this profile then see it as logged in without points.
     */
    public void startCallFlowWithoutPoints(NasModel nasModel, NasUserModel user, NasUserProfileModel profile, NasParserListener listener) {
        profile.setHasEnoughPoints(false);
        startCallFlow(nasModel, user, profile, listener);
    }

    /**
     * Picks the slide-out animation for a visible view and the slide-in animation otherwise, and
     * starts it at once. The final visibility is applied 400 ms later on the calling thread's
     * looper. Until then getVisibility still returns the old value, so a second tap within that
     * window queues the same target again.
     */
    private void animateToggle(final TextView callPhoneTextInfo) {
        int visibility = View.GONE;
        Animation anim;
        if (callPhoneTextInfo.getVisibility() == View.VISIBLE) {
            visibility = View.GONE;
            anim = (Animation) AnimationUtils.loadAnimation(callPhoneTextInfo.getContext(), R.anim.push_out_from_top);
        } else {
            visibility = View.VISIBLE;
            anim = (Animation) AnimationUtils.loadAnimation(callPhoneTextInfo.getContext(), R.anim.push_in_from_top);
        }

        final int fVisibility = visibility;
        callPhoneTextInfo.startAnimation(anim);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                callPhoneTextInfo.setVisibility(fVisibility);
            }
        }, 400);
    }

    /**
     * Operators dial the code directly. Other users get the manual-dial dialog, with no number
     * model and so without a tariff line.
     */
    @Override
    public void onMessage(String dialCode, boolean isUserOperator) {
        if (isUserOperator) {
            startPhoneCall(dialCode, null);
        } else {
            showManualDialDialog(dialCode, null);
        }
    }

    /**
     * Needs an attached view, otherwise it only logs. With telephony and permission it places the
     * call with ACTION_CALL (request code 30). Any exception falls back to ACTION_DIAL, which
     * opens the dialer pre-filled without calling. Without permission it goes straight to
     * ACTION_DIAL, and without telephony it shows the manual-dial dialog.
     */
    @SuppressLint("android.permission.CALL_PHONE")
    public void startPhoneCall(String dialNumber, NasNumberModel number) {
        if (isViewAttached()) {
            boolean hasTelephony = PhoneUtils.hasTelephony(view.getUiActivity());
            Log.e("NasCallflowPresenter", "has Telephony capabilities: " + hasTelephony + "\n" +
                    "hasCallPermission: " + hasCallPermission);
            if (hasTelephony) {
                if (hasCallPermission) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dialNumber));
                        view.getUiActivity().startActivityForResult(intent, 30);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dialNumber));
                        view.getUiActivity().startActivity(callIntent);
                    }
                } else {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dialNumber));
                    view.getUiActivity().startActivity(callIntent);
                }
            } else {
                showManualDialDialog(dialNumber, number);
            }
        } else {
            Log.e("NasCallflowPresenter", "startPhoneCall: View not attached");
        }
    }

    /**
     * Builds a body of the instructions, a blank line, the number and an optional tariff. It shows
     * the body with a single OK button (type -1, so OK only closes) and copies the bare number to
     * the clipboard. The number model is not passed on to showConfirmDialog, so the tariff appears
     * only once.
     */
    public void showManualDialDialog(String dialNumber, NasNumberModel number) {
        String messageFull = view.getUiActivity().getString(R.string.tablet_call_handling_body) + "\n\n" + dialNumber;

        if (number != null && number.getTariff() != null) {
            messageFull += "\n\n" + number.getTariff();
        }

        // we need dial number combined with tariff here
        showConfirmDialog(-1, view.getUiActivity().getString(R.string.phone_number), messageFull, view.getUiActivity().getString(R.string.ok), null, null);

        // copy to clipboard
        android.text.ClipboardManager clipBoard = (android.text.ClipboardManager) view.getUiActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipBoard.setText(dialNumber);
    }

    // nasType: 1 sends the shortcode SMS, 2 starts a call, anything else only closes the dialog
    private void showConfirmDialog(final int nasType, String title, final String message, String positiveButtonText, String negativeButtonText, final NasNumberModel number) {
        // The dialog is created first and configured afterwards. When the number has a tariff it
        // is appended after a blank line. Type 2 dials number.getDial(), so callers that use it
        // must pass a number. A null negative text leaves only the positive button.
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getUiActivity());
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(title);
        if (number != null && number.getTariff() != null) {
            alertDialog.setMessage(message + "\n\n" + number.getTariff());
        } else {
            alertDialog.setMessage(message);
        }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (nasType == 1) {
                    sendShortcodeSms(number);
                } else if (nasType == 2) {
                    startPhoneCall(number.getDial(), number);

                }
                dialog.dismiss();
            }
        });

        if (negativeButtonText != null) {
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        alertDialog.show();
    }

    /**
     * Sends the keyword as the message body to the shortcode. The sent and delivery intents are
     * null, so the "message sent" toast only confirms the hand-off to SmsManager. Without
     * telephony nothing is sent and the user gets no feedback.
     */
    public void sendShortcodeSms(NasNumberModel nasNumber) {
        String message = nasNumber.getKeyword();
        String dialNumber = nasNumber.getShortcode();
        boolean hasTelephony = PhoneUtils.hasTelephony(view.getUiActivity());
        Log.d("NasCallflowPresenter", "has Telephony capabilities: " + hasTelephony);
        if (hasTelephony) {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(dialNumber, null, message, null, null);
            String titleMessageSent = view.getUiActivity().getResources().getString(R.string.message_sent);
            Toast.makeText(view.getUiActivity(), titleMessageSent, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares the detected country code with "GB" ignoring case. A null or empty code counts as
     * outside the UK.
     */
    public static boolean isInUk(Context context) {
        String countryCode = PhoneUtils.getCountryCode(context);
        return (countryCode != null && countryCode.length() > 0 && countryCode.equalsIgnoreCase("GB"));
    }
}
