package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.user_managment.chat.MessageActivity;
import com.sellalin.stubserver.MessagesArea;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Messages: the inbox, a conversation, sending, gifts, deleting, voicemail and blocked members. */
public class MessagesJobsTest extends AppJobs {

    /** The reply to a request made elsewhere (another device of the member). */
    private static String request(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/app/chat/en/1/" + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) throw new AssertionError(regex + " not in " + text);
        return m.group(1);
    }

    /** The member writes to another from a second device: logs in there and sends the text. */
    protected void write(String from, String to, String body) throws Exception {
        String token = find(request("other/user/login", "username=" + from + "&password=secret1"), "token=\"(\\w+)\"");
        String id = find(request("other/user/login", "username=" + to + "&password=secret1"), "<user id=\"(\\d+)\"");
        String reply = request(token + "/messaging/send/text?to_id=" + id + "&subject=&body=" + URLEncoder.encode(body, "UTF-8"), null);
        assertEquals("1", find(reply, "<response status=\"(\\d)\""));
    }

    /** The inbox from the drawer, once its rows are there. */
    private RecyclerView inbox(NavigationDrawerActivity main, int rows) throws Exception {
        drawer(main, R.id.drawer_menu_inbox);
        RecyclerView list = await(() -> main.findViewById(R.id.recycleview));
        await(() -> list.getAdapter().getItemCount() == rows);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The conversation's shown messages, once there are this many. */
    private ListView conversation(MessageActivity thread, int count) throws Exception {
        ListView list = thread.findViewById(R.id.message_thread_list);
        await(() -> list.getAdapter().getCount() == count);
        return list;
    }

    private static String body(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.body_text);
    }

    @Test
    public void inboxConversationAndReply() throws Exception {
        member("bert");
        NavigationDrawerActivity main = mainScreen("anna");
        write("bert", "anna", "Hello anna");
        write("bert", "anna", "Fancy a chat?");
        RecyclerView inbox = inbox(main, 1);
        View row = inbox.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chat_row);
        assertEquals("BERT", text(row, R.id.profile_name));
        assertEquals("\"Fancy a chat?\"", text(row, R.id.subject));
        assertEquals("2", text(row, R.id.unread_text));
        await(() -> "2".equals(((TextView) main.findViewById(R.id.header_ic_drawer_counter)).getText().toString()));

        row.performClick();
        MessageActivity thread = next(MessageActivity.class);
        ListView list = conversation(thread, 2);
        assertEquals("Hello anna", body(list, 0));
        assertEquals("Fancy a chat?", body(list, 1));

        type(thread, R.id.message_thread_body, "Hi bert");
        click(thread, R.id.message_thread_send);
        await(() -> app.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()));
        conversation(thread, 3);
        assertEquals("Hi bert", body(list, 2));
    }
}
