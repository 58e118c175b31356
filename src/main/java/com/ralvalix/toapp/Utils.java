/*
 * Holds a helper that copies every remaining byte from an input stream to an output stream.
 */
package com.ralvalix.toapp;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    public Utils() {
    }
    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the count actually read.
     * Neither stream is closed, and any exception is rethrown wrapped in a RuntimeException.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        try {
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for (;;) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
