/*
 * Holds one operator's profile: a live code, profile name and about text, integer specialism
 * values, a sort key and a phone online status. It also keeps paths to picture, thumbnail, audio
 * and video media, plus a shout text with its date. Three Boolean flags record whether picture,
 * video and audio exist, separately from the path fields. Apart from isOnline, every method only
 * stores or returns a field, so the object holds whatever its filler supplies.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class PsychicOperatorModel extends DocumentObject {
    public static final String TAG = "PsychicOperatorModel";

    private static final long serialVersionUID = 7270342308358412282L;

    /**
     * Read through getmOperatorLiveCode, whose name does not mirror the setter
     * setOperatorLiveCode; callers must use both names as they stand.
     */
    private String mOperatorLiveCode = null;
    private String mProfileName = null;
    /**
     * Each specialism is an Integer that stays null until set. No method here interprets its
     * value, so any test of it falls to callers.
     */
    private Integer mSpecialismTarot = null;
    private Integer mSpecialismLove = null;
    private Integer mSpecialismAngelCards = null;
    private Integer mSpecialismClairvoyants = null;
    private Integer mSpecialismHealers = null;
    private Integer mSpecialismMediums = null;
    private Integer mSpecialismSpiritGuides = null;
    private Integer mSpecialismAstrology = null;
    /**
     * Held only as a value: this class has no compareTo, so any ordering by it is done by callers.
     */
    private Integer mOperatorSort = null;
    /**
     * Only isOnline interprets this field, and only the value 1 counts as online.
     */
    private Integer mOnlineStatusPsychicPhone = null;
    private String mAboutOperator = null;
    /**
     * The path fields are plain strings that start null. Whether media exists is tracked
     * separately by the has flags, and nothing here keeps those flags in step with these paths.
     */
    private String mOperatorPicturePortraitPath = null;
    private String mOperatorPictureLandscapePath = null;
    private String mOperatorThumbnailPath = null;
    private String mOperatorAudioPath = null;
    private String mOperatorVideoPath = null;
    private String mOperatorVideoThumbnailPath = null;
    /**
     * The shout date is kept as text and not parsed, so its format is whatever the source
     * supplied.
     */
    private String mOperatorShoutCreatedDate = null;
    private String mOperatorShout = null;

    /**
     * These boxed Booleans start false rather than null, so their getters report false until a
     * setter runs.
     */
    private Boolean mHasPicture = false;
    private Boolean mHasVideo = false;
    private Boolean mHasAudio = false;

    public PsychicOperatorModel() {
        super(TAG);
    }

    public String getmOperatorLiveCode() {
		return mOperatorLiveCode;
	}

	public void setOperatorLiveCode(String mOperatorLiveCode) {
		this.mOperatorLiveCode = mOperatorLiveCode;
	}

	public String getProfileName() {
		return mProfileName;
	}

	public void setProfileName(String mProfileName) {
		this.mProfileName = mProfileName;
	}

	public Integer getSpecialismTarot() {
		return mSpecialismTarot;
	}

	public void setSpecialismTarot(Integer mSpecialismTarot) {
		this.mSpecialismTarot = mSpecialismTarot;
	}

	public Integer getSpecialismLove() {
		return mSpecialismLove;
	}

	public void setSpecialismLove(Integer mSpecialismLove) {
		this.mSpecialismLove = mSpecialismLove;
	}

	public Integer getSpecialismAngelCards() {
		return mSpecialismAngelCards;
	}

	public void setSpecialismAngelCards(Integer mSpecialismAngelCards) {
		this.mSpecialismAngelCards = mSpecialismAngelCards;
	}

	public Integer getSpecialismClairvoyants() {
		return mSpecialismClairvoyants;
	}

	public void setSpecialismClairvoyants(Integer mSpecialismClairvoyants) {
		this.mSpecialismClairvoyants = mSpecialismClairvoyants;
	}

	public Integer getSpecialismHealers() {
		return mSpecialismHealers;
	}

	public void setSpecialismHealers(Integer mSpecialismHealers) {
		this.mSpecialismHealers = mSpecialismHealers;
	}

	public Integer getSpecialismMediums() {
		return mSpecialismMediums;
	}

	public void setSpecialismMediums(Integer mSpecialismMediums) {
		this.mSpecialismMediums = mSpecialismMediums;
	}

	public Integer getSpecialismSpiritGuides() {
		return mSpecialismSpiritGuides;
	}

	public void setSpecialismSpiritGuides(Integer mSpecialismSpiritGuides) {
		this.mSpecialismSpiritGuides = mSpecialismSpiritGuides;
	}

	public Integer getSpecialismAstrology() {
		return mSpecialismAstrology;
	}

	public void setSpecialismAstrology(Integer mSpecialismAstrology) {
		this.mSpecialismAstrology = mSpecialismAstrology;
	}

	public Integer getOperatorSort() {
		return mOperatorSort;
	}

	public void setOperatorSort(Integer mOperatorSort) {
		this.mOperatorSort = mOperatorSort;
	}

	public Integer getOnlineStatusPsychicPhone() {
		return mOnlineStatusPsychicPhone;
	}

	public void setOnlineStatusPsychicPhone(Integer mOnlineStatusPsychicPhone) {
		this.mOnlineStatusPsychicPhone = mOnlineStatusPsychicPhone;
	}

	public String getAboutOperator() {
		return mAboutOperator;
	}

	public void setAboutOperator(String mAboutOperator) {
		this.mAboutOperator = mAboutOperator;
	}

	public String getOperatorPicturePortraitPath() {
		return mOperatorPicturePortraitPath;
	}

	public void setOperatorPicturePortraitPath(
			String mOperatorPicturePortraitPath) {
		this.mOperatorPicturePortraitPath = mOperatorPicturePortraitPath;
	}

	public String getOperatorPictureLandscapePath() {
		return mOperatorPictureLandscapePath;
	}

	public void setOperatorPictureLandscapePath(String mOperatorPictureLandscapePath) {
		this.mOperatorPictureLandscapePath = mOperatorPictureLandscapePath;
	}

	public String getOperatorThumbnailPath() {
		return mOperatorThumbnailPath;
	}

	public void setOperatorThumbnailPath(String mOperatorThumbnailPath) {
		this.mOperatorThumbnailPath = mOperatorThumbnailPath;
	}

	public String getOperatorAudioPath() {
		return mOperatorAudioPath;
	}

	public void setOperatorAudioPath(String mOperatorAudioPath) {
		this.mOperatorAudioPath = mOperatorAudioPath;
	}

	public String getOperatorVideoPath() {
		return mOperatorVideoPath;
	}

	public void setOperatorVideoPath(String mOperatorVideoPath) {
		this.mOperatorVideoPath = mOperatorVideoPath;
	}

	public String getOperatorVideoThumbnailPath() {
		return mOperatorVideoThumbnailPath;
	}

	public void setOperatorVideoThumbnailPath(String mOperatorVideoThumbnailPath) {
		this.mOperatorVideoThumbnailPath = mOperatorVideoThumbnailPath;
	}

	public String getOperatorShoutCreatedDate() {
		return mOperatorShoutCreatedDate;
	}

	public void setOperatorShoutCreatedDate(String mOperatorShoutCreatedDate) {
		this.mOperatorShoutCreatedDate = mOperatorShoutCreatedDate;
	}

	public String getOperatorShout() {
		return mOperatorShout;
	}

	public void setOperatorShout(String mOperatorShout) {
		this.mOperatorShout = mOperatorShout;
	}

	/**
	 * Accepts null, which then replaces the false default and reaches callers of getHasPicture
	 * unchanged; the video and audio setters behave the same way.
	 */
	public void setHasPicture(Boolean value) {
		this.mHasPicture = value;
	}

	public Boolean getHasPicture() {
		return mHasPicture;
	}

	public void setHasVideo(Boolean value) {
		this.mHasVideo = value;
	}

	public Boolean getHasVideo() {
		return mHasVideo;
	}

	public void setHasAudio(Boolean value) {
		this.mHasAudio = value;
	}

	public Boolean getHasAudio() {
		return mHasAudio;
	}

	public Boolean isOnline() {
		// Compares after unboxing: 1 gives true, 0 or 2 give false, and a null status throws
		// NullPointerException instead of returning false.
		if (mOnlineStatusPsychicPhone == 1) {
			return true;
		}
		return false;
	}

}
