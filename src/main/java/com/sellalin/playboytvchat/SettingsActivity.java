/*
 * Builds and runs the app's settings screen as a preference list: notification switches, consent
 * and location options, measurement and search choices, account actions and about pages, with a
 * sign-out footer below the list. Local choices go into a SettingsModel that is loaded in onCreate
 * and written back in onPause. Account-side toggles are sent through a ProfileSettingsPresenter,
 * whose results come back on the inner AccountView listener. That listener shows errors, reverts
 * the last toggled checkbox on failure, or rebuilds the whole hierarchy, so
 * createPreferenceHierarchy must stay safe to call any number of times. Sign-out and account
 * deletion run network transactions and restart the app through the launcher when they succeed.
 */
package com.sellalin.playboytvchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.nas.model.NasCountryModel;
import com.sellalin.nas.model.NasModel;
import com.sellalin.nas.model.NasNetworkModel;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BasePresenter;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.model.UserFilterModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.opentok.OpenTokSessionManager;
import com.sellalin.playboytvchat.splash.InitialiseModel;
import com.sellalin.playboytvchat.ui.AlertPopupDialog;
import com.sellalin.playboytvchat.user_managment.albums.AlbumManageAccessActivity;
import com.sellalin.playboytvchat.user_managment.blocked.UserBlockedActivity;
import com.sellalin.playboytvchat.user_managment.premium.PremiumUpgradeActivity;
import com.sellalin.playboytvchat.user_managment.profile.AccountContract;
import com.sellalin.playboytvchat.user_managment.profile.ProfileSettingsPresenter;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.DateUtils;
import com.sellalin.playboytvchat.utils.PreferencesHelper;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.playboytvchat.web.DynamicPageActivity;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Which rows appear depends on BaseActivity.isLargeScreen, BaseActivity.isPhoneApp and whether the
 * account is an email account. Most rows tied to the server account open LoginActivity for a
 * logged-out user instead of acting.
 */
