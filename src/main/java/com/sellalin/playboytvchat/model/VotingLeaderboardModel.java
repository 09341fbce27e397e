/*
 * Shared base for the leaderboard models, holding user counts, time left, start time and a list of
 * users that skips any user whose id is already present. Subclasses add only their own TAG and
 * serial version, and DataModel receives this base TAG for each of them.
 */
package com.sellalin.playboytvchat.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the voting leaderboards.
 */
public abstract class VotingLeaderboardModel extends DataModel {
    
    private static final long serialVersionUID = 7117627634661850013L;

    public static final String TAG = "VotingLeaderboardModel";

    private Integer allUsers;
    private Integer returnedUsers;
    private Long timeLeft;
    private Long startTime;
    
    private List<UserModel> users = new ArrayList<UserModel>();
    
    public VotingLeaderboardModel() {
        super(TAG);
    }
    
    /**
     * Nulls the count and time-left fields and swaps in a new user list; startTime keeps its
     * value, and a list obtained earlier from getUsers keeps its entries.
     */
    @Override
    public void reset() {
        allUsers = null;
        returnedUsers = null;
        timeLeft = null;

        users = new ArrayList<UserModel>();
    }
    
    /**
     * Scans the whole list on each add, so adding n users takes on the order of n squared
     * comparisons; the first user stored for an id is the one kept.
     */
    public void addUser(UserModel user) {
        boolean userFound = false;
        for (UserModel currentUser : users) {
            if (currentUser.getId() == user.getId()) {
                userFound = true;
                break;
            }
        }
        
        if (!userFound) {
            users.add(user);
        }
    }
    
    /**
     * Returns the first user for which getId() == id holds, or null.
     */
    public UserModel getUser(Long id) {
        for (UserModel user : users) {
            if (user.getId() == id) {
                return user;
            }
        }
        return null;
    }
    
    public List<UserModel> getUsers() {
        return users;
    }

    public Integer getAllUsers() {
        return allUsers;
    }

    public void setAllUsers(Integer allUsers) {
        this.allUsers = allUsers;
    }

    public Integer getReturnedUsers() {
        return returnedUsers;
    }

    public void setReturnedUsers(Integer returnedUsers) {
        this.returnedUsers = returnedUsers;
    }

    public Long getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(Long timeLeft) {
        this.timeLeft = timeLeft;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }
}
