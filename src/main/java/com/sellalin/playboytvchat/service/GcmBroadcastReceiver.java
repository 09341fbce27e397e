/*
 * Redirects each received intent to GcmIntentService by setting its class name, starts that
 * service, and reports RESULT_OK for the broadcast.
 */
package com.sellalin.playboytvchat.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "GcmBroadcastReceiver";

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(TAG, "onReceive");
		
		// The incoming intent is reused, so its action and extras reach the service unchanged.
		intent.setClassName(context, "com.sellalin.playboytvchat.service.GcmIntentService");
        context.startService(intent);
        setResultCode(Activity.RESULT_OK);
	}
}
