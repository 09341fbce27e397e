/*
 * Callback that NotificationsUpdater invokes with the shared payload on every publish.
 */
package com.sellalin.playboytvchat.push_notification;

public interface PushObserver {
    void onPayloadChanged(PushPayload payload);
}
