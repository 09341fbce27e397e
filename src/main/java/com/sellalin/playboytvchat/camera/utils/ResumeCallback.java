package com.sellalin.playboytvchat.camera.utils;

/**
 * Told when CameraView.resume has opened the camera and started its preview (or failed to).
 */
public interface ResumeCallback {

    public void onResumeDone();
}
