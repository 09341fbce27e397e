/*
 * Drives the app's messaging screens against the stub server, mixing taps in the app with requests
 * that another device of a member makes straight to the server over HTTP. Helpers build each
 * scene: `write` has one member send a text through fresh logins of both members, `fromBert`
 * registers the sender and logs in the recipient with a given number of points, then opens the one
 * conversation. `inbox` and `conversation` wait until a list holds an exact count before any row
 * is read. Each test checks what the screens show (rows, toasts, dialogs) and then asks the server
 * for the outcome: the thread's contents, the wallet balance, stored reports. A member must be
 * registered before anyone logs in or writes as them, and results of finished screens are handed
 * back by hand with `receiveResult`.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.gifts.GiftActivity;
import com.sellalin.playboytvchat.media_viewer.SinglePhotoScreenActivity;
import com.sellalin.playboytvchat.points.BuyPointsActivity;
import com.sellalin.playboytvchat.splash.SplashActivity;
import com.sellalin.playboytvchat.user_managment.blocked.UserBlockedActivity;
import com.sellalin.playboytvchat.user_managment.chat.ChatVoicemailActivity;
import com.sellalin.playboytvchat.user_managment.chat.MessageActivity;
import com.sellalin.playboytvchat.user_managment.media.camerakit.CameraKitActivity;
import com.sellalin.stubserver.BrowseArea;
import com.sellalin.stubserver.MessagesArea;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Messages: the inbox, a conversation, sending, gifts, deleting, voicemail and blocked members. */
public class MessagesJobsTest extends AppJobs {

