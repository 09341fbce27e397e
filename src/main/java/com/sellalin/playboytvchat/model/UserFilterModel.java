/*
 * Holds the settings of a user search filter and turns them into a query-string fragment. Setters
 * store values as given. The has/is predicates count a field as active only when it is non-empty,
 * equals 1, or (for the dc status) equals 3, and toString appends a "&key=value" pair for each
 * active field. resetToDefault clears the options but keeps the age range, coordinates, location
 * timestamp and location model, and picks show and gender from the current state plus a gender
 * supplied by the caller.
 */
package com.sellalin.playboytvchat.model;

import android.net.Uri;
import android.util.Log;

import com.sellalin.common.dom.DocumentObject;
import com.sellalin.playboytvchat.utils.DateUtils;

public class UserFilterModel extends DocumentObject {
    private static final long serialVersionUID = 9141683163875146051L;
    public static final String TAG = "UserFilterModel";

    /**
     * The predicates compare these codes case-insensitively. An empty show makes hasSetShow false,
     * so no show parameter is sent.
     */
    public static final String
            SHOW_USERS = "u",
            SHOW_OPERATORS = "o",
            SHOW_BOTH = "b",
            SHOW_FEMALE = "f",
            SHOW_MALE = "m",
            SHOW_NONE_SELECTED = "";

    public static final int DEFAULT_FROM_AGE = 18;
    public static final int DEFAULT_TO_AGE = 50;

    /**
     * With these defaults a new filter already sends show and the age range: toString gives
     * "&show=u&age_from=18&age_to=50".
     */
    private String mShow = SHOW_USERS; //u - users; o - operators; b - both
    private int mAgeFrom = DEFAULT_FROM_AGE;
    private int mAgeTo = DEFAULT_TO_AGE;
    /**
     * Null and empty mean different things here: null counts as unset in resetToDefault, while an
     * empty string makes hasShowGirlsAndGuys true. Both leave hasGender false, so no g parameter
     * is sent.
     */
    private String mGender; //m - male; f - female; "" - both
    private int mTv; //0 default | 1 users with tv
    private int mOnline = 0; //0 default | 1 online
    private int mDcStatus;
    private int mShowPhoto;
    private int mShowVideo;
    private int mShowAudio;
    private String mUsername;
    private long mLastOnline;
    private String mCountryCode;
    private String mCountryName;
    private String mCityCode;
    private String mCityName;
    private int mNearby = 0;
    /**
     * Zero means unset; getNearbyLimit turns it into 100.
     */
    private int mNearbyLimit = 0;
    private String mLatitude;
    private String mLongitude;
    private long mLocationTimeStamp;
    private int takingCalls = 0;
    private int newFirst = 0;
    private int onlineFirst = 0;
    private int voicemailFirst = 0;
    /**
     * toString never reads this model; it is only handed out and replaced through its accessors.
     */
    private FilterLocationModel filterLocationModel = new FilterLocationModel();

    public UserFilterModel() {
        super(TAG);
    }

    /**
     * Gets / determines how to display 'USERS' or 'OPERATORS' or some other type
     */
    public String getShow() {
        return mShow;
    }

    /**
     * Sets / determines how to display 'USERS' or 'OPERATORS' or some other type
     *
     * @param show
     */
    public void setShow(String show) {
        this.mShow = show;
    }

    public boolean hasSetShow() {
        return mShow != null && mShow.length() > 0;
    }

    public boolean isShowUsersOnly() {
        return mShow != null && mShow.equalsIgnoreCase(SHOW_USERS);
    }

    public boolean isShowOperatorsOnly() {
        return mShow != null && mShow.equalsIgnoreCase(SHOW_OPERATORS);
    }

    public boolean hasShowGuys() {
        return mGender != null && mGender.equalsIgnoreCase(SHOW_MALE);
    }

    public boolean hasShowGirls() {
        return mGender != null && mGender.equalsIgnoreCase(SHOW_FEMALE);
    }

    public boolean hasShowGirlsAndGuys() {
        // True only for the empty string; a null gender returns false.
        return mGender != null && mGender.length() == 0;
    }

