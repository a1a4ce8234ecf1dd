/*
 * Builds real zips with java.util.zip in a temporary folder and runs NybExtractor on them through
 * a NybFileSource. The tests check which files land in the game folder and how many bytes were
 * read. They cover resuming a stored entry from a part file, range planning, refused zips,
 * doubling retry waits and CRC combining. run() sets the Options, with one state file at the
 * folder root shared across runs, plus a factory that opens the zip and the no-op CONTROL. zip()
 * lays entries out in argument order, so tests can reason about offsets and runs.
 */
package com.caltania.nyb.data.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Zips made here, placed by NybExtractor and read by NybZipReader. */
public class NybZipTest {
    /**
     * Its root also holds the built zips and state.json.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The contents of the NybelicRO/NybelicRO Patcher.exe entry that every zip here carries.
     */
    private static final byte[] PATCHER = "patcher program".getBytes(StandardCharsets.UTF_8);

    /**
     * Never asks to stop; awaitNetwork and sleep return at once, so a run takes no waiting, and
     * free space is reported as -1.
     */
    private static final NybExtractor.Control CONTROL = new NybExtractor.Control() {
        @Override public boolean isStopRequested() { return false; }
        @Override public void awaitNetwork() { }
        @Override public void sleep(long millis) { }
        @Override public long freeBytes(File directory) { return -1; }
    };

    @Test
    public void localZipFillsTheGameFolderAndCheckReplacesOnlyADamagedGrf() throws Exception {
        // Seeded random bytes are identical on each run and stay about the same size when
        // deflated.
        byte[] grf = random(200_000, 1);
        // A readme outside NybelicRO/, a folder entry and four files; data.grf is stored and the
        // other files are deflated.
        File zip = zip("NybelicRO.zip", "readme.txt", text("outside the game folder"),
                "NybelicRO/", null, "NybelicRO/NybelicRO Patcher.exe", PATCHER, "NybelicRO/data.grf", grf,
                "NybelicRO/System/a.lua", text("a = 1"), "NybelicRO/System/b.txt", text("b"));
        File game = new File(tmp.getRoot(), "Download/NybelicRO");

        // The NybelicRO/ prefix is stripped from names, and the four files under it are written;
        // the folder entry and readme.txt are not.
        NybExtractor.Result placed = run(zip, game, NybExtractor.Mode.LOCAL_ZIP, false, 1 << 20);
        assertEquals("NybelicRO/", placed.prefix);
        assertEquals(4, placed.filesWritten);
        assertArrayEquals(grf, read(game, "data.grf"));
        assertArrayEquals(PATCHER, read(game, "NybelicRO Patcher.exe"));
        assertEquals("a = 1", new String(read(game, "System/a.lua"), StandardCharsets.UTF_8));
        assertFalse(new File(game, "readme.txt").exists());

        // One flipped bit in data.grf, a player edit to a.lua and a deleted b.txt set up the CHECK
        // run.
        byte[] damaged = grf.clone();
        damaged[1000] ^= 1;
        Files.write(new File(game, "data.grf").toPath(), damaged);
        Files.write(new File(game, "System/a.lua").toPath(), text("a = 2 -- the player's own"));
        assertTrue(new File(game, "System/b.txt").delete());

        // CHECK rewrites the damaged data.grf and the missing b.txt (2 files) but leaves the
        // edited a.lua, counted once as kept different.
        NybExtractor.Result checked = run(zip, game, NybExtractor.Mode.CHECK, false, 1 << 20);
        assertArrayEquals(grf, read(game, "data.grf"));
        assertEquals("b", new String(read(game, "System/b.txt"), StandardCharsets.UTF_8));
        assertEquals("a = 2 -- the player's own", new String(read(game, "System/a.lua"), StandardCharsets.UTF_8));
        assertEquals(2, checked.filesWritten);
        assertEquals(1, checked.filesKeptDifferent);
        assertTrue(checked.grfWritten);
    }

