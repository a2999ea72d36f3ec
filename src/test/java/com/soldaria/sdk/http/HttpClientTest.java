/*
 * Runs HttpClient against a real HttpServer on a free loopback port, so each request crosses an
 * actual socket. The handler drains the request body, then answers path /missing with 404 and
 * fixed text, and any other path with 200 and "method token body", where token is the X-Token
 * header. Both answers carry an X-Reply header. startServer sets base before each test and
 * stopServer frees the port after it.
 */
package com.soldaria.sdk.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

/** HttpClient against a server on this machine that echoes method, header and body, or answers 404. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which base reads back after start, so the test
        // never depends on a fixed port being free.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream body = exchange.getRequestBody()) {
                byte[] buf = new byte[1024];
                // The whole body is read before replying, so the echo holds everything the client
                // wrote.
                for (int n; (n = body.read(buf)) > 0; ) in.write(buf, 0, n);
            }
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] reply = (missing ? "no such thing" : exchange.getRequestMethod() + " "
                    + exchange.getRequestHeaders().getFirst("X-Token") + " " + in).getBytes("UTF-8");
            exchange.getResponseHeaders().add("X-Reply", "yes");
            exchange.sendResponseHeaders(missing ? 404 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void executesGetPostAndErrorStatus() throws IOException {
        HttpResponse get = new HttpClient().execute(new HttpRequest.Builder().url(base + "/hello").build());
        assertEquals(200, get.getCode());
        // With no X-Token header getFirst gives null, which concatenation prints as "null"; the
        // empty body leaves the trailing space.
        assertEquals("GET null ", get.getBody());
        // The server sends X-Reply but the lookup asks for X-reply, so this asserts that
        // getHeaders matches names without regard to case.
        assertEquals("yes", get.getHeaders().get("X-reply"));

        final byte[] json = "{\"name\":\"Walk\"}".getBytes("UTF-8");
        HttpResponse post = new HttpClient().execute(new HttpRequest.Builder().url(base + "/habits")
                .method(HttpMethod.POST)
                .headers(Collections.singletonMap("X-Token", "abc"))
                .body(new RequestBody() {
                    // The reported length equals the bytes writeTo writes, so the echoed body must
                    // be exactly the JSON text.
                    @Override public long getContentLength() { return json.length; }
                    @Override public String getContentType() { return "application/json"; }
                    @Override public void writeTo(OutputStream out) throws IOException { out.write(json); }
                }).build());
        assertEquals(200, post.getCode());
        assertEquals("POST abc {\"name\":\"Walk\"}", post.getBody());

        HttpResponse missing = new HttpClient().execute(new HttpRequest.Builder().url(base + "/missing").build());
        // A 404 must come back as a response with its body, not as an exception.
        assertEquals(404, missing.getCode());
        assertEquals("no such thing", missing.getBody());
    }

    @Test(expected = IOException.class)
    public void failedConnectionReachesTheCaller() throws IOException {
        String url = base + "/x";
        // Stopping the server before execute leaves nothing listening on the port, so the
        // connection fails and the test expects that IOException to reach the caller.
        server.stop(0);
        new HttpClient(2000, null, true).execute(new HttpRequest.Builder().url(url).build());
    }

    @Test(expected = IllegalArgumentException.class)
    public void requestNeedsUrl() {
        new HttpRequest.Builder().build();
    }
}
