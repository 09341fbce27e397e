package com.sellalin.xpandedlibrary;

import android.content.Context;

import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The other member of a video chat, played by the test as another device would: logged in at the
 * replacement server over HTTP (tablet dialect), in the sessions the server hands out, through the
 * OpenTok stand-in, sending and hearing the app's signals.
 */
class FarEnd implements Session.SessionListener, Session.ConnectionListener, Session.SignalListener {
    private static final String BASE = "http://127.0.0.1:18080/app/chat/en/1/";

    final String name;
    final String id;
    private final String key;
    private final Context context;
    Session presence, call;
    /** Signals heard, as "type data"; the connection data of the others in the presence session. */
    final List<String> signals = new ArrayList<>(), others = new ArrayList<>();
    /** Streams received in the call. */
    final List<Stream> streams = new ArrayList<>();

    /** Logs the member in and joins the public session the server hands out. */
    FarEnd(Context context, String name) throws Exception {
        this.context = context;
        this.name = name;
        HttpURLConnection post = (HttpURLConnection) new URL(BASE + "far/user/login").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("username=" + name + "&password=secret1").getBytes(StandardCharsets.UTF_8));
        String login = read(post.getInputStream());
        key = find(login, "token=\"([0-9a-f]+)\"");
        id = find(login, "<user id=\"(\\d+)\"");
        presence = join(get("user/chat/get_session"));
    }

    /** A request of the member's, its reply as text. */
    String get(String path) throws Exception {
        return read(new URL(BASE + key + "/" + path).openStream());
    }

    /** Sends a signal to the presence session. */
    void signal(String type, String data) {
        presence.sendSignal(type, data);
    }

    boolean heard(String type, String data) {
        return signals.contains(type + " " + data);
    }

    /** Opens a call to the member: the private session created, joined and sent into; its reference. */
    String open(String targetId) throws Exception {
        String reply = get("user/chat/private/create_session?target_id=" + targetId);
        call = join(reply);
        publish();
        return find(reply, "<reference>(\\w+)</reference>");
    }

    /** Joins the call the owner opened, and sends into it. */
    void answer(String reference, String ownerId) throws Exception {
        call = join(get("user/chat/private/get_session_access?reference_id=" + reference + "&owner_id=" + ownerId));
        publish();
    }

    private void publish() {
        call.publish(new Publisher(context, name, Publisher.CameraCaptureResolution.LOW, Publisher.CameraCaptureFrameRate.FPS_15));
    }

    private Session join(String opentok) {
        Session session = new Session(context, "key", find(opentok, "<session>([^<]+)</session>"));
        session.setSessionListener(this);
        session.setConnectionListener(this);
        session.setSignalListener(this);
        session.connect(find(opentok, "<token>([^<]+)</token>"));
        return session;
    }

    private static String find(String text, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(text);
        if (!m.find()) throw new AssertionError("no " + pattern + " in " + text);
        return m.group(1);
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override public void onSignalReceived(Session session, String type, String data, Connection from) {
        signals.add(type + " " + data);
    }

    @Override public void onConnectionCreated(Session session, Connection connection) {
        if (session == presence) others.add(connection.getData());
    }

    @Override public void onConnectionDestroyed(Session session, Connection connection) {
        if (session == presence) others.remove(connection.getData());
    }

    @Override public void onStreamReceived(Session session, Stream stream) {
        streams.add(stream);
    }

    @Override public void onStreamDropped(Session session, Stream stream) {
        streams.remove(stream);
    }

    @Override public void onConnected(Session session) {
    }

    @Override public void onDisconnected(Session session) {
    }

    @Override public void onError(Session session, OpentokError error) {
        throw new AssertionError(error.getMessage());
    }
}
