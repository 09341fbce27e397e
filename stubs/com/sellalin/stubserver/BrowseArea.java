/*
 * Stand-in for the back end's browse requests: the member lists of the browse tabs (phone
 * users/browse with the filter's parameters, tablet users/<page>[/<lat>/<lon>]?filterBy=), name search,
 * the filter's countries and cities, location updates, the map's bubbles and the members near a point,
 * hotlist add and remove, reporting a member, a member's private photos and videos once shared, and
 * the drawer's status (mypage/status, in StubServer). Every list is computed from the members the
 * server holds: registered, logged in, located, uploaded.
 */
package com.sellalin.stubserver;

import com.sellalin.stubserver.StubServer.Call;
import com.sellalin.stubserver.StubServer.Media;
import com.sellalin.stubserver.StubServer.Member;
import com.sellalin.stubserver.StubServer.Reply;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static com.sellalin.stubserver.StubServer.esc;
import static com.sellalin.stubserver.StubServer.ok;
import static com.sellalin.stubserver.StubServer.parseInt;

public class BrowseArea implements StubServer.Area {

    /** Members a page of a browse list holds. */
    private static final int PAGE = 20;
    /** How far (km) from a map point its members are. */
    private static final double NEAR_TARGET_KM = 25;

    private final StubServer server;
    /** Members who host live chat (operators), by id. */
    final List<Long> hosts = new CopyOnWriteArrayList<>();
    /** Reports: the reporter's id, the reported member's id and the message. */
    final List<String[]> reports = new CopyOnWriteArrayList<>();

    BrowseArea(StubServer server) {
        this.server = server;
    }

    /** A test's own call: the member has unseen messages and flash chats (as the messages areas count them). */
    public void unread(String username, int messages, int flashChats) {
        Member m = server.members.get(username.toLowerCase());
        m.unreadMessages = messages;
        m.unreadFlashChats = flashChats;
    }

    /** A test's own call: the member hosts live chat (an operator in the lists, on duty for calls). */
    public void host(String username) {
        Member m = server.members.get(username.toLowerCase());
        hosts.add(m.id);
        m.profile.put("mobile", String.valueOf(m.id)); // the line it takes calls on, its own profile's personal number
    }

    /**
     * A test's own call, standing for the member's upload from another device (the upload requests are
     * the profile area's): keeps the bytes as a photo or video, public or private; returns its path under /media/.
     */
    public String upload(String username, boolean video, byte[] bytes, boolean isPrivate) {
        Member m = server.members.get(username.toLowerCase());
        Media media = new Media();
        media.id = server.nextId.getAndIncrement();
        media.path = server.store(video ? "video" : "photos", bytes, video ? "mp4" : "png");
        media.isPrivate = isPrivate;
        (video ? m.videos : m.photos).add(media);
        return media.path;
    }

    /** What members reported of this one: the messages. */
    public List<String> reportsOf(String username) {
        long id = server.members.get(username.toLowerCase()).id;
        return reports.stream().filter(r -> r[1].equals(String.valueOf(id))).map(r -> r[2]).collect(Collectors.toList());
    }

