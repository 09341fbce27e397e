/*
 * Three stream file paths for a video, kept as separate strings with null as the unset value. Only
 * the progressive path has a presence check, which treats an empty string the same as null. The
 * message progressive path is written through its setter but has no getter here.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class VodStreamModel extends DocumentObject {

	public static final String TAG = "VodStreamModel";
	
	private static final long serialVersionUID = -7241459397881052523L;
	private String mVideoIphoneFile = null;
	private String mVideoProgressive = null;
	private String mVideoMessageProgressive = null;
	
	public VodStreamModel() {
		super(TAG);
	}
	
	public void setVideoIphoneFile(String videoIphoneFile) {
		this.mVideoIphoneFile = videoIphoneFile;
	}
	
	public String getVideoIphoneFile() {
		return this.mVideoIphoneFile;
	}
	
	public void setVideoProgressive(String videoProgressive) {
		this.mVideoProgressive = videoProgressive;
	}
	
	public String getVideoProgressive() {
		return this.mVideoProgressive;
	}
	
	public void setVideoMessageProgressive(String videoMessageProgressive) {
		this.mVideoMessageProgressive = videoMessageProgressive;
	}

	public boolean hasVideoProgressive() {
		// True only for a non-null, non-empty progressive path.
		return mVideoProgressive!=null && mVideoProgressive.length()>0;
	}	
	
}
