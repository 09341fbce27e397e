/*
 * Stand-in for the server's messaging service: the inbox and conversations between members
 * (mypage/messaging/* on the phone, messaging/* on the tablet), sending text, photo, video and
 * audio messages and gifts (config/gifts, the gift's points come off the sender's wallet), deleting
 * a conversation, the voicemail box (mypage/voicemail*) and the blocked members
 * (mypage/blocked_users/*, edit_profile/blocked_users/*). It keeps Member.unreadMessages up to
 * date. Messages, blocks and voicemails are kept in memory by member id.
 */
package com.sellalin.stubserver;

import com.sellalin.stubserver.StubServer.Call;
import com.sellalin.stubserver.StubServer.Member;
import com.sellalin.stubserver.StubServer.Reply;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static com.sellalin.stubserver.StubServer.esc;
import static com.sellalin.stubserver.StubServer.ok;
import static com.sellalin.stubserver.StubServer.unauthorised;

public class MessagesArea implements StubServer.Area {

    /** Threads on an inbox page. */
    private static final int PAGE_SIZE = 20;

    /** Points a message costs by its type once the day's free text messages are used (the wallet's normal rates). */
    private static final Map<String, Integer> PRICES = Map.of("text", 10, "audio", 20, "photo", 30, "video", 50);

    /** The gifts on offer: id, image name, points, description. */
    private static final Object[][] GIFTS = {
            { 1, "rose", 50, "A Red Rose" },
            { 2, "chocolates", 100, "A Box of Chocolates" },
            { 3, "champagne", 250, "A Bottle of Champagne" } };

    /** A message from one member to another; deletedFor holds the members who deleted the conversation. */
    static class Message {
        long id, from, to;
        LocalDateTime date = LocalDateTime.now();
        String type, body, file;
        int gift;
        boolean read;
        final Set<Long> deletedFor = ConcurrentHashMap.newKeySet();
    }

    /** A voicemail left for a member: the caller, the recording, heard and kept. */
    static class Voicemail {
        long id, from, to;
        LocalDateTime date = LocalDateTime.now();
        String file, number;
        boolean heard, saved;
    }

    private final StubServer s;
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final List<Voicemail> voicemails = new CopyOnWriteArrayList<>();
    /** Member id to the ids of the members it blocked. */
    private final Map<Long, Set<Long>> blocked = new ConcurrentHashMap<>();

    MessagesArea(StubServer server) {
        s = server;
    }

    /** The gifts' art under /media/gifts/ (the server's media map is not there yet when the areas are made). */
    private void art() {
        if (s.media.containsKey("gifts/large/" + GIFTS[0][1] + ".jpg")) return;
        int[][] colours = { { 200, 20, 60 }, { 110, 60, 30 }, { 230, 200, 80 } };
        for (int i = 0; i < GIFTS.length; i++) {
            byte[] art = png(colours[i][0], colours[i][1], colours[i][2]);
            s.media.put("gifts/large/" + GIFTS[i][1] + ".jpg", art);
            s.media.put("gifts/thumbnail/" + GIFTS[i][1] + ".png", art);
            s.media.put("gifts/badges/" + GIFTS[i][1] + ".png", art);
        }
    }

    // ------------------------------------------------------------------ for tests: what no request of the app does

    /** A block made elsewhere (no request of the app blocks a member). */
    public static void block(StubServer server, String username, String blockedName) {
        Member m = server.members.get(username.toLowerCase());
        server.area(MessagesArea.class).blocked.computeIfAbsent(m.id, k -> ConcurrentHashMap.newKeySet())
                .add(server.members.get(blockedName.toLowerCase()).id);
    }

    /** A caller's voicemail, left through the phone line (recorded bytes). */
    public static void leaveVoicemail(StubServer server, String caller, String username, byte[] recording) {
        MessagesArea area = server.area(MessagesArea.class);
        Voicemail v = new Voicemail();
        v.id = server.nextId.getAndIncrement();
        v.from = server.members.get(caller.toLowerCase()).id;
        v.to = server.members.get(username.toLowerCase()).id;
        v.number = "07700900" + (v.from % 1000);
        v.file = "voicemail/" + v.id;
        server.media.put(v.file, recording);
        area.voicemails.add(v);
    }

    // ------------------------------------------------------------------ routing

