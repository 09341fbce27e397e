package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of operators plus counts and media base paths; the counts and paths stay null until
 * set.
 */
public class OperatorsModel extends DocumentCollection<PsychicOperatorModel> {
	public static final String TAG = "OperatorsModel";

	private static final long serialVersionUID = 1814012851043766949L;
	
	private Integer			mTotalOperators = null;
	private Integer			mReturnedOperators = null;
	private String			mPhotosPath = null;
	private String			mVideosPath = null;
	private String			mAudioPath = null;
	private String			mCDNPath = null;
	private String			mVideoThumbnailsPath = null;
	private String			mVodStreamVideoPath = null;

	public OperatorsModel() {
		super(TAG);
	}

	public void addOperator(PsychicOperatorModel operator) {
		addDocument(operator);
	}
	
	public List<PsychicOperatorModel> getOperators() {
		return getList();
	}
	
	/** Fetches all operators where the isOnline flag is <code>true</code>. **/
	public List<PsychicOperatorModel> getOnlineOperators() {
		// Returns a new list in collection order; the collection itself is not changed.
		ArrayList<PsychicOperatorModel> onlineOperators = new ArrayList<PsychicOperatorModel>();
		
		for (PsychicOperatorModel operator : getList()) {
			if (operator.isOnline())
				onlineOperators.add(operator);
		}
		return onlineOperators;
	}

	/** Returns a list containing all operators portrait picture urls. **/
	public List<String> getOperatorPicturePortraitUrls() {
		// Adds one entry per operator in getOperators() order, taking the getter's value as is
		// (null included), so index i matches operator i. The landscape and thumbnail lists follow
		// the same rule.
		ArrayList<String> operatorPhotoUrls = new ArrayList<String>(getOperators().size());
		
		for (PsychicOperatorModel operator : getOperators()) {
			operatorPhotoUrls.add(operator.getOperatorPicturePortraitPath());
		}
		return operatorPhotoUrls;
	}
	
	/** Returns a list containing all operators landscape picture urls. **/
	public List<String> getOperatorPictureLandscapeUrls() {
		ArrayList<String> operatorPhotoUrls = new ArrayList<String>(getOperators().size());
		
		for (PsychicOperatorModel operator : getOperators()) {
			operatorPhotoUrls.add(operator.getOperatorPictureLandscapePath());
		}
		return operatorPhotoUrls;
	}
	
	/** Returns a list containing all operators thumbnail picture urls. **/
	public List<String> getOperatorPictureThumbnailUrls() {
		ArrayList<String> operatorPhotoUrls = new ArrayList<String>(getOperators().size());
		
		for (PsychicOperatorModel operator : getOperators()) {
			operatorPhotoUrls.add(operator.getOperatorThumbnailPath());
		}
		return operatorPhotoUrls;
	}

	/** Returns the total number of operators. **/
	public Integer getTotalOperators() {
		// Set from outside and never recomputed from the list, so it can differ from
		// getOperators().size(); the same holds for the returned count.
		return mTotalOperators;
	}

	public void setTotalOperators(Integer totalOperators) {
		this.mTotalOperators = totalOperators;
	}

	/** Returns the number of returned operators. **/
	public Integer getReturnedOperators() {
		return mReturnedOperators;
	}

	public void setReturnedOperators(Integer returnedOperators) {
		this.mReturnedOperators = returnedOperators;
	}
	
	/** Returns the photos path of the operators. **/
	public String getPhotosPath() {
		return mPhotosPath;
	}

	public void setPhotosPath(String photosPath) {
		this.mPhotosPath = photosPath;
	}

	/** Returns the videos path of the operators. **/
	public String getVideosPath() {
		return mVideosPath;
	}

	public void setVideosPath(String videosPath) {
		this.mVideosPath = videosPath;
	}

	/** Returns the audio path of the operators. **/
	public String getAudioPath() {
		return mAudioPath;
	}

	public void setAudioPath(String audioPath) {
		this.mAudioPath = audioPath;
	}
	
	/** Returns the CDN path of the operators. **/
	public String getCDNPath() {
		return mCDNPath;
	}

	public void setCDNPath(String cDNPath) {
		this.mCDNPath = cDNPath;
	}

	/** Returns the video thumbnails path of the operators. **/
	public String getVideoThumbnailsPath() {
		return mVideoThumbnailsPath;
	}

	public void setVideoThumbnailsPath(String videoThumbnailsPath) {
		this.mVideoThumbnailsPath = videoThumbnailsPath;
	}
	
	public void setVodStreamVideoPath(String mVodStreamVideoPath) {
		this.mVodStreamVideoPath = mVodStreamVideoPath;
	}

	public String getVodStreamVideoPath() {
		return mVodStreamVideoPath;
	}
}
