/*
 * Runs a one-time setup sweep for the game on a background worker thread. Each State constant,
 * from the device check through the storage permission, system files, game folder, container and
 * configuration, maps through runStep to a step method that returns a done, redo, needsUser or
 * failed result. The current step is kept in the private "nyb_setup" preferences through the store
 * handed to NybSetupMachine, so it survives process restarts, and repair and restartFrom rewrite
 * it directly. Static fields hold the single active run, its generation, the attached listener and
 * the last step and progress text, so a screen that attaches again can be replayed. Every listener
 * callback is posted to the main thread and reads the attached listener only when it runs.
 */
package com.caltania.nyb;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.caltania.XServerDisplayActivity;
import com.caltania.container.Container;
import com.caltania.container.GraphicsDrivers;
import com.caltania.core.AppUtils;
import com.caltania.core.GPUHelper;
import com.caltania.nyb.core.NybSetupMachine;
import com.caltania.nyb.core.NybText;
import com.caltania.nyb.data.NybDownloadService;
import com.caltania.nyb.data.NybDownloadStatus;
import com.caltania.nyb.data.NybGameSource;
import com.caltania.nyb.data.core.NybFolderCheck;
import com.caltania.xenvironment.RootFSInstaller;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All run bookkeeping is static, so every instance shares one active sweep and one listener; an
 * instance only carries the context and preferences.
 */
public final class NybSetup {

    private static final String TAG = "NybSetup";

    /**
     * Declaration order matters: restartFrom compares ordinals, so DEVICE is the earliest step and
     * READY the last.
     */
    public enum State {
        DEVICE, PERMISSION, SYSTEM_FILES, GAME, CONTAINER, CONFIG, READY
    }

    public interface Listener {
        void onStep(@NonNull State step);

        /**
         * percent is -1 when a step reports only text, as most steps here do; the SYSTEM_FILES
         * install forwards the installer's own value.
         */
        void onProgress(@NonNull State step, int percent, @NonNull String text);

        /**
         * reason is a key from a step's needsUser result; the keys produced here are permission,
         * permission_refused, game_job, game_source and close_game.
         */
        void onNeedsUser(@NonNull State step, @NonNull String reason);

        void onFailed(@NonNull State step, @NonNull String message);

        void onReady();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * True from the moment run wins the compareAndSet until the worker's finally block, so at most
     * one worker exists at a time.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Bumped once for each started worker; the cancel predicate compares it with the worker's own
     * value, so an older sweep sees itself cancelled once a newer one has started.
     */
    private static final AtomicInteger runGeneration = new AtomicInteger();
    private static volatile Listener listener;
    /**
     * The last step, percent and text announced, kept so a second run call can replay them to a
     * newly attached listener.
     */
    private static volatile State currentState;
    private static volatile int currentPercent = -1;
    private static volatile String currentText = "";
    /**
     * Cleared by run and read by the cancel predicate and by both waiting loops in
     * stepSystemFiles.
     */
    private static volatile boolean cancelRequested;

    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Adapts the "state" and "setup_version" preferences to the string-based store that
     * NybSetupMachine uses.
     */
    private final NybSetupMachine.Store store = new NybSetupMachine.Store() {
        @Override
        public String getState() {
            try {
                return prefs.getString("state", State.DEVICE.name());
            } catch (ClassCastException wrongXmlType) {
                return State.DEVICE.name();
            }
        }

        @Override
        public int getVersion() {
            return prefs.getInt("setup_version", 0);
        }

        @Override
        public void setState(@NonNull String state, int version) {
            SharedPreferences.Editor edit = prefs.edit().putString("state", state);
            // A negative version writes only the state and leaves the stored version as it was.
            if (version >= 0) edit.putInt("setup_version", version);
            // Reaching READY clears any earlier error message.
            if ("READY".equals(state)) edit.putString("last_error", "");
            edit.apply();
        }
    };

    public NybSetup(@NonNull Context context) {
        // The application context outlives the passed activity, so the long-lived worker does not
        // keep the activity alive; the given context is used only when getApplicationContext
        // returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE);
    }

    @NonNull
    public SharedPreferences getPrefs() {
        return prefs;
    }

