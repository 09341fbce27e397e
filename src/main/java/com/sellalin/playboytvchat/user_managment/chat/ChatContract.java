/*
 * Declares the contracts between the chat screen and its presenter. The presenter side adds
 * nothing beyond ReadyCallback. The view side extends ErrorCallback with calls for progress, the
 * message list and its empty state, the composer and attachments, and outcomes such as a deleted
 * thread or a reported user.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import android.net.Uri;

import com.sellalin.playboytvchat.base.ErrorCallback;
import com.sellalin.playboytvchat.base.ReadyCallback;

import java.util.List;

public interface ChatContract {
    /**
     * Adds no methods of its own, so a presenter meeting this contract needs only the
     * ReadyCallback members.
     */
    interface ChatPresenterContract extends ReadyCallback
    {
    }

    interface ChatViewContract extends ErrorCallback {
        void showProgress();
        void hideProgress();
        String getPathFromUri(Uri path);
        void showMessage(String result);
        void showThreads(List<MessageModel> messages);
        void showEmptyState();
        void hideEmptyState();
        void hideKeyboard();
        void onActionFailed(int actionToAdd, String action);
        void showError(Exception exception);
        void clearList();
        void scrollToBottom();
        void setRefreshing(boolean on);
        void openComposer();
        void setSendEnabled(boolean on);
        void showAttachmentName(String name);
        /**
         * The thread could not be downloaded; either argument may be null.
         */
        void showLoadError(Exception exception, String message);
        void onThreadDeleted();
        void onUserReported();
    }
}
