package com.sellalin.playboytvchat.push_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    private final PushPayload[] seen = new PushPayload[1];

    private Intent push(String type, String profileId) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("profile_name", "anna");
        if (profileId != null) {
            data.putString("profile_id", profileId);
        }
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        service.onMessageReceived(new RemoteMessage(data));
        List<Notification> shown = shadowOf((NotificationManager)
                service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
    }

    @Test
    public void hotlistPushRefreshesTheChatsAndOpensTheHotlist() {
        NotificationsUpdater.getInstance().register("chat", payload -> seen[0] = payload);
        Intent opened = push("33", "7");
        assertTrue(seen[0].isHotlist());
        assertFalse(seen[0].isFlashChat());
        assertEquals(22, opened.getIntExtra("DESTINATION", 0));
        NotificationsUpdater.getInstance().unregister("chat", null);
    }

    @Test
    public void hostPushOpensTheProfileAndOthersTheDefault() {
        Intent host = push("34", "9");
        assertEquals(11, host.getIntExtra("DESTINATION", 0));
        assertEquals("9", host.getStringExtra("profile_id"));
        assertEquals(3, push("12", null).getIntExtra("DESTINATION", 0));
    }
}
