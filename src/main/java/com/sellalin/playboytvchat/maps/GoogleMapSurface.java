/*
 * Adapts a Google map to MapSurface. Marker and camera calls go straight to the map, and camera
 * stops and marker taps come back to one Listener. Each marker carries its caller's tag, so a tap
 * reports which item it was.
 */
package com.sellalin.playboytvchat.maps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The map screen's calls on a Google map (from MapView.getMapAsync).
 */
public class GoogleMapSurface implements MapSurface {

    private final GoogleMap map;

    public GoogleMapSurface(GoogleMap map) {
        this.map = map;
    }

    @Override
    public void setListener(final Listener listener) {
        // Setting these replaces any listeners set before, since the map keeps one of each kind.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                listener.onCameraIdle();
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // True consumes the tap and skips the map's own handling; false lets the map run
                // it.
                return listener.onMarkerClick(marker.getTag(), marker.getPosition());
            }
        });
    }

    @Override
    public void addMarker(LatLng position, Bitmap icon, String title, Object tag) {
        MarkerOptions options = new MarkerOptions().position(position).title(title);
        // Without an icon the map draws its default marker.
        if (icon != null) {
            options.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }
        Marker marker = map.addMarker(options);
        marker.setTag(tag);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public void moveCamera(LatLng target, float zoom) {
        // The move is animated, so onCameraIdle fires once the move ends.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
    }

    @Override
    public LatLng getCameraTarget() {
        return map.getCameraPosition().target;
    }

    @Override
    public float getZoom() {
        return map.getCameraPosition().zoom;
    }
}
