/*
 * Plays one video clip full-screen, either downloaded from a URL through the shared
 * FileObjectCache or read from a local file path given in the launching intent. onCreate reads the
 * intent extras; for a URL it calls requestDownload, and the cache then reports back through
 * onDownloadProgress, onFileCached and onFileError. Each of those switches to the UI thread to
 * update the percentage, play the cached file, or retry. When a URL containing "vod_ops" gets a
 * 404, tryNextFormat rewrites its extension in a fixed order and downloads again, with
 * extensionAttempt counting the steps. Finished downloads offer a replay button, finished local
 * files close the activity, and onDestroy unregisters from the cache and cancels the download.
 */
package com.sellalin.playboytvchat.media_viewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.sellalin.common.filecache.CacheEntry;
import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.error.ErrorDialog;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;

/**
 * Video playback activity.
 * 
 */
public class VideoPlaybackActivity extends BaseActivity implements FileObjectListener {

  public static final String TAG = "VideoPlaybackActivity" ;
  
  /**
   * Intent extra keys. When both are present, VIDEO_URL wins and FILENAME is never read.
   */
  public static final String FILENAME = "FILENAME";
  public static final String VIDEO_URL = "VIDEO_URL";
  
  /**
   * Doubles as the cache key for lookup, enqueue and cancel. tryNextFormat rewrites it in place,
   * so after a fallback it holds the changed extension.
   */
  private String videoUrl = null; 
  /**
   * Set only when the intent carries no VIDEO_URL extra.
   */
  private String fileName = null; 
  // number of alternative file extensions tried so far
  private int extensionAttempt = 0;
  
 

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate") ;
    // When relaunchIfDead reports true, none of the window or view setup below runs.
    if (relaunchIfDead()) {
      return ;
    }
    // Window features must be requested before setContentView, or the platform throws, so this
    // order must stay.
    requestWindowFeature(Window.FEATURE_NO_TITLE) ;
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    // Keeps the display awake for the whole time this activity's window is shown, not just while
    // the clip plays.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
   
    setContentView(R.layout.video_playback);
    setProgressBarVisibility(true) ;
    
  
    Intent intent = getIntent() ;
    Bundle extras = intent.getExtras() ;
    // With no extras there is neither a URL nor a file to play.
    if (extras == null) {
      finish() ;
      return ;
    }
    videoUrl = extras.getString(VIDEO_URL);
    Log.i(TAG, "URL: " + videoUrl);

