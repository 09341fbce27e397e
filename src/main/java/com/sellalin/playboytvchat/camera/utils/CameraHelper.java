package com.sellalin.playboytvchat.camera.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The settings of one camera session (which camera, where the photo goes, mirroring, whether the
 * preview restarts after a shot) and the saving of a taken photo. After a photo is saved its path
 * goes to the PathListener. Set up through a Builder.
 */
public class CameraHelper {

    private static final String TAG = "CameraHelper";

    private final Activity activity;
    private PathListener pathListener;
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private File photoFile;
    private boolean fullPreview;
    private boolean mirrorPreview;
    private boolean mirrorPhoto;
    private boolean singleShot;

    public CameraHelper(Activity activity) {
        this.activity = activity;
    }

    public void setPathListener(PathListener pathListener) {
        this.pathListener = pathListener;
    }

    int getCameraId() {
        return cameraId;
    }

    boolean isFullPreview() {
        return fullPreview;
    }

    boolean isSingleShot() {
        return singleShot;
    }

    /**
     * The file the next photo is written to: the one set on the builder, else a new file in the
     * app's cache folder.
     */
    File getPhotoFile() {
        if (photoFile != null) {
            return photoFile;
        }
        return new File(activity.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Writes the JPEG (mirrored first when asked) and reports its path; a failed write reports
     * nothing.
     */
    void savePhoto(byte[] jpeg) {
        File file = getPhotoFile();
        try {
            byte[] data = mirrorPhoto ? mirror(jpeg) : jpeg;
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "saving the photo failed", e);
            return;
        }
        if (pathListener != null) {
            pathListener.onPathChosen(file.getAbsolutePath());
        }
    }

    private static byte[] mirror(byte[] jpeg) {
        Bitmap source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (source == null) {
            return jpeg;
        }
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        Bitmap mirrored = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        mirrored.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Sets up a CameraHelper; build() returns that same helper.
     */
    public static class Builder {

        private final CameraHelper helper;

        public Builder(CameraHelper helper) {
            this.helper = helper;
        }

        public Builder setCameraId(int cameraId) {
            helper.cameraId = cameraId;
            return this;
        }

        public Builder setPhotoFile(File photoFile) {
            helper.photoFile = photoFile;
            return this;
        }

        /**
         * With true the preview uses the camera's largest preview size rather than the one
         * nearest the view.
         */
        public Builder setFullPreview(boolean fullPreview) {
            helper.fullPreview = fullPreview;
            return this;
        }

        /**
         * Kept for the session's settings; android.hardware.Camera already mirrors the preview of
         * a front camera.
         */
        public Builder setMirrorPreview(boolean mirrorPreview) {
            helper.mirrorPreview = mirrorPreview;
            return this;
        }

        public Builder setMirrorPhoto(boolean mirrorPhoto) {
            helper.mirrorPhoto = mirrorPhoto;
            return this;
        }

        /**
         * With true the preview stays stopped after a photo; with false it starts again.
         */
        public Builder setSingleShot(boolean singleShot) {
            helper.singleShot = singleShot;
            return this;
        }

        public CameraHelper build() {
            return helper;
        }
    }
}
