/*
 * Builds a static about page. The version line, the credit line and a bulleted list of upstream
 * projects are set directly in onCreate, and the licence section is filled in later. A single
 * background executor lists the .txt files under assets/licenses and reads SOURCE-OFFER.txt, then
 * posts the results to the main-thread handler, which draws one button per licence. Tapping a
 * button reads that file on the same executor and shows it in the one shared licence text view.
 */
package com.caltania.nyb;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import id.nybelicro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * "About" screen for the build.
 *
 * Shows a fixed credit line, the list of upstream pieces, and the bundled
 * licences (read from the .txt files in assets/licenses at runtime).
 */
public class NybAboutActivity extends AppCompatActivity {

    // Upstream projects listed on the about screen.
    static final String[] UPSTREAM_CREDITS = {
        "GLIBC Patches by Termux Pacman (github.com/termux-pacman/glibc-packages)",
        "Wine (winehq.org)",
        "Box86/Box64 by AuthorTwo (code.example/author-two)",
        "Mesa (Turnip/Zink/VirGL) (mesa3d.org)",
        "DXVK (code.example/author-three/dxvk)",
        "VKD3D (gitlab.winehq.org/wine/vkd3d)",
        "CNC DDraw (code.example/author-four/cnc-ddraw)"
    };

    private TextView licenceText;
    /**
     * Background results are posted through this handler, because views may only be touched on the
     * main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    // Licences + SOURCE-OFFER are small assets read off the main thread.
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nyb_about_activity);

        ((TextView) findViewById(R.id.nyb_about_version)).setText(
            getString(R.string.app_name) + " 1.0.5");
        ((TextView) findViewById(R.id.nyb_about_credit)).setText(
            "NybelicRO 1.0.5 - based on Caltania 11.2 by AuthorOne (LGPL-2.1)");

        // The text starts with the original-app line and a blank line, then one bullet per entry;
        // the final trim drops the newline after the last bullet.
        StringBuilder creditNames = new StringBuilder();
        creditNames.append("Original app: ").append("https://code.example/author-one/caltania").append("\n\n");
        for (String credit : UPSTREAM_CREDITS) {
            creditNames.append("\u2022 ").append(credit).append('\n');
        }
        ((TextView) findViewById(R.id.nyb_about_upstream))
            .setText(creditNames.toString().trim());

        licenceText = findViewById(R.id.nyb_about_licence_text);
        loadLicences();
    }

    @Override
    protected void onDestroy() {
        // shutdown refuses new tasks but lets an already queued read finish, and the posted
        // callbacks check isFinishing so they skip drawing on a closing page.
        io.shutdown();
        super.onDestroy();
    }

    /** Lists the bundled licence files and fills the SOURCE-OFFER block. */
    private void loadLicences() {
        io.execute(() -> {
            List<String> files = new ArrayList<>();
            try {
                // If listing fails with an IOException, files stays empty and the page shows the
                // no-licences note instead of failing.
                String[] names = getAssets().list("licenses");
                if (names != null) {
                    // Sorting keeps the buttons in String order of their file names.
                    Arrays.sort(names);
                    for (String name : names) {
                        if (name.endsWith(".txt")) files.add(name);
                    }
                }
            } catch (IOException ignored) {}
            // The offer is read only when the file was listed; a null or blank result leaves the
            // source block with whatever the layout gave it.
            String offer = files.contains("SOURCE-OFFER.txt")
                ? NybConfig.readAssetText(this, "licenses/SOURCE-OFFER.txt") : null;
            ui.post(() -> {
                if (isFinishing()) return;
                showLicences(files);
                if (offer != null && !offer.trim().isEmpty()) {
                    ((TextView) findViewById(R.id.nyb_about_source_text)).setText(offer.trim());
                }
            });
        });
    }

    private void showLicences(List<String> files) {
        LinearLayout list =  findViewById(R.id.nyb_about_licence_list);
        // Clearing first keeps a repeated call from adding the buttons twice.
        list.removeAllViews();
        // A list that holds only SOURCE-OFFER.txt is not empty, so it gets neither buttons nor the
        // note.
        if (files.isEmpty()) {
            TextView none = new TextView(this);
            none.setText(R.string.nyb_about_no_licences);
            none.setTextColor(getResources().getColor(R.color.nyb_text_dim, getTheme()));
            list.addView(none);
            return;
        }
        for (String file : files) {
            // SOURCE-OFFER has its own block above; don't list it twice.
            if (file.equals("SOURCE-OFFER.txt")) continue;
            Button button = new Button(this, null, 0, R.style.NybButton_Secondary);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 8 dp gap is converted to pixels with the screen density, e.g. 16 px at density
            // 2.0.
            params.topMargin = (int) (8 * getResources().getDisplayMetrics().density);
            button.setLayoutParams(params);
            // The label drops every ".txt" in the name, e.g. "MIT.txt" shows as "MIT".
            button.setText(file.replace(".txt", ""));
            button.setOnClickListener(view -> showLicence(file));
            list.addView(button);
        }
    }

    private void showLicence(String file) {
        io.execute(() -> {
            String text = NybConfig.readAssetText(this, "licenses/" + file);
            ui.post(() -> {
                if (isFinishing()) return;
                // A failed read returns null, which clears and hides the text view so that an
                // earlier licence is not left showing.
                licenceText.setText(text != null ? text : "");
                licenceText.setVisibility(text != null ? View.VISIBLE : View.GONE);
            });
        });
    }
}