    @Override
    public Reply route(Call c) throws Exception {
        String[] p = c.rest.split("/");
        boolean users = p[0].equals("users") && p.length > 1;
        if (!(users && (p[1].equals("browse") || p[1].equals("search") || p[1].matches("\\d+") || p[1].equals("near_target")))
                && !c.rest.equals("utilities/countries") && !c.rest.equals("utilities/cities")
                && !c.rest.equals("mypage/edit/location") && !c.rest.startsWith("edit_profile/location/")
                && !c.rest.startsWith("bubbles/") && !(c.rest.equals("mypage/hotlist") && (c.query.containsKey("add") || c.query.containsKey("remove")))
                && !c.rest.startsWith("hotlist/add/") && !c.rest.startsWith("hotlist/remove/")
                && !c.rest.equals("utilities/report/user") && !c.rest.equals("user/report")
                && !c.rest.startsWith("user/private_sharing/")) {
            return null;
        }
        boolean tablet = server.tablet(c);
        Member me = server.sessions.get(c.key);
        if (me == null) return StubServer.unauthorised(tablet);
        me.lastSeen = java.time.LocalDateTime.now();
        if (users && p[1].equals("browse")) return browse(c, me, tablet);
        if (users && p[1].equals("search")) return search(c, me, tablet);
        if (users && p[1].equals("near_target")) return nearTarget(c, me, tablet, Double.parseDouble(p[3]), Double.parseDouble(p[4]));
        if (users) return tabletPage(c, me, tablet, p);
        if (p[0].equals("utilities") && p[1].equals("countries")) return countries(tablet);
        if (p[0].equals("utilities") && p[1].equals("cities")) return cities(c, tablet);
        if (c.rest.equals("mypage/edit/location")) return location(me, tablet, c.query.get("latitude"), c.query.get("longitude"));
        if (p[0].equals("edit_profile")) return location(me, tablet, p[2], p.length > 3 ? p[3] : null);
        if (p[0].equals("bubbles")) return bubbles(c, me, tablet, p);
        if (p[0].equals("mypage")) return hotlist(me, tablet, c.query.containsKey("add"), c.query.getOrDefault("add", c.query.get("remove")));
        if (p[0].equals("hotlist")) return hotlist(me, tablet, p[1].equals("add"), p.length > 2 ? p[2] : "");
        if (p[1].equals("report")) return report(c, me, tablet);
        return privateAlbum(c, me, tablet, p);
    }

    // ------------------------------------------------------------------ lists

    /** Phone: users/browse?page=N and the filter's parameters (UserFilterModel.toString). */
    private Reply browse(Call c, Member me, boolean tablet) {
        Map<String, String> q = c.query;
        List<Member> list = new ArrayList<>(server.members.values());
        String name = q.get("profilename");
        if (name != null) list.removeIf(m -> !m.username.toLowerCase().contains(name.trim().toLowerCase()));
        if (q.containsKey("show")) {
            String show = q.get("show");
            if (show.equals("u")) list.removeIf(m -> hosts.contains(m.id));
            else if (show.equals("o")) list.removeIf(m -> !hosts.contains(m.id));
        }
        if (q.containsKey("g") && !q.get("g").isEmpty()) list.removeIf(m -> !q.get("g").equals(m.gender));
        if (q.containsKey("age_from")) list.removeIf(m -> age(m) < parseInt(q.get("age_from"), 0));
        if (q.containsKey("age_to")) list.removeIf(m -> age(m) > parseInt(q.get("age_to"), 200));
        if ("1".equals(q.get("online"))) list.removeIf(m -> !server.online(m));
        if ("1".equals(q.get("with_photo"))) list.removeIf(m -> publicMedia(m.photos) == null);
        if ("1".equals(q.get("with_video"))) list.removeIf(m -> publicMedia(m.videos) == null);
        if ("1".equals(q.get("with_audio"))) list.removeIf(m -> m.audio == null);
        if (q.containsKey("last_login_timestamp")) {
            long seconds = parseInt(q.get("last_login_timestamp"), Integer.MAX_VALUE);
            list.removeIf(m -> m.lastSeen.isBefore(java.time.LocalDateTime.now().minusSeconds(seconds)));
        }
        if (q.containsKey("country_code")) list.removeIf(m -> !q.get("country_code").equalsIgnoreCase(m.country));
        if (q.containsKey("city_id")) list.removeIf(m -> !q.get("city_id").equals(String.valueOf(cityId(m))));
        Double lat = null, lon = null;
        if ("1".equals(q.get("nearby")) && q.containsKey("y") && q.containsKey("x")) {
            lat = Double.valueOf(q.get("y"));
            lon = Double.valueOf(q.get("x"));
            final double la = lat, lo = lon;
            list.removeIf(m -> m.latitude == null);
            list.sort(Comparator.comparingDouble(m -> km(la, lo, m.latitude, m.longitude)));
            int limit = parseInt(q.getOrDefault("nearby_limit", ""), 0);
            if (limit > 0 && list.size() > limit) list = new ArrayList<>(list.subList(0, limit));
        } else {
            list.sort(order(q));
        }
        return page(c, me, tablet, list, parseInt(q.getOrDefault("page", "1"), 1), PAGE, lat, lon);
    }

