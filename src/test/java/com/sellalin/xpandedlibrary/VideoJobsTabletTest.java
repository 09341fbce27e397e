/*
 * Drives the app's video chat end to end under Robolectric at a 600dp-wide screen, with a
 * simulated far end that joins the same session and trades named signals with the app. Each test
 * clears the process-wide singletons, brings the local member onto the main screen, and waits
 * until the far end sees it before signalling. The helpers over and back move the activity stack
 * by hand in the order the system would. Time moves in two ways: idleFor only advances the main
 * looper's clock, while live also sleeps for real, so code that reads the wall clock or runs
 * timers on other threads sees the seconds pass.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.browse.FragmentOnline;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.opentok.AppLifecycleManager;
import com.sellalin.playboytvchat.opentok.CallRequestThrottle;
import com.sellalin.playboytvchat.opentok.OpenTokFlow;
import com.sellalin.playboytvchat.opentok.OpenTokPresenter;
import com.sellalin.playboytvchat.opentok.OpenTokSessionManager;
import com.sellalin.playboytvchat.opentok.VideoCallActivity;
import com.sellalin.playboytvchat.video_chat.RateVideoChatActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Video chat (the tablet has it; the phone screen wires none): presence in the public session,
 * an incoming call (ring, accept, in-call controls, end, a second call, decline, missed call) and
 * an outgoing call from a member's profile (its wallet minutes counted down, then the rating).
 * The other member is a FarEnd the test plays.
 */
@Config(qualifiers = "sw600dp")
public class VideoJobsTabletTest extends AppJobs {

