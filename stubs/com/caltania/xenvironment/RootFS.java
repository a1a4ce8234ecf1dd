/*
 * Stand-in for the Caltania engine's RootFS: the engine's system files folder, <files>/imagefs
 * (its home/ holds the containers, see ContainerManager).
 */
package com.caltania.xenvironment;

import android.content.Context;

import java.io.File;

public class RootFS {
    private final File rootDir;

    private RootFS(File rootDir) {
        this.rootDir = rootDir;
    }

    public static RootFS find(Context context) {
        return new RootFS(new File(context.getFilesDir(), "imagefs"));
    }

    public File getRootDir() {
        return rootDir;
    }
}
