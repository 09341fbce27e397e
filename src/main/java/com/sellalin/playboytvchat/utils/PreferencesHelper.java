/*
 * Reads and writes small pieces of app state in three SharedPreferences stores. The default
 * preferences hold most flags, counters and saved JSON, a FLIRTXCHANGE_PREF file holds
 * caller-named boolean flags, and a MALEFORCE_PREF file holds latitude and longitude. Most setters
 * commit synchronously. Several checks are one-shot: reading them also writes the flag, so the
 * answer changes after the first call.
 */
package com.sellalin.playboytvchat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sellalin.xpandedlibrary.R;

import org.json.JSONObject;

public class PreferencesHelper {
    /**
     * The key is the string resource version, so this returns true once per distinct resource
     * value and false afterwards; a new value of that resource makes it true again.
     */
    public static boolean consumeFirstRun(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean result = mPrefs.getBoolean(context.getString(R.string.version), true);
        if (result) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(context.getString(R.string.version), false);
            editor.commit();
        }
        return result;
    }

    public static boolean shouldShowWelcomeProfile(Context context) {
        final String PREF_KEY_SHOWN = "WELCOME_PROFILE_SHOWN";
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false on the very first call, while marking the key, and true on every call
        // after it.
        boolean result = mPrefs.getBoolean(PREF_KEY_SHOWN, false);
        if (!result) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(PREF_KEY_SHOWN, true);
            editor.commit();
            return false;
        }
        return true;
    }

    private static final String PREF_KISS_PRICE = "KISS_PRICE";

    public static void setKissPrice(Context context, int value) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_KISS_PRICE, value);
        editor.commit();
    }

    private static final String PREF_APP_LAUNCHES = "APP_LAUNCHES";

    public static void setAppLaunches(Context context, int launches) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_APP_LAUNCHES, launches);
        editor.commit();
    }

    public static int getAppLaunches(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(PREF_APP_LAUNCHES, 0);
    }

    public static boolean shouldShowRateApp(Context context) {
        final String PREF_KEY_SHOWN = "RATE_APP_SHOWN";
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same one-shot pattern as the welcome check: the first call records RATE_APP_SHOWN and
        // returns false, later calls return true.
        boolean result = mPrefs.getBoolean(PREF_KEY_SHOWN, false);
        if (!result) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(PREF_KEY_SHOWN, true);
            editor.commit();
            return false;
        }
        return true;
    }

    private static final String PREF_SHOUT_KEY = "SHOUT_KEY";

    public static void setShoutKey(Context context, String key) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_SHOUT_KEY, key);
        editor.commit();
    }

    private final static String PREF_GALLERY_COLUMNS = "GALLERY_COLUMNS";

    public static int getGalleryColumns(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to 3 columns when nothing has been stored under GALLERY_COLUMNS.
        final int columns = pref.getInt(PREF_GALLERY_COLUMNS, 3);
        return columns;
    }
    
    
	private final static String PREF_NAME = "FLIRTXCHANGE_PREF";
	/**
	 * The static-access suppression covers reading MODE_PRIVATE through the instance c rather than
	 * through Context.
	 */
	@SuppressWarnings("static-access")	 
	public static boolean getFlirtxChangePref(Context c, String pref) {
		SharedPreferences settings = c.getSharedPreferences(PREF_NAME,
				c.MODE_PRIVATE);
		// Unset flags read false; the setter below can only write true, so once set a flag stays
		// true through these two methods.
		boolean status = settings.getBoolean(pref, false);
		return status;
	}	

	@SuppressWarnings("static-access")	 
	public static void setFlirtxChangePref(Context c, String pref) {
		SharedPreferences settings = c.getSharedPreferences(PREF_NAME,
				c.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(pref, true);
		editor.commit();
	}
	
	
	private static final String PREF_NAME_MALE_FORCE = "MALEFORCE_PREF";
	private static final String PREF_COORDS_LAT = "COORDS_LAT";
	private static final String PREF_COORDS_LON = "COORDS_LON";	
	
	public static void setLatitude(Context c,double value) {
		SharedPreferences settings = c.getSharedPreferences(PREF_NAME_MALE_FORCE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The double is narrowed to float, which keeps about seven significant digits; near 40
		// degrees adjacent floats are about 3.8e-6 degrees apart.
		editor.putFloat(PREF_COORDS_LAT, (float) value);
		editor.commit();
		Log.i("PreferencesHelper", "Latitude saved: " + value);
	}

	public static float getLatitude(Context c) {
		SharedPreferences settings = c.getSharedPreferences(PREF_NAME_MALE_FORCE,
				Context.MODE_PRIVATE);
		// An unset latitude reads 0, which cannot be told apart from a stored 0; the same holds
		// for longitude.
		float lat = settings.getFloat(PREF_COORDS_LAT, 0);
		return lat;
	}
	
	public static void setLongitude(Context c,double value) {
		SharedPreferences settings = c.getSharedPreferences(PREF_NAME_MALE_FORCE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(PREF_COORDS_LON, (float) value);
		editor.commit();
		Log.i("PreferencesHelper", "Longitude saved: " + value);
	}

	public static float getLongitude(Context c) {
		SharedPreferences settings = c.getSharedPreferences(PREF_NAME_MALE_FORCE,
				Context.MODE_PRIVATE);
		float lon = settings.getFloat(PREF_COORDS_LON, 0);
		return lon;
	}	
	
	private static final String PREF_COORDINATES = "COORDINATES";

	public static void saveCoordinates(Context c, String json) {
		Log.e("PreferencesHelper", "saveCoordinates: " + json);
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = pref.edit();
		// Stored unparsed; a malformed string is only detected when getCoordinatesJson reads it.
		editor.putString(PREF_COORDINATES, json);
		editor.commit();
	}

	public static JSONObject getCoordinatesJson(Context c) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		String coordinates = pref.getString(PREF_COORDINATES, null);
		if (coordinates != null) {
			// Returns null both when nothing was saved and when the stored text is not a valid
			// JSON object, so callers cannot tell these apart.
			JSONObject obj = null;
			try {
				obj = new JSONObject(coordinates);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return obj;
		}
		return null;
	}
	
	private static final String PREF_AUTO_LOGIN = "AUTO_LOGIN";

	public static void setAutoLogin(Context c, boolean value) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_AUTO_LOGIN, value);
		editor.commit();
	}

	public static boolean isAutoLogin(Context c) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		// Auto login defaults to off until setAutoLogin stores a value.
		return pref.getBoolean(PREF_AUTO_LOGIN, false);
	}
	
	public static boolean getPreferenceFlag(Context context, String key) {
	    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	    // Unlike the other flags here, an unset key reads true.
	    return pref.getBoolean(key, true);
	}
	
	public static void setPreferenceFlag(Context context, String key, boolean flag) {
	    // apply writes asynchronously, unlike the commit used by the other setters; a read right
	    // after still sees the new value through the in-memory preferences.
	    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, flag).apply();
	}
	
	
}
