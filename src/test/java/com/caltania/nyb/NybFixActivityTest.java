/*
 * Drives the NybFixActivity screen as the launcher opens it, tapping rows and checking both the
 * redrawn state text and the effect behind it: container settings, default shared preferences, the
 * game's OptionInfo.lua, a started service or activity, or a dialog. Most tests run NybHost.ready
 * first so a container and game folder exist; the last one skips it and checks the reduced row
 * list. Rows are found by their title text, not by position, so only that last test depends on row
 * order. Changes show up after work posted back to the main looper, so checks wait through
 * NybHost.idleUntil.
 */
package com.caltania.nyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.caltania.XServerDisplayActivity;
import com.caltania.container.Container;
import com.caltania.nyb.core.NybGraphicsMode;
import com.caltania.nyb.data.NybDownloadService;
import com.caltania.nyb.data.NybGameSource;

import id.nybelicro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Fix screen, opened as the launcher opens it: each row toggles or runs what it shows; no container, fewer rows. */
@RunWith(RobolectricTestRunner.class)
public class NybFixActivityTest {
    /**
     * Set by open() and read by every helper below, so open() must run before row, state, tap or
     * container.
     */
    private NybFixActivity fix;

    @Before
    public void setUp() {
        NybHost.phone();
    }

    @After
    public void tearDown() {
        // The GPU stub is a system property, which outlives a test in the same JVM; clearing it
        // keeps a stubbed GPU name from adding the driver row to the next test.
        System.clearProperty("nyb.stub.gpu");
    }

    private void open() {
        fix = Robolectric.buildActivity(NybFixActivity.class).setup().get();
        // The rows are filled in after setup, so reading them before this wait would find an empty
        // list.
        NybHost.idleUntil("fix rows", () -> rows().getChildCount() > 0);
    }

