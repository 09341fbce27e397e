/*
 * Drives the buzz feed against the local server on port 18080. The helpers log other members in
 * over plain HTTP and post shouts or audio from outside the app. Then the app's main screen is
 * opened on the buzz fragment and its two-column feed is read back. request is the one HTTP path
 * that otherMember and shout build on: each extra member's session token is cut out of a login
 * reply and then used as the prefix of later request paths. The tests check cell order and icons,
 * the tap into a profile, a shout posted from the feed's own entry box, audio playback, and the
 * filter screen, including its refusal when no type is ticked.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.buzz.BuzzFilterActivity;
import com.sellalin.playboytvchat.buzz.FragmentBuzz;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.stubserver.BrowseArea;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Buzz: the feed of the members' posts, its filter, and a shout posted from the feed. */
public class BuzzJobsTest extends AppJobs {

    /** A request of another member's app (phone dialect): the reply's text. */
    static String request(String keyAndPath, String form) throws Exception {
        // A key, when there is one, is written before the path, so a path like key +
        // "/mypage/edit/shout?..." acts in that member's session; the login path
        // "other/user/login" carries no key.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/app/chat/en/1/" + keyAndPath).openConnection();
        // A null form makes a plain GET; any non-null form, even an empty one, turns on output, so
        // HttpURLConnection sends a POST with the form as its body.
        if (form != null) {
            c.setDoOutput(true);
            // Callers join names and values unencoded, so a name or password holding '&' or '='
            // would split the form.
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection.getInputStream throws on an error status, so a refused request fails
        // the test instead of returning the error page as text.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Another member, registered and logged in on a phone of its own: its session token. */
    String otherMember(String name) throws Exception {
        // The member is registered through the shared helper before logging in, so the login below
        // finds the account.
        member(name);
        // The (?s) flag lets '.' cross line breaks, so the whole reply is replaced by the first
        // group, the word characters inside token="..."; the greedy leading .* makes that the last
        // such attribute. If there is no token, replaceAll leaves the reply unchanged and the
        // whole text would be returned as the key.
        return request("other/user/login", "username=" + name + "&password=secret1").replaceAll("(?s).*token=\"(\\w+)\".*", "$1");
    }

    /** Another member posts a shout: its session token. */
    String shout(String name, String text) throws Exception {
        // The shout is sent as a GET on the member's edit path and its reply is ignored; the key
        // is returned so the caller can go on acting as that member, for example to log out.
        String key = otherMember(name);
        // URLEncoder turns spaces into '+', so "Pia was here" travels as "Pia+was+here".
        request(key + "/mypage/edit/shout?shout=" + URLEncoder.encode(text, "UTF-8"), null);
        return key;
    }

    /**
     * Opens the drawer's buzz entry and waits for the fragment in the inner content frame; the
     * supplier yields null until that fragment is a FragmentBuzz, so the cast only runs after the
     * instanceof check passes.
     */
    FragmentBuzz buzz(NavigationDrawerActivity main) throws Exception {
        drawer(main, R.id.drawer_menu_buzz);
        return await(() -> main.getSupportFragmentManager().findFragmentById(R.id.inner_content_frame) instanceof FragmentBuzz
                ? (FragmentBuzz) main.getSupportFragmentManager().findFragmentById(R.id.inner_content_frame) : null);
    }

    /** The shout texts of the feed's cells, row by row, left column first. */
    static List<String> shouts(Activity main) {
        // The feed lays its cells out in two columns, and each column holds cell views as direct
        // children.
        LinearLayout left = main.findViewById(R.id.buzz_column1), right = main.findViewById(R.id.buzz_column2);
        List<String> texts = new ArrayList<>();
        // The loop runs to the longer column's count and skips missing cells, so uneven columns
        // still read in order: left [a, c] and right [b] give [a, b, c].
        for (int i = 0; i < Math.max(left.getChildCount(), right.getChildCount()); i++) {
            for (LinearLayout column : new LinearLayout[] { left, right }) {
                // Every cell must hold a buzz_grid_shout TextView; any other child would make the
                // cast or the lookup fail.
                if (i < column.getChildCount()) texts.add(((TextView) column.getChildAt(i).findViewById(R.id.buzz_grid_shout)).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void feedShowsShoutsNewestFirstMarksAnOperatorAndOpensTheMember() throws Exception {
        // The first member posts and then logs out with the returned key, so that member is
        // offline when the feed loads; the second member stays logged in.
        request(shout("ola", "Hello from Ola") + "/user/logout", null); // offline
        shout("pia", "Pia was here");
        // Both server changes are made before the app's member signs in, so the feed's first load
        // already carries the host and premium flags.
        server.area(BrowseArea.class).host("pia");
        server.premium("pia");
        NavigationDrawerActivity main = mainScreen("quin");
        buzz(main);
        // The wait is for both cells; with the newest shout first, it lands in the left column and
        // the older one in the right.
        await(() -> shouts(main).size() == 2);
        assertEquals("[\"Pia was here\", \"Hello from Ola\"]", shouts(main).toString());
        // findViewById on a column returns the first matching descendant, so each lookup below
        // reads that column's first cell.
        View pia = main.findViewById(R.id.buzz_column1), ola = main.findViewById(R.id.buzz_column2);
        // the tablet's parser reads no operators' streams: there a host's items come as a member's
        assertEquals(tablet() ? View.GONE : View.VISIBLE, pia.findViewById(R.id.buzz_grid_host_icon).getVisibility());
        // Only the cell whose member was marked as a host may show the host icon, and then only on
        // the phone.
        assertEquals(View.GONE, ola.findViewById(R.id.buzz_grid_host_icon).getVisibility());
        assertEquals(View.VISIBLE, pia.findViewById(R.id.buzz_grid_premium_icon).getVisibility());
        assertEquals(View.GONE, ola.findViewById(R.id.buzz_grid_premium_icon).getVisibility());
        // The online dot follows the logins: visible for the member still logged in, gone for the
        // one who logged out.
        assertEquals(View.VISIBLE, pia.findViewById(R.id.buzz_grid_online).getVisibility());
        assertEquals(View.GONE, ola.findViewById(R.id.buzz_grid_online).getVisibility());

        ((LinearLayout) main.findViewById(R.id.buzz_column1)).getChildAt(0).performClick();
        MemberProfileActivity profile = next(MemberProfileActivity.class);
        assertEquals("pia", ((UserModel) profile.getIntent().getSerializableExtra("USER")).getProfileName());
        assertEquals("Pia was here", ((TextView) profile.findViewById(R.id.member_profile_shout)).getText().toString());
    }

    @Test
    public void shoutFromTheFeedsEntryIsKeptAndShown() throws Exception {
        NavigationDrawerActivity main = mainScreen("rosa");
        FragmentBuzz buzz = buzz(main);
        // Tapping the entry box opens a dialog rather than editing in place, so the dialog shown
        // last is the shout editor.
        click(main, R.id.buzz_share_edittext);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.add_shout_editor)).setText("Rosa says hi");
        dialog.findViewById(R.id.ok_button).performClick();
        // The dialog closes once OK has been handled, and the refresh below waits for that.
        await(() -> !dialog.isShowing());

        // onRefresh is called directly to reload the feed; the test then waits for the single
        // cell.
        buzz.onRefresh();
        await(() -> shouts(main).size() == 1);
        assertEquals("[\"Rosa says hi\"]", shouts(main).toString());
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).performClick(); // the own profile, loaded again
        // The profile header's shout text is polled until it shows the posted shout, which shows
        // the profile loaded it back from the server.
        await(() -> "Rosa says hi".equals(((TextView) main.findViewById(R.id.user_profile_shout_body)).getText().toString()));
    }

    /** A live-chat host's audio in the feed: a tap on its cell plays it. */
    @Test
    public void hostsAudioPlays() throws Exception {
        // The shadow's create listener collects every MediaPlayer the app builds, so the test can
        // later look for one that is playing.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // MediaInfo(duration, preparationDelay): every source reports 60000 ms, a minute, with no
        // preparation delay, so playback can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The audio goes up on a raw connection because it needs a multipart body with its own
        // content type, and request sets no content type.
        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:18080/app/chat/en/1/" + otherMember("hana")
                + "/mypage/edit/audio").openConnection();
        upload.setDoOutput(true);
        // The boundary named here, "part", must match the "--part" lines in the body, which ends
        // with the closing "--part--".
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        upload.getOutputStream().write(("--part\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"hi.mp4\"\r\n\r\n"
                + "0123456789\r\n--part--\r\n").getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and waits for its status, so the upload is complete
        // before the app opens.
        assertEquals(200, upload.getResponseCode());
        server.area(BrowseArea.class).host("hana");
        NavigationDrawerActivity main = mainScreen("ivo");
        buzz(main);
        // getChildAt returns null while the left column is empty, so the wait ends with the first
        // cell once it exists.
        View cell = await(() -> ((LinearLayout) main.findViewById(R.id.buzz_column1)).getChildAt(0));
        cell.findViewById(R.id.buzz_grid_image).performClick();
        // The test passes as soon as any collected player reports isPlaying.
        await(() -> players.stream().anyMatch(MediaPlayer::isPlaying));
    }

    /**
     * This order fixes each box's place both in the strings ticked() builds and in the boolean
     * arguments to filter: video, audio, shout, photos.
     */
    static final int[] BOXES = { R.id.buzz_filter_check_video, R.id.buzz_filter_check_audio, R.id.buzz_filter_check_shout,
            R.id.buzz_filter_check_photos };

    /** The filter's boxes as it opens: video, audio, shout, photos. */
    static String ticked(BuzzFilterActivity filter) {
        // One character per box, 'x' when ticked and '-' when not; all ticked but shout gives
        // "xx-x".
        StringBuilder ticked = new StringBuilder();
        for (int box : BOXES) ticked.append(((CheckBox) filter.findViewById(box)).isChecked() ? 'x' : '-');
        return ticked.toString();
    }

    /** Opens the filter from the toolbar: the boxes as they open, then Done with these ticked. */
    BuzzFilterActivity filter(NavigationDrawerActivity main, String before, boolean... ticked) throws Exception {
        // The shadow fires the toolbar's filter item as a tap would, and the filter screen is
        // taken as the next started activity.
        shadowOf(main).clickMenuItem(R.id.action_filter);
        BuzzFilterActivity filter = next(BuzzFilterActivity.class);
        assertEquals(before, ticked(filter));
        // ticked must hold at least four values, one per box; fewer would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < BOXES.length; i++) ((CheckBox) filter.findViewById(BOXES[i])).setChecked(ticked[i]);
        click(filter, R.id.btn_done);
        // The result is handed to the main screen by hand only when Done finished the screen; the
        // main looper then idles two seconds of fake time so posted work runs. A refused Done
        // leaves the screen open and delivers nothing.
        if (filter.isFinishing()) {
            shadowOf(main).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        return filter;
    }

    @Test
    public void filterKeepsTheTypesAndRefusesNone() throws Exception {
        shout("sami", "Sami shouts");
        NavigationDrawerActivity main = mainScreen("tina");
        buzz(main);
        await(() -> shouts(main).size() == 1);

        // Unticking only shout hides the one cell, which is a shout, so the feed ends up empty.
        filter(main, "xxxx", true, true, false, true);
        assertEquals(0, shouts(main).size());

        // The boxes reopen as "xx-x", so the last accepted choice was kept; unticking all four is
        // then refused with a toast.
        BuzzFilterActivity refused = filter(main, "xx-x", false, false, false, false);
        assertFalse(refused.isFinishing());
        assertEquals(app.getString(R.string.buzz_filter_error), ShadowToast.getTextOfLatestToast());
        // The refused filter stays open, so the shared shown controller is paused, stopped and
        // destroyed before the filter is opened again.
        shown.pause().stop().destroy();

        // It reopens as "xx-x" again because the refused choice was never saved; ticking only
        // shout brings the single cell back.
        BuzzFilterActivity again = filter(main, "xx-x", false, false, true, false);
        assertTrue(again.isFinishing());
        assertEquals(1, shouts(main).size());
    }
}