    /** The reply to a request made elsewhere (another device of the member). */
    private static String request(String path, String form) throws Exception {
        // With a form, `setDoOutput` turns the request into a POST of that body; without one it
        // stays a GET. A reply with an error status makes `getInputStream` throw, which fails the
        // test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/app/chat/en/1/" + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Only the first match is used, and its first capture group is returned, so every pattern
     * passed in must hold exactly one group. A missing match fails the test and shows the whole
     * reply.
     */
    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) throw new AssertionError(regex + " not in " + text);
        return m.group(1);
    }

    /** The member writes to another from a second device: logs in there and sends the text. */
    protected void write(String from, String to, String body) throws Exception {
        // `login` is called once for each member, each time a new login on the server. Index 0 is
        // the sender's token, which goes in the path; index 1 is the recipient's id, sent as
        // `to_id`. The body is URL-encoded so spaces and a `?` survive in the query. The reply's
        // status attribute must be 1.
        String reply = request(login(from)[0] + "/messaging/send/text?to_id=" + login(to)[1] + "&subject=&body="
                + URLEncoder.encode(body, "UTF-8"), null);
        assertEquals("1", find(reply, "<response status=\"(\\d)\""));
    }

    /** The inbox from the drawer, once its rows are there. */
    private RecyclerView inbox(NavigationDrawerActivity main, int rows) throws Exception {
        // Waits for an exact row count, so a caller expecting 0 rows gets a list that has finished
        // loading empty.
        drawer(main, R.id.drawer_menu_inbox);
        RecyclerView list = await(() -> main.findViewById(R.id.recycleview));
        await(() -> list.getAdapter().getItemCount() == rows);
        // `findViewHolderForAdapterPosition` only returns holders for children that have been laid
        // out. Without this measure and layout pass, callers reading row 0 would get null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Reads a view's text by id, from a row or from a whole screen's decor view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The conversation's shown messages, once there are this many. */
    private ListView conversation(MessageActivity thread, int count) throws Exception {
        // Returns only once the adapter holds exactly `count` messages, so a send counts as done
        // only when its row has been added.
        ListView list = thread.findViewById(R.id.message_thread_list);
        await(() -> list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so the text read does not depend
     * on which rows the ListView has laid out.
     */
    private static String body(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.body_text);
    }

    /** The member's token and id, from a login on another device. */
    private static String[] login(String name) throws Exception {
        // Every call is a new login from "another device". The result is `{token, user id, wallet
        // balance}`, so tests read index 2 to check what a send cost.
        String reply = request("other/user/login", "username=" + name + "&password=secret1");
        return new String[] { find(reply, "token=\"(\\w+)\""), find(reply, "<user id=\"(\\d+)\""), find(reply, "wallet_balance=\"(\\d+)\"") };
    }

    /** The conversation with the only member who wrote, opened from the inbox. */
    private MessageActivity openConversation(NavigationDrawerActivity main) throws Exception {
        // Expects the inbox to hold exactly one row, which is the only sender.
        inbox(main, 1).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chat_row).performClick();
        return next(MessageActivity.class);
    }

    /** Anna, with these points, has bert's one message open in its conversation. */
    private MessageActivity fromBert(int points, String text) throws Exception {
        // The sender is registered first, then the recipient is set up with the points and logged
        // in. The message is written only once the main screen is up, so it is on the server when
        // the inbox loads.
        member("bert");
        NavigationDrawerActivity main = mainScreen("anna", points);
        write("bert", "anna", text);
        MessageActivity thread = openConversation(main);
        conversation(thread, 1);
        return thread;
    }

    /** Taps the entry of the popup menu shown last. */
    private static void choose(int item) {
        // Calls the popup's click listener directly with the item, as a tap on that entry would.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Taps the header's action button (the conversation's menu). */
    private static void menu(Activity screen) {
        ((ViewGroup) screen.findViewById(R.id.action_1_holder)).getChildAt(0).performClick();
    }

    /**
     * Presses the positive button of whichever alert dialog was shown last, so a confirmation must
     * already be showing.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The screen the app starts next, not built (the camera, the store). */
    private Intent started(Class<? extends Activity> type) throws Exception {
        // Unlike `next`, the intent is not built into an activity, so the camera or the store
        // never runs. The returned intent is what a test needs to feed a result back with
        // `receiveResult`.
        Intent intent = await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent() != null ? next : null;
        });
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void sent(MessageActivity thread, int count) throws Exception {
        // A send counts as done when the "sent" toast appears and the conversation has grown to
        // `count`. The toast is reset afterwards so that the next `sent` call cannot pass on this
        // toast.
        click(thread, R.id.message_thread_send);
        await(() -> app.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()));
        conversation(thread, count);
        ShadowToast.reset();
    }

    @Test
    public void inboxConversationAndReply() throws Exception {
        // Two texts from the same sender must collapse into one inbox row. That row shows the
        // later text as its quoted subject and 2 as its unread count.
        member("bert");
        NavigationDrawerActivity main = mainScreen("anna");
        write("bert", "anna", "Hello anna");
        write("bert", "anna", "Fancy a chat?");
        RecyclerView inbox = inbox(main, 1);
        View row = inbox.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chat_row);
        assertEquals("BERT", text(row, R.id.profile_name));
        assertEquals("\"Fancy a chat?\"", text(row, R.id.subject));
        assertEquals("2", text(row, R.id.unread_text));
        // the drawer's Messages counter and the header's (the status poll after the load says the same)
        TextView counter = (TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.drawer_menu_inbox).getActionView();
        // Both counters are awaited, because the status poll that follows the inbox load may
        // update them after the rows appear.
        await(() -> "2".equals(counter.getText().toString()));
        await(() -> "2".equals(((TextView) main.findViewById(R.id.header_ic_drawer_counter)).getText().toString()));

        row.performClick();
        MessageActivity thread = next(MessageActivity.class);
        ListView list = conversation(thread, 2);
        assertEquals("Hello anna", body(list, 0));
        assertEquals("Fancy a chat?", body(list, 1));

        // An empty body is refused at once with a toast. That is why the toast is checked without
        // waiting.
        click(thread, R.id.message_thread_send);
        assertEquals(app.getString(R.string.you_must_enter_a_message), ShadowToast.getTextOfLatestToast());
        type(thread, R.id.message_thread_body, "Hi bert");
        sent(thread, 3);
        assertEquals("Hi bert", body(list, 2));
        // A second send straight after the first checks that the form works again after a
        // successful send (3 rows, then 4).
        type(thread, R.id.message_thread_body, "Ja, ab acht!"); // a second text in a row
        sent(thread, 4);
        assertEquals("Ja, ab acht!", body(list, 3));

        // read now: back in the inbox the counter is gone
        shown.pause().stop().destroy();
        // Hands the closed conversation's result to the main screen, as the system would on
        // return. This makes the inbox reload the thread, now read, so the header counter goes
        // away and the drawer counter is emptied.
        shadowOf(main).receiveResult(thread.getIntent(), shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
        await(() -> main.findViewById(R.id.header_ic_drawer_counter).getVisibility() == View.GONE);
        assertEquals("", counter.getText().toString());
    }

    /** The server refuses a photo message the wallet can't pay: its reason (phone) or the app's own words (tablet). */
    @Test
    public void sendRefusedWithoutPoints() throws Exception {
        // With a wallet of 0, the photo is attached through the camera path. A three-byte file
        // stands for the shot and is returned under the `PATH` extra.
        MessageActivity thread = fromBert(0, "Send me a photo");
        click(thread, R.id.message_thread_attach);
        choose(R.id.menu_attach_photo);
        Intent camera = started(CameraKitActivity.class);
        File shot = new File(app.getCacheDir(), "shot.png");
        Files.write(shot.toPath(), new byte[] { 1, 2, 3 });
        shadowOf(thread).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("PATH", shot.getPath()));
        click(thread, R.id.message_thread_send);
        // The dialog is matched by its error title and by being shown, so a dialog left over from
        // earlier in the test cannot satisfy the wait.
        AlertDialog refused = await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && app.getString(R.string.error).equals(shadowOf(latest).getTitle().toString()) ? latest : null;
        });
        // The two form factors word the refusal differently, so the expected text depends on
        // `tablet()`.
        assertEquals(tablet() ? app.getString(R.string.error_sending_message) : "You need 30 points to send this message",
                shadowOf(refused).getMessage().toString());
        // After a refusal the send button is usable again, and the conversation still holds only
        // the received message.
        assertTrue(thread.findViewById(R.id.message_thread_send).isEnabled());
        conversation(thread, 1);
    }

    @Test
    public void photoAttachmentStoredAndServed() throws Exception {
        // 30 points is the amount the refusal in `sendRefusedWithoutPoints` asks for. Paying it
        // leaves the wallet at 30 − 30 = 0, which is checked at the end.
        MessageActivity thread = fromBert(30, "Send me a photo");
        click(thread, R.id.message_thread_attach);
        choose(R.id.menu_attach_photo);
        Intent camera = started(CameraKitActivity.class);
        File shot = new File(app.getCacheDir(), "shot.png");
        byte[] photo = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        Files.write(shot.toPath(), photo);
        shadowOf(thread).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("PATH", shot.getPath()));
        // Once the camera result arrives, the attachment label reads "attach: photo" before
        // sending.
        assertEquals(app.getString(R.string.attach) + ": " + app.getString(R.string.photo), text(thread.getWindow().getDecorView(), R.id.message_thread_attachment));
        sent(thread, 2);

        ListView list = thread.findViewById(R.id.message_thread_list);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.message_row_attachment_preview_photo).getVisibility());
        // The stored path is read from the recipient's side of the thread, fetched from the media
        // area, and compared byte for byte with the file that was sent.
        String path = find(request(login("bert")[0] + "/messaging/thread?target=" + login("anna")[1], null), "type=\"photo\" path=\"([^\"]+)\"");
        HttpURLConnection media = (HttpURLConnection) new URL("http://127.0.0.1:18080/media/attachments/photos/" + path).openConnection();
        assertArrayEquals(photo, media.getInputStream().readAllBytes());
        assertEquals("0", login("anna")[2]);
    }

    @Test
    public void giftOffTheWalletThenNotEnoughPoints() throws Exception {
        // 60 points sit between the two gifts. The second gift costs 250 and cannot be paid, so
        // confirming it opens the store instead. The first costs 50 and leaves 60 − 50 = 10, which
        // is checked after sending.
        MessageActivity thread = fromBert(60, "Hello");
        click(thread, R.id.message_thread_attach);
        choose(R.id.menu_attach_gift);
        GiftActivity gifts = next(GiftActivity.class);
        ListView list = gifts.findViewById(R.id.listview);
        await(() -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(1, null, list).findViewById(R.id.gift_left).performClick(); // champagne, 250 points
        yes();
        started(BuyPointsActivity.class);

        list.getAdapter().getView(0, null, list).findViewById(R.id.gift_left).performClick(); // a rose, 50 points
        yes();
        // The gift screen finishes once the affordable gift is confirmed. Its result is then
        // passed back so that the conversation shows the gift as an attachment.
        await(gifts::isFinishing);
        shadowOf(thread).receiveResult(gifts.getIntent(), shadowOf(gifts).getResultCode(), shadowOf(gifts).getResultIntent());
        assertEquals(app.getString(R.string.attach) + ": " + app.getString(R.string.gifts), text(thread.getWindow().getDecorView(), R.id.message_thread_attachment));
        sent(thread, 2);
        assertEquals("10", login("anna")[2]);

        ListView messages = thread.findViewById(R.id.message_thread_list);
        messages.getAdapter().getView(1, null, messages).findViewById(R.id.gift_attachment_button).performClick();
        // The gift button in the sent row opens the photo viewer with an image URL in the `DATA`
        // extra. The server must serve that URL.
        String url = started(SinglePhotoScreenActivity.class).getStringExtra("DATA");
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        assertTrue(request(login("bert")[0] + "/messaging/thread?target=" + login("anna")[1], null).contains("type=\"gift\""));
    }

    @Test
    public void deleteConversationFromTheMenu() throws Exception {
        // After the delete is confirmed, the conversation finishes. Its result makes the inbox
        // reload and show its empty view.
        member("bert");
        NavigationDrawerActivity main = mainScreen("anna");
        write("bert", "anna", "Hello");
        MessageActivity thread = openConversation(main);
        conversation(thread, 1);
        menu(thread);
        choose(R.id.menu_thread_delete);
        yes();
        await(thread::isFinishing);
        shadowOf(main).receiveResult(thread.getIntent(), shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
        await(() -> main.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void shareAndUnshareTheAlbumFromTheMenu() throws Exception {
        MessageActivity thread = fromBert(0, "Hello");
        // The menu title alternates between share, unshare and share, so each choice flips the
        // state that the next opening of the menu shows. Each round waits for the latest dialog to
        // close before the menu is opened again.
        for (int title : new int[] { R.string.share_private_album, R.string.unshare_private_album, R.string.share_private_album }) {
            menu(thread);
            assertEquals(app.getString(title), ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_thread_share_album).getTitle().toString());
            choose(R.id.menu_thread_share_album);
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void reportTheMemberFromTheMenu() throws Exception {
        MessageActivity thread = fromBert(0, "Buy my stuff");
        menu(thread);
        choose(R.id.menu_thread_report);
        // The report dialog's view is a text field. Its text is the reason the server must store
        // against the reported member.
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(report).getView()).setText("Spam");
        yes();
        await(() -> app.getString(R.string.user_reported).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("Spam"), server.area(BrowseArea.class).reportsOf("bert"));
    }

    @Test
    public void blockedMembersFromSettingsAndUnblock() throws Exception {
        // The block is set on the server before login, so the blocked list loads with that member
        // already in it.
        member("bert");
        member("anna");
        MessagesArea.block(server, "anna", "bert");
        logIn("anna", "secret1");
        next(LauncherActivity.class);
        next(SplashActivity.class);
        entry(settings(next(NavigationDrawerActivity.class)), R.string.blocked_members, true);
        UserBlockedActivity blocked = next(UserBlockedActivity.class);
        ListView list = blocked.findViewById(R.id.listview);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("bert", text(list.getAdapter().getView(0, null, list), R.id.profile_name));
        // Tapping the row asks for confirmation; yes unblocks the member, shows a toast and
        // empties the list.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        yes();
        await(() -> app.getString(R.string.user_unblocked).equals(ShadowToast.getTextOfLatestToast()));
        await(() -> list.getAdapter().getCount() == 0);
    }

    /** The delete or save question that a played clip ends with, once the clip has run out. */
    private AlertDialog askedAfterTheClip(AlertDialog before) throws InterruptedException {
        // Each poll also advances the main looper's clock by 50 ms, so a 100 ms clip reaches its
        // end within a few polls. The dialog is compared by identity with `before`, so a dialog
        // from an earlier round does not count.
        return await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != before && latest != null && latest.isShowing() ? latest : null;
        });
    }

    @Test
    public void voicemailFromTheInboxTab() throws Exception {
        // A voicemail is not a message, so the inbox itself loads with 0 rows. The second tab of
        // the sub-navigation leads to the voicemail list.
        member("bert");
        NavigationDrawerActivity main = mainScreen("anna");
        MessagesArea.leaveVoicemail(server, "bert", "anna", new byte[] { 1, 2, 3 });
        inbox(main, 0);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.scrolling_subnav)).getChildAt(0);
        assertEquals(app.getString(R.string.voicemail), ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        ChatVoicemailActivity voicemail = next(ChatVoicemailActivity.class);
        ListView list = voicemail.findViewById(R.id.listview);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("bert", text(list.getAdapter().getView(0, null, list), R.id.profile_name));

        // listened to (a clip of 0.1 s), then saved; listened to again, then deleted
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // stopped while it still downloads: it does not play later
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        // The second tap stops the clip while it still downloads. After the app has run for a
        // while, the latest dialog must be the same as before, meaning no question came after the
        // clip.
        View icon = list.getAdapter().getView(0, null, list).findViewById(R.id.play_icon);
        icon.performClick();
        icon.performClick();
        letTheAppRun();
        assertSame(none, ShadowAlertDialog.getLatestAlertDialog());
        // In the first round the negative button reads save and is pressed. Once the clip is
        // saved, the same button reads keep, and the second round presses positive instead, after
        // which the list empties.
        for (int answer : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            list.getAdapter().getView(0, null, list).findViewById(R.id.play_icon).performClick();
            AlertDialog asked = askedAfterTheClip(before);
            assertEquals(app.getString(answer == AlertDialog.BUTTON_NEGATIVE ? R.string.save : R.string.keep),
                    asked.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            asked.getButton(answer).performClick();
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        await(() -> list.getAdapter().getCount() == 0);
    }

    /** While one voicemail plays, a tap on another is refused: the dialog after the clip acts on the one played. */
    @Test
    public void voicemailTapRefusedWhileAnotherPlays() throws Exception {
        // Two voicemails from different senders are used. The name of the second row is read
        // before any tap, so the check does not depend on the order of the rows.
        member("bert");
        member("cara");
        NavigationDrawerActivity main = mainScreen("anna");
        MessagesArea.leaveVoicemail(server, "bert", "anna", new byte[] { 1, 2, 3 });
        MessagesArea.leaveVoicemail(server, "cara", "anna", new byte[] { 4, 5, 6 });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        inbox(main, 0);
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.scrolling_subnav)).getChildAt(0)).getChildAt(1).performClick();
        ChatVoicemailActivity voicemail = next(ChatVoicemailActivity.class);
        ListView list = voicemail.findViewById(R.id.listview);
        await(() -> list.getAdapter().getCount() == 2);
        String other = text(list.getAdapter().getView(1, null, list), R.id.profile_name);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.getAdapter().getView(0, null, list).findViewById(R.id.play_icon).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.play_icon).performClick();
        // The refusal of the second tap shows a toast at once, while the first clip is still
        // playing.
        assertEquals(app.getString(R.string.audio_already_playing), ShadowToast.getTextOfLatestToast());
        // Answering positive after the clip removes the clip that was played, leaving only the row
        // that was tapped second.
        askedAfterTheClip(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(other, text(list.getAdapter().getView(0, null, list), R.id.profile_name));
    }
}
