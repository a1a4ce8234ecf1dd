/*
 * Builds NybLauncherActivity with Robolectric and walks each stage of setup, asserting on visible
 * screens, view texts, started intents, shown dialogs and the nyb_setup preferences. Every test
 * starts from NybHost.phone(). The NybHost helpers grant storage, create a game folder or run a
 * launcher to its ready screen, while start and welcome build a fresh activity and wait for its
 * welcome checks. Work the launcher does off the main thread is awaited through idleUntil. In the
 * rotation tests the activity's io executor is awaited before the main looper is idled, so late
 * answers reach a screen that is already gone.
 */
package com.caltania.nyb;

import static com.caltania.nyb.NybHost.app;
import static com.caltania.nyb.NybHost.gameFolder;
import static com.caltania.nyb.NybHost.grantStorage;
import static com.caltania.nyb.NybHost.idleUntil;
import static com.caltania.nyb.NybHost.ready;
import static com.caltania.nyb.NybHost.text;
import static com.caltania.nyb.NybHost.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caltania.MainActivity;
import com.caltania.core.AppUtils;

import id.nybelicro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/*
 * The launcher screen's jobs through NybLauncherActivity as Android starts it: welcome checks,
 * storage permission, game choice list, error screen with Try again, help, advanced settings
 * forwarding, the stock-app notice and the crash notice; then a permission withdrawn later.
 */
