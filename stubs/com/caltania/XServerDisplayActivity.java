/*
 * Stand-in for the Caltania engine's XServerDisplayActivity, the game screen, started with the
 * extras "container_id" and "shortcut_path". It does the engine's part of the game log: on start
 * it builds the environment from the container's env vars, begins the log and applies the
 * low-memory options; on close it ends the session. When the player leaves it, it enters
 * picture-in-picture if "nyb_auto_pip" (Fix a problem > Picture-in-picture) is on. There is no
 * Wine here, so no game process runs: the screen shows the container and the shortcut it was given.
 */
package com.caltania;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.caltania.container.Container;
import com.caltania.container.ContainerManager;
import com.caltania.core.EnvVars;
import com.caltania.core.FileUtils;
import com.caltania.nyb.NybConfig;
import com.caltania.nyb.NybGameLog;
import com.caltania.nyb.data.NybGameSource;

import java.io.File;

public class XServerDisplayActivity extends Activity {
    private static volatile boolean nybGameRunning;

    /** True while the game screen is up. */
    public static boolean isNybGameRunning() {
        return nybGameRunning;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nybGameRunning = true;
        Container container = new ContainerManager(this).getContainerById(getIntent().getIntExtra("container_id", 0));
        String shortcutPath = getIntent().getStringExtra("shortcut_path");
        if (container != null) {
            EnvVars env = new EnvVars(container.getEnvVars());
            NybGameLog.begin(this, container, env);
            String line = NybConfig.applyLowMemoryOptions(this, NybGameSource.getGameDir(this), NybConfig.isLowMemory(this));
            if (line != null) NybGameLog.note(line);
        }
        String shortcut = shortcutPath != null ? FileUtils.readString(new File(shortcutPath)) : null;
        TextView view = new TextView(this);
        view.setText("Game screen (engine stand-in, no game process runs here)\ncontainer "
            + (container != null ? container.id : "not found") + "\nshortcut " + shortcutPath
            + (shortcut != null ? "\n\n" + shortcut : ""));
        setContentView(view);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("nyb_auto_pip", true)) {
            enterPictureInPictureMode();
        }
    }

    @Override
    protected void onDestroy() {
        NybGameLog.end(this, "the game screen was closed");
        nybGameRunning = false;
        super.onDestroy();
    }
}
