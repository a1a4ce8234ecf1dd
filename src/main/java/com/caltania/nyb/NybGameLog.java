/*
 * Writes one plain-text log per game launch and, after an unclean exit, appends a crash report to
 * that same file. launching() or begin() opens a timestamped file through openLocked, which also
 * stores its path in the nyb_setup preferences as an open-session marker. begin() then adds a game
 * header and registers a debug callback, so guest lines pass through a per-game filter. A daemon
 * thread adds memory lines tagged with the session counter. All writes go through one static
 * writer under one lock, and end() closes it and clears the marker; checkLastSession treats a
 * marker that was never cleared as a crashed session.
 */
package com.caltania.nyb;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.caltania.container.Container;
import com.caltania.core.AppUtils;
import com.caltania.core.Callback;
import com.caltania.core.EnvVars;
import com.caltania.core.ProcessHelper;
import com.caltania.nyb.core.NybGraphicsMode;
import com.caltania.nyb.core.NybLogFilter;
import com.caltania.nyb.core.NybMemStats;
import com.caltania.nyb.core.NybText;
import com.caltania.nyb.data.NybGameSource;

import id.nybelicro.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * NybelicRO: the game log. Every PLAY tap opens a new file in the logs
 * folder with a phone header; each game start adds a game header, the
 * guest's debug lines (passed through a noise filter) and a memory line
 * every 20 seconds. If the app dies with a session still open, the next
 * start appends a crash report to that file.
 */
public abstract class NybGameLog {
    /**
     * Set by openLocked to the file now being written; nothing clears it when the session closes.
     */
    private static File file;
    /**
     * Null whenever no session is open; every writing method checks it under lock and returns
     * quietly when it is null, and an IOException while writing closes it.
     */
    private static Writer writer;
    /**
     * Counts and drops noise lines; replaced in openLocked and again in begin, and set to null
     * together with the writer.
     */
    private static NybLogFilter filter;
    /**
     * Kept from the last launching or begin call; end falls back to it when it is given a null
     * context.
     */
    private static Context appContext;
    /**
     * Makes sure the default uncaught-exception handler is wrapped only once per process; it is
     * read and set outside lock.
     */
    private static boolean handlerInstalled;

    /**
     * PLAY tap time (System.currentTimeMillis), 0 once begin() has taken
     * the session over. begin() reuses a session opened less than five
     * minutes ago.
     */
    private static long launchedAt;
    /**
     * Together with the next two fields this describes the running memory watch; stopMemoryWatch
     * swaps all three to null under lock before it interrupts the thread and unregisters the
     * callbacks.
     */
    private static Thread memoryThread;
    private static ComponentCallbacks2 memoryCallbacks;
    private static Context memoryContext;

    /**
     * Increases on every open; a memory watch reporting for an older
     * session stands down.
     */
    private static int session;

    /**
     * The divider at the end of the game header.
     */
    private static final String divider = "------------------------------------------------------------------------------------------\n";

    /**
     * One shared instance, created lazily in begin, so removeDebugCallback removes exactly the
     * instance that was added earlier.
     */
    private static Callback callback;

    /**
     * Guards the writer, the filter, the session counter and the memory
     * watch fields.
     */
    private static final Object lock = new Object();

    /**
     * Public Downloads first, then the app's external files folder,
     * then the internal one: the first that can be written is used.
     */
    public static File getLogDir(Context context) {
        // A candidate counts only if it exists or can be created and is then writable; a null
        // external folder, for example with no mounted storage, is skipped.
        for (File dir : new File[]{
            new File(AppUtils.DIRECTORY_DOWNLOADS, "NybelicRO Android/logs"),
            context.getExternalFilesDir("logs"),
            new File(context.getFilesDir(), "logs")}) {
            try {
                if (dir == null) continue;
                if (dir.isDirectory() || dir.mkdirs()) {
                    if (dir.canWrite()) return dir;
                }
            } catch (RuntimeException e) {
                // Unwritable directory, try the next one.
            }
        }
        // When no candidate passes, the internal path is returned anyway, even if it could not be
        // created; opening a file there then throws, and launching or begin log the failure and
        // carry on.
        return new File(context.getFilesDir(), "logs");
    }

