/*
 * Stand-in for the Caltania engine's WineRegistryEditor: edits one of Wine's text registry hives
 * (user.reg, system.reg). The hive is read when the editor opens; "[key\\path] time" lines start
 * the keys, "name"="text" and "name"=dword:0000002a lines hold their values (@ is the default
 * value). Keys and names match without regard to case; changes are written back on close.
 */
package com.caltania.core;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

public class WineRegistryEditor implements AutoCloseable {
    private final File file;
    private final ArrayList<String> lines;
    private boolean modified;

    public WineRegistryEditor(File file) {
        this.file = file;
        this.lines = FileUtils.readLines(file);
    }

    /** The text of a string value; null when the key or value is missing or holds no plain string. */
    public String getStringValue(String keyPath, String name) {
        String raw = getRawValue(keyPath, name);
        return raw != null && raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")
            ? unescape(raw.substring(1, raw.length() - 1)) : null;
    }

    /** A dword value; null when the key or value is missing or holds no dword. */
    public Integer getDwordValue(String keyPath, String name) {
        String raw = getRawValue(keyPath, name);
        try {
            return raw != null && raw.startsWith("dword:") ? (int) Long.parseLong(raw.substring(6), 16) : null;
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    public void setStringValue(String keyPath, String name, String value) {
        setRawValue(keyPath, name, "\"" + escape(value) + "\"");
    }

    public void setDwordValue(String keyPath, String name, int value) {
        setRawValue(keyPath, name, String.format(Locale.ENGLISH, "dword:%08x", value));
    }

    /** Creates the key when it is missing; true when it exists afterwards. */
    public boolean ensureKey(String keyPath) {
        return createKey(keyPath) >= 0;
    }

    @Override
    public void close() {
        if (!modified) return;
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            Files.write(temp.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
            if (!temp.renameTo(file)) throw new IOException("rename failed");
            modified = false;
        }
        catch (IOException e) {
            temp.delete();
            Log.w("WineRegistryEditor", "hive not written: " + file, e);
        }
    }

    private String getRawValue(String keyPath, String name) {
        int key = findKey(keyPath);
        int at = key >= 0 ? findValue(key, name) : -1;
        return at >= 0 ? lines.get(at).substring(valueName(name).length() + 1).trim() : null;
    }

    private void setRawValue(String keyPath, String name, String raw) {
        int key = createKey(keyPath);
        String line = valueName(name) + "=" + raw;
        int at = findValue(key, name);
        if (at >= 0) {
            // A value continued over several lines (ending in '\') is replaced as a whole.
            int end = at;
            while (lines.get(end).endsWith("\\") && end + 1 < lines.size()) end++;
            lines.subList(at + 1, end + 1).clear();
            lines.set(at, line);
        }
        else {
            int end = key + 1;
            while (end < lines.size() && !lines.get(end).startsWith("[")) end++;
            while (end > key + 1 && lines.get(end - 1).trim().isEmpty()) end--;
            lines.add(end, line);
        }
        modified = true;
    }

    private int createKey(String keyPath) {
        int key = findKey(keyPath);
        if (key >= 0) return key;
        if (!lines.isEmpty() && !lines.get(lines.size() - 1).trim().isEmpty()) lines.add("");
        lines.add("[" + keyPath.replace("\\", "\\\\") + "] " + System.currentTimeMillis() / 1000);
        modified = true;
        return lines.size() - 1;
    }

    private int findKey(String keyPath) {
        String header = "[" + keyPath.replace("\\", "\\\\") + "]";
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).regionMatches(true, 0, header, 0, header.length())) return i;
        }
        return -1;
    }

    private int findValue(int key, String name) {
        String prefix = valueName(name) + "=";
        for (int i = key + 1; i < lines.size() && !lines.get(i).startsWith("["); i++) {
            if (lines.get(i).regionMatches(true, 0, prefix, 0, prefix.length())) return i;
        }
        return -1;
    }

    private static String valueName(String name) {
        return name == null ? "@" : "\"" + escape(name) + "\"";
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '"') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c < 0x20 || c > 0x7e) sb.append(String.format(Locale.ENGLISH, "\\x%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    private static String unescape(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 == text.length()) {
                sb.append(c);
                continue;
            }
            char e = text.charAt(++i);
            int end = i + 1;
            while (e == 'x' && end < text.length() && end < i + 5 && Character.digit(text.charAt(end), 16) >= 0) end++;
            if (e == 'x' && end > i + 1) {
                sb.append((char) Integer.parseInt(text.substring(i + 1, end), 16));
                i = end - 1;
            }
            else sb.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e == '0' ? '\0' : e);
        }
        return sb.toString();
    }
}
