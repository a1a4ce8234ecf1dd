/*
 * Places the game folder found inside a zip into a directory: it reads the zip's listing, decides
 * per file whether to keep, verify, replace or write it, then streams the missing files into part
 * files and renames each one once its length and CRC match. run wraps execute, which loads the
 * saved job state, opens the source, reads the central directory with retries, checks that a
 * pinned source still matches, builds items, calls decide, checks free space and then calls
 * transfer. The job state saved in stateFile is shared by every step: it holds the source pin, the
 * verified data.grf and one resume checkpoint for a stored file. decide must run before transfer,
 * because it sets each item's target, part file and already-written length. Counters on the
 * instance feed progress reports, which are throttled and carry a moving speed estimate.
 */
package com.caltania.nyb.data.core;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Place a game zip's game folder into a directory — downloading it over the network, reading
 * it off local storage, or only verifying the copy that is already there.
 *
 * <p>Entries that sit close together in the zip are fetched as one range, and a stored file
 * that is cut off resumes from its last checkpoint.
 */
public final class NybExtractor {
    /**
     * Only CHECK changes behaviour in this class: it forces data.grf to be hashed even when the
     * state says it is verified, it runs the SHA-256 check without data.grf being written, and it
     * adds the count of differing files to the summary.
     */
    public enum Mode { DOWNLOAD, LOCAL_ZIP, CHECK }

    /** What happens to each game file. */
    enum Action { KEEP, OK, WRITE, REPLACE }

    /**
     * Called once per run from execute. When the state holds a pin, it receives the recorded zip
     * size and last-modified value. Otherwise it receives expectedTotal, or -1, and a null
     * validator.
     */
    public interface SourceFactory {
        /** Open the zip at {@code expectedSize} with the given validator pin, or null. */
        NybByteSource open(long expectedSize, String validatorPin) throws NybDataException;
    }

    /**
     * Polled between buffers and before each connection. When a stop has been requested, run turns
     * a NETWORK failure into a stopped error.
     */
    public interface Control {
        boolean isStopRequested();

        /** Block until the network is worth trying. Called before every connection. */
        void awaitNetwork() throws NybDataException;

        /** Waits the given time. */
        void sleep(long millis) throws NybDataException;

        /** Returns -1 when the amount cannot be determined. */
        long freeBytes(File directory);
    }

    /**
     * Optional: when it is null, progress still updates phase and message but reports nothing.
     */
    public interface Listener {
        void onProgress(NybJobProgress progress);
    }

    /**
     * Read directly by the extractor while it runs. Changing the fields during a run changes the
     * limits that the next run of entries or the next retry uses.
     */
    public static final class Options {
        public File gameDir;
        public File stateFile;
        public Mode mode = Mode.DOWNLOAD;
        /** Identifies the source across resumes; a change discards the saved progress. */
        public String sourceId = "";
        /** Remote zip size when known before the central directory can be read; else -1. */
        public long expectedTotal = -1;
        /**
         * Expected data.grf digest, compared case-insensitively with the lowercase hex from
         * sha256. An empty value skips the final check.
         */
        public String grfSha256 = "";

        /**
         * When true, every connection first calls awaitNetwork, read failures are retried with
         * backoff, and progress counts bytes read including headers and gaps. When false, the
         * first read failure is thrown and an early end of file is reported as a short zip.
         */
        public boolean network;
        /**
         * Largest hole in bytes between the end of one entry and the next local header that still
         * lets both share one range request, 1 MiB by default. The bytes in the hole are fetched
         * and skipped.
         */
        public long mergeGap = 1 << 20;
        /** How often a partly written file records how far it has got. */
        public long checkpointBytes = 16L << 20;
        /** Kept free on top of what is written. */
        public long spaceMargin = 64L << 20;
        /**
         * In transfer, the count falls back to 1 whenever bytesDone moved since the previous
         * failure, so only failures that make no headway use up this limit.
         */
        public int maxRetries = 12;
        /**
         * The wait is min(backoffMaxMillis, base << min(tries - 1, 5)). With the defaults this
         * gives 2, 4, 8, 16 and 32 s; from the sixth try 2000 << 5 = 64000 ms, which is capped at
         * 60000.
         */
        public long backoffBaseMillis = 2_000;
        public long backoffMaxMillis = 60_000;
        /**
         * Minimum gap between progress reports that are neither forced nor caused by a change of
         * phase or message.
         */
        public long progressIntervalMillis = 250;

        public String tailLastModified = "";
    }

    /**
     * Counts are copied from the extractor's fields at the end of execute. filesKept also counts
     * files that turned up at the target path during transfer and were left in place.
     */
    public static final class Result {
        public final File gameDir;
        public final String prefix;
        public final int gameFiles;
        public final int filesWritten;
        public final int filesKept;
        /** Kept because replacing them is the game patcher's job. */
        public final int filesKeptDifferent;
        public final long bytesWritten;
        public final long bytesTransferred;
        public final boolean grfWritten;
        /** Summary of the run. */
        public final String message;
        public boolean tailFromApp;

        Result(File gameDir, String prefix, int gameFiles, int filesWritten, int filesKept,
               int filesKeptDifferent, long bytesWritten, long bytesTransferred, boolean grfWritten,
               String message) {
            this.gameDir = gameDir;
            this.prefix = prefix;
            this.gameFiles = gameFiles;
            this.filesWritten = filesWritten;
            this.filesKept = filesKept;
            this.filesKeptDifferent = filesKeptDifferent;
            this.bytesWritten = bytesWritten;
            this.bytesTransferred = bytesTransferred;
            this.grfWritten = grfWritten;
            this.message = message;
        }
    }

    private final Options options;
    private final SourceFactory factory;
    private final Control control;
    private final Listener listener;
    /**
     * One 256 KiB buffer reused for every item's reads, so calls to processItem must not overlap.
     */
    private final byte[] buffer = new byte[256 * 1024];
    /**
     * Parent folder paths already created and confirmed to lie inside the game folder, so the
     * canonical-path check in ensureParent runs once per folder.
     */
    private final Set<String> checkedDirs = new HashSet<>();

    /**
     * Opened in execute and closed in run's finally, whatever the outcome.
     */
    private NybByteSource source;
    private NybZipReader reader;
    /**
     * Loaded from stateFile, or created fresh when the source or the game folder differs. Every
     * checkpoint and every verification is written through it.
     */
    private NybJobState state;
    /**
     * Set after the game folder exists and before the first ensureParent call, which compares each
     * parent folder against it.
     */
    private String gameDirCanonical;

