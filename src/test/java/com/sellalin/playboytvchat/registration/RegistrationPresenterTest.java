/*
 * Exercises RegistrationPresenter's form checks and its submission to a LocalReply server. The
 * view is a dynamic proxy that hands back the activity for getUiActivity and records every other
 * method name it receives. The first name starting with onRegistration releases a latch. The
 * validation tests compare the recorded calls to one expected name. The submit test decrypts the
 * captured body with the key and vector from the app's resources, then checks the plain form
 * fields and their order.
 */
package com.sellalin.playboytvchat.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sellalin.playboytvchat.LocalReply;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.xpandedlibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class RegistrationPresenterTest {
    private Activity activity;
    /**
     * Synchronized so that view calls from another thread don't race with the test reading the
     * list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final CountDownLatch finished = new CountDownLatch(1);
    private RegistrationPresenter presenter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlirtController.getInstance().setActivity(activity);
        RegistrationContract.RegistrationView view = (RegistrationContract.RegistrationView) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { RegistrationContract.RegistrationView.class },
                (proxy, method, args) -> {
                    // getUiActivity is answered but not recorded, so the compared lists hold only
                    // the view's reactions.
                    if (method.getName().equals("getUiActivity")) {
                        return activity;
                    }
                    calls.add(method.getName());
                    // Any name starting with onRegistration ends the wait, whatever the outcome it
                    // reports.
                    if (method.getName().startsWith("onRegistration")) {
                        finished.countDown();
                    }
                    return null;
                });
        presenter = new RegistrationPresenter(view);
        presenter.onAttach();
    }

    @Test
    public void missingUserNameIsReportedAsSuch() {
        // An empty username with every other field filled must stop at that check, so the only
        // view call is showUsernameRequired.
        presenter.submitRegistration("", "pw", "a@b.c", "2000-1-1", "m", "f", false, false);
        assertEquals(Collections.singletonList("showUsernameRequired"), calls);
    }

    @Test
    public void phoneBuildNeedsTheGenderPreference() {
        // A null gender preference with the rest valid yields exactly one call,
        // showGenderPreferenceRequired.
        presenter.submitRegistration("bob", "pw", "a@b.c", "2000-1-1", "m", null, false, false);
        assertEquals(Collections.singletonList("showGenderPreferenceRequired"), calls);
    }

    @Test
    public void formIsSentEncryptedAndSuccessSavesTheCredentials() throws Exception {
        // The reply's inner status is 0 with a message, and the test expects this to be treated as
        // success.
        LocalReply server = new LocalReply("<response_body status=\"200\"><response status=\"0\" message=\"Welcome\"/></response_body>");
        try {
            presenter.submitRegistration("bob", "pw", "a@b.c", "2000-1-1", "m", "f", false, false);
            assertTrue(finished.await(10, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally so a failed wait doesn't leave the server running.
            server.stop();
        }
        assertTrue(server.path.endsWith("/user/registration"));
        assertTrue(calls.contains("onRegistrationSucceeded"));
        assertEquals("bob", BaseActivity.loadSettingsModel(activity).getUsername());

        // e = URL-encoded (by the form) URL-encoded Base64 of AES/CBC/PKCS5 with the release key
        String e = URLDecoder.decode(URLDecoder.decode(server.body.substring(2), "UTF-8"), "UTF-8");
        // substring(2) above drops the leading "e=" and the value is URL-decoded twice; the cipher
        // must match the sender's mode and padding, with the key and IV taken as the raw UTF-8
        // bytes of two string resources.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(activity.getString(R.string.aes_key).getBytes("UTF-8"), "AES"),
                new IvParameterSpec(activity.getString(R.string.aes_init_vector).getBytes("UTF-8")));
        // The MIME decoder skips any line breaks inside the Base64 text.
        String plain = new String(cipher.doFinal(Base64.getMimeDecoder().decode(e)), "UTF-8");
        // The device id in the middle varies, so only the fixed start and end are compared, which
        // still pins the field order.
        assertTrue(plain, plain.startsWith("username=bob&password=pw&device_id="));
        assertTrue(plain, plain.endsWith("&email=a@b.c&birthday=2000-1-1&gender=m&gender_preference=f"));
    }
}
