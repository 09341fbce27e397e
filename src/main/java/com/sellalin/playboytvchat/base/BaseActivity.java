package com.sellalin.playboytvchat.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.dom.DocumentObject;
import com.sellalin.common.locale.PhoneUtils;
import com.sellalin.nas.callback.NasNumberPresenter;
import com.sellalin.nas.model.AppSession;
import com.sellalin.nas.model.NasModel;
import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.nas.model.NasUserModel;
import com.sellalin.nas.model.NasUserProfileModel;
import com.sellalin.nas.ui.BaseCallFlowFullActivity;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.controller.DocumentCallback;
import com.sellalin.playboytvchat.error.ErrorDialog;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.media_viewer.VideoPlaybackActivity;
import com.sellalin.playboytvchat.model.AddressLocationModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.PhotosModel;
import com.sellalin.playboytvchat.model.RateVideoChatModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.model.UserCachePhotoModel;
import com.sellalin.playboytvchat.model.UserFilterModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.model.VodStreamModel;
import com.sellalin.playboytvchat.model.VotesValueModel;
import com.sellalin.playboytvchat.model.WalletModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.opentok.AppLifecycleManager;
import com.sellalin.playboytvchat.opentok.OpenTokPresenter;
import com.sellalin.playboytvchat.splash.InitialiseModel;
import com.sellalin.playboytvchat.user_managment.chat.ChatVoicemailActivity;
import com.sellalin.playboytvchat.utils.GcmPrefsUtils;
import com.sellalin.playboytvchat.utils.PreferencesHelper;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.LauncherActivity;
import com.sellalin.xpandedlibrary.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the activities: the saved models, the login state, progress and error dialogs, opening
 * screens, permissions, the header and the window set-up. It is the activity counterpart of
 * BaseFragmentActivity, which uses its static members.
 */
public class BaseActivity extends AppCompatActivity implements DocumentCallback, AbsListView.OnScrollListener {

    private static final String TAG = "BaseActivity";

    /**
     * Set by LauncherActivity. False means the process was started anew on another screen, which
     * then goes back through the launcher (relaunchIfDead).
     */
    public static boolean appProcessAlive = false;

    /**
     * Private files of the saved models, one model per file.
     */
    private static final String LOGIN_FILE = "login.dat";
    private static final String SETTINGS_FILE = "settings.dat";
    private static final String INITIALISE_FILE = "initialise.dat";
    private static final String NAS_FILE = "nas.dat";
    private static final String WALLET_FILE = "wallet.dat";
    private static final String VOTES_VALUE_FILE = "votes_value.dat";
    private static final String USER_FILTER_FILE = "user_filter.dat";
    private static final String ADDRESS_LOCATION_FILE = "address_location.dat";
    private static final String RATE_VIDEO_CHAT_FILE = "rate_video_chat.dat";
    private static final String USER_CACHE_PHOTO_FILE = "user_cache_photo.dat";

    /**
     * Push token registration, relative to the base URL, in the dialect isLargeScreen picks.
     */
    private static final String PUSH_REGISTRATION_PATH = "user/push_registration";

    private ProgressDialog progressDialog;

    /**
     * The shared OpenTok presenter that the call screens bind to.
     */
    protected OpenTokPresenter openTokController = OpenTokPresenter.getInstance();

    // -------------------------------------------------------------------------
    // Login and account
    // -------------------------------------------------------------------------

    public static boolean isLoggedIn() {
        LoginModel loginModel = ApplicationModel.getInstance().getLoginModel();
        return loginModel != null && loginModel.isLoggedIn();
    }

    /**
     * Premium means a logged-in member whose account type is 2.
     */
    public static boolean isPremiumUser() {
        return isLoggedIn() && ApplicationModel.getInstance().getLoginModel().getUserModel() != null
                && ApplicationModel.getInstance().getLoginModel().getUserModel().isPremium();
    }

    // -------------------------------------------------------------------------
    // Device and feature checks
    // -------------------------------------------------------------------------

