/*
 * Stand-in for the Caltania engine's RootFSInstaller: lays out the system files folder (RootFS) on a
 * worker thread and marks it with a version file; an install is needed while that file is missing
 * or holds another version. The engine unpacks its system image there; the stand-in has none, so
 * it makes the folders only.
 */
package com.caltania.xenvironment;

import android.content.Context;
import android.util.Log;

import com.caltania.core.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RootFSInstaller {
    public interface InstallListener {
        void onProgress(int percent);

        void onFinished(boolean success);
    }

    private static final String VERSION = "1";
    private static final String[] FOLDERS = {"bin", "etc", "home", "lib", "opt", "tmp", "usr/bin", "usr/lib", "usr/share"};
    private static final AtomicBoolean installing = new AtomicBoolean();

    private static File versionFile(Context context) {
        return new File(RootFS.find(context).getRootDir(), ".rootfs_version");
    }

    public static boolean isInstallNeeded(Context context) {
        return !VERSION.equals(FileUtils.readString(versionFile(context)));
    }

    public static boolean isInstalling() {
        return installing.get();
    }

    /** Starts the install; false when one already runs. */
    public static boolean install(Context context, InstallListener listener) {
        if (!installing.compareAndSet(false, true)) return false;
        File rootDir = RootFS.find(context).getRootDir();
        File versionFile = versionFile(context);
        new Thread(() -> {
            boolean success = false;
            try {
                for (int i = 0; i < FOLDERS.length; i++) {
                    File folder = new File(rootDir, FOLDERS[i]);
                    if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot make " + folder);
                    listener.onProgress((i + 1) * 100 / (FOLDERS.length + 1));
                }
                Files.write(versionFile.toPath(), VERSION.getBytes(StandardCharsets.UTF_8));
                listener.onProgress(100);
                success = true;
            }
            catch (IOException | RuntimeException e) {
                Log.w("RootFSInstaller", "install failed", e);
            }
            finally {
                installing.set(false);
                listener.onFinished(success);
            }
        }, "RootFSInstaller").start();
        return true;
    }
}
