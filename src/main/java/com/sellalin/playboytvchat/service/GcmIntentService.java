/*
 * An IntentService that only logs each intent it handles on its worker thread. onDestroy releases
 * the static wake lock when it is set and held.
 */
package com.sellalin.playboytvchat.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.text.SimpleDateFormat;

/**
 * GcmIntentService
 */
public class GcmIntentService extends IntentService {
	@SuppressWarnings("unused")
	private static PowerManager.WakeLock wakeLock;
	@SuppressWarnings("unused")
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	public GcmIntentService() {
		// The name passed to IntentService is used for its worker thread.
		super("GcmIntentService");
	}
	
	@Override
    public void onDestroy() {
        Log.d("GcmIntentService", "onDestroy");
        // Checking isHeld avoids releasing a lock that is not held, which throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.d("GcmIntentService", "realising wake lock");
            wakeLock.release();
        }
        super.onDestroy();       
    }

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        Log.i("GcmIntentService", "onHandleIntent");
	}
	
}
