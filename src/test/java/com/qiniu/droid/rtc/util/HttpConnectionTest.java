/*
 * Tests HttpConnection against a JDK HttpServer on a free loopback port with three handlers. One
 * replies 200, one replies 403, and one gunzips the request body and records its Content-Type. The
 * tests check how sendRequest reports each outcome. Success gives the body and response code 0. An
 * HTTP error gives null, code 20107 and the error body. A closed port gives null and code 20106. A
 * gzip POST must arrive intact.
 */
package com.qiniu.droid.rtc.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread writes these and the test thread reads them.
     */
    private volatile String gunzipped;
    private volatile String contentType;

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", ex -> reply(ex, 200, "hello"));
        server.createContext("/bad", ex -> reply(ex, 403, "denied"));
        server.createContext("/gzip", ex -> {
            // The body is read whole through GZIPInputStream, so it must arrive gzip-compressed.
            // It is then decoded as UTF-8.
            gunzipped = new String(new GZIPInputStream(ex.getRequestBody()).readAllBytes(), UTF_8);
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            reply(ex, 200, "ok");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Sends a fixed-length reply. Closing the response stream ends the exchange.
     */
    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void responseCodes() throws IOException {
        HttpConnection ok = new HttpConnection("GET", base + "/ok", null);
        assertEquals("hello", ok.sendRequest(false));
        assertEquals(0, ok.getResponseCode());

        HttpConnection bad = new HttpConnection("GET", base + "/bad", null);
        assertNull(bad.sendRequest(false));
        // HTTP 403 is reported as code 20107, with the response body kept as the error message.
        assertEquals(20107, bad.getResponseCode());
        assertEquals("denied", bad.getErrorMessage());

        int freePort;
        // Binds a free port and closes the socket again, so connecting to it is refused and yields
        // code 20106.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            freePort = s.getLocalPort();
        }
        HttpConnection none = new HttpConnection("GET", "http://127.0.0.1:" + freePort + "/", null);
        assertNull(none.sendRequest(false));
        assertEquals(20106, none.getResponseCode());
    }

    @Test
    public void gzipPostArrivesWhole() {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            // 2000 lines of JSON with two-byte and three-byte UTF-8 characters, tens of kilobytes
            // in all, check that a large multibyte body survives compression.
            body.append("{\"item\":").append(i).append(",\"text\":\"\u00e9\u4e2d\"}\n");
        }
        HttpConnection post = new HttpConnection("POST", base + "/gzip", body.toString());
        post.setContentType("application/x-gzip");
        // With true the body has to arrive compressed, or the handler's GZIPInputStream fails.
        assertEquals("ok", post.sendRequest(true));
        assertEquals(body.toString(), gunzipped);
        assertEquals("application/x-gzip", contentType);
    }
}
