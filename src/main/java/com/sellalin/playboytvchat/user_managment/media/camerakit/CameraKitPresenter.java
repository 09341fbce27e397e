/*
 * Writes captured image bytes to a file, compresses the chosen photo on a background task, and
 * then starts an upload using options the activity set beforehand. uploadPhoto stores the path,
 * opens the progress dialog and runs UploadTask. Compression runs off the main thread, and the
 * upload is built and started in onPostExecute. A single MediaCallback reports progress, errors
 * and success back to the view, which may have been detached by then.
 */
package com.sellalin.playboytvchat.user_managment.media.camerakit;

import android.os.AsyncTask;
import android.util.Log;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.playboytvchat.base.BasePresenter;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.user_managment.media.MediaCallback;
import com.sellalin.playboytvchat.user_managment.media.camerakit.CameraKitContract.CameraKitScreen;
import com.sellalin.playboytvchat.utils.FileUtils;
import com.sellalin.playboytvchat.utils.ImageCompressor;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.Serializable;

public class CameraKitPresenter extends BasePresenter<CameraKitScreen> implements Serializable {
  private static final String LOG_TAG = "CameraKitPresenter";

  private boolean isPrivateUpload;
  private boolean isFlashchat;
  private UserModel userModel;
  private CameraKitContract.MediaUploader model;
  private String filename;
  /**
   * Callback shared by every upload from this presenter. On success it removes the cached copy of
   * the user's small photo and marks the login model dirty; the UI steps are skipped when no view
   * is attached.
   */
  private MediaCallback photoUploadResponse = new MediaCallback() {
    @Override
    public void refresh() {
      Log.e(LOG_TAG, "photo upload success");
      LoginModel loginModel = ApplicationModel.getInstance().getLoginModel();
      String filename = loginModel.getPhotosPath() + "/" + loginModel.getUserModel().getPhotos().getSmall();
      FileObjectCache.getInstance().removeCached(filename);
      loginModel.setDirty(true);
      if (isViewAttached()) {
        if (isFlashchat) {
          // A successful flashchat also shows a confirmation with userModel's profile name, so
          // userModel must be set for flashchat uploads.
          view.showMessage(view.getUiActivity().getString(R.string.flashchat_confirmation) + " " + userModel.getProfileName());
        }
        view.onUploadComplete();
      }
    }

    @Override
    public void onFileObjectCached(String error) {
      view.showUploadError(error);
    }

    // Raw values map as follows: 120 becomes 100, 100 becomes 95, 93 becomes 90, and 50 stays 50.
    // The bar therefore reaches 100 only when more than 100 is reported.
    @Override
    public void onDialogResult(int progress) {
      if (progress > 100) { // if it sends more than 100% corrected to 100%
        progress = 100;
      } else if (progress == 100) { // 100% is shown as 95%
        progress = 95;
      } else if (progress > 90) { // other values are capped at 90%
        progress = 90;
      }
      view.setUploadProgress(progress);
    }
  };

  public CameraKitPresenter(CameraKitScreen view, CameraKitContract.MediaUploader uploader) {
    super(view);
    this.model = uploader;
  }

  public void setPrivateUpload(boolean isPrivateUpload) {
    this.isPrivateUpload = isPrivateUpload;
  }

  public void setFlashchat(boolean flashchat) {
    isFlashchat = flashchat;
  }

  public void setUserModel(UserModel userModel) {
    this.userModel = userModel;
  }

  /**
   * Reattaches a view and restores the upload path that a later UploadTask would read.
   */
  public void restoreFromConfigurationChanged(CameraKitScreen view, String filename) {
    this.view = view;
    this.filename = filename;
  }

  @Override
  public void onDetach() {
    view = null;
  }

  public void onPictureTaken(byte[] capturedImage) {
    Log.e(LOG_TAG, "onPictureTaken");
    // Every capture overwrites pic.jpg in the app's external files directory. That path is then
    // previewed and later passed to uploadPhoto.
    File file = new File(view.getUiActivity().getExternalFilesDir(null), "pic.jpg");
    FileUtils.writeBytesToFile(capturedImage, file);
    view.displayPreviewImage(file.getAbsolutePath());
  }

  public void uploadPhoto(String photoPath) {
    // filename is read by UploadTask on both threads, so it must be set before execute.
    filename = photoPath;
    view.showUploadDialog();
    new UploadTask().execute();
  }

  private class UploadTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      return processImageFile(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      startUpload(aVoid);
    }

    protected Void processImageFile(Void... params) {
      // Compresses the file at filename on the background thread; the same path is then handed to
      // the uploader.
      ImageCompressor.compressPhoto(view.getUiActivity(), filename);
      return null;
    }

    protected void startUpload(Void aVoid) {
      super.onPostExecute(aVoid);
      QuickChatUploader uploader = new QuickChatUploader.Builder()
              .setFileName(filename)
              .setPrivatePhoto(isPrivateUpload)
              .setCallback(photoUploadResponse)
              .build();

      // Flashchat uploads also pass userModel to uploadQuickChat, while other uploads use upload
      // with only the view and the uploader.
      if (isFlashchat) {
        uploader.uploadQuickChat(view, model, userModel);
      } else {
        uploader.upload(view, model);
      }
    }
  }
}
