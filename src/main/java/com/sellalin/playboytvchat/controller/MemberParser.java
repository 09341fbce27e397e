/*
 * Parses member lists into a MemberModel. The constructor picks the handler for users: a users
 * element, or one named by userName, holding user children; or a single UserParser whose users go
 * straight to the model. Every constructor also adds an operators element with operator children.
 * Users read under users or operators are tagged with parentFeedId and added only while
 * ignoreUsers is false.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.MemberModel;
import com.sellalin.playboytvchat.model.UserModel;

public class MemberParser extends DataConfigParser {
	
	private MemberModel memberModel = null;
	/**
	 * Read by the users and operators listeners: while true, parsed users are dropped instead of
	 * added.
	 */
	private boolean ignoreUsers = false;
	private int parentFeedId = 0;
	
	public MemberParser(MemberModel model) {
		super(model);
		memberModel = model;
		addChild(new UsersParser());
		addChild(new OperatorsParser());
	}
	
	public MemberParser(MemberModel model, String userName) {
		super(model);
		memberModel = model;
		addChild(new UsersParser(userName));
		addChild(new OperatorsParser());
	}
	
	public MemberParser(MemberModel model, boolean debugModeOff)
	{
		super(model);
		memberModel = model;	
		// Here the boolean is not passed to the superclass; users go through MemberUserListener,
		// without the parentFeedId tag or the ignoreUsers check.
		addChild(new UserParser(new MemberUserListener(), true));
		addChild(new OperatorsParser());
	}

	public MemberParser(MemberModel model, UserModel userModel, boolean debugModeOff)
	{
		super(model, debugModeOff);
		memberModel = model;	
		// This form passes debugModeOff to the superclass and hands userModel to the UserParser.
		addChild(new UserParser(new MemberUserListener(), userModel));
		addChild(new OperatorsParser());
	}

	class UsersParser extends ElementHandler implements UserParser.UserListener {
		
		public UsersParser(String rootName) {
			super(rootName);
			addChild(new UserParser(this, "user"));
		}
		
		public UsersParser() {
			super("users");
			addChild(new UserParser(this, "user"));
		}
		
		@Override
		public void onElementStart() {
			Log.d("MemberParser", "parsing user");
			// The totals from the attributes are stored before any user child is parsed.
			memberModel.setAllUsers(getIntAttribute("all_users"));
			memberModel.setReturnedUsers(getIntAttribute("returned_users"));
		}
		
		@Override
		public void onUserParsed(UserModel user) { 
			if(ignoreUsers == false)
			{
				// Each user is marked with parentFeedId before it is added, so the model can tell
				// which feed it came from.
				user.setParentFeed(parentFeedId);
				memberModel.addUser(user);
			}
		}		
	}
	
	class OperatorsParser extends ElementHandler implements UserParser.UserListener {
	
		public OperatorsParser() {
			super("operators");
			addChild(new UserParser(this, "operator"));
		}
		
		@Override
		public void onElementStart() {
			Log.d("MemberParser", "parsing user");
			memberModel.setAllOperators(getIntAttribute("all_operators"));
			memberModel.setReturnedOperators(getIntAttribute("returned_operators"));
		}
		
		@Override
		public void onUserParsed(UserModel user) {
			if (!ignoreUsers) {
				user.setParentFeed(parentFeedId);
				memberModel.addOperator(user);
			}
		}
	}
	
	class MemberUserListener implements UserParser.UserListener {

		@Override
		public void onUserParsed(UserModel user) {
			// Adds every user it receives, without tagging it or checking ignoreUsers.
			memberModel.addUser(user);				
		}
		
	}
	
}