public class SettingsActivity extends PreferenceActivity
{
    private static final String TAG = "SettingsActivity";
    /**
     * Loaded in onCreate before the hierarchy is built, because most rows read their initial state
     * from it. The checkbox listeners only change it in memory, and onPause persists it.
     */
    private SettingsModel settingsModel = null;
    /**
     * Snapshot of the login state used to seed the consent, location and feature checkboxes and
     * the email summary. Several presenter callbacks replace it with the current instance from
     * ApplicationModel so that a later rebuild reads fresh user flags.
     */
    private LoginModel loginModel;
    /**
     * The account-side checkbox (email, SMS, show-on-map or feature-me) whose change was sent to
     * the presenter most recently. It stays set after success and is overwritten by the next
     * toggle, so an error reverts only the latest one.
     */
    private CheckBoxPreference pendingConsentPreference;
    /**
     * Set each time the accuracy dialog opens and read again by onAccuracySaved, so it always
     * refers to the dialog opened last.
     */
    private SeekBar locationSeekBar;
    private TextView accuracyStatusText;
    /**
     * Created in onCreate before the first hierarchy build, since the location summary and every
     * account toggle call into it. onDestroy casts it to BasePresenter to detach it.
     */
    private AccountContract.AccountModel profilePresenter;
    /**
     * Receives the presenter's results. Each callback that touches views or shows dialogs posts
     * that work with runOnUiThread, so the callbacks may arrive off the main thread.
     */
    private AccountContract.AccountView profileListener = new AccountContract.AccountView() {
        @Override
        public Activity getUiActivity() {
            // Gives the presenter this activity as its UI context.
            return SettingsActivity.this;
        }

        @Override
        public void onCallEnded()
        {

        }

        @Override
        public void onDisconnected()
        {

        }

        @Override
        public void showMessage(String message)
        {
            Log.e(TAG, "onPasswordChangeError: " + message);
            // A null message falls back to the generic password error text, so the dialog never
            // shows an empty body.
            if (message == null)
            {
                message = getString(R.string.password_error_body);
            }

            // Copied into a final local so the Runnable below can capture it, because the
            // parameter was reassigned.
            final String msg = message;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A response code of -1 matches nothing in onConfirmDialogResult, so pressing
                    // OK only closes the dialog.
                    showAlertDialog(-1, getString(R.string.error), msg, getString(R.string.ok), null);
                }
            });
        }

        @Override
        public void showProgress()
        {
            Log.e(TAG, "onFeatureMeConsentUpdated");
            // Only refreshes the cached login model. The checkbox already shows the new state
            // because its change listener returned true.
            loginModel = ApplicationModel.getInstance().getLoginModel();
        }

        @Override
        public void hideProgress()
        {
            Log.e(TAG, "onSmsConsentUpdated");
            // Refreshes the cached login model and then logs the SMS consent flag read from it.
            loginModel = ApplicationModel.getInstance().getLoginModel();
            Log.e(TAG, "SMS consent: " + loginModel.getUserModel().isHasSmsConsent());
        }

        @Override
        public void showLoginError()
        {
            Log.e(TAG, "onPasswordChanged");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Confirms success with a long toast.
                    Toast.makeText(SettingsActivity.this, getString(R.string.done), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void showUserPhoto()
        {
            Log.e(TAG, "onPasswordMissmatch");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows a modal error dialog with a single OK button and no follow-up action.
                    showAlertDialog(-1, getString(R.string.error), getString(R.string.passwords_missmatch_error), getString(R.string.ok), null);
                }
            });
        }

        @Override
        public void showPinPanel()
        {
            Log.e(TAG, "onSmsConsentUpdated");
            // Refreshes the cached login model so a later rebuild of the list reads the updated
            // user flags.
            loginModel = ApplicationModel.getInstance().getLoginModel();
        }

        @Override
        public void hidePinPanel()
        {
            Log.e(TAG, "onShareLocationOnMapUpdated");
            // Refreshes the cached login model so a later rebuild reads the new show-on-map value.
            loginModel = ApplicationModel.getInstance().getLoginModel();
        }

        @Override
        public void showAccountNumber()
        {
            Log.e(TAG, "onProfileUpdateError");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A short error toast; the lines after it undo the optimistic checkbox change.
                    Toast.makeText(SettingsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    // Reverts the last toggled consent, feature or show-on-map box, since its listener accepted
                    // the change before any answer came back. If no box has been toggled yet, only
                    // the toast shows.
                    if (pendingConsentPreference != null)
                        pendingConsentPreference.setChecked(!pendingConsentPreference.isChecked());
                }
            });
        }

        @Override
        public void showPrompt()
        {
            Log.e(TAG, "onLocationAccuracyUpdated");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rebuilds the whole list so rows derived from presenter or model state, such
                    // as the accuracy summary, show current values.
                    getPreferenceScreen().removeAll();
                    setPreferenceScreen(createPreferenceHierarchy());
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before createPreferenceHierarchy, which reads the notification, unit, search
        // and voice settings from this model.
        settingsModel = BaseActivity.loadSettingsModel(this);
        loginModel = ApplicationModel.getInstance().getLoginModel();
        setTitle(getString(R.string.app_name) + " " + getString(R.string.settings));
        // Created before the hierarchy because the location screen summary calls getAccountId on
        // it during the build.
        profilePresenter = new ProfileSettingsPresenter(profileListener);
        setPreferenceScreen(createPreferenceHierarchy());

        final ListView list = getListView();
        // The footer is added only when the ListView exists. It is added with isSelectable false,
        // so only its sign-out text reacts to taps.
        if (list != null) {
            LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
            ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.settings_footer, list, false);
            TextView signOut = (TextView) footer.findViewById(R.id.settings_footer_sign_out);
            // The tap goes to confirmSignOut, which shows a dialog with response code 1.
            // Confirming it reaches onConfirmDialogResult and then logout3.
            signOut.setOnClickListener(v -> confirmSignOut(v));
            list.addFooterView(footer, null, false);
        }
        AnalyticsTracker.getInstance(getApplication(), this).trackView("settings");
    }

    private void confirmSignOut(View view) {
        // Code 1 is the value onConfirmDialogResult treats as a logout. Because a cancel label is
        // given, the dialog has a negative button.
        showAlertDialog(1, getString(R.string.app_name), getString(R.string.sign_out_confirmation), getString(R.string.logout), getString(R.string.cancel));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Persists everything the checkbox and list listeners changed in memory since the last
        // save, including when the user leaves the screen without closing it.
        BaseActivity.saveSettingsModel(this, settingsModel);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ((BasePresenter) profilePresenter).onDetach();
        // Reports the final state of each of the three alert flags once per screen instance. All
        // three come from settingsModel, so the flirt flag is reported even on large screens,
        // where its checkbox is not shown.
        if (settingsModel.getNotificationsEnabled()){
            AnalyticsTracker.getInstance(getApplication(), SettingsActivity.this).trackEvent("Settings", "enable_app_alert", "new_messages", 0);
        }
        else{
            AnalyticsTracker.getInstance(getApplication(), SettingsActivity.this).trackEvent("Settings", "disable_app_alert", "new_messages", 0);
        }
        if (settingsModel.isNotificationHotlistEnabled()){
            AnalyticsTracker.getInstance(getApplication(), SettingsActivity.this).trackEvent("Settings", "enable_app_alert", "added_to_favourites", 0);
        }
        else{
            AnalyticsTracker.getInstance(getApplication(), SettingsActivity.this).trackEvent("Settings", "disable_app_alert", "added_to_favourites", 0);
        }
        if (settingsModel.isNotificationFlirtEnabled()){
            AnalyticsTracker.getInstance(getApplication(), SettingsActivity.this).trackEvent("Settings", "enable_app_alert", "new_operators", 0);
        }
        else{
            AnalyticsTracker.getInstance(getApplication(), SettingsActivity.this).trackEvent("Settings", "disable_app_alert", "new_operators", 0);
        }
    }

    /**
     * Builds a fresh root screen from the current models every time it is called. It is used at
     * start-up, after a unit change and after the presenter's rebuild callback. Rows are added in
     * four categories: notifications, location (large screens only), profile and app, account, and
     * about.
     */
    private PreferenceScreen createPreferenceHierarchy()
    {
        Log.d(TAG, "createPreferenceHierarchy");
        // Root
        getPreferenceManager().setSharedPreferencesName("PREFS_SETTINGS");
        // Keyed checkboxes persist their state to the "PREFS_SETTINGS" shared preferences file
        // named on the line above. Rows without a key, such as the consent boxes, are not
        // persisted and take their state from loginModel on each build.
        final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        // Inline preferences
        PreferenceCategory inlineCat = new PreferenceCategory(this);
        inlineCat.setTitle(getString(R.string.notifications).toUpperCase());
        root.addPreference(inlineCat);

        // Show alerts
        final CheckBoxPreference showAlerts = new CheckBoxPreference(this);
        showAlerts.setTitle(getString(R.string.message_alert));
        showAlerts.setKey("PREFS_NOTIFICATIONS");
        // The checked state comes from settingsModel, not from the stored key, so a rebuild
        // reflects the model.
        showAlerts.setChecked(settingsModel.getNotificationsEnabled());

        showAlerts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The checkbox always passes a Boolean here, so the cast cannot fail. Returning
                // true lets the checkbox accept the change at once.
                Boolean enabled = (Boolean) newValue;
                settingsModel.setNotificationsEnabled(enabled);
                return true;
            }
        });

        inlineCat.addPreference(showAlerts);

        // New Hotlist Alerts
        final CheckBoxPreference showHotlistAlerts = new CheckBoxPreference(this);
        showHotlistAlerts.setTitle(getString(R.string.settings_new_admires));
        showHotlistAlerts.setKey("PREFS_NOTIFICATIONS_HOTLIST");
        // Seeded from the model's hotlist flag. The listener below mirrors the one for message
        // alerts.
        showHotlistAlerts.setChecked(settingsModel.isNotificationHotlistEnabled());

        showHotlistAlerts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean enabled = (Boolean) newValue;
                settingsModel.setNotificationHotlistEnabled(enabled);
                return true;
            }
        });

        inlineCat.addPreference(showHotlistAlerts);

        // New Flirt Host Alerts
        if (!BaseActivity.isLargeScreen(this)) {
            final CheckBoxPreference showFlirtAlerts = new CheckBoxPreference(this);
            showFlirtAlerts.setTitle(getString(R.string.settings_new_flirt_hosts));
            showFlirtAlerts.setKey("PREFS_NOTIFICATIONS_FLIRT");
            showFlirtAlerts.setChecked(settingsModel.isNotificationFlirtEnabled());

            showFlirtAlerts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean enabled = (Boolean) newValue;
                    settingsModel.setNotificationFlirtEnabled(enabled);
                    return true;
                }
            });

            inlineCat.addPreference(showFlirtAlerts);
        }

        // Email and SMS consent
        if (SettingsHolder.companion.getInstance(this).isEmailAccount()) {
            final CheckBoxPreference emailPref = new CheckBoxPreference(this);
            emailPref.setTitle(getString(R.string.settings_email_notifications));
            if (loginModel != null && loginModel.isLoggedIn() && loginModel.getUserModel() != null) {
                emailPref.setChecked(loginModel.getUserModel().isHasEmailConsent());
            }
            emailPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Recorded before the call so the error callback knows which box to revert.
                    pendingConsentPreference = emailPref;
                    // The preference framework calls this listener before it changes the checkbox,
                    // so isChecked still returns the old value and its negation is the requested
                    // one. For example, an unchecked box being ticked sends true.
                    profilePresenter.setVisible(!((CheckBoxPreference) emailPref).isChecked());
                    return true;
                }
            });
            inlineCat.addPreference(emailPref);

            final CheckBoxPreference smsPref = new CheckBoxPreference(this);
            smsPref.setTitle(getString(R.string.settings_sms_notifications));
            if (loginModel != null && loginModel.isLoggedIn() && loginModel.getUserModel() != null) {
                smsPref.setChecked(loginModel.getUserModel().isHasSmsConsent());
            }
            smsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    pendingConsentPreference = smsPref;
                    // Same negation trick as the email row: the old checked state, inverted, is
                    // the value the user is asking for.
                    profilePresenter.setNotifications(!((CheckBoxPreference) smsPref).isChecked());
                    return true;
                }
            });
            inlineCat.addPreference(smsPref);
        }
        // Large screens get a separate location category with a show-on-map toggle and an accuracy
        // screen.
        if (BaseActivity.isLargeScreen(this))
        {
            inlineCat = new PreferenceCategory(this);
            inlineCat.setTitle(getString(R.string.settings_location_title).toUpperCase());
            root.addPreference(inlineCat);

            final CheckBoxPreference enableLocation = new CheckBoxPreference(this);
            enableLocation.setTitle(getString(R.string.show_location_map));
            if (loginModel != null && loginModel.isLoggedIn() && loginModel.getUserModel() != null)
            {
                enableLocation.setChecked(loginModel.getUserModel().isShareLocationOnMap());
            }
            enableLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    Log.d(TAG, newValue.toString());
                    // This listener uses the new value directly instead of negating the old
                    // checked state.
                    Boolean flag = (Boolean) newValue;
                    if (BaseActivity.isLoggedIn()) {
                        pendingConsentPreference = enableLocation;
                        profilePresenter.setEnabled(flag);
                        // Accepts the change optimistically. If the presenter later reports an
                        // error, the stored pending preference is reverted.
                        return true;
                    }
                    else
                    {
                        Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    // For a logged-out user the change is refused, so the checkbox keeps its old
                    // state while the login screen opens.
                    return false;
                }
            });

            inlineCat.addPreference(enableLocation);

            final PreferenceScreen locationScreen = getPreferenceManager().createPreferenceScreen(this);

            locationScreen.setTitle(getString(R.string.setting_accuracy));
            // The summary comes from the presenter at build time, so it changes only when the list
            // is rebuilt.
            locationScreen.setSummary(profilePresenter.getAccountId());
            locationScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference arg0)
                {
                    // display dialog
                    if (BaseActivity.isLoggedIn()) {
                        // showLocationAccuracyDialog checks the login state again and returns
                        // early without a dialog if the user is logged out.
                        showLocationAccuracyDialog();
                    }else {
                        Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    return true;
                }
            });
            inlineCat.addPreference(locationScreen);
        }

        inlineCat = new PreferenceCategory(this);
        inlineCat.setTitle(getString(R.string.settings_profile_app).toUpperCase());
        root.addPreference(inlineCat);

        // Units measurements
        final ListPreference imperialMetricPref = new ListPreference(this);
        imperialMetricPref.setTitle(getString(R.string.settings_measurement_distance));
        imperialMetricPref.setDialogTitle(getString(R.string.settings_measurement_distance));
        imperialMetricPref.setEntries(R.array.imperial_metric_array);
        imperialMetricPref.setEntryValues(R.array.imperial_metric_array);

        // 0 is imperial, 1 is metric
        if (settingsModel.getImperialOrMetric() == 0) {
            imperialMetricPref.setSummary(getString(R.string.imperial));
        } else {
            imperialMetricPref.setSummary(getString(R.string.metric));
        }

        imperialMetricPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                Log.d(TAG, newValue.toString());
                String flag = newValue.toString();
                // The summary is set to the raw entry string chosen, before the full rebuild below
                // replaces it with the resource string.
                imperialMetricPref.setSummary(flag);
                // Only an exact, case-insensitive match with the metric label stores 1. Any other
                // entry, including the imperial one, stores 0.
                if (flag.equalsIgnoreCase(getString(R.string.metric))){
                    settingsModel.setImperialOrMetric(1);
                    AnalyticsTracker.getInstance(getApplication(), SettingsActivity.this).trackEvent("Settings", "change_distance_measurements", "metric", 0);
                }
                else{
                    settingsModel.setImperialOrMetric(0);
                    AnalyticsTracker.getInstance(getApplication(), SettingsActivity.this).trackEvent("Settings", "change_distance_measurements", "imperial", 0);
                }
                // Saved at once instead of waiting for onPause. The rebuild that follows reads the
                // updated in-memory model.
                BaseActivity.saveSettingsModel(getApplicationContext(), settingsModel);
                getPreferenceScreen().removeAll();
                setPreferenceScreen(createPreferenceHierarchy());
                // Returning true after replacing the screen is harmless, because the old
                // preference is no longer shown.
                return true;
            }
        });

        inlineCat.addPreference(imperialMetricPref);

        // Interested in
        final ListPreference interestedInPref = new ListPreference(this);
        interestedInPref.setTitle(getString(R.string.interested_in));
        interestedInPref.setDialogTitle(getString(R.string.interested_in));
        interestedInPref.setEntries(R.array.women_men_array);
        interestedInPref.setEntryValues(R.array.women_men_array);

        // A null or any value other than "male" (case-insensitive) shows the girls label. For
        // example, "Male" shows guys, while "female" or null show girls.
        if (settingsModel.getLookingFor() == null || !settingsModel.getLookingFor().equalsIgnoreCase("male")) {
            interestedInPref.setSummary(getString(R.string.girls));
        } else {
            interestedInPref.setSummary(getString(R.string.guys));
        }
        interestedInPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                Log.d(TAG, newValue.toString());
                String flag = newValue.toString();
                interestedInPref.setSummary(flag);
                // Stores the choice in two places: lookingFor in settingsModel as "male" or
                // "female", and the gender letter "m" or "f" in the saved UserFilterModel. Any
                // entry other than the guys label counts as female.
                if (flag.equalsIgnoreCase(getString(R.string.guys))) {
                    settingsModel.setLookingFor("male");
                    UserFilterModel userFilterModel = BaseActivity.loadUserFilterModel(SettingsActivity.this);
                    userFilterModel.setGender("m");
                    BaseActivity.saveUserFilterModel(SettingsActivity.this, userFilterModel);
                    // The media cache is enabled in both branches.
                    MediaCache.getInstance().setEnabled(true);
                    AnalyticsTracker.getInstance(getApplication(), SettingsActivity.this).trackEvent("Settings", "search_by_member_type", "guys", 0);
                } else {
                    settingsModel.setLookingFor("female");
                    UserFilterModel userFilterModel = BaseActivity.loadUserFilterModel(SettingsActivity.this);
                    userFilterModel.setGender("f");
                    BaseActivity.saveUserFilterModel(SettingsActivity.this, userFilterModel);
                    MediaCache.getInstance().setEnabled(true);
                    AnalyticsTracker.getInstance(getApplication(), SettingsActivity.this).trackEvent("Settings", "search_by_member_type", "girls", 0);
                }
                return true;
            }
        });

        // The row is built either way but added only on screens that are not large.
        if (!BaseActivity.isLargeScreen(this)) {
            inlineCat.addPreference(interestedInPref);
        }

        // Private album access management is offered only on large screens.
        if (BaseActivity.isLargeScreen(this))
        {
            final PreferenceScreen albums = getPreferenceManager().createPreferenceScreen(this);

            albums.setTitle(getString(R.string.private_album_access));
            albums.setSummary("");
            albums.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference arg0)
                {
                    if (BaseActivity.isLoggedIn()) {
                        Intent intent = new Intent(SettingsActivity.this, AlbumManageAccessActivity.class);
                        startActivity(intent);
                    }
                    else
                    {
                        Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    return true;
                }
            });

            inlineCat.addPreference(albums);
        }

        // Blocked members opens its list for logged-in users and the login screen otherwise.
        final PreferenceScreen blocked = getPreferenceManager().createPreferenceScreen(this);

        blocked.setTitle(getString(R.string.blocked_members));
        blocked.setSummary("");
        blocked.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                if (BaseActivity.isLoggedIn())
                {
                    Intent intent = new Intent(SettingsActivity.this, UserBlockedActivity.class);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                return true;
            }
        });

        inlineCat.addPreference(blocked);


        inlineCat = new PreferenceCategory(this);
        inlineCat.setTitle(getString(R.string.account).toUpperCase());
        root.addPreference(inlineCat);

        final PreferenceScreen emailScreen = getPreferenceManager().createPreferenceScreen(this);

        emailScreen.setTitle(getString(R.string.email));
        if (loginModel != null && loginModel.isLoggedIn() && loginModel.getUserModel() != null) {
            // The summary is filled only when a logged-in user model exists; otherwise the email
            // row has no summary.
            emailScreen.setSummary(loginModel.getUserModel().getEmail());
        }

        inlineCat.addPreference(emailScreen);

        // Password change is shown only for email accounts. Its dialog sends the three fields to
        // the presenter.
        if (SettingsHolder.companion.getInstance(this).isEmailAccount())
        {
            final PreferenceScreen changePassword = getPreferenceManager().createPreferenceScreen(this);

            changePassword.setTitle(getString(R.string.change_pass));
            changePassword.setSummary("");
            changePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference arg0)
                {
                    // display dialog
                    showChangePasswordDialog();
                    return true;
                }
            });

            inlineCat.addPreference(changePassword);
        }
        // The voice connection choice exists only when BaseActivity.isPhoneApp is true.
        if (BaseActivity.isPhoneApp(this))
        {
            final ListPreference callPreferenceOption = new ListPreference(this);
            callPreferenceOption.setTitle(getString(R.string.preferred_voice_connection));
            callPreferenceOption.setDialogTitle(getString(R.string.preferred_voice_connection));
            callPreferenceOption.setEntries(R.array.preferred_connection_array);
            callPreferenceOption.setEntryValues(R.array.preferred_connection_array);


            // A true flag means an internet call, false means a phone call.
            if (settingsModel.getPreferredVoiceConnection()) {
                callPreferenceOption.setSummary(getString(R.string.internet_call));
            } else {
                callPreferenceOption.setSummary(getString(R.string.phone_call));
            }
            callPreferenceOption.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    String flag = newValue.toString();
                    callPreferenceOption.setSummary(flag);
                    // Only the phone-call label turns internet calling off; any other entry turns
                    // it on.
                    boolean voipFlag = !flag.equalsIgnoreCase(getString(R.string.phone_call));
                    settingsModel.setPreferredVoiceConnection(voipFlag);
                    return true;
                }
            });

            inlineCat.addPreference(callPreferenceOption);

            NasModel nasModel = ApplicationModel.getInstance().getNasModel();
            List<String> entries = new ArrayList<String>();
            if (nasModel != null && nasModel.hasNasCountries())
            {
                NasCountryModel country = nasModel.getCountryModel(nasModel.getUserCountryCode());
                if (country.hasNasNetworks())
                {
                    for (NasNetworkModel network : country.getNasNetworks())
                    {
                        entries.add(network.getNetworkName());
                    }
                }
            }
        }
        final PreferenceScreen upgrade = getPreferenceManager().createPreferenceScreen(this);

        String upgradeTitle = "";
        String upgradeMessage = "";
        // Premium users see the membership title with the formatted expiry date; others see an
        // upgrade prompt with an empty summary.
        if (BaseActivity.isPremiumUser())
        {
            upgradeTitle = getString(R.string.premium_membership);
            // Reads the expiry from the current ApplicationModel login, not from the cached
            // loginModel field.
            Date expireDate = ApplicationModel.getInstance().getLoginModel().getUserModel().getAccountExpireDate();
            upgradeMessage = getString(R.string.expires) + " " + DateUtils.instance.formatDate(this, expireDate, 3);
        }
        else
        {
            upgradeTitle = getString(R.string.upgrade_now);
            upgradeMessage = "";
        }

        upgrade.setTitle(upgradeTitle);
        upgrade.setSummary(upgradeMessage);
        upgrade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                // Both branches open PremiumUpgradeActivity, so the premium state only changes the
                // title and summary, not where a tap leads.
                if (BaseActivity.isPremiumUser()) {
                    Intent intent = new Intent(SettingsActivity.this, PremiumUpgradeActivity.class);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(SettingsActivity.this, PremiumUpgradeActivity.class);
                    startActivity(intent);
                }

                return true;
            }
        });

        inlineCat.addPreference(upgrade);

        final PreferenceScreen deleteAccount = getPreferenceManager().createPreferenceScreen(this);

        deleteAccount.setTitle(getString(R.string.delete_account));
        deleteAccount.setSummary("");
        deleteAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                // display dialog
                deleteAccount();
                // The analytics event is sent when the popup opens, whether or not deletion is
                // later confirmed.
                AnalyticsTracker.getInstance(getApplication(), SettingsActivity.this).trackEvent("Delete Account", "delete_account", "from_user_profile", 0);
                return true;
            }
        });

        inlineCat.addPreference(deleteAccount);

        // The feature-me toggle is offered only on large screens, at the end of the account
        // category.
        if (BaseActivity.isLargeScreen(this))
        {
            CheckBoxPreference featureMe = new CheckBoxPreference(this);
            featureMe.setTitle(getString(R.string.settings_feature_profile));
            featureMe.setSummary(getString(R.string.settings_feature_profile_body));
            if (loginModel != null && loginModel.isLoggedIn() && loginModel.getUserModel() != null) {
                featureMe.setChecked(loginModel.getUserModel().isFeatureMe());
            }
            featureMe.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same pattern as the consent rows: remember the box for a possible revert,
                    // then send the inverse of its old checked state to the presenter.
                    pendingConsentPreference = featureMe;
                    profilePresenter.setAutoRenew(!featureMe.isChecked());
                    return true;
                }
            });
            inlineCat.addPreference(featureMe);
        }
        inlineCat = new PreferenceCategory(this);
        inlineCat.setTitle(getString(R.string.about).toUpperCase());
        root.addPreference(inlineCat);

        final PreferenceScreen version = getPreferenceManager().createPreferenceScreen(this);

        version.setTitle(getString(R.string.settings_version));
        // The version shown is a string resource, not a value read at run time.
        version.setSummary(getString(R.string.version));

        inlineCat.addPreference(version);

        // Terms and conditions screen
        final PreferenceScreen termsScreen = getPreferenceManager().createPreferenceScreen(this);
        termsScreen.setTitle(getString(R.string.settings_terms_of_use));
        termsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                // display Terms and conditions page
                InitialiseModel initialiseModel = BaseActivity.loadInitialiseModel(SettingsActivity.this);
                if (initialiseModel != null) {
                    Log.e(TAG, "Show Terms: " + initialiseModel.getTermsUrl());
                    Bundle b = new Bundle();
                    // DynamicPageActivity receives the page URL under "DATA" and its title under
                    // "TITLE" through openPage.
                    b.putString("DATA", initialiseModel.getTermsUrl());
                    b.putString("TITLE", getString(R.string.settings_terms_of_use));
                    openPage(DynamicPageActivity.class, b);
                }
                return true;
            }
        });

        inlineCat.addPreference(termsScreen);

        // Privacy screen
        final PreferenceScreen privacyScreen = getPreferenceManager().createPreferenceScreen(this);
        privacyScreen.setTitle(getString(R.string.settings_privacy_policy));
        privacyScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                // display privacy policy page
                InitialiseModel privacy = BaseActivity.loadInitialiseModel(SettingsActivity.this);
                if (privacy != null) {
                    Log.e(TAG, "Show Privacy: " + privacy.getPrivacyUrl());
                    Bundle b = new Bundle();
                    // Same bundle keys as the terms page, here with the privacy URL.
                    b.putString("DATA", privacy.getPrivacyUrl());
                    b.putString("TITLE", getString(R.string.settings_privacy_policy));
                    openPage(DynamicPageActivity.class, b);
                }
                return true;
            }
        });

        inlineCat.addPreference(privacyScreen);

        // Contact us
        final PreferenceScreen contactUs = getPreferenceManager().createPreferenceScreen(this);
        contactUs.setTitle(getString(R.string.contact_us));
        contactUs.setSummary("");
        contactUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                // Send email
                BaseActivity.sendFeedbackEmail(SettingsActivity.this, R.string.support_email_address);
                return true;
            }
        });

        inlineCat.addPreference(contactUs);

        // pad
        final PreferenceScreen pad = getPreferenceManager().createPreferenceScreen(this);

        // Adds an entry with an empty title as the last row, just above the sign-out footer.
        pad.setTitle("");

        inlineCat.addPreference(pad);

        return root;
    }

    /**
     * Inflates a three-field form. The values are trimmed and passed to the presenter without
     * local checks, so matching and error handling come back through the showMessage and
     * showUserPhoto callbacks.
     */
    private void showChangePasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);

        View view = inflater.inflate(R.layout.change_password, null);
        final EditText oldPass = (EditText) view.findViewById(R.id.change_pass_old_pass_edittext);
        final EditText newPass = (EditText) view.findViewById(R.id.change_pass_new_pass_edittext);
        final EditText repeatPass = (EditText) view.findViewById(R.id.change_pass_repeat_pass_edittext);

        builder.setView(view);
        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String old = oldPass.getText().toString().trim();
                String _new = newPass.getText().toString().trim();
                String repeat = repeatPass.getText().toString().trim();

                // Arguments are in order: old password, new password, repeated password.
                profilePresenter.saveAccountDetails(old, _new, repeat);
                // The dialog closes right away; the outcome arrives later as a toast or an error
                // dialog.
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Logs out in two ways depending on screen size. Large screens turn off auto-login, drop the
     * OpenTok session and call "logout/". Other screens call "user/logout". Local state is cleared
     * only in the success callback, so a failed request leaves the user signed in.
     */
    public void logout3()
    {
        if (BaseActivity.isLargeScreen(this))
        {
            // Auto-login is turned off before the request is sent, so it stays off even if the
            // request fails.
            PreferencesHelper.setAutoLogin(this, false);
            OpenTokSessionManager.getInstance().disconnectFromSession();
            new ResponseTransaction(this)
            {
                @Override
                protected void notifySuccess(int result)
                {
                    // On large screens the OpenTok holder is reset before the login model is
                    // cleared and saved.
                    ApplicationModel.getInstance().getOpenTokHolderModel().reset();
                    ApplicationModel.getInstance().getLoginModel().logout();
                    BaseActivity.saveLoginModel(ApplicationModel.getInstance().getLoginModel(), SettingsActivity.this);
                    BaseActivity.setAudioOutput(SettingsActivity.this, false);
                    // Restarting goes through the launcher, which rebuilds the app from its
                    // logged-out state.
                    SettingsActivity.this.restartApp();
                    AnalyticsTracker.getInstance(SettingsActivity.this.getApplication(), SettingsActivity.this).trackView("/LogoutEvent");
                }
            }
                    .setProgressMessage(R.string.logging_out).setBaseUrl("logout/").start();
        }
        else
        {
            new XmlHttpTransaction(this)
            {
                @Override
                protected void notifySuccess(int result)
                {
                    ApplicationModel.getInstance().getLoginModel().logout();
                    BaseActivity.saveLoginModel(ApplicationModel.getInstance().getLoginModel(), SettingsActivity.this);
                    BaseActivity.setAudioOutput(SettingsActivity.this, false);
                    SettingsActivity.this.restartApp();
                    AnalyticsTracker.getInstance(SettingsActivity.this.getApplication(), SettingsActivity.this).trackView("LogoutEvent");
                }
            }
                    .setProgressMessage(R.string.logging_out).withPrefixedUrl("user/logout").start();
        }
    }

    /**
     * Shows a confirmation popup. Cancel sits on the right button and delete on the left, and only
     * the delete button starts the removal request.
     */
    public void deleteAccount()
    {
        final AlertPopupDialog alertDialog = AlertPopupDialog.create(this);
        alertDialog.setTitleText(R.string.delete_profile);
        alertDialog.setMessageText(R.string.are_your_sure_you_want_to_delete_profile);
        alertDialog.setRightButton(R.string.cancel, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                alertDialog.dismiss();
            }
        });
        alertDialog.setLeftButton(R.string.delete, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                alertDialog.dismiss();
                new XmlHttpTransaction(SettingsActivity.this)
                {
                    @Override
                    protected void notifySuccess(int result)
                    {
                        // A successful removal clears the token, sets the login status to 0 and
                        // saves the model before the launcher restart. This activity is then
                        // finished so it is not left behind.
                        ApplicationModel.getInstance().getLoginModel().setLoginToken(null);
                        ApplicationModel.getInstance().getLoginModel().setLoginStatus(0);
                        BaseActivity.saveLoginModel(ApplicationModel.getInstance().getLoginModel(), SettingsActivity.this);
                        SettingsActivity.this.restartApp();
                        SettingsActivity.this.finish();
                    }
                }.setProgressMessage(R.string.logging_out).withPrefixedUrl("user/remove_account").start();
            }
        });
        alertDialog.show();
    }

    protected void restartApp()
    {
        BaseActivity.startLauncher(this, false);
    }

    /**
     * Shows a modal dialog that cannot be dismissed by touching outside it. The response code
     * identifies the request: OK passes it to onConfirmDialogResult, while the negative button or
     * the back key passes it to onDialogCancelled.
     */
    protected void showAlertDialog(final int responseCode, String header, String body, String positiveButtonLabel, String negativeButtonLabel)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        // Setting Dialog Title
        alertDialog.setTitle(header);

        // Setting Dialog Message
        alertDialog.setMessage(body);
        alertDialog.setCanceledOnTouchOutside(false);

        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonLabel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                onConfirmDialogResult(responseCode);
            }
        });

        // With a null label there is only a positive button, as in the error dialogs.
        if (negativeButtonLabel != null)
        {
            // Setting Negative "NO" Button
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonLabel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    onDialogCancelled(responseCode);
                }
            });
        }

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Back is handled here so that it reports a cancel like the negative button.
                // Returning true stops the default dismissal from running a second time.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dialog.dismiss();
                    onDialogCancelled(responseCode);
                    return true;
                }
                return false;
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    protected void onConfirmDialogResult(int response)
    {
        // Only code 1, sent by the sign-out confirmation, acts. The -1 used by error dialogs is
        // ignored.
        final int RESPONSE_LOG_OUT = 1;
        if (response == RESPONSE_LOG_OUT)
        {
            logout3();
            AnalyticsTracker.getInstance(getApplication(), SettingsActivity.this).trackEvent("Login", "logout", "confirm", 0);
        }
    }

    /**
     * Does nothing here, so cancelling any dialog of this activity has no effect.
     */
    protected void onDialogCancelled(int response)
    {

    }

    /**
     * The seek bar works in steps of 10 meters over 0 to 100 steps, so it spans 0 to 1000 meters.
     * For example, a stored accuracy of 250 shows "250" plus the meters label, or its feet value
     * in imperial mode, and places the thumb at step 25.
     */
    private void showLocationAccuracyDialog() {

        if (!BaseActivity.isLoggedIn())
        {
            Log.e(TAG, "User is not logged in");
            return;
        }

        // custom dialog
        final Dialog dialog = new Dialog(SettingsActivity.this);
        dialog.setContentView(R.layout.location_accuracy);
        dialog.setTitle(getString(R.string.settings_location_title));

        locationSeekBar = (SeekBar) dialog.findViewById(R.id.location_accuracy_seeker);
        accuracyStatusText = (TextView) dialog.findViewById(R.id.location_accuracy_status);

        locationSeekBar.setMax(100);
        // Reads the accuracy from the current user model in ApplicationModel.
        int accuracy = ApplicationModel.getInstance().getLoginModel().getUserModel().getLocationAccuracy();

        // Any value below 10, including 0, is shown as exact and leaves the thumb at step 0.
        if (accuracy == 0 || accuracy < 10) {
            accuracyStatusText.setText(getString(R.string.exact));
        } else {
            if (settingsModel.isImperial()) {
                int feet = UiUtils.convertMetersToFeet(accuracy);
                accuracyStatusText.setText(feet + getString(R.string.feet_meassurement));
            } else {
                accuracyStatusText.setText(accuracy + getString(R.string.meters_meassurement));
            }
        }

        int padding = 0;

        if (accuracy >= 10) {
            // Integer division drops the remainder. For example, 255 places the thumb at step 25,
            // which the label shows as 250 once the thumb moves.
            padding = accuracy / 10;
        }

        locationSeekBar.setProgress(padding);


        locationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts the step back to meters: step 37 gives 370.
                int modifier = progress * 10;
                if (modifier == 0) {
                    accuracyStatusText.setText(getString(R.string.exact));
                } else if (settingsModel.isImperial()) {
                    int feet = UiUtils.convertMetersToFeet(modifier);
                    accuracyStatusText.setText(feet + getString(R.string.feet_meassurement));
                } else {
                    // Only the last step, 100 (1000 meters), reads "1 km" in metric mode. Imperial
                    // mode always shows converted feet.
                    if (modifier == 1000) {
                        accuracyStatusText.setText("1 km");
                    } else {
                        accuracyStatusText.setText(modifier + getString(R.string.meters_meassurement));
                    }
                }

            }
        });

        TextView preText = (TextView) dialog.findViewById(R.id.location_accuracy_pre_text);
        TextView postText = (TextView) dialog.findViewById(R.id.location_accuracy_post_text);
        // The label at the end of the bar is the imperial equivalent of 1 km, chosen to match the
        // current unit system.
        if (settingsModel.isImperial()) {
            postText.setText("3280 feet");
        } else {
            postText.setText("1 km");
        }

        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        // Both buttons are wired by the dialog's own ids; the OK handler reads the seek bar
        // through the field set above.
        okButton.setOnClickListener(view -> onAccuracySaved(dialog, view));
        cancelButton.setOnClickListener(view -> dismissDialog(dialog, view));
        dialog.show();
    }

    private void onAccuracySaved(Dialog dialog, View view)
    {
        // Passes the thumb position, a step count from 0 to 100, rather than the meters shown. A
        // label of 370 m sends 37. The presenter's showPrompt callback then rebuilds the list.
        int modifier = locationSeekBar.getProgress();
        profilePresenter.setAccountStatus(modifier);
        // The dialog closes before any result arrives, and errors are reported through
        // showAccountNumber.
        dialog.dismiss();
    }

    /**
     * Static helper used as the cancel button's click handler. The view argument only fits the
     * listener's signature.
     */
    private static void dismissDialog(Dialog dialog, View view)
    {
        dialog.dismiss();
    }

    /**
     * Starts the given activity. A null bundle sends no extras.
     */
    public void openPage(Class<?> pageClass, Bundle b) {
        Intent intent = new Intent(this, pageClass);
        if (b != null)
            intent.putExtras(b);
        startActivity(intent);
    }
}
