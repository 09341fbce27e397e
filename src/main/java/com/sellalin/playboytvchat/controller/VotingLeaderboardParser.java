/*
 * Fills the given VotingLeaderboardModel. The users element supplies totals, time left and start
 * time, and each nested user is appended to the leaderboard as it finishes.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.model.VotingLeaderboardModel;

public class VotingLeaderboardParser extends DataConfigParser {
	private VotingLeaderboardModel leaderboard = null;
	
	public VotingLeaderboardParser(VotingLeaderboardModel leaderboard) {
		super(leaderboard);
		this.leaderboard = leaderboard;
		addChild(new UsersParser());
	}
	
	public void onElementStart() {
		Log.d("VotingLeaderboardParser", "handleStartElement");
		// Clears results of an earlier response; unlike the calls and voice message parsers, this
		// override does not call super.onElementStart().
		this.leaderboard.reset();
	}
	
	class UsersParser extends ElementHandler implements UserParser.UserListener {

		public UsersParser() {
			super("users");
			addChild(new UserParser(this, "user"));
		}
		
		public void onElementStart() {
			Log.d("VotingLeaderboardParser", "parsing user");
			leaderboard.setAllUsers(getIntAttribute("all_users"));
			leaderboard.setReturnedUsers(getIntAttribute("returned_users"));
			leaderboard.setTimeLeft(getLongAttribute("time_left"));
			leaderboard.setStartTime(getLongAttribute("start_date"));
		}
		
		/**
		 * The user is not null here, because the child UserParser's onElementStart always creates
		 * one.
		 */
		public void onUserParsed(UserModel user) {
			Log.d("VotingLeaderboardParser", "user added: " + user.getProfileName());
			leaderboard.addUser(user);
		}
		
	}
}
