/*
 * A profile record for one user, built on DocumentObject and filled through setters. Most fields
 * are nullable wrappers, so the has/is methods fold null, empty or non-matching codes into false.
 * A few getters turn null into 0 and store it. Online state combines the stored flags with a
 * lookup in the OpenTok session manager. compareTo orders users newest first by the date of the
 * media in their buzz section.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;
import com.sellalin.playboytvchat.gifts.GiftsModel;
import com.sellalin.playboytvchat.opentok.OpenTokSessionManager;
import com.sellalin.xpandedlibrary.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Comparable ordering uses only the buzz-section media date, so users with equal or missing dates
 * compare as 0 even when their other fields differ.
 */
public class UserModel extends DocumentObject implements Comparable<UserModel> {

	public static final String TAG = "UserModel";

	/**
	 * Codes for mAccountType; isPremium checks only for ACCOUNT_PREMIUM, so any other value,
	 * including null, counts as not premium.
	 */
	public static final int ACCOUNT_BASIC = 1;
	public static final int ACCOUNT_PREMIUM = 2;
	
	/**
	 * Codes for dcStatus, read by isTakingCalls, isOnVoicemail and the derived value in getOnline.
	 */
	public static final int DC_STATUS_VOICEMAIL = 2;
	public static final int DC_STATUS_TAKING_CALLS = 3;
	
	private static final long serialVersionUID = 525148593434385971L;
	private Integer ranking = null;

	private String profileName = null;

	private Integer ban = null;

	private Integer into = null;

	private Integer age = null;

	private Integer mobileVerified = null;
	private String mobileVerificationMessage = null;

	private String mobile = null;
	private String privateMobile = null;

	private String email = null;
	private Date birthday = null;
	private String country = null;
	
	private Integer dcStatus = null;

	private Integer mood = null;

	private String currentLocation = null;

	private String location = null;
	private String latitude = null;
	private String longitude = null;

	private Integer online = null;

	private String venueName = null;
	private String distance = null;
	
	private Integer walletBalance = null;

	private Date callDate = null;
	private Integer callDuration = null;

	private Integer operator = null;
	private String gender = null;

	private String accountId = null;
	private String accountPin = null;
	private UserGalleryModel mUserGalleryModel = null;
	private GiftsModel mGiftsModel = null;
	private GiftsModel giftsModel;
	/**
	 * Null means no rating; hasRating tells that apart from a real 0, because getRating reports
	 * null as 0.
	 */
	private Double mRating = null;
	private Integer mAccountType = null;
	private Date mAccountExpireDate = null;

	private Integer weight = null;
	private Integer height = null;
	private String build = null;
	private String ethnic = null;
	private String bodyHair = null;
	private String facialHair = null;
	/**
	 * Counters start at 0 instead of null, but the setters can still store null, and
	 * hasUnreadMessages guards against that.
	 */
	private Integer unreadFlashchats = 0;
	private Integer unreadMessages = 0;

	private boolean hasGrantedAccess = false;

	private Integer privatePhotosCount = 0;
	private Integer privateVideosCount = 0;

	/**
	 * Section code read by the isBuzz checks: 1 audio, 2 videos, 3 shouts, 4 photos; 0 matches
	 * none of them.
	 */
	private int buzzSection = 0;
	private int parentFeed = 0;
	private boolean isSharePending = false;
	private boolean updatePhotoGallery = true;

	private String genderPreference;

	private String operatorLiveCode;

	private Integer liked = 0;
	
	private Integer votingRanking;
	private Integer votingChange;
	private Date winDate;
	private Date startDate;
	private Integer onAir;

	/**
	 * Time in milliseconds compared with System.currentTimeMillis in isComplete; it stays 0 until
	 * setLastUpdated is called.
	 */
	private long lastUpdated;

	private boolean isFeatureMe;
	private boolean isShareLocationOnMap;
	private boolean hasSmsConsent;
	private boolean hasEmailConsent;
	private Integer locationAccuracy;

	/**
	 * The media sub-models are created up front, so their getters return an object even before any
	 * data is loaded; compareTo and getLargePhoto rely on this and do not null-check.
	 */
	private PhotosModel mPhotosModel = new PhotosModel();