    /**
     * Progress measure for the transfer phase, fixed by remainingBytes when transfer starts. Over
     * the network it includes local headers and gaps.
     */
    private long bytesTotal;
    private long bytesDone;
    /**
     * Bytes pulled from the range streams, gaps and headers included, whether or not they were
     * written.
     */
    private long bytesTransferred;
    private long bytesWritten;
    private int filesTotal;
    private int filesDone;
    private int filesWritten;
    private int filesKept;
    private int filesKeptDifferent;
    private boolean grfWritten;
    /**
     * Separate counters for the CHECKING phase, so a hash pass does not disturb the transfer
     * totals.
     */
    private long checkTotal;
    private long checkDone;
    private String currentName = "";

    private NybJobProgress.Phase phase = NybJobProgress.Phase.PREPARING;
    private String message = "";
    private long lastProgressAt;
    /**
     * Ring of 12 (time, bytesDone) samples that updateSpeed averages over.
     */
    private final long[] sampleTime = new long[12];
    private final long[] sampleBytes = new long[12];
    private int samples;
    private long speed;

    /**
     * listener may be null. The other four arguments are checked here, so later code never tests
     * them for null.
     */
    public NybExtractor(Options options, SourceFactory factory, Control control, Listener listener) {
        if (options == null || options.gameDir == null || options.stateFile == null
                || factory == null || control == null) {
            throw new IllegalArgumentException("options, gameDir, stateFile, factory and control are required");
        }
        this.options = options;
        this.factory = factory;
        this.control = control;
        this.listener = listener;
    }

    /**
     * Every failure leaves as a NybDataException. IOExceptions go through classifyRead, and
     * unexpected runtime errors are wrapped as IO. closeQuietly accepts null, so the finally block
     * also works when the factory threw before source was set.
     */
    public Result run() throws NybDataException {
        try {
            return execute();
        } catch (NybDataException e) {
            // A network error that arrives after a stop request is most likely caused by the stop,
            // so it is reported as stopped rather than as a connection problem.
            if (control.isStopRequested() && e.kind == NybDataException.Kind.NETWORK) {
                throw NybDataException.stopped();
            }
            throw e;
        } catch (IOException e) {
            throw classifyRead(e);
        } catch (RuntimeException e) {
            throw new NybDataException(NybDataException.Kind.IO,
                    "Unexpected error while preparing the game files.", e.toString(), e);
        } finally {
            closeQuietly(source);
        }
    }

    // region build

    public static final class Plan {
        /**
         * Result of plan; wireBytes is the total of the range segments that NybRangePlan.plan
         * produced, writeBytes the uncompressed size of the entries still missing.
         */
        public final String prefix;
        public final int gameFiles;
        public final int present;
        public final List<NybZipEntry> toWrite;
        public final List segments;
        public final long wireBytes;
        public final long writeBytes;

        Plan(String prefix, int gameFiles, int present, List<NybZipEntry> toWrite,
             List segments, long writeBytes) {
            this.prefix = prefix;
            this.gameFiles = gameFiles;
            this.present = present;
            this.toWrite = Collections.unmodifiableList(toWrite);
            this.segments = Collections.unmodifiableList(segments);
            this.wireBytes = NybRangePlan.totalBytes(segments);
            this.writeBytes = writeBytes;
        }
    }

    /**
     * What fetching a zip will cost, without fetching it. {@code present} counts entries that
     * already exist in the directory; data.grf only counts when its size is right.
     */
    public static Plan plan(NybZipReader reader, File gameDir, long mergeGap) throws NybDataException {
        // Static and free of side effects on any state file, so it can be used for an estimate
        // before a job starts. A null gameDir puts every item into toWrite.
        Items items = buildItems(reader);
        List<NybZipEntry> toWrite = new ArrayList<>();
        int present = 0;
        long writeBytes = 0;
        for (Item item : items.list) {
            File target = gameDir != null ? new File(gameDir, item.rel) : null;
            // A directory at data.grf's path counts as present, because !isFile() short-circuits
            // the size test. Other files count as present at any size, while data.grf of the wrong
            // length counts as missing.
            boolean have = target != null && target.exists()
                    && (!item.grf || !target.isFile() || target.length() == item.entry.size);
            if (have) {
                present++;
            } else {
                toWrite.add(item.entry);
                writeBytes += item.entry.size;
            }
        }
        // Ranges are planned over the full entry list, with the central directory offset bounding
        // the last entry.
        List segments = NybRangePlan.plan(
                reader.getEntries(), reader.getCentralDirectoryOffset(), toWrite, mergeGap);
        return new Plan(items.prefix, items.list.size(), present, toWrite, segments, writeBytes);
    }

    /**
     * The game prefix and its file items, sorted by local header offset.
     */
    static final class Items {
        final String prefix;
        final List<Item> list;

        Items(String prefix, List<Item> list) {
            this.prefix = prefix;
            this.list = list;
        }
    }

    /**
     * One game file. end is the run end from NybRangePlan.entryEnds. partLen and partCrc describe
     * the bytes already in the part file, and partCrc is -1 while they are not yet hashed.
     * dataOffset is -1 until known. retried allows one refetch after a CRC mismatch.
     */
    static final class Item {
        final NybZipEntry entry;
        final String rel;
        final String partRel;
        final boolean grf;
        final long end;
        Action action = Action.WRITE;
        File target;
        File part;
        long partLen;
        long partCrc;
        long dataOffset = -1;
        boolean done;
        boolean retried;

        Item(NybZipEntry entry, String rel, String partRel, long end) {
            this.entry = entry;
            this.rel = rel;
            this.partRel = partRel;
            this.grf = rel.equalsIgnoreCase("data.grf");
            this.end = end;
        }
    }

