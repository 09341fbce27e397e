/*
 * Loads font files from assets once and reuses them, keyed by asset path; the whole lookup holds
 * the map's lock so concurrent callers cannot create the same typeface twice.
 */
package com.sellalin.playboytvchat.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class TypefaceCache {

	private static final Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();

	public static Typeface getTypeface(Context mContext, String assetPath) {
		synchronized (typefaces) {
			if (!typefaces.containsKey(assetPath)) {
				try {
					Typeface t = Typeface.createFromAsset(mContext.getAssets(), assetPath);
					typefaces.put(assetPath, t);
				} catch (Exception e) {
					Log.e("Typefaces", "Could not get typeface '" + assetPath + "' because "
							+ e.getMessage());
					// Failures are not cached, so a bad path is retried and logged on every call.
					return null;
				}
			}
			return typefaces.get(assetPath);
		}
	}
}