    public boolean hasShowFlirtHosts() {
        // True for both the operators and both codes, unlike isShowOperatorsOnly.
        return mShow != null && (mShow.equalsIgnoreCase(SHOW_OPERATORS) || mShow.equalsIgnoreCase(SHOW_BOTH));
    }

    /**
     * Gets / determines min age
     */
    public int getAgeFrom() {
        return mAgeFrom;
    }

    /**
     * Sets / determines min age
     *
     * @param ageFrom
     */
    public void setAgeFrom(int ageFrom) {
        this.mAgeFrom = ageFrom;
    }

    /**
     * Gets / determines max age
     */
    public int getAgeTo() {
        return mAgeTo;
    }

    /**
     * Sets / determines max age
     *
     * @param ageTo
     */
    public void setAgeTo(int ageTo) {
        this.mAgeTo = ageTo;
    }

    public boolean hasSetAgeRange() {
        // Both bounds must be non-zero, otherwise neither age parameter is sent. The order of the
        // two bounds is not checked.
        return mAgeFrom != 0 && mAgeTo != 0;
    }

    /**
     * Gets / determines user gender
     */
    public String getGender() {
        return mGender;
    }

    /**
     * Sets / determines user gender
     *
     * @param gender
     */
    public void setGender(String gender) {
        this.mGender = gender;
    }

    public boolean hasGender() {
        return mGender != null && mGender.length() > 0;
    }

    /**
     * gets / determines if user has set TV categories
     */
    public int getTv() {
        return mTv;
    }

    /**
     * sets / determines if user has set TV categories
     *
     * @param tv
     */
    public void setTv(int tv) {
        this.mTv = tv;
    }

    public boolean hasSetTv() {
        return mTv == 1;
    }

    /**
     * gets / determines if user has set ONLINE
     */
    public int getOnline() {
        return mOnline;
    }

    /**
     * sets / determines if user has set ONLINE
     *
     * @param online
     */
    public void setOnline(int online) {
        this.mOnline = online;
    }

    public boolean hasSetOnline() {
        return mOnline == 1;
    }

    public int getDcStatus() {
        return mDcStatus;
    }

    public void setDcStatus(int s) {
        this.mDcStatus = s;
    }

    public boolean hasSetDcStatus() {
        // Only the value 3 counts as set; any other status, such as 1, is left out of the query.
        return mDcStatus == 3;
    }

    public int getShowPhoto() {
        return mShowPhoto;
    }

    public void setShowPhoto(int mShowPhoto) {
        this.mShowPhoto = mShowPhoto;
    }

    public boolean hasShowPhoto() {
        return mShowPhoto == 1;
    }

    public int getShowVideo() {
        return mShowVideo;
    }

    public void setShowVideo(int mShowVideo) {
        this.mShowVideo = mShowVideo;
    }

    public boolean hasShowVideo() {
        return mShowVideo == 1;
    }

    public int getShowAudio() {
        return mShowAudio;
    }

    public void setShowAudio(int mShowAudio) {
        this.mShowAudio = mShowAudio;
    }

    public boolean hasShowAudio() {
        return mShowAudio == 1;
    }

    /**
     * gets active user username of the profile
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * sets active user username of the profile
     *
     * @param username
     */
    public void setUsername(String username) {
        this.mUsername = username;
    }

    public boolean hasSetUsername() {
        // A name needs at least three characters to count. For example, "ab" is ignored and
        // toString builds the full filter instead of the profile search.
        return mUsername != null && mUsername.length() > 2;
    }

    public long getLastOnline() {
        return mLastOnline;
    }

    public void setLastOnline(long l) {
        this.mLastOnline = l;
    }

    public boolean hasSetLastOnline() {
        return mLastOnline > 0;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        this.mCountryCode = countryCode;
    }

