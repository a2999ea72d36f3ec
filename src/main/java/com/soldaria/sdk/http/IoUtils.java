package com.soldaria.sdk.http;

import java.io.Closeable;
import java.io.IOException;

final class IoUtils {

    /**
     * Closes the stream if it is not null and ignores any IOException.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
//end of class IoUtils
