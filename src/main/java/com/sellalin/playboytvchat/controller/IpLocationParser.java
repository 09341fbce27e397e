/*
 * Reads the "latitude", "longitude", "zoom" and "distance" attributes of the <data> root and hands
 * them to a Measurements object.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.splash.Measurements;

public class IpLocationParser extends ElementHandler {
	private Measurements locationListener;
	
    public IpLocationParser(Measurements locationListener) {
        super("data");
        Log.e("IpLocationParser", "Launched");
        this.locationListener = locationListener;
    }

    
    @Override
    public void onElementStart() {
        Log.e("IpLocationParser", "handleStartElement");
        
        Double latitude = getDoubleAttribute("latitude");
        Double longitude = getDoubleAttribute("longitude");
        
        Integer zoom = getIntAttribute("zoom");
        Integer distance = getIntAttribute("distance");
        
        // The mapping is fixed by position: latitude goes to the min value, longitude to the max
        // value, zoom to the min count and distance to the max count, so readers of Measurements
        // must use the same pairing.
        locationListener.setMinValue(latitude);
        locationListener.setMaxValue(longitude);
        
        locationListener.setMinCount(zoom);
        locationListener.setMaxCount(distance);
    }
}
