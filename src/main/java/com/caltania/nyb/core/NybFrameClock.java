/*
 * Turns the timestamps of window content updates into a running average frame time. Its static
 * helpers turn that time into the press and pause lengths the tap queue uses, and holdMillis and
 * gapMillis both build on clickFrameMillis. onWindowContent writes the four volatile fields one at
 * a time, so frameMillis on another thread sees each latest value but not necessarily a matched
 * set.
 */
package com.caltania.nyb.core;

/** Learns how often the emulator produces guest frames from the timing of window content
 * updates, so taps can span a few whole frames. {@link #onWindowContent} may be called from
 * another thread than the other methods. */
public final class NybFrameClock {
    /** No window updates this recently → the frame time is no longer reported. */
    private static final long WINDOW_ACTIVE_MAX_NANOS = 8_000_000_000L;

    /**
     * Gaps below this count as repeats of one frame, and gaps above MAX_GAP_NANOS are idle periods
     * that are not sampled.
     */
    private static final long MIN_GAP_NANOS = 2_000_000L;
    private static final long MAX_GAP_NANOS = 5_000_000_000L;

    private volatile long lastNanos;
    private volatile int lastWindowId;
    private volatile float averageMillis;
    private volatile boolean haveLast;

    /** One window content update. Updates much taller than wide are ignored. Near-instant
     * repeats of the same window are skipped; other gaps between updates of the same window
     * train the average frame time. */
    public void onWindowContent(int windowId, long width, long height, long nowNanos) {
        // For example, a 100 x 500 update is ignored, since 400 < 500.
        if (width * 4 < height) return;
        long prevNanos = lastNanos;
        boolean prevHave = haveLast;
        int prevId = lastWindowId;
        if (prevHave && prevId == windowId && nowNanos - prevNanos < MIN_GAP_NANOS) {
            // Moving lastNanos forward means the next real gap is measured from the last repeat,
            // not the first.
            lastNanos = nowNanos;
            return;
        }
        lastNanos = nowNanos;
        lastWindowId = windowId;
        haveLast = true;
        // A change of window only re-anchors the timing: the first update of the new window gives
        // no sample, but the average carries over.
        if (prevHave && prevId == windowId) {
            long gap = nowNanos - prevNanos;
            if (gap > 0 && gap <= MAX_GAP_NANOS) {
                float sample = gap / 1_000_000f;
                float average = averageMillis;
                // Exponential average that gives the new sample a weight of 0.2: an average of
                // 16.7 ms and a 33.3 ms gap give 16.7 * 0.8 + 33.3 * 0.2 = 20.0 ms.
                averageMillis = average <= 0 ? sample : average * 0.8f + sample * 0.2f;
            }
        }
    }

    /** Guest frame time in milliseconds, or 0 after {@link #WINDOW_ACTIVE_MAX_NANOS} without
     * window updates. */
    public float frameMillis(long nowNanos) {
        return haveLast && nowNanos - lastNanos <= WINDOW_ACTIVE_MAX_NANOS ? averageMillis : 0f;
    }

    /** One frame in milliseconds, 100 ms when unknown, limited to 16..2000 ms. */
    public static long clickFrameMillis(float frameMillis) {
        float frame = frameMillis > 0 ? frameMillis : 100f;
        // For example, 8.3 rounds to 8 and is raised to 16.
        return Math.max(16, Math.min(2000, Math.round(frame)));
    }

    /** How long a tapped key stays down: two frames plus 20 ms, limited to 150..4020 ms. */
    public static long holdMillis(float frameMillis) {
        // A 50 ms frame gives 50 * 2 + 20 = 120, which is raised to 150, and an unknown frame time
        // gives 220.
        return Math.max(150, Math.min(4020, clickFrameMillis(frameMillis) * 2 + 20));
    }

    /** Pause after releasing a tapped key: two frames plus 20 ms, limited to 100..4020 ms. */
    public static long gapMillis(float frameMillis) {
        // Same as holdMillis except for the floor: a 17 ms frame gives 54, which is raised to 100
        // here but to 150 there.
        return Math.max(100, Math.min(4020, clickFrameMillis(frameMillis) * 2 + 20));
    }
}
