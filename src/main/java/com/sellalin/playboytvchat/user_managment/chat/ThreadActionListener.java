/*
 * Callbacks the message adapter fires from a row. Photo, gift and audio taps pass whether the
 * message was sent plus its URL. Video passes the operator flag instead of a URL. An avatar tap
 * calls onRegistered.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import com.sellalin.playboytvchat.model.AttachmentModel;

/**
 * Actions a user can perform on a messageThread
 */

public interface ThreadActionListener {

     void onGiftClicked(boolean isOutbox, String url);
    void onAudioClicked(boolean isSent, AttachmentModel file, String url);
    void onVideoClicked(boolean isSent, AttachmentModel file, boolean isOperator);
    void onPhotoClicked(boolean isSent, AttachmentModel file, String url);
    void onRegistered();

}
