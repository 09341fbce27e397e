/*
 * Keeps the dialing, recording and muted states of a call in one lazily created shared instance;
 * getInstance returns the same object each time, and clearAll sets all three flags back to false
 * together.
 */
package com.sellalin.nas.model;

public class CallFlags {
    private static CallFlags instance;

    private boolean dialing;
    private boolean recording;
    private boolean muted;

    private CallFlags() {
    }

    public static CallFlags getInstance() {
        if (instance == null) {
            instance = new CallFlags();
        }

        return instance;
    }

    public boolean isDialing() {
        return dialing;
    }

    public void setDialing(boolean dialing) {
        this.dialing = dialing;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isRecording() {
        return recording;
    }

    public void clearAll() {
        dialing = false;
        recording = false;
        muted = false;
    }
}
