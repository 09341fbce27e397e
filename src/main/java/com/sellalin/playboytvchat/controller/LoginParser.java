/*
 * Parses a login response. Under the data element, a child element named by the constructor
 * argument carries the status, token, message and nick attributes for the shared login model, and
 * it holds a user element, a hotlist and limits. The parsed user becomes the login model's user,
 * and the hotlist is reset before its items are added.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.user_managment.hotlist.HotlistModel;

public class LoginParser extends DataParser implements UserParser.UserListener {

	private LoginModel loginModel = null;
	private HotlistModel hotlistModel = null;

	public LoginParser(String rootName) {
		super(new DataModel("data"));
		Log.e("***LoginParser***",rootName);

		// Both models are fetched once, when the parser is built.
		loginModel = ApplicationModel.getInstance().getLoginModel();
		hotlistModel = ApplicationModel.getInstance().getHotlistModel();		
		ElementHandler rootHandler = new ElementHandler(rootName) {

			@Override
			public void onElementStart() {
				Log.d("LoginParser", "handleStartElement() response");
				// This handler reads the same attributes as the data element's onElementStart. It
				// starts later, inside data, so its values are the ones left in the login model.
				loginModel.setLoginStatus ( getIntAttribute("status") );
				loginModel.setLoginToken ( getAttributeValue("token") );
				loginModel.setLoginMessage ( getAttributeValue("message") );
				loginModel.setNickName ( getAttributeValue("nick")) ;
				Log.i("LoginParser", "Status: "+loginModel.getLoginStatus());
			}
		};
		rootHandler.addChild(new UserParser(this));
		
		ElementHandler parseHotlist = new ElementHandler("hotlist") {
			@Override
			public void onElementStart() {
				hotlistModel.reset();
			}	
		};
		
		parseHotlist.addChild(new ElementHandler("item") {
			@Override
			public void onElementStart() {
				// Each hotlist item becomes a UserModel that carries only its id.
				Long memberID = getLongAttribute("id");
				UserModel hotlistedUser = new UserModel();
				hotlistedUser.setId(memberID);
				hotlistModel.addHotlistedUser(hotlistedUser);								
			}
		});
		
		rootHandler.addChild(parseHotlist);
		rootHandler.addChild(new LimitsParser());
		addChild(rootHandler);
	}

	@Override
	public void onElementStart() {
		Log.d("LoginParser - CLASS", "handleStartElement() response");
		loginModel.setLoginStatus ( getIntAttribute("status") );
		loginModel.setLoginToken ( getAttributeValue("token") );
		loginModel.setLoginMessage ( getAttributeValue("message") );
		loginModel.setNickName ( getAttributeValue("nick")) ;
		Log.i("LoginParser", "Status: "+loginModel.getLoginStatus());
	}
	
	@Override
	public void onUserParsed(UserModel user) {
		loginModel.setUserModel(user);
	}
	
}
