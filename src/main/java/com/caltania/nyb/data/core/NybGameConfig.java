package com.caltania.nyb.data.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The game's sources and places, from the bundled nyb/game.json or a remote override of it.
 * Immutable; absent lists are empty, absent strings "" and absent sizes 0.
 *
 * <pre>
 * { "allowedHosts": ["host"], "remoteConfigUrl": "https://...", "grfSha256": "hex or empty",
 *   "localFolders": ["relative to Download"], "localZips": ["name.zip"],
 *   "requiredFiles": ["files a working game folder holds"], "minAppVersion": 0,
 *   "sources": [{ "url": "https://...", "zipBytes": 0, "cdOffset": 0, "downloadBytes": 0,
 *                 "writeBytes": 0 }] }
 * </pre>
 */
public final class NybGameConfig {

    /** One place to download the game zip from; sizes of 0 are unknown. */
    public static final class Source {
        public final String url;
        public final long zipBytes;
        /** Offset of the zip's central directory, a hint for reading its tail. */
        public final long cdOffset;
        public final long downloadBytes;
        public final long writeBytes;

        Source(String url, long zipBytes, long cdOffset, long downloadBytes, long writeBytes) {
            this.url = url;
            this.zipBytes = zipBytes;
            this.cdOffset = cdOffset;
            this.downloadBytes = downloadBytes;
            this.writeBytes = writeBytes;
        }
    }

    public final List<String> allowedHosts;
    public final String remoteConfigUrl;
    public final String grfSha256;
    /** Game folders to look for, relative to Download. */
    public final List<String> localFolders;
    /** Names of the game zip in Download, each ending in ".zip". */
    public final List<String> localZips;
    /** What a working game folder holds; empty means NybFolderCheck's own list. */
    public final List<String> requiredFiles;
    private final List<Source> sources;
    /** The lowest app version code the file is meant for. */
    private final long minAppVersion;

    private NybGameConfig(List<String> allowedHosts, String remoteConfigUrl, String grfSha256,
                          List<String> localFolders, List<String> localZips, List<String> requiredFiles,
                          List<Source> sources, long minAppVersion) {
        this.allowedHosts = allowedHosts;
        this.remoteConfigUrl = remoteConfigUrl;
        this.grfSha256 = grfSha256;
        this.localFolders = localFolders;
        this.localZips = localZips;
        this.requiredFiles = requiredFiles;
        this.sources = sources;
        this.minAppVersion = minAppVersion;
    }

    /** The first source, or null when there is none. */
    public Source primarySource() {
        return sources.isEmpty() ? null : sources.get(0);
    }

    /** IllegalArgumentException for anything but a valid config. */
    public static NybGameConfig parse(String text) {
        Map o = NybJson.parseObject(text);
        List<Source> sources = new ArrayList<>();
        for (Object item : list(o, "sources")) {
            if (!(item instanceof Map)) {
                throw new IllegalArgumentException("a source is not an object");
            }
            Map s = (Map) item;
            String url = string(s, "url");
            if (url.isEmpty()) {
                throw new IllegalArgumentException("a source without url");
            }
            sources.add(new Source(url, size(s, "zipBytes"), size(s, "cdOffset"),
                    size(s, "downloadBytes"), size(s, "writeBytes")));
        }
        List<String> localZips = strings(o, "localZips");
        for (String zip : localZips) {
            if (!zip.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                throw new IllegalArgumentException("localZips name without .zip");
            }
        }
        // A malformed hash would fail every check of data.grf and delete it each time.
        String grfSha256 = string(o, "grfSha256");
        if (!grfSha256.isEmpty() && !grfSha256.matches("[0-9a-fA-F]{64}")) {
            throw new IllegalArgumentException("grfSha256 is no SHA-256");
        }
        return new NybGameConfig(strings(o, "allowedHosts"), string(o, "remoteConfigUrl"), grfSha256,
                strings(o, "localFolders"), localZips, strings(o, "requiredFiles"),
                Collections.unmodifiableList(sources), size(o, "minAppVersion"));
    }

    /**
     * The remote override, parsed like the bundled file and refused (IllegalArgumentException)
     * when invalid, meant for a newer app, or naming a source on a host the bundled file does not
     * allow. The bundled allowedHosts and remoteConfigUrl stay.
     */
    public static NybGameConfig acceptOverride(NybGameConfig embedded, String text, int appVersionCode) {
        NybGameConfig o = parse(text);
        if (o.minAppVersion > appVersionCode) {
            throw new IllegalArgumentException("override for app version " + o.minAppVersion);
        }
        for (Source s : o.sources) {
            if (!NybHttp.isAllowedUrl(s.url, embedded.allowedHosts)) {
                throw new IllegalArgumentException("source on " + NybHttpSource.hostOf(s.url) + " not allowed");
            }
        }
        return new NybGameConfig(embedded.allowedHosts, embedded.remoteConfigUrl, o.grfSha256,
                o.localFolders, o.localZips, o.requiredFiles, o.sources, o.minAppVersion);
    }

    private static List list(Map o, String key) {
        Object v = o.get(key);
        if (v != null && !(v instanceof List)) {
            throw new IllegalArgumentException(key + " is not a list");
        }
        return v == null ? Collections.emptyList() : (List) v;
    }

    private static List<String> strings(Map o, String key) {
        List<String> out = new ArrayList<>();
        for (Object item : list(o, key)) {
            if (!(item instanceof String) || ((String) item).isEmpty()) {
                throw new IllegalArgumentException(key + " holds a non-string or empty entry");
            }
            out.add((String) item);
        }
        return Collections.unmodifiableList(out);
    }

    private static String string(Map o, String key) {
        Object v = o.get(key);
        if (v != null && !(v instanceof String)) {
            throw new IllegalArgumentException(key + " is not a string");
        }
        return v == null ? "" : (String) v;
    }

    private static long size(Map o, String key) {
        Object v = o.get(key);
        if (v != null && (!(v instanceof Long) || (Long) v < 0)) {
            throw new IllegalArgumentException(key + " is not a whole number of 0 or more");
        }
        return v == null ? 0L : (Long) v;
    }
}
