/*
 * Records a video with the device camera through MediaRecorder, or takes one picked from the
 * gallery, shows a thumbnail of it, and then either hands its file path back to the caller or
 * uploads it with a progress dialog. onCreate wires the buttons and runs checkPermissions, which
 * asks for whichever of camera, storage and audio access is missing and, once nothing is missing,
 * prepares the recorder and shows any existing preview. The SurfaceHolder callbacks own the
 * camera: surfaceCreated opens it and starts the preview, surfaceChanged restarts the preview and
 * prepares the recorder, and surfaceDestroyed stops and releases both. The record button toggles
 * between starting the prepared recorder and stopping it, after which the camera is relocked and a
 * fresh recorder is prepared for the next take. The recording flag, the camera, the recorder,
 * outputPath and videoPath are shared by all these paths.
 */
package com.sellalin.playboytvchat.user_managment.media.upload;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sellalin.common.http.UploadProgressListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.camera.utils.CameraHelper;
import com.sellalin.playboytvchat.camera.utils.CameraUtils;
import com.sellalin.playboytvchat.camera.utils.CameraView;
import com.sellalin.playboytvchat.camera.utils.PathListener;
import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.permission.PermissionUtil;
import com.sellalin.playboytvchat.permission.StateListener;
import com.sellalin.playboytvchat.ui.menu.ConfirmDialog;
import com.sellalin.playboytvchat.utils.ActivityTracker;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.ExternalStorageUtils;
import com.sellalin.playboytvchat.utils.FileUtils;
import com.sellalin.playboytvchat.utils.PreferencesHelper;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity whose upload calls (uploadVideo, doUpload) and permission request methods are
 * inherited; it is also the callback for its own preview surface, for upload progress and for the
 * ConfirmDialogs that checkPermissions opens.
 */
public class CameraVideoUpload extends BaseVideoView implements SurfaceHolder.Callback, UploadProgressListener, PathListener, ConfirmDialog.ConfirmDialogCallback
{
	/**
	 * Content URI returned by the gallery picker; videoPath is derived from it.
	 */
	private Uri videoUri;
	/**
	 * The file that is previewed, then uploaded or returned. It is set from outputPath when a
	 * recording starts, or from the gallery result. While it is null, showPreview changes nothing.
	 */
	private String videoPath=null;
	// The path of the file being recorded
	private String outputPath = null;
	// The button to record/stop recording the video
	private ImageView recordButton;
	/**
	 * Thumbnail of videoPath, made visible by showPreview in place of the live preview surface.
	 */
	private ImageView previewImage;
	/**
	 * Overlay on the thumbnail; its click listener plays videoPath.
	 */
	private ImageView playButton;

	/**
	 * Same view id as recordButton, so its image and click listener switch from record/stop to
	 * upload once showPreview finds a thumbnail.
	 */
	private ImageView sendButton;
	// The button to choose a video from the gallery
	private ImageView albumButton;
	///The button to switch from front camera to back camera
	private ImageView switchAngleButton;
	
	/**
	 * Shows the elapsed recording time; it restarts from zero on each start.
	 */
	private Chronometer chronometer;

	
	private CameraHelper cameraHelper;

	/**
	 * Rebuilt by every prepareRecorder call, which releases the previous instance first; also
	 * released in surfaceDestroyed.
	 */
	private MediaRecorder mediaRecorder;
	private SurfaceView previewSurface;
	/**
	 * Has this activity registered as its callback, so the camera's lifecycle follows the
	 * surface's.
	 */
	private SurfaceHolder surfaceHolder;
	private CameraView cameraView;
	// Whether we're recording now
	private boolean recording = false;
	// Whether the camera is used for the preview and the recording
	private boolean useCamera= true;
	
	/**
	 * True while the camera preview runs. surfaceChanged uses it to decide whether to stop the
	 * preview before restarting it, and surfaceDestroyed clears it.
	 */
	private boolean previewing = false;
	//Which quality should be set for the video
	private CamcorderProfile camcorderProfile;
	//Which camera should be used
	private int cameraId;
	//Whether the device has front camera
	private boolean frontCameraSupported = false;
	// Camera resource
	private Camera camera;
	
	/**
	 * From the RETURN_PATH extra: when true, the send button returns videoPath to the caller as
	 * the PATH extra instead of uploading it.
	 */
	private boolean returnPath;
	private ProgressBar uploadProgressBar;
	/**
	 * Created anew by each showUploadProgress call and dismissed in onUploadSucceeded.
	 */
	private Dialog uploadDialog;
	
