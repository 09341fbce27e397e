/*
 * Inherits everything from VotingLeaderboardModel; DataModel receives the base TAG, not the TAG
 * declared here.
 */
package com.sellalin.playboytvchat.model;

public class VotingTop100Model extends VotingLeaderboardModel {

    private static final long serialVersionUID = -7009824210301666628L;

    public static final String TAG = "VotingTop100Model";

    public VotingTop100Model() {
        super();
    }

}
