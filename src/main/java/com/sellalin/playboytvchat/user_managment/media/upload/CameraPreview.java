/*
 * Shows a camera's live image on a SurfaceView: the preview starts when the surface is created or
 * changed, and stops, with the camera released, when the surface is destroyed. restartPreview lets
 * a caller swap in a different camera while the surface stays valid.
 */
package com.sellalin.playboytvchat.user_managment.media.upload;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);

        this.camera = camera;
        this.holder = getHolder();
        this.holder.addCallback(this);
        // Older Android versions need the push-buffer type for camera preview surfaces; newer ones
        // set it on their own.
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.getHolder().removeCallback(this);
        camera.stopPreview();
        // After release this camera object cannot be used again, so a new one must come through
        // restartPreview or setCamera.
        camera.release();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("CameraPreview", "Error starting camera preview: " + e.getMessage());
        }
    }

    public void restartPreview(Camera camera) {
        // Without a valid surface nothing changes, not even the stored camera.
        if (holder.getSurface() == null || !holder.getSurface().isValid())
        {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // Failures while stopping the old preview are ignored, so the new camera still starts.
            this.camera.stopPreview();
        } catch (Exception e){
        }

        setCamera(camera);
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e){
            Log.e("CameraPreview", "Error starting camera preview: " + e.getMessage());
        }
    }
    
    public void setCamera(Camera camera) {
        this.camera = camera;
    }
}
