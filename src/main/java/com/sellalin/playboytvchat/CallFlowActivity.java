/*
 * Shows how to reach one operator, passed in as a serialized UserModel extra, by phone, by
 * redemption line or by VoIP. onCreate fills the header and queues the operator's large photo with
 * FileObjectCache; when the file arrives, onFileCached draws it on the UI thread and remembers its
 * path for the VoIP screen. onResume rebuilds the call options through onRegistered each time the
 * screen comes to the front: a logged-out user is sent to login, otherwise numbers and tariffs are
 * looked up in the NAS model by network code and number name. attemptVoipCall launches
 * VoipPhoneActivity when VoipServiceModel is valid and otherwise requests the service document
 * again.
 */
package com.sellalin.playboytvchat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.nas.model.NasModel;
import com.sellalin.nas.model.NasNetworkModel;
import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.VoipServiceParser;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.model.VoipServiceModel;
import com.sellalin.playboytvchat.points.BuyPointsActivity;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.voip.VoipPhoneActivity;
import com.sellalin.xpandedlibrary.R;

public class CallFlowActivity extends BaseActivity implements FileObjectListener {
    private UserModel user;
    private SettingsModel settings;
    /**
     * Null unless the NAS model has countries; attemptVoipCall then finds no VoIP number and
     * returns false.
     */
    private NasNetworkModel nasNetwork = null;
    /**
     * Path of the operator image, set only once the cache reports the file ready; until then
     * launchVoip passes null as AVATAR_URL.
     */
    private String avatarUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prepareWindow();

        Log.e("CallFlowActivity", "*************  onCreate ");

        // Returns before setContentView, so user stays null and onResume skips onRegistered.
        if (relaunchIfDead()) {
            return;
        }

        setContentView(R.layout.call_flow_activity);

        user = (UserModel) getIntent().getSerializableExtra("USER");

        // A missing extra leaves the activity open with an empty layout; because user stays null,
        // onResume returns early and no call options are built.
        if (user == null) {
            Log.e("CallFlowActivity", "User is NULL");
            showToast(getString(R.string.error), Toast.LENGTH_SHORT);
            return;
        }

        // Must be loaded before the network lookup below and before onRegistered, which reads the
        // network code again.
        settings = loadSettingsModel(this);

        NasModel nasModel = ApplicationModel.getInstance().getNasModel();

        if (nasModel.hasNasCountries()) {
            nasNetwork = nasModel.getNasNetworkModel(settings.getNetworkCode());
        }

        TextView title = (TextView) findViewById(R.id.call_flow_header_title);
        title.setText(getString(R.string.call) + " " + user.getProfileName());

        // The photo path is the data model's photos directory plus the large file name; enqueue
        // with this activity as listener leads to onFileCached with this same path.
        String imagePath = ApplicationModel.getInstance().getDataModel().getPhotosPath() + "/" + user.getPhotos().getLarge();

        FileObjectCache.getInstance().enqueue(imagePath, this, true);

        ImageView btnBack = (ImageView) findViewById(R.id.call_flow_header_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout btnBuyPoints = (LinearLayout) findViewById(R.id.call_flow_activity_no_points_buy_points_btn);
        btnBuyPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();

                bundle.putBoolean("BOOLEAN", true);

                openActivity(BuyPointsActivity.class, bundle);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (user == null) {
            return;
        }

        // Runs on every resume, including the return from LoginActivity or BuyPointsActivity, so
        // the call options are rebuilt and their listeners set again each time.
        onRegistered();
    }

