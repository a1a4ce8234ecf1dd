/*
 * Carries one failure of a game files job as an IOException, so it passes through methods that
 * declare IOException, such as NybByteSource.openRange. It holds a kind, a player-facing line, and
 * the HTTP status or missing bytes where these apply. The static factories fix the kind and the
 * player text for each case, so callers pass only the technical detail. isRetryable tells a caller
 * whether to try again without asking the player.
 */
package com.caltania.nyb.data.core;

import java.io.IOException;

/**
 * A failure of a game files job. {@link #playerMessage} is plain English for the player and
 * ends with what to do; {@link #getMessage()} is the technical detail for the log.
 */
public final class NybDataException extends IOException {

    /** Names match NybDownloadStatus.Error, which maps them by name; STOPPED is no error. */
    public enum Kind {
        NO_SPACE,
        NO_STORAGE_PERMISSION,
        NETWORK,
        HTTP,
        SERVER_CHANGED,
        CRC,
        BAD_ZIP,
        NOT_FOUND,
        IO,
        CONFIG,
        STOPPED
    }

    public final Kind kind;
    public final String playerMessage;
    /** HTTP status behind the failure, or 0. */
    public final int httpCode;
    /** Bytes that must be freed, for NO_SPACE; else 0. */
    public final long neededBytes;

    /**
     * Leaves httpCode and neededBytes at 0, which means none for both.
     */
    public NybDataException(Kind kind, String playerMessage, String detail, Throwable cause) {
        this(kind, playerMessage, detail, cause, 0, 0L);
    }

    public NybDataException(Kind kind, String playerMessage, String detail, Throwable cause,
                            int httpCode, long neededBytes) {
        // The detail becomes getMessage() for the log, kept apart from playerMessage so the two
        // texts can differ.
        super(detail, cause);
        this.kind = kind;
        this.playerMessage = playerMessage;
        this.httpCode = httpCode;
        this.neededBytes = neededBytes;
    }

    /**
     * NybCrc.ofFile throws this to leave its read loop when a stop is requested; its kind is not
     * NETWORK, so isRetryable is false.
     */
    public static NybDataException stopped() {
        return new NybDataException(Kind.STOPPED, "Stopped.", "stopped on request", null);
    }

    public static NybDataException network(String detail, Throwable cause) {
        return new NybDataException(Kind.NETWORK,
                "The connection to the download server was interrupted. Trying again.", detail, cause);
    }

    /** A server-side status worth retrying (408, 429, 5xx). */
    public static NybDataException networkHttp(int status) {
        // Kept as NETWORK rather than HTTP so that isRetryable is true for busy-server statuses,
        // while httpCode still records the status.
        return new NybDataException(Kind.NETWORK,
                "The download server is busy (HTTP " + status + "). Trying again.",
                "HTTP " + status, null, status, 0L);
    }

    /**
     * Kind HTTP is not retryable, so the player is asked to resume later instead.
     */
    public static NybDataException http(int status, String detail) {
        return new NybDataException(Kind.HTTP,
                "The download server gave an unexpected answer. Tap Resume to try again later.",
                detail, null, status, 0L);
    }

    public static NybDataException serverChanged(String detail, int status) {
        return new NybDataException(Kind.SERVER_CHANGED,
                "The game file on the server has changed. Tap Resume to download it again.",
                detail, null, status, 0L);
    }

    public static NybDataException badZip(String detail) {
        return new NybDataException(Kind.BAD_ZIP,
                "The game zip is damaged or incomplete. Get a new copy or choose another way to install the game.",
                detail, null);
    }

    public static NybDataException crc(String name) {
        return new NybDataException(Kind.CRC,
                "A game file did not match its checksum. Tap Resume to fetch it again.",
                "checksum mismatch: " + NybExtractor.printable(name), null);
    }

    /**
     * The count goes both into the detail and into neededBytes; noSpace(1048576) gives "needs
     * 1048576 more bytes" and neededBytes 1048576.
     */
    public static NybDataException noSpace(long neededBytes) {
        return new NybDataException(Kind.NO_SPACE,
                "There is not enough free space on the phone. Free some space, then tap Resume.",
                "needs " + neededBytes + " more bytes", null, 0, neededBytes);
    }

    public static NybDataException io(String detail, Throwable cause) {
        return new NybDataException(Kind.IO,
                "Could not write the game files. Check the phone's storage, then tap Resume.", detail, cause);
    }

    public static NybDataException config(String detail) {
        return new NybDataException(Kind.CONFIG,
                "The game's download settings are missing or damaged. Reinstall NybelicRO.", detail, null);
    }

    /** Only network failures are worth trying again by themselves. */
    public boolean isRetryable() {
        // Every other kind, HTTP, SERVER_CHANGED and STOPPED among them, returns false and waits
        // for the player or a caller to act.
        return kind == Kind.NETWORK;
    }
}