    /** The order the request asks for: newest first, voicemail (hosts) first, online and last login first; else by name. */
    private Comparator<Member> order(Map<String, String> q) {
        Comparator<Member> by = Comparator.comparing(m -> m.username.toLowerCase());
        if ("1".equals(q.get("login_first"))) by = Comparator.comparing((Member m) -> m.lastSeen).reversed().thenComparing(by);
        if ("1".equals(q.get("online_first"))) by = Comparator.comparing((Member m) -> !server.online(m)).thenComparing(by);
        if ("1".equals(q.get("voicemail_first"))) by = Comparator.comparing((Member m) -> m.audio == null).thenComparing(by);
        if ("1".equals(q.get("new_first"))) by = Comparator.comparing((Member m) -> m.joined).reversed().thenComparing(by);
        return by;
    }

    /** Tablet: users/<page>[/<lat>/<lon>]?filterBy= 1 with photo first, 2 online first, 3 taking calls first, 4 nearest first. */
    private Reply tabletPage(Call c, Member me, boolean tablet, String[] p) {
        Double lat = p.length > 3 ? Double.valueOf(p[2]) : me.latitude, lon = p.length > 3 ? Double.valueOf(p[3]) : me.longitude;
        List<Member> list = new ArrayList<>(server.members.values());
        Comparator<Member> by = Comparator.comparing(m -> m.username.toLowerCase());
        String filterBy = c.query.getOrDefault("filterBy", "4");
        if (filterBy.equals("1")) by = Comparator.comparing((Member m) -> publicMedia(m.photos) == null).thenComparing(by);
        else if (filterBy.equals("2")) by = Comparator.comparing((Member m) -> !server.online(m)).thenComparing(by);
        else if (filterBy.equals("3")) by = Comparator.comparing((Member m) -> !hosts.contains(m.id)).thenComparing(by);
        else if (lat != null && lon != null) {
            final double la = lat, lo = lon;
            by = Comparator.comparingDouble((Member m) -> m.latitude == null ? Double.MAX_VALUE : km(la, lo, m.latitude, m.longitude)).thenComparing(by);
        }
        list.sort(by);
        return page(c, me, tablet, list, parseInt(p[1], 1), PAGE, lat, lon);
    }

    /** users/search/?profilename=&page=&limit= (tablet): the members whose name holds the text. */
    private Reply search(Call c, Member me, boolean tablet) {
        String name = c.query.getOrDefault("profilename", "").trim().toLowerCase();
        List<Member> list = server.members.values().stream().filter(m -> m.username.toLowerCase().contains(name))
                .sorted(Comparator.comparing(m -> m.username.toLowerCase())).collect(Collectors.toList());
        return page(c, me, tablet, list, parseInt(c.query.getOrDefault("page", "1"), 1),
                Math.max(1, parseInt(c.query.getOrDefault("limit", ""), PAGE)), me.latitude, me.longitude);
    }

    /** users/near_target/1/<lat>/<lon>: the located members near the point, nearest first. */
    private Reply nearTarget(Call c, Member me, boolean tablet, double lat, double lon) {
        List<Member> list = server.members.values().stream()
                .filter(m -> m.latitude != null && km(lat, lon, m.latitude, m.longitude) <= NEAR_TARGET_KM)
                .sorted(Comparator.comparingDouble((Member m) -> km(lat, lon, m.latitude, m.longitude)).thenComparing(m -> m.username.toLowerCase()))
                .collect(Collectors.toList());
        return page(c, me, tablet, list, 1, list.size(), lat, lon);
    }

