/*
 * Reads a ZIP archive through a random-access byte source. The constructor finds the end record in
 * the file tail and follows an optional zip64 locator. It then bounds-checks the central
 * directory, reads it whole, keeps its CRC-32 and parses it into an unmodifiable entry list.
 * Callers pass a local header with getDataOffset (random access) or readLocalHeader (sequential
 * stream); both compare it with its central entry through checkLocalHeader, and InflatingStream
 * decodes deflated data against the declared sizes. findGamePrefix, safeRelativeName and
 * isSafePrefix turn entry names into relative install paths, all resting on checkRelative.
 */
package com.caltania.nyb.data.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

// Bounded ZIP reader: parses the end records and the central directory itself,
// checks each local header against its central entry, and inflates entries
// with strict size checks.
public final class NybZipReader {

    // End-of-central-directory search window: its own 22 bytes plus the maximum
    // possible zip comment (65535), plus room for a zip64 locator (20) and a
    // zip64 end record (56) in front of it.
    private static final int EOCD_TAIL_SIZE = 22 + 65535 + 20 + 56;

    // Limits on the central directory, which is read into memory whole.
    private static final long CD_MAX = 64L * 1024 * 1024;
    /**
     * 1 << 20 is 1048576 entries; together with CD_MAX (64 MiB) it keeps the later int casts of
     * the directory size and entry count in range.
     */
    private static final int CD_MAX_ENTRIES = 1 << 20;

    // File whose location in the archive marks the game folder.
    private static final String GAME_MARKER = "NybelicRO Patcher.exe";

    /**
     * Kept after construction so getDataOffset can read local headers later.
     */
    private final NybByteSource source;
    private final long size;
    /**
     * NybZipEntry objects in central directory order, wrapped unmodifiable in the constructor.
     */
    private final List entries;
    /**
     * True when the counts, size and offset of the central directory came from a zip64 end record.
     */
    private final boolean zip64;
    private final long cdOffset;
    private final long cdSize;
    /**
     * CRC-32 over the raw central directory bytes, computed once in the constructor.
     */
    private final long cdCrc;