    private void showOperatorAvatar(String imagePath) {
        avatarUrl = imagePath;

        // Each container has its own view with the operator-image id, so the lookup is scoped per
        // container and both copies receive the same bitmap.
        LinearLayout noPoints = (LinearLayout) findViewById(R.id.call_flow_activity_with_points);
        LinearLayout withPoints = (LinearLayout) findViewById(R.id.call_flow_activity_no_points);

        ImageView operatorImageWithPoints = (ImageView) noPoints.findViewById(R.id.call_flow_activity_operator_image);
        ImageView operatorImageNoPoints = (ImageView) withPoints.findViewById(R.id.call_flow_activity_operator_image);

        // If the file is not in the cache the images keep what they already show, though avatarUrl
        // has already been set above.
        if (FileObjectCache.getInstance().isCached(imagePath)) {
            operatorImageWithPoints.setImageBitmap(FileObjectCache.getInstance().loadBitmap(imagePath));
            operatorImageNoPoints.setImageBitmap(FileObjectCache.getInstance().loadBitmap(imagePath));
        }
    }

    private void onRegistered() {
        // Login state decides the whole screen: logged in builds the call options below, logged
        // out skips them and opens LoginActivity.
        boolean registered = isLoggedIn();

        if (registered) {
            // The logged-in account supplies account id, PIN and wallet state, while the
            // operator's name, codes and mobile come from the user field.
            UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();

            // with points
            LinearLayout cellWithPoints = (LinearLayout) findViewById(R.id.call_flow_activity_with_points);

            // no points
            LinearLayout cellNoPoints = (LinearLayout) findViewById(R.id.call_flow_activity_no_points);

            // account info cell is common
            LinearLayout account = (LinearLayout) cellWithPoints.findViewById(R.id.call_flow_activity_account_layout);
            // Only the with-points container's account row is made visible here.
            account.setVisibility(View.VISIBLE);

            final ImageView infoBtnAccountWithPoints = (ImageView) cellWithPoints.findViewById(R.id.call_flow_activity_account_info);
            final ImageView infoBtnAccountNoPoints = (ImageView) cellNoPoints.findViewById(R.id.call_flow_activity_account_info);

            // operator common info
            {
                final ImageView infoBtnExtensionWithPoints = (ImageView) cellWithPoints.findViewById(R.id.call_flow_activity_operator_info);
                final ImageView infoBtnExtensionNoPoints = (ImageView) cellNoPoints.findViewById(R.id.call_flow_activity_operator_info);

                final TextView pinTextInfoWithPoints = (TextView) cellWithPoints.findViewById(R.id.call_flow_pin_text_info);
                final TextView pinTextInfoNoPoints = (TextView) cellNoPoints.findViewById(R.id.call_flow_pin_text_info);

                final TextView extensionNoInfoWithPoints = (TextView) cellWithPoints.findViewById(R.id.call_flow_extension_no_text_info);
                final TextView extensionNoInfoNoPoints = (TextView) cellNoPoints.findViewById(R.id.call_flow_extension_no_text_info);

                // Each info button toggles the text in its own container, so the two layouts keep
                // separate expanded states.
                infoBtnAccountWithPoints.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("CallFlowActivity", "onClick:infoBtnAccountWithPoints");
                        toggleViewVisibility(pinTextInfoWithPoints);
                    }
                });

