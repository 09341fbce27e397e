/*
 * Checks which balance PointsPresenter hands to its view: the wallet for a logged-in member and -1
 * for a guest. balanceShownFor fills the shared login model, attaches a new presenter and asks it
 * to update, then returns whatever showPoints last received.
 */
package com.sellalin.playboytvchat.points;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.ProductIAPModel;
import com.sellalin.playboytvchat.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PointsBalanceTest {

    /**
     * Starts at a value that neither expected result can take, so a missing showPoints call fails
     * the assertion.
     */
    private int shown = Integer.MIN_VALUE;

    private final BuyPointsContract.PointsView view = new BuyPointsContract.PointsView() {
        public void showProducts(List<ProductIAPModel> products) {}
        public void showRefreshedProducts(List<ProductIAPModel> products) {}
        public void showAuthorisationError() {}
        public void showPoints(int points) { shown = points; }
        public void onError(Exception e, String errorMessage) {}
        public Activity getUiActivity() { return null; }
        public void onCallEnded() {}
        public void onDisconnected() {}
    };

    private int balanceShownFor(int loginStatus, Integer wallet) {
        LoginModel login = ApplicationModel.getInstance().getLoginModel();
        // The token is set in both cases, so only the status decides whether the user is a member
        // or a guest.
        login.setLoginToken("tok");
        login.setLoginStatus(loginStatus);
        UserModel user = new UserModel();
        user.setWalletBalance(wallet);
        login.setUserModel(user);
        PointsPresenter presenter = new PointsPresenter(view);
        // onAttach comes before updateWalletBalance, the presenter's attach-then-use order.
        presenter.onAttach();
        presenter.updateWalletBalance();
        return shown;
    }

    @Test
    public void memberSeesTheWalletAndAGuestSeesNoBalance() {
        assertEquals(120, balanceShownFor(1, 120));
        // The same wallet of 120 with status 0 gives -1, so a guest is not shown the stored
        // balance.
        assertEquals(-1, balanceShownFor(0, 120));
    }
}
