package com.sellalin.stubserver;

/**
 * What a job test reads from or puts into the replacement server where no request of the app's
 * under test does: a member's id, a hotlist entry (an admirer's add, made on its own device) and an album share.
 */
public final class ServerState {

    private ServerState() {
    }

    public static long id(StubServer server, String username) {
        return server.members.get(username.toLowerCase()).id;
    }

    /** who puts whom on the hotlist (another member's device; the member's own adds go through the app). */
    public static void hotlist(StubServer server, String who, String whom) {
        server.members.get(who.toLowerCase()).hotlist.add(id(server, whom));
    }

    /** who lets whom into the private album (the conversation menu's grant, a messages screen). */
    public static void share(StubServer server, String who, String whom) {
        server.members.get(who.toLowerCase()).sharedWith.add(id(server, whom));
    }
}
