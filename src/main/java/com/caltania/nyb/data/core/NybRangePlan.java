package com.caltania.nyb.data.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The byte ranges that fetching a set of entries takes: entries in local-header order, each
 * from its local header to where its bytes end, merged into one run when the gap to the next is
 * at most the merge gap.
 */
public final class NybRangePlan {

    /** Entries in the order of their local headers. */
    public static final Comparator<NybZipEntry> BY_OFFSET = new Comparator<NybZipEntry>() {
        @Override
        public int compare(NybZipEntry a, NybZipEntry b) {
            return Long.compare(a.localHeaderOffset, b.localHeaderOffset);
        }
    };

    /** One range, [start, end). */
    public static final class Segment {
        public final long start;
        public final long end;

        Segment(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    private NybRangePlan() {
    }

    /**
     * For each entry the offset where its bytes end: the next local header further on, or the
     * central directory for the last one. Entries sharing a header end at the next one after it,
     * so the extractor sees the overlap.
     */
    public static Map<NybZipEntry, Long> entryEnds(List<NybZipEntry> entries, long cdOffset) {
        List<NybZipEntry> sorted = new ArrayList<>(entries);
        Collections.sort(sorted, BY_OFFSET);
        Map<NybZipEntry, Long> ends = new HashMap<>();
        long next = cdOffset;
        for (int i = sorted.size() - 1; i >= 0; i--) {
            NybZipEntry e = sorted.get(i);
            ends.put(e, next);
            // The next entry to the left ends here unless it starts at the same offset.
            if (i > 0 && sorted.get(i - 1).localHeaderOffset < e.localHeaderOffset) {
                next = e.localHeaderOffset;
            }
        }
        return ends;
    }

    /**
     * The runs of {@code toWrite}. Same run rule as NybExtractor.transfer and remainingBytes:
     * the next header joins the run when it lies at most {@code mergeGap} after the run's end.
     */
    public static List<Segment> plan(List<NybZipEntry> entries, long cdOffset, List<NybZipEntry> toWrite,
                                     long mergeGap) {
        Map<NybZipEntry, Long> ends = entryEnds(entries, cdOffset);
        List<NybZipEntry> sorted = new ArrayList<>(toWrite);
        Collections.sort(sorted, BY_OFFSET);
        List<Segment> segments = new ArrayList<>();
        int i = 0;
        while (i < sorted.size()) {
            long start = sorted.get(i).localHeaderOffset;
            long end = ends.get(sorted.get(i));
            i++;
            while (i < sorted.size() && sorted.get(i).localHeaderOffset - end <= mergeGap) {
                end = ends.get(sorted.get(i));
                i++;
            }
            segments.add(new Segment(start, end));
        }
        return segments;
    }

    public static long totalBytes(List<Segment> segments) {
        long total = 0;
        for (Segment s : segments) {
            total += s.end - s.start;
        }
        return total;
    }
}