    @Test
    public void storedEntryResumesFromItsPartWithTheCheckpointCrc() throws Exception {
        byte[] grf = random(300_000, 2);
        int done = 100_000;
        File zip = zip("NybelicRO.zip", "NybelicRO/NybelicRO Patcher.exe", PATCHER, "NybelicRO/data.grf", grf);
        File game = tmp.newFolder("game");
        // The part holds the checkpointed bytes plus some never recorded, which are cut off.
        byte[] part = Arrays.copyOf(grf, done + 500);
        Files.write(new File(game, "data.grf.part").toPath(), part);
        // The entry CRC and size match the zip's data.grf, and partLength and partCrc describe the
        // first 100,000 bytes; sourceId and gameDir match what run() passes.
        NybJobState state = new NybJobState();
        state.sourceId = zip.getAbsolutePath();
        state.gameDir = game.getAbsolutePath();
        state.partName = "data.grf";
        state.partEntryCrc = crc(grf, grf.length);
        state.partEntrySize = grf.length;
        state.partLength = done;
        state.partCrc = crc(grf, done);
        state.save(stateFile());

        NybExtractor.Result result = run(zip, game, NybExtractor.Mode.LOCAL_ZIP, false, 1 << 20);

        // On success the part file and the state file are both gone.
        assertArrayEquals(grf, read(game, "data.grf"));
        assertFalse(new File(game, "data.grf.part").exists());
        assertFalse(stateFile().exists());
        // Only the patcher's record and the rest of data.grf were read from the zip.
        try (NybFileSource source = new NybFileSource(zip)) {
            NybZipReader reader = new NybZipReader(source);
            NybZipEntry patcher = entry(reader, "NybelicRO/NybelicRO Patcher.exe");
            NybZipEntry data = entry(reader, "NybelicRO/data.grf");
            // The first term spans the patcher's whole record up to data.grf's local header.
            // data.grf is stored and last with no data descriptor, so its data ends at the central
            // directory. The second term is therefore 300,000 - 100,000 = 200,000 bytes.
            long expected = (data.localHeaderOffset - patcher.localHeaderOffset)
                    + (reader.getCentralDirectoryOffset() - reader.getDataOffset(data) - done);
            assertEquals(expected, result.bytesTransferred);
        }
    }

    @Test
    public void rangePlanRunsMatchWhatTheExtractorFetches() throws Exception {
        // Entry order matters: patcher, b.txt, kept.dat (5000 random bytes, barely compressible),
        // then data.grf.
        File zip = zip("NybelicRO.zip", "NybelicRO/NybelicRO Patcher.exe", PATCHER,
                "NybelicRO/b.txt", text("next to the patcher"), "NybelicRO/kept.dat", random(5000, 3),
                "NybelicRO/data.grf", random(3000, 4));
        File game = tmp.newFolder("game");
        // kept.dat already exists with other contents, yet the plan leaves it out: toWrite is the
        // other 3 entries.
        Files.write(new File(game, "kept.dat").toPath(), text("already there"));
        NybExtractor.Plan plan;
        try (NybFileSource source = new NybFileSource(zip)) {
            // 1000 is the merge gap, and kept.dat's record is larger than it.
            plan = NybExtractor.plan(new NybZipReader(source), game, 1000);
        }
        // The patcher and b.txt are one run; kept.dat's 5000 bytes split data.grf off.
        assertEquals(2, plan.segments.size());
        assertEquals(3, plan.toWrite.size());

        // A DOWNLOAD run with the same gap reads exactly plan.wireBytes.
        NybExtractor.Result result = run(zip, game, NybExtractor.Mode.DOWNLOAD, true, 1000);
        assertEquals(plan.wireBytes, result.bytesTransferred);
    }

