/*
 * Stand-in for Google Analytics (play-services-analytics). The served 8.4.0 package needs
 * play-services-basement 8.4.0, which cannot load beside the basement 17 that Firebase needs, and
 * no analytics service can be had here. Only the members the app calls: trackers made from an
 * XML tracker configuration, which keep the hits they are sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId is the tracker's XML configuration; it only names the tracker here. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
