package com.caltania.nyb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;


import androidx.core.content.FileProvider;

import com.caltania.core.AppUtils;
import com.caltania.nyb.data.NybDownloadService;
import com.caltania.nyb.data.NybGameSource;
import com.caltania.nyb.stub.NybStandInServer;

import id.nybelicro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The host's part in the tests: the phone's state, permissions, started services, the main looper. */
final class NybHost {
    private static ServiceController<NybDownloadService> service;

    private NybHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A 64-bit phone with an empty Download folder; tests start from here. */
    static void phone() {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        service = null;
        idleUntil("the last test's setup sweep", NybHost::sweepEnded);
        // The engine fixes the Download path once per process, so earlier tests' files are removed.
        // AndroidX's FileProvider keeps its roots per process; each test has new app folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        File downloads = new File(AppUtils.DIRECTORY_DOWNLOADS);
        delete(downloads);
        downloads.mkdirs();
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Idles the main looper until the condition holds, as the main thread would while workers post. */
    static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Android hands each started intent to the one running service instance. */
    static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (!NybDownloadService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(NybDownloadService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * The stand-in HTTPS server for updates.example, started once per test JVM on port 443 and serving
     * target/stand-in (put files under its download/ folder). Each Robolectric sandbox has its own copy
     * of this class, so the started flag is a system property that all of them share.
     */
    static File standIn() throws Exception {
        File dir = new File("target/stand-in").getAbsoluteFile();
        synchronized (System.class) {
            if (System.getProperty("nyb.standin") == null) {
                new File(dir, "download").mkdirs();
                NybStandInServer.start(dir, "updates.example", 443,
                        new File("target/stand-in-tls/server.p12"), "changeit".toCharArray());
                System.setProperty("nyb.standin", dir.getPath());
            }
        }
        return new File(dir, "download");
    }

    /** The phone's active network: Wi-Fi (not metered) or mobile data (metered). */
    static void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (wifi) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** A zip of names and texts in pairs, each entry stored with its size and CRC up front. */
    static File zip(File out, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry entry = new ZipEntry(entries[i]);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCompressedSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
            }
        }
        return out;
    }

    /** A working game folder in Download: the patcher and data.grf, as the folder check wants them. */
    static File gameFolder() throws IOException {
        File dir = NybGameSource.getDefaultGameDir();
        dir.mkdirs();
        Files.write(new File(dir, "NybelicRO Patcher.exe").toPath(), new byte[]{'M', 'Z'});
        Files.write(new File(dir, "data.grf").toPath(), new byte[]{1, 2, 3});
        return dir;
    }

    /** Granted storage and a working game folder: the launcher runs through every step to the ready screen. */
    static NybLauncherActivity ready() throws IOException {
        grantStorage();
        gameFolder();
        NybLauncherActivity activity = Robolectric.buildActivity(NybLauncherActivity.class).setup().get();
        idleUntil("game choices", () -> ((RadioGroup) activity.findViewById(R.id.nyb_game_choices)).getChildCount() > 0
                || visible(activity, R.id.nyb_screen_ready));
        if (!visible(activity, R.id.nyb_screen_ready)) activity.findViewById(R.id.nyb_game_continue).performClick();
        idleUntil("ready screen", () -> visible(activity, R.id.nyb_screen_ready) && sweepEnded());
        return activity;
    }

    /** True when no setup sweep thread runs, so the next run starts a new sweep instead of replaying. */
    static boolean sweepEnded() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("NybSetup".equals(thread.getName()) && thread.isAlive()) return false;
        }
        return true;
    }

    static boolean visible(android.app.Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