    /**
     * All parsing happens here, so any structural problem surfaces as NybDataException before a
     * reader object exists.
     */
    public NybZipReader(NybByteSource source) throws IOException {
        this.source = source;
        this.size = source.size();
        // 22 bytes is the length of an end record with an empty comment.
        if (size < 22) {
            throw NybDataException.badZip("file too small for a zip (" + size + " bytes)");
        }

        // Locate the EOCD record within the tail.
        int tailSize = (int) Math.min(size, EOCD_TAIL_SIZE);
        // Example: a 1000-byte file gives tailSize 1000 and tailStart 0; a 1 MiB file gives
        // tailSize 65633, starting 65633 bytes before the end.
        long tailStart = size - tailSize;
        byte[] tail = new byte[tailSize];
        readFully(source, tailStart, tail, 0, tailSize);

        int eocd = -1;
        // Scans backwards from the last offset where a 22-byte record still fits, so the candidate
        // nearest the end is tried first.
        for (int i = tailSize - 22; i >= 0; i--) {
            if (u32(tail, i) != 0x06054B50) {
                continue;
            }
            // The comment must run exactly to the end of the file.
            int commentLen = u16(tail, i + 20);
            // Example: tailSize 100, signature at 60, comment length 18: 60 + 22 + 18 = 100,
            // accepted; a signature-like pattern inside a comment fails this sum and is skipped.
            if (i + 22 + commentLen == tailSize) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) {
            throw NybDataException.badZip("no end of central directory record (incomplete download?)");
        }

        // End record layout: disk number at +4, directory disk at +6, entries on this disk at +8,
        // total entries at +10, directory size at +12, directory offset at +16.
        int disk = u16(tail, eocd + 4);
        int cdDisk = u16(tail, eocd + 6);
        long cdEntries = u16(tail, eocd + 8);
        long totalEntries = u16(tail, eocd + 10);
        // u32 returns a signed int; the mask turns it into the unsigned 32-bit value.
        long cdLen = u32(tail, eocd + 12) & 0xFFFFFFFFL;
        long cdOff = u32(tail, eocd + 16) & 0xFFFFFFFFL;
        long eocdOffset = tailStart + eocd;
        long cdEnd; // the central directory must end by this offset

        boolean zip64 = false;
        // Zip64 end-of-central-directory locator, immediately before the EOCD.
        if (eocd >= 20 && u32(tail, eocd - 20) == 0x07064B50) {
            // The 20-byte locator holds its signature at -20, the zip64 record offset at -12 and
            // the total disk count at -4, relative to the end record.
            long zip64Offset = u64(tail, eocd - 12);
            if ((u32(tail, eocd - 4) & 0xFFFFFFFFL) > 1) {
                throw NybDataException.badZip("multi-volume zip");
            }
            // The 56-byte zip64 record must end before the locator starts; a negative offset comes
            // from u64 reading a value of 2^63 or more.
            if (zip64Offset < 0 || zip64Offset + 56 > eocdOffset - 20) {
                throw NybDataException.badZip("bad zip64 locator");
            }
            byte[] rec = new byte[56];
            // A zip64 record inside the tail is copied from the buffer instead of read again.
            if (zip64Offset >= tailStart) {
                System.arraycopy(tail, (int) (zip64Offset - tailStart), rec, 0, 56);
            } else {
                readFully(source, zip64Offset, rec, 0, 56);
            }
            if (u32(rec, 0) != 0x06064B50) {
                throw NybDataException.badZip("bad zip64 end record");
            }
            zip64 = true;
            // Disk numbers are 32-bit fields in the zip64 end record.
            disk = u32(rec, 16);
            cdDisk = u32(rec, 20);
            cdEntries = u64(rec, 24);
            totalEntries = u64(rec, 32);
            cdLen = u64(rec, 40);
            cdOff = u64(rec, 48);
            // With zip64 the central directory must end before the zip64 end record, not before
            // the locator or end record.
            cdEnd = zip64Offset;
        } else if (totalEntries == 0xFFFF || cdLen == 0xFFFFFFFFL || cdOff == 0xFFFFFFFFL) {
            // Zip64 sentinels without the locator to back them up.
            throw NybDataException.badZip("zip64 values without a zip64 locator");
        } else {
            // Without zip64 the directory may run up to the end record itself.
            cdEnd = eocdOffset;
        }

        // 0xFFFF is accepted as a disk number; entries on this disk must equal the total, so a
        // single-volume archive is required.
        if ((disk != 0 && disk != 0xFFFF) || (cdDisk != 0 && cdDisk != 0xFFFF) || totalEntries != cdEntries) {
            throw NybDataException.badZip("multi-volume zip");
        }
        // The directory must lie between file start and cdEnd; the negative checks catch zip64
        // values of 2^63 or more.
        if (cdOff < 0 || cdLen < 0 || cdOff + cdLen > cdEnd) {
            throw NybDataException.badZip("central directory out of range");
        }
        // Keeps the (int) casts of cdSize and totalEntries below in range.
        if (cdLen > CD_MAX || totalEntries > CD_MAX_ENTRIES || totalEntries < 0) {
            throw NybDataException.badZip("central directory too large");
        }
        this.cdOffset = cdOff;
        this.cdSize = cdLen;
        this.zip64 = zip64;

        // Whole central directory: parsed entry-by-entry below, and its CRC is
        // kept.
        byte[] cd = new byte[(int) cdSize];
        // readFully throws if the source ends before the whole directory has been read.
        readFully(source, cdOffset, cd, 0, cd.length);
        CRC32 crc = new CRC32();
        crc.update(cd, 0, cd.length);
        this.cdCrc = crc.getValue();

        // cdOffset is passed so every entry's local header and data can be checked to lie before
        // the directory.
        this.entries = Collections.unmodifiableList(parseCentralDirectory(cd, (int) totalEntries, cdOffset));
    }

