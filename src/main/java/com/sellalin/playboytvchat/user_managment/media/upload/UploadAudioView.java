/*
 * Lets the user record or pick an audio clip, then either hands its URI back to the caller or
 * uploads it. onCreate starts a sound recorder or an audio content picker, depending on the launch
 * extras. onActivityResult stores the returned URI in contentUri and does one of two things: when
 * RETURNPATH is set it returns the URI in a "PATH" result extra; otherwise it shows a confirm
 * dialog whose button opens a stream and calls uploadAudio. If the recorder comes back without
 * success, a fallback asks onRegistered for the newest media-store audio entry; onRegistered fills
 * latestAudioPath before showFileUploadDialog reads it. uploadAudio derives a MIME type from the
 * file extension and sends the stream through one of two transaction classes, chosen by screen
 * size.
 */
package com.sellalin.playboytvchat.user_managment.media.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class UploadAudioView extends BaseActivity {
	private static final String LOG_CAT = "UploadAudioView";
    public static final String LAUNCH_RECORDER = "LAUNCHRECORDER";
    public static final int REQUEST_RECORDER = 1;
    public static final int REQUEST_GALLERY = 2;
    
	/**
	 * URI of the latest recording or pick, set in onActivityResult. The confirm dialog's upload
	 * button reads it again, so it must be assigned before that dialog is shown.
	 */
	private Uri contentUri = null;
    /**
     * Set when the recorder activity could not be started; the recorder branch of onActivityResult
     * then returns without trying any fallback.
     */
    private boolean recorderNotFound = false;
    /**
     * Filled by onRegistered from the newest media-store audio row. It is then used both as a URI
     * string and as a file path for the fallback upload.
     */
    private String latestAudioPath = null;
    /**
     * Milliseconds since the epoch, converted in onRegistered from the media store's seconds
     * value.
     */
    private long latestAudioDateAdded = 0;
    /**
     * True when the caller wants the URI back instead of an upload; read from the RETURNPATH
     * extra.
     */
    private boolean returnPath = false;
    
    private String analyticsAction = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When relaunchIfDead reports true the method stops here, before any layout, launch or
        // analytics.
        if (relaunchIfDead()) return;
        
        prepareWindow();
        
        Log.d(LOG_CAT, "onCreate ");
        
        setContentView(R.layout.audio_record);
        hideView(R.id.header_ic_drawer, false);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.header_title), 1);
        
        // check if we should return the path
        returnPath = false;
        Intent i = getIntent();
        // Launch extras are required: with no bundle, getExtras returns null and the containsKey
        // call below throws.
        Bundle extras = i.getExtras();
        if (extras.containsKey("RETURNPATH")) {
        	returnPath = extras.getBoolean("RETURNPATH");
        }
        
        // getBoolean returns false for a missing key, so without LAUNCHRECORDER the audio picker
        // is opened.
        boolean launchRecorder = extras.getBoolean(LAUNCH_RECORDER);
        if (launchRecorder ) {
        	launchRecorder();
        } else {
        	launchGalleryPicker();
        }
        
        
        // Both analytics strings fall back to defaults when their extras are absent, so the event
        // below always gets a non-null action and label.
        analyticsAction = getIntent().getStringExtra("EXTRA_ANALYTICS_ACTION");
        if (analyticsAction == null) {
        	analyticsAction = "upload_audio";
        }
        
        String analyticsLabel = getIntent().getStringExtra("EXTRA_ANALYTICS_LABEL");
        if (analyticsLabel == null) {
        	analyticsLabel = "from";
        }
		AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Audio", analyticsAction, analyticsLabel, 0);
		AnalyticsTracker.getInstance(getApplication(), this).trackView("audio_recorder");
    }
    

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// On a successful recorder result, the returned URI is either resolved to a file path for
    	// the confirm dialog or passed straight back to the caller.
    	if (requestCode == REQUEST_RECORDER) {
    		if (resultCode == RESULT_OK) {
    			if (data != null) {
	    			contentUri = data.getData();
	    			
	    			if (!returnPath) {
		    			String filePath = resolveFilePath(contentUri);
		        
		    			// A null path leaves the activity open with no dialog and no result set.
		    			if (filePath != null) {
		    				Log.d(LOG_CAT, filePath);
		    				showUploadConfirmDialog(filePath);
		    				AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Audio", "record_audio", "stop_recording", 0);
		    				AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Audio", "record_audio", "confirm_upload", 0);
		    			}
	    			} else {
	    				Intent intent = new Intent();
	    				// The URI string, not a resolved file path, goes back in the PATH extra.
	    				intent.putExtra("PATH", contentUri.toString());
	    				setResult(RESULT_OK, intent);
	    				finish();
	    				AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Audio", "record_audio", "stop_recording", 0);
	    				AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Audio", "record_audio", "confirm_upload", 0);
	    			}
    			} else {
    				Log.e(LOG_CAT, "data is NULL!");
    			}
    		} else {

    			// If the recorder never launched there is nothing to fall back to, and the
    			// activity is left as it is.
    			if (recorderNotFound) {
    				return;
    			}
    			// On Samsung devices, fall back to the audio most recently added to the media store
    			boolean checkAudio = false;

    			String manfacturer = "";
    			String release = Build.VERSION.RELEASE;
    			// A release string containing "1.5" skips the whole fallback, and in that case the
    			// activity is not finished either.
    			if (release != null && !release.contains("1.5")) {
    				try {
    					manfacturer = Build.MANUFACTURER;
    					manfacturer = manfacturer.toLowerCase();
    					Log.d(LOG_CAT, manfacturer);
    				} catch (Exception e) {
    				}

    				// The lowercased manufacturer only has to contain the checked substring; the
    				// contains test also covers the exact match.
    				checkAudio = manfacturer.equals("samsung") || manfacturer.contains("samsung");

    				// Short-circuit evaluation means the media store is queried only when the
    				// manufacturer matches. onRegistered must run before the next line because it
    				// is what sets latestAudioPath.
    				if (checkAudio && onRegistered()) {
    					// latestAudioPath is a plain path parsed as a URI, so a PATH returned from
    					// this branch carries that path rather than a content URI.
    					contentUri = Uri.parse(latestAudioPath);
    					
    					if (!returnPath ) {
    						showFileUploadDialog(latestAudioPath);
    					} else {
    	    				Intent intent = new Intent();
    	    				intent.putExtra("PATH", contentUri.toString());
    	    				setResult(RESULT_OK, intent);
    	    				finish();
    	    			}
    				} else {
    					// With no manufacturer match or no recent audio, the activity closes
    					// without a result.
    					finish();
    				}
    			}
    		}
    	} else if (requestCode == REQUEST_GALLERY) {
    		if (resultCode == RESULT_OK) {
    			Log.d(LOG_CAT, "audio gallery view");

    			// The gallery result splits the same way as the recorder branch, but a cancel
    			// simply finishes.
    			contentUri = data.getData();
    			
    			if (!returnPath ) {
	    			String filePath = resolveFilePath(contentUri);
	    			if(filePath != null) {
	    				Log.d(LOG_CAT, ""+filePath);
	    				showUploadConfirmDialog(filePath);
	    			}
    			} else {
    				Intent intent = new Intent();
    				intent.putExtra("PATH", contentUri.toString());
    				setResult(RESULT_OK, intent);
    				finish();
    			}
    		} else {
    			finish();
    		}
    	}
    }
    
    /**
     * @return true if the latest audio in the media store was added less than a minute ago
     */
    private boolean onRegistered() {
    	// if current_time - date_of_new_audio < 1 min, return true
    	boolean justAdded = false;
    	Cursor cursor = null;
    	try {
    		// A null projection returns every column. Sorting by _ID ascending makes the last row
    		// the entry with the highest id.
    		cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media._ID);
		
    		// On an empty table moveToLast fails and the getString below throws, which the catch
    		// turns into a false result.
    		cursor.moveToLast();
		
    		// The path is read from column 1 of the full projection, by position rather than by
    		// name.
    		latestAudioPath = cursor.getString(1);

    		Log.d(LOG_CAT, latestAudioPath);

    		latestAudioDateAdded = cursor.getLong(cursor.getColumnIndex("date_added"));
    		// date_added is in seconds; multiplying by 1000 gives milliseconds to compare with
    		// currentTimeMillis. Example: 5,000 becomes 5,000,000. A clock of 5,030,000 gives
    		// 30,000, below 60,000, so the result is true; a clock of 5,090,000 gives 90,000, so
    		// it is false.
    		latestAudioDateAdded *= 1000;

    		Log.d(LOG_CAT, "date " + latestAudioDateAdded);

    		justAdded = (System.currentTimeMillis() - latestAudioDateAdded) < 60 * 1000; //<one minute
    		if (justAdded) {
    			Log.d(LOG_CAT, "audio just added");
    			return true;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		// The finally block closes the cursor on every path, including the early true return.
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return false;
    }
    
    /**
     * Starts the platform record-sound action under REQUEST_RECORDER. If no activity takes it, the
     * failure is stored in recorderNotFound and shown as a toast, but the activity stays open. The
     * start_recording event is logged either way.
     */
    private void launchRecorder() {
    	try {
    		Intent i = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    		startActivityForResult(i, REQUEST_RECORDER);
    	} catch (Exception e) {
    		Log.e(LOG_CAT, "showAudioRecorder() not found!", e);
    		recorderNotFound = true;
    		showToast(getString(R.string.audio_app_not_found), Toast.LENGTH_LONG);
    	}
    	
		AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Audio", "record_audio", "start_recording", 0);
    }
    
    /**
     * The dialog has an empty message. Its upload button re-resolves the file path from contentUri
     * instead of using the filename argument, opens a stream on the same URI, and calls
     * uploadAudio with finishOnSuccess true. A stream that cannot be opened shows an error and
     * finishes; cancelling the dialog also finishes.
     */
    private void showUploadConfirmDialog(String filename) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage("");
		alertDialog.setButton2(getResources().getText(R.string.upload_audio), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					
					String filename = resolveFilePath(contentUri);
					
					InputStream fis = getContentResolver().openInputStream(contentUri);
					// The resolved path only names the upload and picks its content type; the
					// bytes come from the content resolver stream.
					uploadAudio(fis, filename, true);
				} catch (FileNotFoundException e) {
					Log.e(LOG_CAT, "cannot open audio", e);
					showToast(getString(R.string.error_uploading_audio), Toast.LENGTH_LONG);
					finish();
				}
				dialog.dismiss();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		alertDialog.show();
    }

    /**
     * Fallback dialog that shows latestAudioPath. On confirm it reads the file directly from disk
     * instead of through the content resolver, with the same error and cancel handling as
     * showUploadConfirmDialog.
     */
    private void showFileUploadDialog(String filepath) {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.setMessage(filepath);
    	alertDialog.setButton2(getResources().getText(R.string.upload_audio), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			try {
    				File file = new File(latestAudioPath);
    				FileInputStream fis = new FileInputStream(file);
    				uploadAudio(fis, latestAudioPath, true);

    			} catch (FileNotFoundException e) {
    				Log.e(LOG_CAT, "cannot open audio", e);
    				showToast(getString(R.string.error_uploading_audio), Toast.LENGTH_LONG);
    				finish();
    			}
    			dialog.dismiss();
    		}
    	});
    	alertDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
    		public void onCancel( DialogInterface dialog) {
    			finish();
    		}
    	} );
    	alertDialog.show();
    }
    
    /**
     * Sends the stream as the "audio" form field. filename must be non-null because it is split on
     * dots to choose the content type.
     */
    protected void uploadAudio(InputStream fis, final String filename, final boolean finishOnSuccess) {
    	Log.d(LOG_CAT, "uploadAudio()");
    	// Only the text after the last dot counts. Example: "clip.MP4" splits into ["clip",
    	// "MP4"], which matches mp4 case-insensitively and gives audio/mp4. "note.amr", or a name
    	// with no dot, keeps the audio/3gpp default.
    	String[] s = filename.split("\\.");
    	String contentType = "audio/3gpp";
    	if (s.length > 0) {

    		String lastBit = s[s.length-1];

    		if (lastBit.equalsIgnoreCase("mp4")) {
    			contentType = "audio/mp4";
    		} else if (lastBit.equalsIgnoreCase("3gp")) {
    			contentType = "audio/3gpp";
    		} else if (lastBit.equalsIgnoreCase("avi")) {
    			contentType = "audio/avi";
    		}
    	}
    	    	
    	
        // Large screens use ResponseTransaction against edit_profile/audio/; other screens use
        // XmlHttpTransaction against mypage/edit/audio. Both success handlers behave the same.
        if ( isLargeScreen(this)) {
			ResponseTransaction responseTransaction = new ResponseTransaction(this) {
				@Override
				protected void notifySuccess(int count) {
					// Only a count of 1 marks the login model dirty and may finish the activity.
					// Any other count just logs the success event and leaves the activity open.
					switch (count) {
					case 1:
						// the profile loads the member again when the login model is dirty
						ApplicationModel.getInstance().getLoginModel().setDirty(true);
						// With finishOnSuccess false, the activity stays open even after a count
						// of 1.
						if (finishOnSuccess) {
							UploadAudioView.this.setResult(Activity.RESULT_OK);
							UploadAudioView.this.finish();
							AnalyticsTracker.getInstance(UploadAudioView.this.getApplication(), UploadAudioView.this).trackEvent("Upload Audio", "record_audio", "successful", 0);
						}
						break;
					default:
						AnalyticsTracker.getInstance(UploadAudioView.this.getApplication(), UploadAudioView.this).trackEvent("Upload Audio", "record_audio", "successful", 0);
						break;
					}
				}
			};
			responseTransaction.setBaseUrl("edit_profile/audio/").setProgressMessage(R.string.uploading_audio).setErrorDialog(R.string.error_uploading_audio).setSuccessToast(R.string.audio_uploaded).setUploadData(
					fis, "audio", filename, contentType).start();
        } else {
        	
			XmlHttpTransaction xmlHttpTransaction = new XmlHttpTransaction(this) {
				@Override
				protected void notifySuccess(int count) {
					switch (count) {
					case 1:
						// the profile loads the member again when the login model is dirty
						ApplicationModel.getInstance().getLoginModel().setDirty(true);
						if (finishOnSuccess) {
							UploadAudioView.this.setResult(Activity.RESULT_OK);
							UploadAudioView.this.finish();
							AnalyticsTracker.getInstance(UploadAudioView.this.getApplication(), UploadAudioView.this).trackEvent("Upload Audio", "record_audio", "successful", 0);
						}
						break;
					default:
						AnalyticsTracker.getInstance(UploadAudioView.this.getApplication(), UploadAudioView.this).trackEvent("Upload Audio", "record_audio", "successful", 0);
						break;
					}
				}
			};
			
			xmlHttpTransaction.performPostTransaction();
			
			xmlHttpTransaction
			.withPrefixedUrl("mypage/edit/audio")
			.setProgressMessage(R.string.uploading_audio)
			.setErrorDialog(R.string.error_uploading_audio)
			.setCompletionToast(R.string.audio_uploaded)
			.setUploadData(fis, "audio", filename, contentType)
			.start();
        }
    }
    
    /**
     * Queries the URI for its DATA column through managedQuery, so the activity manages the
     * cursor, and returns the value from the first row. An empty result makes moveToFirst fail,
     * and getString then throws.
     */
    public String resolveFilePath(Uri uri) {
		Cursor c = managedQuery(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null); 
        int column_index = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
             
        c.moveToFirst();
        String filePath = c.getString(column_index);
        return filePath;
    }
    
    private void launchGalleryPicker() {
    	try {
    		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    		intent.setType("audio/*");
    		startActivityForResult(intent, REQUEST_GALLERY);
    	} catch (Exception e) {
    		Log.e(LOG_CAT, "Error launching the gallery");
    		e.printStackTrace();
    	}

    }
    

}
