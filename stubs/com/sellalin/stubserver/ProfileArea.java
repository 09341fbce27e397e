/*
 * Stand-in for the back end's own-profile requests (the part of the server that R.string.base_url
 * names for a member's own page): the profile fields (mypage/edit/profile, edit_profile/personal),
 * the profile document (user/<id>, tablet: the own one, and another member's as My albums opens
 * it), the photo gallery (list, upload, set as main, delete, and the private album's uploads and
 * deletes), the main and private videos, the audio
 * greeting, and the tablet's profile settings (edit_profile/share_location, edit_profile/update,
 * user/edit/change_password). Uploads are kept with StubServer.store in the member's photos,
 * videos and audio, which the user XML hands out to every reader.
 */
package com.sellalin.stubserver;

import com.sellalin.stubserver.StubServer.Call;
import com.sellalin.stubserver.StubServer.Media;
import com.sellalin.stubserver.StubServer.Member;
import com.sellalin.stubserver.StubServer.Reply;

import java.time.LocalDate;
import java.time.Period;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class ProfileArea implements StubServer.Area {

    /** Public photos a profile may have, and private ones for a basic and for a VIP member. */
    static final int MAX_PHOTOS = 6, MAX_PRIVATE_PHOTOS = 3, MAX_VIP_PHOTOS = 24;
    /** Private videos a basic and a VIP member may have. */
    static final int MAX_PRIVATE_VIDEOS = 1, MAX_VIP_VIDEOS = 5;

    /** The options the config's profile_settings offers (StubServer.PROFILE_OPTIONS), by field. */
    private static final Map<String, List<String>> OPTIONS = Map.of(
            "build", List.of("slim", "average", "athletic", "muscular", "large"),
            "ethnic", List.of("asian", "black", "latino", "middle eastern", "mixed", "white", "other"),
            "body_hair", List.of("smooth", "some", "hairy"),
            "facial_hair", List.of("clean shaven", "stubble", "moustache", "beard"));

    private final StubServer server;

    ProfileArea(StubServer server) {
        this.server = server;
    }

    @Override
    public Reply route(Call c) throws Exception {
        String r = c.rest;
        boolean phone = r.startsWith("mypage/edit/"), tablet = r.startsWith("edit_profile/");
        if (r.equals("edit_profile/location") || r.startsWith("edit_profile/location/") || r.startsWith("edit_profile/shout")
                || r.startsWith("mypage/edit/location") || r.startsWith("mypage/edit/shout")) {
            return null; // location (browse) and shout (buzz)
        }
        // a member's profile document: the tablet's user/<id>, the phone's users/details?User=<id>
        boolean details = r.equals("users/details"), own = r.matches("user/\\d+") || details;
        boolean shared = r.startsWith("mypage/private/") || r.equals("user/edit/change_password");
        if (!phone && !tablet && !own && !shared) return null;
        boolean dialect = tablet || own || (shared && server.tablet(c));
        Member m = server.sessions.get(c.key);
        if (own) {
            if (m == null) return StubServer.unauthorised(!details);
            long id = details ? StubServer.parseInt(c.query.getOrDefault("User", ""), 0) : Long.parseLong(r.substring(5));
            if (id != m.id || details) {
                // another member's profile (My albums, a push's member): as the lists show it, with the private album's lock for the viewer
                Member other = server.members.values().stream().filter(o -> o.id == id).findFirst().orElse(null);
                if (other == null) return StubServer.ok(!details, "<error id=\"NO_SUCH_USER\" message=\"No such member\"/>");
                return StubServer.ok(!details, BrowseArea.data(c) + server.area(BrowseArea.class).memberXml("user", other, m, null, null) + "</data>");
            }
            return StubServer.ok(true, "<data path_photos=\"" + photos(c) + "\" path_audios=\"" + media(c) + "audio/\">"
                    + "<vod_stream video_progressive=\"" + media(c) + "video/\" video_iphone_file=\"" + media(c) + "video/\"/>"
                    + StubServer.userXml(m) + "</data>");
        }
        if (m == null) return StubServer.unauthorised(dialect);
        switch (r) {
            case "mypage/edit/gallery/list": return StubServer.ok(false, galleryXml(m));
            case "edit_profile/gallery": return StubServer.ok(true, "<data path_photos=\"" + photos(c) + "\">" + galleryXml(m) + "</data>");
            case "mypage/edit/photo":
            case "edit_profile/gallery/add": return addPhoto(c, m, false, dialect);
            case "mypage/private/photos/add": return addPhoto(c, m, true, dialect);
            case "mypage/private/photos/delete": return delete(m.photos, c.query.getOrDefault("ids", ""), true, dialect);
            case "mypage/private/videos/delete": return delete(m.videos, c.query.getOrDefault("ids", ""), true, dialect);
            case "mypage/edit/video":
            case "edit_profile/video": return addVideo(c, m, false, dialect);
            case "mypage/private/videos/add": return addVideo(c, m, true, dialect);
            case "mypage/edit/audio":
            case "edit_profile/audio": return addAudio(c, m, dialect);
            case "mypage/edit/profile":
            case "edit_profile/personal": return personal(c, m, dialect);
            case "edit_profile/share_location": return shareLocation(c, m);
            case "edit_profile/update": return update(c, m);
            case "user/edit/change_password": return changePassword(c, m, dialect);
            default:
        }
        String[] seg = r.split("/");
        if (r.matches("(mypage/edit|edit_profile)/gallery/set_as_main/\\d+")) return setMain(m, Long.parseLong(seg[seg.length - 1]), dialect);
        if (r.matches("(mypage/edit|edit_profile)/gallery/delete/[\\d,]+")) return delete(m.photos, seg[seg.length - 1], false, dialect);
        return null;
    }

    private static String media(Call c) {
        return "http://" + c.host + "/media/";
    }

    private static String photos(Call c) {
        return media(c) + "photos/";
    }

    private static String answer(int status, String message) {
        return "<response status=\"" + status + "\" message=\"" + StubServer.esc(message) + "\"/>";
    }

    /** The file name of a stored path, as the app joins it to the folder URL. */
    private static String file(Media media) {
        return media.path.substring(media.path.indexOf('/') + 1);
    }

    private static List<Media> of(List<Media> list, boolean isPrivate) {
        return list.stream().filter(p -> p.isPrivate == isPrivate).collect(Collectors.toList());
    }

    /** The member's public photos, the main one first. */
    private static String galleryXml(Member m) {
        List<Media> photos = of(m.photos, false);
        StringBuilder xml = new StringBuilder("<my_photos max_photos=\"" + MAX_PHOTOS + "\" all_photos=\"" + photos.size()
                + "\" in_moderation=\"0\">");
        for (Media p : photos) {
            String f = file(p);
            xml.append("<photo id=\"").append(p.id).append("\" main=\"").append(p == photos.get(0) ? 1 : 0)
                    .append("\" approved=\"1\" small=\"").append(f).append("\" medium=\"").append(f).append("\" large=\"")
                    .append(f).append("\" extra_large=\"").append(f).append("\"/>");
        }
        return xml.append("</my_photos>").toString();
    }

    /** The attributes of the member's own profile fields and its media, after the attributes of a user element. */
    static String profileXml(Member m) {
        StringBuilder xml = new StringBuilder();
        // the option fields are there, empty, until the member chooses one
        for (String name : OPTIONS.keySet()) {
            if (!m.profile.containsKey(name)) xml.append(' ').append(name).append("=\"\"");
        }
        m.profile.forEach((name, value) -> {
            if (!name.equals("sms_marketing_allowed")) xml.append(' ').append(name).append("=\"").append(StubServer.esc(value)).append('"');
        });
        xml.append('>');
        List<Media> photos = of(m.photos, false), videos = of(m.videos, false);
        if (!photos.isEmpty()) {
            String f = file(photos.get(0));
            xml.append("<photos small=\"").append(f).append("\" medium=\"").append(f).append("\" large=\"").append(f)
                    .append("\" extra_large=\"").append(f).append("\"/>");
        }
        if (!videos.isEmpty()) {
            xml.append("<video date=\"").append(videos.get(0).date.format(StubServer.DATE_TIME)).append("\" path=\"")
                    .append(file(videos.get(0))).append("\"/>");
        }
        if (m.audio != null) {
            xml.append("<audio date=\"").append(m.audio.date.format(StubServer.DATE_TIME)).append("\" path=\"")
                    .append(file(m.audio)).append("\"/>");
        }
        if (m.shout != null) xml.append(StubServer.shoutXml(m));
        return xml.toString();
    }

    private Media keep(String folder, byte[] bytes, String ext, boolean isPrivate) {
        Media media = new Media();
        media.id = server.nextId.getAndIncrement();
        media.path = server.store(folder, bytes, ext);
        media.isPrivate = isPrivate;
        return media;
    }

    /** The one file part of an upload, or null. */
    private static byte[] upload(Call c, String part) {
        byte[] bytes = c.files.get(part);
        return bytes == null || bytes.length == 0 ? null : bytes;
    }

    private Reply addPhoto(Call c, Member m, boolean isPrivate, boolean tablet) {
        byte[] bytes = upload(c, "photo");
        if (bytes == null) return StubServer.ok(tablet, answer(0, "No photo came with the upload"));
        boolean jpeg = bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        boolean png = bytes.length > 4 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        if (!jpeg && !png) return StubServer.ok(tablet, answer(0, "This file is not a photo"));
        int max = !isPrivate ? MAX_PHOTOS : m.premium ? MAX_VIP_PHOTOS : MAX_PRIVATE_PHOTOS;
        if (of(m.photos, isPrivate).size() >= max) {
            return StubServer.ok(tablet, answer(0, "You have " + max + " photos there already: delete one first"));
        }
        m.photos.add(keep("photos", bytes, jpeg ? "jpg" : "png", isPrivate));
        return StubServer.ok(tablet, answer(1, "Your photo is uploaded"));
    }

    /** The photo becomes the main one: first of the list. */
    private Reply setMain(Member m, long id, boolean tablet) {
        for (Media p : m.photos) {
            if (p.id == id && !p.isPrivate) {
                m.photos.remove(p);
                m.photos.add(0, p);
                return StubServer.ok(tablet, answer(1, "This is your main photo now"));
            }
        }
        return StubServer.ok(tablet, answer(0, "No such photo"));
    }

    /** Deletes the member's files of these ids (all of them, or none when one is not the member's). */
    private Reply delete(List<Media> list, String ids, boolean isPrivate, boolean tablet) {
        List<Media> gone = new java.util.ArrayList<>();
        for (String id : ids.split(",")) {
            Media found = list.stream().filter(p -> String.valueOf(p.id).equals(id.trim()) && p.isPrivate == isPrivate).findFirst().orElse(null);
            if (found == null) return StubServer.ok(tablet, answer(0, "No such file: " + id));
            gone.add(found);
        }
        list.removeAll(gone);
        for (Media p : gone) server.media.remove(p.path);
        return StubServer.ok(tablet, answer(1, gone.size() == 1 ? "Deleted" : gone.size() + " deleted"));
    }

    private Reply addVideo(Call c, Member m, boolean isPrivate, boolean tablet) {
        byte[] bytes = upload(c, "video");
        if (bytes == null) return StubServer.ok(tablet, answer(0, "No video came with the upload"));
        int max = m.premium ? MAX_VIP_VIDEOS : MAX_PRIVATE_VIDEOS;
        if (isPrivate && of(m.videos, true).size() >= max) {
            return StubServer.ok(tablet, answer(0, "You have " + max + " private videos already: delete one first"));
        }
        Media video = keep("video", bytes, "mp4", isPrivate);
        if (isPrivate) m.videos.add(video);
        else m.videos.add(0, video);
        return StubServer.ok(tablet, answer(1, "Your video is uploaded"));
    }

    private Reply addAudio(Call c, Member m, boolean tablet) {
        byte[] bytes = upload(c, "audio");
        if (bytes == null) return StubServer.ok(tablet, answer(0, "No audio came with the upload"));
        Media old = m.audio;
        m.audio = keep("audio", bytes, "mp4", false);
        if (old != null) server.media.remove(old.path);
        return StubServer.ok(tablet, answer(1, "Your audio greeting is uploaded"));
    }

    /**
     * The fields the profile screen sends; all are checked before any is kept. Values the app
     * sends as the text "null" (or empty) leave the field as it was.
     */
    private Reply personal(Call c, Member m, boolean tablet) {
        Map<String, String> q = new LinkedHashMap<>();
        c.query.forEach((k, v) -> {
            if (!v.isEmpty() && !v.equals("null")) q.put(k, v);
        });
        LocalDate birthday = null;
        if (q.containsKey("birthday")) {
            birthday = StubServer.parseDate(q.get("birthday").replace('/', '-'));
            if (birthday == null) return StubServer.ok(tablet, answer(0, "Please enter your date of birth"));
            int age = Period.between(birthday, LocalDate.now()).getYears();
            if (age < 18) return StubServer.ok(tablet, answer(0, "You must be 18 or over"));
            if (age > 99) return StubServer.ok(tablet, answer(0, "Please enter your real date of birth"));
        }
        for (String name : new String[] { "height", "weight", "into", "dc_status", "location_accuracy" }) {
            if (q.containsKey(name) && StubServer.parseInt(q.get(name), -1) < 0) {
                return StubServer.ok(tablet, answer(0, "Please choose your " + name.replace('_', ' ')));
            }
        }
        if (q.containsKey("height") && StubServer.parseInt(q.get("height"), 0) > 250) return StubServer.ok(tablet, answer(0, "Please enter your real height"));
        if (q.containsKey("weight") && StubServer.parseInt(q.get("weight"), 0) > 700) return StubServer.ok(tablet, answer(0, "Please enter your real weight"));
        if (q.containsKey("location_accuracy") && StubServer.parseInt(q.get("location_accuracy"), 0) > 100) return StubServer.ok(tablet, answer(0, "Choose an accuracy up to 100"));
        if (q.containsKey("dc_status") && !q.get("dc_status").matches("[023]")) return StubServer.ok(tablet, answer(0, "Choose off, voicemail or taking calls"));
        for (Map.Entry<String, List<String>> option : OPTIONS.entrySet()) {
            String v = q.get(option.getKey());
            if (v != null && !option.getValue().contains(v)) {
                return StubServer.ok(tablet, answer(0, "Please choose your " + option.getKey().replace('_', ' ') + " from the list"));
            }
        }
        String preference = q.get("gender_preference");
        if (preference != null && !preference.matches("[mf]")) return StubServer.ok(tablet, answer(0, "Please choose male or female"));
        if (birthday != null) m.birthday = birthday;
        if (preference != null) m.genderPreference = preference;
        if (q.containsKey("country_iso2")) m.country = q.get("country_iso2");
        try {
            if (q.containsKey("latitude") && q.containsKey("longitude")) {
                double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
                m.latitude = lat;
                m.longitude = lon;
            }
        } catch (NumberFormatException e) {
            // coordinates the app had not got yet
        }
        for (String name : new String[] { "height", "weight", "into", "dc_status", "build", "ethnic", "body_hair", "facial_hair", "location_accuracy" }) {
            if (q.containsKey(name)) m.profile.put(name, q.get(name));
        }
        if (q.containsKey("current_location")) m.profile.put("current_location", q.get("current_location"));
        return StubServer.ok(tablet, answer(1, "Your profile is updated"));
    }

    /** Shows the member on the map, or not (share=1 or 0); not before the member's location is known. */
    private Reply shareLocation(Call c, Member m) {
        String share = c.form.getOrDefault("share", "");
        if (!share.matches("[01]")) return StubServer.ok(true, answer(0, "Choose yes or no"));
        if (share.equals("1") && m.latitude == null) return StubServer.ok(true, answer(0, "Your location is not known yet"));
        m.profile.put("share_location", share);
        return StubServer.ok(true, answer(1, ""));
    }

    /**
     * A consent (key email, sms or content; val 1 or 0), answered as <update result>. SMS offers
     * need a mobile number, which no member here has set, so saying yes to them is refused.
     */
    private Reply update(Call c, Member m) {
        String key = c.query.getOrDefault("key", ""), val = c.query.getOrDefault("val", "");
        boolean yes = val.equals("1");
        if (!val.matches("[01]") || !key.matches("email|sms|content")) return StubServer.ok(true, "<update result=\"0\"/>");
        if (key.equals("sms") && yes && !m.profile.containsKey("mobile")) return StubServer.ok(true, "<update result=\"0\"/>");
        if (key.equals("email")) m.emailMarketing = yes;
        else if (key.equals("content")) m.contentMarketing = yes;
        else m.profile.put("sms_marketing_allowed", val);
        return StubServer.ok(true, "<update result=\"1\"/>");
    }

    /** The e field (as registration's): old_password, new_password, new_password_repeat. */
    private Reply changePassword(Call c, Member m, boolean tablet) {
        Map<String, String> f = new LinkedHashMap<>();
        try {
            String text = StubServer.decrypt(java.net.URLDecoder.decode(c.form.getOrDefault("e", ""), "UTF-8"), c.release);
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) f.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        } catch (Exception e) {
            return StubServer.ok(tablet, answer(0, "The request could not be read"));
        }
        String fresh = f.getOrDefault("new_password", "");
        if (!m.password.equals(f.get("old_password"))) return StubServer.ok(tablet, answer(0, "Your current password is not right"));
        if (!fresh.equals(f.get("new_password_repeat"))) return StubServer.ok(tablet, answer(0, "The new passwords are not the same"));
        if (fresh.length() < 4) return StubServer.ok(tablet, answer(0, "Please enter a password of 4 characters or more"));
        m.password = fresh;
        return StubServer.ok(tablet, answer(1, "Your password is changed"));
    }
}