	/**
	 * From the DATA extra; a non-empty value sends the upload to this URL through doUpload instead
	 * of uploadVideo.
	 */
	private String customUrl;
	
	/**
	 * Whether external storage was mounted when initPreviewSurface ran.
	 */
	Boolean sdCardMounted;
	SimpleDateFormat dateFormat;
    String timestamp;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prepareWindow();
        Log.d("CameraVideoUpload", "onCreate ");
        // When relaunchIfDead returns true, the rest of setup is skipped, so this instance gets no
        // layout, views or listeners.
        if(relaunchIfDead())return;
        //To avoid display sleep
        this.getWindow().addFlags((WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        setContentView(R.layout.camera_video_upload);
        ActivityTracker.getInstance().register(this);
        // Through extras, the caller chooses whether it gets back a path or an upload, and which
        // URL the upload goes to.
        returnPath = getIntent().getBooleanExtra("RETURN_PATH", false);
        customUrl = getIntent().getStringExtra("DATA");
        Log.e("CameraVideoUpload", "Return file: "+returnPath+"\nCustomUrl: "+customUrl);
        //set the views
        switchAngleButton = (ImageView) findViewById(R.id.camera_media_btn_switch_angle);
        previewImage = (ImageView) findViewById(R.id.camera_media_gallery_preview);
        playButton = (ImageView)findViewById(R.id.camera_media_gallery_preview_play);
        sendButton = (ImageView)findViewById(R.id.camera_media_btn_send);        
        chronometer = (Chronometer)findViewById(R.id.camera_video_upload_text_chronometer);
        
        cameraView =  new CameraView(this);
      //set that class to be a listener of the cameraHelper
        cameraHelper = new CameraHelper(this);
        cameraHelper.setPathListener(this);
        
      //Get the camera to use from the local data
        cameraId = MediaCache.getInstance().getSampleSize();
        frontCameraSupported = CameraUtils.hasFrontCamera(this);
        Log.i("CameraVideoUpload", "Supports Front Camera: "+frontCameraSupported);
        if(!frontCameraSupported){
            //No front camera then use the back one
        	cameraId = 0;
        }
        // Runs after cameraId is final, since it looks up a profile for that camera. It also runs
        // before checkPermissions, whose prepareRecorder uses the surfaceHolder set here.
        initPreviewSurface();
       
       
        
        //Check the camera app and storage permissions
        checkPermissions();
       
        
       ActivityTracker.getInstance().register(this);
        // The same view as sendButton. This listener stays in place until showPreview replaces it
        // with the upload listener.
        recordButton = (ImageView)findViewById(R.id.camera_media_btn_send);
        
        //When the record button is clicked we check its first state 
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Stop branch: the recorder is stopped, the camera is relocked, a new recorder is
                // prepared for the next take, and then the preview of the file just finished is
                // shown.
                if(recording){
                    //If already recording we need to stop the recording
                    Log.d("CameraVideoUpload", "Stop recording");
                    try
                    {
                        // stop() throws when no valid data was recorded; the exception is only
                        // logged, and the steps below still run.
                        mediaRecorder.stop();
                        stopTimer();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    //Reconnect the camera so the preview works again
                    if(useCamera && camera!=null){
                    try
                    {
                        	// The recorder used the unlocked camera; reconnect takes the lock back
                        	// so this activity can drive the preview again.
                        	camera.reconnect();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    }
                    recording = false;
                	// prepareRecorder picks a new timestamped outputPath, while videoPath keeps
                	// the file just recorded, so showPreview still shows that one.
                	prepareRecorder();
                	
                	showPreview();
                    AnalyticsTracker.getInstance(getApplication(), CameraVideoUpload.this).trackEvent("Upload Video", "upload_video", "stop_recording", 0);
                } else {
                	
                	 
                    //Start the recording
                    Log.d("CameraVideoUpload", "Start recording");
                    
                    try
                    {
                    	
                    //We start the recording here after we prepare it
                                             
                        mediaRecorder.start();
                        recording = true;
                        //Start counting the recording time                      
                        startTimer();
                        //Set the local filename for the video for later use
                        videoPath  = outputPath;
                        
                        sendButton.setImageResource(R.drawable.btn_stop_video_clip);
                        AnalyticsTracker.getInstance(getApplication(), CameraVideoUpload.this).trackEvent("Upload Video", "upload_video", "start_recording", 0);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        
      //Hide the switch button
        switchAngleButton.setVisibility(View.GONE);
        if (!frontCameraSupported) {
            switchAngleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    switchCamera();         
                    
                    AnalyticsTracker.getInstance(getApplication(), CameraVideoUpload.this).trackEvent("Upload Photos", "video_capture_capture_switch_camera", "", 0);
                }
            });
        }
        // The gallery route ends in onActivityResult with request code 1.
        albumButton = (ImageView)findViewById(R.id.camera_media_btn_device_album);
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	pickVideoFromGallery();
            	AnalyticsTracker.getInstance(getApplication(), CameraVideoUpload.this).trackEvent("Upload Photos", "video_capture_switch_albums", "", 0);                    
               }        });
        
