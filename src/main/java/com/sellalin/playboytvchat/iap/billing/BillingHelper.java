package com.sellalin.playboytvchat.iap.billing;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

public class BillingHelper {

	// Is debug logging enabled?
	boolean debug = false;

	// Is setup done?
	boolean setupDone = false;

	// Has this object been disposed of?
	boolean disposed = false;

	// Context the service is bound through
	Context context;

	ServiceConnection serviceConnection;

	// Has this object been bound to the service
	boolean bound = false;

	com.android.vending.billing.IInAppBillingService service;

	public interface Listener{
		
	}
	/**
	 * Unbinds only when a context is held and bound is set. All references are then cleared, so a
	 * second call only logs and resets the flags.
	 */
	public  void dispose() {
		logDebug("Disposing.");
		setupDone = false;
		if (serviceConnection != null) {
			logDebug("Unbinding from service.");
			if (context != null && bound)
				context.unbindService(serviceConnection);
		}
		disposed = true;
		context = null;
		serviceConnection = null;
		service = null;
		listener = null;
	}

	void logDebug(String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}
	Listener listener;
	// Log tag
	String tag;
}
