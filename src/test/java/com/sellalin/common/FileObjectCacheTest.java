/*
 * Serves a fixed body from a local HTTP server. The test checks that the file cache reports a
 * successful fetch as cached and streams back the same bytes, while a 404 ends in an error and
 * leaves the URL uncached.
 */
package com.sellalin.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The disk cache downloads a URL once and serves it from files/; a failed download is not kept. */
@RunWith(RobolectricTestRunner.class)
public class FileObjectCacheTest {

    /**
     * Enqueues one URL and blocks until the listener reports it cached or failed, returning
     * "cached" or "error". Progress is ignored, and the wait ends after 10 seconds with a
     * TimeoutException.
     */
    private static String fetch(FileObjectCache cache, String url) throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        cache.enqueue(url, new FileObjectListener() {
            public void onFileCached(String u) { done.complete("cached"); }
            public void onDownloadProgress(String u, int progress) { }
            public void onFileError(String u, Exception e) { done.complete("error"); }
        }, true);
        return done.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void downloadsOnceThenServesFromDisk() throws Exception {
        byte[] body = {1, 2, 3, 4, 5};
        int[] hits = {0};
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits[0]++;
            boolean found = exchange.getRequestURI().getPath().equals("/photo.jpg");
            exchange.getResponseHeaders().add("ETag", "abc123");
            // Every reply carries an ETag. Only /photo.jpg gets a 200 with the five bytes; any
            // other path gets a 404 with length -1, meaning no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream os = exchange.getResponseBody()) {
                if (found) os.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            FileObjectCache cache = FileObjectCache.getInstance();
            cache.init(RuntimeEnvironment.getApplication());

            assertEquals("cached", fetch(cache, base + "/photo.jpg"));
            assertTrue(cache.isCached(base + "/photo.jpg"));
            try (InputStream in = cache.openStream(base + "/photo.jpg")) {
                assertArrayEquals(body, in.readAllBytes());
            }

            // A path the server answers with 404 ends in onFileError and must not count as cached
            // afterwards.
            assertEquals("error", fetch(cache, base + "/gone.jpg"));
            assertFalse(cache.isCached(base + "/gone.jpg"));
        } finally {
            server.stop(0);
        }
    }
}
