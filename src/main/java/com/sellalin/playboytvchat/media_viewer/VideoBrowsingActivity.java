/*
 * Browses a user's private videos in a swipe gallery with dot indicators and shows the user's
 * small profile picture. The viewer can play, save or report the current video. onCreate reads
 * USER and DATA from the intent, starts the private-video document parse and queues the profile
 * picture in the file cache; onDocumentReady then builds the video list on the UI thread.
 * selectedIndex is the shared cursor: the selection listener and the D-pad keys move it, the dots
 * show it, and the save and report actions read it. Saving streams the video over HTTP on an
 * AsyncTask into an external archive folder and reports progress to a horizontal dialog.
 */
package com.sellalin.playboytvchat.media_viewer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.locale.BitmapUtils;
import com.sellalin.common.widget.SingleSwipeGallery;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.billing.ScreenActionListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.PrivateVideosParser;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.NamedTimestamp;
import com.sellalin.playboytvchat.model.PrivateVideoModel;
import com.sellalin.playboytvchat.model.PrivateVideosModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.VideoBrowsingAdapter;
import com.sellalin.playboytvchat.user_managment.premium.PremiumUpgradeActivity;
import com.sellalin.playboytvchat.utils.ExternalStorageUtils;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class VideoBrowsingActivity extends BaseActivity implements FileObjectListener, ScreenActionListener {

	private SingleSwipeGallery gallery;
	private Gallery thumbnailGallery;
	private ImageView profileImage;
	private TextView headerText;
	private UserModel user;
	private DataModel data;
	/**
	 * Kept so onFileCached can tell the profile picture download apart from any other cached URL.
	 */
	private String profileImageUrl;
	/**
	 * Holds the rounded profile bitmap shown in the header; onDestroy recycles it.
	 */
	private Bitmap profileBitmap;

	private LinearLayout dotsLayout;
	private List<ImageView> dots;
	private VideoBrowsingAdapter adapter;
	/**
	 * Index of the current video within adapter.getVideos(); it is reset to 0 each time
	 * setupVideoList builds the list.
	 */
	private int selectedIndex;

	private ProgressDialog progressDialog;
	/**
	 * Written by the download on the background thread and read in onPostExecute on the UI thread;
	 * volatile makes that write visible across threads.
	 */
	private volatile boolean saveFailed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("VideoBrowsingActivity", "onCreate");
		// Returns before any layout or listener setup when relaunchIfDead reports true.
		if (relaunchIfDead()) {
			return;
		}
		prepareWindow();
		setContentView(R.layout.video_browsing);

		Intent intent = getIntent();
		user = (UserModel) intent.getSerializableExtra("USER");
		data = (DataModel) intent.getSerializableExtra("DATA");

		gallery = (SingleSwipeGallery) findViewById(R.id.video_browsing_gallery);
		thumbnailGallery = (Gallery) findViewById(R.id.video_browsing_thumbs);
		profileImage = (ImageView) findViewById(R.id.video_browsing_profile_pic);
		headerText = (TextView) findViewById(R.id.video_browsing_header_text);

		dotsLayout = (LinearLayout) findViewById(R.id.dots_layout);

		ImageView backButton = (ImageView) findViewById(R.id.video_browsing_btn_save);
		ImageView reportButton = (ImageView) findViewById(R.id.video_browsing_btn_report);

		// The header, the video load and the button handlers are set up only when a user came with
		// the intent; otherwise the screen closes at once.
		if (user != null) {
			headerText.setText(user.getProfileName() + "\n" + getString(R.string.private_videos));
			loadPrivateVideos();

			LinearLayout backView = (LinearLayout) findViewById(R.id.video_browsing_back);
			backView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});

			// Only a non-empty small photo name is fetched; the full URL joins the data model's
			// photo path and that name with a slash.
			if (user.getPhotos().getSmall() != null && user.getPhotos().getSmall().length() > 0) {
				// small profile pic
				profileImageUrl = data.getPhotosPath() + "/" + user.getPhotos().getSmall();
				FileObjectCache.getInstance().enqueue(profileImageUrl, this, true);
			}

			// SAVE BUTTON
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Premium users save the selected video. Other users get dialog 27, which
					// onPositiveAction answers by opening the premium upgrade screen.
					if(BaseActivity.isPremiumUser()) {
						// The size check keeps selectedIndex inside the list. The stream URL is
						// the progressive base plus the video path stored as the entry's name, and
						// the entry's timestamp carries the video id.
						if (adapter.getVideos().size() > selectedIndex) {
							NamedTimestamp video = (NamedTimestamp) adapter.getVideos().get(selectedIndex);
							String mp4Url = user.getPrivateVideosModel().getVodStream().getVideoProgressive() + video.getName();
							String bestUrl = BaseActivity.getBestVideoUrl(VideoBrowsingActivity.this, data, false, mp4Url);
							saveVideo(user.getProfileName(), bestUrl, video.getTimestamp());
						}
					}
					else {
						showDialog(27,
								getString(R.string.vip_members_only), 
								getString(R.string.save_upgrade_photos), 
								getString(R.string.upgrade), 
								getString(R.string.no_thanks));
					}
				}
			});

			// REPORT BUTTON
			reportButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dialog 28 reaches onPositiveAction, which reports the selected video when
					// the positive button is pressed.
					showDialog(28,
							getString(R.string.report),
							getString(R.string.report_video_title), 
							getString(R.string.report),
							getString(R.string.cancel));
				}
			});
		} else {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the bitmap's pixels, then clears the field so nothing uses the recycled bitmap
		// afterwards.
		if (profileBitmap != null) {
			profileBitmap.recycle();
		}
		profileBitmap = null;
	}

	private void loadPrivateVideos() {
		// A fresh model is attached to the user and handed to the parser to fill; setupVideoList
		// later reads that same object back from the user.
		user.setPrivateVideosModel(new PrivateVideosModel());
		showProgress((CharSequence) getResources().getString(R.string.downloading), true);
		// The document path ends with the user's id. Completion arrives through onDocumentReady or
		// onDocumentError on this activity.
		DocumentController.getInstance().parseDocument(this, this, "user/private_sharing/videos/" + user.getId(), new PrivateVideosParser(user.getPrivateVideosModel(), true));
	}

	private void setupVideoList() {
		PrivateVideosModel privateVideos = user.getPrivateVideosModel();
		// With no videos the gallery is left without an adapter and no dots are built.
		if (privateVideos.hasVideos()) {
			List<NamedTimestamp> videos = new ArrayList<NamedTimestamp>();
			for(PrivateVideoModel video : privateVideos.getVideos()) {
				NamedTimestamp namedTimestamp = new NamedTimestamp();
				// Each video is repacked with its id as the timestamp and its path as the name;
				// the play, save and report code reads those two fields back.
				namedTimestamp.setTimestamp(video.getVideoId());
				namedTimestamp.setName(video.getVideoPath());
				videos.add(namedTimestamp);
			}
			buildDots(videos.size());
			adapter = new VideoBrowsingAdapter(this, videos, this);
			gallery.setAdapter(adapter);
			gallery.setOnItemSelectedListener(itemSelectedListener);
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					Log.d("VideoBrowsingActivity", "video position clicked " + position);
					if (adapter.getVideos().size() > position) {
		    			NamedTimestamp vod = (NamedTimestamp) adapter.getVideos().get(position);
		    			String videoUrl = user.getPrivateVideosModel().getVodStream().getVideoProgressive() + vod.getName();
		    			String url = BaseActivity.getBestVideoUrlForAspect(VideoBrowsingActivity.this, videoUrl);
		    			BaseActivity.playVideo(VideoBrowsingActivity.this, url, "VIDEO_URL");
					}
				}

			});
			// Selection restarts at the first video each time the list is built, and the dots are
			// refreshed to match.
			selectedIndex = 0;
			gallery.setSelection(selectedIndex);
			updateSelectedDot();
		}
	}

	@Override
	protected void onPositiveAction(int dialogId) {
		// Dispatches on the id passed to showDialog: 27 comes from the save button for non-premium
		// users, and 28 comes from the report button.
		switch(dialogId) {
			case 27:
				openActivity(PremiumUpgradeActivity.class, null);
				break;
			case 28:
				// The size check guards a selectedIndex outside the loaded list before the video
				// id is read.
				if (adapter.getVideos().size() > selectedIndex) {
					reportVideo(((NamedTimestamp) adapter.getVideos().get(selectedIndex)).getTimestamp());
				} 
				break;
		}
	}
	
	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View selected, int position, long index) {
			Log.d("VideoBrowsingActivity", "gallery item selected " + position);
			selectedIndex = position;
			updateSelectedDot();
			// The header shows a one-based counter; for example, selecting index 2 of five videos
			// shows 3/5.
			headerText.setText(user.getProfileName() + "\n" + getString(R.string.private_videos) + " " + (selectedIndex+1) + "/" + adapter.getVideos().size());

			if (adapter.getVideos().size() > position) {
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("VideoBrowsingActivity", "onKeyDown " + keyCode);
		// Left and right D-pad keys move selectedIndex by one, clamped to 0 and the last index;
		// for example, RIGHT on the last of four videos stays at index 3.
		if (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_DOWN) {
			if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				Log.d("VideoBrowsingActivity", "onKeyDown LEFT");
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				gallery.setSelection(selectedIndex);
				updateSelectedDot();
				// Returns false after moving, so the key is reported as not handled even though
				// the selection changed.
				return false;
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				Log.d("VideoBrowsingActivity", "onKeyDown RIGHT");
				selectedIndex++;
				if (selectedIndex >= adapter.getVideos().size()) {
					selectedIndex = adapter.getVideos().size() - 1;
				}
				gallery.setSelection(selectedIndex);
				updateSelectedDot();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void reportVideo(long videoId) {
		if (user != null) {
			String body = getString(R.string.report_video_body);
			// A --username-- marker in the report text is replaced with the profile name when
			// present, and the video id is then appended after a space.
			if (body.contains("--username--")) {
				body = body.replace("--username--", user.getProfileName());
			} 
			body = body + " " + videoId;
			Log.i("VideoBrowsingActivity", "Message: " + body);
			List<String[]> params = new ArrayList<String[]>();
			params.add(new String[] { "mem_id", "" + user.getId() });
			params.add(new String[] { "message", body });
			try {
				// Only success is overridden here. A toast appears only for transaction mode 1,
				// and it is posted to the UI thread.
				ResponseTransaction transaction = new ResponseTransaction(this) {
					@Override
					protected void notifySuccess(int transactionMode) {
						if (transactionMode == 1) {
							Log.d("VideoBrowsingActivity", "Success!");
							VideoBrowsingActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									VideoBrowsingActivity.this.showToast(VideoBrowsingActivity.this.getString(R.string.user_reported),Toast.LENGTH_SHORT);
								}
							});
						}
					}
				};
				// Sends the member id and the message as POST form fields to the report endpoint;
				// the progress and error dialogs come from the resource ids set here.
				transaction.setBaseUrl("utilities/report/user");
				transaction.setProgressMessage(R.string.reporting_user);
				transaction.setErrorDialog(R.string.error_reporting);
				transaction.setFormParams(params);
				transaction.setUsePost(true);
				transaction.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			showToast(getString(R.string.error_reporting),Toast.LENGTH_SHORT);
		}
	}
	
	//FileObjectListener callBacks

	@Override
	public void onFileCached(String url) {
		Log.d("VideoBrowsingActivity", "handleFileObjectCached() " + url);
		// Other cached URLs are ignored, so only the profile picture triggers a view update.
		if (url.equals(profileImageUrl)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
						loadProfilePhoto(profileImageUrl);
				}
			});
		}
	}

	//Private helper methods

	private void loadProfilePhoto(String url) {
		profileBitmap = FileObjectCache.getInstance().loadBitmap(url);
		// A cached file that does not decode is removed from the cache and nothing is shown.
		if (profileBitmap == null) {
			FileObjectCache.getInstance().removeCached(profileImageUrl);
		} else {
			// rotate bitmap for view
			profileBitmap = BitmapUtils.roundCorners(profileBitmap,6);
			profileImage.setImageBitmap(profileBitmap);
		}
	}

	private void buildDots(int n) {
		dots = new ArrayList<ImageView>();
		dotsLayout.removeAllViews();

		if (n > 1) {
			dotsLayout.setVisibility(View.VISIBLE);

			final float scale = getResources().getDisplayMetrics().density;
			final int dotSize = UiUtils.multiplyRounded(scale, 10);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
			params.gravity = Gravity.CENTER_VERTICAL;
			params.rightMargin = UiUtils.multiplyRounded(scale, 4);

			for (int i = 0; i < n; i++) {
				ImageView dot = new ImageView(this);
				dot.setImageResource(R.drawable.dot_unselected);
				dot.setLayoutParams(params);
				dotsLayout.addView(dot);
				dots.add(dot);
			}

			// An index past the end leaves every dot unselected instead of failing.
			if (selectedIndex < dots.size()) {
				ImageView active = dots.get(selectedIndex);
				active.setImageResource(R.drawable.dot_selected);
			}
		} else {
			dotsLayout.setVisibility(View.GONE);
		}
	}

	private void updateSelectedDot() {
		Log.d("VideoBrowsingActivity", "setSelectedDot " + selectedIndex);
		int len = dots.size();
		for (int i = 0; i < len; i++) {
			ImageView dot = dots.get(i);
			dot.setImageResource(R.drawable.dot_unselected);
		}

		// Every dot is reset first, then only the selected one is highlighted; an index at or past
		// len leaves all dots unselected.
		if (len > selectedIndex) {
			ImageView dot = dots.get(selectedIndex);
			dot.setImageResource(R.drawable.dot_selected);
		}
	}
	
	@Override
	public void onFileError(String url, Exception e) {
		
	}
	
    //File download methods
    private void showSaveProgress() {
        // A new determinate dialog with a 0 to 100 range is created for each save, and
        // onDownloadProgress feeds it percentages.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.saving_video));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }
    
    private void saveVideo(final String name, final String url, final long timestamp) {
        // The download runs in doInBackground off the UI thread, while the pre and post steps run
        // on the UI thread to show and dismiss the dialog.
        new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showSaveProgress();
            }
            
            @Override
            protected String doInBackground(String... amount) {
                // Reset before each download so that a previous failure does not carry over to
                // this save.
                saveFailed = false;
                downloadVideoFile(name, url, timestamp);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                onSaveFinished(result);
            }

            protected void onSaveFinished(String result) {
                super.onPostExecute(result);
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                // saveFailed is set only in the IOException branch of downloadVideoFile, so any
                // download that finishes without one is reported as saved to the archive folder.
                if (saveFailed) {
                    VideoBrowsingActivity.this.showToast(getString(R.string.unable_to_connect), Toast.LENGTH_LONG);
                } else {
                    VideoBrowsingActivity.this.showToast(getString(R.string.saved_to) + " " + getString(R.string.sdcard_directory_path) + "/archive/videos",Toast.LENGTH_LONG);
                }
            }
        }.execute(); 
    }
    
    @Override
	public void onDocumentReady(String url) {
		Log.e("VideoBrowsingActivity", "handleDocumentParsed() " + url);
		// The progress dialog is hidden on the calling thread, while building the list is posted
		// to the UI thread because it creates views.
		hideProgressDialog();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setupVideoList();
			}
		});
	}

    @Override
    public void onDocumentError(String url, Exception exception) {
    	hideProgressDialog();
		showErrorDialog(exception);
	}
    
	@Override
	public void onDownloadProgress(String url, final int percentComplete) {
		// Called from the download loop on the background thread, so the dialog update is posted
		// to the UI thread; the percentage is final so the runnable can capture it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.setProgress(percentComplete);
				}
			}
		});
	}
   
	private void downloadVideoFile(String name, String url, long timestamp) {
        HttpURLConnection urlc = null;
        FileOutputStream fos = null;
        File outputFile = null;
        try {
            urlc = (HttpURLConnection) new URL(url).openConnection();
            urlc.setRequestMethod("GET");
            // The connection attempt fails with an IOException after 15 seconds, which leads to
            // the cleanup branch below.
            urlc.setConnectTimeout(15000);
            urlc.setDoOutput(false);
            Log.d("VideoBrowsingActivity", "connecting...");
            urlc.connect();
            Log.d("VideoBrowsingActivity", "connected");
            
            // The name joins the profile name, the video id and the uptime in milliseconds, so
            // repeated saves of the same video get distinct file names.
            String fileName = name + "_video_" + timestamp + "_" + SystemClock.uptimeMillis() + ".mp4";
            outputFile = new File(ExternalStorageUtils.getOrCreateExternalDir(getString(R.string.sdcard_directory_path) + "/archive/videos"),fileName);
            fos = new FileOutputStream(outputFile);
            InputStream inputStream = urlc.getInputStream();
            // Without a content-length header, len1 stays -1 and no progress is reported, but the
            // file is still written in full.
            String fileSize = urlc.getHeaderField("content-length");
            int len1 = -1;
            if (fileSize != null) {
                len1 = Integer.parseInt(fileSize);
            }
            int current = 0;
            int lastPercent = 0;
            int percentComplete = 0;
            byte data[] = new byte[1024];
            int count;
            while ((count = inputStream.read(data)) != -1) {
                fos.write(data,0, count);
                current += count;
                if (len1 != -1) {
                    // current is widened to long before multiplying so the product cannot overflow
                    // int; for example, 1024 of 2048 bytes gives 50. An update is sent only when
                    // the whole percentage changes.
                    percentComplete = (int) ((long) current * 100 / len1);
                    if(percentComplete != lastPercent) {
                        onDownloadProgress(url, percentComplete);
                    }
                    lastPercent = percentComplete;
                }
            }
            Log.d("VideoBrowsingActivity", "download successful");
            fos.close();
            inputStream.close();
            urlc.disconnect();
        } catch (IOException e) {
            Log.d("VideoBrowsingActivity", "error downloading the video");
            e.printStackTrace();
            saveFailed = true;
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (outputFile != null) {
                outputFile.delete();
            }
            if (urlc != null) {
                urlc.disconnect();
            }
        }
    }


	//ScreenActionListener callBacks

	@Override
	public void onPlayStarted() {
		Log.i("VideoBrowsingActivity", "Play Started");
		// Play start, error and end all hide the header progress; only buffering shows it.
		setHeaderProgressVisible(false);
	}

	@Override
	public void onPlayError() {
		Log.i("VideoBrowsingActivity", "Play Error");
		setHeaderProgressVisible(false);
	}

	@Override
	public void onPlayEnded() {
		Log.i("VideoBrowsingActivity", "Play Ended");
		setHeaderProgressVisible(false);
	}

	@Override
	public void onPlayBuffering() {
		Log.i("VideoBrowsingActivity", "Play Buffering");
		setHeaderProgressVisible(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
