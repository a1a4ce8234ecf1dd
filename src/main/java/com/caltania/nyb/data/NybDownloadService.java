/*
 * Runs one game-data job at a time (download over HTTPS, install from a zip on the device, or
 * check the installed files) as a foreground service, on a worker thread that drives NybExtractor
 * through the control and listener objects below. The static methods only send intents, and
 * onStartCommand turns each one into startJob, requestStop or startFromPrefs. The job kind, zip
 * path, mobile-data allowance and the active and player-paused flags are kept in
 * SharedPreferences, so a sticky restart or resumeIfInterrupted can continue the job later.
 * Progress goes through publish, which throttles broadcasts, persisting and notification updates.
 * Pause, cancel and network changes reach the worker through the volatile stop flags and the
 * netSignal monitor.
 */
package com.caltania.nyb.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.caltania.nyb.data.core.NybByteSource;
import com.caltania.nyb.data.core.NybDataException;
import com.caltania.nyb.data.core.NybExtractor;
import com.caltania.nyb.data.core.NybFileSource;
import com.caltania.nyb.data.core.NybGameConfig;
import com.caltania.nyb.data.core.NybHttp;
import com.caltania.nyb.data.core.NybHttpSource;
import com.caltania.nyb.data.core.NybJobProgress;
import com.caltania.nyb.core.NybText;

import id.nybelicro.R;

import java.io.File;
import java.io.IOException;

public class NybDownloadService extends Service {

    /**
     * onStartCommand switches on these actions, and buildNotification also sends PAUSE and RESUME
     * from the notification buttons.
     */
    private static final String ACTION_DOWNLOAD = "id.nybelicro.nyb.action.DOWNLOAD";
    private static final String ACTION_LOCAL_ZIP = "id.nybelicro.nyb.action.LOCAL_ZIP";
    private static final String ACTION_CHECK = "id.nybelicro.nyb.action.CHECK";
    private static final String ACTION_PAUSE = "id.nybelicro.nyb.action.PAUSE";
    private static final String ACTION_RESUME = "id.nybelicro.nyb.action.RESUME";
    private static final String ACTION_CANCEL = "id.nybelicro.nyb.action.CANCEL";

    /**
     * The same preferences file holds this job record and the status that NybDownloadStatus.save
     * writes, so getLastStatus and the restart checks read one store.
     */
    private static final String PREFS = "nyb_data";
    private static final String PREF_KIND = "job_kind";
    private static final String PREF_ZIP = "job_zip_path";
    private static final String PREF_MOBILE = "job_allow_mobile";
    /**
     * PREF_ACTIVE stays true while a job should go on, and PREF_USER_PAUSED tells a player pause
     * apart from an interruption. A job continues on its own only when the first is true and the
     * second is false.
     */
    private static final String PREF_ACTIVE = "job_active";
    private static final String PREF_USER_PAUSED = "job_user_paused";

    private static final String CH_DOWNLOAD = "nyb_download";
    /**
     * The foreground notification and the final status card share this id, so a notify after a
     * detaching stopForeground replaces the same card.
     */
    private static final int NOTIF_ID = 7701;

    /**
     * These are static so the static helpers can see whether a worker runs in this process. After
     * the process dies, running starts as false again, which is how getLastStatus spots a leftover
     * active status.
     */
    private static volatile boolean running = false;
    private static volatile String runningZip = "";

    /**
     * lock guards the start and stop of the worker. netSignal is the monitor the worker waits on
     * in waitForNetwork and control.sleep, and signalNet wakes it.
     */
    private final Object lock = new Object();
    private final Object netSignal = new Object();

    private Handler main;
    private SharedPreferences prefs;
    private NotificationManager nm;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback netCallback;

    private Thread worker;
    /**
     * stopRequested is set by pause, cancel and onDestroy, and the extractor polls it through
     * control. cancelRequested decides whether a STOPPED result ends as CANCELLED or as PAUSED.
     */
    private volatile boolean stopRequested;
    private volatile boolean cancelRequested;
    private volatile boolean allowMobile;
    private volatile NybDownloadStatus.Job currentJob = NybDownloadStatus.Job.NONE;
    private volatile String currentGameDir = "";
    /**
     * The HTTP source most recently opened by the download factory, kept so abortHttp can break a
     * blocked transfer. It is cleared when runJob ends.
     */
    private volatile NybHttpSource activeHttp;

    /**
     * The latest status that publish set. It is read back by finishJob, waitForNetwork, the
     * listener and onStartCommand.
     */
    private volatile NybDownloadStatus status = NybDownloadStatus.idle();
    /**
     * Times of the last broadcast, notification and save, used by publish to throttle each one
     * separately.
     */
    private long lastBroadcast;
    private long lastNotify;
    private long lastPersist;

    // ---------------- static API ----------------

