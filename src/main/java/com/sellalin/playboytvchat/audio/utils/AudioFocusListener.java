package com.sellalin.playboytvchat.audio.utils;

/**
 * Receives audio focus changes reported by {@link AudioFocusHelper}.
 */
public interface AudioFocusListener {
    public void onFocusGained();
    public void onFocusLost(boolean temporaryLoss);
}
