/*
 * Keeps process-wide shared state in one lazily created instance: a user map keyed by id, a bitmap
 * map keyed by URL, and flags such as enabled, loading and paused, plus sample size and filterBy.
 * Callers fetch it with getInstance and then read or change the maps and flags directly, so every
 * part of the app sees the same values.
 */
package com.sellalin.playboytvchat.model;

import android.graphics.Bitmap;

import com.sellalin.playboytvchat.billing.RefreshListener;

import java.util.HashMap;

public class MediaCache {

    /**
     * Package-visible and filled on the first getInstance call; from then on the same object
     * serves every caller.
     */
    static MediaCache instance = null;

    /**
     * Fixed at 3, since only a getter exists.
     */
    private int maxCount = 3;

    private int sampleSize = 1;
    private boolean enabled = false;
    private boolean loading;
    private boolean paused;
    private RefreshListener controller;
    
    /**
     * The browse sort choice sent as filterBy. Defaults to 4 and can be changed through setFilterBy.
     */
    private int filterBy = 4;

    private HashMap<Long, UserModel> users
        = new HashMap<Long, UserModel>();
    
    /**
     * Keyed by URL; getBitmaps hands out this live map, so entries a caller adds or removes are
     * seen here and by clearBitmaps.
     */
    private HashMap<String, Bitmap> bitmaps
        = new HashMap<String, Bitmap>();
    
    private MediaCache() { }
    
    public static MediaCache getInstance() {
        if (instance == null) {
            instance = new MediaCache();
        }
        return instance;
    }

    public HashMap<String, Bitmap> getBitmaps() {
        return bitmaps;
    }
    
    /**
     * Recycles each stored bitmap not already recycled before emptying the map, so any view still
     * holding one of these bitmaps must not draw it afterwards.
     */
    public void clearBitmaps() {
        if (bitmaps != null && bitmaps.size() > 0) {
            for (String url : bitmaps.keySet()) {
                Bitmap bitmap = bitmaps.get(url);
                if (bitmap != null
                        && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        
            bitmaps.clear();
        }
    }
    
    public int getMaxCount() {
        return maxCount;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public RefreshListener getController() {
        return controller;
    }

    public void putUser(Long id, UserModel userModel) {
        users.put(id, userModel);
    }
    
    public UserModel getUser(Long id) {
        return users.get(id);
    }

    /**
     * Removing an id that is absent does nothing.
     */
    public void removeUser(Long id) {
        if (users.containsKey(id)) {
            users.remove(id);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getFilterBy() {
        return filterBy;
    }

    public void setFilterBy(int filterBy) {
        this.filterBy = filterBy;
    }
}
