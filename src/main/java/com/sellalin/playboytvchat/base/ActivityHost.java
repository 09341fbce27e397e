package com.sellalin.playboytvchat.base;

import android.app.Activity;

public interface ActivityHost {
    /**
     * Gives callbacks the Activity they work with for UI and context.
     */
    Activity getActivity3();

    void onCallEnded();

    void onDisconnected();
}