    /**
     * All log files from every log folder, newest first.
     */
    public static List<File> listLogs(Context context) {
        List<File> result = new ArrayList<>();
        // The set of absolute paths keeps a file from being listed twice when two candidate
        // folders resolve to the same place.
        Set<String> seen = new LinkedHashSet<>();
        for (File dir : new File[]{
            new File(AppUtils.DIRECTORY_DOWNLOADS, "NybelicRO Android/logs"),
            context.getExternalFilesDir("logs"),
            new File(context.getFilesDir(), "logs")}) {
            if (dir == null) continue;
            File[] files = null;
            try {
                // Only names in the pattern that openLocked creates are listed, so other files in
                // the folder are ignored.
                files = dir.listFiles((d, name) -> name.startsWith("nybelicro-") && name.endsWith(".txt"));
            } catch (RuntimeException e) {
                // Unreadable folder, skip it.
            }
            if (files == null) continue;
            for (File file : files) {
                if (seen.add(file.getAbsolutePath())) result.add(file);
            }
        }
        // Sorted by modification time, newest first, so index 0 is the file written most recently,
        // which can be an older session that just had a crash report appended.
        result.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return result;
    }

    /**
     * Newest log, or null.
     */
    public static File latestLog(Context context) {
        List<File> all = listLogs(context);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Keep the ten newest files in that folder.
     */
    private static void prune(File dir) {
        // Runs before the new file is created, so the folder can hold eleven logs afterwards; only
        // the chosen folder is pruned, and the other candidate folders are left alone.
        File[] old = dir.listFiles((d, name) -> name.startsWith("nybelicro-") && name.endsWith(".txt"));
        if (old == null || old.length <= 10) return;
        Arrays.sort(old, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        // Example: with 13 files sorted newest first, indexes 10 to 12 (the three oldest) are
        // deleted; a failed delete is ignored.
        for (int i = 10; i < old.length; i++) old[i].delete();
    }

    /**
     * The moment of PLAY, before the game screen is up: opens the file
     * with the phone header so it already holds what happens before
     * begin().
     */
    public static void launching(Context context) {
        try {
            // Falls back to the given context when it has no application context.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            SharedPreferences prefs = appContext.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE);
            // The previous game's memory watch and debug callback are detached first, so lines
            // from that game do not land in the new file.
            stopMemoryWatch();
            if (callback != null) ProcessHelper.removeDebugCallback(callback);
            synchronized (lock) {
                // Closing with a cause writes a closing line to the old file; openLocked then
                // increments session, so any memory watch from before stops at its next write.
                closeLocked("a new game session started");
                openLocked(appContext, prefs);
                writer.write(phoneHeader(appContext));
                writer.write("=== " + now() + " PLAY tapped, starting the game screen\n");
                writer.flush();
                // Set only after the header is flushed; begin compares the current time against
                // this stamp to decide whether to reuse the file.
                launchedAt = System.currentTimeMillis();
            }
            // Installed here as well, so a Java crash before begin still reaches the log.
            installCrashHandler();
        } catch (Throwable t) {
            Log.w("NybGameLog", "game log not opened at PLAY", t);
        }
    }

    /**
     * Starts the log for one game: sets the log environment, applies the
     * Box64 cache, writes the game header and hooks the guest's debug
     * lines. The detailed log is on when the player switched it on, and
     * automatically for the first two games of this version.
     */
    public static void begin(Activity activity, Container container, EnvVars env) {
        // With any input missing, nothing is logged and the environment is left as it is; the game
        // still starts.
        if (activity == null || container == null || env == null) return;
        try {
            // Only containers with a nybPreset extra are logged; for the others this returns
            // before any environment change.
            if (container.getExtra("nybPreset").isEmpty()) return;

            appContext = activity.getApplicationContext();
            SharedPreferences prefs = appContext.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE);
            // The counter defaults to 2 and is decremented on every begin while it is positive.
            // Example: stored 2 gives detailed and stores 1, stored 1 gives detailed and stores 0,
            // and from 0 on only fix_log_on switches detailed on.
            final int autoLeft = prefs.getInt("log_auto_detailed_left_105", 2);
            final boolean fixOn = prefs.getBoolean("fix_log_on", false);
            final boolean detailed = fixOn || autoLeft > 0;
            if (autoLeft > 0) {
                prefs.edit().putInt("log_auto_detailed_left_105", autoLeft - 1).apply();
            }

            // Edits env in place, so the changes reach whatever process the caller later starts
            // with this env.
            applyLogEnv(env, detailed);

            // Returns a description of the cache state, which is written into the game header's
            // cache line.
            String cacheState = NybBox64Cache.apply(appContext, env);

            String options = NybConfig.gameOptionsLine(NybGameSource.getGameDir(appContext));

            // Stop the previous memory watch before the file is touched.
            stopMemoryWatch();
            if (callback != null) ProcessHelper.removeDebugCallback(callback);

            synchronized (lock) {
                // The file from PLAY is reused only if launching left a writer open and its stamp
                // is under 300000 ms old. Example: begin 40 s after PLAY gives 40000 and reuses
                // the file. A launchedAt of 0 always fails this test, so a second begin opens a
                // new file.
                if (writer == null || System.currentTimeMillis() - launchedAt >= 300000) {
                    // No file from a recent PLAY tap to reuse: open a new one.
                    closeLocked("a new game session started");
                    openLocked(appContext, prefs);
                    writer.write(phoneHeader(appContext));
                }
                // Zero marks the PLAY file as taken over, so a later begin without a new PLAY tap
                // starts a fresh file.
                launchedAt = 0;
                // The filter counts belong to one game.
                filter = new NybLogFilter(3 * 1024 * 1024, 1024 * 1024);
                // The log mode text is "detailed" when the player switched it on, the automatic
                // note with the remaining count otherwise, or "light"; for example, a stored
                // counter of 2 shows "1 left", which matches the value stored above.
                writer.write(gameHeader(appContext, container, env, detailed
                    ? fixOn ? "detailed" : "detailed (automatic for the first 2 games of this version, " + Math.max(0, autoLeft - 1) + " left)"
                    : "light", options, cacheState));
                writer.flush();
            }
            if (callback == null) {
                callback = line -> guestLine((String) line);
            }
            // Added outside lock, because the callback takes lock itself for each line.
            ProcessHelper.addDebugCallback(callback);
            installCrashHandler();
            // Started last, after the header is flushed, so it captures the current session number
            // and its first memory line follows the header.
            startMemoryWatch(appContext);
        } catch (Throwable t) {
            // The log must never prevent the game from starting.
            Log.w("NybGameLog", "game log not started", t);
        }
    }

    /**
     * Callers hold lock and have already closed the previous writer, because this overwrites the
     * writer reference without closing it.
     */
    private static void openLocked(Context context, SharedPreferences prefs) throws FileNotFoundException {
        File dir = getLogDir(context);
        prune(dir);
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ENGLISH).format(new Date());
        file = new File(dir, "nybelicro-" + stamp + ".txt");
        // Opened without append, so the new file starts empty.
        writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        // The new number makes any memory watch or callback holding an older number stand down
        // when it next tries to write.
        session++;
        // A filter is set here as well, so the lines between launching and begin are filtered
        // before begin replaces it.
        filter = new NybLogFilter(3 * 1024 * 1024, 1024 * 1024);
        // If the app dies without closing, this is the marker that
        // makes the next start write a crash report (see
        // checkLastSession below).
        prefs.edit()
            .putString("log_open_session", file.getAbsolutePath())
            .putString("log_last_session", file.getAbsolutePath())
            .commit();
    }

