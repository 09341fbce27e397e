/*
 * Parses a hotlist response into the shared HotlistModel. A "hotlist" element fills the hotlist
 * list and count, and a second element, chosen by commitData, fills the hotlisted list and count.
 * Each element hands its users to a UserParser, which calls back onUserParsed.
 */
package com.sellalin.playboytvchat.user_managment.hotlist;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.controller.DataConfigParser;
import com.sellalin.playboytvchat.controller.UserParser;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;

public class HotlistController extends DataConfigParser {
	
	HotlistModel hotlistModel = null;
	
	class HotlistListener extends ElementHandler implements UserParser.UserListener {
		
		public HotlistListener(String elementId) {
			super(elementId);
			addChild(new UserParser(this));
		}
		
		@Override
		public void onUserParsed(UserModel user) {
		}
	}
	
	public HotlistController(boolean commitData) {
		super(ApplicationModel.getInstance().getHotlistModel());
		hotlistModel = ApplicationModel.getInstance().getHotlistModel();
		
		addChild(new HotlistListener("hotlist") {
			@Override
			public void onElementStart() {	
				hotlistModel.setHotlistCount(getIntAttribute("count"));
			}
			
			@Override
			public void onUserParsed(UserModel user) {
				hotlistModel.addHotlistUser(user);
			}
		});
		
		// With commitData the element is "hotlisted" and its "all" attribute then overwrites the
		// count taken from "count"; otherwise "hotlisted_by" is read and only its "count" is used.
		String hotlistedElement = commitData ? "hotlisted" : "hotlisted_by";
		
		addChild(new HotlistListener(hotlistedElement) {
			@Override
			public void onElementStart() {	
				hotlistModel.setHotlistedCount(getIntAttribute("count"));
				if (commitData)
					hotlistModel.setHotlistedCount(getIntAttribute("all"));
			}
			
			@Override
			public void onUserParsed(UserModel user) {
				hotlistModel.addHotlistedUser(user);
			}
		});
	}
	
	@Override
	public void onElementStart() {
		// The model is reset before the base start handling, so each parse begins with empty lists
		// instead of appending to the previous response.
		hotlistModel.reset();
		super.onElementStart();
	}
	
}
