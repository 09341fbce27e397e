/*
 * Adds two launchers to BasePhotoView: a gallery pick for images, and a camera capture that writes
 * to a timestamped file in the external camera_shots directory and returns that file's path for
 * use after the capture result comes back.
 */
package com.sellalin.playboytvchat.user_managment.media.upload;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.sellalin.playboytvchat.utils.ExternalStorageUtils;
import com.sellalin.xpandedlibrary.R;

import java.io.File;

/**
 * Helper activity to pick or capture a photo for upload.
 */
public class BaseMediaView extends BasePhotoView {

	/**
	 * Same gallery intent and request code 100 as BasePhotoView.showGallery; launch errors are
	 * only logged.
	 */
	public void onRegistered() {
		Log.d("BaseMediaView", "showGallery");
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, 100);
		} catch (Exception e) {
			Log.e("BaseMediaView", "Error launching the gallery");
			e.printStackTrace();
		}
	}

	public String captureImage() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String path = null;
		try {
			if(ExternalStorageUtils.isExternalStorageMounted()) {
				// The file name is the current time in milliseconds followed by "_original.jpg",
				// so successive captures get different files.
				String filename = String.valueOf(System.currentTimeMillis()) + "_original.jpg";
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ExternalStorageUtils.getOrCreateExternalDir(String.format("%s/camera_shots/", getString(R.string.sdcard_directory_path))), filename)));
				// The returned path and the EXTRA_OUTPUT URI name the same file, so the caller can
				// read the capture from it.
				path = ExternalStorageUtils.getExternalFile(String.format("%s/camera_shots/", getString(R.string.sdcard_directory_path)) + filename).getAbsolutePath();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Returns null without launching the camera when building the output file fails. With
			// no mounted storage the path stays null, but the camera still launches without an
			// output URI.
			return null;
		}

		try{
			startActivityForResult(intent, 200);
		} catch (ActivityNotFoundException r){
			// With no camera app the activity shows a toast and closes; other launch errors close
			// it silently, and the path is still returned.
			showToast(getString(R.string.camera_support_not_available), Toast.LENGTH_LONG);
			finish();
		} catch (Exception e){
			finish();
		}
		return path;
	}
}
