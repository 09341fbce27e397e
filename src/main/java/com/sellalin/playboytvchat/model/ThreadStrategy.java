package com.sellalin.playboytvchat.model;

import android.content.Context;

/**
 * The message thread's choice between the tablet API and the phone one: the SettingsHolder flag.
 */
public final class ThreadStrategy {

    public static final ThreadStrategy companion = new ThreadStrategy();

    private ThreadStrategy() {
    }

    public SettingsHolder getInstance(Context context) {
        return SettingsHolder.getInstance(context);
    }
}
