/*
 * Sets up a member with five admirers, whose hotlist adds are written straight into the server
 * state, and has the member add one of them from the profile reached through the online tab. The
 * hotlist grid then shows that one favourite, and the admirers header counts five. A premium
 * member can open the full admirers gallery; a basic member sees the count while the gallery and
 * its button are gone.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.browse.FragmentOnline;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.user_managment.hotlist.UserAdmirersActivity;
import com.sellalin.stubserver.ServerState;

import org.junit.Test;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * The hotlist: the members the member added (from a profile), and the admirers who added the member
 * (their faces for premium members only; their adds, on their own devices, are put on the server here).
 */
public class HotlistJobsTest extends AppJobs {

    private static final String[] ADMIRERS = { "bea", "cleo", "dana", "eve", "faye" };

    /** Five admirers of the member's; the member, on the main screen, puts cleo on the hotlist from her profile. */
    private NavigationDrawerActivity hotlist(String name, boolean premium) throws Exception {
        member(name);
        for (String admirer : ADMIRERS) {
            member(admirer);
            // Each admirer is passed first and the member second, so every admirer has the member
            // on the hotlist.
            ServerState.hotlist(server, admirer, name);
        }
        if (premium) server.premium(name);
        NavigationDrawerActivity main = mainScreen(name); // registered above: this second registration is refused
        FragmentOnline online = await(() -> main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentOnline && f.getView() != null).map(f -> (FragmentOnline) f).findFirst().orElse(null));
        AbsListView list = BrowseJobsTest.list(online);
        // The online list must hold exactly six rows before the names are read.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        // The row is found by name, so its position doesn't depend on the list's order.
        int row = BrowseJobsTest.names(online).indexOf("cleo");
        list.performItemClick(null, row, row);
        MemberProfileActivity profile = next(MemberProfileActivity.class);
        click(profile, R.id.member_profile_btn_hotlist);
        String remove = app.getString(R.string.member_profile_remove_hotlist);
        // The button's label turns to the remove text once the add has gone through, and the wait
        // polls for that.
        await(() -> remove.equals(((TextView) profile.findViewById(R.id.member_profile_btn_hotlist)).getText().toString()));
        profile.finish();
        return main;
    }

    /** The names the cells show. */
    private String names(GridView grid) {
        // Cell views are built through the adapter, not taken from a laid-out grid; their names
        // are joined with spaces and trimmed, so one cell gives "CLEO".
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            names.append(((TextView) cell.findViewById(R.id.username)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    private GridView favourites(NavigationDrawerActivity main) throws Exception {
        drawer(main, R.id.drawer_menu_hotlist);
        return await(() -> {
            GridView grid = main.findViewById(R.id.gridview);
            return grid != null && grid.getAdapter() != null ? grid : null;
        });
    }

    @Test
    public void premiumMemberSeesFavouritesAndAllAdmirers() throws Exception {
        NavigationDrawerActivity main = hotlist("anna", true);
        // The grid shows the one member added from the profile; names in the cells are upper case.
        assertEquals("CLEO", names(favourites(main)));
        assertEquals("5 " + app.getString(R.string.admirers).toUpperCase(),
                ((TextView) main.findViewById(R.id.admirers_header_text)).getText().toString());
        click(main, R.id.gallery_btn);
        GridView all = next(UserAdmirersActivity.class).findViewById(R.id.gridview);
        // TreeSet sorts and drops duplicates on both sides, so the check ignores the gallery's
        // order: both sides must read "BEA CLEO DANA EVE FAYE".
        assertEquals(String.join(" ", new TreeSet<>(Arrays.asList(ADMIRERS))).toUpperCase(),
                String.join(" ", new TreeSet<>(Arrays.asList(names(all).split(" ")))));
    }

    @Test
    public void basicMemberSeesHowManyAdmirersButNotWho() throws Exception {
        NavigationDrawerActivity main = hotlist("anna", false);
        assertEquals("CLEO", names(favourites(main)));
        assertEquals("5 " + app.getString(R.string.admirers).toUpperCase(),
                ((TextView) main.findViewById(R.id.admirers_header_text)).getText().toString());
        // For a basic member both the admirers gallery and its button are gone, while the count
        // above stays.
        assertEquals(View.GONE, main.findViewById(R.id.admirers_gallery).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.gallery_btn).getVisibility());
    }
}
