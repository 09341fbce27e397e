/*
 * Shows full-size remote photos, one per cell, in a list of gallery cells. loadBitmap looks first
 * in the in-memory map, then in FileObjectCache's stored files, and otherwise queues a download
 * and returns a placeholder. When a download of a listed URL finishes, onFileCached refreshes the
 * list; getView then calls loadBitmap again, which now finds the file cached and decodes it. The
 * loading flag is shared state: each loadBitmap call sets it and getView reads it straight away to
 * show or hide the progress bar. After destroy or recycleBitmaps, getView only blanks images.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.xpandedlibrary.R;

import java.util.HashMap;
import java.util.List;

/**
 * Sets up the gallery data source for remote photo URLs
 */
public class PhotosAdapter extends BaseAdapter implements FileObjectListener {

    private Activity activity;

    private List<String> photoUrls;
    private HashMap<String, Bitmap> bitmapCache;

    private Bitmap placeholderBitmap;
    private Bitmap avatarBitmap;

    private boolean destroyed = false;
    /**
     * Describes only the most recent loadBitmap call, not the adapter as a whole.
     */
    private boolean loading = false;
    /**
     * Not reassigned in this class, so loadBitmap always returns the placeholder rather than the
     * avatar.
     */
    private boolean showPlaceholder = true;

    private ListView listView;
    private int screenHeight;
    private int screenWidth;
    /**
     * Counts calls to onDownloadRound toward a memory cleanup.
     */
    private int swipeCount = 0; // deal with memory occasionally
    /**
     * Position to the first image view seen at that position, so recycleBitmaps can clear those
     * views before their bitmaps are recycled.
     */
    private HashMap<Integer, ImageView> imageViews;

    private EnlargedImageView currentImageView;

    public List<String> getPhotoUrls() {
        return photoUrls;
    }

    /**
     * photoUrls must be non-null, because its size is read here; a non-empty list counts as the
     * first onDownloadRound.
     */
    public PhotosAdapter(Activity activity, List<String> photoUrls, ListView listView, boolean isFemale) {
        Log.e("PhotosAdapter", "New Instance");
        this.activity = activity;
        this.photoUrls = photoUrls;
        this.listView = listView;
        destroyed = false;

        bitmapCache = new HashMap<String, Bitmap>();

        placeholderBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.photo_placeholder);
        imageViews = new HashMap<Integer, ImageView>();