    /**
     * Only entries below the game prefix are used, and the prefix's own entry is skipped. An
     * unsafe name is rejected before directories are skipped, so an unsafe directory entry also
     * fails the zip. Each remaining entry must pass checkSupported.
     */
    static Items buildItems(NybZipReader reader) throws NybDataException {
        List<NybZipEntry> entries = reader.getEntries();
        String prefix = NybZipReader.findGamePrefix(entries);
        if (prefix == null) {
            throw NybDataException.badZip("no game folder with NybelicRO Patcher.exe in the zip");
        }
        Map<NybZipEntry, Long> ends = NybRangePlan.entryEnds(entries, reader.getCentralDirectoryOffset());
        List<NybZipEntry> selected = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (NybZipEntry entry : entries) {
            if (!entry.name.startsWith(prefix) || entry.name.length() == prefix.length()) {
                continue;
            }
            String rel = NybZipReader.safeRelativeName(entry.name, prefix);
            if (rel == null) {
                throw NybDataException.badZip("unsafe name in the zip: " + printable(entry.name));
            }
            if (entry.isDirectory()) {
                continue;
            }
            NybZipReader.checkSupported(entry);
            // Names are compared in lower case, so two entries differing only in case count as
            // duplicates and the zip is rejected.
            if (!names.add(rel.toLowerCase(Locale.ROOT))) {
                throw NybDataException.badZip("two entries for " + printable(rel));
            }
            selected.add(entry);
        }
        if (selected.isEmpty()) {
            throw NybDataException.badZip("the game folder in the zip is empty");
        }
        // Sorting by offset makes each run read the zip forward, which processItem relies on: its
        // position pointer only grows.
        Collections.sort(selected, NybRangePlan.BY_OFFSET);
        List<Item> items = new ArrayList<>(selected.size());
        for (NybZipEntry entry : selected) {
            String rel = NybZipReader.safeRelativeName(entry.name, prefix);
            // A file whose name continues an existing one must not claim its part file.
            String partRel = names.contains((rel + ".part").toLowerCase(Locale.ROOT))
                    ? rel + ".nyb.part" : rel + ".part";
            // For entries "x" and "x.part", x writes to x.nyb.part while x.part writes to
            // x.part.part.
            items.add(new Item(entry, rel, partRel, ends.get(entry)));
        }
        return new Items(prefix, items);
    }

    // endregion
    // region execute

    private Result execute() throws IOException {
        // Forced, so the listener hears of the new job even within the throttle interval.
        progress(NybJobProgress.Phase.PREPARING, "Reading the game zip", true);
        String gameDirPath = options.gameDir.getAbsolutePath();
        state = NybJobState.load(options.stateFile);
        // Saved progress is dropped when there is none, or when it belongs to another source id or
        // another game folder path.
        if (state == null || !state.sourceId.equals(options.sourceId) || !state.gameDir.equals(gameDirPath)) {
            state = new NybJobState();
            state.sourceId = options.sourceId;
            state.gameDir = gameDirPath;
        }
        // A pinned download reopens the source at its recorded size and last-modified time.
        long openSize = state.hasPin() ? state.total
                : (options.expectedTotal > 0 ? options.expectedTotal : -1);
        String openValidator = state.hasPin() && !state.lastModified.isEmpty() ? state.lastModified : null;
        // A failed pinned open surfaces here, before the state is touched.
        source = factory.open(openSize, openValidator);
        try {
            // Reading the central directory is retried like any network read. SERVER_CHANGED
            // clears the pin and saves, so the next run opens the source unpinned.
            reader = retrying(() -> new NybZipReader(source));
        } catch (NybDataException e) {
            if (e.kind == NybDataException.Kind.SERVER_CHANGED) {
                state.clearPin();
                saveStateQuietly();
            }
            throw e;
        }
        // A pinned download must still find the same zip.
        if (state.hasPin()) {
            // The pin holds only if the central directory CRC and zip size match, and also the
            // source time when the source exposes pins. Over the network a broken pin ends the run
            // with serverChanged. A local run carries on with the new listing, and the state is
            // re-pinned below.
            boolean stillPinned = state.cdCrc == reader.getCentralDirectoryCrc()
                    && state.total == reader.getZipSize();
            if (source instanceof NybSourcePins) {
                NybSourcePins pins = (NybSourcePins) source;
                stillPinned = stillPinned && state.sourceTime == pins.timePin();
            }
            if (!stillPinned) {
                state.clearPin();
                saveState();
                if (options.network) {
                    throw NybDataException.serverChanged("the zip listing changed since the download began", 0);
                }
            }
        }
        // The current size, CRC and pins are recorded before any file is touched, so an
        // interrupted run can resume against this same zip.
        state.total = reader.getZipSize();
        state.cdCrc = reader.getCentralDirectoryCrc();
        if (source instanceof NybSourcePins) {
            NybSourcePins pins = (NybSourcePins) source;
            state.lastModified = nullToEmpty(pins.lastModifiedPin());
            state.etag = nullToEmpty(pins.etagPin());
            state.sourceTime = pins.timePin();
        }
        saveState();

        Items items = buildItems(reader);
        decide(items.list);
        List<Item> work = new ArrayList<>();
        for (Item item : items.list) {
            if (item.action == Action.WRITE || item.action == Action.REPLACE) {
                work.add(item);
            } else {
                filesKept++;
            }
        }

        long needed = 0;
        long reclaimable = 0;
        for (Item item : work) {
            // Only missing bytes are needed, and a REPLACE target's size is credited because it is
            // deleted below. Example: a 100 MB data.grf replaced with a 40 MB part present needs
            // 60 MB, plus a 64 MB margin, so 124 MB; 30 MB free plus 100 MB reclaimable = 130 MB,
            // which passes.
            needed += item.entry.size - item.partLen;
            if (item.action == Action.REPLACE && item.target.isFile()) {
                reclaimable += item.target.length();
            }
        }
        // The nearest existing ancestor is asked, since the game folder may not exist yet. -1
        // skips the check.
        long free = control.freeBytes(existingAncestor(options.gameDir));
        if (needed > 0 && free >= 0 && free + reclaimable < needed + options.spaceMargin) {
            throw NybDataException.noSpace(needed + options.spaceMargin - free - reclaimable);
        }
        for (Item item : work) {
            // Damaged targets are deleted only after the space check has passed, so a run that
            // fails for space leaves them in place.
            if (item.action == Action.REPLACE && item.target.isFile() && !item.target.delete()) {
                throw NybDataException.io("cannot replace the damaged " + item.rel, null);
            }
        }

        // mkdirs can return false when the folder appeared at the same moment, so isDirectory is
        // tested again before giving up.
        if (!options.gameDir.isDirectory() && !options.gameDir.mkdirs() && !options.gameDir.isDirectory()) {
            throw NybDataException.io("cannot create the game folder", null);
        }
        gameDirCanonical = options.gameDir.getCanonicalPath();

        pending = new ArrayList<>();
        for (Item item : work) {
            // A part that already holds the whole entry is renamed without fetching when its CRC
            // matches. Otherwise it is deleted and fetched from the start.
            if (item.partLen > 0 && item.partLen == item.entry.size) {
                if (item.partCrc == item.entry.crc32) {
                    ensureParent(item);
                    finalizeItem(item, item.partCrc);
                    continue;
                }
                deleteFile(item.part);
                item.partLen = 0;
                item.partCrc = 0;
            }
            pending.add(item);
        }
        // filesTotal includes items just finalized above, so the file count starts at filesDone
        // rather than 0.
        filesTotal = pending.size() + filesDone;
        // Must follow the filling of pending, because remainingBytes walks that list.
        bytesTotal = remainingBytes(0);
        bytesDone = 0;
        samples = 0;
        transfer();

        // data.grf is hashed only when this run wrote it or in CHECK mode. On a mismatch the file
        // is deleted and its verification cleared, so the next run fetches it again.
        if (!options.grfSha256.isEmpty()) {
            for (Item item : items.list) {
                if (item.grf && (grfWritten || options.mode == Mode.CHECK) && item.target.isFile()) {
                    checkTotal = item.target.length();
                    checkDone = 0;
                    currentName = item.rel;
                    progress(NybJobProgress.Phase.CHECKING, "Checking data.grf", true);
                    String actual = sha256(item.target);
                    if (!actual.equalsIgnoreCase(options.grfSha256)) {
                        deleteFile(item.target);
                        state.setVerified("", -1, 0, -1);
                        saveStateQuietly();
                        throw NybDataException.crc(item.rel);
                    }
                }
            }
        }

        // The state file is removed only after full success; any earlier throw leaves it in place
        // for a resume.
        NybJobState.delete(options.stateFile);
        currentName = "";
        String summary = "The game files are ready.";
        if (filesKeptDifferent > 0 && options.mode == Mode.CHECK) {
            summary += " " + filesKeptDifferent + " file(s) differ from the zip; the patcher updates them.";
        }
        progress(NybJobProgress.Phase.RUNNING, summary, true);
        return new Result(options.gameDir, items.prefix, items.list.size(), filesWritten, filesKept,
                filesKeptDifferent, bytesWritten, bytesTransferred, grfWritten, summary);
    }

