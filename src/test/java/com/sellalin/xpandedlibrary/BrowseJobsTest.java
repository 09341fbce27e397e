/*
 * Runs the shared browse tests on the default phone configuration and adds the phone-only ones,
 * which reach tabs by pager index: 1 for Nearby, 2 for New and 3 for Live chat. Hotlist changes
 * are checked in ApplicationModel's hotlist model and then, after newProcess and a fresh launch,
 * in what the server sends back. Results from the filter and profile screens go to the main screen
 * through receiveResult before the list is read again.
 */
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
import android.widget.AbsListView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.browse.BrowseUserAdapter;
import com.sellalin.playboytvchat.browse.FragmentOnline;
import com.sellalin.playboytvchat.browse.FragmentLiveChat;
import com.sellalin.playboytvchat.browse.FragmentNearby;
import com.sellalin.playboytvchat.browse.FragmentNewUsers;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.browse.UserGalleryFilterActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The browse jobs only the phone screen has: the New, Nearby and Live chat tabs and the filter. */
public class BrowseJobsTest extends BrowseJobs {

    @Test
    public void newMembersRowHotlistAddThenConfirmedRemove() throws Exception {
        member("bert");
        NavigationDrawerActivity main = mainScreen("anna");
        ((ViewPager) main.findViewById(R.id.tab_pager)).setCurrentItem(2);
        FragmentNewUsers fresh = page(main, FragmentNewUsers.class);
        // Two rows are awaited, anna and bert; bert's id is taken from his adapter item for the
        // hotlist checks.
        int row = names(fresh, 2).indexOf("bert");
        long bert = ((UserModel) list(fresh).getAdapter().getItem(row)).getId();
        // getView with no recycled view builds a row outside the list, and its button still acts
        // on bert's item.
        View view = list(fresh).getAdapter().getView(row, null, list(fresh));
        view.findViewById(R.id.fragment_new_row_action_hotlist_btn).performClick();
        await(() -> ApplicationModel.getInstance().getHotlistModel().isUserHotlisted(bert));
        // A second, fresh row is built to see the icon the adapter binds now, which must be the
        // unfollow one.
        ImageView icon = list(fresh).getAdapter().getView(row, null, list(fresh)).findViewById(R.id.fragment_new_row_action_hotlist_image);
        assertEquals(R.drawable.icon_unfollow, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Pressed again while bert is hotlisted, the button asks for confirmation instead of
        // removing him at once; the message is the template formatted with his name.
        view.findViewById(R.id.fragment_new_row_action_hotlist_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(app.getString(R.string.remove_from_hotlist), "bert"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !ApplicationModel.getInstance().getHotlistModel().isUserHotlisted(bert));
        // The restart checks that the server dropped bert as well.
        newProcess();
        launch(NavigationDrawerActivity.class);
        assertFalse(ApplicationModel.getInstance().getHotlistModel().isUserHotlisted(bert));
    }

    @Test
    public void filterNeedsAMemberTypeThenListsGirlsOfTheCountry() throws Exception {
        member("bert", "GB", "m");
        member("cara", "DE", "f");
        member("dora", "GB", "f");
        NavigationDrawerActivity main = mainScreen("anna");
        FragmentOnline online = page(main, FragmentOnline.class);
        // Waits for four rows, anna and the three new members, before the filter is opened.
        names(online, 4);
        shadowOf(main).clickMenuItem(R.id.action_filter);
        UserGalleryFilterActivity filter = next(UserGalleryFilterActivity.class);
        // Done with no member type chosen is refused: the toast shows and the screen stays open.
        click(filter, R.id.action_header_btn);
        assertEquals(app.getString(R.string.filter_selection_empty_error), ShadowToast.getTextOfLatestToast());
        assertFalse(filter.isFinishing());

        click(filter, R.id.filter_girls_btn);
        Spinner countries = filter.findViewById(R.id.filter_row_location_country_spinner);
        // After girls is picked, the country spinner fills with three entries, and index 2 must be
        // United Kingdom.
        await(() -> countries.getAdapter() != null && countries.getAdapter().getCount() == 3);
        assertEquals("United Kingdom", countries.getAdapter().getItem(2));
        countries.setSelection(2);
        // Idling lets the spinner's selection callback run before Done reads the selection.
        shadowOf(Looper.getMainLooper()).idle();
        click(filter, R.id.action_header_btn);
        assertTrue(filter.isFinishing());
        // The result comes back with no data intent; the list must still reload, leaving only
        // dora, the GB girl.
        shadowOf(main).receiveResult(filter.getIntent(), Activity.RESULT_OK, null);
        await(() -> names(online).equals(List.of("dora")));
    }

    @Test
    public void liveChatTabListsTheHostsNewTabTheNewestFirst() throws Exception {
        member("bert");
        member("cara");
        // Only bert is made a host, so the Live chat tab must list him alone.
        area().host("bert");
        NavigationDrawerActivity main = mainScreen("anna");
        ((ViewPager) main.findViewById(R.id.tab_pager)).setCurrentItem(3);
        FragmentLiveChat live = page(main, FragmentLiveChat.class);
        assertEquals(List.of("bert"), names(live, 1));
        // The New tab must list anna before cara and leave bert out.
        assertEquals(List.of("anna", "cara"), names(page(main, FragmentNewUsers.class), 2));
        AbsListView list = list(live);
        list.performItemClick(null, 0, 0);
        assertEquals("bert", ((UserModel) next(MemberProfileActivity.class).getIntent().getSerializableExtra("USER")).getProfileName());
    }

    @Test
    public void nearbyTabListsTheLocatedMembersNearestFirst() throws Exception {
        member("bert");
        member("cara");
        // bert is 0.1 degree of latitude north of the device and cara 0.01; at about 111 km per
        // degree, cara is about 1.1 km away and bert about 11.1 km, shown as "11 km".
        locate("bert", 51.6000, -0.1200);
        locate("cara", 51.5100, -0.1200);
        deviceAt(51.5000, -0.1200);
        NavigationDrawerActivity main = mainScreen("anna");
        ((ViewPager) main.findViewById(R.id.tab_pager)).setCurrentItem(1);
        FragmentNearby nearby = page(main, FragmentNearby.class);
        assertEquals(List.of("cara", "bert"), names(nearby, 2));
        assertEquals("11 km", ((UserModel) list(nearby).getAdapter().getItem(1)).getDistance());
    }

    @Test
    public void hotlistedOnTheProfileTheNewTabReloadsOnReturn() throws Exception {
        member("bert");
        NavigationDrawerActivity main = mainScreen("anna");
        ((ViewPager) main.findViewById(R.id.tab_pager)).setCurrentItem(2);
        FragmentNewUsers fresh = page(main, FragmentNewUsers.class);
        int row = names(fresh, 2).indexOf("bert");
        // The adapter and its current list are kept; the later check compares lists by reference,
        // so only a newly set list passes.
        BrowseUserAdapter rows = (BrowseUserAdapter) list(fresh).getAdapter();
        List<UserModel> shown = rows.getUsers();
        list(fresh).performItemClick(null, row, row);
        MemberProfileActivity profile = next(MemberProfileActivity.class);
        click(profile, R.id.member_profile_btn_hotlist);
        await(() -> text(profile, R.id.member_profile_btn_hotlist).equals(app.getString(R.string.member_profile_remove_hotlist)));
        profile.finish();
        // The profile is finished and its result code handed to the main screen, which must then
        // load the New rows again.
        shadowOf(main).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), null);
        // the rows are loaded again, and bound with the hotlist as it is now
        await(() -> rows.getUsers() != shown && rows.getUsers().size() == 2);
    }
}
