/*
 * Shared Robolectric tests and helpers for the main drawer screen and its browse lists, run
 * against a local stub server reached through the server field and plain HttpURLConnection
 * requests. The class is abstract, so JUnit runs each test here once for each concrete subclass,
 * and the subclass's configuration picks phone or tablet resources. Screen helpers find the
 * fragment in the content frame or a browse page by type, wait on its list adapter, and read rows
 * as UserModel profile names. Other helpers act as a member's second device: they register or log
 * in outside the app and call the server's paths with the token they get back.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.SettingsActivity;
import com.sellalin.playboytvchat.browse.FragmentBrowse;
import com.sellalin.playboytvchat.browse.FragmentBrowseTabHolder;
import com.sellalin.playboytvchat.browse.FragmentOnline;
import com.sellalin.common.locale.EncryptionUtils;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.maps.MapSettings;
import com.sellalin.playboytvchat.browse.SearchUserActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.buzz.FragmentBuzz;
import com.sellalin.playboytvchat.livechat.FragmentMaleforceLiveChat;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.points.FragmentBuyPoints;
import com.sellalin.playboytvchat.media_viewer.PhotosFullScreenView;
import com.sellalin.playboytvchat.media_viewer.VideoBrowsingActivity;
import com.sellalin.playboytvchat.media_viewer.VideoPlaybackActivity;
import com.sellalin.playboytvchat.ui.MemberPhotosAdapter;
import com.sellalin.playboytvchat.user_managment.chat.MessageActivity;
import com.sellalin.playboytvchat.ui.UserSearchAdapter;
import com.sellalin.playboytvchat.top_rated.FragmentTopRated;
import com.sellalin.playboytvchat.user_managment.albums.FragmentMyAlbums;
import com.sellalin.playboytvchat.user_managment.chat.FragmentChat;
import com.sellalin.playboytvchat.user_managment.flashchat.FragmentFlashChat;
import com.sellalin.playboytvchat.user_managment.hotlist.FragmentHotlist;
import com.sellalin.stubserver.BrowseArea;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The main screen and the browse lists on both screens: drawer items, counters, the tabs' members, a row to a profile. */
public abstract class BrowseJobs extends AppJobs {

    /** The map's camera is process state: a new process starts with MapSettings' defaults (0, 0, zoom 17). */
    @Before
    public void freshMapCamera() {
        // MapSettings.getInstance() hands out a shared object that outlives a single test, so each
        // test puts the camera back to latitude 0, longitude 0 and zoom 17 before any screen reads
        // it; otherwise a map test could start where the previous test left the camera.
        MapSettings.getInstance().setLatitude(0);
        MapSettings.getInstance().setLongitude(0);
        MapSettings.getInstance().setZoom(17f);
    }

    protected BrowseArea area() {
        // The stub server's browse area, through which tests seed unread counts, hosts and
        // uploads, and read back reports.
        return server.area(BrowseArea.class);
    }

    /** The screen the main screen shows in its content frame. */
    protected Fragment content(NavigationDrawerActivity main) {
        // Looks the fragment up by container id, so after a drawer switch it gives whichever
        // screen is now in inner_content_frame, or null before one is placed.
        return main.getSupportFragmentManager().findFragmentById(R.id.inner_content_frame);
    }

    /** Waits until the main screen shows this screen and the screen's requests are answered. */
    protected void shown(NavigationDrawerActivity main, Class<?> screen) throws Exception {
        // Both conditions must hold together: the frame holds the wanted type, and the stub server
        // has had no request for more than 500 ms, so the loads the new screen started have been
        // answered.
        await(() -> screen.isInstance(content(main)) && server.idleMillis() > 500);
    }