    @NonNull
    public State getState() {
        // The same value 3 is passed here and to NybSetupMachine.run in loop; valueOf throws
        // IllegalArgumentException for a name that is not a State constant.
        return State.valueOf(NybSetupMachine.effectiveState(store, 3));
    }

    // 0 means no container id has been stored yet.
    public int getContainerId() {
        return prefs.getInt("container_id", 0);
    }

    // Idempotent: if a run is already active it just re-attaches the listener and replays
    // the current step/progress. All listener callbacks are delivered on the main thread.
    public void run(@NonNull Activity activity, @NonNull Listener listener) {
        // The listener is swapped before the running check, so a new screen also receives the
        // callbacks of a sweep that is already under way.
        NybSetup.listener = listener;
        cancelRequested = false;
        // Only one caller can flip false to true; any other caller falls into the replay branch
        // and returns without starting a worker.
        if (!running.compareAndSet(false, true)) {
            State state = currentState;
            int percent = currentPercent;
            String text = currentText;
            // Nothing is replayed until some step has been announced.
            if (state != null) {
                post(() -> {
                    Listener current = NybSetup.listener;
                    if (current != null) {
                        current.onStep(state);
                        current.onProgress(state, percent, text);
                    }
                });
            }
            return;
        }
        // Taken before the thread starts, so the cancel predicate of this worker compares against
        // its own generation.
        int generation = runGeneration.incrementAndGet();
        Thread worker = new Thread(() -> {
            try {
                loop(generation);
            } catch (RuntimeException | LinkageError crash) {
                // An unchecked error escaping the sweep is reported as a failure of the current step.
                Log.e(TAG, "setup crashed", crash);
                // A crash before any step was announced is reported against the stored step
                // instead.
                State at = currentState != null ? currentState : getState();
                fail(at, "The setup stopped because of an error. Tap Try again. If it happens again, use Help.");
            } finally {
                // Released on every path, so the next run() call starts a fresh sweep.
                running.set(false);
            }
        }, "NybSetup");
        worker.start();
    }

    // Only the attached listener may release itself.
    public static void detach(@NonNull Listener release) {
        // Reference equality: a stale screen detaching after a new one attached leaves the new
        // listener in place.
        if (listener == release) listener = null;
    }

    // Restarts the sweep from DEVICE and clears the last error.
    public void repair() {
        // Only the stored step and error change; a worker that is already running is not stopped
        // here.
        prefs.edit().putString("state", State.DEVICE.name()).putString("last_error", "").apply();
    }

    // Moves the stored step back to `from` when the setup is past it or already READY.
    public void restartFrom(@NonNull State from) {
        State current = getState();
        // Example: stored CONFIG (ordinal 5) with from GAME (ordinal 3) rewrites the state to
        // GAME, while stored PERMISSION (ordinal 1) is left as it is; setup_version is never
        // touched.
        if (current.ordinal() > from.ordinal() || current == State.READY) {
            prefs.edit().putString("state", from.name()).apply();
        }
    }

    private void loop(int generation) {
        // Translates the machine's string state names into State values, updates the replay
        // snapshot and posts each event to the main thread.
        NybSetupMachine.Events events = new NybSetupMachine.Events() {
            @Override
            public void onStep(@NonNull String state) {
                State step = State.valueOf(state);
                currentState = step;
                // A new step clears the previous step's percent and text, so a replay does not
                // show stale progress.
                currentPercent = -1;
                currentText = "";
                post(() -> {
                    Listener current = listener;
                    if (current != null) current.onStep(step);
                });
            }

            @Override
            public void onNeedsUser(@NonNull String state, @NonNull String reason) {
                State step = State.valueOf(state);
                post(() -> {
                    Listener current = listener;
                    if (current != null) current.onNeedsUser(step, reason);
                });
            }

            @Override
            public void onFailed(@NonNull String state, @NonNull String message) {
                fail(State.valueOf(state), message);
            }

            @Override
            public void onReady() {
                // Only the state is recorded for READY; the last percent and text stay as the
                // final step left them.
                currentState = State.READY;
                post(() -> {
                    Listener current = listener;
                    if (current != null) current.onReady();
                });
            }
        };
        // The cancel predicate turns true once cancelRequested is set or a newer run call has
        // bumped the generation.
        NybSetupMachine.run(store, name -> {
            State state = State.valueOf(name);
            try {
                return runStep(state);
            } catch (RuntimeException | LinkageError crash) {
                // A crash inside one step fails that step with a retry message instead of
                // killing the whole sweep.
                Log.e(TAG, "step " + state + " crashed", crash);
                // Example: a crash in CONTAINER gives "Something went wrong (container). Tap Try
                // again."; Locale.ENGLISH keeps the lowercasing independent of the device
                // language.
                return NybSetupMachine.Result.failed("Something went wrong ("
                        + state.name().toLowerCase(Locale.ENGLISH) + "). Tap Try again.");
            }
        }, events, 3, () -> cancelRequested || generation != runGeneration.get());
    }

