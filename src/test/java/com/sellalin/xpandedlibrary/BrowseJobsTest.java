package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.view.View;
import android.widget.ListView;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.SettingsActivity;
import com.sellalin.playboytvchat.browse.FragmentBrowse;
import com.sellalin.playboytvchat.browse.FragmentBrowseTabHolder;
import com.sellalin.playboytvchat.browse.FragmentOnline;
import com.sellalin.common.locale.EncryptionUtils;
import com.sellalin.playboytvchat.browse.FragmentNewUsers;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.browse.UserGalleryFilterActivity;
import com.sellalin.playboytvchat.browse.SearchUserActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.buzz.FragmentBuzz;
import com.sellalin.playboytvchat.livechat.FragmentMaleforceLiveChat;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.points.FragmentBuyPoints;
import com.sellalin.playboytvchat.ui.UserSearchAdapter;
import com.sellalin.playboytvchat.top_rated.FragmentTopRated;
import com.sellalin.playboytvchat.user_managment.albums.FragmentMyAlbums;
import com.sellalin.playboytvchat.user_managment.chat.FragmentChat;
import com.sellalin.playboytvchat.user_managment.flashchat.FragmentFlashChat;
import com.sellalin.playboytvchat.user_managment.hotlist.FragmentHotlist;
import com.sellalin.stubserver.BrowseArea;

import org.junit.Assume;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The main screen and the browse lists: drawer items, counters, the tabs' members, a row to a profile. */
public class BrowseJobsTest extends AppJobs {

    protected BrowseArea area() {
        return BrowseArea.of(server);
    }

