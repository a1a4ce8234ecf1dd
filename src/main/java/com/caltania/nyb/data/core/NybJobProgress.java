/*
 * Immutable snapshot of a job's progress: phase, byte and file counters, rate, time estimate,
 * current item name and message, all set once in the constructor. A null name or message becomes
 * an empty string, and toString joins the fields into one line.
 */
package com.caltania.nyb.data.core;

/**
 * Snapshot of a job's progress.
 */
public final class NybJobProgress {

    public enum Phase {
        PREPARING,
        CHECKING,
        RUNNING,
        RETRYING
    }

    public final Phase phase;
    public final long bytesDone;
    public final long bytesTotal;
    public final int filesDone;
    public final int filesTotal;
    public final long bytesPerSecond;
    public final long etaSeconds;
    /** Name of the item currently being worked on; never null. */
    public final String currentName;
    /** Visible message; never null. */
    public final String message;

    public NybJobProgress(Phase phase, long bytesDone, long bytesTotal,
                          int filesDone, int filesTotal,
                          long bytesPerSecond, long etaSeconds,
                          String currentName, String message) {
        this.phase = phase;
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
        this.filesDone = filesDone;
        this.filesTotal = filesTotal;
        this.bytesPerSecond = bytesPerSecond;
        this.etaSeconds = etaSeconds;
        // Replacing null with an empty string here and on the next line keeps the never-null rule
        // stated on both text fields.
        this.currentName = currentName == null ? "" : currentName;
        this.message = message == null ? "" : message;
    }

    @Override
    public String toString() {
        // Leaves out bytesPerSecond and etaSeconds; a null phase prints as "null".
        return phase + " " + bytesDone + "/" + bytesTotal
                + " files " + filesDone + "/" + filesTotal
                + " " + currentName + " " + message;
    }
}
