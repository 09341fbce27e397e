/*
 * Uploads a video stream as one multipart part named "video", choosing the endpoint and
 * transaction type from the access setting. Enabled access uses ResponseTransaction with
 * "edit_profile/video/", otherwise XmlHttpTransaction with "mypage/edit/video"; both use a
 * 90-second read timeout and the tracker's shared upload listener. Subclasses override the empty
 * hooks: onUploadStarted runs before the request is built. In the enabled branch only,
 * onUploadSucceeded runs on result 1 and onRegistered on any other result. The finish flag decides
 * whether a successful upload closes the activity with RESULT_OK.
 */
package com.sellalin.playboytvchat.user_managment.media.upload;

import android.app.Activity;
import android.util.Log;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.utils.ActivityTracker;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.InputStream;

/**
 * Helper activity to upload a video to the server.
 */
public class BaseVideoView extends BaseActivity {
    public static int MAX_VIDEO_BYTES = 12582912; // 12 MB
    /**
     * 90000 ms read timeout, used by both transaction types.
     */
    public static int TIMEOUT_MS = 1000*90;
    public static long  CHUNK_BYTES = 1024*1024*1;

    protected void onUploadStarted() {
    }

    protected void onRegistered() {
    }

    protected void onUploadSucceeded() {
    }

    protected void uploadVideo(final InputStream inputStream, final String filename, final boolean finish) {
        boolean isPremiumUser = SettingsHolder.Companion.getAccess(this).isEnabled();
        if(isPremiumUser) {
            doUpload("edit_profile/video/", inputStream, filename, finish);
        }else {
            doUpload("mypage/edit/video", inputStream, filename, finish);
        }
    }

    /**
     * Picks the transaction type from the access setting on its own, so a caller passing its own
     * url still gets the transaction that setting selects.
     */
    protected void doUpload(String url, final InputStream inputStream, final String filename, final boolean finish) {
        Log.e("BaseVideoView", "uploadVideo() " + filename);

        // The MIME type comes from the text after the last dot, ignoring case: "clip.MP4" gives
        // video/mp4, while a name with no dot or an unknown extension keeps video/3gpp. A name
        // made only of dots splits into no parts, which the length check guards.
        String mime = "video/3gpp"; //default
        onUploadStarted();
        String parts[] = filename.split("\\.");
        if (parts.length > 0) {
            String extention = parts[parts.length - 1];
            if (extention.equalsIgnoreCase("mp4")) {
                mime = "video/mp4";
            } else if (extention.equalsIgnoreCase("3gp")) {
                mime = "video/3gpp";
            } else if (extention.equalsIgnoreCase("avi")) {
                mime = "video/avi";
            }
        }

        // The File is used only for its length, sent as the declared upload size, and a missing
        // file reports 0. The bytes come from inputStream, and the full filename string is sent as
        // the part's file name.
        final File file = new File(filename);
        boolean isPremiumUser = SettingsHolder.Companion.getAccess(this).isEnabled();

        if(isPremiumUser) {
            ResponseTransaction responseTransaction = new ResponseTransaction(BaseVideoView.this){
                @Override
                protected void notifySuccess(int result) {
                    if(result==1) {
                        Log.e("BaseVideoView", "Video Upload Success!");
                        BaseVideoView.this.onUploadSucceeded();

                        LoginModel loginModel = ApplicationModel.getInstance().getLoginModel();
                        loginModel.setDirty(true);

                        // The login model is marked dirty on every result-1 upload; finish only
                        // controls whether the activity closes.
                        if(finish) {
                            BaseVideoView.this.setResult(Activity.RESULT_OK);
                            BaseVideoView.this.finish();
                        }

                    } else {
                        // Results other than 1 in this branch go to the onRegistered hook.
                        BaseVideoView.this.onRegistered();
                    }
                }
            };

            responseTransaction.setBaseUrl(url)
                    .setErrorDialog(R.string.error_uploading_video)
                    .setUploadData(inputStream, "video", filename, mime, file.length(), ActivityTracker.getInstance().getUploadListener())
                    .setReadTimeout(TIMEOUT_MS).start();
        }else {
            XmlHttpTransaction xmlHttpTransaction = new XmlHttpTransaction(BaseVideoView.this){

                @Override
                protected void notifySuccess(int result) {
                    // In this branch, results other than 1 get no handling here, and
                    // onUploadSucceeded is not called.
                    if (result == 1) {
                        LoginModel loginModel = ApplicationModel.getInstance().getLoginModel();
                        loginModel.setDirty(true);

                        if(finish) {
                            BaseVideoView.this.setResult(Activity.RESULT_OK);
                            BaseVideoView.this.finish();
                        }
                    }
                }
            };

            // As for photos, performPostTransaction is called before the URL and upload settings.
            xmlHttpTransaction.performPostTransaction();
            // 90 second upload
            xmlHttpTransaction.withPrefixedUrl(url).setProgressMessage(R.string.uploading_video).setErrorDialog(R.string.error_uploading_video).setUploadData(inputStream, "video", filename, mime, file.length(), ActivityTracker.getInstance().getUploadListener()).setReadTimeout(TIMEOUT_MS).start();
        }
    }
}
