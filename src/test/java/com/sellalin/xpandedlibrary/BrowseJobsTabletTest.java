/*
 * Runs the shared browse tests with the sw600dp qualifier, so the tablet resources and layouts are
 * used. It also adds tests that only this layout has: the sort screen, the map tab with its bubble
 * marker and member grid, and the toolbar actions when switching between the map, Hotlist and
 * Browse. JUnit runs each @Test inherited from BrowseJobs here as well, under the same qualifier.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.support.v4.view.ViewPager;
import android.support.v4.app.Fragment;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.browse.FragmentBrowseTabHolder;
import com.sellalin.playboytvchat.browse.FragmentOnline;
import com.sellalin.playboytvchat.browse.MaleforceGalleryFilterActivity;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.maps.FragmentUserBrowseMaps;
import com.sellalin.playboytvchat.maps.MapListGridActivity;
import com.sellalin.playboytvchat.maps.PlainMapSurface;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.UserGalleryAdapter;
import com.sellalin.playboytvchat.user_managment.hotlist.FragmentHotlist;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import org.robolectric.annotation.Config;

/** The browse jobs on the tablet screen (the tablet dialect: users/<page>, hotlist/add/<id>, users/search), with its sort and map. */
@Config(qualifiers = "sw600dp")
public class BrowseJobsTabletTest extends BrowseJobs {

    @Test
    public void sortRefusesNoChoiceThenOnlineFirst() throws Exception {
        member("bert");
        member("cara");
        NavigationDrawerActivity main = mainScreen("zoe");
        FragmentOnline online = page(main, FragmentOnline.class);
        // The list starts as bert, cara, zoe; zoe is the logged-in member, so the online-first
        // order must move only her to the front.
        assertEquals(List.of("bert", "cara", "zoe"), names(online, 3));
        shadowOf(main).clickMenuItem(R.id.action_filter);
        MaleforceGalleryFilterActivity sort = next(MaleforceGalleryFilterActivity.class);
        ((CheckBox) sort.findViewById(R.id.buzz_filter_distance)).setChecked(false);
        click(sort, R.id.btn_done);
        assertEquals(app.getString(R.string.buzz_filter_error), ShadowToast.getTextOfLatestToast());
        ((CheckBox) sort.findViewById(R.id.buzz_filter_is_online)).setChecked(true);
        click(sort, R.id.btn_done);
        assertTrue(sort.isFinishing());
        // The result is handed to the main screen by the test itself: the sort's request intent,
        // RESULT_OK, and the intent the sort screen set.
        shadowOf(main).receiveResult(sort.getIntent(), Activity.RESULT_OK, shadowOf(sort).getResultIntent());
        await(() -> names(online).equals(List.of("zoe", "bert", "cara")));
    }

    @Test
    public void mapSendsTheLocationShowsABubbleAndItsMembers() throws Exception {
        member("bert");
        member("cara");
        // bert and cara share one point, and the device's first fix is 0.001 degree of latitude
        // south of it, about 111 m away.
        locate("bert", 51.5010, -0.1200);
        locate("cara", 51.5010, -0.1200);
        LocationManager locations = deviceAt(51.5000, -0.1200);
        NavigationDrawerActivity main = mainScreen("anna");
        ((ViewPager) main.findViewById(R.id.tab_pager)).setCurrentItem(1);
        // The same search as page(), for the map fragment, which is not a browse page.
        FragmentUserBrowseMaps map = await(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof FragmentUserBrowseMaps && ((FragmentUserBrowseMaps) f).getView() != null) return (FragmentUserBrowseMaps) f;
            }
            return null;
        });
        // getMap is reached through reflection with setAccessible, so its access modifier does not
        // matter; its result is cast to PlainMapSurface.
        java.lang.reflect.Method surface = FragmentUserBrowseMaps.class.getDeclaredMethod("getMap");
        surface.setAccessible(true);
        PlainMapSurface plain = (PlainMapSurface) surface.invoke(map);
        // The bubble is the first marker whose tag is an Integer; it must be 2, the two members at
        // the shared point.
        PlainMapSurface.PlainMarker bubble = await(() -> plain.getMarkers().stream().filter(m -> m.tag instanceof Integer).findFirst().orElse(null));
        assertEquals(2, bubble.tag);

        // a later fix: the member's location goes to the server, which puts anna near it
        shadowOf(locations).simulateLocation(place(51.5005, -0.1201));
        String near = await(() -> {
            try {
                // Asks the server, as bert's device, for members near his point until anna
                // appears; request failures are rethrown from the polled lambda as AssertionError.
                String xml = fetch(logInElsewhere("bert"), "users/browse?page=1&nearby=1&nearby_limit=100&y=51.5010&x=-0.1200");
                return xml.contains("profilename=\"anna\"") ? xml : null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // cara must come before anna in the reply, because she is closer to the point.
        assertTrue(near, near.indexOf("\"cara\"") < near.indexOf("\"anna\""));

        plain.tapMarker(bubble);
        MapListGridActivity grid = next(MapListGridActivity.class);
        GridView members = grid.findViewById(R.id.map_gridview);
        // nearest first: bert and cara at the point, anna 60 m away
        await(() -> members.getAdapter() != null && members.getAdapter().getCount() == 3);
        assertEquals("anna", ((UserGalleryAdapter) members.getAdapter()).getUsers().get(2).getProfileName());
        // a cell is square, its content measured to the full side
        ViewGroup square = await(() -> members.getChildCount() > 0 ? members.getChildAt(0).findViewById(R.id.gallery_cell_square) : null);
        assertEquals(square.getMeasuredWidth(), square.getChildAt(0).getMeasuredHeight());
        // Position 1 is cara, so her profile must open.
        members.performItemClick(null, 1, 1);
        assertEquals("cara", ((UserModel) next(MemberProfileActivity.class).getIntent().getSerializableExtra("USER")).getProfileName());
    }

    @Test
    public void browseOpenedAgainAfterTheMapShowsSearchAndFilter() throws Exception {
        NavigationDrawerActivity main = mainScreen("anna");
        page(main, FragmentOnline.class);
        ((ViewPager) main.findViewById(R.id.tab_pager)).setCurrentItem(1, false);
        // On the map page the GPS action shows and search is hidden; moving to Hotlist hides GPS
        // as well.
        assertTrue(action(main, R.id.action_gps));
        assertFalse(action(main, R.id.action_search));
        drawer(main, R.id.drawer_menu_hotlist);
        shown(main, FragmentHotlist.class);
        assertFalse(action(main, R.id.action_gps));
        drawer(main, R.id.drawer_menu_browse);
        shown(main, FragmentBrowseTabHolder.class);
        // Browse opens again on its Online page
        assertTrue(action(main, R.id.action_search));
        assertTrue(action(main, R.id.action_filter));
        assertFalse(action(main, R.id.action_gps));
    }
}
