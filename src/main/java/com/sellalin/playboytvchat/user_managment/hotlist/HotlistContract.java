/*
 * Declares the callbacks between the hotlist presenter and its screens: the hotlist view receives
 * both user lists, refresh and authorisation-error calls, and inherits error reporting from
 * ErrorCallback.
 */
package com.sellalin.playboytvchat.user_managment.hotlist;

import com.sellalin.playboytvchat.base.ErrorCallback;
import com.sellalin.playboytvchat.base.ReadyCallback;
import com.sellalin.playboytvchat.model.UserModel;

import java.util.List;

public interface HotlistContract {

    interface HotlistUserView extends ReadyCallback {
    }

    interface HotlistView extends ErrorCallback {

        void showUserLists(List<UserModel> admirers, List<UserModel> favourites);

        void refresh();

        void showAuthorisationError();

    }

}
