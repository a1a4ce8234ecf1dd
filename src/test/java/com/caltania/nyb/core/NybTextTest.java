/*
 * Checks NybText's short texts and OptionInfo.lua rewrites. These cover sizes, speeds, time left,
 * the memory note, the secondary-user check and the chip label, plus the functions that edit
 * OptionInfoList entries. The rewriters return null when they refuse, and withLowMemoryOptions
 * returns the same String when nothing changes, as the assertSame calls check.
 */
package com.caltania.nyb.core;

import static com.caltania.nyb.core.NybText.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** Short texts (sizes, speed, time left, memory note, user id) and the OptionInfo.lua rewrites. */
public class NybTextTest {
    private static final String TEX = "OptionInfoList[\"TEXTUREMODE\"] = ";
    private static final String SPR = "OptionInfoList[\"SPRITEMODE\"] = ";

    @Test
    public void sizesUseDecimalUnitsAndDotsInAnyLocale() {
        Locale before = Locale.getDefault();
        // The German locale writes decimals with a comma, so this proves the output keeps dots;
        // finally restores the old default for other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Units are decimal: negative prints 0 bytes, 999,600 rounds to 1000 KB, 1,500,000
            // gives 2 MB, and gigabytes keep one decimal.
            assertEquals("0 bytes", size(-5));
            assertEquals("999 bytes", size(999));
            assertEquals("1000 KB", size(999_600));
            assertEquals("2 MB", size(1_500_000));
            assertEquals("1.5 GB", size(1_500_000_000L));
            // Zero speed prints nothing, 300 bytes/s shows as 1 KB/s, and MB/s keeps a decimal,
            // unlike sizes in MB.
            assertEquals("", speed(0));
            assertEquals("1 KB/s", speed(300));
            assertEquals("2.5 MB/s", speed(2_500_000));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void timeLeftRoundsUpToWholeMinutes() {
        // Seconds round up to minutes: 61 s is 2 min and 3601 s is 1 h 1 min; under 60 s gives a
        // fixed text and a negative time nothing.
        assertEquals("", eta(-1));
        assertEquals("less than a minute left", eta(59));
        assertEquals("about 2 min left", eta(61));
        assertEquals("about 1 h left", eta(3600));
        assertEquals("about 1 h 1 min left", eta(3601));
    }

    @Test
    public void memoryNoteThresholdsAndSecondaryUser() {
        // Zero gives no note; 3,199,999,999 bytes still prints as 3.2 GB in the little-memory
        // text, exactly 3.2 GB gets the milder text, and 5.2 GB gets none.
        assertEquals("", ramNote(0));
        assertTrue(ramNote(3_199_999_999L).startsWith("This phone has little memory (3.2 GB)."));
        assertTrue(ramNote(3_200_000_000L).startsWith("With 3.2 GB of memory"));
        assertEquals("", ramNote(5_200_000_000L));
        // Android uids are user times 100000 plus app id, so 1010123 is user 10 and 10123 user 0;
        // -1 is not secondary.
        assertFalse(isSecondaryUser(10123));
        assertTrue(isSecondaryUser(1010123));
        assertFalse(isSecondaryUser(-1));
    }

    @Test
    public void optionEntriesTakeOnlyIntegersAndTheFirstMatch() {
        String t = "OptionInfoList[\"BGM\"]=-5\nOptionInfoList[\"BGM\"] = 7";
        // Only the first BGM entry changes, keeping its spacing and replacing -5; a non-integer
        // value or an absent key gives null.
        assertEquals("OptionInfoList[\"BGM\"]=9\nOptionInfoList[\"BGM\"] = 7", withOptionValue(t, "BGM", "9"));
        assertNull(withOptionValue(t, "BGM", "1 os.exit()"));
        assertNull(withOptionValue(t, "SOUND", "1"));
        String full = "OptionInfoList[\"ISFULLSCREENMODE\"] = 1";
        assertEquals("OptionInfoList[\"ISFULLSCREENMODE\"] = 0", withFullscreenMode(full, false));
        // A current fullscreen value of -1 is refused with null.
        assertNull(withFullscreenMode("OptionInfoList[\"ISFULLSCREENMODE\"] = -1", true));
        // The list name matches literally, so the dot in a.b is no wildcard, and a value past the
        // int range gives null.
        assertEquals(Integer.valueOf(-3), luaListValue("a.b[\"K\"] = -3", "a.b", "K"));
        assertNull(luaListValue("axb[\"K\"] = 3", "a.b", "K"));
        assertNull(luaListValue("T[\"K\"] = 99999999999", "T", "K"));
    }

    @Test
    public void lowMemoryForcesOneAndUndoesOnlyOne() {
        List<String> notes = new ArrayList<>();
        // TEXTUREMODE 3 becomes 1 in place, the missing SPRITEMODE is appended as 1 with the
        // text's \r\n ending, and notes records both.
        String low = withLowMemoryOptions(TEX + "3\r\nOptionInfoList[\"X\"] = 1", true, notes);
        assertEquals(TEX + "1\r\nOptionInfoList[\"X\"] = 1\r\n" + SPR + "1\r\n", low);
        assertEquals(Arrays.asList("TEXTUREMODE 3 -> 1", "SPRITEMODE default -> 1"), notes);
        assertSame(low, withLowMemoryOptions(low, true, null));
        // Undoing turns each forced 1 into 2; a TEXTUREMODE of 3 was not forced and comes back as
        // the same String.
        assertEquals(TEX + "2\r\nOptionInfoList[\"X\"] = 1\r\n" + SPR + "2\r\n", withLowMemoryOptions(low, false, null));
        String high = TEX + "3\n";
        assertSame(high, withLowMemoryOptions(high, false, null));
        // Empty text gets both keys appended with \n endings.
        assertEquals(TEX + "1\n" + SPR + "1\n", withLowMemoryOptions("", true, null));
    }

    @Test
    public void blankChipNameGetsThePlaceholder() {
        // A blank chip name gets the placeholder, a name is trimmed, and a null mode labels as
        // custom.
        assertEquals("Unknown graphics chip - Compatible (OpenGL)", gpuWithMode("  ", "opengl"));
        assertEquals("Adreno 740 - Custom (Advanced settings)", gpuWithMode(" Adreno 740 ", null));
    }
}
