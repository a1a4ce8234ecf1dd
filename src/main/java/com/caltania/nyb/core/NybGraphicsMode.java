package com.caltania.nyb.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Maps the graphics selector of a container to the container's settings. The
 * selector offers three values:
 *
 *   - vulkan   : wrapper=dxvk, graphicsDriver turnip+gladio or vortek+gladio,
 *                 GALLIUM_DRIVER removed.
 *   - opengl   : wrapper=wined3d, graphicsDriver none+virgl, GALLIUM_DRIVER
 *                 removed.
 *   - software : wrapper=wined3d, graphicsDriver none+virgl, plus
 *                 GALLIUM_DRIVER=softpipe.
 */
public abstract class NybGraphicsMode {

    public static final String VULKAN   = "vulkan";
    public static final String OPENGL   = "opengl";
    public static final String SOFTWARE = "software";

    /** Explicit order for the selector. */
    public static final String[] ALL = {VULKAN, OPENGL, SOFTWARE};

    /**
     * Anything that is not one of the three maps to the EMPTY string.
     */
    public static String normalize(String mode) {
        if (mode == null) return "";
        // Trimmed and lowercased with a fixed locale, so " Vulkan " matches and a device language
        // with special case rules (such as Turkish dotted I) cannot change the result.
        String m = mode.trim().toLowerCase(Locale.ENGLISH);
        // Returns the constant itself, so callers can compare the result with equals against
        // VULKAN, OPENGL or SOFTWARE.
        for (String known : ALL) if (known.equals(m)) return known;
        return "";
    }

    /** The mode a container gets when nothing else is known. */
    public static String defaultMode(boolean hasVulkan) {
        return hasVulkan ? VULKAN : OPENGL;
    }

    /**
     * graphicsDriver enable-string the selector writes: "none,virgl" for every
     * mode except vulkan.
     *
     * For vulkan it KEEPS vortek when it is already set on a Vulkan phone, and
     * always adds gladio.
     */
    public static String graphicsDriver(String mode, boolean vulkan, String current) {
        // Empty and unknown modes land here too, so only an exact vulkan selection gets a Vulkan
        // driver.
        if (!VULKAN.equals(normalize(mode))) return "none,virgl";
        String front = vulkan ? "turnip" : "vortek";
        // Only a first part of exactly "vortek" counts. "vortek,gladio" keeps vortek, while
        // "vortekx" and "turnip,gladio" both give "turnip,gladio". Without Vulkan the result is
        // always "vortek,gladio".
        if (vulkan && current != null
                && (current.startsWith("vortek,") || current.equals("vortek"))) {
            front = "vortek";
        }
        return front + ",gladio";
    }

    /**
     * dxwrapper the selector writes. vulkan -> dxvk; opengl AND software ->
     * wined3d.
     */
    public static String dxWrapper(String mode) {
        return VULKAN.equals(normalize(mode)) ? "dxvk" : "wined3d";
    }

    /**
     * Removes every GALLIUM_DRIVER entry and adds GALLIUM_DRIVER=softpipe for
     * software. Every other entry is kept.
     */
    public static String envVars(String envVars, String mode) {
        List<String> kept = new ArrayList<String>();
        if (envVars != null) {
            // The split is on single spaces. Runs of spaces leave empty parts, which are skipped
            // below.
            for (String part : envVars.trim().split(" ")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                // An entry with no '=' or with a leading '=' is compared whole, so a bare
                // GALLIUM_DRIVER is removed too.
                String name = eq > 0 ? part.substring(0, eq) : part;
                if (!"GALLIUM_DRIVER".equals(name)) kept.add(part);
            }
        }
        // The softpipe entry goes last, so "A=1 GALLIUM_DRIVER=llvmpipe B=2" in software mode
        // becomes "A=1 B=2 GALLIUM_DRIVER=softpipe". Null input gives only the softpipe entry, or
        // "" for the other modes.
        if (SOFTWARE.equals(normalize(mode))) kept.add("GALLIUM_DRIVER=softpipe");
        return String.join(" ", kept);
    }

