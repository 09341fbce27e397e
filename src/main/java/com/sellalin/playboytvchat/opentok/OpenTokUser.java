package com.sellalin.playboytvchat.opentok;

import java.io.Serializable;

/**
 * A user seen in the OpenTok presence room, read from a connection's data
 * ("id=<profileId>,profileName=<name>"). Passed to VideoCallActivity as EXTRAS_CALLER.
 */
public class OpenTokUser implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum OnlineState {
        OnlineStateOnline,
        OnlineStateBusy
    }

    private String profileId;
    private String profileName;
    private OnlineState onlineState;

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public OnlineState getOnlineState() {
        return onlineState;
    }

    public void setOnlineState(OnlineState onlineState) {
        this.onlineState = onlineState;
    }
}
