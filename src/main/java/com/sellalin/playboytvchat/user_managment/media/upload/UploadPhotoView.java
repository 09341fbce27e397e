/*
 * Takes a photo with the camera or picks one from the gallery, shows a screen-sized preview, then
 * either uploads it or returns its path to the caller. photoPath4 is the shared state.
 * captureImage sets it before the camera returns, and the gallery branch of onActivityResult sets
 * it after copying the picked file into the camera_shots folder. The buttons and onDestroy read
 * it. In registration mode a bar with skip, change and done actions replaces the send button, and
 * unless the path is being returned, a camera_shots file is deleted when the activity is
 * destroyed.
 */
package com.sellalin.playboytvchat.user_managment.media.upload;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.ExternalStorageUtils;
import com.sellalin.playboytvchat.utils.FileUtils;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.io.File;

public class UploadPhotoView extends BaseMediaView {
	private static final String LOG_CAT = "UploadPhotoView";
	private ImageView previewImage;
	/**
	 * Path of the current photo. It stays null until a capture starts or a gallery pick is stored,
	 * and the upload buttons do nothing while it is null.
	 */
	private String photoPath4 = null;
	private boolean returnPath = false;
	/**
	 * Display size in pixels, used as the bounds when loading the preview bitmap.
	 */
	private int screenHeight;
	private int screenWidth;
	
	private String analyticsAction = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prepareWindow();
		
		Log.d("PhotoPreviewView", "onCreate ");
		
		// Returns early if relaunchIfDead reports true, after the window is prepared but before
		// the layout is set.
		if (relaunchIfDead()) return;



		setContentView(R.layout.photo_camera);
		hideView(R.id.header_ic_drawer, false);

		UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.header_title), 1);

		previewImage = (ImageView)findViewById(R.id.preview);
		previewImage.setDrawingCacheEnabled(true);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;

		Intent activityIntent = getIntent();
		Bundle extras = activityIntent.getExtras();
		// Launch extras are required. Missing boolean keys read as false, so the default is the
		// gallery without registration mode.
		boolean isCamera = extras.getBoolean("LAUNCHCAMERA");
		boolean fromRegistration = extras.getBoolean("EXTRAS_REGISTRATION");
		
        // check if we should return the path
        if (extras.containsKey("RETURNPATH")) {
        	returnPath = extras.getBoolean("RETURNPATH");
        }
        
        
        analyticsAction = getIntent().getStringExtra("EXTRA_ANALYTICS_ACTION");
        if (analyticsAction == null) {
        	analyticsAction = "upload_photo";
        }
        
        String analyticsLabel = getIntent().getStringExtra("EXTRA_ANALYTICS_LABEL");
        if (analyticsLabel == null) {
        	analyticsLabel = "from";
        }
        
        Button sendButton = (Button) findViewById(R.id.upload_photo_button);
        sendButton.setText(sendButton.getText().toString().toUpperCase());
        UiUtils.setButtonFont(this, sendButton, 1);
		// Upload mode sends the current photo. Return-path mode relabels the button and hands
		// photoPath4 back in the PATH extra, which is null if no photo has been chosen yet.
		if (!returnPath ) {
			sendButton.setVisibility(View.VISIBLE);

			sendButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if( photoPath4 != null) {
						uploadPhoto(photoPath4);
					}
				}});
		} else {
			sendButton.setText(getString(R.string.done));
			sendButton.setVisibility(View.VISIBLE);
			sendButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
    				Intent intent = new Intent();
    				intent.putExtra("PATH", photoPath4);
    				setResult(RESULT_OK, intent);
					finish();
				}});
		}

		if (isCamera) {
			// captureImage returns the target path up front; the camera result branch later
			// compresses and previews that same path.
			photoPath4 = captureImage();
		} else {
			showGallery();
			AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Photos", "upload_photo", "upload_from_device", 0);
		}
		System.gc();

		AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Photos", analyticsAction, analyticsLabel, 0);
		// The take_photo event is logged on both the camera route and the gallery route.
		AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Photos", "upload_photo", "take_photo", 0);
		
		if (fromRegistration) {
			setHeaderTitle(getString(R.string.registration_upload_pic_title2));
			((LinearLayout)findViewById(R.id.registration_upload_pic_bar)).setVisibility(View.VISIBLE);
			// Registration mode hides the send button even though the setup above made it visible.
			sendButton.setVisibility(View.GONE);

			LinearLayout changePicLayout = (LinearLayout) findViewById(R.id.btn_change_pic);
			LinearLayout doneLayout = (LinearLayout) findViewById(R.id.btn_done);

			LinearLayout skipButtonLayout = (LinearLayout) findViewById(R.id.btn_skip);
			skipButtonLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Skip ends with RESULT_CANCELED, while change ends with the custom code 1000,
					// so the caller can tell the two apart.
					setResult(RESULT_CANCELED);
					finish();
				}
			});

			
			doneLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
		            // Done uploads when a photo exists but does not itself finish the activity.
		            if( photoPath4 != null) {
		                uploadPhoto(photoPath4);
		            }
		            AnalyticsTracker.getInstance(getApplication(), UploadPhotoView.this).trackEvent("Create Account", "upload_photo_from_device", "from_join", 0);
				}
			});

			changePicLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(1000);
					finish();
					AnalyticsTracker.getInstance(getApplication(), UploadPhotoView.this).trackEvent("Create Account", "upload_photo", "change", 0);


				}
				});
			
		}

		AnalyticsTracker.getInstance(getApplication(), this).trackView("photo_capture");

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_CAT, "onActivityResult() requestCode "+requestCode+" resultCode "+resultCode);
		System.gc();
		// Request 200 is handled as the camera result and request 100 as the gallery result.
		if (requestCode == 200) {
			if (resultCode == RESULT_OK) {
				compressPhoto(photoPath4);
				// The bitmap is loaded no larger than the screen. If it cannot be loaded, the
				// gallery is opened instead of leaving an empty preview.
				Bitmap b = loadBitmapSized(photoPath4, screenWidth, screenHeight, true);
				if (b != null) {
					previewImage.setImageBitmap(b);
				} else {
					showGallery();
				}
			} else {
				// Cancelling either source finishes the activity and logs user_cancelled.
				Log.e(LOG_CAT, "onActivityResult() camera canceled");
				finish();
				AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Photos", "upload_photo", "user_cancelled", 0);
			}
		} else if (requestCode == 100) {

			if (resultCode == RESULT_OK) {
				Log.d(LOG_CAT, "result from gallery");
				Uri uri = data.getData();
				String filename = FileUtils.getPath(this, uri);
				// An unresolvable gallery URI shows a toast and returns, keeping the activity open
				// and any earlier photoPath4.
				if (filename == null ) {
					Toast.makeText(this, getResources().getText(R.string.corrupt_image), Toast.LENGTH_SHORT).show();
					return;
				}

				// When the copy fails, the original gallery file is compressed and used instead.
				// onDestroy then leaves it in place because it lies outside camera_shots.
				String path = copyToCameraShots(filename);
				if (path != null) {
					filename = path;
				}
				compressPhoto(filename);
				photoPath4 = filename;
				Log.d(LOG_CAT, "path "+photoPath4);
				previewImage.setImageBitmap(loadBitmapSized(photoPath4, screenWidth, screenHeight, true));
			} else {
				Log.e(LOG_CAT, "onActivityResult() gallery canceled");
				finish();
				AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Photos", "upload_photo", "user_cancelled", 0);
			}
		}
	}
	
	/**
	 * Copies the file into the camera_shots folder under the same file name. Example: a/b/img1.jpg
	 * becomes <camera_shots dir>/img1.jpg. Returns the new path, or null if copyFile reports
	 * failure or anything throws.
	 */
	private String copyToCameraShots(String originPath) {
		try {
			String[] s = originPath.split("/");
			if (s.length > 0) {
				
				String filename = s[s.length-1];
				
				File source = new File(originPath);
				String dest = ExternalStorageUtils.getExternalFile("/camera_shots/").getAbsolutePath()+"/"+filename;
				File destFile = new File(dest);
				
				Log.d(LOG_CAT, "destination "+dest);
				if (copyFile(source, destFile)) {
					return dest;
				} else {
					Log.e(LOG_CAT, "copy file over failed!");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// In return-path mode the caller receives the file, so it is kept; otherwise only copies
		// under /camera_shots/ are removed.
		if (!returnPath) {
			// clean up file
			if (photoPath4 != null) {
				if (photoPath4.contains("/camera_shots/")) {
					File f = new File(photoPath4);
					f.delete();
				}
			}
		}
		
		System.gc();
	}
	
}
