package com.caltania.nyb.data.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Exactly {@code length} bytes of an underlying stream, then the end. An underlying stream that
 * ends early or fails is reported through {@link Errors}.
 */
public final class NybRangeStream extends InputStream {

    /** Turns the two failures into the exception the owner wants thrown. */
    public interface Errors {
        IOException early(long read, long expected);

        IOException failed(IOException cause);
    }

    private final InputStream in;
    private final long length;
    private final Errors errors;
    private final Runnable onClose;
    private long read;
    private boolean closed;

    /** {@code onClose} runs once on the first close; it may be null. */
    public NybRangeStream(InputStream in, long length, Errors errors, Runnable onClose) {
        this.in = in;
        this.length = length;
        this.errors = errors;
        this.onClose = onClose;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (read >= length) {
            return -1;
        }
        int n;
        try {
            // Never asks for more than is left, so no byte past the range is consumed.
            n = in.read(buffer, off, (int) Math.min(len, length - read));
        } catch (IOException e) {
            throw errors.failed(e);
        }
        if (n < 0) {
            throw errors.early(read, length);
        }
        read += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            in.close();
        } finally {
            if (onClose != null) {
                onClose.run();
            }
        }
    }
}