    /** The screen the main screen shows in its content frame. */
    protected Fragment content(NavigationDrawerActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.inner_content_frame);
    }

    /** The browse page of this type, once it shows a list. */
    protected <T extends FragmentBrowse> T page(NavigationDrawerActivity main, Class<T> type) throws Exception {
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
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= atLeast);
        return names(page);
    }

    /** The names the page's list shows now. */
    protected static List<String> names(FragmentBrowse page) {
        AbsListView list = list(page);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((UserModel) list.getAdapter().getItem(i)).getProfileName());
        return names;
    }

    protected static AbsListView list(FragmentBrowse page) {
        AbsListView grid = page.getView().findViewById(R.id.gridview);
        return grid.getVisibility() == android.view.View.VISIBLE ? grid : page.getView().findViewById(R.id.listview);
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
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
            if (!item.isVisible() || item.getItemId() == R.id.drawer_menu_settings) continue;
            drawer(main, item.getItemId());
            Class<?> screen = screens.get(item.getItemId());
            await(() -> screen.isInstance(content(main)));
            shown++;
        }
        assertEquals(tablet() ? 8 : 7, shown);
        drawer(main, R.id.drawer_menu_settings);
        next(SettingsActivity.class);
    }

    @Test
    public void countersShowTheServersFlashChatsAndPoints() throws Exception {
        member("anna");
        area().unread("anna", 0, 3);
        area().givePoints("anna", 40);
        logIn("anna", "secret1");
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
        NavigationDrawerActivity main = mainScreen("anna");
        FragmentOnline online = page(main, FragmentOnline.class);
        List<String> names = names(online, 3);
        assertTrue(names.toString(), names.containsAll(List.of("anna", "bert", "cara")));
        AbsListView list = list(online);
        int row = names.indexOf("cara");
        list.performItemClick(list.getChildAt(row), row, row);
        MemberProfileActivity profile = next(MemberProfileActivity.class);
        assertEquals("cara", ((UserModel) profile.getIntent().getSerializableExtra("USER")).getProfileName());
    }

    /** A member's profile, opened from its row in the Online tab. */
    protected MemberProfileActivity profile(NavigationDrawerActivity main, String name) throws Exception {
        FragmentOnline online = page(main, FragmentOnline.class);
        int row = names(online, 2).indexOf(name);
        AbsListView list = list(online);
        list.performItemClick(list.getChildAt(row), row, row);
        return next(MemberProfileActivity.class);
    }

    protected static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void profileHotlistAddKeptByTheServerThenRemove() throws Exception {
        member("bert");
        MemberProfileActivity profile = profile(mainScreen("anna"), "bert");
        long bert = ((UserModel) profile.getIntent().getSerializableExtra("USER")).getId();
        assertEquals(app.getString(R.string.member_profile_add_hotlist), text(profile, R.id.member_profile_btn_hotlist));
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
        search(search, "zzz");
        await(() -> search.findViewById(R.id.search_user_empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        search(search, "ber");
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, search.findViewById(R.id.search_user_empty_layout).getVisibility());
        assertEquals("berta", ((UserSearchAdapter) list.getAdapter()).getUsers().get(1).getProfileName());
        list.performItemClick(null, 1, 1);
        assertEquals("berta", ((UserModel) next(MemberProfileActivity.class).getIntent().getSerializableExtra("USER")).getProfileName());
    }

    /** A member of this country and gender (m or f), registered elsewhere. */
    protected void member(String name, String country, String gender) throws Exception {
        String body = "username=" + name + "&password=secret1&device_id=d1&country_iso2=" + country + "&gender=" + gender
                + "&email=" + name + "@example.com&birthday=1990-3-7";
        String e = EncryptionUtils.encrypt(body, true, app.getString(R.string.aes_key), app.getString(R.string.aes_init_vector));
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:18080/app/chat/en/1/other/user/register").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("e=" + URLEncoder.encode(e, "UTF-8")).getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void newMembersRowHotlistAddThenConfirmedRemove() throws Exception {
        Assume.assumeFalse("the tablet has no New members tab", tablet());
        member("bert");
        NavigationDrawerActivity main = mainScreen("anna");
        ((ViewPager) main.findViewById(R.id.tab_pager)).setCurrentItem(2);
        FragmentNewUsers fresh = page(main, FragmentNewUsers.class);
        int row = names(fresh, 2).indexOf("bert");
        long bert = ((UserModel) list(fresh).getAdapter().getItem(row)).getId();
        View view = list(fresh).getAdapter().getView(row, null, list(fresh));
        view.findViewById(R.id.fragment_new_row_action_hotlist_btn).performClick();
        await(() -> ApplicationModel.getInstance().getHotlistModel().isUserHotlisted(bert));
        ImageView icon = list(fresh).getAdapter().getView(row, null, list(fresh)).findViewById(R.id.fragment_new_row_action_hotlist_image);
        assertEquals(R.drawable.icon_unfollow, shadowOf(icon.getDrawable()).getCreatedFromResId());

        view.findViewById(R.id.fragment_new_row_action_hotlist_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(app.getString(R.string.remove_from_hotlist), "bert"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !ApplicationModel.getInstance().getHotlistModel().isUserHotlisted(bert));
        newProcess();
        launch(NavigationDrawerActivity.class);
        assertFalse(ApplicationModel.getInstance().getHotlistModel().isUserHotlisted(bert));
    }

    @Test
    public void filterNeedsAMemberTypeThenListsGirlsOfTheCountry() throws Exception {
        Assume.assumeFalse("the tablet sorts instead", tablet());
        member("bert", "GB", "m");
        member("cara", "DE", "f");
        member("dora", "GB", "f");
        NavigationDrawerActivity main = mainScreen("anna");
        FragmentOnline online = page(main, FragmentOnline.class);
        names(online, 4);
        shadowOf(main).clickMenuItem(R.id.action_filter);
        UserGalleryFilterActivity filter = next(UserGalleryFilterActivity.class);
        click(filter, R.id.action_header_btn);
        assertEquals(app.getString(R.string.filter_selection_empty_error), ShadowToast.getTextOfLatestToast());
        assertFalse(filter.isFinishing());

        click(filter, R.id.filter_girls_btn);
        Spinner countries = filter.findViewById(R.id.filter_row_location_country_spinner);
        await(() -> countries.getAdapter() != null && countries.getAdapter().getCount() == 3);
        assertEquals("United Kingdom", countries.getAdapter().getItem(2));
        countries.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        click(filter, R.id.action_header_btn);
        assertTrue(filter.isFinishing());
        shadowOf(main).receiveResult(filter.getIntent(), Activity.RESULT_OK, null);
        await(() -> names(online).equals(List.of("dora")));
    }
}
