/*
 * Defines what the flash-chat list presenter and its view exchange: the view reports errors
 * through ErrorCallback and also receives auth failures, profile openings and loaded chats, while
 * the presenter side adds nothing beyond ReadyCallback.
 */
package com.sellalin.playboytvchat.user_managment.flashchat;

import com.sellalin.playboytvchat.base.ErrorCallback;
import com.sellalin.playboytvchat.base.ReadyCallback;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;

import java.util.List;

public interface FlashChatContract {

    interface ChatView extends ErrorCallback {

        void onAuthorisationError();

        void openProfile(UserModel profile, DataModel data);

        void onChatsLoaded(List<FlashChatModel> chatModels);
    }

    interface Presenter extends ReadyCallback {

    }
}
