/*
 * Runs one activity that swaps between six screens (welcome, permission, progress, game choice,
 * ready, error) as NybSetup reports each step, progress, need for user action, failure or
 * readiness through its listener callbacks. Button handlers call setup.run again after the user
 * acts, so control passes back and forth between this activity and NybSetup until onReady.
 * Download, local-zip and check jobs run in NybDownloadService. Their status broadcasts reach
 * onJobStatus and renderJob, which own the progress screen while jobShown is true, and a DONE
 * status hands control back to setup.run. Blocking work goes to the io thread and network checks
 * to the net thread, and results are posted back through ui.
 */
package com.caltania.nyb;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caltania.MainActivity;
import com.caltania.XServerDisplayActivity;
import com.caltania.core.AppUtils;
import com.caltania.nyb.core.NybGraphicsMode;
import com.caltania.nyb.core.NybText;
import com.caltania.nyb.data.NybDownloadService;
import com.caltania.nyb.data.NybDownloadStatus;
import com.caltania.nyb.data.NybGameSource;
import com.caltania.nyb.data.core.NybFolderCheck;
import com.caltania.nyb.data.core.NybHttp;

import id.nybelicro.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * NybelicRO App launcher — a native Android screen, not Wine. It checks the
 * phone, prepares the game (NybSetup) and starts the Caltania game engine:
 * "Play" builds the launch shortcut in code and starts the game screen with it.
 * A wrong resume state routes back to the first incomplete step instead of
 * crashing.
 *
 * While the download service runs, this screen renders its status broadcasts
 * and sends pause, resume and cancel to it; the service keeps working while
 * this activity stops and starts.
 */
public class NybLauncherActivity extends AppCompatActivity implements NybSetup.Listener
{

    /**
     * Exactly one of these six screen roots is visible at a time; show() sets every other one to
     * GONE.
     */
    private View screenWelcome;
    private View screenPermission;
    private View screenProgress;
    private View screenGame;
    private View screenReady;
    private View screenError;

    private TextView checkPhone;
    private TextView checkGpu;
    private TextView checkRam;
    private TextView checkSpace;
    private TextView deviceNote;
    private Button startSetup;

    private TextView permissionText;
    private Button permissionSettings;

    private TextView progressTitle;
    private TextView progressBody;
    private ProgressBar progressBar;
    private TextView progressPercent;
    private TextView progressDetail;
    private TextView progressMessage;
    private Button progressPrimary;
    private Button progressSecondary;
    private Button progressMobile;
    private Button progressOther;

    private TextView gameMessage;
    private TextView gameSpace;
    private ProgressBar gameSearching;
    private RadioGroup gameChoices;
    private CheckBox gameMobile;
    private Button gameContinue;

    private Button play;
    private TextView readyNote;
    private Button graphicsMode;
    private Button shareLog;

    private TextView errorText;

    private View updateBanner;
    private TextView updateText;
    private TextView updateNotes;
    private Button updateButton;

    private SharedPreferences prefs;
    private NybSetup setup;

    /**
     * Main-thread handler: every background result is posted here before views are touched, and
     * the delayed retries in renderJob and onPlay use it too.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so game scans, folder checks, ready-screen refreshes, zip deletion and the
     * play preparation run one after another in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * A separate thread for the remote config and update check, so a slow network never holds up
     * the scans and play preparation queued on io.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();

    /**
     * Per activity instance: the crash dialog appears at most once until the activity is
     * recreated.
     */
    private boolean crashNoticeShown = false;
    /**
     * True while the progress screen shows a download-service job rather than setup progress.
     * show() clears it for any other screen, and onProgress and the GAME branch of onStep respect
     * it, so setup progress cannot write over the job's numbers.
     */
    private boolean jobShown = false;
    /**
     * The timeMillis of the last DONE status acted on, so a repeated DONE broadcast does not rerun
     * setup or offer the zip deletion again.
     */
    private long handledDoneTime = 0;
    /**
     * Counts the one-second setup retries that renderJob schedules for a DONE status. It is reset
     * by every non-DONE broadcast and capped at five before the choice list comes back.
     */
    private int doneRetries = 0;
    /**
     * Keeps registerReceiver and unregisterReceiver paired across repeated start and stop cycles.
     */
    private boolean receiverRegistered = false;
    /**
     * Each showGameChoices call takes the next number; a scan result is only applied if its number
     * is still the current one.
     */
    private int gameScanGeneration = 0;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NybDownloadStatus status = NybDownloadStatus.fromIntent(intent);
            // Statuses that fromIntent cannot read come back null and are dropped.
            if (status != null) onJobStatus(status);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Advanced settings are stock Caltania's own screens — start them and
        // never set up the Nyb launcher underneath.
        if (isAdvancedRestart(getIntent()))
        {
            // The launcher layout is never inflated on this path, so setup stays null; onStart and
            // onResume test for that and return early.
            openAdvancedSettings(this, getIntent());
            finish();
            return;
        }
        // Set before any NybHttp request this activity triggers, such as the update check started
        // from onResume.
        NybHttp.setUserAgent("NybelicRO-App/1.0.3");
        NybDownloadService.ensureChannel(this);
        setContentView(R.layout.nyb_launcher);
        setup = new NybSetup(this);
        // prefs is the setup's own preference object, so both read and write the same store.
        prefs = setup.getPrefs();
        bindViews();
        ((TextView) findViewById(R.id.nyb_version)).setText(getString(R.string.nyb_version_line, "1.0.3"));

