/*
 * Stand-in for the app's back-end server, the service that R.string.base_url names
 * (http://127.0.0.1:18080/<release>app/<family>/<language>/<versioncode>/<bckey>/...), which can't
 * be had. It keeps its members, session tokens and data in memory and computes each reply from
 * what was stored and what the request sends. It speaks both dialects the app uses
 * (SettingsHolder.isTablet): the phone one, each reply inside <response_body status="200">, and
 * the tablet one, bare <data>, <response status message> and <error id message>. The dialect of a
 * request is told by the path (config/initialize or version/, utilities/nas_xml or nas, mypage/config
 * or config, user/registration or user/register, user/logout or logout/) and remembered for its key
 * (the bckey or login token in the URL), so the shared paths (user/login) answer in the same one.
 * Cached feeds (nas, wallet, votes, pages) carry an ETag without '.' and a Cache-Control max-age, and
 * answer 304 to a matching If-None-Match.
 *
 * Alone: mvn -q -B compile && java -cp target/classes com.sellalin.stubserver.StubServer
 * (-Dstubserver.port=18080, -Dstubserver.newestVersion=N, -Dstubserver.minimumVersion=N,
 * -Dstubserver.maintenance=true).
 */
package com.sellalin.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    public static final int DEFAULT_PORT = 18080;

    /** R.string.aes_key / aes_init_vector, and the _dev / _test pairs the "dev." and "test." releases use */
    private static final String[][] AES = {
            { "", "ProdAesKey012345", "ProdAesIv0123456" },
            { "dev.", "DevAesKey0123456", "DevAesIv01234567" },
            { "test.", "TestAesKey012345", "TestAesIv0123456" } };

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Free text messages a day that a basic member's limits allow. */
    static final int FREE_MESSAGES_A_DAY = 5;

    /** A member, as registration stores it. */
    static class Member {
        long id;
        String username, password, email, country, gender, genderPreference, deviceId;
        LocalDate birthday;
        boolean emailMarketing, contentMarketing, tablet;
        int balance, freeMessagesUsed;
        final List<Long> hotlist = new ArrayList<>();
        /** Where the member last said it is (null until a location update), and when it joined and was last seen. */
        Double latitude, longitude;
        LocalDateTime joined = LocalDateTime.now(), lastSeen = LocalDateTime.now();
        /** Uploaded photos and videos (main first), and the audio greeting (null until one is uploaded). */
        final List<Media> photos = new CopyOnWriteArrayList<>(), videos = new CopyOnWriteArrayList<>();
        Media audio;
        /** What the member has not seen yet, kept by the messages and flash chat requests. */
        int unreadMessages, unreadFlashChats;
        /** The members this one lets into the private album. */
        final Set<Long> sharedWith = ConcurrentHashMap.newKeySet();
        /** The profile fields the member set (height, build, dc_status, ...), by the user attribute that carries them. */
        final Map<String, String> profile = new ConcurrentHashMap<>();
        /** A premium member (account_type 2): only a store purchase or a test's own call makes one. */
        boolean premium;
        /** The member's shout and when it was posted (null until one is posted). */
        String shout;
        LocalDateTime shoutDate;
        /** The PIN of the member's telephony account (its number is the member id), for calls to the NAS numbers. */
        final int telephonyPin = 1000 + new SecureRandom().nextInt(9000);
    }

    /** An uploaded file of a member's: its id, its path under /media/, private or public, and when it came. */
    static class Media {
        long id;
        String path;
        boolean isPrivate;
        LocalDateTime date = LocalDateTime.now();
    }

    final Map<String, Member> members = new ConcurrentHashMap<>();
    final Map<String, Member> sessions = new ConcurrentHashMap<>();
    final Map<String, Boolean> tabletKeys = new ConcurrentHashMap<>();
    final AtomicLong nextId = new AtomicLong(1001);
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private volatile long lastRequest = System.currentTimeMillis();
    private volatile boolean maintenance = Boolean.getBoolean("stubserver.maintenance");
    private volatile int newestVersion = Integer.getInteger("stubserver.newestVersion", 1);
    private volatile int minimumVersion = Integer.getInteger("stubserver.minimumVersion", 1);

    /** The requests of one part of the app, in a file of their own: route answers null for a path not theirs. */
    interface Area {
        Reply route(Call c) throws Exception;
    }

    private final List<Area> areas = new ArrayList<>();
    {
        areas.add(new VideoArea(this));
        areas.add(new BrowseArea(this));
        areas.add(new ProfileArea(this));
        areas.add(new MessagesArea(this));
        areas.add(new FlashChatArea(this));
        areas.add(new BuzzArea(this));
        areas.add(new PhoneArea(this));
        areas.add(new PaymentArea(this));
    }

    /** Uploaded files by their path under /media/. */
    final Map<String, byte[]> media = new ConcurrentHashMap<>();

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port). */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.getInteger("stubserver.port", DEFAULT_PORT));
        System.out.println("StubServer listening on http://127.0.0.1:" + server.port() + "/");
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Milliseconds since the last request was answered. */
    public long idleMillis() {
        return System.currentTimeMillis() - lastRequest;
    }

    /** With true, the initialise feed is not found (404): the app shows its maintenance screen. */
    public void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** Version codes below newest get an optional upgrade (3), below minimum a mandatory one (5). */
    public void setVersions(int newest, int minimum) {
        newestVersion = newest;
        minimumVersion = minimum;
    }

    /** This server's area of the type, for a test's own calls on it. */
    public <T> T area(Class<T> type) {
        for (Area area : areas) if (type.isInstance(area)) return type.cast(area);
        return null;
    }

    /** A test's own call: gives the member points (no store reaches the purchase path here). */
    public void givePoints(String username, int points) {
        members.get(username.toLowerCase()).balance += points;
    }

    /** Makes the member premium, as a store purchase would (for a test's own call). */
    public void premium(String username) {
        members.get(username.toLowerCase()).premium = true;
    }

    // ------------------------------------------------------------------ requests

    /** One request: the parts of the base URL, the rest of the path and the parameters. */
    static class Call {
        String method, release = "", key = "", rest = "", host;
        int versionCode;
        Map<String, String> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
        /** The files of a multipart body, by part name (their other parts are in form). */
        Map<String, byte[]> files = new LinkedHashMap<>();
        String ifNoneMatch;
    }

    static class Reply {
        int code;
        String body;
        int maxAge = -1;
        String contentType = "text/xml; charset=utf-8";
        /** A media file's bytes, sent instead of body. */
        byte[] bytes;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Call call = new Call();
        try {
            call.method = exchange.getRequestMethod();
            call.host = exchange.getRequestHeaders().getFirst("Host");
            if (call.host == null) call.host = "127.0.0.1:" + port();
            call.ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            parseParams(exchange.getRequestURI().getRawQuery(), call.query);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, type, call);
            else parseParams(new String(body, StandardCharsets.UTF_8), call.form);
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/pages/")) {
                reply = page(path.substring("/pages/".length()));
            } else if (path.endsWith("/notifications/register")) { // the older push registration, beside the base URL
                call.rest = "notifications/register";
                reply = route(call);
            } else if (path.startsWith("/media/")) {
                // the app joins a folder URL and a file with '/', and the phone's user_source folders are the same files
                byte[] file = media.get(path.substring("/media/".length()).replaceAll("/+", "/").replaceFirst("^(user|operator)/", ""));
                reply = file == null ? new Reply(404, "") : new Reply(200, "");
                if (file != null) reply.bytes = file;
            } else {
                // "", <release>app, family, language, versioncode, key, rest (family and language change no reply)
                String[] seg = path.split("/", 7);
                if (seg.length < 7) {
                    reply = new Reply(404, "");
                } else {
                    call.release = seg[1].endsWith("app") ? seg[1].substring(0, seg[1].length() - 3) : "";
                    call.versionCode = parseInt(seg[4], 0);
                    call.key = seg[5];
                    call.rest = seg[6].endsWith("/") ? seg[6].substring(0, seg[6].length() - 1) : seg[6];
                    reply = route(call);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "");
        }
        byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        if (reply.maxAge >= 0 && reply.code == 200) {
            CRC32 crc = new CRC32();
            crc.update(bytes);
            String etag = Long.toHexString(crc.getValue());
            exchange.getResponseHeaders().add("ETag", "\"" + etag + "\"");
            exchange.getResponseHeaders().add("Cache-Control", "max-age=" + reply.maxAge);
            if (call.ifNoneMatch != null && call.ifNoneMatch.replace("\"", "").equals(etag)) {
                reply = new Reply(304, "");
                bytes = new byte[0];
            }
        }
        exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        System.out.println("StubServer: " + call.method + " " + exchange.getRequestURI() + " -> " + reply.code);
        exchange.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        lastRequest = System.currentTimeMillis();
    }

    private Reply route(Call c) throws Exception {
        switch (c.rest) {
            case "config/initialize": return initialise(c, learn(c, false));
            case "user/ip_location": return ipLocation(learn(c, true));
            case "utilities/nas_xml": return nas(learn(c, false), null);
            case "nas": return nas(learn(c, true), c.query.get("CC"));
            case "config/wallet": return wallet();
            case "config/votes": return votes();
            case "mypage/config": return config(c, learn(c, false));
            case "config": return config(c, learn(c, true));
            case "user/registration": return register(c, learn(c, false));
            case "user/register": return register(c, learn(c, true));
            case "user/login": return login(c);
            case "user/logout": return logout(c, learn(c, false));
            case "logout": return logout(c, learn(c, true));
            case "user/remove_account": return removeAccount(c);
            case "mypage/status": return status(c);
            case "help/guidelines": return guidelines();
            case "mypage/private_sharing/share": return sharing(c, true);
            case "mypage/private_sharing/revoke": return sharing(c, false);
            default:
                if (c.rest.startsWith("version/")) return initialise(c, learn(c, true));
                for (Area area : areas) {
                    Reply reply = area.route(c);
                    if (reply != null) return reply;
                }
                return new Reply(404, "");
        }
    }

    /** The dialect the key's path showed last (the phone one for a key not seen yet). */
    boolean tablet(Call c) {
        return tabletKeys.getOrDefault(c.key, false);
    }

    /** An unknown token needs authorisation: the tablet's error, the phone's status 403. */
    static Reply unauthorised(boolean tablet) {
        return tablet ? new Reply(200, decl() + "<error id=\"AUTHORISATION_REQUIRED\" message=\"Please log in again\"/>")
                : new Reply(200, decl() + "<response_body status=\"403\"><error id=\"AUTHORISATION_REQUIRED\" message=\"Please log in again\"/></response_body>");
    }

    /** Remembers the dialect the key's path showed, and returns it. */
    boolean learn(Call c, boolean tablet) {
        tabletKeys.put(c.key, tablet);
        return tablet;
    }

    // ------------------------------------------------------------------ the start

    private Reply initialise(Call c, boolean tablet) {
        if (maintenance) return new Reply(404, "");
        int status = c.versionCode < minimumVersion ? 5 : c.versionCode < newestVersion ? 3 : 0;
        String newest = newestVersion + ".0";
        String store = "market://details?id=com.sellalin.xpandedlibrary";
        String notes = status == 0 ? "You have the newest version." : "Version " + newest + " is out.";
        String dialect = tablet ? "tablet" : "phone";
        String urls = "<urls><url name=\"terms_and_conditions\">http://" + c.host + "/pages/" + dialect
                + "/terms_and_conditions</url><url name=\"privacy_policy\">http://" + c.host + "/pages/" + dialect
                + "/privacy_policy</url></urls>";
        if (tablet) {
            return ok(true, "<data><version status=\"" + status + "\" current_version=\"" + newest + "\"><location>"
                    + esc(store) + "</location><notes>" + esc(notes) + "</notes></version>" + urls + "</data>");
        }
        return ok(false, "<config><version upgrade_status=\"" + status + "\" newest_version=\"" + newest
                + "\"><app_location>" + esc(store) + "</app_location><release_notes>" + esc(notes)
                + "</release_notes></version>" + urls + "</config>");
    }

    /**
     * A local client's address has no place of its own, so it is given the server's home
     * (-Dstubserver.location=latitude,longitude; London by default).
     */
    private Reply ipLocation(boolean tablet) {
        String[] home = System.getProperty("stubserver.location", "51.5074,-0.1278").split(",");
        return ok(tablet, "<data latitude=\"" + home[0].trim() + "\" longitude=\"" + home[1].trim() + "\" zoom=\"10\" distance=\"50\"/>");
    }

    /** Country code, network selection, then per network: name, dial number (its numbers: PhoneArea.numbers), cost, currency. */
    private static final String[][] NAS = {
            { "GB", "false", "All networks", "09011234567", "1.53", "£", "" },
            { "US", "false", "All networks", "19005551234", "2.99", "$", "" },
            { "DE", "true", "Telekom", "090012345", "1.99", "", " EUR" },
            { "DE", "true", "Vodafone", "090012346", "1.99", "", " EUR" },
            { "ZZ", "false", "International", "+447700900123", "1.00", "", " EUR" } };

    /** The phone gets every country; the tablet asks for one (CC) and gets it with the default ZZ. */
    private Reply nas(boolean tablet, String country) {
        StringBuilder xml = new StringBuilder("<nas>");
        String open = null;
        for (String[] row : NAS) {
            if (country != null && !row[0].equalsIgnoreCase(country) && !row[0].equals("ZZ")) continue;
            if (!row[0].equals(open)) {
                if (open != null) xml.append("</country>");
                xml.append("<country code=\"").append(row[0]).append("\" network-selection=\"").append(row[1]).append("\">");
                open = row[0];
            }
            xml.append("<network name=\"").append(esc(row[2])).append("\">").append(PhoneArea.numbers(row)).append("</network>");
        }
        if (open != null) xml.append("</country>");
        return cached(xml.append("</nas>").toString(), 86400);
    }

    /** Message prices: type, product ids (normal, free messaging, VIP, then the discounted three), points. */
    private static final Object[][] PRICES = {
            { "Text message", new int[] { 604, 598, 600, 599, 603, 605 }, 10 },
            { "Audio message", new int[] { 632, 633, 634, 635, 636, 637 }, 20 },
            { "Photo message", new int[] { 638, 639, 640, 641, 642, 643 }, 30 },
            { "Video message", new int[] { 644, 645, 646, 647, 648, 649 }, 50 } };

    private Reply wallet() {
        StringBuilder xml = new StringBuilder("<data><products>");
        for (Object[] price : PRICES) {
            int[] ids = (int[]) price[1];
            int points = (Integer) price[2];
            // free messaging costs nothing, VIP half, a discount takes a fifth off
            int[] rates = { points, 0, points / 2, points * 4 / 5, 0, points * 2 / 5 };
            for (int i = 0; i < ids.length; i++) {
                xml.append("<product content_id=\"").append(ids[i]).append("\" product_id=\"").append(ids[i])
                        .append("\" rate=\"").append(rates[i]).append("\">").append(price[0]).append("</product>");
            }
        }
        xml.append("</products><contributors>");
        int[][] packs = { { 1, 100 }, { 2, 250 }, { 3, 600 } };
        for (int[] pack : packs) {
            xml.append("<contributor content_id=\"").append(pack[0]).append("\" product_id=\"").append(pack[0])
                    .append("\" rate=\"").append(pack[1]).append("\">").append(pack[1]).append(" points</contributor>");
        }
        return cached(xml.append("</contributors></data>").toString(), 86400);
    }

    private Reply votes() {
        StringBuilder xml = new StringBuilder("<data><votes>");
        for (int amount : new int[] { 1, 5, 10 }) {
            xml.append("<vote amount=\"").append(amount).append("\" points=\"").append(votePoints(amount)).append("\"/>");
        }
        return cached(xml.append("</votes></data>").toString(), 86400);
    }

    /** The points a tier of votes costs (-1 for no tier): 10 a vote, less when bought by the five or ten. */
    static int votePoints(int amount) {
        return amount == 1 || amount == 5 || amount == 10 ? amount * 10 - (amount / 5) * amount : -1;
    }

    private static final String[][] PROFILE_OPTIONS = {
            { "build", "slim", "average", "athletic", "muscular", "large" },
            { "ethnic", "asian", "black", "latino", "middle eastern", "mixed", "white", "other" },
            { "body_hair", "smooth", "some", "hairy" },
            { "facial_hair", "clean shaven", "stubble", "moustache", "beard" } };

    /** The member's config; an unknown token needs authorisation (tablet error, phone status 403). */
    private Reply config(Call c, boolean tablet) {
        Member m = sessions.get(c.key);
        if (m == null) return unauthorised(tablet);
        String media = "http://" + c.host + "/media/";
        StringBuilder xml = new StringBuilder("<data path_photos=\"" + media + "photos/\" path_audios=\"" + media
                + "audio/\" query=\"\" response=\"\">");
        if (tablet) {
            xml.append(userXml(m)).append("<profile_settings>");
            for (String[] option : PROFILE_OPTIONS) {
                xml.append("<select type=\"").append(option[0]).append("\">");
                for (int i = 1; i < option.length; i++) xml.append("<option value=\"").append(option[i]).append("\"/>");
                xml.append("</select>");
            }
            xml.append("</profile_settings><mobile_settings><setting id=\"server_time\">")
                    .append(LocalDateTime.now().format(DATE_TIME)).append("</setting><setting id=\"basic_limit_messages_sent\">")
                    .append(FREE_MESSAGES_A_DAY).append("</setting><setting id=\"message_video_maximum_size\">10485760</setting></mobile_settings>")
                    .append(hotlistXml(m))
                    .append("<vod_stream video_progressive=\"" + media + "video/\" video_iphone_file=\"" + media
                            + "video/\" video_messages_progressive=\"" + media + "messages/\"/>")
                    .append("<gifts_source large=\"" + media + "gifts/large/\" thumbnail=\"" + media
                            + "gifts/thumbnail/\" badges=\"" + media + "gifts/badges/\"/>")
                    .append("<attachment_audio path=\"" + media + "attachments/audio/\"/><attachment_video video_progressive=\""
                            + media + "attachments/video/\"/><attachment_photo path=\"" + media + "attachments/photos/\"/>");
        } else {
            xml.append("<path_config>");
            for (String source : new String[] { "user_source", "operator_source" }) {
                String base = media + source.substring(0, source.indexOf('_')) + "/";
                xml.append("<").append(source).append("><vod_stream video_progressive=\"").append(base).append("video/\" video_iphone_file=\"")
                        .append(base).append("video/\"/><audio_stream path=\"").append(base).append("audio/\"/><photos path=\"")
                        .append(base).append("photos/\"/><attachment_audio path=\"").append(base).append("attachments/audio/\"/><attachment_video video_progressive=\"")
                        .append(base).append("attachments/video/\"/><attachment_photo path=\"").append(base).append("attachments/photos/\"/></")
                        .append(source).append(">");
            }
            xml.append("<gifts_source large=\"" + media + "gifts/large/\" thumbnail=\"" + media + "gifts/thumbnail/\" badges=\""
                    + media + "gifts/badges/\"/><voicemail_source stream=\"" + media + "voicemail/\" delete=\"" + media
                    + "voicemail/delete/\"/></path_config>").append(userXml(m)).append(hotlistXml(m)).append(limitsXml(m));
        }
        return ok(tablet, xml.append("</data>").toString());
    }

    // ------------------------------------------------------------------ the account

    /** Decrypts the e field, checks its fields and stores the member. Status 0 is success. */
    private Reply register(Call c, boolean tablet) {
        Map<String, String> f = new LinkedHashMap<>();
        try {
            // e is URL-encoded Base64 that the form encoded once more: the form parse undid one
            String text = decrypt(URLDecoder.decode(c.form.getOrDefault("e", ""), "UTF-8"), c.release);
            // the values are not escaped: split at '&' and the first '='
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) f.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        } catch (Exception e) {
            return ok(tablet, "<response status=\"2\" message=\"The registration could not be read\"/>");
        }
        Map<String, String> errors = new LinkedHashMap<>();
        String username = f.getOrDefault("username", "").trim();
        if (username.isEmpty()) errors.put("username", "Please enter a user name");
        else if (!username.matches("[A-Za-z0-9_]{3,20}")) errors.put("username", "Use 3 to 20 letters, digits or _");
        else if (members.containsKey(username.toLowerCase())) errors.put("username", "This user name is taken");
        if (f.getOrDefault("password", "").length() < 4) errors.put("password", "Please enter a password of 4 characters or more");
        String email = f.getOrDefault("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", "Please enter a valid email address");
        else if (members.values().stream().anyMatch(m -> m.email.equalsIgnoreCase(email))) errors.put("email", "This email address is already registered");
        LocalDate birthday = parseDate(f.get("birthday"));
        if (birthday == null) errors.put("birthday", "Please enter your date of birth");
        else if (Period.between(birthday, LocalDate.now()).getYears() < 18) errors.put("birthday", "You must be 18 or over to join");
        for (String name : new String[] { "gender", "gender_preference" }) {
            String v = f.get(name);
            if (v != null && !v.equals("f") && !v.equals("m")) errors.put(name, "Please choose male or female");
        }
        if (!errors.isEmpty()) {
            StringBuilder xml = new StringBuilder("<response status=\"1\" message=\"Please check the marked fields\"><errors>");
            errors.forEach((name, message) -> xml.append("<field name=\"").append(name).append("\" message=\"").append(esc(message)).append("\"/>"));
            return ok(tablet, xml.append("</errors></response>").toString());
        }
        Member m = new Member();
        m.id = nextId.getAndIncrement();
        m.username = username;
        m.password = f.get("password");
        m.email = email;
        m.birthday = birthday;
        m.country = f.getOrDefault("country_iso2", "ZZ");
        m.deviceId = f.get("device_id");
        m.gender = f.get("gender");
        m.genderPreference = f.get("gender_preference");
        m.emailMarketing = "1".equals(f.get("email_marketing_allowed"));
        m.contentMarketing = "1".equals(f.get("content_marketing_allowed"));
        m.tablet = tablet;
        members.put(username.toLowerCase(), m);
        return ok(tablet, "<response status=\"0\" message=\"Welcome, " + esc(username) + "! Your profile is ready.\"/>");
    }

    /** Checks the user name and password; a match opens a session under a new token. */
    private Reply login(Call c) {
        Member m = members.get(c.form.getOrDefault("username", "").trim().toLowerCase());
        boolean tablet = tabletKeys.getOrDefault(c.key, m != null && m.tablet);
        String attrs;
        String inner = "";
        if (m == null || !m.password.equals(c.form.get("password"))) {
            attrs = "status=\"0\" message=\"Wrong user name or password\"";
        } else {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) token.append(String.format("%02x", b));
            sessions.put(token.toString(), m);
            tabletKeys.put(token.toString(), tablet);
            m.tablet = tablet;
            attrs = "status=\"1\" token=\"" + token + "\" message=\"Welcome back, " + esc(m.username) + "\" nick=\"" + esc(m.username) + "\"";
            inner = userXml(m) + hotlistXml(m) + limitsXml(m);
        }
        return ok(tablet, "<data " + attrs + "><login " + attrs + ">" + inner + "</login></data>");
    }

    /** Closes the session of the token, if there is one. */
    private Reply logout(Call c, boolean tablet) {
        sessions.remove(c.key);
        return tablet ? ok(true, "<response status=\"1\" message=\"You are logged out\"/>") : ok(false, "");
    }

    /** Deletes the member of the token and closes all its sessions (the app reads this one as a phone reply). */
    private Reply removeAccount(Call c) {
        Member m = sessions.get(c.key);
        if (m == null) return new Reply(200, decl() + "<response_body status=\"403\"/>");
        members.remove(m.username.toLowerCase());
        sessions.values().removeIf(s -> s == m);
        return ok(false, "<response status=\"1\" message=\"Your profile is deleted\"/>");
    }

    /** Lets the member user_id into the private album, or out (new style: a bare <response status>, 1 done). */
    private Reply sharing(Call c, boolean grant) {
        Member m = sessions.get(c.key);
        if (m == null) return new Reply(200, decl() + "<error id=\"AUTHORISATION_REQUIRED\" message=\"Please log in again\"/>");
        long id = parseInt(c.query.getOrDefault("user_id", ""), 0);
        if (id == m.id || members.values().stream().noneMatch(o -> o.id == id)) {
            return ok(true, "<response status=\"0\" message=\"No such member\"/>");
        }
        if (grant) m.sharedWith.add(id); else m.sharedWith.remove(id);
        return ok(true, "<response status=\"1\" message=\"\"/>");
    }

    private Reply status(Call c) {
        Member m = sessions.get(c.key);
        if (m == null) return new Reply(200, decl() + "<response_body status=\"403\"/>");
        return ok(false, "<status><messages new=\"" + m.unreadMessages + "\"/><user balance=\"" + m.balance + "\"/></status>");
    }

    // ------------------------------------------------------------------ pages

    private static final Map<String, String[]> PAGES = Map.of(
            "terms_and_conditions", new String[] { "Terms and conditions",
                    "You must be 18 or over to use this service.", "Points bought are not refundable.",
                    "Be respectful: abuse, spam and illegal content lead to the removal of a profile." },
            "privacy_policy", new String[] { "Privacy policy",
                    "We keep your profile, messages and purchases to run the service.",
                    "We never sell your personal data.", "You can delete your profile at any time in Settings." },
            "guidelines", new String[] { "Community guidelines",
                    "Only post photos and videos of yourself.", "No nudity in public photos.",
                    "Report members who break these rules." });

    /** The page's heading and paragraphs, as XHTML lines. */
    private static String html(String name) {
        String[] page = PAGES.get(name);
        StringBuilder html = new StringBuilder("<h1>").append(page[0]).append("</h1>\n");
        for (int i = 1; i < page.length; i++) html.append("<p>").append(page[i]).append("</p>\n");
        return html.toString();
    }

    /** pages/<phone|tablet>/<name>: tablet a bare <content>, phone <content> inside the response body. */
    private Reply page(String rest) {
        String[] parts = rest.split("/");
        if (parts.length != 2 || !PAGES.containsKey(parts[1]) || parts[1].equals("guidelines")) return new Reply(404, "");
        String content = "<content><![CDATA[<html><body>" + html(parts[1]) + "</body></html>]]></content>";
        return cached(parts[0].equals("tablet") ? content : "<response_body status=\"200\">" + content + "</response_body>", 3600);
    }

    /**
     * Read as a result (<response status="1">), as a document (the text of <content>) and, as
     * text/html, shown by a WebView: the page is XHTML inside <content>.
     */
    private Reply guidelines() {
        Reply reply = ok(false, "<response status=\"1\" message=\"\"/><content>\n" + html("guidelines") + "</content>");
        reply.contentType = "text/html; charset=utf-8";
        return reply;
    }

    // ------------------------------------------------------------------ documents

    static String userXml(Member m) {
        return "<user id=\"" + m.id + "\" profilename=\"" + esc(m.username) + "\" age=\""
                + Period.between(m.birthday, LocalDate.now()).getYears() + "\" birthday=\"" + m.birthday + "\" email=\""
                + esc(m.email) + "\" country=\"" + esc(m.country) + "\" gender=\"" + (m.gender == null ? "" : m.gender)
                + "\" gender_preference=\"" + (m.genderPreference == null ? "" : m.genderPreference) + "\" wallet_balance=\""
                + m.balance + "\" account_type=\"" + (m.premium ? 2 : 1) + "\" online=\"1\"" + (m.profile.containsKey("dc_status") ? "" : " dc_status=\"0\"")
                + " unread_messages=\"" + m.unreadMessages + "\" unread_flash_chat=\"" + m.unreadFlashChats + "\""
                + " mobile_verified=\"0\" email_marketing_allowed=\"" + (m.emailMarketing ? 1 : 0)
                + "\" content_marketing_allowed=\"" + (m.contentMarketing ? 1 : 0) + "\" sms_marketing_allowed=\""
                + m.profile.getOrDefault("sms_marketing_allowed", "0") + "\" telephony_account_id=\"" + m.id + "\" telephony_account_pin=\""
                + m.telephonyPin + "\"" + ProfileArea.profileXml(m) + "</user>";
    }

    /** Online: logged in now. */
    boolean online(Member m) {
        return sessions.containsValue(m);
    }

    /** A member's type (premium 2, else 1) and presence, as another member's screens show them. */
    String standing(Member m) {
        return " account_type=\"" + (m.premium ? 2 : 1) + "\" online=\"" + (online(m) ? 1 : 0) + "\"";
    }

    /** The member's shout and when it was posted, as the user parser reads it. */
    static String shoutXml(Member m) {
        return "<shout date=\"" + m.shoutDate.format(DATE_TIME) + "\">" + esc(m.shout) + "</shout>";
    }

    static String hotlistXml(Member m) {
        StringBuilder xml = new StringBuilder("<hotlist>");
        for (Long id : m.hotlist) xml.append("<item id=\"").append(id).append("\"/>");
        return xml.append("</hotlist>").toString();
    }

    static String limitsXml(Member m) {
        return "<limits><messages><limit type=\"text\" all=\"" + FREE_MESSAGES_A_DAY + "\" used=\"" + m.freeMessagesUsed
                + "\" valid_to=\"" + LocalDate.now().atTime(23, 59, 59).format(DATE_TIME) + "\"/></messages></limits>";
    }

    /** A reply in the dialect: tablet as it is, phone inside <response_body status="200">. */
    static Reply ok(boolean tablet, String xml) {
        return new Reply(200, decl() + (tablet ? xml : "<response_body status=\"200\">" + xml + "</response_body>"));
    }

    static Reply cached(String xml, int maxAge) {
        Reply reply = new Reply(200, decl() + xml);
        reply.maxAge = maxAge;
        return reply;
    }

    static String decl() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    }

    // ------------------------------------------------------------------ helpers

    /** AES/CBC/PKCS5 with the key and IV of the release, over Base64. */
    static String decrypt(String base64, String release) throws Exception {
        String[] pair = AES[0];
        for (String[] p : AES) if (p[0].equals(release)) pair = p;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pair[1].getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(pair[2].getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    /** Keeps an uploaded file under /media/<folder>/<new id>.<ext> and returns that path after /media/. */
    String store(String folder, byte[] bytes, String ext) {
        String path = folder + "/" + nextId.getAndIncrement() + "." + ext;
        media.put(path, bytes);
        return path;
    }

    /** Splits a multipart/form-data body: files (a part with a filename) into files, the rest into form. */
    private static void parseMultipart(byte[] body, String type, Call call) {
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2; // past the boundary's CRLF (or the closing "--")
            int next = indexOf(body, boundary, start);
            if (next < 0) break;
            String part = new String(body, start, next - start, StandardCharsets.ISO_8859_1);
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd > 0) {
                String head = part.substring(0, headEnd);
                String name = attribute(head, "name");
                byte[] data = Arrays.copyOfRange(body, start + headEnd + 4, next - 2);
                if (attribute(head, "filename") != null) call.files.put(name, data);
                else if (name != null) call.form.put(name, new String(data, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String attribute(String head, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = from; i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (in[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void parseParams(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Year-month-day, with or without leading zeros ("2000-3-7"). */
    static LocalDate parseDate(String text) {
        try {
            String[] p = text.trim().split("-");
            return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (Exception e) {
            return null;
        }
    }

    static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