    /** What each entry needs, and what different content means. */
    private void decide(List<Item> items) throws IOException {
        // Sets target and part for every item and decides its action. Present files other than
        // data.grf are kept, and only a size difference is counted. data.grf is replaced when its
        // length is wrong, or when its CRC disagrees after being hashed. It then measures usable
        // part files for WRITE and REPLACE items.
        List<Item> grfToHash = new ArrayList<>();
        long grfHashBytes = 0;
        for (Item item : items) {
            item.target = new File(options.gameDir, item.rel);
            item.part = new File(options.gameDir, item.partRel);
            // A folder at the target path is kept untouched; nothing is written over it.
            if (item.target.isDirectory()) {
                item.action = Action.KEEP;
                continue;
            }
            if (item.target.isFile()) {
                if (!item.grf) {
                    item.action = Action.KEEP;
                    if (item.target.length() != item.entry.size) {
                        filesKeptDifferent++;
                    }
                    continue;
                }
                long length = item.target.length();
                // A data.grf of the wrong length is replaced without spending time on a hash.
                if (length != item.entry.size) {
                    item.action = Action.REPLACE;
                    continue;
                }
                // CHECK always recomputes the checksum of data.grf.
                if (options.mode != Mode.CHECK && state.isVerified(item.rel, length, item.target.lastModified(), item.entry.crc32)) {
                    item.action = Action.OK;
                } else {
                    // A data.grf that is unverified, or any data.grf in CHECK mode, stays OK
                    // unless the CRC pass below disagrees.
                    item.action = Action.OK;
                    grfToHash.add(item);
                    grfHashBytes += length;
                }
            } else {
                item.action = Action.WRITE;
            }
        }
        if (!grfToHash.isEmpty()) {
            checkTotal = grfHashBytes;
            checkDone = 0;
            for (Item item : grfToHash) {
                currentName = item.rel;
                progress(NybJobProgress.Phase.CHECKING, "Checking data.grf", true);
                // The hash covers entry.size bytes and feeds checkDone. A match records size,
                // modification time and CRC, so later runs outside CHECK skip the hash; a mismatch
                // marks the file for REPLACE.
                long crc = NybCrc.ofFile(item.target, item.entry.size, control, checkProgress());
                if (crc == item.entry.crc32) {
                    state.setVerified(item.rel, item.entry.size, item.target.lastModified(), crc);
                    saveState();
                } else {
                    item.action = Action.REPLACE;
                }
            }
        }
        // A part that no longer matches is thrown away here rather than fetched first and
        // discarded after.
        long checkBytes = 0;
        for (Item item : items) {
            if (item.action != Action.WRITE && item.action != Action.REPLACE) {
                continue;
            }
            // A folder at the part path would make the later FileOutputStream fail, so the run
            // stops here with a clearer message.
            if (item.part.isDirectory()) {
                throw NybDataException.io("a folder is in the way: " + item.partRel, null);
            }
            if (!item.part.isFile()) {
                continue;
            }
            long length = item.part.length();
            if (item.entry.method != 0 || length == 0 || length > item.entry.size) {
                // Only stored entries can resume; anything else is fetched again.
                deleteFile(item.part);
                continue;
            }
            // The saved checkpoint covers only bytes that were synced before it was saved. A
            // longer part is cut back to it: a 40 MiB part with a 32 MiB checkpoint becomes 32
            // MiB, and the saved CRC is reused.
            if (state.partMatches(item.rel, item.entry.crc32, item.entry.size) && length >= state.partLength) {
                if (length > state.partLength) {
                    truncate(item.part, state.partLength);
                }
                item.partLen = state.partLength;
                item.partCrc = state.partCrc;
                // Read again from the zip when the part resumes.
                item.dataOffset = -1;
                continue;
            }
            // With no matching checkpoint (the state keeps only one), the part's current length is
            // trusted and its CRC is computed in the pass below.
            item.partLen = length;
            item.partCrc = -1;
            checkBytes += length;
        }
        if (checkBytes > 0) {
            checkTotal = checkBytes;
            checkDone = 0;
            for (Item item : items) {
                if (item.partLen > 0 && item.partCrc < 0) {
                    currentName = item.rel;
                    progress(NybJobProgress.Phase.CHECKING, "Checking the partly downloaded files", true);
                    item.partCrc = NybCrc.ofFile(item.part, item.partLen, control, checkProgress());
                }
            }
        }
    }

