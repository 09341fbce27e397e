package com.sellalin.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.filecache.ImageCache;
import com.sellalin.common.filecache.ImageListener;
import com.sellalin.common.locale.BitmapUtils;

/**
 * ImageView that shows an image by url. If an ImageCache is set, it observes the url there.
 * Otherwise it loads from FileObjectCache and downloads on a miss. Callbacks can arrive off the UI
 * thread, so display is posted through the activity.
 */
public class CachedImageView extends ImageView implements FileObjectListener, ImageListener {

    private static final String TAG = "CachedImageView";

    //
    // Data members.
    //

    private Activity activity = null;
    /**
     * When set, this fully replaces the file cache path in loadImageWithPlaceholder.
     */
    private ImageCache imageCache = null;
    private Bitmap currentBitmap = null;
    private String currentUrl = null;

    private boolean rounded = false;

    // Notified when the bitmap is loaded.
    private ImageListener imageCacheObserver = null;

    private Animation loadingAnimation = null;

    /**
     * 0 or less loads the full bitmap; a larger value loads a sampled bitmap.
     */
    private int sampleSize = 0;

    public void setSampleSized(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    //
    // Constructors.
    //

    public CachedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //
    // Public methods.
    //

    /**
     * Loads an image with no placeholder bitmap.
     *
     * @param url
     * @param activity Used to set the loaded bitmap on the UI thread
     */
    public void loadImage(String url, Activity activity) {
        loadImageWithPlaceholder(url, 0, activity);
    }

    /**
     * Loads an image. If an image cache is set, this view observes the url there; otherwise the bitmap is loaded from the file cache or
     * downloaded from the specified url.
     *
     * @param url
     * @param placeholderResId
     * @param activity         Used to set the loaded bitmap on the UI thread
     */
    public void loadImageWithPlaceholder(String url, int placeholderResId, Activity activity) {

        // Must be assigned before any callback runs, because setImageFromCache posts through it.
        this.activity = activity;

        // Not cached by local storage, can be cached by external provider.
        if (imageCache != null) {

            // If currently observing an image, stop observing it.
            if (currentUrl != null) {
                // Unregister the old url first so that a late result for it cannot replace the new
                // image.
                imageCache.removeListener(currentUrl, this);
                currentUrl = null;
            }

            // Set default image.
            if (placeholderResId != 0)
                setImageResource(placeholderResId);

            // Register as an observer of the new url.
            if (url != null) {
                imageCache.load(url, this);
            }

            // Stored even when null, so the next call has nothing to unregister.
            currentUrl = url;
        }

        // Cached by local storage.
        else {

            // Clear the old image.
            clearImage();
            currentUrl = url;

            FileObjectCache fileObjectCache = FileObjectCache.getInstance();
            fileObjectCache.init(getContext());

            // Image already in cache; load and display.
            if (url != null && fileObjectCache.isCached(url)) {

                if (sampleSize > 0) {
                    Log.e(TAG, "Using sampleSize: " + sampleSize);
                    currentBitmap = fileObjectCache.loadSampledBitmap(url, sampleSize);
                } else {
                    currentBitmap = fileObjectCache.loadBitmap(url);
                }
                if (currentBitmap != null) {
                    setImageBitmap(currentBitmap);
                    // On a cache hit the observer is notified at once, on the calling thread.
                    if (imageCacheObserver != null)
                        imageCacheObserver.onBitmapLoaded(currentBitmap);
                }

                // Image not cached yet.
            } else {

                // Set the default image.
                if (placeholderResId != 0) {
                    setImageResource(placeholderResId);
                }

                // Register as an observer to be notified when the image is available, then download the image.
                if (url != null) {
                    // The result arrives later through onFileCached or onFileError.
                    fileObjectCache.enqueue(url, this, true);
                }

            }

        }

    }

    /**
     * The specified listener will be notified when the loading of this instance's image is complete.
     */
    public void setImageCacheObserver(ImageListener imageCacheObserver) {
        this.imageCacheObserver = imageCacheObserver;
    }

    /**
     * Clears the image and recycles the current bitmap.
     */
    private void clearImage() {

        // Clear the old image.
        setImageBitmap(null);
        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
    }

    //
    // Callbacks.
    //

    @Override
    public void onFileCached(String url) {
        Log.d(TAG, "handleFileObjectCached()");
        // A result for a url this view no longer shows is ignored.
        if (!url.equals(currentUrl))
            return;
        // The bitmap is decoded on the callback thread. Only the display is posted, so the
        // observer can be notified before the image appears.
        if (sampleSize > 0) {
            Log.e(TAG, "Using sampleSize: " + sampleSize);
            currentBitmap = FileObjectCache.getInstance().loadSampledBitmap(url, sampleSize);
        } else {
            currentBitmap = FileObjectCache.getInstance().loadBitmap(url);
        }
        setImageFromCache(currentBitmap);
        if (imageCacheObserver != null)
            imageCacheObserver.onBitmapLoaded(currentBitmap);
    }

    @Override
    public void onFileError(String url, Exception e) {
        Log.d(TAG, "handleFileObjectCacheError()");
        // The placeholder stays in place; the observer receives null.
        if (imageCacheObserver != null)
            imageCacheObserver.onBitmapLoaded(null);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        setImageFromCache(bitmap);
        if (imageCacheObserver != null)
            imageCacheObserver.onBitmapLoaded(bitmap);
    }

    @Override
    public void onDownloadProgress(String url, int percentage) {
    }

    //
    // Private methods.
    //

    /**
     * Sets the imageView to the specified bitmap. If the bitmap is null, clear the view.
     *
     * @param bitmap
     */
    private void setImageFromCache(final Bitmap bitmap) {

        // View changes must run on the UI thread; the activity comes from the last load call.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // A recycled bitmap belongs to an earlier load and must not be drawn.
                if (bitmap != null && bitmap.isRecycled())
                    return;

                if (bitmap != null) {

                    startAndClearAnimation();

                    setImageBitmap((rounded) ? BitmapUtils.roundCorners(bitmap, 5) : bitmap);
                }

                // No bitmap; clear the view.
                else
                    setImageBitmap(null);
            }
        });
    }

    /**
     * Starts, then clears, the current loadingAnimation.
     */
    private void startAndClearAnimation() {

        // The animation plays once, on the first non-null bitmap. It must be set again for the
        // next load.
        if (loadingAnimation != null)
            startAnimation(loadingAnimation);
        loadingAnimation = null;
    }

    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
    }

    public Animation getLoadingAnimation() {
        return loadingAnimation;
    }

    public void setLoadingAnimation(Animation loadingAnimation) {
        this.loadingAnimation = loadingAnimation;
    }

}
