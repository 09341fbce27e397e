/*
 * Stand-in for the OpenTok Android SDK's Publisher (com.opentok.android; see Session.java and
 * PublisherKit.java): a camera publisher. No camera can be had here; it keeps which camera is
 * chosen, 0 (the first) or 1.
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public enum CameraCaptureResolution {
        LOW
    }

    public enum CameraCaptureFrameRate {
        FPS_15
    }

    private int cameraId;

    public Publisher(Context context, String name, CameraCaptureResolution resolution,
            CameraCaptureFrameRate frameRate) {
        super(context, name);
    }

    public int getCameraId() {
        return cameraId;
    }

    public void swapCamera() {
        cameraId = cameraId == 0 ? 1 : 0;
    }
}
