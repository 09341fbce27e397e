/*
 * Declares the two sides of the blocked-users screen: the presenter is a ReadyCallback, and the
 * view, besides reporting errors, receives the loaded users and each unblock result.
 */
package com.sellalin.playboytvchat.user_managment.blocked;

import com.sellalin.playboytvchat.base.ErrorCallback;
import com.sellalin.playboytvchat.base.ReadyCallback;
import com.sellalin.playboytvchat.model.UserModel;

import java.util.List;

/**
 * Contract between the view and the presenter for the blocked users
 */
public interface BlockedUsersContract {

    interface BlockedUsersPresenterContract extends ReadyCallback {

    }

    interface BlockedUsersViewContract extends ErrorCallback {

        void showUsers(List<UserModel> users);

        void onUserUnblocked(UserModel user);

        /**
         * The presenter passes a null exception when the server response does not count as a
         * success.
         */
        void onUnblockError(Exception e, UserModel user);

    }
}
