/*
 * Persists push-registration state in the PUSH_NOTIFICATION preferences file: the registration id
 * together with the app version code it was stored under, and a separate success flag.
 */
package com.sellalin.playboytvchat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class GcmPrefsUtils {

    private static String TAG = "GCMUtils";

    @SuppressWarnings("deprecation")
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields version 0, which is still written next to the id.
            return 0;
        }
    }

    public static void storeRegistrationId(Context context, String regId) {
        // Mode 0 is MODE_PRIVATE.
        final SharedPreferences prefs = context.getSharedPreferences("PUSH_NOTIFICATION", 0);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously, so the id and version are saved together before the method
        // returns.
        editor.commit();
    }

    public static void storeRegistrationSuccess(Context context, boolean success) {
        final SharedPreferences prefs = context.getSharedPreferences("PUSH_NOTIFICATION", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("registration_success", success);
        editor.commit();
    }
}
