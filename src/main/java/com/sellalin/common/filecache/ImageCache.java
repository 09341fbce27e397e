/*
 * Keeps decoded bitmaps in memory on top of FileObjectCache, keyed by url.hashCode and held either
 * directly or through SoftReferences the collector may clear. load answers from memory, else
 * decodes the file on disk at once, else enqueues the URL at the front. onFileCached then decodes
 * the file, stores the bitmap and calls the listener waiting for that hash, so listeners run on
 * the caller's thread or on the download worker.
 */
package com.sellalin.common.filecache;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageCache implements FileObjectListener {
	private Map<Integer, Object> cache = null;
	/**
	 * One listener per URL hash: a second load before the first finishes replaces the earlier
	 * listener, and URLs with equal hash codes share a slot.
	 */
	private Map<Integer, ImageListener> listeners = null;
	private FileObjectCache fileCache = null;
  private boolean softRefs = false;
  private List<String> pendingUrls = null;

	public ImageCache(boolean softReferences) {
    super();

    softRefs = softReferences;

    cache = Collections.synchronizedMap(new HashMap<Integer, Object>());
		listeners = Collections.synchronizedMap(new HashMap<Integer, ImageListener>());
		fileCache = FileObjectCache.getInstance();
	}

	/**
	 * Cancels the last preload list and recycles every held bitmap, including ones already handed
	 * to listeners, which must not be drawn afterwards.
	 */
	public void clear() {
    fileCache.cancelAll(pendingUrls, null);
    pendingUrls = null;

    synchronized (cache) {
    for (Object bitmapObj : cache.values()) {
      Bitmap bitmap = null;

      if (bitmapObj instanceof SoftReference) {
        bitmap = ((SoftReference<Bitmap>) bitmapObj).get();
      } else if (bitmapObj instanceof Bitmap) {
        bitmap = (Bitmap) bitmapObj;
      }

      if (bitmap != null) {
        bitmap.recycle();
      }
    }

    cache.clear();
    }
	}

	public void load(String url, ImageListener imageListener) {
    int hash = url.hashCode();
		Object bitmapObj = cache.get(hash);
    Bitmap bitmap = null;

    if (bitmapObj instanceof SoftReference) {
      bitmap = ((SoftReference<Bitmap>) bitmapObj).get();
    } else if (bitmapObj instanceof Bitmap) {
      bitmap = (Bitmap) bitmapObj;
    }

		if (bitmap != null) {
			imageListener.onBitmapLoaded(bitmap);
		} else {
			synchronized (listeners) {
				listeners.put(hash, imageListener);
			}

      if (fileCache.isCached(url)) {
        onFileCached(url);
      } else {
        fileCache.enqueue(url, this, true);
      }
		}
	}

  /**
   * Removes whatever listener waits for this URL; the listener argument is not compared.
   */
  public void removeListener(String url, ImageListener imageListener) {
    synchronized (listeners) {
      listeners.remove(url.hashCode());
    }
  }

  /**
   * Replaces any earlier list, so clear cancels only this one; these items go to the back of the
   * queue.
   */
  public void preload(List<String> urlList) {
    pendingUrls = urlList;
    FileObjectCache.getInstance().enqueueAll(urlList, this, false);
  }

	@Override
	public void onFileCached(String url) {
		Bitmap bitmap = fileCache.loadBitmap(url);

		if (bitmap != null) {
			int hash = url.hashCode();
      Object bitmapObj = (softRefs) ? new SoftReference<Bitmap>(bitmap) : bitmap;

			synchronized (cache) {
				cache.put(hash, bitmapObj);
			}

      ImageListener imageListener = listeners.get(hash);

			if (imageListener != null) {
        try {
          imageListener.onBitmapLoaded(bitmap);
        } catch(Exception e) {
          Log.e("ImageCache", "error handling cached image", e);
        }

        synchronized (listeners) {
					listeners.remove(hash);
				}
			}
		}
	}

  /**
   * Any waiting listener stays in the map and is never notified.
   */
  @Override
  public void onFileError(String url, Exception exception) {
    Log.e("ImageCache", "handleFileObjectCacheError() image cache error", exception);
  }

  @Override
  public void onDownloadProgress(String url, int progress) {

  }

}
