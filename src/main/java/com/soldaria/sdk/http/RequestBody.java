package com.soldaria.sdk.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A request body. HttpClient sends getContentLength and getContentType as headers, then calls
 * writeTo once with the connection's output stream.
 */
public abstract class RequestBody {

    public abstract long getContentLength();

    public abstract String getContentType();

    public abstract void writeTo(OutputStream out) throws IOException;
}
//end of class RequestBody
