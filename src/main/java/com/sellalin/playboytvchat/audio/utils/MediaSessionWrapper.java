package com.sellalin.playboytvchat.audio.utils;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Wraps the platform RemoteControlClient that shows the player's state and track on the lock
 * screen; RemoteControlHelper registers the wrapped client with the AudioManager.
 */
@SuppressWarnings("deprecation")
public class MediaSessionWrapper {

    private final RemoteControlClient remoteControlClient;

    /**
     * mediaButtonIntent is the broadcast sent when a transport control is pressed.
     */
    public MediaSessionWrapper(PendingIntent mediaButtonIntent) {
        remoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    public static Class<?> getRemoteControlClientClass(ClassLoader classLoader) throws ClassNotFoundException {
        return classLoader.loadClass("android.media.RemoteControlClient");
    }

    public Object getRemoteControlClient() {
        return remoteControlClient;
    }

    public void setPlaybackState(int state) {
        remoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        remoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * startEmpty clears the previous metadata; the values take effect on apply().
     */
    public RemoteControlClient.MetadataEditor editMetadata(boolean startEmpty) {
        return remoteControlClient.editMetadata(startEmpty);
    }
}
