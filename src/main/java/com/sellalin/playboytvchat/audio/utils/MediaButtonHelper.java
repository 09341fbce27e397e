package com.sellalin.playboytvchat.audio.utils;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Sends the headset and media keys to the given receiver (MusicIntentReceiver).
 */
public class MediaButtonHelper {

    @SuppressWarnings("deprecation")
    public static void registerMediaButtonReceiver(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
