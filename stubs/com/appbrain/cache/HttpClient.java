// Stands in for the ad SDK's own HttpClient (not served by any registry): a plain GET over HttpURLConnection.
package com.appbrain.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpClient {
    private static final HttpClient instance = new HttpClient();

    public static final class Response {
        private final int statusCode;
        private final byte[] body;

        Response(int statusCode, byte[] body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public byte[] getBody() {
            return body;
        }
    }

    private HttpClient() {
    }

    public static HttpClient getInstance() {
        return instance;
    }

    /** Any status is returned with its body (the error body for 4xx/5xx, empty when there is none). */
    public Response get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                in.close();
            }
            return new Response(code, out.toByteArray());
        } finally {
            conn.disconnect();
        }
    }
}
