/*
 * Stand-in for the servers that can't be had here: the game's download server (range requests
 * from NybHttpSource), the update server (version.json for NybUpdateCheck) and the remote config
 * server (the game.json override for NybGameSource). It serves the files of one folder over HTTPS:
 * GET only, a single "Range: bytes=a-b", "bytes=a-" or "bytes=-n" answered with 206, 200 for the
 * whole file, 416 for a range past the end, 404 for a missing file. The host name is pointed at
 * this machine by a hosts file for the JVM (-Djdk.net.hosts.file) and its certificate is trusted
 * through -Djavax.net.ssl.trustStore; both are settings of the build, not of this code.
 */
package com.caltania.nyb.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class NybStandInServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final File folder;
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private NybStandInServer(File folder, HttpsServer server) {
        this.folder = folder;
        this.server = server;
    }

    /**
     * Serves {@code folder} on {@code host:port} (the host as the JVM resolves it) with the key
     * and certificate of the keystore file (PKCS12 or JKS).
     */
    public static NybStandInServer start(File folder, String host, int port, File keyStore, char[] password)
            throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(keyStore, password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        NybStandInServer s = new NybStandInServer(folder.getCanonicalFile(), https);
        https.createContext("/", s::handle);
        https.setExecutor(s.pool);
        https.start();
        return s;
    }

    public File folder() {
        return folder;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            if (!"GET".equals(x.getRequestMethod())) {
                x.sendResponseHeaders(405, -1);
                return;
            }
            File f = new File(folder, x.getRequestURI().getPath()).getCanonicalFile();
            if (!f.getPath().startsWith(folder.getPath() + File.separator) || !f.isFile()) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            long length = f.length();
            x.getResponseHeaders().set("Accept-Ranges", "bytes");
            x.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC)));
            x.getResponseHeaders().set("ETag",
                    "\"" + Long.toHexString(length) + "-" + Long.toHexString(f.lastModified()) + "\"");
            long start = 0;
            long end = length - 1;
            String range = x.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            boolean partial = m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
            if (partial) {
                if (m.group(1).isEmpty()) {
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                }
                if (start > end) {
                    x.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    x.sendResponseHeaders(416, -1);
                    return;
                }
                x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            long count = end - start + 1;
            x.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
            try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = x.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[64 * 1024];
                while (count > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    count -= n;
                }
            }
        } finally {
            x.close();
        }
    }

    /** Usage: NybStandInServer folder keystore password [host [port]]; runs until the JVM ends. */
    public static void main(String[] args) throws Exception {
        String host = args.length > 3 ? args[3] : "updates.example";
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 443;
        start(new File(args[0]), host, port, new File(args[1]), args[2].toCharArray());
        System.out.println("Serving " + args[0] + " on https://" + host + ":" + port + "/");
    }
}
