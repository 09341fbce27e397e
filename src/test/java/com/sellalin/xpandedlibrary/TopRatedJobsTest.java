/*
 * Exercises the Top rated section against stub members and votes. rows reads a chart page as "NAME
 * #rank" strings, and month opens the section and waits for a given row count. voteFor presses a
 * row's Vote button and returns the profile it opens, where tier picks a vote button. The tests
 * check that votes reorder the charts, that the wallet pays or offers a top-up, and that
 * nominating opens a tweet.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.browse.FragmentMonth;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.points.BuyPointsActivity;
import com.sellalin.playboytvchat.top_rated.FragmentResults;
import com.sellalin.playboytvchat.top_rated.FragmentTop100;
import com.sellalin.playboytvchat.top_rated.TwitterHandleActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Top rated (phone drawer): the charts of the votes held, a vote from a chart's row, nominate. */
public class TopRatedJobsTest extends AppJobs {

    /** The rows a chart page shows, as "NAME #rank". */
    static List<String> rows(Fragment page) {
        List<String> rows = new ArrayList<>();
        ListView list = page.getView().findViewById(R.id.fragment_month_list);
        ListAdapter adapter = list.getAdapter();
        // With headers or footers the real adapter is wrapped; unwrapping keeps the indexes on
        // data rows, so header views are never read as rows.
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        // A missing adapter gives an empty list. Each row is built fresh by getView with no
        // recycled view, so every data row is read, not only those on screen.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.vote_month_profilename)).getText() + " "
                    + ((TextView) row.findViewById(R.id.vote_month_ranking_text)).getText());
        }
        return rows;
    }

    List<String> month(NavigationDrawerActivity main, int count) throws Exception {
        drawer(main, R.id.drawer_menu_top_rated);
        // Returns null until the static FragmentMonth instance has a view and exactly count rows;
        // only then are the rows read again and returned.
        return await(() -> FragmentMonth.getInstance() != null && FragmentMonth.getInstance().getView() != null
                && rows(FragmentMonth.getInstance()).size() == count ? rows(FragmentMonth.getInstance()) : null);
    }

    /** The Vote button of the chart's row for this member: the member's profile with the vote tiers. */
    MemberProfileActivity voteFor(Fragment page, int row) throws Exception {
        ListView list = page.getView().findViewById(R.id.fragment_month_list);
        // Unlike rows, this helper always unwraps, so the chart list must carry a header or footer
        // when it is called.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        adapter.getView(row, null, list).findViewById(R.id.vote_month_btn_vote).performClick();
        return next(MemberProfileActivity.class);
    }

    static Button tier(MemberProfileActivity profile, int index) {
        // The tiers are the layout's children in order: index 1 is 5 votes for 45 points and index
        // 2 is 10 votes for 80.
        return (Button) ((LinearLayout) profile.findViewById(R.id.member_profile_vote_layout)).getChildAt(index);
    }

    @Test
    public void chartsFollowTheVotesAndShowOnASecondVisit() throws Exception {
        member("ola");
        member("pia");
        // The second argument is the wallet's points at login; 100 covers the 45-point tier.
        NavigationDrawerActivity main = mainScreen("quin", 100);
        assertEquals("[OLA #1, PIA #2, QUIN #3]", month(main, 3).toString());

        MemberProfileActivity profile = voteFor(FragmentMonth.getInstance(), 1);
        assertEquals("pia", ((UserModel) profile.getIntent().getSerializableExtra("USER")).getProfileName());
        Button five = tier(profile, 1);
        assertEquals(app.getString(R.string.vote_tier, 5, 45), five.getText().toString());
        five.performClick();
        await(() -> app.getString(R.string.vote_sent).equals(ShadowToast.getTextOfLatestToast()));
        // Delivers the profile's result to the main screen as a return from it would; once the
        // profile's activity is torn down, PIA's 5 votes put her first.
        shadowOf(main).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), null);
        shown.pause().stop().destroy();
        await(() -> rows(FragmentMonth.getInstance()).get(0).equals("PIA #1"));

        ((ViewPager) main.findViewById(R.id.vote_pager)).setCurrentItem(1);
        // Page 1 of the vote pager is the top 100 chart, with the same three members and PIA ahead
        // of OLA.
        await(() -> FragmentTop100.getInstance().getView() != null && rows(FragmentTop100.getInstance()).size() == 3);
        assertEquals("[PIA #1, OLA #2, QUIN #3]", rows(FragmentTop100.getInstance()).toString());

        // the winners announced this month are last month's: no votes then
        ((ViewPager) main.findViewById(R.id.vote_pager)).setCurrentItem(2);
        // The Results page carries last month's name in upper case, in the default locale; no
        // votes were cast that month, so it lists no rows.
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        String title = new SimpleDateFormat("MMMM").format(last.getTime()).toUpperCase();
        await(() -> FragmentResults.getInstance().getView() != null
                && title.equals(((TextView) FragmentResults.getInstance().getView().findViewById(R.id.fragment_month_title)).getText().toString()));
        assertEquals(0, rows(FragmentResults.getInstance()).size());

        // Leaving for buzz and reopening Top rated rebuilds the chart, which must still show the
        // new order on this second visit.
        drawer(main, R.id.drawer_menu_buzz);
        assertEquals("[PIA #1, OLA #2, QUIN #3]", month(main, 3).toString());
    }

    @Test
    public void voteIsPaidFromTheWalletAndTooFewPointsOffersATopUp() throws Exception {
        member("ola");
        NavigationDrawerActivity main = mainScreen("quin", 50);
        month(main, 2);
        MemberProfileActivity profile = voteFor(FragmentMonth.getInstance(), 0);
        // The 45-point tier takes 45 of the 50 points, leaving 5 on the server.
        tier(profile, 1).performClick();
        await(() -> app.getString(R.string.vote_sent).equals(ShadowToast.getTextOfLatestToast()));
        // 5 points left on the server; the app still holds the 50 of its login
        ShadowToast.reset();
        // The app still counts 50 points, so it sends the vote again; the server, holding 5,
        // refuses it and the app shows error_voting.
        tier(profile, 1).performClick();
        await(() -> app.getString(R.string.error_voting).equals(ShadowToast.getTextOfLatestToast()));

        // 50 points are too few for ten votes (80): the app offers to buy points
        tier(profile, 2).performClick();
        // 80 exceeds the 50 points the app holds, so the vote stops in the app with a dialog
        // naming the price; its positive button starts BuyPointsActivity.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.vote_not_enough_points_body, 80), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent topUp = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(BuyPointsActivity.class.getName(), topUp.getComponent().getClassName());
    }

    @Test
    public void nominateTweetsTheHandle() throws Exception {
        // With no other member, the chart holds one row: quin's own.
        NavigationDrawerActivity main = mainScreen("quin", 0);
        month(main, 1);
        click(main, R.id.vote_month_btn_nominate);
        TwitterHandleActivity handle = next(TwitterHandleActivity.class);
        type(handle, R.id.twitter_handle_edittext, "quin");
        click(handle, R.id.action_header_btn);
        Intent tweet = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        Uri uri = tweet.getData();
        assertEquals("twitter.com", uri.getHost());
        // The handle is typed without "@"; the tweet text puts it after twitter_handle_body with
        // "@" in front and "RT" after it.
        assertEquals(app.getString(R.string.twitter_handle_body) + " @quin RT", uri.getQueryParameter("text"));
        assertEquals("link.example/nominate", uri.getQueryParameter("url"));
    }
}
