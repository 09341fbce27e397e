package com.sellalin.playboytvchat.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class is used to forward Broadcasts received from the
 * Google Device Registration servers to the C2DMReceiver for 
 *  processing.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		// The wake lock is acquired before forwarding, so the device stays awake until
		// C2DMReceiver releases it.
		C2DMReceiver.forwardToService(context, intent);
		setResult(Activity.RESULT_OK, null, null);
	}
}
