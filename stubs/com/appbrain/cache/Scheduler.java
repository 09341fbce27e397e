// Stands in for the ad SDK's Scheduler (not served by any registry): runs work later on the main thread.
package com.appbrain.cache;

import android.os.Handler;
import android.os.Looper;

public final class Scheduler {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private Scheduler() {
    }

    public static void runDelayed(Runnable r, long delayMs) {
        handler.postDelayed(r, delayMs);
    }
}
