/*
 * Reads the nonce attribute of each vote element inside a response element and stores it on the
 * ApplicationModel singleton as its cnonce, logging the value as well.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.ApplicationModel;

public class VoteResponseParser extends ElementHandler {
	public VoteResponseParser() {
		super("response");
		ElementHandler vote = new ElementHandler("vote") {
			public void onElementStart() {
				String cnonce = getAttributeValue("nonce");
				Log.e("VoteRespnseParser", "NONCE: " + cnonce);
				ApplicationModel.getInstance().setCnonce(cnonce);
			}
		};
		
		addChild(vote);
	}
}
