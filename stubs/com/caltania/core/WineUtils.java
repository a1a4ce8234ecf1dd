/*
 * Stand-in for the Caltania engine's WineUtils: the first settings a new container gets in its
 * registry (system font, screen DPI, DirectInput mouse warp), written with WineRegistryEditor.
 */
package com.caltania.core;

import com.caltania.container.Container;

import java.io.File;

public abstract class WineUtils {
    public static final String[] MOUSE_WARP_OVERRIDE_VALUES = {"disable", "enable", "force"};

    /** The system font of a new container: the first of the offered font entries, null when none. */
    public static String getNewContainerSystemFont(String[] entries) {
        return entries != null && entries.length > 0 ? entries[0] : null;
    }

    /** Writes the settings into the container's hives; a missing hive is left alone. */
    public static void setContainerRegistryKeys(Container container, String systemFont, int dpi, String mouseWarpOverride) {
        File wineDir = new File(container.getRootDir(), ".wine");
        File userReg = new File(wineDir, "user.reg");
        File systemReg = new File(wineDir, "system.reg");
        if (userReg.isFile()) {
            try (WineRegistryEditor editor = new WineRegistryEditor(userReg)) {
                editor.setDwordValue("Control Panel\\Desktop", "LogPixels", dpi);
                if (mouseWarpOverride != null) editor.setStringValue("Software\\Wine\\DirectInput", "MouseWarpOverride", mouseWarpOverride);
            }
        }
        if (systemReg.isFile() && systemFont != null) {
            try (WineRegistryEditor editor = new WineRegistryEditor(systemReg)) {
                editor.setStringValue("Software\\Microsoft\\Windows NT\\CurrentVersion\\FontSubstitutes", "MS Shell Dlg", systemFont);
            }
        }
    }
}