    public boolean hasCountryCode() {
        return mCountryCode != null && mCountryCode.length() > 0;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public void setCountryName(String countryName) {
        this.mCountryName = countryName;
    }

    public boolean hasCountryName() {
        return mCountryName != null && mCountryName.length() > 0;
    }

    public String getCityCode() {
        return mCityCode;
    }

    public void setCityCode(String cityCode) {
        this.mCityCode = cityCode;
    }

    public boolean hasCityCode() {
        return mCityCode != null && mCityCode.length() > 0;
    }

    public String getCityName() {
        return mCityName;
    }

    public void setCityName(String cityName) {
        this.mCityName = cityName;
    }

    public boolean hasCityName() {
        return mCityName != null && mCityName.length() > 0;
    }

    public int getNearby() {
        return mNearby;
    }

    public void setNearby(int mNearby) {
        this.mNearby = mNearby;
    }

    public boolean isUsingNearbyLocation() {
        return mNearby == 1;
    }

    public int getNearbyLimit() {
        // Writes the fallback back into the field, so later calls also return 100 until
        // setNearbyLimit or resetToDefault changes it.
        if (mNearbyLimit == 0) mNearbyLimit = 100;
        return mNearbyLimit;
    }

    public void setNearbyLimit(int limit) {
        mNearbyLimit = limit;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public void setLatitude(String latitude) {
        this.mLatitude = latitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public void setLongitude(String longitude) {
        this.mLongitude = longitude;
    }

    public boolean hasUserCoordinates() {
        // Both coordinates must be non-empty for toString to use the nearby search.
        return mLatitude != null && mLatitude.length() > 0 && mLongitude != null && mLongitude.length() > 0;
    }

    public long getLocationTimeStamp() {
        return mLocationTimeStamp;
    }

    public void setLocationTimeStamp(long location) {
        this.mLocationTimeStamp = location;
    }

    public int getTakingCalls() {
        return takingCalls;
    }

    public void setTakingCalls(int takingCalls) {
        this.takingCalls = takingCalls;
    }

    public boolean hasTakingCalls() {
        return takingCalls == 1;
    }

    public int getNewFirst() {
        return newFirst;
    }

    public void setNewFirst(int newFirst) {
        this.newFirst = newFirst;
    }

    public boolean hasNewFirst() {
        return newFirst == 1;
    }

    public int getOnlineFirst() {
        return onlineFirst;
    }

    public void setOnlineFirst(int onlineFirst) {
        this.onlineFirst = onlineFirst;
    }

    public boolean isOnlineFirst() {
        return onlineFirst == 1;
    }

    public int getVoicemailFirst() {
        return voicemailFirst;
    }

    public void setVoicemailFirst(int voicemailFirst) {
        this.voicemailFirst = voicemailFirst;
    }

    public boolean isVoicemailFirst() {
        return voicemailFirst == 1;
    }


    public FilterLocationModel getFilterLocationModel() {
        // Replaces a null set through setFilterLocationModel with a fresh model and logs an error,
        // so callers always get a non-null instance.
        if (filterLocationModel == null) {
            filterLocationModel = new FilterLocationModel();
            Log.e(TAG, "FilterLocationNULL - New OBJECT");
        }

        return filterLocationModel;
    }

    public void setFilterLocationModel(FilterLocationModel filterLocationModel) {
        this.filterLocationModel = filterLocationModel;
    }

    /**
     * Resets the filter to its defaults, keeping or adjusting show and gender.
     *
     * @param gender gender to use when none is set
     */
    public void resetToDefault(String gender) {
        Log.i(TAG, "resetToDefault: show: " + mShow + " gender: " + gender + " currentGender: " + mGender);
        // Uses case-sensitive equals, unlike the predicates, so "U" falls through to the else
        // branch. Traces: show "u" with gender "m" stays unchanged; "u" with null takes the given
        // gender; "u" with "f" or "" becomes show "b" and gender "f". Any other show, including
        // null, becomes "b" and takes the given gender only when none is set.
        if (mShow != null && mShow.equals(SHOW_USERS)) {
            if (mGender != null && mGender.equals(SHOW_MALE)) {
                //keep the current filter
            } else { //use the given gender when none is set
                if (mGender == null) {
                    mGender = gender;
                } else {
                    mShow = SHOW_BOTH;
                    mGender = SHOW_FEMALE;
                }
            }
        } else {
            mShow = SHOW_BOTH;
            if (!hasGender()) mGender = gender;
        }
        Log.i(TAG, "final gender: " + mGender);

        // The age range, coordinates, location timestamp and location model are not reset here.
        mTv = 0;
        mOnline = 0;
        newFirst = 0;
        takingCalls = 0;
        mDcStatus = 0;
        mShowPhoto = 0;
        mShowVideo = 0;
        mShowAudio = 0;
        mUsername = null;
        mLastOnline = 0L;
        mCountryCode = null;
        mCountryName = null;
        mCityCode = null;
        mCityName = null;
        mNearby = 0;
        // Back to 0, so getNearbyLimit again yields 100.
        mNearbyLimit = 0;
        onlineFirst = 0;
        voicemailFirst = 0;
    }

    @Override
    public java.lang.String toString() {
        // Every pair starts with "&", so the result is empty when nothing is active, or a fragment
        // meant to be appended to an existing query.
        StringBuilder filter = new StringBuilder();
        // A profile-name search sends only the URI-encoded name plus show and gender, then
        // returns; ages, flags and location are skipped.
        if (hasSetUsername()) {
            filter.append("&profilename=").append(Uri.encode(mUsername));
            if (hasSetShow()) filter.append("&show=").append(mShow);
            if (hasGender()) filter.append("&g=").append(mGender);
            return filter.toString();
        }
        if (hasSetShow()) filter.append("&show=").append(mShow);
        // Both ages are sent together, e.g. "&age_from=18&age_to=50".
        if (hasSetAgeRange()) filter.append("&age_from=").append(mAgeFrom).append("&age_to=").append(mAgeTo);
        if (hasGender()) filter.append("&g=").append(mGender);
        if (hasSetTv()) filter.append("&tv=").append(mTv);
        // online_first takes precedence: with onlineFirst=1 and mOnline=1 only
        // "&online_first=1&login_first=1" is sent.
        if (isOnlineFirst()) { //either online or login
            filter.append("&online_first=").append(onlineFirst).append("&login_first=1");
        } else if (hasSetOnline()) {
            filter.append("&online=").append(mOnline);
        }
        // voicemail_first likewise takes precedence over taking_calls when both are 1.
        if (isVoicemailFirst()) { //either voicemail or direct call
            filter.append("&voicemail_first=").append(voicemailFirst);
        } else if (hasTakingCalls()) {
            filter.append("&taking_calls=").append(takingCalls);
        }

        if (hasNewFirst()) filter.append("&new_first=").append(newFirst);
        if (hasSetDcStatus()) filter.append("&dc_status=").append(mDcStatus);
        if (hasShowPhoto()) filter.append("&with_photo=").append(mShowPhoto);
        if (hasShowVideo()) filter.append("&with_video=").append(mShowVideo);
        if (hasShowAudio()) filter.append("&with_audio=").append(mShowAudio);
        if (hasSetUsername()) filter.append("&profilename=").append(mUsername);
        if (hasSetLastOnline()) {
            // The stored timestamp is passed through DateUtils.millisSince and then toSeconds, and
            // the resulting number is what gets sent.
            filter.append("&last_login_timestamp=").append(DateUtils.instance.toSeconds(DateUtils.instance.millisSince(mLastOnline)));
        }

        // Nearby needs both the flag and coordinates. Latitude goes out as y and longitude as x,
        // and the limit comes from getNearbyLimit, so 0 is sent as 100.
        if (isUsingNearbyLocation() && hasUserCoordinates()) {
            filter.append("&nearby=").append(getNearby());
            filter.append("&nearby_limit=").append(getNearbyLimit());
            filter.append("&y=").append(getLatitude());
            filter.append("&x=").append(getLongitude());
        } else {
            //country
            if (hasCountryCode()) filter.append("&country_code=").append(getCountryCode());
            //city
            if (hasCityCode()) {
                filter.append("&city_id=").append(getCityCode());
            }
        }

        return filter.toString();
    }


}
