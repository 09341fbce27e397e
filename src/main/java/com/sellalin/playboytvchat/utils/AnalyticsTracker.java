/*
 * Sends Google Analytics event and screen-view hits through a single lazily created instance whose
 * tracker is obtained from the application, which must be an XpandedChatApplication. Every send
 * runs on a background AsyncTask, and failures there are printed rather than thrown, so callers on
 * the UI thread never block or crash on analytics.
 */
package com.sellalin.playboytvchat.utils;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sellalin.xpandedlibrary.XpandedChatApplication;

public class AnalyticsTracker {
	private static AnalyticsTracker instance;
	private static com.google.android.gms.analytics.Tracker tracker;
	private static boolean disabled;
	
	/**
	 * Only the first call's arguments are used; later calls return the existing instance and
	 * ignore app and c.
	 */
	public static AnalyticsTracker getInstance(Application app, Context c){
		if( instance == null){
			instance = new AnalyticsTracker(app, c);
		}
		return instance;
	}
	
	private AnalyticsTracker(Application app,final Context c){
		// With a null argument the instance is still created but tracker stays null, so later
		// sends throw inside the background task and are only printed.
		if( c==null || app==null ){
			return;
		}
		XpandedChatApplication mApp = (XpandedChatApplication) app;
		tracker = mApp.getTracker(XpandedChatApplication.TrackerName.APP_TRACKER);
		Log.d("AnalyticsUtils", "Initializing Analytics");
	}
	
	public void trackEvent(final String category,final String action, final String label, int value) {
		if( disabled ) {
			return;
		}
		
		String name = category+":"+action+":"+label;
		Log.i("AnalyticsUtils", name+" - tracked");
		
		AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				try{
				tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
						.setCategory(category)
						.setAction(action)
						.setLabel(label)
						.setValue(value)
						.build());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
		};
		at.execute();
	}
	
	public void trackView(final String screenName) {
		if( disabled ) {
			return;
		}
		
		Log.i("AnalyticsUtils", "view tracked: "+screenName);

		AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				try{
					tracker.setScreenName(screenName);
			        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
		};
		at.execute();
	}
}
