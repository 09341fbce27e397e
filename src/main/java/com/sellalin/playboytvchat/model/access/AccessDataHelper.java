package com.sellalin.playboytvchat.model.access;

import android.content.Context;

import com.sellalin.playboytvchat.model.SettingsHolder;

/**
 * The albums screen's access flag: the SettingsHolder flag under this name.
 */
public final class AccessDataHelper {

    private AccessDataHelper() {
    }

    public static SettingsHolder getAccessManager(Context context) {
        return SettingsHolder.getInstance(context);
    }
}