    // endregion
    // region transfer

    private List<Item> pending = Collections.emptyList();
    private int pendingIndex;

    /**
     * Groups pending items into runs, fetches each run with one range read, and feeds the items to
     * processItem in order. pendingIndex moves past each finished item, so any failure restarts
     * from the first unfinished one.
     */
    private void transfer() throws NybDataException {
        pendingIndex = 0;
        int retries = 0;
        long progressAt = -1;
        while (pendingIndex < pending.size()) {
            checkStop();
            Item first = pending.get(pendingIndex);
            Counting stream = null;
            try {
                long start = startOf(first);
                long end = first.end;
                int last = pendingIndex;
                // A run grows while the next item has no part and its header lies within mergeGap
                // of the current end. A resuming item always opens its own run, since it starts
                // inside its data. Example: end 5,000,000 and next header at 5,800,000 is a gap of
                // 800,000 bytes, which is merged.
                for (int i = pendingIndex + 1; i < pending.size(); i++) {
                    Item item = pending.get(i);
                    if (item.partLen > 0 || item.entry.localHeaderOffset - end > options.mergeGap) {
                        break;
                    }
                    end = item.end;
                    last = i;
                }
                // Checked per run, against only the bytes this run will write.
                checkRunSpace(pendingIndex, last);
                if (options.network) {
                    control.awaitNetwork();
                }
                checkStop();
                phase = NybJobProgress.Phase.RUNNING;
                message = "";
                // One range from the first item's start to the last merged item's end.
                stream = new Counting(source.openRange(start, end - start));
                long at = start;
                for (int i = pendingIndex; i <= last; i++) {
                    at = processItem(stream, at, pending.get(i));
                    pendingIndex = i + 1;
                }
            } catch (RetryItem e) {
                // Only that item goes again; the ones before it are done.
                bytesDone = Math.max(0, bytesTotal - remainingBytes(pendingIndex));
            } catch (IOException e) {
                bytesDone = Math.max(0, bytesTotal - remainingBytes(pendingIndex));
                NybDataException d = classifyRead(e);
                if (d.kind == NybDataException.Kind.SERVER_CHANGED) {
                    state.clearPin();
                    saveStateQuietly();
                    throw d;
                }
                if (d.kind == NybDataException.Kind.STOPPED || !options.network || !d.isRetryable()) {
                    throw d;
                }
                // Progress since the last failure resets the count to 1; a failure at the same
                // bytesDone adds one.
                retries = bytesDone > progressAt ? 1 : retries + 1;
                progressAt = bytesDone;
                if (retries > options.maxRetries) {
                    throw new NybDataException(NybDataException.Kind.NETWORK,
                            "No connection to the download server. Tap Resume to try again.",
                            "gave up after " + retries + " tries: " + d.getMessage(), d, d.httpCode, 0L);
                }
                long wait = Math.min(options.backoffMaxMillis, options.backoffBaseMillis << Math.min(retries - 1, 5));
                progress(NybJobProgress.Phase.RETRYING, d.playerMessage, true);
                control.sleep(wait);
                // Speed samples are dropped so the wait does not drag down the next estimate.
                samples = 0;
            } finally {
                closeQuietly(stream);
            }
        }
    }