    private void fail(@NonNull State at, @NonNull String message) {
        // The message is stored even when no listener is attached, so a later screen can read
        // last_error through getPrefs.
        prefs.edit().putString("last_error", message).apply();
        post(() -> {
            Listener current = listener;
            if (current != null) current.onFailed(at, message);
        });
    }

    // --- Step implementations -------------------------------------------------------------
    // Steps run on the setup worker thread; listener callbacks are posted to the main thread.

    private NybSetupMachine.Result runStep(@NonNull State state) {
        switch (state) {
            case DEVICE: return stepDevice();
            case PERMISSION: return stepPermission();
            case SYSTEM_FILES: return stepSystemFiles();
            case GAME: return stepGame();
            case CONTAINER: return stepContainer();
            case CONFIG: return stepConfig();
            // READY, and any constant without its own step, completes at once.
            default: return NybSetupMachine.Result.done();
        }
    }

    private void progress(@NonNull State step, int percent, @Nullable String text) {
        // The snapshot is updated before posting, so a replay started by run sees the latest
        // value.
        currentPercent = percent;
        currentText = text != null ? text : "";
        // A local copy is captured because currentText may change again before the posted runnable
        // runs.
        String shownText = currentText;
        post(() -> {
            Listener current = listener;
            if (current != null) current.onProgress(step, percent, shownText);
        });
    }

    private NybSetupMachine.Result stepDevice() {
        progress(State.DEVICE, -1, "Checking your phone");
        boolean arm64 = false;
        // SUPPORTED_ABIS lists every ABI the device can run; only the presence of arm64-v8a
        // matters.
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("arm64-v8a".equals(abi)) {
                arm64 = true;
                break;
            }
        }
        if (!arm64) {
            return NybSetupMachine.Result.failed("This phone is 32-bit. NybelicRO needs a 64-bit Android phone.");
        }

        // Secondary users (Secure Folder, Dual Apps, work profile) are refused.
        int uid = android.os.Process.myUid();
        if (NybText.isSecondaryUser(uid)) {
            return NybSetupMachine.Result.failed("NybelicRO cannot run in a second space of the phone "
                    + "(Secure Folder, Dual Apps, work profile). Install it in the phone's main space.");
        }

        // Kernels with pages larger than 4 KB are refused.
        if (pageSize() > 4096L) {
            return NybSetupMachine.Result.failed("This phone uses 16 KB memory pages, which NybelicRO cannot run on yet. Please use another phone.");
        }

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // RAM stays 0 when the activity service is unavailable.
        long ram = 0L;
        if (manager != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            ram = info.totalMem;
        }
        String[] gpu = detectGpu(context);
        String hardwareName = gpu[0];
        String hardwareDriver = gpu[1];
        String storedDriver = prefs.getString("graphics_driver", "");
        // Example: no stored driver and a GPU name "X" gives the detected driver; a stored driver
        // is always kept; no stored driver and an empty name keeps "", and stepContainer detects
        // again later.
        String graphicsDriver = storedDriver.isEmpty() && hardwareName != null && !hardwareName.isEmpty()
                ? hardwareDriver : storedDriver;
        long appSpace = freeBytes(context.getFilesDir());
        // Free space of the Downloads directory is measured as well and stored, but it does not
        // affect this step's result.
        long downloadSpace = freeBytes(new File(AppUtils.DIRECTORY_DOWNLOADS));

