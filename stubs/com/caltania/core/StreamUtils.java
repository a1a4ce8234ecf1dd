/*
 * Stand-in for the Caltania engine's StreamUtils: reads a stream to its end.
 */
package com.caltania.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamUtils {
    public static byte[] copyToByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
