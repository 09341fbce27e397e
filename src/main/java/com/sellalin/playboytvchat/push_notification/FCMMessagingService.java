/*
 * Turns incoming data messages into a cache eviction, an in-app broadcast and a system
 * notification. onMessageReceived reads the type, profile_name and profile_id keys and evicts that
 * profile from MediaCache. It then publishes the type and id through NotificationsUpdater to
 * registered observers and calls showNotification. showNotification consults
 * isNotificationEnabled, buildMessage and getDestination, and all three branch on the same type
 * code strings, so a new type must be added to each of them. Tapping the notification opens
 * LauncherActivity with the destination code and, for one destination, the profile id.
 */
package com.sellalin.playboytvchat.push_notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.xpandedlibrary.LauncherActivity;
import com.sellalin.xpandedlibrary.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.regex.Matcher;

/**
 * This service will receive the PushNotification payload. It extends FirebaseMessagingService.
 */
public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.e("FCMMessagingService", "onMessageReceived **********************************");
        // Messages without a data map, such as notification-only payloads, are only logged.
        if (message.getData() != null && message.getData().size() > 0) {

            for (Map.Entry<String, String> pair : message.getData().entrySet()) {
                Log.e("FCMMessagingService", "Key: " + pair.getKey() + " for value: " + pair.getValue());
            }

            String type = message.getData().get("type");
            String profileName = message.getData().get("profile_name");
            String profileId = message.getData().get("profile_id");
            Log.e("FCMMessagingService", "Profile ID: " + profileId);

            // A missing or non-numeric profile_id makes parseLong throw NumberFormatException,
            // which is caught so the message is still published and shown; only a positive id
            // evicts the cache entry.
            Long uid = 0L;
            try {
                uid = Long.parseLong(profileId);
                if (uid > 0) {
                    MediaCache.getInstance().removeUser(uid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Runs before the settings check, so registered screens learn of the push even when
            // notifications are disabled; publish drops the call when profileId is null.
            NotificationsUpdater.getInstance().publish(type, profileId);

            showNotification(type, profileName, profileId);
        } else {
            //no data found
            Log.e("FCMMessagingService", "No Data Payload");
        }
    }

    /** A new token from Firebase: saved and sent to the server, as FCMInstanceIdService does. */
    @Override
    public void onNewToken(String token) {
        FCMUtils.saveFcmToken(this, token);
        BaseActivity.registerPushInBackground(this);
    }

    private void showNotification(String type, String profileName, String profileId) {
        if (isNotificationEnabled(this, type)) {
            String notificationMessage = buildMessage(this, type, profileName);
            String pushTitle = getString(R.string.app_name);
            // For example, type "34" gives 11, which also adds the profile_id extra below.
            int destinationActivity = getDestination(type);
            Log.e("FCMMessagingService", "destinationActivity: " + destinationActivity);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.icon_status_notify);

            Intent notificationIntent = new Intent(this, LauncherActivity.class);
            notificationIntent.putExtra("DESTINATION", destinationActivity);
            // Only destination 11, which comes from type "34", carries the profile id; every other
            // destination gets just the code.
            if (destinationActivity == 11) {
                if (profileId != null) {
                    notificationIntent.putExtra("profile_id", profileId);
                }
            }
            // NEW_TASK is required to start an activity from a service context; CLEAR_TOP brings
            // an existing LauncherActivity forward instead of stacking another copy.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The uptime-based id keeps each notification separate instead of replacing the
            // previous one; as the request code it keeps each one's own extras too.
            int id = (int) SystemClock.uptimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(contentIntent);
            builder.setContentTitle(pushTitle);
            builder.setContentText(notificationMessage);
            builder.setTicker(notificationMessage);

            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setAutoCancel(true);

            String channel_id = "xpanded_channel_01";
            builder.setChannelId(channel_id).build();


            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist from API 26 on, and creating the same channel id on each
            // push does not add a second channel; older versions ignore the builder's channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channel_id, pushTitle, NotificationManager.IMPORTANCE_HIGH);
                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
            }
            mNotificationManager.notify(id, builder.getNotification());

            Log.i("FCMMessagingService", "notification launched " + id);
        } else {
            Log.e("FCMMessagingService", "Notification are NOT enabled");
        }

    }

    /**
     * Starts from "<name> <new message text>", the fallback for a null type and for any type not
     * matched below. Type "33" fills --profilename-- when a non-empty name is present and
     * otherwise uses the basic text; "34" fills --hostname-- with the name or a fallback string;
     * "27" and "43" append the name after a prefix.
     */
    private String buildMessage(Context context, String type, String profileName) {
        String notificationMessage = profileName + " " + context.getString(R.string.notifications_new_message);
        if (type != null) {
            if (type.equals("33")) {
                if (profileName != null && profileName.length() > 0) {
                    notificationMessage = context.getString(R.string.push_hotlist_premium);
                    if (notificationMessage.contains("--profilename--")) {
                        // quoteReplacement escapes $ and \, so a name like "a$1" is inserted
                        // literally instead of being read as a group reference, which would throw
                        // or garble the text.
                        notificationMessage = notificationMessage.replaceFirst("--profilename--", Matcher.quoteReplacement(profileName));
                    }
                } else {
                    notificationMessage = context.getString(R.string.push_hotlist_basic);
                }
            } else if (type.equals("34")) {
                notificationMessage = context.getString(R.string.push_host_joined);
                if (notificationMessage.contains("--hostname--")) {
                    if (profileName != null) {
                        notificationMessage = notificationMessage.replaceFirst("--hostname--", Matcher.quoteReplacement(profileName));
                    } else {
                        notificationMessage = notificationMessage.replaceFirst("--hostname--", context.getString(R.string.a_new_girl));
                    }
                }
            } else if (type.equals("27")) {
                notificationMessage = context.getString(R.string.flashchat_pn_received) + " " + profileName;
            } else if (type.equals("43")) {
                notificationMessage = context.getString(R.string.pn_missed_call) + " " + profileName;
            }
        }
        return notificationMessage;
    }

    /**
     * Maps the type to the DESTINATION extra: "33" gives 22, "34" gives 11 and "27" gives 23;
     * null, "43" and any other code fall through to 3.
     */
    private int getDestination(String type) {
        if (type != null) {
            if (type.equals("33")) {
                return 22;
            } else if (type.equals("34")) {
                return 11;
            } else if (type.equals("27")) {
                return 23;
            }
        }
        return 3;
    }

    /**
     * Types "33" and "34" each have their own setting; every other type, "27" and null included,
     * uses the general notifications switch.
     */
    private boolean isNotificationEnabled(Context context, String type) {
        SettingsModel settings = BaseActivity.loadSettingsModel(context);
        if (type != null) {
            if (type.equals("33")) {
                return settings.isNotificationHotlistEnabled();
            } else if (type.equals("34")) {
                return settings.isNotificationFlirtEnabled();
            } else if (type.equals("27")) {
            }
        }
        return settings.getNotificationsEnabled();
    }
}