@RunWith(RobolectricTestRunner.class)
public class NybLauncherTest {
    /**
     * Both storage permissions, in the same order as the result arrays passed to
     * onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        NybHost.phone();
    }

    @Test
    public void freshInstallShowsWelcomeWithPhoneChecks() {
        NybLauncherActivity activity = welcome(start());
        // A passing check line starts with a tick; all four pass on the phone NybHost.phone() sets
        // up, so the setup button is enabled.
        assertTrue(text(activity, R.id.nyb_check_phone).startsWith("✓  Android "));
        assertTrue(text(activity, R.id.nyb_check_gpu).startsWith("✓  Graphics: "));
        assertTrue(text(activity, R.id.nyb_check_ram).startsWith("✓  Memory: "));
        assertTrue(text(activity, R.id.nyb_check_space).startsWith("✓  Free space: "));
        assertTrue(activity.findViewById(R.id.nyb_start_setup).isEnabled());
    }

    @Test
    public void storageRefusalOffersAppSettingsAndGrantRunsOnToGameChoice() {
        NybLauncherActivity activity = welcome(start());
        activity.findViewById(R.id.nyb_start_setup).performClick();
        // 77 is the request code the launcher asks storage with, and the same code is fed back to
        // onRequestPermissionsResult.
        assertEquals(77, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric shows no permission dialog, so the result is delivered directly. Both denied
        // leads to the permission screen with its settings button.
        activity.onRequestPermissionsResult(77, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(visible(activity, R.id.nyb_screen_permission) && visible(activity, R.id.nyb_permission_settings));
        activity.findViewById(R.id.nyb_permission_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package: URI makes the settings screen open on this app's own details page.
        assertEquals("package:id.nybelicro", settings.getDataString());

        // The grant goes into the shadow first, so the permission state matches the granted result
        // passed next.
        grantStorage();
        activity.onRequestPermissionsResult(77, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        RadioGroup choices = activity.findViewById(R.id.nyb_game_choices);
        idleUntil("game choices", () -> choices.getChildCount() > 0);
        // Getting as far as the game choice has also left an imagefs/.rootfs_version file in the
        // app's files folder.
        assertTrue(new File(activity.getFilesDir(), "imagefs/.rootfs_version").isFile());
        assertTrue(visible(activity, R.id.nyb_screen_game));
    }

    @Test
    public void gameChoiceListsEachSourceWithTheWorkingFolderPreselectedAndRescans() throws IOException {
        grantStorage();
        // gameFolder, the unfinished folder and the zip below give one candidate of each kind
        // besides the download.
        gameFolder();
        File unfinished = new File(AppUtils.DIRECTORY_DOWNLOADS, "NybelicRO");
        unfinished.mkdirs();
        // A folder holding only the patcher counts as unfinished.
        Files.write(new File(unfinished, "NybelicRO Patcher.exe").toPath(), new byte[]{'M', 'Z'});
        File zip = NybHost.zip(new File(AppUtils.DIRECTORY_DOWNLOADS, "NybelicRO.zip"),
                "NybelicRO/NybelicRO Patcher.exe", "MZ", "NybelicRO/data.grf", "grf");
        NybLauncherActivity activity = start();
        RadioGroup choices = activity.findViewById(R.id.nyb_game_choices);
        idleUntil("game choices", () -> choices.getChildCount() > 0);
        // The order is fixed: existing game, unfinished folder, zip, download. Only the first line
        // of each label is compared.
        assertEquals(Arrays.asList("Use the game I already have", "Finish the game folder I have",
                "Install from the downloaded zip", "Download the game"), labels(choices));
        // The working game folder is preselected, and it sits at index 0.
        assertEquals(0, choices.indexOfChild(activity.findViewById(choices.getCheckedRadioButtonId())));

        // Once the zip is gone, rescanning drops its row and keeps the others in order.
        assertTrue(zip.delete());
        activity.findViewById(R.id.nyb_game_rescan).performClick();
        idleUntil("game choices again", () -> choices.getChildCount() > 0);
        assertEquals(Arrays.asList("Use the game I already have", "Finish the game folder I have",
                "Download the game"), labels(choices));
    }

    @Test
    public void errorScreenShowsTheFailingStepAndTryAgainRerunsTheSetup() {
        // With only 32-bit ABIs, setup stops at its first step with the error below.
        ShadowBuild.setSupportedAbis(new String[]{"armeabi-v7a", "armeabi"});
        NybLauncherActivity activity = start();
        idleUntil("error screen", () -> visible(activity, R.id.nyb_screen_error));
        assertEquals("This phone is 32-bit. NybelicRO needs a 64-bit Android phone.",
                text(activity, R.id.nyb_error_text));

        // Back on a 64-bit ABI, Try again reruns the checks and must reach the welcome screen.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        activity.findViewById(R.id.nyb_error_retry).performClick();
        welcome(activity);
    }

    @Test
    public void helpDialogOpensWhatsApp() throws IOException {
        NybLauncherActivity activity = ready();
        activity.findViewById(R.id.nyb_open_help).performClick();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.nyb_help_body), message(help));
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click posts its work to the main looper, so the looper is idled before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertTrue(chat.getDataString().startsWith("https://wa.me/"));
    }

    @Test
    public void advancedSettingsOpenFromLaunchExtrasAndFromTheReadyScreen() throws IOException {
        // selected_menu_item_id in the launch intent makes the launcher hand off to MainActivity
        // with the same extra and then finish.
        Intent launch = new Intent(app(), NybLauncherActivity.class).putExtra("selected_menu_item_id", 3);
        NybLauncherActivity forwarded = Robolectric.buildActivity(NybLauncherActivity.class, launch).setup().get();
        Intent advanced = shadowOf(forwarded).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), advanced.getComponent().getClassName());
        assertEquals(3, advanced.getIntExtra("selected_menu_item_id", 0));
        assertTrue(forwarded.isFinishing());

        NybLauncherActivity activity = ready();
        activity.findViewById(R.id.nyb_open_advanced).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stockAppNoticeShowsOnce() throws IOException {
        // Installing a package named com.caltania is what brings up the other-app notice.
        PackageInfo stock = new PackageInfo();
        stock.packageName = "com.caltania";
        shadowOf(app().getPackageManager()).installPackage(stock);
        NybLauncherActivity activity = ready();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(activity.getString(R.string.nyb_other_app_body), message(notice));

        // Counts the dialogs shown so far. Running to ready a second time must not add one, which
        // proves the notice shows only once.
        int shown = ShadowDialog.getShownDialogs().size();
        ready();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void sessionLeftOpenGivesCrashReportAndOneNotice() throws IOException {
        Context app = app();
        SharedPreferences prefs = app.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE);
        // sessionLeftOpen returns the log path the open session pointed to, which is where the
        // crash report should land.
        String open = sessionLeftOpen(prefs);

        NybLauncherActivity activity = ready();
        // The notice appears only after the last-session check answers, so it is awaited.
        idleUntil("crash notice", () -> ShadowDialog.getLatestDialog() != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.nyb_crash_body), message(notice));
        String log = new String(Files.readAllBytes(new File(open).toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("The app was closed while the game was running"));
        // The report ends with its closing line and newline, so a cut-off report fails here.
        assertTrue(log.endsWith("=== end of report ===\n"));
        // log_crash_pending stays true while the notice has no answer.
        assertTrue(prefs.getBoolean("log_crash_pending", false));

        ((AlertDialog) notice).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button clears log_crash_pending once its posted work runs on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("log_crash_pending", true));
        NybLauncherActivity next = ready();
        // Waiting for the ready extras gives a second notice time to appear, so the count of one
        // shows that the cleared flag kept it away.
        idleUntil("ready extras", () -> text(next, R.id.nyb_graphics_mode).startsWith("Graphics: "));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rotationBeforeTheLastSessionCheckAnswersNeitherCrashesNorShowsTheNotice() throws Exception {
        SharedPreferences prefs = app().getSharedPreferences("nyb_setup", Context.MODE_PRIVATE);
        sessionLeftOpen(prefs);
        // Only create runs, so onReady is called by hand to put the ready screen up before the
        // check has answered.
        ActivityController<NybLauncherActivity> launcher = Robolectric.buildActivity(NybLauncherActivity.class).create();
        // The ready screen is up before the check answers; then the phone turns, destroying the screen.
        launcher.get().onReady();
        launcher.destroy();
        ((ExecutorService) ReflectionHelpers.getField(launcher.get(), "io")).awaitTermination(10, TimeUnit.SECONDS);
        // Once the io executor has been awaited for up to 10 s, idling the main looper delivers
        // any late answer to the destroyed screen. The flag has to stay set and no dialog may
        // show.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("log_crash_pending", false));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotationBeforeTheFolderCheckAnswersLeavesTheChoiceToTheNewScreen() throws Exception {
        grantStorage();
        gameFolder();
        // Continue is clicked and the activity is then recreated, so the folder check answers into
        // the old screen.
        ActivityController<NybLauncherActivity> launcher = Robolectric.buildActivity(NybLauncherActivity.class).setup();
        NybLauncherActivity turned = launcher.get();
        RadioGroup choices = turned.findViewById(R.id.nyb_game_choices);
        idleUntil("game choices", () -> choices.getChildCount() > 0);
        turned.findViewById(R.id.nyb_game_continue).performClick();
        launcher.recreate();
        ((ExecutorService) ReflectionHelpers.getField(turned, "io")).awaitTermination(10, TimeUnit.SECONDS);
        // The new screen has to show the game choices itself and finish its sweep, not inherit the
        // old screen's choice.
        idleUntil("game choices on the new screen", () -> visible(launcher.get(), R.id.nyb_screen_game)
                && NybHost.sweepEnded());
    }

    /** A killed process loses the open writer but keeps the marker: close it here, put the marker back. */
    private static String sessionLeftOpen(SharedPreferences prefs) {
        // launching opens a session and stores its log path under log_open_session. end closes the
        // writer, and writing the old path back leaves the marker as a killed process would.
        NybGameLog.launching(app());
        String open = prefs.getString("log_open_session", "");
        NybGameLog.end(app(), "process killed");
        prefs.edit().putString("log_open_session", open).commit();
        return open;
    }

