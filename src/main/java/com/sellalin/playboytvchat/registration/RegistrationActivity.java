/*
 * Runs the account-creation screen. It collects username, email, password, a picked birthday, the
 * user's gender, the gender they want to see and two consent checkboxes, then hands them to
 * RegistrationPresenter through submitRegistration. The presenter is given this activity at
 * construction and can answer through the RegistrationContract.RegistrationView callbacks below,
 * which show toasts, shake fields or fill per-field error labels. On success the same username and
 * password go to a LoginPresenter, whose onRegistered callback opens RegistrationChoosePic and
 * finishes this screen. Both presenters are attached in onCreate and detached in onDestroy.
 */
package com.sellalin.playboytvchat.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.login.LoginContract;
import com.sellalin.playboytvchat.login.LoginPresenter;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.splash.InitialiseModel;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.DeviceUtils;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.playboytvchat.web.DynamicPageActivity;
import com.sellalin.xpandedlibrary.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class RegistrationActivity extends BaseActivity implements RegistrationContract.RegistrationView {

    private TextView femaleGenderText;
    private TextView maleGenderText;
    private TextView likeFemaleText;
    private TextView likeMaleText;
    /**
     * Thin underline views next to each input; their color is switched by the focus listeners in
     * setupFields.
     */
    private View usernameBackground;
    private View emailBackground;
    private View passwordBackground;
    private View birthdayBackground;
    private View genderBackground;

    /**
     * Signs in with the credentials that were just registered; it is created in setupLogin and
     * used only in onRegistrationSucceeded.
     */
    private LoginPresenter loginPresenter;

    private RegistrationPresenter presenter;
    /**
     * Parses the "year-month-day" strings built in showDatePicker so the age can be checked; the
     * field's text keeps its own unpadded form.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("RegistrationActivity", "onCreate ");

        // When relaunchIfDead returns true, the rest of setup is skipped, so neither presenter and
        // no view field is set; onDestroy's null checks cover this path.
        if (relaunchIfDead()) {
            return;
        }

        prepareWindow();

        setContentView(R.layout.registration);

        // Keeps the soft keyboard hidden when the screen opens, even if a field takes the initial
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // disable autofill on affected devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DeviceUtils.isXiaomiDevice()) {
            Log.e("RegistrationActivity", "auto fill disabled");
            // NO_EXCLUDE_DESCENDANTS applies to every child view, so none of the form fields is
            // offered to an autofill service on the devices DeviceUtils flags.
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // The presenter is attached before the views are looked up; submitRegistration is reached
        // only later, from the create button's click listener.
        presenter = new RegistrationPresenter(this);
        presenter.onAttach();

        usernameBackground = findViewById(R.id.login_username_edittext_bg);
        emailBackground = findViewById(R.id.login_email_edittext_bg);
        passwordBackground = findViewById(R.id.login_password_edittext_bg);
        birthdayBackground = findViewById(R.id.login_birthday_edittext_bg);
        genderBackground =  findViewById(R.id.login_gender_edittext_bg);

        maleGenderText = (TextView) findViewById(R.id.gender_male_text);
        femaleGenderText = (TextView) findViewById(R.id.gender_female_text);
        likeMaleText = (TextView) findViewById(R.id.like_male_text);
        likeFemaleText = (TextView) findViewById(R.id.like_female_text);

        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.registration_title), 1);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.terms_condition), 0);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.gender_text), 0);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.like_text), 0);
        UiUtils.setCheckBoxFont(this, (CheckBox) findViewById(R.id.promo_check), 0);

        UiUtils.setTextViewFont(this, femaleGenderText, 0);
        UiUtils.setTextViewFont(this, maleGenderText, 0);
        UiUtils.setTextViewFont(this, likeMaleText, 0);
        UiUtils.setTextViewFont(this, likeFemaleText, 0);

        // setupGenderButtons needs the four text views found above. setupLogin must run before any
        // registration result arrives, since onRegistrationSucceeded calls loginPresenter without
        // a null check.
        setupGenderButtons();
        setupLogin();
        setupFields();

        AnalyticsTracker.getInstance(this.getApplication(), this).trackView("join");
    }

    @Override
    public void onDestroy() {
        // Both presenters are null-checked because onCreate may return through relaunchIfDead
        // before either exists.
        super.onDestroy();
        if (presenter != null) {
            presenter.onDetach();
        }
        if (loginPresenter != null) {
            loginPresenter.onDetach();
        }
    }

    /**
     * Builds the LoginPresenter used after registration. Only onRegistered and onLoginNetworkError
     * act; the other callbacks are empty, so a non-network login error shows nothing on this
     * screen.
     */
    private void setupLogin() {
        loginPresenter = new LoginPresenter(new LoginContract.LoginCallback() {
            @Override
            public void onRegistered() {
                Log.e("RegistrationActivity", "onLoginSuccess");

                // The audio setup, the screen change and finish are posted to the main thread.
                // Finishing here removes the registration screen, so Back from the picture step
                // does not return to the form.
                runOnUiThread(new Runnable() {
                    public void run() {
                        setAudioOutput(RegistrationActivity.this , true);
                        AnalyticsTracker.getInstance(getApplication(), RegistrationActivity.this).trackEvent("Login", "login_attempt", "successful", 0);
                        openActivity(RegistrationChoosePic.class, null);
                        finish();
                    }
                });
            }

            @Override
            public void onLoginNetworkError(Exception exception, String gcmToken) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showToast(getString(R.string.login_failed), Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void showMessage(final String message) {

            }

            @Override public void onCallEnded() {}
            @Override public void onLoginError(Exception e, String message) {}
            @Override public Activity getUiActivity() { return RegistrationActivity.this; }
            @Override public void onDisconnected() {}
        });
        loginPresenter.onAttach();
    }

    /**
     * All four options start unselected. Until the user taps one, gender is sent as an empty
     * string and the preference as null.
     */
    private void setupGenderButtons() {
        likeFemaleText.setSelected(false);
        likeMaleText.setSelected(false);

        femaleGenderText.setSelected(false);
        maleGenderText.setSelected(false);

        femaleGenderText.setOnClickListener(genderClickListener);
        maleGenderText.setOnClickListener(genderClickListener);
        likeFemaleText.setOnClickListener(genderClickListener);
        likeMaleText.setOnClickListener(genderClickListener);
    }

    // toggles the clicked option and gives its counterpart the opposite state
    private View.OnClickListener genderClickListener = new View.OnClickListener() {
        // Worked example: both options start unselected. Tapping female selects female and
        // unselects male. Tapping female again unselects female and selects male. Once either
        // option of a pair is tapped, exactly one stays selected. Analytics fire only when the
        // tapped option becomes selected.
        @Override
        public void onClick(View view) {
            TextView selectedTextView = null;
            TextView notSelectedTextView = null;
            boolean newStateSelected = false;

            if (view.getId() == R.id.gender_female_text) {
                selectedTextView = femaleGenderText;
                notSelectedTextView = maleGenderText;
                newStateSelected = !femaleGenderText.isSelected();

                if (newStateSelected) {
                    AnalyticsTracker.getInstance(getApplication(), RegistrationActivity.this).trackEvent("Create Account", "select_personal_gender_female", "from_join", 0);
                }
            } else if (view.getId() == R.id.gender_male_text) {
                selectedTextView = maleGenderText;
                notSelectedTextView = femaleGenderText;
                newStateSelected = !maleGenderText.isSelected();

                if (newStateSelected) {
                    AnalyticsTracker.getInstance(getApplication(), RegistrationActivity.this).trackEvent("Create Account", "select_personal_gender_male", "from_join", 0);
                }
            } else if (view.getId() == R.id.like_female_text) {
                selectedTextView = likeFemaleText;
                notSelectedTextView = likeMaleText;
                newStateSelected = !likeFemaleText.isSelected();

                if (newStateSelected) {
                    AnalyticsTracker.getInstance(getApplication(), RegistrationActivity.this).trackEvent("Create Account", "search_by_member_type", "girls", 0);
                }
            } else if (view.getId() == R.id.like_male_text) {
                selectedTextView = likeMaleText;
                notSelectedTextView = likeFemaleText;
                newStateSelected = !likeMaleText.isSelected();

                if (newStateSelected) {
                    AnalyticsTracker.getInstance(getApplication(), RegistrationActivity.this).trackEvent("Create Account", "search_by_member_type", "guys", 0);
                }
            }

            // Both are null only for a click from a view outside the four options; in that case
            // nothing changes.
            if (selectedTextView != null && notSelectedTextView != null) {
                selectedTextView.setSelected(newStateSelected);
                notSelectedTextView.setSelected(!newStateSelected);
            }
        }
    };

    /**
     * A result from any started activity is only logged; no request code is handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("RegistrationActivity", "onActivityResult");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty.
        return true;
    }

    private void setupFields() {
        // On large screens the gender and preference rows are hidden, so gender stays "" and
        // genderPreference null at submit. One checkbox pair is shown according to the API level,
        // and it matches the pair that is read at submit.
        if (isLargeScreen(this)) {
            hideView(R.id.registration_gender_layout, false);
            hideView(R.id.registration_like_layout, false);
            hideView(R.id.login_gender_edittext_bg, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                showView(R.id.email_consent_check, false);
                showView(R.id.promo_check, false);
            } else {
                showView(R.id.email_consent_check_api_16, false);
                showView(R.id.promo_check_api_16, false);
            }
        }

        final EditText usernameField = (EditText) findViewById(R.id.username);
        UiUtils.setEditTextFont(this, usernameField, 0);
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Shows the theme color under the field while it has focus and the hint color
                    // otherwise; the email, password and birthday fields use the same pattern.
                    usernameBackground.setBackgroundColor(getResources().getColor(R.color.theme_color));
                } else {
                    usernameBackground.setBackgroundColor(getResources().getColor(R.color.hint_text));
                }
            }
        });

        final EditText emailField = (EditText) findViewById(R.id.email_address);
        UiUtils.setEditTextFont(this, emailField, 0);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailBackground.setBackgroundColor(getResources().getColor(R.color.theme_color));
                } else {
                    emailBackground.setBackgroundColor(getResources().getColor(R.color.hint_text));
                }
            }
        });

        final EditText passwordField = (EditText) findViewById(R.id.password);
        UiUtils.setEditTextFont(this, passwordField, 0);
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordBackground.setBackgroundColor(getResources().getColor(R.color.theme_color));
                } else {
                    passwordBackground.setBackgroundColor(getResources().getColor(R.color.hint_text));
                }
            }
        });

        final EditText birthdayField = (EditText) findViewById(R.id.birthday);
        UiUtils.setEditTextFont(this, birthdayField, 0);
        // A null key listener blocks keyboard typing, so in this code the text is set only from
        // the date picker's result.
        birthdayField.setKeyListener(null);
        // A tap that first gives the field focus triggers the focus listener rather than this one.
        // This click listener covers later taps while the field already has focus, so each tap
        // opens the picker once.
        birthdayField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        birthdayField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    birthdayBackground.setBackgroundColor(getResources().getColor(R.color.theme_color));
                    showDatePicker();
                } else {
                    birthdayBackground.setBackgroundColor(getResources().getColor(R.color.hint_text));
                }
            }
        });

        Button loginButton = (Button) findViewById(R.id.create_profile_button);
        loginButton.setText(getString(R.string.create_account).toUpperCase());
        UiUtils.setButtonFont(RegistrationActivity.this, loginButton, 1);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view3) {
                AnalyticsTracker.getInstance(getApplication(), RegistrationActivity.this).trackEvent("Create Account", "join_attempt", "join_attempt", 0);

                // Values are trimmed, and empty fields are passed as empty strings; nothing is
                // checked here before submitRegistration.
                String username = usernameField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();
                String email = emailField.getText().toString().trim();
                String birthday = ((EditText) findViewById(R.id.birthday)).getText().toString().trim();

                CheckBox promoCheck = (CheckBox) findViewById(R.id.promo_check);
                CheckBox emailConsentCheck = (CheckBox) findViewById(R.id.email_consent_check);

                CheckBox promoCheckBox = (CheckBox) findViewById(R.id.promo_check_api_16);
                CheckBox emailCheckBox = (CheckBox) findViewById(R.id.email_consent_check_api_16);

                boolean promoEnabled;
                boolean emailEnabled;

                // Reads the checkbox pair that matches the API level, the same pair setupFields
                // shows on large screens; the other pair's state is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    promoEnabled = promoCheck.isChecked();
                    emailEnabled = emailConsentCheck.isChecked();
                } else {
                    promoEnabled = promoCheckBox.isChecked();
                    emailEnabled = emailCheckBox.isChecked();
                }

                // Female wins if both appear selected. No choice gives "" for gender but null for
                // the preference, so the two missing cases reach the presenter differently; for
                // example, one tap on the female option gives "f".
                String gender = "";
                if (femaleGenderText.isSelected() || maleGenderText.isSelected()) {
                    gender = femaleGenderText.isSelected() ? "f" : "m";
                }

                String genderPreference = null;
                if (likeFemaleText.isSelected() || likeMaleText.isSelected()) {
                    genderPreference = likeFemaleText.isSelected() ? "f" : "m";
                }

                presenter.submitRegistration(username, password, email, birthday, gender, genderPreference, emailEnabled, promoEnabled);
            }
        });

        TextView termsLabel = (TextView) findViewById(R.id.terms_condition);
        TextView privacyLink = (TextView) findViewById(R.id.registration_privacy_link);
        TextView termsLink = (TextView) findViewById(R.id.registration_terms_link);
        privacyLink.setPaintFlags(privacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsLink.setPaintFlags(termsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Loaded once here and captured by both link listeners; if it is null, tapping either link
        // does nothing.
        InitialiseModel initialiseModel = BaseActivity.loadInitialiseModel(this);

        privacyLink.setOnClickListener(v -> openPrivacyPolicy(initialiseModel, v));
        termsLink.setOnClickListener(v -> openTermsOfUse(initialiseModel, v));
    }

    /**
     * Opens DynamicPageActivity with the privacy URL under "DATA" and the screen title under
     * "TITLE"; openTermsOfUse does the same with the terms URL.
     */
    private void openPrivacyPolicy(InitialiseModel initialiseModel, View v) {
        if (initialiseModel != null) {
            Bundle b = new Bundle();
            b.putString("DATA", initialiseModel.getPrivacyUrl());
            b.putString("TITLE", getString(R.string.settings_privacy_policy));
            openActivity(DynamicPageActivity.class, b);
        }
    }

    private void openTermsOfUse(InitialiseModel initialiseModel, View v) {
        if (initialiseModel != null) {
            Bundle b = new Bundle();
            b.putString("DATA", initialiseModel.getTermsUrl());
            b.putString("TITLE", getString(R.string.settings_terms_of_use));
            openActivity(DynamicPageActivity.class, b);
        }
    }

    /**
     * Runs showToast and shakeView directly, without runOnUiThread, so a call must come on the
     * main thread; the next three methods follow the same shape.
     */
    @Override
    public void showUsernameRequired() {
        EditText usernameView = (EditText) findViewById(R.id.username);
        showToast(getString(R.string.cant_be_empty), Toast.LENGTH_SHORT);
        shakeView(usernameView);
    }

    @Override
    public void showPasswordRequired() {
        EditText passwordView = (EditText) findViewById(R.id.password);
        showToast(getString(R.string.cant_be_empty), Toast.LENGTH_SHORT);
        shakeView(passwordView);
    }

    @Override
    public void showEmailRequired() {
        EditText emailView = (EditText) findViewById(R.id.email_address);
        showToast(getString(R.string.cant_be_empty), Toast.LENGTH_SHORT);
        shakeView(emailView);
    }

    @Override
    public void showBirthdayRequired() {
        EditText birthdayView = (EditText) findViewById(R.id.birthday);
        showToast(getString(R.string.cant_be_empty), Toast.LENGTH_SHORT);
        shakeView(birthdayView);
    }

    /**
     * Both options of the pair are shaken, because a missing choice has no single field to point
     * at.
     */
    @Override
    public void showGenderRequired() {
        showToast(getString(R.string.please_select), Toast.LENGTH_SHORT);
        shakeView(femaleGenderText);
        shakeView(maleGenderText);
    }

    @Override
    public void showGenderPreferenceRequired() {
        showToast(getString(R.string.please_select), Toast.LENGTH_SHORT);
        shakeView(likeFemaleText);
        shakeView(likeMaleText);
    }

    /**
     * Posts to the main thread, then logs in with the same username and password; the screen
     * changes only once loginPresenter reports onRegistered.
     */
    @Override
    public void onRegistrationSucceeded(final String username, final String password) {
        runOnUiThread(new Runnable() {
            public void run() {
                loginPresenter.login(username, password);
                AnalyticsTracker.getInstance(getApplication(), RegistrationActivity.this).trackEvent("Create Account", "join_attempt", "successful", 0);
            }
        });
    }

    /**
     * Shows a long toast and tracks "failed"; the form keeps its contents, so the user can edit
     * and submit again.
     */
    @Override
    public void onRegistrationFailed() {

        runOnUiThread(new Runnable() {
            public void run() {
                showToast(getString(R.string.error_creating_profile), Toast.LENGTH_LONG);
                AnalyticsTracker.getInstance(getApplication(), RegistrationActivity.this).trackEvent("Create Account", "join_attempt", "failed", 0);
            }
        });
    }

    @Override
    public void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(RegistrationActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the same toast as onRegistrationFailed but tracks the label "error", so analytics can
     * tell the two outcomes apart.
     */
    @Override
    public void showServerErrors() {
        runOnUiThread(new Runnable() {
            public void run() {
                showToast(getString(R.string.error_creating_profile), Toast.LENGTH_LONG);
                AnalyticsTracker.getInstance(getApplication(), RegistrationActivity.this).trackEvent("Create Account", "join_attempt", "error", 0);
            }
        });
    }

    @Override
    public void showUsernameError(final boolean visible, final String text) {
        showFieldError(R.id.username_error, visible, text);
    }

    @Override
    public void showPasswordError(final boolean visible, final String text) {
        showFieldError(R.id.password_error, visible, text);
    }

    @Override
    public void showEmailError(final boolean visible, final String text) {
        showFieldError(R.id.email_address_error, visible, text);
    }

    @Override
    public void showBirthdayError(final boolean visible, final String text) {
        showFieldError(R.id.birthday_error, visible, text);
    }

    /**
     * Shared by the four showXError methods; runOnUiThread lets callers use them from any thread.
     * When visible is false, GONE removes the label from the layout, and the text is set in both
     * cases. A missing view is logged with its text instead of throwing.
     */
    private void showFieldError(final int viewId, final boolean visible, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView v = (TextView) findViewById(viewId);
                if (v != null) {
                    v.setVisibility(visible ? View.VISIBLE : View.GONE);
                    v.setText(text);
                } else {
                    Log.e("RegistrationActivity", "v is NULL: " + text);
                }
            }
        });
    }

    /**
     * Opens a picker preset to today's date; a picked date fills the field only if the computed
     * age is at least 18.
     */
    private void showDatePicker() {
        Log.i("RegistrationActivity", "showDatePickerDialog");
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                GregorianCalendar c = (GregorianCalendar) GregorianCalendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                monthOfYear++; // month starts at zero
                // Example: picking 5 March 2000 gives year 2000 and monthOfYear 2, which becomes
                // 3, so the string is "2000-3-5". SimpleDateFormat ignores the pattern's digit
                // counts when parsing separated numeric fields, so the single digits still parse.
                String birthday = year + "-" + monthOfYear + "-" + dayOfMonth;

                try {
                    Date date = dateFormat.parse(birthday);
                    // The age comes from UserModel.calculateYearsSince. An age below 18 shows a
                    // warning dialog with one OK button and leaves the field unchanged.
                    int age = UserModel.calculateYearsSince(date);

                    if (age < 18) {
                        AlertDialog alertDialog = new AlertDialog.Builder(RegistrationActivity.this).create();
                        alertDialog.setMessage(getResources().getText(R.string.age_warning));
                        alertDialog.setButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else {
                        EditText passwordView = (EditText) findViewById(R.id.birthday);
                        // The stored text is the unpadded form, for example "2000-3-5" rather than
                        // "2000-03-05"; it is this string that is trimmed and passed to
                        // submitRegistration.
                        passwordView.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
                    }

                } catch(ParseException e) {}

            }
        };

        GregorianCalendar c = (GregorianCalendar) GregorianCalendar.getInstance();
        // Calendar.MONTH is zero-based, as the picker expects, so no month adjustment is needed
        // when presetting the dialog.
        DatePickerDialog dialog = new DatePickerDialog(this, date, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * These view callbacks take no action on this screen; getUiActivity returns the activity
     * itself.
     */
    @Override public void onCallEnded() {}
    @Override public void onDisconnected() {}

    @Override
    public Activity getUiActivity() {
        return this;
    }

}