    ImageView replayButton = (ImageView)findViewById(R.id.video_playback_replay) ;
    replayButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onReplayClick(v);}});
    if (videoUrl != null) {
      Log.d(TAG, "downloading video clip");
      requestDownload();
    } else {
      fileName = extras.getString(FILENAME);
      if (fileName != null) {
        Log.d(TAG, "playing video clip from file");
        playVideoFile(fileName) ;
      }
      else {
        // Neither extra was given, so there is nothing to show.
        finish() ;
      }
    }
   
    
  }

  
  private void onReplayClick(View v) {
    onRegistered() ;
  }

  /**
   * Hides the replay button, then restarts playback from the cache entry for whichever source was
   * used. If the cache has no entry for that key, nothing plays.
   */
  private void onRegistered() {
    hideView(R.id.video_playback_replay, true) ;
    if (videoUrl != null) {
      playCachedFile(videoUrl);
    } else if (fileName != null) {
      playCachedFile(fileName) ;
    }
  }

  /**
   * Resolves the key to a cache entry and plays the file named by the entry's string form inside
   * getFilesDir(). A missing entry is silently ignored.
   */
  private void playCachedFile(String url)  {
    CacheEntry entry = FileObjectCache.getInstance().getEntry(url); 
    if(entry != null) {
      playVideoFile(new File(getFilesDir(), entry.toString()).getAbsolutePath()) ;
    }
  }

  /**
   * Example: a URL with "vod_ops" ending in ".flv" at attempt 0 gives true. A URL with "vod_ops"
   * ending in ".mp4" at attempt 0 gives false, so that 404 goes straight to the error dialog.
   */
  private boolean isVodRetryable() {
    return videoUrl.contains("vod_ops") && (videoUrl.contains(".flv") || extensionAttempt > 0);
  }

  @Override
  public void onStart() {
    super.onStart() ;
    Log.d(TAG, "onStart") ;
  }
  
  @Override
  public void onResume() {
    super.onResume() ;
    Log.d(TAG, "onResume") ;
  }
  
  @Override
  public void onPause() {
    super.onPause() ;
    Log.d(TAG, "onPause") ;
  }
  
  @Override
  public void onRestart() {
    super.onRestart() ;
    Log.d(TAG, "onRestart") ;
  }

  @Override
  public void onStop() {
    super.onStop() ;
    Log.d(TAG, "onStop") ;
  }

  @Override
  public void onDestroy() {
    super.onDestroy() ;
    Log.d(TAG, "onDestroy") ;
    // Stops cache callbacks from reaching this finished activity and drops its pending download.
    FileObjectCache.getInstance().removeListener(this);
    FileObjectCache.getInstance().cancel(videoUrl, this);
  }
  
  @Override
  public void onBackPressed() {
    this.finish() ;
  }

  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Below API level 5 the platform never calls onBackPressed, so the first back press is routed
    // there by hand and key repeats are ignored.
    if (android.os.Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      onBackPressed();
      return true;
    }
    
    // Consuming the menu key means no options menu ever opens.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * All listeners are attached before setVideoPath, because preparation and errors are reported
   * asynchronously after it. The clip starts only in onPrepared, which also hides the progress
   * layout.
   */
  private void playVideoFile(String filename) {
    VideoView videoView = (VideoView) findViewById(R.id.video_view) ;
    videoView.setVisibility(View.VISIBLE) ;
    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

      public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled. VideoView then shows no built-in dialog, and
        // the completion listener is not called for this failure.
        showPlaybackError(new Exception(getString(R.string.error_playing_video))) ;
        return true ;
      }
    }) ;
    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

      public void onCompletion(MediaPlayer player) {
        Log.d(TAG, "completed ") ;
        // Only downloaded clips can be replayed, since replay reads from the cache; a local file
        // closes the activity.
        if(videoUrl != null) {
          showView(R.id.video_playback_replay, true) ;
        }
        else {
          finish() ;
        }
      }

    });
    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

      public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "playVideoClip() onPrepared") ;

        LinearLayout progressView = (LinearLayout) findViewById(R.id.progress_layout) ;
        progressView.setVisibility(View.GONE) ;

        VideoView videoView = (VideoView) findViewById(R.id.video_view) ;
        videoView.start() ;
        videoView.requestFocus() ;

      }

    });
    videoView.setMediaController(new MediaController(this)) ;
    videoView.setVideoPath(filename);
  }

  /**
   * Every error path ends here, and dismissing the dialog finishes the activity.
   */
  public void showPlaybackError(Exception exception) {
    Log.e(TAG, "Error dialog") ;
    ErrorDialog.showErrorDialog(this, R.string.unable_to_play_video, exception, new DialogInterface.OnDismissListener() {

      public void onDismiss(DialogInterface dialog) {
        finish() ;

      }
    });
  }
  
  
  @Override
  public void onFileCached(String key) {
    Log.d(TAG, "handleFileObjectCached") ;

    // The view is touched only on the UI thread. The current videoUrl is played rather than key,
    // because after a fallback that is the URL that was enqueued.
    runOnUiThread(new Runnable() {

      public void run() {
        playCachedFile(videoUrl) ;
      }
    }) ;
  }


  
  @Override
  public void onFileError(String key, final Exception exception) {
    Log.e(TAG, "handleFileObjectCacheError ", exception) ;

    // All three checks must pass to retry: the message contains "Not Found 404", fewer than three
    // fallbacks were used, and the URL qualifies. Otherwise the exception type picks the message
    // shown.
    if(exception != null 
       && exception.getMessage() != null 
       && exception.getMessage().contains("Not Found 404") 
       && hasFallbacksLeft() 
       && isVodRetryable()) {
      runOnUiThread(new Runnable() {
        public void run() {
          tryNextFormat();
          }
      }) ;
    }
    else {
      if(exception instanceof FileNotFoundException) {
        showPlaybackError(new Exception(getString(R.string.video_not_available))) ;      
      }
      else if(exception instanceof SocketTimeoutException) {
        showPlaybackError(new Exception(getString(R.string.timed_out))) ;
      }
      else {
        showPlaybackError(new Exception(getString(R.string.error_downloading))) ;
      }
    }
  }

  /**
   * Moves one step per call, .flv to .mp4 to .MOV to .3gp, and increments the counter even when
   * the expected extension is missing. In that case no new download is requested. Example:
   * "x/vod_ops/a.flv" 404s, then "a.mp4", "a.MOV" and "a.3gp" are tried. A 404 on a.3gp leaves the
   * count at 3, so hasFallbacksLeft fails and the download error is shown.
   */
  private void tryNextFormat() {
    if(extensionAttempt == 0) {
      extensionAttempt++;
      if(videoUrl.contains(".flv")) {
        videoUrl = videoUrl.replace(".flv", ".mp4");
        requestDownload();
      }
    }
    else if(extensionAttempt == 1) {
      extensionAttempt++;
      if(videoUrl.contains(".mp4")) {
        // replaceFirst takes a regex, hence the escaped dot, and changes only the first ".mp4".
        // The other steps use replace, which changes every occurrence.
        videoUrl = videoUrl.replaceFirst("\\.mp4", ".MOV");
        requestDownload();
      }
    }
    else if(extensionAttempt == 2) {
      extensionAttempt++;
      if(videoUrl.contains(".MOV")) {
        videoUrl = videoUrl.replace(".MOV", ".3gp");
        requestDownload();
      }
    }
    else {
      showPlaybackError(new Exception(getString(R.string.error_downloading))) ;
    }

  }


  /**
   * Evicts any earlier cached copy under this URL so the enqueue fetches it again.
   */
  private void requestDownload() {
    FileObjectCache.getInstance().removeCached(videoUrl);
    FileObjectCache.getInstance().enqueue(videoUrl, this, true);
    
  }


  /**
   * Allows at most three extension rewrites per activity.
   */
  private boolean hasFallbacksLeft() {
    return extensionAttempt < 3;
  }

  @Override
  public void onDownloadProgress(String key, final int progress) {
    Log.d(TAG, "handleDownloadProgress " + progress) ;
    // Progress arrives as a whole percentage and is shown as text such as "42%".
    runOnUiThread(new Runnable() {

      public void run() {
        TextView progressTextView = (TextView) findViewById(R.id.progress_text) ;
        progressTextView.setText(progress + "%") ;
      }
    }) ;
  }
  

  
}
