/*
 * Holds the voice call service settings in one lazily created instance: status and message,
 * balance, cost, duration and unit limits, login details, categories, phone number, photo URL and
 * a direct code. Fields are filled one by one through setters, with null meaning not yet received.
 * isValid then decides from the login fields and the last update time whether a call may start,
 * and resetModel discards the instance so the next getInstance starts empty.
 */
package com.sellalin.playboytvchat.model;

import android.util.Log;

public class VoipServiceModel extends DataModel {

    private static final long serialVersionUID = 8479503846993948493L;

    public static final String TAG = "VoipServiceModel";

    /**
     * Filled on the first getInstance call and cleared by resetModel.
     */
    private static VoipServiceModel instance;

    private String mPhotoUrl;
    
    /**
     * Boxed types let each value stay null until set; getters then return null, so unboxing one
     * without a check throws NullPointerException.
     */
    private Integer mServiceStatus = null;
    private String mServiceMessage = null;
    private String mServiceName = null;
    private Integer mBalance = null;
    private Integer mCost = null;
    private Integer mMaxDuration = null;
    private Integer mMinBalance = null;
    private Integer mMinDuration = null;
    private Integer mPossibleDuration = null;
    private Integer mMinUnits = null;
    private Integer mPossibleUnits = null;
    private String mUsername = null;
    private String mPassword = null;
    private String mCategoryMain = null;
    private String mCategoryFallback = null;
    private String mPhoneNumber = null;
    private String mDirectOperatorLiveCode = null;
    
    /**
     * Compared with System.currentTimeMillis in isValid, so it must hold epoch milliseconds; it
     * starts at 0, which keeps isValid false until setLastUpdate is called.
     */
    private long mLastUpdate;
    
    /**
     * Private so that getInstance is the only way to obtain the model.
     */
    private VoipServiceModel() {
        super(TAG);
    }

    public static VoipServiceModel getInstance() {
        if (instance == null) {
            instance = new VoipServiceModel();
        }
        return instance;
    }

    public void setServiceStatus(Integer serviceStatus) {
        this.mServiceStatus = serviceStatus;
    }
    
    public Integer getServiceStatus() {
        return mServiceStatus;
    }

    public void setServiceMessage(String serviceMessage) {
        this.mServiceMessage = serviceMessage;
    }

    public String getServiceMessage() {
        return mServiceMessage;
    }
    
    public void setServiceName(String serviceName) {
        this.mServiceName = serviceName;
    }
    
    public String getServiceName() {
        return mServiceName;
    }

    public void setBalance(Integer balance) {
        this.mBalance = balance;
    }
    
    public Integer getBalance() {
        return mBalance;
    }

    public void setCost(Integer cost) {
        this.mCost = cost;
    }
    
    public Integer getCost() {
        return mCost;
    }

    public void setMaxDuration(Integer maxDuration) {
        this.mMaxDuration = maxDuration;
    }
    
    public Integer getMaxDuration() {
        return mMaxDuration;
    }

    public void setMinBalance(Integer minBalance) {
        this.mMinBalance = minBalance;
    }
    
    public Integer getMinBalance() {
        return mMinBalance;
    }

    public void setMinDuration(Integer minDuration) {
        this.mMinDuration = minDuration;
    }
    
    public Integer getMinDuration() {
        return mMinDuration;
    }

    public void setPossibleDuration(Integer possibleDuration) {
        this.mPossibleDuration = possibleDuration;
    }
    
    public Integer getPossibleDuration() {
        return mPossibleDuration;
    }

    public void setMinUnits(Integer minUnits) {
        this.mMinUnits = minUnits;
    }
    
    public Integer getMinUnits() {
        return mMinUnits;
    }

    public void setPossibleUnits(Integer possibleUnits) {
        this.mPossibleUnits = possibleUnits;
    }

    public Integer getPossibleUnits() {
        return mPossibleUnits;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setCategoryMain(String mainCategory) {
        this.mCategoryMain = mainCategory;
    }

    public String getCategoryMain() {
        return mCategoryMain;
    }

    public void setCategoryFallback(String categoryFallback) {
        this.mCategoryFallback = categoryFallback;
    }

    public String getCategoryFallback() {
        return mCategoryFallback;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }
    
    public long getLastUpdate() {
        return mLastUpdate;
    }

    public void setLastUpdate(long mLastUpdate) {
        this.mLastUpdate = mLastUpdate;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String mPhotoUrl) {
        this.mPhotoUrl = mPhotoUrl;
    }

    /**
     * Null and empty both count as having no URL.
     */
    public boolean hasPhotoUrl() {
        return (mPhotoUrl != null && mPhotoUrl.length() > 0);
    }

    public String getDirectOperatorLiveCode() {
        return mDirectOperatorLiveCode;
    }

    public void setDirectOperatorLiveCode(String mDirectOperatorLiveCode) {
        this.mDirectOperatorLiveCode = mDirectOperatorLiveCode;
    }

    /**
     * Null and empty both count as having no code.
     */
    public boolean hasDirectOperatorLiveCode() {
        return (mDirectOperatorLiveCode != null
                && mDirectOperatorLiveCode.length() > 0);
    }
    
    /* Conditions for allowing a voice call to be made.
     * - valid if a username, password and phone number are set
     * - valid if it has been updated in the last 90 seconds
     */
    public boolean isValid() {

        // Prints four asterisks in place of a set password, or null when none is set; username and
        // phone number appear as stored.
        Log.i(TAG, "username: " + mUsername + ", " + (mPassword != null ? "****" : null) + ", " + mPhoneNumber);
        
        // Username and password must be non-empty, while the phone number only has to be non-null,
        // so an empty one passes.
        if (mUsername != null && mUsername.length() > 0
                && mPassword != null && mPassword.length() > 0
                && mPhoneNumber != null
                ) {
            
            // The long difference is compared as a double against 90,000 ms. Example: mLastUpdate
            // 10,000 and now 95,000 give 85,000, so true; now 100,000 gives exactly 90,000, so
            // false.
            if (System.currentTimeMillis() - mLastUpdate < 90d * 1000d) {
                Log.i(TAG, "Within 2 mins");
                return true;
            }
        }
        
        // Reached when a login field is missing or the last update is 90 seconds old or more.
        return false;
    }

    /**
     * Callers still holding the old instance keep it and its values.
     */
    public static void resetModel() {
        instance = null;
    }

}
