/*
 * Checks the game side of the launcher under Robolectric: the container NybHost.ready prepares,
 * PLAY starting XServerDisplayActivity with the right extras, the steps PLAY falls back to when
 * the container, game folder or storage permission is gone, the graphics picker, log sharing, and
 * NybGameLog sessions. NybGameLog keeps process-wide session state that the tests open through
 * PLAY or begin and close with end. tearDown destroys any game screen a test left and ends the
 * session, so neither carries into the next test. The container is looked up anew through the id
 * in the nyb_setup preferences each time it is needed.
 */
package com.caltania.nyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.caltania.XServerDisplayActivity;
import com.caltania.container.Container;
import com.caltania.container.ContainerManager;
import com.caltania.core.EnvVars;
import com.caltania.core.ProcessHelper;
import com.caltania.core.WineRegistryEditor;
import com.caltania.nyb.data.NybGameSource;

import id.nybelicro.R;

import org.json.JSONObject;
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
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The prepared container and its settings, PLAY and the game screen, the graphics picker, sharing the log, the game log. */
@RunWith(RobolectricTestRunner.class)
public class NybGameTest {
    private final Context app = NybHost.app();
    /**
     * A field so tearDown can destroy a game screen that a test left running or that a failed
     * assertion left behind; tests that destroy it themselves set it back to null.
     */
    private ActivityController<XServerDisplayActivity> game;

    @Before
    public void setUp() {
        NybHost.phone();
    }

    @After
    public void tearDown() {
        if (game != null) game.pause().stop().destroy();
        // Called unconditionally, so a session opened during the test is closed before the next
        // one.
        NybGameLog.end(app, "test over");
        System.clearProperty("nyb.stub.gpu");
    }

    @Test
    public void readyContainerHoldsEverySetting() throws Exception {
        NybHost.ready();
        Container container = container();
        assertEquals("1", container.getExtra("nybPreset"));
        File wine = new File(container.getRootDir(), ".wine");
        WineRegistryEditor system = new WineRegistryEditor(new File(wine, "system.reg"));
        WineRegistryEditor user = new WineRegistryEditor(new File(wine, "user.reg"));
        WineRegistryEditor hive = null;
        String key = null;
        int values = 0;
        // Walks the bundled .reg asset: a [HKEY_ line picks the hive, LOCAL_MACHINE going to
        // system.reg and any other to user.reg, and the key path is the text after the first
        // backslash with the closing bracket dropped. Each quoted value line must then be found as
        // a DWORD under that key.
        for (String line : asset("nyb/config/nybelic-android.reg").split("\r?\n")) {
            if (line.startsWith("[HKEY_")) {
                hive = line.contains("LOCAL_MACHINE") ? system : user;
                key = line.substring(line.indexOf('\\') + 1, line.length() - 1);
            }
            else if (line.startsWith("\"")) {
                String[] value = line.split("=");
                // substring(6) skips the "dword:" prefix and the rest is parsed as hex, so a line
                // "Name"=dword:0000000a expects the DWORD Name to hold 10.
                assertEquals(line, Integer.valueOf(Integer.parseInt(value[1].substring(6), 16)),
                        hive.getDwordValue(key, value[0].replace("\"", "")));
                values++;
            }
        }
        // Pins the asset to 12 values, so adding or removing one in the .reg file must change this
        // number.
        assertEquals(12, values);
        assertEquals("builtin", user.getStringValue("Software\\Wine\\AppDefaults\\NybelicRO.exe\\DllOverrides", "dsound"));
        assertTrue(new File(NybGameSource.getDefaultGameDir(), "savedata/OptionInfo.lua").isFile());
        assertTrue(new File(app.getFilesDir(), "profiles/controls-77.icp").isFile());
        String shortcut = read(new File(container.getUserDir(), "Desktop/NybelicRO.desktop"));
        // The Java literal stands for four backslashes after "D:" in the shortcut file.
        assertTrue(shortcut, shortcut.contains(" wine D:\\\\\\\\") && shortcut.contains("Patcher.exe"));
    }

