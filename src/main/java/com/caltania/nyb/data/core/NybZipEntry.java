package com.caltania.nyb.data.core;

/**
 * One central directory entry, as {@link NybZipReader} resolved it (zip64 values included).
 */
public final class NybZipEntry {
    public final String name;
    public final int flags;
    public final int method;
    public final long crc32;
    public final long compressedSize;
    public final long size;
    public final long localHeaderOffset;

    public NybZipEntry(String name, int flags, int method, long crc32, long compressedSize, long size,
                       long localHeaderOffset) {
        this.name = name;
        this.flags = flags;
        this.method = method;
        this.crc32 = crc32;
        this.compressedSize = compressedSize;
        this.size = size;
        this.localHeaderOffset = localHeaderOffset;
    }

    /** General purpose flag bit 0. */
    public boolean isEncrypted() {
        return (flags & 0x01) != 0;
    }

    /** Bit 3: sizes and CRC follow the data instead of sitting in the local header. */
    public boolean hasDataDescriptor() {
        return (flags & 0x08) != 0;
    }

    public boolean isDirectory() {
        return name.endsWith("/");
    }
}
