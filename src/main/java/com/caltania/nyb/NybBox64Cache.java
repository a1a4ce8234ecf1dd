/*
 * Enables Box64's translated-code disk cache for a game by writing three environment variables
 * that point it at a folder under the container's home directory. Before that, apply compares a
 * version number stored in the nyb_setup preferences with CACHE_APP_VERSION and empties the folder
 * once when they differ. clear offers the same emptying on demand. Both catch every Throwable, so
 * a failure only yields an "off" line or a zero count.
 */
package com.caltania.nyb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.caltania.core.EnvVars;
import com.caltania.nyb.core.NybMemStats;
import com.caltania.xenvironment.RootFS;

import java.io.File;

/**
 * Box64 dynarec disk cache.
 *
 * Turns on Box64's DYNACACHE, which saves translated code to a folder inside
 * the container so later sessions can reuse it.
 *
 * Every step is guarded so a cache problem can never block a game launch — it
 * just returns an "off" line for the startup log.
 */
public abstract class NybBox64Cache {
    private static final String TAG = "NybBox64Cache";

    /**
     * App version the cache folder was last emptied for. When the stored value
     * differs, the folder is emptied once and the new value is stored.
     */
    private static final int CACHE_APP_VERSION = 105;

    /** The cache folder inside the container. */
    public static File folder(Context context) {
        return new File(RootFS.find(context).getRootDir(), "/home/xuser/.cache/box64-nyb");
    }

    /**
     * Turn the cache on for this game process and say what happened in one line
     * (for the startup log). A folder that cannot be made or any error returns
     * an "off" line instead. Empties the cache folder the first time a new app
     * version runs.
     */
    public static String apply(Context context, EnvVars envVars) {
        try {
            File dir = folder(context);
            SharedPreferences prefs =
                context.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE);
            String emptied = "";
            // A missing key reads as 0, so a fresh install also takes this path; the number is
            // stored even when nothing was removed, so the emptying runs once per change of the
            // constant.
            if (prefs.getInt("box64_cache_app_version", 0) != CACHE_APP_VERSION) {
                int removed = clearFiles(dir);
                // The note is added only when files were actually deleted.
                if (removed > 0) emptied = " (emptied: new app version)";
                prefs.edit().putInt("box64_cache_app_version",
                    CACHE_APP_VERSION).apply();
            }
            // Clearing runs before the folder is made, so on a first run clearFiles finds no
            // folder and removes nothing.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return "off (the folder could not be made)";
            }
            envVars.put("BOX64_DYNACACHE", "1");
            envVars.put("BOX64_DYNACACHE_FOLDER", dir.getAbsolutePath());
            // Safety cap on the cache.
            envVars.put("BOX64_DYNACACHE_LIMIT", "256");
            // The result reads as "on, " followed by the folder summary, plus the emptied note
            // when it applies.
            return "on, " + NybMemStats.folderSummary(dir) + emptied;
        } catch (Throwable t) {
            Log.w(TAG, "apply", t);
            // The line names only the exception class, e.g. "off (SecurityException)"; the full
            // trace goes to the log.
            return "off (" + t.getClass().getSimpleName() + ")";
        }
    }

    /** Empty the cache folder. Returns how many files were removed. */
    public static int clear(Context context) {
        try {
            return clearFiles(folder(context));
        } catch (Throwable t) {
            Log.w(TAG, "clear", t);
            return 0;
        }
    }

    /** Remove plain files only, see clear(). Returns how many were removed. */
    private static int clearFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return 0; // folder does not exist yet — nothing to clear
        int removed = 0;
        for (File file : files) {
            // Only plain files are deleted, so subfolders and their contents remain; a file that
            // fails to delete is not counted.
            if (file.isFile() && file.delete()) removed++;
        }
        return removed;
    }
}