    public static void startDownload(Context ctx, boolean allowMobileData) {
        // The service must call startForeground soon after this, which onStartCommand does before
        // it looks at the action.
        send(ctx, new Intent(ctx, NybDownloadService.class)
            .setAction(ACTION_DOWNLOAD).putExtra("nyb_allow_mobile_data", allowMobileData));
    }

    public static void startLocalZip(Context ctx, File zip) {
        send(ctx, new Intent(ctx, NybDownloadService.class)
            .setAction(ACTION_LOCAL_ZIP).putExtra("nyb_zip_path", zip.getAbsolutePath()));
    }

    public static void startCheck(Context ctx, boolean allowMobileData) {
        send(ctx, new Intent(ctx, NybDownloadService.class)
            .setAction(ACTION_CHECK).putExtra("nyb_allow_mobile_data", allowMobileData));
    }

    public static void pause(Context ctx) {
        send(ctx, new Intent(ctx, NybDownloadService.class).setAction(ACTION_PAUSE));
    }

    public static void resume(Context ctx) {
        send(ctx, new Intent(ctx, NybDownloadService.class).setAction(ACTION_RESUME));
    }

    public static void cancel(Context ctx) {
        send(ctx, new Intent(ctx, NybDownloadService.class).setAction(ACTION_CANCEL));
    }

    public static NybDownloadStatus getLastStatus(Context ctx) {
        // The saved status may say RUNNING or WAITING even though no worker exists in this
        // process.
        NybDownloadStatus s = NybDownloadStatus.load(ctx.getSharedPreferences(PREFS, MODE_PRIVATE));
        if (!running && s.isActive()) {
            // A leftover "running" state the service wasn't around to finish (process
            // killed) reads as interrupted, never as a stuck download.
            return new NybDownloadStatus(NybDownloadStatus.State.PAUSED, s.job, NybDownloadStatus.Error.NONE,
                s.bytesDone, s.bytesTotal, s.filesDone, s.filesTotal, 0, -1, s.neededBytes,
                s.currentName, "Interrupted. It continues when you open NybelicRO.",
                s.gameDir, s.timeMillis);
        }
        return s;
    }

    public static boolean isRunning() { return running; }

    /**
     * Empty unless a job is running. For a job started by startLocalZip it holds the zip path.
     */
    static String runningZipPath() { return runningZip; }

    /** Continues an interrupted job that the player did not pause. */
    public static boolean resumeIfInterrupted(Context ctx) {
        // The same test as startFromPrefs(false), made before sending RESUME so the caller learns
        // whether anything will restart. RESUME itself then restarts the saved job
        // unconditionally.
        if (running) return false;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (!p.getBoolean(PREF_ACTIVE, false) || p.getBoolean(PREF_USER_PAUSED, false)) return false;
        if (jobOf(p.getString(PREF_KIND, "")) == NybDownloadStatus.Job.NONE) return false;
        resume(ctx);
        return true;
    }

    private static void send(Context ctx, Intent intent) {
        // On API 26 and later this uses startForegroundService, which is why onStartCommand must
        // go foreground at once.
        ContextCompat.startForegroundService(ctx, intent);
    }

    private static NybDownloadStatus.Job jobOf(String s) {
        // An empty or unknown saved name throws IllegalArgumentException inside valueOf. It maps
        // to NONE, meaning no saved job.
        try { return NybDownloadStatus.Job.valueOf(s); } catch (IllegalArgumentException e) { return NybDownloadStatus.Job.NONE; }
    }

