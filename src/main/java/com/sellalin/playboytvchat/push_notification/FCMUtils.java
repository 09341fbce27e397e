/*
 * Keeps the FCM token in the private "PUSH_NOTIFICATION" preferences under "fcm_token_id";
 * getFcmToken returns "" when nothing is stored.
 */
package com.sellalin.playboytvchat.push_notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class FCMUtils {

    public static String getFcmToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PUSH_NOTIFICATION", Context.MODE_PRIVATE);
        String fcmToken = preferences.getString("fcm_token_id", "");
        if (fcmToken.isEmpty()) {
            Log.i("FCMUtils", "Registration not found.");
            return "";
        }
        return fcmToken;
    }

    public static void saveFcmToken(Context context, String token) {
        SharedPreferences preferences = context.getSharedPreferences("PUSH_NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("fcm_token_id", token);
        // commit writes synchronously, so a getFcmToken call right after sees the new token;
        // passing null removes the key, and getFcmToken then returns "".
        editor.commit();
    }
}
