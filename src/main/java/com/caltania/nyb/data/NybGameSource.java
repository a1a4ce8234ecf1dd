/*
 * Finds every way the game can be installed and remembers the chosen game folder in private
 * preferences. detect lists candidates in a fixed order: folders that pass the check, unfinished
 * folders that still hold the patcher, zips in Download that an extraction plan accepts, and
 * always a download option last, with exactly one copy marked recommended. The configuration is
 * parsed once from a bundled asset into a volatile cache. getConfig then applies a cached remote
 * override on every call, and refreshRemoteConfig fetches, validates and atomically writes that
 * override. Other helpers report free space and delete only Download-folder zips that the running
 * download is not using.
 */
package com.caltania.nyb.data;

import android.content.Context;
import android.os.StatFs;

import com.caltania.core.AppUtils;
import com.caltania.nyb.data.core.NybDataException;
import com.caltania.nyb.data.core.NybExtractor;
import com.caltania.nyb.data.core.NybFileSource;
import com.caltania.nyb.data.core.NybFolderCheck;
import com.caltania.nyb.data.core.NybGameConfig;
import com.caltania.nyb.data.core.NybHttp;
import com.caltania.nyb.core.NybText;
import com.caltania.nyb.data.core.NybZipReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class NybGameSource {
    public enum Kind { EXISTING_FOLDER, LOCAL_ZIP, DOWNLOAD }

    /**
     * Immutable. complete is true only for a folder that passed NybFolderCheck, and the byte
     * counts are 0 where they do not apply.
     */
    public static final class Candidate {
        public final Kind kind;
        public final File file;
        public final String label;
        public final String detail;
        public final long downloadBytes;
        public final long writeBytes;
        public final boolean complete;
        public final boolean recommended;

        public Candidate(Kind kind, File file, String label, String detail, long downloadBytes,
                         long writeBytes, boolean complete, boolean recommended) {
            this.kind = kind;
            this.file = file;
            this.label = label;
            this.detail = detail;
            this.downloadBytes = downloadBytes;
            this.writeBytes = writeBytes;
            this.complete = complete;
            this.recommended = recommended;
        }

        /**
         * The fields are final, so marking a candidate recommended means building a copy.
         */
        Candidate recommend() {
            return new Candidate(kind, file, label, detail, downloadBytes, writeBytes, complete, true);
        }
    }

    /**
     * Set only after a successful parse. Two threads racing here just parse the asset twice.
     */
    private static volatile NybGameConfig embedded;

    public static List<Candidate> detect(Context context) {
        NybGameConfig config = getConfig(context);
        List<Candidate> folders = new ArrayList<>(), partial = new ArrayList<>(), zips = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (File folder : candidateFolders(context, config)) {
            // Deduplicates by canonical path, so the saved folder and a configured folder pointing
            // to the same place yield one candidate.
            if (!folder.isDirectory() || !seen.add(canonical(folder))) continue;
            NybFolderCheck.Result result = NybFolderCheck.check(folder, config);
            if (result.ok) {
                folders.add(new Candidate(Kind.EXISTING_FOLDER, folder,
                        "Use the game I already have", displayPath(folder), 0, 0, true, false));
            } else if (new File(folder, "NybelicRO Patcher.exe").isFile()) {
                partial.add(new Candidate(Kind.EXISTING_FOLDER, folder,
                        "Finish the game folder I have", displayPath(folder) + ": " + result.message,
                        0, 0, false, false));
            }
        }
        File target = getJobTargetDir(context, config);
        for (File zip : findLocalZips(config)) {
            try {
                NybFileSource source = new NybFileSource(zip);
                try {
                    // A zip that cannot be opened or planned throws IOException and is skipped
                    // silently.
                    NybExtractor.Plan plan = NybExtractor.plan(new NybZipReader(source), target, 1048576L);
                    zips.add(new Candidate(Kind.LOCAL_ZIP, zip, "Install from the downloaded zip",
                            zip.getName() + " (" + NybText.size(zip.length()) + ") in Download",
                            0, plan.writeBytes, false, false));
                } finally {
                    source.close();
                }
            } catch (IOException ignored) {}
        }
        // config is null when the asset is missing or invalid. The download then shows no size and
        // writes 0 bytes.
        NybGameConfig.Source primary = config != null ? config.primarySource() : null;
        long download = primary != null ? primary.downloadBytes : 0;
        Candidate internet = new Candidate(Kind.DOWNLOAD, null, "Download the game",
                (download > 0 ? NybText.size(download) + ". " : "") + "Wi-Fi recommended.",
                download, primary != null ? primary.writeBytes : 0, false, false);
        List<Candidate> all = new ArrayList<>();
        all.addAll(folders); all.addAll(partial); all.addAll(zips); all.add(internet);
        // Priority is the first working folder, then the first zip, then download. Partial folders
        // are never recommended.
        Candidate recommended = !folders.isEmpty() ? folders.get(0) : !zips.isEmpty() ? zips.get(0) : internet;
        // indexOf relies on identity equality, because Candidate does not override equals, so
        // exactly the chosen entry is replaced.
        all.set(all.indexOf(recommended), recommended.recommend());
        return all;
    }

    public static File getDefaultGameDir() {
        return new File(AppUtils.DIRECTORY_DOWNLOADS, "NybelicRO Android/NybelicRO");
    }

    public static File getGameDir(Context context) {
        String path = context.getSharedPreferences("nyb_data", Context.MODE_PRIVATE)
                .getString("game_dir", "");
        // An empty stored path means unset, and setGameDir(null) writes exactly that.
        return path.isEmpty() ? null : new File(path);
    }

    public static void setGameDir(Context context, File folder) {
        context.getSharedPreferences("nyb_data", Context.MODE_PRIVATE).edit()
                .putString("game_dir", folder != null ? folder.getAbsolutePath() : "").apply();
    }

    public static NybFolderCheck.Result checkFolder(Context context, File folder) {
        return NybFolderCheck.check(folder, getConfig(context));
    }

    public static long getFreeBytes(File anyPath) {
        return Math.max(freeBytesOrUnknown(anyPath), 0);
    }

    public static boolean deleteLocalZip(Context context, File file) {
        if (file == null || !file.isFile() || !file.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) return false;
        try {
            File parent = file.getCanonicalFile().getParentFile();
            // The canonical parent must be Download itself, so files in subfolders or reached
            // through links elsewhere are refused.
            if (parent == null || !parent.equals(new File(AppUtils.DIRECTORY_DOWNLOADS).getCanonicalFile())) {
                return false;
            }
            // Refuses the zip that the running download service is reading.
            if (NybDownloadService.isRunning() && file.getCanonicalPath().equals(NybDownloadService.runningZipPath())) {
                return false;
            }
        } catch (IOException e) { return false; }
        return file.delete();
    }

    public static NybGameConfig getConfig(Context context) {
        NybGameConfig cfg = getEmbeddedConfig(context);
        if (cfg == null) return null;
        File remote = new File(context.getFilesDir(), "nyb/game_remote.json");
        if (!remote.isFile()) return cfg;
        try {
            // If the override cannot be read or fails validation, it is deleted so later calls
            // fall back to the embedded config without retrying it.
            return NybGameConfig.acceptOverride(cfg, readText(remote), 105);
        } catch (IOException | IllegalArgumentException e) {
            remote.delete(); return cfg;
        }
    }

    public static void refreshRemoteConfig(Context context) {
        NybGameConfig embedded = getEmbeddedConfig(context);
        if (embedded == null || embedded.remoteConfigUrl.isEmpty()) return;
        String body;
        try {
            // The response is capped at 64 << 10 = 65536 bytes. Any network failure keeps the
            // existing cache.
            body = NybHttp.getText(embedded.remoteConfigUrl, embedded.allowedHosts, 64 << 10, 15000);
        } catch (IOException e) { return; }
        File cache = new File(context.getFilesDir(), "nyb/game_remote.json");
        // A null body removes the cached override, so the embedded config applies again.
        if (body == null) { cache.delete(); return; }
        // The body is validated against the embedded config before it is stored, and a rejected
        // body leaves the old cache in place.
        try { NybGameConfig.acceptOverride(embedded, body, 105); }
        catch (IllegalArgumentException e) { return; }
        File dir = cache.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return;
        // Writing to a temp file, syncing and then renaming means getConfig never reads a
        // half-written override.
        File temp = new File(cache.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(body.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        } catch (IOException e) { temp.delete(); return; }
        temp.renameTo(cache);
    }

    public static long primaryDownloadBytes(Context context) {
        NybGameConfig config = getConfig(context);
        NybGameConfig.Source primary = config != null ? config.primarySource() : null;
        return primary != null ? Math.max(0, primary.downloadBytes) : 0;
    }

    static NybGameConfig getEmbeddedConfig(Context context) {
        NybGameConfig cached = embedded;
        if (cached != null) return cached;
        try (InputStream input = context.getAssets().open("nyb/game.json")) {
            // The cache is assigned only on success. A failure returns null, and the next call
            // tries again.
            return embedded = NybGameConfig.parse(readText(input));
        } catch (IOException | IllegalArgumentException e) { return null; }
    }

    static File getJobTargetDir(Context context, NybGameConfig config) {
        File configured = getGameDir(context);
        // The saved folder wins only while it still exists. Otherwise the first configured folder
        // holding the patcher is used, and then the default.
        if (configured != null && configured.isDirectory()) return configured;
        for (String relative : config != null ? config.localFolders
                : Collections.singletonList("NybelicRO Android/NybelicRO")) {
            File candidate = new File(AppUtils.DIRECTORY_DOWNLOADS, relative);
            if (new File(candidate, "NybelicRO Patcher.exe").isFile()) return candidate;
        }
        return getDefaultGameDir();
    }

    static List<File> findLocalZips(NybGameConfig config) {
        List<File> result = new ArrayList<>();
        File[] listed = new File(AppUtils.DIRECTORY_DOWNLOADS).listFiles();
        if (listed == null || config == null) return result;
        for (String known : config.localZips) {
            // Assumes each known name ends in a four-character ".zip". The pattern also accepts
            // browser-style copies such as "base (1).zip", "base(2).zip" and "base-3.zip", with at
            // most three digits.
            String base = known.substring(0, known.length() - 4);
            Pattern browser = Pattern.compile("^" + Pattern.quote(base) + "( ?\\(\\d{1,3}\\)|-\\d{1,3})?\\.zip$",
                    Pattern.CASE_INSENSITIVE);
            List<File> copies = new ArrayList<>();
            for (File file : listed) {
                // Skipping files already in result stops a file being listed twice when several
                // known names match it.
                if (!file.isFile() || !browser.matcher(file.getName()).matches() || result.contains(file)) continue;
                // The exact name comes first, then copies newest first by modification time.
                if (file.getName().equalsIgnoreCase(known)) result.add(file);
                else copies.add(file);
            }
            Collections.sort(copies, new Comparator<File>() {
                @Override public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            result.addAll(copies);
        }
        return result;
    }

    static File findLocalGameZip(NybGameConfig config) {
        // Returns the first listed zip whose entries yield a game prefix, or null if none does.
        for (File zip : findLocalZips(config)) {
            try {
                NybFileSource source = new NybFileSource(zip);
                String prefix;
                try {
                    prefix = NybZipReader.findGamePrefix(new NybZipReader(source).getEntries());
                } finally {
                    source.close();
                }
                if (prefix != null) {
                    return zip;
                }
            } catch (IOException ignored) {}
        }
        return null;
    }

    static long freeBytesOrUnknown(File anyPath) {
        File target = anyPath != null ? anyPath.getAbsoluteFile() : null;
        while (target != null && !target.isDirectory()) target = target.getParentFile();
        if (target == null) return -1;
        try { return new StatFs(target.getPath()).getAvailableBytes(); }
        catch (IllegalArgumentException e) { return -1; }
    }

    private static List<File> candidateFolders(Context context, NybGameConfig config) {
        List<File> result = new ArrayList<>();
        File saved = getGameDir(context);
        if (saved != null) result.add(saved);
        for (String relative : config != null ? config.localFolders
                : Collections.singletonList("NybelicRO Android/NybelicRO")) {
            result.add(new File(AppUtils.DIRECTORY_DOWNLOADS, relative));
        }
        return result;
    }

    static String displayPath(File file) {
        String base = new File(AppUtils.DIRECTORY_DOWNLOADS).getAbsolutePath();
        String full = file.getAbsolutePath();
        // Matching base plus separator keeps a sibling such as ".../Download2" from being
        // shortened. For example, ".../Download/Games/x" becomes "Download/Games/x".
        return full.startsWith(base + File.separator) ? "Download" + full.substring(base.length()) : full;
    }

    private static String canonical(File file) {
        try { return file.getCanonicalPath(); } catch (IOException e) { return file.getAbsolutePath(); }
    }

    private static String readText(File file) throws IOException {
        // The file length is checked before reading. The stream version also checks while reading,
        // because asset streams give no length up front.
        if (file.length() > 64 << 10) throw new IOException("config too large");
        try (InputStream input = new FileInputStream(file)) { return readText(input); }
    }

    private static String readText(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, n);
            if (output.size() > 64 << 10) throw new IOException("config too large");
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    static NybDownloadStatus.Error errorOf(NybDataException.Kind kind) {
        // A user stop is not reported as an error. Other kinds map by the same name, and any kind
        // with no matching Error becomes IO.
        if (kind == NybDataException.Kind.STOPPED) return NybDownloadStatus.Error.NONE;
        try { return NybDownloadStatus.Error.valueOf(kind.name()); }
        catch (IllegalArgumentException e) { return NybDownloadStatus.Error.IO; }
    }
}
