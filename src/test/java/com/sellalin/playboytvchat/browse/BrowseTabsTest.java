/*
 * Hosts browse tab fragments in a recording activity and checks the feed URLs they request: page 1
 * of new members with newest first, then page 2 only once the list is scrolled to its end. It also
 * checks how the monthly tab formats a vote countdown.
 */
package com.sellalin.playboytvchat.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.playboytvchat.billing.UserActionListener;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.MemberModel;
import com.sellalin.playboytvchat.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The browse tabs' member query, paging at the end of the list, and the vote countdown. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTabsTest {

    /** Stands where NavigationDrawerActivity hosts the tabs: keeps the requested feeds. */
    public static class Host extends FragmentActivity implements UserActionListener {
        public final List<String> started = new ArrayList<>();
        public void onDownloadStarted(String url) { started.add(url); }
        public void onDownloadFinished(String url) {}
        public void onDownloadFailed(String url) {}
        public void onUserClicked(UserModel user, DataModel data, boolean flag) {}
        public void startCallFlow(UserModel user) {}

        /**
         * Registers the host with the controller and the file cache, then adds the page. commitNow
         * runs the fragment's setup at once, so its first request is already recorded when this
         * returns.
         */
        public static Host with(Fragment page) {
            Host host = Robolectric.buildActivity(Host.class).setup().get();
            FlirtController.getInstance().setActivity(host);
            FileObjectCache.getInstance().init(host);
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
            return host;
        }
    }

    @Test
    public void newMembersAskNewestFirstAndPageOnAtTheEnd() {
        FragmentNewUsers tab = FragmentNewUsers.setupGallery();
        Host host = Host.with(tab);
        String first = host.started.get(0);
        assertTrue(first, first.startsWith("users/browse?page=1&show=u") && first.contains("&new_first=1"));

        // The first page is reported ready and given a total of 40 members before any scrolling.
        tab.onDocumentReady("");
        MemberModel page = new MemberModel();
        page.setAllUsers(40);
        tab.updateGallery(page);
        // First visible 0 plus 8 visible falls short of 20 items, so no request is made. At 12 + 8
        // = 20 the end is reached and, with 40 members known, page 2 is requested.
        tab.onScroll(null, 0, 8, 20);
        assertEquals(1, host.started.size());
        tab.onScroll(null, 12, 8, 20);
        assertTrue(host.started.get(1), host.started.get(1).startsWith("users/browse?page=2&"));
    }

    @Test
    public void voteCountdownShowsDaysOverADayElseClockTime() {
        FragmentMonth month = FragmentMonth.newInstance(0, "", null);
        Host.with(month);
        // 90061000 ms is 90061 s = 86400 + 3600 + 60 + 1; over a day, only days and hours show,
        // with a trailing space. 3661000 ms is under a day and shows hours, minutes and seconds.
        assertEquals("1days 1hours ", month.formatTimeLeft(90061000L));
        assertEquals("1hours 1minutes 1seconds", month.formatTimeLeft(3661000L));
    }
}