    @Test
    public void readerRefusesATruncatedZip() throws Exception {
        File zip = zip("whole.zip", "NybelicRO/NybelicRO Patcher.exe", PATCHER, "NybelicRO/data.grf", random(4000, 5));
        // A zip's end-of-central-directory record sits at its end, so the first half lacks it and
        // the reader's constructor must throw BAD_ZIP.
        byte[] bytes = Files.readAllBytes(zip.toPath());
        File cut = tmp.newFile("cut.zip");
        Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        try (NybFileSource source = new NybFileSource(cut)) {
            new NybZipReader(source);
            fail("truncated zip accepted");
        } catch (NybDataException e) {
            assertEquals(NybDataException.Kind.BAD_ZIP, e.kind);
        }
    }

    @Test
    public void planRefusesANameLeavingTheGameFolder() throws Exception {
        // "../" inside a name under the prefix is refused with a message containing "unsafe name".
        assertBadZip(zip("unsafe.zip", "NybelicRO/NybelicRO Patcher.exe", PATCHER,
                "NybelicRO/../evil.txt", text("x")), "unsafe name");
    }

    @Test
    public void planRefusesTwoEntriesDifferingInCase() throws Exception {
        // Two names that differ only in case are refused with "two entries".
        assertBadZip(zip("case.zip", "NybelicRO/NybelicRO Patcher.exe", PATCHER,
                "NybelicRO/Data.txt", text("x"), "NybelicRO/data.txt", text("y")), "two entries");
    }

    @Test
    public void networkFailuresAreRetriedWithDoublingWaitsUntilTheLimit() throws Exception {
        File zip = zip("NybelicRO.zip", "NybelicRO/NybelicRO Patcher.exe", PATCHER, "NybelicRO/data.grf", random(50_000, 2));
        List<Long> waits = new ArrayList<>();
        // A one-element array, because the anonymous class can capture only effectively final
        // locals but may change an element.
        int[] failures = {2};
        NybExtractor.Control control = new NybExtractor.Control() {
            @Override public boolean isStopRequested() { return false; }
            @Override public void awaitNetwork() { }
            // Waits are recorded instead of slept.
            @Override public void sleep(long millis) { waits.add(millis); }
            @Override public long freeBytes(File directory) { return -1; }
        };
        NybExtractor.Options o = new NybExtractor.Options();
        o.gameDir = new File(tmp.getRoot(), "game");
        o.stateFile = stateFile();
        o.network = true;
        o.maxRetries = 3;
        // The factory's size and pin are ignored; reads go straight to the file, and only
        // openRange fails.
        NybExtractor.SourceFactory flaky = (size, pin) -> new NybByteSource() {
            final NybFileSource file = new NybFileSource(zip);
            @Override public long size() throws IOException { return file.size(); }
            @Override public int read(long at, byte[] b, int off, int len) throws IOException { return file.read(at, b, off, len); }
            @Override public void close() throws IOException { file.close(); }
            @Override public InputStream openRange(long offset, long length) throws IOException {
                // With the postfix decrement at 2, the first two calls throw and the third
                // succeeds.
                if (failures[0]-- > 0) throw NybDataException.network("connection reset", null);
                return file.openRange(offset, length);
            }
        };
        assertEquals(2, new NybExtractor(o, flaky, control, null).run().filesWritten);
        // Two failures give waits of 2,000 then 4,000 ms, doubling from 2 seconds.
        assertEquals(Arrays.asList(2_000L, 4_000L), waits);

        // 100 failures outlast the retries; a new game folder means nothing from the first run is
        // already in place.
        failures[0] = 100;
        o.gameDir = new File(tmp.getRoot(), "game2");
        try {
            new NybExtractor(o, flaky, control, null).run();
            fail("no give-up");
        } catch (NybDataException e) {
            assertEquals(NybDataException.Kind.NETWORK, e.kind);
            // maxRetries 3 means the first try plus three retries, 4 tries in all.
            assertTrue(e.getMessage(), e.getMessage().startsWith("gave up after 4 tries"));
        }
    }

