/*
 * Walks the app's start against the stub server: the launcher, the splash and the screen each
 * outcome leads to. Errors reach the launcher as an ERROR extra: 0 logs the saved member out, 1
 * shows a blocked-page dialog and 500 a fatal server error naming an address. The stub server's
 * state picks the other paths: maintenance, no connection, or an upgrade offered or required.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sellalin.playboytvchat.WelcomeActivity;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.error.ConnectionErrorView;
import com.sellalin.playboytvchat.error.MaintenanceView;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.splash.SplashActivity;
import com.sellalin.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The start: launcher, splash and the screens its errors lead to. */
public class StartJobsTest extends AppJobs {

    @Test
    public void firstLaunchCachesTheDocumentsAndWelcomes() throws Exception {
        // A first launch ends on WelcomeActivity; by then the initialise, country, wallet and
        // votes models are cached.
        launch(WelcomeActivity.class);
        assertNotNull(BaseActivity.loadInitialiseModel(app).getTermsUrl());
        assertNotNull(BaseActivity.loadNasModel(app).getUserCountryModel());
        assertNotNull(BaseActivity.loadWalletModel(app));
        assertNotNull(BaseActivity.loadVotesValueModel(app));
    }

    private Dialog launchWithError(int code) throws Exception {
        // The ERROR_MESSAGE address fills the fatal error text; the dialog is awaited because it
        // appears only after the launcher has started.
        launcher(new Intent().putExtra("ERROR", code).putExtra("ERROR_MESSAGE", "http://127.0.0.1/blocked"));
        return await(ShadowDialog::getLatestDialog);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherErrorLogsOutBlocksOrFails() throws Exception {
        // A logged-in model with a token is saved, so that error 0 has a session to end; the start
        // still goes on to the splash.
        LoginModel saved = new LoginModel();
        saved.setLoginToken("0123456789abcdef");
        saved.setLoginStatus(LoginModel.STATUS_LOGGED_IN);
        BaseActivity.saveLoginModel(saved, app);
        launcher(new Intent().putExtra("ERROR", 0));
        next(SplashActivity.class);
        assertFalse(BaseActivity.loadLoginModel(app).isLoggedIn());

        assertEquals(app.getString(R.string.access_to_this_page_blocked), text(launchWithError(1), R.id.message));
        // The info line is fatal_server_error formatted with the code, 500, and the address from
        // launchWithError.
        assertEquals(String.format(app.getString(R.string.fatal_server_error), 500, "http://127.0.0.1/blocked"),
                text(launchWithError(500), R.id.info));
        // a block that names no address: Unblock only closes the app
        LauncherActivity blocked = launcher(new Intent().putExtra("ERROR", 1));
        // Unblock is the right button; with no address in the intent, pressing it only finishes
        // the launcher.
        await(ShadowDialog::getLatestDialog).findViewById(R.id.right_button).performClick();
        assertTrue(blocked.isFinishing());
    }

    @Test
    public void initialiseNotFoundShowsMaintenance() throws Exception {
        server.setMaintenance(true);
        launch(MaintenanceView.class);
    }

    @Test
    public void noConnectionThenTryAgain() throws Exception {
        server.stop();
        ConnectionErrorView error = launch(ConnectionErrorView.class);
        // A new server starts on the default port before Try again, so the retry runs the whole
        // launcher, splash and welcome path.
        server = StubServer.start(StubServer.DEFAULT_PORT);
        click(error, R.id.btn_try_again);
        next(LauncherActivity.class);
        next(SplashActivity.class);
        next(WelcomeActivity.class);
    }

    @Test
    public void upgradeOfferedThenRequired() throws Exception {
        server.setVersions(2, 1);
        launcher(null);
        next(SplashActivity.class);
        Dialog offer = await(ShadowDialog::getLatestDialog);
        offer.findViewById(R.id.right_button).performClick(); // not now
        next(WelcomeActivity.class);

        server.setVersions(2, 2);
        launcher(null);
        next(SplashActivity.class);
        // getLatestDialog still returns the earlier offer until the new dialog is shown, so the
        // wait skips it by identity.
        Dialog required = await(() -> ShadowDialog.getLatestDialog() == offer ? null : ShadowDialog.getLatestDialog());
        // A required upgrade hides the skip button; its left button then starts an ACTION_VIEW
        // activity.
        assertEquals(View.GONE, required.findViewById(R.id.right_button).getVisibility());
        required.findViewById(R.id.left_button).performClick(); // upgrade
        assertEquals(Intent.ACTION_VIEW, await(() -> shadowOf(app).getNextStartedActivity()).getAction());
    }
}