    /**
     * Returns the zip offset just past this item's stored data, which is where the next merged
     * item must begin. A new item skips the gap, reads its local header and learns dataOffset. A
     * resuming item must find the stream exactly at dataOffset + partLen, which startOf arranged.
     */
    private long processItem(Counting stream, long at, Item item) throws IOException {
        currentName = item.rel;
        boolean resuming = item.partLen > 0;
        if (resuming) {
            if (item.dataOffset < 0 || at != item.dataOffset + item.partLen) {
                throw new IllegalStateException("resume position of " + item.rel);
            }
        } else {
            // A position past this header means the previous item's data ran into this entry.
            if (at > item.entry.localHeaderOffset) {
                throw NybDataException.badZip("overlapping entries near " + printable(item.rel));
            }
            if (item.entry.localHeaderOffset - at > 0) {
                NybZipReader.skipFully(stream, item.entry.localHeaderOffset - at);
            }
            int headerLength = NybZipReader.readLocalHeader(stream, item.entry);
            item.dataOffset = item.entry.localHeaderOffset + headerLength;
            // A zero tick counts the header and gap bytes as transferred; they only advance
            // progress over the network.
            tick(stream, 0);
        }
        ensureParent(item);
        if (resuming) {
            // A part longer than recorded is cut back. A shorter one has lost bytes, so it is
            // dropped with its checkpoint and RetryItem fetches the item whole.
            long onDisk = item.part.length();
            if (onDisk > item.partLen) {
                truncate(item.part, item.partLen);
            } else if (onDisk < item.partLen) {
                deleteFile(item.part);
                item.partLen = 0;
                item.partCrc = 0;
                if (state.partName.equals(item.rel)) {
                    state.clearPart();
                    saveStateQuietly();
                }
                throw new RetryItem(item.rel);
            }
        } else if (item.part.exists()) {
            deleteFile(item.part);
        }

        FileOutputStream out;
        try {
            // Appends when resuming, so bytes already verified stay in place.
            out = new FileOutputStream(item.part, resuming);
        } catch (IOException e) {
            throw writeError(e, "cannot create " + item.partRel);
        }
        CRC32 crc = new CRC32();
        long writtenHere = 0;
        long rawRemaining;
        long stored = item.entry.compressedSize;
        try {
            // Stored entries are copied byte for byte, exactly size - partLen bytes. Each
            // checkpoint follows an fsync, so the saved length and CRC never run ahead of the data
            // on disk.
            if (item.entry.method == 0) {
                rawRemaining = item.entry.size - item.partLen;
                long sinceCheckpoint = 0;
                while (rawRemaining > 0) {
                    checkStop();
                    int count = (int) Math.min(buffer.length, rawRemaining);
                    int read = stream.read(buffer, 0, count);
                    if (read < 0) {
                        throw new EOFException("run ended inside " + item.rel);
                    }
                    write(out, buffer, read, item);
                    crc.update(buffer, 0, read);
                    writtenHere += read;
                    rawRemaining -= read;
                    sinceCheckpoint += read;
                    tick(stream, read);
                    if (sinceCheckpoint >= options.checkpointBytes) {
                        sync(out, item);
                        checkpoint(item, crc.getValue(), writtenHere);
                        sinceCheckpoint = 0;
                    }
                }
            } else {
                // Deflated data is inflated through NonClosing, so closing the inflater leaves the
                // shared run stream open for the next item. These items write no checkpoints and
                // cannot resume.
                NybZipReader.InflatingStream inflater = new NybZipReader.InflatingStream(
                        new NonClosing(stream), stored, item.entry.size, item.rel);
                try {
                    int read;
                    while ((read = inflater.read(buffer, 0, buffer.length)) >= 0) {
                        checkStop();
                        if (read == 0) {
                            continue;
                        }
                        write(out, buffer, read, item);
                        crc.update(buffer, 0, read);
                        writtenHere += read;
                        tick(stream, read);
                    }
                } finally {
                    inflater.close();
                }
            }
            sync(out, item);
        } catch (IOException | RuntimeException e) {
            // For a stored item that has made headway, bytes written so far are synced and folded
            // into partLen and partCrc, then checkpointed, so a retry resumes rather than
            // restarts. Write-side errors are left out, and no checkpoint is recorded for them.
            if (item.entry.method == 0 && (writtenHere > 0 || resuming)
                    && !(e instanceof NybDataException && isWriteKind((NybDataException) e))) {
                try {
                    out.flush();
                    out.getFD().sync();
                    // The CRC of the earlier bytes is combined with this window's CRC over
                    // writtenHere bytes.
                    item.partCrc = item.partLen > 0
                            ? NybCrc.combine(item.partCrc, crc.getValue(), writtenHere)
                            : crc.getValue();
                    item.partLen += writtenHere;
                    checkpoint(item, -1, 0);
                } catch (IOException ignored) {
                    // The original error is the useful one.
                }
            }
            closeQuietly(out);
            // A compressed item, or a fresh item that wrote nothing, leaves no usable part, so the
            // part and any checkpoint for it are removed.
            if (item.entry.method != 0 || writtenHere == 0 && !resuming) {
                deleteFile(item.part);
                item.partLen = 0;
                item.partCrc = 0;
                if (state.partName.equals(item.rel)) {
                    state.clearPart();
                    saveStateQuietly();
                }
            }
            throw e;
        }
        try {
            out.close();
        } catch (IOException e) {
            throw writeError(e, "cannot finish " + item.partRel);
        }
        // The whole file must match the entry's size and CRC. The first mismatch deletes the part
        // and refetches the item once; a second mismatch fails the run.
        long total = item.partLen + writtenHere;
        long crcValue = item.partLen > 0 ? NybCrc.combine(item.partCrc, crc.getValue(), writtenHere) : crc.getValue();
        if (total != item.entry.size || crcValue != item.entry.crc32) {
            deleteFile(item.part);
            item.partLen = 0;
            item.partCrc = 0;
            if (state.partName.equals(item.rel)) {
                state.clearPart();
            }
            saveStateQuietly();
            if (item.retried) {
                throw NybDataException.crc(item.rel);
            }
            item.retried = true;
            throw new RetryItem(item.rel);
        }
        finalizeItem(item, crcValue);
        return item.dataOffset + stored;
    }

    /**
     * If a regular file, or any folder, appeared at the target path, it is kept and the part
     * discarded. Only a data.grf file is replaced. After the rename, data.grf's verification is
     * recorded, and the state is saved only when something in it changed.
     */
    private void finalizeItem(Item item, long crcValue) throws NybDataException {
        if (item.target.exists()) {
            if (!item.grf || !item.target.isFile()) {
                deleteFile(item.part);
                item.done = true;
                filesKept++;
                filesDone++;
                clearCheckpointOf(item);
                return;
            }
            if (!item.target.delete()) {
                throw NybDataException.io("cannot replace " + item.rel, null);
            }
        }
        if (!item.part.renameTo(item.target)) {
            throw NybDataException.io("cannot rename " + item.partRel, null);
        }
        item.done = true;
        boolean stateChanged = clearCheckpointOf(item);
        if (item.grf) {
            state.setVerified(item.rel, item.target.length(), item.target.lastModified(), crcValue);
            grfWritten = true;
            stateChanged = true;
        }
        if (stateChanged) {
            saveState();
        }
        filesWritten++;
        filesDone++;
        bytesWritten += item.entry.size;
        progress(NybJobProgress.Phase.RUNNING, "", false);
    }

    /**
     * Returns whether the state changed, so the caller knows to save it.
     */
    private boolean clearCheckpointOf(Item item) {
        if (!state.partName.isEmpty() && state.partName.equals(item.rel)) {
            state.clearPart();
            return true;
        }
        return false;
    }

    /**
     * Persists where {@code item} stands without finishing it, so an interrupted write can
     * resume from there.
     */
    private void checkpoint(Item item, long windowValue, long windowLength) throws NybDataException {
        // A negative windowValue saves partLen and partCrc as they stand, after the caller has
        // folded the window in. Otherwise the window is added: partLen 32 MiB plus a 16 MiB window
        // is saved as 48 MiB, with the two CRCs combined.
        long len = windowValue < 0 ? item.partLen : item.partLen + windowLength;
        long value = windowValue < 0 ? item.partCrc
                : item.partLen > 0 ? NybCrc.combine(item.partCrc, windowValue, windowLength) : windowValue;
        state.partName = item.rel;
        state.partEntryCrc = item.entry.crc32;
        state.partEntrySize = item.entry.size;
        state.partLength = len;
        state.partCrc = value;
        state.partDataOffset = item.dataOffset;
        saveState();
    }

    /**
     * dataOffset is reset to -1 in decide for resumed parts, so it is looked up from the reader
     * here, before the first range is opened.
     */
    private long startOf(Item item) throws IOException {
        if (item.partLen > 0) {
            if (item.dataOffset < 0) {
                item.dataOffset = reader.getDataOffset(item.entry);
            }
            return item.dataOffset + item.partLen;
        }
        return item.entry.localHeaderOffset;
    }