    @Test
    public void playStartsTheGameScreenWithItsLog() throws Exception {
        NybLauncherActivity activity = NybHost.ready();
        // play returns the intent the launcher started without running it; the test builds the
        // game screen from that intent itself.
        Intent intent = play(activity);
        assertEquals(XServerDisplayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(container().id, intent.getIntExtra("container_id", 0));
        assertEquals(new File(container().getUserDir(), "Desktop/NybelicRO.desktop").getPath(), intent.getStringExtra("shortcut_path"));
        game = Robolectric.buildActivity(XServerDisplayActivity.class, intent).setup();
        File log = NybGameLog.latestLog(app);
        String text = read(log);
        // Starting the game screen writes the header, the PLAY line and the start line to the log;
        // destroying the screen closes the session and appends the reason.
        assertTrue(text, text.startsWith("NybelicRO game log") && text.contains("PLAY tapped") && text.contains(" starting the game\n"));
        game.pause().stop().destroy();
        game = null;
        assertFalse(NybGameLog.isSessionOpen());
        assertTrue(read(log).contains("session closed: the game screen was closed"));
    }

    @Test
    public void playWhileTheGameRunsReturnsToItInTheSameSession() throws Exception {
        NybLauncherActivity activity = NybHost.ready();
        game = Robolectric.buildActivity(XServerDisplayActivity.class, play(activity)).setup();
        // The launcher's safety net redraws the ready screen, now for a running game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(app.getString(R.string.nyb_return_to_game), NybHost.text(activity, R.id.nyb_play));
        File log = NybGameLog.latestLog(app);
        // A second PLAY while the game runs must go back to the same screen in the same session:
        // still one log file, exactly one "PLAY tapped", and the session open.
        assertEquals(XServerDisplayActivity.class.getName(), play(activity).getComponent().getClassName());
        assertEquals(1, NybGameLog.listLogs(app).size());
        String text = read(log);
        assertTrue(text, text.contains(" starting the game\n") && !text.contains("session closed"));
        // The limit -1 keeps trailing empty pieces, so pieces minus one counts matches even at the
        // end of the text; one match gives two pieces.
        assertEquals(1, text.split("PLAY tapped", -1).length - 1);
        assertTrue(NybGameLog.isSessionOpen());
        // No mode is changed under a running game.
        activity.findViewById(R.id.nyb_graphics_mode).performClick();
        assertEquals(app.getString(R.string.nyb_close_game_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationBeforeThePlaySafetyNetRunsDoesNotCrash() throws Exception {
        NybLauncherActivity activity = NybHost.ready();
        play(activity);
        // Recreating the launcher right after PLAY and then idling past 1.5 seconds runs the
        // delayed PLAY callback after its activity is destroyed, which must not crash.
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void playGoesOneStepBackWhenTheContainerOrGameFolderIsGone() throws Exception {
        NybLauncherActivity activity = NybHost.ready();
        File shortcut = new File(container().getUserDir(), "Desktop/NybelicRO.desktop");
        // Deleting the container's root makes PLAY build a new one and return to the ready screen
        // with preset mark 1; deleting the game folder next sends PLAY back to the game choices.
        // Neither path starts the game screen or leaves a session open.
        NybHost.delete(container().getRootDir());
        activity.findViewById(R.id.nyb_play).performClick();
        NybHost.idleUntil("a new container", () -> shortcut.isFile() && NybHost.visible(activity, R.id.nyb_screen_ready));
        assertEquals("1", container().getExtra("nybPreset"));
        NybHost.delete(NybGameSource.getDefaultGameDir());
        activity.findViewById(R.id.nyb_play).performClick();
        NybHost.idleUntil("game choices", () -> NybHost.visible(activity, R.id.nyb_screen_game));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(NybGameLog.isSessionOpen());
    }

    @Test
    public void playWithoutStorageGoesBackToThePermissionStep() throws Exception {
        NybLauncherActivity activity = NybHost.ready();
        // Denying storage after setup makes PLAY return to the welcome screen without starting
        // anything.
        shadowOf(NybHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.nyb_play).performClick();
        NybHost.idleUntil("welcome screen", () -> NybHost.visible(activity, R.id.nyb_screen_welcome));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(NybGameLog.isSessionOpen());
    }

    @Test
    public void pickingOpenGlChangesTheContainerAndTheButton() throws Exception {
        // With the stubbed GPU the default mode is Vulkan with dxvk; the picker's checked item 0
        // is that mode and item 1 is the OpenGL one.
        System.setProperty("nyb.stub.gpu", "Adreno (TM) 740");
        NybLauncherActivity activity = NybHost.ready();
        NybHost.idleUntil("mode label", () -> NybHost.text(activity, R.id.nyb_graphics_mode).contains("Vulkan"));
        assertEquals("dxvk", container().getDXWrapper());
        activity.findViewById(R.id.nyb_graphics_mode).performClick();
        NybHost.idleUntil("picker", () -> ShadowDialog.getLatestDialog() != null);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(null, 1, 1);
        NybHost.idleUntil("button text", () -> NybHost.text(activity, R.id.nyb_graphics_mode)
                .equals(app.getString(R.string.nyb_graphics_button, "Compatible (OpenGL)")));
        Container container = container();
        // After OpenGL the container holds wined3d, a none,virgl driver, a driver config of just
        // "|", and no GALLIUM_DRIVER in its environment.
        assertEquals("wined3d", container.getDXWrapper());
        assertEquals("none,virgl", container.getGraphicsDriver());
        assertEquals("|", container.getGraphicsDriverConfig());
        assertFalse(container.getEnvVars().contains("GALLIUM_DRIVER"));
    }

    @Test
    public void shareSendsTheLogOrSaysThereIsNone() throws Exception {
        NybLauncherActivity activity = NybHost.ready();
        // On a fresh ready screen there is no log: the share button is hidden, and share returns
        // false with the none toast.
        assertFalse(NybHost.visible(activity, R.id.nyb_share_log));
        assertFalse(NybGameLog.share(activity));
        assertEquals(app.getString(R.string.nyb_log_none), ShadowToast.getTextOfLatestToast());
        // launching then end write a closed log; sharing it must give a content URI whose bytes,
        // read back through the ContentResolver, equal the file.
        NybGameLog.launching(app);
        NybGameLog.end(app, "closed");
        activity.findViewById(R.id.nyb_share_log).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("id.nybelicro.FileProvider", uri.getAuthority());
        assertEquals(read(NybGameLog.latestLog(app)), new String(app.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void gameLogFromTheEngineSide() throws Exception {
        NybLauncherActivity activity = NybHost.ready();
        // A file put in the box64 cache before begin must be deleted by it, and the log gives a
        // new app version as the reason.
        File cache = NybBox64Cache.folder(app);
        cache.mkdirs();
        Files.write(new File(cache, "old.box").toPath(), new byte[]{1});
        Container container = container();
        EnvVars env = new EnvVars(container.getEnvVars());
        // begin writes the dynacache variables into the env it is given: on, the cache folder's
        // absolute path, and a 256 limit.
        NybGameLog.begin(activity, container, env);
        assertEquals("1", env.get("BOX64_DYNACACHE"));
        assertEquals(cache.getAbsolutePath(), env.get("BOX64_DYNACACHE_FOLDER"));
        assertEquals("256", env.get("BOX64_DYNACACHE_LIMIT"));
        assertFalse(new File(cache, "old.box").exists());
        // Two debug lines fed as the engine would: the trace line counts as noise and is left out,
        // counted in the closing line, while the err line is kept verbatim.
        ProcessHelper.handleDebugLine("0024:trace:seh:RtlUnwindEx frame 0x1234");
        ProcessHelper.handleDebugLine("0024:err:module:import_dll Library d3dx9_43.dll not found");
        // The test expects 139 to be logged with signal 11, as 128 + 11.
        NybGameLog.guestExited(139);
        NybGameLog.end(activity, "the game process ended");
        assertFalse(NybGameLog.isSessionOpen());
        String text = read(NybGameLog.latestLog(app));
        assertTrue(text, text.startsWith("NybelicRO game log") && text.contains(" starting the game\n"));
        assertTrue(text, text.contains("cache     Box64 translation cache on") && text.contains("(emptied: new app version)"));
        assertTrue(text, text.contains("env       ") && text.contains("WINEDEBUG=-all,err+all,") && text.contains("BOX64_DYNACACHE=1"));
        assertFalse(text.contains("RtlUnwindEx"));
        assertTrue(text.contains("0024:err:module:import_dll Library d3dx9_43.dll not found\n"));
        assertTrue(text.contains("exit status 139 (signal 11)\n"));
        assertTrue(text.contains("session closed: the game process ended (1 noise lines left out)\n"));
    }

    @Test
    public void gameLogSkipsOtherContainersAndGoesLightAfterTwoGames() throws Exception {
        // A plain Activity and a container named "other": begin opens no session for it and leaves
        // the env with its single variable.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EnvVars env = new EnvVars("WINEDEBUG=-all");
        NybGameLog.begin(activity, create(new JSONObject().put("name", "other")), env);
        assertFalse(NybGameLog.isSessionOpen());
        assertEquals(1, env.toStringArray().length);
        // A container built from the preset data counts as the game's; over three starts in a row
        // the third gets the light WINEDEBUG mix.
        Container preset = create(NybConfig.buildContainerData("vortek,gladio", null));
        File cached = new File(NybBox64Cache.folder(app), "kept.box");
        for (int game = 1; game <= 3; game++) {
            env = new EnvVars("WINEDEBUG=-all");
            NybGameLog.begin(activity, preset, env);
            // The cache file is written only after the first begin, so it survives only if the
            // second and third begins leave the cache alone.
            if (game == 1) Files.write(cached.toPath(), new byte[]{1});
        }
        // The cache is emptied once per app version, not on every start.
        assertTrue(cached.isFile());
        // The third start extends WINEDEBUG to the light mix, and the log records "light".
        assertEquals("-all,err+all,+loaddll,+timestamp", env.get("WINEDEBUG"));
        // Exit status 1 is logged plainly, without a signal note.
        NybGameLog.guestExited(1);
        NybGameLog.end(activity, "done");
        String text = read(NybGameLog.latestLog(app));
        assertTrue(text, text.contains("log       light\n") && text.contains("exit status 1\n"));
    }

    /**
     * createContainerAsync answers through a callback, so the result goes into a one-element array
     * the lambda can write and the wait can poll.
     */
    private static Container create(JSONObject data) {
        Container[] made = new Container[1];
        new ContainerManager(NybHost.app()).createContainerAsync(data, container -> made[0] = container);
        NybHost.idleUntil("container", () -> made[0] != null);
        return made[0];
    }

    /** Taps PLAY and returns the game screen intent the launcher starts. */
    private static Intent play(NybLauncherActivity activity) {
        activity.findViewById(R.id.nyb_play).performClick();
        // peek during the wait so the intent stays queued; get then removes it, so a later play
        // call sees only its own start.
        NybHost.idleUntil("game screen start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private Container container() {
        Container container = new ContainerManager(app)
                .getContainerById(app.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE).getInt("container_id", 0));
        assertNotNull(container);
        return container;
    }

    private String asset(String path) throws IOException {
        // Reads through the app's AssetManager, unlike the about test, which reads the source
        // tree.
        return new String(app.getAssets().open(path).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
