package com.sellalin.playboytvchat.utils;

import com.sellalin.common.http.UploadProgressListener;

import java.lang.ref.WeakReference;

/**
 * Remembers the upload screen that is open, so that an upload started from a shared base class
 * reports its progress to it.
 */
public class ActivityTracker {

    private static final ActivityTracker instance = new ActivityTracker();

    private WeakReference<UploadProgressListener> uploadListener = new WeakReference<UploadProgressListener>(null);

    public static ActivityTracker getInstance() {
        return instance;
    }

    public void register(UploadProgressListener listener) {
        uploadListener = new WeakReference<UploadProgressListener>(listener);
    }

    /** The screen registered last, or null when there is none or it is gone. */
    public UploadProgressListener getUploadListener() {
        return uploadListener.get();
    }
}
