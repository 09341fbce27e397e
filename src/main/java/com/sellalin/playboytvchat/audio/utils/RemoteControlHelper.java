/*
 * Registers a remote control client with AudioManager through reflection, so this class still
 * loads where those methods are absent. The static initializer looks the methods up once; if any
 * lookup fails, supported stays false and registerClient returns without doing anything.
 */
package com.sellalin.playboytvchat.audio.utils;

import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

public class RemoteControlHelper {
    private static boolean supported = false;
    private static Method registerMethod;
    private static Method unregisterMethod;

    static {
        try {
            Class<?> audioManagerClass = AudioManager.class;
			Class<?> mediaSessionClass = MediaSessionWrapper.getRemoteControlClientClass(RemoteControlHelper.class.getClassLoader());

            registerMethod = audioManagerClass.getMethod("registerRemoteControlClient", mediaSessionClass);
            unregisterMethod = audioManagerClass.getMethod("unregisterRemoteControlClient", mediaSessionClass);

            supported = true;
        } catch (final ClassNotFoundException e) {
        } catch (final NoSuchMethodException e) {
        } catch (final IllegalArgumentException e) {
        } catch (final SecurityException e) {
        }
    }

    public static void registerClient(AudioManager audioManager, MediaSessionWrapper remoteControlClient) {
        if (!supported) {
            return;
        }

        try {
        	// Any failure during invocation is logged and not rethrown, so registration never
        	// throws to the caller.
        	registerMethod.invoke(audioManager, remoteControlClient.getRemoteControlClient());
        } catch (final Exception e) {
            Log.e("RemoteControlHelper", e.getMessage(), e);
        }
    }
}
