/*
 * Drives the download service end to end through the launcher and Fix screens under Robolectric,
 * then reads back the files the jobs wrote into the default game folder and the status the service
 * last saved. setUp prepares the phone, grants storage, reports ample disk space, turns the
 * network on and puts a zip built from GAME into the served folder, so a download is always on
 * offer. Each test picks a source with choose, waits with ready for the ready screen and the end
 * of the sweep, and checks files with read. The After method stops any job still running so its
 * worker cannot carry into the next test.
 */
package com.caltania.nyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.caltania.core.AppUtils;
import com.caltania.nyb.data.NybDownloadService;
import com.caltania.nyb.data.NybDownloadStatus;
import com.caltania.nyb.data.NybDownloadStatus.Job;
import com.caltania.nyb.data.NybDownloadStatus.State;
import com.caltania.nyb.data.NybGameSource;
import com.caltania.nyb.data.core.NybJobState;

import id.nybelicro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The download service's jobs as the launcher (or the Fix screen) starts them: a zip in Download,
 * a download from the stand-in server with its waits, pause, resume and cancel, completing an
 * unfinished folder, resuming a job a killed process left, a served config override, the
 * notification's actions, and the no-space and server-changed failures.
 */
@RunWith(RobolectricTestRunner.class)
public class NybJobsTest {
    /**
     * Alternating zip path and content pairs, as NybHost.zip takes them. read resolves names below
     * the game folder without the NybelicRO/ prefix, so "data.grf" reads back as "grf data".
     */
    private static final String[] GAME = {"NybelicRO/NybelicRO Patcher.exe", "MZ patcher",
            "NybelicRO/data.grf", "grf data", "NybelicRO/System/a.lua", "a = 1"};
    private Application app;
    /**
     * Every install job these tests check writes here, and read resolves its names against this
     * folder.
     */
    private final File game = NybGameSource.getDefaultGameDir();
    /**
     * Files put in this folder are what the service gets when it fetches from updates.example.
     * Tests add or delete files in it to change what the server offers.
     */
    private File served;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NybHost.phone();
        NybHost.grantStorage();
        // Registers 1 << 20 (1,048,576) blocks as total, free and available at the root so the
        // free-space checks pass; the no-space test overrides this for the Download folder only.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // true is the network the download may use at once; false gives the metered case in which
        // the service waits for Wi-Fi unless mobile data is allowed.
        NybHost.network(true);
        served = NybHost.standIn();
        // Leaves the plain game zip on offer, so a DOWNLOAD job can finish unless a test changes
        // the served files or the saved resume state.
        NybHost.zip(new File(served, "NybelicRO.zip"), GAME);
    }

    @After
    public void noJobLeft() throws Exception {
        // Only a job that is still alive needs stopping. Waiting for isRunning to turn false keeps
        // the next test from starting while this worker still runs.
        if (!NybDownloadService.isRunning()) return;
        NybDownloadService.cancel(app);
        NybHost.idleUntil("the job to end", () -> !NybDownloadService.isRunning());
    }

    @Test
    public void zipInDownloadIsInstalledThenDeletedOnRequest() throws Exception {
        // A zip in the public Download folder makes LOCAL_ZIP one of the candidates in the choice
        // list.
        File zip = NybHost.zip(new File(AppUtils.DIRECTORY_DOWNLOADS, "NybelicRO.zip"), GAME);
        ready(choose(NybGameSource.Kind.LOCAL_ZIP));
        assertEquals(Job.LOCAL_ZIP, NybDownloadService.getLastStatus(app).job);
        assertEquals("a = 1", read("System/a.lua"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NybHost.idleUntil("the zip deleted", () -> !zip.exists());
    }

    @Test
    public void downloadFillsTheGameFolderWithPauseOnTheRunningNotification() throws Exception {
        NybLauncherActivity activity = choose(NybGameSource.Kind.DOWNLOAD);
        // Runs the service the launcher started, so the running notification exists before its
        // first action is read. While the job runs, that action is Pause.
        NybHost.runStartedServices();
        assertEquals("Pause", action());
        ready(activity);
        assertEquals(Job.DOWNLOAD, NybDownloadService.getLastStatus(app).job);
        assertEquals("grf data", read("data.grf"));
    }

    @Test
    public void meteredDownloadWaitsForWifiPausesAndResumes() throws Exception {
        NybHost.network(false);
        NybLauncherActivity activity = choose(NybGameSource.Kind.DOWNLOAD);
        // Waiting for the worker's timed wait as well as the message makes the Pause click below
        // land while the worker already sits in its network wait.
        NybHost.idleUntil("waiting for Wi-Fi", () -> NybHost.text(activity, R.id.nyb_progress_message).startsWith("Waiting for Wi-Fi")
                && workerWaits());
        assertEquals(State.WAITING_WIFI, NybDownloadService.getLastStatus(app).state);
        // Here the primary button pauses. Both the button and the notification action must turn to
        // Resume, and the saved state must become PAUSED.
        activity.findViewById(R.id.nyb_progress_primary).performClick();
        NybHost.idleUntil("paused", () -> "Resume".equals(NybHost.text(activity, R.id.nyb_progress_primary)) && "Resume".equals(action()));
        assertEquals(State.PAUSED, NybDownloadService.getLastStatus(app).state);
        NybHost.network(true);
        // With the network back, the same primary button resumes, and the job has to run through
        // to the ready screen.
        activity.findViewById(R.id.nyb_progress_primary).performClick();
        ready(activity);
        assertEquals("grf data", read("data.grf"));
    }

    @Test
    public void mobileDataSwitchLetsTheDownloadRunOnAMeteredNetwork() throws Exception {
        NybHost.network(false);
        // true ticks the mobile-data box, so the metered network is used without the Wi-Fi wait.
        NybLauncherActivity activity = choose(NybGameSource.Kind.DOWNLOAD, true);
        ready(activity);
        assertEquals("grf data", read("data.grf"));
    }

    @Test
    public void cancelGivesTheChoiceListBack() throws Exception {
        NybHost.network(false);
        NybLauncherActivity activity = choose(NybGameSource.Kind.DOWNLOAD);
        NybHost.idleUntil("the wait for Wi-Fi", () -> NybHost.visible(activity, R.id.nyb_progress_secondary) && workerWaits());
        // The secondary button cancels. The launcher must go back to the game screen and refill
        // its choices, and the saved state must read CANCELLED.
        activity.findViewById(R.id.nyb_progress_secondary).performClick();
        RadioGroup choices = activity.findViewById(R.id.nyb_game_choices);
        NybHost.idleUntil("the choice list", () -> NybHost.visible(activity, R.id.nyb_screen_game) && choices.getChildCount() > 0);
        assertEquals(State.CANCELLED, NybDownloadService.getLastStatus(app).state);
    }

    @Test
    public void unfinishedFolderIsCompletedByCheckAndFixChecksAgain() throws Exception {
        // A folder holding only the patcher counts as unfinished, which offers EXISTING_FOLDER.
        // The CHECK job fills in the missing files from the served zip.
        game.mkdirs();
        Files.write(new File(game, "NybelicRO Patcher.exe").toPath(), "MZ patcher".getBytes(StandardCharsets.UTF_8));
        ready(choose(NybGameSource.Kind.EXISTING_FOLDER));
        assertEquals(Job.CHECK, NybDownloadService.getLastStatus(app).job);
        assertEquals("grf data", read("data.grf"));

        // Removing one file after the job has finished gives the Fix screen's check something to
        // restore.
        assertTrue(new File(game, "System/a.lua").delete());
        NybFixActivity fix = Robolectric.buildActivity(NybFixActivity.class).setup().get();
        View decor = fix.getWindow().getDecorView();
        // The row tagged check_files appears only after the Fix screen has done its own work, so
        // it is awaited before the click.
        NybHost.idleUntil("the check row", () -> decor.findViewWithTag("check_files") != null);
        decor.findViewWithTag("check_files").performClick();
        // The file has to be back, NybSetup has to be READY and the sweep has to be over, so the
        // DONE status asserted next is the final one.
        NybHost.idleUntil("checked and ready", () -> new File(game, "System/a.lua").isFile()
                && new NybSetup(app).getState() == NybSetup.State.READY && NybHost.sweepEnded());
        assertEquals(State.DONE, NybDownloadService.getLastStatus(app).state);
    }

    @Test
    public void jobLeftActiveByAKilledProcessResumesOnTheNextStart() throws Exception {
        leaveActiveDownload();
        // A plain launcher start has to find the saved active job and run it to the ready screen,
        // without any choice being made.
        ready(Robolectric.buildActivity(NybLauncherActivity.class).setup().get());
        assertEquals("grf data", read("data.grf"));
    }

    @Test
    public void stickyRestartWithoutAnIntentContinuesTheSavedJob() throws Exception {
        leaveActiveDownload();
        // Android restarts a START_STICKY service with a null intent after killing it.
        assertEquals(Service.START_STICKY, Robolectric.buildService(NybDownloadService.class).create()
                .get().onStartCommand(null, 0, 1));
        // The worker runs on its own thread, so the DONE state is polled and not read right after
        // onStartCommand returns.
        NybHost.idleUntil("the job done", () -> NybDownloadService.getLastStatus(app).state == State.DONE);
        assertEquals("grf data", read("data.grf"));
    }

    /** What a process killed in the middle of a download leaves saved. */
    private void leaveActiveDownload() {
        // The nyb_data preferences hold the job kind and an active flag. Together with the RUNNING
        // status below, this is what a restart has to read to pick the job up.
        SharedPreferences.Editor saved = app.getSharedPreferences("nyb_data", Context.MODE_PRIVATE).edit()
                .putString("job_kind", "DOWNLOAD").putBoolean("job_active", true);
        // The status goes into the same editor, so the one commit below stores the flags and the
        // status together.
        new NybDownloadStatus(State.RUNNING, Job.DOWNLOAD, NybDownloadStatus.Error.NONE,
                0, 0, 0, 0, 0, -1, 0, "", "", "", 1).save(saved);
        saved.commit();
    }

    @Test
    public void servedOverrideChangesTheDownloadSource() throws Exception {
        // This zip differs from GAME only in its lua file, so finding System/b.lua proves that the
        // override's URL was used.
        NybHost.zip(new File(served, "NybelicRO-2.zip"), GAME[0], GAME[1], GAME[2], GAME[3], "NybelicRO/System/b.lua", "b = 2");
        File override = new File(served, "game-override.json");
        // The stale size hint also takes the retry with the server's own size.
        Files.write(override.toPath(), ("{\"sources\": [{\"url\": \"https://updates.example/download/NybelicRO-2.zip\","
                + " \"zipBytes\": 99}]}").getBytes(StandardCharsets.UTF_8));
        // finally removes the override even when the wait fails, so it cannot redirect downloads
        // in later tests.
        try {
            ready(choose(NybGameSource.Kind.DOWNLOAD));
        } finally {
            override.delete();
        }
        assertEquals("b = 2", read("System/b.lua"));
    }

    @Test
    public void tooLittleSpaceFailsWithResumeOnTheNotification() throws Exception {
        // Only 10 of the 100 blocks in the Download folder are available, too few for the zip. The
        // job fails with NO_SPACE, and the notification offers Resume.
        ShadowStatFs.registerStats(AppUtils.DIRECTORY_DOWNLOADS, 100, 10, 10);
        NybLauncherActivity activity = choose(NybGameSource.Kind.DOWNLOAD);
        NybHost.idleUntil("the failure", () -> NybHost.visible(activity, R.id.nyb_progress_other) && "Resume".equals(action()));
        assertEquals(NybDownloadStatus.Error.NO_SPACE, NybDownloadService.getLastStatus(app).error);
        assertTrue(NybHost.text(activity, R.id.nyb_progress_message).startsWith("Not enough free space"));
    }

    @Test
    public void zipChangedOnTheServerFailsAndTryAgainStartsOver() throws Exception {
        // What an earlier download of another zip at the same address left to resume from.
        NybJobState pin = new NybJobState();
        // The same sourceId and game folder as the download about to start, but a total of 99 and
        // a cdCrc of 1 that the served zip does not match, so the service reports SERVER_CHANGED.
        pin.sourceId = "https://updates.example/download/NybelicRO.zip";
        pin.gameDir = game.getAbsolutePath();
        pin.total = 99;
        pin.cdCrc = 1;
        // Saved at the path the service reads its resume state from, inside the app's files
        // folder.
        pin.save(new File(app.getFilesDir(), "nyb/download_state.json"));
        NybLauncherActivity activity = choose(NybGameSource.Kind.DOWNLOAD);
        NybHost.idleUntil("the failure", () -> NybHost.visible(activity, R.id.nyb_progress_other));
        assertEquals(NybDownloadStatus.Error.SERVER_CHANGED, NybDownloadService.getLastStatus(app).error);
        assertEquals(app.getString(R.string.nyb_state_server_changed), NybHost.text(activity, R.id.nyb_progress_message));
        // On this failure the primary button is Try again. It starts over and has to reach the
        // ready screen.
        activity.findViewById(R.id.nyb_progress_primary).performClick();
        ready(activity);
    }

    /** The launcher up to its choice list, then Continue on the first candidate of the kind. */
    private static NybLauncherActivity choose(NybGameSource.Kind kind) throws Exception {
        return choose(kind, false);
    }

    /** The same, with the mobile-data switch set as given where it shows. */
    private static NybLauncherActivity choose(NybGameSource.Kind kind, boolean mobile) throws Exception {
        NybLauncherActivity activity = Robolectric.buildActivity(NybLauncherActivity.class).setup().get();
        RadioGroup choices = activity.findViewById(R.id.nyb_game_choices);
        NybHost.idleUntil("game choices", () -> choices.getChildCount() > 0);
        // Walks from last to first and checks every candidate of the kind. In a RadioGroup the
        // last one checked stays checked, so the lowest-indexed candidate of that kind ends up
        // selected.
        for (int i = choices.getChildCount() - 1; i >= 0; i--) {
            // Each row's tag holds its Candidate, and its kind is what gets compared.
            if (((NybGameSource.Candidate) choices.getChildAt(i).getTag()).kind == kind) {
                ((RadioButton) choices.getChildAt(i)).setChecked(true);
            }
        }
        ((CheckBox) activity.findViewById(R.id.nyb_game_mobile)).setChecked(mobile);
        // Continue starts the job for the selected candidate, and callers wait on the returned
        // activity.
        activity.findViewById(R.id.nyb_game_continue).performClick();
        return activity;
    }

    private static void ready(NybLauncherActivity activity) throws Exception {
        // The sweep has to be over as well as the ready screen shown, so files and status are
        // final before a test reads them.
        NybHost.idleUntil("ready screen", () -> NybHost.visible(activity, R.id.nyb_screen_ready) && NybHost.sweepEnded());
    }

    /** The first action of the download notification, "" without one. */
    private String action() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7701);
        // A missing notification or one without actions gives "", so callers can compare with
        // equals while polling.
        return n == null || n.actions == null ? "" : n.actions[0].title.toString();
    }

    /** The worker sits in its network wait: a stop sent just before it gets there is only seen after 30 s. */
    private static boolean workerWaits() {
        // Scans every live thread for one named NybDownload in TIMED_WAITING. No such thread, or
        // any other state, gives false.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("NybDownload") && t.getState() == Thread.State.TIMED_WAITING);
    }

    private String read(String name) throws IOException {
        // Reads the whole file below the game folder as UTF-8 text. A missing file throws and
        // fails the test.
        return new String(Files.readAllBytes(new File(game, name).toPath()), StandardCharsets.UTF_8);
    }
}
