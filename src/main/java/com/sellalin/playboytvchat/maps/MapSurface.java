package com.sellalin.playboytvchat.maps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * The map calls of the map screen: markers, the camera and its stops. GoogleMapSurface draws them
 * with Google Maps; without Google Play services (no map can be drawn) PlainMapSurface keeps them.
 */
public interface MapSurface {

    interface Listener {
        /** The camera stopped moving (after a drag or a move). */
        void onCameraIdle();

        /** A marker was tapped; true when the tap is handled. */
        boolean onMarkerClick(Object tag, LatLng position);
    }

    void setListener(Listener listener);

    void addMarker(LatLng position, Bitmap icon, String title, Object tag);

    void clear();

    void moveCamera(LatLng target, float zoom);

    /** Where the camera points; null before the map has a camera. */
    LatLng getCameraTarget();

    float getZoom();
}
