/*
 * Drives LoginPresenter against a LocalReply serving one canned reply, and checks three outcomes.
 * An accepted login is saved with its token, username and auto-login. A refusal passes the server
 * message on and saves nothing. A reply lacking the response tag counts as a network error. The
 * view callback records a one-word outcome and releases a latch, so login() blocks until the
 * presenter answers or ten seconds pass.
 */
package com.sellalin.playboytvchat.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sellalin.playboytvchat.LocalReply;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The phone build (app_id 1): the reply sits inside &lt;response_body status="200"&gt;.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPresenterTest {
    private Activity activity;
    private LocalReply server;
    /**
     * A count of one, so whichever callback fires first releases the waiting test; JUnit builds a
     * new instance per test, so each test gets a fresh latch.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private String outcome;

    /**
     * Each result callback sets outcome before counting down, so the value is visible to the test
     * thread once await returns.
     */
    private final LoginContract.LoginCallback view = new LoginContract.LoginCallback() {
        public void onRegistered() { outcome = "ok"; done.countDown(); }
        public void onLoginError(Exception e, String message) { outcome = "refused: " + message; done.countDown(); }
        public void onLoginNetworkError(Exception e, String message) { outcome = "network"; done.countDown(); }
        public void showMessage(String message) { }
        public Activity getUiActivity() { return activity; }
        public void onCallEnded() { }
        public void onDisconnected() { }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlirtController.getInstance().setActivity(activity);
        // Each test starts from an empty login model, so an earlier login can't leak into the
        // isLoggedIn check.
        ApplicationModel.getInstance().setLoginModel(new LoginModel());
    }

    @After
    public void tearDown() {
        // server is assigned only inside login(), which every test here calls before this runs.
        server.stop();
    }

    private void login(String reply) throws Exception {
        server = new LocalReply(reply);
        LoginPresenter presenter = new LoginPresenter(view);
        presenter.setProgressVisible(false);
        presenter.login("bob", "secret");
        // Returns only after a callback has fired; a false result means none fired within ten
        // seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void acceptedLoginIsSavedWithTheCredentials() throws Exception {
        login("<response_body status=\"200\"><data status=\"1\" token=\"tok\" message=\"\" nick=\"Bob\">"
                + "<login status=\"1\" token=\"tok\" message=\"\" nick=\"Bob\"><user id=\"42\" profilename=\"Bob\"/></login>"
                + "</data></response_body>");

        assertEquals("ok", outcome);
        assertTrue(server.path.endsWith("/user/login"));
        // The credentials go out as a plain form body, username first and then password.
        assertEquals("username=bob&password=secret", server.body);
        assertTrue(BaseActivity.isLoggedIn());
        assertEquals("tok", BaseActivity.loadLoginModel(activity).getLoginToken());
        // The username lands in the settings model and auto-login in the preferences, both
        // separate from the saved login model.
        assertEquals("bob", BaseActivity.loadSettingsModel(activity).getUsername());
        assertTrue(PreferencesHelper.isAutoLogin(activity));
    }

    @Test
    public void refusedLoginReportsTheMessageAndSavesNothing() throws Exception {
        login("<response_body status=\"200\"><data status=\"0\" message=\"Wrong password\">"
                + "<login status=\"0\" message=\"Wrong password\"/></data></response_body>");

        assertEquals("refused: Wrong password", outcome);
        // Null means no login model was written at all for the refused attempt.
        assertNull(BaseActivity.loadLoginModel(activity));
    }

    @Test
    public void replyWithoutTheResponseTagIsANetworkError() throws Exception {
        // A reply without the response_body wrapper must reach onLoginNetworkError rather than
        // onLoginError.
        login("<html/>");

        assertEquals("network", outcome);
    }
}