    /** One page of the list: <users all_users returned_users>, the hosts among them also under <operators>. */
    private Reply page(Call c, Member me, boolean tablet, List<Member> list, int page, int size, Double lat, Double lon) {
        int from = Math.min(list.size(), Math.max(0, (page - 1) * size));
        List<Member> shown = list.subList(from, Math.min(list.size(), from + size));
        StringBuilder xml = new StringBuilder(data(c)).append("<users all_users=\"").append(list.size())
                .append("\" returned_users=\"").append(shown.size()).append("\">");
        for (Member m : shown) xml.append(memberXml("user", m, me, lat, lon));
        List<Member> operators = shown.stream().filter(m -> hosts.contains(m.id)).collect(Collectors.toList());
        xml.append("</users><operators all_operators=\"").append(list.stream().filter(m -> hosts.contains(m.id)).count())
                .append("\" returned_operators=\"").append(operators.size()).append("\">");
        for (Member m : operators) xml.append(memberXml("operator", m, me, lat, lon));
        return ok(tablet, xml.append("</operators></data>").toString());
    }

    /** The opening <data> with the media paths (a media path is "<folder>/<file>" under /media). */
    static String data(Call c) {
        String media = "http://" + c.host + "/media";
        return "<data path_photos=\"" + media + "\" path_audios=\"" + media + "\" query=\"\" response=\"\"><vod_stream video_progressive=\""
                + media + "/\" video_iphone_file=\"" + media + "/\" video_messages_progressive=\"" + media + "/\"/>";
    }

    /**
     * Another member as a list shows it: no email or wallet; location and distance once located; the
     * main public photo, video and audio; the private album's counts and whether the viewer is let in.
     */
    String memberXml(String tag, Member m, Member viewer, Double lat, Double lon) {
        StringBuilder xml = new StringBuilder("<").append(tag).append(" id=\"").append(m.id).append("\" profilename=\"")
                .append(esc(m.username)).append("\" age=\"").append(age(m)).append("\" gender=\"")
                .append(m.gender == null ? "" : m.gender).append("\" country=\"").append(esc(m.country))
                .append("\" location=\"").append(esc(countryName(m.country))).append("\"").append(server.standing(m))
                .append(" is_operator=\"").append(hosts.contains(m.id) ? 1 : 0).append("\"");
        // a host's live code and the line it takes calls on (PhoneArea: its telephony account, the member id)
        if (hosts.contains(m.id)) xml.append(" operator_live_code=\"").append(m.id).append("\" mobile=\"").append(m.id).append("\"");
        if (m.latitude != null) {
            xml.append(" latitude=\"").append(m.latitude).append("\" longitude=\"").append(m.longitude).append("\"");
            if (lat != null && lon != null) xml.append(" distance=\"").append(Math.round(km(lat, lon, m.latitude, m.longitude))).append(" km\"");
        }
        xml.append(">");
        Media photo = publicMedia(m.photos);
        if (photo != null) {
            xml.append("<photos small=\"").append(photo.path).append("\" medium=\"").append(photo.path).append("\" large=\"")
                    .append(photo.path).append("\" extra_large=\"").append(photo.path).append("\"/>");
        }
        Media video = publicMedia(m.videos);
        if (video != null) xml.append("<video date=\"").append(video.date.format(StubServer.DATE_TIME)).append("\" path=\"").append(video.path).append("\"/>");
        if (m.audio != null) xml.append("<audio date=\"").append(m.audio.date.format(StubServer.DATE_TIME)).append("\" path=\"").append(m.audio.path).append("\"/>");
        xml.append("<private_gallery photos=\"").append(m.photos.stream().filter(x -> x.isPrivate).count()).append("\" videos=\"")
                .append(m.videos.stream().filter(x -> x.isPrivate).count()).append("\" unlocked=\"")
                .append(m.sharedWith.contains(viewer.id) ? 1 : 0).append("\"/>");
        return xml.append("</").append(tag).append(">").toString();
    }

    // ------------------------------------------------------------------ filter lists

    /** utilities/countries: the countries the members come from, by name. */
    private Reply countries(boolean tablet) {
        Map<String, String> names = new TreeMap<>();
        for (Member m : server.members.values()) if (m.country != null && m.country.length() == 2) names.put(countryName(m.country), m.country);
        StringBuilder xml = new StringBuilder("<countries>");
        names.forEach((name, code) -> xml.append("<country code=\"").append(code.toLowerCase()).append("\">").append(esc(name)).append("</country>"));
        return ok(tablet, xml.append("</countries>").toString());
    }