    /**
     * Walks a cursor p through records of 46 fixed bytes plus name, extra and comment; exactly
     * totalEntries records must fill cd exactly, or NybDataException is thrown.
     */
    private static List parseCentralDirectory(byte[] cd, int totalEntries, long cdOffset) throws NybDataException {
        List out = new ArrayList(totalEntries);
        int p = 0;
        for (int n = 0; n < totalEntries; n++) {
            if (p + 46 > cd.length || u32(cd, p) != 0x02014B50) {
                throw NybDataException.badZip("bad central directory entry " + n);
            }
            // Central header layout: flags at +8, method +10, CRC +16, compressed size +20,
            // uncompressed +24, name/extra/comment lengths +28/+30/+32, start disk +34, local
            // header offset +42.
            int flags = u16(cd, p + 8);
            int method = u16(cd, p + 10);
            long crc32 = u32(cd, p + 16) & 0xFFFFFFFFL;
            long csize = u32(cd, p + 20) & 0xFFFFFFFFL;
            long usize = u32(cd, p + 24) & 0xFFFFFFFFL;
            int nameLen = u16(cd, p + 28);
            int extraLen = u16(cd, p + 30);
            int commentLen = u16(cd, p + 32);
            long disk = u16(cd, p + 34);
            long offset = u32(cd, p + 42) & 0xFFFFFFFFL;

            // Example: p = 0, name 10 bytes, extra 4, comment 0 gives extra bytes 56..60 and the
            // next record at 60.
            int extraStart = p + 46 + nameLen;
            int extraEnd = extraStart + extraLen;
            int end = extraEnd + commentLen;
            if (end > cd.length) {
                throw NybDataException.badZip("central directory entry " + n + " too long");
            }
            if (nameLen == 0) {
                throw NybDataException.badZip("entry without a name");
            }

            // Flag bit 0x0800 selects strict UTF-8 in decodeName.
            String name = decodeName(cd, p + 46, nameLen, flags);

            // Each 32-bit sentinel is replaced from the zip64 extra field, which
            // holds only the sentinel fields, in this order.
            boolean wantUsize = usize == 0xFFFFFFFFL;
            boolean wantCsize = csize == 0xFFFFFFFFL;
            boolean wantOffset = offset == 0xFFFFFFFFL;
            boolean wantDisk = disk == 0xFFFF;
            if (wantUsize || wantCsize || wantOffset || wantDisk) {
                boolean found = false;
                int q = extraStart;
                // Extra blocks are a 2-byte id and a 2-byte length; a block overrunning the extra
                // area stops the scan, which then ends in the missing-field error.
                while (q + 4 <= extraEnd) {
                    int id = u16(cd, q);
                    int len = u16(cd, q + 2);
                    int dataEnd = q + 4 + len;
                    if (dataEnd > extraEnd) {
                        break;
                    }
                    // Example: only uncompressed size and offset are sentinels, so the block must
                    // hold 16 bytes, uncompressed size at dp and offset at dp + 8.
                    if (id == 0x0001) {
                        int dp = q + 4;
                        if (wantUsize) {
                            if (dp + 8 > dataEnd) {
                                throw NybDataException.badZip("short zip64 field: " + name);
                            }
                            usize = u64(cd, dp);
                            dp += 8;
                        }
                        if (wantCsize) {
                            if (dp + 8 > dataEnd) {
                                throw NybDataException.badZip("short zip64 field: " + name);
                            }
                            csize = u64(cd, dp);
                            dp += 8;
                        }
                        if (wantOffset) {
                            if (dp + 8 > dataEnd) {
                                throw NybDataException.badZip("short zip64 field: " + name);
                            }
                            offset = u64(cd, dp);
                            dp += 8;
                        }
                        if (wantDisk) {
                            if (dp + 4 > dataEnd) {
                                throw NybDataException.badZip("short zip64 field: " + name);
                            }
                            disk = u32(cd, dp);
                        }
                        found = true;
                        break;
                    }
                    q = dataEnd;
                }
                if (!found) {
                    throw NybDataException.badZip("missing zip64 field: " + name);
                }
            }
            // Checked after zip64 resolution, so a disk number taken from the extra field is
            // covered too.
            if (disk != 0) {
                throw NybDataException.badZip("multi-volume entry: " + name);
            }

            // Reject negative sizes and anything pointing outside the file:
            // every local header and its data must fit before the central
            // directory.
            if (usize < 0 || csize < 0 || offset < 0 || offset + 30 > cdOffset
                    || offset + 30 + csize > cdOffset) {
                throw NybDataException.badZip("entry out of range: " + name);
            }

            // offset is the local header position; the data offset is resolved later by
            // getDataOffset from the local header's own lengths.
            out.add(new NybZipEntry(name, flags, method, crc32, csize, usize, offset));
            p = end;
        }
        // Leftover bytes mean the directory size and entry count disagree.
        if (p != cd.length) {
            throw NybDataException.badZip("central directory size mismatch");
        }
        return out;
    }

