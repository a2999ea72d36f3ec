package com.soldaria.sdk.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a response stream into the response body. The stream is the error stream for a status of
 * 400 or more and may be null. It is closed once handle returns, so handle reads all it needs.
 */
public interface ResponseHandler<T> {

    T handle(int code, InputStream inOrNull) throws IOException;
}
//end of interface ResponseHandler
