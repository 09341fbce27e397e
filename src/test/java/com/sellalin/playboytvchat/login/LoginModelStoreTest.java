/*
 * Checks how the login model round-trips through BaseActivity's save and load helpers. A logout
 * must be persisted too. With nothing stored, loading must yield null for the login but still a
 * non-null settings model. A token alone, without status 1, must not count as logged in.
 */
package com.sellalin.playboytvchat.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginModelStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedLoginComesBackAndLogoutIsKept() {
        LoginModel model = new LoginModel();
        model.setLoginToken("tok");
        model.setLoginStatus(1);
        UserModel user = new UserModel();
        user.setId(42);
        model.setUserModel(user);
        // Persists against the application context, and the load below must give back the status,
        // the token and the nested user id.
        BaseActivity.saveLoginModel(model, context);

        LoginModel restored = BaseActivity.loadLoginModel(context);
        assertTrue(restored.isLoggedIn());
        assertEquals("tok", restored.getLoginToken());
        assertEquals(42, restored.getUserModel().getId());

        // Logging out and saving again must overwrite the stored login, so the next load reports
        // not logged in.
        restored.logout();
        BaseActivity.saveLoginModel(restored, context);
        assertFalse(BaseActivity.loadLoginModel(context).isLoggedIn());
    }

    @Test
    public void nothingSavedGivesNoLoginButFreshSettings() {
        // Relies on Robolectric giving each test a fresh application, so nothing saved by the
        // first test is found here.
        assertNull(BaseActivity.loadLoginModel(context));
        assertNotNull(BaseActivity.loadSettingsModel(context));
    }

    @Test
    public void tokenWithoutLoggedInStatusIsNotALogin() {
        LoginModel model = new LoginModel();
        model.setLoginToken("tok");
        // Status 0 with a token present: being logged in needs the logged-in status, not just a
        // token.
        model.setLoginStatus(0);
        assertFalse(model.isLoggedIn());
    }
}
