/*
 * Implements the four MediaUploader paths. Each one streams a local image file as a single
 * image/jpeg multipart part, through an anonymous ResponseTransaction or XmlHttpTransaction, and
 * reports back through the shared MediaCallback. The server's integer result decides the outcome:
 * photo uploads accept only 1, Quickchat uploads accept 1 or 200. Success calls refresh, and other
 * results pass the transaction's errorMessage to onFileObjectCached. When setup throws before the
 * transaction starts, for example because the file can't be opened, each method passes null to
 * onFileObjectCached instead. Upload progress reaches the callback through onDialogResult.
 */
package com.sellalin.playboytvchat.user_managment.media.camerakit;

import android.content.Context;
import android.util.Log;

import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.user_managment.media.MediaCallback;

import java.io.File;
import java.io.FileInputStream;

/**
 * Upload a photo.
 */
public class PhotoUploader implements CameraKitContract.MediaUploader {

    /**
     * Tag for the catch-block logging in all four upload methods.
     */
    private static final String LOG_TAG = "b";


    /**
     * Sends the file as multipart part "photo" to the given url. Result 1 calls refresh; any other
     * result or a transport error passes errorMessage to onFileObjectCached. Every handler checks
     * callback for null.
     */
    @Override
    public void uploadPhoto(Context context, String url, String filename, final MediaCallback callback) {
        // The File is only opened at the FileInputStream below, so a missing file shows up there
        // as an exception, not here.
        File file = new File(filename);

        // errorMessage inside these overrides is inherited from the transaction class, since
        // PhotoUploader declares no such field.
        ResponseTransaction responseTransaction = new ResponseTransaction(context) {
            @Override
            protected void notifySuccess(int result) {
                if (callback == null) {
                    return;
                }
                if (result == 1) {
                    callback.refresh();
                } else {
                    callback.onFileObjectCached(errorMessage);
                }
            }

            @Override
            protected void notifyError(Exception ex) {
                // Runs the base class's error handling first and then forwards its errorMessage,
                // so the caller hears of transport failures as well as rejected results.
                super.notifyError(ex);
                if (callback != null) {
                    callback.onFileObjectCached(errorMessage);
                }
            }
        };

        try {
            // Opening the stream is the step that throws for a missing or unreadable file; the
            // catch then reports null rather than a server message.
            responseTransaction.setBaseUrl(url).setUploadData(new FileInputStream(file), "photo", "filename.jpg", "image/jpeg");
            if (callback != null) {
                responseTransaction.setUploadProgressListener(callback::onDialogResult);
            }
            responseTransaction.start();
        } catch (Exception e) {
            Log.d(LOG_TAG, "uploadPhoto", e);
            if (callback != null) {
                callback.onFileObjectCached(null);
            }
        }
    }

    /**
     * Always posts to "mypage/edit/photo". Only result 1 counts as success. Every handler checks
     * callback for null.
     */
    @Override
    public void uploadPrivatePhoto(Context context, String url, String filename, MediaCallback callback) {
        File file = new File(filename);
        XmlHttpTransaction xmlHttpTransaction = new XmlHttpTransaction(context, false) {

            @Override
            protected void notifySuccess(int result) {
                Log.d("FlirtXmlHttpTransaction", "photo upload complete " + result);
                if (callback == null) {
                    return;
                }
                if (result == 1) {
                    callback.refresh();
                } else {
                    Log.d("FlirtXmlHttpTransaction", "photo upload failed!");
                    callback.onFileObjectCached(errorMessage);
                }
            }
        };
        try {
            // performPostTransaction is called before the URL and upload data are set, the same
            // order BasePhotoView uses for this endpoint.
            xmlHttpTransaction.performPostTransaction();
            xmlHttpTransaction.withPrefixedUrl("mypage/edit/photo").setUploadData(new FileInputStream(file), "photo", "filename.jpg", "image/jpeg");
            if (callback != null) {
                xmlHttpTransaction.setUploadProgressListener(callback::onDialogResult);
            }
            xmlHttpTransaction.start();

        } catch (Exception e) {
            Log.d(LOG_TAG, "uploadPhoto", e);
            if (callback != null) {
                callback.onFileObjectCached(null);
            }
        }
    }

    @Override
    public void uploadFlashchatPhoto(Context context, String url, String filename, MediaCallback callback) {
        // Single-argument XmlHttpTransaction; here failures arrive through handleException rather
        // than notifyError as in the ResponseTransaction methods.
        XmlHttpTransaction xmlHttpTransaction = new XmlHttpTransaction(context) {

            @Override
            protected boolean handleException(Exception e) {
                super.handleException(e);
                if (callback != null) {
                    callback.onFileObjectCached(errorMessage);
                }
                return true;
            }

            @Override
            protected void notifySuccess(int result) {
                Log.i("FlirtXmlHttpTransaction", "handleTransactionCompleted " + result);
                // Example: a result of 1 or 200 calls refresh, while 0 or -1 forwards
                // errorMessage.
                if (result != 1 && result != 200) {
                    if (callback != null) {
                        callback.onFileObjectCached(errorMessage);
                    }
                } else {
                    if (callback != null) {
                        callback.refresh();
                    }
                }
            }
        };

        try {
            xmlHttpTransaction.withPrefixedUrl(url);
            // Quickchat uploads use part name "media" and file name "quickPic.jpg", which matches
            // the "media" value QuickChatUploader puts in the encrypted payload.
            xmlHttpTransaction.setUploadData(new FileInputStream(filename), "media", "quickPic.jpg", "image/jpeg");
            // Needs a non-null callback: with null, this method reference throws
            // NullPointerException, the catch only logs it, and no transaction is started.
            xmlHttpTransaction.setUploadProgressListener(callback::onDialogResult);
            xmlHttpTransaction.start();
        } catch (Exception e) {
            Log.d(LOG_TAG, "uploadPhoto", e);
            if (callback != null) {
                callback.onFileObjectCached(null);
            }
        }
    }

    @Override
    public void uploadPrivateFlashchatPhoto(Context context, String url, String filename, MediaCallback callback) {
        // QuickChatUploader picks this ResponseTransaction variant on large screens and the
        // XmlHttpTransaction one above otherwise; both accept the same results.
        ResponseTransaction responseTransaction = new ResponseTransaction(context) {
            @Override
            protected void notifySuccess(int result) {
                Log.i(LOG_TAG, "handleTransactionCompleted " + result);
                if (result != 1 && result != 200) {
                    if (callback != null) {
                        callback.onFileObjectCached(errorMessage);
                    }
                } else {
                    if (callback != null) {
                        callback.refresh();
                    }
                }
            }

            @Override
            protected void notifyError(Exception ex) {
                super.notifyError(ex);
                if (callback != null) {
                    callback.onFileObjectCached(errorMessage);
                }
            }
        };

        try {
            // The url already carries the encrypted payload as its e query parameter; here
            // setBaseUrl receives it whole, where the small-screen variant passes it to
            // withPrefixedUrl.
            responseTransaction.setBaseUrl(url);
            responseTransaction.setUploadData(new FileInputStream(filename), "media", "quickPic.jpg", "image/jpeg");
            // Same non-null callback requirement as in uploadFlashchatPhoto.
            responseTransaction.setUploadProgressListener(callback::onDialogResult);
            responseTransaction.start();
        } catch (Exception e) {
            Log.d(LOG_TAG, "uploadPhoto", e);
            if (callback != null) {
                callback.onFileObjectCached(null);
            }
        }
    }
}