    /**
     * Rewrites a dxwrapper config so its first section matches the mode. The
     * part after the first '|' is returned untouched.
     */
    public static String dxwrapperConfig(String config, String currentWrapper,
                                         String mode, boolean forceVideoMemory) {
        String first = "", rest = "";
        if (config != null && !config.isEmpty()) {
            int sep = config.indexOf('|');
            if (sep == -1) {
                first = config;
            } else {
                first = config.substring(0, sep);
                rest = config.substring(sep + 1);
            }
        }
        String target = dxWrapper(mode);
        // A DIFFERENT wrapper brings none of the old one's keys.
        if (!target.equals(currentWrapper)) first = "";
        List<String> keys = new ArrayList<String>();
        // VideoMemorySize is always stripped, then added back only for wined3d with
        // forceVideoMemory. "a=1,VideoMemorySize=256|x" becomes "a=1,VideoMemorySize=512|x" when
        // forced and "a=1|x" when not.
        for (String k : first.split(",")) {
            if (!k.isEmpty() && !k.startsWith("VideoMemorySize=")) keys.add(k);
        }
        if ("wined3d".equals(target) && forceVideoMemory) keys.add("VideoMemorySize=512");
        // The '|' is always written, so a config that had none comes back with an empty second
        // section.
        return String.join(",", keys) + "|" + rest;
    }

    /**
     * Rewrites a graphics driver config so it never carries settings from the
     * driver it left: each of the two sections is cleared when the matching
     * part of the driver string changes.
     */
    public static String graphicsDriverConfig(String config,
                                              String currentDriver, String targetDriver) {
        String first = "", second = "";
        if (config != null && !config.isEmpty()) {
            int sep = config.indexOf('|');
            if (sep == -1) {
                first = config;
            } else {
                first = config.substring(0, sep);
                second = config.substring(sep + 1);
            }
        }

        // A null driver splits into two empty parts, so going from null to any named driver clears
        // both sections.
        String[] oldDriver = splitDriver(currentDriver);
        String[] newDriver = splitDriver(targetDriver);

        // A different first driver takes its settings with it.
        if (!oldDriver[0].equals(newDriver[0])) first = "";
        // Same for the second driver.
        if (!oldDriver[1].equals(newDriver[1])) second = "";

        // The result always has exactly one '|'. Anything after a second '|' in the input stays
        // inside the second section.
        return first + "|" + second;
    }

    /**
     * Splits at the first comma only. "a,b,c" gives "a" and "b,c", "a" gives "a" and "", and null
     * gives "" and "".
     */
    private static String[] splitDriver(String driver) {
        if (driver == null) return new String[]{"", ""};
        int comma = driver.indexOf(',');
        return comma >= 0
            ? new String[]{driver.substring(0, comma), driver.substring(comma + 1)}
            : new String[]{driver, ""};
    }

    /**
     * Which mode this container's settings represent, or the empty string when
     * they match none of them.
     */
    public static String modeOf(String graphicsDriver, String wrapper, String envVars) {
        String driver = graphicsDriver == null ? "" : graphicsDriver;
        int comma = driver.indexOf(',');
        // Without a comma the whole string is the back part, so a bare "virgl" also counts as
        // opengl or software.
        String back = comma >= 0 ? driver.substring(comma + 1) : driver;
        boolean soft = false;
        if (envVars != null) {
            for (String p : envVars.trim().split(" ")) {
                if (p.equals("GALLIUM_DRIVER=softpipe")) soft = true;
            }
        }
        // dxvk together with softpipe matches no selector value and reads as custom.
        if ("dxvk".equals(wrapper))   return soft ? "" : VULKAN;
        // For wined3d only the back part is checked; any front driver is accepted.
        if ("wined3d".equals(wrapper) && "virgl".equals(back)) {
            return soft ? SOFTWARE : OPENGL;
        }
        return "";
    }

    /** The English wording of a mode. */
    public static String label(String mode) {
        switch (normalize(mode)) {
            case VULKAN:   return "Fast (Vulkan)";
            case OPENGL:   return "Compatible (OpenGL)";
            case SOFTWARE: return "Safe (software, slow)";
            // Also reached for the empty string that normalize returns for unknown modes.
            default:       return "Custom (Advanced settings)";
        }
    }

    /** The one-line explanation under the value, in the same wording. */
    public static String description(String mode) {
        switch (normalize(mode)) {
            case VULKAN:
                return "Best speed on Snapdragon (Adreno) phones.";
            case OPENGL:
                return "Works on most phones, also Samsung Exynos (Mali / Xclipse). "
                     + "Use it when the game closes or crashes after START GAME.";
            case SOFTWARE:
                return "Last resort for phones whose graphics driver fails: the phone's processor "
                     + "draws the game. Slow, but it starts.";
            default:
                return "The settings were changed in Advanced settings.";
        }
    }

    /**
     * True when the known total memory is below 4.6 decimal GB.
     */
    public static boolean isLowMemoryPhone(long memTotalBytes) {
        // Zero or negative means unknown and never counts as low. 4,600,000,000 bytes is about
        // 4.28 GiB.
        return memTotalBytes > 0 && memTotalBytes < 4_600_000_000L;
    }
}
