/*
 * Runs a screen that captures a photo with the device camera or takes one from the gallery, lets
 * the user pick a viewing time of 1 to 10 seconds, and uploads it as a timed message to the user
 * passed in the launching intent. photoPath2 is the shared switch: while it is null the send
 * button takes a picture, and once a capture or gallery pick sets it, the next press hands the
 * path to processAndUpload from the base class. A capture is written to disk in the picture
 * callback and then routed through onActivityResult with request 200, so captures and gallery
 * picks share the compress-and-preview step. uploadPhoto builds an encrypted query, streams the
 * JPEG through one of two transaction types, and sends every failure to onRegistered, which
 * re-enables sending and shows an error. analyticsPrefix, built once in onCreate, labels every
 * tracked send event with sender and receiver kinds.
 */
package com.sellalin.playboytvchat.user_managment.flashchat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.http.UploadProgressListener;
import com.sellalin.common.locale.DeviceIdentifier;
import com.sellalin.common.locale.EncryptionUtils;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.permission.PermissionUtil;
import com.sellalin.playboytvchat.permission.StateListener;
import com.sellalin.playboytvchat.ui.menu.ConfirmDialog;
import com.sellalin.playboytvchat.ui.menu.ConfirmDialog.ConfirmDialogBuilder;
import com.sellalin.playboytvchat.ui.menu.ConfirmDialog.ConfirmDialogCallback;
import com.sellalin.playboytvchat.user_managment.media.upload.BasePhotoView;
import com.sellalin.playboytvchat.user_managment.media.upload.CameraPreview;
import com.sellalin.playboytvchat.utils.ActivityTracker;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.ExternalStorageUtils;
import com.sellalin.playboytvchat.utils.FileUtils;
import com.sellalin.playboytvchat.utils.PreferencesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera access, permission prompts and bitmap helpers such as loadBitmapSized, compressPhoto,
 * showView and hideView come from BasePhotoView; this class adds the timed-message composer and
 * its upload request.
 */
public class FlashChatMediaUpload extends BasePhotoView implements UploadProgressListener, ConfirmDialogCallback {

    private Camera camera;
    private CameraPreview cameraPreview;
    private ProgressBar uploadProgressBar;
    private ImageView switchAngleButton;
    private ImageView sendButton;
    private int cameraId;
    private Bitmap previewBitmap;
    private ImageView galleryPreview;
    private ImageView albumButton;
    /**
     * Path of the photo to send: a capture in the external /camera_shots/ directory or a path
     * resolved from a gallery pick. onDestroy deletes it only in the first case.
     */
    private String photoPath2 = null;
    private Dialog uploadDialog;
    private TextView sliderTitle;
    private SeekBar seekBar;
    /**
     * Set in onDestroy so onRegistered does not open an error dialog on a screen that is already
     * closing.
     */
    private boolean destroyed = false;
    /**
     * Ensures the viewing-time analytics event is sent for the first slider change only.
     */
    private boolean viewingTimeChosen = false;
    /**
     * Built in onCreate from the sender and the receiver, for example "vip_girl_to_guy", and
     * appended to each send_flashchat event label.
     */
    private String analyticsPrefix = "";

    private UserModel targetUser;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareWindow();
        Log.d("FlashChatMediaUpload", "onCreate ");
        // relaunchIfDead comes from the base class; when it returns true the rest of setup is
        // skipped, so no field below is set.
        if (relaunchIfDead()) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(com.sellalin.xpandedlibrary.R.layout.flashchat_media_upload);

        ActivityTracker.getInstance().register(this);

        // Reset explicitly because recreate() after a permission grant runs onCreate again on a
        // new instance.
        destroyed = false;
        // The receiver arrives as a serializable "DATA" extra; without it there is no one to send
        // to, so the screen closes at once.
        targetUser = (UserModel) getIntent().getSerializableExtra("DATA");
        if (targetUser == null) {
            Log.e("FlashChatMediaUpload", "USER IS NULL!!!");
            finish();
            return;
        }
        // Must be bound before initCamera, because openCamera sets this button's visibility by
        // camera count.
        switchAngleButton = (ImageView) findViewById(com.sellalin.xpandedlibrary.R.id.flashchat_media_btn_switch_angle);


        // The front camera is tried first; openCamera falls back to the default camera if it
        // cannot be opened.
        cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

