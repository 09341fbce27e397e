/*
 * Runs a full-screen photo picker. It either captures a shot with the device camera or takes one
 * from the gallery, shows it as a preview, then returns its path to the caller or uploads it.
 * onCreate builds the camera through setupCamera, wires the buttons and checks permissions. A
 * capture comes back through onPathChosen and a gallery pick through onActivityResult; both set
 * photoPath3, which turns the send button from capture into send. The chosen camera facing is kept
 * in MediaCache, so a recreated instance reopens the same camera, and while the live view runs a
 * self-reposting task hides the zoom controls after idle time until onPause clears hideZoomTask.
 */
package com.sellalin.playboytvchat.user_managment.media.upload;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.sellalin.common.http.UploadProgressListener;
import com.sellalin.playboytvchat.camera.utils.CameraHelper;
import com.sellalin.playboytvchat.camera.utils.CameraUtils;
import com.sellalin.playboytvchat.camera.utils.CameraView;
import com.sellalin.playboytvchat.camera.utils.PathListener;
import com.sellalin.playboytvchat.camera.utils.PreviewRequest;
import com.sellalin.playboytvchat.camera.utils.ResumeCallback;
import com.sellalin.playboytvchat.camera.utils.ZoomOperation;
import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.permission.PermissionUtil;
import com.sellalin.playboytvchat.permission.StateListener;
import com.sellalin.playboytvchat.ui.menu.ConfirmDialog;
import com.sellalin.playboytvchat.utils.ActivityTracker;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.ExternalStorageUtils;
import com.sellalin.playboytvchat.utils.FileUtils;
import com.sellalin.playboytvchat.utils.PreferencesHelper;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.IOException;

/**
 * Receives upload progress, saved-photo paths and confirm dialog results through the three
 * interfaces it implements.
 */
public class CameraPhotoUpload extends BasePhotoView implements UploadProgressListener, PathListener, ConfirmDialog.ConfirmDialogCallback {

