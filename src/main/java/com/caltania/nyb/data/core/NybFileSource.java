/*
 * Serves a local zip through NybByteSource. Single reads share one RandomAccessFile, while each
 * range stream opens its own FileInputStream and so keeps its own position. close() releases only
 * the shared file; the caller of openRange closes each stream it receives.
 */
package com.caltania.nyb.data.core;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A zip on local storage as an {@link NybByteSource}: random-access reads through one open
 * file, and range streams of their own.
 */
public final class NybFileSource implements NybByteSource {

    private final File file;
    private final RandomAccessFile raf;

    public NybFileSource(File file) throws NybDataException {
        this.file = file;
        try {
            raf = new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
            throw new NybDataException(NybDataException.Kind.NOT_FOUND,
                    "The game zip is no longer there. Choose another way to install the game.",
                    "cannot open " + file.getName(), e);
        }
    }

    @Override
    public long size() throws IOException {
        return raf.length();
    }

    /**
     * Synchronized because seek and read on the shared file form one step; without it, two threads
     * could interleave and each read from the other's position.
     */
    @Override
    public synchronized int read(long position, byte[] buffer, int offset, int length) throws IOException {
        // A zero-length read returns before the position is checked, so read(-1, b, 0, 0) gives 0.
        if (length == 0) {
            return 0;
        }
        if (position < 0) {
            throw new IOException("negative offset");
        }
        raf.seek(position);
        // Past the end this returns -1, the end marker the interface asks for.
        return raf.read(buffer, offset, length);
    }

    @Override
    public InputStream openRange(long offset, long length) throws IOException {
        // Checked against the current size: offset 90 with length 20 on a 100-byte zip is refused
        // as badZip.
        if (offset < 0 || length < 0 || offset + length > size()) {
            throw NybDataException.badZip("range outside the zip");
        }
        FileInputStream in = new FileInputStream(file);
        try {
            in.getChannel().position(offset);
        } catch (IOException e) {
            // Closes the new stream so that a failed positioning leaves no file handle open.
            in.close();
            throw e;
        }
        // An early end means the file shrank since it was opened: the zip ends early.
        return new NybRangeStream(in, length, new NybRangeStream.Errors() {
            @Override
            public IOException early(long read, long expected) {
                return new EOFException("the zip ended after " + read + " of " + expected + " bytes");
            }

            @Override
            public IOException failed(IOException cause) {
                return cause;
            }
        }, null);
    }

    @Override
    public void close() throws IOException {
        // Range streams already handed out hold their own handles and are not closed here.
        raf.close();
    }
}