    /**
     * The same unmodifiable list on each call.
     */
    public List getEntries() {
        return entries;
    }

    public long getCentralDirectoryOffset() {
        return cdOffset;
    }

    /**
     * Computed once over the exact bytes parsed, so it changes whenever any directory byte
     * differs.
     */
    public long getCentralDirectoryCrc() {
        return cdCrc;
    }

    public long getZipSize() {
        return size;
    }

    // The data offset, after resolving the local header. Local-vs-central:
    // name, method, the encryption and descriptor flags and (without a
    // descriptor) the CRC must agree.
    public long getDataOffset(NybZipEntry entry) throws IOException {
        // Buffers the 30 fixed bytes plus up to 1024 name bytes, never past the central directory;
        // a header 100 bytes before the directory gives a 100-byte buffer.
        byte[] lh = new byte[(int) Math.min(30 + 1024, cdOffset - entry.localHeaderOffset)];
        readFully(source, entry.localHeaderOffset, lh, 0, lh.length);
        // Local header signature check.
        if (u32(lh, 0) != 0x04034B50) {
            throw NybDataException.badZip("no local header for " + entry.name);
        }
        // Local header layout: name length at 26, extra length at 28.
        int nameLen = u16(lh, 26);
        int extraLen = u16(lh, 28);
        byte[] localName;
        // Names too long for the buffer are read straight from the source.
        if (30 + nameLen <= lh.length) {
            localName = new byte[nameLen];
            System.arraycopy(lh, 30, localName, 0, nameLen);
        } else {
            // The name runs past the buffered header; read it directly.
            localName = new byte[nameLen];
            readFully(source, entry.localHeaderOffset + 30, localName, 0, nameLen);
        }
        checkLocalHeader(lh, localName, entry);
        // Uses the local extra length, which may differ from the central one. Example: header at
        // 1000, name 12, extra 28 gives data at 1070.
        long dataOffset = entry.localHeaderOffset + 30 + nameLen + extraLen;
        // Data must end by the central directory, as the constructor already required for the
        // central values.
        if (dataOffset + entry.compressedSize > cdOffset) {
            throw NybDataException.badZip("entry data out of range: " + entry.name);
        }
        return dataOffset;
    }

    // Refuse what this reader does not handle.
    public static void checkSupported(NybZipEntry entry) throws NybDataException {
        // isEncrypted and hasDataDescriptor are checked before the method, so each entry gets one
        // reason.
        if (entry.isEncrypted()) {
            throw NybDataException.badZip("encrypted entry: " + entry.name);
        }
        if (entry.hasDataDescriptor()) {
            throw NybDataException.badZip("entry with a data descriptor: " + entry.name);
        }
        // Only 0 (stored) and 8 (deflated) pass.
        if (entry.method != 0 && entry.method != 8) {
            throw NybDataException.badZip("unsupported method " + entry.method + ": " + entry.name);
        }
        // Stored data is copied as-is, so both sizes must match.
        if (entry.method == 0 && entry.compressedSize != entry.size) {
            throw NybDataException.badZip("stored entry with two sizes: " + entry.name);
        }
    }

