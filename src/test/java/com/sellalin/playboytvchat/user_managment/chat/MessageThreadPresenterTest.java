/*
 * presenterFor installs a logged-in user of the given account type in the application singleton.
 * It serialises a thread whose target is user 5, female, into the MESSAGETHREAD extra and hands it
 * to a new presenter. That presenter's proxied view records only showMessage texts. The first test
 * reads the sender labels from those texts. The second sets gift, photo, audio and video
 * attachments in turn and checks which one the message type follows.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.ThreadModel;
import com.sellalin.playboytvchat.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The conversation's sender label (VIP = account type 2) and the attachment that is sent. */
@RunWith(RobolectricTestRunner.class)
public class MessageThreadPresenterTest {

    /**
     * Shared by both presenters built in one test, so the labels collect in the order the
     * presenters were built.
     */
    private final List<String> shown = new ArrayList<>();

    private MessageThreadPresenter presenterFor(int accountType) throws Exception {
        UserModel me = new UserModel();
        me.setAccountType(accountType);
        LoginModel login = new LoginModel();
        login.setLoginToken("t");
        // A logged-in model with a token, so the account type set above is the one the premium
        // check sees.
        login.setLoginStatus(LoginModel.STATUS_LOGGED_IN);
        login.setUserModel(me);
        ApplicationModel.getInstance().setLoginModel(login);

        UserModel target = new UserModel();
        target.setId(5);
        target.setGender("f");
        ThreadModel thread = new ThreadModel();
        thread.setTarget(target);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thread.write(bytes);
        Bundle extras = new Bundle();
        extras.putByteArray("MESSAGETHREAD", bytes.toByteArray());

        ChatContract.ChatViewContract view = (ChatContract.ChatViewContract) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ChatContract.ChatViewContract.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("showMessage")) {
                        shown.add((String) args[0]);
                    }
                    return null;
                });
        MessageThreadPresenter presenter = new MessageThreadPresenter(view);
        // Reading the bundle is also what shows the sender label, as the first test relies on.
        presenter.readBundle(extras);
        return presenter;
    }

    @Test
    public void vipLabelOnlyForAccountTypeTwo() throws Exception {
        presenterFor(2);
        // isPremiumUser follows whichever login model was installed last, so it is checked right
        // after each presenterFor.
        assertTrue(BaseActivity.isPremiumUser());
        presenterFor(1);
        assertFalse(BaseActivity.isPremiumUser());
        // Type 2 gives vip_to_girl and type 1 gives guy_to_girl, both aimed at the female target.
        assertEquals("[vip_to_girl, guy_to_girl]", shown.toString());
    }

    @Test
    public void oneAttachmentInVideoAudioPhotoOrder() throws Exception {
        MessageThreadPresenter presenter = presenterFor(1);
        assertEquals(5L, (long) presenter.getTargetId());
        presenter.setGiftId(3);
        assertTrue(presenter.hasAttachment());
        // A gift alone counts as an attachment yet leaves the message type as text.
        assertEquals("text", presenter.getMessageType());
        presenter.setPhotoPath("/p.jpg");
        presenter.setAudioPath("content://a");
        // With both photo and audio set, audio wins; the video added next wins over both.
        assertEquals("audio", presenter.getMessageType());
        presenter.setVideoPath("/v.mp4");
        assertEquals("video", presenter.getMessageType());
        presenter.clearAttachments();
        // All four attachments were set, so this shows clearing removes the gift as well.
        assertFalse(presenter.hasAttachment());
    }
}
