/*
 * Stand-in for the Caltania engine's InputControlsManager: the folder of on-screen controls
 * profiles, <files>/profiles (one "controls-<id>.icp" JSON file per profile).
 */
package com.caltania.inputcontrols;

import android.content.Context;

import java.io.File;

public class InputControlsManager {
    private final Context context;

    public InputControlsManager(Context context) {
        this.context = context;
    }

    /** The profiles folder, made when missing. */
    public static File getProfilesDir(Context context) {
        File dir = new File(context.getFilesDir(), "profiles");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    /** Seeds the engine's bundled profiles unless skipBundled; the stand-in bundles none. */
    public void loadProfiles(boolean skipBundled) {
        getProfilesDir(context);
    }
}
