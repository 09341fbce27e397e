/*
 * Shows a live camera preview through a child SurfaceView and takes pictures from it. The preview
 * starts only once both the camera is open (resume) and the surface exists (surfaceCreated),
 * whichever of the two comes second. The pending ResumeCallback fires once, after that preview
 * attempt or at once when the camera cannot be opened. pause stops the preview and releases the
 * camera, while surfaceDestroyed only stops the preview. takePicture gives the JPEG bytes to a
 * CameraHelper on a new thread, restarting the preview first unless that helper is single-shot.
 */
package com.sellalin.playboytvchat.camera.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

/**
 * A camera preview on android.hardware.Camera. resume opens the host's camera and starts the
 * preview once the surface exists; pause stops and releases it. takePicture hands the JPEG to the
 * request's CameraHelper.
 */
public class CameraView extends FrameLayout implements SurfaceHolder.Callback {

    private static final String TAG = "CameraView";

    /**
     * Needed only for the display's rotation in getDisplayOrientation.
     */
    private final Activity activity;
    private final SurfaceView surfaceView;
    /**
     * Supplies the camera id and the full-preview choice; while it is null, camera 0 is opened and
     * the view-sized preview is chosen.
     */
    private CameraHelper host;
    private Camera camera;
    private boolean surfaceReady = false;
    /**
     * True only between a successful startPreview and the next stop, so it is what isCameraReady
     * reports.
     */
    private boolean previewing = false;
    /**
     * Blocks a second takePicture until the first one's callback has run.
     */
    private boolean takingPicture = false;
    /**
     * Consumed by notifyResumed, so each resume call reports at most once.
     */
    private ResumeCallback resumeCallback;

    public CameraView(Activity activity) {
        super(activity);
        this.activity = activity;
        surfaceView = new SurfaceView(activity);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The surface callbacks are what start and stop the preview when the surface comes and
        // goes.
        surfaceView.getHolder().addCallback(this);
    }

    public void setHost(CameraHelper host) {
        this.host = host;
    }

    /**
     * Opens the camera; the callback runs once the preview runs, or at once when the camera
     * cannot be opened.
     */
    public void resume(ResumeCallback callback) {
        // Stored before the open so that the failure path below can still report to it.
        this.resumeCallback = callback;
        // A camera that is already open is reused, so a repeated resume does not open it twice.
        if (camera == null) {
            try {
                camera = Camera.open(host != null ? host.getCameraId() : 0);
            } catch (RuntimeException e) {
                Log.e(TAG, "camera unavailable", e);
                camera = null;
                notifyResumed();
                return;
            }
        }
        // Without a surface the preview and the callback wait for surfaceCreated.
        if (surfaceReady) {
            startPreview();
        }
    }

    public void pause() {
        if (camera != null) {
            // The preview is stopped before release, and only when it runs.
            if (previewing) {
                camera.stopPreview();
            }
            camera.release();
            camera = null;
        }
        // Reset even when no camera was open, so a later resume starts from a clean state.
        previewing = false;
        takingPicture = false;
    }

    public boolean isCameraReady() {
        return camera != null && previewing;
    }

    /**
     * The camera's parameters; null while the camera is closed.
     */
    public Camera.Parameters getCameraParameters() {
        return camera != null ? camera.getParameters() : null;
    }

    public boolean isZoomSupported() {
        Camera.Parameters parameters = getCameraParameters();
        return parameters != null && parameters.isZoomSupported();
    }

    public ZoomOperation zoomTo(int level) {
        // Captures the camera as it is now, which is null while paused.
        return new ZoomOperation(camera, level);
    }

    /**
     * @throws IllegalStateException while the preview is not running or a picture is under way
     */
    public void takePicture(final PreviewRequest request) {
        if (!isCameraReady() || takingPicture) {
            throw new IllegalStateException("preview is not ready");
        }
        // Set before the capture starts, so a call made while it runs throws.
        takingPicture = true;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera pictureCamera) {
                takingPicture = false;
                // The preview stops once a picture is taken, so the flag follows it until
                // startPreview runs again.
                previewing = false;
                // The request's own helper wins and the view's host is the fallback.
                final CameraHelper saver = request.getHost() != null ? request.getHost() : host;
                // A null camera here means pause ran during the capture, so there is nothing to
                // restart.
                if (saver != null && !saver.isSingleShot() && camera != null) {
                    camera.startPreview();
                    previewing = true;
                }
                if (saver != null && data != null) {
                    // Saving runs on its own thread so the camera callback is not held up by it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            saver.savePhoto(data);
                        }
                    }).start();
                }
            }
        });
    }

    private void startPreview() {
        // When the preview already runs, the waiting caller is simply told so; with no camera
        // there is nothing to start yet.
        if (camera == null || previewing) {
            if (previewing) {
                notifyResumed();
            }
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
            }
            // Orientation must be set before the preview starts.
            camera.setDisplayOrientation(getDisplayOrientation());
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            previewing = true;
        } catch (IOException | RuntimeException e) {
            // previewing stays false, so isCameraReady reports false, but the callback below still
            // fires so the caller is not left waiting.
            Log.e(TAG, "preview failed", e);
        }
        notifyResumed();
    }

    private void notifyResumed() {
        // Cleared before the call so the callback cannot fire twice.
        ResumeCallback callback = resumeCallback;
        resumeCallback = null;
        if (callback != null) {
            callback.onResumeDone();
        }
    }

    /**
     * The largest size with a full preview, else the smallest size at least as large as the
     * view (or the largest when none is).
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size largest = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        if (host != null && host.isFullPreview()) {
            return largest;
        }
        // Example: for a 1080x1920 view, wanted is 1920; among 1280x720, 1920x1080 and 3840x2160,
        // the smallest that reaches 1920 is 1920x1080. Before layout, the width and height are 0,
        // so the smallest size wins.
        int wanted = Math.max(getWidth(), getHeight());
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (Math.max(size.width, size.height) >= wanted
                    && (best == null || size.width * size.height < best.width * best.height)) {
                best = size;
            }
        }
        return best != null ? best : largest;
    }

    /**
     * The rotation that shows the camera's picture upright on the screen.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(host != null ? host.getCameraId() : 0, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras mirror the image. Example: orientation 270 and rotation 90 give (270 +
            // 90) % 360 = 0, so the result is 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Example: a back camera at 90 with rotation 0 gives 90, and with rotation 90 it gives 0.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The camera stays open, so the next surfaceCreated restarts the preview.
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }
}