    /**
     * The tablet build (app_id 3 or 4), which talks to the newer server dialect.
     */
    public static boolean isLargeScreen(Context context) {
        return SettingsHolder.Companion.getInstance(context).isTablet();
    }

    public static boolean isNormalScreen(Context context) {
        return !isLargeScreen(context);
    }

    /**
     * The phone build, whose screens offer phone calls.
     */
    public static boolean isPhoneApp(Context context) {
        return !isLargeScreen(context);
    }

    public static boolean hasTelephony(Context context) {
        return PhoneUtils.hasTelephony(context);
    }

    public static boolean isGoogleTv(Context context) {
        return context.getPackageManager().hasSystemFeature("com.google.android.tv");
    }

    public static boolean isUkCountry(Context context) {
        return "GB".equalsIgnoreCase(getCountryCode(context));
    }

    /**
     * Country from the SIM, then the network, then the locale; "ZZ" when none is known.
     */
    public static String getCountryCode(Context context) {
        String countryCode = PhoneUtils.getCountryCode(context);
        return countryCode.length() > 0 ? countryCode : "ZZ";
    }

    public static float getScreenDensity(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    public static boolean shouldPromptRating(Context context) {
        return PreferencesHelper.shouldShowRateApp(context);
    }

    // -------------------------------------------------------------------------
    // Saved models: DocumentObject.write/read into private files
    // -------------------------------------------------------------------------

    private static boolean saveModel(Context context, String fileName, DocumentObject model) {
        if (context == null || model == null) {
            return false;
        }
        try (FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            model.write(stream);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saving " + fileName + " failed", e);
            return false;
        }
    }

    /**
     * Null when the file is missing, unreadable or holds another class.
     */
    private static <T extends DocumentObject> T loadModel(Context context, String fileName, Class<T> modelClass) {
        if (context == null) {
            return null;
        }
        try (FileInputStream stream = context.openFileInput(fileName)) {
            DocumentObject model = DocumentObject.read(stream);
            return modelClass.isInstance(model) ? modelClass.cast(model) : null;
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            Log.e(TAG, "reading " + fileName + " failed", e);
            return null;
        }
    }

    public static LoginModel loadLoginModel(Context context) {
        return loadModel(context, LOGIN_FILE, LoginModel.class);
    }

    public static void saveLoginModel(LoginModel model, Context context) {
        saveModel(context, LOGIN_FILE, model);
    }

    /**
     * Never null: a new model when none is saved.
     */
    public static SettingsModel loadSettingsModel(Context context) {
        SettingsModel model = loadModel(context, SETTINGS_FILE, SettingsModel.class);
        return model != null ? model : new SettingsModel();
    }

    public static void saveSettingsModel(Context context, SettingsModel model) {
        saveModel(context, SETTINGS_FILE, model);
    }

    public static InitialiseModel loadInitialiseModel(Context context) {
        return loadModel(context, INITIALISE_FILE, InitialiseModel.class);
    }

    public static void saveInitialiseModel(Context context, InitialiseModel model) {
        saveModel(context, INITIALISE_FILE, model);
    }

    public static NasModel loadNasModel(Context context) {
        return loadModel(context, NAS_FILE, NasModel.class);
    }

    public static void saveNasModel(Context context, NasModel model) {
        saveModel(context, NAS_FILE, model);
    }

    public static WalletModel loadWalletModel(Context context) {
        return loadModel(context, WALLET_FILE, WalletModel.class);
    }

    public static void saveWalletModel(Context context, WalletModel model) {
        saveModel(context, WALLET_FILE, model);
    }

    public static VotesValueModel loadVotesValueModel(Context context) {
        return loadModel(context, VOTES_VALUE_FILE, VotesValueModel.class);
    }

    public static void saveVotesValueModel(Context context, VotesValueModel model) {
        saveModel(context, VOTES_VALUE_FILE, model);
    }

    /**
     * Never null: a new filter when none is saved.
     */
    public static UserFilterModel loadUserFilterModel(Context context) {
        UserFilterModel model = loadModel(context, USER_FILTER_FILE, UserFilterModel.class);
        return model != null ? model : new UserFilterModel();
    }

    public static void saveUserFilterModel(Context context, UserFilterModel model) {
        saveModel(context, USER_FILTER_FILE, model);
    }

    /**
     * Never null: a new location when none is saved.
     */
    public static AddressLocationModel loadAddressLocationModel(Context context) {
        AddressLocationModel model = loadModel(context, ADDRESS_LOCATION_FILE, AddressLocationModel.class);
        return model != null ? model : new AddressLocationModel();
    }

    public static void saveAddressLocationModel(Context context, AddressLocationModel model) {
        saveModel(context, ADDRESS_LOCATION_FILE, model);
    }

    /**
     * Never null: a new rating when none is saved.
     */
    public static RateVideoChatModel loadRateVideoChatModel(Context context) {
        RateVideoChatModel model = loadModel(context, RATE_VIDEO_CHAT_FILE, RateVideoChatModel.class);
        return model != null ? model : new RateVideoChatModel();
    }

    public static void saveRateVideoChatModel(Context context, RateVideoChatModel model) {
        saveModel(context, RATE_VIDEO_CHAT_FILE, model);
    }

    /**
     * Never null: a new cache when none is saved.
     */
    public static UserCachePhotoModel loadUserCachePhotoModel(Context context) {
        UserCachePhotoModel model = loadModel(context, USER_CACHE_PHOTO_FILE, UserCachePhotoModel.class);
        return model != null ? model : new UserCachePhotoModel();
    }

    // -------------------------------------------------------------------------
    // Others
    // -------------------------------------------------------------------------

    /**
     * Turns the message alert sound on (after a login) or off (after a logout) in the saved
     * settings, the same value as Settings' "message alert" box.
     */
    public static void setAudioOutput(Context context, boolean enabled) {
        SettingsModel settingsModel = loadSettingsModel(context);
        settingsModel.setNotificationsEnabled(enabled);
        saveSettingsModel(context, settingsModel);
    }

    /**
     * Sends the saved push token of a logged-in member to the server, in the background; the
     * outcome is stored with GcmPrefsUtils. Does nothing without a login or a token.
     */
    public static void registerPushInBackground(final Context context) {
        // The same file and key that push_notification.FCMUtils keeps the token under.
        SharedPreferences preferences = context.getSharedPreferences("PUSH_NOTIFICATION", Context.MODE_PRIVATE);
        final String token = preferences.getString("fcm_token_id", "");
        if (!isLoggedIn() || token.length() == 0) {
            Log.i(TAG, "registerPushInBackground: no login or no token");
            return;
        }
        List<String[]> params = new ArrayList<String[]>();
        params.add(new String[] { "token", token });
        params.add(new String[] { "platform", context.getString(R.string.c2dm_platform) });
        if (isLargeScreen(context)) {
            ResponseTransaction transaction = new ResponseTransaction(context) {
                @Override
                protected void notifySuccess(int status) {
                    GcmPrefsUtils.storeRegistrationId(context, token);
                    GcmPrefsUtils.storeRegistrationSuccess(context, true);
                }

                @Override
                protected void notifyError(Exception error) {
                    GcmPrefsUtils.storeRegistrationSuccess(context, false);
                }
            };
            transaction.setBaseUrl(PUSH_REGISTRATION_PATH);
            transaction.setFormParams(params);
            transaction.setUsePost(true);
            transaction.start();
        } else {
            XmlHttpTransaction transaction = new XmlHttpTransaction(context) {
                @Override
                protected void notifySuccess(int status) {
                    GcmPrefsUtils.storeRegistrationId(context, token);
                    GcmPrefsUtils.storeRegistrationSuccess(context, true);
                }

                @Override
                protected boolean handleException(Exception error) {
                    GcmPrefsUtils.storeRegistrationSuccess(context, false);
                    return true;
                }
            };
            transaction.withPrefixedUrl(PUSH_REGISTRATION_PATH);
            transaction.setFormParams(params);
            transaction.setUsePost(true);
            transaction.start();
        }
    }

    /**
     * Opens the mail app with a message to the support address (a string resource).
     */
    public static void sendFeedbackEmail(Activity activity, int addressResource) {
        sendEmail(activity, addressResource, activity.getString(R.string.app_name), "");
    }

    /**
     * Opens the mail app with the error's stack trace addressed to the support address.
     */
    public static void reportError(Activity activity, Exception error) {
        Log.e(TAG, "reportError", error);
        sendEmail(activity, R.string.support_email_address, activity.getString(R.string.app_name) + ": "
                + error, Log.getStackTraceString(error));
    }

    private static void sendEmail(Activity activity, int addressResource, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(addressResource)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(addressResource), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the launcher over the task. With logout the launcher logs the member out first
     * ("ERROR" extra 0).
     */
    public static void startLauncher(Context context, boolean logout) {
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (logout) {
            intent.putExtra("ERROR", 0);
        }
        context.startActivity(intent);
    }

    /**
     * Returns true after it has started the launcher and finished the activity, which happens
     * when appProcessAlive is false. Callers skip their own set-up then.
     */
    public static boolean relaunchIfDead(Activity activity) {
        if (!appProcessAlive) {
            Log.d(TAG, "process is dead, relaunching");
            startLauncher(activity, false);
            activity.finish();
            return true;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Instance: window, session and navigation
    // -------------------------------------------------------------------------

    protected boolean relaunchIfDead() {
        return relaunchIfDead(this);
    }

    /**
     * Window set-up before setContentView: the screens have their own header, so no title bar.
     */
    protected void prepareWindow() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Starts the app again from the launcher, which reads the saved login.
     */
    public void restartApp() {
        startLauncher(this, false);
    }

    /**
     * Logs the member out on this device and saves the logged-out state.
     */
    public void logout2() {
        ApplicationModel.getInstance().getLoginModel().logout();
        saveLoginModel(ApplicationModel.getInstance().getLoginModel(), this);
    }

    /**
     * With false (the splash) the OpenTok session counts as not ready, so the next call screen
     * fetches it anew.
     */
    public void setOpenTokEnabled(boolean enabled) {
        openTokController.setAudioEnabled(enabled);
    }

    public void openActivity(Class<?> activityClass, Bundle bundle) {
        Intent intent = new Intent(this, activityClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void openActivityForResult(Class<?> activityClass, int requestCode, Bundle bundle) {
        Intent intent = new Intent(this, activityClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    public void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity for " + url, e);
        }
    }

    // -------------------------------------------------------------------------
    // Instance: views
    // -------------------------------------------------------------------------

    public void showToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    /**
     * Shows the view with this id, with a fade in when animate is true; a missing view is left
     * alone.
     */
    public void showView(int viewId, boolean animate) {
        View target = findViewById(viewId);
        if (target != null) {
            if (animate) {
                target.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            }
            target.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides (GONE) the view with this id, with a fade out when animate is true.
     */
    public void hideView(int viewId, boolean animate) {
        View target = findViewById(viewId);
        if (target != null) {
            if (animate) {
                target.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            }
            target.setVisibility(View.GONE);
        }
    }

    /**
     * Shakes a field sideways to point at a missing or wrong value.
     */
    public void shakeView(View view) {
        if (view != null) {
            Animation shake = new TranslateAnimation(0, 10, 0, 0);
            shake.setDuration(400);
            shake.setInterpolator(new CycleInterpolator(4));
            view.startAnimation(shake);
        }
    }

    public void animateLogo(View logo) {
        if (logo != null) {
            logo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }
    }

    public static String padTwoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    // -------------------------------------------------------------------------
    // Instance: header
    // -------------------------------------------------------------------------

    public void setHeaderTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.header_title);
        if (titleView != null) {
            titleView.setText(title);
            UiUtils.setTextViewFont(this, titleView, 1);
        }
    }

    /**
     * The header shows the app logo in place of a title.
     */
    public void showHeaderLogo() {
        hideView(R.id.header_title, false);
        showView(R.id.header_logo, false);
    }

    public void setHeaderProgressVisible(boolean visible) {
        if (visible) {
            showView(R.id.header_progress, false);
        } else {
            hideView(R.id.header_progress, false);
        }
    }

    /**
     * Puts up to three icons (drawable ids, -1 for none) into the header's action holders; a tap
     * calls onActionOneClicked or onActionTwoClicked (no screen
     * sets a third icon).
     */
    public void setActionButtons(int actionOne, int actionTwo, int actionThree) {
        setActionButton(R.id.action_1_holder, actionOne, 1);
        setActionButton(R.id.action_2_holder, actionTwo, 2);
        setActionButton(R.id.action_3_holder, actionThree, 3);
    }

    private void setActionButton(int holderId, int drawable, final int action) {
        ViewGroup holder = (ViewGroup) findViewById(holderId);
        if (holder == null) {
            return;
        }
        holder.removeAllViews();
        if (drawable == -1) {
            holder.setVisibility(View.GONE);
            return;
        }
        ImageView button = new ImageView(this);
        button.setImageResource(drawable);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action == 1) {
                    onActionOneClicked();
                } else if (action == 2) {
                    onActionTwoClicked();
                }
            }
        });
        holder.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.setVisibility(View.VISIBLE);
    }

    /**
     * Empty hooks for the header's action buttons.
     */
    protected void onActionOneClicked() {
    }

    protected void onActionTwoClicked() {
    }

    // -------------------------------------------------------------------------
    // Instance: progress and dialogs
    // -------------------------------------------------------------------------

    /**
     * One progress dialog at a time: while one is showing, later calls are ignored.
     */
    public void showProgress(CharSequence message, boolean cancelable) {
        if (progressDialog == null && !isFinishing()) {
            progressDialog = ProgressDialog.show(this, null, message, true, cancelable);
        }
    }

    /**
     * A progress dialog that calls the listener when the user cancels it.
     */
    public void showLoadingDialog(DialogInterface.OnCancelListener cancelListener) {
        showProgress(getString(R.string.loading), true);
        if (progressDialog != null) {
            progressDialog.setOnCancelListener(cancelListener);
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * The app's error dialog (error.ErrorDialog) with the exception's message.
     */
    public void showErrorDialog(Exception error) {
        ErrorDialog.showErrorDialog(this, R.string.error, error, null);
    }

    /**
     * A dialog with a positive and an optional negative button (null for none); the buttons and
     * Back call onPositiveAction or onNegativeAction with the id.
     */
    public void showDialog(final int id, String title, String message, String positiveButton, String negativeButton) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onPositiveAction(id);
            }
        });
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onNegativeAction(id);
                }
            });
        }
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                    onNegativeAction(id);
                    return true;
                }
                return false;
            }
        });
        builder.show();
    }

    /**
     * Empty hooks for the dialogs of showDialog; they receive its id.
     */
    protected void onPositiveAction(int id) {
    }

    protected void onNegativeAction(int id) {
    }

    // -------------------------------------------------------------------------
    // Instance: calls
    // -------------------------------------------------------------------------

    /**
     * Calls the number (request code 30), or opens the dialer when the call can't be started;
     * without telephony the number is shown instead (showTelephonyFallback).
     */
    public void placeCall(String number, NasNumberModel nasNumber) {
        if (!hasTelephony(this)) {
            showTelephonyFallback(number, nasNumber);
            return;
        }
        try {
            startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)), 30);
        } catch (Exception e) {
            Log.e(TAG, "placeCall", e);
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        }
    }

    /**
     * Shows the number (and its tariff when known) for calling from another phone, and copies it
     * to the clipboard.
     */
    public void showTelephonyFallback(String number, NasNumberModel nasNumber) {
        String message = getString(R.string.tablet_call_handling_body) + "\n\n" + number;
        if (nasNumber != null && nasNumber.getTariff() != null) {
            message += "\n\n" + nasNumber.getTariff();
        }
        showDialog(-1, getString(R.string.phone_number), message, getString(R.string.ok), null);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(number);
    }

    // -------------------------------------------------------------------------
    // Instance: permissions
    // -------------------------------------------------------------------------

    private static final int REQUEST_CAMERA_PERMISSION = 500;
    private static final int REQUEST_STORAGE_PERMISSION = 400;
    private static final int REQUEST_CAMERA_STORAGE_PERMISSION = 600;
    private static final int REQUEST_LOCATION_PERMISSION = 100;

    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.CAMERA" }, REQUEST_CAMERA_PERMISSION);
    }

    public void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, REQUEST_STORAGE_PERMISSION);
    }

    public void requestCameraStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE" }, REQUEST_CAMERA_STORAGE_PERMISSION);
    }

    public void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, REQUEST_LOCATION_PERMISSION);
    }

    /**
     * Empty DocumentCallback defaults: screens that load documents with themselves as the
     * callback override them.
     */
    @Override
    public void onDocumentReady(String key) {
    }

    @Override
    public void onDocumentError(String key, Exception e) {
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }

    /**
     * On a tablet the video chat presence holds on this screen too: the timer the main screen's
     * pause started (which would leave the public session) is cancelled, as BaseVideoCall does.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isLargeScreen(this)) {
            AppLifecycleManager.getInstance().cancelBackgroundTimer();
        }
    }

    /**
     * Grants (true) or revokes (false) the member's access to the private album. The result
     * comes to onPrivateSharingUpdated on the UI thread: grant for a status of 1, or !grant when
     * the change was refused.
     */
    public void updatePrivateSharing(long userId, final boolean grant) {
        ResponseTransaction rt = new ResponseTransaction(this) {
            @Override
            protected void notifySuccess(final int code) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPrivateSharingUpdated(code == 1 ? grant : !grant);
                    }
                });
            }
        };
        rt.setBaseUrl("mypage/private_sharing/" + (grant ? "share" : "revoke") + "?user_id=" + userId);
        rt.setProgressMessage(R.string.loading);
        rt.setErrorDialog(R.string.error);
        rt.start();
    }

    /**
     * Empty hook for updatePrivateSharing: whether the album is now shared with that member.
     */
    protected void onPrivateSharingUpdated(boolean privateSharing) {
    }

    // -------------------------------------------------------------------------
    // Browse, profile and media (callers in browse, buzz, maps, media_viewer, psychics, livechat)
    // -------------------------------------------------------------------------

    /**
     * Plays a video in VideoPlaybackActivity; key is its extra, "VIDEO_URL" for a URL (downloaded
     * first) or "FILENAME" for a local file.
     */
    public static void playVideo(Context context, String url, String key) {
        Intent intent = new Intent(context, VideoPlaybackActivity.class);
        intent.putExtra(key, url);
        context.startActivity(intent);
    }

    /**
     * The URL of a member's (or an operator's) video file: the progressive stream of the matching
     * source (the iPhone stream when there is none) followed directly by the path. A path that is
     * already a full URL is returned as it is.
     */
    public static String getBestVideoUrl(Context context, DataModel data, boolean isOperator, String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://") || data == null) {
            return path;
        }
        VodStreamModel stream = isOperator ? data.getVodStreamOperators() : data.getVodStream();
        if (stream == null) {
            return path;
        }
        if (stream.hasVideoProgressive()) {
            return getBestVideoUrlForAspect(context, stream.getVideoProgressive() + path);
        }
        if (stream.getVideoIphoneFile() != null && stream.getVideoIphoneFile().length() > 0) {
            return getBestVideoUrlForAspect(context, stream.getVideoIphoneFile() + path);
        }
        return path;
    }

    /**
     * The served files have one encoding for every screen, so the URL is the one to play.
     */
    public static String getBestVideoUrlForAspect(Context context, String url) {
        return url;
    }

    /**
     * True when the member looks for men, so male avatars stand in for missing photos.
     */
    public static boolean usesMaleAvatar(Context context) {
        return "male".equalsIgnoreCase(loadSettingsModel(context).getLookingFor());
    }

    /**
     * The URLs of a member's gallery photos under the data's photo path: the largest size of each
     * (extra large, large, medium) when large is true, else the medium one (or the small one). A
     * photo without a file of those sizes is left out.
     */
    public List<String> getGalleryPhotoUrls(UserModel user, DataModel data, boolean large) {
        List<String> urls = new ArrayList<String>();
        if (user == null || user.getUserGalleryModel() == null || !user.getUserGalleryModel().hasPhotos()) {
            return urls;
        }
        String path = data != null ? data.getPhotosPath() : null;
        for (PhotosModel photo : user.getUserGalleryModel().getPhotos()) {
            String file = null;
            if (large && photo.hasXLargePhoto()) {
                file = photo.getXLarge();
            } else if (large && photo.hasLargePhoto()) {
                file = photo.getLarge();
            } else if (photo.hasMediumPhoto()) {
                file = photo.getMedium();
            } else if (photo.hasSmallPhoto()) {
                file = photo.getSmall();
            }
            if (file != null) {
                urls.add(path + "/" + file);
            }
        }
        return urls;
    }

    /**
     * Opens the member's profile (request code 11) with a copy of the data.
     */
    public void openMemberProfile(UserModel user, DataModel data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("USER", user);
        bundle.putSerializable("DATA", new DataModel(data));
        openActivityForResult(MemberProfileActivity.class, 11, bundle);
    }

    /**
     * Calls the number from a phone app, else shows it for dialling from another phone.
     */
    public void dialNumber(String number, boolean isPhoneApp) {
        if (isPhoneApp) {
            placeCall(number, null);
        } else {
            showTelephonyFallback(number, null);
        }
    }

    /**
     * Starts the NAS call flow (request code 1) for the user: the session is filled anew with the
     * NAS numbers, the user and the caller's profile. active: the device places the call itself;
     * connected: a call is already up, so the flow does not dial.
     */
    public void startNasCall(NasModel nasModel, NasUserModel nasUser, NasUserProfileModel profile,
                             NasNumberPresenter callInfo, boolean active, boolean connected) {
        AppSession.reset();
        AppSession session = AppSession.getInstance();
        session.setNasModel(nasModel);
        session.setNasUserModel(nasUser);
        session.setNasUserProfileModel(profile);
        session.setActive(active);
        session.setConnected(connected);
        session.setPaused(true);
        session.setCallInfo(callInfo);
        startActivityForResult(new Intent(this, BaseCallFlowFullActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == BaseCallFlowFullActivity.RESULT_BUY_POINTS) {
            onPurchasePoints();
        } else if (requestCode == 1 && resultCode == BaseCallFlowFullActivity.RESULT_JOIN) {
            onJoinLogin();
        }
    }

    /** The NAS call flow's Buy points, for a flow started here without a call-info object. */
    public void onPurchasePoints() {
    }

    /** The NAS call flow's Join (log in), for a flow started here without a call-info object. */
    public void onJoinLogin() {
    }

    /**
     * Live chat tabs: { mode, title }; mode 1 is host chat, 2 the member voice message exchange.
     */
    public static final int[][] chatTabs = { { 1, R.string.host_chat }, { 2, R.string.member_chat } };

    /**
     * Fills the layout's sub-navigation bar (R.id.scrolling_subnav, when it has one) with the
     * titles of the tabs ({ mode, title } rows); the tab of the selected mode is shown in bold, and
     * the voicemail tab (14) of another screen opens ChatVoicemailActivity.
     */
    public static void buildSubnavTabs(final Activity activity, int[][] tabs, int selectedMode) {
        ViewGroup holder = (ViewGroup) activity.findViewById(R.id.scrolling_subnav);
        if (holder == null || tabs == null) {
            return;
        }
        holder.removeAllViews();
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int padding = (int) (12 * getScreenDensity(activity));
        for (int[] tab : tabs) {
            TextView title = new TextView(activity);
            title.setText(tab[1]);
            title.setPadding(padding, padding, padding, padding);
            title.setTypeface(null, tab[0] == selectedMode ? Typeface.BOLD : Typeface.NORMAL);
            title.setSelected(tab[0] == selectedMode);
            if (tab[0] == 14 && selectedMode != 14) {
                // the voicemail tab of the messages screens opens the voicemail box
                title.setOnClickListener(v -> activity.startActivity(new Intent(activity, ChatVoicemailActivity.class)));
            }
            row.addView(title);
        }
        holder.addView(row);
    }

    // -------------------------------------------------------------------------
    // Member's own screens (callers in user_managment)
    // -------------------------------------------------------------------------

    /**
     * Sub-navigation of the messages screens (inbox 12, voicemail 14) and of the account number
     * screen (3), for buildSubnavTabs.
     */
    public static final int[][] messageTabs = { { 12, R.string.messages }, { 14, R.string.voicemail } };
    public static final int[][] accountTabs = { { 3, R.string.account_no } };

    /**
     * Live chat needs a logged-in member.
     */
    public static boolean isLiveChatEnabled() {
        return isLoggedIn();
    }

    /**
     * Opens the system settings page of the app (to turn a refused permission on), or the list of
     * applications when that page can't be opened.
     */
    public void openAppSettings(String packageName) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The answer to a permission request goes to the granted hook when every permission asked
     * for was granted, else to the denied hook: the camera hooks for any request with the camera,
     * the audio hooks for audio (with or without storage), the storage hooks for storage alone.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == REQUEST_CAMERA_PERMISSION || requestCode == REQUEST_CAMERA_STORAGE_PERMISSION
                || requestCode == REQUEST_CAMERA_AUDIO_PERMISSION || requestCode == REQUEST_CAMERA_AUDIO_STORAGE_PERMISSION) {
            if (granted) {
                onCameraPermissionGranted();
            } else {
                onCameraPermissionDenied();
            }
        } else if (requestCode == REQUEST_AUDIO_PERMISSION || requestCode == REQUEST_AUDIO_STORAGE_PERMISSION) {
            if (granted) {
                onAudioPermissionGranted();
            } else {
                onAudioPermissionDenied();
            }
        } else if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (granted) {
                onStoragePermissionGranted();
            } else {
                onStoragePermissionDenied();
            }
        }
    }

    private static final int REQUEST_AUDIO_PERMISSION = 700;
    private static final int REQUEST_CAMERA_AUDIO_PERMISSION = 800;
    private static final int REQUEST_AUDIO_STORAGE_PERMISSION = 900;
    private static final int REQUEST_CAMERA_AUDIO_STORAGE_PERMISSION = 1000;

    public void requestAudioPermission() {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.RECORD_AUDIO" }, REQUEST_AUDIO_PERMISSION);
    }

    public void requestCameraAudioPermission() {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.CAMERA",
                "android.permission.RECORD_AUDIO" }, REQUEST_CAMERA_AUDIO_PERMISSION);
    }

    public void requestAudioStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.RECORD_AUDIO",
                "android.permission.WRITE_EXTERNAL_STORAGE" }, REQUEST_AUDIO_STORAGE_PERMISSION);
    }

    public void requestCameraAudioStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.CAMERA",
                "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE" },
                REQUEST_CAMERA_AUDIO_STORAGE_PERMISSION);
    }

    public void onAudioPermissionGranted() {
    }

    public void onAudioPermissionDenied() {
    }

    public void onStoragePermissionGranted() {
    }

    public void onStoragePermissionDenied() {
    }

    public void onCameraPermissionGranted() {
    }

    public void onCameraPermissionDenied() {
    }

    private GestureDetector gestureDetector;

    /**
     * From here on single taps anywhere on the screen also go to onSingleTapUp.
     */
    protected void initGestureDetector() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return BaseActivity.this.onSingleTapUp(e);
            }
        });
    }

    public boolean onSingleTapUp(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Replaces the icon of header action 1 or 2 (set by setActionButtons).
     */
    public void updateActionImage(int action, int drawable) {
        setActionButton(action == 1 ? R.id.action_1_holder : R.id.action_2_holder, drawable, action);
    }

    /**
     * Empty scroll defaults for lists that report to their screen.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
