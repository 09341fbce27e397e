/*
 * Defines the two sides the camera presenter talks to: the screen, which shows previews, messages,
 * an upload dialog and its progress, and an uploader with one method for each combination of
 * private and flashchat upload. The activity implements the screen, and the presenter keeps the
 * uploader and passes it to QuickChatUploader.
 */
package com.sellalin.playboytvchat.user_managment.media.camerakit;

import android.content.Context;

import com.sellalin.playboytvchat.base.ActivityHost;
import com.sellalin.playboytvchat.user_managment.media.MediaCallback;

public interface CameraKitContract {

  interface CameraKitScreen extends ActivityHost {
    int onRegistered();
    void showMessage(String s);
    void onUploadComplete();
    void showUploadDialog();
    void setUploadProgress(int value);

    void showUploadError(String error);

    void displayPreviewImage(String path);
  }


  interface MediaUploader {
    void uploadPhoto(Context context, String newPhotoPath, String password, MediaCallback callback);
    void uploadPrivatePhoto(Context context, String newPhotoPath, String password, MediaCallback callback);
    void uploadFlashchatPhoto(Context context, String newPhotoPath, String receiverId, MediaCallback callback);
    void uploadPrivateFlashchatPhoto(Context context, String newPhotoPath, String receiverId, MediaCallback callback);
  }

}
