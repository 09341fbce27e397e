/*
 * Keeps one process-wide map position and zoom. Zoom starts at 17, and latitude and longitude stay
 * 0.0 until a setter changes them.
 */
package com.sellalin.playboytvchat.maps;

public class MapSettings {
    private double latitude;
    private double longitude;
    private float zoom;
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final MapSettings instance = new MapSettings();

    public static MapSettings getInstance() {
        return instance;
    }

    private MapSettings() {
        zoom = 17f;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }
}
