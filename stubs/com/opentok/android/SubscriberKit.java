/*
 * Stand-in for the OpenTok Android SDK's SubscriberKit (com.opentok.android; see Session.java):
 * watches one stream of a session. No video can be had here, so its view is a plain View and no
 * frames are drawn; its video listener hears of the first frame when the session subscribes it.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private final Stream stream;
    private final View view;
    private VideoListener videoListener;
    private boolean subscribeToAudio = true;

    protected SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        view = new View(context);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public boolean getSubscribeToVideo() {
        return true;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public boolean getSubscribeToAudio() {
        return subscribeToAudio;
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        return view;
    }

    /**
     * Takes a renderer style (BaseVideoRenderer.STYLE_*); with no frames to draw it changes nothing.
     */
    public void setStyle(String key, String value) {
    }

    void notifyVideoDataReceived() {
        if (videoListener != null) {
            videoListener.onVideoDataReceived(this);
        }
    }
}
