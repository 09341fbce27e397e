/*
 * Installs MultiDex when the app attaches its base context and hands out Google Analytics
 * trackers. Each TrackerName gets at most one tracker, created on first request and then cached in
 * a map.
 */
package com.sellalin.xpandedlibrary;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class XpandedChatApplication extends MultiDexApplication {
    public static int appState;
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.e("XpandedChatApplication", "attachBaseContext");
        // MultiDex is installed here, at the earliest point, so classes in secondary dex files can
        // be loaded before any other app code runs.
        android.support.multidex.MultiDex.install(this);
    }

    /**
     * The method is synchronized so two first calls for the same name cannot each create a
     * tracker. APP_TRACKER and GLOBAL_TRACKER load the same global_tracker config but are cached
     * as separate trackers.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }
}