    public static void ensureChannel(Context ctx) {
        try {
            NotificationManager m = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            if (m == null) return;
            // Creates the channel only if it is missing, so this can be called any number of
            // times. Any RuntimeException is swallowed so setting up notifications never breaks
            // the caller.
            if (m.getNotificationChannel(CH_DOWNLOAD) == null) {
                NotificationChannel ch = new NotificationChannel(CH_DOWNLOAD, "Game download",
                    NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Progress of the NybelicRO game download");
                ch.setShowBadge(false);
                m.createNotificationChannel(ch);
            }
        } catch (RuntimeException ignored) { }
    }

    // ---------------- service lifecycle ----------------

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Used by finishJob to move the stop and the final notification onto the main thread.
        main = new Handler(Looper.getMainLooper());
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Sets the process-wide user agent that the download factory reads back through
        // NybHttp.getUserAgent.
        NybHttp.setUserAgent("NybelicRO-App/1.0.3");

        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        ensureChannel(this);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NybelicRO:Download");
            // With reference counting off, a single release undoes any number of acquires. This
            // lets acquireLocks and releaseLocks be called repeatedly from waitForNetwork,
            // runJob's finally block and onDestroy.
            wakeLock.setReferenceCounted(false);
        }
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wm != null) {
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "NybelicRO:Download");
            wifiLock.setReferenceCounted(false);
        }

        cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Each callback only wakes the waiters. The worker re-reads the network state itself
            // in networkState.
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n) { signalNet(); }
                @Override public void onLost(Network n) { signalNet(); }
                @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) { signalNet(); }
            };
            // If registration fails, waitForNetwork still re-checks the network on its 30-second
            // timeout.
            try { cm.registerDefaultNetworkCallback(netCallback); }
            catch (RuntimeException ignored) { netCallback = null; }
        }
        // Loaded so that the first notification in onStartCommand can show a saved paused or
        // waiting state.
        status = NybDownloadStatus.load(prefs);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must be in foreground within seconds on API 26+.
        NybDownloadStatus snap = status.isFinal() || status.state == NybDownloadStatus.State.IDLE
            ? preparing(NybDownloadStatus.Job.NONE) : status;
        goForeground(buildNotification(snap));

        String action = intent != null ? intent.getAction() : null;
        // START_STICKY restarts deliver a null intent.
        if (action == null) {
            // A null-intent restart (START_STICKY)
            if (!startFromPrefs(false)) stopIfIdle();
            return START_STICKY;
        }

        switch (action) {
            case ACTION_DOWNLOAD:
                startJob(NybDownloadStatus.Job.DOWNLOAD, "", intent.getBooleanExtra("nyb_allow_mobile_data", false));
                break;
            case ACTION_LOCAL_ZIP:
                startJob(NybDownloadStatus.Job.LOCAL_ZIP,
                    intent.getStringExtra("nyb_zip_path") != null ? intent.getStringExtra("nyb_zip_path") : "", false);
                break;
            case ACTION_CHECK:
                startJob(NybDownloadStatus.Job.CHECK, "", intent.getBooleanExtra("nyb_allow_mobile_data", false));
                break;
            case ACTION_PAUSE:
                // Pause and cancel share one path and differ only in cancelRequested and in what
                // gets persisted.
                requestStop(false);
                break;
            case ACTION_RESUME:
                // Passes true, so a job the player paused, or a failed one whose kind is still
                // saved, restarts too.
                if (!startFromPrefs(true)) stopIfIdle();
                break;
            case ACTION_CANCEL:
                requestStop(true);
                break;
            default:
                stopIfIdle();
                break;
        }
        // Lets the system restart the service with a null intent, which is handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (netCallback != null && cm != null) {
            try { cm.unregisterNetworkCallback(netCallback); } catch (RuntimeException ignored) { }
        }
        // If the service dies mid-job, the worker is told to stop, its HTTP read is aborted and
        // any wait is woken. It then ends with STOPPED and goes through finishJob as PAUSED,
        // because cancelRequested is unchanged.
        if (running) {
            stopRequested = true;
            abortHttp();
            signalNet();
        }
        releaseLocks();
        super.onDestroy();
    }

    // ---------------- job control ----------------

    /** Restarts the saved job; without userContinue only if it was active and not paused by the player. */
    private boolean startFromPrefs(boolean userContinue) {
        // Without a saved kind there is nothing to continue, even when the player asks for it.
        NybDownloadStatus.Job job = jobOf(prefs.getString(PREF_KIND, ""));
        if (job == NybDownloadStatus.Job.NONE) return false;
        if (!userContinue) {
            if (!prefs.getBoolean(PREF_ACTIVE, false) || prefs.getBoolean(PREF_USER_PAUSED, false)) return false;
        }
        startJob(job, prefs.getString(PREF_ZIP, ""), prefs.getBoolean(PREF_MOBILE, false));
        return true;
    }

    private void startJob(final NybDownloadStatus.Job job, final String zipPath, boolean allowMobile) {
        synchronized (lock) {
            // Only one worker may exist. A second request never starts a parallel job.
            if (worker != null && worker.isAlive()) {
                // A job is already running. A mobile-data allowance joins it rather
                // than spawning a parallel transfer.
                if (job == currentJob && allowMobile && !this.allowMobile) {
                    this.allowMobile = true;
                    prefs.edit().putBoolean(PREF_MOBILE, true).apply();
                    signalNet();
                }
                publish(status, true);
                return;
            }
            // The flags are reset before the new worker starts, so a stop left over from the
            // previous job cannot end this one at once.
            stopRequested = false;
            cancelRequested = false;
            this.allowMobile = allowMobile;
            currentJob = job;
            // running is set under the lock before the thread starts, so isRunning and
            // getLastStatus report the job immediately.
            running = true;
            runningZip = zipPath;
            // Saves the job with the player-paused flag cleared, which makes it eligible for
            // automatic continuation after a kill.
            prefs.edit()
                .putString(PREF_KIND, job.name()).putString(PREF_ZIP, zipPath)
                .putBoolean(PREF_MOBILE, allowMobile)
                .putBoolean(PREF_ACTIVE, true).putBoolean(PREF_USER_PAUSED, false)
                .apply();
            publish(preparing(job), true);

            worker = new Thread(new Runnable() {
                @Override public void run() { runJob(job, zipPath); }
            }, "NybDownload");
            worker.start();
        }
    }

    private void runJob(NybDownloadStatus.Job job, String zipPath) {
        NybDownloadStatus.State finalState = NybDownloadStatus.State.DONE;
        String message;
        NybDownloadStatus.Error error = NybDownloadStatus.Error.NONE;
        long neededBytes = 0;

        // The Wi-Fi lock is skipped only for LOCAL_ZIP. A CHECK holds it even when it ends up
        // reading a local zip.
        acquireLocks(job != NybDownloadStatus.Job.LOCAL_ZIP);
        try {
            NybGameConfig config = NybGameSource.getConfig(this);
            // LOCAL_ZIP uses the given path. CHECK uses a local game zip if NybGameSource finds
            // one, and otherwise falls back to the network like DOWNLOAD, which always gets null
            // here.
            File localZip = job == NybDownloadStatus.Job.LOCAL_ZIP ? new File(zipPath)
                : job == NybDownloadStatus.Job.CHECK ? NybGameSource.findLocalGameZip(config)
                : null;

            if (localZip == null) {
                // Waits for an acceptable network before fetching remote config. The wait may
                // throw STOPPED, which ends the job as paused or cancelled.
                control.awaitNetwork();   // don't call a dead URL dead
                // Pick up the newest remote config before choosing the source.
                NybGameSource.refreshRemoteConfig(this);
                config = NybGameSource.getConfig(this);   // may have just changed
            }
            // Checked after the refresh, so a bad local config can still be replaced by the remote
            // one.
            if (config == null || config.primarySource() == null) {
                throw NybDataException.config("game.json missing or invalid");
            }

            File target = NybGameSource.getJobTargetDir(this, config);
            currentGameDir = target.getAbsolutePath();

            NybExtractor.Options opts = new NybExtractor.Options();
            opts.gameDir = target;
            // Every job uses this same state file path under the app's files directory.
            opts.stateFile = new File(getFilesDir(), "nyb/download_state.json");
            opts.grfSha256 = config.grfSha256;

            NybExtractor.SourceFactory factory;
            if (localZip != null) {
                opts.mode = job == NybDownloadStatus.Job.CHECK
                    ? NybExtractor.Mode.CHECK : NybExtractor.Mode.LOCAL_ZIP;
                opts.network = false;
                opts.sourceId = localZip.getAbsolutePath();
                factory = new NybExtractor.SourceFactory() {
                    // The expected size and validator pin are ignored for a file on the device.
                    @Override public NybByteSource open(long expectedSize, String validatorPin) throws NybDataException {
                        return new NybFileSource(localZip);
                    }
                };
            } else {
                final NybGameConfig.Source source = config.primarySource();
                // Restricts the source to https URLs on the config's allowed hosts.
                final NybHttpSource.UrlGuard guard = NybHttpSource.httpsHosts(config.allowedHosts);
                opts.mode = job == NybDownloadStatus.Job.CHECK
                    ? NybExtractor.Mode.CHECK : NybExtractor.Mode.DOWNLOAD;
                opts.network = true;
                opts.sourceId = source.url;
                // This is the size from game.json, which the retry below sets to -1 when the
                // server disagrees.
                opts.expectedTotal = source.zipBytes;
                factory = new NybExtractor.SourceFactory() {
                    @Override public NybByteSource open(long expectedSize, String validatorPin) {
                        NybHttpSource http = new NybHttpSource(source.url, expectedSize, validatorPin,
                            guard, NybHttp.getUserAgent(), 20000, 20000);
                        // The configured central directory offset only applies to the configured zip size.
                        if (source.cdOffset > 0 && expectedSize == source.zipBytes) {
                            http.setTailHint(source.cdOffset);
                        }
                        // Stored so abortHttp can reach the connection that is currently open.
                        activeHttp = http;
                        return http;
                    }
                };
            }

            NybExtractor.Result result;
            try {
                result = new NybExtractor(opts, factory, control, listener).run();
            } catch (NybDataException e) {
                // Retries only for SERVER_CHANGED on a network job whose configured size was
                // positive. The retry runs once, and its own failure goes straight to the outer
                // handlers.
                if (e.kind != NybDataException.Kind.SERVER_CHANGED || !opts.network
                    || opts.expectedTotal <= 0) {
                    throw e;
                }
                // game.json's size is only a hint: retry with the size the server reports.
                Log.w("NybDownload", "zip size differs from game.json: retrying with the server's own size");
                opts.expectedTotal = -1;
                result = new NybExtractor(opts, factory, control, listener).run();
            }
            // Only a successful run records the game directory.
            NybGameSource.setGameDir(this, result.gameDir);
            message = result.message;
        } catch (NybDataException e) {
            // STOPPED comes from pause, cancel or onDestroy, and cancelRequested picks between
            // CANCELLED and PAUSED.
            if (e.kind == NybDataException.Kind.STOPPED) {
                finalState = cancelRequested ? NybDownloadStatus.State.CANCELLED : NybDownloadStatus.State.PAUSED;
                message = cancelRequested ? "Cancelled." : "Paused.";
            } else {
                finalState = NybDownloadStatus.State.FAILED;
                error = NybGameSource.errorOf(e.kind);
                message = e.playerMessage;
                neededBytes = e.neededBytes;
                Log.w("NybDownload", "job " + job + " failed: " + e.getMessage());
            }
        } catch (IOException e) {
            finalState = NybDownloadStatus.State.FAILED;
            error = NybDownloadStatus.Error.IO;
            message = "Unexpected error (" + e.getClass().getSimpleName() + "). Tap Resume to try again.";
            Log.w("NybDownload", "job " + job + " io error", e);
        } catch (RuntimeException e) {
            finalState = NybDownloadStatus.State.FAILED;
            error = NybDownloadStatus.Error.IO;
            message = "Unexpected error (" + e.getClass().getSimpleName() + "). Tap Resume to try again.";
            Log.e("NybDownload", "job " + job + " crashed", e);
        } finally {
            // Locks are released and activeHttp is cleared on every path, so a later abortHttp
            // finds nothing to abort.
            releaseLocks();
            activeHttp = null;
        }

        // Runs after the locks are released and always runs once per worker.
        finishJob(job, finalState, error, message, neededBytes);
    }

    private void finishJob(NybDownloadStatus.Job job, NybDownloadStatus.State state,
                           NybDownloadStatus.Error error, String message, long neededBytes) {
        // The final status reuses the last progress that publish set.
        NybDownloadStatus cur = status;
        // Only DONE and CANCELLED clear the saved job. PAUSED and FAILED keep its kind so Resume
        // can restart it.
        boolean terminal = state == NybDownloadStatus.State.DONE || state == NybDownloadStatus.State.CANCELLED;
        // DONE reports the total as done and clears the current name. For example, last progress
        // of 4.9 of 5.0 GB shows as 5.0 of 5.0.
        final NybDownloadStatus fin = new NybDownloadStatus(state, job, error,
            state == NybDownloadStatus.State.DONE ? cur.bytesTotal : cur.bytesDone,
            cur.bytesTotal,
            state == NybDownloadStatus.State.DONE ? cur.filesTotal : cur.filesDone,
            cur.filesTotal, 0, -1, neededBytes,
            state == NybDownloadStatus.State.DONE ? "" : cur.currentName,
            message, currentGameDir, System.currentTimeMillis());

        SharedPreferences.Editor e = prefs.edit();
        // A PAUSED job stays active but is marked player-paused, so it does not continue on its
        // own. A FAILED job becomes inactive with its kind kept, so only an explicit RESUME
        // retries it.
        if (terminal) {
            e.remove(PREF_KIND).remove(PREF_ZIP).remove(PREF_MOBILE)
                .putBoolean(PREF_ACTIVE, false).putBoolean(PREF_USER_PAUSED, false);
        } else if (state == NybDownloadStatus.State.PAUSED) {
            e.putBoolean(PREF_ACTIVE, true).putBoolean(PREF_USER_PAUSED, true);
        } else {
            e.putBoolean(PREF_ACTIVE, false);
        }
        e.apply();

        // Cleared under the lock so a startJob arriving after this creates a new worker instead of
        // joining a dead one.
        synchronized (lock) {
            running = false;
            runningZip = "";
            worker = null;
            currentJob = NybDownloadStatus.Job.NONE;
        }
        // With running already false, publish broadcasts and saves here, and the notification is
        // left to the posted runnable.
        publish(fin, true);
        main.post(new Runnable() {
            @Override public void run() {
                // A job started between the post and this run owns the notification, so the
                // service must not stop.
                if (running) return;   // a new job already took over
                if (fin.state == NybDownloadStatus.State.CANCELLED) {
                    // A cancel removes the card. Any other end detaches from the foreground and
                    // leaves the final card with its Resume button or auto-cancel.
                    stopForegroundCompat(true);
                    if (nm != null) nm.cancel(NOTIF_ID);
                } else {
                    stopForegroundCompat(false);
                    if (nm != null) nm.notify(NOTIF_ID, buildNotification(fin));
                }
                stopSelf();
            }
        });
    }

    // ---------------- control ----------------

    private void requestStop(boolean cancel) {
        boolean wasRunning;
        synchronized (lock) {
            // The check and the flag writes happen under one lock, so they cannot interleave with
            // startJob or finishJob.
            wasRunning = worker != null && worker.isAlive();
            if (cancel) cancelRequested = true;
            stopRequested = true;
        }
        // The worker will see the flags and persist its own end state in finishJob.
        if (wasRunning) {
            abortHttp();
            signalNet();
            return;
        }

        // Nothing is running: the request may still have to leave a durable trace, or
        // a restart would silently resume a download the player just stopped.
        NybDownloadStatus cur = NybDownloadStatus.load(prefs);
        if (cancel) {
            prefs.edit().remove(PREF_KIND).remove(PREF_ZIP).remove(PREF_MOBILE)
                .putBoolean(PREF_ACTIVE, false).putBoolean(PREF_USER_PAUSED, false).apply();
            publish(new NybDownloadStatus(NybDownloadStatus.State.CANCELLED, cur.job, NybDownloadStatus.Error.NONE,
                cur.bytesDone, cur.bytesTotal, cur.filesDone, cur.filesTotal, 0, -1, 0,
                "", "Cancelled.", cur.gameDir, System.currentTimeMillis()), true);
            stopForegroundCompat(true);
            if (nm != null) nm.cancel(NOTIF_ID);
            stopSelf();
        } else {
            // Marks the job player-paused so later restarts do not continue it. The shown status
            // changes only if the saved one still looks active.
            prefs.edit().putBoolean(PREF_USER_PAUSED, true).apply();
            if (cur.isActive()) {
                publish(new NybDownloadStatus(NybDownloadStatus.State.PAUSED, cur.job, NybDownloadStatus.Error.NONE,
                    cur.bytesDone, cur.bytesTotal, cur.filesDone, cur.filesTotal, 0, -1, 0,
                    cur.currentName, "Paused.", cur.gameDir, System.currentTimeMillis()), true);
            }
            stopIfIdle();
        }
    }

    /** No job running: leaves the foreground state and stops the service. */
    private void stopIfIdle() {
        // Never stops the service while a worker runs.
        if (running) return;
        // getLastStatus turns a leftover active status into PAUSED, so an interrupted job keeps a
        // card here.
        NybDownloadStatus s = getLastStatus(this);
        if (s.state == NybDownloadStatus.State.PAUSED || s.state == NybDownloadStatus.State.FAILED) {
            // Paused and failed jobs keep a detached card with Resume, and everything else removes
            // the notification.
            stopForegroundCompat(false);          // keep the final status card
            if (nm != null) nm.notify(NOTIF_ID, buildNotification(s));
        } else {
            stopForegroundCompat(true);
            if (nm != null) nm.cancel(NOTIF_ID);
        }
        stopSelf();
    }

    private void abortHttp() {
        // Reads the volatile once, so the value checked is the one aborted.
        final NybHttpSource http = activeHttp;
        if (http == null) return;
        // abort() can block on a socket close - off the calling (often UI) thread.
        new Thread(new Runnable() { @Override public void run() { http.abort(); } }, "NybDownloadAbort").start();
    }

    // ---------------- connectivity wait ----------------

    /** Blocks the worker until an acceptable network exists. No busy loop.*/
    private void waitForNetwork() throws NybDataException {
        boolean locksReleased = false;
        while (!stopRequested) {
            // 0 means no usable network, 1 means metered and 2 means unmetered.
            int net = networkState();   // 0 none, 1 metered (mobile), 2 unmetered (Wi-Fi)
            if (net == 2 || (net == 1 && allowMobile)) {
                // The locks are re-taken only if this wait dropped them, and always with Wi-Fi,
                // since only network jobs wait here.
                if (locksReleased) acquireLocks(true);
                return;
            }
            if (!locksReleased) {
                releaseLocks();   // no locks held while waiting
                locksReleased = true;
            }
            NybDownloadStatus cur = status;
            // A metered network when mobile data is not allowed shows WAITING_WIFI. No network at
            // all shows WAITING_NETWORK.
            boolean wifiOnly = net == 1;
            NybDownloadStatus.State waiting = wifiOnly
                ? NybDownloadStatus.State.WAITING_WIFI : NybDownloadStatus.State.WAITING_NETWORK;
            String what = wifiOnly
                ? "Waiting for Wi-Fi. To download now on mobile data, allow it in NybelicRO ("
                    + downloadSizeText() + ")."
                : "Waiting for a network connection. The download continues by itself.";
            // Publishes only when the waiting state changes, not on every 30-second wake-up.
            if (cur.state != waiting) {
                publish(new NybDownloadStatus(waiting,
                    currentJob, NybDownloadStatus.Error.NONE, cur.bytesDone, cur.bytesTotal,
                    cur.filesDone, cur.filesTotal, 0, -1, 0, cur.currentName,
                    what, currentGameDir, System.currentTimeMillis()), true);
            }
            synchronized (netSignal) {
                // Woken early by signalNet from network callbacks, pause, cancel, a mobile-data
                // allowance or onDestroy. The loop then re-checks stopRequested and the network.
                try { netSignal.wait(30000); }   // bounded, so a missed callback cannot wedge us
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw NybDataException.stopped();
                }
            }
        }
        // The loop ends only when a stop was requested.
        throw NybDataException.stopped();
    }

    private int networkState() {
        // If connectivity cannot be read, it counts as unmetered so the job is not left waiting
        // forever.
        if (cm == null) return 2;   // cannot tell: do not strand the download
        try {
            Network active = cm.getActiveNetwork();
            if (active == null) return 0;
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            // A network without internet capability counts as none.
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return 0;
            // Only the NOT_METERED capability counts as Wi-Fi-like. An unmetered network of any
            // transport returns 2.
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ? 2 : 1;
        } catch (RuntimeException e) {
            return 2;   // cannot tell: do not wedge the download
        }
    }

    private void signalNet() {
        // notifyAll wakes both waitForNetwork and control.sleep, since they share this monitor.
        synchronized (netSignal) { netSignal.notifyAll(); }
    }

    private String downloadSizeText() {
        NybGameConfig c = NybGameSource.getConfig(this);
        NybGameConfig.Source s = c != null ? c.primarySource() : null;
        // Uses the configured download size when it is positive, and otherwise the fixed estimate.
        return s != null && s.downloadBytes > 0 ? ("about " + NybText.size(s.downloadBytes)) : "about 5 GB";
    }

    // ---------------- locks ----------------

    private void acquireLocks(boolean holdWifi) {
        try {
            // The timeout is 6 * 60 * 60 * 1000 = 21,600,000 ms, so the system drops the wake lock
            // after six hours even if it is never released. A lock already held is not acquired
            // again.
            if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(6 * 60 * 60 * 1000L);
            if (holdWifi && wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        } catch (RuntimeException e) {
            Log.w("NybDownload", "lock: " + e);
        }
    }

    private void releaseLocks() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (RuntimeException e) {
            Log.w("NybDownload", "unlock: " + e);
        }
    }

    // ---------------- notification + status ----------------

    private NybDownloadStatus preparing(NybDownloadStatus.Job job) {
        // RUNNING with a zero total, so the notification shows an indeterminate bar and the
        // message alone.
        return new NybDownloadStatus(NybDownloadStatus.State.RUNNING, job, NybDownloadStatus.Error.NONE,
            0, 0, 0, 0, 0, -1, 0, "", "Preparing the game files...",
            currentGameDir, System.currentTimeMillis());
    }

    private final NybExtractor.Control control = new NybExtractor.Control() {
        // Lets the extractor poll for stops, wait for the network, sleep and ask for free space
        // through this service.
        @Override public boolean isStopRequested() { return stopRequested; }

        @Override public void awaitNetwork() throws NybDataException { waitForNetwork(); }

        @Override public void sleep(long millis) throws NybDataException {
            // Waits on netSignal so a stop ends the sleep early. For example, with sleep(5000) and
            // a network change at 1 s, 4000 ms are left and the loop waits again.
            final long deadline = System.currentTimeMillis() + millis;
            synchronized (netSignal) {
                while (!stopRequested) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) break;
                    try { netSignal.wait(left); }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw NybDataException.stopped();
                    }
                }
            }
            // Throws STOPPED even when the stop arrived just as the deadline passed.
            if (stopRequested) throw NybDataException.stopped();
        }

        @Override public long freeBytes(File dir) { return NybGameSource.freeBytesOrUnknown(dir); }
    };

    private final NybExtractor.Listener listener = new NybExtractor.Listener() {
        @Override public void onProgress(NybJobProgress p) {
            // A retrying job is not "running" - the notification must say it is waiting.
            NybDownloadStatus.State st = p.phase == NybJobProgress.Phase.RETRYING
                ? NybDownloadStatus.State.WAITING_NETWORK : NybDownloadStatus.State.RUNNING;
            NybDownloadStatus prev = status;
            NybDownloadStatus next = new NybDownloadStatus(st, currentJob, NybDownloadStatus.Error.NONE,
                p.bytesDone, p.bytesTotal, p.filesDone, p.filesTotal, p.bytesPerSecond, p.etaSeconds,
                0, p.currentName, p.message, currentGameDir, System.currentTimeMillis());
            // Forces an update when the state or message changes. Byte counts alone go through the
            // throttles.
            publish(next, prev.state != st || !prev.message.equals(p.message));
        }
    };

    /** Update + persist + broadcast + notify. Throttled except on force (state changes). */
    private void publish(NybDownloadStatus s, boolean force) {
        // status is always updated, even when every output below is throttled, so readers of
        // status see the newest values.
        status = s;
        long now = System.currentTimeMillis();
        // At most one broadcast per 500 ms unless forced. It is limited to this app's package.
        if (force || now - lastBroadcast >= 500) {
            lastBroadcast = now;
            Intent b = new Intent("id.nybelicro.nyb.DOWNLOAD_STATUS").setPackage(getPackageName());
            s.toIntent(b);
            sendBroadcast(b);
        }
        // Saved at most every 2 s unless forced, so a kill loses at most about 2 s of progress.
        if (force || now - lastPersist >= 2000) {
            lastPersist = now;
            SharedPreferences.Editor e = prefs.edit();
            s.save(e);
            e.apply();
        }
        // Notifications are updated at most once a second and only while a job runs. After a job
        // ends, finishJob and stopIfIdle post the final card.
        if ((force || now - lastNotify >= 1000) && running && nm != null) {
            lastNotify = now;
            nm.notify(NOTIF_ID, buildNotification(s));
        }
    }

    private void goForeground(Notification n) {
        try {
            // From API 29 (Q) the data-sync foreground type is passed, and failures are only
            // logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(NOTIF_ID, n);
        } catch (RuntimeException e) {
            Log.w("NybDownload", "startForeground: " + e);
        }
    }

    private void stopForegroundCompat(boolean remove) {
        try {
            // REMOVE drops the notification, while DETACH leaves it shown but no longer tied to
            // the service.
            stopForeground(remove ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
        } catch (RuntimeException e) {
            Log.w("NybDownload", "stopForeground: " + e);
        }
    }

    private PendingIntent command(String action, int requestCode) {
        Intent i = new Intent(this, NybDownloadService.class).setAction(action);
        // Request codes 1 and 2 keep the Pause and Resume PendingIntents separate, because they
        // target the same component.
        return PendingIntent.getForegroundService(this, requestCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    Notification buildNotification(NybDownloadStatus s) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_DOWNLOAD)
            .setSmallIcon(R.drawable.ic_launcher_nyb_notification)
            .setContentTitle(title(s))
            .setOnlyAlertOnce(true).setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS);

        String text = text(s);
        b.setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        Intent app = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (app != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 0, app,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        boolean active = s.isActive();
        // Ongoing only while the status is active, so final or paused cards can be swiped away.
        b.setOngoing(active);
        if (s.state == NybDownloadStatus.State.RUNNING) {
            // indeterminate only while the total is unknown
            b.setProgress(100, s.percent(), s.bytesTotal <= 0);
        }
        // Pause is offered while a job is active, and Resume only for PAUSED and FAILED.
        if (active) {
            b.addAction(0, "Pause", command(ACTION_PAUSE, 1));
        }
        if (s.state == NybDownloadStatus.State.PAUSED || s.state == NybDownloadStatus.State.FAILED) {
            b.addAction(0, "Resume", command(ACTION_RESUME, 2));
        }
        // Final cards disappear when tapped.
        if (s.isFinal()) b.setAutoCancel(true);
        return b.build();
    }

    private static String title(NybDownloadStatus s) {
        switch (s.state) {
            case DONE: return "The game files are ready";
            case PAUSED: return "Game download paused";
            case FAILED: return "Game download stopped";
            case CANCELLED: return "Game download cancelled";
            case WAITING_WIFI: return "Waiting for Wi-Fi";
            case WAITING_NETWORK: return "Waiting for a connection";
            default:
                // RUNNING, and any state without a case above, gets a title based on the job kind.
                if (s.job == NybDownloadStatus.Job.LOCAL_ZIP) return "Installing the game from the zip";
                if (s.job == NybDownloadStatus.Job.CHECK) return "Checking the game files";
                return "Downloading the game";
        }
    }

    private static String text(NybDownloadStatus s) {
        // Empty while the total is unknown.
        String size = s.bytesTotal > 0
            ? NybText.size(s.bytesDone) + " of " + NybText.size(s.bytesTotal) : "";
        switch (s.state) {
            case DONE:
                return "Open NybelicRO and tap PLAY.";
            case PAUSED:
                return (size.isEmpty() ? "" : size + " done. ") + "Tap Resume to continue.";
            case RUNNING: {
                // With a message and no total, such as the "Preparing the game files..." status,
                // only the message shows.
                if (!s.message.isEmpty() && s.bytesTotal <= 0) return s.message;
                StringBuilder sb = new StringBuilder(size);
                // Builds the message, then the sizes, then the speed and ETA, joined by " - " and
                // skipping empty parts.
                if (!s.message.isEmpty()) sb.insert(0, s.message + " - ");
                String speed = NybText.speed(s.bytesPerSecond);
                String eta = NybText.eta(s.etaSeconds);
                if (!speed.isEmpty()) sb.append(" - ").append(speed);
                if (!eta.isEmpty()) sb.append(" - ").append(eta);
                return sb.toString();
            }
            default:
                // Failed, cancelled, waiting and other states show their message unchanged.
                return s.message;
        }
    }
}
