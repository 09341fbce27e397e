/*
 * Callback interfaces for chat: a ready callback for chat login, and a threads callback reporting
 * loaded threads, the new-message count, authorisation failure and inherited errors.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import com.sellalin.playboytvchat.base.ErrorCallback;
import com.sellalin.playboytvchat.base.ReadyCallback;
import com.sellalin.playboytvchat.model.ThreadModel;

import java.util.List;

public interface ChatCallbacks {
    interface ChatLoginCallback extends ReadyCallback {}

    interface ThreadsCallback extends ErrorCallback {
        void onThreadsLoaded(List<ThreadModel> threads);
        void onNewMessagesCount(int count);
        void onAuthorisationFailed();
    }
}
