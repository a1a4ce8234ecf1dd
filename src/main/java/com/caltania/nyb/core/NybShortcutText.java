package com.caltania.nyb.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tiny, pure helpers for reading drive mappings and writing shortcut .desktop
 * text, in plain Java with no Android dependencies.
 */
public abstract class NybShortcutText {

    /**
     * One mapped drive: a one letter name and the path it points to.
     */
    public static final class Drive {
        public final String letter;
        public final String path;
        Drive(String letter, String path) { this.letter = letter; this.path = path; }
    }

    /**
     * Parses a drive list such as "D:/storage/games:E:/mnt/media": each drive
     * is a one letter name, a colon and a path, and the path ends where the
     * next drive's letter begins.
     */
    public static List<Drive> parseDrives(String drivesText) {
        List<Drive> drives = new ArrayList<Drive>();
        if (drivesText == null) return drives;
        // Each ':' takes the char before it as the drive letter. The path stops one char before
        // the next ':', so that char becomes the next letter: "D:/aE:/b" gives D "/a" and E "/b".
        // A string starting with ':' gives an empty list.
        int i = drivesText.indexOf(":");
        while (i >= 1) {
            String letter = String.valueOf(drivesText.charAt(i - 1));
            int start = i + 1;
            int end = drivesText.indexOf(":", start);
            String path = drivesText.substring(start, end != -1 ? end - 1 : drivesText.length());
            drives.add(new Drive(letter, path));
            i = end;
        }
        return drives;
    }

    /**
     * Maps a POSIX (forward slash) path to a DOS drive path with backslashes.
     * Returns null when the path is not under any mapped drive.
     */
    public static String toDosPath(String drivesText, String unixPath) {
        if (unixPath == null || unixPath.isEmpty()) return null;
        for (Drive drive : parseDrives(drivesText)) {
            // Trailing slashes are dropped but a lone "/" is kept, so a mount of "/a/" matches
            // like "/a".
            String mount = drive.path;
            while (mount.length() > 1 && mount.endsWith("/")) mount = mount.substring(0, mount.length() - 1);
            if (mount.isEmpty()) continue;
            String letter = drive.letter.toUpperCase(Locale.ENGLISH);
            // Drives are tried in list order, and the first match wins.
            if (unixPath.equals(mount)) return letter + ":\\";
            if (unixPath.startsWith(mount + "/")) {
                // For example, "/a/x/" under mount "/a" with letter d gives "D:\x".
                String rest = unixPath.substring(mount.length() + 1);
                while (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
                return letter + ":\\" + rest.replace('/', '\\');
            }
        }
        return null;
    }

    /**
     * Escapes a path for the "Exec=" line of a .desktop entry: every backslash
     * becomes four and every space gets a backslash.
     */
    public static String escapeExecPath(String path) {
        // Backslashes are replaced first. The other order would also quadruple the backslashes
        // added before spaces. "C:\a b" becomes "C:\\\\a\ b".
        return path.replace("\\", "\\\\\\\\").replace(" ", "\\ ");
    }

    /**
     * Whether a DOS path is a strict drive-letter path: one letter, ":", one
     * backslash, no control characters, no quotes, no "\\" anywhere and no
     * trailing backslash.
     */
    public static boolean isSafeDosPath(String path) {
        // At least four chars are needed, so something must follow "X:\".
        if (path == null || path.length() < 4) return false;
        if (!Character.isLetter(path.charAt(0))) return false;
        if (path.charAt(1) != ':' || path.charAt(2) != '\\') return false;
        for (int i = 0; i < path.length(); i++) {
            char ch = path.charAt(i);
            if (ch < 0x20 || ch == '"' || ch == '\'' || ch == '\n' || ch == '\r') return false;
        }
        if (path.contains("\\\\")) return false;   // bare UNC / network path
        if (path.endsWith("\\")) return false;     // "C:\" names no executable
        return true;
    }

    /**
     * Builds a minimal .desktop entry that starts the given, already escaped,
     * executable with Wine.
     */
    public static String build(String name, String escapedWindowsExe, String icon, int controlsProfile) {
        StringBuilder sb = new StringBuilder();
        sb.append("[Desktop Entry]\n");
        sb.append("Name=").append(name).append('\n');
        sb.append("Exec=env WINEPREFIX=\"").append("/home/xuser/.wine")
          .append("\" wine ").append(escapedWindowsExe).append('\n');
        sb.append("Type=Application\n");
        if (icon != null && !icon.isEmpty()) sb.append("Icon=").append(icon).append('\n');
        // A profile of zero or less leaves out the Extra Data section.
        if (controlsProfile > 0) {
            sb.append('\n');
            sb.append("[Extra Data]\n");
            sb.append("controlsProfile=").append(controlsProfile).append('\n');
        }
        return sb.toString();
    }
}
