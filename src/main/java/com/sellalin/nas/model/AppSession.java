/*
 * Holds one process-wide session: the loaded NAS, user and profile models, connection and
 * lifecycle flags, the current call presenter and a number cache. getInstance creates the object
 * on its first call, and later calls return that same object until reset drops it. After a reset
 * the next call starts over with every field null or false and firstRun true.
 */
package com.sellalin.nas.model;

import com.sellalin.nas.callback.ImageLoader;
import com.sellalin.nas.callback.NasNumberPresenter;

public class AppSession {
    private static AppSession instance;

    private NasModel nasModel;
    private NasUserModel nasUserModel;
    private NasUserProfileModel nasUserProfileModel;

    private boolean active;
    private boolean paused;
    private boolean connected;
    private boolean pending;

    /**
     * Starts true and no method in this class changes it, so isFirstRun returns true on every
     * instance.
     */
    private boolean firstRun = true;

    private NasNumberPresenter callInfo;

    private ImageLoader nasNumberCache;

    private AppSession() {
    }

    public static AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }

        return instance;
    }

    public NasModel getNasModel() {
        return nasModel;
    }

    public void setNasModel(NasModel nasModel) {
        this.nasModel = nasModel;
    }

    public NasUserModel getNasUserModel() {
        return nasUserModel;
    }

    public void setNasUserModel(NasUserModel nasUserModel) {
        this.nasUserModel = nasUserModel;
    }

    public boolean isIvrRateEnabled() {
        // False when no user model has been set, so callers need no null check of their own.
        return nasUserModel != null && nasUserModel.isIvrRateEnabled();
    }

    public NasUserProfileModel getNasUserProfileModel() {
        return nasUserProfileModel;
    }

    public void setNasUserProfileModel(NasUserProfileModel nasUserProfileModel) {
        this.nasUserProfileModel = nasUserProfileModel;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public NasNumberPresenter getCallInfo() {
        return callInfo;
    }

    public void setCallInfo(NasNumberPresenter callInfo) {
        this.callInfo = callInfo;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean hasAllPremiumCategories() {
        // True only when a user model exists and all four category codes are present; &&
        // short-circuits, so a null model stops before any call on it.
        return nasUserModel != null &&
                nasUserModel.hasNasCategoryCodePremium() &&
                nasUserModel.hasNasCategoryCodeShortcode() &&
                nasUserModel.hasNasCategoryCodeRedemption() &&
                nasUserModel.hasNasCategoryCodeVoip();
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public ImageLoader getNasNumberCache() {
        return nasNumberCache;
    }

    public void setNasNumberCache(ImageLoader nasNumberCache) {
        this.nasNumberCache = nasNumberCache;
    }

    public boolean hasNasNumberCache() {
        return nasNumberCache != null;
    }

    public static void reset() {
        // Drops the shared reference rather than clearing fields, so code still holding the old
        // object keeps its state while getInstance builds a fresh one.
        instance = null;
    }
}
