package com.caltania.nyb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tap sequencing: NybTapQueue pressing, holding and spacing taps by the frame time NybFrameClock learns. */
public class NybTapQueueTest {
    private final NybFrameClock clock = new NybFrameClock();
    private final StringBuilder events = new StringBuilder();
    private long now;
    private Runnable timer;
    private long timerAt;
    private final NybTapQueue queue = new NybTapQueue(new NybTapQueue.Host() {
        public long now() { return now; }
        public float frameMillis() { return clock.frameMillis(now * 1_000_000L); }
        public void press(Object chord) { events.append(" press ").append(chord).append('@').append(now); }
        public void release(Object chord) { events.append(" release ").append(chord).append('@').append(now); }
        public void schedule(Runnable fire, long inMillis) {
            assertNull("one timer at a time", timer);
            timer = fire;
            timerAt = now + inMillis;
        }
    });

    /** Moves the time to t, running the host timer when it falls due on the way. */
    private void at(long t) {
        while (timer != null && timerAt <= t) {
            now = timerAt;
            Runnable fire = timer;
            timer = null;
            fire.run();
        }
        now = t;
    }

    /** The guest draws a frame every gap ms, up to time 0. */
    private void frames(double gap) {
        clock.onWindowContent(1, 1280, 720, (long) (-gap * 1_000_000));
        clock.onWindowContent(1, 1280, 720, 0);
    }

    @Test
    public void tapsSpanTwoGuestFramesEach() {
        frames(500);
        at(1000);
        queue.fingerDown("A");
        at(1010);
        queue.fingerUp();
        at(1020);
        queue.fingerDown("B");
        at(1030);
        queue.fingerUp();
        at(10_000);
        // Two frames plus 20 ms down, the same up before the next press.
        assertEquals(" press A@1000 release A@2020 press B@3040 release B@4060", events.toString());
    }

    @Test
    public void fastGuestGetsTheFloorsAsInTheExample() {
        frames(16.7);
        queue.fingerDown("A");
        at(40);
        queue.fingerUp();
        at(60);
        queue.fingerDown("B");
        queue.fingerUp();
        at(1000);
        assertEquals(" press A@0 release A@150 press B@250 release B@400", events.toString());
    }

    @Test
    public void threeTapsWaitAndALiftGoesToTheNewestWaitingTap() {
        // No frames seen: 100 ms a frame, so 220 ms down and up.
        queue.fingerDown("A");
        assertTrue(queue.fingerDown("B") && queue.fingerDown("C") && queue.fingerDown("D"));
        assertFalse(queue.fingerDown("E"));
        at(300);
        queue.fingerUp();
        queue.fingerUp();
        queue.fingerUp();
        // A's finger is still down: no release, no timer.
        assertEquals(" press A@0", events.toString());
        assertNull(timer);
        queue.fingerUp();
        at(5000);
        assertEquals(" press A@0 release A@300 press B@520 release B@740 press C@960 release C@1180"
                + " press D@1400 release D@1620", events.toString());
        queue.fingerUp();
        assertNull(timer);
    }

    @Test
    public void frameClockAveragesOneWindowsUpdates() {
        NybFrameClock c = new NybFrameClock();
        c.onWindowContent(1, 1280, 720, 0);
        assertEquals(0f, c.frameMillis(0), 0f);
        c.onWindowContent(1, 1280, 720, 16_700_000);
        // A near-instant repeat only moves the anchor; a much taller update is ignored.
        c.onWindowContent(1, 1280, 720, 17_700_000);
        c.onWindowContent(1, 100, 500, 30_000_000);
        c.onWindowContent(1, 1280, 720, 51_000_000);
        assertEquals(20.0f, c.frameMillis(51_000_000), 0.05f);
        // Another window re-anchors without a sample, then trains the same average.
        c.onWindowContent(2, 800, 600, 60_000_000);
        assertEquals(20.0f, c.frameMillis(60_000_000), 0.05f);
        c.onWindowContent(2, 800, 600, 160_000_000);
        assertEquals(36.0f, c.frameMillis(160_000_000), 0.05f);
        // A gap over five seconds is idle time, not a frame.
        c.onWindowContent(2, 800, 600, 5_200_000_000L);
        assertEquals(36.0f, c.frameMillis(5_200_000_000L), 0.05f);
        assertEquals(0f, c.frameMillis(13_200_000_001L), 0f);
        assertEquals(4020, NybFrameClock.holdMillis(5000));
        assertEquals(100, NybFrameClock.gapMillis(17));
    }
}
