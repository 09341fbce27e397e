/*
 * Requests and abandons music-stream audio focus and turns focus changes into the two callbacks of
 * AudioFocusListener. The helper passes itself as the focus listener, so requestFocus and
 * abandonFocus must be called on the same instance.
 */
package com.sellalin.playboytvchat.audio.utils;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager mAM;
    AudioFocusListener listener;

    public AudioFocusHelper(Context ctx, AudioFocusListener listener) {
        mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /** Requests audio focus. Returns whether request was successful or not. */
    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
            mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Abandons audio focus. Returns whether request was successful or not. */
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
    }

    /**
     * Full and transient losses both report onFocusLost(false); only a loss that allows ducking
     * reports true. Other codes and a null listener are ignored.
     */
    public void onAudioFocusChange(int focusChange) {
        if (listener == null)
            return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onFocusLost(true);
                break;
        }
    }
}
