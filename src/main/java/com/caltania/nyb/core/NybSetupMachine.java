/*
 * Runs a resumable, linear setup whose position is saved in a Store after every step, so a later
 * call to run picks up where the last one stopped. Each round re-reads the saved state, lets Steps
 * perform it and acts on the Result. DONE saves the following state, REDO saves the requested one,
 * and NEEDS_USER or FAILED report through Events and stop. Reaching READY records the config
 * version. A later, higher version sends the setup back to CONFIG.
 */
package com.caltania.nyb.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class NybSetupMachine {
    /**
     * List order is the setup order; next, effectiveState and the reset to the first entry all
     * depend on the index.
     */
    public static final List<String> STATES = Collections.unmodifiableList(
        Arrays.asList("DEVICE", "PERMISSION", "SYSTEM_FILES", "GAME", "CONTAINER", "CONFIG", "READY"));

    public interface Store {
        String getState();
        int getVersion();
        void setState(String state, int versionOrMinusOne);
    }

    public interface Steps {
        Result run(String state);
    }

    public interface Events {
        void onStep(String state);
        void onNeedsUser(String state, String instruction);
        void onFailed(String state, String message);
        void onReady();
    }

    public interface Cancel {
        boolean isCancelled();
    }

    public enum Outcome { DONE, NEEDS_USER, FAILED, REDO }

    public static final class Result {
        public final Outcome outcome;
        public final String text;
        public final String goTo;              // only for REDO, and only a real state

        private Result(Outcome outcome, String text, String goTo) {
            this.outcome = outcome;
            this.text = text == null ? "" : text;
            this.goTo = goTo;
        }

        public static Result done() { return new Result(Outcome.DONE, "", null); }
        public static Result needsUser(String instruction) {
            return new Result(Outcome.NEEDS_USER, instruction, null);
        }
        public static Result failed(String message) {
            return new Result(Outcome.FAILED, message, null);
        }
        public static Result redo(String state) {
            if (!STATES.contains(state)) throw new IllegalArgumentException("unknown state " + state);
            return new Result(Outcome.REDO, "", state);
        }
    }

    /**
     * An unknown saved state starts over at DEVICE, and a READY state saved
     * with an older config version goes back to CONFIG.
     */
    public static String effectiveState(Store store, int configVersion) {
        String state = store.getState();
        if (state == null || !STATES.contains(state)) state = STATES.get(0);
        // Example: READY saved with version 2 and configVersion 3 gives CONFIG. When that step is
        // DONE, READY is saved again with 3.
        if ("READY".equals(state) && store.getVersion() < configVersion) return "CONFIG";
        return state;
    }

    /* An unknown state counts as the first one; the last state stays the last. */
    public static String next(String state) {
        int i = STATES.indexOf(state);
        if (i < 0) i = 0;
        // Examples: next("CONFIG") is READY, next("READY") stays READY, and next("bogus") is
        // PERMISSION.
        return STATES.get(Math.min(i + 1, STATES.size() - 1));
    }

    public static Outcome run(Store store, Steps steps, Events events, int configVersion, Cancel cancel) {
        // A step that keeps sending the setup back would loop forever; after
        // 50 rounds it becomes a failure the user can report.
        int rounds = 0;
        // Cancellation is checked only between steps, never during one. A null Cancel never
        // cancels.
        while (cancel == null || !cancel.isCancelled()) {
            String state = effectiveState(store, configVersion);
            if ("READY".equals(state)) {
                events.onReady();
                return Outcome.DONE;
            }
            // Only DONE and REDO rounds count, so at most 50 steps run. A normal pass from DEVICE
            // needs six.
            if (rounds >= 50) {
                events.onFailed(state, "The setup is stuck. Use Fix a problem > Repair setup, or Help.");
                return Outcome.FAILED;
            }
            events.onStep(state);
            Result result = steps.run(state);
            if (result == null) result = Result.failed("The setup step " + state + " gave no result.");
            switch (result.outcome) {
                case DONE:
                    String after = next(state);
                    // Only the save of READY carries configVersion. effectiveState later compares
                    // it with the current version.
                    store.setState(after, "READY".equals(after) ? configVersion : -1);
                    break;
                case REDO:
                    store.setState(result.goTo, -1);
                    break;
                case NEEDS_USER:
                    events.onNeedsUser(state, result.text);
                    return Outcome.NEEDS_USER;
                case FAILED:
                default:
                    events.onFailed(state, result.text);
                    return Outcome.FAILED;
            }
            rounds++;
        }
        // Null means the run was cancelled, which none of the four outcomes covers.
        return null;
    }
}