    /**
     * Locally this is the bytes still to write. Over the network it repeats transfer's run
     * grouping and sums each run's span; a resuming item whose dataOffset is not yet known is
     * measured from its header.
     */
    private long remainingBytes(int startIndex) {
        if (!options.network) {
            long bytes = 0;
            for (int i = startIndex; i < pending.size(); i++) {
                bytes += pending.get(i).entry.size - pending.get(i).partLen;
            }
            return bytes;
        }
        // Over the network each run of merged entries is fetched whole, headers and gaps included.
        long bytes = 0;
        int i = startIndex;
        while (i < pending.size()) {
            Item first = pending.get(i);
            long start = first.partLen > 0 && first.dataOffset >= 0
                    ? first.dataOffset + first.partLen : first.entry.localHeaderOffset;
            long end = first.end;
            i++;
            while (i < pending.size()) {
                Item item = pending.get(i);
                if (item.partLen > 0 || item.entry.localHeaderOffset - end > options.mergeGap) {
                    break;
                }
                end = item.end;
                i++;
            }
            bytes += end - start;
        }
        return bytes;
    }

    /** Checked against the disk per run; the pass-start check only budgeted the whole set. */
    private void checkRunSpace(int first, int last) throws NybDataException {
        // Uses the game folder directly, since it exists by the time transfer runs.
        long needed = 0;
        for (int i = first; i <= last; i++) {
            needed += pending.get(i).entry.size - pending.get(i).partLen;
        }
        long free = control.freeBytes(options.gameDir);
        if (free >= 0 && free < needed + options.spaceMargin) {
            throw NybDataException.noSpace(needed + options.spaceMargin - free);
        }
    }

