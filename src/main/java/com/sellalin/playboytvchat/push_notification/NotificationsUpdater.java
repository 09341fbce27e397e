/*
 * Forwards each push's type and profile id to screens registered by chat uid. publish fills one
 * shared PushPayload and calls every observer synchronously on the caller's thread while holding
 * the instance lock. All observers therefore receive the same object, which the next publish
 * overwrites.
 */
package com.sellalin.playboytvchat.push_notification;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class NotificationsUpdater {

    private static NotificationsUpdater instance = new NotificationsUpdater();
    private Map<String, PushObserver> observers = new HashMap<>();
    private PushPayload payload = new PushPayload();

    public static NotificationsUpdater getInstance() {
        if (instance == null) {
            instance = new NotificationsUpdater();
        }
        return instance;
    }

    private NotificationsUpdater() {
    }

    public synchronized void publish(String type, String profileId) {
        if (profileId != null) {
            payload.setType(type);
            payload.setProfileId(profileId);
            notifyObservers();
        }
    }

    public synchronized void register(String chatUid, PushObserver observer) {
        // an observer already registered under this key is kept
        if (!observers.containsKey(chatUid)) {
            observers.put(chatUid, observer);
        }
        Log.e("NotificationsUpdater", "currentObservers: " + observers.size());
    }

    public synchronized void unregister(String chatUid, PushObserver observer) {
        if (observers.containsKey(chatUid)) {
            // Removes by key alone; the observer argument is not compared.
            observers.remove(chatUid);
        }
    }

    /**
     * Iterates the live map, so an observer must not register or unregister from inside
     * onPayloadChanged.
     */
    private void notifyObservers() {
        for (PushObserver pushObserver : observers.values()) {
            pushObserver.onPayloadChanged(payload);
        }
    }
}
