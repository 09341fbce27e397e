/*
 * Parses the start-up response into an InitialiseModel, with the root tag and several child tag
 * and attribute names supplied by InitialiseTags. The <version> element gives the upgrade status
 * as an integer and the newest version, and its two named children give the upgrade URL and
 * release notes as untrimmed text. Each <url> under <urls> is stored under its "name" attribute
 * with its trimmed text.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.splash.InitialiseModel;
import com.sellalin.playboytvchat.splash.InitialiseTags;

/**
 * This parses the response received for the initial application start
 */
public class InitialiseParser extends ElementHandler {
	
	private String pendingUrlName = null;
	private InitialiseModel model = null;
	
	public InitialiseParser(InitialiseModel model, final InitialiseTags tags) {
		super(tags.getMainTag());
		this.model = model;
		
		ElementHandler versionHandler = new ElementHandler("version") {
		
			@Override
			public void onElementStart() {
				InitialiseParser.this.model.setUpgradeStatus(getIntAttribute(tags.getSecondTag()));
				InitialiseParser.this.model.setNewestVersion(getAttributeValue(tags.getThirdTag()));
				
				Log.e("InitialiseParser", "Upgrade Status: " + InitialiseParser.this.model.getUpgradeStatus());
			}	
		};
		addChild(versionHandler);
		
		ElementHandler urlHandler = new ElementHandler(tags.getFourthTag()) {
			@Override
			public void onText(String s) {
				InitialiseParser.this.model.setUpgradeUrl(s);
			}
		};
		
		ElementHandler releaseNotesHandler = new ElementHandler(tags.getFifthTag()) {
			@Override
			public void onText(String s) {
				InitialiseParser.this.model.setReleaseNotes(s);	
			}
		};
		
		versionHandler.addChild(urlHandler);
		versionHandler.addChild(releaseNotesHandler);
		
		ElementHandler urlsElementHandler = createUrlsElement();
		
		addChild(urlsElementHandler);
	}
	
	private ElementHandler createUrlsElement() {
		ElementHandler urlsElm = new ElementHandler("urls");
		ElementHandler eh = new ElementHandler("url") {
			
			@Override
			public void onElementStart() {
				// The name waits here until the element's text arrives and is cleared after one
				// use, so only the first text chunk of each url is recorded and a url without a
				// name attribute is skipped.
				pendingUrlName = getAttributeValue("name");
			}
			
			@Override
			public void onText(String s) {
				if(s != null) {
					s = s.trim();
					if(pendingUrlName != null) {
						model.addUrl(pendingUrlName, s);
						Log.e("InitialiseParser", "Url added: " + pendingUrlName + " - " + s);
						pendingUrlName = null;
					}
				}
				
			}
		};
		urlsElm.addChild(eh);
		return urlsElm;

	}
}
