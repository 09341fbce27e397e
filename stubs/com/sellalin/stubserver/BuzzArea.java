/*
 * Stand-in for the back-end's buzz and top rated requests: the buzz feed (users/buzz on the phone,
 * utilities/landing on the tablet) built from what the members posted (their shouts, the public photos,
 * videos and audio they uploaded; the live-chat hosts marked as operators on the phone), newest first and paged;
 * posting a shout (mypage/edit/shout, edit_profile/shout); the voting leaderboards
 * (users/voting_leaderboard: this month, the top 100, and /winners of a month) computed from the votes
 * held; and a vote (users/vote), paid from the voter's wallet at the tiers of config/votes. Votes and
 * leaderboards are read by the phone transaction on both screens, so they always answer inside
 * <response_body status="200">.
 */
package com.sellalin.stubserver;

import com.sellalin.stubserver.StubServer.Call;
import com.sellalin.stubserver.StubServer.Media;
import com.sellalin.stubserver.StubServer.Member;
import com.sellalin.stubserver.StubServer.Reply;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BuzzArea implements StubServer.Area {

    /** Feed items a page. */
    private static final int PAGE = 20;

    /** One vote: who gave it to whom, how many, and when. */
    private static class Vote {
        long voter, member;
        int amount;
        LocalDateTime date = LocalDateTime.now();
    }

    private final StubServer server;
    private final List<Vote> votes = new CopyOnWriteArrayList<>();
    /** The nonces that a vote has sent back (cnonce): each counts once. */
    private final Set<String> spent = ConcurrentHashMap.newKeySet();
    private final LocalDateTime started = LocalDateTime.now();

    BuzzArea(StubServer server) {
        this.server = server;
    }

    @Override
    public Reply route(Call c) {
        switch (c.rest) {
            case "users/buzz": return feed(c, false);
            case "utilities/landing": return feed(c, true);
            case "mypage/edit/shout": return shout(c, false);
            case "edit_profile/shout": return shout(c, true);
            case "users/voting_leaderboard": return leaderboard(c, false);
            case "users/voting_leaderboard/winners": return leaderboard(c, true);
            case "users/vote": return vote(c);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ buzz

    /** One thing a member posted: the feed section it goes in, its date and its photos and media. */
    private static class Item {
        Member member;
        String section, media;
        LocalDateTime date;
    }

    /**
     * The members' shouts, public photos, videos and audio, newest first, PAGE a page. On the phone
     * only members of the asked gender (or who gave none) and the asker's own posts.
     */
    private Reply feed(Call c, boolean tablet) {
        Member me = server.sessions.get(c.key);
        String gender = c.query.get("gender");
        List<Item> items = new ArrayList<>();
        for (Member m : server.members.values()) {
            if (gender != null && m != me && m.gender != null && !m.gender.equals(gender)) continue;
            if (m.shout != null) items.add(item(m, "shouts", null, m.shoutDate));
            for (Media p : m.photos) if (!p.isPrivate) items.add(item(m, tablet ? "photos" : "pictures", p.path, p.date));
            for (Media v : m.videos) if (!v.isPrivate) items.add(item(m, "videos", v.path, v.date));
            if (m.audio != null) items.add(item(m, "audios", m.audio.path, m.audio.date));
        }
        items.sort(Comparator.comparing((Item i) -> i.date).reversed());
        int page = Math.max(1, StubServer.parseInt(c.query.get("page"), 1));
        List<Item> shown = items.subList(Math.min(items.size(), (page - 1) * PAGE), Math.min(items.size(), page * PAGE));

        String media = "http://" + c.host + "/media";
        StringBuilder xml = new StringBuilder("<data path_photos=\"" + media + "\" path_audios=\"" + media
                + "/\" query=\"\" response=\"\">");
        String vod = "<vod_stream video_progressive=\"" + media + "/\" video_iphone_file=\"" + media + "/\"/>";
        if (tablet) {
            xml.append(vod);
        } else {
            String source = vod + "<audio_stream path=\"" + media + "/\"/><photos path=\"" + media + "\"/>";
            xml.append("<path_config><user_source>").append(source).append("</user_source><operator_source>").append(source)
                    .append("</operator_source></path_config><data>");
        }
        for (String section : new String[] { "audios", "videos", "shouts", tablet ? "photos" : "pictures" }) {
            xml.append("<").append(section).append(">");
            for (Item i : shown) {
                if (!i.section.equals(section)) continue;
                String date = i.date.format(StubServer.DATE_TIME);
                String children;
                if (section.equals("shouts")) {
                    children = photosXml(i.member, null) + StubServer.shoutXml(i.member);
                } else if (section.equals("videos") || section.equals("audios")) {
                    children = photosXml(i.member, null) + "<" + section.substring(0, 5) + " date=\"" + date + "\" path=\""
                            + StubServer.esc(i.media) + "\"/>";
                } else {
                    children = photosXml(i.member, i.media);
                }
                xml.append(memberXml(i.member, operator(i.member, tablet), children));
            }
            xml.append("</").append(section).append(">");
        }
        return StubServer.ok(tablet, xml.append(tablet ? "</data>" : "</data></data>").toString());
    }

    private static Item item(Member m, String section, String media, LocalDateTime date) {
        Item i = new Item();
        i.member = m;
        i.section = section;
        i.media = media;
        i.date = date;
        return i;
    }

    /** Saves the member's shout (an empty one takes it away): status 1. */
    private Reply shout(Call c, boolean tablet) {
        Member m = server.sessions.get(c.key);
        if (m == null) return StubServer.unauthorised(tablet);
        String text = c.query.getOrDefault("shout", c.form.getOrDefault("shout", "")).trim();
        m.shout = text.isEmpty() ? null : text;
        m.shoutDate = LocalDateTime.now();
        return StubServer.ok(tablet, "<response status=\"1\" message=\"Your shout is saved\"/>");
    }

    // ------------------------------------------------------------------ top rated

    /**
     * This month's chart (every member of the gender, by the votes given this month), the top 100
     * (page of 100, by all votes) or the winners announced in month/year (the chart of the month
     * before it, members with votes only). A rank's change is against the chart before today.
     */
    private Reply leaderboard(Call c, boolean winners) {
        String gender = c.query.get("gender");
        LocalDateTime monthStart = LocalDate.now().withDayOfMonth(1).atStartOfDay();
        LocalDateTime from, to = LocalDateTime.MAX;
        if (winners) {
            LocalDate announced = LocalDate.of(StubServer.parseInt(c.query.get("year"), LocalDate.now().getYear()),
                    Math.min(12, Math.max(1, StubServer.parseInt(c.query.get("month"), 1))), 1);
            from = announced.minusMonths(1).atStartOfDay();
            to = announced.atStartOfDay();
        } else {
            from = c.query.containsKey("top_100") ? LocalDateTime.MIN : monthStart;
        }
        List<Member> chart = chart(gender, from, to, winners);
        List<Member> before = winners ? null : chart(gender, from, LocalDate.now().atStartOfDay(), false);
        int page = Math.max(1, StubServer.parseInt(c.query.get("page"), 1));
        int size = c.query.containsKey("top_100") ? 100 : chart.size();
        List<Member> shown = chart.subList(Math.min(chart.size(), (page - 1) * size), Math.min(chart.size(), page * size));

        long firstVote = (votes.isEmpty() ? started : votes.get(0).date).atZone(ZoneId.systemDefault()).toEpochSecond();
        long timeLeft = LocalDateTime.now().until(monthStart.plusMonths(1), ChronoUnit.SECONDS);
        String media = "http://" + c.host + "/media";
        StringBuilder xml = new StringBuilder("<data><path_config><user_source><photos path=\"" + media
                + "\"/></user_source></path_config><users all_users=\"" + chart.size() + "\" returned_users=\"" + shown.size()
                + "\" time_left=\"" + timeLeft + "\" start_date=\"" + firstVote + "\">");
        for (Member m : shown) {
            int rank = chart.indexOf(m) + 1;
            String attrs = " voting_ranking=\"" + rank + "\"";
            if (winners) {
                attrs += " win_date=\"" + to.toLocalDate().minusDays(1) + "\"";
            } else if (before.contains(m)) {
                attrs += " change=\"" + (before.indexOf(m) + 1 - rank) + "\"";
            }
            xml.append(memberXml(m, attrs, photosXml(m, null)));
        }
        return StubServer.ok(false, xml.append("</users></data>").toString());
    }

    /** The members of the gender (or who gave none), most votes in [from, to) first, then by name. */
    private List<Member> chart(String gender, LocalDateTime from, LocalDateTime to, boolean votedOnly) {
        Map<Long, Integer> count = new ConcurrentHashMap<>();
        for (Vote v : votes) if (!v.date.isBefore(from) && v.date.isBefore(to)) count.merge(v.member, v.amount, Integer::sum);
        List<Member> chart = new ArrayList<>();
        for (Member m : server.members.values()) {
            if (gender != null && m.gender != null && !m.gender.equals(gender)) continue;
            if (!votedOnly || count.containsKey(m.id)) chart.add(m);
        }
        chart.sort(Comparator.comparing((Member m) -> -count.getOrDefault(m.id, 0)).thenComparing(m -> m.username.toLowerCase()));
        return chart;
    }

    /**
     * Gives mem_id this many votes (a tier of config/votes), paid from the voter's wallet. Status 1
     * with a new nonce for the next vote; 0 for no such member, oneself, an unknown tier, too few
     * points or a nonce already spent.
     */
    private Reply vote(Call c) {
        Member me = server.sessions.get(c.key);
        if (me == null) return StubServer.unauthorised(false);
        long id = StubServer.parseInt(c.query.getOrDefault("mem_id", ""), 0);
        Member target = server.members.values().stream().filter(m -> m.id == id).findFirst().orElse(null);
        int amount = StubServer.parseInt(c.query.getOrDefault("votes", ""), 0);
        int points = StubServer.votePoints(amount);
        String cnonce = c.query.get("cnonce");
        String refusal = target == null ? "No such member" : target == me ? "You can't vote for yourself"
                : points < 0 ? "No such vote" : me.balance < points ? "You need " + points + " points for these votes"
                : cnonce != null && !spent.add(cnonce) ? "This vote was already counted" : null;
        if (refusal != null) return StubServer.ok(false, "<response status=\"0\" message=\"" + StubServer.esc(refusal) + "\"/>");
        me.balance -= points;
        Vote v = new Vote();
        v.voter = me.id;
        v.member = id;
        v.amount = amount;
        votes.add(v);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        return StubServer.ok(false, "<response status=\"1\" message=\"" + amount + " votes for " + StubServer.esc(target.username)
                + "\"><vote nonce=\"" + nonce + "\"/></response>");
    }

    // ------------------------------------------------------------------ members in lists

    /**
     * A live-chat host (BrowseArea's operators) is marked as an operator on the phone: its media come
     * from operator_source. The tablet's parser reads no operator_source, so there a host's items
     * come as a member's, from the member streams.
     */
    private String operator(Member m, boolean tablet) {
        return " is_operator=\"" + (!tablet && server.area(BrowseArea.class).hosts.contains(m.id) ? 1 : 0) + "\"";
    }

    /** Another member as a list shows it: no e-mail or wallet. */
    private String memberXml(Member m, String attrs, String children) {
        return "<user id=\"" + m.id + "\" profilename=\"" + StubServer.esc(m.username) + "\" age=\""
                + Period.between(m.birthday, LocalDate.now()).getYears() + "\" birthday=\"" + m.birthday + "\" gender=\""
                + (m.gender == null ? "" : m.gender) + "\" country=\"" + StubServer.esc(m.country) + "\"" + server.standing(m)
                + attrs + ">" + children + "</user>";
    }

    /** The photo (or else the member's main public photo) in every size; nothing without one. */
    private static String photosXml(Member m, String photo) {
        if (photo == null) {
            photo = m.photos.stream().filter(p -> !p.isPrivate).map(p -> p.path).findFirst().orElse(null);
            if (photo == null) return "";
        }
        String p = StubServer.esc(photo);
        return "<photos small=\"" + p + "\" medium=\"" + p + "\" large=\"" + p + "\" extra_large=\"" + p + "\"/>";
    }
}