        if (isFemale)
            avatarBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.avatar_female);
        else
            avatarBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.avatar_male);

        measureScreen(this.activity);

        if (this.photoUrls.size() > 0) onDownloadRound();
    }

    /**
     * Keeps the full width and takes 90 pixels off the height, so a 1920-pixel-tall display gives
     * screenHeight 1830.
     */
    private void measureScreen(Activity activity) {
        float densityFactor = activity.getResources().getDisplayMetrics().density;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int h = displaymetrics.heightPixels;
        int w = displaymetrics.widthPixels;

        screenHeight = h - 90;
        screenWidth = w;
    }

    /**
     * A memory hit or a stored file clears loading; only a queued download sets it.
     */
    private Bitmap loadBitmap(String url) {
        if (bitmapCache.containsKey(url)) {
            loading = false;
            return bitmapCache.get(url);
        }

        if (FileObjectCache.getInstance().isCached(url)) {
            Log.d("PhotosAdapter", "url is cached but not loaded on memory");
            // Whatever loadBitmap returns is stored, and getView shows the empty drawable if it is
            // null.
            bitmapCache.put(url, FileObjectCache.getInstance().loadBitmap(url));
            loading = false;
            return bitmapCache.get(url);
        }

        loading = true;
        FileObjectCache.getInstance().enqueue(url, this, true);
        
        if (showPlaceholder)
            return placeholderBitmap;
        else return avatarBitmap;
    }

    /**
     * Recycles the cached bitmaps, then calls recycleBitmaps to set destroyed and blank the
     * tracked views, and finally recycles the placeholder and avatar.
     */
    public void destroy() {
        Log.e("PhotosAdapter", "onDestroy()");
        if (bitmapCache != null && bitmapCache.size() > 0) {
            for (String url : bitmapCache.keySet()) {
                Bitmap b = bitmapCache.get(url);
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }
            bitmapCache.clear();
        }
        recycleBitmaps();
        if (placeholderBitmap != null) placeholderBitmap.recycle();
        if (avatarBitmap != null) avatarBitmap.recycle();
    }

    /**
     * destroyed is set first, and views are cleared before the bitmaps they show are recycled, so
     * no view is left drawing a recycled bitmap.
     */
    public void recycleBitmaps() {
        Log.d("PhotosAdapter", "destroy Bitmaps");
        destroyed = true;

        if (imageViews != null && imageViews.size() > 0) {
            for (Integer index : imageViews.keySet()) {
                ImageView currentImageView = imageViews.get(index);
                currentImageView.setImageBitmap(null);
            }
            imageViews.clear();
        }

        if (bitmapCache != null && bitmapCache.size() > 0) {
            for (String url : bitmapCache.keySet()) {
                Bitmap b = bitmapCache.get(url);
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }
            bitmapCache.clear();
        }
    }

    /**
     * Adds 1 per call, or 2 when there are more than 4 photos or screenHeight exceeds 1000. With 6
     * photos the count goes 2, 4, 6, so the third call reaches 5, resets it and calls System.gc().
     */
    public void onDownloadRound() { // deal with memory occasionally
        Log.d("PhotosAdapter", "download Images, counter " + swipeCount);
        swipeCount++;

        if (photoUrls.size() > 4 || screenHeight > 1000) { // many photos or high resolution - clean up memory sooner
            swipeCount++;
        }

        if (swipeCount >= 5) {
            Log.i("PhotosAdapter", "5 profile swiped - let's try to clean up some memory");
            swipeCount = 0;
            System.gc();
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        RelativeLayout cell;
        if (view == null) {
            cell = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.photo_gallery_cell, null);
        } else cell = (RelativeLayout) view;

        // The field is overwritten on each call and holds the view bound last.
        currentImageView = (EnlargedImageView) cell.findViewById(R.id.photo_gallery_image);
        final ProgressBar loadBar = (ProgressBar) cell.findViewById(R.id.photo_load_bar);

        // Only the first view bound at a position is recorded.
        if (!imageViews.containsKey(position)) imageViews.put(position, currentImageView);

        if (photoUrls.size() > position) {
            if (destroyed) {
                currentImageView.setImageBitmap(null);
                return cell;
            }
            Bitmap bitmap = loadBitmap(photoUrls.get(position));
            // A recycled bitmap is never set on the view; the empty drawable is shown instead.
            if (bitmap != null && !bitmap.isRecycled()) {
                // The bitmap's height is passed before its width, followed by the screen height
                // and width.
                currentImageView.setForcedSize(bitmap.getHeight(), bitmap.getWidth(), screenHeight, screenWidth);
                currentImageView.setImageBitmap(bitmap);
            } else {
                Log.e("PhotosAdapter", "Setting Empty Bitmap @ " + position);
                currentImageView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.empty));
            }

            // The progress bar follows the loadBitmap call made just above for this position.
            if (loading && showPlaceholder) {
                loadBar.setVisibility(View.VISIBLE);
                Log.e("PhotosAdapter", "showLoading TRUE   @ " + position);
            } else {
                loadBar.setVisibility(View.GONE);
                Log.e("PhotosAdapter", "showLoading FALSE  @ " + position);
            }
        }

        return cell;
    }

    @Override
    public int getCount() {
        if (photoUrls != null)
            return photoUrls.size();

        return 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onFileCached(String url) {
        Log.d("PhotosAdapter", "handleObjectCached " + url);
        // Callbacks for URLs not in this adapter's list do not trigger a refresh.
        if (containsUrl(url)) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("PhotosAdapter", "running on UI thread");
                        notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDownloadProgress(String fileUrl, int progress) {
    }

    @Override
    public void onFileError(String fileUrl, Exception e) {
        Log.e("PhotosAdapter", "handleObjectCacheError " + fileUrl);
    }

    /**
     * Linear search by equals that skips null entries.
     */
    private boolean containsUrl(String url) {
        for (String s : photoUrls)
            if (s != null && s.equals(url)) return true;
        return false;
    }

}