        // If the last game session did not end normally, refresh the ready
        // screen's extras once that is known. A game still running right now
        // is no crash.
        final Context app = getApplicationContext();
        // The check runs on io only when neither guard reports a live game. The refresh afterwards
        // is skipped unless the ready screen is up, because showReady refreshes the extras itself
        // when it appears.
        if (!XServerDisplayActivity.isNybGameRunning() && !NybGameLog.isSessionOpen())
        {
            io.execute(() ->
            {
                if (NybGameLog.checkLastSession(app)) ui.post(() ->
                {
                    // This post can land after a rotation has destroyed this instance, hence both
                    // lifecycle checks before touching the views.
                    if (!isFinishing() && !isDestroyed() && screenReady.getVisibility() == View.VISIBLE) refreshReadyExtras();
                });
            });
        }
    }

    /**
     * Relaunches of the running activity arrive here instead of at onCreate:
     * forward advanced restarts to stock Caltania.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A plain relaunch does nothing here; the onResume that follows reruns setup as usual.
        if (isAdvancedRestart(intent)) openAdvancedSettings(this, intent);
    }

    /** Whether this launch asks for stock Caltania's advanced settings. */
    public static boolean isAdvancedRestart(Intent intent)
    {
        if (intent == null) return false;
        // Any one of three extra sets counts: a positive menu item id, the input-controls flag, or
        // a positive container id together with a start path. For example, container_id 3 alone
        // gives false, and adding a start_path gives true.
        if (intent.getIntExtra("selected_menu_item_id", 0) > 0) return true;
        if (intent.getBooleanExtra("edit_input_controls", false)) return true;
        return intent.getIntExtra("container_id", 0) > 0
                && intent.getStringExtra("start_path") != null;
    }

    /** Start stock Caltania's advanced screens with the given launch extras. */
    public static void openAdvancedSettings(Context context, Intent source)
    {
        Intent intent = new Intent(context, MainActivity.class);
        // Every extra of the source is copied over. The advanced button passes null, which opens
        // the stock screens with no extras.
        if (source != null && source.getExtras() != null) intent.putExtras(source.getExtras());
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Open the official WhatsApp chat from anywhere. */
    public static void openWhatsApp(Context context)
    {
        // Goes through openUrl, so a device with no link handler shows the address in a toast.
        openUrl(context, "https://wa.me/620000000000");
    }

    /** Open an https link; if nothing can view links, show the address instead. */
    static void openUrl(Context context, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Same NEW_TASK rule as openAdvancedSettings, for calls made with an application context.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // With no app able to view links, the address itself is shown so the user still sees
            // where to go.
            Toast.makeText(context, url, Toast.LENGTH_LONG).show();
        }
    }

    /** The app-wide help dialog: what to say, where to get help. */
    public static void showHelp(android.app.Activity activity)
    {
        // The negative button has no listener and only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.nyb_help_title)
                .setMessage(R.string.nyb_help_body)
                .setPositiveButton(R.string.nyb_help_whatsapp, (dialog, which) -> openWhatsApp(activity))
                .setNegativeButton(R.string.nyb_close, null)
                .show();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Registered only while the screen is up: the service is the state
        // machine; this activity is just its progress face.
        if (setup == null) return;
        if (!receiverRegistered)
        {
            // Broadcasts sent while the activity is stopped are not replayed here; showJob can
            // instead be seeded from NybDownloadService.getLastStatus when setup asks for the job
            // again.
            registerReceiver(statusReceiver, new IntentFilter("id.nybelicro.nyb.DOWNLOAD_STATUS"));
            receiverRegistered = true;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (setup == null) return;
        // Put an interrupted job back on the road before anything renders a face.
        try
        {
            // A failure here is swallowed so that setup.run below still draws a screen.
            NybDownloadService.resumeIfInterrupted(this);
        }
        catch (RuntimeException e)
        {
            // Never cost the user their screen.
        }
        // Runs before setup.run, so a withdrawn permission has already moved setup back to the
        // permission step by the time it runs.
        requireStoragePermissionAgain();
        setup.run(this, this);
        // Runs on every resume; the remote config part is limited to once per process by
        // remoteConfigFetched.
        checkUpdateAsync();
    }

    /**
     * If the stored progress passed the storage permission and the permission
     * was withdrawn meanwhile, restart from the permission step instead of
     * crashing.
     */
    private void requireStoragePermissionAgain()
    {
        try
        {
            // Relies on enum declaration order: any state declared after PERMISSION means the
            // permission step was already passed.
            if (setup.getState().ordinal() > NybSetup.State.PERMISSION.ordinal()
                    && !NybSetup.hasStoragePermission(this))
            {
                setup.restartFrom(NybSetup.State.PERMISSION);
            }
        }
        catch (RuntimeException e)
        {
            // Never cost the user their screen over a check.
        }
    }

    /** Keep the screen awake while unattended work runs; missing window must not kill it. */
    private void keepScreenOn(boolean on)
    {
        try
        {
            if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (RuntimeException e)
        {
            // locked/unvisible windows must never take the launcher down
        }
    }

    @Override
    protected void onStop()
    {
        // A failing unregister must never take the launcher down.
        if (receiverRegistered)
        {
            try
            {
                unregisterReceiver(statusReceiver);
            }
            catch (IllegalArgumentException e)
            {
                // already unregistered — nothing to do
            }
            // Reset even after a failed unregister, so the next onStart registers the receiver
            // again.
            receiverRegistered = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        NybSetup.detach(this);
        // shutdown lets already-queued tasks finish. Their UI posts check isFinishing before
        // touching views, and isDestroyed too where they queue more work or a dialog: a rotation
        // destroys this screen without finishing it.
        io.shutdown();
        net.shutdown();
        super.onDestroy();
    }

    private void bindViews()
    {
        screenWelcome = findViewById(R.id.nyb_screen_welcome);
        screenPermission = findViewById(R.id.nyb_screen_permission);
        screenProgress = findViewById(R.id.nyb_screen_progress);
        screenGame = findViewById(R.id.nyb_screen_game);
        screenReady = findViewById(R.id.nyb_screen_ready);
        screenError = findViewById(R.id.nyb_screen_error);

        checkPhone = findViewById(R.id.nyb_check_phone);
        checkGpu = findViewById(R.id.nyb_check_gpu);
        checkRam = findViewById(R.id.nyb_check_ram);
        checkSpace = findViewById(R.id.nyb_check_space);
        deviceNote = findViewById(R.id.nyb_device_note);
        startSetup = findViewById(R.id.nyb_start_setup);
        // Both the welcome button and the permission screen's allow button go through
        // requestStoragePermission, which continues directly when the permission is already held.
        startSetup.setOnClickListener(v -> requestStoragePermission());

        permissionText = findViewById(R.id.nyb_permission_text);
        permissionSettings = findViewById(R.id.nyb_permission_settings);
        findViewById(R.id.nyb_permission_allow).setOnClickListener(v -> requestStoragePermission());
        permissionSettings.setOnClickListener(v -> openAppSettings());

        progressTitle = findViewById(R.id.nyb_progress_title);
        progressBody = findViewById(R.id.nyb_progress_body);
        progressBar = findViewById(R.id.nyb_progress_bar);
        progressPercent = findViewById(R.id.nyb_progress_percent);
        progressDetail = findViewById(R.id.nyb_progress_detail);
        progressMessage = findViewById(R.id.nyb_progress_message);
        progressPrimary = findViewById(R.id.nyb_progress_primary);
        progressSecondary = findViewById(R.id.nyb_progress_secondary);
        progressMobile = findViewById(R.id.nyb_progress_mobile);
        progressOther = findViewById(R.id.nyb_progress_other);

        gameMessage = findViewById(R.id.nyb_game_message);
        gameSpace = findViewById(R.id.nyb_game_space);
        gameSearching = findViewById(R.id.nyb_game_searching);
        gameChoices = findViewById(R.id.nyb_game_choices);
        gameMobile = findViewById(R.id.nyb_game_mobile);
        gameContinue = findViewById(R.id.nyb_game_continue);
        // Fires on every check change, including the programmatic checks that fillGameChoices
        // makes.
        gameChoices.setOnCheckedChangeListener((group, checkedId) -> onGameChoiceChanged());
        gameContinue.setOnClickListener(v -> onGameContinue());
        // Rescan passes no problem text, so the message line stays hidden.
        findViewById(R.id.nyb_game_rescan).setOnClickListener(v -> showGameChoices(null));

        play = findViewById(R.id.nyb_play);
        readyNote = findViewById(R.id.nyb_ready_note);
        play.setOnClickListener(v -> onPlay());
        graphicsMode = findViewById(R.id.nyb_graphics_mode);
        // The chooser gets refreshReadyExtras as its callback, so the button label follows the
        // newly chosen mode.
        graphicsMode.setOnClickListener(v -> NybGraphicsChooser.show(
                this, this::refreshReadyExtras));
        shareLog = findViewById(R.id.nyb_share_log);
        shareLog.setOnClickListener(v -> NybGameLog.share(this));
        findViewById(R.id.nyb_open_fix).setOnClickListener(v ->
                startActivity(new Intent(this, NybFixActivity.class)));
        findViewById(R.id.nyb_open_help).setOnClickListener(v -> showHelp(this));
        findViewById(R.id.nyb_open_about).setOnClickListener(v ->
                startActivity(new Intent(this, NybAboutActivity.class)));
        // With a null source, the stock screens open with no preselected menu item.
        findViewById(R.id.nyb_open_advanced).setOnClickListener(v -> openAdvancedSettings(this, null));

        errorText = findViewById(R.id.nyb_error_text);
        // Retry simply reruns setup from its stored state.
        findViewById(R.id.nyb_error_retry).setOnClickListener(v -> setup.run(this, this));
        findViewById(R.id.nyb_error_help).setOnClickListener(v -> showHelp(this));
        findViewById(R.id.nyb_error_fix).setOnClickListener(v ->
                startActivity(new Intent(this, NybFixActivity.class)));

        updateBanner = findViewById(R.id.nyb_update_banner);
        updateText = findViewById(R.id.nyb_update_text);
        updateNotes = findViewById(R.id.nyb_update_notes);
        updateButton = findViewById(R.id.nyb_update_button);
    }

    private void show(View screen)
    {
        screenWelcome.setVisibility(screen == screenWelcome ? View.VISIBLE : View.GONE);
        screenPermission.setVisibility(screen == screenPermission ? View.VISIBLE : View.GONE);
        screenProgress.setVisibility(screen == screenProgress ? View.VISIBLE : View.GONE);
        screenGame.setVisibility(screen == screenGame ? View.VISIBLE : View.GONE);
        screenReady.setVisibility(screen == screenReady ? View.VISIBLE : View.GONE);
        screenError.setVisibility(screen == screenError ? View.VISIBLE : View.GONE);
        // Leaving the progress screen ends the job face; showJob and onJobStatus set the flag
        // again after calling show.
        if (screen != screenProgress) jobShown = false;
    }

    // ---- NybSetup.Listener ---------------------------------------------------

    @Override
    public void onStep(NybSetup.State state)
    {
        if (isFinishing()) return; // a dead screen must never be touched
        // Unattended working phases stop the screen from sleeping.
        keepScreenOn(state == NybSetup.State.SYSTEM_FILES || state == NybSetup.State.CONTAINER
                || state == NybSetup.State.CONFIG);
        // DEVICE shows the welcome screen in its checking form with the setup button disabled;
        // PERMISSION shows the filled device report.
        switch (state)
        {
            case DEVICE:
            case PERMISSION:
                showWelcome(state == NybSetup.State.DEVICE);
                break;
            case SYSTEM_FILES:
                showSetupProgress(R.string.nyb_system_files_title, R.string.nyb_system_files_body);
                break;
            case GAME:
                // Only show the check progress while neither the job nor the
                // game choice is on screen.
                if (!jobShown && screenGame.getVisibility() != View.VISIBLE)
                    showSetupProgress(R.string.nyb_job_check_title, 0);
                break;
            case CONTAINER:
            case CONFIG:
                showSetupProgress(R.string.nyb_preparing_title, R.string.nyb_preparing_body);
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(NybSetup.State state, int percent, String detail)
    {
        // Setup progress is dropped while the job face owns the screen or another screen is up, so
        // it cannot overwrite the job's numbers.
        if (isFinishing() || jobShown || screenProgress.getVisibility() != View.VISIBLE) return;
        // A negative percent means unknown: the bar spins and the text clears. A percent of 42
        // gives a determinate bar at 42 and the text "42%".
        if (percent < 0)
        {
            progressBar.setIndeterminate(true);
            progressPercent.setText("");
        }
        else
        {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(percent);
            progressPercent.setText(percent + "%");
        }
        // A null detail clears the line rather than leaving the previous text.
        progressDetail.setText(detail == null ? "" : detail);
    }

    @Override
    public void onNeedsUser(NybSetup.State state, String reason)
    {
        if (isFinishing()) return;
        // Waiting for the user is not unattended work, so the screen may sleep again.
        keepScreenOn(false);
        if (state == NybSetup.State.PERMISSION)
        {
            // The refused variant adds the button to the app's system settings. Any other
            // permission reason goes back to the filled welcome report.
            if ("permission_refused".equals(reason)) showPermission(true);
            else showWelcome(false);
        }
        else if (state == NybSetup.State.GAME)
        {
            // "game_job" means a job exists, and its face is seeded from the service's stored last
            // status so numbers show before the next broadcast. Otherwise the choice list opens,
            // headed by the last job's failure text if that job failed.
            if ("game_job".equals(reason)) showJob(NybDownloadService.getLastStatus(this));
            else showGameChoices(lastJobProblem());
        }
        else
        {
            // "close_game" maps to a fixed message. Any other reason is shown as given, and
            // showError falls back to a generic text for null or empty reasons.
            if ("close_game".equals(reason)) showError(getString(R.string.nyb_close_game_first));
            else showError(reason);
        }
    }

    @Override
    public void onFailed(NybSetup.State state, String reason)
    {
        if (isFinishing()) return;
        keepScreenOn(false);
        showError(reason);
    }

    @Override
    public void onReady()
    {
        if (isFinishing()) return;
        keepScreenOn(false);
        showReady();
        // Checked after the ready screen is up; the hint appears at most once per install.
        maybeShowOtherAppHint();
    }

    // ---- Welcome / device profile --------------------------------------------

    private void showWelcome(boolean checking)
    {
        show(screenWelcome);
        if (checking)
        {
            // The checking form blanks the other three lines and hides the note until the real
            // report is drawn.
            checkPhone.setText("• " + getString(R.string.nyb_check_phone_checking));
            checkGpu.setText("");
            checkRam.setText("");
            checkSpace.setText("");
            deviceNote.setVisibility(View.GONE);
            startSetup.setEnabled(false);
            return;
        }

        // The report reads its values from prefs. Missing numbers default to 0 and a missing
        // driver name to empty.
        String ourDriver = prefs.getString("graphics_driver", "");
        // A driver name starting with "turnip" decides the default graphics mode when no mode is
        // stored.
        boolean turnip = ourDriver.startsWith("turnip");
        long ram = prefs.getLong("ram_bytes", 0);
        long free = prefs.getLong("free_download_bytes", 0);

        setCheck(checkPhone, true, getString(R.string.nyb_check_phone_ok, Build.VERSION.RELEASE));

        String storedMode = NybGraphicsMode.normalize(prefs.getString("graphics_mode", ""));
        // An empty normalized mode means none has been chosen yet, so the driver-dependent default
        // is shown instead.
        String modeName = storedMode.isEmpty() ? NybGraphicsMode.defaultMode(turnip) : storedMode;
        String gpuLabel = NybText.gpuWithMode(prefs.getString("gpu_name", ""), modeName);
        setCheck(checkGpu, true, getString(R.string.nyb_check_gpu, gpuLabel));

        // Unknown RAM (0 or less) counts as fine; otherwise at least 3.2 billion bytes passes. So
        // 3,000,000,000 bytes gets the warning mark while still showing its size.
        setCheck(checkRam, ram <= 0 || ram >= 3_200_000_000L,
                getString(R.string.nyb_check_ram, ram > 0 ? NybText.size(ram) : "?"));

        // Free space follows the same rule with a 7 billion byte bar: 6,500,000,000 bytes switches
        // to the low-space text and the warning mark, while unknown space shows "?" and passes.
        boolean spaceEnough = free <= 0 || free >= 7_000_000_000L;
        setCheck(checkSpace, spaceEnough, getString(spaceEnough ? R.string.nyb_check_space : R.string.nyb_check_space_low,
                free > 0 ? NybText.size(free) : "?"));

        String note = prefs.getString("device_note", "");
        deviceNote.setText(note);
        deviceNote.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
        // No Android limit blocks the launch: only warnings.
        startSetup.setEnabled(true);
    }

    private void setCheck(TextView view, boolean ok, String text)
    {
        // A pass gets a check mark and the ok color; anything else gets "!" and the warning color.
        view.setText((ok ? "✓  " : "!  ") + text);
        view.setTextColor(ContextCompat.getColor(this, ok ? R.color.nyb_ok : R.color.nyb_warn));
    }

    // ---- Permission ------------------------------------------------------------

    private void requestStoragePermission()
    {
        if (NybSetup.hasStoragePermission(this))
        {
            // already granted (e.g. re-entry): continue instead of a dead button
            setup.run(this, this);
            return;
        }
        // Both storage permissions are asked for in one request; code 77 is how
        // onRequestPermissionsResult recognizes the answer.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, 77);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 77) return;
        // The result is judged by hasStoragePermission rather than grantResults, so a grant
        // obtained any other way also counts.
        if (NybSetup.hasStoragePermission(this))
        {
            // The refused flag is stored either way: cleared on success and set on refusal.
            prefs.edit().putBoolean("permission_refused", false).apply();
            setup.run(this, this);
            return;
        }
        prefs.edit().putBoolean("permission_refused", true).apply();
        showPermission(true);
    }

    private void showPermission(boolean refused)
    {
        show(screenPermission);
        // Refusal swaps in the refusal text and shows the button to the app's system settings
        // page.
        permissionText.setText(refused ? R.string.nyb_permission_refused : R.string.nyb_permission_body);
        permissionSettings.setVisibility(refused ? View.VISIBLE : View.GONE);
    }

    private void openAppSettings()
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // A fallback for devices without an app-details page: the general settings screen.
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    // ---- Progress --------------------------------------------------------------

    private void showSetupProgress(int titleRes, int bodyRes)
    {
        show(screenProgress);
        progressTitle.setText(titleRes);
        // A bodyRes of 0 means no body, so the text is emptied and the view hidden.
        progressBody.setText(bodyRes != 0 ? getString(bodyRes) : "");
        progressBody.setVisibility(bodyRes != 0 ? View.VISIBLE : View.GONE);
        // Resets the bar, the texts and all four buttons, so nothing left over from a job face
        // stays on the setup progress screen.
        progressBar.setIndeterminate(true);
        progressPercent.setText("");
        progressDetail.setText("");
        progressMessage.setVisibility(View.GONE);
        progressPrimary.setVisibility(View.GONE);
        progressSecondary.setVisibility(View.GONE);
        progressMobile.setVisibility(View.GONE);
        progressOther.setVisibility(View.GONE);
    }

    // ---- Game source choice ----------------------------------------------------

    /** The last job's problem text, if it ended in a problem. */
    private String lastJobProblem()
    {
        NybDownloadStatus last = NybDownloadService.getLastStatus(this);
        // Only a FAILED last job yields text. Any other or missing status gives null, which hides
        // the message line in showGameChoices.
        if (last != null && last.state == NybDownloadStatus.State.FAILED) return jobErrorText(last);
        return null;
    }

    private void showGameChoices(String problem)
    {
        show(screenGame);
        gameMessage.setText(problem != null ? problem : "");
        gameMessage.setVisibility(problem == null || problem.isEmpty() ? View.GONE : View.VISIBLE);
        // The list is cleared and continue stays locked until the scan result arrives, so no stale
        // choice can be confirmed.
        gameChoices.removeAllViews();
        gameMobile.setVisibility(View.GONE);
        gameContinue.setEnabled(false);
        gameSearching.setVisibility(View.VISIBLE);
        gameSpace.setText(R.string.nyb_game_searching);

        // If the user taps rescan twice, the first scan holds 1 while gameScanGeneration is
        // already 2, so its result is dropped when it posts back.
        final int myScan = ++gameScanGeneration;
        final Context app = getApplicationContext();
        io.execute(() ->
        {
            List<NybGameSource.Candidate> candidates = null;
            long free = 0;
            try
            {
                candidates = NybGameSource.detect(app);
                File downloadsDir = new File(AppUtils.DIRECTORY_DOWNLOADS);
                free = NybGameSource.getFreeBytes(downloadsDir);
                // Free space falls back to NybSetup's own measure when NybGameSource reports 0 or
                // less.
                if (free <= 0) free = NybSetup.freeBytes(downloadsDir);
            }
            catch (RuntimeException e)
            {
                // Never cost the user their screen: show the failure text and
                // keep the continue button locked.
                candidates = null;
            }
            final List<NybGameSource.Candidate> done = candidates;
            final long freeNow = free;
            ui.post(() ->
            {
                if (myScan != gameScanGeneration || isFinishing()) return; // a newer scan replaced this one
                fillGameChoices(done, freeNow);
            });
        });
    }

    private void fillGameChoices(List<NybGameSource.Candidate> candidates, long freeBytes)
    {
        gameSearching.setVisibility(View.GONE);
        gameChoices.removeAllViews();
        // Free space of 0 or less leaves the space line empty.
        gameSpace.setText(freeBytes > 0 ? getString(R.string.nyb_game_free_space, NybText.size(freeBytes)) : "");
        // A failed scan (null) and an empty result both end here, with the failure text shown and
        // continue still disabled.
        if (candidates == null || candidates.isEmpty())
        {
            gameMessage.setText(R.string.nyb_state_failed);
            gameMessage.setVisibility(View.VISIBLE);
            return;
        }
        // 8 dp converted to pixels; at a density of 2.75 this gives 22 pixels.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (NybGameSource.Candidate candidate : candidates)
        {
            RadioButton radio = new RadioButton(this);
            radio.setId(View.generateViewId());
            // The candidate's detail goes on a second line only when it is present.
            radio.setText(candidate.label + (candidate.detail == null || candidate.detail.isEmpty() ? "" : "\n" + candidate.detail));
            radio.setTextColor(ContextCompat.getColor(this, R.color.nyb_text));
            radio.setTextSize(15);
            radio.setPadding(pad, pad, pad, pad);
            // The candidate is kept in the tag, and selectedCandidate reads it back from there.
            radio.setTag(candidate);
            gameChoices.addView(radio);
            // The RadioGroup keeps only one button checked, so if several candidates are
            // recommended, the last one stays checked.
            if (candidate.recommended) radio.setChecked(true);
        }
        // Without a recommended candidate, the first one is preselected.
        if (gameChoices.getCheckedRadioButtonId() == View.NO_ID && gameChoices.getChildCount() > 0)
        {
            ((RadioButton) gameChoices.getChildAt(0)).setChecked(true);
        }
        // Brings continue and the mobile-data switch in line with the final selection.
        onGameChoiceChanged();
    }

    private NybGameSource.Candidate selectedCandidate()
    {
        int id = gameChoices.getCheckedRadioButtonId();
        if (id == View.NO_ID) return null;
        View view = gameChoices.findViewById(id);
        // Returns null when nothing is checked or the checked view carries no candidate tag;
        // continue stays disabled in that case.
        return view != null && view.getTag() instanceof NybGameSource.Candidate
                ? (NybGameSource.Candidate) view.getTag() : null;
    }

    private void onGameChoiceChanged()
    {
        NybGameSource.Candidate candidate = selectedCandidate();
        gameContinue.setEnabled(candidate != null);
        // The mobile-data switch only shows where a download may start: the
        // own download or an incomplete existing folder.
        boolean download = candidate != null && (candidate.kind == NybGameSource.Kind.DOWNLOAD
                || (candidate.kind == NybGameSource.Kind.EXISTING_FOLDER && !candidate.complete));
        gameMobile.setVisibility(download ? View.VISIBLE : View.GONE);
        if (download)
        {
            // The size shown prefers downloadBytes, then writeBytes; with neither known, the text
            // falls back to "5 GB".
            long size = candidate.downloadBytes > 0 ? candidate.downloadBytes : candidate.writeBytes;
            gameMobile.setText(getString(R.string.nyb_game_mobile_data,
                    size > 0 ? NybText.size(size) : "5 GB"));
        }
    }

    private void onGameContinue()
    {
        NybGameSource.Candidate candidate = selectedCandidate();
        if (candidate == null) return;
        // The mobile-data choice only counts where the switch is shown; a hidden switch that is
        // still checked is ignored.
        boolean useMobile = gameMobile.getVisibility() == View.VISIBLE && gameMobile.isChecked();
        final Context app = getApplicationContext();
        // Disabled at once so a double tap cannot start two jobs; the job face or the setup rerun
        // then replaces this screen.
        gameContinue.setEnabled(false);

        switch (candidate.kind)
        {
            case LOCAL_ZIP:
                // Remember the path: after the game becomes playable the user
                // is asked whether to delete the zip.
                prefs.edit().putString("last_local_zip",
                        candidate.file != null ? candidate.file.getAbsolutePath() : "").apply();
                // The local zip job takes no mobile-data flag, since it reads a file already on
                // the device.
                NybDownloadService.startLocalZip(app, candidate.file);
                // showJob(null) draws the generic job face until the service's first broadcast
                // arrives.
                showJob(null);
                break;
            case EXISTING_FOLDER:
                // Check the folder first: a verified folder becomes the game
                // folder, an incomplete one is adopted and completed by a check job.
                io.execute(() ->
                {
                    // The folder check runs on io, and the choice screen keeps continue disabled
                    // meanwhile.
                    final NybFolderCheck.Result done = NybGameSource.checkFolder(app, candidate.file);
                    ui.post(() ->
                    {
                        if (isFinishing() || isDestroyed()) return;
                        if (done != null && done.ok)
                        {
                            NybGameSource.setGameDir(app, candidate.file);
                            // A verified folder needs no job, so setup continues straight from
                            // here.
                            setup.run(this, this);
                        }
                        else
                        {
                            // Do not delete the user's folder: adopt it and
                            // let the check job complete it.
                            NybGameSource.setGameDir(app, candidate.file);
                            Toast.makeText(this, R.string.nyb_folder_incomplete, Toast.LENGTH_LONG).show();
                            // The check job honours the mobile-data choice made on this screen.
                            NybDownloadService.startCheck(app, useMobile);
                            showJob(null);
                        }
                    });
                });
                break;
            case DOWNLOAD:
            default:
                // DOWNLOAD and any unknown kind both start the full download.
                NybDownloadService.startDownload(app, useMobile);
                showJob(null);
                break;
        }
    }

    // ---- Job progress (our own downloader) ---------------------------------------

    /**
     * Show the job screen, optionally seeded from a known last state, so the
     * job is on screen before the service's first broadcast arrives.
     */
    private void showJob(NybDownloadStatus seed)
    {
        show(screenProgress);
        jobShown = true;
        progressBody.setVisibility(View.VISIBLE);
        progressBody.setText(R.string.nyb_job_body);
        // An IDLE or absent seed gives the generic download face; any other seed is drawn as that
        // status.
        if (seed != null && seed.state != NybDownloadStatus.State.IDLE)
        {
            renderJob(seed);
            return;
        }
        progressTitle.setText(R.string.nyb_job_download_title);
        progressBar.setIndeterminate(true);
        progressPercent.setText("");
        progressDetail.setText("");
        progressMessage.setVisibility(View.GONE);
        progressPrimary.setVisibility(View.GONE);
        progressSecondary.setVisibility(View.GONE);
        progressMobile.setVisibility(View.GONE);
        progressOther.setVisibility(View.GONE);
    }

    /** The service's status changed — render it while the screen is ours. */
    private void onJobStatus(NybDownloadStatus status)
    {
        if (isFinishing()) return;
        // Same completion timestamp as already handled: nothing to do again.
        if (status.state == NybDownloadStatus.State.DONE)
        {
            // A timestamp of 0 is never treated as a repeat, so a DONE with time 0 reruns setup
            // each time it arrives.
            if (status.timeMillis != 0 && status.timeMillis == handledDoneTime) return;
            handledDoneTime = status.timeMillis;
            doneRetries = 0;
            // A finished local zip first offers its deletion, and then setup continues to the next
            // step.
            if (status.job == NybDownloadStatus.Job.LOCAL_ZIP) offerDeleteZip();
            setup.run(this, this);
            return;
        }
        // Any non-DONE status resets the retry budget used by the DONE branch of renderJob.
        doneRetries = 0;
        if (status.state == NybDownloadStatus.State.CANCELLED)
        {
            // A cancelled job hands the choice list back, but only where the
            // job face is on screen.
            if (jobShown) showGameChoices(null);
            return;
        }
        // Only take the screen over while the job face, an active job, the
        // game choice or the progress screen is up.
        if (!jobShown && !status.isActive()
                && screenGame.getVisibility() != View.VISIBLE
                && screenProgress.getVisibility() != View.VISIBLE) return;
        if (!jobShown) show(screenProgress);
        jobShown = true;
        progressBody.setVisibility(View.VISIBLE);
        progressBody.setText(R.string.nyb_job_body);
        // Each render rewrites the title, numbers, message and every button's visibility and
        // listener, so every broadcast redraws the whole face.
        renderJob(status);
    }

    private void renderJob(NybDownloadStatus status)
    {
        // The title follows the job type; unknown types read as a download.
        switch (status.job)
        {
            case LOCAL_ZIP:
                progressTitle.setText(R.string.nyb_job_local_zip_title);
                break;
            case CHECK:
                progressTitle.setText(R.string.nyb_job_check_title);
                break;
            default:
                progressTitle.setText(R.string.nyb_job_download_title);
                break;
        }

        // With a known total the bar is determinate, and the text reads the percent followed by
        // the done and total sizes.
        if (status.bytesTotal > 0)
        {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(status.percent());
            progressPercent.setText(status.percent() + "%   "
                    + NybText.size(status.bytesDone) + " / " + NybText.size(status.bytesTotal));
        }
        else
        {
            // A digesting zip has no byte total yet, but the job is well
            // alive — its progress moves by file and name below.
            progressBar.setIndeterminate(status.isActive());
            progressPercent.setText("");
        }

        StringBuilder detail = new StringBuilder();
        // Speed and time left appear only while running, joined on one line by three spaces; empty
        // parts are skipped.
        if (status.state == NybDownloadStatus.State.RUNNING)
        {
            String speed = NybText.speed(status.bytesPerSecond);
            String eta = NybText.eta(status.etaSeconds);
            if (!speed.isEmpty()) detail.append(speed);
            if (!eta.isEmpty()) detail.append(detail.length() > 0 ? "   " : "").append(eta);
        }
        // The file count and the current name each start a new line when something comes before
        // them.
        if (status.filesTotal > 0)
        {
            if (detail.length() > 0) detail.append('\n');
            detail.append(getString(R.string.nyb_files_progress, status.filesDone, status.filesTotal));
        }
        // The current name is shown only while running, so a paused or failed job does not show a
        // stale name.
        if (!status.currentName.isEmpty() && status.state == NybDownloadStatus.State.RUNNING)
        {
            if (detail.length() > 0) detail.append('\n');
            detail.append(status.currentName);
        }
        progressDetail.setText(detail.toString());

        // Defaults; the state branches below override per state.
        progressMobile.setVisibility(View.GONE);
        progressOther.setVisibility(View.GONE);
        progressPrimary.setVisibility(View.VISIBLE);
        progressSecondary.setVisibility(View.VISIBLE);
        progressSecondary.setText(R.string.nyb_cancel);
        // Listeners are set again on every render, so each lambda captures the status being shown
        // now.
        progressSecondary.setOnClickListener(v -> NybDownloadService.cancel(getApplicationContext()));

        String message = "";
        switch (status.state)
        {
            case WAITING_WIFI:
                // Remaining bytes: with a total of 5,000,000,000 and 2,000,000,000 done,
                // 3,000,000,000 is shown. With no total, the difference clamps to 0 and
                // NybGameSource's primary download size is used, then the literal "5 GB".
                long remaining = Math.max(0, status.bytesTotal - status.bytesDone);
                if (remaining <= 0) remaining = NybGameSource.primaryDownloadBytes(this);
                message = getString(R.string.nyb_state_waiting_wifi,
                        remaining > 0 ? NybText.size(remaining) : "5 GB");
                progressPrimary.setText(R.string.nyb_pause);
                progressPrimary.setOnClickListener(v -> NybDownloadService.pause(getApplicationContext()));
                progressMobile.setVisibility(View.VISIBLE);
                // The mobile-data button restarts the same job type with cellular allowed.
                progressMobile.setOnClickListener(v -> restartJob(status, true));
                break;
            case WAITING_NETWORK:
                message = getString(R.string.nyb_state_waiting_network);
                progressPrimary.setText(R.string.nyb_pause);
                progressPrimary.setOnClickListener(v -> NybDownloadService.pause(getApplicationContext()));
                break;
            case PAUSED:
                message = getString(R.string.nyb_state_paused);
                progressPrimary.setText(R.string.nyb_resume);
                progressPrimary.setOnClickListener(v -> NybDownloadService.resume(getApplicationContext()));
                // While paused, this button cancels the job and returns to the choice list at
                // once, without waiting for the CANCELLED broadcast.
                progressOther.setVisibility(View.VISIBLE);
                progressOther.setOnClickListener(v ->
                {
                    NybDownloadService.cancel(getApplicationContext());
                    showGameChoices(null);
                });
                break;
            case FAILED:
                message = jobErrorText(status);
                progressPrimary.setText(R.string.nyb_try_again);
                // Try again restarts the same job type without cellular.
                progressPrimary.setOnClickListener(v -> restartJob(status, false));
                // A failed job has nothing to cancel, so only try again and the other-source
                // button remain.
                progressSecondary.setVisibility(View.GONE);
                // offer another game source instead
                progressOther.setVisibility(View.VISIBLE);
                progressOther.setOnClickListener(v -> showGameChoices(null));
                break;
            case DONE:
                progressPrimary.setVisibility(View.GONE);
                progressSecondary.setVisibility(View.GONE);
                progressBar.setIndeterminate(false);
                progressBar.setProgress(100);
                // Transient race: the done broadcast may land before the setup
                // sees the result. Retry a few times, then fall back to the
                // choice list.
                if (doneRetries++ < 5)
                    ui.postDelayed(() ->
                    {
                        if (!isFinishing() && jobShown) setup.run(this, this);
                    }, 1000);
                else
                    ui.post(() ->
                    {
                        if (!isFinishing()) showGameChoices(getString(R.string.nyb_state_failed));
                    });
                break;
            case CANCELLED:
                // Take the choice list back.
                ui.post(() ->
                {
                    if (!isFinishing() && jobShown) showGameChoices(null);
                });
                break;
            case RUNNING:
                // While running, the service's own message is shown.
                message = status.message;
                progressPrimary.setText(R.string.nyb_pause);
                progressPrimary.setOnClickListener(v -> NybDownloadService.pause(getApplicationContext()));
                break;
            default:
                // IDLE and any other state show neither button.
                progressPrimary.setVisibility(View.GONE);
                progressSecondary.setVisibility(View.GONE);
                break;
        }
        progressMessage.setText(message);
        // An empty message hides the line.
        progressMessage.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private String jobErrorText(NybDownloadStatus status)
    {
        switch (status.error)
        {
            case NO_SPACE:
                // NO_SPACE reports how much space the job needs, formatted by NybText.size.
                return getString(R.string.nyb_state_no_space, NybText.size(status.neededBytes));
            case SERVER_CHANGED:
                return getString(R.string.nyb_state_server_changed);
            default:
                // Other errors use the status message, or the generic failure text when that
                // message is empty.
                return status.message.isEmpty() ? getString(R.string.nyb_state_failed) : status.message;
        }
    }

    /** Restart the job the given status belongs to. */
    private void restartJob(NybDownloadStatus status, boolean allowCellular)
    {
        Context app = getApplicationContext();
        switch (status.job)
        {
            case LOCAL_ZIP:
            {
                // The zip path stays in prefs until offerDeleteZip clears it; if the path is empty
                // or the file is gone, the choice list opens instead of a job.
                String path = prefs.getString("last_local_zip", "");
                if (path.isEmpty() || !new File(path).isFile()) showGameChoices(null);
                else NybDownloadService.startLocalZip(app, new File(path));
                break;
            }
            case CHECK:
                // The check job completes an adopted folder and honours allowCellular just like
                // the download.
                NybDownloadService.startCheck(app, allowCellular);
                break;
            default:
                NybDownloadService.startDownload(app, allowCellular);
                break;
        }
    }

    /** After a finished local zip: ask, never delete on our own. */
    private void offerDeleteZip()
    {
        String path = prefs.getString("last_local_zip", "");
        if (path.isEmpty()) return;
        File zip = new File(path);
        // Cleared before the file test, so the question is asked only once per finished zip job,
        // even if a repeated DONE arrives or the file is already gone.
        prefs.edit().putString("last_local_zip", "").apply();
        if (!zip.isFile()) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.nyb_delete_zip_title)
                .setMessage(getString(R.string.nyb_delete_zip_body, zip.getName(), NybText.size(zip.length())))
                .setPositiveButton(R.string.nyb_delete, (dialog, which) ->
                {
                    Context app = getApplicationContext();
                    // The delete runs on io, so the dialog's button does not block the main
                    // thread.
                    io.execute(() -> NybGameSource.deleteLocalZip(app, zip));
                })
                .setNegativeButton(R.string.nyb_keep, null)
                .show();
    }

    // ---- Ready -------------------------------------------------------------------

    /**
     * While the game runs, the button returns to it and the play shortcut is
     * not rewritten.
     */
    private void showReady()
    {
        show(screenReady);
        boolean gameRunning = XServerDisplayActivity.isNybGameRunning();
        // Re-enables the button that onPlay disabled.
        play.setEnabled(true);
        // While a game runs, the button returns to it; onPlay then reuses the existing shortcut.
        play.setText(gameRunning ? R.string.nyb_return_to_game : R.string.nyb_play);
        String note = prefs.getString("device_note", "");
        readyNote.setText(note);
        readyNote.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
        refreshReadyExtras();
    }

    /** Log button + current graphics mode: refreshed after the ready screen
     *  comes back from a running game and from the mode picker. */
    private void refreshReadyExtras()
    {
        final Context app = getApplicationContext();
        io.execute(() ->
        {
            // The stored mode is the fallback; when the container exists, its driver, wrapper and
            // environment decide the label instead.
            String mode = NybConfig.storedGraphicsMode(app, NybSetup.isAdreno(app));
            com.caltania.container.Container container = NybConfig.findContainer(app, setup.getContainerId());
            if (container != null)
                mode = NybGraphicsMode.modeOf(container.getGraphicsDriver(), container.getDXWrapper(), container.getEnvVars());
            final String modeName = NybGraphicsMode.label(mode);
            final boolean hasLog = NybGameLog.latestLog(app) != null;
            // prefs is read on io, while the dialog decision below is made on the main thread with
            // the screen state at that moment.
            final boolean crashPending = prefs.getBoolean("log_crash_pending", false);
            ui.post(() ->
            {
                if (isFinishing() || isDestroyed()) return;
                graphicsMode.setText(getString(R.string.nyb_graphics_button, modeName));
                shareLog.setVisibility(hasLog ? View.VISIBLE : View.GONE);
                // The dialog needs four things at once: a pending crash, no notice yet from this
                // instance, the ready screen up, and no game running.
                if (crashPending && !crashNoticeShown && screenReady.getVisibility() == View.VISIBLE
                        && !XServerDisplayActivity.isNybGameRunning())
                {
                    crashNoticeShown = true;
                    // Only Close clears the pending flag. Sharing the log or picking a graphics
                    // mode leaves it set, so a later activity instance asks again.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.nyb_crash_title)
                            .setMessage(R.string.nyb_crash_body)
                            .setPositiveButton(R.string.nyb_fix_share_log, (d, w) -> NybGameLog.share(this))
                            .setNeutralButton(R.string.nyb_graphics_title, (d, w) ->
                                    NybGraphicsChooser.show(this, this::refreshReadyExtras))
                            .setNegativeButton(R.string.nyb_close, (d, w) ->
                                    prefs.edit().putBoolean("log_crash_pending", false).apply())
                            .show();
                }
            });
        });
    }

    private void onPlay()
    {
        final Context app = getApplicationContext();
        // Read on the main thread before the io task, so the task works with the values at the
        // moment of the tap.
        final int containerId = setup.getContainerId();
        final boolean gameRunning = XServerDisplayActivity.isNybGameRunning();
        // A missing storage permission must never start the game and must land
        // the user in the right place: one step earlier, not mid-game.
        if (!gameRunning && !NybSetup.hasStoragePermission(app))
        {
            // The permission step comes back and setup reruns at once; the button is not disabled
            // on this path.
            setup.restartFrom(NybSetup.State.PERMISSION);
            setup.run(this, this);
            return;
        }
        // Disabled with a starting text until the game screen takes over or the safety net below
        // redraws the ready screen.
        play.setEnabled(false);
        play.setText(R.string.nyb_starting_game);
        io.execute(() ->
        {
            com.caltania.container.Container container = NybConfig.findContainer(app, containerId);
            // On this path setup.restartFrom runs on io, and setup.run is posted to the main
            // thread.
            if (container == null)
            {
                // container deleted behind our back: one step earlier
                setup.restartFrom(NybSetup.State.CONTAINER);
                ui.post(() -> setup.run(this, this));
                return;
            }
            File shortcut;
            // While a game runs, the shortcut already on the container's desktop is reused and no
            // folder check runs.
            if (gameRunning)
                shortcut = new File(new File(container.getUserDir(), "Desktop"), "NybelicRO.desktop");
            else
            {
                File gameDir = NybGameSource.getGameDir(app);
                NybFolderCheck.Result plausibility =
                        gameDir != null ? NybGameSource.checkFolder(app, gameDir) : null;
                // A missing game folder and a failed check both move setup back to the game step.
                if (plausibility == null || !plausibility.ok)
                {
                    // game deleted or broken behind our back: one step earlier
                    setup.restartFrom(NybSetup.State.GAME);
                    ui.post(() -> setup.run(this, this));
                    return;
                }
                shortcut = NybConfig.writeShortcut(app, container, gameDir);
            }

            ui.post(() ->
            {
                if (isFinishing()) return;
                // A null shortcut from writeShortcut ends on the error screen instead of starting
                // the game.
                if (shortcut == null)
                {
                    showError(getString(R.string.nyb_state_failed));
                    return;
                }
                // A new log session opens only for a fresh start, not when returning to a running
                // game; a failed start closes that session with the reason.
                if (!gameRunning) NybGameLog.launching(app);
                try
                {
                    startActivity(NybConfig.buildPlayIntent(this, container, shortcut));
                }
                catch (RuntimeException e)
                {
                    if (!gameRunning) NybGameLog.end(app, "the game screen could not start: " + e);
                    showError(getString(R.string.nyb_state_failed));
                    return;
                }
                // Safety net: if the game screen did not come up at all, this
                // screen must not stay behind with a disabled button.
                ui.postDelayed(() ->
                {
                    // After 1.5 seconds, if this screen is still alive and showing ready,
                    // showReady re-enables the button and sets the right text.
                    if (!isFinishing() && !isDestroyed() && screenReady.getVisibility() == View.VISIBLE) showReady();
                }, 1500);
            });
        });
    }

    /** One notice per install if stock Caltania is installed too. */
    private void maybeShowOtherAppHint()
    {
        // The flag is written whether or not the other app is found, so the package lookup happens
        // only once per install.
        if (prefs.getBoolean("caltania_hint_shown", false)) return;
        // The package name of stock Caltania, checked through the package manager.
        String other = "com" + "." + "caltania";
        boolean present = false;
        try
        {
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // next line means it is installed.
            getPackageManager().getPackageInfo(other, 0);
            present = true;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            // not installed: remember the check, never nag
        }
        prefs.edit().putBoolean("caltania_hint_shown", true).apply();
        if (!present) return;

        new AlertDialog.Builder(this)
                .setTitle(R.string.nyb_other_app_title)
                .setMessage(R.string.nyb_other_app_body)
                .setPositiveButton(R.string.nyb_ok, null)
                .show();
    }

    // ---- Error -------------------------------------------------------------------

    private void showError(String reason)
    {
        show(screenError);
        // Null or empty reasons show the generic failure text.
        errorText.setText(reason == null || reason.isEmpty() ? getString(R.string.nyb_state_failed) : reason);
    }

    /** At most one remote-config fetch per process life. */
    private static volatile boolean remoteConfigFetched = false;

    // ---- Update check ------------------------------------------------------------

    private void checkUpdateAsync()
    {
        final Context app = getApplicationContext();
        net.execute(() ->
        {
            // Remote config before the version check, fetched once per process.
            if (!remoteConfigFetched)
            {
                // Set before the fetch, so a failing fetch is not retried in this process. The
                // field is static, so the limit spans all activity instances.
                remoteConfigFetched = true;
                try
                {
                    NybGameSource.refreshRemoteConfig(app);
                } catch (RuntimeException e)
                {
                    // Never cost the user their screen.
                }
            }
            NybUpdateCheck.Info online = NybUpdateCheck.check(app, false);
            // A failed online check falls back to the cached info; with neither available, the
            // banner is hidden.
            final NybUpdateCheck.Info info = online != null ? online : NybUpdateCheck.getCached(app);
            ui.post(() ->
            {
                if (isFinishing()) return;
                if (info == null)
                {
                    updateBanner.setVisibility(View.GONE);
                    return;
                }
                updateText.setText(getString(R.string.nyb_update_available, info.versionName));
                updateNotes.setText(info.notes);
                // Empty notes hide their line, and the button opens the download for exactly this
                // info.
                updateNotes.setVisibility(info.notes.isEmpty() ? View.GONE : View.VISIBLE);
                updateButton.setOnClickListener(v -> NybUpdateCheck.openDownload(this, info));
                updateBanner.setVisibility(View.VISIBLE);
            });
        });
    }
}
