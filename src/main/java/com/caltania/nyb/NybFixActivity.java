/*
 * Shows one row per common fix and runs or toggles that fix when the row is tapped. refresh
 * gathers the container, game folder, GPU, memory and log state on a single background executor
 * into a Snapshot, then posts it to the main thread, where build redraws every row. refresh runs
 * on each resume and again after each change through done. Each row carries a string key that
 * onSwitch dispatches on. Changes to the container or game files are refused while a game runs and
 * are carried out on the executor, after which done shows a toast and redraws. Fix choices live in
 * the setup preferences; picture-in-picture and the log settings live in the default preferences.
 */
package com.caltania.nyb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.caltania.XServerDisplayActivity;
import com.caltania.container.Container;
import com.caltania.nyb.core.NybGraphicsMode;
import com.caltania.nyb.data.NybDownloadService;
import com.caltania.nyb.data.NybGameSource;

import id.nybelicro.R;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * The helper for "I have a problem": one page with the common fixes, so they
 * need not be searched for in the menus. Each row shows the current state and
 * toggles or runs its fix when tapped.
 */
public class NybFixActivity extends AppCompatActivity {

    /** Everything the page shows, read once in the background. */
    private static final class Snapshot {
        /**
         * Null when no container matches the setup's id; build then shows a text-only notice and
         * only the rows that do not need a container.
         */
        Container container;
        /**
         * Holds the graphics mode key used both for the row label and for the "vulkan" test that
         * decides whether the driver row appears.
         */
        String mode = "";
        boolean adreno;
        boolean lowMemory;
        boolean lowMemoryAuto;   // the choice was not made yet (auto-detected)
        /**
         * Null when no game folder is known, which hides the window and check-files rows.
         */
        File gameDir;
        boolean fullscreen;
        boolean hasLog;          // a game log exists
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    // Container lookups read from storage, so they run off the main thread.
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The parent that addRow fills; build empties it first every time.
     */
    private LinearLayout rows;
    private NybSetup setup;
    /**
     * Holds the fix_* keys, low_memory_choice and fullscreen, while defaultPrefs holds
     * nyb_auto_pip and the log settings that toggleLog puts back.
     */
    private SharedPreferences setupPrefs;
    private SharedPreferences defaultPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nyb_fix_activity);
        rows =  findViewById(R.id.nyb_fix_rows);
        setup = new NybSetup(this);
        setupPrefs = setup.getPrefs();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made on other screens, such as advanced
        // settings, when the user returns here.
        refresh();
    }

    @Override
    protected void onDestroy() {
        io.shutdown();
        super.onDestroy();
    }

    /** Reads every container value off the main thread, then draws the rows. */
    private void refresh() {
        Context appContext = getApplicationContext();
        // The container id is read on the main thread before the task is queued.
        int containerId = setup.getContainerId();
        io.execute(() -> {
            Snapshot snapshot = new Snapshot();
            snapshot.container = NybConfig.findContainer(appContext, containerId);
            snapshot.gameDir = NybGameSource.getGameDir(appContext);
            // The option file decides the fullscreen state; the stored fullscreen preference
            // (default true) is only passed in as the fallback.
            snapshot.fullscreen = NybConfig.isOptionInfoFullscreen(snapshot.gameDir,
                setupPrefs.getBoolean("fullscreen", true));
            // Adreno is assumed when the second entry of detectGpu's result starts with "turnip".
            snapshot.adreno = NybSetup.detectGpu(appContext)[1].startsWith("turnip");
            // If no container has been made yet, fall back to this GPU's own
            // saved graphics mode.
            snapshot.mode = snapshot.container != null
                ? NybGraphicsMode.modeOf(snapshot.container.getGraphicsDriver(),
                snapshot.container.getDXWrapper(), snapshot.container.getEnvVars())
                : NybConfig.storedGraphicsMode(appContext, snapshot.adreno);
            snapshot.lowMemory = NybConfig.isLowMemory(appContext);
            snapshot.lowMemoryAuto =
                !setupPrefs.contains("low_memory_choice");
            snapshot.hasLog = NybGameLog.latestLog(appContext) != null;
            // The snapshot is drawn only if the page is not closing by the time the post runs.
            ui.post(() -> { if (!isFinishing()) build(snapshot); });
        });
    }

    /** Draws every row that applies to this phone. */
    private void build(Snapshot snapshot) {
        // Rows are rebuilt from scratch on each call rather than updated in place.
        rows.removeAllViews();
        Container container = snapshot.container;
        if (container == null) {
            // The empty key makes this a plain notice row that cannot be tapped.
            addRow("", getString(R.string.nyb_fix_problem),
                getString(R.string.nyb_fix_no_container));
        }
        if (container != null) {
            // The graphics mode row comes before the driver row it belongs to.
            addRow("graphics_mode", getString(R.string.nyb_fix_graphics_mode),
                getString(R.string.nyb_fix_graphics_mode_state,
                    NybGraphicsMode.label(snapshot.mode)));
            boolean stability = "STABILITY".equals(container.getBox64Preset());
            // The preset saved before STABILITY was switched on, which toggling later passes back;
            // it defaults to PERFORMANCE.
            String previousPreset = presetName(
                setupPrefs.getString("fix_prev_box64_preset", "PERFORMANCE"));
            // With STABILITY active the row names the saved preset; otherwise it names the current
            // one, e.g. "Performance".
            addRow("game_closes", getString(R.string.nyb_fix_game_closes),
                stability
                    ? getString(R.string.nyb_fix_game_closes_on, previousPreset)
                    : getString(R.string.nyb_fix_game_closes_off, presetName(container.getBox64Preset())));
            boolean sound = "pulseaudio".equals(container.getAudioDriver());
            addRow("sound", getString(R.string.nyb_fix_sound),
                getString(sound ? R.string.nyb_fix_sound_on : R.string.nyb_fix_sound_off));
            // The Turnip/Vortek choice is shown only on Adreno in Vulkan mode.
            if (snapshot.adreno && "vulkan".equals(snapshot.mode)) {
                // A null driver counts as not Turnip, so the row shows the Vortek wording.
                boolean turnip = container.getGraphicsDriver() != null
                    && container.getGraphicsDriver().startsWith("turnip");
                addRow("graphics_driver", getString(R.string.nyb_fix_driver),
                    getString(turnip ? R.string.nyb_fix_driver_turnip : R.string.nyb_fix_driver_vortek));
            }
            // There are four wordings: on or off, each in a detected ("auto") or a chosen form.
            addRow("low_memory", getString(R.string.nyb_fix_low_memory),
                getString(snapshot.lowMemory
                    ? (snapshot.lowMemoryAuto ? R.string.nyb_fix_low_memory_on_auto : R.string.nyb_fix_low_memory_on)
                    : (snapshot.lowMemoryAuto ? R.string.nyb_fix_low_memory_off_auto : R.string.nyb_fix_low_memory_off)));
        }
        // The window and check-files rows both need a known game folder.
        if (snapshot.gameDir != null) {
            addRow("window_mode", getString(R.string.nyb_fix_window),
                getString(snapshot.fullscreen ? R.string.nyb_fix_window_full : R.string.nyb_fix_window_window));
            addRow("check_files", getString(R.string.nyb_fix_check_files),
                getString(R.string.nyb_fix_check_files_body));
        }
        addRow("repair_setup", getString(R.string.nyb_fix_repair),
            getString(R.string.nyb_fix_repair_body));
        // Picture-in-picture counts as on when the preference was never set, while log collection
        // below counts as off.
        boolean autoPip = defaultPrefs.getBoolean("nyb_auto_pip", true);
        addRow("auto_pip", getString(R.string.nyb_fix_pip),
            getString(autoPip ? R.string.nyb_fix_pip_on : R.string.nyb_fix_pip_off));
        addRow("share_log", getString(R.string.nyb_fix_share_log),
            getString(snapshot.hasLog
                ? R.string.nyb_fix_share_log_body : R.string.nyb_log_none));
        boolean logOn = setupPrefs.getBoolean("fix_log_on", false);
        addRow("collect_log", getString(R.string.nyb_fix_log),
            getString(logOn ? R.string.nyb_fix_log_on : R.string.nyb_fix_log_off));
        addRow("advanced", getString(R.string.nyb_advanced),
            getString(R.string.nyb_fix_advanced_body));
        addRow("help", getString(R.string.nyb_help),
            getString(R.string.nyb_help_whatsapp));
    }

    /**
     * Turns a preset key into a display name: null or empty becomes PERFORMANCE, then the value is
     * lowercased and its first letter raised, e.g. "STABILITY" becomes "Stability"; because value
     * is never empty, charAt(0) cannot fail.
     */
    private static String presetName(String preset) {
        String value = preset == null || preset.isEmpty()
            ? "PERFORMANCE" : preset;
        String lower = value.toLowerCase(Locale.ENGLISH);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /** Adds one fix row. An empty tag means text only: it cannot be tapped. */
    private void addRow(String key, String title, String state) {
        // Inflating against rows without attaching gives the row layout params from its parent,
        // while addView below does the attaching.
        View row = LayoutInflater.from(this)
            .inflate(R.layout.nyb_fix_row, rows, false);
        ((TextView) row.findViewById(R.id.nyb_fix_row_title)).setText(title);
        ((TextView) row.findViewById(R.id.nyb_fix_row_state)).setText(state);
        // The key is also stored as the view's tag.
        row.setTag(key);
        // Text-only rows are made unclickable; every other row sends its key to onSwitch.
        if (key.isEmpty()) row.setClickable(false);
        else row.setOnClickListener(view -> onSwitch(key));
        rows.addView(row);
    }

    /** While a game is running, shows a notice and returns true. */
    private boolean refuseWhileGameRuns() {
        // Returns false when no game is running, which lets the caller go ahead.
        if (!XServerDisplayActivity.isNybGameRunning()) return false;
        Toast.makeText(this, R.string.nyb_close_game_first, Toast.LENGTH_LONG).show();
        return true;
    }

    private void onSwitch(String key) {
        Context appContext = getApplicationContext();
        switch (key) {
            case "graphics_mode":
                // The chooser receives refresh as its callback so it can have the rows redrawn.
                NybGraphicsChooser.show(this, this::refresh);
                break;
            case "game_closes":
                if (refuseWhileGameRuns()) return;
                toggleContainerSwitch(appContext, key);
                break;
            case "sound":
            case "black_screen":
            case "graphics_driver":
                if (refuseWhileGameRuns()) return;
                toggleContainerSwitch(appContext, key);
                break;
            case "low_memory": {
                if (refuseWhileGameRuns()) return;
                // Whatever it showed is now a deliberate choice.
                boolean now = !NybConfig.isLowMemory(appContext);
                setupPrefs.edit().putBoolean(
                    "low_memory_choice", now).apply();
                // The container is looked up again in the background and its graphics mode
                // re-applied with the new low-memory flag; when the container has no mode, the
                // GPU's saved mode is used instead.
                int containerId = setup.getContainerId();
                io.execute(() -> {
                    Container container = NybConfig.findContainer(appContext, containerId);
                    if (container != null) {
                        boolean adreno = NybSetup.isAdreno(appContext);
                        String mode = NybGraphicsMode.modeOf(
                            container.getGraphicsDriver(),
                            container.getDXWrapper(),
                            container.getEnvVars());
                        // With no mode on the container, use this GPU's own
                        // saved pick.
                        if (mode.isEmpty()) {
                            mode = NybConfig.storedGraphicsMode(appContext, adreno);
                        }
                        NybConfig.applyGraphicsMode(appContext, container, mode, adreno, now);
                    }
                    // done gets whether a container was found, so a missing container shows the
                    // no-container toast.
                    boolean found = container != null;
                    ui.post(() -> done(found));
                });
                break;
            }
            case "window_mode": {
                if (refuseWhileGameRuns()) return;
                io.execute(() -> {
                    File gameDir = NybGameSource.getGameDir(appContext);
                    // Uses the same fallback as refresh: the option file decides, and the stored
                    // preference (default true) only fills in.
                    boolean current = NybConfig.isOptionInfoFullscreen(gameDir,
                        setupPrefs.getBoolean("fullscreen", true));
                    boolean now = !current;
                    boolean saved = NybConfig.installOptionInfo(
                        appContext, gameDir, now, true);
                    // Keep the stored choice in step with the file.
                    if (saved) setupPrefs.edit().putBoolean("fullscreen", now).apply();
                    // A failed save also reaches done as false and shows the no-container wording.
                    ui.post(() -> done(saved));
                });
                break;
            }
            case "check_files":
                if (refuseWhileGameRuns()) return;
                // Checked on the main thread before anything starts; without a game folder only a
                // toast shows.
                if (NybGameSource.getGameDir(appContext) == null) {
                    Toast.makeText(this, R.string.nyb_fix_no_container, Toast.LENGTH_LONG).show();
                    return;
                }
                // The check starts as a service, the setup flow moves back to its GAME step, and
                // the page closes.
                NybDownloadService.startCheck(appContext, false);
                setup.restartFrom(NybSetup.State.GAME);
                finish();
                break;
            case "repair_setup":
                if (refuseWhileGameRuns()) return;
                // Also empty the Box64 cache.
                io.execute(() -> NybBox64Cache.clear(appContext));
                // Repair and finish go ahead at once without waiting for the cache clear.
                setup.repair();
                finish();
                break;
            case "advanced":
                NybLauncherActivity.openAdvancedSettings(this, null);
                break;
            case "auto_pip": {
                // Only a preference, so this works even while a game runs.
                boolean current = defaultPrefs.getBoolean("nyb_auto_pip", true);
                defaultPrefs.edit().putBoolean("nyb_auto_pip", !current).apply();
                refresh();
                break;
            }
            case "share_log":
                // Works even while the game runs.
                NybGameLog.share(this);
                break;
            case "collect_log":
                // toggleLog only writes preferences, so it runs on the main thread without the
                // running-game check.
                toggleLog();
                refresh();
                break;
            case "help":
                NybLauncherActivity.showHelp(this);
                break;
        }
    }

    /**
     * Flips one container setting (preset, sound, driver or DX wrapper) in the
     * background, since containers are read from storage.
     */
    private void toggleContainerSwitch(Context appContext, String key) {
        // The id is read on the main thread; the lookup and the change itself run on the executor.
        int containerId = setup.getContainerId();
        io.execute(() -> {
            Container container = NybConfig.findContainer(appContext, containerId);
            if (container != null) {
                switch (key) {
                    case "game_closes":
                        // A preset other than STABILITY is saved before it is passed to
                        // toggleBox64Preset; when STABILITY is active, the saved preset (default
                        // PERFORMANCE) is passed instead, so the earlier choice is what the helper
                        // receives.
                        String preset = container.getBox64Preset();
                        if (!"STABILITY".equals(preset)) {
                            setupPrefs.edit().putString(
                                "fix_prev_box64_preset", preset).apply();
                            NybConfig.toggleBox64Preset(container, preset);
                        } else {
                            NybConfig.toggleBox64Preset(container,
                                setupPrefs.getString(
                                    "fix_prev_box64_preset", "PERFORMANCE"));
                        }
                        break;
                    case "sound":
                        NybConfig.toggleAudioDriver(container);
                        break;
                    case "graphics_driver":
                        NybConfig.toggleGraphicsDriver(appContext, container);
                        break;
                    case "black_screen":
                        NybConfig.toggleDxWrapper(container);
                        break;
                }
            }
            // A missing container reaches done as false and shows the no-container toast.
            boolean found = container != null;
            ui.post(() -> done(found));
        });
    }

    /**
     * Saved log settings that "Collect a log" puts back when it is turned off.
     */
    private static final String KEY_PREV_WINE_DEBUG = "fix_prev_wine_debug";
    /**
     * These three keys are always removed together when collecting is turned off.
     */
    private static final String KEY_PREV_BOX64_LOGS = "fix_prev_box64_logs";
    private static final String KEY_PREV_SAVE_LOGS = "fix_prev_save_logs";

    private void toggleLog() {
        // Turning collection on only sets the flag; turning it off restores the saved settings.
        boolean on = setupPrefs.getBoolean("fix_log_on", false);
        if (!on) {
            // Only the choice is stored here.
            setupPrefs.edit().putBoolean("fix_log_on", true).apply();
        } else {
            // Put back the player's previous log settings if they were saved,
            // then forget them.
            if (setupPrefs.contains(KEY_PREV_WINE_DEBUG)) {
                // The wine-debug key stands for the whole saved set: all three are restored only
                // when it is present, with false, 0 and false used for any missing one.
                defaultPrefs.edit()
                    .putBoolean("enable_wine_debug",
                        setupPrefs.getBoolean(KEY_PREV_WINE_DEBUG, false))
                    .putInt("box64_logs", setupPrefs.getInt(KEY_PREV_BOX64_LOGS, 0))
                    .putBoolean("save_logs_to_file", setupPrefs.getBoolean(KEY_PREV_SAVE_LOGS, false))
                    .apply();
            }
            // The flag and the saved values are cleared in one edit, so a later turn-off finds
            // nothing to restore until new values are saved.
            setupPrefs.edit().putBoolean("fix_log_on", false)
                .remove(KEY_PREV_WINE_DEBUG).remove(KEY_PREV_BOX64_LOGS).remove(KEY_PREV_SAVE_LOGS)
                .apply();
        }
    }

    private void done(boolean ok) {
        // A result that arrives after the page began closing is dropped.
        if (isFinishing()) return;
        // Every failure uses the no-container wording, whatever the cause.
        Toast.makeText(this, ok ? R.string.nyb_fix_done : R.string.nyb_fix_no_container,
            Toast.LENGTH_SHORT).show();
        refresh();
    }
}
