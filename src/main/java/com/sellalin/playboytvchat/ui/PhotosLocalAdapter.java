/*
 * Shows locally stored photos, one per gallery cell, decoding them off the main thread one at a
 * time. startLoading copies the paths into the loadedUrls queue and starts a decode of its head;
 * each finished decode stores the bitmap in the map shared through MediaCache, refreshes the list
 * and calls removeAndLoadNext to start the next path. getView shows the cached bitmap, or the
 * placeholder until it arrives.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.utils.ExternalStorageUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sets up the gallery data source for locally stored photos
 */
public class PhotosLocalAdapter extends BaseAdapter {

    private Activity activity;
    private List<String> photoUrls;
    /**
     * Paths still waiting to be decoded; its head is the one currently loading.
     */
    private List<String> loadedUrls;
    /**
     * The map comes from MediaCache, so decoded bitmaps outlive this adapter and can be seen by
     * other users of MediaCache.
     */
    private HashMap<String, Bitmap> bitmapCache;
    private Bitmap placeholderBitmap;

    private int screenHeight;
    private int screenWidth;
    private HashMap<String, Long> timestamps;

    private EnlargedImageView currentImageView;

    private void measureScreen(Activity activity) {
        float densityFactor = activity.getResources().getDisplayMetrics().density;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int h = displaymetrics.heightPixels;
        int w = displaymetrics.widthPixels;

        // Takes 130 pixels off the display height as the image height budget.
        screenHeight = h - 130;
        screenWidth = w;
    }

    /**
     * On a miss the placeholder is returned, so getView shows its progress bar only when this
     * returns null.
     */
    private Bitmap getCachedBitmap(String url) {
        if (bitmapCache.containsKey(url))
            return bitmapCache.get(url);
        return placeholderBitmap;
    }

    /**
     * A copy is used so that removing queued entries never alters photoUrls; only the first path
     * is started here.
     */
    private void startLoading() {
        loadedUrls = new ArrayList<String>();
        for (String url : photoUrls) {
            loadedUrls.add(url);
        }

        if (loadedUrls.size() > 0) loadBitmapAsync(loadedUrls.get(0));
    }

    /**
     * Only the first matching entry is removed, so a duplicate URL is loaded again later. A load
     * that returns null comes here too, so the rest of the queue still loads.
     */
    private void removeAndLoadNext(String url) {
        for (int i = 0; i < loadedUrls.size(); i++) {
            if (loadedUrls.get(i).equals(url)) {
                loadedUrls.remove(i);
                break;
            }
        }
        if (loadedUrls.size() > 0) loadBitmapAsync(loadedUrls.get(0));
    }


    /**
     * Recycles only the placeholder; bitmaps in the shared MediaCache map are left alone.
     */
    public void releasePlaceholder() {
        if(placeholderBitmap != null) placeholderBitmap.recycle();
    }

    public PhotosLocalAdapter(Activity activity, List<String> photoUrls) {
        this.activity = activity;
        this.photoUrls = photoUrls;
        // The map and the placeholder are set before startLoading, since the first decode's result
        // is written into the map.
        bitmapCache = MediaCache.getInstance().getBitmaps();
        placeholderBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.photo_placeholder);
        timestamps = new HashMap<String, Long>();
        measureScreen(this.activity);
        startLoading();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        RelativeLayout cell;
        if (view == null) {
            cell = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.photo_gallery_cell, null);
        } else cell = (RelativeLayout) view;

        currentImageView = (EnlargedImageView) cell.findViewById(R.id.photo_gallery_image);
        final ProgressBar loadBar = (ProgressBar) cell.findViewById(R.id.photo_load_bar);

        // Positions past the end of photoUrls return the cell unchanged.
        if (photoUrls.size() > position) {
            Bitmap bmp = getCachedBitmap(photoUrls.get(position));
            if (bmp != null) {
                loadBar.setVisibility(View.GONE);
                currentImageView.setForcedSize(bmp.getHeight(), bmp.getWidth(), screenHeight, screenWidth);
            } else {
                loadBar.setVisibility(View.VISIBLE);
            }
            currentImageView.setImageBitmap(bmp);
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

    /**
     * One AsyncTask per path; because the next task starts only in onPostExecute, this adapter
     * runs one decode at a time.
     */
    private void loadBitmapAsync(final String url) {
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bmp = ExternalStorageUtils.loadBitmapFromPath(url);
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                super.onPostExecute(bmp);

                // A null decode is not cached, so that cell keeps the placeholder.
                if (bmp != null) {
                    bitmapCache.put(url, bmp);
                    Log.e("PhotosLocalAdapter", "onPost " + url);
                    notifyDataSetChanged();
                }
                removeAndLoadNext(url);
            }

        }.execute();
    }
}
