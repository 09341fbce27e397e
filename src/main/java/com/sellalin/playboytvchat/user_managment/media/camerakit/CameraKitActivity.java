/*
 * Hosts a camera screen that takes a photo, or picks one from the device gallery, shows it as a
 * preview, and then either returns its path to the caller or hands it to CameraKitPresenter for
 * upload. onCreate copies the intent extras into the presenter, wires the buttons and requests
 * permissions. The send button captures while no photo is held and sends once photoPath is set.
 * Captured bytes go to the presenter, which writes them to a file and calls displayPreviewImage,
 * switching the screen into preview mode. Presenter callbacks are posted through runOnUiThread,
 * and lifecycle events are forwarded to the CameraKitView.
 */
package com.sellalin.playboytvchat.user_managment.media.camerakit;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.camera.utils.CameraUtils;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.permission.PermissionUtil;
import com.sellalin.playboytvchat.permission.StateListener;
import com.sellalin.playboytvchat.ui.menu.ConfirmDialog;
import com.sellalin.playboytvchat.user_managment.media.camerakit.CameraKitContract.CameraKitScreen;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.FileUtils;
import com.sellalin.playboytvchat.utils.PreferencesHelper;
import com.sellalin.xpandedlibrary.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.camerakit.CameraKitView;

/**
 * Serves as the screen side of the presenter contract and as the callback for the permission
 * confirm dialogs, which it tells apart by request code.
 */
public class CameraKitActivity extends BaseActivity implements ConfirmDialog.ConfirmDialogCallback, CameraKitScreen {
  private static final String LOG_TAG = "CameraKitActivity";
  /**
   * Path of the photo being previewed; null means capture mode. onSendClick relies on this to
   * choose between taking a picture and sending it.
   */
  private String photoPath = null;
  private CameraKitView cameraView;
  /**
   * Set by the first onStart that holds camera permission, so flash and focus are applied once
   * rather than on every restart.
   */
  private boolean flashConfigured = false;

  private ProgressBar uploadProgressBar;
  private Dialog uploadDialog;
  private ImageView previewImage;
  private ImageView sendButton;
  private LinearLayout zoomLayout;
  private SeekBar zoomSeekBar;
  private boolean previewShown;
  /**
   * Taken from the RETURN_PATH extra; when true, sending returns the file path to the caller
   * instead of uploading.
   */
  private boolean returnPath;
  private long startTimeMillis;
  private TextView sliderTitle;
  /**
   * Limits the viewing-time analytics event to the first slider change in this activity instance.
   */
  private boolean sliderTouched = false;

