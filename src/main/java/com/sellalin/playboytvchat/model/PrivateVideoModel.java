/*
 * Describes one private video: its video and album ids, upload date, storage path and conversion
 * status. It checks whether the video has been converted and whether it has a path.
 */
package com.sellalin.playboytvchat.model;

import android.util.Log;

import com.sellalin.common.dom.DocumentObject;

import java.util.Date;

public class PrivateVideoModel extends DocumentObject {

	private static final long serialVersionUID = -5206159488011604125L;

	private Long videoId;
	private Long albumId;
	private Date uploadDate;
	private String videoPath;
	private Integer converted;

	public PrivateVideoModel() {
		super("PrivateVideoModel");
	}
	public Long getVideoId() {
		return videoId;
	}
	public void setVideoId(Long videoId) {
		this.videoId = videoId;
	}
	public Long getAlbumId() {
		return albumId;
	}
	public void setAlbumId(Long albumId) {
		this.albumId = albumId;
	}
	public Date getUploadDate() {
		return uploadDate;
	}
	public void setUploadDate(Date uploadDate) {
		this.uploadDate = uploadDate;
	}
	public String getVideoPath() {
		return videoPath;
	}
	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public Integer getConverted() {
		return converted;
	}
	/**
	 * Each call also writes the new value to the error log.
	 */
	public void setConverted(Integer converted) {
		this.converted = converted;
		Log.e("PrivateVideoModel", "setConverted: " +converted);
	}
	/**
	 * Only the value 1 means converted. Null and every other value read as not converted; for
	 * example, 0 gives false.
	 */
	public boolean isConverted() {
		if(converted != null && converted.intValue() == 1)
			return true;

		return false;
	}

	/**
	 * Checks only that the path is non-null, so an empty string passes.
	 */
	public boolean isVideoValid() {
		return videoPath != null;
	}
}