    @Override
    public Reply route(Call c) throws Exception {
        String r = c.rest;
        art();
        if (r.equals("config/gifts")) return gifts(c, s.tablet(c));
        boolean tablet = !r.startsWith("mypage/");
        String p = tablet ? r : r.substring("mypage/".length());
        if (p.startsWith("voicemail")) tablet = false; // the voicemail box speaks the phone dialect on both
        if (!p.startsWith("messaging/") && !p.startsWith("voicemail") && !p.startsWith("blocked_users/")
                && !(tablet && p.startsWith("edit_profile/blocked_users/"))) return null;
        if (tablet && p.startsWith("blocked_users/")) return null;
        Member m = s.sessions.get(c.key);
        if (m == null) return unauthorised(tablet);
        if (p.equals("messaging/inbox")) return inbox(c, tablet, m);
        if (p.equals("messaging/thread")) return thread(c, tablet, m);
        if (p.startsWith("messaging/send/")) return send(c, tablet, m, p.substring("messaging/send/".length()));
        if (p.equals("messaging/tools/delete")) return delete(c, tablet, m);
        if (p.equals("voicemail")) return voicemail(c, m);
        if (p.equals("voicemail/delete") || p.equals("voicemail/save")) return voicemailTool(c, m, p.endsWith("save"));
        if (p.endsWith("blocked_users/list")) return blockedList(c, tablet, m);
        if (p.endsWith("blocked_users/unblock")) return unblock(c, tablet, m);
        return null;
    }

    // ------------------------------------------------------------------ inbox and conversation

    /** The conversations of the member, one row each with its newest message, newest first. */
    private Reply inbox(Call c, boolean tablet, Member m) {
        Map<Long, List<Message>> threads = new LinkedHashMap<>();
        List<Message> mine = visible(m);
        for (int i = mine.size() - 1; i >= 0; i--) {
            Message msg = mine.get(i);
            threads.computeIfAbsent(msg.from == m.id ? msg.to : msg.from, k -> new ArrayList<>()).add(msg);
        }
        int unread = unread(m);
        int page = Math.max(1, StubServer.parseInt(c.query.getOrDefault("page", "1"), 1));
        StringBuilder xml = new StringBuilder(data(c)).append("<threads new=\"").append(unread).append("\" all=\"")
                .append(threads.size()).append("\" unread_messages=\"").append(unread).append("\">");
        int at = 0;
        for (Map.Entry<Long, List<Message>> t : threads.entrySet()) {
            if (at++ / PAGE_SIZE != page - 1) continue;
            Member other = member(t.getKey());
            if (other == null) continue;
            List<Message> list = t.getValue();
            xml.append("<thread new=\"").append(list.stream().filter(x -> x.to == m.id && !x.read).count()).append("\" all=\"")
                    .append(list.size()).append("\">").append(target(other)).append(messageXml(list.get(0), m)).append("</thread>");
        }
        return ok(tablet, xml.append("</threads></data>").toString());
    }

    /** The conversation with target, newest first; the member's unread messages in it are read now. */
    private Reply thread(Call c, boolean tablet, Member m) {
        Member other = member(StubServer.parseInt(c.query.getOrDefault("target", ""), 0));
        StringBuilder xml = new StringBuilder(data(c));
        if (other != null) {
            List<Message> list = new ArrayList<>();
            for (Message msg : visible(m)) if (msg.from == other.id || msg.to == other.id) list.add(0, msg);
            long unread = list.stream().filter(x -> x.to == m.id && !x.read).count();
            xml.append("<thread new=\"").append(unread).append("\" all=\"").append(list.size()).append("\">").append(target(other));
            for (Message msg : list) xml.append(messageXml(msg, m));
            xml.append("</thread>");
            for (Message msg : list) if (msg.to == m.id) msg.read = true;
            m.unreadMessages = unread(m);
        }
        return ok(tablet, xml.append("</data>").toString());
    }

    private String messageXml(Message msg, Member m) {
        StringBuilder xml = new StringBuilder("<message id=\"").append(msg.id).append("\" new=\"")
                .append(msg.to == m.id && !msg.read ? 1 : 0).append("\" date=\"").append(msg.date.format(StubServer.DATE_TIME))
                .append("\" type=\"").append(msg.type).append("\" folder=\"").append(msg.from == m.id ? "outbox" : "inbox")
                .append("\"><subject></subject><body>").append(esc(msg.body == null ? "" : msg.body)).append("</body>");
        if (msg.file != null) {
            xml.append("<attachment type=\"").append(msg.type).append("\" path=\"").append(msg.file.substring(msg.file.lastIndexOf('/') + 1))
                    .append("\" path_th=\"\" file_available=\"1\"/>");
        }
        if (msg.gift != 0) xml.append("<attachment type=\"gift\" path=\"").append(gift(msg.gift)[1]).append("\" path_th=\"\" file_available=\"1\"/>");
        return xml.append("</message>").toString();
    }

