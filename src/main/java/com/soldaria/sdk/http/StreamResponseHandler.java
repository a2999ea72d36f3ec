package com.soldaria.sdk.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole stream into a UTF-8 String. A null stream gives null.
 */
public class StreamResponseHandler implements ResponseHandler<String> {

    @Override
    public String handle(int code, InputStream inOrNull) throws IOException {
        if (inOrNull == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = inOrNull.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }
}
//end of class StreamResponseHandler
