package com.sellalin.playboytvchat.opentok;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells a repeated video call request from a new one: a request from the same caller within
 * REPEAT_WINDOW_MS of that caller's last counted request is a repeat and is dropped by
 * OpenTokSessionManager.
 */
public class CallRequestThrottle {

    /** Requests from one caller closer together than this are one request. */
    public static final long REPEAT_WINDOW_MS = 5000;

    private static CallRequestThrottle sharedInstance;

    private final Map<String, Long> lastRequests = new HashMap<>();

    public static CallRequestThrottle getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CallRequestThrottle();
        }
        return sharedInstance;
    }

    /**
     * True when the caller's last counted request is less than REPEAT_WINDOW_MS before nowMs.
     * Otherwise nowMs is recorded as the caller's last request and false is returned.
     */
    public boolean isRepeatedRequest(long nowMs, String caller) {
        Long last = lastRequests.get(caller);
        if (last != null && nowMs - last < REPEAT_WINDOW_MS) {
            return true;
        }
        lastRequests.put(caller, nowMs);
        return false;
    }
}
