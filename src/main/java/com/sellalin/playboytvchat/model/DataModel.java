/*
 * Holds the server paths and stream settings that other models need to build full URLs, with
 * separate values for members and for operators. Subclasses pass their own name to the base
 * constructor and inherit these paths. setData copies most fields from another instance, the copy
 * constructor relies on it, and reset clears most of them again through the same setters. Some
 * setters ignore null, so those values survive a copy or reset with null input.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class DataModel extends DocumentObject {

	private static final long serialVersionUID = 1065902958002637624L;
	
	public static final String TAG = "DataModel";

	private String mGiftsPath = null;
	private String mGiftThumbsPath = null;
	private String mGiftBadgesPath = null;
	private String mVoicemailPath = null;
	private String mDeleteVoicemailPath = null;
	private String mQuery = null;
	private String mResponse = null;
	/**
	 * Only a stored flag; nothing in this class sets it except setData, reset and its own setter.
	 */
	private boolean mIsDirty = false;
	private String mAudioStream = null;
	private String mAudioStreamOperators = null;
	private String mPhotosPath = null;
	private String mPhotosPathOperators = null;
	private VodStreamModel mVodStream = null;
	private VodStreamModel mVodStreamOperators = null;
	private String mAudioAttachmentPath = null;
	private String mAudioAttachmentPathOperators = null;
	private String mVideoAttachmentPath = null;
	private String mVideoAttachmentPathOperators = null;
	private String mPhotoAttachmentPath = null;
	private String mPhotoAttachmentPathOperators = null;
	private String mVideoPath = null;
	
	/**
	 * Without an argument the object is named "data"; subclasses pass their TAG instead.
	 */
	public DataModel() {
		super("data");
	}

	public DataModel(String dataType) {
		super(dataType);
	}

	/**
	 * Takes the source's name and then copies its fields through setData, so the copy has the same
	 * limits as setData.
	 */
	public DataModel(DataModel data) {
		super(data.getName());
		setData(data);
	}
	
	/**
	 * Copies each value by reference through the setters; mVideoPath, mDeleteVoicemailPath and
	 * both photo attachment paths are not copied, so in a new copy they stay null.
	 */
	public void setData(DataModel data) {
		setGiftsPath(data.getGiftsPath());
		setGiftThumbsPath(data.getGiftThumbsPath());
		setGiftBadgesPath(data.getGiftBadgesPath());
		setVoicemailPath(data.getVoicemailPath());
		setQuery(data.getQuery());
		setResponse(data.getResponse());
		setDirty(data.isDirty());
		setAudioStream(data.getAudioStream());
		setAudioStreamOperators(data.getAudioStreamOperators());
		setPhotosPath(data.getPhotosPath());
		setPhotosPathOperators(data.getPhotosPathOperators());
		setVodStream(data.getVodStream());
		setVodStreamOperators(data.getVodStreamOperators());
		setAudioAttachmentPath(data.getAudioAttachmentPath());
		setAudioAttachmentPathOperators(data.getAudioAttachmentPathOperators());
		setVideoAttachmentPath(data.getVideoAttachmentPath());
		setVideoAttachmentPathOperators(data.getVideoAttachmentPathOperators());		
	}
	
	/**
	 * Runs the base reset first, then clears fields through the setters; the gift badges, delete
	 * voicemail, photo attachment and video paths are not touched here.
	 */
	@Override
	public void reset() {
		super.reset();
		setGiftsPath(null);
		setGiftThumbsPath(null);
		setVoicemailPath(null);
		setQuery(null);
		setResponse(null);
		setDirty(false);
		setAudioStream(null);
		setAudioStreamOperators(null);
		setPhotosPath(null);
		setPhotosPathOperators(null);
		setVodStream(null);
		setVodStreamOperators(null);
		setAudioAttachmentPath(null);
		setAudioAttachmentPathOperators(null);
		setVideoAttachmentPath(null);
		setVideoAttachmentPathOperators(null);
	}
	
	/**
	 * A null argument is ignored and the current path is kept, so setting null cannot clear it.
	 */
	public void setPhotosPath(String photosPath) {
		if (photosPath == null) {
			return;
		}
		mPhotosPath = photosPath;
	}
	
	public String getPhotosPath() {
		return mPhotosPath;
	}
	
	public String getVideoPath() {
		return mVideoPath;
	}
	
	/**
	 * A non-empty path without a trailing slash gets one appended, then the first "/mf/android//"
	 * is collapsed to a single slash; for example "h/mf/android//v" becomes "h/mf/android//v/" and
	 * then "h/mf/android/v/". A path that already ends in "/" is stored unchanged, and null or
	 * empty is stored as given.
	 */
	public void setVideoPath(String videoPath) {
		if (videoPath != null && videoPath.length() > 0 && !videoPath.endsWith("/")) {
			videoPath += "/";
			if (videoPath.contains("/mf/android//")) {
				videoPath = videoPath.replaceFirst("/mf/android//", "/mf/android/");
			}
			
		}
		mVideoPath = videoPath;
	}

	public void setQuery(String query) {
		mQuery = query;
	}

	public String getQuery() {
		return mQuery;
	}

	public void setResponse(String response) {
		mResponse = response;
	}

	public String getResponse() {
		return mResponse;
	}

	public void setDirty(boolean isDirty) {
		mIsDirty = isDirty;
	}
	
	public boolean isDirty() {
		return mIsDirty;
	}

	public void setGiftsPath(String giftsPath) {
		mGiftsPath = giftsPath;
	}

	public String getGiftsPath() {
		return mGiftsPath;
	}
		
	public void setGiftThumbsPath(String giftsThumbsPath) {
		mGiftThumbsPath = giftsThumbsPath;
	}

	public String getGiftThumbsPath() {
		return mGiftThumbsPath;
	}
	
	public void setVodStream(VodStreamModel streams) {
		mVodStream = streams;
	}
	
	public VodStreamModel getVodStream() {
		return mVodStream;
	}
	
	/**
	 * Checks only the member VOD stream; the operator stream is not considered.
	 */
	public boolean hasVodSteam() {
		return mVodStream != null; 
	}

	public void setVoicemailPath(String voicemailPath) {
		mVoicemailPath = voicemailPath;
	}

	public String getVoicemailPath() {
		return mVoicemailPath;
	}	
	
	
	public void setVodStreamOperators(VodStreamModel streams) {
		mVodStreamOperators = streams;
	}
	
	public VodStreamModel getVodStreamOperators() {
		return mVodStreamOperators;
	}
	
	/**
	 * Like setPhotosPath, a null argument is ignored and the existing stream is kept; the operator
	 * variant below has no such check.
	 */
	public void setAudioStream(String audioStream) {
		if (audioStream == null) {
			return;
		}
		mAudioStream = audioStream;
	}
	
	public String getAudioStream() {
		return mAudioStream;
	}

	public void setAudioStreamOperators(String audioStream) {
		mAudioStreamOperators = audioStream;
	}
	
	public String getAudioStreamOperators() {
		return mAudioStreamOperators;
	}
	
	
	public void setPhotosPathOperators(String photosPath) {
		mPhotosPathOperators = photosPath;
	}

	public String getPhotosPathOperators() {
		return mPhotosPathOperators;
	}

	public void setGiftBadgesPath(String giftBadgesPath) {
		mGiftBadgesPath = giftBadgesPath;
	}

	public String getGiftBadgesPath() {
		return mGiftBadgesPath;
	}

	public void setDeleteVoicemailPath(String deleteVoicemailPath) {
		mDeleteVoicemailPath = deleteVoicemailPath;
	}

	public String getDeleteVoicemailPath() {
		return mDeleteVoicemailPath;
	}

	public void setAudioAttachmentPath(String audioAttachmentPath) {
		mAudioAttachmentPath = audioAttachmentPath;
	}

	public String getAudioAttachmentPath() {
		return mAudioAttachmentPath;
	}

	public void setAudioAttachmentPathOperators(String audioAttachmentPathOperators) {
		mAudioAttachmentPathOperators = audioAttachmentPathOperators;
	}

	public String getAudioAttachmentPathOperators() {
		return mAudioAttachmentPathOperators;
	}

	public void setVideoAttachmentPath(String videoAttachmentPath) {
		mVideoAttachmentPath = videoAttachmentPath;
	}

	public String getVideoAttachmentPath() {
		return mVideoAttachmentPath;
	}

	public void setVideoAttachmentPathOperators(String videoAttachmentPathOperators) {
		mVideoAttachmentPathOperators = videoAttachmentPathOperators;
	}

	public String getVideoAttachmentPathOperators() {
		return mVideoAttachmentPathOperators;
	}

	public void setPhotoAttachmentPath(String photoAttachmentPath) {
		this.mPhotoAttachmentPath = photoAttachmentPath;
	}

	public String getPhotoAttachmentPath() {
		return mPhotoAttachmentPath;
	}

	public void setPhotoAttachmentPathOperators(String photoAttachmentPathOperators) {
		this.mPhotoAttachmentPathOperators = photoAttachmentPathOperators;
	}

	public String getPhotoAttachmentPathOperators() {
		return mPhotoAttachmentPathOperators;
	}
}