	private ShoutModel mShoutModel = new ShoutModel();

	private AudioVideoModel mAudioModel = new AudioVideoModel("Audio");

	private AudioVideoModel mVideoModel = new AudioVideoModel("Video");

	private PrivateVideosModel privateVideosModel = new PrivateVideosModel();

	private PrivatePhotosModel privatePhotosModel = new PrivatePhotosModel();

	/**
	 * TAG is handed to the DocumentObject superclass.
	 */
	public UserModel() {
		super(TAG);
	}

	public ShoutModel getShout() {
		return mShoutModel;
	}

	public boolean hasShout() {
		return mShoutModel != null && mShoutModel.hasShout();
	}

	public PhotosModel getPhotos() {
		return mPhotosModel;
	}

	/**
	 * Prefers the large photo path and falls back to the medium one; null or empty paths are
	 * skipped, and null is returned when both are missing. pathHost is joined directly to the path
	 * with no separator added, so one of them must supply the slash.
	 */
	public String getLargePhoto(String pathHost) {
		String photoUrl = null;
		String photoPath = getPhotos().getLarge();
		if (photoPath != null && photoPath.length() > 0) {
			photoUrl = pathHost + photoPath;
		} else {
			photoPath = getPhotos().getMedium();
			if (photoPath != null && photoPath.length() > 0) {
				photoUrl = pathHost + photoPath;
			}
		}
		return photoUrl;
	}

	public AudioVideoModel getVideo() {
		return mVideoModel;
	}

	public boolean hasVideo() {
		return mVideoModel != null && mVideoModel.hasPath();
	}

	public AudioVideoModel getAudio() {
		return mAudioModel;
	}

