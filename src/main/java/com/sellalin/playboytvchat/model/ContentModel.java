/*
 * Holds a single piece of content text under the ContentModel name; the text starts null until
 * set.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class ContentModel extends DocumentObject {
	private static final long serialVersionUID = 1893379517988124074L;

	public static final String TAG = "ContentModel";
	
	private String contentText;
		
	public ContentModel() {
		super(TAG);
	}
	
	public String getContentText() {
		return contentText;
	}
	
	public void setContentText(String contentText) {
		this.contentText = contentText;
	}
}
