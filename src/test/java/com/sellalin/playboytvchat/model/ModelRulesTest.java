/*
 * Both tests compare whole strings or exact values, so any change in parameter order, naming or
 * defaults fails here.
 */
package com.sellalin.playboytvchat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The browse filter's query and the vote tiers' points. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void filterQuery() {
        UserFilterModel filter = new UserFilterModel();
        filter.setGender("f");
        filter.setOnline(1);
        filter.setOnlineFirst(1);
        filter.setCountryCode("DE");
        filter.setCityCode("12");
        // Ages left unset still appear as 18 to 50, the two online flags go out as online_first
        // and login_first, and the city code is sent as city_id.
        assertEquals("&show=u&age_from=18&age_to=50&g=f&online_first=1&login_first=1&country_code=DE&city_id=12",
                filter.toString());

        filter.setNearby(1);
        filter.setNearbyLimit(50);
        filter.setLatitude("51.5");
        filter.setLongitude("-0.12");
        // An hour ago gives 3600 seconds; the pattern also accepts 3601 in case a second passes
        // between setting and reading.
        filter.setLastOnline(System.currentTimeMillis() - 3600000L);
        // The tail order is fixed: last-login age, nearby flag and limit, then latitude as y and
        // longitude as x.
        assertTrue(filter.toString(), filter.toString().matches(
                ".*&last_login_timestamp=360[01]&nearby=1&nearby_limit=50&y=51.5&x=-0.12"));

        filter.setUsername("anna");
        // A username overrides the other criteria, leaving only profilename, show and gender.
        assertEquals("&profilename=anna&show=u&g=f", filter.toString());
    }

    @Test
    public void votePointsNeedAnExactTier() {
        VotesValueModel votes = new VotesValueModel();
        for (int[] tier : new int[][] {{1, 10}, {5, 60}}) {
            VoteValueModel vote = new VoteValueModel();
            vote.setAmount(tier[0]);
            vote.setPoints(tier[1]);
            votes.addVote(vote);
        }
        assertEquals(60, votes.getPointsValue(5));
        // 3 lies between the tiers 1 and 5 but matches neither, so it is worth 0 rather than a
        // share of a tier.
        assertEquals(0, votes.getPointsValue(3));
    }
}
