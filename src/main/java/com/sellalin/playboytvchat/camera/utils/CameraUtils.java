package com.sellalin.playboytvchat.camera.utils;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

/**
 * Camera checks on android.hardware.Camera.
 */
public class CameraUtils {

    /**
     * True when the device has a camera facing the user.
     */
    public static boolean hasFrontCamera(Context context) {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) >= 0;
    }

    /**
     * The id of the first camera with this facing, or -1.
     */
    static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first of the wanted flash modes (in order of preference) the camera supports, or null
     * when it supports none of them (or has no flash).
     */
    public static String getSupportedFlashMode(Camera.Parameters parameters, String... modes) {
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported == null) {
            return null;
        }
        for (String mode : modes) {
            if (supported.contains(mode)) {
                return mode;
            }
        }
        return null;
    }
}
