/*
 * Wraps a LocationManager to get one-shot location fixes. startLocationUpdates registers this
 * object for updates from a named provider and returns that provider's last known location at
 * once. onLocationChanged passes the next new fix to the stored AppLocationListener and then
 * unregisters. Only the Context constructor obtains the LocationManager; after the no-arg
 * constructor every method finds it null and returns null or false, or does nothing.
 */
package com.sellalin.playboytvchat.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.sellalin.playboytvchat.billing.AppLocationListener;

/*************************************************************************************************/
/************************ This service is used to get user geo loaction **************************/
/*************************************************************************************************/
public class AppLocationService extends Service
	implements LocationListener {

    protected LocationManager locationManager;
    private Location lastLocation;
    /**
     * Passed as the minTime argument of requestLocationUpdates; 120000 ms is two minutes.
     */
    private static final int MIN_TIME = 120000; // in miliseconds
    private static final int MIN_DISTANCE = 10; // in meters
    /**
     * Each call to startLocationUpdates replaces this listener, so only the latest caller receives
     * the fix.
     */
    private  AppLocationListener listener;

    public AppLocationService() {
    }

    public AppLocationService(Context context) {
        super();
        // This is the only place locationManager is set.
        locationManager = (LocationManager ) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Requests updates from the given provider and returns its last known location,
     * or null if the provider is not enabled.
     */
    public Location startLocationUpdates(String provider , AppLocationListener listener) {
        // The listener is stored before the provider check, so it is kept even when the method
        // returns null.
        this.listener = listener;

        // If the manager is missing or the provider is disabled, nothing is registered and null is
        // returned.
        if(locationManager != null && locationManager.isProviderEnabled(provider)) {
        	locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
            if (locationManager != null) {
                // This can be null when the provider has no cached fix, even though updates are
                // now registered.
                lastLocation = locationManager.getLastKnownLocation(provider);
                return lastLocation;
            }
        }
        return null;
    }

    public boolean isAnyProviderEnabled() {
    	// Checks the providers named "network" and "gps"; either one being enabled gives true.
    	return (locationManager != null && (locationManager.isProviderEnabled("network") || locationManager.isProviderEnabled("gps")));
    }

    public void stopLocationUpdates() {
        if(locationManager != null){
            locationManager.removeUpdates(AppLocationService.this);
        }
    }
    
	/**
	 * Provider and status changes are ignored; only new fixes matter here.
	 */
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	@Override
	public void onLocationChanged(Location location) {
		Log.i("AppLocationService", "onLocationChanged");
		if(listener != null ) listener.onLocationChanged(location);
        // Unregistering after the first fix makes each startLocationUpdates call deliver at most
        // one update.
        if(locationManager != null ) locationManager.removeUpdates(AppLocationService.this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service.
		return null;
	}
}
