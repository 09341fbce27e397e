package com.sellalin.playboytvchat.audio.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The C2DM registration helper C2DMReceiver calls: asks the device's C2DM service for a
 * registration id, and keeps that id and the retry delay in the app's preferences.
 */
public class AudioRouter {

    private static final String PREFERENCES = "c2dm";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_BACKOFF = "backoff";
    /** The first retry comes after 30 s; C2DMReceiver doubles it on each failure. */
    private static final long DEFAULT_BACKOFF = 30000;

    /**
     * The answer comes as a com.google.android.c2dm.intent.REGISTRATION broadcast.
     */
    public static void register(Context context, String senderId) {
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        registrationIntent.setPackage("com.google.android.gsf");
        registrationIntent.putExtra("app",
                PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        registrationIntent.putExtra("sender", senderId);
        context.startService(registrationIntent);
    }

    /**
     * Empty when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    public static void clearRegistrationId(Context context) {
        setRegistrationId(context, "");
    }

    public static long getBackoff(Context context) {
        return preferences(context).getLong(KEY_BACKOFF, DEFAULT_BACKOFF);
    }

    public static void setBackoff(Context context, long backoff) {
        preferences(context).edit().putLong(KEY_BACKOFF, backoff).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