        // Written before the space check, so these readings are stored even when the step fails.
        prefs.edit()
                .putLong("ram_bytes", ram)
                .putString("gpu_name", hardwareName != null ? hardwareName : "")
                .putString("graphics_driver", graphicsDriver)
                .putString("device_note", NybText.ramNote(ram))
                .putLong("free_app_bytes", appSpace)
                .putLong("free_download_bytes", downloadSpace)
                .apply();

        // Fail early when the system files still need installing and there is clearly not
        // enough room for them; an unknown reading (0) does not block.
        if (RootFSInstaller.isInstallNeeded(context) && appSpace > 0L
                && appSpace < 1500000000L) {
            return NybSetupMachine.Result.failed("Not enough free space on the phone: NybelicRO needs about "
                    + NybText.size(1500000000L) + " for its system files ("
                    + NybText.size(appSpace) + " free). Delete some apps or videos, then tap Try again.");
        }
        return NybSetupMachine.Result.done();
    }

    public static boolean hasStoragePermission(@NonNull Context context) {
        // Both the write and the read permission must be granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private NybSetupMachine.Result stepPermission() {
        boolean granted = hasStoragePermission(context);
        if (granted) {
            // A granted permission clears any remembered refusal, so a later revoke starts again
            // with the first-request wording.
            if (prefs.getBoolean("permission_refused", false)) {
                prefs.edit().putBoolean("permission_refused", false).apply();
            }
            return NybSetupMachine.Result.done();
        }
        // A remembered refusal asks the user differently than a first request.
        boolean refused = prefs.getBoolean("permission_refused", false);
        return NybSetupMachine.Result.needsUser(refused
                ? "permission_refused" : "permission");
    }

