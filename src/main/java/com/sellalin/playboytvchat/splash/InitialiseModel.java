/*
 * Document model for start-up data: an upgrade status code, newest version, upgrade URL, release
 * notes, a last-updated timestamp and a map from string keys to URLs. SplashActivity reads the
 * status, release notes and upgrade URL to build its upgrade dialog, and the terms and privacy
 * getters look up fixed keys in the URL map.
 */
package com.sellalin.playboytvchat.splash;

import com.sellalin.common.dom.DocumentObject;

import java.util.HashMap;

public class InitialiseModel extends DocumentObject {
    public static final String TAG = "InitialiseModel";
    private static final long serialVersionUID = 1264655434262586873L;

    /**
     * Status codes are spaced 0, 1, 3 and 5, and SplashActivity compares only against OPTIONAL, so
     * any other non-null status gets the mandatory-upgrade message and no Not now button.
     */
    public static final int UPGRADE_STATUS_NONE = 0;
    public static final int UPGRADE_STATUS_TRIVIAL = 1;
    public static final int UPGRADE_STATUS_OPTIONAL = 3;
    public static final int UPGRADE_STATUS_MANDITORY = 5;
    /**
     * These exact strings must be passed to addUrl for getTermsUrl and getPrivacyUrl to find
     * anything.
     */
    public static final String TERMS_KEY = "terms_and_conditions";
    public static final String PRIVACY_KEY = "privacy_policy";
    private long mLastUpdated = 0;
    /**
     * Boxed, so it stays null until setUpgradeStatus is called.
     */
    private Integer upgradeStatus;
    private String newestVersion;
    private String upgradeUrl;
    private String releaseNotes;
    private HashMap<String, String> urls = new HashMap<String, String>();

    public InitialiseModel() {
        super(TAG);
    }

    public Integer getUpgradeStatus() {
        return upgradeStatus;
    }

    public void setUpgradeStatus(Integer upgradeStatus) {
        this.upgradeStatus = upgradeStatus;
    }

    public String getNewestVersion() {
        return newestVersion;
    }

    public void setNewestVersion(String newestVersion) {
        this.newestVersion = newestVersion;
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    public void setUpgradeUrl(String upgradeUrl) {
        this.upgradeUrl = upgradeUrl;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    public long getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.mLastUpdated = lastUpdated;
    }

    /**
     * Recreates the map if it is null, then returns the field itself rather than a copy, so
     * changes made by a caller alter this model.
     */
    public HashMap<String, String> getUrls() {
        if (urls == null) {
            urls = new HashMap<String, String>();
        }
        return urls;
    }

    public void addUrl(String key, String url) {
        urls.put(key, url);
    }

    /**
     * Returns null when nothing was added under key.
     */
    public String getUrl(String key) {
        return urls.get(key);
    }
    
    public String getTermsUrl() {
        return getUrls().get(TERMS_KEY);
    }

    public String getPrivacyUrl() {
        return getUrls().get(PRIVACY_KEY);
    }
}