    static void applyLogEnv(EnvVars env, boolean detailed) {
        // Read before any change, so the light-mode check below sees the value the environment
        // came with.
        String wineDebug = env.get("WINEDEBUG");
        if (detailed) {
            // Detailed mode overwrites WINEDEBUG even when the player set a value.
            env.put("WINEDEBUG", "-all,err+all,warn+module,+loaddll,+seh,+timestamp,+fps");
        } else {
            // Only replace an empty or fully silenced WINEDEBUG; a value
            // the player set is kept.
            if (wineDebug.isEmpty() || wineDebug.equals("-all")) {
                env.put("WINEDEBUG", "-all,err+all,+loaddll,+timestamp");
            }
        }
        // BOX64_LOG is set only when it is absent, while BOX64_NOBANNER is forced to 0 in both
        // modes.
        if (!env.has("BOX64_LOG")) env.put("BOX64_LOG", "1");
        env.put("BOX64_NOBANNER", "0");
        if (detailed) {
            env.put("BOX64_SHOWSEGV", "1");
            env.put("BOX64_DYNAREC_MISSING", "1");
        }
        // DXVK logging is raised to info only when the level is unset or none; a level chosen
        // elsewhere is kept together with its log path.
        if (env.get("DXVK_LOG_LEVEL").isEmpty() || env.get("DXVK_LOG_LEVEL").equals("none")) {
            env.put("DXVK_LOG_LEVEL", "info");
            // No separate DXVK log file.
            env.put("DXVK_LOG_PATH", "none");
        }
    }