    private boolean captureStarted = false;
    private Bitmap previewBitmap;
    /**
     * Set once a photo is on screen; onResume then leaves the camera paused.
     */
    private boolean previewShown;
    private ImageView sendButton;
    /**
     * Path of the photo now shown; null means nothing captured or picked yet, which makes the send
     * button take a picture instead of sending.
     */
    private String photoPath3 = null;
    private ImageView galleryPreview;
    private ImageView switchAngleButton;
    private ImageView albumButton;
    /**
     * Starts as front, but setupCamera overwrites it from MediaCache before it is used.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private int defaultFacing = -1;
    private int lastFacing = -1;
    /**
     * Read from the RETURN_PATH extra; when true the photo path goes back to the caller as a
     * result, and onDestroy keeps the file.
     */
    private boolean returnPathMode;
    private String redEyeMode = null;
    private CameraView cameraView;
    private long lastTouchTime = 0;
    private boolean destroyed = false;
    private Handler handler2 = new Handler();
    private PreviewRequest previewRequest;
    private LinearLayout zoomLayout;
    private SeekBar zoomSeekBar;
    private long lastZoomTime;
    private CameraHelper cameraHost;
    /**
     * Drives the zoom hide loop; hideZoomIfIdle reposts only while this is non-null, so setting it
     * to null ends the loop.
     */
    private Runnable hideZoomTask;
    /**
     * Filled in by setupCamera, so it is only meaningful after that call.
     */
    private boolean hasFrontCamera = false;
    private ProgressBar uploadProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareWindow();
        Log.d("CameraPhotoUpload", "onCreate ");
        // When relaunchIfDead reports true, layout and camera setup are skipped entirely.
        if (relaunchIfDead()) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_photo_upload);
        ActivityTracker.getInstance().register(this);
        returnPathMode = getIntent().getBooleanExtra("RETURN_PATH", false);
        setPrivatePhoto(getIntent().getBooleanExtra("PRIVATE_PHOTOS", false));
        destroyed = false;
        // Must run before cameraView is added to the preview frame and before hasFrontCamera is
        // read below, since it creates that view and sets that flag.
        setupCamera();
        zoomLayout = (LinearLayout) findViewById(R.id.camera_media_zoom_layout);
        zoomSeekBar = (SeekBar) findViewById(R.id.camera_media_zoom);
        zoomSeekBar.setProgress(0);
        setUploader((UploadProgressListener) this);
        getIntent().getExtras().getBoolean("EXTRAS_REGISTRATION");
        switchAngleButton = (ImageView) findViewById(R.id.camera_media_btn_switch_angle);
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_media_preview);
        preview.addView(cameraView);
        galleryPreview = (ImageView) findViewById(R.id.camera_media_gallery_preview);
        sendButton = (ImageView) findViewById(R.id.camera_media_btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With a photo present the button sends; clicking is turned off first so a second
                // tap cannot send the same photo again.
                if (photoPath3 != null) {
                    sendButton.setClickable(false);
                    if (returnPathMode) {
                        Intent i = new Intent();
                        i.putExtra("PATH", photoPath3);
                        setResult(RESULT_OK, i);
                        finish();
                    } else {
                        processAndUpload(photoPath3);
                    }
                } else {
                    // Without a photo the same button takes the picture; the saved path arrives
                    // later in onPathChosen.
                    startPreview();
                    AnalyticsTracker.getInstance(getApplication(), CameraPhotoUpload.this).trackEvent("Upload Photos", "photo_capture_takephoto", "", 0);
                    AnalyticsTracker.getInstance(getApplication(), CameraPhotoUpload.this).trackEvent("Upload Photos", "preview_select_photo", "", 0);
                }
            }
        });

        // Switching is offered only when a front camera exists; with just a back camera there is
        // nothing to switch to.
        if (hasFrontCamera) {
            switchAngleButton.setVisibility(View.VISIBLE);
            switchAngleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    switchCamera();
                    AnalyticsTracker.getInstance(getApplication(), CameraPhotoUpload.this).trackEvent("Upload Photos", "photo_capture_switch_camera", "", 0);
                }
            });
        } else {
            switchAngleButton.setVisibility(View.INVISIBLE);
        }

        albumButton = (ImageView) findViewById(R.id.camera_media_btn_device_album);
        albumButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showGallery();
                AnalyticsTracker.getInstance(getApplication(), CameraPhotoUpload.this).trackEvent("Upload Photos", "photo_capture_switch_albums", "", 0);
            }
        });

        ImageView closeButton = (ImageView) findViewById(R.id.camera_media_btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                AnalyticsTracker.getInstance(getApplication(), CameraPhotoUpload.this).trackEvent("Upload Photos", "upload_photo", "user_cancelled", 0);
            }
        });
        initGestureDetector();
        // Starting the idle clock here gives the zoom controls the full 4 s before the hide loop
        // may remove them.
        lastZoomTime = System.currentTimeMillis();
        // Permission checks come after the views exist, because their callbacks can show dialogs
        // or rebuild the camera.
        checkPermissions();
        AnalyticsTracker.getInstance(getApplication(), this).trackView("photo_capture");
    }

    /**
     * Asks for what is still missing: both at once when camera and storage are needed, otherwise
     * only the one that is. For the camera alone, the four StateListener callbacks choose the
     * path: first request, explain-and-retry dialog after an earlier denial, go-to-settings dialog
     * after a permanent denial, or setupCamera when access is already there. For storage alone
     * only the first-request case acts; the others just log.
     */
    private void checkPermissions() {
        boolean cameraNeeded = PermissionUtil.INSTANCE.needsCameraPermission(this);
        boolean storageNeeded = PermissionUtil.INSTANCE.needsStoragePermission(this);
        if (cameraNeeded && storageNeeded) {
            requestCameraStoragePermission();
        } else {
            if (cameraNeeded) {
                //check if camera is needed
                PermissionUtil.INSTANCE.requestCameraPermission(this, new StateListener() {
                    @Override
                    public void onShow() {
                        //first time request -> onNeedPermission
                        Log.e("CameraPhotoUpload", "Camera:onNeedPermission");
                        requestCameraPermission();
                    }

                    @Override
                    public void onHide() {
                        //permission was denied once but maybe we need to give some explanation
                        Log.e("CameraPhotoUpload", "Camera:onPermissionPreviouslyDenied");
                        // Codes 36 and 37 must match onConfirm and onCancel: 36 is the
                        // explanation dialog, 37 the go-to-settings dialog.
                        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(36);
                        builder.setTitle(getString(R.string.camera))
                                .setMessage(getString(R.string.camera_permission_explained))
                                .setPositiveText(getString(R.string.grant))
                                .setNegativeText(getString(R.string.close));
                        ConfirmDialog confirmDialog = new ConfirmDialog(builder, CameraPhotoUpload.this);
                        confirmDialog.show(CameraPhotoUpload.this);
                    }

                    @Override
                    public void onEnable() {
                        //permission was permanently denied show message please go to Application settings
                        Log.e("CameraPhotoUpload", "Camera:onPermissionDisabled");
                        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(37);
                        builder.setTitle(getString(R.string.camera))
                                .setMessage(getString(R.string.camera_permission_go_to_settings))
                                .setPositiveText(getString(R.string.settings))
                                .setNegativeText(getString(R.string.close));
                        ConfirmDialog confirmDialog = new ConfirmDialog(builder, CameraPhotoUpload.this);
                        confirmDialog.show(CameraPhotoUpload.this);
                    }

                    @Override
                    public void onDisable() {
                        Log.e("CameraPhotoUpload", "Camera:onPermissionGranted");
                        setupCamera();
                    }
                });
            } else if (storageNeeded) {
                // check if camera can save photos to external storage
                PermissionUtil.INSTANCE.requestStoragePermission(this, new StateListener() {
                    @Override
                    public void onShow() {
                        Log.e("CameraPhotoUpload", "WriteExternal:onNeedPermission");
                        requestStoragePermission();
                    }

                    @Override
                    public void onHide() {
                        Log.e("CameraPhotoUpload", "WriteExternal:onPermissionPreviouslyDenied");
                    }

                    @Override
                    public void onEnable() {
                        Log.e("CameraPhotoUpload", "WriteExternal:onPermissionDisabled");
                    }

                    @Override
                    public void onDisable() {
                        Log.e("CameraPhotoUpload", "WriteExternal:onPermissionGranted");
                    }
                });
            } else {
                Log.e("CameraPhotoUpload", "We have all permissions");
            }
        }

    }

    /**
     * Handles the positive button of the two permission dialogs: 36 records in preferences that
     * the camera was asked for and asks again, while 37 opens this app's settings page and closes
     * the screen.
     */
    @Override
    public void onConfirm(int requestCode) {
        if (requestCode == 36) {
            PreferencesHelper.setPreferenceFlag(this, Manifest.permission.CAMERA, true);
            requestCameraPermission();
        } else if (requestCode == 37) {
            openAppSettings(getPackageName());
            finish();
        }
    }

    /**
     * Declining either dialog closes the screen, the same outcome as onCameraPermissionDenied.
     */
    @Override
    public void onCancel(int requestCode) {
        if (requestCode == 36) {
            finish();
        } else if (requestCode == 37) {
            finish();
        }
    }

    @Override
    public void onCameraPermissionGranted() {
        Log.e("CameraPhotoUpload", "onCameraPermissionGranted");
        // Recreating reruns onCreate, so the camera is built again with the new permission in
        // place.
        recreate();
    }

    @Override
    public void onCameraPermissionDenied() {
        // Camera permission is not granted. We can't do anything
        Log.e("CameraPhotoUpload", "onCameraPermissionNotGranted");
        finish();
    }

    /**
     * Builds the camera view and its helper. The facing comes from MediaCache and falls back to
     * the back camera when the device has no front one, and front shots are mirrored both in the
     * preview and in the saved photo. Photos go to the file from createProfileFile. The helper
     * that got this screen as path listener is passed to the builder, and the built result
     * replaces cameraHost before it is given to the view.
     */
    private void setupCamera() {
        cameraView = new CameraView(this);
        cameraHost = new CameraHelper(this);
        cameraHost.setPathListener(this);
        CameraHelper.Builder builder = new CameraHelper.Builder(cameraHost);
        cameraFacing = MediaCache.getInstance().getSampleSize();

        hasFrontCamera = CameraUtils.hasFrontCamera(this);
        Log.i("CameraPhotoUpload", "Supports Front Camera: " + hasFrontCamera);

        if (!hasFrontCamera) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        // True only for the front camera, so back-camera images are never mirrored.
        boolean jpeg = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        builder.setCameraId(cameraFacing);
        builder.setPhotoFile(createProfileFile());
        builder.setFullPreview(true);
        builder.setMirrorPreview(jpeg);
        builder.setMirrorPhoto(jpeg);
        builder.setSingleShot(false);

        cameraHost = builder.build();
        cameraView.setHost(cameraHost);
    }

    /**
     * Despite the name, this takes the picture: zoom is hidden and locked, then the capture
     * request goes to the camera view. An IllegalStateException from the view becomes an error
     * toast instead of ending the screen.
     */
    private void startPreview() {
        zoomSeekBar.setEnabled(false);
        zoomSeekBar.setVisibility(View.GONE);

        previewRequest = new PreviewRequest(cameraHost);
        try {
            cameraView.takePicture(previewRequest);
        } catch (IllegalStateException e) {
            showToast(getString(R.string.error), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Runs the hide check at once; from then on hideZoomIfIdle reposts the same task every 3 s.
     */
    private void scheduleZoomHide() {
        hideZoomTask = new Runnable() {

            @Override
            public void run() {
                hideZoomIfIdle();
            }
        };
        hideZoomTask.run();
    }

    /**
     * Request code 200 handles a camera result and 100 a gallery pick; any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // receive photo from Camera
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                Log.e("CameraPhotoUpload", "onActivityResult() ok " + requestCode);
                try {
                    // The image is read from photoPath3, not from data, so nothing happens here if
                    // no path was stored.
                    if (photoPath3 != null) {
                        Log.d("CameraPhotoUpload", "data is OK");
                        zoomSeekBar.setVisibility(View.GONE);

                        System.gc();
                        Log.e("CameraPhotoUpload", "path " + photoPath3);
                        compressPhoto(photoPath3);
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int height = metrics.heightPixels;
                        int width = metrics.widthPixels;
                        // The preview is sized to 90% of the screen: a 1920 x 1080 display gives
                        // 1728 x 972 (1920 - 192, 1080 - 108).
                        height -= height / 10;
                        width -= width / 10;
                        Log.d("CameraPhotoUpload", "height " + height + " width " + width);
                        previewBitmap = loadBitmapSized(photoPath3, width, height, true);
                        if (previewBitmap != null) {
                            galleryPreview.setImageBitmap(previewBitmap);
                            sendButton.setImageResource(R.drawable.btn_upload_media);

                            previewShown = true;
                            hideView(R.id.camera_media_btn_device_album, false);
                            hideView(R.id.camera_media_btn_switch_angle, false);
                            hideView(R.id.camera_media_zoom_layout, false);
                            if (cameraView != null) {
                                cameraView.pause();
                            }
                        } else {
                            // If the photo cannot be decoded, the gallery is opened instead.
                            showGallery();
                        }
                    }
                } catch (Exception e) {
                    Log.e("CameraPhotoUpload", "onActivityResult() error getting image", e);
                    Toast.makeText(this, getResources().getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e("CameraPhotoUpload", "onActivityResult() camera canceled");
            }
        } else if (requestCode == 100) { // receive photo from Gallery
            if (resultCode == RESULT_OK) {
                if (data == null || data.getData() == null) {
                    Log.e("CameraPhotoUpload", "Error from Gallery: data & .getData() is NULL");
                    return;
                }

                Log.d("CameraPhotoUpload", "result from gallery " + data.getData());

                // Turns the returned content URI into a file path; a null path is reported as a
                // corrupt image.
                String path = FileUtils.getPath(this, data.getData());

                if (path == null) {
                    Toast.makeText(this, getResources().getText(R.string.corrupt_image), Toast.LENGTH_SHORT).show();
                    return;
                }

                System.gc();
                photoPath3 = path;
                Log.d("CameraPhotoUpload", "path " + path);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                int width = metrics.widthPixels;
                // Unlike the camera branch, fixed margins are taken off: 1920 x 1080 becomes 1820
                // x 1020.
                height -= 100;
                width -= 60;
                // This local bitmap is separate from the previewBitmap field, which is what
                // onDestroy recycles.
                Bitmap previewBitmap = loadBitmapSized(photoPath3, width, height, true);
                if (previewBitmap != null) {
                    galleryPreview.setImageBitmap(previewBitmap);
                    previewShown = true;
                    galleryPreview.setVisibility(View.VISIBLE);
                    sendButton.setImageResource(R.drawable.btn_upload_media);
                    hideView(R.id.camera_media_btn_device_album, false);
                    hideView(R.id.camera_media_btn_switch_angle, false);
                    hideView(R.id.camera_media_zoom_layout, false);
                    if (cameraView != null) {
                        cameraView.pause();
                    }
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("CameraPhotoUpload", "onPause");
        if (cameraView != null) {
            cameraView.pause();
        }
        // Clearing the task ends the zoom hide loop at its next run, so it stops posting while
        // paused.
        hideZoomTask = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("CameraPhotoUpload", "onResume");

        // With a photo on screen the camera stays paused, so coming back to the screen keeps that
        // preview.
        if (previewShown) {
            return;
        }
        ResumeCallback resumeCallback = new ResumeCallback() {

            @Override
            public void onResumeDone() {
                Log.i("CameraPhotoUpload", "onResumeDone");

                if (cameraView == null || !cameraView.isCameraReady()) {
                    return; // prevent ZoomOperation etc
                }
                // Once the camera is ready, its parameters decide whether zoom controls appear,
                // and the hide loop starts.
                adjustPreviewParameters(cameraView.getCameraParameters());
                scheduleZoomHide();
            }

        };
        if (cameraView != null) {
            cameraView.resume(resumeCallback);
            Log.d("CameraPhotoUpload", "camera.onResume");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("CameraPhotoUpload", "onDestroy");
        destroyed = true;
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }

        // Deletes only files under /camera_shots/, where captures are written, and only when the
        // path is not being returned to a caller; gallery picks elsewhere are left alone.
        if (!returnPathMode && photoPath3 != null && photoPath3.contains("/camera_shots/")) {
            new File(photoPath3).delete();
        }
        System.gc();
    }

    @Override
    public void onUploadProgress(final int progress) {
        // The bar is updated through runOnUiThread, so this listener may be called from a
        // background thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (uploadProgressBar != null) {
                    // the bar stays short of full until the upload is done
                    int prog = progress;
                    // Above 100 shows 100, exactly 100 shows 95, 91 to 99 show 90, anything else
                    // shows as given; so 97 shows 90 and 100 shows 95.
                    if (progress > 100) {
                        prog = 100;
                    } else if (progress == 100) {
                        prog = 95;
                    } else if (progress > 90) {
                        prog = 90;
                    } else {
                        prog = progress;
                    }
                    uploadProgressBar.setProgress(prog);
                }
            }
        });
    }

    /**
     * Toggles between front and back, stores the new facing in MediaCache and restarts the screen
     * so setupCamera rebuilds the camera with it. On Honeycomb and later, recreate does this;
     * older versions finish and start the same intent again with animations turned off so the
     * restart is not visible.
     */
    @SuppressLint("NewApi")
    private void switchCamera() {
        Log.d("CameraPhotoUpload", "switch camera");

        // Does nothing on devices without a front camera, matching the hidden switch button.
        if (!hasFrontCamera) {
            return;
        }

        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        MediaCache.getInstance().setSampleSize(cameraFacing);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else {
            Intent intent = getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }

    }

    /**
     * Returns the file named "profile" in the /camera_shots/ external folder; on any exception it
     * prints the stack trace and returns null, and that null is then passed to the builder as the
     * photo file.
     */
    private static File createProfileFile() {
        try {
            File externalDir = ExternalStorageUtils.getOrCreateExternalDir("/camera_shots/");
            File photoPath = new File(externalDir, "profile");
            return photoPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void hideZoomIfIdle() {
        long now = System.currentTimeMillis();
        if (hideZoomTask != null) {
            // Hides the controls only when they are showing and the last zoom change was over 4 s
            // ago; with a 3 s repost, hiding happens 4 to 7 s after the last change.
            if (zoomLayout.getVisibility() == View.VISIBLE && now - lastZoomTime > 4000) {
                Log.d("CameraPhotoUpload", "Seekbar just controlled, wait");
                hideView(R.id.camera_media_zoom_layout, true);
            }
            // Reposting keeps the loop going until hideZoomTask is cleared.
            handler2.postDelayed(hideZoomTask, 3000L);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        Log.d("CameraPhotoUpload", "onSingleTapUp");
        // A tap brings the zoom controls back only while they are hidden, the camera supports zoom
        // and no photo has been taken yet.
        if (zoomLayout.getVisibility() == View.GONE && onRegistered() && photoPath3 == null) {
            showView(R.id.camera_media_zoom_layout, true);
        }
        return true;
    }

    public ZoomOperation zoomTo(int zoomLevel) {
        return cameraView.zoomTo(zoomLevel);
    }

    /**
     * Called once the camera is ready. It asks CameraUtils for a supported flash mode out of
     * red-eye, auto and on, then shows the zoom bar with its maximum set to the camera's max zoom,
     * so each bar step is one zoom level. Without zoom support, or with a max of 0, the bar and
     * its layout are hidden; null parameters return null with nothing changed.
     */
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        Log.d("CameraPhotoUpload", "onAdjustPreviewParameters");

        if (parameters == null) {
            return (null);
        }

        redEyeMode =
                CameraUtils.getSupportedFlashMode(parameters, Camera.Parameters.FLASH_MODE_RED_EYE,
                        Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON);

        if (onRegistered() && parameters.getMaxZoom() > 0) {
            zoomSeekBar.setVisibility(View.VISIBLE);
            zoomSeekBar.setMax(parameters.getMaxZoom());
            zoomSeekBar.setOnSeekBarChangeListener(zoomChangeListener);
            Log.d("CameraPhotoUpload", "onAdjustPreviewParameters: maxZoom: " + zoomSeekBar.getMax());
        } else {
            zoomSeekBar.setEnabled(false);
            zoomSeekBar.setVisibility(View.GONE);
            hideView(R.id.camera_media_zoom_layout, false);
        }

        return (parameters);

    }

    SeekBar.OnSeekBarChangeListener zoomChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            Log.d("CameraPhotoUpload", "onZoomChange: " + progress);
            if (cameraView == null || !cameraView.isCameraReady()) {
                return; // prevent ZoomOperation etc
            }
            // Stamping the time keeps the hide loop from removing the controls for the next 4 s.
            lastZoomTime = System.currentTimeMillis();
            // The bar is locked until the zoom operation completes, so drags cannot start
            // overlapping zoom calls.
            zoomSeekBar.setEnabled(false);
            zoomTo(zoomSeekBar.getProgress()).onComplete(new Runnable() {

                @Override
                public void run() {
                    zoomSeekBar.setEnabled(true);
                }
            }).execute();
        }
    };


    /**
     * Called with the saved photo path after a capture. The path is stored at once, while the view
     * changes are posted to the UI thread: the live preview frame is hidden, the camera paused and
     * the photo decoded in the background.
     */
    @Override
    public void onPathChosen(final String path) {
        Log.d("CameraPhotoUpload", "onPictureSaved: " + path);
        photoPath3 = path;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                FrameLayout previewFrame = ((FrameLayout) findViewById(R.id.camera_media_preview));
                previewFrame.setVisibility(View.GONE);
                if (cameraView != null) {
                    cameraView.pause();
                }
                // With under 5,000,000 bytes of free heap, the preview is decoded at 200 px
                // instead of 320 px.
                int scaleUpTo = Runtime.getRuntime().freeMemory() < 5000000 ? 200 : 320;
                loadPreview(path, scaleUpTo);
                hideView(R.id.camera_media_btn_device_album, false);
                hideView(R.id.camera_media_btn_switch_angle, false);
                hideView(R.id.camera_media_zoom_layout, false);

            }
        });
    }

    /**
     * Decodes the preview off the UI thread into the previewBitmap field, then shows it in
     * onPostExecute on the UI thread. API 21 and below and API 22 both use
     * loadBitmapWithSampleSize, with last arguments 6 and 4; Marshmallow and later use
     * loadScaledBitmap. The send button switches to its upload image even when decoding returns
     * null.
     */
    private void loadPreview(final String path, final int size) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                if (Build.VERSION.SDK_INT <= 21) {
                    previewBitmap = ExternalStorageUtils.loadBitmapWithSampleSize(path, size, size, 6);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    previewBitmap = ExternalStorageUtils.loadBitmapWithSampleSize(path, size, size, 4);
                } else {
                    previewBitmap = ExternalStorageUtils.loadScaledBitmap(path, size, size);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (previewBitmap != null) {
                    galleryPreview.setVisibility(View.VISIBLE);
                    galleryPreview.setImageBitmap(previewBitmap);
                }
                sendButton.setImageResource(R.drawable.btn_upload_media);

            }
        }.execute();
    }

    /**
     * Despite the name, reports whether the camera view supports zoom; cameraView must already
     * exist.
     */
    public boolean onRegistered() {
        boolean doesZoomWorks = cameraView.isZoomSupported();
        Log.e("CameraPhotoUpload", "doesZoomWorks: " + doesZoomWorks);
        return doesZoomWorks;
    }
}
