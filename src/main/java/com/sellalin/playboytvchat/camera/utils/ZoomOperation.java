package com.sellalin.playboytvchat.camera.utils;

import android.hardware.Camera;

/**
 * One zoom of the camera to a level, smooth where the camera can, at once otherwise; the
 * completion runnable runs when the level is reached.
 */
public class ZoomOperation {

    private final Camera camera;
    private final int level;
    private Runnable onComplete;

    ZoomOperation(Camera camera, int level) {
        this.camera = camera;
        this.level = level;
    }

    public ZoomOperation onComplete(Runnable onComplete) {
        this.onComplete = onComplete;
        return this;
    }

    /**
     * Without a camera (paused) nothing zooms, but the completion still runs.
     */
    public void execute() {
        if (camera == null) {
            complete();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        int target = Math.max(0, Math.min(level, parameters.getMaxZoom()));
        if (parameters.isSmoothZoomSupported()) {
            camera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
                @Override
                public void onZoomChange(int zoomValue, boolean stopped, Camera zoomCamera) {
                    if (stopped) {
                        zoomCamera.setZoomChangeListener(null);
                        complete();
                    }
                }
            });
            camera.startSmoothZoom(target);
        } else {
            parameters.setZoom(target);
            camera.setParameters(parameters);
            complete();
        }
    }

    private void complete() {
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
