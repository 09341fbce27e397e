/*
 * Runs the app's transactions and document controllers against a local server on port 18080 and
 * records every outcome in one queue. The phone dialect wraps a reply in response_body with a
 * status attribute, while the tablet dialect uses a data root or a bare error element. The
 * controllers are checked on a fresh fetch under the base URL, on a copy the file cache fetched
 * and the controller parses again, and on an authorisation error.
 */
package com.sellalin.playboytvchat.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.playboytvchat.model.ContentModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.Transaction;
import com.sellalin.playboytvchat.network.TransactionListener;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Both server dialects through the transactions, and documents fetched fresh under the base URL
 * or parsed again from the file cache through the controllers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDocumentTest {
    private static final String RB = "<response_body status=\"%s\">%s</response_body>";
    /**
     * Replies by path: /phone and /down use the response_body wrapper with status 200 and 503,
     * /tablet and /refused use the tablet forms, and /feed is a bare content element for the cache
     * checks.
     */
    private static final Map<String, String> REPLIES = Map.of(
            "/phone", String.format(RB, 200, "<response status=\"1\" message=\"\"/>"),
            "/down", String.format(RB, 503, ""),
            "/tablet", "<data><response status=\"1\" message=\"\"/></data>",
            "/refused", "<error id=\"BAD_INPUT\" message=\"no such member\"/>",
            "/feed", "<content> Cached </content>");
    private HttpServer server;
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private Activity activity;

    @Before
    public void start() throws Exception {
        // The port is fixed because the controller checks fetch through the app's base URL, which
        // names this port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            // A path ending in /config gets an AUTHORISATION_REQUIRED error and one ending in
            // /guidelines gets a wrapped content reply. Any other path missing from REPLIES gets
            // an unwrapped "Hi" content element.
            String reply = path.endsWith("/config") ? "<error id=\"AUTHORISATION_REQUIRED\" message=\"\"/>"
                    : path.endsWith("/guidelines") ? String.format(RB, 200, "<content> Hi </content>")
                    : REPLIES.getOrDefault(path, "<content> Hi </content>");
            // Every reply is ASCII, so its character count equals the byte count sent as the
            // length.
            exchange.sendResponseHeaders(200, reply.length());
            exchange.getResponseBody().write(reply.getBytes());
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlirtController.getInstance().setActivity(activity);
        FileObjectCache.getInstance().init(activity);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Waits up to 10 seconds for the next event. A timeout yields null, which then fails the
     * comparison that follows.
     */
    private Object next() throws Exception {
        return events.poll(10, TimeUnit.SECONDS);
    }

    private Object run(Transaction transaction, String path) throws Exception {
        // Success posts the status number and failure posts the exception to the shared queue, so
        // run returns whichever arrives first.
        transaction.setUploadProgressListener(new TransactionListener() {
            public void onCompleted(int status) { events.add(status); }
            public boolean onError(Exception e) { events.add(e); return true; }
        });
        transaction.withRelativeUrl("http://127.0.0.1:18080" + path).performTransaction();
        return next();
    }

    private final DocumentCallback callback = new DocumentCallback() {
        public void onDocumentReady(String key) { events.add(key); }
        public void onDocumentError(String key, Exception e) { events.add(e); }
    };

    @Test
    public void phoneDialect() throws Exception {
        XmlHttpTransaction ok = new XmlHttpTransaction(activity);
        ok.performPostTransaction();
        // Completion carries the status attribute of the inner response element, which is 1 here.
        assertEquals(1, run(ok, "/phone"));
        // The HTTP status is 200 here. The 503 comes from the status attribute of response_body
        // and is carried as the error code.
        ServerException down = (ServerException) run(new XmlHttpTransaction(activity), "/down");
        assertEquals(Integer.valueOf(503), down.getErrorCode());
    }

    @Test
    public void tabletDialect() throws Exception {
        assertEquals(1, run(new ResponseTransaction(activity), "/tablet"));
        // A bare error element becomes an exception whose message joins the id and the message
        // with ": ".
        assertEquals("BAD_INPUT: no such member", ((Exception) run(new ResponseTransaction(activity), "/refused")).getMessage());
    }

    @Test
    public void flirtControllerFreshAndCached() throws Exception {
        ContentModel content = new ContentModel();
        FlirtController.getInstance().loadDocument(activity, callback, "help/guidelines", new ContentParser(content));
        assertEquals("help/guidelines", next());
        assertEquals("Hi", content.getContentText());
        // The request path is the base path, then a five-character segment of lower-case letters
        // or digits, then the document name.
        assertTrue(paths.get(0), paths.get(0).matches("/app/chat/en/1/[a-z0-9]{5}/help/guidelines"));

        // A cached copy is parsed with the handler of the controller's last load.
        FileObjectCache.getInstance().enqueue("http://127.0.0.1:18080/feed", FlirtController.getInstance(), true);
        assertEquals("http://127.0.0.1:18080/feed", next());
        // The spaces around the text in the reply are gone in the parsed content.
        assertEquals("Cached", content.getContentText());
    }

    @Test
    public void documentControllerFreshCachedAndAuthorisation() throws Exception {
        DocumentController controller = DocumentController.newInstance();
        controller.setActivity(activity);
        ContentModel content = new ContentModel();
        controller.parseDocument(activity, callback, "page", new ContentParser(content));
        assertEquals("page", next());
        assertEquals("Hi", content.getContentText());

        FileObjectCache.getInstance().enqueue("http://127.0.0.1:18080/feed", controller, true);
        assertEquals("http://127.0.0.1:18080/feed", next());
        assertEquals("Cached", content.getContentText());

        controller.parseDocument(activity, callback, "config", new ContentParser(content));
        // The /config reply's AUTHORISATION_REQUIRED error reaches onDocumentError as an
        // AuthenticationException.
        assertTrue(next() instanceof AuthenticationException);
    }
}
