package com.caltania.nyb.data.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resume state of one job, stored as a version-1 JSON document. A document of another
 * version or one that cannot be parsed loads as null.
 *
 * <ul>
 *   <li>{@link #total}, {@link #lastModified}, {@link #etag}, {@link #sourceTime} and
 *       {@link #cdCrc} pin the remote archive.</li>
 *   <li>{@link #partName}/{@link #partEntryCrc}/{@link #partEntrySize} key the staged
 *       part download ({@link #partLength}/{@link #partCrc} its file, plus
 *       {@link #partDataOffset}); {@link #partMatches} decides whether it may be adopted.</li>
 *   <li>{@link #verifiedName} plus size, time and CRC record the last verified file.</li>
 * </ul>
 */
public final class NybJobState {

    public String sourceId = "";
    public String gameDir = "";

    /*
     * Remote pins of the archive. total == -1 means unknown.
     */
    public long total = -1L;
    public String lastModified = "";
    public String etag = "";

    public long sourceTime;

    /** CRC32 of the central directory, or -1 if unknown. */
    public long cdCrc = -1L;

    /** Staged part download; adoptable only with name, CRC and size equal (see {@link #partMatches}). */
    public String partName = "";
    public long partEntryCrc = -1L;
    public long partEntrySize = -1L;
    public long partLength;
    public long partCrc;
    /** Local file offset where the data of the part starts, or -1 if unknown. */
    public long partDataOffset = -1L;

    /** Last verified file. */
    public String verifiedName = "";
    public long verifiedSize = -1L;
    public long verifiedTime;
    public long verifiedCrc = -1L;

    /** True when the central directory CRC and a positive total are known. */
    public boolean hasPin() {
        // A total of 0 counts as unknown, like -1.
        return cdCrc >= 0L && total > 0;
    }

    /** Forgets every remote pin. */
    public void clearPin() {
        total = -1L;
        lastModified = "";
        etag = "";
        sourceTime = 0L;
        cdCrc = -1L;
    }

    /** Forgets the staged part download; the verification fields are kept. */
    public void clearPart() {
        partName = "";
        partEntryCrc = -1L;
        partEntrySize = -1L;
        partLength = 0L;
        partCrc = 0L;
        partDataOffset = -1L;
    }

    /** True if the staged file belongs to exactly this entry and may be adopted. */
    public boolean partMatches(String name, long entryCrc, long entrySize) {
        // An empty partName never matches, not even an empty name, and a staged file of length
        // zero is never adopted.
        return !partName.isEmpty() && partName.equals(name)
                && partEntryCrc == entryCrc && partEntrySize == entrySize
                && partLength > 0;
    }

    /**
     * The lastModified argument is the file's own time and goes into verifiedTime, not into the
     * remote pin of the same name.
     */
    public void setVerified(String name, long size, long lastModified, long crc32) {
        verifiedName = name;
        verifiedSize = size;
        verifiedTime = lastModified;
        verifiedCrc = crc32;
    }

    public boolean isVerified(String name, long size, long lastModified, long crc32) {
        return verifiedName.equals(name)
                && verifiedSize == size
                && verifiedTime == lastModified
                && verifiedCrc == crc32;
    }

    /** Serialises to the version-1 document. */
    public String toJson() {
        LinkedHashMap<String, Object> o = new LinkedHashMap<>();
        // Written as a long because fromJson reads it with getLong.
        o.put("v", 1L);
        o.put("sourceId", sourceId);
        o.put("gameDir", gameDir);
        o.put("total", total);
        o.put("lastModified", lastModified);
        o.put("etag", etag);
        o.put("sourceTime", sourceTime);
        o.put("cdCrc", cdCrc);
        o.put("partName", partName);
        o.put("partEntryCrc", partEntryCrc);
        o.put("partEntrySize", partEntrySize);
        o.put("partLength", partLength);
        o.put("partCrc", partCrc);
        o.put("partDataOffset", partDataOffset);
        o.put("verifiedName", verifiedName);
        o.put("verifiedSize", verifiedSize);
        o.put("verifiedTime", verifiedTime);
        o.put("verifiedCrc", verifiedCrc);
        return NybJson.write(o);
    }

    /** Null for unparsable input or another version; a part with invalid sizes is cleared. */
    public static NybJobState fromJson(String json) {
        Map<String, Object> o;
        try {
            o = NybJson.parseObject(json);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // A missing "v" reads as 0 and is refused like any other version.
        if (NybJson.getLong(o, "v", 0L) != 1L) {
            return null;
        }
        NybJobState s = new NybJobState();
        s.sourceId = NybJson.getString(o, "sourceId", "");
        s.gameDir = NybJson.getString(o, "gameDir", "");
        s.total = NybJson.getLong(o, "total", -1L);
        s.lastModified = NybJson.getString(o, "lastModified", "");
        s.etag = NybJson.getString(o, "etag", "");
        s.sourceTime = NybJson.getLong(o, "sourceTime", 0L);
        s.cdCrc = NybJson.getLong(o, "cdCrc", -1L);
        s.partName = NybJson.getString(o, "partName", "");
        s.partEntryCrc = NybJson.getLong(o, "partEntryCrc", -1L);
        s.partEntrySize = NybJson.getLong(o, "partEntrySize", -1L);
        s.partLength = NybJson.getLong(o, "partLength", 0L);
        s.partCrc = NybJson.getLong(o, "partCrc", 0L);
        s.partDataOffset = NybJson.getLong(o, "partDataOffset", -1L);
        s.verifiedName = NybJson.getString(o, "verifiedName", "");
        s.verifiedSize = NybJson.getLong(o, "verifiedSize", -1L);
        s.verifiedTime = NybJson.getLong(o, "verifiedTime", 0L);
        s.verifiedCrc = NybJson.getLong(o, "verifiedCrc", -1L);
        // An entry size of -1 means unknown and is kept; anything below it, or a negative part
        // length, clears the part but keeps the pins.
        if (s.partLength < 0L || s.partEntrySize < -1L) {
            s.clearPart();
        }
        return s;
    }

    /** Returns null for a missing, oversized or unreadable file. */
    public static NybJobState load(File file) {
        // Anything over 1 MiB (1,048,576 bytes) is refused without being read.
        if (file == null || !file.isFile() || file.length() > 1048576L) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                bytes.write(chunk, 0, n);
            }
            // Decoded as UTF-8, the encoding save writes.
            return fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Replaces the file through a temp file, fsync and rename, so an interrupted save
     * leaves either the old state or the new one.
     */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // The temp file sits next to the target, so the rename stays within one directory.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(toJson().getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Synced before the rename, so the renamed file already holds all its bytes on disk.
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) {
            // Renaming over an existing file can fail on some file systems; the old file is then
            // deleted and the rename retried. If that fails too, the temp file stays behind.
            if (!file.delete() || !tmp.renameTo(file)) {
                throw new IOException("cannot replace " + file.getName());
            }
        }
    }

    public static void delete(File file) {
        if (file == null) {
            return;
        }
        file.delete();
        // Also removes a temp file left by an interrupted save.
        new File(file.getPath() + ".tmp").delete();
    }
}
