/*
 * Immutable snapshot of a download, local-zip or check job: state, error, byte and file counters,
 * speed, ETA and labels. Snapshots move two ways under the same "nyb_status_*" keys, as Intent
 * extras through toIntent and fromIntent and as SharedPreferences entries through save and load.
 * Both readers turn missing or unknown enum names into IDLE, NONE and NONE through parse. The
 * constructor replaces null enums with those defaults and null strings with empty ones, so readers
 * never see nulls.
 */
package com.caltania.nyb.data;

import android.content.Intent;
import android.content.SharedPreferences;

public final class NybDownloadStatus {
    /**
     * isActive counts RUNNING and both waiting states. isFinal counts DONE, FAILED and CANCELLED.
     * IDLE and PAUSED belong to neither.
     */
    public enum State {
        IDLE,
        RUNNING,
        PAUSED,
        WAITING_NETWORK,
        WAITING_WIFI,
        DONE,
        FAILED,
        CANCELLED
    }

    public enum Job {
        NONE,
        DOWNLOAD,
        LOCAL_ZIP,
        CHECK
    }

    public enum Error {
        NONE,
        NO_SPACE,
        NO_STORAGE_PERMISSION,
        NETWORK,
        HTTP,
        SERVER_CHANGED,
        CRC,
        BAD_ZIP,
        NOT_FOUND,
        IO,
        CONFIG
    }

    public final State state;
    public final Job job;
    public final Error error;
    public final long bytesDone;
    public final long bytesTotal;
    public final int filesDone;
    public final int filesTotal;
    public final long bytesPerSecond;
    /**
     * -1 marks an unknown ETA: idle() sets it, and both readers use it when the value is absent.
     */
    public final long etaSeconds;
    public final long neededBytes;
    public final String currentName;
    public final String message;
    public final String gameDir;
    /**
     * idle() stamps the current wall-clock time, while both readers fall back to 0 when the value
     * is absent.
     */
    public final long timeMillis;

    public NybDownloadStatus(State state, Job job, Error error,
                             long bytesDone, long bytesTotal,
                             int filesDone, int filesTotal,
                             long bytesPerSecond, long etaSeconds,
                             long neededBytes,
                             String currentName, String message,
                             String gameDir, long timeMillis) {
        this.state = state != null ? state : State.IDLE;
        this.job = job != null ? job : Job.NONE;
        this.error = error != null ? error : Error.NONE;
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
        this.filesDone = filesDone;
        this.filesTotal = filesTotal;
        this.bytesPerSecond = bytesPerSecond;
        this.etaSeconds = etaSeconds;
        this.neededBytes = neededBytes;
        this.currentName = currentName != null ? currentName : "";
        this.message = message != null ? message : "";
        this.gameDir = gameDir != null ? gameDir : "";
        this.timeMillis = timeMillis;
    }

    /**
     * All counters are zero, the ETA is unknown and the strings are empty, so percent() returns 0
     * and neither isActive nor isFinal holds.
     */
    public static NybDownloadStatus idle() {
        return new NybDownloadStatus(State.IDLE, Job.NONE, Error.NONE,
                0, 0, 0, 0, 0, -1, 0, "", "", "", System.currentTimeMillis());
    }

    public int percent() {
        if (bytesTotal <= 0) return 0;
        // The result is clamped to 0..100 by integer division, e.g. 750 of 2000 bytes gives 75000
        // / 2000 = 37. The clamp also covers bytesDone exceeding the total or being negative.
        return (int) Math.max(0, Math.min(100, (bytesDone * 100L) / bytesTotal));
    }

    public boolean isActive() {
        return state == State.RUNNING
                || state == State.WAITING_NETWORK
                || state == State.WAITING_WIFI;
    }

    public boolean isFinal() {
        return state == State.DONE
                || state == State.FAILED
                || state == State.CANCELLED;
    }

