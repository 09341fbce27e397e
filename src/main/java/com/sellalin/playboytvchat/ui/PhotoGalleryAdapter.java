/*
 * Supplies items for a SingleSwipeGallery: each photo_gallery_item view has its image loaded by
 * Glide from the URL at that position, with a placeholder while loading. As a FileObjectCache
 * listener, onFileCached decodes the cached file, scales it to the screen size read at
 * construction and keeps it in bitmapCache. It then refreshes the adapter on the UI thread when
 * the position lies in the gallery's visible range. release sets recycled, which makes later cache
 * callbacks return early, and recycles the placeholder and every cached bitmap.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.widget.SingleSwipeGallery;
import com.sellalin.playboytvchat.user_managment.media.upload.BasePhotoView;
import com.sellalin.xpandedlibrary.R;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;

public class PhotoGalleryAdapter extends BaseAdapter implements FileObjectListener {

    private boolean showLoading = false;
    /**
     * Set only by release; once true, onFileCached returns at once.
     */
    private boolean recycled = false;
    private List<String> urls;
    private Bitmap placeholder;
    private HashMap<String,Bitmap> bitmapCache = null;
    private Activity activity = null;
    /**
     * Reassigned on every getView call, so it holds the image view of the most recently bound
     * item.
     */
    private ImageView imageView = null;
    private int screenHeight;
    private int screenWidth;
    private SingleSwipeGallery gallery = null;
    private ListView listView = null;

    public PhotoGalleryAdapter() {

    }

    /**
     * The gallery is stored in the gallery field despite the parameter name, and it is the widget
     * whose visible range onFileCached checks.
     */
    public PhotoGalleryAdapter(Activity activity, List<String> urls, SingleSwipeGallery listView, boolean showLoading) {
        this.activity = activity;
        this.urls = urls;
        bitmapCache = new HashMap<String,Bitmap>();
        placeholder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.photo_placeholder);
        this.gallery = listView;
        this.showLoading = showLoading;
        initScreenSize(this.activity);
        initialize();
    }

    @Override
    public int getCount() {return  urls != null ? urls.size() : 0;}

    @Override
    public Object getItem(int position) {
        // Items are identified by position alone; getItemId returns the same number.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused and only a null one is inflated, so Glide's into()
        // retargets the same ImageView for the new URL.
        View itemView = convertView;
        LayoutInflater inflater = activity.getLayoutInflater();
        if(itemView == null)
            itemView = inflater.inflate(R.layout.photo_gallery_item, parent, false);

        imageView = (ImageView)itemView.findViewById(R.id.photo_gallery_image);
        // Positions at or beyond the list size return the view without starting a load.
        if(urls.size() > position) {
            String currentUrl = urls.get(position);
            Log.e("PhotoGalleryAdapter", "url loaded: " + currentUrl);
            Glide.with(activity).load(currentUrl).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.photo_placeholder)
                    .fitCenter().dontAnimate()).into(imageView);
        }
        return itemView;
    }

    @Override
    public void onDownloadProgress(String url, int progress) {

    }

    @Override
    public void onFileError(String key, Exception fex) {

    }

    @Override
    public void onFileCached(final String url) {
        Log.d("PhotoGalleryAdapter", "handleFileObjectCache " + url);
        if(recycled)
            return;
        if(urls != null && urls.size() > 0) {
            int position = urls.indexOf(url);
            if(position > -1 && !bitmapCache.containsKey(position)) {
                // Decoding goes through the list entry at the found index, which equals the
                // callback's URL.
                Bitmap bitmap = FileObjectCache.getInstance().loadBitmap(urls.get(position));
                if(bitmap != null) {
                    // Scaled to the display size from initScreenSize before caching, so the map
                    // never holds the full-size decode.
                    bitmap = BasePhotoView.scaleToScreen(bitmap, screenWidth, screenHeight);
                    bitmapCache.put(url, bitmap);
                }
                // A refresh runs only when the position is inside the visible range, e.g. with
                // items 3 to 5 shown, a download for 4 refreshes and one for 6 does not.
                if(gallery != null && position >= gallery.getFirstVisiblePosition() && position <= gallery.getLastVisiblePosition()) {
                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() { notifyDataSetChanged(); }
                        });
                    }
                } else if(listView != null && position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() { notifyDataSetChanged(); }
                        });
                    }
                }
            }
        }
    }

    /**
     * Recycles the placeholder and each cached bitmap and empties the map; recycled makes any
     * download that finishes afterwards a no-op.
     */
    public void release() {
        recycled = true;
        if(placeholder != null)
            placeholder.recycle();
        if(bitmapCache != null) {
            for(String key : bitmapCache.keySet()) {
                Bitmap b = bitmapCache.get(key);
                if(b != null)
                    b.recycle();
            }
            bitmapCache.clear();
        }
    }

    private void initialize() {}
    
    /**
     * Screen size in pixels from the default display's metrics, the target size for scaleToScreen.
     */
    private void initScreenSize(Activity context) {
        int screenWidth, screenHeight;
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = context.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
    }
}
