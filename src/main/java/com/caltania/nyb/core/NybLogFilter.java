/*
 * Decides line by line what goes into a capped debug log, carrying state across calls, so one
 * instance serves one log session and its lines must arrive in order. SEH noise is removed before
 * any size accounting, and other lines then pass freely up to maxBytes. After that, only lines
 * containing an IMPORTANT word pass, until maxBytes + tailBytes is reached. At that point one
 * final marker is returned and everything later is dropped. Sizes are counted as the String length
 * of the line plus its newline.
 */
package com.caltania.nyb.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Incremental size cap for the debug log. Drops wine's SEH unwinding noise, and drops a
 * dispatch_exception block only when its exception code is known to be noise; every other
 * dispatch_exception keeps its whole block. Past the cap only important lines are kept. */
public final class NybLogFilter {
    /**
     * Exception codes, compared in lower case against the letters and digits that follow "code=".
     */
    private static final String[] NOISY_CODES = {
        "6ba", "e06d7363", "406d1388", "40010006", "4001000a", "80000026"
    };
    private static final String[] DROP = {
        ":trace:seh:__regs__setjmp", ":trace:seh:__regs_RtlUnwind", ":trace:seh:RtlUnwindEx",
        ":trace:seh:RtlRestoreContext", ":trace:seh:call_seh_handlers", ":trace:seh:call_stack_handlers",
        ":trace:seh:call_unwind_handler", ":trace:seh:longjmp", ":trace:seh:__regs_longjmp",
        ":trace:seh:_setjmp", ":trace:seh:unwind_full_frame", ":trace:seh:virtual_unwind",
        ":trace:seh:dwarf_", ":trace:seh:call_teb_handler", ":trace:seh:NtRaiseException",
        ":trace:seh:raise_exception", ":trace:seh:RtlRaiseException"
    };
    private static final String[] IMPORTANT = {
        "err:", "dispatch_exception", "unhandled", "exception", "sigsegv", "sigill", "sigbus",
        "fatal", "crash", "failed", "error", "abort", "[box64]", "box64", "dxvk", "warn:"
    };

    /**
     * For each four-character prefix, whether the latest dispatch_exception block under it is
     * kept; the map grows with each distinct prefix seen.
     */
    private final Map keepDispatch = new HashMap();
    private final long maxBytes;
    private final long tailBytes;
    private long written;
    private long droppedLines;
    private boolean capNoted;
    private boolean full;

    public NybLogFilter(long maxBytes, long tailBytes) {
        this.maxBytes = maxBytes;
        this.tailBytes = tailBytes;
    }

    public long getDroppedLines() { return droppedLines; }

    /** @return the line to write (ends with '\n'), a marker, or null to drop it. */
    public String accept(String line) {
        if (line == null) return null;
        if (full) { droppedLines++; return null; }
        // Noise is dropped even while under the cap, so it never uses up the budget.
        if (isSehNoise(line)) { droppedLines++; return null; }
        String text = line + "\n";
        // Example: with maxBytes 100 and written 95, a 9-character line (10 with its newline) goes
        // past the cap and falls through to the important-word test.
        if (written + text.length() <= maxBytes) { written += text.length(); return text; }
        String lower = line.toLowerCase(Locale.ENGLISH);
        // The match is a case-insensitive substring test, so any line that contains, for example,
        // "error" anywhere passes.
        for (String important : IMPORTANT)
            if (lower.contains(important)) {
                if (written + text.length() > maxBytes + tailBytes) {
                    full = true;
                    droppedLines++;
                    // This last marker is not added to written, since nothing more is written
                    // after it.
                    return "--- ExampleRO: log size limit reached, the rest of this session is not saved ---\n";
                }
                String result = noteOnce(text);
                written += text.length();
                return result;
            }
        droppedLines++;
        // Returns the marker alone the first time the cap is passed, and null afterwards.
        return noteOnce("");
    }

    private String noteOnce(String line) {
        // After the first marker, an empty line means drop (null) and any other line passes
        // unchanged.
        if (capNoted) return line.isEmpty() ? null : line;
        capNoted = true;
        String marker = "--- ExampleRO: log is large, from here only error and crash lines are saved ---\n";
        // The marker counts toward written, so it shares the tail budget with the important lines.
        written += marker.length();
        return marker + line;
    }

    boolean isSehNoise(String line) {
        int seh = line.indexOf(":trace:seh:");
        if (seh < 0) return false;
        // Syscall fault traces are always kept.
        if (line.contains(":trace:seh:handle_syscall_fault")) return false;
        for (String drop : DROP)
            if (line.contains(drop)) return true;
        if (line.contains(":trace:seh:dispatch_exception")) {
            // The four characters before the tag identify the tracer, so its later
            // dispatch_exception lines follow the decision made for the block's code.
            String prefix = line.substring(Math.max(0, seh - 4), seh);
            int codeAt = line.indexOf("code=");
            if (codeAt < 0) {
                Boolean keep = (Boolean) keepDispatch.get(prefix);
                if (keep != null) return !keep; // continuation line of a block
                return false; // no decision under this prefix yet: keep the line
            }
            int end = codeAt + 5;
            while (end < line.length() && Character.isLetterOrDigit(line.charAt(end))) end++;
            String code = line.substring(codeAt + 5, end).toLowerCase(Locale.ENGLISH);
            boolean noisy = false;
            for (String candidate : NOISY_CODES) if (candidate.equals(code)) noisy = true;
            // A line with a code sets the decision for all following code-less lines with the same
            // prefix, until the next line with a code.
            keepDispatch.put(prefix, !noisy);
            return noisy;
        }
        return true; // other seh traces are noise
    }
}
