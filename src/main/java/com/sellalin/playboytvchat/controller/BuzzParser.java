/*
 * Collects users from four sections of a data element into the one BuzzModel given to the
 * constructor. Each section has its own UserParser tagged with a numeric code, so every user
 * records which section it came from.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.BuzzModel;
import com.sellalin.playboytvchat.model.UserModel;

public class BuzzParser extends DataConfigParser {
	
	private BuzzModel buzz = null;
	
	public BuzzParser(BuzzModel buzz) {
		super(buzz);
		this.buzz = buzz;
		addChild(createVodStreamElement());
	}
	
	/**
	 * The codes 1 to 4 given below become each user's buzz section; for example a user nested in
	 * videos is stored with section 2.
	 */
	private ElementHandler createVodStreamElement() {
		ElementHandler ret = new ElementHandler("data") {
			public void onElementStart() {
				Log.d("BuzzParser", "Data: handleStartElement");
			}
		};
		
		// <audios>
		ret.addChild(new BuzzDataParser("audios", 1));
		// <videos>
		ret.addChild(new BuzzDataParser("videos", 2));

		// <shouts>
		ret.addChild(new BuzzDataParser("shouts", 3));
		
	    // <pictures>
		ret.addChild(new BuzzDataParser("pictures", 4));
		
		return ret;
	}
	
	class BuzzDataParser extends ElementHandler implements UserParser.UserListener {

		/**
		 * The code goes to the child UserParser, which writes it into each user before this
		 * listener adds the user to the buzz model.
		 */
		public BuzzDataParser(String name, int buzzCode) {
			super(name);
			addChild(new UserParser(this, "user", buzzCode));
		}
		
		public void onElementStart() {
			Log.d("BuzzParser", "parsing user");
		}
		
		public void onUserParsed(UserModel user) {
			buzz.addUser(user);
		}
	
	}
}
