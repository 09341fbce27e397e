/*
 * Holds a shout's text and its date.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

import java.util.Date;

public class ShoutModel extends DocumentObject {

	private static final long serialVersionUID = -1819677134290256601L;
	private Date mDate = null;
	private String mText = null;

	public ShoutModel() {
		super("ShoutModel");
	}
	
	public void setText(String theText) {
		// Blank text leaves the current shout unchanged
		if (theText != null && theText.trim().length() > 0) {
			mText = theText;
		}
	}
	
	public String getText() {
		return mText;
	}
	
	public boolean hasShout() {
		// setText only stores text that has a non-space character, so this is true once any real
		// text has been set. Stored text keeps its surrounding spaces.
		return (mText != null) && (mText.length() > 0);
	}

	public void setDate(Date value) {
		this.mDate = value;
	}
	
	public Date getDate() {
		return mDate;
	}
	
	
}
