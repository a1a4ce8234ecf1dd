package com.caltania.nyb.data.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP byte source over {@link HttpURLConnection}: Range requests, Content-Range and
 * Content-Length checks, bounded reads, explicit "Accept-Encoding: identity", redirects
 * checked by a {@link UrlGuard}, errors and logs that name only the host of a URL, and a
 * bounded in-memory cache of small reads.
 */
public final class NybHttpSource implements NybByteSource, NybSourcePins {

    /** Decides whether a URL, the first one or a redirect target, may be requested. */
    public interface UrlGuard {
        boolean isAllowed(String url);
    }

    /** Guard that allows only URLs accepted by {@link NybHttp#isAllowedUrl} for the given hosts. */
    public static UrlGuard httpsHosts(final List<String> allowedHosts) {
        // The hosts are copied, so later changes to the caller's list do not change what the guard
        // allows.
        final List<String> hosts = new ArrayList<String>(allowedHosts);
        return new UrlGuard() {
            @Override
            public boolean isAllowed(String url) {
                return NybHttp.isAllowedUrl(url, hosts);
            }
        };
    }

    /**
     * At most three redirects are followed, so one call makes at most four requests.
     */
    private static final int MAX_REDIRECTS = 3;
    private static final long TAIL_WINDOW = 256L * 1024L;
    private static final long CACHE_MAX = 16L * 1024L * 1024L;
    private static final int LOG_MAX = 200;

    private final String url;
    private final UrlGuard guard;
    private final String userAgent;
    private final int connectTimeout;
    private final int readTimeout;

    // cache and headers learned across requests, guarded by this object's lock
    private final TreeMap<Long, byte[]> cache = new TreeMap<Long, byte[]>();
    private long cacheBytes;
    private long total;
    private String lastModified;
    private String etag;
    private boolean tailFetched;
    private long tailHint = -1L;