    private NybSetupMachine.Result stepSystemFiles() {
        // Wait out an install that is already in progress.
        while (RootFSInstaller.isInstalling() && !cancelRequested) {
            progress(State.SYSTEM_FILES, -1, "Installing system files");
            sleep(500);
        }
        // Files that are already present end the step without starting an install.
        if (!RootFSInstaller.isInstallNeeded(context)) return NybSetupMachine.Result.done();

        progress(State.SYSTEM_FILES, 0, "Installing system files (one time)");
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand back its result; it is read only
        // after the latch opens.
        final boolean[] ok = {false};
        boolean started = RootFSInstaller.install(context, new RootFSInstaller.InstallListener() {
            // Remembers the last percent so repeated values are not posted again to the main
            // thread.
            private int last = -1;

            @Override
            public void onProgress(int percent) {
                if (percent != last) {
                    last = percent;
                    NybSetup.this.progress(State.SYSTEM_FILES, percent, "Installing system files (one time)");
                }
            }

            @Override
            public void onFinished(boolean success) {
                ok[0] = success;
                done.countDown();
            }
        });
        // An install that does not start sends the machine back to this same step.
        if (!started) return NybSetupMachine.Result.redo(State.SYSTEM_FILES.name());
        try {
            // Bounded waits so a cancelled run never parks this thread forever on the latch.
            while (!done.await(2, TimeUnit.SECONDS)) {
                if (cancelRequested) {
                    return NybSetupMachine.Result.failed("The installation of the system files was interrupted. Tap Try again.");
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return NybSetupMachine.Result.failed("The installation of the system files was interrupted. Tap Try again.");
        }
        // Both the installer's success flag and a fresh isInstallNeeded check must agree before
        // the step completes.
        if (!ok[0] || RootFSInstaller.isInstallNeeded(context)) {
            return NybSetupMachine.Result.failed("Unable to install the system files. Check that the phone has at least "
                    + NybText.size(1500000000L) + " free, then tap Try again.");
        }
        return NybSetupMachine.Result.done();
    }

    // True while the download service runs or its last status is still active.
    public static boolean isGameJobActive(@NonNull Context context) {
        // The service's last status counts as well, so a job whose service is not running but
        // whose status is still active is treated as busy.
        if (NybDownloadService.isRunning()) return true;
        NybDownloadStatus status = NybDownloadService.getLastStatus(context);
        return status != null && status.isActive();
    }

    private NybSetupMachine.Result stepGame() {
        // A running game job is left alone; the user is sent to it.
        if (isGameJobActive(context)) {
            return NybSetupMachine.Result.needsUser("game_job");
        }

        // A previously chosen game folder that still checks out completes the step.
        File folder = NybGameSource.getGameDir(context);
        if (folder != null) {
            progress(State.GAME, -1, "Checking the game files");
            NybFolderCheck.Result check = NybGameSource.checkFolder(context, folder);
            // A null check result counts as a failed check, and the step falls through to the job
            // and source questions.
            if (check != null && check.ok) {
                return NybSetupMachine.Result.done();
            }
        }

        // A paused or failed job has to be resumed or dealt with before another source is chosen.
        NybDownloadStatus status = NybDownloadService.getLastStatus(context);
        // Only a real job (not NONE) in PAUSED or FAILED state counts; any other state falls
        // through to asking for a game source.
        boolean unfinishedJob = status != null && status.job != NybDownloadStatus.Job.NONE
                && (status.state == NybDownloadStatus.State.PAUSED || status.state == NybDownloadStatus.State.FAILED);
        if (unfinishedJob) {
            return NybSetupMachine.Result.needsUser("game_job");
        }
        return NybSetupMachine.Result.needsUser("game_source");
    }

    private NybSetupMachine.Result stepContainer() {
        progress(State.CONTAINER, -1, "Preparing NybelicRO (one time)");
        // Lookup order: the stored container id, then the preset container, and only then a new
        // container.
        Container container = NybConfig.findContainer(context, getContainerId());
        if (container == null) container = NybConfig.findPresetContainer(context);
        if (container == null) {
            // No container is created while the game is running.
            if (XServerDisplayActivity.isNybGameRunning()) {
                return NybSetupMachine.Result.needsUser("close_game");
            }
            long appSpace = freeBytes(context.getFilesDir());
            // Example: 200 MB free fails; 0 means unknown and proceeds to create the container.
            if (appSpace > 0L && appSpace < 300000000L) {
                return NybSetupMachine.Result.failed("Not enough free space on the phone to prepare NybelicRO ("
                        + NybText.size(appSpace) + " free, about 300 MB needed). Free some space, then tap Try again.");
            }
            String driver = prefs.getString("graphics_driver", "");
            if (driver.isEmpty()) {
                String[] gpu = detectGpu(context);
                String hardwareDriver = gpu[1];
                // With no stored driver, the detected one is used, and "vortek,gladio" when
                // detection gave nothing.
                driver = hardwareDriver != null && !hardwareDriver.isEmpty() ? hardwareDriver
                        : "vortek,gladio";
                String hardwareName = gpu[0];
                if (hardwareName != null && !hardwareName.isEmpty()) prefs.edit()
                        .putString("gpu_name", hardwareName).apply();
            }
            container = NybConfig.createContainer(context, driver);
            if (container == null) {
                return NybSetupMachine.Result.failed("Could not prepare the NybelicRO game space. Tap Try again.");
            }
        }
        // The container's own driver overwrites the stored choice, so later steps and screens see
        // the driver actually in use.
        prefs.edit().putInt("container_id", container.id)
                .putString("graphics_driver", container.getGraphicsDriver())
                .apply();
        return NybSetupMachine.Result.done();
    }

    private NybSetupMachine.Result stepConfig() {
        progress(State.CONFIG, -1, "Applying the NybelicRO settings");
        // No container files are written while the game is running.
        if (XServerDisplayActivity.isNybGameRunning()) {
            return NybSetupMachine.Result.needsUser("close_game");
        }
        // A missing container or game folder sends the machine back to the step that provides it,
        // instead of failing.
        Container container = NybConfig.findContainer(context, getContainerId());
        if (container == null) return NybSetupMachine.Result.redo(State.CONTAINER.name());
        File folder = NybGameSource.getGameDir(context);
        if (folder == null) return NybSetupMachine.Result.redo(State.GAME.name());

        // The writes run in order and stop at the first failure, so later files are not written
        // after an earlier one failed.
        if (!NybConfig.writeGravityRegistry(context, container)) {
            return NybSetupMachine.Result.failed("Could not write the game settings (sound, setup window). Tap Try again.");
        }
        if (!NybConfig.writeGameDllOverrides(container)) {
            return NybSetupMachine.Result.failed("Could not write the game sound setting. Tap Try again.");
        }

        // Finger = mouse for this game, applied once per install.
        applyDirectTouchOnce();

        // Graphics settings are re-applied on every run.
        boolean adreno = isAdreno(context);
        // Recomputed on each run, so the chosen graphics mode follows the current device readings.
        boolean lowRam = NybConfig.isLowMemory(context);
        NybConfig.applyGraphicsMode(context, container, NybConfig.storedGraphicsMode(context, adreno), adreno, lowRam);

        // Fullscreen defaults to on when the player never chose.
        boolean fullscreen = prefs.getBoolean("fullscreen", true);
        if (!NybConfig.installOptionInfo(context, folder, fullscreen, false, lowRam)) {
            return NybSetupMachine.Result.failed("Could not write the screen settings into the game folder. "
                    + "Check the storage permission, then tap Try again.");
        }
        // A mismatching controls profile is only logged.
        if (!NybConfig.ensureControlsProfile(context)) {
            Log.w(TAG, "controls profile 77 is not the NybelicRO profile");
        }
        // A null result means the shortcut could not be created and fails the step.
        if (NybConfig.writeShortcut(context, container, folder) == null) {
            return NybSetupMachine.Result.failed("Could not create the game shortcut. The game folder must be inside the Download folder.");
        }
        return NybSetupMachine.Result.done();
    }

    // Turns on "move cursor to touch point" once; a marker keeps a later choice of the player.
    private void applyDirectTouchOnce() {
        // The marker is set after the first write, so a later change of this option by the player
        // is never overwritten.
        if (prefs.getBoolean("direct_touch_set", false)) return;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("move_cursor_to_touchpoint", true).apply();
        prefs.edit().putBoolean("direct_touch_set", true).apply();
    }

    // --- Device detection -----------------------------------------------------------------

    // True when the default driver for this GPU is a Turnip one.
    public static boolean isAdreno(@NonNull Context context) {
        // detectGpu always fills the driver slot, defaulting to "vortek,gladio", so a failed or
        // timed-out check counts as false.
        return detectGpu(context)[1].startsWith("turnip");
    }

    // Free bytes on the volume holding `dir`; 0 when it cannot be read, which callers treat
    // as unknown.
    public static long freeBytes(@Nullable File dir) {
        try {
            // Walk up to the first existing ancestor: a missing path cannot be measured.
            while (dir != null && !dir.exists()) dir = dir.getParentFile();
            if (dir == null) return 0L;
            // Returns the bytes available to the app, which callers compare against their size
            // limits.
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (RuntimeException ex) {
            return 0L;
        }
    }

    // Memory page size of the running kernel; 0 if the query fails.
    public static long pageSize() {
        try {
            // Returns the size in bytes; stepDevice rejects anything above 4096.
            return Os.sysconf(OsConstants._SC_PAGESIZE);
        } catch (RuntimeException | LinkageError unknown) {
            return 0L;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored, and the caller's polling loop continues.
            Thread.currentThread().interrupt();
        }
    }

    private static void post(@NonNull Runnable runnable) {
        // Returns at once; the runnable runs later on the main looper.
        MAIN.post(runnable);
    }

    // Returns {GPU name, default driver}, queried on a helper thread with an 8 second limit;
    // defaults are returned on failure or timeout.
    @NonNull
    public static String[] detectGpu(@NonNull Context context) {
        // Defaults are set first, so a failure or timeout still returns a usable pair.
        String[] result = {"", "vortek,gladio"};
        CountDownLatch gate = new CountDownLatch(1);
        Thread worker = new Thread(() -> {
            try {
                String gpuName = GPUHelper.glGetRenderer(context);
                String driver = GraphicsDrivers.getDefaultDriver(context);
                result[0] = gpuName != null ? gpuName : "";
                result[1] = driver != null && !driver.isEmpty() ? driver : "vortek,gladio";
            } catch (Throwable failed) {
                Log.w(TAG, "GPU check failed", failed);
            } finally {
                gate.countDown();
            }
        }, "NybGpuCheck");
        // A daemon thread does not keep the process alive if the GPU query hangs.
        worker.setDaemon(true);
        worker.start();
        try {
            // The await result is ignored; after 8 seconds the method returns whatever the array
            // holds.
            gate.await(8, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // A copy is returned so the caller's array is separate from the one the helper thread may
        // still write.
        return new String[]{result[0], result[1]};
    }
}
