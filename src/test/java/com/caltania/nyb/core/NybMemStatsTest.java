/*
 * Checks NybMemStats against hand-built input. It covers meminfo parsing, scan over a fake /proc
 * tree in a temporary folder, and line, which joins a meminfo text and Proc records into the
 * summary, plus the folder and trim-level texts. line rewrites the map of earlier CPU ticks it is
 * given, so successive calls with one map depend on each other.
 */
package com.caltania.nyb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The memory line: meminfo fields, the /proc scan of the own processes, the line itself and its summaries. */
public class NybMemStatsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the folder first and writes ISO-8859-1 bytes, so the NUL separators in a cmdline
     * stay single bytes.
     */
    private void write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * In stat, 30 and 20 sit in the utime and stime fields after the parenthesized comm; statm
     * gives 5 resident pages, so with page size 4096 a process shows 20480 bytes and 50 ticks.
     */
    private File pid(File proc, int pid, int uid, String comm, String cmdline, boolean statm) throws IOException {
        File dir = new File(proc, String.valueOf(pid));
        write(dir, "status", "Name:\tx\nUid:\t" + uid + "\t" + uid + "\t0\t0\n");
        write(dir, "stat", pid + " (" + comm + ") S 1 1 1 0 0 0 0 0 0 0 30 20 0 0");
        if (statm) write(dir, "statm", "100 5 3 0 0 0 0\n");
        write(dir, "cmdline", cmdline);
        return dir;
    }

    /**
     * Sizes are decimal megabytes: 10 becomes 10,000,000 bytes and prints as 10 MB.
     */
    private static NybMemStats.Proc proc(int pid, String name, long mb, long ticks, boolean self) {
        return new NybMemStats.Proc(pid, name, mb * 1_000_000, ticks, self);
    }

    @Test
    public void meminfoReadsTheExactKeyInBytes() {
        // Only a key equal to the name, spaces around it allowed, is read: MemAvailableX is
        // skipped, 2 kB is 2048, a bare 3 stays bytes, and a non-number or missing key gives -1.
        String text = "MemAvailableX: 1 kB\n MemAvailable :  2 kB\nSwapTotal: 3\nSwapFree: x kB\n";
        assertEquals(2048, NybMemStats.meminfo(text, "MemAvailable"));
        assertEquals(3, NybMemStats.meminfo(text, "SwapTotal"));
        assertEquals(-1, NybMemStats.meminfo(text, "SwapFree"));
        assertEquals(-1, NybMemStats.meminfo(text, "Cached"));
    }

    @Test
    public void scanKeepsTheOwnUidAndSelfAndNamesThemFromCmdline() throws IOException {
        File proc = tmp.newFolder("proc");
        // The comm holds spaces and parentheses, yet the name comes from the Windows path in
        // cmdline, giving Game.exe.
        pid(proc, 100, 10001, "Game (main) x", "/usr/bin/box64\0C:\\game\\Game.exe\0", true);
        pid(proc, 200, 10002, "other", "other", true);
        // Pid 300 has another uid and no status, yet it is kept as self, named app, because it is
        // the given own pid.
        new File(pid(proc, 300, 10002, "java", "ignored", true), "status").delete();
        // Pid 400 lacks statm and is left out; pid 500, with an empty cmdline, keeps its comm as
        // the name, and the self folder is not a pid.
        pid(proc, 400, 10001, "gone", "gone", false);
        pid(proc, 500, 10001, "wine server", "", true);
        write(new File(proc, "self"), "stat", "1 (x) S");
        Map<Integer, String> seen = new TreeMap<>();
        for (Object o : NybMemStats.scan(proc, 300, 4096, 10001)) {
            NybMemStats.Proc p = (NybMemStats.Proc) o;
            seen.put(p.pid, p.name + " " + p.rssBytes + " " + p.cpuTicks + " " + p.self);
        }
        assertEquals("{100=Game.exe 20480 50 false, 300=app 20480 50 true, 500=wine server 20480 50 false}",
                seen.toString());
        // Uid -1 lifts the uid filter: 100, 200, 300 and 500 come back, and 400 still lacks statm.
        assertEquals(4, NybMemStats.scan(proc, 300, 4096, -1).size());
    }

    @Test
    public void lineNamesTheFourLargestAndCpuSharesFromThePreviousSnapshot() {
        Map<Object, Object> previous = new HashMap<>();
        // Pid 99 is not in the list, so line must drop it from the map.
        previous.put(99, 1L);
        List<NybMemStats.Proc> procs = Arrays.asList(proc(6, "f", 5, 0, false), proc(1, "a", 10, 0, false),
                proc(7, "app", 1, 100, true), proc(2, "b", 9, 0, false), proc(5, "e", 6, 0, false),
                proc(3, "c", 8, 0, false), proc(4, "d", 7, 0, false));
        // The self record is shown apart; the other six total 45 MB, the four largest are named
        // and f and e add 11 MB. Swap used is 2.0 GB minus 1.0 GB free, and false prints the low
        // memory flag as no.
        assertEquals("memory: free 1.5 GB (Android low memory: no), swap used 1.0 GB of 2.0 GB | game 45 MB in 6"
                + " processes: a 10 MB, b 9 MB, c 8 MB, d 7 MB, +2 more 11 MB | app 1 MB",
                NybMemStats.line("MemAvailable: 1500000000\nSwapTotal: 2000000000\nSwapFree: 1000000000",
                        procs, previous, 2, 100, false));
        assertFalse(previous.containsKey(99));
        // a went from 0 to 150 ticks, and 150 over 2 times 100 is 75%; no MemAvailable prints free
        // ?, zero swap total omits swap, and null omits the low memory flag.
        procs = Arrays.asList(proc(1, "a", 10, 150, false), proc(7, "app", 1, 50, true));
        assertEquals("memory: free ? | game 10 MB in 1 process: a 10 MB cpu 75% | app 1 MB",
                NybMemStats.line("SwapTotal: 0\nSwapFree: 0", procs, previous, 2, 100, null));
        // The map now holds a's 150 ticks, so the delta is zero and no cpu share is printed.
        assertEquals("memory: free ? | game 10 MB in 1 process: a 10 MB | app 1 MB",
                NybMemStats.line("", procs, previous, 0.5, 100, null));
    }

    @Test
    public void folderSummaryCountsDirectFilesAndUnknownTrimLevelsShowTheNumber() throws IOException {
        // Only direct files count: 1500 bytes rounds to 2 KB and the file in sub is skipped.
        File dir = tmp.newFolder("cache");
        write(dir, "a", "x".repeat(1500));
        write(new File(dir, "sub"), "b", "y");
        assertEquals("1 file, 2 KB", NybMemStats.folderSummary(dir));
        assertEquals("0 files", NybMemStats.folderSummary(null));
        assertEquals("level 7", NybMemStats.trimLevelName(7));
    }
}
