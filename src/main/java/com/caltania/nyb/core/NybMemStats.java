/*
 * Reads memory and CPU data from procfs text files and formats it as one log line. scan walks a
 * /proc-style folder, keeps the caller's own processes and turns each readable pid into a Proc
 * through read, name and readText. line then combines that list with a meminfo text and the
 * previous CPU snapshot. Each file read is capped in size and any unreadable file yields null, so
 * a process that exits mid-scan is simply left out. The caller owns the previousCpu map and must
 * pass the same one to every line call to get CPU shares.
 */
package com.caltania.nyb.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Memory snapshot helpers: parses /proc into per-process memory and CPU figures and builds a
 * short log line from them. */
public abstract class NybMemStats {

    /**
     * One process as seen in a single scan; self marks the pid passed as selfPid, which line
     * reports separately under "app".
     */
    public static final class Proc {
        public final int pid;
        public final String name;
        /** Resident set size in bytes. */
        public final long rssBytes;
        /** utime + stime in clock ticks. */
        public final long cpuTicks;
        public final boolean self;

        public Proc(int pid, String name, long rssBytes, long cpuTicks, boolean self) {
            this.pid = pid;
            this.name = name;
            this.rssBytes = rssBytes;
            this.cpuTicks = cpuTicks;
            this.self = self;
        }
    }

