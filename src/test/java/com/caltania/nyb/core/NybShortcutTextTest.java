package com.caltania.nyb.core;

import static com.caltania.nyb.core.NybShortcutText.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Drive list parsing, the DOS path of the game, its safety check and the .desktop text. */
public class NybShortcutTextTest {
    @Test
    public void drivePathsEndWhereTheNextLetterBegins() {
        // A drive starts at each letter followed by a colon, so D's path ends where E: begins.
        List<Drive> d = parseDrives("D:/aE:/b/c");
        assertEquals(2, d.size());
        assertEquals("D/a", d.get(0).letter + d.get(0).path);
        assertEquals("E/b/c", d.get(1).letter + d.get(1).path);
        assertTrue(parseDrives(":x").isEmpty());
        assertTrue(parseDrives(null).isEmpty());
    }

    @Test
    public void dosPathComesFromTheFirstDriveHoldingIt() {
        // Both drives hold /a/b/x and the first, e:, wins in upper case; the trailing slash drops,
        // the root gives E:\\, and /ab is outside /a.
        String drives = "e:/a/D:/a/b";
        assertEquals("E:\\b\\x", toDosPath(drives, "/a/b/x/"));
        assertEquals("E:\\", toDosPath(drives, "/a"));
        assertNull(toDosPath(drives, "/ab"));
        assertNull(toDosPath(drives, ""));
    }

    @Test
    public void onlyStrictDriveLetterPathsAreSafe() {
        assertTrue(isSafeDosPath("C:\\NybelicRO\\NybelicRO Patcher.exe"));
        // Refused: null, a bare root, a non-letter drive, forward slashes, quotes, a tab, and a
        // doubled or trailing backslash.
        for (String bad : new String[]{null, "C:\\", "1:\\a", "C:/a", "C:\\a\"b", "C:\\a'b", "C:\\a\tb",
                "C:\\a\\\\b", "C:\\a\\"}) {
            assertFalse(bad, isSafeDosPath(bad));
        }
    }

    @Test
    public void desktopEntryTakesTheEscapedExeAsGivenAndAddsExtraDataOnlyForAProfile() {
        String exec = "Exec=env WINEPREFIX=\"/home/xuser/.wine\" wine ";
        // Each backslash becomes four and the space gets a backslash; Icon needs a non-empty icon,
        // Extra Data a nonzero profile.
        assertEquals("[Desktop Entry]\nName=N\n" + exec + "D:\\\\\\\\g\\ x.exe\nType=Application\nIcon=i\n"
                + "\n[Extra Data]\ncontrolsProfile=77\n", build("N", escapeExecPath("D:\\g x.exe"), "i", 77));
        // build inserts the given path unchanged.
        assertEquals("[Desktop Entry]\nName=N\n" + exec + "C:\\\\\\\\a\nType=Application\n", build("N", "C:\\\\\\\\a", "", 0));
    }
}
