/*
 * Stand-in for the back-end's flash chat, hotlist-list and album-sharing-list requests: the flash
 * chats members send each other (user/quick_chat/add, list, view), the members a member put on the
 * hotlist and the admirers who put the member on theirs (mypage/hotlist, hotlist/list), and who
 * shares a private album with whom (mypage/private_sharing/lists/shared|received). Each reply is
 * computed from what the server holds; a flash chat's photo is the file its sender uploaded, shown
 * once to its receiver. Keeps Member.unreadFlashChats.
 */
package com.sellalin.stubserver;

import static com.sellalin.stubserver.StubServer.decl;
import static com.sellalin.stubserver.StubServer.esc;
import static com.sellalin.stubserver.StubServer.ok;
import static com.sellalin.stubserver.StubServer.parseInt;
import static com.sellalin.stubserver.StubServer.unauthorised;
import static com.sellalin.stubserver.StubServer.userXml;

import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FlashChatArea implements StubServer.Area {

    /** Flash chats a page of the list holds. */
    private static final int PER_PAGE = 20;

    /** One flash chat: who sent it to whom, for how many seconds, its photo and its view token. */
    private static class Chat {
        long id, senderId, toId;
        int ttl;
        String type, media, view;
        LocalDateTime created = LocalDateTime.now(), viewed;
    }

    private final StubServer server;
    private final List<Chat> chats = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    FlashChatArea(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Reply route(StubServer.Call c) throws Exception {
        switch (c.rest) {
            case "user/quick_chat/list": return list(c);
            case "user/quick_chat/add": return add(c);
            case "user/quick_chat/view": return view(c);
            case "hotlist/list": return hotlist(c, true);
            case "mypage/hotlist":
                // adding and removing belong to the browse requests
                return c.query.containsKey("add") || c.query.containsKey("remove") ? null : hotlist(c, false);
            case "mypage/private_sharing/lists/shared": return sharing(c, true);
            case "mypage/private_sharing/lists/received": return sharing(c, false);
            default: return null;
        }
    }

    private StubServer.Member member(long id) {
        return server.members.values().stream().filter(o -> o.id == id).findFirst().orElse(null);
    }

    /** All members, in the order they joined. */
    private List<StubServer.Member> members() {
        List<StubServer.Member> all = new ArrayList<>(server.members.values());
        all.sort(Comparator.comparingLong(o -> o.id));
        return all;
    }

    /** The member's flash chats, sent and received, newest first; the receiver's carry the view token. */
    private StubServer.Reply list(StubServer.Call c) {
        boolean tablet = server.tablet(c);
        StubServer.Member m = server.sessions.get(c.key);
        if (m == null) return unauthorised(tablet);
        List<Chat> mine = new ArrayList<>();
        for (Chat chat : chats) if (chat.senderId == m.id || chat.toId == m.id) mine.add(0, chat);
        int page = Math.max(1, parseInt(c.query.get("page"), 1));
        List<Chat> shown = mine.subList(Math.min(mine.size(), (page - 1) * PER_PAGE), Math.min(mine.size(), page * PER_PAGE));
        StringBuilder xml = new StringBuilder("<data><chats total=\"" + mine.size() + "\" returned=\"" + shown.size()
                + "\" page=\"" + page + "\" per_page=\"" + PER_PAGE + "\">");
        for (Chat chat : shown) {
            StubServer.Member from = member(chat.senderId), to = member(chat.toId);
            xml.append("<chat id=\"").append(chat.id).append("\" type=\"").append(chat.type).append("\" sender=\"")
                    .append(from == null ? "" : esc(from.username)).append("\" sender_id=\"").append(chat.senderId)
                    .append("\" to=\"").append(to == null ? "" : esc(to.username)).append("\" to_id=\"").append(chat.toId)
                    .append("\" ttl=\"").append(chat.ttl).append("\" deleted=\"0\" create_date=\"")
                    .append(chat.created.format(StubServer.DATE_TIME)).append("\"");
            if (chat.viewed != null) xml.append(" viewed_date=\"").append(chat.viewed.format(StubServer.DATE_TIME)).append("\"");
            xml.append("><comment></comment>");
            if (chat.toId == m.id && chat.viewed == null) xml.append("<view>").append(chat.view).append("</view>");
            xml.append("</chat>");
        }
        return ok(tablet, xml.append("</chats></data>").toString());
    }

    /**
     * The e query field is AES over the JSON {"to_id","ttl","type","media","udid"}; the photo is the
     * multipart part "media". Status 1 is sent.
     */
    private StubServer.Reply add(StubServer.Call c) throws Exception {
        boolean tablet = server.tablet(c);
        StubServer.Member m = server.sessions.get(c.key);
        if (m == null) return unauthorised(tablet);
        String e = c.query.getOrDefault("e", "");
        String json;
        try {
            json = StubServer.decrypt(e, c.release);
        } catch (Exception once) {
            json = StubServer.decrypt(URLDecoder.decode(e, "UTF-8"), c.release);
        }
        StubServer.Member to = member(parseInt(field(json, "to_id"), 0));
        byte[] photo = c.files.get("media");
        if (to == null || to == m) return ok(tablet, "<response status=\"0\" message=\"No such member\"/>");
        if (photo == null || photo.length == 0) return ok(tablet, "<response status=\"0\" message=\"No photo came\"/>");
        Chat chat = new Chat();
        chat.id = server.nextId.getAndIncrement();
        chat.senderId = m.id;
        chat.toId = to.id;
        chat.ttl = Math.max(1, Math.min(10, parseInt(field(json, "ttl"), 10)));
        chat.type = field(json, "type") == null ? "1" : field(json, "type");
        chat.media = server.store("flashchat", photo, "jpg");
        byte[] token = new byte[16];
        random.nextBytes(token);
        StringBuilder view = new StringBuilder();
        for (byte b : token) view.append(String.format("%02x", b));
        chat.view = view.toString();
        chats.add(chat);
        to.unreadFlashChats++;
        return ok(tablet, "<response status=\"1\" message=\"FlashChat sent\"/>");
    }

    /** A string field of the flat JSON the app writes. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The photo of an unviewed chat, to its receiver only, once: it is then viewed. */
    private StubServer.Reply view(StubServer.Call c) {
        StubServer.Member m = server.sessions.get(c.key);
        String token = c.query.getOrDefault("e", "");
        for (Chat chat : chats) {
            if (m != null && chat.toId == m.id && chat.viewed == null && chat.view.equals(token)) {
                chat.viewed = LocalDateTime.now();
                m.unreadFlashChats = Math.max(0, m.unreadFlashChats - 1);
                StubServer.Reply reply = new StubServer.Reply(200, "");
                reply.bytes = server.media.get(chat.media);
                reply.contentType = "image/jpeg";
                return reply;
            }
        }
        return new StubServer.Reply(404, "");
    }

    /** The members on the member's hotlist, and the admirers who have the member on theirs. */
    private StubServer.Reply hotlist(StubServer.Call c, boolean tablet) {
        StubServer.Member m = server.sessions.get(c.key);
        if (m == null) return unauthorised(tablet);
        StringBuilder favourites = new StringBuilder(), admirers = new StringBuilder();
        int favouriteCount = 0, admirerCount = 0;
        for (Long id : m.hotlist) {
            StubServer.Member o = member(id);
            if (o != null) {
                favourites.append(userXml(o));
                favouriteCount++;
            }
        }
        for (StubServer.Member o : members()) {
            if (o.hotlist.contains(m.id)) {
                admirers.append(userXml(o));
                admirerCount++;
            }
        }
        String admirersName = tablet ? "hotlisted" : "hotlisted_by";
        String admirersCount = tablet ? "count=\"" + admirerCount + "\" all=\"" + admirerCount + "\"" : "count=\"" + admirerCount + "\"";
        return ok(tablet, "<data path_photos=\"http://" + c.host + "/media/photos/\"><hotlist count=\"" + favouriteCount + "\">"
                + favourites + "</hotlist><" + admirersName + " " + admirersCount + ">" + admirers + "</" + admirersName + "></data>");
    }

    /** Shared: the members the member lets into the private album; received: the members who let the member in. */
    private StubServer.Reply sharing(StubServer.Call c, boolean shared) {
        StubServer.Member m = server.sessions.get(c.key);
        if (m == null) return new StubServer.Reply(200, decl() + "<error id=\"AUTHORISATION_REQUIRED\" message=\"Please log in again\"/>");
        StringBuilder users = new StringBuilder();
        for (StubServer.Member o : members()) {
            if (shared ? m.sharedWith.contains(o.id) : o.sharedWith.contains(m.id)) users.append(userXml(o));
        }
        return ok(true, "<data path_photos=\"http://" + c.host + "/media/photos/\"><users>" + users
                + "</users><users_pending></users_pending></data>");
    }
}