    // ------------------------------------------------------------------ sending and deleting

    /**
     * A message of the type: to_id, body, gift, and for photo, video and audio the one file of the
     * body. The day's free text messages cost nothing, the rest their price; a gift costs its
     * points. Status 1 is sent; 0 with the reason otherwise.
     */
    private Reply send(Call c, boolean tablet, Member m, String type) {
        Member to = member(StubServer.parseInt(c.query.getOrDefault("to_id", ""), 0));
        String body = c.query.getOrDefault("body", "").trim();
        int giftId = StubServer.parseInt(c.query.getOrDefault("gift", "0"), 0);
        Object[] gift = gift(giftId);
        byte[] file = c.files.isEmpty() ? null : c.files.values().iterator().next();
        if (!PRICES.containsKey(type)) return null;
        if (to == null || to.id == m.id) return result(tablet, 0, "No such member");
        if (blocked.getOrDefault(to.id, Set.of()).contains(m.id)) return result(tablet, 0, to.username + " does not accept your messages");
        if (giftId != 0 && gift == null) return result(tablet, 0, "No such gift");
        if (!type.equals("text") && file == null) return result(tablet, 0, "The attachment did not arrive");
        if (type.equals("text") && body.isEmpty() && gift == null) return result(tablet, 0, "You must enter a message");
        boolean free = gift == null && type.equals("text") && m.freeMessagesUsed < StubServer.FREE_MESSAGES_A_DAY;
        int price = gift != null ? (Integer) gift[2] + (type.equals("text") ? 0 : PRICES.get(type)) : free ? 0 : PRICES.get(type);
        if (m.balance < price) return result(tablet, 0, "You need " + price + " points to send this message");
        m.balance -= price;
        if (free) m.freeMessagesUsed++;
        Message msg = new Message();
        msg.id = s.nextId.getAndIncrement();
        msg.from = m.id;
        msg.to = to.id;
        msg.type = type;
        msg.body = body;
        msg.gift = giftId;
        if (file != null) {
            msg.file = s.store("attachments/" + (type.equals("photo") ? "photos" : type), file, extension(type));
        }
        messages.add(msg);
        to.unreadMessages = unread(to);
        return result(tablet, 1, "");
    }

    /** The conversation of the message id (phone) or with the member target (tablet) leaves the member's inbox. */
    private Reply delete(Call c, boolean tablet, Member m) {
        long other = 0;
        if (c.query.containsKey("target")) {
            other = StubServer.parseInt(c.query.get("target"), 0);
        } else {
            long id = StubServer.parseInt(c.query.getOrDefault("id", ""), 0);
            for (Message msg : visible(m)) if (msg.id == id) other = msg.from == m.id ? msg.to : msg.from;
        }
        int deleted = 0;
        for (Message msg : visible(m)) {
            if (msg.from == other || msg.to == other) {
                msg.deletedFor.add(m.id);
                deleted++;
            }
        }
        m.unreadMessages = unread(m);
        return deleted == 0 ? result(tablet, 0, "No such conversation") : result(tablet, 1, "");
    }

    // ------------------------------------------------------------------ gifts

    private Reply gifts(Call c, boolean tablet) {
        Member m = s.sessions.get(c.key);
        StringBuilder xml = new StringBuilder(data(c)).append("<gifts>");
        for (Object[] g : GIFTS) {
            long received = m == null ? 0 : messages.stream().filter(x -> x.to == m.id && x.gift == (Integer) g[0]).count();
            xml.append("<gift id=\"").append(g[0]).append("\" product_id=\"").append(g[0]).append("\" path=\"").append(g[1])
                    .append("\" points=\"").append(g[2]).append("\" count=\"").append(received).append("\">").append(esc((String) g[3]))
                    .append("</gift>");
        }
        return ok(tablet, xml.append("</gifts></data>").toString());
    }

    private static Object[] gift(int id) {
        for (Object[] g : GIFTS) if ((Integer) g[0] == id) return g;
        return null;
    }

    // ------------------------------------------------------------------ voicemail

    private Reply voicemail(Call c, Member m) {
        StringBuilder xml = new StringBuilder(data(c)).append("<messages>");
        for (int i = voicemails.size() - 1; i >= 0; i--) {
            Voicemail v = voicemails.get(i);
            Member caller = member(v.from);
            if (v.to != m.id || caller == null) continue;
            xml.append("<message id=\"").append(v.id).append("\" date=\"").append(v.date.format(StubServer.DATE_TIME))
                    .append("\" number=\"").append(v.number).append("\" saved=\"").append(v.saved ? 1 : 0).append("\" new=\"")
                    .append(v.heard ? 0 : 1).append("\">").append(StubServer.userXml(caller)).append("</message>");
        }
        return ok(false, xml.append("</messages></data>").toString());
    }

