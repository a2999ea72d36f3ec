/*
 * Sends one HTTP request through HttpURLConnection and returns an HttpResponse. execute builds the
 * connection from the HttpRequest, writes any body, and reads the status and headers. It then
 * hands the response stream to a ResponseHandler, whose result becomes the response body; the
 * one-argument form uses StreamResponseHandler. Each call opens and disconnects its own
 * connection, sharing only the timeout and socket factory set in the constructor.
 */
package com.soldaria.sdk.http;

import android.net.SSLSessionCache;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpClient {

    /**
     * Used as both the connect and the read timeout; the shorter constructors pass 15000.
     */
    private final int timeoutMillis;

    private final SocketFactoryProvider socketFactory;

    private boolean started;

    public HttpClient() {
        this(true);
    }

    public HttpClient(boolean sslAllowAlldomain) {
        this(15000, null, sslAllowAlldomain);
    }

    public HttpClient(int timeoutMillis, SSLSessionCache sslSessionCache, boolean sslAllowAlldomain) {
        this.timeoutMillis = timeoutMillis;
        this.socketFactory = SocketFactoryProvider.createDefault(timeoutMillis, sslSessionCache);
    }

    /**
     * Only configures the connection; nothing is sent until execute writes the body or asks for
     * the status.
     */
    private HttpURLConnection openConnection(HttpRequest request) throws IOException {
        URL requestUrl = new URL(request.getUrl());
        HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();

        connection.setRequestMethod(request.getMethod().toString());
        // Below API 21 each request asks the server to close the connection after replying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            connection.setRequestProperty("Connection", "Close");
        }
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        if ("https".equals(requestUrl.getProtocol())) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
        }
        // Redirects are not followed, so a 3xx reply reaches the handler as it is.
        connection.setInstanceFollowRedirects(false);

        // add request headers
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        final RequestBody body = request.getBody();
        if (body != null) {
            connection.setRequestProperty("Content-Length", String.valueOf(body.getContentLength()));
            connection.setRequestProperty("Content-Type", body.getContentType());
            // setDoOutput must be on before execute calls getOutputStream.
            connection.setDoOutput(true);
        }

        return connection;
    }

    public HttpResponse execute(HttpRequest request) throws IOException {
        return execute(request, new StreamResponseHandler());
    }

    /**
     * The stream and the connection are closed in the finally block once handle returns. The
     * handler must therefore read everything it needs inside handle.
     */
    public HttpResponse execute(HttpRequest request, ResponseHandler<?> handler) throws IOException {
        HttpURLConnection connection = null;
        InputStream responseStream = null;
        if (!started) {
            started = true;
        }
        try {
            connection = this.openConnection(request);
            final RequestBody body = request.getBody();
            // The body is written and closed before getResponseCode, which completes the request.
            if (body != null) {
                OutputStream out = connection.getOutputStream();
                body.writeTo(out);
                out.flush();
                out.close();
            }

            int responseCode = connection.getResponseCode();

            //转headers
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields()
                                                                   .entrySet()) {
                // The null key holds the status line and is skipped; for repeated headers only the
                // first value is kept.
                if ((entry.getKey() == null) || entry.getValue()
                                                     .isEmpty()) {
                    continue;
                }
                headers.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue()
                                                                                  .get(0));
            }
            // Codes below 400 use the input stream; for 4xx and 5xx getInputStream throws, so the
            // error stream is used, which may be null.
            if (responseCode < 400) {
                //正常读取
                responseStream = connection.getInputStream();
            } else {
                //错误响应 (4xx/5xx)
                responseStream = connection.getErrorStream();
            }
            // The handler runs first, while the stream is still open.
            return new HttpResponse.Builder()
                    .body(handler.handle(responseCode, responseStream))
                    .code(responseCode)
                    .contentLength(connection.getContentLength())
                    .message(connection.getResponseMessage())
                    .headers(headers)
                    .contentType(connection.getContentType())
                    .build();
        } finally {
            // Runs even when the handler throws. disconnect releases the socket.
            IoUtils.closeQuietly(responseStream);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
//end of class HttpClient
