package com.sellalin.playboytvchat.maps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Google map (com.google.android.gms.maps.GoogleMap), which draws nothing
 * without Google Play services: it keeps the markers and the camera instead of drawing them. A
 * camera move arrives at once, so the camera stops (onCameraIdle) right after it.
 */
public class PlainMapSurface implements MapSurface {

    /** One kept marker. */
    public static class PlainMarker {
        public final LatLng position;
        public final Bitmap icon;
        public final String title;
        public final Object tag;

        PlainMarker(LatLng position, Bitmap icon, String title, Object tag) {
            this.position = position;
            this.icon = icon;
            this.title = title;
            this.tag = tag;
        }
    }

    private final List<PlainMarker> markers = new ArrayList<PlainMarker>();
    private Listener listener;
    private LatLng target;
    private float zoom;

    public PlainMapSurface(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public List<PlainMarker> getMarkers() {
        return markers;
    }

    /**
     * A tap on a kept marker, as the map reports it.
     */
    public boolean tapMarker(PlainMarker marker) {
        return listener != null && listener.onMarkerClick(marker.tag, marker.position);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void addMarker(LatLng position, Bitmap icon, String title, Object tag) {
        markers.add(new PlainMarker(position, icon, title, tag));
    }

    @Override
    public void clear() {
        markers.clear();
    }

    @Override
    public void moveCamera(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        if (listener != null) {
            listener.onCameraIdle();
        }
    }

    @Override
    public LatLng getCameraTarget() {
        return target;
    }

    @Override
    public float getZoom() {
        return zoom;
    }
}
