/*
 * Runs XmlHttpTransaction against a local server that echoes the request method and body inside a
 * user element, so each test reads what was sent from the parsed reply. Every reply is the same
 * XML with status 200 in its body, and only /missing gets a 404 HTTP status. The last test drives
 * XmlParser directly to check which nested handler claims an element.
 */
package com.sellalin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sellalin.common.http.XmlHttpTransaction;
import com.sellalin.common.response.ElementHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** An XML transaction against a local server: GET, form POST, and a non-200 reply. */
@RunWith(RobolectricTestRunner.class)
public class HttpTransactionTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            // The name attribute is the method, a colon and the raw body, so a GET reads "GET:"
            // and a form post reads "POST:" followed by the encoded form.
            byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><response_body status=\"200\">"
                    + "<user name=\"" + exchange.getRequestMethod() + ":" + body + "\"/></response_body>")
                    .getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs one transaction; completes with the user name parsed, or the error. */
    private Object run(String path, String[] form) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        // The handler tree mirrors the reply: response_body at the root, with one user child whose
        // start completes the future with its name attribute.
        ElementHandler root = new ElementHandler("response_body");
        root.addChild(new ElementHandler("user") {
            @Override
            public void onElementStart() {
                done.complete(getAttributeValue("name"));
            }
        });
        // A transaction error completes the same future with the exception, so run returns either
        // a String or an Exception.
        XmlHttpTransaction transaction = new XmlHttpTransaction(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onTransactionError(Exception e) {
                done.complete(e);
            }
        };
        transaction.setXmlHandler(root);
        transaction.setUrl(base + path);
        // A null form leaves the transaction as a GET. Otherwise the single name/value pair is
        // sent as a POST form.
        if (form != null) {
            transaction.setUsePost(true);
            transaction.setFormParams(Arrays.<String[]>asList(form));
        }
        transaction.start();
        return done.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void getParsesTheReply() throws Exception {
        assertEquals("GET:", run("/config", null));
    }

    @Test
    public void formPostSendsEncodedParams() throws Exception {
        // Form encoding turns the space in "a b" into +, giving "user=a+b" in the echoed body.
        assertEquals("POST:user=a+b", run("/login", new String[]{"user", "a b"}));
    }

    @Test
    public void non200IsAnError() throws Exception {
        Object result = run("/missing", null);
        assertTrue(result instanceof Exception);
        // The /missing reply body is the same XML that other paths get, so the 404 in the message
        // comes from the HTTP status.
        assertTrue(((Exception) result).getMessage().contains("404"));
    }

    @Test
    public void nestedElementsBelongToTheHandlerThatClaimedThem() throws Exception {
        StringBuilder seen = new StringBuilder();
        ElementHandler root = new ElementHandler("data");
        ElementHandler user = new ElementHandler("user") {
            @Override
            public void onElementStart() {
                seen.append("user;");
            }
        };
        user.addChild(new ElementHandler("photo") {
            @Override
            public void onText(String text) {
                seen.append("photo=").append(text).append(';');
            }
        });
        root.addChild(user);
        root.addChild(new ElementHandler("photo") {
            @Override
            public void onText(String text) {
                seen.append("root-photo;");
            }
        });
        com.sellalin.common.response.XmlParser parser = new com.sellalin.common.response.XmlParser();
        parser.setHandler(root);
        // The photo element lies inside user, so only the user handler's photo child sees its text
        // "a.jpg". The root's own photo handler must stay silent.
        parser.parse(new java.io.StringReader("<data><user><photo>a.jpg</photo></user></data>"));
        assertEquals("user;photo=a.jpg;", seen.toString());
    }
}
