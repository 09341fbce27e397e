// Stands in for the ad SDK's AppContext (not served by any registry): the process's Application.
package com.appbrain.cache;

import android.app.ActivityThread;
import android.content.Context;

public final class AppContext {
    private AppContext() {
    }

    public static Context get() {
        return ActivityThread.currentApplication();
    }
}
