/*
 * A service that only logs its create and start calls, cannot be bound, and on destroy releases
 * the static wake lock when it is set and held.
 */
package com.sellalin.playboytvchat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockManagerService extends Service {
	/**
	 * Static, so one lock is shared by every instance of this service.
	 */
	private static PowerManager.WakeLock wakeLock = null;	
	
	@Override
	public void onCreate() {
		super.onCreate();
        Log.d("WakeLockManager", "onCreate()");
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d("WakeLockManager", "onStart()");
	}
	
	@Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.d("WakeLockManager", "realising wake lock");
            wakeLock.release();
        }
        super.onDestroy();
    }
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