    /**
     * Writes into the caller's intent and returns that same instance for chaining. Keys and types
     * here must stay in step with fromIntent.
     */
    public Intent toIntent(Intent intent) {
        intent.putExtra("nyb_status_state", state.name());
        intent.putExtra("nyb_status_job", job.name());
        intent.putExtra("nyb_status_error", error.name());
        intent.putExtra("nyb_status_bytesDone", bytesDone);
        intent.putExtra("nyb_status_bytesTotal", bytesTotal);
        intent.putExtra("nyb_status_filesDone", filesDone);
        intent.putExtra("nyb_status_filesTotal", filesTotal);
        intent.putExtra("nyb_status_bytesPerSecond", bytesPerSecond);
        intent.putExtra("nyb_status_etaSeconds", etaSeconds);
        intent.putExtra("nyb_status_neededBytes", neededBytes);
        intent.putExtra("nyb_status_currentName", currentName);
        intent.putExtra("nyb_status_message", message);
        intent.putExtra("nyb_status_gameDir", gameDir);
        intent.putExtra("nyb_status_timeMillis", timeMillis);
        return intent;
    }

    public static NybDownloadStatus fromIntent(Intent intent) {
        // Returns null rather than idle() when the state extra is missing, so callers can tell a
        // status intent from an unrelated one.
        if (intent == null || !intent.hasExtra("nyb_status_state")) return null;
        return new NybDownloadStatus(
                parse(State.class, intent.getStringExtra("nyb_status_state"), State.IDLE),
                parse(Job.class, intent.getStringExtra("nyb_status_job"), Job.NONE),
                parse(Error.class, intent.getStringExtra("nyb_status_error"), Error.NONE),
                intent.getLongExtra("nyb_status_bytesDone", 0),
                intent.getLongExtra("nyb_status_bytesTotal", 0),
                intent.getIntExtra("nyb_status_filesDone", 0),
                intent.getIntExtra("nyb_status_filesTotal", 0),
                intent.getLongExtra("nyb_status_bytesPerSecond", 0),
                intent.getLongExtra("nyb_status_etaSeconds", -1),
                intent.getLongExtra("nyb_status_neededBytes", 0),
                intent.getStringExtra("nyb_status_currentName"),
                intent.getStringExtra("nyb_status_message"),
                intent.getStringExtra("nyb_status_gameDir"),
                intent.getLongExtra("nyb_status_timeMillis", 0));
    }

    /**
     * Only stages values on the editor. The caller must still commit or apply it for them to
     * persist.
     */
    public void save(SharedPreferences.Editor editor) {
        editor.putString("nyb_status_state", state.name())
                .putString("nyb_status_job", job.name())
                .putString("nyb_status_error", error.name())
                .putLong("nyb_status_bytesDone", bytesDone)
                .putLong("nyb_status_bytesTotal", bytesTotal)
                .putInt("nyb_status_filesDone", filesDone)
                .putInt("nyb_status_filesTotal", filesTotal)
                .putLong("nyb_status_bytesPerSecond", bytesPerSecond)
                .putLong("nyb_status_etaSeconds", etaSeconds)
                .putLong("nyb_status_neededBytes", neededBytes)
                .putString("nyb_status_currentName", currentName)
                .putString("nyb_status_message", message)
                .putString("nyb_status_gameDir", gameDir)
                .putLong("nyb_status_timeMillis", timeMillis);
    }

    public static NybDownloadStatus load(SharedPreferences prefs) {
        // Unlike fromIntent, a missing state yields a fresh idle snapshot instead of null.
        if (!prefs.contains("nyb_status_state")) return idle();
        return new NybDownloadStatus(
                parse(State.class, prefs.getString("nyb_status_state", null), State.IDLE),
                parse(Job.class, prefs.getString("nyb_status_job", null), Job.NONE),
                parse(Error.class, prefs.getString("nyb_status_error", null), Error.NONE),
                prefs.getLong("nyb_status_bytesDone", 0),
                prefs.getLong("nyb_status_bytesTotal", 0),
                prefs.getInt("nyb_status_filesDone", 0),
                prefs.getInt("nyb_status_filesTotal", 0),
                prefs.getLong("nyb_status_bytesPerSecond", 0),
                prefs.getLong("nyb_status_etaSeconds", -1),
                prefs.getLong("nyb_status_neededBytes", 0),
                prefs.getString("nyb_status_currentName", ""),
                prefs.getString("nyb_status_message", ""),
                prefs.getString("nyb_status_gameDir", ""),
                prefs.getLong("nyb_status_timeMillis", 0));
    }

    /**
     * Enum.valueOf needs the exact, case-sensitive constant name. A null or unrecognised name
     * falls back instead of throwing, so renaming a constant makes older stored values read as the
     * fallback.
     */
    private static <T extends Enum<T>> T parse(Class<T> type, String value, T fallback) {
        if (value == null) return fallback;
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
