/*
 * Drives NybSetupMachine.run with an in-memory Store and an Events object that both write to one
 * log, so each test compares the exact order of steps, saves and events. Every run passes 3 as the
 * current version. The steps lambda receives the state name and returns a Result, and the optional
 * Cancel is asked whether to stop.
 */
package com.caltania.nyb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltania.nyb.core.NybSetupMachine.Outcome;
import com.caltania.nyb.core.NybSetupMachine.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The setup state machine: the stuck limit, the saved state check, REDO, null results and cancel. */
public class NybSetupMachineTest {
    /**
     * Saved state and version, read and written only through store; the state starts null.
     */
    private String state;
    private int version;
    private final List<String> log = new ArrayList<>();

    private final NybSetupMachine.Store store = new NybSetupMachine.Store() {
        public String getState() { return state; }
        public int getVersion() { return version; }
        // Logs each save so tests see when run stores a state and with which version.
        public void setState(String s, int v) { state = s; version = v; log.add("set " + s + " " + v); }
    };

    private final NybSetupMachine.Events events = new NybSetupMachine.Events() {
        public void onStep(String s) { log.add("step " + s); }
        public void onNeedsUser(String s, String text) { log.add("user " + s); }
        public void onFailed(String s, String text) { log.add("failed " + s + " " + text); }
        public void onReady() { log.add("ready"); }
    };

    private Outcome run(NybSetupMachine.Steps steps, NybSetupMachine.Cancel cancel) {
        return NybSetupMachine.run(store, steps, events, 3, cancel);
    }

    @Test(timeout = 5000)
    public void aStepThatKeepsSendingBackFailsAfterFiftyRounds() {
        state = "GAME";
        // A step that keeps redoing into its own state runs 50 times, then run returns FAILED with
        // the stuck message.
        assertEquals(Outcome.FAILED, run(s -> Result.redo("GAME"), null));
        assertEquals(50, Collections.frequency(log, "step GAME"));
        assertTrue(log.get(log.size() - 1).startsWith("failed GAME The setup is stuck."));
    }

    @Test
    public void savedStateIsCheckedBeforeTheSweep() {
        // READY saved with version 2 is not trusted: CONFIG runs again and READY is saved with 3,
        // after which a second run only reports ready.
        state = "READY";
        version = 2;
        assertEquals(Outcome.DONE, run(s -> Result.done(), null));
        assertEquals(Arrays.asList("step CONFIG", "set READY 3", "ready"), log);
        log.clear();
        assertEquals(Outcome.DONE, run(s -> Result.done(), null));
        assertEquals(Arrays.asList("ready"), log);
        state = "OLD_STEP";
        // A saved state run does not know maps to DEVICE.
        assertEquals("DEVICE", NybSetupMachine.effectiveState(store, 3));
    }

    @Test
    public void redoStoresTheGivenStateAndRunsOnFromThere() {
        state = "CONTAINER";
        int[] calls = {0};
        // The first step redoes to GAME; after each step the next state is saved with -1, and only
        // READY gets version 3.
        assertEquals(Outcome.DONE, run(s -> calls[0]++ == 0 ? Result.redo("GAME") : Result.done(), null));
        assertEquals(Arrays.asList("step CONTAINER", "set GAME -1", "step GAME", "set CONTAINER -1",
                "step CONTAINER", "set CONFIG -1", "step CONFIG", "set READY 3", "ready"), log);
        try {
            // redo checks the name when the Result is built, so an unknown state throws at once.
            Result.redo("NOWHERE");
            throw new AssertionError("redo to an unknown state");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void noResultFailsAndCancelStopsWithoutEvents() {
        state = "DEVICE";
        // A null Result fails the run and names the step in the message.
        assertEquals(Outcome.FAILED, run(s -> null, null));
        assertEquals(Arrays.asList("step DEVICE", "failed DEVICE The setup step DEVICE gave no result."), log);
        log.clear();
        // A Cancel answering true makes run return null before any step, save or event.
        assertNull(run(s -> Result.done(), () -> true));
        assertTrue(log.isEmpty());
    }
}
