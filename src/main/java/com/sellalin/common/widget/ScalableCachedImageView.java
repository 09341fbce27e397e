package com.sellalin.common.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.filecache.ImageCache;
import com.sellalin.common.filecache.ImageListener;
import com.sellalin.common.locale.BitmapUtils;

/**
 * Image view that receives cache callbacks and sizes its height from the drawable's aspect ratio.
 */
public class ScalableCachedImageView extends ImageView implements FileObjectListener, ImageListener {

	//
	// Data members.
	//

	private ImageCache imageCache;

	private Bitmap currentBitmap;

	private boolean rounded = false;
	// Notified when the bitmap is loaded.
	private ImageListener imageCacheObserver;

	private Animation loadingAnimation;


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		/*
		 * Resize the layout to the aspect ratio of the drawable if it exists.
		 */
		Drawable d = getDrawable();
		if (d != null) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// The height follows the drawable's ratio and rounds up. For example, width 300 with a
			// 400x250 drawable gives 187.5, so 188. The width is taken from the spec whatever its
			// mode.
			int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());
			setMeasuredDimension(width, height);
		} else {
			// With no drawable, the normal ImageView measuring applies.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * The specified listener will be notified when the loading of this instance's image is complete.
	 */
	public void setImageCacheObserver(ImageListener imageCacheObserver) {
		this.imageCacheObserver = imageCacheObserver;
	}

	//
	// Callbacks.
	//

	@Override
	public void onFileCached(String url) {
		Log.d("CachedImageView", "handleFileObjectCached()");
		// The full bitmap is decoded on the callback thread; no sampling is done here.
		currentBitmap = FileObjectCache.getInstance().loadBitmap(url);
		setImageFromCache(currentBitmap);
		if (imageCacheObserver != null)
			imageCacheObserver.onBitmapLoaded(currentBitmap);
	}

	@Override
	public void onFileError(String url, Exception e) {
		Log.d("CachedImageView", "handleFileObjectCacheError()");
		// The current image stays; the observer receives null.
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

		// View changes must run on the UI thread, and callbacks may come from loader threads.
		post(new Runnable() {

			@Override
			public void run() {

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

		// The animation plays once, on the first non-null bitmap. It must be set again before the
		// next image.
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

	protected ScalableCachedImageView() {
		super(null);
	}

}
