/*
 * Stand-in for CameraKit's CameraKitView (com.camerakit), which no registry serves: a camera
 * preview view. No camera device can be had here, so the camera it opens shows nothing and a
 * capture hands back the JPEG bytes of a plain grey image the size of the view. The camera is open
 * between onStart and onStop while the app holds the CAMERA permission, and takes pictures while
 * resumed.
 */
package com.camerakit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class CameraKitView extends View {

    public interface ImageCallback {
        void onImage(CameraKitView view, byte[] jpeg);
    }

    // Size of a capture while the view has not been laid out.
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;

    private final Handler handler = new Handler(Looper.getMainLooper());
    // 0 back, 1 front
    private int facing;
    // 0 off, 1 on, 2 auto
    private int flash;
    // 0 off, 1 auto, 2 continuous
    private int focus;
    private boolean started;
    private boolean opened;
    private boolean resumed;

    public CameraKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onStart() {
        started = true;
        opened = getContext().checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void onStop() {
        started = false;
        opened = false;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    /**
     * Opens the camera of a started view once the CAMERA permission is granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED && started) {
                opened = true;
            }
        }
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void toggleFacing() {
        facing = facing == 0 ? 1 : 0;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public void setFocus(int focus) {
        this.focus = focus;
    }

    /**
     * Takes a picture when the camera is open and resumed, and hands its JPEG bytes to the
     * callback on the main thread; otherwise no picture is taken.
     */
    public void captureImage(ImageCallback callback) {
        if (!opened || !resumed) {
            return;
        }
        int width = getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
        int height = getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        picture.recycle();
        final byte[] bytes = jpeg.toByteArray();
        handler.post(() -> callback.onImage(this, bytes));
    }
}
