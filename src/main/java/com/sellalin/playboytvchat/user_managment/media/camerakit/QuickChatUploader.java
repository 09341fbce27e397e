/*
 * Holds the file name, private flag and callback set through Builder, and hands them to a
 * CameraKitContract.MediaUploader. upload picks a photo endpoint and uploader method from the
 * access setting. uploadQuickChat first turns the recipient, a ttl from the screen and the device
 * id into a JSON object, then encrypts it with a key set chosen by the platform resource. It sends
 * the ciphertext as the e query parameter and picks the uploader method by screen size. Results
 * reach the caller only through the MediaCallback.
 */
package com.sellalin.playboytvchat.user_managment.media.camerakit;

import android.util.Log;

import com.sellalin.common.locale.DeviceIdentifier;
import com.sellalin.common.locale.EncryptionUtils;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.user_managment.media.MediaCallback;
import com.sellalin.xpandedlibrary.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper to upload a photo or a Quickchat photo. For a Quickchat photo this class collects all required fields
 * first and then tries to upload the photo.
 */
public class QuickChatUploader {

    private static final String LOG_TAG = "c";
    /**
     * Passed unchanged to every uploader call; uploadQuickChat's failure path calls it directly,
     * so that path needs it non-null.
     */
    private MediaCallback callback;
    private boolean privatePhoto;
    private String fileName;

    /**
     * Only Builder.build reaches this constructor, so build throws IllegalStateException when no
     * file name or an empty one was set.
     */
    private QuickChatUploader(Builder builder) {
        this.fileName = builder.fileName;
        this.privatePhoto = builder.privatePhoto;
        this.callback = builder.callback;

        if (this.fileName == null || this.fileName.isEmpty()) {
            throw new IllegalStateException("Filename can't be empty.");
        }
    }

    public void upload(CameraKitContract.CameraKitScreen target, CameraKitContract.MediaUploader uploader) {
        // Enabled access sends the picture through uploadPhoto to a gallery endpoint; otherwise
        // uploadPrivatePhoto is used.
        boolean isPremiumUser = SettingsHolder.Companion.getAccess(target.getUiActivity()).isEnabled();
        if (isPremiumUser) {
            // Example: privatePhoto true gives "mypage/private/photos/add", false gives
            // "edit_profile/gallery/add".
            final String url = privatePhoto ? "mypage/private/photos/add" : "edit_profile/gallery/add";
            uploader.uploadPhoto(target.getUiActivity(), url, fileName, callback);
        } else {
            uploader.uploadPrivatePhoto(target.getUiActivity(), "mypage/edit/photo", fileName, callback);
        }
    }

    public void uploadQuickChat(CameraKitContract.CameraKitScreen target, CameraKitContract.MediaUploader uploader, UserModel recipient) {
        String encryptedString = buildPayload(target, recipient);
        // A null payload from a JSON or encryption error, or an empty ciphertext, skips the upload
        // and reports null to the callback.
        if (encryptedString != null && !encryptedString.isEmpty()) {
            final String url = "user/quick_chat/add?e=" + encryptedString;

            // Large screens get the ResponseTransaction variant and others the XmlHttpTransaction
            // variant; both send the file as part "media".
            if (BaseActivity.isLargeScreen(target.getUiActivity())) {
                uploader.uploadPrivateFlashchatPhoto(target.getUiActivity(), url, fileName, callback);
            } else {
                uploader.uploadFlashchatPhoto(target.getUiActivity(), url, fileName, callback);
            }
        } else {
            callback.onFileObjectCached(null);
            Log.e(LOG_TAG, "Flaschat:POST values are NULL");
        }
    }

    private String buildPayload(CameraKitContract.CameraKitScreen target, UserModel recipient) {
        // The int returned by the screen's onRegistered is sent as the ttl value.
        int ttl = target.onRegistered();

        DeviceIdentifier deviceIdentifier = new DeviceIdentifier(target.getUiActivity());
        String udid = deviceIdentifier.getDeviceId().toString();

        JSONObject jsonObject = new JSONObject();
        String jsonString;
        int type = 1;
        try {
            // Every value is stored as a string; for example, recipient id 42 becomes "42" and the
            // fixed type 1 becomes "1".
            jsonObject.put("to_id", recipient.getId() + "");
            jsonObject.put("ttl", ttl + "");
            jsonObject.put("type", type + "");
            // Matches the part file name "quickPic.jpg" that the uploader uses for the image
            // itself.
            jsonObject.put("media", "quickPic.jpg");
            jsonObject.put("udid", udid);

            jsonString = jsonObject.toString();

            Log.i(LOG_TAG, "JSON: " + jsonString);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "JSON Error");
            // Returning null makes uploadQuickChat take its failure path.
            return null;
        }

        // Encrypt the parameters
        try {
            String encryptedString = null;
            // The platform string resource, compared case-insensitively, selects the key and
            // init-vector resource pair: "dev." and "test." have their own pairs, and any other
            // value uses the default pair.
            if (target.getUiActivity().getString(R.string.platform).equalsIgnoreCase("dev.")) {
                encryptedString = EncryptionUtils.encrypt(jsonString, true,
                        target.getUiActivity().getString(R.string.aes_key_dev),
                        target.getUiActivity().getString(R.string.aes_init_vector_dev));
            } else if (target.getUiActivity().getString(R.string.platform).equalsIgnoreCase("test.")) {
                encryptedString = EncryptionUtils.encrypt(jsonString, true,
                        target.getUiActivity().getString(R.string.aes_key_test),
                        target.getUiActivity().getString(R.string.aes_init_vector_test));
            } else {
                encryptedString = EncryptionUtils.encrypt(jsonString, true,
                        target.getUiActivity().getString(R.string.aes_key),
                        target.getUiActivity().getString(R.string.aes_init_vector));
            }
            return encryptedString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fluent setter chain. privatePhoto defaults to false and callback to null unless set, and
     * only the file name is checked, in build.
     */
    static class Builder {
        private MediaCallback callback;
        private boolean privatePhoto;
        private String fileName;

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setPrivatePhoto(boolean privatePhoto) {
            this.privatePhoto = privatePhoto;
            return this;
        }

        public Builder setCallback(MediaCallback callback) {
            this.callback = callback;
            return this;
        }

        public QuickChatUploader build() {
            return new QuickChatUploader(this);
        }
    }

}
