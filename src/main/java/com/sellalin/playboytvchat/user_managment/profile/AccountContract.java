/*
 * Pairs a view interface, which extends ActivityHost and switches progress, messages and account
 * panels on or off, with a model interface that exposes the account id and stores account details
 * and on/off or status settings; no implementation of either is shown.
 */
package com.sellalin.playboytvchat.user_managment.profile;

import com.sellalin.playboytvchat.base.ActivityHost;

public interface AccountContract {

    interface AccountView extends ActivityHost {

        void showProgress();
        void showMessage(String text);
        void hideProgress();
        void showPinPanel();
        void hidePinPanel();
        void showAccountNumber();
        void showLoginError();
        void showUserPhoto();
        void showPrompt();
    }

    interface AccountModel {

        String getAccountId();
        void setAutoRenew(boolean autoRenew);
        void saveAccountDetails(String email, String firstname, String lastname);
        void setVisible(boolean isEnabled);
        void setEnabled(boolean isEnabled);
        void setAccountStatus(int value);
        void setNotifications(boolean isEnabled);
    }
}
