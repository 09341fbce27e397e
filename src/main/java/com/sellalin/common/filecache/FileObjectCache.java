/*
 * Downloads queued URLs on one background daemon thread into app-private files named by
 * CacheEntry, and keeps an in-memory index from URL hash to current file name. Call init before
 * anything else: it starts the worker and builds the index from existing files. processQueue moves
 * items from the synchronized queue into the volatile currentItem, runs downloadFile, which
 * revalidates with If-None-Match, and reports to the listener. Setting currentItem to null cancels
 * the running download.
 */
package com.sellalin.common.filecache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class FileObjectCache {
  private static FileObjectCache instance;

  /**
   * The worker keeps looping only while this field still refers to it.
   */
  private volatile Thread cacheThread = null;

  private Context context = null;
  private List<CacheItem> queue = null;
  /**
   * Maps the CRC32 key, the file name text before the first dot, to the full file name; it stays
   * null until init runs.
   */
  private Map<String, String> fileNames = null;
  /**
   * Volatile because cancel clears it from another thread while the worker downloads; null during
   * a download means cancelled.
   */
  private volatile CacheItem currentItem = null;
  private String userAgent = null;
  private Properties properties = null;

  private FileObjectCache() {
    queue = Collections.synchronizedList(new ArrayList<CacheItem>());
  }

  private void startWorker() {
    if (cacheThread == null) {
      cacheThread = new Thread(new Runnable() {
        @Override
        public void run() {
          processQueue();
        }
      });
      cacheThread.setName("FileObjectCache");
      cacheThread.setDaemon(true);
      cacheThread.start();
    }
  }

  public static FileObjectCache getInstance() {
    if (instance == null) {
      instance = new FileObjectCache();
    }

    return instance;
  }

  public void init(Context context) {
    this.context = context;

    startWorker();

    // Lists the app's private files; only names ending in .cache are indexed, and when two share a
    // key the later one listed wins.
    final String[] list = this.context.fileList();

    fileNames = Collections.synchronizedMap(new HashMap<String, String>(list.length));
    for (String item : list) {
      if (item.endsWith(".cache")) {
        addToIndex(item);
      }
    }

    // If the WebView cannot be created, userAgent stays null and requests carry no User-Agent
    // header set here.
    try {
      userAgent = new WebView(context).getSettings().getUserAgentString();
    } catch (Throwable e) {
      e.printStackTrace();
    }

  }

  /**
   * 123.abc.1000.500.cache is indexed under 123; a name without a dot is ignored.
   */
  private void addToIndex(String filename) {
    int index = filename.indexOf('.');

    if (index > -1) {
      fileNames.put(filename.substring(0, index), filename);
    }
  }

  /**
   * Drops the index entry for the key and deletes the file; the entry goes even if it pointed at
   * another file with the same key.
   */
  private void deleteFile(String filename) {
    int index = filename.indexOf('.');

    if (index > -1) {
      fileNames.remove(filename.substring(0, index));
    }

    this.context.deleteFile(filename);
  }

  private void processQueue() {
    Thread thisThread = Thread.currentThread();

    while (cacheThread == thisThread) {
      while (queue.size() > 0 && cacheThread == thisThread) {

        // The head is taken and removed under the lock so enqueue and cancel see a consistent
        // list.
        synchronized (queue) {
          currentItem = queue.get(0);
          queue.remove(0);
        }

        try {
          downloadFile();

          // currentItem is null here when cancel ran during the download, so a cancelled item gets
          // no success callback.
          if (currentItem != null && currentItem.listener != null) {
            currentItem.listener.onFileCached(currentItem.url);
          }
        } catch (Exception e) {
          Log.e("FileObjectCache", "cacheListedFiles: error downloading file ", e);

          // Takes a snapshot because cancel may clear the field at any moment; a failed download
          // also deletes whatever file is indexed for the URL, and listener exceptions are
          // ignored.
          CacheItem item = currentItem;
          if (item != null) {
            removeCached(item.url);

            try {
              if (item.listener != null) {
                item.listener.onFileError(item.url, e);
              }
            } catch (Exception ignore) {

            }
          }
        }
      }

      currentItem = null;

      try {
        Thread.sleep(100);
      } catch (InterruptedException ignored) {
        // interrupted
      }
    }
  }

  /**
   * Only pending items are checked, not the one downloading now.
   */
  public boolean isQueued(String url) {

    synchronized (queue) {
      for (CacheItem item : queue) {
        if (item.getUrl() != null && item.getUrl().equals(url))
          return true;
      }
      return false;
    }
  }

  /**
   * Null or empty URLs are ignored and duplicates are not checked; front puts the item at the head
   * so it downloads next.
   */
  public void enqueue(String url, FileObjectListener listener, boolean front) {
    if (url != null && url.length() > 0) {
      synchronized (queue) {
        if (front) {
          queue.add(0, new CacheItem(url, listener));
        } else {
          queue.add(new CacheItem(url, listener));
        }
      }
    }
  }

  /**
   * ttl is in milliseconds and becomes the new file's lifetime unless a Cache-Control max-age
   * overrides it; zero or less falls back to 24 hours.
   */
  public void enqueue(String url, FileObjectListener listener, boolean front, long ttl) {
    if (url != null && url.length() > 0) {
      synchronized (queue) {
        if (front) {
          queue.add(0, new CacheItem(url, listener, ttl));
        } else {
          queue.add(new CacheItem(url, listener, ttl));
        }
      }
    }
  }

  public void enqueueAll(Collection<String> urls, FileObjectListener listener, boolean front) {
    for (String url : urls) {
      enqueue(url, listener, front);
    }
  }

  /**
   * Removes only the first queued item with this URL, and the listener argument is not used. If
   * that URL is downloading, clearing currentItem makes downloadFile stop reading, delete the
   * partial file and skip callbacks.
   */
  public void cancel(String url, @SuppressWarnings("UnusedParameters") FileObjectListener listener) {
    if (url != null) {
      synchronized (queue) {
        int count = queue.size();
        for (int i = 0; i < count; i++) {
          if (queue.get(i).url.equals(url)) {
            queue.remove(i);
            break;
          }
        }
      }

      if (currentItem != null) {
        if (currentItem.url.equals(url)) {
          currentItem = null;
        }
      }
    }
  }

  public void cancelAll(Collection<String> urls, FileObjectListener listener) {
    if (urls != null) {
      for (String url : urls) {
        cancel(url, listener);
      }
    }
  }

  /**
   * Deletes the indexed file for the URL, whether fresh or expired.
   */
  public void removeCached(String url) {
    if (url != null) {
      final CacheEntry entry = getEntry(url);
      if (entry != null) {
        String filename = entry.toString();

        deleteFile(filename);
      }
    }
  }

  /**
   * Matches by identity and only within the queue; matching items still download, but without
   * callbacks.
   */
  public void removeListener(FileObjectListener listener) {
    if (listener != null) {
      synchronized (queue) {
        for (CacheItem item : queue) {
          if (item.listener == listener) {
            item.listener = null;
          }
        }
      }
    }
  }

  /**
   * Follows at most two 301 or 302 redirects by hand, each to the same host. URL to 301 to 301 to
   * 200 ends with redirectCount 2 and returns; a third redirect makes it 3 and throws. Relative
   * Location values resolve against the current URL.
   */
  private HttpURLConnection openConnection(CacheEntry cacheEntry) throws IOException {
    String url = currentItem.url;
    int redirectCount = 0;
    HttpURLConnection conn = null;

    while (redirectCount < 3) {
      URL urlObject = new URL(url);
      String host = urlObject.getHost();

      conn = (HttpURLConnection) urlObject.openConnection();
      conn.setReadTimeout(100000);
      conn.setConnectTimeout(100000);
      conn.addRequestProperty("Connection", "close");

      if (userAgent != null && userAgent.length() > 0) {
        conn.addRequestProperty("User-Agent", userAgent);
      }

      // Compression test
      conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

      // The stored etag had its quotes stripped, so they are added back. An entry without an etag
      // cannot get a 304, so its file is deleted before the request.
      if ((cacheEntry != null) && (cacheEntry.hasEtag())) {
        conn.addRequestProperty("If-None-Match", "\"" + cacheEntry.getEtag() + "\"");
      } else if (cacheEntry != null) {
        deleteFile(cacheEntry.toString());
      }

      conn.setInstanceFollowRedirects(false);
      conn.connect(); // THE AIR IS NOW THICK WITH PACKETS

      if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
          || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
        url = conn.getHeaderField("Location");
        conn.disconnect();

        if (url == null) {
          throw new ProtocolException("Malformed redirection");
        }

        URL nextURL = new URL(urlObject, url);
        url = nextURL.toString();
        String nextHost = nextURL.getHost();

        if (!host.equalsIgnoreCase(nextHost)) { // different hosts?
          throw new ProtocolException("Redirect not supported");
        }
      } else {
        break;
      }

      redirectCount++;
    }

    if (redirectCount >= 3) {
      throw new ProtocolException("too many redirects");
    }

    return conn;
  }

  public void downloadFile() throws Exception {
    // Does nothing when the URL has a fresh file, unless forceRefresh is set; an expired file
    // still yields oldEntry for revalidation.
    if (currentItem.forceRefresh || !isCached(currentItem.url)) {
      System.setProperty("http.keepAlive", "false");

      final CacheEntry oldEntry = getEntry(currentItem.url);

      // note openConnection takes care of redirects
      HttpURLConnection conn = openConnection(oldEntry);

      Log.d("FileObjectCache", "downloadFileFromUrl() http response code = " + conn.getResponseCode());

      if (currentItem != null && currentItem.url != null) {

        // setUrl stamps the current time, so the new file's lifetime counts from now.
        final CacheEntry newEntry = new CacheEntry();
        newEntry.setUrl(currentItem.url);

        // Downloads afresh when nothing was cached, or when the server did not answer
        // 304.
        if (oldEntry == null || conn.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
          Log.d("FileObjectCache", "downloadFileFromUrl: File is modified... download file...");

          // Any status other than 200 throws here, including a 304 with no old entry; processQueue
          // then deletes the cached file and calls onFileError.
          if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            // connection errors
            if (currentItem != null) {
              Log.w("FileObjectCache", currentItem.url);
            }

            String message = "bad http response: " + conn.getResponseMessage() + " " + conn.getResponseCode();
            conn.disconnect();
            throw new Exception(message);
          }

          // Deleting also removes the index entry; the new name is indexed only after an
          // uncancelled copy.
          if (oldEntry != null) {
            deleteFile(oldEntry.toString());
          }

          // handle gzip or deflate compressed downloads
          InputStream ins;
          // The body is decoded according to Content-Encoding; the nowrap Inflater reads raw
          // deflate data that has no zlib header.
          String encoding = conn.getContentEncoding();
          if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
            ins = new GZIPInputStream(conn.getInputStream());
          } else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
            Inflater infl = new Inflater(true);
            ins = new InflaterInputStream(conn.getInputStream(), infl);
          } else {
            ins = conn.getInputStream();
          }
          BufferedInputStream in = new BufferedInputStream(ins, 16384);

          String eTag = conn.getHeaderField("etag");
          if (eTag != null) {
            eTag = eTag.replaceAll("\"", ""); // remove DOUBLE-QUOTES if any
          }
          newEntry.setEtag(eTag);

          // The fallback is 86,400,000 ms; a Cache-Control max-age below replaces either value.
          if(currentItem.hasTtl()) {
            newEntry.setMaxAge(currentItem.getTtl());
          } else {
            // default to expiry in 24 hours
            newEntry.setMaxAge(24L * 3600L * 1000L);
          }

          // get cache control headers
          String cacheControl = conn.getHeaderField("cache-control");
          // The first max-age token decides: public, max-age=3600 gives 3,600,000 ms, while a
          // non-numeric value stops the search and keeps the earlier lifetime.
          if (cacheControl != null) {
            String[] cacheTokens = cacheControl.split(",");
            for (String token : cacheTokens) {
              String[] values = token.trim().split("=");  // e.g. max-age="nnn"
              if (values[0].equals("max-age")) {
                try {
                  newEntry.setMaxAge(Integer.parseInt(values[1]) * 1000L); // convert expiry to MILLISECONDS;
                  break;
                } catch (NumberFormatException ignored) {
                  break;
                }
              }
            }
          }

          String contentLen = conn.getHeaderField("content-length");
          // Without Content-Length the value stays -1 and no progress is reported.
          int contentLength = -1;
          if (contentLen != null) {
            contentLength = Integer.parseInt(contentLen);
          }

          String filename = newEntry.toString();
          FileOutputStream out = null;
          try {
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            byte[] buffer = new byte[16384];
            int bytesRead = 0;
            int totalBytes = 0;
            int lastProgress = 0, curProgress = 0;
            // currentItem becomes null when cancel runs, ending the read loop early.
            while ((bytesRead = in.read(buffer)) != -1 && currentItem != null) {
              out.write(buffer, 0, bytesRead);
              totalBytes += bytesRead;
              CacheItem item = currentItem;
              if (contentLength != -1 && item != null && item.listener != null) {
                // Progress is reported only when the percent changes: 8192 of 32768 bytes gives
                // 25. The long multiplication keeps totalBytes times 100 within range.
                curProgress = (int) ((totalBytes * 100L) / contentLength);

                if (curProgress != lastProgress) {
                  item.listener.onDownloadProgress(item.url, curProgress);

                  lastProgress = curProgress;
                }
              }
            }

            out.flush();
          } finally {
            if (out != null) {
              out.close();
            }
            in.close();
          }

          // A cancelled download's partial file is deleted and never indexed.
          if (currentItem == null) {
            // cancelled
            context.deleteFile(filename);
          } else {
            addToIndex(filename);
          }
        } else {
          Log.d("FileObjectCache", "downloadFileFromUrl: File not modified... grab from cache...");

          // Etag and lifetime carry over; only the timestamp in the name changes, so the rename
          // restarts the freshness period and replaces the index entry for the same key.
          newEntry.setEtag(oldEntry.getEtag());
          newEntry.setMaxAge(oldEntry.getMaxAge());

          File oldFile = new File(context.getFilesDir(), oldEntry.toString());
          File newFile = new File(context.getFilesDir(), newEntry.toString());

          oldFile.renameTo(newFile);

          addToIndex(newEntry.toString());
        }
      } else {
        Log.e("FileObjectCache", "download cancelled: mCurrentItem is NULL");
      }

      conn.disconnect();
    }
  }

  /**
   * Returns a file name inside the app's files directory, not an absolute path, and does not check
   * expiry.
   */
  public String getCachedPath(String url) {
    final CacheEntry entry = getEntry(url);

    if (entry != null)
      return entry.toString();
    return null;
  }

  public boolean isCached(String url) {
    return isValid(url, true);
  }

  /**
   * Needs init to have built the index. With checkAge false, any indexed file counts; expired
   * files stay indexed until replaced or removed.
   */
  public boolean isValid(String url, boolean checkAge) {
    final String deBounced = CacheEntry.hash(url);

    if (fileNames.containsKey(deBounced)) {
      if (checkAge) {
        final CacheEntry entry = new CacheEntry();
        entry.parse(fileNames.get(deBounced));

        return !entry.isExpired();
      } else {
        return true;
      }
    }

    return false;
  }

  /**
   * Parses the indexed file name into an entry, expired or not; returns null when the index is
   * missing or has no such key.
   */
  public CacheEntry getEntry(String url) {
    final String deBounced = CacheEntry.hash(url);

    if (fileNames != null) {
      final String filename = fileNames.get(deBounced);

      if (filename != null) {
        final CacheEntry entry = new CacheEntry();
        entry.parse(filename);

        return entry;
      }
    }

    return null;
  }

  public FileInputStream openStream(String url) throws FileNotFoundException {
    String filename = getCachedPath(url);

    if (filename == null) {
      throw new FileNotFoundException();
    }

    return this.context.openFileInput(filename);
  }

  @SuppressLint("NewApi")
  public Bitmap loadBitmap(String url) {
    // Any failure while opening or decoding returns null, as does an undecodable file; expired
    // files still load.
    if (url != null && url.length() > 0) {
      String filename = getCachedPath(url);

      if (filename != null) {
        try {
          final FileInputStream fis = context.openFileInput(filename);
          BufferedInputStream bis = new BufferedInputStream(fis, 1024);

          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inTempStorage = new byte[16 * 1024];

          final Bitmap bitmap = BitmapFactory.decodeStream(bis, null, options);

          fis.close();
          bis.close();

          return bitmap;
        } catch (Exception e) {
          return null;
        }
      }
    }

    return null;
  }

  public Bitmap loadSampledBitmap(String url, int sampleSize) {
    if (url != null && url.length() > 0) {
      String filename = getCachedPath(url);

      if (filename != null) {
        try {
          final FileInputStream fis = context.openFileInput(filename);
          BufferedInputStream bis = new BufferedInputStream(fis, 1024);

          BitmapFactory.Options opt = new BitmapFactory.Options();
          opt.inTempStorage = new byte[16 * 1024];
          // A sample size of 4 decodes each side at a quarter, giving one sixteenth of the pixels.
          opt.inSampleSize = sampleSize;
          opt.inPurgeable = true;

          final Bitmap bitmap = BitmapFactory.decodeStream(bis, null, opt);

          fis.close();
          bis.close();

          return bitmap;
        } catch (Exception e) {
          return null;
        }
      }
    }

    return null;
  }
}
