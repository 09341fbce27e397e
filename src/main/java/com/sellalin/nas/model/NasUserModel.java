/*
 * Plain holder for one user's profile data, filled through setters or the five-argument
 * constructor and read back unchanged; no method derives one field from another.
 */
package com.sellalin.nas.model;

import com.sellalin.common.dom.DocumentObject;

public class NasUserModel extends DocumentObject {
    /**
     * Passed to the base constructor by both constructors.
     */
    public static final String TAG = "NasUserModel";

    private static final long serialVersionUID = -6392539081940773021L;

    private String profileName;
    private String operatorLiveCode;
    private String thumbnailPath;
    /**
     * Boolean switches read false until a setter or the constructor sets them.
     */
    private boolean isLiveTV;
    private boolean isOperator;
    private boolean isIvrRateEnabled;
    private boolean isLiveRoulette;
    /**
     * Boxed Integer, so null means not yet set, which callers must check before unboxing.
     */
    private Integer nasUKBookingType;
    private Integer nasNonUKBookingType;
    /**
     * Each category code has a matching has-check that is true only for a non-null, non-empty
     * string.
     */
    private String nasCategoryCodePremium;
    private String nasCategoryCodeRedemption;
    private String nasCategoryCodeShortcode;
    private String nasCategoryCodeVoip;

    /**
     * Leaves every string and Integer field null and every switch false.
     */
    public NasUserModel() {
        super(TAG);
    }

    /**
     * Sets name, live code, thumbnail and two switches; the IVR rate and roulette switches stay
     * false, and the booking types and category codes stay null.
     */
    public NasUserModel(String profileName, String operatorLiveCode, String thumbnailPath, boolean isLiveTV, boolean isOperator) {
        super(TAG);
        this.profileName = profileName;
        this.operatorLiveCode = operatorLiveCode;
        this.thumbnailPath = thumbnailPath;
        this.isLiveTV = isLiveTV;
        this.isOperator = isOperator;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    /**
     * Length check only, with no trim, so a single space counts as a name.
     */
    public boolean hasProfileName() {
        return (profileName != null && profileName.length() > 0);
    }

    public String getOperatorLiveCode() {
        return operatorLiveCode;
    }

    public void setOperatorLiveCode(String operatorLiveCode) {
        this.operatorLiveCode = operatorLiveCode;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public boolean isLiveTV() {
        return isLiveTV;
    }

    public void setLiveTV(boolean liveTV) {
        isLiveTV = liveTV;
    }

    public boolean isOperator() {
        return isOperator;
    }

    public void setOperator(boolean operator) {
        isOperator = operator;
    }

    public boolean isLiveRoulette() {
        return isLiveRoulette;
    }

    public void setLiveRoulette(boolean liveRoulette) {
        isLiveRoulette = liveRoulette;
    }

    public boolean isIvrRateEnabled() {
        return isIvrRateEnabled;
    }

    public void setIvrRateEnabled(boolean ivrRateEnabled) {
        isIvrRateEnabled = ivrRateEnabled;
    }

    /**
     * May return null; auto-unboxing it into an int would throw NullPointerException.
     */
    public Integer getNasUKBookingType() {
        return nasUKBookingType;
    }

    public void setNasUKBookingType(Integer nasUKBookingType) {
        this.nasUKBookingType = nasUKBookingType;
    }

    public Integer getNasNonUKBookingType() {
        return nasNonUKBookingType;
    }

    public void setNasNonUKBookingType(Integer nasNonUKBookingType) {
        this.nasNonUKBookingType = nasNonUKBookingType;
    }

    public String getNasCategoryCodePremium() {
        return nasCategoryCodePremium;
    }

    public void setNasCategoryCodePremium(String nasCategoryCodePremium) {
        this.nasCategoryCodePremium = nasCategoryCodePremium;
    }

    /**
     * Same rule as the other three category checks: null and empty both read as absent.
     */
    public boolean hasNasCategoryCodePremium(){
        return (nasCategoryCodePremium != null && nasCategoryCodePremium.length() > 0);
    }

    public String getNasCategoryCodeRedemption() {
        return nasCategoryCodeRedemption;
    }

    public void setNasCategoryCodeRedemption(String nasCategoryCodeRedemption) {
        this.nasCategoryCodeRedemption = nasCategoryCodeRedemption;
    }

    public boolean hasNasCategoryCodeRedemption(){
        return (nasCategoryCodeRedemption != null && nasCategoryCodeRedemption.length() > 0);
    }

    public String getNasCategoryCodeShortcode() {
        return nasCategoryCodeShortcode;
    }

    public void setNasCategoryCodeShortcode(String nasCategoryCodeShortcode) {
        this.nasCategoryCodeShortcode = nasCategoryCodeShortcode;
    }

    public boolean hasNasCategoryCodeShortcode(){
        return (nasCategoryCodeShortcode != null && nasCategoryCodeShortcode.length() > 0);
    }


    public String getNasCategoryCodeVoip() {
        return nasCategoryCodeVoip;
    }

    public void setNasCategoryCodeVoip(String nasCategoryCodeVoip) {
        this.nasCategoryCodeVoip = nasCategoryCodeVoip;
    }

    public boolean hasNasCategoryCodeVoip(){
        return (nasCategoryCodeVoip != null && nasCategoryCodeVoip.length() > 0);
    }
}
