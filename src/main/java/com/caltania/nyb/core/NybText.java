/*
 * Formats byte counts, transfer speeds and remaining time as short English strings, picks a memory
 * warning from total RAM, and reads or rewrites integer entries in a Lua-style options text. The
 * option helpers build on each other: luaListValue reads one entry, withOptionValue replaces one
 * in place, and withLowMemoryOptions uses both to force or undo the reduced texture and sprite
 * settings. All number formatting uses Locale.ENGLISH, so decimal points stay dots whatever the
 * device locale is.
 */
package com.caltania.nyb.core;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class NybText {
    /**
     * Uses decimal units (1000, not 1024) and clamps negatives to 0. For example, 1,500,000 bytes
     * rounds to "2 MB", and 999,600 bytes takes the KB branch and prints "1000 KB".
     */
    public static String size(long bytes) {
        if (bytes < 0) bytes = 0;
        if (bytes >= 1000000000L) return String.format(Locale.ENGLISH, "%.1f GB", bytes / 1e9);
        if (bytes >= 1000000L) return String.format(Locale.ENGLISH, "%d MB", Math.max(1L, Math.round(bytes / 1e6)));
        if (bytes >= 1000L) return String.format(Locale.ENGLISH, "%d KB", Math.round(bytes / 1e3));
        return bytes + " bytes";
    }

    public static String speed(long bytesPerSecond) {
        // Returns an empty string while no rate is known. A slow rate is never shown as zero: 300
        // B/s rounds to 0, and the max raises it to "1 KB/s".
        if (bytesPerSecond <= 0) return "";
        if (bytesPerSecond >= 1000000L) return String.format(Locale.ENGLISH, "%.1f MB/s", bytesPerSecond / 1e6);
        return String.format(Locale.ENGLISH, "%d KB/s", Math.max(1L, Math.round(bytesPerSecond / 1e3)));
    }

    public static String eta(long seconds) {
        if (seconds < 0) return "";
        if (seconds < 60) return "less than a minute left";
        // Rounds up to whole minutes, so 61 s becomes 2 min. 3601 s becomes 61 min, which the hour
        // branch prints as "about 1 h 1 min left".
        long minutes = (seconds + 59) / 60;
        if (minutes < 60) return "about " + minutes + " min left";
        long hours = minutes / 60;
        long remainder = minutes % 60;
        return "about " + hours + " h" + (remainder > 0 ? " " + remainder + " min" : "") + " left";
    }

    public static String ramNote(long bytes) {
        // Zero or negative means the size is unknown, so no note is given. Both thresholds are
        // decimal gigabytes (3.2 GB and 5.2 GB), and memory at or above 5.2 GB also gets an empty
        // string.
        if (bytes <= 0) return "";
        if (bytes < 3_200_000_000L) {
            return "This phone has little memory (" + size(bytes) + "). NybelicRO may close or be very slow. Close other apps before you play.";
        }
        if (bytes < 5_200_000_000L) {
            return "With " + size(bytes) + " of memory the game may be slow in big fights (WoE).";
        }
        return "";
    }

    /**
     * Android uids carry the user id as uid / 100000, so any nonzero quotient means a profile
     * other than the primary user. For example, 1010123 gives 10.
     */
    public static boolean isSecondaryUser(int uid) { return uid >= 0 && uid / 100000 != 0; }

    public static String withFullscreenMode(String text, boolean fullscreen) {
        // Unlike withOptionValue, this pattern does not accept a negative value. Only the first
        // match is rewritten, and null signals that the key is absent.
        Pattern pattern = Pattern.compile("(OptionInfoList\\[\"ISFULLSCREENMODE\"\\]\\s*=\\s*)\\d+");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) return null;
        return text.substring(0, matcher.start()) + matcher.group(1) + (fullscreen ? "1" : "0") + text.substring(matcher.end());
    }

    public static String withOptionValue(String text, String name, String value) {
        // The value must be a plain, optionally negative integer, so no other text can be written
        // into the file. Group 1 keeps the original spacing around "=".
        if (text == null || name == null || value == null || !value.matches("-?\\d+")) return null;
        Pattern pattern = Pattern.compile("(OptionInfoList\\[\"" + Pattern.quote(name) + "\"\\]\\s*=\\s*)-?\\d+");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) return null;
        return text.substring(0, matcher.start()) + matcher.group(1) + value + text.substring(matcher.end());
    }

    public static Integer luaListValue(String text, String table, String key) {
        if (text == null || table == null || key == null) return null;
        // Both table and key are quoted, so regex metacharacters in them match literally.
        Pattern pattern = Pattern.compile(Pattern.quote(table) + "\\[\"" + Pattern.quote(key)
                + "\"\\]\\s*=\\s*(-?\\d+)");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) return null;
        try {
            // Digits that overflow an int, such as 99999999999, give null just as a missing entry
            // does.
            return Integer.valueOf(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * The order of this array sets the order of the notes added by withLowMemoryOptions.
     */
    public static final String[] LOW_MEMORY_OPTIONS = { "TEXTUREMODE", "SPRITEMODE" };

    /**
     * In low memory mode, keeps both textures and sprites on setting 1. A value
     * above 1 is lowered the same way as a missing line is added. When low memory
     * mode is off, a value of 1 is raised back to 2. Returns the text unchanged
     * (same reference) when nothing needs to change, so callers can skip backup
     * and rewrite.
     */
    public static String withLowMemoryOptions(String text, boolean lowMemory, List<String> notes) {
        if (text == null) return null;
        for (String option : LOW_MEMORY_OPTIONS) {
            Integer value = luaListValue(text, "OptionInfoList", option);
            if (lowMemory) {
                if (value == null || value.intValue() > 1) {
                    if (value == null) {
                        // The line is missing, so append it using the file's own line ending.
                        String eol = text.contains("\r\n") ? "\r\n" : "\n";
                        // The prefix makes the appended entry start on its own line. Text ending
                        // "...= 2" without a newline gets an eol first, while empty text or text
                        // already ending in a newline gets none.
                        String prefix = text.isEmpty() || text.endsWith("\n") ? "" : eol;
                        text = text + prefix + "OptionInfoList[\"" + option + "\"] = 1" + eol;
                    } else {
                        // This cannot return null, because luaListValue has just found this same
                        // key with an integer value.
                        text = withOptionValue(text, option, "1");
                    }
                    if (notes != null) {
                        // Notes read like "TEXTUREMODE 3 -> 1", or "SPRITEMODE default -> 1" when
                        // the line was added.
                        notes.add(option + " " + (value == null ? "default" : String.valueOf(value))
                                + " -> 1");
                    }
                }
            } else if (value != null && value.intValue() == 1) {
                // Only undo the reduced setting (1 -> 2); other values are left alone.
                text = withOptionValue(text, option, "2");
                if (notes != null) notes.add(option + " " + value + " -> 2");
            }
        }
        return text;
    }

    public static String gpuWithMode(String gpuName, String mode) {
        // A null or blank chip name is replaced by a fixed placeholder, and surrounding spaces are
        // trimmed. The mode text comes from NybGraphicsMode.label.
        String gpu = gpuName == null || gpuName.trim().isEmpty() ? "Unknown graphics chip" : gpuName.trim();
        return gpu + " - " + NybGraphicsMode.label(mode);
    }
}
