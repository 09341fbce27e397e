/*
 * Mutable holder that NotificationsUpdater reuses for every publish, so its values change with
 * each push.
 */
package com.sellalin.playboytvchat.push_notification;

public class PushPayload {
    private String type;
    private String profileId;

    public PushPayload() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    /**
     * Both checks trim whitespace first, so " 33" counts as a match; a null type gives false.
     */
    public boolean isHotlist() {
        return type != null && type.trim().equals("33");
    }

    public boolean isFlashChat() {
        return type != null && type.trim().equals("27");
    }
}
