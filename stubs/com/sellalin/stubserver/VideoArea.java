/*
 * Stand-in for the server's video chat requests (tablet dialect; the phone has no video chat):
 * user/chat/get_session hands a logged-in member the public presence session and a token that
 * carries "id=<id>,profileName=<name>" as its connection data (the form the OpenTok stand-in in
 * stubs/com/opentok reads); user/chat/private/create_session?target_id= opens a private session
 * for a call from the member to another one and charges the caller's wallet for the minutes it
 * grants (VIDEO_CHAT_POINTS_A_MINUTE, at most MAX_MINUTES), which the reply's <expires seconds>
 * tells the caller's countdown; user/chat/private/get_session_access?reference_id=&owner_id= lets
 * the called member into that session.
 */
package com.sellalin.stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VideoArea implements StubServer.Area {

    /** What a minute of video chat costs the caller, and the longest chat one create grants. */
    static final int VIDEO_CHAT_POINTS_A_MINUTE = 10;
    static final int MAX_MINUTES = 30;

    /** A public session's token lives this long (seconds). */
    private static final int PUBLIC_TOKEN_SECONDS = 1800;

    /** A call a member opened: who called whom, in which session, for how long. */
    private static class PrivateCall {
        long owner, target;
        String session;
        int seconds;
    }

    private final StubServer server;
    /** The one session in which members online now see each other. */
    private final String publicSession = "public-" + UUID.randomUUID();
    /** Open calls by their reference. */
    private final Map<String, PrivateCall> calls = new ConcurrentHashMap<>();

    VideoArea(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Reply route(StubServer.Call c) {
        switch (c.rest) {
            case "user/chat/get_session": return publicSession(c);
            case "user/chat/private/create_session": return createSession(c);
            case "user/chat/private/get_session_access": return sessionAccess(c);
            default: return null;
        }
    }

    private StubServer.Reply publicSession(StubServer.Call c) {
        StubServer.Member m = server.sessions.get(c.key);
        if (m == null) return StubServer.unauthorised(true);
        return opentok(publicSession, m, PUBLIC_TOKEN_SECONDS, null);
    }

    private StubServer.Reply createSession(StubServer.Call c) {
        StubServer.Member m = server.sessions.get(c.key);
        if (m == null) return StubServer.unauthorised(true);
        long target = StubServer.parseInt(c.query.getOrDefault("target_id", ""), 0);
        if (target == m.id || server.members.values().stream().noneMatch(o -> o.id == target)) {
            return error("NO_SUCH_MEMBER", "This member can't be called");
        }
        int minutes = Math.min(MAX_MINUTES, m.balance / VIDEO_CHAT_POINTS_A_MINUTE);
        if (minutes == 0) {
            return error("NOT_ENOUGH_POINTS", "A video chat costs " + VIDEO_CHAT_POINTS_A_MINUTE
                    + " points a minute: please top up your points");
        }
        m.balance -= minutes * VIDEO_CHAT_POINTS_A_MINUTE;
        PrivateCall call = new PrivateCall();
        call.owner = m.id;
        call.target = target;
        call.session = "private-" + UUID.randomUUID();
        call.seconds = minutes * 60;
        String reference = Long.toString(server.nextId.getAndIncrement());
        calls.put(reference, call);
        return opentok(call.session, m, call.seconds, reference);
    }

    private StubServer.Reply sessionAccess(StubServer.Call c) {
        StubServer.Member m = server.sessions.get(c.key);
        if (m == null) return StubServer.unauthorised(true);
        String reference = c.query.getOrDefault("reference_id", "");
        PrivateCall call = calls.get(reference);
        if (call == null || call.target != m.id
                || call.owner != StubServer.parseInt(c.query.getOrDefault("owner_id", ""), 0)) {
            return error("NO_SUCH_CALL", "This call is over");
        }
        return opentok(call.session, m, call.seconds, reference);
    }

    /** The session, a token for the member in it, when it expires, and the call's reference. */
    private static StubServer.Reply opentok(String session, StubServer.Member m, int seconds, String reference) {
        long now = System.currentTimeMillis() / 1000;
        String data = "id=" + m.id + ",profileName=" + m.username;
        String fields = "session_id=" + session + "&create_time=" + now + "&role=publisher&nonce="
                + UUID.randomUUID() + "&connection_data=" + URLEncoder.encode(data, StandardCharsets.UTF_8);
        String token = "T1==" + Base64.getEncoder().encodeToString(fields.getBytes(StandardCharsets.UTF_8));
        return StubServer.ok(true, "<data><opentok><session>" + session + "</session><token>" + token
                + "</token><expires seconds=\"" + seconds + "\">" + (now + seconds) + "</expires>"
                + (reference == null ? "" : "<reference>" + reference + "</reference>") + "</opentok></data>");
    }

    private static StubServer.Reply error(String id, String message) {
        return StubServer.ok(true, "<error id=\"" + id + "\" message=\"" + StubServer.esc(message) + "\"/>");
    }
}