  private boolean supportsFrontCamera = false;
  private CameraKitPresenter presenter;
  private boolean isFlashchat;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.e(LOG_TAG, "onCreate: ");
    prepareWindow();
    // A true result from relaunchIfDead ends onCreate before the layout, presenter or camera view
    // are set up.
    if (relaunchIfDead()) return;
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.camerakit);
    returnPath = getIntent().getBooleanExtra("RETURN_PATH", false);
    boolean privatePhotos = getIntent().getBooleanExtra("PRIVATE_PHOTOS", false);
    isFlashchat = getIntent().getBooleanExtra("FLASHCHAT", false);
    UserModel data = (UserModel) getIntent().getSerializableExtra("DATA");
    Log.e(LOG_TAG, "returnFile: " + returnPath + " isFlashchat: " + isFlashchat);
    if (data != null) {
      Log.e(LOG_TAG, "User: " + data.getProfileName());
    }
    // The presenter receives all of its options here, before any upload can start; UploadTask
    // reads them only when it runs.
    presenter = new CameraKitPresenter(this, new PhotoUploader());
    presenter.setPrivateUpload(privatePhotos);
    presenter.setFlashchat(isFlashchat);
    presenter.setUserModel(data);
    // cameraView must be assigned before initViews, which sets its facing.
    cameraView = findViewById(R.id.camera);

    initViews();

    requestRequiredPermissions();

    AnalyticsTracker.getInstance(getApplication(), this)
            .trackView("photo_capture");
  }

  /**
   * Returns the flashchat slider position shifted by one. initViews sets the maximum to 9, so the
   * range is 1..10, and the default position 9 gives 10.
   */
  @Override
  public int onRegistered() {
    SeekBar slider = findViewById(R.id.flashchat_media_seeker);
    int sliderValue = (int) slider.getProgress() + 1;
    return sliderValue;
  }

  private void showToast(String text) {
    showToast(text, Toast.LENGTH_SHORT);
  }

  @Override
  public void showMessage(String text) {
    // Presenter callbacks may arrive on a background thread, so the toast is posted to the UI
    // thread.
    runOnUiThread(() -> showToast(text));
  }

  @Override
  public void onUploadComplete() {
    runOnUiThread(() -> finishWithUploadResult());
  }

  /**
   * Dismisses the progress dialog only if it still exists, because cancelling it clears the field.
   * It then records the success and finishes with RESULT_OK and no extras.
   */
  private void finishWithUploadResult() {
    if (uploadDialog != null) {
      uploadDialog.dismiss();
    }

    AnalyticsTracker.getInstance(getApplication(), this).trackEvent(
            "Upload Photos",
            "upload_photo",
            "successful",
            0
    );
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void showUploadError(String description) {
    runOnUiThread(() -> showUploadErrorToast(description));
  }

  private void showUploadErrorToast(String description) {
    // Re-enables the send button that onSendClick disabled, so the user can retry. A null
    // description falls back to the generic upload error text.
    sendButton.setClickable(true);
    if (description != null) {
      Toast.makeText(this, description, Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this,
              getString(R.string.error_uploading_photo),
              Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void setUploadProgress(int value) {
    runOnUiThread(() -> updateUploadProgress(value));
  }

  private void updateUploadProgress(int value) {
    // The bar is null before showUploadDialog runs and after the dialog is cancelled; progress
    // that arrives then is dropped.
    if (uploadProgressBar != null) {
      uploadProgressBar.setProgress(value);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.e(LOG_TAG, "onConfigurationChanged: " + newConfig.orientation);
    // Calls cameraView.onStart again on every configuration change delivered to this activity.
    cameraView.onStart();
  }

  private void initViews() {
    Log.e(LOG_TAG, "initViews");
    // Front facing is chosen by default only when the device has a front camera. Otherwise the
    // switch button is hidden and switchCamera refuses to toggle.
    supportsFrontCamera = CameraUtils.hasFrontCamera(this);
    if (supportsFrontCamera) {
      cameraView.setFacing(1);
    }
    zoomLayout = findViewById(R.id.camera_media_zoom_layout);
    zoomSeekBar = findViewById(R.id.camera_media_zoom);
    zoomSeekBar.setProgress(0);
    previewImage = findViewById(R.id.camera_media_gallery_preview);
    ImageView switchCamera = findViewById(R.id.camera_media_btn_switch_angle);
    sendButton = findViewById(R.id.camera_media_btn_send);
    sendButton.setOnClickListener(v -> onSendClick(v));

    if (supportsFrontCamera) {
      switchCamera.setVisibility(View.VISIBLE);
      switchCamera.setOnClickListener(v -> onSwitchCameraClick(v));
    } else {
      switchCamera.setVisibility(View.INVISIBLE);
    }

    ImageView albums = findViewById(R.id.camera_media_btn_device_album);
    albums.setOnClickListener(v -> onAlbumClick(v));

    ImageView close = findViewById(R.id.camera_media_btn_close);

    close.setOnClickListener(v -> onCloseClick(v));

    ImageView retakePic = findViewById(R.id.camera_media_btn_retake_pic);

    retakePic.setOnClickListener(v -> onRetakeClick(v));

    initGestureDetector();
    startTimeMillis = System.currentTimeMillis();
    sliderTitle = findViewById(R.id.flashchat_media_slider_title);

    // In flashchat mode the slider has ten positions (0..9) and starts at the last one, so the
    // title first shows 10, the same value onRegistered returns by default.
    if (isFlashchat) {
      showView(R.id.flashchat_camera_layout, false);
      SeekBar slider = findViewById(R.id.flashchat_media_seeker);
      slider.setMax(9);
      slider.setProgress(9);
      String time = getString(R.string.flashchat_view_slider);
      // The title string works as a template. When it lacks the --time-- placeholder, it is shown
      // unchanged.
      if (time.contains("--time--")) {
        time = time.replace("--time--", "10");
      }
      sliderTitle.setText(time);
      slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Progress 0..9 maps to 1..10; for example, progress 4 shows 5 in the title.
          int sliderValue = progress + 1;
          String time = getString(R.string.flashchat_view_slider);
          if (time.contains("--time--")) {
            time = time.replace("--time--", String.valueOf(sliderValue));
          }
          sliderTitle.setText(time);
          if (!sliderTouched) {
            sliderTouched = true;
            AnalyticsTracker.getInstance(getApplication(), CameraKitActivity.this).trackEvent(
                    "Send Messages",
                    "send_flashchat",
                    "viewing_time_" + sliderValue,
                    0
            );
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
    }

  }

  /**
   * Works as a two-step button: with no photo it captures one, and with a photo it sends it. The
   * button becomes unclickable before sending to block duplicate sends, and showUploadError makes
   * it clickable again.
   */
  private void onSendClick(View v) {
    if (photoPath != null) {
      sendButton.setClickable(false);
      // Returns the path without uploading, as the RETURN_PATH extra requested.
      if (returnPath) {
        // we send back the path of the photo
        Intent intent = new Intent();
        intent.putExtra("PATH", photoPath);
        setResult(RESULT_OK, intent);
        finish();
      } else {
        presenter.uploadPhoto(photoPath);
      }

    } else {
      // Capture is asynchronous; the preview appears later through onImageCaptured, the presenter
      // and displayPreviewImage.
      capturePicture();
      AnalyticsTracker.getInstance(getApplication(), this).trackEvent(
              "Upload Photos",
              "photo_capture_takephoto",
              "",
              0
      );
      AnalyticsTracker.getInstance(getApplication(), this).trackEvent(
              "Upload Photos",
              "preview_select_photo",
              "",
              0
      );
    }
  }

  private void onSwitchCameraClick(View v) {
    switchCamera();
    AnalyticsTracker.getInstance(getApplication(), this).trackEvent(
            "Upload Photos",
            "photo_capture_switch_camera",
            "",
            0
    );
  }

  private void onAlbumClick(View v) {
    // Opens the gallery only while the album button is visible. setCaptureMode makes it INVISIBLE
    // in preview mode.
    int visibility = v.getVisibility();
    if (visibility == View.VISIBLE) {
      openGallery();
      AnalyticsTracker.getInstance(getApplication(), this).trackEvent(
              "Upload Photos",
              "photo_capture_switch_albums",
              "",
              0
      );
    }
  }

  /**
   * No result is set, so the caller receives the default cancelled result.
   */
  private void onCloseClick(View v) {
    finish();
    AnalyticsTracker.getInstance(getApplication(), this).trackEvent(
            "Upload Photos",
            "upload_photo",
            "user_cancelled",
            0
    );
  }

  private void onRetakeClick(View v) {
    resetCapture();
  }

  /**
   * Switches the controls between capture mode (live camera, take-photo icon, album button and,
   * when supported, the switch button) and preview mode (still image, upload icon, retake button).
   * The buttons are looked up on each call rather than cached.
   */
  private void setCaptureMode(boolean takeMode) {
    ImageView switchCamera = findViewById(R.id.camera_media_btn_switch_angle);
    ImageView albums = findViewById(R.id.camera_media_btn_device_album);
    if (takeMode) {
      // Even in capture mode, the switch button stays hidden on devices without a front camera.
      if (supportsFrontCamera) {
        switchCamera.setVisibility(View.VISIBLE);
      }
      albums.setVisibility(View.VISIBLE);
      hideView(R.id.camera_media_btn_retake_pic, false);
      cameraView.setVisibility(View.VISIBLE);
      previewImage.setVisibility(View.GONE);
      sendButton.setImageResource(R.drawable.btn_take_photo_clip);
      if (isFlashchat) {
        showView(R.id.flashchat_camera_layout, false);
      }
    } else {
      hideView(R.id.camera_media_zoom_layout, false);
      showView(R.id.camera_media_btn_retake_pic, false);
      cameraView.setVisibility(View.GONE);
      previewImage.setVisibility(View.VISIBLE);
      sendButton.setImageResource(R.drawable.btn_upload_media);
      hideView(R.id.flashchat_camera_layout, false);
      albums.setVisibility(View.INVISIBLE);
      switchCamera.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Clearing photoPath is what returns the send button to capture behaviour.
   */
  private void resetCapture() {
    photoPath = null;
    setCaptureMode(true);
  }

  /**
   * The capture callback may come off the UI thread, so the bytes are passed to the presenter on
   * the UI thread.
   */
  private void onImageCaptured(CameraKitView cameraKitView, byte[] capturedImage) {
    runOnUiThread(() -> handlePictureBytes(capturedImage));
  }

  private void capturePicture() {
    cameraView.captureImage((cameraKitView, capturedImage) -> onImageCaptured(cameraKitView, capturedImage));
  }

  private void handlePictureBytes(final byte[] imageABs) {
    presenter.onPictureTaken(imageABs);
  }

  /**
   * Called by the presenter after a capture and by onActivityResult. Storing the path first makes
   * the next send click upload instead of capture. Both Glide caches are skipped because the
   * presenter writes every capture to the same pic.jpg path, and a cached entry for that path
   * could show an earlier shot.
   */
  @Override
  public void displayPreviewImage(String path) {
    Log.e(LOG_TAG, "displayPreviewImage");
    photoPath = path;
    setCaptureMode(false);
    Glide.with(this).load(path).apply(new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .fitCenter()
            .dontAnimate()).into(previewImage);
  }

  /**
   * Builds a new dialog for each upload, with a bar from 0 to 100. The presenter's callback scales
   * the reported values into this range.
   */
  @Override
  public void showUploadDialog() {
    uploadDialog = new Dialog(this, R.style.Theme_CustomDialogTheme);
    uploadDialog.setContentView(R.layout.upload_progress);
    uploadProgressBar = (ProgressBar) uploadDialog.findViewById(R.id.upload_progress_bar);
    uploadProgressBar.setMax(100);
    uploadProgressBar.setProgress(0);
    uploadDialog.setOnCancelListener(d -> onUploadDialogCancelled(d));
    uploadDialog.show();
  }

  /**
   * Clearing both fields makes later progress updates and the final dismiss skip the dialog.
   * Nothing here stops the upload itself.
   */
  private void onUploadDialogCancelled(DialogInterface d) {
    uploadDialog = null;
    uploadProgressBar = null;
  }

  private void switchCamera() {
    if (!supportsFrontCamera) {
      Log.e(LOG_TAG, "Doesn't support front facing camera");
      return;
    }
    cameraView.toggleFacing();
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    Log.e(LOG_TAG, "onSaveInstanceState");
    // Saves the camera facing and the current photo path into the instance state bundle.
    outState.putInt("CAMERA_FACE_ID", cameraView.getFacing());
    outState.putString("PHOTO_FILENAME", photoPath);
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // For request 200 the intent data is not read. The preview is rebuilt from the photoPath
    // already held, and nothing happens when it is null.
    if (requestCode == 200) {
      if (resultCode == RESULT_OK) {
        Log.e(LOG_TAG, "onActivityResult() ok " + requestCode);
        try {
          if (photoPath != null) {
            Log.d(LOG_TAG, "data is OK");
            zoomSeekBar.setVisibility(View.GONE);
            Log.e(LOG_TAG, "path " + photoPath);
            displayPreviewImage(photoPath);
            previewShown = true;
            setCaptureMode(false);
          }
        } catch (Exception err) {
          Log.e(LOG_TAG, "onActivityResult() error getting image", err);
          Toast.makeText(this, getResources().getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
        }
      } else {
        Log.e(LOG_TAG, "onActivityResult() camera canceled");
      }

    } else if (requestCode == 100 && resultCode == RESULT_OK) {
      if (data == null || data.getData() == null) {
        Log.e(LOG_TAG, "Error from Gallery: data & .getData() is NULL");
        return;
      }
      // check permissions
      if (PermissionUtil.INSTANCE.needsStoragePermission(this)) {
        requestRequiredPermissions();
        return;
      }

      Log.d(LOG_TAG, "result from gallery " + data.getData());
      // A URI that cannot be resolved to a file path is reported as a corrupt image.
      String path = FileUtils.getPath(this, data.getData());
      if (path == null) {
        Toast.makeText(this, getResources().getText(R.string.corrupt_image), Toast.LENGTH_SHORT).show();
        return;
      }
      photoPath = path;
      Log.d(LOG_TAG, "path " + path);
      displayPreviewImage(photoPath);
      previewShown = true;
      setCaptureMode(false);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Log.e(LOG_TAG, "onStart");
    if (!PermissionUtil.INSTANCE.needsCameraPermission(this)) {
      cameraView.onStart();
      if (!flashConfigured) {
        flashConfigured = true;
        cameraView.setFlash(2);
        cameraView.setFocus(2);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    cameraView.onResume();
    Log.e(LOG_TAG, "onResume");
  }

  @Override
  protected void onPause() {
    // The camera view is paused before the superclass call, the reverse of the order used in
    // onResume.
    cameraView.onPause();
    super.onPause();
    Log.e(LOG_TAG, "onPause");
  }

  @Override
  protected void onStop() {
    cameraView.onStop();
    super.onStop();
    Log.e(LOG_TAG, "onStop");
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwards the results so that CameraKitView also receives the outcome of permission requests.
    cameraView.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onCameraPermissionGranted() {
    Log.e(LOG_TAG, "onCameraPermissionGranted");
    onStart();
  }

  @Override
  public void onCameraPermissionDenied() {
    Log.e(LOG_TAG, "onCameraPermissionNotGranted");
    finish();
  }

  @Override
  public void onCallEnded() {

  }

  @Override
  public void onDisconnected() {

  }

  /**
   * Chooses one of four paths. If both permissions are missing, it asks for both at once. If only
   * camera or only storage is missing, it goes through PermissionUtil with a StateListener whose
   * callbacks the log text labels need-permission, previously-denied, disabled and granted. If
   * nothing is missing, it only logs.
   */
  private void requestRequiredPermissions() {
    boolean needsCameraPermission = PermissionUtil.INSTANCE.needsCameraPermission(this);
    boolean needsStoragePermission = PermissionUtil.INSTANCE.needsStoragePermission(this);
    if (needsCameraPermission && needsStoragePermission) {
      requestCameraStoragePermission();
    } else if (needsCameraPermission) {
      PermissionUtil.INSTANCE.requestCameraPermission(this, new StateListener() {
        @Override
        public void onShow() {
          Log.e(LOG_TAG, "Camera:onNeedPermission");
          requestCameraPermission();
        }

        @Override
        public void onHide() {
          Log.e(LOG_TAG, "Camera:onPermissionPreviouslyDenied");
          // Code 36 marks the explanation dialog: confirming asks again through onConfirm, and
          // cancelling closes the screen.
          ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(36);
          builder.setTitle(getString(R.string.camera))
                  .setMessage(getString(R.string.camera_permission_explained))
                  .setPositiveText(getString(R.string.grant))
                  .setNegativeText(getString(R.string.close));
          ConfirmDialog confirmDialog = new ConfirmDialog(builder, CameraKitActivity.this);
          confirmDialog.show(CameraKitActivity.this);
        }

        @Override
        public void onEnable() {
          Log.e(LOG_TAG, "Camera:onPermissionDisabled");
          // Code 37 marks the go-to-settings dialog: confirming opens the app settings and
          // finishes, and cancelling just finishes.
          ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(37);
          builder.setTitle(getString(R.string.camera))
                  .setMessage(getString(R.string.camera_permission_go_to_settings))
                  .setPositiveText(getString(R.string.settings))
                  .setNegativeText(getString(R.string.close));
          ConfirmDialog confirmDialog = new ConfirmDialog(builder, CameraKitActivity.this);
          confirmDialog.show(CameraKitActivity.this);
        }

        @Override
        public void onDisable() {
          Log.e(LOG_TAG, "Camera:onPermissionGranted");
          onStart();
        }
      });
    } else if (needsStoragePermission) {
      PermissionUtil.INSTANCE.requestStoragePermission(this, new StateListener() {
        @Override
        public void onShow() {
          Log.e(LOG_TAG, "WriteExternal:onNeedPermission");
          requestStoragePermission();
        }

        @Override
        public void onHide() {
          Log.e(LOG_TAG, "WriteExternal:onPermissionPreviouslyDenied");
          // Unlike the camera branch, a previous storage denial asks again directly, without an
          // explanation dialog.
          requestStoragePermission();
        }

        @Override
        public void onEnable() {
          Log.e(LOG_TAG, "WriteExternal:onPermissionDisabled");
          ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(37);
          builder.setTitle(getString(R.string.camera))
                  .setMessage(getString(R.string.write_external_permission_go_to_settings))
                  .setPositiveText(getString(R.string.settings))
                  .setNegativeText(getString(R.string.close));
          ConfirmDialog confirmDialog = new ConfirmDialog(builder, CameraKitActivity.this);
          confirmDialog.show(CameraKitActivity.this);
        }

        @Override
        public void onDisable() {
          Log.e(LOG_TAG, "WriteExternal:onPermissionGranted");
        }
      });
    } else {
      Log.e(LOG_TAG, "We have all permissions");
    }
  }

  @Override
  public void onConfirm(int code) {
    if (code == 36) {
      // Records a preference flag keyed by the camera permission name before asking again.
      PreferencesHelper.setPreferenceFlag(this, "android.permission.CAMERA", true);
      requestCameraPermission();
    } else if (code == 37) {
      openAppSettings(getPackageName());
      // The screen closes after sending the user to settings, so permissions are checked again on
      // the next launch.
      finish();
    }
  }

  @Override
  public void onCancel(int code) {
    // Declining either permission dialog closes the screen.
    if (code == 36) {
      finish();
    } else if (code == 37) {
      finish();
    }
  }

  @Override
  public Activity getUiActivity() {
    return this;
  }

  protected void openGallery() {
    Log.d(LOG_TAG, "showGallery");
    try {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("image/*");

      // Code 100 is matched in onActivityResult to handle the picked image. A failure to launch
      // the picker is only logged.
      startActivityForResult(intent, 100);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error launching the gallery");
      e.printStackTrace();
    }
  }
}