	public boolean hasAudio() {
		return mAudioModel != null && mAudioModel.hasPath();
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public Integer getInto() {
		return into;
	}

	/**
	 * Maps an "into" code to a string resource: 0 to 5 each map to one status string, and null or
	 * any other value maps to R.string.empty, so callers always get a usable resource id.
	 */
	public static int getIntoResource(Integer intoValue) {
		if (intoValue == null) {

			return R.string.empty;
		}

		switch (intoValue.intValue()) {

		case 0:
			return R.string.browsing;

		case 1:
			return R.string.checking_messages;

		case 2:
			return R.string.meet_now;

		case 3:
			return R.string.meet_later;

		case 4:
			return R.string.relationship;

		case 5:
			return R.string.chat;

		default:
			return R.string.empty;

		}
	}

	public void setInto(Integer into) {
		this.into = into;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public boolean hasMobileNumber() {
		return mobile != null && mobile.length() > 0;
	}
	
	public Integer getDcStatus() {
		return dcStatus;
	}

	public void setDcStatus(Integer dcStatus) {
		this.dcStatus = dcStatus;
	}

	/**
	 * Null-safe check; unboxing a null dcStatus in the comparison would throw, so the null test
	 * must come first.
	 */
	public boolean isTakingCalls() {
		return this.dcStatus!=null && this.dcStatus == DC_STATUS_TAKING_CALLS;
	}
	
	/**
	 * Voicemail also requires a non-empty mobile number, so a user with status 2 and no number is
	 * not reported as on voicemail.
	 */
	public boolean isOnVoicemail() {
		return this.dcStatus!=null && this.dcStatus == DC_STATUS_VOICEMAIL && hasMobileNumber();
	}
	
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	/**
	 * Checks only that both strings are non-empty; it does not parse them, so text that is not a
	 * number still counts as coordinates.
	 */
	public boolean hasCoordinates() {
		return (
	        (latitude!=null && latitude.length()>0) && 
			(longitude!=null && longitude.length()>0)
		);
	}	
	
	public void setRanking(Integer ranking) {
		this.ranking = ranking;
	}

	public Integer getRanking() {
		return ranking;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getDistance() {
		return distance;
	}

	public void setOnline(Integer online) {
		this.online = online;
	}

	/**
	 * When online was never set, it is derived as 1 for an operator (operator > 0) whose dcStatus
	 * is taking calls. Example: operator 1, online null, dcStatus 3 gives 1. Any stored online
	 * value, even 0, is returned unchanged.
	 */
	public Integer getOnline() {
		return (this.operator!=null && this.operator>0 && this.online==null && this.dcStatus!=null && this.dcStatus==DC_STATUS_TAKING_CALLS)==true ? Integer.valueOf(1) : this.online;
	}
	
	/**
	 * Built on the derived getOnline, so an operator taking calls counts as online even with no
	 * online flag.
	 */
	public boolean isOnline() {
		Integer online = getOnline();
		return online != null && online > 0;
	}

	/**
	 * Online and also present in the session manager, which is looked up with the user id
	 * converted to a string.
	 */
	public boolean isOnlineNow() {
		return isOnline() && OpenTokSessionManager.getInstance().hasOnlineUser("" + getId());
	}	
	
	/**
	 * The complement of isOnlineNow among online users: flagged online but not present in the
	 * session manager.
	 */
	public boolean isAway() {
		return isOnline() && !OpenTokSessionManager.getInstance().hasOnlineUser("" + getId());
	}	

	public void setVenueName(String venueName) {
		this.venueName = venueName;
	}

	public String getVenueName() {
		return venueName;
	}

	public void setMobileVerified(Integer mobileVerified) {
		this.mobileVerified = mobileVerified;
	}

	public Integer getMobileVerified() {
		return mobileVerified;
	}

	public void setCallDate(Date callDate) {
		this.callDate = callDate;
	}

	public Date getCallDate() {
		return callDate;
	}

	public void setCallDuration(Integer callDuration) {
		this.callDuration = callDuration;
	}

	public Integer getCallDuration() {
		return this.callDuration;
	}

	public void setBan(Integer ban) {
		this.ban = ban;
	}

	public Integer getBan() {
		return ban;
	}

	/**
	 * Only the value 1 means banned; null or any other code reads as not banned.
	 */
	public boolean isBanned() {
		return this.ban != null && this.ban == 1;
	}

	public void setMobileVerificationMessage(String mobileVerificationMessage) {
		this.mobileVerificationMessage = mobileVerificationMessage;
	}

	public String getMobileVerificationMessage() {
		return this.mobileVerificationMessage;
	}

	public void setPrivateMobile(String privateMobile) {
		this.privateMobile = privateMobile;
	}

	public String getPrivateMobile() {
		return this.privateMobile;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return this.email;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public Date getBirthday() {
		return this.birthday;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountry() {
		return this.country;
	}

	public void setCurrentLocation(String currentLocation) {
		this.currentLocation = currentLocation;
	}

	public String getCurrentLocation() {
		return this.currentLocation;
	}

	public void setWalletBalance(Integer walletBalance) {
		this.walletBalance = walletBalance;
	}

	/**
	 * Replaces a null balance with 0 and keeps it, so after this call the field is no longer null.
	 */
	public Integer getWalletBalance() {
		if (walletBalance == null) {
			walletBalance = 0;
		}
		return walletBalance;
	}

	/**
	 * Reads the field directly, not the getter, so a null balance counts as no points.
	 */
	public boolean hasWalletPoints() {
		return walletBalance != null && walletBalance > 0;
	}

	/**
	 * Null balance fails for every amount. Otherwise it is an inclusive compare: a balance of 5
	 * passes for amount 5 and fails for 6.
	 */
	public boolean hasWalletBalance(int amount) {
		return walletBalance != null && walletBalance >= amount;
	}

	/**
	 * Whole years from birthday to now in the default calendar, with one year taken off when this
	 * year's anniversary has not been reached. Example: 30 calendar years apart, today in month 6
	 * on day 5 and birthday in month 6 on day 20; the months match and 20 > 5, so the result is 30
	 * - 1 = 29.
	 */
	public static int calculateYearsSince(Date birthday) {

		Calendar today = Calendar.getInstance();
		Calendar bday = Calendar.getInstance();

		bday.setTime(birthday);

		int yearCorrection = 0;

		// A birthday month later in the year than the current month means the anniversary is still
		// to come.
		if (bday.get(Calendar.MONTH) > today.get(Calendar.MONTH)) {

			yearCorrection--;

		} else if (today.get(Calendar.MONTH) == bday.get(Calendar.MONTH) && bday.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH)) {

			yearCorrection--;

		}

		// Same month and day as today counts as a completed year, with no correction.
		return today.get(Calendar.YEAR) - bday.get(Calendar.YEAR) + yearCorrection;

	}

	public void setOperator(Integer operator) {
		this.operator = operator;
	}

	/**
	 * Requires exactly 1, while getOnline accepts any operator value above 0.
	 */
	public boolean isOperator() {
		return this.operator != null && this.operator == 1;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * Case-sensitive: only values starting with lowercase "f" match, so "Female" returns false.
	 */
	public boolean isGenderFemale() {
		return gender != null && gender.startsWith("f");
	}

	public String getGender() {
		return this.gender;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountPin(String accountPin) {
		this.accountPin = accountPin;
	}

	public String getAccountPin() {
		return accountPin;
	}

	/**
	 * True only when both the PIN and the account id are non-null and non-empty.
	 */
	public boolean hasTelephonyAccountPinAndNumber() {
		return accountPin != null && accountPin.length() > 0 && accountId != null && accountId.length() > 0;

	}

	public GiftsModel getGiftsModel() {
		return mGiftsModel;
	}

	public void setGiftsModel(GiftsModel mGiftsModel) {
		this.mGiftsModel = mGiftsModel;
	}

	public UserGalleryModel getUserGalleryModel() {
		return mUserGalleryModel;
	}

	public void setUserGalleryModel(UserGalleryModel mUserGalleryModel) {
		this.mUserGalleryModel = mUserGalleryModel;
	}

	public boolean hasRating() {
		return mRating != null;
	}

	public Double getRating() {
		// Null is reported as 0; use hasRating to tell an unrated user from one rated 0.
		return mRating == null ? 0 : mRating;
	}

	public void setRating(Double mRating) {
		this.mRating = mRating;
	}

	public void setAccountType(Integer mAccountType) {
		this.mAccountType = mAccountType;
	}

	public boolean isPremium() {
		return (mAccountType != null && mAccountType == ACCOUNT_PREMIUM);
	}

	public Date getAccountExpireDate() {
		return mAccountExpireDate;
	}

	public void setAccountExpireDate(Date mAccountExpireDate) {
		this.mAccountExpireDate = mAccountExpireDate;
	}

	public int getParentFeed() {
		return parentFeed;
	}

	public void setParentFeed(int parentFeed) {
		this.parentFeed = parentFeed;
	}

	public int getBuzzSection() {
		return buzzSection;
	}

	public void setBuzzSection(int buzzSection) {
		this.buzzSection = buzzSection;
	}

	/**
	 * The buzz checks test buzzSection against fixed codes; only shouts, audio and videos take
	 * part in compareTo.
	 */
	public boolean isBuzzShouts() {
		return buzzSection == 3;
	}

	public boolean isBuzzAudio() {
		return buzzSection == 1;
	}

	public boolean isBuzzVideos() {
		return buzzSection == 2;
	}

	public boolean isBuzzPhotos() {
		return buzzSection == 4;
	}

	public PrivateVideosModel getPrivateVideosModel() {
		return privateVideosModel;
	}

	public void setPrivateVideosModel(PrivateVideosModel privateVideosModel) {
		this.privateVideosModel = privateVideosModel;
	}

	public PrivatePhotosModel getPrivatePhotosModel() {
		return privatePhotosModel;
	}

	public void setPrivatePhotosModel(PrivatePhotosModel privatePhotosModel) {
		this.privatePhotosModel = privatePhotosModel;
	}

	public boolean hasGrantedAccess() {
		return hasGrantedAccess;
	}

	public void setHasGrantedAccess(boolean hasGrantedAccess) {
		this.hasGrantedAccess = hasGrantedAccess;
	}

	/**
	 * Like getWalletBalance, a null count is replaced by 0 and stored.
	 */
	public Integer getPrivatePhotosCount() {
		if (privatePhotosCount == null) {
			privatePhotosCount = 0;
		}
		return privatePhotosCount;
	}

	public void setPrivatePhotosCount(Integer privatePhotosCount) {
		this.privatePhotosCount = privatePhotosCount;
	}

	/**
	 * A null count is replaced by 0 and stored.
	 */
	public Integer getPrivateVideosCount() {
		if (privateVideosCount == null) {
			privateVideosCount = 0;
		}

		return privateVideosCount;
	}

	public void setPrivateVideosCount(Integer privateVideosCount) {
		this.privateVideosCount = privateVideosCount;
	}

	public boolean isSharePending() {
		return isSharePending;
	}

	public void setSharePending(boolean isSharePending) {
		this.isSharePending = isSharePending;
	}

	public Integer getUnreadFlashchats() {
		return unreadFlashchats;
	}

	public void setUnreadFlashchats(Integer unreadFlashchats) {
		this.unreadFlashchats = unreadFlashchats;
	}

	public Integer getUnreadMessages() {
		return unreadMessages;
	}

	public void setUnreadMessages(Integer unreadMessages) {
		this.unreadMessages = unreadMessages;
	}
	
	public boolean hasUnreadMessages() {
		return this.unreadMessages!=null && this.unreadMessages>0;
	}

	public String getGenderPreference() {
		return genderPreference;
	}

	public void setGenderPreference(String genderPreference) {
		this.genderPreference = genderPreference;
	}

	public String getOperatorLiveCode() {
		return operatorLiveCode;
	}

	public void setOperatorLiveCode(String operatorLiveCode) {
		this.operatorLiveCode = operatorLiveCode;
	}

	public Integer getVotingRanking() {
		return votingRanking;
	}

	public void setVotingRanking(Integer votingRanking) {
		this.votingRanking = votingRanking;
	}	
	
	/**
	 * Only positive rankings count, so 0 and negative values mean no ranking.
	 */
	public boolean hasVotingRanking() {
		return this.votingRanking!=null && this.votingRanking>0;
	}

	public Integer getVotingChange() {
		return votingChange;
	}

	public void setVotingChange(Integer votingChange) {
		this.votingChange = votingChange;
	}
	
	/**
	 * Any non-zero change counts, in either direction.
	 */
	public boolean hasVotingChange() {
		return this.votingChange!=null && this.votingChange!=0;
	}

	public Date getWinDate() {
		return winDate;
	}

	public void setWinDate(Date winDate) {
		this.winDate = winDate;
	}
	
	public boolean hasWinDate() {
		return winDate!=null; 
	}
	
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public boolean hasStartDate() {
		return this.startDate!=null;
	}	
	
	public Integer getLiked() {
		return liked;
	}

	public void setLiked(Integer liked) {
		this.liked = liked;
	}

	/**
	 * Only 1 means liked; the default 0 and null both read as false.
	 */
	public boolean isLiked() {
		return this.liked!=null && this.liked == 1;
	}
	
	public boolean isComplete() {
		// True only when gifts are loaded, liked is non-null and more than 600000 ms (10 minutes)
		// have passed since lastUpdated. With lastUpdated still 0, the elapsed time is the whole
		// current epoch time, so that condition holds.
		return mGiftsModel != null && liked != null && (System.currentTimeMillis() - lastUpdated) > 600000;
	}

	public boolean isUpdatePhotoGallery() {
		return updatePhotoGallery;
	}

	public void setUpdatePhotoGallery(boolean updatePhotoGallery) {
		this.updatePhotoGallery = updatePhotoGallery;
	}

	public Integer getOnAir() {
		return onAir;
	}

	public void setOnAir(Integer onAir) {
		this.onAir = onAir;
	}

	public boolean isOnAir() {
		// Only 1 means on air.
		return this.onAir!=null && this.onAir==1;
	}	
	
	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public boolean isFeatureMe() {
		return isFeatureMe;
	}

	public void setFeatureMe(boolean isFeatureMe) {
		this.isFeatureMe = isFeatureMe;
	}

	/**
	 * Integer-flag form of setFeatureMe: only 1 becomes true, and null or any other value becomes
	 * false.
	 */
	public void setFeatureMeValue(Integer featureMeValue) {
		this.isFeatureMe = featureMeValue!=null && featureMeValue==1;
	}	
	
	public boolean isHasSmsConsent() {
		return hasSmsConsent;
	}

	public void setHasSmsConsent(boolean hasSmsConsent) {
		this.hasSmsConsent = hasSmsConsent;
	}

	/**
	 * Only 1 becomes true.
	 */
	public void setSmsConsentValue(Integer smsConsentValue) {
		this.hasSmsConsent = smsConsentValue!=null && smsConsentValue==1;
	}		
	
	public boolean isHasEmailConsent() {
		return hasEmailConsent;
	}

	public void setHasEmailConsent(boolean hasEmailConsent) {
		this.hasEmailConsent = hasEmailConsent;
	}
	
	/**
	 * Only 1 becomes true.
	 */
	public void setEmailConsentValue(Integer emailConsentValue) {
		this.hasEmailConsent = emailConsentValue!=null && emailConsentValue==1;
	}

	public boolean isShareLocationOnMap() {
		return isShareLocationOnMap;
	}

	public void setShareLocationOnMap(boolean isShareLocationOnMap) {
		this.isShareLocationOnMap = isShareLocationOnMap;
	}

	/**
	 * Only 1 becomes true.
	 */
	public void setShareLocationOnMapValue(Integer shareLocationOnMapValue) {
		this.isShareLocationOnMap = shareLocationOnMapValue!=null && shareLocationOnMapValue==1;
	}	
	
	public Integer getLocationAccuracy() {
		// A null accuracy is replaced by 0 and stored before it is returned.
		if (locationAccuracy==null) {
			locationAccuracy=0;
		}
		return this.locationAccuracy;
	}

	public void setLocationAccuracy(Integer locationAccuracy) {
		this.locationAccuracy = locationAccuracy;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	public boolean hasBuild() {
		// Needs more than one character, so a one-character value counts as absent, as in the
		// other physical-attribute checks.
		return this.build != null && this.build.length() > 1;
	}
	
	public String getEthnic() {
		return ethnic;
	}

	public void setEthnic(String ethnic) {
		this.ethnic = ethnic;
	}

	public boolean hasEthnic() {
		return this.ethnic != null && this.ethnic.length() > 1;
	}	
	
	public String getBodyHair() {
		return bodyHair;
	}

	public void setBodyHair(String bodyHair) {
		this.bodyHair = bodyHair;
	}

	public boolean hasBodyHair() {
		return this.bodyHair != null && this.bodyHair.length() > 1;
	}	
	
	public String getFacialHair() {
		return facialHair;
	}

	public void setFacialHair(String facialHair) {
		this.facialHair = facialHair;
	}

	public boolean hasFacialHair() {
		return this.facialHair != null && this.facialHair.length() > 1;
	}
	
	@Override
	public int compareTo(UserModel compareTo) {

		long userDate;

		// Picks the date of the media matching this user's buzz section; the photos section, other
		// codes and null dates all give 0, which sorts last.
		if (this.isBuzzShouts() && this.getShout().getDate() != null) {

			userDate = this.getShout().getDate().getTime();
		
		} else if (this.isBuzzAudio() && this.getAudio().getDate() != null) {

			userDate = this.getAudio().getDate().getTime();
		
		} else if (this.isBuzzVideos() && this.getVideo().getDate() != null) {

			userDate = this.getVideo().getDate().getTime();

		} else {

			userDate = 0;
		}

		long compareUserDate;

		if (compareTo.isBuzzShouts() && compareTo.getShout().getDate() != null) {

			compareUserDate = compareTo.getShout().getDate().getTime();
		
		} else if (compareTo.isBuzzAudio() && compareTo.getAudio().getDate() != null) {

			compareUserDate = compareTo.getAudio().getDate().getTime();
		
		} else if (compareTo.isBuzzVideos() && compareTo.getVideo().getDate() != null) {

			compareUserDate = compareTo.getVideo().getDate().getTime();

		} else {

			compareUserDate = 0;
		}

		// Reversed comparison, so newer dates come first. Example: this user's shout at 2000 ms
		// against another user's audio at 1000 ms returns -1, placing this user earlier.
		if (userDate > compareUserDate) {

			return -1;
		
		} else if (userDate < compareUserDate) {

			return 1;

		} else {

			return 0;
		}
	}
}