    /** Deletes the voicemail, or keeps it (saved); either way it has been heard. */
    private Reply voicemailTool(Call c, Member m, boolean save) {
        long id = StubServer.parseInt(c.query.getOrDefault("message_id", ""), 0);
        for (Voicemail v : voicemails) {
            if (v.id == id && v.to == m.id) {
                v.heard = true;
                if (save) v.saved = true;
                else voicemails.remove(v);
                return result(false, 1, "");
            }
        }
        return result(false, 0, "No such voicemail");
    }

    // ------------------------------------------------------------------ blocked members

    private Reply blockedList(Call c, boolean tablet, Member m) {
        Set<Long> ids = blocked.getOrDefault(m.id, Set.of());
        StringBuilder users = new StringBuilder();
        int count = 0;
        for (Long id : ids) {
            Member o = member(id);
            if (o == null) continue;
            users.append(StubServer.userXml(o));
            count++;
        }
        return ok(tablet, data(c) + "<blocked_users all_users=\"" + count + "\" returned_users=\"" + count + "\">" + users
                + "</blocked_users></data>");
    }

    private Reply unblock(Call c, boolean tablet, Member m) {
        long id = StubServer.parseInt(c.form.getOrDefault("blocked_user_id", ""), 0);
        boolean removed = blocked.getOrDefault(m.id, Set.of()).remove(id);
        return result(tablet, removed ? 1 : 0, removed ? "" : "This member is not blocked");
    }

    // ------------------------------------------------------------------ helpers

    /** The member's messages, oldest first, without the conversations it deleted. */
    private List<Message> visible(Member m) {
        List<Message> list = new ArrayList<>();
        for (Message msg : messages) if ((msg.from == m.id || msg.to == m.id) && !msg.deletedFor.contains(m.id)) list.add(msg);
        return list;
    }

    private int unread(Member m) {
        return (int) visible(m).stream().filter(x -> x.to == m.id && !x.read).count();
    }

    private Member member(long id) {
        for (Member o : s.members.values()) if (o.id == id) return o;
        return null;
    }

    /** The member's user element under the name target. */
    private static String target(Member o) {
        String xml = StubServer.userXml(o);
        xml = "<target" + xml.substring("<user".length());
        return xml.endsWith("</user>") ? xml.substring(0, xml.length() - "</user>".length()) + "</target>" : xml;
    }

    /** The opening of a <data> with the paths of this server's media, as the mypage/config reply gives them. */
    private static String data(Call c) {
        String media = "http://" + c.host + "/media/";
        StringBuilder xml = new StringBuilder("<data path_photos=\"" + media + "photos/\" path_audios=\"" + media
                + "audio/\" query=\"\" response=\"\"><path_config>");
        for (String source : new String[] { "user_source", "operator_source" }) {
            String base = media + source.substring(0, source.indexOf('_')) + "/";
            xml.append("<").append(source).append("><vod_stream video_progressive=\"").append(base).append("video/\" video_iphone_file=\"")
                    .append(base).append("video/\"/><audio_stream path=\"").append(base).append("audio/\"/><attachment_audio path=\"")
                    .append(media).append("attachments/audio/\"/><attachment_video video_progressive=\"").append(media)
                    .append("attachments/video/\"/><attachment_photo path=\"").append(media).append("attachments/photos\"/></")
                    .append(source).append(">");
        }
        // the app puts "/" between these folders and the names
        return xml.append("<gifts_source large=\"" + media + "gifts/large\" thumbnail=\"" + media + "gifts/thumbnail\" badges=\""
                + media + "gifts/badges\"/><voicemail_source stream=\"" + media + "voicemail/\" delete=\"" + media
                + "voicemail/delete/\"/></path_config>").toString();
    }

    private static Reply result(boolean tablet, int status, String message) {
        return ok(tablet, "<response status=\"" + status + "\" message=\"" + esc(message) + "\"/>");
    }

    private static String extension(String type) {
        return type.equals("photo") ? "jpg" : type.equals("video") ? "mp4" : "m4a";
    }

    /** A solid 8x8 PNG of the colour: the gifts' placeholder art. */
    static byte[] png(int r, int g, int b) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 8; y++) {
            raw.write(0);
            for (int x = 0; x < 8; x++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[1024];
        int size = deflater.deflate(buffer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(8).putInt(8).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", java.util.Arrays.copyOf(buffer, size));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