    /**
     * Creates the target's parent folder, then checks its canonical path. Canonical paths resolve
     * links and "..", so a folder that resolves outside the game folder fails the zip.
     */
    private void ensureParent(Item item) throws IOException {
        File dir = item.target.getParentFile();
        String key = dir.getPath();
        if (checkedDirs.contains(key)) {
            return;
        }
        if (!dir.isDirectory()) {
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw NybDataException.io("cannot create the folder of " + printable(item.rel)
                        + " (a file may be in the way)", null);
            }
        }
        String canonical = dir.getCanonicalPath();
        if (!canonical.equals(gameDirCanonical) && !canonical.startsWith(gameDirCanonical + File.separator)) {
            throw NybDataException.badZip("path leaves the game folder: " + printable(item.rel));
        }
        checkedDirs.add(key);
    }

    // endregion
    // region errors

    private interface IoCall {
        Object call() throws IOException;
    }

    /**
     * Unlike transfer, every failure here counts toward maxRetries, because reading the listing
     * gives no partial progress to measure.
     */
    private <T> T retrying(IoCall call) throws NybDataException {
        int tries = 0;
        while (true) {
            checkStop();
            try {
                if (options.network) {
                    control.awaitNetwork();
                }
                @SuppressWarnings("unchecked")
                T result = (T) call.call();
                return result;
            } catch (IOException e) {
                NybDataException d = classifyRead(e);
                if (d.kind == NybDataException.Kind.STOPPED || !options.network || !d.isRetryable()) {
                    throw d;
                }
                if (++tries > options.maxRetries) {
                    throw new NybDataException(NybDataException.Kind.NETWORK,
                            "No connection to the download server. Tap Resume to try again.",
                            "gave up after " + tries + " tries: " + d.getMessage(), d, d.httpCode, 0L);
                }
                progress(NybJobProgress.Phase.RETRYING, d.playerMessage, true);
                control.sleep(Math.min(options.backoffMaxMillis, options.backoffBaseMillis << Math.min(tries - 1, 5)));
            }
        }
    }

    /**
     * Signals that one item has to be fetched again; the files before it in the run are kept.
     */
    private static final class RetryItem extends IOException {
        RetryItem(String name) {
            super("refetch " + name);
        }
    }

    /**
     * A requested stop wins over everything else. Existing NybDataExceptions pass through
     * unchanged. Over the network every other failure counts as a network problem; locally an
     * early end of file means a short zip.
     */
    private NybDataException classifyRead(IOException e) {
        if (control.isStopRequested()) {
            return NybDataException.stopped();
        }
        if (e instanceof NybDataException) {
            return (NybDataException) e;
        }
        if (options.network) {
            return NybDataException.network(e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        if (e instanceof EOFException) {
            return NybDataException.badZip("the zip ends early");
        }
        return new NybDataException(NybDataException.Kind.IO,
                "Could not read the zip file.", e.toString(), e);
    }

    /**
     * Disk-side failures, for which processItem does not checkpoint the bytes read.
     */
    private static boolean isWriteKind(NybDataException e) {
        return e.kind == NybDataException.Kind.NO_SPACE
                || e.kind == NybDataException.Kind.IO
                || e.kind == NybDataException.Kind.NO_STORAGE_PERMISSION;
    }

    /**
     * Classifies by the message text. Out-of-space errors report the remaining write plus the
     * margin, at least 1 byte. Permission errors become NO_STORAGE_PERMISSION, and anything else
     * is a plain IO error.
     */
    private NybDataException writeError(IOException e, String subject) {
        if (e instanceof NybDataException) {
            return (NybDataException) e;
        }
        String text = String.valueOf(e.getMessage());
        String lower = text.toLowerCase(Locale.ROOT);
        if (text.contains("ENOSPC") || lower.contains("no space left")) {
            long needed;
            try {
                needed = remainingWrite();
            } catch (RuntimeException ignored) {
                needed = 0;
            }
            return NybDataException.noSpace(Math.max(needed + options.spaceMargin, 1));
        }
        if (text.contains("EACCES") || text.contains("EPERM") || lower.contains("permission denied")) {
            return new NybDataException(NybDataException.Kind.NO_STORAGE_PERMISSION,
                    "NybelicRO may not write to the Download folder. Allow file access for the app, then tap Resume.",
                    subject + ": " + text, e);
        }
        return NybDataException.io(subject, e);
    }

    /**
     * Bytes still to write from the first unfinished item onward.
     */
    private long remainingWrite() {
        long bytes = 0;
        for (int i = pendingIndex; i < pending.size(); i++) {
            bytes += pending.get(i).entry.size - pending.get(i).partLen;
        }
        return bytes;
    }

    /**
     * Routes write failures through writeError, so a full disk or a denied permission gets its own
     * kind.
     */
    private void write(FileOutputStream out, byte[] bytes, int count, Item item) throws NybDataException {
        try {
            out.write(bytes, 0, count);
        } catch (IOException e) {
            throw writeError(e, "cannot write " + item.partRel);
        }
    }

    /**
     * Flush and fsync, so a later checkpoint only ever describes bytes that reached the disk.
     */
    private void sync(FileOutputStream out, Item item) throws NybDataException {
        try {
            out.flush();
            out.getFD().sync();
        } catch (IOException e) {
            throw writeError(e, "cannot save " + item.partRel);
        }
    }

    private void truncate(File file, long length) throws NybDataException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        } catch (IOException e) {
            throw writeError(e, "cannot shorten " + file.getName());
        }
    }

    // endregion
    // region progress

    private void tick(Counting stream, long drainedAhead) {
        // Over the network progress counts all bytes read since the last tick; locally it counts
        // only the bytes just written, passed in as drainedAhead.
        long counted = stream.count - stream.reported;
        stream.reported = stream.count;
        bytesTransferred += counted;
        // Over the network progress follows the bytes read; locally it follows the bytes written.
        bytesDone += options.network ? counted : drainedAhead;
        progress(NybJobProgress.Phase.RUNNING, "", false);
    }

    /**
     * Feeds each hashed chunk into checkDone and reports under the current message.
     */
    private NybCrc.Progress checkProgress() {
        return new NybCrc.Progress() {
            @Override
            public void add(long justRead) {
                checkDone += justRead;
                progress(NybJobProgress.Phase.CHECKING, message, false);
            }
        };
    }

    /**
     * Polled per buffer, so a stop takes effect within one 256 KiB read.
     */
    private void checkStop() throws NybDataException {
        if (control.isStopRequested()) {
            throw NybDataException.stopped();
        }
    }

    /**
     * A report goes out when forced, when the phase or message changed, or when
     * progressIntervalMillis has passed. CHECKING reports use the check counters with no speed and
     * an ETA of -1. Other phases give an ETA in seconds: 60 MB left at 2 MB/s gives 30.
     */
    private void progress(NybJobProgress.Phase newPhase, String newMessage, boolean force) {
        boolean changed = newPhase != phase || newMessage != null && !newMessage.equals(message);
        phase = newPhase;
        if (newMessage != null && (force || changed)) {
            message = newMessage;
        }
        long now = System.currentTimeMillis();
        if (!force && !changed && now - lastProgressAt < options.progressIntervalMillis) {
            return;
        }
        lastProgressAt = now;
        if (listener == null) {
            return;
        }
        if (newPhase == NybJobProgress.Phase.CHECKING) {
            listener.onProgress(new NybJobProgress(newPhase, checkDone, checkTotal,
                    filesDone, filesTotal, 0, -1, currentName, message));
            return;
        }
        updateSpeed(now);
        long eta = -1;
        if (speed > 0 && bytesTotal > bytesDone) {
            eta = (bytesTotal - bytesDone) / speed;
        }
        listener.onProgress(new NybJobProgress(newPhase, Math.min(bytesDone, bytesTotal), bytesTotal,
                filesDone, filesTotal, speed, eta, currentName, message));
    }

    /**
     * Takes at most one sample every 500 ms. Before the ring wraps it compares against slot 0;
     * afterwards the oldest slot is samples % 12. A new speed needs a span of at least 1 s and
     * bytes that moved; otherwise the old speed is kept, and it reads 0 until the third sample.
     */
    private void updateSpeed(long now) {
        if (samples > 0 && now - sampleTime[(samples - 1) % sampleTime.length] < 500) {
            return;
        }
        int slot = samples % sampleTime.length;
        sampleTime[slot] = now;
        sampleBytes[slot] = bytesDone;
        samples++;
        // Until the ring wraps, the oldest sample is in slot 0.
        if (samples <= sampleTime.length) {
            long span = now - sampleTime[0];
            long moved = sampleBytes[samples - 1] - sampleBytes[0];
            // Example: 4,000,000 bytes over 2,000 ms gives 2,000,000 bytes per second.
            speed = span >= 1_000 && moved > 0 ? moved * 1000 / span : (samples >= 3 ? speed : 0);
            return;
        }
        int oldest = samples % sampleTime.length;
        long span = now - sampleTime[oldest];
        long moved = sampleBytes[slot] - sampleBytes[oldest];
        speed = span >= 1_000 && moved > 0 ? moved * 1000 / span : speed;
    }

    // endregion
    // region misc

    private void saveState() throws NybDataException {
        // Failure to save stops the run, since later progress could not resume from a state file
        // that was never written.
        try {
            state.save(options.stateFile);
        } catch (IOException e) {
            throw NybDataException.io("cannot save the download state", e);
        }
    }

    private void saveStateQuietly() {
        try {
            state.save(options.stateFile);
        } catch (IOException e) {
            // Best effort.
        }
    }

    /**
     * Streams the file through SHA-256 and returns lowercase hex, which execute compares
     * case-insensitively.
     */
    private static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("no SHA-256", e);
        }
        byte[] buf = new byte[256 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buf)) != -1) {
                digest.update(buf, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * count is every byte passed through, including skips; reported is how much of it tick has
     * already added to the totals.
     */
    static final class Counting extends FilterInputStream {
        long count;
        long reported;

        Counting(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value >= 0) {
                count++;
            }
            return value;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            int n = super.read(buf, off, len);
            if (n > 0) {
                count += n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            if (skipped > 0) {
                count += skipped;
            }
            return skipped;
        }
    }

    /** Keeps closing the inflater from closing the shared run stream. */
    static final class NonClosing extends FilterInputStream {
        NonClosing(InputStream in) {
            super(in);
        }

        @Override
        public void close() {
        }
    }

    /**
     * Walks up to the nearest folder that exists, falling back to the working directory.
     */
    private static File existingAncestor(File file) {
        File dir = file.getAbsoluteFile();
        while (dir != null && !dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        return dir == null ? new File(".").getAbsoluteFile() : dir;
    }

    /**
     * Only regular files are deleted, and the result is not checked.
     */
    private static void deleteFile(File file) {
        if (file != null && file.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Accepts null, so callers can close a stream that was never opened.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException | RuntimeException ignored) {
            // Best effort.
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** Zip names never reach logs raw. */
    static String printable(String name) {
        StringBuilder out = new StringBuilder();
        // At most 120 characters are kept, and control characters become '?'.
        for (int i = 0; i < name.length() && out.length() < 120; i++) {
            char c = name.charAt(i);
            out.append(c < 0x20 || c == 0x7f ? '?' : c);
        }
        return out.toString();
    }

    // endregion
}