        ((ImageView)findViewById(R.id.camera_media_btn_close)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				AnalyticsTracker.getInstance(getApplication(), CameraVideoUpload.this).trackEvent("Send Messages", "video_capture", "user_cancelled", 0);
			}
		});
        AnalyticsTracker.getInstance(getApplication(), this).trackView("video_capture");
    }

    
	

	/**
	 * Stops an active recording from outside the button, for example when the recorder reports its
	 * size limit, and does nothing unless recording. Unlike the button path, it re-runs
	 * checkPermissions, which prepares a new recorder and shows the preview only when no
	 * permission is missing.
	 */
	private void stopRecording(){
		Log.i("CameraVideoUpload", "stopRecording");
		if(!recording){
			return;
		}
		 //We are recording:	
		 try
         {
             mediaRecorder.stop();
             stopTimer();
         } catch (Exception e)
         {
             e.printStackTrace();
         }
         
         //Reconnect the camera so the preview works again
         if(useCamera && camera != null){
         try
         {
             	camera.reconnect();
         } catch (IOException e)
         {
             e.printStackTrace();
         }
         }
         recording = false;
         checkPermissions();
         AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Video", "upload_video", "stop_recording", 0);
	}

	/**
	 * Checks the camera, storage and audio permissions
	 */
	private void checkPermissions() {
		  //Check Permissions
        boolean cameraPermission = PermissionUtil.INSTANCE.needsCameraPermission(this);
        boolean externalPermission = PermissionUtil.INSTANCE.needsStoragePermission(this);
        boolean audioPermission = PermissionUtil.INSTANCE.needsAudioPermission(this);
        
        // Combinations are tested from the widest down: all three, then camera+storage,
        // camera+audio and audio+storage, then each alone. The first match wins, so with camera
        // and audio missing and storage granted, requestCameraAudioPermission runs.
        if (cameraPermission && externalPermission && audioPermission)
        {
        	requestCameraAudioStoragePermission();
        } else if (cameraPermission && externalPermission)
        {
        	requestCameraStoragePermission();
        } else if (cameraPermission && audioPermission)
        {
        	requestCameraAudioPermission();

        }else if (audioPermission && externalPermission)
        {
        	requestAudioStoragePermission();
        }
        else if (cameraPermission)
        {
            // For a single missing permission, PermissionUtil reports the state through
            // StateListener. onShow asks directly, onHide shows an explanation dialog with a grant
            // button, onEnable shows a dialog pointing to settings, and onDisable only logs.
            PermissionUtil.INSTANCE.requestCameraPermission(this, new StateListener() {
				
				@Override
				public void onShow() {
					 Log.e("CameraVideoUpload", "Camera:onNeedPermission");
					 requestCameraPermission();
					 
				}
				
				@Override
				public void onHide() {
					Log.e("CameraVideoUpload", "Camera:onPermissionPreviouslyDenied");
					// Dialog ids are matched in onConfirm and onCancel: 36 is the camera
					// explanation and 37, below, the camera settings prompt.
					final ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(36);
					 builder.setTitle(getString(R.string.camera)).setMessage(getString(R.string.camera_permission_explained)).setPositiveText(getString(R.string.grant)).setNegativeText(getString(R.string.close));

					 new ConfirmDialog(builder, CameraVideoUpload.this).show(CameraVideoUpload.this);
					
				}
				
				@Override
				public void onEnable() {
					Log.e("CameraVideoUpload", "Camera:onPermissionDisabled");
					   final ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(37);
					   builder.setTitle(getString(R.string.camera)).setMessage(getString(R.string.camera_permission_go_to_settings)).setPositiveText(getString(R.string.settings)).setNegativeText(getString(R.string.close));

					   new ConfirmDialog(builder, CameraVideoUpload.this).show(CameraVideoUpload.this);
				}
				
				@Override
				public void onDisable() {
					Log.e("CameraVideoUpload", "Camera:onPermissionGranted");
					
				}
			});
          
        }else if (audioPermission)
        {
        	
        	PermissionUtil.INSTANCE.requestAudioPermission(this, new StateListener() {
				
				@Override
				public void onShow() {
					Log.e("CameraVideoUpload", "RecordAudio:onNeedPermission");
					requestAudioPermission();
				}
				
				@Override
				public void onHide() {
					Log.e("CameraVideoUpload", "RecordAudio:onPermissionPreviouslyDenied");
					 // 41 is the audio explanation and 40, below, the audio settings prompt.
					 final ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(41);
					 builder.setTitle(getString(R.string.camera)).setMessage(getString(R.string.record_audio_permission_explained)).setPositiveText(getString(R.string.grant)).setNegativeText(getString(R.string.close));

					 new ConfirmDialog(builder, CameraVideoUpload.this).show(CameraVideoUpload.this);
				}
				
				@Override
				public void onEnable() {
					Log.e("CameraVideoUpload", "RecordAudio:onPermissionDisabled");
				   final ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(40);
				   builder.setTitle(getString(R.string.camera)).setMessage(getString(R.string.record_audio_permission_go_to_settings)).setPositiveText(getString(R.string.settings)).setNegativeText(getString(R.string.close));

				   new ConfirmDialog(builder, CameraVideoUpload.this).show(CameraVideoUpload.this);
				}
				
				@Override
				public void onDisable() {
					Log.e("CameraVideoUpload", "RecordAudio:onPermissionGranted");
				}
			});
        	
		}else if (externalPermission){

			PermissionUtil.INSTANCE.requestStoragePermission(this, new StateListener() {
				
				@Override
				public void onShow() {
					Log.e("CameraVideoUpload", "WriteExternal:onNeedPermission");
							requestStoragePermission();
				}
				
				@Override
				public void onHide() {
					Log.e("CameraVideoUpload", "WriteExternal:onPermissionPreviouslyDenied");
					// 38 is the storage explanation and 39, below, the storage settings prompt.
					final ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(38);
					 builder.setTitle(getString(R.string.camera)).setMessage(getString(R.string.write_external_permission_explained)).setPositiveText(getString(R.string.grant)).setNegativeText(getString(R.string.close));

					 new ConfirmDialog(builder, CameraVideoUpload.this).show(CameraVideoUpload.this);
				}
				
				@Override
				public void onEnable() {
					Log.e("CameraVideoUpload", "WriteExternal:onPermissionDisabled");
					 final ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(39);
					   builder.setTitle(getString(R.string.camera)).setMessage(getString(R.string.write_external_permission_go_to_settings)).setPositiveText(getString(R.string.settings)).setNegativeText(getString(R.string.close));

					   new ConfirmDialog(builder, CameraVideoUpload.this).show(CameraVideoUpload.this);
				}
				
				@Override
				public void onDisable() {
					Log.e("CameraVideoUpload", "WriteExternal:onPermissionGranted");
				}
			});
		}
		
		
		
		else
        {
            //We have all we need
            Log.e("CameraVideoUpload", "We have all permissions");
            // Reached only when no permission is missing. It prepares the recorder and, if
            // videoPath already names a file with a thumbnail, shows it.
            prepareRecorder();
        	showPreview();
        }
	}
    @Override
	public void onConfirm(int dialog) {
		// The explanation dialogs (36, 41, 38) store a flag under the permission's name and ask
		// again. The settings dialogs (37, 40, 39) open this app's settings and close the screen.
		if (dialog == 36) {
			PreferencesHelper.setPreferenceFlag(this, Manifest.permission.CAMERA, true);
            requestCameraPermission();

        } else if (dialog == 37) {
            openAppSettings(this.getPackageName());

            finish();
            
        }else if (dialog == 41) {
			PreferencesHelper.setPreferenceFlag(this, Manifest.permission.RECORD_AUDIO, true);
            requestAudioPermission();

        } else if (dialog == 40) {
            openAppSettings(this.getPackageName());

            finish();
            
        }else if (dialog == 38) {
			PreferencesHelper.setPreferenceFlag(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            requestStoragePermission();

        } else if (dialog == 39) {
            openAppSettings(this.getPackageName());

            finish();
            
        }
		
	}

	@Override
	public void onCancel(int dialog) {
		// Declining any of the six permission dialogs closes the screen; other ids are ignored.
		if (dialog == 36) {
            finish();
        } else if (dialog == 37) {
            finish();

        }else if (dialog == 41) {
            
            finish();
        } else if (dialog == 40) {
            finish();
        }
        else if (dialog == 38) {

            finish();
        } else if (dialog == 39) {
            finish();
        }
		
	}

    public void restartActivity() {
        // Restarts the screen with its own intent. The camera is released first so the new
        // instance can open it, and zero-duration transitions plus FLAG_ACTIVITY_NO_ANIMATION make
        // the swap invisible.
        releaseCameraResources();
        final Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);

    }
    @Override
    public void onCameraPermissionGranted() {
        Log.e("CameraVideoUpload", "onVideoCameraPermissionGranted");
        
        // Recreating runs onCreate again, so checkPermissions can move on to the next missing
        // permission or to recording.
        this.recreate();
    }

    @Override
    public void onCameraPermissionDenied() {
        Log.e("CameraVideoUpload", "onVideoCameraPermissionNotGranted");
        finish();
    }

    @Override
    public void onAudioPermissionGranted() {
        

        // Audio grants go through restartActivity rather than recreate, so the camera is released
        // before the new instance starts.
        restartActivity();
    }

    @Override
    public void onAudioPermissionDenied() {
        finish();
    }

    @Override
    public void onStoragePermissionGranted() {
        

        this.recreate();
    }

    @Override
    public void onStoragePermissionDenied() {
        finish();
    }

    // Release the Camera resources
    @Override
    protected void onDestroy() {
             super.onDestroy();
        Log.d("CameraVideoUpload", "onDestroy" );
        // Frees the camera if the surface callbacks have not already done so; it does nothing when
        // camera is null.
        releaseCameraResources();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 belongs to pickVideoFromGallery. The stop_recording event is tracked for
        // every result, cancelled or not.
        if (requestCode == 1) {
            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Video", "upload_video", "stop_recording", 0);


            if (resultCode == Activity.RESULT_OK) {
                // The picked content URI is turned into a file path. That path replaces any
                // recorded videoPath and is what gets previewed, uploaded or returned.
                videoUri = data.getData();
                videoPath = FileUtils.getPath(this, videoUri);
                Log.e("CameraVideoUpload", "Video filename: " + videoPath);

                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Video", "upload_video", "confirm_upload", 0);

                showPreview();

            }
        }
    }
  
    @Override
    protected void onUploadStarted() {
    	Log.e("CameraVideoUpload", "onVideoUploadStarted");

      	// Views may only be changed on the UI thread, so the dialog is built through
      	// runOnUiThread.
      	runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	
            	showUploadProgress();
            }
        });
	}

	@Override
	protected void onUploadSucceeded() {
		Log.e("CameraVideoUpload", "onVideoUploadFinished");
		// The dialog is dismissed only when it exists; the toast is shown either way.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {

        		if (uploadDialog != null) {
        			uploadDialog.dismiss();
        		}
        		showToast(getString(R.string.video_uploaded), Toast.LENGTH_SHORT);

            }
        });
        
	}
	

	private void startTimer()
	{
		// Setting the base to the current elapsed time makes the display start from zero for each
		// recording.
		chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
	
	}
	private void stopTimer()
	{
		chronometer.stop();
	}

	/**
	 * Shows the preview of the recorded video
	 */
	private void showPreview() {
		Log.d("CameraVideoUpload", "preview set");
        // getVideoThumbnail returns null for a null path or an unreadable file. In that case no
        // view changes, and the send button keeps its record listener.
        Bitmap bmThumbnail = getVideoThumbnail(videoPath);
        if(bmThumbnail != null){
        previewImage.setImageBitmap(bmThumbnail);
       
        previewImage.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        // Hiding the SurfaceView destroys its surface, which runs surfaceDestroyed and releases
        // the recorder and the camera.
        previewSurface.setVisibility(View.GONE);
        Log.d("CameraVideoUpload", "preview set");
        
        //We show the preview icon on the corner and set the onclick method, play the video clicked
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                BaseActivity.playVideo(CameraVideoUpload.this, videoPath, "FILENAME");            
           }        });
      
        sendButton.setImageResource(R.drawable.btn_upload_media);
        //Either return the path to the caller or upload the video
      sendButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v)
          {
        	  
        	    // Returning the path sends PATH with RESULT_OK to the activity that started this
        	    // one; otherwise the file is size-checked and uploaded here.
        	    if (returnPath) {
                    final Intent intent = new Intent();
                    intent.putExtra("PATH", videoPath);
                    setResult(Activity.RESULT_OK,intent);
                
                    finish();
                } else {
               
                   uploadRecordedVideo();
                }
          }
      });
		}  
        
	}
	/**
	 * Initializes the preview surface for the video
	 */
	private void initPreviewSurface() {
        dateFormat = new SimpleDateFormat(
			    "ddMMyyyyhhmmss");
			  timestamp = dateFormat.format(new Date());            
		// Initial high-quality profile for cameraId; prepareRecorder replaces it with the profile
		// it picks.
		camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
		previewSurface = (SurfaceView)findViewById(R.id.preview);
		surfaceHolder = previewSurface.getHolder();
	    // With this activity registered, surfaceCreated, surfaceChanged and surfaceDestroyed drive
	    // the camera.
	    surfaceHolder.addCallback(this);
	  	// Push buffers are needed for camera preview on older platforms; newer ones set this type
	  	// automatically and ignore the call.
	  	surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    sdCardMounted = Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED );
	} 

    // Camera switching is not implemented
    @SuppressLint("NewApi")
	private void switchCamera(){
	}
    /**
     * Prepares the media recorder to use
     */
    private void prepareRecorder() {
    	Log.i("CameraVideoUpload", "prepareRecorder: "+cameraId);
    	// The old instance is released first, freeing its resources before a new recorder takes
    	// over the camera.
    	if (mediaRecorder != null) {
    		mediaRecorder.release();
    	}
    	mediaRecorder = new MediaRecorder();
    	mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
  
    	// Without a camera, the recorder is set up from the default sources alone.
    	if(useCamera && camera != null){
    //The camera must be unlocked before it is handed to the media recorder
       		 try
           {
           	// unlock lets the recorder use the camera. If it fails, an error is shown and the
           	// screen closes before anything else is configured.
           	camera.unlock();
           	
           } catch (Throwable e)
           {
               e.printStackTrace();
               showToast(getString(R.string.camera_open_error), Toast.LENGTH_SHORT);
               finish();
               return;
           }  
           mediaRecorder.setCamera(camera);
            
		}
		// Call order matters here: setCamera before the sources, the sources before setProfile,
		// and setOutputFile before prepare. Any failure in this block is only logged, leaving a
		// recorder that prepare or start may reject.
		try {
	        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
	        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
	        mediaRecorder.setMaxFileSize(BaseVideoView.MAX_VIDEO_BYTES); 
	        // When the file reaches MAX_VIDEO_BYTES, the recorder reports it here and
	        // stopRecording ends the take.
	        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
	        {
	            @Override
	            public void onInfo(MediaRecorder mr, int what, int extra)
	            {
	                Log.i("CameraVideoUpload", "MediaRecorder:onInfo "+what);
	               if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
	            	   stopRecording();
	            	  
	               }
	            }
	        });
	        
	        // Lower profiles are preferred: CIF if the camera has it, else 480p, else 720p, else
	        // the highest. A camera that offers 480p and 720p but no CIF records at 480p.
	        if(CamcorderProfile.hasProfile(cameraId,CamcorderProfile.QUALITY_CIF)){
	            camcorderProfile = CamcorderProfile.get(cameraId,CamcorderProfile.QUALITY_CIF); 
	            Log.e("CameraVideoUpload", "Quality CIF");
	           
	        }else if(CamcorderProfile.hasProfile(cameraId,CamcorderProfile.QUALITY_480P)){
	            camcorderProfile = CamcorderProfile.get(cameraId,CamcorderProfile.QUALITY_480P); 
	            Log.e("CameraVideoUpload", "Quality 480");
	        }else if(CamcorderProfile.hasProfile(cameraId,CamcorderProfile.QUALITY_720P)){
	            camcorderProfile = CamcorderProfile.get(cameraId,CamcorderProfile.QUALITY_720P);            
	            Log.e("CameraVideoUpload", "Quality 720");
	        }else {
	            camcorderProfile = CamcorderProfile.get(cameraId,CamcorderProfile.QUALITY_HIGH);
	            Log.e("CameraVideoUpload", "Quality HIGH");
	        }
	        mediaRecorder.setProfile(camcorderProfile); 
	        // The hint is stored in the output file so players rotate the video. Index 1 gets 270
	        // degrees; every other index gets 90.
	        if(cameraId == 1)
	        mediaRecorder.setOrientationHint(270);
	        else{
	        	 mediaRecorder.setOrientationHint(90);
	        }
       } catch (Exception e) {
        e.printStackTrace();
       }
		File folder;
		try {
            folder = ExternalStorageUtils.getOrCreateExternalDir(getString(R.string.sdcard_directory_path) + "/video_shots/");

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("CameraVideoUpload", "Couldnt access store file for the video");
			// Without a folder, no output file is set and prepare is skipped. The recorder then
			// cannot start, and outputPath keeps its previous value.
			return;
	    }
		
		// The name is a fixed prefix plus a ddMMyyyyHHmmss timestamp, so two prepares within the
		// same second produce the same file name.
		outputPath = folder.getAbsolutePath()+"/exampleappVideo"+new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date())+".mp4";
		mediaRecorder.setOutputFile(outputPath);
		Log.i("CameraVideoUpload", "Output file set: "+outputPath);
        try
        {
            // prepare failures are only logged; a later start() then throws, and the button path
            // catches that.
            mediaRecorder.prepare();
        } catch (IllegalStateException e1)
        {
            e1.printStackTrace();
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }
    }
    
 


	@Override
	public void onUploadProgress(final int progress) {
		
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Progress that arrives before showUploadProgress has created the bar is dropped.
            	if (uploadProgressBar != null) {
            		int value = progress;
            		// Values are clamped in this order: above 100 shows 100, exactly 100 shows 95,
            		// 91 to 99 show 90, and 90 or less pass unchanged. For example, 97 shows 90
            		// and 100 shows 95.
            		if (value>100) 
            			value = 100;
            		else
            		if (value == 100)
            			value = 95;
            		else 
            		if (value>90)
            			value = 90;
                
            		uploadProgressBar.setProgress(value);
            	}
            }
        });
		
	}
	@Override
	public void onPathChosen(String path) {
		
	}
    
    
	private void releaseCamera() {
	    if (camera != null) {
	        camera.release();
	        camera = null;
	    }
	}
	@SuppressLint("NewApi")
	private Camera openCamera(){
		
		// Any held camera is released first, since Camera.open fails while this process still
		// holds the device.
		releaseCamera();
		//Check if there is only one camera
		if(Camera.getNumberOfCameras()<=1){
			switchAngleButton.setVisibility(View.GONE);
		}
		
		Camera instance = null;
		try {
			// When the chosen index yields null or throws, Camera.open() is tried, which opens the
			// first back-facing camera. If both fail, null is returned.
			instance = Camera.open(cameraId);
			if(instance == null){
				instance = Camera.open();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				instance =Camera.open();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return instance;
	    
	}

	private void releaseCameraResources() {
	    if (camera != null) {
	        camera.release();
	        camera = null;
	    }
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i("CameraVideoUpload", "surface created");
		if(useCamera){
		camera = openCamera(); 
		if (camera != null) {   	
	    	// Rotates the preview 90 degrees clockwise before it starts.
	    	camera.setDisplayOrientation(90);
            // Exceptions here are only logged; any other Throwable shows an error and closes the
            // screen.
            try
            {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                previewing = true;
            } catch (Exception e2)
            {
                e2.printStackTrace();
            } catch (Throwable e){
                Log.e("CameraVideoUpload", "RuntimeException");
            	e.printStackTrace();
            	showToast(getString(R.string.camera_open_error), Toast.LENGTH_SHORT);
                finish();
            	
            }
        }
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.e("CameraVideoUpload", "surface change");
		//We start the camera preview here and initialize the media recorder
		if(!recording &&useCamera){
			
			//Restart the preview on the changed surface
            if (previewing) {
            	camera.stopPreview();
            }
            try
            {
                if (camera != null) {
                	camera.setPreviewDisplay(holder);
                    camera.startPreview();
                    previewing = true;
                } else {
                	  Log.e("CameraVideoUpload", "surfaceChanged:Camera is NULL");
                }
             
            } catch (IOException e2)
            {
                e2.printStackTrace();
                
            } catch (Throwable e)
            {
                e.printStackTrace();
                showToast(getString(R.string.camera_open_error), Toast.LENGTH_LONG);
                finish();
                return;
            }
			
			// A fresh recorder is prepared each time the surface changes, including its first
			// appearance after surfaceCreated, once the preview runs on the new surface.
			prepareRecorder();
		}
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.e("CameraVideoUpload", "surface destroyed");
		// An active recording is stopped before release so the file is closed. The camera is
		// released here too and opened again in surfaceCreated.
		if (recording) {
			try {
				mediaRecorder.stop();
				recording = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//Release the media recorder when the surface is destroyed
		mediaRecorder.release();
		
		// Clearing previewing keeps surfaceChanged from stopping a preview on a released camera;
		// both are rebuilt when the surface returns.
		if(useCamera)
		{previewing = false;
		releaseCamera();
		
		}
		
	}
	
    /**
     * Uploads the recorded video to the server
     */
    private void uploadRecordedVideo(){
    	InputStream videoStream;
		try {
			File videoFile = new File(videoPath);
			//Check if the file is not larger than the allowed file size
			if(videoFile.length()<=BaseVideoView.MAX_VIDEO_BYTES){
				// Opened through the content resolver with a file URI; the stream and the path
				// both go to the upload call.
				videoStream = getContentResolver().openInputStream(Uri.fromFile((videoFile)));
				// The custom URL counts only when non-empty; otherwise uploadVideo handles the
				// upload.
				if (customUrl != null && customUrl.length() > 0)
					doUpload(customUrl, videoStream, videoPath, true);
				else
					uploadVideo(videoStream, videoPath, true);
				// Tracked as soon as the upload call returns without a FileNotFoundException.
				AnalyticsTracker.getInstance(getApplication(), CameraVideoUpload.this).trackEvent("video_capture", "upload_video", "successful", 0);

        	}else{
        		
        		Toast.makeText(CameraVideoUpload.this, CameraVideoUpload.this.getResources().getString(R.string.video_too_large), Toast.LENGTH_LONG).show();
        		finish();
        	}
		} catch (FileNotFoundException e) {
			// The file could not be opened, nothing is uploaded
			e.printStackTrace();
			showToast(getString(R.string.corrupt_video), Toast.LENGTH_LONG);
		}
    }
    
    /**
     * Picks a video from the gallery
     */
    private void pickVideoFromGallery()
	{
		AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Video", "upload_video", "upload_from_device", 0);

		try
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("video/*");
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e)
		{
		    // With no app to handle the request, the screen shows a message and closes.
		    showToast(getString(R.string.camera_support_not_available), Toast.LENGTH_LONG);
			finish();
		} catch (Exception e)
		{
			Log.e("CameraVideoUpload", "Error launching the gallery");
			e.printStackTrace();
			finish();
		}
	}
   
    /**
     * Display upload progress dialog
     */
    private void showUploadProgress()
	{
		// A new dialog is built on every call. onUploadSucceeded dismisses the latest one, and
		// onUploadProgress writes to its bar, whose scale runs from 0 to 100.
		uploadDialog = new Dialog(this, R.style.Theme_CustomDialogTheme);
        uploadDialog.setContentView(R.layout.upload_progress);

        uploadProgressBar = (ProgressBar) uploadDialog.findViewById(R.id.upload_progress_bar);
        uploadProgressBar.setMax(100);
        uploadProgressBar.setProgress(0);
        
        uploadDialog.show();
	}
    /**
     * Get Thumbnail of the video from the file path
     *
     * @param filePath
     * @return bitmap of the video thumbnail or null if failed
     */
    public static Bitmap getVideoThumbnail(final String filePath) {
    	Log.i("CameraVideoUpload", "getVideoThumbnail: "+filePath);
        if(null == filePath) return null;
        Bitmap bitmap = null;
        // The ThumbnailUtils route is tried first. The reflection route below runs only when it
        // gives null, or on platforms before FROYO.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
                    MediaStore.Video.Thumbnails.MINI_KIND);
            if(bitmap!=null)return bitmap;
            Log.e("CameraVideoUpload", "getVideoThumbnail: bitmap is NULL");
        }

        Class<?> clazz = null;
        Object instance = null;
        
        try {
            clazz = Class.forName("android.media.MediaMetadataRetriever");
            instance = clazz.newInstance();

            Method method = clazz.getMethod("setDataSource", String.class);
            method.invoke(instance, filePath);

            // The method name changes between API Level 9 and 10.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
                bitmap = (Bitmap) clazz.getMethod("captureFrame").invoke(instance);
            } else {
                // Newer platforms first try the embedded picture, decoded from its bytes, and fall
                // back to getFrameAtTime called with no arguments.
                byte[] data = (byte[]) clazz.getMethod("getEmbeddedPicture").invoke(instance);
                if(data != null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                }
                if(bitmap == null) bitmap = (Bitmap) clazz.getMethod("getFrameAtTime").invoke(instance);
            }
        } catch (Exception e) {
            // Fall through and return whatever was captured so far
        } finally {
            // The retriever is released whether or not a frame was found; errors from release are
            // ignored.
            try {
                if(instance != null) {
                    clazz.getMethod("release").invoke(instance);
                }
            } catch (Exception ignored) {
            }
        }
        // Null when every route failed.
        return bitmap;
    }


}