    // Streaming-mode local header read; returns the header's length. Uses the
    // same local-vs-central checks as getDataOffset.
    public static int readLocalHeader(InputStream in, NybZipEntry entry) throws IOException {
        // The stream must sit at the local header; on return it sits at the entry's data.
        byte[] lh = new byte[30];
        readFully(in, lh, 0, 30);
        if (u32(lh, 0) != 0x04034B50) {
            throw NybDataException.badZip("no local header for " + entry.name);
        }
        int nameLen = u16(lh, 26);
        int extraLen = u16(lh, 28);
        byte[] localName = new byte[nameLen];
        readFully(in, localName, 0, nameLen);
        checkLocalHeader(lh, localName, entry);
        skipFully(in, extraLen);
        // Example: name 12 bytes, extra 0 gives 42.
        return 30 + nameLen + extraLen;
    }

    /**
     * Local header layout: flags at 6, method at 8, CRC at 14.
     */
    private static void checkLocalHeader(byte[] lh, byte[] localName, NybZipEntry entry) throws NybDataException {
        int flags = u16(lh, 6);
        int method = u16(lh, 8);
        long crc = u32(lh, 14) & 0xFFFFFFFFL;
        if (method != entry.method) {
            throw NybDataException.badZip("local header method differs: " + entry.name);
        }
        // Mask 0x09 compares bit 0 and bit 3 only; other flag bits may differ.
        if ((flags & 0x09) != (entry.flags & 0x09)) {
            throw NybDataException.badZip("local header flags differ: " + entry.name);
        }
        // With bit 3 set the local CRC may be a placeholder, so it is compared only without it.
        if ((flags & 0x08) == 0 && crc != entry.crc32) {
            throw NybDataException.badZip("local header CRC differs: " + entry.name);
        }
        // The local name is decoded with the local flags, then compared as a string with the
        // central name.
        if (!decodeName(localName, 0, localName.length, flags).equals(entry.name)) {
            throw NybDataException.badZip("local header name differs: " + entry.name);
        }
    }