    /** Reads one field (kB values are converted to bytes) from a meminfo blob; -1 if absent. */
    public static long meminfo(String text, String key) {
        // Example: the line "MemAvailable:   123456 kB" for key "MemAvailable" gives 123456 * 1024
        // = 126418944. The first line whose trimmed key matches exactly is used.
        if (text == null) return -1;
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0 || !line.substring(0, colon).trim().equals(key)) continue;
            String[] tokens = line.substring(colon + 1).trim().split("\\s+");
            try {
                long value = Long.parseLong(tokens[0]);
                return tokens.length > 1 && tokens[1].equalsIgnoreCase("kB") ? value * 1024 : value;
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException garbage) {
                // An empty value or a non-numeric first token also gives -1.
                return -1;
            }
        }
        return -1;
    }

    /** Lists the processes in the given /proc folder that belong to the given uid, plus the own
     * process selfPid. A negative uid keeps every process and skips the per-process status read.
     * List order is /proc's, sorting happens in {@link #line}. */
    public static List scan(File proc, int selfPid, long pageSize, int ownUid) {
        List procs = new ArrayList<>();
        String[] entries = proc != null ? proc.list() : null;
        // A missing or unlistable folder yields an empty list.
        if (entries == null) return procs;
        for (String entry : entries) {
            if (!isPid(entry)) continue;
            int pid = Integer.parseInt(entry);
            // The own pid skips the uid test. An unreadable status gives uid -1, which never
            // equals a non-negative ownUid, so such processes are skipped.
            if (ownUid >= 0 && pid != selfPid
                    && uid(readText(new File(new File(proc, entry), "status"), 4096)) != ownUid) continue;
            Proc info = read(proc, pid, selfPid, pageSize);
            if (info != null) procs.add(info);
        }
        return procs;
    }

    /** The real uid out of a process's status text (line "Uid: 10001 10001 ..."), -1 when absent. */
    static int uid(String status) {
        if (status == null) return -1;
        for (String line : status.split("\n")) {
            if (!line.startsWith("Uid:")) continue;
            String[] ids = line.substring(4).trim().split("\\s+");
            // Only the first id, the real uid, is parsed.
            try { return Integer.parseInt(ids[0]); } catch (NumberFormatException garbage) { return -1; }
        }
        return -1;
    }

    private static boolean isPid(String entry) {
        // At most nine digits, so Integer.parseInt in scan cannot overflow.
        if (entry.isEmpty() || entry.length() > 9) return false;
        for (int i = 0; i < entry.length(); i++)
            if (entry.charAt(i) < '0' || entry.charAt(i) > '9') return false;
        return true;
    }

    static Proc read(File proc, int pid, int selfPid, long pageSize) {
        File dir = new File(proc, String.valueOf(pid));
        String stat = readText(new File(dir, "stat"), 4096);
        String statm = readText(new File(dir, "statm"), 512);
        // Both files are needed, so a pid that vanished or cannot be read gives null and scan
        // leaves it out.
        if (stat == null || statm == null) return null;
        // comm sits in parentheses and may itself contain spaces and ')', so split on the LAST ')'
        int open = stat.indexOf('('), close = stat.lastIndexOf(')');
        if (open < 0 || close < open) return null;
        String comm = stat.substring(open + 1, close);
        String[] fields = stat.substring(close + 1).trim().split("\\s+");
        // fields[0] is state (field 3); utime/stime are fields 14/15 → indexes 11/12
        long cpu = fields.length > 12 ? parse(fields[11]) + parse(fields[12]) : 0;
        String[] mem = statm.trim().split("\\s+");
        // The second statm value is the resident page count, and a page size below 1 is treated as
        // 1.
        long rssBytes = mem.length > 1 ? parse(mem[1]) * Math.max(1, pageSize) : 0;
        boolean self = pid == selfPid;
        // The own process is always named "app", and its cmdline is not read.
        String name = self ? "app" : name(readText(new File(dir, "cmdline"), 4096), comm);
        return new Proc(pid, name, rssBytes, cpu, self);
    }

    /** Display name from /proc/[pid]/cmdline (NUL-separated argv): the basename of the first of
     * the first three arguments that is not a "box64"/"box64.real" launcher followed by more
     * arguments; otherwise the fallback, or "?". */
    static String name(String cmdline, String fallback) {
        if (cmdline != null) {
            // split drops trailing empty strings, so the final NUL of a cmdline adds no argument.
            String[] args = cmdline.split("\0");
            for (int i = 0; i < args.length && i < 3; i++) {
                String arg = baseName(args[i]);
                if (arg.isEmpty()) continue;
                if (arg.equals("box64") || arg.equals("box64.real")) {
                    // Example: "/usr/bin/box64\0C:\\game\\Game.exe" gives "Game.exe", while a
                    // cmdline holding only "box64" gives "box64".
                    if (i + 1 < args.length) continue; // launcher: name the next argument
                    return arg;                        // launcher as last argument
                }
                return arg;
            }
        }
        // Also reached when all of the first three arguments are empty.
        return fallback != null && !fallback.isEmpty() ? fallback : "?";
    }

    /** Basename for both '/' and '\\' separated paths. */
    private static String baseName(String path) {
        String trimmed = path.trim();
        int separator = Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'));
        return separator >= 0 ? trimmed.substring(separator + 1) : trimmed;
    }

    private static long parse(String value) {
        try { return Long.parseLong(value); } catch (NumberFormatException garbage) { return 0; }
    }

    /** Reads at most maxBytes as ISO-8859-1 text; null when the file can't be read. */
    public static String readText(File file, int maxBytes) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[maxBytes];
            int total = 0, read;
            while (total < maxBytes && (read = in.read(buffer, total, maxBytes - total)) > 0) total += read;
            // ISO-8859-1 maps every byte to one char, so no byte sequence can fail to decode.
            return new String(buffer, 0, total, StandardCharsets.ISO_8859_1);
        } catch (IOException | RuntimeException gone) {
            return null;
        }
    }

    /** The memory line: free memory and swap, then the other processes' total RSS and the four
     * largest with RSS and CPU share, the rest summed up after ", +N more", then the own process.
     * CPU needs the previous snapshot's ticks per pid and is skipped without one; the snapshot map
     * is updated in place for the next call's CPU delta. */
    public static String line(String meminfo, List procs, Map previousCpu,
                              double dtSeconds, long ticksPerSecond, Boolean androidLowMemory) {
        StringBuilder line = new StringBuilder("memory: free ");
        // "free" reports MemAvailable and shows "?" when the key is missing.
        long available = meminfo(meminfo, "MemAvailable");
        line.append(available >= 0 ? NybText.size(available) : "?");
        if (androidLowMemory != null)
            line.append(" (Android low memory: ").append(androidLowMemory ? "YES" : "no").append(')');
        long swapTotal = meminfo(meminfo, "SwapTotal");
        long swapFree = meminfo(meminfo, "SwapFree");
        // Swap is shown only when SwapTotal is above zero and SwapFree is present.
        if (swapTotal > 0 && swapFree >= 0)
            line.append(", swap used ").append(NybText.size(swapTotal - swapFree)).append(" of ")
                .append(NybText.size(swapTotal));
        // Keys are boxed int pids and values are boxed longs, the same types appendCpu uses to
        // look up previousCpu.
        Map currentCpu = new HashMap();
        List<Proc> others = new ArrayList<>();
        Proc self = null;
        long othersTotal = 0;
        for (Proc proc : (List<Proc>) procs) {
            currentCpu.put(proc.pid, proc.cpuTicks);
            if (proc.self) self = proc;
            else { others.add(proc); othersTotal += proc.rssBytes; }
        }
        // Largest RSS first, so the four named processes are the biggest.
        Collections.sort(others, (first, second) -> Long.compare(second.rssBytes, first.rssBytes));
        line.append(" | game ").append(NybText.size(othersTotal)).append(" in ").append(others.size())
            .append(others.size() == 1 ? " process" : " processes");
        if (!others.isEmpty()) line.append(':');
        long tailTotal = 0;
        for (int i = 0; i < others.size(); i++) {
            Proc proc = others.get(i);
            if (i >= 4) { tailTotal += proc.rssBytes; continue; }
            line.append(i == 0 ? " " : ", ").append(proc.name)
                .append(' ').append(NybText.size(proc.rssBytes));
            appendCpu(line, proc, previousCpu, dtSeconds, ticksPerSecond);
        }
        // Example: with seven other processes, the four largest are named and the line ends with
        // ", +3 more" and the sum of the remaining three.
        if (others.size() > 4)
            line.append(", +").append(others.size() - 4).append(" more ").append(NybText.size(tailTotal));
        if (self != null) {
            line.append(" | app ").append(NybText.size(self.rssBytes));
            appendCpu(line, self, previousCpu, dtSeconds, ticksPerSecond);
        }
        // Replacing the contents rather than merging drops pids that are gone, so a reused pid
        // starts without a previous value.
        previousCpu.clear();
        previousCpu.putAll(currentCpu);
        return line.toString();
    }

    private static void appendCpu(StringBuilder line, Proc proc, Map previousCpu,
                                  double dtSeconds, long ticksPerSecond) {
        Long previousTicks = (Long) previousCpu.get(proc.pid);
        // No CPU figure is shown without a previous value, for intervals of 0.5 s or less, without
        // a tick rate, or when the ticks went backwards.
        if (previousTicks == null || dtSeconds <= 0.5 || ticksPerSecond <= 0
                || proc.cpuTicks < previousTicks) return;
        // Ticks are turned into CPU seconds and divided by the interval: 150 new ticks at 100
        // ticks per second over 2 s is 1.5 / 2 = 75%.
        long percent = Math.round(((proc.cpuTicks - previousTicks) * 100.0 / ticksPerSecond) / dtSeconds);
        line.append(" cpu ").append(percent).append('%');
    }

    /** Readable description of a memory trim level. */
    public static String trimLevelName(int level) {
        switch (level) {
            case 5: return "running moderate (Android starts to run short of memory)";
            case 10: return "running low (Android is short of memory, other apps are being closed)";
            case 15: return "running critical (Android has almost no memory left)";
            case 20: return "UI hidden (the app went to the background)";
            case 40: return "background";
            case 60: return "moderate (the app may be closed soon)";
            case 80: return "complete (the app will be closed first)";
            // Unknown levels print as "level" followed by the number.
            default: return "level " + level;
        }
    }

    /** Number and total size of the plain files directly in the folder. */
    public static String folderSummary(File folder) {
        File[] files = folder != null ? folder.listFiles() : null;
        // A null or unlistable folder gives "0 files" with no size.
        if (files == null) return "0 files";
        int count = 0;
        long size = 0;
        // Only direct children that are plain files count; subfolders are neither counted nor
        // entered.
        for (File file : files)
            if (file.isFile()) { count++; size += file.length(); }
        return String.format(Locale.ENGLISH, "%d file%s, %s", count, count == 1 ? "" : "s",
            NybText.size(size));
    }
}
