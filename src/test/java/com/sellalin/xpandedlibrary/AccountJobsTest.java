/*
 * Drives the account jobs through the app the way a member would, using the AppJobs helpers. Each
 * test starts at the launcher, fills screens and taps, then follows the screens the app opens with
 * next(), which fails if a different screen comes. Members are put on the replacement server with
 * member() or registered through the form, and the saved login model tells whether the app is
 * logged in. Some tests restart the server or call newProcess() to see what survives in the saved
 * files.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.SettingsActivity;
import com.sellalin.playboytvchat.WelcomeActivity;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.login.AutoLoginActivity;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.registration.RegistrationActivity;
import com.sellalin.playboytvchat.registration.RegistrationChoosePic;
import com.sellalin.playboytvchat.splash.SplashActivity;
import com.sellalin.playboytvchat.web.DynamicPageActivity;
import com.sellalin.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account: register, log in, a login the server forgot, Settings (log out, delete, pages, toggles). */
public class AccountJobsTest extends AppJobs {

    @Test
    public void registerChoosePictureThenMainScreen() throws Exception {
        // A birthday of 1990-3-7, written as the picker writes it, passes the age rule, so create
        // leads to the picture step and skipping it leads to the main screen.
        click(form("anna", "1990-3-7"), R.id.create_profile_button);
        click(next(RegistrationChoosePic.class), R.id.btn_skip);
        next(NavigationDrawerActivity.class);
        assertTrue(BaseActivity.loadLoginModel(app).isLoggedIn());
    }

    @Test
    public void registrationRefusesNoNameAndUnder18() throws Exception {
        // Both fields are empty, so create is refused with a toast before any age check.
        RegistrationActivity form = form("", "");
        click(form, R.id.create_profile_button);
        assertEquals(app.getString(R.string.cant_be_empty), ShadowToast.getTextOfLatestToast());

        click(form, R.id.birthday);
        // The birthday field opens a date picker. 1 January 2015 (months count from 0) is under
        // 18.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2015, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A DatePickerDialog is itself an AlertDialog, so the latest alert stays the picker until
        // the warning opens, and await retries while it is.
        AlertDialog warning = await(() -> ShadowAlertDialog.getLatestAlertDialog() == picker ? null : ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.age_warning), shadowOf(warning).getMessage().toString());
        assertEquals("", ((EditText) form.findViewById(R.id.birthday)).getText().toString());
    }

    @Test
    public void logInWrongPasswordThenRight() throws Exception {
        member("bert");
        // bert is known only from the server, so the app stays on the login screen and shows the
        // server's message there.
        LoginActivity login = logIn("bert", "wrong");
        TextView message = login.findViewById(R.id.login_message);
        await(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("Wrong user name or password", message.getText().toString());
        type(login, R.id.login_password, "secret1");
        click(login, R.id.login_button);
        next(LauncherActivity.class);
        next(SplashActivity.class);
        next(NavigationDrawerActivity.class);
    }

    /** The server restarted: the saved token is unknown, the member (registered again) is not. */
    @Test
    public void savedLoginTheServerForgot() throws Exception {
        mainScreen("carl");
        // The new server has no session for carl, so the saved token is unknown. Registering carl
        // again makes the member known.
        server.stop();
        server = StubServer.start(StubServer.DEFAULT_PORT);
        member("carl");
        newProcess();
        launcher(null);
        SplashActivity splash = next(SplashActivity.class);
        // On the tablet the splash opens AutoLoginActivity for a result. Its RESULT_CANCELED is
        // handed back to the splash here, and the app must still reach the main screen logged in.
        if (tablet()) {
            AutoLoginActivity auto = next(AutoLoginActivity.class);
            await(auto::isFinishing);
            shadowOf(splash).receiveResult(auto.getIntent(), Activity.RESULT_CANCELED, null);
            next(NavigationDrawerActivity.class);
            assertTrue(BaseActivity.loadLoginModel(app).isLoggedIn());
        } else {
            // On a phone the unknown token leads back through the launcher and splash to the
            // welcome screen.
            next(LauncherActivity.class);
            next(SplashActivity.class);
            next(WelcomeActivity.class);
        }
    }

    @Test
    public void logOutFromSettings() throws Exception {
        click(settings(mainScreen("dora")), R.id.settings_footer_sign_out);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(LauncherActivity.class);
        next(SplashActivity.class);
        next(WelcomeActivity.class);
        assertFalse(BaseActivity.loadLoginModel(app).isLoggedIn());
    }

    @Test
    public void deleteAccountFromSettings() throws Exception {
        entry(settings(mainScreen("emil")), R.string.delete_account, true);
        // The delete confirmation is a custom dialog, and its left button confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
        next(LauncherActivity.class);
        next(SplashActivity.class);
        next(WelcomeActivity.class);
        // After the delete, the old password must end on the login message instead of the next
        // screen.
        TextView message = logIn("emil", "secret1").findViewById(R.id.login_message);
        await(() -> message.getVisibility() == View.VISIBLE);
    }

    /**
     * The action bar title is checked at once, but the page content arrives later, so it is
     * awaited.
     */
    private void page(int title, String heading) throws Exception {
        DynamicPageActivity page = next(DynamicPageActivity.class);
        assertEquals(app.getString(title), page.getSupportActionBar().getTitle());
        TextView content = page.findViewById(R.id.dynamic_page_content);
        await(() -> content.getText().toString().startsWith(heading));
    }

    @Test
    public void termsFromRegistrationPrivacyFromSettings() throws Exception {
        // The terms link is opened from a form that is never submitted. mainScreen then registers
        // fred on the server.
        click(form("fred", ""), R.id.registration_terms_link);
        page(R.string.settings_terms_of_use, "Terms and conditions");
        entry(settings(mainScreen("fred")), R.string.settings_privacy_policy, true);
        page(R.string.settings_privacy_policy, "Privacy policy");
    }

    @Test
    public void settingsTogglesKeptAcrossRestart() throws Exception {
        SettingsActivity settings = settings(mainScreen("gina"));
        // The toggle is read without a tap and then tapped once, so the kept value must be the
        // opposite of before.
        boolean before = ((CheckBoxPreference) entry(settings, R.string.message_alert, false)).isChecked();
        entry(settings, R.string.message_alert, true);
        // Closes Settings, the screen next() built last, as the system would before the process
        // ends.
        shown.pause().stop().destroy();
        newProcess();
        settings = settings(launch(NavigationDrawerActivity.class));
        assertEquals(!before, ((CheckBoxPreference) entry(settings, R.string.message_alert, false)).isChecked());
    }
}
