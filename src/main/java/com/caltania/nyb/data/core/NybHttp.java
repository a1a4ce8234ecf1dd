/*
 * Holds the user agent shared by requests and decides which URLs the app may contact. getText
 * follows redirects by hand, so each hop is checked against the host list before it is fetched.
 * Each hop opens one connection and is disconnected whether the hop returns, redirects or throws.
 * Only a 200 body of at most maxBytes is read.
 */
package com.caltania.nyb.data.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * The app's user agent, the https host allowlist, and small text GETs on allowed hosts.
 */
public final class NybHttp {

    /**
     * The first request plus three redirects: the loop runs with redirects from 0 to 3, then gives
     * up.
     */
    private static final int MAX_REDIRECTS = 3;

    /**
     * volatile so that a setUserAgent call on one thread is seen by requests on other threads
     * without locking.
     */
    private static volatile String userAgent = "NybelicRO-App";

    private NybHttp() {
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * Only https URLs without user info whose host is one of {@code hosts} or below one of them:
     * with "updates.example", "cdn.updates.example" passes and "badupdates.example" does not.
     */
    public static boolean isAllowedUrl(String url, List<String> hosts) {
        if (url == null || hosts == null) {
            return false;
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getHost() == null) {
            return false;
        }
        // Lowering with Locale.ROOT keeps the match independent of the device locale.
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        for (String allowed : hosts) {
            String a = allowed.toLowerCase(Locale.ROOT);
            // The leading dot keeps suffix matches on a label boundary.
            if (host.equals(a) || host.endsWith("." + a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * GET with the user agent; the URL and every redirect must pass {@link #isAllowedUrl}. The
     * body of a 200 as UTF-8, null for 404 (nothing published), an IOException for any other
     * answer or a body over {@code maxBytes}.
     */
    public static String getText(String url, List<String> hosts, int maxBytes, int timeoutMs) throws IOException {
        String current = url;
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            if (!isAllowedUrl(current, hosts)) {
                throw new IOException("refused URL on " + NybHttpSource.hostOf(current));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(current).openConnection();
            try {
                // With automatic redirects off, every hop returns here, and isAllowedUrl checks it
                // at the top of the next pass.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(timeoutMs);
                c.setReadTimeout(timeoutMs);
                c.setUseCaches(false);
                c.setRequestProperty("User-Agent", userAgent);
                int status = c.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String location = c.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("redirect without Location");
                    }
                    // A relative Location such as /cfg.json is resolved against the current URL
                    // before the next check.
                    current = new URL(new URL(current), location).toString();
                    continue;
                }
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    return null;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + " from " + NybHttpSource.hostOf(current));
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                try (InputStream in = c.getInputStream()) {
                    for (int n; (n = in.read(buf)) != -1; ) {
                        body.write(buf, 0, n);
                        // The size is checked after each chunk, so at most maxBytes plus one
                        // 8192-byte buffer is held before the answer is refused.
                        if (body.size() > maxBytes) {
                            throw new IOException("answer from " + NybHttpSource.hostOf(current)
                                    + " over " + maxBytes + " bytes");
                        }
                    }
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // Runs on every path, including the continue after a redirect.
                c.disconnect();
            }
        }
        // Reached only after four redirect answers in a row.
        throw new IOException("too many redirects");
    }
}
