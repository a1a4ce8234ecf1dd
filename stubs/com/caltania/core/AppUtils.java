/*
 * Stand-in for the Caltania engine's AppUtils: here only the path of the phone's public Download
 * folder, as Android's Environment gives it when the class is first used.
 */
package com.caltania.core;

import android.os.Environment;

public abstract class AppUtils {
    public static final String DIRECTORY_DOWNLOADS =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
}
