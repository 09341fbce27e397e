/*
 * Holds a signed-in user's state: login, points and verification flags, a mobile number, a
 * selected network, an account id and a PIN. Account ids can arrive as Long or Integer and are
 * stored as Long.
 */
package com.sellalin.nas.model;

import com.sellalin.common.dom.DocumentObject;

public class NasUserProfileModel extends DocumentObject{

	private static final long serialVersionUID = -6755053747669373783L;

    private boolean isLoggedIn;
    private boolean hasEnoughPoints;
    private String mobileNumber, selectedNetwork;
    /**
     * Boxed, so null means no account id has been set.
     */
    private Long accountId;

    private boolean isVerified;
    private Integer accountPin;
    private boolean isPremium;
    private boolean isCruzrUser;

    public NasUserProfileModel(){
        super("UserProfileModel");
    }


    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    /**
     * Widens an Integer id to Long through its decimal text; a null argument leaves the stored id
     * unchanged, and any failure is printed and also leaves it unchanged. Example: 42 becomes "42"
     * and then 42L. A bare null literal matches both overloads, so such a call must be cast to
     * pick one.
     */
    public void setAccountId(Integer accountId) {
        if (accountId != null){
            try {
                this.accountId = Long.valueOf(accountId+"");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public Integer getAccountPin() {
        return accountPin;
    }

    public void setAccountPin(Integer accountPin) {
        this.accountPin = accountPin;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
    }

    public boolean hasEnoughPoints() {
        return hasEnoughPoints;
    }

    public void setHasEnoughPoints(boolean hasEnoughPoints) {
        this.hasEnoughPoints = hasEnoughPoints;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    /**
     * Null and empty both count as no number; there is no trim.
     */
    public boolean hasMobileNumber() {
        return (mobileNumber != null && mobileNumber.length() > 0);
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public String getSelectedNetwork() {
        return selectedNetwork;
    }

    public void setSelectedNetwork(String selectedNetwork) {
        this.selectedNetwork = selectedNetwork;
    }

    public boolean hasSelectedNetwork() {
        return (selectedNetwork != null && selectedNetwork.length() > 0);
    }

    public boolean isCruzrUser() {
        return isCruzrUser;
    }

    public void setCruzrUser(boolean cruzrUser) {
        isCruzrUser = cruzrUser;
    }
}
