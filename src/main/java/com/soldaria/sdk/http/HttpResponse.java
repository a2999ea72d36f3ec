/*
 * Holds one HTTP response as plain values. A Builder collects them through chained setters, and
 * build passes the builder to the private constructor, which copies each field across.
 */
package com.soldaria.sdk.http;

import java.util.Map;

/**
 * Immutable once built. The body is what the request's ResponseHandler returned (a String, or
 * null, with StreamResponseHandler).
 */
public final class HttpResponse {

    private final int code;

    private final String message;

    private final Map<String, String> headers;

    private final String contentType;

    /**
     * Holds whatever the builder was given; it stays 0 when contentLength was never called, so 0
     * alone does not tell an empty body from an unset length.
     */
    private final int contentLength;

    /**
     * Typed as Object so any handler's result fits; callers cast it to the type their handler
     * returns.
     */
    private final Object body;

    /**
     * Private, so Builder.build is the only way to get an instance.
     */
    private HttpResponse(Builder builder) {
        this.code = builder.code;
        this.message = builder.message;
        this.headers = builder.headers;
        this.contentType = builder.contentType;
        this.contentLength = builder.contentLength;
        this.body = builder.body;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public String getContentType() {
        return this.contentType;
    }

    public int getContentLength() {
        return this.contentLength;
    }

    public Object getBody() {
        return this.body;
    }

    public static final class Builder {
        /**
         * Builder fields start at Java defaults (0 or null), and build copies them as they are,
         * without checks.
         */
        private int code;

        private String message;

        private Map<String, String> headers;

        private String contentType;

        private int contentLength;

        private Object body;

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder contentLength(int contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        public Builder body(Object body) {
            this.body = body;
            return this;
        }

        /**
         * Each call makes a new response from the builder's current values, so one builder can
         * produce several responses, and later setter calls do not change responses already built.
         */
        public HttpResponse build() {
            return new HttpResponse(this);
        }
    }
}
//end of class HttpResponse
