/*
 * Stand-in for the phone-chat part of the app's server, which can't be had: the VoIP service
 * request (services/voip[?target_id=|?service_type=roulette|cust2op] in the phone dialect on both
 * screens, and the tablet drawer's voip in the tablet one), the psychics feed under
 * psychic_base_url (dispatch/lovescope?offset=&limit=), the numbers of each network of the NAS
 * feed under the codes the call screens look up, and the IAX2 exchange (IaxServer, started with
 * the server) that the VoIP credentials register with. Credentials, prices and durations come
 * from the member's wallet; psychics are members a test puts on duty (psychic), as the service's
 * own back office would.
 */
package com.sellalin.stubserver;

import com.sellalin.stubserver.StubServer.Call;
import com.sellalin.stubserver.StubServer.Member;
import com.sellalin.stubserver.StubServer.Reply;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneArea implements StubServer.Area {

    /** A VoIP minute costs these points; a call lasts one minute at least and an hour at most. */
    static final int VOIP_COST = 10, MIN_MINUTES = 1, MAX_MINUTES = 60;

    /**
     * The numbers of every network, by the code the call screens look up. A code with VOIP in it
     * is an extension of the IAX2 exchange (80NN, one for all countries); the others are the
     * network's premium number with NN in place of its last two digits; SMS codes carry the
     * shortcode and keyword.
     */
    static final String[] CODES = { "NAS_MAIN", "NAS_MAIN_REDEEM", "NAS_DIRECT_REDEEM", "NAS_PN_PREFIX",
            "NAS_SHORTCODE", "NAS_LTV_MAIN", "NAS_LTV_REDEEM", "NAS_LTV_VIP", "NAS_LTV_VIP_REDEEM",
            "NAS_DAYPASS_BUY2CALL", "NAS_DAYPASS_CALL", "NAS_DAYPASS_SMS", "NAS_PSYCHIC_MAIN",
            "NAS_PSYCHIC_REDEEM", "NAS_PSYCHIC_REDEEM_ACCPIN", "NAS_FLX_IPHONE_MAIN", "NAS_FLX_IPHONE_MAIN_REDEEM",
            "NAS_FLX_IPHONE_MAIN_REDEEM_ACCPIN", "NAS_FLX_VOICE_MESSAGE", "NAS_FLX_VOICE_MESSAGE_REDEEM",
            "NAS_FLX_VOICE_MESSAGE_REDEEM_ACCPIN", "NAS_OP_DIRECT_PREFIX", "NAS_VOIP_DIRECT", "NAS_VOIP_GENERAL",
            "NAS_VOIPIAX_FREE", "NAS_VOIPIAX_PAID", "NAS_MOBILE_IAXVOIP_TV_STRAND_CALL",
            "NAS_MOBILE_IAXVOIP_TV_VIP_CALL", "NAS_XXX_IAXVOIP_DIRECT_PREFIX" };

    static final String SHORTCODE = "69069";

    final StubServer server;
    private final SecureRandom random = new SecureRandom();
    /** VoIP passwords by member id, made at the member's first services/voip. */
    final Map<Long, String> voipPasswords = new ConcurrentHashMap<>();
    /** Members on duty as psychics, in the order they came: id, then specialisms and availability. */
    final Map<Long, Psychic> psychics = new ConcurrentHashMap<>();
    /** The calls the exchange took, oldest first. */
    final List<IaxServer.Leg> calls = new CopyOnWriteArrayList<>();

    static class Psychic {
        final long id, since = System.nanoTime();
        final List<String> specialisms;
        volatile boolean available;

        Psychic(long id, boolean available, List<String> specialisms) {
            this.id = id;
            this.available = available;
            this.specialisms = specialisms;
        }
    }

    PhoneArea(StubServer server) {
        this.server = server;
        IaxServer.serve(this);
    }

    /** The member (by user name) goes on duty as a psychic reader, free to take calls or not. */
    public void psychic(String username, boolean available, String... specialisms) {
        Member m = server.members.get(username.toLowerCase());
        psychics.put(m.id, new Psychic(m.id, available, Arrays.asList(specialisms)));
    }

    /** The DTMF digits of the member's last call on the exchange ("" for none, null for no call). */
    public String digits(String username) {
        Member m = server.members.get(username.toLowerCase());
        IaxServer.Leg last = null;
        for (IaxServer.Leg leg : calls) if (leg.member == m) last = leg;
        return last == null ? null : last.digits.toString();
    }

    @Override
    public Reply route(Call c) throws Exception {
        if (c.rest.equals("services/voip")) return voip(c, false);
        if (c.rest.equals("voip")) return voip(c, true);
        if (c.rest.equals("dispatch/lovescope")) return psychics(c);
        return null;
    }

    // ------------------------------------------------------------------ the NAS feed

    /** The numbers of one network of the NAS feed (country, selection, name, dial, cost, pre, post). */
    static String numbers(String[] row) {
        StringBuilder xml = new StringBuilder();
        String prefix = row[3].substring(0, row[3].length() - 2);
        for (int i = 0; i < CODES.length; i++) {
            String code = CODES[i];
            boolean sms = code.equals("NAS_SHORTCODE") || code.equals("NAS_DAYPASS_SMS");
            String dial = voip(code) ? String.format("80%02d", i) : prefix + String.format("%02d", i);
            xml.append("<number code=\"").append(code).append("\" is_sms=\"").append(sms).append("\"><dial>").append(dial)
                    .append("</dial><shortcode>").append(sms ? SHORTCODE : "").append("</shortcode><keyword>")
                    .append(sms ? code.equals("NAS_SHORTCODE") ? "CHAT" : "DAYPASS" : "").append("</keyword><cost>")
                    .append(row[4]).append("</cost><pre_currency>").append(StubServer.esc(row[5])).append("</pre_currency><post_currency>")
                    .append(StubServer.esc(row[6])).append("</post_currency><rate>").append(sms ? "per message" : "per minute")
                    .append("</rate><tariff>").append(StubServer.esc(row[5] + row[4] + row[6])).append(sms ? " per message" : " per minute")
                    .append("</tariff></number>");
        }
        return xml.toString();
    }

    static boolean voip(String code) {
        return code.contains("VOIP");
    }

    /** The exchange extension of a VoIP code. */
    static String extension(String code) {
        return String.format("80%02d", Arrays.asList(CODES).indexOf(code));
    }

    // ------------------------------------------------------------------ services/voip

    /** The member's VoIP user name (the app dials as "vu" + it; the part after '_' is the caller id). */
    static String voipUser(Member m) {
        return "xc_" + m.id;
    }

    Member memberOfVoipUser(String user) {
        for (Member m : server.members.values()) if (("vu" + voipUser(m)).equals(user)) return m;
        return null;
    }

    /**
     * Credentials for the exchange, the price of a minute and how long the wallet lasts, and the
     * NAS codes of the service: roulette (the live chat wheel), cust2op (a customer to an
     * operator) or an operator's direct line (target_id, its live code).
     */
    private Reply voip(Call c, boolean tablet) {
        Member m = server.sessions.get(c.key);
        if (m == null) return StubServer.unauthorised(tablet);
        String target = c.query.get("target_id");
        if (target != null && host(target) == null) {
            return StubServer.ok(tablet, "<error id=\"NO_SUCH_OPERATOR\" message=\"This host is not available\"/>");
        }
        String type = c.query.getOrDefault("service_type", "");
        String main = type.equals("roulette") ? "NAS_VOIPIAX_PAID" : "NAS_VOIP_DIRECT";
        String password = voipPasswords.computeIfAbsent(m.id, id -> Long.toHexString(random.nextLong()));
        int minutes = Math.min(m.balance / VOIP_COST, MAX_MINUTES);
        return StubServer.ok(tablet, "<data><payment balance=\"" + m.balance + "\" cost=\"" + VOIP_COST + "\" max_duration=\""
                + MAX_MINUTES * 60 + "\" min_balance=\"" + VOIP_COST * MIN_MINUTES + "\" min_duration=\"" + MIN_MINUTES * 60
                + "\" possible_duration=\"" + minutes * 60 + "\" min_units=\"" + MIN_MINUTES + "\" possible_units=\"" + minutes
                + "\"/><credentials username=\"" + voipUser(m) + "\" password=\"" + password + "\"/><category main=\"" + main
                + "\" fallback=\"NAS_VOIP_GENERAL\"/></data>");
    }

    /** The member whose operator live code (the member id) this is, if on duty (a psychic or a live chat host). */
    Member host(String liveCode) {
        for (Member m : server.members.values()) {
            if (String.valueOf(m.id).equals(liveCode) && (psychics.containsKey(m.id) || server.area(BrowseArea.class).hosts.contains(m.id))) return m;
        }
        return null;
    }

    // ------------------------------------------------------------------ psychics

    /** The psychics on duty, available ones first, a page at offset of limit (phone dialect). */
    private Reply psychics(Call c) {
        int offset = StubServer.parseInt(c.query.getOrDefault("offset", "0"), 0);
        int limit = StubServer.parseInt(c.query.getOrDefault("limit", "16"), 16);
        List<Psychic> all = new ArrayList<>(psychics.values());
        all.sort((a, b) -> a.available != b.available ? (a.available ? -1 : 1) : Long.compare(a.since, b.since));
        List<Psychic> page = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
        String media = "http://" + c.host + "/media/";
        StringBuilder xml = new StringBuilder("<operator_list><operators_count total=\"" + all.size() + "\" returned=\""
                + page.size() + "\"/><vod_stream_config video=\"" + media + "\"/><path_config photos=\"\" video=\"\" audio=\"\""
                + " video_thumbnails=\"\" cdn=\"" + media + "\"/><operators>");
        String[] kinds = { "tarot", "love", "angel_cards", "clairvoyants", "healers", "mediums", "spirit_guides", "astrology" };
        int sort = offset;
        for (Psychic p : page) {
            Member m = server.members.values().stream().filter(o -> o.id == p.id).findFirst().orElse(null);
            if (m == null) continue;
            xml.append("<operator operator_live_code=\"").append(m.id).append("\" profile_name=\"").append(StubServer.esc(m.username)).append("\"");
            for (String kind : kinds) xml.append(" specialism_").append(kind).append("=\"").append(p.specialisms.contains(kind) ? 1 : 0).append("\"");
            xml.append(" operator_sort=\"").append(++sort).append("\" online_status_psychic_phone=\"").append(p.available ? 1 : 0)
                    .append("\"><about>").append(StubServer.esc(m.username + " reads " + String.join(", ", p.specialisms).replace('_', ' ')))
                    .append("</about>");
            if (!m.photos.isEmpty()) {
                String photo = m.photos.get(0).path;
                xml.append("<operator_picture P320=\"").append(photo).append("\" L320=\"").append(photo).append("\" Thumbnail=\"")
                        .append(photo).append("\"/>");
            }
            if (m.audio != null) xml.append("<operator_audio path=\"").append(m.audio.path).append("\"/>");
            if (!m.videos.isEmpty()) xml.append("<operator_video path=\"").append(m.videos.get(0).path).append("\" thumbnail=\"\"/>");
            xml.append("</operator>");
        }
        return StubServer.ok(false, xml.append("</operators></operator_list>").toString());
    }
}
