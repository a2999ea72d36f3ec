/*
 * Holds an immutable description of one HTTP call: URL, method, headers and an optional body,
 * created only through Builder and read by HttpClient. build fills in defaults, and the
 * constructor copies the headers into an unmodifiable map. Later changes to the caller's map or to
 * the builder therefore do not affect a built request.
 */
package com.soldaria.sdk.http;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class HttpRequest {

    private final String url;

    private final HttpMethod method;

    private final Map<String, String> headers;

    private final RequestBody body;

    private HttpRequest(String url, HttpMethod method, Map<String, String> headers, RequestBody body) {
        this.url = url;
        this.method = method;
        this.headers = Collections.unmodifiableMap(new HashMap<>(headers));
        this.body = body;
    }

    public String getUrl() {
        return this.url;
    }

    public HttpMethod getMethod() {
        return this.method;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public RequestBody getBody() {
        return this.body;
    }

    public static final class Builder {
        private String url;

        private HttpMethod method;

        private Map<String, String> headers;

        private RequestBody body;

        public Builder body(RequestBody body) {
            this.body = body;
            return this;
        }

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            // Copies the map, so later caller changes are not seen; null clears headers set
            // before.
            this.headers = headers == null ? null : new HashMap<>(headers);
            return this;
        }

        /**
         * A null or empty url throws IllegalArgumentException; a missing method becomes GET and
         * missing headers an empty map. The defaults are written into the builder itself, so a
         * reused builder keeps them.
         */
        public HttpRequest build() {
            if (TextUtils.isEmpty(this.url)) {
                throw new IllegalArgumentException("url");
            }
            if (method == null) {
                this.method = HttpMethod.GET;
            }
            if (headers == null) {
                this.headers = Collections.emptyMap();
            }
            return new HttpRequest(url, method, headers, body);
        }
    }

}
//end of class HttpRequest