    private final Set<HttpURLConnection> active =
            Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());
    private final List<String> log = new ArrayList<String>();
    private volatile boolean aborted;

    private int requestCount;
    private long smallBytes;

    /**
     * A total of zero or less is unknown and is learned from a suffix request for the last
     * 256 KiB; an empty lastModified or userAgent counts as absent.
     */
    public NybHttpSource(String url, long total, String lastModified, UrlGuard guard, String userAgent,
                         int connectTimeoutMs, int readTimeoutMs) {
        this.url = url;
        // Zero or negative becomes -1, the marker that makes size() fetch the tail first.
        this.total = total <= 0 ? -1L : total;
        this.lastModified = (lastModified == null || lastModified.isEmpty()) ? null : lastModified;
        this.guard = guard;
        this.userAgent = (userAgent == null || userAgent.isEmpty()) ? NybHttp.getUserAgent() : userAgent;
        this.connectTimeout = connectTimeoutMs;
        this.readTimeout = readTimeoutMs;
    }

    /**
     * Offset from which the tail is read instead of the last 256 KiB, used only if it lies
     * before that window and no more than 4 MiB before the end; a negative value disables it.
     */
    public synchronized void setTailHint(long tailHint) {
        this.tailHint = tailHint;
    }

    @Override
    public synchronized String lastModifiedPin() {
        return lastModified == null ? "" : lastModified;
    }

    @Override
    public synchronized String etagPin() {
        return etag == null ? "" : etag;
    }

    @Override
    public long timePin() {
        return 0L;
    }

    /** Stops for good: pending reads end with a "stopped" error, no further requests. */
    public void abort() {
        // Set before disconnecting, so a read that fails from the disconnect reports "stopped"
        // rather than a network error.
        aborted = true;
        dropConnections();
    }

    /** Disconnects every connection currently open, so that a blocked read ends. */
    public void dropConnections() {
        for (HttpURLConnection c : active) {
            try {
                c.disconnect();
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public synchronized long size() throws NybDataException {
        if (total < 0) {
            fetchTail();
        }
        return total;
    }

    @Override
    public synchronized int read(long position, byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        long size = size();
        if (position < 0) {
            throw new IOException("negative offset");
        }
        if (position >= size) {
            return -1;
        }
        // The first read inside the tail window loads the whole tail at once; with a total of
        // 1,000,000 the window starts at 737,856. For a file under 256 KiB the window starts at 0.
        if (!tailFetched && position >= Math.max(0, size - TAIL_WINDOW)) {
            fetchTail();
        }
        // A hit needs the position to lie inside the cached block; the read then returns only what
        // remains of that block, so it can be shorter than asked.
        Map.Entry<Long, byte[]> hit = cache.floorEntry(position);
        if (hit != null && position < hit.getKey() + hit.getValue().length) {
            int skip = (int) (position - hit.getKey());
            int n = Math.min(length, hit.getValue().length - skip);
            System.arraycopy(hit.getValue(), skip, buffer, offset, n);
            return n;
        }
        // a miss fetches at least 4 KiB, but stops at the next block that is already cached
        Long nextKey = cache.higherKey(position);
        // The end is exclusive: position 100 with length 10 fetches [100, 4196) unless the file or
        // the next cached block ends sooner. Stopping at the next block keeps cached blocks from
        // overlapping.
        long end = Math.min(size, position + Math.max(length, 4096));
        if (nextKey != null) {
            end = Math.min(end, nextKey);
        }
        byte[] block = fetchBlock(position, end);
        // The block is returned even when the cache is full and remember skips it.
        remember(position, block);
        // Only the end of an answer is capped, so the block may hold fewer bytes than asked.
        int n = Math.min(length, block.length);
        System.arraycopy(block, 0, buffer, offset, n);
        return n;
    }

    /** A fresh stream over [offset, offset + length). */
    @Override
    public InputStream openRange(long offset, long length) throws NybDataException {
        long size = size();
        // A zero length at offset equal to the size is accepted and gives an empty stream.
        if (offset < 0 || length < 0 || offset + length > size) {
            throw NybDataException.badZip("range outside the zip");
        }
        if (length == 0) {
            return new ByteArrayInputStream(new byte[0]);
        }
        // Range ends are inclusive: offset 10 with length 5 asks for "bytes=10-14". The caller
        // must close the stream to release the connection.
        return request("bytes=" + offset + "-" + (offset + length - 1), offset, offset + length - 1).stream(length);
    }

    @Override
    public void close() {
        abort();
    }

    /**
     * Reads the end of the file into the cache. With an unknown total, a suffix request
     * for the last {@link #TAIL_WINDOW} bytes also learns the total; otherwise the tail
     * is read in blocks from the window start or from the {@link #tailHint}.
     */
    private void fetchTail() throws NybDataException {
        if (total < 0) {
            // A suffix request has no known start, so -1 turns off the start check and requires
            // the answer to end at the last byte instead.
            Answer a = request("bytes=-" + TAIL_WINDOW, -1L, -1L);
            // The length comes from Content-Range: a total of 1,000,000 gives 737,856-999,999,
            // which is 262,144 bytes; a file under 256 KiB comes back whole from 0.
            byte[] data = readAll(a, a.end - a.start + 1);
            remember(a.start, data);
            tailFetched = true;
            return;
        }
        long windowStart = Math.max(0, total - TAIL_WINDOW);
        // the hint is used only before the window and at most 4 MiB before the end
        if (tailHint >= 0 && tailHint < windowStart && total - tailHint <= 4L * 1024L * 1024L) {
            windowStart = tailHint;
        }
        // The loop advances by what each answer held, so a server that sends shorter ranges is
        // read in several requests; every answer holds at least one byte, so the loop ends.
        for (long start = windowStart; start < total; ) {
            byte[] data = fetchBlock(start, total);
            remember(start, data);
            start += data.length;
        }
        tailFetched = true;
    }

    /** Reads [start, end). */
    private byte[] fetchBlock(long start, long end) throws NybDataException {
        Answer a = request("bytes=" + start + "-" + (end - 1), start, end - 1);
        return readAll(a, a.end - a.start + 1);
    }

    /** Reads the whole answer body into memory. */
    private byte[] readAll(Answer a, long expected) throws NybDataException {
        // The buffer is a single Java array, so its length must fit in an int with a small margin.
        if (expected > Integer.MAX_VALUE - 16) {
            throw NybDataException.http(HttpURLConnection.HTTP_PARTIAL, "small read too large");
        }
        byte[] data = new byte[(int) expected];
        try (InputStream in = a.stream(expected)) {
            NybZipReader.readFully(in, data, 0, data.length);
        } catch (NybDataException e) {
            throw e;
        } catch (IOException e) {
            throw NybDataException.network("small read from " + hostOf(url) + " failed", e);
        }
        smallBytes += expected;
        return data;
    }

    /**
     * Caches a block unless that would exceed {@link #CACHE_MAX}; a block at the same
     * offset is replaced.
     */
    private void remember(long start, byte[] data) {
        if (data.length == 0) {
            return;
        }
        byte[] replaced = cache.get(start);
        // Replacing a block counts only the difference: swapping 4,096 bytes for 8,192 adds 4,096.
        long current = cacheBytes - (replaced != null ? replaced.length : 0);
        // A full cache refuses the new block; nothing already cached is evicted.
        if (current + data.length > CACHE_MAX) {
            return;
        }
        cache.put(start, data);
        cacheBytes = current + data.length;
    }

    /**
     * The one request funnel. A 206 answer must start exactly at {@code expectStart} and
     * end no later than {@code expectEnd}; a negative {@code expectStart} marks a suffix
     * request, whose answer must end at the end of the file. The returned {@link Answer}
     * is an open 206 whose body stream disconnects when closed.
     */
    private synchronized Answer request(String rangeHeader, long expectStart, long expectEnd)
            throws NybDataException {
        // The lock is held across the whole network call, so reads, size and tail fetches on this
        // source run one at a time.
        String current = url;
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            if (aborted) {
                throw NybDataException.stopped();
            }
            // Checked on every hop, so a redirect cannot reach a URL the guard refuses; a null
            // guard refuses everything.
            if (guard == null || !guard.isAllowed(current)) {
                throw NybDataException.http(0, "refused URL on " + hostOf(current));
            }
            HttpURLConnection c;
            try {
                c = (HttpURLConnection) new URL(current).openConnection();
            } catch (IOException e) {
                throw NybDataException.network("cannot open " + hostOf(current), e);
            }
            // Redirects are followed by hand so that each target passes the guard first.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(connectTimeout);
            c.setReadTimeout(readTimeout);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", userAgent);
            // byte counts must hold for the bytes on the wire: a compressed body breaks
            // every offset and length
            c.setRequestProperty("Accept-Encoding", "identity");
            c.setRequestProperty("Range", rangeHeader);
            // Registered before the response is awaited, so dropConnections can break a hanging
            // connect or read.
            active.add(c);
            int status;
            try {
                // Checked again after registering, in case abort ran between the first check and
                // the add and so missed this connection.
                if (aborted) {
                    throw NybDataException.stopped();
                }
                status = c.getResponseCode();
            } catch (NybDataException e) {
                drop(c);
                throw e;
            } catch (SocketTimeoutException e) {
                drop(c);
                // an abort may close the socket under the read; report it as stopped
                if (aborted) {
                    throw NybDataException.stopped();
                }
                throw new NybDataException(NybDataException.Kind.NETWORK,
                        "The download server is preparing the file (this can take a few minutes the "
                                + "first time). Trying again.",
                        hostOf(current) + ": no answer in time", e, 0, 0L);
            } catch (IOException | RuntimeException e) {
                drop(c);
                if (aborted) {
                    throw NybDataException.stopped();
                }
                throw NybDataException.network(hostOf(current) + ": " + e.getClass().getSimpleName(), e);
            }
            // Counts only requests that got a status back.
            requestCount++;

            String contentRange = c.getHeaderField("Content-Range");
            String lm = trim(c.getHeaderField("Last-Modified"));
            String et = trim(c.getHeaderField("ETag"));
            long declared = c.getContentLengthLong();
            addLog(rangeHeader + " -> " + status
                    + " Content-Range=" + contentRange
                    + " Content-Length=" + declared
                    + " Last-Modified=" + lm
                    + " ETag=" + et
                    + (redirects > 0 ? " (after " + redirects + " redirect(s), host " + hostOf(current) + ")" : ""));

            if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                String loc = c.getHeaderField("Location");
                drop(c);
                if (loc == null) {
                    throw NybDataException.http(status, "redirect without Location");
                }
                try {
                    // A relative Location is resolved against the current URL.
                    current = new URL(new URL(current), loc).toString();
                } catch (MalformedURLException e) {
                    throw NybDataException.http(status, "bad redirect");
                }
                continue;
            }
            if (status != HttpURLConnection.HTTP_PARTIAL) {
                drop(c);
                if (status == HttpURLConnection.HTTP_OK) {
                    // the server ignored the Range header and sends the whole file
                    throw NybDataException.serverChanged(
                            "HTTP 200 instead of 206: the server sent the whole file (Range not honoured)",
                            status);
                } else if (status == 416) {
                    throw NybDataException.serverChanged(
                            "HTTP 416: the file is shorter than expected", status);
                } else if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_GONE) {
                    throw new NybDataException(NybDataException.Kind.NOT_FOUND,
                            "The game file is not on the download server (HTTP " + status
                                    + "). Try again later.",
                            "HTTP " + status, null, status, 0L);
                } else if (status == 408 || status == 429 || status >= 500) {
                    throw NybDataException.networkHttp(status);
                }
                // any other status is not a network problem
                throw NybDataException.http(status, "HTTP " + status);
            }

            try {
                long[] cr = parseContentRange(contentRange);
                if (cr == null || cr[2] <= 0 || cr[1] < cr[0] || cr[1] >= cr[2]) {
                    throw NybDataException.http(status, "bad Content-Range: " + contentRange);
                }
                if (expectStart >= 0 && cr[0] != expectStart) {
                    throw NybDataException.http(status,
                            "answer starts at " + cr[0] + " instead of " + expectStart);
                }
                if (expectEnd >= 0 && cr[1] > expectEnd) {
                    throw NybDataException.http(status, "answer ends after the requested range");
                }
                if (expectStart < 0 && cr[1] != cr[2] - 1) {
                    throw NybDataException.http(status, "suffix answer does not end at the end of the file");
                }
                // A different total means the file changed between requests.
                if (total >= 0 && cr[2] != total) {
                    throw NybDataException.serverChanged(
                            "total size " + cr[2] + " instead of " + total, status);
                }
                // a compressed body would not match the byte range
                String ce = c.getHeaderField("Content-Encoding");
                if (ce != null && !ce.trim().isEmpty() && !"identity".equalsIgnoreCase(ce.trim())) {
                    throw NybDataException.http(status, "compressed answer (" + ce + ")");
                }
                // A Content-Length of -1 means absent and is not checked; "bytes 0-99/1000" needs
                // exactly 100.
                if (declared >= 0 && declared != cr[1] - cr[0] + 1) {
                    throw NybDataException.http(status,
                            "Content-Length " + declared + " does not match " + contentRange);
                }
                // An answer without Last-Modified passes; only a differing one counts as a change.
                // The ETag is recorded but never compared.
                if (lastModified != null && lm != null && !lm.equals(lastModified)) {
                    throw NybDataException.serverChanged(
                            "Last-Modified " + lm + " instead of " + lastModified, status);
                }
                // Pins are learned only after every check has passed, and the first value seen is
                // kept.
                if (total < 0) {
                    total = cr[2];
                }
                if (lastModified == null && lm != null) {
                    lastModified = lm;
                }
                if (etag == null && et != null) {
                    etag = et;
                }
                return new Answer(c, cr[0], cr[1]);
            } catch (IOException e) {
                drop(c);
                throw e;
            }
        }
        // Reached when all four requests answered with a redirect.
        throw NybDataException.http(0, "too many redirects");
    }

    private void drop(HttpURLConnection c) {
        active.remove(c);
        try {
            c.disconnect();
        } catch (RuntimeException ignored) {
        }
    }

    /** An open 206 answer; the stream returned by {@link #stream} disconnects when closed. */
    private final class Answer {
        final HttpURLConnection connection;
        final long start;
        final long end;

        Answer(HttpURLConnection connection, long start, long end) {
            this.connection = connection;
            this.start = start;
            this.end = end;
        }

        /** The body, bounded to exactly {@code length}; closing this stream closes the connection. */
        InputStream stream(long length) throws NybDataException {
            InputStream in;
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                // Released here because no stream will exist to close it.
                drop(connection);
                if (aborted) {
                    throw NybDataException.stopped();
                }
                throw NybDataException.network("no body from " + hostOf(url), e);
            }
            // Errors raised while the body is read become "stopped" once aborted, so an abort is
            // not reported as a lost connection.
            return new NybRangeStream(in, length, new NybRangeStream.Errors() {
                @Override
                public IOException early(long read, long expected) {
                    if (aborted) {
                        return NybDataException.stopped();
                    }
                    return NybDataException.network(
                            "connection closed after " + read + " of " + expected + " bytes", null);
                }

                @Override
                public IOException failed(IOException cause) {
                    if (aborted) {
                        return NybDataException.stopped();
                    }
                    return NybDataException.network("connection lost: "
                            + cause.getClass().getSimpleName(), cause);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Closing the stream removes the connection from the active set and
                    // disconnects it.
                    drop(connection);
                }
            });
        }
    }

    /**
     * Parses "bytes a-b/total" and treats "bytes a-b/*" as an unknown total (-1). Returns
     * null for anything it cannot parse.
     */
    static long[] parseContentRange(String header) {
        if (header == null) {
            return null;
        }
        String h = header.trim();
        // Accepts "bytes" in any case followed by spaces or an "=": "bytes 0-99/1000" gives {0,
        // 99, 1000}. The six-character minimum refuses a bare "bytes".
        if (h.length() < 6 || !h.regionMatches(true, 0, "bytes", 0, 5)) {
            return null;
        }
        h = h.substring(5).trim();
        if (h.startsWith("=")) {
            h = h.substring(1).trim();
        }
        int dash = h.indexOf('-');
        int slash = h.indexOf('/');
        // A non-empty start before the dash and a non-empty end before the slash are required, so
        // "bytes -5/10" is refused.
        if (dash <= 0 || slash <= dash + 1) {
            return null;
        }
        long start;
        long end;
        long total;
        try {
            start = Long.parseLong(h.substring(0, dash).trim());
            end = Long.parseLong(h.substring(dash + 1, slash).trim());
            String totalToken = h.substring(slash + 1).trim();
            total = "*".equals(totalToken) ? -1L : Long.parseLong(totalToken);
        } catch (NumberFormatException e) {
            return null;
        }
        // Only the sign is checked here; order and total are checked by the caller.
        if (start < 0 || end < 0) {
            return null;
        }
        return new long[]{start, end, total};
    }

    /** Label for errors and logs: only the host of a URL, never its path or query. */
    static String hostOf(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            // A malformed URL shows as "?" so none of it reaches a message.
            return "?";
        }
    }

    private static String trim(String header) {
        return header == null ? null : header.trim();
    }

    private synchronized void addLog(String line) {
        log.add(line);
        if (log.size() > LOG_MAX) {
            // Over 200 lines, the oldest is dropped.
            log.remove(0);
        }
    }
}