    @Test
    public void crcCombineEqualsTheCrcOfBothPiecesJoined() {
        byte[] joined = random(5000, 6);
        int split = 1234;
        CRC32 second = new CRC32();
        second.update(joined, split, joined.length - split);
        assertEquals(crc(joined, joined.length),
                NybCrc.combine(crc(joined, split), second.getValue(), joined.length - split));
        // An empty second piece has CRC 0 and length 0, and combining with it returns the first
        // CRC unchanged.
        assertEquals(crc(joined, split), NybCrc.combine(crc(joined, split), 0, 0));
    }

    /**
     * Each call plans into a new empty folder with a 1 MiB gap; the refusal may come from the
     * reader or from plan, but it must be BAD_ZIP with detail in the message.
     */
    private void assertBadZip(File zip, String detail) throws IOException {
        try (NybFileSource source = new NybFileSource(zip)) {
            NybExtractor.plan(new NybZipReader(source), tmp.newFolder(), 1 << 20);
            fail("zip accepted");
        } catch (NybDataException e) {
            assertEquals(NybDataException.Kind.BAD_ZIP, e.kind);
            assertTrue(e.getMessage(), e.getMessage().contains(detail));
        }
    }

    /**
     * Each call builds a new extractor on the shared state file; the factory ignores size and pin
     * and opens the local zip each time.
     */
    private NybExtractor.Result run(final File zip, File game, NybExtractor.Mode mode, boolean network, long gap)
            throws NybDataException {
        NybExtractor.Options o = new NybExtractor.Options();
        o.gameDir = game;
        o.stateFile = stateFile();
        o.mode = mode;
        o.network = network;
        o.sourceId = zip.getAbsolutePath();
        o.mergeGap = gap;
        return new NybExtractor(o, (size, pin) -> new NybFileSource(zip), CONTROL, null).run();
    }

    private File stateFile() {
        return new File(tmp.getRoot(), "state.json");
    }

    /** Names and contents in pairs; null content is a folder. Names ending in .grf are stored, others deflated. */
    private File zip(String file, Object... entries) throws IOException {
        File out = new File(tmp.getRoot(), file);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (int i = 0; i < entries.length; i += 2) {
                String name = (String) entries[i];
                // A null content writes an empty entry, which is also stored.
                byte[] data = entries[i + 1] == null ? new byte[0] : (byte[]) entries[i + 1];
                ZipEntry e = new ZipEntry(name);
                // Size and CRC are set ahead of writing.
                e.setSize(data.length);
                e.setCrc(crc(data, data.length));
                // With every size known up front, no data descriptor is written.
                if (name.endsWith(".grf") || data.length == 0) {
                    e.setMethod(ZipEntry.STORED);
                    e.setCompressedSize(data.length);
                } else {
                    // A raw deflate with nowrap true, using the settings ZipOutputStream uses, to
                    // learn the compressed size in advance; ZipOutputStream throws if a preset
                    // compressed size differs from its own output.
                    Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
                    d.setInput(data);
                    d.finish();
                    byte[] sink = new byte[8192];
                    // Output goes to a scratch buffer and is thrown away, since only the count is
                    // needed.
                    while (!d.finished()) {
                        d.deflate(sink);
                    }
                    e.setCompressedSize(d.getBytesWritten());
                    // Frees the deflater's native memory.
                    d.end();
                }
                zip.putNextEntry(e);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return out;
    }

    private static NybZipEntry entry(NybZipReader reader, String name) {
        // getEntries elements are cast to NybZipEntry, and the name must match in full.
        for (Object e : reader.getEntries()) {
            if (((NybZipEntry) e).name.equals(name)) {
                return (NybZipEntry) e;
            }
        }
        // A missing entry fails the test, naming the entry.
        throw new AssertionError(name);
    }

    private static byte[] read(File dir, String name) throws IOException {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] random(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * The CRC32 of the first length bytes only, as the checkpoint and combine tests need.
     */
    private static long crc(byte[] data, int length) {
        CRC32 c = new CRC32();
        c.update(data, 0, length);
        return c.getValue();
    }
}
