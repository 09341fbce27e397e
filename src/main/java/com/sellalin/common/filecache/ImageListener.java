/*
 * Receives the bitmap ImageCache found in memory or decoded from disk.
 */
package com.sellalin.common.filecache;

import android.graphics.Bitmap;

public interface ImageListener {
  public void onBitmapLoaded(Bitmap bitmap);
}