    /**
     * Runs on whatever thread delivers debug output. The filter returns null for a line it drops,
     * and the flush after each kept line keeps the file current if the process dies.
     */
    private static void guestLine(String line) {
        synchronized (lock) {
            if (writer == null || filter == null) return;
            try {
                String out = filter.accept(line);
                if (out != null) {
                    writer.write(out);
                    writer.flush();
                }
            } catch (IOException e) {
                // A failed write closes the session without a closing line; later lines then see a
                // null writer and are dropped.
                closeLocked(null);
            }
        }
    }

    /**
     * An entry written by us between the guest lines.
     */
    public static void note(String line) {
        synchronized (lock) {
            // Notes sent before launching or after end are dropped without notice.
            if (writer == null) return;
            try {
                writer.write("=== " + now() + " " + line + "\n");
                writer.flush();
            } catch (IOException e) {
                closeLocked(null);
            }
        }
    }

    /**
     * True while a session has not been closed yet.
     */
    public static boolean isSessionOpen() {
        synchronized (lock) {
            return writer != null;
        }
    }

    /**
     * The exit line; statuses above 128 are shown with their signal number.
     */
    public static void guestExited(int status) {
        String meaning = "";
        // Example: status 139 is written with signal 11; statuses from 1 to 128 are written
        // without a signal.
        if (status > 128) meaning = " (signal " + (status - 128) + ")";
        note("the game process ended, exit status " + status + meaning);
    }

