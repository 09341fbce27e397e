/*
 * Adapter for a grid in which the user marks photos or videos for deletion. The marked state lives
 * on each PhotosModel and is only read here, while taps go to a ProgressListener that decides what
 * to do. Thumbnails come from the shared FileObjectCache: loadBitmap answers from a local map,
 * reads a file already cached, or queues a download with this adapter as listener, and
 * onFileCached then redraws the grid. recycleBitmaps detaches from the cache and frees the bitmaps
 * once the grid is done with.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.model.PhotosModel;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Grid of photos or videos to mark for deletion. A tap on a cell's delete icon reports
 * R.id.delete_icon, a tap on the picture R.id.photo, both with the position. Photos show their
 * medium image from basePath; videos show the video placeholder.
 */
public class PhotosDeleteAdapter extends BaseAdapter implements FileObjectListener {

    public enum Type {
        PHOTO, VIDEO
    }

    private final Activity activity;
    private final List<PhotosModel> photos;
    private final String basePath;
    private final Type type;
    private final ProgressListener listener;
    /**
     * Bitmaps already read from the file cache, keyed by URL. They are held here and recycled by
     * recycleBitmaps.
     */
    private final HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    public PhotosDeleteAdapter(Activity activity, List<PhotosModel> photos, String basePath, Type type,
                               ProgressListener listener) {
        this.activity = activity;
        // A null list is swapped for an empty one, so the counting and marking methods never meet
        // null.
        this.photos = photos != null ? photos : new ArrayList<PhotosModel>();
        this.basePath = basePath;
        this.type = type;
        this.listener = listener;
    }

    public List<PhotosModel> getPhotos() {
        return photos;
    }

    /**
     * A new list of the marked items, in grid order.
     */
    public List<PhotosModel> getMarkedPhotos() {
        List<PhotosModel> marked = new ArrayList<PhotosModel>();
        for (PhotosModel photo : photos) {
            if (photo.isMarkedToDelete()) {
                marked.add(photo);
            }
        }
        return marked;
    }

    /**
     * Stops at the first marked item instead of building a list as getMarkedPhotos does.
     */
    public boolean hasMarkedPhotos() {
        for (PhotosModel photo : photos) {
            if (photo.isMarkedToDelete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Frees the loaded pictures and stops listening to the file cache.
     */
    public void recycleBitmaps() {
        // Unregistering first means downloads that finish later no longer trigger onFileCached for
        // this adapter.
        FileObjectCache.getInstance().removeListener(this);
        for (Bitmap bitmap : bitmapCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the photos' own ids, so an id follows the item rather than its position.
        return photos.get(position).getPhotoId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is. Every part below is therefore reset for the new
        // position, including both click listeners, which capture the current position.
        View cell = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.photo_delete_cell, parent, false);
        ImageView photoView = (ImageView) cell.findViewById(R.id.photo);
        ImageView deleteIcon = (ImageView) cell.findViewById(R.id.delete_icon);
        PhotosModel photo = photos.get(position);

        // The icon only mirrors the model's flag, so after a mark changes the grid needs
        // notifyDataSetChanged to show it.
        deleteIcon.setImageResource(photo.isMarkedToDelete() ? R.drawable.delete_btn_on : R.drawable.delete_btn_off);
        String url = getPhotoUrl(photo);
        // Without a URL (a video, no base path or no stored file) the cache is skipped and the
        // placeholder is shown. A picture still downloading also shows the placeholder until
        // onFileCached redraws the grid.
        Bitmap bitmap = url != null ? loadBitmap(url) : null;
        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
        } else {
            photoView.setImageResource(type == Type.VIDEO ? R.drawable.default_avatar_video_thumb
                    : R.drawable.photo_placeholder);
        }

        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemAction(R.id.delete_icon, position);
                }
            }
        });
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemAction(R.id.photo, position);
                }
            }
        });
        return cell;
    }

    /**
     * basePath + "/" + the medium (else small) file; null for videos and without a base path.
     */
    private String getPhotoUrl(PhotosModel photo) {
        // Example: basePath "/photos" and a medium file "a.jpg" give "/photos/a.jpg".
        if (type == Type.VIDEO || basePath == null) {
            return null;
        }
        if (photo.hasMediumPhoto()) {
            return basePath + "/" + photo.getMedium();
        }
        if (photo.hasSmallPhoto()) {
            return basePath + "/" + photo.getSmall();
        }
        return null;
    }

    /**
     * A picture not yet cached is requested; the grid redraws when it arrives.
     */
    private Bitmap loadBitmap(String url) {
        // containsKey is checked instead of a null result, so whatever was stored for a URL is
        // returned. Each URL is therefore read from the file cache at most once until
        // recycleBitmaps clears the map.
        if (bitmapCache.containsKey(url)) {
            return bitmapCache.get(url);
        }
        if (FileObjectCache.getInstance().isCached(url)) {
            Bitmap bitmap = FileObjectCache.getInstance().loadBitmap(url);
            bitmapCache.put(url, bitmap);
            return bitmap;
        }
        // Nothing goes into the map yet. The getView that follows the download reads the file
        // through the isCached branch.
        FileObjectCache.getInstance().enqueue(url, this, true);
        return null;
    }

    @Override
    public void onFileCached(String url) {
        // The redraw is posted to the UI thread, where notifyDataSetChanged has to run.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Progress and errors are ignored, so a picture that fails keeps showing its placeholder.
     */
    @Override
    public void onDownloadProgress(String url, int progress) {
    }

    @Override
    public void onFileError(String url, Exception ex) {
    }
}
