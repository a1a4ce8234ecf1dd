/*
 * Exercises the HTTP zip source, the update check and the remote game config against files written
 * into the served folder, each fetched as URL plus its name. tearDown deletes the three files
 * these tests write, so no override or version file reaches the next test. The last two tests run
 * the launcher and check that the update banner follows the served version.json.
 */
package com.caltania.nyb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.caltania.nyb.data.NybGameSource;
import com.caltania.nyb.data.core.NybDataException;
import com.caltania.nyb.data.core.NybHttpSource;
import com.caltania.nyb.data.core.NybZipEntry;
import com.caltania.nyb.data.core.NybZipReader;

import id.nybelicro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The three servers (game zip, version.json, remote config) through the stand-in, and the update banner. */
@RunWith(RobolectricTestRunner.class)
public class NybServersTest {
    /**
     * Every served file is fetched as this prefix plus its file name.
     */
    private static final String URL = "https://updates.example/download/";
    private File served;

    @Before
    public void setUp() throws Exception {
        NybHost.phone();
        served = NybHost.standIn();
    }

    @After
    public void tearDown() {
        for (String name : new String[]{"servers-test.zip", "version.json", "game-override.json"}) {
            new File(served, name).delete();
        }
    }

    @Test
    public void httpSourceReadsTheZipTailAndARange() throws Exception {
        // 300,000 random bytes from a fixed seed hardly compress, so the range read at 5000 lies
        // inside stored data that is the same on every run.
        byte[] grf = new byte[300_000];
        new Random(5).nextBytes(grf);
        File zip = new File(served, "servers-test.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("NybelicRO/data.grf"));
            out.write(grf);
            out.putNextEntry(new ZipEntry("NybelicRO/NybelicRO Patcher.exe"));
            out.write(new byte[]{'M', 'Z'});
        }
        byte[] bytes = Files.readAllBytes(zip.toPath());

        // The reader gets the zip's size and entry list through the HTTP source. Entry 1 is the
        // patcher, in the order the entries were written.
        NybZipReader reader = new NybZipReader(source("servers-test.zip"));
        assertEquals(bytes.length, reader.getZipSize());
        assertEquals("NybelicRO/NybelicRO Patcher.exe", ((NybZipEntry) reader.getEntries().get(1)).name);
        // openRange(5000, 1000) must return exactly bytes 5000 to 5999 of the file.
        try (InputStream in = source("servers-test.zip").openRange(5000, 1000)) {
            assertArrayEquals(Arrays.copyOfRange(bytes, 5000, 6000), in.readAllBytes());
        }

        try {
            // size() on a file that is not served must throw NybDataException with kind NOT_FOUND.
            source("missing.zip").size();
            fail();
        } catch (NybDataException e) {
            assertEquals(NybDataException.Kind.NOT_FOUND, e.kind);
        }
    }

    @Test
    public void updateCheckReturnsOnlyANewerVersionAndAsksOncePerDay() throws Exception {
        serveVersion(106);
        // With true the server is asked. 106 is newer than this app, so every field of
        // version.json comes back.
        NybUpdateCheck.Info info = NybUpdateCheck.check(NybHost.app(), true);
        assertEquals(106, info.versionCode);
        assertEquals("1.0.4", info.versionName);
        assertEquals(URL + "NybelicRO-106.apk", info.apkUrl);
        assertEquals("Faster start", info.notes);

        serveVersion(105);
        // With false the earlier answer is reused, so 106 comes back although 105 is now served.
        assertEquals(106, NybUpdateCheck.check(NybHost.app(), false).versionCode);
        // Asking again with 105 served, which is not newer, gives null and also clears the cached
        // answer.
        assertNull(NybUpdateCheck.check(NybHost.app(), true));
        assertNull(NybUpdateCheck.getCached(NybHost.app()));
    }

    @Test
    public void remoteConfigOverridesTheDownloadUntilItIsGone() throws Exception {
        // The bundled source URL, kept so the last step can show that it returns.
        String embedded = NybGameSource.getConfig(NybHost.app()).primarySource().url;
        serve("game-override.json", "{\"sources\": [{\"url\": \"" + URL + "NybelicRO-2.zip\", \"downloadBytes\": 7}]}");
        NybGameSource.refreshRemoteConfig(NybHost.app());
        // The override's URL and its downloadBytes of 7 replace the bundled values.
        assertEquals(URL + "NybelicRO-2.zip", NybGameSource.getConfig(NybHost.app()).primarySource().url);
        assertEquals(7, NybGameSource.primaryDownloadBytes(NybHost.app()));

        // an override on a host the bundled file does not allow is refused and the last one stays
        serve("game-override.json", "{\"sources\": [{\"url\": \"https://elsewhere.example/NybelicRO.zip\"}]}");
        NybGameSource.refreshRemoteConfig(NybHost.app());
        assertEquals(URL + "NybelicRO-2.zip", NybGameSource.getConfig(NybHost.app()).primarySource().url);

        // Once the override is no longer served, a refresh falls back to the bundled URL.
        new File(served, "game-override.json").delete();
        NybGameSource.refreshRemoteConfig(NybHost.app());
        assertEquals(embedded, NybGameSource.getConfig(NybHost.app()).primarySource().url);
    }

    @Test
    public void newerVersionShowsTheBannerAndItsButtonOpensTheDownload() throws Exception {
        serveVersion(106);
        ActivityController<NybLauncherActivity> launcher = Robolectric.buildActivity(NybLauncherActivity.class).setup();
        NybLauncherActivity activity = launcher.get();
        // The banner appears only after the update check answers, so its visibility is polled.
        NybHost.idleUntil("update banner", () -> NybHost.visible(activity, R.id.nyb_update_banner));
        assertTrue(NybHost.text(activity, R.id.nyb_update_text).contains("1.0.4"));
        assertEquals("Faster start", NybHost.text(activity, R.id.nyb_update_notes));
        activity.findViewById(R.id.nyb_update_button).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL + "NybelicRO-106.apk", view.getDataString());
        // The launcher is taken through pause, stop and destroy so it ends before the next test.
        launcher.pause().stop().destroy();
    }

    @Test
    public void olderVersionLeavesTheBannerHidden() throws Exception {
        serveVersion(105);
        ActivityController<NybLauncherActivity> launcher = Robolectric.buildActivity(NybLauncherActivity.class).setup();
        // the check stores its time once the server has answered; its result reaches the screen right after
        NybHost.idleUntil("update check", () -> NybHost.app().getSharedPreferences("nyb_setup", 0)
                .contains("update_checked_at"));
        // The sleep plus an idle gives the check's result time to be posted and run on the main
        // thread before the banner is checked hidden.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NybHost.visible(launcher.get(), R.id.nyb_update_banner));
        launcher.pause().stop().destroy();
    }

    private static NybHttpSource source(String name) {
        // The allowed-host list holds only updates.example, the host in URL, so requests under URL
        // are accepted.
        return new NybHttpSource(URL + name, 0, "", NybHttpSource.httpsHosts(Collections.singletonList("updates.example")),
                "", 15000, 15000);
    }

    private void serveVersion(int code) throws Exception {
        // The code goes into both versionCode and the APK file name, which is why the expected
        // apkUrl is "NybelicRO-106.apk".
        serve("version.json", "{\"versionCode\": " + code + ", \"versionName\": \"1.0.4\", \"apkUrl\": \""
                + URL + "NybelicRO-" + code + ".apk\", \"notes\": \"Faster start\"}");
    }

    private void serve(String name, String text) throws Exception {
        Files.write(new File(served, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
