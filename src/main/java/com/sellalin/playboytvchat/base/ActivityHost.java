/*
 * Contract for a host that exposes its Activity and receives call-ended and disconnect notices.
 */
package com.sellalin.playboytvchat.base;

import android.app.Activity;

public interface ActivityHost {
    Activity getUiActivity();

    void onCallEnded();

    void onDisconnected();
}
