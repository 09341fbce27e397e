/*
 * Root handler that watches for an error element, copies its id and message into the OpenTok
 * model's error model, and parses the given child handler at the same level.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.common.response.RootElementHandler;
import com.sellalin.playboytvchat.model.OpenTokModel;

public class OpenTokErrorParser extends RootElementHandler {
	
	private OpenTokModel openTokModel;
	
	public OpenTokErrorParser(ElementHandler childHandler, OpenTokModel model)  {
		this.openTokModel = model;
		ElementHandler parseError = new ElementHandler("error") {
			@Override
			public void onElementStart() {
				openTokModel.getErrorModel().setErrorId(this.getAttributeValue("id"));
				openTokModel.getErrorModel().setErrorMessage(this.getAttributeValue("message"));
				Log.e("OpenTokErrorParser", "Message: "+openTokModel.getErrorModel().getErrorMessage());
			}
		};
		addChild(parseError);
		addChild(childHandler);
	}
}
