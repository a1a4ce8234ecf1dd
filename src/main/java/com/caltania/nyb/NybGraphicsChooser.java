/*
 * Shows a single-choice dialog of graphics modes and saves the one the user picks. Flow: show()
 * checks for a running game, reads the GPU flag and stored mode on the background executor, then
 * builds the dialog on the main thread. A tap calls apply(), which writes on the same executor and
 * posts a toast and the callback back to the main thread. Both stages share that one single-thread
 * executor, so reads and writes run in the order they are submitted.
 */
package com.caltania.nyb;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.caltania.XServerDisplayActivity;
import com.caltania.container.Container;
import com.caltania.nyb.core.NybGraphicsMode;

import id.nybelicro.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The graphics-mode dialog: one picker listing every mode with a plain-words description.
 */
public abstract class NybGraphicsChooser {
    /**
     * One worker thread, so a write queued by apply() never overlaps a read queued by show().
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** Read the current mode off the main thread, show the picker, and invoke {@code onApplied} once the mode lands. */
    public static void show(Activity host, Runnable onApplied) {
        // The check runs before any work is queued, so no dialog opens while a game is running.
        if (XServerDisplayActivity.isNybGameRunning()) {
            Toast.makeText(host, R.string.nyb_close_game_first, Toast.LENGTH_LONG).show();
            return;
        }
        Context app = host.getApplicationContext();
        IO.execute(() -> {
            boolean adreno = NybSetup.isAdreno(app);
            String current = NybConfig.storedGraphicsMode(app, adreno);
            String recommended = NybGraphicsMode.defaultMode(adreno);
            UI.post(() -> {
                // The activity may have closed during the background read; in that case no dialog
                // is shown.
                if (host.isFinishing()) return;
                String[] modes = NybGraphicsMode.ALL;
                String[] items = new String[modes.length];
                // Stays 0 when the stored mode matches no entry in ALL, so the first mode is
                // preselected.
                int checked = 0;
                for (int i = 0; i < modes.length; i++) {
                    // The recommended mode gets " - " plus the localized recommended text after
                    // its label; every item then puts its description on a second line.
                    String tag = modes[i].equals(recommended) ? " - " + host.getString(R.string.nyb_graphics_recommended) : "";
                    items[i] = NybGraphicsMode.label(modes[i]) + tag + "\n" + NybGraphicsMode.description(modes[i]);
                    if (modes[i].equals(current)) checked = i;
                }
                new AlertDialog.Builder(host)
                        .setTitle(R.string.nyb_graphics_title)
                        .setSingleChoiceItems(items, checked, (dialog, which) -> {
                            dialog.dismiss();
                            apply(host, modes[which], adreno, onApplied);
                        })
                        .setNegativeButton(R.string.nyb_cancel, null)
                        .show();
            });
        });
    }

    private static void apply(Activity host, String mode, boolean adreno, Runnable onApplied) {
        Context app = host.getApplicationContext();
        // The container id is read here, on the calling thread, before the background work is
        // queued.
        int id = new NybSetup(app).getContainerId();
        IO.execute(() -> {
            Container container = NybConfig.findContainer(app, id);
            boolean ok = false;
            // The game check is repeated because a game may have started while the dialog was
            // open; if a container exists and a game is running, ok stays false.
            if (container != null && !XServerDisplayActivity.isNybGameRunning()) {
                NybConfig.applyGraphicsMode(app, container, mode, adreno, NybConfig.isLowMemory(app));
                ok = true;
            } else if (container == null) {
                // No container yet: stash the choice.
                app.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE)
                        .edit()
                        .putString("graphics_mode", mode)
                        .apply();
                ok = true;
            }
            // An effectively final copy, so the posted lambda can read the result.
            boolean applied = ok;
            UI.post(() -> {
                if (host.isFinishing()) return;
                Toast.makeText(host, applied
                        ? host.getString(R.string.nyb_graphics_changed, NybGraphicsMode.label(mode))
                        : host.getString(R.string.nyb_close_game_first), Toast.LENGTH_LONG).show();
                // The callback runs only when the mode was applied or saved for later.
                if (applied && onApplied != null) onApplied.run();
            });
        });
    }
}
