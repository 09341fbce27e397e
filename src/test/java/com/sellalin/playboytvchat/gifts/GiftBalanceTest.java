/*
 * Checks which dialog the gift screen raises when the member picks a gift costing 50 points. A
 * balance of 49 must bring up the not-enough-points dialog, whose positive button starts the
 * points purchase screen. A balance of exactly 50 must bring up the send-gift dialog. giftScreen
 * prepares the shared singletons, serialises the recipient and an empty data model into the launch
 * intent, shows one gift and selects it. dialogTitle reads the title of whichever alert dialog was
 * shown last.
 */
package com.sellalin.playboytvchat.gifts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.points.BuyPointsActivity;
import com.sellalin.xpandedlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GiftBalanceTest {

    private GiftActivity giftScreen(int wallet) throws Exception {
        // Set before the screen is built, so it starts as though the app process were already
        // running.
        BaseActivity.appProcessAlive = true;
        Activity started = Robolectric.buildActivity(Activity.class).get();
        FlirtController.getInstance().setActivity(started);
        FileObjectCache.getInstance().init(started);
        UserModel me = new UserModel();
        me.setWalletBalance(wallet);
        // The wallet balance lives on the logged-in user held by the application singleton, and
        // this is the balance the 50-point price is tested against.
        ApplicationModel.getInstance().getLoginModel().setUserModel(me);
        UserModel recipient = new UserModel();
        recipient.setProfileName("anna");
        ByteArrayOutputStream user = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        recipient.write(user);
        new DataModel().write(data);
        // The screen takes its recipient and data model from the USER and DATA byte-array extras,
        // which the models' own write methods fill here.
        Intent intent = new Intent().putExtra("USER", user.toByteArray()).putExtra("DATA", data.toByteArray());
        GiftActivity activity = Robolectric.buildActivity(GiftActivity.class, intent).setup().get();
        GiftModel rose = new GiftModel();
        rose.setId(4);
        rose.setPoints(50);
        rose.setDescription("Rose");
        rose.setPath("rose");
        activity.showGifts(Collections.singletonList(rose));
        // Acts on the rose, the only gift shown, which should open one of the two dialogs the
        // tests inspect.
        activity.onItemAction(4, 0);
        return activity;
    }

    private String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void tooFewPointsOffersATopUp() throws Exception {
        GiftActivity activity = giftScreen(49);
        assertEquals(activity.getString(R.string.vote_not_enough_points_title), dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so any work queued by the click has run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BuyPointsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBalanceEqualToThePriceMaySend() throws Exception {
        // 49 and 50 bracket the price: a balance equal to the price must be enough, so the send
        // dialog is expected instead of the top-up offer.
        GiftActivity activity = giftScreen(50);
        assertEquals(activity.getString(R.string.send_gift), dialogTitle());
    }
}
