/*
 * Groups the two listener types the map code builds on: a ready listener, and a location callback
 * that also receives errors through ErrorCallback.
 */
package com.sellalin.playboytvchat.maps;

import android.location.Location;

import com.sellalin.playboytvchat.base.ErrorCallback;
import com.sellalin.playboytvchat.base.ReadyCallback;

public interface MapLocationContract {

    interface MapBaseListener extends ReadyCallback {

    }

    interface LocationCallback extends ErrorCallback {
        void onLocationChanged(Location location);
    }
}
