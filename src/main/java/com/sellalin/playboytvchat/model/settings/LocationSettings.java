package com.sellalin.playboytvchat.model.settings;

import android.content.Context;

import com.sellalin.playboytvchat.model.SettingsHolder;

/**
 * The online list's choice between the tablet feed (users/page/lat/lng) and the phone one: the
 * SettingsHolder flag under this name.
 */
public final class LocationSettings {

    private LocationSettings() {
    }

    public static SettingsHolder getInstance(Context context) {
        return SettingsHolder.getInstance(context);
    }
}
