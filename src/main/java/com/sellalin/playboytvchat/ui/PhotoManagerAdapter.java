/*
 * Binds a list of PrivateVideoModel entries to grid cells that show either a rounded video
 * thumbnail with play or processing text, or a record-video slot that may be marked locked.
 * Thumbnails are looked up in an in-memory map, then in the shared FileObjectCache on disk, and
 * otherwise queued for download with this adapter as listener, with the rounded placeholder shown
 * meanwhile. When a download finishes, onFileCached posts notifyDataSetChanged to the UI thread,
 * so getView runs again and finds the file on disk. Taps on the thumbnail or bottom bar reach the
 * ProgressListener as a view id plus position. releaseBitmaps recycles every bitmap, the
 * placeholder included, so binding must stop before it is called.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.locale.BitmapUtils;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.model.PrivateVideoModel;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoManagerAdapter extends BaseAdapter implements FileObjectListener {

  private List<PrivateVideoModel> videos;
  private List<String> thumbnailUrls;
  private List<String> videoPaths;
  private String basePath;
  private Activity activity;
  /**
   * Together with unlocked and lockFromIndex, decides which record slots show the locked icon:
   * lock enabled, not unlocked, and position >= lockFromIndex. lockFromIndex starts at 0, so with
   * lock enabled and no setLockFromIndex call every record slot is locked.
   */
  private boolean lockEnabled = false;
  private boolean unlocked = false;
  private int lockFromIndex;
  private Bitmap defaultThumb;
  /**
   * Keyed by thumbnail URL and holding already rounded copies, so roundCorners runs once per URL
   * instead of on every bind.
   */
  private HashMap<String, Bitmap> thumbCache;
  private ProgressListener clickListener;
  /**
   * These view fields are overwritten at the start of each getView and refer only to the cell
   * being bound at that moment.
   */
  private RelativeLayout videoLayout;
  private LinearLayout bottomLayer;
  private ImageView thumbnailView;
  private ImageView cameraIcon;
  private ImageView starIcon;
  private TextView bottomLayerText;
  private TextView moderationText;

  public PhotoManagerAdapter(Activity activity, List<PrivateVideoModel> videos, String basePath,
                             ProgressListener clickListener, boolean lockEnabled, boolean unlocked) {
    this.activity = activity;
    this.videos = videos;
    this.basePath = basePath;
    this.clickListener = clickListener;
    this.lockEnabled = lockEnabled;
    this.unlocked = unlocked;
    // The placeholder goes through the same roundCorners step, with 6, as downloaded thumbnails,
    // so both render alike.
    defaultThumb =
        BitmapUtils.roundCorners(BitmapFactory.decodeResource(this.activity.getResources(),
            R.drawable.default_avatar_video_thumb), 6);
    thumbCache = new HashMap<String, Bitmap>();
    // Must run after videos is assigned, since it sizes the lists from it.
    initLists();
  }

  public List<PrivateVideoModel> getVideos() {
    return videos;
  }

  public void setUnlocked(boolean unlocked) {
    this.unlocked = unlocked;
  }

  public void setLockFromIndex(int lockFromIndex) {
    this.lockFromIndex = lockFromIndex;
  }

  /**
   * Puts one empty string per video into each list, so index i of thumbnailUrls and videoPaths
   * lines up with position i of videos; getView reads thumbnailUrls by position. The lists are
   * built only here, from the constructor.
   */
  private void initLists() {
    this.thumbnailUrls = new ArrayList<String>();
    this.videoPaths = new ArrayList<String>();

    for (PrivateVideoModel pvm : videos) {
      thumbnailUrls.add("");
      videoPaths.add("");
    }
  }

  /**
   * Three-step lookup. Example for a new URL: the first bind finds it in neither cache, enqueues
   * it with 60*60*1000L = 3,600,000 ms as the last argument and returns the placeholder; after
   * onFileCached the next bind finds it on disk, decodes it, rounds it with 6 and stores it; later
   * binds return it straight from the map.
   */
  private Bitmap loadThumbnail(final String thumbnailUrl) {
    if (thumbCache.containsKey(thumbnailUrl)) {
      return thumbCache.get(thumbnailUrl);
    } else {
      if (FileObjectCache.getInstance().isCached(thumbnailUrl)) {
        Log.d("PhotoManagerAdapter", "url is cached but not loaded on memory");
        Bitmap coverPhoto = FileObjectCache.getInstance().loadBitmap(thumbnailUrl);

        // A null decode is not stored, so the next bind reads the disk cache again while the
        // placeholder is shown.
        if (coverPhoto != null) {
          thumbCache.put(thumbnailUrl, BitmapUtils.roundCorners(coverPhoto, 6));
          return thumbCache.get(thumbnailUrl);
        }
      } else {
        FileObjectCache.getInstance().enqueue(thumbnailUrl, this, true, 60 * 60 * 1000L);
        Log.e("PhotoManagerAdapter", "url added to the queue: " + thumbnailUrl );
      }
    }

    return defaultThumb;
  }

  /**
   * Recycles each cached bitmap once, skipping ones already recycled, then empties the map so
   * later binds reload from disk. The placeholder is recycled too and is not recreated.
   */
  public void releaseBitmaps() {
    if (thumbCache != null && thumbCache.size() > 0) {
      Bitmap bmp;
      for (String key : thumbCache.keySet()) {
        bmp = thumbCache.get(key);

        if (bmp != null && !bmp.isRecycled()) {
          bmp.recycle();
        }
      }
      thumbCache.clear();
    }

    if (defaultThumb != null) {
      defaultThumb.recycle();
    }
  }

  @Override
  public int getCount() {
    // A null list gives zero rows instead of an exception.
    if (videos != null) {
      return videos.size();
    } else {
      return 0;
    }
  }

  @Override
  public Object getItem(int position) {
    // Rows are identified by position only; click callbacks pass the position and getVideos gives
    // access to the model.
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    LinearLayout imageLayout;

    // A recycled cell keeps whatever its previous position set, which is why visibility is reset
    // below and both branches set the icon, text and both click listeners.
    if (convertView == null) {
      imageLayout =
          (LinearLayout) activity.getLayoutInflater().inflate(R.layout.video_chooser_cell, null);
    } else {
      imageLayout = (LinearLayout) convertView;
    }

    videoLayout = (RelativeLayout) imageLayout.findViewById(R.id.video_layout);
    bottomLayer = (LinearLayout) imageLayout.findViewById(R.id.bottom_layer);
    thumbnailView = (ImageView) imageLayout.findViewById(R.id.video_pic);
    cameraIcon = (ImageView) imageLayout.findViewById(R.id.camera_icon);
    starIcon = (ImageView) imageLayout.findViewById(R.id.star_image);
    bottomLayerText = (TextView) imageLayout.findViewById(R.id.bottom_layer_text);
    moderationText = (TextView) imageLayout.findViewById(R.id.moderation_text);

    // Default state
    bottomLayer.setVisibility(View.VISIBLE);
    moderationText.setVisibility(View.GONE);

    PrivateVideoModel pvm;

    // Positions past the end of the list get a fresh PrivateVideoModel instead of failing in
    // videos.get.
    if (position < videos.size()) {
      pvm = videos.get(position);
    } else {
      pvm = new PrivateVideoModel();
    }

    if (pvm.isVideoValid()) {
      cameraIcon.setVisibility(View.VISIBLE);
      cameraIcon.setImageResource(R.drawable.video_btn_81);
      // The URL comes from thumbnailUrls by position, not from the model.
      thumbnailView.setImageBitmap(loadThumbnail(thumbnailUrls.get(position)));

      // Only converted videos get the star icon and the play label; others show processing.
      if (pvm.isConverted()) {
        starIcon.setImageResource(R.drawable.icon_favourite_off);
        bottomLayerText.setText(R.string.play);
      } else {
        bottomLayerText.setText(R.string.processing);
      }

      // position is captured as final, so each listener reports the position bound now; rebinding
      // a recycled cell replaces it.
      thumbnailView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          PrivateVideoModel pvm = videos.get(position);

          Log.d("PhotoManagerAdapter", "video " + position);

          if (clickListener != null) {
            clickListener.onItemAction(R.id.video_pic, position);
          }
        }
      });

      bottomLayer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (clickListener != null) {
            clickListener.onItemAction(R.id.bottom_layer, position);
          }
        }
      });
    } else {
      cameraIcon.setVisibility(View.VISIBLE);
      cameraIcon.setImageResource(R.drawable.icon_record_video);

      bottomLayerText.setText(activity.getString(R.string.record_video));

      thumbnailView.setImageResource(R.drawable.btn_black_large);

      thumbnailView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (clickListener != null) {
            clickListener.onItemAction(R.id.video_pic, position);
          }
        }
      });

      bottomLayer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (clickListener != null) {
            clickListener.onItemAction(R.id.bottom_layer, position);
          }
        }
      });
      // Runs after the unlocked icon and text are set and overrides them. Example with lockEnabled
      // true, unlocked false and lockFromIndex 3: positions 0 to 2 keep the record icon and text,
      // positions 3 and up show the locked icon and the unlock label.
      if (lockEnabled && !unlocked && position >= lockFromIndex) {
        cameraIcon.setImageResource(R.drawable.icon_record_video_locked);
        bottomLayerText.setText(activity.getString(R.string.unlock));
      }
    }

    return imageLayout;
  }

  /**
   * The adapter must be notified on the UI thread, so the refresh is posted through the activity;
   * the rebind of visible rows lets loadThumbnail pick up the newly cached file.
   */
  @Override
  public void onFileCached(final String url) {
    try {
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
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
   * Errors are ignored; the URL stays uncached, so the next bind of that row enqueues it again and
   * the placeholder remains.
   */
  @Override
  public void onFileError(String url, Exception e) {
  }
}