    /** The video chat singletons of a process, dropped as a new process would. */
    @Before
    public void newVideoProcess() throws Exception {
        // Stops the lifecycle manager's pending background timer before its instance is dropped,
        // so a timer started in the previous test does not run into this one.
        if (AppLifecycleManager.getInstance() != null) AppLifecycleManager.getInstance().cancelBackgroundTimer();
        // Only static fields whose type is the class itself are cleared; constants and fields of
        // other types in these classes are left as they are.
        for (Class<?> type : new Class<?>[] { OpenTokFlow.class, OpenTokSessionManager.class, OpenTokPresenter.class,
                AppLifecycleManager.class, CallRequestThrottle.class }) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getType() == type && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    // Needed because these fields may be private; without it the set below throws
                    // IllegalAccessException.
                    f.setAccessible(true);
                    // A null target is allowed because the field is static.
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * The member is created first, so the far end is built for an account that already exists.
     */
    private FarEnd far(String name) throws Exception {
        member(name);
        return new FarEnd(app, name);
    }

    /** The member's app on the main screen, in the public session beside the far end. */
    private NavigationDrawerActivity online(String name, FarEnd other) throws Exception {
        NavigationDrawerActivity main = mainScreen(name);
        // The far end sees each other connection as a data string ending in the profile name; once
        // the local member's string appears, the app has joined the session.
        await(() -> other.others.stream().anyMatch(d -> d.endsWith(",profileName=" + name)));
        return main;
    }

    private String idOf(FarEnd other, String name) {
        String data = other.others.stream().filter(d -> d.endsWith(",profileName=" + name)).findFirst().get();
        // Skips the first three characters and keeps the rest up to the first comma, so
        // "abc42,profileName=anna" gives "42".
        return data.substring(3, data.indexOf(','));
    }

    /** The shown screen pauses as the next one it started comes up (as the system does). */
    private <T extends Activity> T over(Class<T> type) throws Exception {
        // Waits until the shown screen has asked to start another one, then pauses the shown
        // screen before next brings up the new one, matching the system's order.
        await(() -> shadowOf(app).peekNextStartedActivity());
        shown.pause();
        return next(type);
    }

    /** The shown screen, finished, is closed and the one under it comes back. */
    private void back(ActivityController<? extends Activity> under) throws Exception {
        // The finished screen is torn down before the one under it resumes, and shown is switched
        // so later helpers act on the restored screen.
        await(() -> shown.get().isFinishing());
        shown.pause().stop().destroy();
        under.resume();
        shown = under;
    }

    /** The far end's member, tapped in the browse grid once its cell shows the online-now mark. */
    private MemberProfileActivity profile(NavigationDrawerActivity main, FarEnd other) throws Exception {
        // Polls until an attached online-browse fragment lists more than one member; returning
        // null means nothing is ready yet.
        GridView grid = await(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof FragmentOnline && f.getView() != null) {
                    GridView g = f.getView().findViewById(R.id.gridview);
                    if (g.getAdapter() != null && g.getAdapter().getCount() > 1) return g;
                }
            }
            return null;
        });
        // Walks the adapter from row 0 to the far end's row by profile name.
        int row = 0;
        while (!other.name.equals(((UserModel) grid.getAdapter().getItem(row)).getProfileName())) row++;
        // Builds a fresh cell from the adapter, with no recycled view, so the check below reads
        // the cell's own icon.
        View cell = grid.getAdapter().getView(row, null, grid);
        assertEquals(R.drawable.status_online_now_icon, shadowOf(((ImageView) cell.findViewById(R.id.online)).getDrawable()).getCreatedFromResId());
        // Row is passed as both position and id.
        grid.performItemClick(cell, row, row);
        return over(MemberProfileActivity.class);
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int icon(Activity screen, int id) {
        // Compares resource ids, because two drawables cannot be compared directly.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void idleFor(int seconds) {
        // Moves only the main looper's virtual clock and does not wait in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Lets the seconds pass on the wall clock too, for the code's rules that read it (timers on
     * other threads, System.currentTimeMillis), the main looper's clock keeping pace.
     */
    private static void live(long seconds) throws InterruptedException {
        // Runs seconds × 10 steps of 100 ms, so live(3) takes 30 steps: about 3 s of real time and
        // 3 s on the looper.
        for (long i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void presenceHoldsOnTheNextScreenAndMarksTheMemberCallable() throws Exception {
        FarEnd bea = far("bea");
        NavigationDrawerActivity main = online("anna", bea);
        // Waits until the session reports the far end online, so the profile opened next can show
        // it as callable.
        await(() -> OpenTokSessionManager.getInstance().isUserOnline(bea.id));

        MemberProfileActivity profile = profile(main, bea);
        live(3); // the main screen's pause leaves the session after 2 s unless the next screen holds it
        // The far end still lists the local member after the 3 s, so the session was kept across
        // the screen change.
        assertTrue(bea.others.stream().anyMatch(d -> d.endsWith(",profileName=anna")));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.member_profile_btn_video).getVisibility());
    }

    @Test
    public void incomingCallAcceptedShownControlledEndedThenASecondRingsAndIsMissed() throws Exception {
        FarEnd bea = far("bea");
        server.givePoints("bea", 100);
        online("anna", bea);
        // Keeps the main screen's controller so back can restore it once the call screen finishes.
        ActivityController<? extends Activity> main = shown;

        bea.signal("RequestVideoCallVideo", "anna");
        VideoCallActivity call = over(VideoCallActivity.class);
        assertEquals("Incoming call from bea", text(call, R.id.video_call_profile_caller_profilename));
        click(call, R.id.video_call_receiver_accept_btn);
        // The accept button answers the request with an AcceptingVideoCall signal addressed to the
        // caller.
        await(() -> bea.heard("AcceptingVideoCall", "bea"));

        // The far end opens a call session for the local member's id, and the reference it returns
        // goes into the details signal.
        String reference = bea.open(idOf(bea, "anna"));
        bea.signal("UseTheseOpenTokDetails", new JSONObject().put("reference", reference).put("profileid", bea.id)
                .put("callerProfileName", "anna").put("callType", false).toString());
        // The call counts as up only after the far end publishes a stream, the app adds a
        // subscriber view, and the loading spinner is gone.
        await(() -> !bea.streams.isEmpty());
        await(() -> ((android.view.ViewGroup) call.findViewById(R.id.subscriberview)).getChildCount() > 0);
        assertEquals(View.GONE, call.findViewById(R.id.loadingSpinner).getVisibility());

        // Each toggle swaps its button's icon: the mic button to unmute, the video button to show
        // video.
        click(call, R.id.video_call_mic_on_off);
        assertEquals(R.drawable.btn_unmute_mic, icon(call, R.id.video_call_mic_on_off));
        click(call, R.id.video_call_video_on_off);
        assertEquals(R.drawable.btn_show_video, icon(call, R.id.video_call_video_on_off));

        // A far-end hang-up finishes the call screen, and back returns to the main screen.
        bea.call.disconnect();
        back(main);

        live(CallRequestThrottle.REPEAT_WINDOW_MS / 1000); // a new request, not a repeat of the first
        bea.signal("RequestVideoCallVideo", "anna");
        VideoCallActivity again = over(VideoCallActivity.class);
        assertEquals("Incoming call from bea", text(again, R.id.video_call_profile_caller_profilename));
        // Ending the attempt before it is answered closes the ringing screen and posts a
        // missed-call notification.
        bea.signal("CallAttemptEnded", "anna");
        await(again::isFinishing);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification missed = shadowOf(notifications).getAllNotifications().get(0);
        // The notification text is the missed-call string, a space, and the caller's name.
        assertEquals(app.getText(R.string.notification_missed_call) + " bea",
                missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void incomingCallDeclined() throws Exception {
        FarEnd bea = far("bea");
        online("anna", bea);
        bea.signal("RequestVideoCallVideo", "anna");
        VideoCallActivity call = over(VideoCallActivity.class);
        click(call, R.id.video_call_receiver_decline_btn);
        // Declining sends RejectingVideoCall to the caller and finishes the call screen.
        await(() -> bea.heard("RejectingVideoCall", "bea"));
        assertTrue(call.isFinishing());
    }

    @Test
    public void outgoingCallFromTheProfileEndsWhenItsPointsAreSpentThenRateAndShare() throws Exception {
        FarEnd bea = far("bea");
        // Created here so the points below are on the account before the main screen logs it in.
        member("anna");
        server.givePoints("anna", 20); // two minutes
        NavigationDrawerActivity main = online("anna", bea);
        await(() -> OpenTokSessionManager.getInstance().isUserOnline(bea.id));

        click(profile(main, bea), R.id.member_profile_btn_video);
        VideoCallActivity call = over(VideoCallActivity.class);
        // The outgoing screen shows the callee's name in place of the incoming caption.
        assertEquals("bea", text(call, R.id.video_call_profile_calling_profilename));
        await(() -> bea.heard("RequestVideoCallVideo", "bea"));
        bea.signal("AcceptingVideoCall", "anna");

        // Returns the first signal with that prefix; the JSON payload follows the prefix and its
        // space.
        String details = await(() -> bea.signals.stream().filter(s -> s.startsWith("UseTheseOpenTokDetails ")).findFirst().orElse(null));
        JSONObject json = new JSONObject(details.substring("UseTheseOpenTokDetails ".length()));
        // In both directions, callerProfileName names the member receiving the details: the local
        // member in the incoming test, the far end here.
        assertEquals("bea", json.getString("callerProfileName"));
        bea.answer(json.getString("reference"), json.getString("profileid"));
        await(() -> !bea.streams.isEmpty());
        await(() -> ((android.view.ViewGroup) call.findViewById(R.id.subscriberview)).getChildCount() > 0);

        View left = call.findViewById(R.id.video_call_profile_calling_timer_text);
        // With two minutes bought, the remaining-time text stays hidden 30 s into the call.
        live(30);
        assertEquals(View.GONE, left.getVisibility());
        live(31); // the last minute of the two is shown, and the chat is long enough to be rated
        assertEquals(View.VISIBLE, left.getVisibility());
        // The final 60 s run on the looper's clock only; by then the countdown reads 00:00 and the
        // call screen is finishing.
        idleFor(60);
        assertEquals("00:00", text(call, R.id.video_call_profile_calling_timer_text));
        assertTrue(call.isFinishing());

        // Closing the ended call screen brings up the rating screen it started.
        shown.pause().stop().destroy();
        RateVideoChatActivity rate = next(RateVideoChatActivity.class);
        click(rate, R.id.rate_video_btn_twitter);
        // The share button starts a VIEW intent whose URL carries the app's share URL string as
        // the tweet text.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertEquals("https://twitter.com/intent/tweet?text=" + app.getString(R.string.website_share_url), share.getDataString());
    }

    @Test
    public void outgoingCallWithoutPointsIsRefused() throws Exception {
        FarEnd bea = far("bea");
        NavigationDrawerActivity main = online("anna", bea);
        await(() -> OpenTokSessionManager.getInstance().isUserOnline(bea.id));
        click(profile(main, bea), R.id.member_profile_btn_video);
        VideoCallActivity call = over(VideoCallActivity.class);
        await(() -> bea.heard("RequestVideoCallVideo", "bea"));
        bea.signal("AcceptingVideoCall", "anna");
        // Checks every dialog shown so far for an alert whose message asks the member to top up.
        await(() -> ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog
                && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).contains("please top up your points")));
        // Without points, no call details are ever sent to the far end.
        assertTrue(bea.signals.stream().noneMatch(s -> s.startsWith("UseTheseOpenTokDetails")));
    }
}