    @Test
    public void withdrawnPermissionStartsOverAtThePermissionStepAndARefusalIsRemembered() throws IOException {
        // Setup is first run to the ready screen, so the later welcome screen shows that the
        // withdrawn permission sent setup back to its start.
        ready();
        shadowOf(app()).denyPermissions(STORAGE);
        NybLauncherActivity activity = welcome(start());
        activity.findViewById(R.id.nyb_start_setup).performClick();
        activity.onRequestPermissionsResult(77, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // The refusal is remembered: the next launcher goes straight to the permission screen with
        // its settings button.
        NybLauncherActivity next = start();
        idleUntil("permission screen", () -> visible(next, R.id.nyb_permission_settings));
    }

    private static NybLauncherActivity start() {
        return Robolectric.buildActivity(NybLauncherActivity.class).setup().get();
    }

    /** Waits for the welcome screen with its checks filled in. */
    private static NybLauncherActivity welcome(NybLauncherActivity activity) {
        // A non-empty space line shows the checks have been written, not just that the screen is
        // visible.
        idleUntil("welcome checks", () -> visible(activity, R.id.nyb_screen_welcome)
                && text(activity, R.id.nyb_check_space).length() > 0);
        return activity;
    }

    private static List<String> labels(RadioGroup choices) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < choices.getChildCount(); i++)
            labels.add(((RadioButton) choices.getChildAt(i)).getText().toString().split("\n")[0]);
        return labels;
    }

    private static String message(Dialog dialog) {
        // Reads android.R.id.message, the view an AlertDialog shows its message text in.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
