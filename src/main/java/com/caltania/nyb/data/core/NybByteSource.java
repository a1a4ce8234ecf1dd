package com.caltania.nyb.data.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Random-access bytes of a zip, local or remote.
 */
public interface NybByteSource extends Closeable {

    long size() throws IOException;

    /** Reads at most {@code length} bytes at {@code position}; may return fewer, -1 at the end. */
    int read(long position, byte[] buffer, int offset, int length) throws IOException;

    /** A stream of exactly [offset, offset + length); the caller closes it. */
    InputStream openRange(long offset, long length) throws IOException;
}
