/*
 * Keeps at most one chord pressed and a short FIFO of waiting taps, and moves them forward in
 * step. step runs after every finger event and from the host timer. The scheduled flag allows only
 * one pending timer, and while it is set, fingerDown and fingerUp only record their change for the
 * timer's step to apply. A pressed tap whose finger is still down stops the loop without a timer,
 * so the later fingerUp call is what resumes it.
 */
package com.caltania.nyb.core;

import java.util.ArrayDeque;
import java.util.Iterator;

/** Sequences taps: each tap's chord is pressed in turn, released once its finger lifted and it
 * was held for {@link NybFrameClock#holdMillis}, and the next press waits
 * {@link NybFrameClock#gapMillis} after the release. The host decides what gets pressed and
 * provides the clock and the timer. */
public final class NybTapQueue {
    /** At most this many taps wait for their turn. */
    private static final int MAX_WAITING = 3;

    public interface Host {
        /** Current time in ms. */
        long now();
        /** ms per guest frame */
        float frameMillis();
        /** Press the chord. */
        void press(Object chord);
        void release(Object chord);
        /**
         * Runs fire after inMillis; time-based progress happens only through this call.
         */
        void schedule(Runnable fire, long inMillis);
    }

    private static final class Tap {
        final Object chord;
        boolean fingerUp;
        Tap(Object chord) { this.chord = chord; }
    }

    private final Host host;
    private final ArrayDeque waiting = new ArrayDeque();
    private Tap down;
    private long downAt;
    /** Far enough back that the first tap passes immediately, overflow-safe. */
    private long upAt = Long.MIN_VALUE / 4;
    private boolean scheduled;

    public NybTapQueue(Host host) {
        this.host = host;
    }

    /** @return false if too many taps are already waiting */
    public boolean fingerDown(Object chord) {
        // Counts only waiting taps; the pressed one is held in down and not counted, so three can
        // wait behind it.
        if (waiting.size() >= MAX_WAITING) return false;
        waiting.add(new Tap(chord));
        step();
        return true;
    }

    /** Marks the newest waiting tap whose finger is still down as lifted, otherwise the pressed
     * tap. */
    public void fingerUp() {
        Tap tap = null;
        // Newest first, so the lift goes to the most recently queued tap whose finger is still
        // down.
        for (Iterator taps = waiting.descendingIterator(); taps.hasNext(); ) {
            Tap candidate = (Tap) taps.next();
            if (!candidate.fingerUp) { tap = candidate; break; }
        }
        if (tap == null && down != null && !down.fingerUp) tap = down;
        if (tap == null) return;
        tap.fingerUp = true;
        step();
    }

    private void step() {
        if (scheduled) return;
        for (;;) {
            long now = host.now();
            float frame = host.frameMillis();
            if (down != null) {
                if (!down.fingerUp) return; // held until its finger lifts
                // Example: with a 16.7 ms frame the hold is 150 ms, so a tap pressed at 0 whose
                // finger lifts at 40 is released by a timer at 150. The next waiting tap is then
                // pressed 100 ms later, at 250.
                long heldUntil = downAt + NybFrameClock.holdMillis(frame);
                if (now < heldUntil) { later(heldUntil - now); return; }
                Object chord = down.chord;
                // down is cleared and upAt is set before host.release, and the loop continues so
                // that a waiting tap is checked against the gap right away.
                down = null;
                upAt = now;
                host.release(chord);
                continue;
            }
            Tap next = (Tap) waiting.peek();
            if (next == null) return;
            long freeAt = upAt + NybFrameClock.gapMillis(frame);
            if (now < freeAt) { later(freeAt - now); return; }
            // A tap leaves the queue only when it is pressed, so it can still take a fingerUp
            // while it waits.
            waiting.poll();
            down = next;
            downAt = now;
            host.press(next.chord);
        }
    }

    private void later(long millis) {
        scheduled = true;
        host.schedule(() -> {
            // Cleared before step runs, so that step can schedule again.
            scheduled = false;
            step();
        }, millis);
    }
}
