/*
 * Opens NybAboutActivity under Robolectric and checks its texts against the licence files read
 * straight from src/main/assets/licenses, so the expected buttons follow whatever licence files
 * are bundled. The licence buttons appear only after setup, so the test idles the main looper
 * until the list has children before reading anything. It then clicks each button in turn and
 * waits for the one shared licence text view to show that file's content.
 */
package com.caltania.nyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.nybelicro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** About screen: version and credit lines, one button per bundled licence showing its text, the source offer. */
@RunWith(RobolectricTestRunner.class)
public class NybAboutActivityTest {
    @Before
    public void setUp() {
        // Each test starts from the phone state NybHost.phone builds: 64-bit ABIs, an emptied
        // Download folder, and no setup sweep thread still alive from an earlier test.
        NybHost.phone();
    }

    /**
     * Reads the file from the source tree on disk, not through the app's AssetManager, so it
     * relies on the test running with the module directory as its working directory.
     */
    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File("src/main/assets/licenses", name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void showsVersionCreditsLicencesAndSourceOffer() throws Exception {
        NybAboutActivity about = Robolectric.buildActivity(NybAboutActivity.class).setup().get();
        LinearLayout list = about.findViewById(R.id.nyb_about_licence_list);
        NybHost.idleUntil("licence buttons", () -> list.getChildCount() > 0);
        assertEquals("NybelicRO 1.0.5", NybHost.text(about, R.id.nyb_about_version));
        assertTrue(NybHost.text(about, R.id.nyb_about_credit).startsWith("NybelicRO 1.0.5 - based on "));
        for (String credit : NybAboutActivity.UPSTREAM_CREDITS) {
            assertTrue(credit, NybHost.text(about, R.id.nyb_about_upstream).contains("\u2022 " + credit));
        }
        assertEquals(read("SOURCE-OFFER.txt").trim(), NybHost.text(about, R.id.nyb_about_source_text));

        List<String> licences = new ArrayList<>();
        // The TreeSet sorts the names, so the index check below expects the screen to lay out its
        // buttons in alphabetical file order; SOURCE-OFFER.txt is left out because it fills the
        // source text, not a button.
        for (String name : new TreeSet<>(List.of(new File("src/main/assets/licenses").list()))) {
            if (name.endsWith(".txt") && !name.equals("SOURCE-OFFER.txt")) licences.add(name);
        }
        assertEquals(licences.size(), list.getChildCount());
        for (int i = 0; i < licences.size(); i++) {
            Button button = (Button) list.getChildAt(i);
            // The label is the file name with every ".txt" removed, so a file X.txt must give a
            // button labelled X.
            assertEquals(licences.get(i).replace(".txt", ""), button.getText().toString());
            button.performClick();
            String want = read(licences.get(i));
            TextView shown = about.findViewById(R.id.nyb_about_licence_text);
            // The wait needs both visibility and exactly this file's text, so the previous
            // button's text still showing keeps it polling until the 20-second timeout.
            NybHost.idleUntil(licences.get(i), () -> shown.isShown() && want.equals(shown.getText().toString()));
        }
    }
}
