/*
 * Stores vote options in insertion order, each with an amount and points, and maps an amount to
 * its points or a list index to its amount.
 */
package com.sellalin.playboytvchat.model;

import java.util.ArrayList;
import java.util.List;

public class VotesValueModel extends DataModel {
    
    private static final long serialVersionUID = -986296801724274504L;

    public static final String TAG = "VotesValueModel";

    private long lastUpdated = 0;
    private List<VoteValueModel> votes = new ArrayList<VoteValueModel>();

    public VotesValueModel() {
        super(TAG);
    }

    public List<VoteValueModel> getVotes() {
        return votes;
    }

    public void addVote(VoteValueModel vote) {
        votes.add(vote);
    }
    
    public boolean hasVotes() {
        return votes != null && votes.size() > 0;
    }
    
    /**
     * Returns -1 when index is past the end; a negative index passes the size check and makes get
     * throw.
     */
    public int getValue(int index) {
        if (votes != null && votes.size() > index) {
            return votes.get(index).getAmount();
        }
        return -1;
    }
    
    public long getLastUpdated() {
        return lastUpdated;
    }
    
    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
        
    }
    
    /**
     * The parameter shadows the field, hence this.votes; the first match wins. Example: amounts 10
     * and 50 with points 1 and 6 give 6 for 50 and 0 for 20.
     */
    public int getPointsValue(int votes) {

        // Finds the number of points associated with a number of votes
        for (VoteValueModel vote : this.votes) {
            if (vote.getAmount().intValue() == votes) {
                return vote.getPoints();
            }
        }
        return 0;
    }
}