    /** utilities/cities?country_code=: the places the country's located members are at (a city per whole degree). */
    private Reply cities(Call c, boolean tablet) {
        String code = c.query.getOrDefault("country_code", "");
        Map<Long, String> cities = new TreeMap<>();
        for (Member m : server.members.values()) {
            if (m.latitude != null && code.equalsIgnoreCase(m.country)) {
                cities.put(cityId(m), Math.round(m.latitude) + "°, " + Math.round(m.longitude) + "°");
            }
        }
        StringBuilder xml = new StringBuilder("<cities>");
        cities.forEach((id, name) -> xml.append("<city id=\"").append(id).append("\">").append(esc(name)).append("</city>"));
        return ok(tablet, xml.append("</cities>").toString());
    }

    private static long cityId(Member m) {
        return m.latitude == null ? 0 : (Math.round(m.latitude) + 90) * 1000 + Math.round(m.longitude) + 180;
    }

    // ------------------------------------------------------------------ location and map

    /** mypage/edit/location?latitude=&longitude= / edit_profile/location/<lat>/<lng>: kept for nearby and distance. */
    private Reply location(Member me, boolean tablet, String lat, String lon) {
        try {
            double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
            if (Math.abs(la) > 90 || Math.abs(lo) > 180) throw new NumberFormatException();
            me.latitude = la;
            me.longitude = lo;
            return ok(tablet, "<response status=\"1\" message=\"\"/>");
        } catch (RuntimeException e) {
            return ok(tablet, "<response status=\"0\" message=\"No such place\"/>");
        }
    }

    /**
     * bubbles/<lat>/<lon>/<zoom>/<km>: the located members within km of the point, a member alone in
     * its cell as itself, two or more as a bubble of their number (a cell is a tenth of km square).
     */
    private Reply bubbles(Call c, Member me, boolean tablet, String[] p) {
        double lat = Double.parseDouble(p[1]), lon = Double.parseDouble(p[2]), km = p.length > 4 ? Double.parseDouble(p[4]) : 50;
        double cell = Math.max(km / 10, 0.01) / 111.0;
        Map<String, List<Member>> cells = new TreeMap<>();
        for (Member m : server.members.values()) {
            if (m.latitude == null || km(lat, lon, m.latitude, m.longitude) > km) continue;
            cells.computeIfAbsent(Math.floor(m.latitude / cell) + "/" + Math.floor(m.longitude / cell), k -> new ArrayList<>()).add(m);
        }
        StringBuilder xml = new StringBuilder(data(c)).append("<bubbles>");
        for (List<Member> in : cells.values()) {
            if (in.size() == 1) {
                Member m = in.get(0);
                xml.append("<item type=\"user\" num=\"1\" lat=\"").append(m.latitude).append("\" lon=\"").append(m.longitude).append("\">")
                        .append(memberXml("details", m, me, lat, lon)).append("</item>");
            } else {
                double la = in.stream().mapToDouble(m -> m.latitude).average().orElse(lat);
                double lo = in.stream().mapToDouble(m -> m.longitude).average().orElse(lon);
                xml.append("<item type=\"bubble\" num=\"").append(in.size()).append("\" lat=\"").append(la).append("\" lon=\"").append(lo).append("\"/>");
            }
        }
        return ok(tablet, xml.append("</bubbles></data>").toString());
    }

    // ------------------------------------------------------------------ a member

    /** mypage/hotlist?add=|remove=<id> (phone) / hotlist/add|remove/<id> (tablet): status 1 done, 0 no such member. */
    private Reply hotlist(Member me, boolean tablet, boolean add, String id) {
        Member other = byId(id);
        if (other == null || other == me) return ok(tablet, "<response status=\"0\" message=\"No such member\"/>");
        synchronized (me.hotlist) {
            if (add && !me.hotlist.contains(other.id)) me.hotlist.add(other.id);
            if (!add) me.hotlist.remove(other.id);
        }
        return ok(tablet, "<response status=\"1\" message=\"\"/>");
    }

