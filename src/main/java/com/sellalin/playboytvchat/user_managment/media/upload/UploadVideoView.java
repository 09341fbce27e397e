/*
 * Records a video or picks one from a content provider, then either returns its URI to the caller
 * or uploads it after a size check. onCreate launches the capture or the picker, and
 * onActivityResult stores the returned URI in selectedVideoUri. The confirm dialog resolves that
 * URI to a file path, compares the file length with BaseVideoView.MAX_VIDEO_BYTES, and calls
 * uploadVideo with a stream from the content resolver. The upload callbacks run on the UI thread:
 * the start callback creates the progress dialog, the progress callback moves its bar, and the
 * success callback dismisses it and shows a toast.
 */
package com.sellalin.playboytvchat.user_managment.media.upload;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.http.UploadProgressListener;
import com.sellalin.playboytvchat.utils.ActivityTracker;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.FileUtils;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class UploadVideoView extends BaseVideoView implements UploadProgressListener {
	private static final String LOG_CAT = "UploadVideoView";
    
	/**
	 * Bar inside progressDialog3. It stays null until showUploadProgressDialog runs, so earlier
	 * progress updates are dropped.
	 */
	private ProgressBar uploadProgressBar;
    /**
     * URI from the last successful capture or pick; the upload button reads it again.
     */
    private Uri selectedVideoUri = null;
    private boolean returnPath = false;
    
    private Dialog progressDialog3;

    
    private String analyticsAction = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prepareWindow();
        
        Log.d(LOG_CAT, "onCreate ");
        
        if (relaunchIfDead()) return;
        
        setContentView(R.layout.audio_record);
        ActivityTracker.getInstance().register(this);
        hideView(R.id.header_ic_drawer, false);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.header_title), 1);
        
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        // Extras are required. A missing LAUNCHCAMERA key reads as false and opens the picker.
        boolean isCamera = extras.getBoolean("LAUNCHCAMERA");
        
        
        analyticsAction = getIntent().getStringExtra("EXTRA_ANALYTICS_ACTION");
        if (analyticsAction == null) {
        	analyticsAction = "upload_video";
        }
        
        String analyticsLabel = getIntent().getStringExtra("EXTRA_ANALYTICS_LABEL");
        if (analyticsLabel == null) {
        	analyticsLabel = "from";
        }
        
        // check if we should return the path
        returnPath = false;
        // returnPath is set before the capture or picker is launched.
        if (extras.containsKey("RETURNPATH")) {
        	returnPath = extras.getBoolean("RETURNPATH");
        }

        
        if (isCamera) {
        	launchCamera();
        } else {
        	launchGalleryPicker();
        }
        
        AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Video", analyticsAction, analyticsLabel, 0);
		AnalyticsTracker.getInstance(getApplication(), this).trackView("video_capture");
    }
    
    @Override
    public void onBackPressed() {
    	// The cancel event is logged after super has already started finishing the activity.
    	super.onBackPressed();
    	AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Video", "upload_video", "user_cancelled", 0);
    }
    
    private void launchCamera() {
		AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Video", "upload_video", "start_recording", 0);
    	// Request code 1 is the capture. When no app handles it, a toast explains and the activity
    	// finishes; any other launch error is logged and also finishes.
    	try {
            Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            startActivityForResult(i, 1);
		} catch (ActivityNotFoundException anfe) {
			showToast(getString(R.string.camera_support_not_available), Toast.LENGTH_LONG);
			finish();
    	} catch (Exception e) {
    		Log.e(LOG_CAT, "Error launching the gallery");
    		e.printStackTrace();
    		finish();
    	}
    }
    
    private void launchGalleryPicker() {
		AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Video", "upload_video", "upload_from_device", 0);
    	// Request code 2 is the picker, with the same failure handling as launchCamera.
    	try {
    		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    		intent.setType("video/*");
    		startActivityForResult(intent, 2);
		} catch (ActivityNotFoundException anfe) {
			showToast(getString(R.string.camera_support_not_available), Toast.LENGTH_LONG);
			finish();
    		
    	} catch (Exception e) {
    		Log.e(LOG_CAT, "Error launching the gallery");
    		e.printStackTrace();
    		finish();
    	}
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1 ||
        	requestCode == 2 ) {
    		// stop_recording is logged for both request codes, whether or not the result is OK.
    		AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Video", "upload_video", "stop_recording", 0);

            // Make sure the request was successful
            if (resultCode == RESULT_OK && data != null) {
                
                selectedVideoUri = data.getData();
                // A missing URI shows a toast but leaves the activity open with no dialog.
                if(selectedVideoUri != null) {
                    // filename may be null here; it is only shown as the dialog message.
                    String filename = FileUtils.getPath(this, selectedVideoUri);
                    Log.d(LOG_CAT, "filename: " + filename);
            		AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Video", "upload_video", "confirm_upload", 0);
            		
            		if (!returnPath ) {
	                    showUploadConfirmDialog(filename);
            		} else {
            			Intent intent = new Intent();
            			intent.putExtra("PATH", selectedVideoUri.toString());
            			setResult(RESULT_OK, intent);
            			finish();

            		}
                } else {
                    Log.e(LOG_CAT, "Uri is null");
                    showToast(getString(R.string.corrupt_video), Toast.LENGTH_LONG);
                }
            } else {
            	finish();
            }
        }
    }


	/**
	 * The upload button resolves the path again from selectedVideoUri. A null path is turned into
	 * a FileNotFoundException, so it gets the same toast-and-finish handling as the catch below.
	 */
	private void showUploadConfirmDialog(String filename) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(filename);
		alertDialog.setButton2(getResources().getText(R.string.upload_video), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					
					String filename = FileUtils.getPath(UploadVideoView.this, selectedVideoUri);
					if (filename == null) {
						throw new FileNotFoundException("Unresolved video path");
					}
					Log.d(LOG_CAT, filename);
					
					File mFile = new File(filename);
					// File.length returns 0 for a file that does not exist, so such a path passes
					// the check. A file exactly MAX_VIDEO_BYTES long is still accepted.
					long size = mFile.length();
					if (size <= BaseVideoView.MAX_VIDEO_BYTES) {
						InputStream fis = getContentResolver().openInputStream(selectedVideoUri);
						// The bytes come from the content resolver stream, while the path only
						// names the upload.
						uploadVideo(fis, filename, true);
		        		// This event is logged as soon as uploadVideo returns, not from a
		        		// completion callback.
		        		AnalyticsTracker.getInstance(getApplication(), UploadVideoView.this).trackEvent("video_capture", "upload_video", "successful", 0);
					} else {
						Toast.makeText(UploadVideoView.this, UploadVideoView.this.getResources().getString(R.string.video_too_large), Toast.LENGTH_LONG).show();
						finish();
					}
				} catch (FileNotFoundException e) {
					Log.e(LOG_CAT, "Error opening the video", e);
					showToast(getString(R.string.corrupt_video), Toast.LENGTH_LONG);
					finish();
				}
				dialog.dismiss();
			}
		});
		// Backing out of the dialog finishes the activity.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		alertDialog.show();
	}
	
	
	
	@Override
	protected void onUploadStarted() {
		Log.e(LOG_CAT, "onVideoUploadStarted");
		// runOnUiThread runs the task at once when already on the UI thread and posts it
		// otherwise, so the dialog is always created there.
		runOnUiThread(new Runnable() {
	
			@Override
			public void run() {
				showUploadProgressDialog();
			}
		});
	}

	@Override
	protected void onUploadSucceeded() {
		Log.e(LOG_CAT, "onVideoUploadFinished");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog may not exist if the start callback never ran.
				if( progressDialog3 != null) {
					progressDialog3.dismiss();
				}
				// The activity stays open after the success toast.
				showToast(getString(R.string.video_uploaded), Toast.LENGTH_SHORT);
			}
        });
	}

	@Override
	public void onUploadProgress(final int progress) {
		Log.e(LOG_CAT, "onUploadProgress "+progress);
		runOnUiThread(new Runnable() {
	
			@Override
			public void run() {
				if (uploadProgressBar != null) {
					// The shown value stays below full until the input passes 100. For example, 50
					// stays 50, 95 becomes 90, exactly 100 shows 95, and 120 shows 100.
					int currentProgress = progress;
					if (currentProgress > 100) {
						currentProgress = 100;
					} else if (currentProgress == 100) {
						currentProgress = 95;
					} else if (currentProgress > 90){
						currentProgress = 90;
					}
					uploadProgressBar.setProgress(currentProgress);
				}
			}
			
		});
	}
	
	private void showUploadProgressDialog(){
		// Each call creates a new dialog and replaces the stored reference, with the bar reset to
		// 0 out of 100.
		progressDialog3 = new Dialog(this,R.style.Theme_CustomDialogTheme);
		progressDialog3.setContentView(R.layout.upload_progress);
		uploadProgressBar = (ProgressBar)progressDialog3.findViewById(R.id.upload_progress_bar);
		uploadProgressBar.setMax(100);
		uploadProgressBar.setProgress(0);
		progressDialog3.show();
	}

}
