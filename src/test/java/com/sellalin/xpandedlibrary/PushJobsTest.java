package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.push_notification.FCMMessagingService;
import com.sellalin.playboytvchat.service.C2DMBroadcastReceiver;
import com.sellalin.playboytvchat.splash.SplashActivity;
import com.sellalin.playboytvchat.user_managment.chat.FragmentChat;
import com.sellalin.playboytvchat.user_managment.flashchat.FragmentFlashChat;
import com.sellalin.playboytvchat.user_managment.hotlist.FragmentHotlist;
import com.sellalin.stubserver.PaymentArea;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Push: each type's notification, its tap through the launcher to its screen; the device's token sent to the server. */
public class PushJobsTest extends AppJobs {

    /** A push of this type from the member, as Firebase delivers it; the notification it shows. */
    private Notification push(String type, String from) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a while after the last one
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("profile_name", from);
        data.putString("profile_id", "1001");
        List<Notification> before = shown();
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage(data));
        List<Notification> after = shown();
        after.removeAll(before);
        return after.isEmpty() ? null : after.get(0);
    }

    private List<Notification> shown() {
        return new ArrayList<>(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
    }

    /** Taps the notification: the launcher, the splash, the main screen on the pushed screen. */
    private Class<?> tap(Notification notification) throws Exception {
        launcherFrom(notification);
        NavigationDrawerActivity main = next(NavigationDrawerActivity.class);
        return await(() -> main.getSupportFragmentManager().findFragmentById(R.id.inner_content_frame)).getClass();
    }

    /** The launcher and the splash, started by the notification's tap (or by a login, with none). */
    private void launcherFrom(Notification tapped) throws Exception {
        if (tapped != null) tapped.contentIntent.send();
        next(LauncherActivity.class);
        next(SplashActivity.class);
    }

    @Test
    public void eachPushOpensItsScreen() throws Exception {
        mainScreen("hugo");
        Notification hotlist = push("33", "ines"), flash = push("27", "ines"), message = push("12", "ines");
        assertEquals(app.getString(R.string.flashchat_pn_received) + " ines", shadowOf(flash).getContentText().toString());
        // a missed call (43): its own text; its tap opens the inbox as a message's does
        assertEquals(app.getString(R.string.pn_missed_call) + " ines", shadowOf(push("43", "ines")).getContentText().toString());
        // a name with a dollar sign in a hotlist push's text
        assertTrue(shadowOf(push("33", "Ca$h")).getContentText().toString().contains("Ca$h"));
        assertEquals(FragmentHotlist.class, tap(hotlist));
        assertEquals(FragmentFlashChat.class, tap(flash));
        assertEquals(FragmentChat.class, tap(message));
    }

    /** A member joined (type 34): the tap brings that member's profile. */
    @Test
    public void joinedPushOpensTheMembersProfile() throws Exception {
        member("lisa"); // the first member: id 1001, the pushes' profile_id
        mainScreen("mark");
        launcherFrom(push("34", "lisa"));
        next(NavigationDrawerActivity.class);
        MemberProfileActivity profile = next(MemberProfileActivity.class);
        assertEquals("lisa", ((TextView) profile.findViewById(R.id.header_title)).getText().toString());
    }

    /** The member turned hotlist alerts off in Settings: a hotlist push shows nothing, a flash chat still does. */
    @Test
    public void hotlistAlertsOffInSettings() throws Exception {
        entry(settings(mainScreen("kurt")), R.string.settings_new_admires, true);
        shown.pause().stop();
        assertNull(push("33", "lena"));
        assertNotNull(push("27", "lena"));
    }

    /**
     * The C2DM service's broadcast, to C2DMBroadcastReceiver, which forwards it to C2DMReceiver. This
     * host hands an intent to every receiver whose filter takes its action, even one addressed to
     * another, so the forwarded intent would come back to the first without end: its filter is emptied.
     */
    private void c2dm(Intent intent) {
        for (BroadcastReceiver first : shadowOf(app).getReceiversForIntent(new Intent(intent.getAction()))) {
            if (!(first instanceof C2DMBroadcastReceiver)) continue;
            app.unregisterReceiver(first);
            app.registerReceiver(first, new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }
        app.sendBroadcast(intent.setClass(app, C2DMBroadcastReceiver.class));
    }

    /** The older C2DM service: its registration id goes to the server; when the service is unavailable, registration is asked again later. */
    @Test
    public void olderC2dmRegistrationAndRetry() throws Exception {
        mainScreen("pia");
        c2dm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
        await(() -> "reg-1".equals(server.area(PaymentArea.class).c2dmId("pia")));

        c2dm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(app).clearStartedServices(); // the billing library's bind
        await(() -> shadowOf(alarms).getNextScheduledAlarm()).operation.send();
        Intent register = await(() -> shadowOf(app).getNextStartedService());
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals(app.getString(R.string.c2dm_sender_id), register.getStringExtra("sender"));
        c2dm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-2"));
        await(() -> "reg-2".equals(server.area(PaymentArea.class).c2dmId("pia")));
    }

    @Test
    public void tokenSentWhenLoggedIn() throws Exception {
        member("jana");
        FCMMessagingService firebase = Robolectric.setupService(FCMMessagingService.class);
        firebase.onNewToken("token-1");
        logIn("jana", "secret1");
        launcherFrom(null);
        next(NavigationDrawerActivity.class);
        await(() -> "token-1".equals(server.area(PaymentArea.class).pushToken("jana")));
        firebase.onNewToken("token-2");
        await(() -> "token-2".equals(server.area(PaymentArea.class).pushToken("jana")));
    }
}
