// Stands in for the ad SDK's DeviceInfo (not served by any registry).
package com.appbrain.cache;

import android.content.Context;
import android.webkit.WebSettings;

public final class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    /** The user agent the system WebView sends. */
    public String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    public int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
