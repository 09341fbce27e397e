package com.sellalin.playboytvchat.billing;

/**
 * The playback events of a video shown in a list, reported to the screen.
 */
public interface ScreenActionListener {

    void onPlayStarted();

    void onPlayError();

    void onPlayEnded();

    /** The video is being fetched before it plays. */
    void onPlayBuffering();
}
