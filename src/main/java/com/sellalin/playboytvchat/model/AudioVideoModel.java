/*
 * Holds a named audio or video entry with a stored path and a date; the name passed to the
 * constructor becomes the document object's name, and the VIDEO and AUDIO constants are the
 * candidate names.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

import java.util.Date;

public class AudioVideoModel extends DocumentObject {

	private static final long serialVersionUID = 1928002836143096935L;
	
	public static final String VIDEO = "Video";
	public static final String AUDIO = "Audio";

	private String mPath = null;
	private Date mDate = null;
		
	public AudioVideoModel(String name) {
		super(name);
	}
	
	public void setPath(String path) {
		mPath = path;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public void setDate(Date date) {
		mDate  = date;
	}
	
	public Date getDate() {
		return mDate;
	}
	
	/**
	 * A path counts as present only when it is non-null and non-empty, so an empty string is
	 * treated the same as no path.
	 */
	public boolean hasPath() {
		return mPath != null && mPath.length() > 0;
	}
}
