/*
 * Lists NamedTimestamp entries as rows that each hold a VideoView, and plays a clip in the row at
 * a given position. videoViews records which VideoView is bound to which position and is updated
 * in getView. playVideoClip either plays a file already in FileObjectCache or queues its download
 * and reports buffering; when the download finishes, onFileCached finds the first video whose name
 * appears in the URL and calls playVideoClip again with the on-file flag. Playback start, end and
 * errors, download errors included, go to the ScreenActionListener.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.billing.ScreenActionListener;
import com.sellalin.playboytvchat.model.NamedTimestamp;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class VideoBrowsingAdapter extends BaseAdapter implements FileObjectListener {

  private List<NamedTimestamp> videos;
  private Activity activity;
  private HashMap<String, Bitmap> bitmapCache;
  private Bitmap defaultBitmap;
  /**
   * Maps a list position to the VideoView currently bound to it. Because rows are recycled, a
   * view is moved to its new position when it is bound again.
   */
  private HashMap<Integer, VideoView> videoViews;
  private ScreenActionListener playbackListener;

  public List<NamedTimestamp> getVideos() {
    return videos;
  }

  public VideoBrowsingAdapter(Activity activity, List<NamedTimestamp> videos, ScreenActionListener playbackListener) {
    this.activity = activity;
    this.videos = videos;
    this.playbackListener = playbackListener;
    bitmapCache = new HashMap<String, Bitmap>();
    defaultBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_unisex);
    videoViews = new HashMap<Integer, VideoView>();
  }

  @Override
  public int getCount() {
    if (videos != null) {
      return videos.size();
    } else {
      return 0;
    }
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    android.widget.RelativeLayout row;

    if (convertView == null) {
      row =
          (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.video_browsing_main_item,
              null);
    } else {
      row = (android.widget.RelativeLayout) convertView;
    }

    final VideoView vv = (VideoView) row.findViewById(R.id.video_view);
    LinearLayout progressLayout = (LinearLayout) row.findViewById(R.id.progress_layout);

    // Removing the view by value first keeps each VideoView under a single position. Example: a
    // row shown at 0 is recycled for 10, so entry 0 is dropped and 10 added; playVideoClip(0, ...)
    // then does nothing.
    videoViews.values().remove(vv);
    videoViews.put(position, vv);

    Log.e("VideoBrowsingAdapter", "getView " + position);

    if (videos.size() > position) {
      final NamedTimestamp video = videos.get(position);
    }

    return row;
  }

  @Override
  public void onFileCached(final String url) {
    Log.i("VideoBrowsingAdapter", "handleObjectCache " + url);
    try {
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          // Only URLs containing ".mp4" start playback; other files just refresh the list.
          if (url.contains(".mp4")) {
            String absFilename =
                new File(activity.getFilesDir(), FileObjectCache.getInstance().getEntry(url)
                    .toString()).getAbsolutePath();
            // Takes the first video, in list order, whose name is a substring of the URL.
            for (int i = 0; i < videos.size(); i++) {

              if (url.contains(videos.get(i).getName())) {
                playVideoClip(i, url, true);
                break;
              }
            }
          }
          notifyDataSetChanged();
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDownloadProgress(String url, int progress) {
  }

  /**
   * Download errors are reported as playback errors, posted to the UI thread.
   */
  @Override
  public void onFileError(String url, Exception e) {
    Log.d("VideoBrowsingAdapter", "handleObjectCacheError " + url);
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (playbackListener != null) {
          playbackListener.onPlayError();
        }
      }
    });
  }

  /**
   * Returns without effect when no VideoView is bound to the position or it is already playing.
   * Listeners are set before the path so the prepared callback can start playback and report it;
   * onError returns true, which tells MediaPlayer the error is handled so the completion listener
   * is not called for it.
   */
  public void playVideoClip(final int position, final String videoClipName, final boolean isVideoClipOnFile) {
    Log.e("VideoBrowsingAdapter", "PlayVideoClip " + position + " From File " + isVideoClipOnFile
        + "\n url: " + videoClipName);

    final VideoView vv;
    if (videoViews.containsKey(position)) {
      vv = videoViews.get(position);

      if (vv.isPlaying()) {
        Log.e("VideoBrowsingAdapter", "VideoView already playing");
        return;
      }
    } else {
      return;
    }

    vv.setVisibility(View.VISIBLE);

    vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {

      @Override
      public boolean onError(MediaPlayer player, int what, int extra) {

        if (playbackListener != null) {
          playbackListener.onPlayError();
        }
        return true;
      }
    });

    vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

      @Override
      public void onCompletion(MediaPlayer player) {
        Log.d("VideoBrowsingAdapter", "completed ");
        if (playbackListener != null) {
          playbackListener.onPlayEnded();
        }
      }
    });

    vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        Log.d("VideoBrowsingAdapter", "playVideoClip() onPrepared");
        vv.start();
        vv.requestFocus();
        if (playbackListener != null) {
          playbackListener.onPlayStarted();
        }
      }
    });

    // The cache entry for the URL is resolved as a file under the app's files directory.
    if (isVideoClipOnFile) {

      String filename =
          new File(activity.getFilesDir(), FileObjectCache.getInstance()
              .getEntry(videoClipName).toString()).getAbsolutePath();

      MediaController media = new MediaController(activity);

      vv.setMediaController(media);
      vv.setVideoPath(filename);
    } else {
      // Not on file yet: the download is queued and buffering reported; playback resumes from
      // onFileCached.
      prepareVideoDownload(videoClipName, videos.get(position), position);

      if (playbackListener != null) {
        playbackListener.onPlayBuffering();
      }
    }
  }

  private void prepareVideoDownload(final String videoClipName, final NamedTimestamp name,
                                    final int position) {
    Log.e("VideoBrowsingAdapter", "prepareVideoDownload");
    FileObjectCache.getInstance().enqueue(videoClipName, this, true);
  }
}
