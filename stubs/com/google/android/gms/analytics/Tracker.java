/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics.java): keeps the screen name and
 * writes each hit it is sent, with that screen name, to the log, as no analytics service can be had here.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final int configResId;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", "tracker " + configResId + " screen " + screenName + ": " + hit);
    }
}
