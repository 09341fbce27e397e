/*
 * Stores the text of a content element, trimmed, in the given ContentModel; null text is ignored.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.ContentModel;

public class ContentParser extends ElementHandler {
	
	private ContentModel content = null;
	
	public ContentParser(ContentModel content) {
		super("content");
		this.content = content;
	}
	
	public void onElementStart() {
		Log.e("ContentParser", "handleStartElement");
	}
	
	public void onText(String text) {
		
		// For example the text "  Hello \n" is stored as "Hello".
		if (text != null) {
			content.setContentText(text.trim());
		}
	}
}