    /** The browse page of this type, once it shows a list. */
    protected <T extends FragmentBrowse> T page(NavigationDrawerActivity main, Class<T> type) throws Exception {
        // Scans every fragment the manager holds; a page counts only once its view exists, because
        // list() reads views from it, and until then the lambda gives null and the wait goes on.
        return await(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            }
            return null;
        });
    }

    /** The names in the page's list, once it has at least this many. */
    protected List<String> names(FragmentBrowse page, int atLeast) throws Exception {
        AbsListView list = list(page);
        // Waits for an adapter with at least atLeast rows; more rows are accepted, so callers
        // check the contents afterwards.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= atLeast);
        return names(page);
    }

    /** The names the page's list shows now. */
    protected static List<String> names(FragmentBrowse page) {
        AbsListView list = list(page);
        List<String> names = new ArrayList<>();
        // Every adapter item is cast to UserModel, and the names keep adapter order, which the
        // tests compare as the shown order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((UserModel) list.getAdapter().getItem(i)).getProfileName());
        return names;
    }

    protected static AbsListView list(FragmentBrowse page) {
        // The page layout holds both views; the grid is used while it is VISIBLE and the listview
        // otherwise, so one helper serves both layouts.
        AbsListView grid = page.getView().findViewById(R.id.gridview);
        return grid.getVisibility() == android.view.View.VISIBLE ? grid : page.getView().findViewById(R.id.listview);
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        // The main screen opens on the tab holder; after that, each visible drawer item other than
        // Settings must bring its mapped fragment into the frame.
        NavigationDrawerActivity main = mainScreen("anna");
        assertTrue(content(main) instanceof FragmentBrowseTabHolder);
        Map<Integer, Class<?>> screens = new HashMap<>();
        screens.put(R.id.drawer_menu_top_rated, FragmentTopRated.class);
        screens.put(R.id.drawer_menu_buzz, FragmentBuzz.class);
        screens.put(R.id.drawer_menu_inbox, FragmentChat.class);
        screens.put(R.id.drawer_menu_flashchat, FragmentFlashChat.class);
        screens.put(R.id.drawer_menu_buy_points, FragmentBuyPoints.class);
        screens.put(R.id.drawer_menu_hotlist, FragmentHotlist.class);
        screens.put(R.id.drawer_menu_my_albums, FragmentMyAlbums.class);
        screens.put(R.id.drawer_menu_maleforce_live_chat, FragmentMaleforceLiveChat.class);
        screens.put(R.id.drawer_menu_browse, FragmentBrowseTabHolder.class);
        android.view.Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        int shown = 0;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Hidden items are skipped, and Settings is left to the end because it opens an
            // activity instead of a fragment in the frame.
            if (!item.isVisible() || item.getItemId() == R.id.drawer_menu_settings) continue;
            drawer(main, item.getItemId());
            // An item whose id is not in the map gives null here, which makes the following wait
            // fail.
            Class<?> screen = screens.get(item.getItemId());
            shown(main, screen);
            shown++;
        }
        // The tablet menu has one more visible item than the phone's, so 8 screens are opened on
        // the tablet and 7 on the phone.
        assertEquals(tablet() ? 8 : 7, shown);
        drawer(main, R.id.drawer_menu_settings);
        next(SettingsActivity.class);
    }

    @Test
    public void countersShowTheServersFlashChatsAndPoints() throws Exception {
        member("anna");
        // The server is seeded before login, so the first load after the splash carries the
        // counts: the flash chat item must read 3, the inbox item stays blank for its zero, and 40
        // points read "40 PTS".
        area().unread("anna", 0, 3);
        server.givePoints("anna", 40);
        logIn("anna", "secret1");
        // Login leads through the launcher and splash screens to the main screen, and each next
        // expects the following screen in that order.
        next(LauncherActivity.class);
        next(com.sellalin.playboytvchat.splash.SplashActivity.class);
        NavigationDrawerActivity main = next(NavigationDrawerActivity.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("3", ((TextView) nav.getMenu().findItem(R.id.drawer_menu_flashchat).getActionView()).getText().toString());
        assertEquals("40 PTS", ((TextView) nav.getMenu().findItem(R.id.drawer_menu_buy_points).getActionView()).getText().toString());
        assertEquals("", ((TextView) nav.getMenu().findItem(R.id.drawer_menu_inbox).getActionView()).getText().toString());
    }

    @Test
    public void onlineTabListsTheMembersAndARowOpensTheProfile() throws Exception {
        member("bert");
        member("cara");
        // Only cara is premium: her row must carry the premium icon resource, while bert's premium
        // view holds a drawable with no bitmap.
        server.premium("cara");
        NavigationDrawerActivity main = mainScreen("anna");
        FragmentOnline online = page(main, FragmentOnline.class);
        List<String> names = names(online, 3);
        assertTrue(names.toString(), names.containsAll(List.of("anna", "bert", "cara")));
        AbsListView list = list(online);
        int row = names.indexOf("cara");
        // getChildAt takes child indexes, which match adapter positions only while the first row
        // is at the top of the list.
        ImageView premium = list.getChildAt(row).findViewById(R.id.premium), basic = list.getChildAt(names.indexOf("bert")).findViewById(R.id.premium);
        assertEquals(R.drawable.status_icon_premium, shadowOf(premium.getDrawable()).getCreatedFromResId());
        assertNull(((BitmapDrawable) basic.getDrawable()).getBitmap());
        // The row is passed as both position and id; the profile that opens must carry cara's
        // UserModel under the USER extra.
        list.performItemClick(list.getChildAt(row), row, row);
        MemberProfileActivity profile = next(MemberProfileActivity.class);
        assertEquals("cara", ((UserModel) profile.getIntent().getSerializableExtra("USER")).getProfileName());
    }

    /** A member's profile, opened from its row in the Online tab. */
    protected MemberProfileActivity profile(NavigationDrawerActivity main, String name) throws Exception {
        FragmentOnline online = page(main, FragmentOnline.class);
        // At least two rows are awaited, the logged-in member and one other; the name must be
        // among them for the row lookup to work.
        int row = names(online, 2).indexOf(name);
        AbsListView list = list(online);
        list.performItemClick(list.getChildAt(row), row, row);
        return next(MemberProfileActivity.class);
    }

    protected static String text(android.app.Activity screen, int id) {
        // The view is cast to TextView, so the id must name a TextView or a subclass such as a
        // Button.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void profileHotlistAddKeptByTheServerThenRemove() throws Exception {
        member("bert");
        MemberProfileActivity profile = profile(mainScreen("anna"), "bert");
        // The id is read from the USER extra so the hotlist model can be checked for it after each
        // restart.
        long bert = ((UserModel) profile.getIntent().getSerializableExtra("USER")).getId();
        assertEquals(app.getString(R.string.member_profile_add_hotlist), text(profile, R.id.member_profile_btn_hotlist));
        // The label switches from add to remove only once the server's answer arrives, so the test
        // waits on the label text rather than on the request.
        click(profile, R.id.member_profile_btn_hotlist);
        await(() -> text(profile, R.id.member_profile_btn_hotlist).equals(app.getString(R.string.member_profile_remove_hotlist)));

        // the app starts again: the hotlist it gets from the server holds bert
        newProcess();
        NavigationDrawerActivity main = launch(NavigationDrawerActivity.class);
        assertTrue(ApplicationModel.getInstance().getHotlistModel().isUserHotlisted(bert));
        MemberProfileActivity again = profile(main, "bert");
        click(again, R.id.member_profile_btn_hotlist);
        await(() -> text(again, R.id.member_profile_btn_hotlist).equals(app.getString(R.string.member_profile_add_hotlist)));
        newProcess();
        launch(NavigationDrawerActivity.class);
        assertFalse(ApplicationModel.getInstance().getHotlistModel().isUserHotlisted(bert));
    }

    /** Types into the search screen and lets the screen's typing pause pass. */
    protected void search(SearchUserActivity search, String text) {
        // Sets the field's text, then moves the main looper's clock on by three seconds, so a
        // search the screen delays after typing runs before results are read.
        type(search, R.id.search_user_edittext, text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void nameSearchNotFoundThenFound() throws Exception {
        member("bert");
        member("berta");
        member("cara");
        NavigationDrawerActivity main = mainScreen("anna");
        page(main, FragmentOnline.class);
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchUserActivity search = next(SearchUserActivity.class);
        ListView list = search.findViewById(R.id.listview);
        // zzz matches no member, so the empty layout must appear and the adapter hold zero rows.
        search(search, "zzz");
        await(() -> search.findViewById(R.id.search_user_empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        // ber matches bert and berta but not cara; berta is expected second, at position 1.
        search(search, "ber");
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, search.findViewById(R.id.search_user_empty_layout).getVisibility());
        assertEquals("berta", ((UserSearchAdapter) list.getAdapter()).getUsers().get(1).getProfileName());
        // The click passes no row view, and the profile opened must still be berta's.
        list.performItemClick(null, 1, 1);
        assertEquals("berta", ((UserModel) next(MemberProfileActivity.class).getIntent().getSerializableExtra("USER")).getProfileName());
    }

    /** A member of this country and gender (m or f), registered elsewhere. */
    protected void member(String name, String country, String gender) throws Exception {
        // The registration form is built by hand: every member gets password secret1 and the same
        // birthday, and name, country and gender are inserted as given, without URL-encoding.
        String body = "username=" + name + "&password=secret1&device_id=d1&country_iso2=" + country + "&gender=" + gender
                + "&email=" + name + "@example.com&birthday=1990-3-7";
        // The whole form is encrypted with the key and initialization vector read from the app's
        // string resources, then sent as the single form field e, URL-encoded.
        String e = EncryptionUtils.encrypt(body, true, app.getString(R.string.aes_key), app.getString(R.string.aes_init_vector));
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:18080/app/chat/en/1/other/user/register").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("e=" + URLEncoder.encode(e, "UTF-8")).getBytes("UTF-8"));
        // Only an HTTP 200 reply counts as a registration; any other code fails the test.
        assertEquals(200, post.getResponseCode());
    }

    /** Another member's device logs in and sends its location (the app's own requests). */
    protected void locate(String name, double latitude, double longitude) throws Exception {
        // The token comes from a separate login, so the app's own session is left alone; the
        // doubles are concatenated into the query, so 51.5010 is sent as 51.501.
        String token = logInElsewhere(name);
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:18080/app/chat/en/1/" + token
                + "/mypage/edit/location?latitude=" + latitude + "&longitude=" + longitude).openConnection();
        // getResponseCode sends the GET; the reply body is never read.
        assertEquals(200, get.getResponseCode());
    }

    /** The login token another device of the member gets. */
    protected static String logInElsewhere(String name) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:18080/app/chat/en/1/elsewhere/user/login").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("username=" + name + "&password=secret1").getBytes("UTF-8"));
        String reply = new String(post.getInputStream().readAllBytes(), "UTF-8");
        // With (?s) the dot also matches line breaks, so the pattern covers the whole reply and
        // keeps only the hex digits inside token="..."; a reply without that attribute comes back
        // unchanged from replaceAll.
        return reply.replaceAll("(?s).*token=\"([0-9a-f]+)\".*", "$1");
    }

    /** What the other device gets for this request. */
    protected static String fetch(String token, String request) throws Exception {
        // Reads the whole body as UTF-8; request is the path and query after the token, such as
        // mypage/private_sharing/share?user_id=... .
        return new String(new URL("http://127.0.0.1:18080/app/chat/en/1/" + token + "/" + request).openStream().readAllBytes(), "UTF-8");
    }

    /** The device's network fix, which the app may use: its LocationManager. */
    protected LocationManager deviceAt(double latitude, double longitude) {
        // Both location permissions are granted, and the network provider is switched on with a
        // last known fix the app can read when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, place(latitude, longitude));
        // The manager is returned so a test can push later fixes with simulateLocation.
        return locations;
    }

    protected static Location place(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current wall-clock time instead of keeping a time of zero.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A small picture's bytes, as a member uploads them. */
    protected static byte[] picture() throws Exception {
        // A 4 by 4 ARGB bitmap compressed as PNG; PNG is lossless, so the quality argument of 100
        // has no effect. Tests upload these bytes and compare them byte for byte with what the
        // server serves back.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void profileShowsTheUploadedPhotoReportsItSaveNeedsVipAndMessageOpens() throws Exception {
        member("bert");
        byte[] photo = picture();
        // upload returns the stored path, and the adapter's first photo URL must be the server's
        // media prefix followed by that path.
        String path = area().upload("bert", false, photo, false);
        MemberProfileActivity profile = profile(mainScreen("anna"), "bert");
        ViewPager photos = profile.findViewById(R.id.member_profile_photos);
        assertEquals(1, photos.getAdapter().getCount());
        String url = ((MemberPhotosAdapter) photos.getAdapter()).getPhotoUrls().get(0);
        assertEquals("http://127.0.0.1:18080/media/" + path, url);
        // Downloading the URL checks that the server serves exactly the uploaded bytes.
        assertArrayEquals(photo, new URL(url).openStream().readAllBytes());

        // The pager builds its page views after layout, so the first child is awaited before any
        // of its buttons is pressed.
        View page = await(() -> photos.getChildCount() > 0 ? photos.getChildAt(0) : null);
        page.findViewById(R.id.photo_btn_save).performClick();
        // Saving is refused for anna: the newest alert dialog must carry the VIP-only title, and
        // its negative button closes it.
        assertEquals(app.getString(R.string.vip_members_only), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        page.findViewById(R.id.photo_btn_report).performClick();
        // The positive button sends the report; after the toast, the server must hold exactly one
        // report, the template with bert in place of --username-- followed by " 1".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> app.getString(R.string.user_reported).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(app.getString(R.string.report_photo_body).replace("--username--", "bert") + " 1"), area().reportsOf("bert"));

        // The message button must open the chat screen.
        click(profile, R.id.member_profile_btn_message);
        next(MessageActivity.class);
    }

    /** A finger's tap on the view, and the double-tap wait after it. */
    protected static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        // Down and up at the same point (2, 2), 50 ms apart, make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        // Idling one second runs past the double-tap timeout (300 ms by default on Android), so a
        // detector waiting for a second tap reports a single one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void mediaViewersShowThePhotoAndThePrivateVideoOnceShared() throws Exception {
        member("bert");
        area().upload("bert", false, picture(), false);
        // The clip is only checked for its round trip through the server, byte for byte; nothing
        // plays it.
        byte[] clip = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
        String video = area().upload("bert", true, clip, true);
        NavigationDrawerActivity main = mainScreen("anna");
        MemberProfileActivity profile = profile(main, "bert");

        ViewPager photos = profile.findViewById(R.id.member_profile_photos);
        View page = await(() -> photos.getChildCount() > 0 ? photos.getChildAt(0) : null);
        tap(page.findViewById(R.id.member_photo_item_img));
        // Tapping the photo must open the full-screen viewer.
        next(PhotosFullScreenView.class);

        // not shared yet: the album is refused
        click(profile, R.id.member_profile_btn_private_videos);
        VideoBrowsingActivity videos = next(VideoBrowsingActivity.class);
        // Before sharing, the video screen still opens, but it shows a dialog and leaves the
        // gallery without an adapter.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, ((Gallery) videos.findViewById(R.id.video_browsing_gallery)).getAdapter());
        ShadowDialog.getLatestDialog().dismiss();

        // anna's id comes from the login model; bert's other device then shares his private videos
        // with that id.
        long anna = ApplicationModel.getInstance().getLoginModel().getUserModel().getId();
        fetch(logInElsewhere("bert"), "mypage/private_sharing/share?user_id=" + anna);
        click(profile, R.id.member_profile_btn_private_videos);
        VideoBrowsingActivity shared = next(VideoBrowsingActivity.class);
        Gallery gallery = shared.findViewById(R.id.video_browsing_gallery);
        // After sharing, the gallery must list exactly one video, and clicking it passes VIDEO_URL
        // to the playback screen.
        await(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 1);
        gallery.performItemClick(null, 0, 0);
        String url = next(VideoPlaybackActivity.class).getIntent().getStringExtra("VIDEO_URL");
        assertEquals("http://127.0.0.1:18080/media/" + video, url);
        assertArrayEquals(clip, new URL(url).openStream().readAllBytes());
    }

    /** Whether the toolbar shows the action. */
    protected boolean action(NavigationDrawerActivity main, int id) {
        // Idles 100 ms so a pending menu rebuild on the main looper runs before visibility is
        // read; an id missing from the toolbar menu gives null and throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

}
