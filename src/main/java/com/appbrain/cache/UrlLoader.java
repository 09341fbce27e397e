/*
 * Downloads URL contents in background tasks and delivers a FetchResult to every callback
 * registered for that URL. fetch adds the callback to a per-URL list and starts a FetchTask only
 * for the first caller, so concurrent requests for one URL share a single download. The task
 * checks the optional disk cache first, falls back to HTTP, and stores small bodies back in the
 * cache. On the main thread it then removes the URL's list and calls each callback with the
 * result.
 */
package com.appbrain.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Exchanger;

/**
 * Fetches the contents of URLs in the background, optionally through a disk cache, and notifies every callback
 * waiting for the same URL.
 */
public class UrlLoader {
    private static final String TAG = "ad";
    private final Map listeners = new HashMap();
    private DiskCache loader;

    /** loader may be null, and then every fetch goes to the network. */
    public UrlLoader(DiskCache loader) {
        this.loader = loader;
    }

    public final void fetch(String url, Callback cb) {
        boolean alreadyFetching;
        synchronized (listeners) {
            // Add listener to list.
            List lst = (List) listeners.get(url);
            // A list already present means a task for this URL is in flight, and this callback
            // waits for its result.
            if (lst != null) {
                lst.add(cb);
                alreadyFetching = true;
            } else {
                lst = new ArrayList();
                lst.add(cb);
                listeners.put(url, lst);
                alreadyFetching = false;
            }
        }
        if (!alreadyFetching) {
            new FetchTask(this, url).execute(new Void[]{null});
        }
    }

    public static final class FetchResult {
        private final byte[] data;
        private final Throwable error;

        public FetchResult(byte[] data, Throwable error) {
            this.data = data;
            this.error = error;
        }

        public final byte[] getData() {
            return data;
        }
    }

    private static final class FetchTask extends BackgroundTask {
        private final UrlLoader owner;
        private final String url;

        public FetchTask(UrlLoader ownerLoader, String loadUrl) {
            this.owner = ownerLoader;
            this.url = loadUrl;
        }

        private FetchResult getHandler() {
            DiskCache c = owner.loader;
            try {
                byte[] arr = null;
                if (c != null) {
                    // The exchanger makes this background thread wait until the disk cache's own
                    // thread reports the lookup, turning the callback into a blocking read.
                    final Exchanger e = new Exchanger();
                    c.get(url, new Callback() {
                        @Override
                        public final void onResult(Object obj) {
                            try {
                                e.exchange((byte[]) obj);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                    arr = (byte[]) e.exchange(null);
                }
                if (arr == null) {
                    HttpClient.Response r = HttpClient.getInstance().get(url);
                    // Only 404 is treated as an error here; other statuses return their body as
                    // data.
                    if (r.getStatusCode() == 404) {
                        return new FetchResult(null, new IOException("Http 404"));
                    }
                    arr = r.getBody();
                    // Bodies are cached only below half the cache's byte limit; with maxBytes
                    // 1000000, a 400000-byte body is stored and a 600000-byte one is not.
                    if (c != null && arr.length < c.getMaxBytes() / 2) {
                        c.put(url, arr);
                    }
                }
                return new FetchResult(arr, null);
            } catch (Throwable e2) {
                // Any failure, including an interrupted wait or a network error, becomes a result
                // with null data and the error.
                return new FetchResult(null, e2);
            }
        }

        @Override
        protected final Object doInBackground2() {
            return getHandler();
        }

        @Override
        protected final void onPostExecute(Object result) {
            FetchResult r = (FetchResult) result;
            List listeners;
            synchronized (owner.listeners) {
                // The entry is removed before notifying, so the next fetch for this URL starts a
                // new request.
                listeners = (List) owner.listeners.remove(url);
            }
            if (listeners != null) {
                for (Iterator i = listeners.iterator(); i.hasNext();) {
                    Callback l = (Callback) i.next();
                    l.onResult(r);
                }
            }
        }
    }
}
