package com.sellalin.common.locale;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This install's device id: a random UUID made on first use and kept in the app's private
 * preferences, so it stays the same until the app's data is cleared.
 */
public class DeviceIdentifier {

    private static final String PREFS = "DEVICE_ID";
    private static final String KEY = "device_id";

    private final Context context;

    public DeviceIdentifier(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public UUID getDeviceId() {
        synchronized (DeviceIdentifier.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY, id).commit();
            }
            return UUID.fromString(id);
        }
    }
}