    /**
     * Ends the session with the given cause and clears the open-session
     * marker.
     */
    public static void end(Context context, String cause) {
        // Same order as launching: detach the watch and callback, close with a cause line, then
        // clear the marker so checkLastSession does not report this file.
        try {
            stopMemoryWatch();
            if (callback != null) ProcessHelper.removeDebugCallback(callback);
            synchronized (lock) {
                closeLocked(cause);
            }
            // A null context falls back to the context kept from launching or begin; with neither,
            // the marker stays and the next start reports a crash.
            Context clearContext = context != null ? context.getApplicationContext()
                : appContext;

            if (clearContext != null) {
                // commit, unlike apply, writes the removal before it returns, so a process death
                // right after end does not leave a stale marker.
                clearContext.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE)
                    .edit().remove("log_open_session").commit();
            }
        } catch (Throwable t) {
            Log.w("NybGameLog", "game log end", t);
        }
    }

    /**
     * Called with lock held. A null cause closes without a line, as after write errors. The
     * dropped-line count comes from the current filter, which begin replaced at game start, so it
     * counts only this game's lines.
     */
    private static void closeLocked(String cause) {
        if (writer == null) return;
        try {
            if (cause != null) {
                long cut = filter != null ? filter.getDroppedLines() : 0;
                writer.write("=== " + now() + " session closed: " + cause
                    + (cut > 0 ? " (" + cut + " noise lines left out)" : "") + "\n");
            }
            writer.close();
        } catch (IOException e) {
            // Best effort, a broken log must not affect anything else.
        }
        // Cleared even when close failed, so the session always counts as closed afterwards.
        writer = null;
        filter = null;
    }

    /**
     * The app's own Java crashes end up in the log too.
     */
    private static void installCrashHandler() {
        if (handlerInstalled) return;
        handlerInstalled = true;
        // The previous handler is captured once and always called after the note, so the normal
        // crash handling still runs.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // note takes lock; if the crashing thread already holds it, Java's reentrant
                // monitor still lets the write go through.
                note("APP CRASH (Java) in thread " + thread.getName() + ": " + Log.getStackTraceString(throwable));
            } catch (Throwable ignored) {
                // The log must never stand in the way of the crash.
            }
            if (previous != null) previous.uncaughtException(thread, throwable);
        });
    }

    /**
     * Writes a memory line every 20 seconds and Android's memory
     * warnings for the current session.
     */
    private static void startMemoryWatch(Context context) {
        try {
            // Any earlier watch is stopped first, so only one loop and one set of callbacks exist
            // at a time.
            stopMemoryWatch();
            Context watchContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
            final int gen;
            // The session number is read under lock; with no writer open there is nothing to
            // watch, so no thread or callback is created.
            synchronized (lock) {
                if (writer == null) return;
                gen = session;
            }
            // The callbacks carry the captured number, so warnings that arrive after a newer
            // session opens are discarded by noteFor.
            ComponentCallbacks2 cb = new ComponentCallbacks2() {
                @Override
                public void onTrimMemory(int level) {
                    noteFor(gen, "Android memory warning: " + NybMemStats.trimLevelName(level));
                }
                @Override
                public void onLowMemory() {
                    noteFor(gen, "Android memory warning: low memory (Android is closing background apps)");
                }
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                }
            };
            Thread thread = new Thread(() -> memoryLoop(watchContext, gen), "NybMemoryLog");
            // A daemon, so it never keeps the process alive; at the lowest priority it yields to
            // the other threads.
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            // Stored under lock so that stopMemoryWatch can later interrupt the thread and
            // unregister the callbacks.
            synchronized (lock) {
                memoryThread = thread;
                memoryCallbacks = cb;
                memoryContext = watchContext;
            }
            watchContext.registerComponentCallbacks(cb);
            thread.start();
        } catch (Throwable t) {
            Log.w("NybGameLog", "memory lines not started", t);
        }
    }

    /**
     * Stops the memory thread and unregisters the memory callbacks.
     */
    private static void stopMemoryWatch() {
        Thread thread;
        ComponentCallbacks2 cb;
        Context watchContext;
        // The fields are taken and cleared under lock, while interrupting and unregistering run
        // outside it.
        synchronized (lock) {
            thread = memoryThread;
            cb = memoryCallbacks;
            watchContext = memoryContext;
            memoryThread = null;
            memoryCallbacks = null;
            memoryContext = null;
        }
        try {
            // Interrupting wakes the thread from its 20 s sleep; the loop also ends on its own
            // once noteFor reports a closed or newer session.
            if (thread != null) thread.interrupt();
            if (cb != null && watchContext != null) {
                watchContext.unregisterComponentCallbacks(cb);
            }
        } catch (Throwable t) {
            Log.w("NybGameLog", "memory lines not stopped", t);
        }
    }

    /**
     * One memory line every 20 seconds until interrupted or the session
     * changes.
     */
    private static void memoryLoop(Context context, int gen) {
        // prev is kept across iterations and handed to NybMemStats.line together with the seconds
        // since the last line.
        HashMap<String, long[]> prev = new HashMap<>();
        long last = 0;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                long now = SystemClock.elapsedRealtime();
                // The first line gets 0; later lines get the real gap, about 20.0 after a 20000 ms
                // sleep. The gap is measured on the elapsed-realtime clock, so changes to the wall
                // clock do not affect it.
                double dt = last == 0 ? 0 : (now - last) / 1000.0;
                // False means the writer is gone or a newer session started, so the thread ends
                // without being interrupted.
                if (!noteFor(gen, memoryLine(context, prev, dt))) return;
                Thread.sleep(20000);
                last = now;
            }
        } catch (InterruptedException e) {
            // stopMemoryWatch interrupted the thread.
        } catch (Throwable t) {
            Log.w("NybGameLog", "memory lines stopped", t);
        }
    }

    /**
     * One memory line from ActivityManager, /proc/meminfo and the app's
     * processes in /proc.
     */
    static String memoryLine(Context context, Map<String, long[]> prev, double dtSeconds) {
        // Boxed so that a failed query passes null (unknown) instead of false.
        Boolean lowMemory = null;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            lowMemory = mi.lowMemory;
        } catch (RuntimeException e) {
            // The low memory flag stays unknown.
        }
        long clkTck;
        try {
            // Clock ticks per second, passed on to NybMemStats.line; 100 is used when sysconf
            // fails.
            clkTck = Os.sysconf(OsConstants._SC_CLK_TCK);
        } catch (Throwable t) {
            clkTck = 100;
        }
        // Scans /proc with the app's own pid, page size and uid; the result is a raw List as
        // returned by scan.
        List procs = NybMemStats.scan(
            new File("/proc"), android.os.Process.myPid(), NybSetup.pageSize(),
            android.os.Process.myUid());
        return NybMemStats.line(NybMemStats.readText(new File("/proc/meminfo"), 8192),
            procs, prev, dtSeconds, clkTck, lowMemory);
    }

    /**
     * Works like note but is bound to a session number. It writes nothing and returns false when
     * no writer is open or the session changed, and both the loop and the memory callbacks use
     * that result to stand down.
     */
    private static boolean noteFor(int gen, String text) {
        synchronized (lock) {
            if (writer == null || session != gen) return false;
            try {
                writer.write("=== " + now() + " " + text + "\n");
                writer.flush();
            } catch (IOException e) {
                closeLocked(null);
                return false;
            }
        }
        return true;
    }

    /**
     * Header, written only when a fresh log file is opened.
     */
    private static String phoneHeader(Context context) {
        StringBuilder sb = new StringBuilder();
        SharedPreferences prefs = context.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE);
        sb.append("NybelicRO game log (send this file to a GM)\n");
        sb.append("time      ").append(now()).append('\n');
        // The version name and code are fixed literals here.
        sb.append("app       NybelicRO ").append("1.0.5")
            .append(" (").append(105).append(")\n");
        sb.append("phone     ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append(" (").append(Build.DEVICE).append(")\n");
        sb.append("android   ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT)
            .append("), kernel ").append(System.getProperty("os.version")).append('\n');
        // The SoC fields exist from Android 12 on.
        String chip = Build.HARDWARE + " / " + Build.BOARD;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            chip += " / " + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL;
        }
        sb.append("chip      ").append(chip).append('\n');
        sb.append("cpu       ").append(cpuSummary()).append('\n');
        // The GPU name comes from preferences and shows "?" when it was never stored.
        sb.append("gpu       ").append(prefs.getString("gpu_name", "?")).append('\n');
        sb.append("memory    ").append(memorySummary(context)).append('\n');
        sb.append("page      ").append(NybSetup.pageSize()).append(" bytes\n");
        // An empty normalized value means no graphics choice is stored.
        String mode = NybGraphicsMode.normalize(prefs.getString("graphics_mode", ""));
        sb.append("mode      ").append(mode.isEmpty() ? "none stored (GPU default)"
            : NybGraphicsMode.label(mode) + " (stored choice)").append('\n');
        return sb.toString();
    }

    /**
     * Section of the running game: graphics, memory profile, options,
     * Box64 and the log related environment.
     */
    private static String gameHeader(Context context, Container container, EnvVars env, String mode, String options, String box64cache) {
        StringBuilder sb = new StringBuilder();
        SharedPreferences prefs = context.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE);
        // Derived from the container's driver, wrapper and environment variables, not from the
        // stored preference shown in the phone header.
        String graphics = NybGraphicsMode.modeOf(container.getGraphicsDriver(),
            container.getDXWrapper(), container.getEnvVars());
        sb.append("=== ").append(now()).append(" starting the game\n");
        sb.append("graphics  ").append(NybGraphicsMode.label(graphics)).append(" | driver ").append(container.getGraphicsDriver())
            .append(" | wrapper ").append(container.getDXWrapper()).append(" (").append(container.getExtra("dxwrapper")).append(")\n");
        // The suffix only checks whether low_memory_choice exists in preferences, to tell the
        // player's choice from the automatic one.
        boolean low = NybConfig.isLowMemory(context);
        sb.append("low mem   ").append(low ? "on" : "off")
            .append(prefs.contains("low_memory_choice") ? " (player's choice)" : " (automatic by phone memory)")
            .append(low ? ": game textures half size, sprites half height, WineD3D video memory 512 MB" : "")
            .append('\n');
        sb.append("options   ").append(options).append('\n');
        sb.append("box64     preset ").append(container.getBox64Preset())
            .append(" | audio ").append(container.getAudioDriver()).append(" | screen ").append(container.getScreenSize()).append('\n');
        sb.append("cache     Box64 translation cache ").append(box64cache).append('\n');
        sb.append("log       ").append(mode).append('\n');
        sb.append("env       ").append(filteredEnv(env)).append('\n');
        sb.append(divider);
        return sb.toString();
    }

    private static String filteredEnv(EnvVars env) {
        StringBuilder sb = new StringBuilder();
        for (String entry : env.toStringArray()) {
            String key = entry.contains("=") ? entry.substring(0, entry.indexOf('=')) : entry;
            // Only keys with these prefixes, plus mesa_glthread, are kept, joined by single
            // spaces; an entry without "=" is matched by its whole text.
            if (key.startsWith("WINE") || key.startsWith("BOX64") || key.startsWith("DXVK")
                || key.startsWith("MESA") || key.startsWith("GALLIUM") || key.startsWith("VIRGL")
                || key.startsWith("TU_") || key.startsWith("ZINK") || key.startsWith("GLADIO")
                || key.equals("mesa_glthread")) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(entry);
            }
        }
        return sb.toString();
    }

    /**
     * Which cores does the phone have, and can they do LSE atomics.
     */
    static String cpuSummary() {
        // "?" stays when no Features line is read. Only the first Features line is used, while the
        // CPU part values of all cores are collected once each, in the order they are seen.
        String features = "?";
        String hardware = "";
        Set<String> parts = new LinkedHashSet<>();
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = r.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.equals("Features") && features.equals("?")) features = value;
                else if (key.equals("CPU part")) parts.add(value);
                else if (key.equals("Hardware")) hardware = value;
            }
        } catch (IOException | RuntimeException e) {
            // Fields that could not be read keep their defaults.
        }
        // LSE is judged by the "atomics" flag; for example, a Features value of "fp asimd atomics"
        // gives yes.
        String lse = features.contains("atomics") ? "yes" : "NO (ARMv8.0)";
        return Runtime.getRuntime().availableProcessors() + " cores, parts " + parts
            + (hardware.isEmpty() ? "" : ", " + hardware)
            + ", LSE atomics " + lse + ", features: " + features;
    }

    private static String memorySummary(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return "total " + NybText.size(mi.totalMem) + ", available " + NybText.size(mi.availMem)
                + (mi.lowMemory ? " (LOW)" : "");
        } catch (RuntimeException e) {
            return "?";
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date());
    }

    /**
     * If the last session was left open, the app died during a game:
     * appends a crash report (exit reasons and logcat) to that file,
     * empties the Box64 cache and marks the crash as pending.
     */
    public static boolean checkLastSession(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE);
            String path = prefs.getString("log_open_session", "");
            if (path.isEmpty()) return false;
            // The marker is removed before the report is written, so a failure while writing does
            // not repeat the report on the next start.
            prefs.edit().remove("log_open_session").apply();
            File crashed = new File(path);
            // A marker that points to a deleted file only clears the marker.
            if (!crashed.isFile()) return false;
            // The cache is emptied before writing, and the number of files removed goes into the
            // report.
            int clearedCaches = NybBox64Cache.clear(context);
            // Opened in append mode, so the crashed session's lines stay above the report.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(crashed, true), StandardCharsets.UTF_8)) {
                w.write("\n=== " + now()
                    + " The app was closed while the game was running (crash, or Android closed it).\n");
                if (clearedCaches > 0) {
                    w.write("=== Box64 translation cache emptied (" + clearedCaches + " files), the next start builds it again\n");
                }
                w.write(exitReasons(context));
                w.write("=== app logcat (this app only) ===\n");
                w.write(logcat());
                w.write("=== end of report ===\n");
            }
            // Only once the report is complete.
            prefs.edit().putBoolean("log_crash_pending", true).apply();
            return true;
        } catch (Throwable t) {
            Log.w("NybGameLog", "checkLastSession", t);
            return false;
        }
    }

    /**
     * The app's last exits as Android recorded them: reason, status,
     * importance and memory footprint.
     */
    private static String exitReasons(Context context) {
        // ApplicationExitInfo exists only from API 30, so older systems get a one-line note
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "exit reasons: not available before Android 11\n";
        }
        StringBuilder sb = new StringBuilder("exit reasons (newest first):\n");
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // At most five records for this package; pid 0 asks for all of the app's processes.
            for (ApplicationExitInfo info : am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 5)) {
                sb.append("  ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                        .format(new Date(info.getTimestamp())))
                    .append(" reason ").append(reasonName(info.getReason()))
                    .append(" status ").append(info.getStatus())
                    .append(" importance ").append(info.getImportance())
                    .append(" pss ").append(info.getPss() / 1024).append(" MB")
                    .append(" rss ").append(info.getRss() / 1024).append(" MB")
                    .append(info.getDescription() != null ? " : " + info.getDescription() : "")
                    .append('\n');
            }
        } catch (Throwable t) {
            // After any failure the heading is still returned, followed by the exception's class
            // name.
            sb.append("  (could not read: ").append(t.getClass().getSimpleName()).append(")\n");
        }
        return sb.toString();
    }

    static String reasonName(int reason) {
        // Indexed by the reason constant, so the order has to follow ApplicationExitInfo's
        // numbering. Values outside the array print as plain numbers: 3 prints LOW_MEMORY, 99
        // prints 99.
        String[] names = {
            "UNKNOWN", "EXIT_SELF", "SIGNALED", "LOW_MEMORY", "CRASH", "CRASH_NATIVE",
            "ANR", "INITIALIZATION_FAILURE", "PERMISSION_CHANGE", "EXCESSIVE_RESOURCE_USAGE",
            "USER_REQUESTED", "USER_STOPPED", "DEPENDENCY_DIED", "OTHER", "FREEZER",
            "PACKAGE_STATE_CHANGE", "PACKAGE_UPDATED"
        };
        return reason >= 0 && reason < names.length ? names[reason] : String.valueOf(reason);
    }

    /**
     * The last 4000 logcat lines, read for at most six seconds and cut at
     * about a million characters.
     */
    private static String logcat() {
        // Synchronized: the reader thread may still be appending when the join below times out.
        StringBuffer sb = new StringBuffer();
        Process p = null;
        try {
            // -d dumps and exits, -t 4000 keeps the last 4000 lines, and -b selects the main,
            // system and crash buffers; stderr is merged, so logcat's own errors appear in the
            // text.
            p = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", "4000",
                    "-b", "main,system,crash")
                .redirectErrorStream(true).start();
            InputStream in = p.getInputStream();
            // Reading on a separate thread lets join limit the wait to 6000 ms even when logcat
            // stalls.
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    // The length is checked before each line, so the text can pass 1,000,000
                    // characters by at most one line.
                    while (sb.length() < 1_000_000 && (line = r.readLine()) != null) {
                        sb.append(line).append('\n');
                    }
                } catch (IOException ignored) {
                }
            }, "NybLogcat");
            reader.start();
            reader.join(6000);
        } catch (IOException | InterruptedException | RuntimeException e) {
            sb.append("(logcat not available: ").append(e.getClass().getSimpleName()).append(")\n");
        } finally {
            // The logcat process is always destroyed, whether it finished or the wait timed out.
            if (p != null) p.destroy();
        }
        return sb.toString();
    }

    /**
     * Shares a copy of the newest log through the app's FileProvider.
     */
    public static boolean share(Activity activity) {
        // latestLog picks the newest file by modification time across all log folders.
        File log = latestLog(activity);
        if (log == null) {
            Toast.makeText(activity, R.string.nyb_log_none, Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            // The share folder is emptied first, so it only ever holds the one copy.
            File shareDir = new File(activity.getFilesDir(), "nyb_share");
            if (!shareDir.isDirectory()) shareDir.mkdirs();
            File[] old = shareDir.listFiles();
            if (old != null) for (File f : old) f.delete();
            // A copy is shared instead of the live file, so the shared content does not change
            // while the game keeps writing.
            File copy = new File(shareDir, log.getName());
            try (
                InputStream in = new FileInputStream(log);
                OutputStream out = new FileOutputStream(copy)
            ) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            Uri uri = FileProvider.getUriForFile(activity, "id.nybelicro.FileProvider", copy);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT, "NybelicRO log " + log.getName());
            send.putExtra(Intent.EXTRA_TEXT, "NybelicRO 1.0.5 log, "
                + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            // ClipData with the same URI lets the read grant below reach the app picked in the
            // chooser.
            send.setClipData(ClipData.newRawUri(log.getName(), uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.nyb_log_share_title)));
            // Shared: no pending crash report anymore.
            activity.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE)
                .edit().putBoolean("log_crash_pending", false).apply();
            return true;
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers IllegalArgumentException from
            // FileProvider.getUriForFile.
            Log.w("NybGameLog", "share", e);
            // The failure toast shows the original log's path.
            Toast.makeText(activity,
                activity.getString(R.string.nyb_log_share_failed, log.getAbsolutePath()),
                Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
