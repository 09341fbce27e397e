package com.sellalin.playboytvchat.billing;

import android.location.Location;

/**
 * Receives the fixes that AppLocationService gets from the location provider.
 */
public interface AppLocationListener {

    void onLocationChanged(Location location);
}
