/*
 * Callbacks for one queued URL: stored, percent progress, or failure.
 */
package com.sellalin.common.filecache;

public interface FileObjectListener {
  public void onFileCached(String url);
  public void onDownloadProgress(String url, int progress);
  public void onFileError(String url, Exception e);
}