                infoBtnAccountNoPoints.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("CallFlowActivity", "onClick:infoBtnAccountNoPoints");
                        toggleViewVisibility(pinTextInfoNoPoints);
                    }
                });

                infoBtnExtensionWithPoints.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("CallFlowActivity", "onClick:infoBtnExtensionWithPoints");
                        toggleViewVisibility(extensionNoInfoWithPoints);
                    }
                });

                infoBtnExtensionNoPoints.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("CallFlowActivity", "onClick:infoBtnExtensionNoPoints");
                        toggleViewVisibility(extensionNoInfoNoPoints);
                    }
                });
            }

            TextView personalOnAirTextWithPoints = (TextView) cellWithPoints.findViewById(R.id.call_flow_activity_operator_name_text);
            TextView personalOnAirTextNoPoints = (TextView) cellNoPoints.findViewById(R.id.call_flow_activity_operator_name_text);

            String personalOnAirText = getString(R.string.call_flow_operator_text1);
            // The placeholder --operator-- in the string resource is replaced by the operator's
            // profile name; a string without it is used as is.
            if (personalOnAirText.contains("--operator--")) {
                personalOnAirText = personalOnAirText.replace("--operator--", user.getProfileName());
            }

            personalOnAirTextWithPoints.setText(personalOnAirText);
            personalOnAirTextNoPoints.setText(personalOnAirText);

            boolean hasWallet = userModel.hasWalletPoints();
            // Exactly one container is shown: the with-points one when the account has wallet
            // points, otherwise the no-points one.
            if (hasWallet) { // user model
                hideView(R.id.call_flow_activity_no_points, false);
                showView(R.id.call_flow_activity_with_points, false);
            } else {
                hideView(R.id.call_flow_activity_with_points, false);
                showView(R.id.call_flow_activity_no_points, false);
            }

            // top  ======================================
            TextView accountNo = (TextView) cellWithPoints.findViewById(R.id.call_flow_activity_account_no_value);

            // Account number and PIN are filled only in the with-points container.
            TextView pin = (TextView) cellWithPoints.findViewById(R.id.call_flow_activity_pin_no_value);

            TextView personalNoWithPoints = (TextView) cellWithPoints.findViewById(R.id.call_flow_activity_personal_no_value);
            TextView personalNoNoPoints = (TextView) cellNoPoints.findViewById(R.id.call_flow_activity_personal_no_value);

            // top  ======================================

            accountNo.setText(userModel.getAccountId());
            pin.setText(userModel.getAccountPin());

            personalNoWithPoints.setText(user.getOperatorLiveCode());
            personalNoNoPoints.setText(user.getOperatorLiveCode());

            final String net = settings.getNetworkCode();
            // An operator on air is reached through the NAS_LTV_REDEEM number, otherwise through
            // NAS_OP_DIRECT_PREFIX, both looked up for the current network code.
            final String name = user.isOnAir() ? "NAS_LTV_REDEEM" : "NAS_OP_DIRECT_PREFIX";

            // Can be null; the pay-by-phone layout is then hidden in the else branch below.
            final NasNumberModel nasNumbers = ApplicationModel.getInstance().getNasModel().getNasNumberModel(net, name);

            // phone call
            Button btnCallPhone = (Button) findViewById(R.id.call_flow_activity_btn_call_phone);
            TextView phoneSubText = (TextView) findViewById(R.id.call_flow_activity_tariff_call_phone);

            // Shown first and hidden again when no number model exists, so each rebuild sets this
            // layout's state afresh.
            showView(R.id.call_flow_activity_no_points_pay_by_phone_layout, false);

            if (nasNumbers != null) {
                if (nasNumbers.getTariff() != null) {
                    phoneSubText.setText(nasNumbers.getTariff());
                }

                String dialCode = "";
                if (nasNumbers.hasDialNumber()) {
                    dialCode = nasNumbers.getDial();
                }

                String number = user.getMobile();
                // With a dial code, a leading 0 is dropped from the operator's mobile and the code
                // is prefixed: dial code 123 and mobile 0456 give 123456; without one the mobile
                // is used unchanged, so 0456 stays 0456.
                if (dialCode != null && dialCode.length() > 0) {

                    if (user.getMobile().startsWith("0")) {
                        number = user.getMobile().substring(1);
                    }

                    number = dialCode + number;
                }

                btnCallPhone.setText(getString(R.string.call) + " " + number);

                // Copied into a final local so the anonymous listener can capture the number built
                // above.
                final String dialNumber = number;
                btnCallPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void onClick(View v) {
                        // When isPhoneApp is false, showTelephonyFallback gets the number instead
                        // of placeCall and no analytics events are sent.
                        if (!isPhoneApp(CallFlowActivity.this)) {
                            showTelephonyFallback(dialNumber, nasNumbers);
                        } else {
                            placeCall(dialNumber, nasNumbers);

                            // analytics
                            AnalyticsTracker.getInstance(getApplication(), CallFlowActivity.this).trackEvent("Make Calls", "dial_premium_rate", "from_operator", 0);
                            // A direct phone call records two events, dial_premium_rate and
                            // dial_redemption.
                            AnalyticsTracker.getInstance(getApplication(), CallFlowActivity.this).trackEvent("Make Calls", "dial_redemption", "from_operator", 0);
                        }
                    }
                });
            } else {
                hideView(R.id.call_flow_activity_no_points_pay_by_phone_layout, false);
            }

            LinearLayout btnConnectToVoip = (LinearLayout) findViewById(R.id.call_flow_activity_with_points_connect_voip_btn);

            // Wired on every rebuild; attemptVoipCall decides whether a VoIP screen opens.
            btnConnectToVoip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptVoipCall();
                }
            });

            // direct voip
            NasNumberModel nasNumberModelVoipDirect = ApplicationModel.getInstance().getNasModel().getNasNumberModel(net, "NAS_XXX_IAXVOIP_DIRECT_PREFIX");

            // The VoIP tariff comes from the current network's NAS_XXX_IAXVOIP_DIRECT_PREFIX
            // entry; the text keeps its layout value when the entry or its tariff is missing.
            TextView voipSubText = (TextView) findViewById(R.id.call_flow_activity_tariff_voip);

            if (nasNumberModelVoipDirect != null && nasNumberModelVoipDirect.getTariff() != null) {
                voipSubText.setText(nasNumberModelVoipDirect.getTariff());
            }

            // With wallet points, the VoIP service document is requested on each resume, so
            // VoipServiceModel can be filled before the user taps.
            if (hasWallet) {
                requestVoipService();
            }

            // redemption
            NasNumberModel nasNumberModelRedemption = ApplicationModel.getInstance().getNasModel().getNasNumberModel(net, "NAS_FLX_IPHONE_MAIN_REDEEM_ACCPIN");

            if (nasNumberModelRedemption != null) {
                Button btnRedemption = (Button) findViewById(R.id.call_flow_activity_btn_call_redemption);
                TextView redemptionSubText = (TextView) findViewById(R.id.call_flow_activity_tariff_call_redemption);

                final NasNumberModel nasNumberModel2 = nasNumberModelRedemption;
                // Without a dial number the button keeps its layout text, and a tap with a phone
                // app places no call but still records dial_redemption.
                if (nasNumberModel2.hasDialNumber()) {
                    btnRedemption.setText(getString(R.string.call) + " " + nasNumberModel2.getDial());
                }

                btnRedemption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isPhoneApp(CallFlowActivity.this)) {
                            // Without a phone app the fallback is given getDial even when
                            // hasDialNumber is false.
                            showTelephonyFallback(nasNumberModel2.getDial(), nasNumberModel2);
                        } else {
                            if (nasNumberModel2.hasDialNumber()) {
                                placeCall(nasNumberModel2.getDial(), nasNumberModel2);
                            }

                            // analytics
                            AnalyticsTracker.getInstance(getApplication(), CallFlowActivity.this).trackEvent("Make Calls", "dial_redemption", "from_operator", 0);
                        }
                    }
                });

                if (nasNumberModel2.getTariff() != null) {
                    redemptionSubText.setText(nasNumberModel2.getTariff());
                }
            }
        } else {
            // Request code 4 marks the login result; onResume runs again on return and repeats the
            // login check.
            openActivityForResult(LoginActivity.class, 4, null);
        }
    }

    /**
     * Returns true only when a VoIP screen is launched: false on Google TV, false when the network
     * has no VoIP number, and false when the service document still has to be fetched.
     */
    private boolean attemptVoipCall() {
        // The dial_voip event is sent before any check, so it is counted even when no call
        // follows.
        Log.d("CallFlowActivity", "attempt VoIP call");

        // analytics
        AnalyticsTracker.getInstance(getApplication(), CallFlowActivity.this).trackEvent("Make Calls", "dial_voip", "from_operator", 0);

        // not for google tv
        if (isGoogleTv(this)) {
            return false;
        }

        VoipServiceModel service = VoipServiceModel.getInstance();
        NasNumberModel nasNumberModel = nasNetwork != null ? nasNetwork.getNumberByName("NAS_XXX_IAXVOIP_DIRECT_PREFIX") : null;

        if (nasNumberModel != null) {
            // The last four characters of the operator's mobile are appended to the VoIP dial
            // prefix: prefix 9 and mobile 0456789 give 96789. A mobile shorter than four
            // characters makes substring throw StringIndexOutOfBoundsException.
            String pin = user.getMobile().substring(user.getMobile().length() - 4, user.getMobile().length());
            String number = nasNumberModel.getDial() + pin;

            service.setPhoneNumber(number);
        } else {
            return false;
        }

        // The number is stored on the shared VoipServiceModel even when the service is not yet
        // valid; in that case the document is requested and no screen opens on this tap.
        if (VoipServiceModel.getInstance().isValid()) {
            launchVoip(service.getPhoneNumber());
            return true;
        }

        requestVoipService();

        return false;
    }

    private void launchVoip(String phoneNumber) {
        Log.d("CallFlowActivity", "launchVoIP() " + phoneNumber);

        VoipServiceModel voipService = VoipServiceModel.getInstance();
        // Sets the number and re-checks validity itself, so an invalid service shows an error
        // toast rather than opening the VoIP screen.
        voipService.setPhoneNumber(phoneNumber);

        if (voipService.isValid()) {

            Intent intent = new Intent(this, VoipPhoneActivity.class);
            intent.putExtra("AVATAR_URL", avatarUrl);
            // Request code 24 marks the result coming back from the VoIP screen.
            startActivityForResult(intent, 24);

        } else {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    private void requestVoipService() {
        // services
        if (!ApplicationModel.getInstance().getLoginModel().isLoggedIn()) {
            // Logged-out users get no request and no progress dialog.
            return;
        }

        // The dialog stays up until onDocumentReady hides it.
        showProgress(getString(R.string.downloading), true);

        // A relative path with the customer-to-operator service type, handed to FlirtController
        // with this activity as context and listener and a VoipServiceParser for the response.
        String url = "services/voip?service_type=cust2op";

        FlirtController.getInstance().loadDocument(this, this, url, new VoipServiceParser());
    }

    private void toggleViewVisibility(final TextView view) {
        // Defaults describe showing: a hidden or gone view is pushed in from the top and made
        // VISIBLE, while a visible one is pushed out and set to GONE.
        int animId = R.anim.push_in_from_top;
        int newState = View.VISIBLE;

        if (view.getVisibility() == View.VISIBLE) {
            animId = R.anim.push_out_from_top;
            newState = View.GONE;
        }

        final Animation animation = AnimationUtils.loadAnimation(this, animId);

        view.startAnimation(animation);

        // apply the new visibility once the animation has run
        final int finalNewState = newState;
        // A Handler made this way uses the current thread's looper, the UI thread for click
        // handlers, so setVisibility runs there.
        Handler handler = new Handler();

        // Visibility changes 400 ms after the animation starts; setting GONE at once would hide
        // the view before the push-out animation could be seen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(finalNewState);
            }
        }, 400);
    }

    @Override
    public void onDocumentReady(String url) {
        Log.d("CallFlowActivity", "handleDocumentParsed() " + url);

        hideProgressDialog();

        // Only the VoIP service document stamps the model's last update with the current time; any
        // other URL just closes the progress dialog.
        if (url.contains("services/voip")) {
            VoipServiceModel voipService = VoipServiceModel.getInstance();

            voipService.setLastUpdate(System.currentTimeMillis());
        }
    }

    /**
     * Download progress is ignored, as the avatar is drawn only once the whole file is cached.
     */
    @Override
    public void onDownloadProgress(String url, int percentage) {
    }

    @Override
    public void onFileCached(final String url) {
        // runOnUiThread runs the update at once when already on the UI thread and posts it
        // otherwise, since views may only be touched from that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showOperatorAvatar(url);
            }
        });
    }

    /**
     * Cache errors are ignored: the images keep their current content and avatarUrl keeps its
     * previous value.
     */
    @Override
    public void onFileError(String url, Exception exception) {
    }
}
