/*
 * Parses an opentok element into an OpenTokModel, which is reset when the parser is built. The
 * session, token, reference and expires children each store their trimmed text, and null text is
 * ignored. expires also takes a seconds attribute when it starts. Reading a token stamps the model
 * with the current time in whole seconds.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.OpenTokModel;

public class OpenTokParser extends ElementHandler {
	

	private OpenTokModel openTokModel;
	
	public OpenTokParser(OpenTokModel model){
		super("opentok");
		this.openTokModel = model;		
		openTokModel.reset();
		addChild(createSessionParser());
		addChild(createTokenParser());
		addChild(createExpiresParser());
		addChild(createReferenceParser());		
	}		


	private ElementHandler createSessionParser() {
		ElementHandler parseSession = new ElementHandler("session") {
			@Override
			public void onText(String text) {
				if (text == null) return;
				openTokModel.setSession(text.trim());
				Log.i("OpenTokSessionParser", "session set: "+openTokModel.getSession());				
			}
		};
		return parseSession;
	}

	private ElementHandler createTokenParser() {
		ElementHandler parseToken = new ElementHandler("token") {
			@Override
			public void onText(String text) {
				if (text == null) return;
				openTokModel.setToken(text.trim());
				// The creation time is in seconds: 5,250 ms since the epoch gives 5.
				openTokModel.setCreated(System.currentTimeMillis() / 1000);
				Log.i("OpenTokSessionParser", "token set");				
			}
		};
		return parseToken;
	}
	
	private ElementHandler createExpiresParser() {
		ElementHandler parseExpires = new ElementHandler("expires") {
				
			@Override
			public void onElementStart() {
				// The seconds attribute is read when the element starts, before its text sets the
				// separate expires value.
				openTokModel.setExpiresInSeconds(getLongAttribute("seconds"));
			}
	
			@Override
			public void onText(String text) {
				if (text == null) return;
				try {
					// The text is trimmed before parsing. A non-number leaves
					// expires unchanged.
					openTokModel.setExpires(Long.parseLong(text.trim()));
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		};		
		return parseExpires;
	}
	
	private ElementHandler createReferenceParser() {
		ElementHandler parseReference = new ElementHandler("reference") {
			@Override
			public void onText(String text) {
				// The raw text is logged before the null check.
				Log.e("OpenTokSessionParser", "Reference set: "+ text);
				if (text == null) {
					return;
				} else {
					try {
						openTokModel.setReference(text.trim());
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		};
		return parseReference;	
	}

}
