package com.sellalin.common.locale;

import android.content.Context;

import java.util.UUID;

/**
 * The same per-install id as DeviceIdentifier, under the name the upload code uses.
 */
public class DeviceIdProvider extends DeviceIdentifier {

    public DeviceIdProvider(Context context) {
        super(context);
    }

    public UUID getUdid() {
        return getDeviceId();
    }
}