    private LinearLayout rows() {
        return fix.findViewById(R.id.nyb_fix_rows);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Linear search by shown title; returns null when no row carries it, which tests use to assert
     * that a row is absent.
     */
    private View row(int title) {
        for (int i = 0; i < rows().getChildCount(); i++) {
            if (fix.getString(title).equals(text(rows().getChildAt(i), R.id.nyb_fix_row_title))) return rows().getChildAt(i);
        }
        return null;
    }

    /**
     * Returns null for a missing row, which is distinct from a row whose state text is empty.
     */
    private String state(int title) {
        View row = row(title);
        return row == null ? null : text(row, R.id.nyb_fix_row_state);
    }

    /** Taps the row and waits until its redrawn state reads the given text. */
    private void tap(int title, int state, Object... args) {
        row(title).performClick();
        // The expected text is formatted from the same resource and arguments, so a formatted
        // state such as the game-closes one with "Performance" compares exactly.
        String want = fix.getString(state, args);
        NybHost.idleUntil(want, () -> want.equals(state(title)));
    }

    /**
     * Fetches the container anew on each call through the id NybSetup holds, so assertions read
     * settings after the tap rather than an object held from before it.
     */
    private Container container() {
        return NybConfig.findContainer(fix, new NybSetup(fix).getContainerId());
    }

    @Test
    public void graphicsModeRowPicksAModeInThePicker() throws Exception {
        NybHost.ready();
        open();
        assertNull(row(R.string.nyb_fix_driver)); // no Adreno: no driver row
        // The picker is detected as a change of the latest dialog, so the one present before the
        // click is remembered; a null check would pass at once if an earlier dialog existed.
        Dialog before = ShadowDialog.getLatestDialog();
        row(R.string.nyb_fix_graphics_mode).performClick();
        NybHost.idleUntil("picker", () -> ShadowDialog.getLatestDialog() != before);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        String want = fix.getString(R.string.nyb_fix_graphics_mode_state, NybGraphicsMode.label("software"));
        NybHost.idleUntil(want, () -> want.equals(state(R.string.nyb_fix_graphics_mode)));
        assertTrue(container().getEnvVars().contains("GALLIUM_DRIVER=softpipe"));
    }

    @Test
    public void toggleRowsChangeWhatTheyShow() throws Exception {
        NybHost.ready();
        open();
        // The game-closes row switches the box64 preset between STABILITY when on and PERFORMANCE
        // when off; its state text carries "Performance" in both states.
        tap(R.string.nyb_fix_game_closes, R.string.nyb_fix_game_closes_on, "Performance");
        assertEquals("STABILITY", container().getBox64Preset());
        tap(R.string.nyb_fix_game_closes, R.string.nyb_fix_game_closes_off, "Performance");
        assertEquals("PERFORMANCE", container().getBox64Preset());
        tap(R.string.nyb_fix_sound, R.string.nyb_fix_sound_on);
        assertEquals("pulseaudio", container().getAudioDriver());
        // Low memory starts off with the automatic wording on this phone; one tap turns it on,
        // which the container shows as VideoMemorySize=512 in its DX wrapper config.
        assertEquals(fix.getString(R.string.nyb_fix_low_memory_off_auto), state(R.string.nyb_fix_low_memory));
        tap(R.string.nyb_fix_low_memory, R.string.nyb_fix_low_memory_on);
        assertTrue(container().getDXWrapperConfig().contains("VideoMemorySize=512"));
        tap(R.string.nyb_fix_pip, R.string.nyb_fix_pip_off);
        // Picture-in-picture lives in the default shared preferences, not in the container;
        // reading with a default of true makes the check fail if the key was never written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(fix).getBoolean("nyb_auto_pip", true));
        // Only the two state texts are checked for the log row, on and then off.
        tap(R.string.nyb_fix_log, R.string.nyb_fix_log_on);
        tap(R.string.nyb_fix_log, R.string.nyb_fix_log_off);
    }

    @Test
    public void driverRowSwitchesTurnipToVortekOnAdrenoInVulkanMode() throws Exception {
        // Stubbing a GPU name before NybHost.ready makes the driver row appear, unlike the first
        // test; in the default Vulkan mode it reads turnip, and one tap gives a graphics driver
        // string starting with "vortek,".
        System.setProperty("nyb.stub.gpu", "Adreno (TM) 740");
        NybHost.ready();
        open();
        assertEquals(fix.getString(R.string.nyb_fix_driver_turnip), state(R.string.nyb_fix_driver));
        tap(R.string.nyb_fix_driver, R.string.nyb_fix_driver_vortek);
        assertTrue(container().getGraphicsDriver().startsWith("vortek,"));
    }

    @Test
    public void windowModeRowRewritesTheFullScreenLine() throws Exception {
        NybHost.ready();
        open();
        // The window row edits the save file in the game folder, whose full-screen line reads 1
        // for full screen and 0 for a window.
        File optionInfo = new File(NybGameSource.getGameDir(fix), "savedata/OptionInfo.lua");
        assertEquals(fix.getString(R.string.nyb_fix_window_full), state(R.string.nyb_fix_window));
        tap(R.string.nyb_fix_window, R.string.nyb_fix_window_window);
        assertTrue(read(optionInfo).contains("OptionInfoList[\"ISFULLSCREENMODE\"] = 0"));
        tap(R.string.nyb_fix_window, R.string.nyb_fix_window_full);
        assertTrue(read(optionInfo).contains("OptionInfoList[\"ISFULLSCREENMODE\"] = 1"));
    }

    @Test
    public void lowMemoryOffUndoesTheSeededPresetAtTheNextGameStart() throws Exception {
        // Reports 4,000,000,000 bytes of total memory before setup, and the test expects setup to
        // have seeded the low-memory values, shown as SPRITEMODE 1.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4_000_000_000L;
        shadowOf((ActivityManager) NybHost.app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        NybHost.ready();
        File optionInfo = new File(NybGameSource.getDefaultGameDir(), "savedata/OptionInfo.lua");
        assertTrue(read(optionInfo).contains("OptionInfoList[\"SPRITEMODE\"] = 1"));
        open();
        tap(R.string.nyb_fix_low_memory, R.string.nyb_fix_low_memory_off);
        // Switching low memory off only acts at the next game start, so the game screen is run
        // through its whole lifecycle for this container; afterwards SPRITEMODE and TEXTUREMODE
        // must both read 2.
        Intent start = new Intent(fix, XServerDisplayActivity.class).putExtra("container_id", container().id);
        Robolectric.buildActivity(XServerDisplayActivity.class, start).setup().pause().stop().destroy();
        assertTrue(read(optionInfo).contains("OptionInfoList[\"SPRITEMODE\"] = 2"));
        assertTrue(read(optionInfo).contains("OptionInfoList[\"TEXTUREMODE\"] = 2"));
    }

    /**
     * ISO-8859-1 maps every byte to one char, so the Lua file is read whole without decoding
     * errors whatever bytes it holds.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void checkFilesRowStartsTheCheckJob() throws Exception {
        NybHost.ready();
        open();
        row(R.string.nyb_fix_check_files).performClick();
        // No idle runs between the click and this read, so NybHost.runStartedServices has not yet
        // taken the intent off the queue and the test can inspect it.
        Intent job = shadowOf(NybHost.app()).getNextStartedService();
        assertEquals(NybDownloadService.class.getName(), job.getComponent().getClassName());
        assertEquals("id.nybelicro.nyb.action.CHECK", job.getAction());
        // Checking files sends setup back to its GAME step and closes the screen.
        assertEquals(NybSetup.State.GAME, new NybSetup(fix).getState());
        assertTrue(fix.isFinishing());
    }

    @Test
    public void repairRowGoesBackToTheFirstStepAndEmptiesTheBox64Cache() throws Exception {
        NybHost.ready();
        open();
        // A fake cached translation file; the wait polls until it is gone, since emptying the
        // cache may happen after the click returns.
        File cached = new File(fix.getFilesDir(), "imagefs/home/xuser/.cache/box64-nyb/game.box64");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1});
        row(R.string.nyb_fix_repair).performClick();
        NybHost.idleUntil("cache emptied", () -> !cached.exists());
        // Repair resets setup to its first step, DEVICE, and closes the screen.
        assertEquals(NybSetup.State.DEVICE, new NybSetup(fix).getState());
        assertTrue(fix.isFinishing());
    }

    @Test
    public void rowsOpenTheLogShareAdvancedSettingsAndHelp() throws Exception {
        NybHost.ready();
        // A log written before open gives the share row something to send; without it the row
        // takes the none path checked in the last test.
        File log = new File(NybHost.app().getFilesDir(), "logs/nybelicro-earlier.txt");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "an earlier game".getBytes(StandardCharsets.UTF_8));
        open();
        row(R.string.nyb_fix_share_log).performClick();
        // The share row starts a chooser whose wrapped intent carries the log as a stream URI
        // under the app's FileProvider authority.
        Intent send = shadowOf(fix).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("id.nybelicro.FileProvider", uri.getAuthority());
        row(R.string.nyb_advanced).performClick();
        assertEquals("com.caltania.MainActivity", shadowOf(fix).getNextStartedActivity().getComponent().getClassName());
        row(R.string.nyb_help).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(fix.getString(R.string.nyb_help_body), message.getText().toString());
    }

    @Test
    public void containerRowsRefuseWhileTheGameRuns() throws Exception {
        NybHost.ready();
        open();
        // With a game screen alive the sound row shows a toast instead of changing anything, so
        // after the game is destroyed the audio driver must still read alsa.
        ActivityController<XServerDisplayActivity> game = Robolectric.buildActivity(XServerDisplayActivity.class).setup();
        try {
            row(R.string.nyb_fix_sound).performClick();
            assertEquals(fix.getString(R.string.nyb_close_game_first), ShadowToast.getTextOfLatestToast());
        } finally {
            // Destroyed in finally so a failed assertion does not leave the game screen alive for
            // later tests.
            game.destroy();
        }
        assertEquals("alsa", container().getAudioDriver());
    }

    @Test
    public void withoutAContainerOnlyTheNoticeAndContainerFreeRowsShow() {
        // No NybHost.ready here, so there is no container: only the seven container-free rows
        // show, in this order, and the problem row is an unclickable notice.
        open();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) titles.add(text(rows().getChildAt(i), R.id.nyb_fix_row_title));
        assertEquals(Arrays.asList("Fix a problem", "Repair setup", "Picture-in-picture", "Share the log",
                "Collect a log", "Advanced settings", "Help"), titles);
        assertEquals(fix.getString(R.string.nyb_fix_no_container), state(R.string.nyb_fix_problem));
        assertFalse(row(R.string.nyb_fix_problem).isClickable());
        assertEquals(fix.getString(R.string.nyb_log_none), state(R.string.nyb_fix_share_log));
        // With no log file, tapping share shows the none toast instead of starting an activity.
        row(R.string.nyb_fix_share_log).performClick();
        assertEquals(fix.getString(R.string.nyb_log_none), ShadowToast.getTextOfLatestToast());
    }
}
