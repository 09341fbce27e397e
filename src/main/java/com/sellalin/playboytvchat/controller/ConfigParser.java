/*
 * Parses the configuration response into the shared login and hotlist models. The top-level user
 * becomes the login user, each hotlist item adds a user carrying only its id, and limits go to
 * LimitsParser.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.user_managment.hotlist.HotlistModel;

public class ConfigParser extends DataConfigParser implements UserParser.UserListener {
	
	private LoginModel login = null;
	private HotlistModel hotlist = null;
	
	public ConfigParser() {
		super(ApplicationModel.getInstance().getLoginModel());
		
		login = ApplicationModel.getInstance().getLoginModel();
		hotlist = ApplicationModel.getInstance().getHotlistModel();
		
		addChild(new UserParser(this));
		
		// Hotlist items
		ElementHandler hotlist = new ElementHandler("hotlist") {
			public void onElementStart() {
				Log.d("ConfigParser", " ********** parsing hotlist ************");
				// A local variable named hotlist shadows the field here, hence
				// ConfigParser.this.hotlist. The reset at the element start means only the latest
				// response's items remain.
				ConfigParser.this.hotlist.reset();
			}
		};
		
		hotlist.addChild(new ElementHandler("item") {
			public void onElementStart() {
				Long id = getLongAttribute("id");
				Log.e("ConfigParser", "User added: " + id);
				UserModel item = new UserModel();
				item.setId(id);
				ConfigParser.this.hotlist.addHotlistUser(item);
			}
		});
		addChild(hotlist);
		
		addChild(new LimitsParser());
	}
	
	public void onUserParsed(UserModel user) {
		login.setUserModel(user);
	}
}