        // Runs before checkPermissions; if the camera cannot be opened yet, camera stays null and
        // no preview is added, and the permission callbacks later call initCamera or recreate the
        // activity.
        initCamera();
        // The viewing-time slider and its title stay hidden until a photo has been captured or
        // picked.
        hideView(com.sellalin.xpandedlibrary.R.id.flashchat_media_slider_layout, false);
        hideView(com.sellalin.xpandedlibrary.R.id.flashchat_media_slider_title, false);

        galleryPreview = (ImageView) findViewById(com.sellalin.xpandedlibrary.R.id.flashchat_media_gallery_preview);

        sendButton = (ImageView) findViewById(com.sellalin.xpandedlibrary.R.id.flashchat_media_btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Second press after a capture or pick: clickable is turned off so repeated taps
                // cannot start duplicate uploads, and onRegistered turns it back on after a
                // failure.
                if (photoPath2 != null) {
                    sendButton.setClickable(false);
                    processAndUpload(photoPath2);
                } else {
                    // First press: takes a picture; an exception here, including one from a camera
                    // that failed to open, is only printed and the screen stays as it was.
                    try {
                        camera.takePicture(null, null, createPictureCallback());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AnalyticsTracker.getInstance(getApplication(), FlashChatMediaUpload.this).trackEvent("Upload Photos", "photo_capture_takephoto", "", 0);
                    AnalyticsTracker.getInstance(getApplication(), FlashChatMediaUpload.this).trackEvent("Upload Photos", "preview_select_photo", "", 0);
                }
            }
        });
        switchAngleButton.setVisibility(View.VISIBLE);
        switchAngleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switchCamera();
                AnalyticsTracker.getInstance(getApplication(), FlashChatMediaUpload.this).trackEvent("Upload Photos", "photo_capture_switch_camera", "", 0);
            }
        });
        albumButton = (ImageView) findViewById(com.sellalin.xpandedlibrary.R.id.flashchat_media_btn_device_album);
        albumButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showGallery();
                AnalyticsTracker.getInstance(getApplication(), FlashChatMediaUpload.this).trackEvent("Upload Photos", "photo_capture_switch_albums", "", 0);
            }
        });

        sliderTitle = (TextView) findViewById(com.sellalin.xpandedlibrary.R.id.flashchat_media_slider_title);
        seekBar = (SeekBar) findViewById(com.sellalin.xpandedlibrary.R.id.flashchat_media_seeker);
        // The slider runs 0 to 9 and stands for 1 to 10 seconds; it starts at 9, which is why the
        // initial title below is filled with "10".
        seekBar.setMax(9);
        seekBar.setProgress(9);
        String sliderTitleText = getString(com.sellalin.xpandedlibrary.R.string.flashchat_view_slider);
        // The string resource may carry a "--time--" placeholder; without one the text is shown
        // unchanged.
        if (sliderTitleText.contains("--time--")) {
            sliderTitleText = sliderTitleText.replace("--time--", "10");
        }

        sliderTitle.setText(sliderTitleText);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Nothing
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the 0-based slider position to seconds, so position 4 shows "5";
                // uploadPhoto applies the same +1 to build the ttl value.
                progress++;
                String sliderTitleText = getString(com.sellalin.xpandedlibrary.R.string.flashchat_view_slider);
                if (sliderTitleText.contains("--time--")) {
                    sliderTitleText = sliderTitleText.replace("--time--", "" + progress);
                }
                sliderTitle.setText(sliderTitleText);
                if (!viewingTimeChosen) {
                    viewingTimeChosen = true;
                    AnalyticsTracker.getInstance(getApplication(), FlashChatMediaUpload.this).trackEvent("Send Messages", "send_flashchat", "viewing_time_" + progress, 0);
                }
            }
        });


        ImageView closeButton = (ImageView) findViewById(com.sellalin.xpandedlibrary.R.id.flashchat_media_btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen closes before the cancel event is tracked; the tracking call still
                // runs because finish only schedules the close.
                finish();
                AnalyticsTracker.getInstance(getApplication(), FlashChatMediaUpload.this).trackEvent("Send Messages", "send_flashchat", "user_cancelled_" + analyticsPrefix, 0);
            }
        });

        LoginModel loginModel = ApplicationModel.getInstance().getLoginModel();
        if (loginModel.getUserModel() != null) {
            final UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
            // A premium sender starts as "vip_"; an operator then replaces the whole prefix with
            // "operator_", while other senders append "girl_" or "guy_", so a premium operator
            // gets "operator_" and a premium male gets "vip_guy_".
            if (userModel.isPremium()) {
                analyticsPrefix = "vip_";
            }
            if (userModel.isOperator()) {
                analyticsPrefix = "operator_";
            } else if (userModel.isGenderFemale()) {
                analyticsPrefix += "girl_";
            } else {
                analyticsPrefix += "guy_";
            }
        }


        // Appends the receiver kind, completing labels such as "guy_to_operator" or
        // "operator_to_girl".
        if (targetUser != null) {
            if (targetUser.isOperator()) {
                analyticsPrefix += "to_operator";
            } else if (targetUser.isGenderFemale()) {
                analyticsPrefix += "to_girl";
            } else {
                analyticsPrefix += "to_guy";
            }
        }

        // Runs last so that a permission flow which closes or recreates the screen finds every
        // view and listener already set up.
        checkPermissions();
        AnalyticsTracker.getInstance(getApplication(), FlashChatMediaUpload.this).trackView("flashchat_composer");
    }
    /**
     * Chooses a permission flow from what is still missing: both at once through the base class,
     * camera alone with explanation and settings dialogs, storage alone with a plain request, or
     * nothing when both are held.
     */
    private void checkPermissions(){

        boolean cameraNeeded = PermissionUtil.INSTANCE.needsCameraPermission(this);
        boolean storageNeeded = PermissionUtil.INSTANCE.needsStoragePermission(this);

        // When both permissions are missing a single combined request is made; its result arrives
        // through the base class callbacks such as onCameraPermissionGranted.
        if(cameraNeeded && storageNeeded){
            this.requestCameraStoragePermission();
        }else if(cameraNeeded){
            PermissionUtil.INSTANCE.requestCameraPermission(this, new StateListener() {
                @Override
                public void onShow() {
                    Log.e("FlashChatMediaUpload", "Camera:onNeedPermission");
                    requestCameraPermission();
                }

                @Override
                public void onHide() {
                    Log.e("FlashChatMediaUpload", "Camera:onPermissionPreviouslyDenied");
                    // Request code 36 makes onConfirm re-request the permission, and onCancel
                    // closes the screen.
                    ConfirmDialogBuilder builder = new ConfirmDialogBuilder(36);
                    builder.setTitle(getString(com.sellalin.xpandedlibrary.R.string.camera)).setMessage(getString(com.sellalin.xpandedlibrary.R.string.camera_permission_explained))
                            .setPositiveText(getString(com.sellalin.xpandedlibrary.R.string.grant))
                            .setNegativeText(getString(com.sellalin.xpandedlibrary.R.string.close));
                    ConfirmDialog dialog = new ConfirmDialog(builder, FlashChatMediaUpload.this);
                    dialog.show(FlashChatMediaUpload.this);
                }

                @Override
                public void onEnable() {
                    Log.e("FlashChatMediaUpload", "Camera:onPermissionDisabled");
                    // Request code 37 sends the user to the app settings on confirm; either choice
                    // closes the screen, as onConfirm and onCancel show.
                    ConfirmDialogBuilder builder = new ConfirmDialogBuilder(37);
                    builder.setTitle(getString(com.sellalin.xpandedlibrary.R.string.camera)).setMessage(getString(com.sellalin.xpandedlibrary.R.string.camera_permission_go_to_settings))
                            .setPositiveText(getString(com.sellalin.xpandedlibrary.R.string.settings))
                            .setNegativeText(getString(com.sellalin.xpandedlibrary.R.string.close));
                    ConfirmDialog dialog = new ConfirmDialog(builder, FlashChatMediaUpload.this);
                    dialog.show(FlashChatMediaUpload.this);
                }

                @Override
                public void onDisable() {
                    Log.e("FlashChatMediaUpload", "Camera:onPermissionGranted");
                    // Opens the camera in place, without recreating the screen, when this callback
                    // reports the permission as granted.
                    initCamera();
                }
            });

        }else if(storageNeeded){

            // For storage only onShow acts, by issuing the request; the other states are only
            // logged and the screen stays open.
            PermissionUtil.INSTANCE.requestStoragePermission(this, new StateListener() {
                            @Override
                            public void onShow() {
                                Log.e("FlashChatMediaUpload", "WriteExternal:onNeedPermission");
                                requestStoragePermission();
                            }

                            @Override
                            public void onHide() {
                                Log.e("FlashChatMediaUpload", "WriteExternal:onPermissionPreviouslyDenied");

                            }

                            @Override
                            public void onEnable() {
                                Log.e("FlashChatMediaUpload", "WriteExternal:onPermissionDisabled");

                            }

                            @Override
                            public void onDisable() {
                                Log.e("FlashChatMediaUpload", "WriteExternal:onPermissionGranted");

                            }
                        });
        }else {
            Log.e("FlashChatMediaUpload", "We have all permissions");
        }
    }


    /**
     * Handles the two permission dialogs built in checkPermissions; other request codes are
     * ignored here.
     */
    @Override
    public void onConfirm(final int requestCode) {
        if (requestCode == 36) {
            // Stores a camera flag in preferences before asking again.
            PreferencesHelper.setPreferenceFlag(this, Manifest.permission.CAMERA, true);
            this.requestCameraPermission();
        }else if (requestCode == 37) {
            // The screen is closed after opening settings, so a return from settings starts a new
            // launch that checks permissions again.
            openAppSettings(getPackageName());
            finish();
        }
    }
    @Override
    public void onCancel(final int requestCode) {
        // Declining either permission dialog leaves no way to take a photo, so both codes close
        // the screen.
        if (requestCode == 36) {
            finish();//its a dead end
        }else if (requestCode == 37) {
            finish();
        }
    }
    @Override
    public void onCameraPermissionGranted() {
        Log.e("FlashChatMediaUpload", "onCameraPermissionGranted");
        // Recreating runs onCreate again, which now opens the camera with the permission in place.
        recreate();
    }

    @Override
    public void onCameraPermissionDenied() {
        Log.e("FlashChatMediaUpload", "onCameraPermissionNotGranted");
        finish();
    }

    /**
     * Opens the camera selected by cameraId and attaches a CameraPreview view to the preview
     * frame.
     */
    private void initCamera() {
        camera = openCamera();
        // No preview view is added in this case, which leaves cameraPreview null and makes
        // switchCamera do nothing.
        if (camera == null) {
            Log.e("FlashChatMediaUpload", "CAMERA IS NULL!!!");
            return;
        }

        cameraPreview = new CameraPreview(this, camera);
        try {
            // Rotates the preview by 90 degrees for a portrait screen; a failure here closes the
            // screen before the preview is attached.
            camera.setDisplayOrientation(90);
        } catch (Throwable th) {
            th.printStackTrace();
            showToast(getString(com.sellalin.xpandedlibrary.R.string.camera_open_error), Toast.LENGTH_SHORT);
            finish();
            return;
        }
        FrameLayout preview = (FrameLayout) findViewById(com.sellalin.xpandedlibrary.R.id.flashchat_media_preview);
        preview.addView(cameraPreview);
    }

    /**
     * Failure handler shared by every upload path: JSON errors, transaction errors, non-success
     * status codes and stream setup failures.
     */
    protected void onRegistered() {
        Log.d("FlashChatMediaUpload", "onUploadPhotoFailed");
        // Posted to the UI thread because it is called from transaction callbacks as well as from
        // uploadPhoto.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (sendButton != null) {
                    sendButton.setClickable(true);
                }
                if (uploadDialog != null) {
                    uploadDialog.dismiss();
                }
                if (!destroyed) {
                    showDialog(17, getString(com.sellalin.xpandedlibrary.R.string.error), getString(com.sellalin.xpandedlibrary.R.string.error_uploading_photo),
                            getString(com.sellalin.xpandedlibrary.R.string.ok), null);
                }
                AnalyticsTracker.getInstance(getApplication(), FlashChatMediaUpload.this).trackEvent("Send Messages", "send_flashchat", "failed_" + analyticsPrefix, 0);
            }
        });
    }

    /**
     * Request 200 comes from onPictureTaken for a fresh capture; request 100 carries a gallery
     * pick in the intent data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                Log.d("FlashChatMediaUpload", "onActivityResult() ok");
                try {
                    // Request 200 reads photoPath2 rather than the intent, which is why
                    // onPictureTaken can pass null data.
                    if (photoPath2 != null) {
                        Log.d("FlashChatMediaUpload", "data is OK");
                        System.gc();
                        Log.e("FlashChatMediaUpload", "path " + photoPath2);
                        // The capture is compressed in place before it is loaded for preview and
                        // later uploaded.
                        compressPhoto(photoPath2);
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        // The preview is limited to nine tenths of the screen: a 1080 by 1920
                        // display gives a 972 by 1728 bound.
                        int displayHeight = metrics.heightPixels - metrics.heightPixels / 10;
                        int displayWidth = metrics.widthPixels - metrics.widthPixels / 10;
                        Log.d("FlashChatMediaUpload", "height " + displayHeight + " width " + displayWidth);
                        previewBitmap = loadBitmapSized(photoPath2, displayWidth, displayHeight, true);

                        if (previewBitmap != null) {
                            galleryPreview.setImageBitmap(previewBitmap);
                            // Once a preview is shown, the album and camera-switch buttons are
                            // hidden and the slider appears, leaving send as the only way forward.
                            sendButton.setImageResource(com.sellalin.xpandedlibrary.R.drawable.btn_send_photo_clip);

                            showView(com.sellalin.xpandedlibrary.R.id.flashchat_media_slider_title, true);
                            showView(com.sellalin.xpandedlibrary.R.id.flashchat_media_slider_layout, true);
                            hideView(com.sellalin.xpandedlibrary.R.id.flashchat_media_btn_device_album, false);
                            hideView(com.sellalin.xpandedlibrary.R.id.flashchat_media_btn_switch_angle, false);
                        } else {
                            // If the capture cannot be decoded, the gallery is opened so the user
                            // can pick a photo instead.
                            showGallery();
                        }
                    }

                } catch (Exception e) {
                    Log.e("FlashChatMediaUpload", "onActivityResult() error getting image", e);
                    Toast.makeText(this, getResources().getString(com.sellalin.xpandedlibrary.R.string.error_loading_image), Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e("FlashChatMediaUpload", "onActivityResult() camera canceled");
            }
        } else if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK with no data URI is dropped without a message, and photoPath2 keeps
                // any earlier value.
                if (data == null || data.getData() == null) {
                    Log.e("FlashChatMediaUpload", "Intent or .getData() is NULL");
                    return;
                }

                Log.d("FlashChatMediaUpload", "result from gallery " + data.getData());
                // FileUtils.getPath turns the content URI into a file path; null means it could
                // not be resolved and the user sees a corrupt image message.
                String path = FileUtils.getPath(this, data.getData());
                if (path != null) {
                    System.gc();
                    // Set before decoding, so even if the preview bitmap fails to load the next
                    // send press uploads this path.
                    this.photoPath2 = path;
                    Log.d("FlashChatMediaUpload", "path " + path);
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // Gallery previews use fixed margins instead of a tenth: a 1080 by 1920
                    // display gives a 1020 by 1820 bound.
                    int displayHeight = metrics.heightPixels - 100;
                    int displayWidth = metrics.widthPixels - 60;

                    Bitmap previewBitmap = loadBitmapSized(photoPath2, displayWidth, displayHeight, true);
                    if (previewBitmap != null) {
                        galleryPreview.setImageBitmap(previewBitmap);
                        galleryPreview.setVisibility(View.VISIBLE);
                        sendButton.setImageResource(com.sellalin.xpandedlibrary.R.drawable.btn_send_photo_clip);

                        showView(com.sellalin.xpandedlibrary.R.id.flashchat_media_slider_title, true);
                        showView(com.sellalin.xpandedlibrary.R.id.flashchat_media_slider_layout, true);
                        hideView(com.sellalin.xpandedlibrary.R.id.flashchat_media_btn_device_album, false);
                        hideView(com.sellalin.xpandedlibrary.R.id.flashchat_media_btn_switch_angle, false);
                    }

                } else {
                    Toast.makeText(this, getResources().getText(com.sellalin.xpandedlibrary.R.string.corrupt_image), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Frees the preview bitmap, removes the temporary capture and releases the camera so other
     * apps can open it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("FlashChatMediaUpload", "onDestroy");
        destroyed = true;
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        // Only files under /camera_shots/, where createImageFile writes captures, are deleted; a
        // gallery photo's path never matches and is left alone.
        if (photoPath2 != null && photoPath2.contains("/camera_shots/")) {
            File f = new File(photoPath2);
            f.delete();
        }
        releaseCamera();
    }

    /**
     * Nulls the field after release so later calls do nothing and switchCamera can open a new
     * camera.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Shows the progress dialog and tracks the confirmation; uploadPhoto calls this before it
     * builds the request.
     */
    protected void confirmUpload() {
        showUploadDialog();

        AnalyticsTracker.getInstance(getApplication(), FlashChatMediaUpload.this).trackEvent("Send Messages", "send_flashchat", "confirm_" + analyticsPrefix, 0);
    }

    /**
     * Only closes the progress dialog and tracks success; the confirmation toast, the dirty flag
     * and finish are handled in the transaction callbacks.
     */
    protected void onUploadSuccess() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (uploadDialog != null) {
                    uploadDialog.dismiss();
                }
                AnalyticsTracker.getInstance(getApplication(), FlashChatMediaUpload.this).trackEvent("Send Messages", "send_flashchat", "successful_" + analyticsPrefix, 0);
            }
        });
    }

    /**
     * Receives progress from the transaction listener on whatever thread reports it and updates
     * the bar on the UI thread.
     */
    @Override
    public void onUploadProgress(final int progress) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (uploadProgressBar != null) {
                    // Holds the bar below full while the server answers: 93 shows as 90, exactly
                    // 100 as 95, and anything above 100 as 100.
                    int prog = progress;
                    if (prog > 100) {
                        prog = 100;
                    } else if (prog == 100) {
                        prog = 95;
                    } else if (prog > 90) {
                        prog = 90;
                    }
                    uploadProgressBar.setProgress(prog);
                }
            }
        });
    }

    /**
     * Builds the numeric part of the uploaded file name, for example "quickPic37152.jpg".
     */
    private String randomDigits() {
        Random random = new Random();
        String digits = "";
        for (int i = 0; i < 5; i++) {
            // Each digit is 1 to 8, since nextInt(8) returns 0 to 7, so no digit is ever 0 or 9.
            digits += (random.nextInt(8) + 1);
        }
        return digits;
    }

    /**
     * A new dialog is built for each upload; uploadProgressBar stays null until then, which is why
     * onUploadProgress checks it.
     */
    private void showUploadDialog() {
        uploadDialog = new Dialog(this, com.sellalin.xpandedlibrary.R.style.Theme_CustomDialogTheme);

        uploadDialog.setContentView(com.sellalin.xpandedlibrary.R.layout.upload_progress);
        uploadProgressBar = (ProgressBar) uploadDialog.findViewById(com.sellalin.xpandedlibrary.R.id.upload_progress_bar);
        uploadProgressBar.setMax(100);
        uploadProgressBar.setProgress(0);
        uploadDialog.show();
    }

    /**
     * Called with the path of the JPEG to send; it encodes the request as the e= query value and
     * streams the file as the "media" part.
     */
    @Override
    public void uploadPhoto(String photoFile) {
        Log.d("FlashChatMediaUpload", "uploadPhoto() " + photoFile);

        confirmUpload();

        // Reads seconds from the slider with the same +1 mapping as the title: slider position 9
        // gives a ttl of 10.
        int flashChatViewDuration = seekBar.getProgress() + 1;


        final int mediaType = 1;

        final String mediaName = "quickPic" + randomDigits() + ".jpg";
        DeviceIdentifier idProvider = new DeviceIdentifier(this);
        String deviceID = idProvider.getDeviceId().toString();

        String json = "";

        // Each value is sent as a string, so a receiver id of 42 becomes "42" and the media type 1
        // becomes "1".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("to_id", "" + targetUser.getId());

            jsonObject.put("ttl", "" + flashChatViewDuration);
            jsonObject.put("type", "" + mediaType);
            jsonObject.put("media", "" + mediaName);
            jsonObject.put("udid", deviceID);

            json = jsonObject.toString();

            Log.i("FlashChatMediaUpload", "JSON: " + json);
        } catch (JSONException e) {
            e.printStackTrace();

            Log.e("FlashChatMediaUpload", "JSON Error");
            onRegistered();
        }


        try {
            // The platform string resource selects the key and IV resources: "dev." and "test."
            // each have their own pair, and any other value uses the default pair.
            if (getString(com.sellalin.xpandedlibrary.R.string.platform).equalsIgnoreCase("dev.")) {
                json = EncryptionUtils.encrypt(json, true, getString(com.sellalin.xpandedlibrary.R.string.aes_key_dev),
                        getString(com.sellalin.xpandedlibrary.R.string.aes_init_vector_dev));
            } else if (getString(com.sellalin.xpandedlibrary.R.string.platform).equalsIgnoreCase("test.")) {
                json = EncryptionUtils.encrypt(json, true, getString(com.sellalin.xpandedlibrary.R.string.aes_key_test),
                        getString(com.sellalin.xpandedlibrary.R.string.aes_init_vector_test));
            } else {
                json = EncryptionUtils.encrypt(json, true, getString(com.sellalin.xpandedlibrary.R.string.aes_key),
                        getString(com.sellalin.xpandedlibrary.R.string.aes_init_vector));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The encrypted JSON goes in the query string of the upload URL, and the photo travels
        // separately as the file part.
        String baseUrl = "user/quick_chat/add?e=" + json;

        // Large screens upload through ResponseTransaction and others through XmlHttpTransaction.
        // Both treat status 1 or 200 as success and route every other outcome to onRegistered.
        if (BaseActivity.isLargeScreen(this)) {
            ResponseTransaction trans = new ResponseTransaction(this) {

                @Override
                protected void notifySuccess(int statusCode) {
                    Log.i("FlashChatMediaUpload", "handleTransactionCompleted " + statusCode);

                    // On success the progress dialog closes, a confirmation naming the receiver is
                    // shown, the login model is marked dirty and the screen finishes.
                    if (statusCode == 1 || statusCode == 200) {
                        onUploadSuccess();
                        LoginModel model = ApplicationModel.getInstance().getLoginModel();
                        FlashChatMediaUpload.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                String targetUserName = targetUser.getProfileName();
                                showToast(getString(com.sellalin.xpandedlibrary.R.string.flashchat_confirmation) + " " + targetUserName, Toast.LENGTH_LONG);
                            }
                        });
                        model.setDirty(true);
                        finish();
                    } else {
                        onRegistered();
                    }
                }

                @Override
                protected void notifyError(Exception ex) {
                    super.notifyError(ex);
                    FlashChatMediaUpload.this.onRegistered();
                }
            };
            try {
                trans.setBaseUrl(baseUrl);
                // Opening the stream throws if the file is missing, which the catch below turns
                // into the failure dialog.
                trans.setUploadData(new FileInputStream(photoFile), "media", mediaName, "image/jpeg");
                trans.setUploadProgressListener(this);
                trans.start();
            } catch (Exception e) {
                Log.d("FlashChatMediaUpload", "uploadPhoto", e);
                onRegistered();
            }

        } else {
            // Same success rule as the branch above; errors arrive through handleException instead
            // of notifyError.
            XmlHttpTransaction trans2 = new XmlHttpTransaction(this) {

                @Override
                protected void notifySuccess(int statusCode) {
                    Log.i("FlirtXmlHttpTransaction", "handleTransactionCompleted " + statusCode);
                    if (statusCode == 1 || statusCode == 200) {
                        onUploadSuccess();

                        LoginModel model = ApplicationModel.getInstance().getLoginModel();
                        FlashChatMediaUpload.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                String targetUserName = targetUser.getProfileName();
                                showToast(getString(com.sellalin.xpandedlibrary.R.string.flashchat_confirmation) + " " + targetUserName, Toast.LENGTH_LONG);
                            }
                        });
                        model.setDirty(true);
                        finish();
                    } else {
                        onRegistered();
                    }
                }

                @Override
                protected boolean handleException(Exception ex) {
                    // Returning true after routing to onRegistered marks the exception as handled
                    // by this screen.
                    super.handleException(ex);
                    FlashChatMediaUpload.this.onRegistered();
                    return true;
                }

            };
            try {
                // The URL and the POST method are set before the upload data and listener are
                // attached, then start sends the request.
                trans2.withPrefixedUrl(baseUrl);
                trans2.performPostTransaction();

                trans2.setUploadData(new FileInputStream(photoFile), "media", mediaName, "image/jpeg");
                trans2.setUploadProgressListener(this);
                trans2.start();
            } catch (Exception e) {
                Log.d("FlashChatMediaUpload", "uploadPhoto", e);
                onRegistered();
            }
        }
    }

    /**
     * Returns the camera or null; it also updates the switch button, showing it only when the
     * device has more than one camera.
     */
    @SuppressLint("NewApi")
    private Camera openCamera() {
        if (Camera.getNumberOfCameras() > 1) {
            switchAngleButton.setVisibility(View.VISIBLE);
        } else {
            switchAngleButton.setVisibility(View.GONE);
        }

        Camera cmr = null;
        try {
            // Camera.open throws for a missing or busy camera; any failure falls back to
            // Camera.open(), which opens the first back-facing camera or returns null if none
            // exists.
            cmr = Camera.open(cameraId);
            if (cmr == null) {
                cmr = Camera.open();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                cmr = Camera.open();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return cmr;
    }

    /**
     * Swaps between front and back and restarts the existing preview on the new camera; nothing
     * happens on a single-camera device or before a preview exists.
     */
    @SuppressLint("NewApi")
    private void switchCamera() {
        if (Camera.getNumberOfCameras() > 1 && cameraPreview != null) {
            // The current camera is released first, because a camera already held by this process
            // cannot be opened a second time.
            releaseCamera();
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            } else {
                cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
            camera = openCamera();
            if (camera == null) {
                // If the other camera fails to open, camera stays null and the preview keeps its
                // old camera, so the next send press fails inside its try block.
                return;
            }
            camera.setDisplayOrientation(90);
            cameraPreview.restartPreview(camera);

        }
    }

    /**
     * Builds the callback for takePicture: it writes the JPEG bytes to a new file and then reuses
     * the request-200 path of onActivityResult to compress and preview it.
     */
    private Camera.PictureCallback createPictureCallback() {
        return new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.i("FlashChatMediaUpload", "onPictureTaken");
                // A null file means the storage directory could not be created; the photo is
                // dropped and photoPath2 stays null, so send takes a picture again.
                File pictureFile = createImageFile();
                if (pictureFile == null) {
                    Log.e("FlashChatMediaUpload", "pictureFile is NULL");
                    return;
                }
                try {
                    // Closed in the finally block so the file handle is released even when the
                    // write fails.
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    try {
                        fos.write(data);
                    } finally {
                        fos.close();
                    }
                    // Set only after a complete write, so a failed write never leaves a partial
                    // file as the path to upload.
                    photoPath2 = pictureFile.getAbsolutePath();
                    Log.i("FlashChatMediaUpload", "filepath: " + photoPath2);
                    galleryPreview.setVisibility(View.VISIBLE);
                    // This icon is replaced by the send icon inside onActivityResult once the
                    // preview decodes.
                    sendButton.setImageResource(com.sellalin.xpandedlibrary.R.drawable.btn_upload_media);

                    showView(com.sellalin.xpandedlibrary.R.id.flashchat_media_slider_title, true);
                    showView(com.sellalin.xpandedlibrary.R.id.flashchat_media_slider_layout, true);
                    // previewed (compressed, scaled) as request 200 means to
                    onActivityResult(200, RESULT_OK, null);

                } catch (IOException e) {
                    // A failed write shows the image error and keeps the camera view, so the user
                    // can try again.
                    Log.e("FlashChatMediaUpload", "onPictureTaken write failed", e);
                    Toast.makeText(FlashChatMediaUpload.this, getResources().getString(com.sellalin.xpandedlibrary.R.string.error_loading_image), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Returns a file named after the current time in milliseconds in the external /camera_shots/
     * directory. onDestroy deletes files from that directory. Returns null if that directory
     * cannot be created.
     */
    @SuppressLint("NewApi")
    private static File createImageFile() {
        // Create an image file name
        String imageFileName = System.currentTimeMillis() + "_original.jpg";
        File imageFile;
        try {
            imageFile = new File(ExternalStorageUtils.getOrCreateExternalDir("/camera_shots/"), imageFileName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e("FlashChatMediaUpload", "failed to create directory");
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        return imageFile;
    }

    /**
     * Returns true without adding items, so the activity shows an empty options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
