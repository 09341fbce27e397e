package com.sellalin.playboytvchat.login;

import com.sellalin.playboytvchat.base.ActivityHost;

public interface LoginContract {

    /**
     * What LoginPresenter reports. The callbacks may arrive off the main thread.
     */
    interface LoginCallback extends ActivityHost {
        /**
         * The login succeeded and the LoginModel is saved.
         */
        void onRegistered();

        /**
         * The server refused the login; message is its reason, when it gave one.
         */
        void onLoginError(Exception e, String message);

        /**
         * The request itself failed (connection, HTTP status, unreadable reply).
         */
        void onLoginNetworkError(Exception e, String message);

        void showMessage(String message);
    }
}