    /**
     * Malformed UTF-8 throws instead of being replaced; names without bit 0x0800 go to
     * NybCp437.decode.
     */
    public static String decodeName(byte[] buffer, int offset, int length, int flags) throws NybDataException {
        if ((flags & 0x0800) != 0) {
            try {
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(buffer, offset, length))
                        .toString();
            } catch (CharacterCodingException e) {
                throw NybDataException.badZip("malformed UTF-8 name");
            }
        }
        return NybCp437.decode(buffer, offset, length);
    }

    // The install prefix for an archive: whatever precedes
    // "NybelicRO Patcher.exe" inside the zip. Returns the prefix with a
    // trailing "/" (or "" for flat layouts), or null if the marker is missing.
    public static String findGamePrefix(List entries) {
        // Matching is case-insensitive on both marker and entry name.
        String marker = GAME_MARKER.toLowerCase(Locale.ROOT);
        String bestPrefix = null;
        long bestScore = Long.MAX_VALUE;
        for (Iterator it = entries.iterator(); it.hasNext();) {
            NybZipEntry e = (NybZipEntry) it.next();
            String lower = e.name.toLowerCase(Locale.ROOT);
            String prefix;
            // The marker at the archive root gives the empty prefix.
            if (lower.equals(marker)) {
                prefix = "";
            } else if (lower.endsWith("/" + marker)) {
                // Example: "Game/NybelicRO Patcher.exe" gives "Game/", cut from the name in its
                // own case.
                prefix = e.name.substring(0, e.name.length() - GAME_MARKER.length());
            } else {
                continue;
            }
            // Unsafe prefixes are skipped, not fatal; other marker copies may still win.
            if (!isSafePrefix(prefix)) {
                continue;
            }
            // A prefix whose last folder is "NybelicRO" wins first; then the
            // shallowest, then the shortest.
            int depth = 0;
            for (int i = 0; i < prefix.length(); i++) {
                if (prefix.charAt(i) == '/') {
                    depth++;
                }
            }
            // Examples: "NybelicRO/" scores (1 << 20) + 10; "" scores 1 << 40; "x/NybelicRO/"
            // scores (2 << 20) + 12. Ties keep the first entry, since only a smaller score
            // replaces.
            long score = (depth == 0 || !lastSegment(prefix).equalsIgnoreCase("NybelicRO")
                    ? (1L << 40) : 0) + ((long) depth << 20) + prefix.length();
            if (score < bestScore) {
                bestPrefix = prefix;
                bestScore = score;
            }
        }
        return bestPrefix;
    }

    /**
     * Expects a prefix ending in "/": isSafePrefix guarantees it for non-empty prefixes, and the
     * depth guard keeps "" away.
     */
    private static String lastSegment(String prefix) {
        String trimmed = prefix.substring(0, prefix.length() - 1);
        int slash = trimmed.lastIndexOf('/');
        return slash < 0 ? trimmed : trimmed.substring(slash + 1);
    }

    // A prefix is usable only if it is a well-formed, relative,
    // traversal-free path ending in "/", or empty.
    public static boolean isSafePrefix(String prefix) {
        // Null means no marker; empty means a flat layout.
        if (prefix == null) {
            return false;
        }
        if (prefix.isEmpty()) {
            return true;
        }
        if (!prefix.endsWith("/")) {
            return false;
        }
        // Example: "a/b/" checks "a/b" and passes; "a//" checks "a/" and fails on its empty last
        // segment.
        return checkRelative(prefix.substring(0, prefix.length() - 1)) != null;
    }

    // Entry name -> canonical relative install path, or null when the
    // extraction policy must reject it: relative only, no empty segments, no
    // segments made only of dots and spaces (so no "." or ".."), no
    // backslashes, no colons, no control characters, UTF-8 segments within
    // 255 bytes.
    public static String safeRelativeName(String entryName, String prefix) {
        // Example: "Game/data/x.txt" with prefix "Game/" gives "data/x.txt"; names outside the
        // prefix give null.
        if (entryName == null || prefix == null || !entryName.startsWith(prefix)) {
            return null;
        }
        String rest = entryName.substring(prefix.length());
        if (rest.endsWith("/")) {
            // "Game/data/" gives "data"; an entry equal to the prefix gives "" and then null.
            rest = rest.substring(0, rest.length() - 1); // directory entries
        }
        return checkRelative(rest);
    }

    /**
     * Returns its input unchanged or null; callers treat null as rejection.
     */
    private static String checkRelative(String path) {
        if (path.isEmpty() || path.charAt(0) == '/') {
            return null;
        }
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // Below 0x20 and 0x7f (DEL) are control characters.
            if (c == '\\' || c == ':' || c < 0x20 || c == 0x7f) {
                return null;
            }
        }
        int start = 0;
        // One pass per segment; "a/../b" fails on "..", and " . " fails as only dots and spaces.
        while (true) {
            int slash = path.indexOf('/', start);
            String segment = slash < 0 ? path.substring(start) : path.substring(start, slash);
            if (segment.isEmpty()) {
                return null;
            }
            boolean onlyDotsAndSpaces = true;
            for (int i = 0; i < segment.length(); i++) {
                char c = segment.charAt(i);
                if (c != '.' && c != ' ') {
                    onlyDotsAndSpaces = false;
                    break;
                }
            }
            if (onlyDotsAndSpaces) {
                return null; // ".", ".." and other dot/space-only segments
            }
            // The limit is in UTF-8 bytes, so a segment of 128 two-byte characters (256 bytes) is
            // rejected.
            if (segment.getBytes(StandardCharsets.UTF_8).length > 255) {
                return null;
            }
            if (slash < 0) {
                return path;
            }
            start = slash + 1;
        }
    }

    /**
     * Little-endian; u32 can return a negative int, which callers mask to unsigned.
     */
    static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    static int u32(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
    }

    /**
     * Values of 2^63 or more come out negative; callers reject them with < 0 checks.
     */
    static long u64(byte[] b, int o) {
        return (u32(b, o) & 0xFFFFFFFFL) | ((long) u32(b, o + 4) << 32);
    }

    /**
     * Loops because a read may return fewer bytes; a zero or negative count ends with
     * NybDataException.
     */
    static void readFully(NybByteSource source, long offset, byte[] buffer, int off, int len) throws IOException {
        while (len > 0) {
            int read = source.read(offset, buffer, off, len);
            if (read <= 0) {
                throw NybDataException.badZip("unexpected end of the zip at " + offset);
            }
            offset += read;
            off += read;
            len -= read;
        }
    }

    /**
     * A zero count from InputStream.read loops again; only -1 means end of stream.
     */
    static void readFully(InputStream in, byte[] buffer, int off, int len) throws IOException {
        while (len > 0) {
            int read = in.read(buffer, off, len);
            if (read < 0) {
                throw new EOFException("stream ended early");
            }
            off += read;
            len -= read;
        }
    }

    /**
     * skip may return 0 without end of stream, so reading into a scratch buffer of at most 8192
     * bytes takes over.
     */
    static void skipFully(InputStream in, long len) throws IOException {
        byte[] scratch = null;
        while (len > 0) {
            long skipped = in.skip(len);
            if (skipped > 0) {
                len -= skipped;
            } else {
                if (scratch == null) {
                    scratch = new byte[(int) Math.min(8192, len)];
                }
                int read = in.read(scratch, 0, (int) Math.min(scratch.length, len));
                if (read < 0) {
                    throw new EOFException("stream ended early");
                }
                len -= read;
            }
        }
    }

    // A bounded raw-deflate stream: compressed bytes come from the underlying
    // input, with one dummy byte fed once it runs out, as raw inflate may need.
    // A stream that expands past the declared uncompressed size is rejected at
    // that size.
    static final class InflatingStream extends InputStream {
        private final InputStream in;
        private final String name;
        private final long size;
        /**
         * true selects raw deflate without a zlib header, as ZIP entries store it.
         */
        private final Inflater inflater = new Inflater(true);
        private final byte[] inBuf = new byte[64 * 1024];
        /**
         * Compressed bytes not yet taken from in, so reads never go past this entry's data.
         */
        private long inLeft;
        /**
         * Bytes returned so far; compared against size on each inflate and at the end.
         */
        private long produced;
        private boolean dummyFed;
        private boolean closed;

        InflatingStream(InputStream in, long compressed, long size, String name) {
            this.in = in;
            this.inLeft = compressed;
            this.size = size;
            this.name = name;
        }

        @Override
        public int read() throws IOException {
            // Delegates to the array read, so the size and trailing-data checks apply too.
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int off, int len) throws IOException {
            // An empty request returns 0 without touching the inflater.
            if (len == 0) {
                return 0;
            }
            while (true) {
                // At the end of the deflate stream the output must equal size and no input may
                // remain, except the one dummy byte.
                if (inflater.finished()) {
                    if (produced != size) {
                        throw NybDataException.badZip("wrong uncompressed size: " + name);
                    }
                    if (inLeft > 0 || inflater.getRemaining() > (dummyFed ? 1 : 0)) {
                        throw NybDataException.badZip("extra deflate data: " + name);
                    }
                    return -1;
                }
                int n;
                try {
                    n = inflater.inflate(buffer, off, len);
                } catch (DataFormatException e) {
                    throw NybDataException.badZip("bad deflate data in " + name);
                }
                // The bytes over size are written into buffer, but the exception stops them being
                // returned as a count.
                if (n > 0) {
                    produced += n;
                    if (produced > size) {
                        throw NybDataException.badZip("entry larger than its size: " + name);
                    }
                    return n;
                }
                if (inflater.needsDictionary()) {
                    throw NybDataException.badZip("deflate dictionary: " + name);
                }
                // Real input is fed first; the dummy byte only once inLeft reaches zero.
                if (inflater.needsInput()) {
                    if (inLeft > 0) {
                        int read = in.read(inBuf, 0, (int) Math.min(inBuf.length, inLeft));
                        if (read < 0) {
                            throw new EOFException("stream ended early in " + name);
                        }
                        inLeft -= read;
                        inflater.setInput(inBuf, 0, read);
                    } else if (!dummyFed) {
                        dummyFed = true;
                        // One zero byte, fed at most once; a second shortage means the data is
                        // truncated.
                        inflater.setInput(new byte[1]);
                    } else {
                        throw NybDataException.badZip("truncated deflate data in " + name);
                    }
                }
            }
        }

        @Override
        public void close() throws IOException {
            // Ends the inflater and closes the underlying stream once; later calls do nothing.
            if (!closed) {
                closed = true;
                inflater.end();
                in.close();
            }
        }
    }
}
