/*
 * Feeds the shared throttle call requests with explicit times. A second request from the same
 * caller less than REPEAT_WINDOW_MS after the first is a repeat. Another caller in between is not
 * a repeat. A request at exactly the window's end is not a repeat.
 */
package com.sellalin.playboytvchat.opentok;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CallRequestThrottleTest {

    @Test
    public void sameCallerWithinTheWindowIsARepeatOthersAndLaterOnesAreNot() {
        CallRequestThrottle throttle = CallRequestThrottle.getInstance();
        assertFalse(throttle.isRepeatedRequest(100000, "anna"));
        assertTrue(throttle.isRepeatedRequest(100000 + CallRequestThrottle.REPEAT_WINDOW_MS - 1, "anna"));
        assertFalse(throttle.isRepeatedRequest(100500, "bella"));
        assertFalse(throttle.isRepeatedRequest(100000 + CallRequestThrottle.REPEAT_WINDOW_MS, "anna"));
    }
}
