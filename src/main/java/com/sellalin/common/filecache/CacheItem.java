/*
 * Pairs a queued URL with an optional listener and lifetime. Each callback is forwarded to the
 * listener, and any exception the listener throws is logged instead of reaching the caller.
 */
package com.sellalin.common.filecache;

import android.util.Log;

public class CacheItem implements FileObjectListener {

  /**
   * Public so the queue can clear it; while it is null, the callbacks do nothing.
   */
  public FileObjectListener listener = null;
  public String url = null;
  public boolean forceRefresh;

  /**
   * Lifetime in milliseconds for the downloaded file; zero or less means none, so the download's
   * default applies.
   */
  private Long ttl = 0L;

  public CacheItem(String url, FileObjectListener listener) {
    this.listener = listener;
    this.url = url;
  }

  public CacheItem(String url, FileObjectListener listener, long ttl) {
    this.listener = listener;
    this.url = url;
    this.ttl = ttl;
  }

  @Override
  public void onFileCached(String url) {
    if (listener != null) {
      try {
        listener.onFileCached(url);
      } catch(Exception e) {
        Log.e("FileObjectCacheItem", "handleFileObjectCached", e);
      }
    }
  }

  @Override
  public void onFileError(String url, Exception exception) {
    if (listener != null) {
      try {
        listener.onFileError(url, exception);
      } catch(Exception e) {
        Log.e("FileObjectCacheItem", "handleFileObjectCacheError", e);
      }
    }
  }

  @Override
  public void onDownloadProgress(String url, int progress) {
    if (listener != null) {
      try {
        listener.onDownloadProgress(url, progress);
      } catch(Exception e) {
        Log.e("FileObjectCacheItem", "handleDownloadProgress", e);
      }
    }
  }

  public String getUrl() {
    return url;
  }

  public Long getTtl() {
    return ttl;
  }

  /**
   * downloadFile uses this to pick the item's lifetime over the 24-hour default.
   */
  public boolean hasTtl() {
    return ttl != null && ttl > 0L;
  }
}