    /**
     * POST utilities/report/user (mem_id, message; read bare on both screens) or user/report (the phone's
     * conversation, in the phone dialect): kept; status 1.
     */
    private Reply report(Call c, Member me, boolean tablet) {
        Map<String, String> f = c.form.isEmpty() ? c.query : c.form;
        boolean bare = tablet || c.rest.equals("utilities/report/user");
        Member other = byId(f.getOrDefault("mem_id", ""));
        if (other == null) return ok(bare, "<response status=\"0\" message=\"No such member\"/>");
        reports.add(new String[] { String.valueOf(me.id), String.valueOf(other.id), f.getOrDefault("message", "") });
        return ok(bare, "<response status=\"1\" message=\"\"/>");
    }

    /** user/private_sharing/photos|videos/<id>: the member's private album, for a member it is shared with. */
    private Reply privateAlbum(Call c, Member me, boolean tablet, String[] p) {
        Member owner = p.length > 3 ? byId(p[3]) : null;
        if (owner == null || !(p[2].equals("photos") || p[2].equals("videos"))) return new Reply(404, "");
        if (owner != me && !owner.sharedWith.contains(me.id)) {
            return ok(true, "<error id=\"ACCESS_DENIED\" message=\"This album is not shared with you\"/>");
        }
        boolean photos = p[2].equals("photos");
        List<Media> album = (photos ? owner.photos : owner.videos).stream().filter(m -> m.isPrivate).collect(Collectors.toList());
        // the album's readers join path_photos and a photo's path with nothing between
        StringBuilder xml = new StringBuilder(data(c).replaceFirst("path_photos=\"([^\"]*)\"", "path_photos=\"$1/\""));
        String all = String.valueOf(album.size());
        // the owner's own album: the slots a basic member may fill, and a VIP member
        String max = owner != me ? all : "" + (photos ? ProfileArea.MAX_PRIVATE_PHOTOS : ProfileArea.MAX_PRIVATE_VIDEOS);
        String vip = owner != me ? "0" : "" + (photos ? ProfileArea.MAX_VIP_PHOTOS : ProfileArea.MAX_VIP_VIDEOS);
        xml.append(photos ? "<photos album_id=\"" + owner.id + "\" all_photos=\"" + all + "\" max_photos=\"" + max + "\" all_vip_photos=\"" + vip + "\">"
                : "<videos album_id=\"" + owner.id + "\" max_videos=\"" + max + "\" all_videos=\"" + all + "\" all_vip_videos=\"" + vip + "\">");
        for (Media m : album) {
            if (photos) {
                xml.append("<photo id=\"").append(m.id).append("\" small=\"").append(m.path).append("\" medium=\"").append(m.path)
                        .append("\" large=\"").append(m.path).append("\" extra_large=\"").append(m.path).append("\"/>");
            } else {
                xml.append("<video video_id=\"").append(m.id).append("\" album_id=\"").append(owner.id).append("\" date=\"")
                        .append(m.date.format(StubServer.DATE_TIME)).append("\" path=\"").append(m.path).append("\" converted=\"1\"/>");
            }
        }
        return ok(true, xml.append(photos ? "</photos>" : "</videos>").append("</data>").toString());
    }

    // ------------------------------------------------------------------ helpers

    private Member byId(String id) {
        return server.members.values().stream().filter(m -> String.valueOf(m.id).equals(id)).findFirst().orElse(null);
    }

    private static int age(Member m) {
        return m.birthday == null ? 0 : Period.between(m.birthday, LocalDate.now()).getYears();
    }

    private static Media publicMedia(List<Media> media) {
        return media.stream().filter(m -> !m.isPrivate).findFirst().orElse(null);
    }

    private static String countryName(String code) {
        String name = code == null ? "" : new Locale("", code).getDisplayCountry(Locale.ENGLISH);
        return name.isEmpty() || name.equalsIgnoreCase(code) ? String.valueOf(code) : name;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
