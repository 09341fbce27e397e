/*
 * Handles C2DM broadcasts that C2DMBroadcastReceiver forwards, choosing registration handling,
 * message logging or a registration retry by action. A registration result updates the id stored
 * through AudioRouter and reports it to the notifications server with an HTTP request. A
 * SERVICE_NOT_AVAILABLE error schedules a RETRY alarm whose backoff doubles after each scheduling.
 * The static wake lock links the two paths: forwardToService acquires it before rebroadcasting,
 * and onReceive releases it after handling.
 */
package com.sellalin.playboytvchat.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.sellalin.common.http.HttpTransaction;
import com.sellalin.playboytvchat.audio.utils.AudioRouter;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.xpandedlibrary.R;

import java.net.URLEncoder;

public class C2DMReceiver extends BroadcastReceiver {
	/**
	 * Static so the static forwardToService and any receiver instance share one lock; it is
	 * created once on first use.
	 */
	static private PowerManager.WakeLock wakeLock = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("C2DMReceiver", "onReceive(): " + intent.getAction());
		try {
			if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistration2(context, intent);
			} 
			else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
				handleMessage(context, intent);
			} 
			else if (intent.getAction().equals("com.google.android.c2dm.intent.RETRY")) {
				// A RETRY broadcast comes from the backoff alarm and asks for a new registration
				// with the sender id from FlirtController.
				AudioRouter.register(context, FlirtController.getInstance().getC2dmSenderId(context));
			}
		}
		finally {
			// Released in finally, so the lock taken in forwardToService is let go whether
			// handling succeeds or throws.
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
	}

	/**
	 * Acquires the wake lock and forwards the intent to this receiver.
	 */
	static void forwardToService(Context context, Intent intent) {
		if (wakeLock == null) {
			wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "C2DM_LIB");
		}

		// Acquired before sendBroadcast so the device stays awake until onReceive runs and
		// releases it.
		wakeLock.acquire();
		// C2DMReceiver is a receiver, so the intent is broadcast to it.
		intent.setClassName(context, C2DMReceiver.class.getName());
		context.sendBroadcast(intent);
	}

	private void handleMessage(Context context, Intent intent) {
		Log.d("C2DMReceiver", "onMessage():Discontinued ******** launch notification ********");
		// Reads the "type", "profile_name" and "profile_id" extras, but only for logging.
		Log.e("C2DMReceiver", "message type: " + intent.getExtras().getString("type") + " - profile name: " + intent.getExtras().getString("profile_name") + " - profileId: "  + intent.getExtras().getString("profile_id"));
	}
	
	private void logError(Context context, String error) {
		Log.e("C2DMReceiver", "Error with C2DM: " + error);        
	}

	private void handleUnregistered(Context context, String deviceRegistrationID) {
		Log.d("C2DMReceiver", "onUnregistered() " + deviceRegistrationID);
		sendRegistrationToServer(context, deviceRegistrationID, false);
	}

	private void handleRegistered(Context context, String deviceRegistrationID) {
		Log.d("C2DMReceiver", "onRegistered() " + deviceRegistrationID);
		sendRegistrationToServer(context, deviceRegistrationID, true);
	}
	
	/**
	 * @param registrationId
	 * @param register true to register, false to unregister
	 */
	private void sendRegistrationToServer(Context context, String registrationId, boolean register) {
		Log.d("C2DMReceiver", "performVuRegistration() " + (register ? "register" : "unregister"));
		
		String loginToken;
		// A logged-in user's token is preferred, otherwise the value from readBcKey; the same
		// token fills both FILTER and EXTERNAL_REF.
		if(ApplicationModel.getInstance().getLoginModel().isLoggedIn()) loginToken = ApplicationModel.getInstance().getLoginModel().getLoginToken();
		else loginToken = FlirtController.getInstance().readBcKey();
		
		// For example, with token "abc", registering sends FILTER=abc-1 and unregistering sends
		// FILTER=abc-0.
		String msgCode = register ? "-1": "-0";
		StringBuilder sb = new StringBuilder();
		sb.append(FlirtController.getInstance().resolveReleasePlatform(context, context.getString(R.string.base_notifications_sub_url)));
		sb.append("?APPLICATION_ID=" + context.getString(R.string.pn_app_id));
		sb.append("&FILTER=" + loginToken + msgCode);
		sb.append("&LANGUAGE=" + context.getString(R.string.language).toUpperCase());
		sb.append("&EXTERNAL_REF=" + loginToken);
		// TOKEN is added only when an id is present, and only it is URL-encoded.
		if (registrationId != null) sb.append("&TOKEN=" + URLEncoder.encode(registrationId));
		// the request URL carries the login token, so it is not logged
		Log.d("C2DMReceiver", "performVuRegistration() request prepared");
		
		// The request is only started here; its response is not read in this class.
		HttpTransaction transaction = new HttpTransaction(context, false);
		transaction.setUrl(sb.toString());
		transaction.start();
	}

	private void handleRegistration2(Context context, Intent intent) {
		Log.d("C2DMReceiver", "handleRegistration()");
		
		// The checks that follow give priority to unregistered, then error; only when both are
		// null is the id treated as a new registration.
		String deviceRegistrationID 	= intent.getStringExtra("registration_id");
		String error 					= intent.getStringExtra("error");
		String unregistered 			= intent.getStringExtra("unregistered");
		Log.d("C2DMReceiver", "dmControl: registrationId = " + deviceRegistrationID + ",\n\n error = " + error + ", removed = " + unregistered);

		if (unregistered != null) {
			// The old id is read before it is cleared, so the server can be told which id to drop.
			String deviceRegistrationOldID = AudioRouter.getRegistrationId(context);
			AudioRouter.clearRegistrationId(context);
			handleUnregistered(context, deviceRegistrationOldID);
		} 
		else if (error != null) {
			AudioRouter.clearRegistrationId(context);
			Log.e("C2DMReceiver", "Registration error " + error);
			logError(context, error);

			if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				// For example, with a stored backoff of 30000 ms, the alarm fires 30 s from now
				// and 60000 is stored for the next failure.
				long backoff = AudioRouter.getBackoff(context);
				Log.d("C2DMReceiver", "Scheduling registration retry, backoff = " + backoff);
				// The retry comes in through C2DMBroadcastReceiver, which takes the wake lock released here.
				PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.google.android.c2dm.intent.RETRY").setClass(context, C2DMBroadcastReceiver.class), PendingIntent.FLAG_IMMUTABLE);
				((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPIntent);
				AudioRouter.setBackoff(context, backoff * 2);
			}
		} 
		else try {
			// The server is told before the id is saved, so if this throws, the id is not stored
			// and the error is only logged.
			handleRegistered(context, deviceRegistrationID);
			AudioRouter.setRegistrationId(context, deviceRegistrationID);
		} 
		catch (Exception ex) {
			Log.e("C2DMReceiver", "Registration error " + ex.getMessage());
		}
	}
}
