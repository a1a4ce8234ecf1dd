/*
 * Parses .reg text line by line into a read-only list of keys, each holding its values in file
 * order. parse first normalizes line breaks and requires the header. After that, each bracketed
 * line starts a new key and each other line becomes a value of the current key. A key is stored
 * only when the next key begins or the text ends. parseValue reads one name=data line, and
 * readQuoted decodes the quoted names and strings in it.
 */
package com.caltania.nyb.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Parser for ".reg" text files with a "Windows Registry Editor Version 5.00"
 * or "REGEDIT4" header.
 *
 * Handles: the hives HKEY_CURRENT_USER / HKCU and HKEY_LOCAL_MACHINE / HKLM,
 * subkeys inside brackets, the default value @, REG_SZ (a quoted string) and
 * REG_DWORD (8 hex digits), and comments starting with ;.
 *
 * Everything else, key deletions included, is rejected with
 * IllegalArgumentException. The reason and line number are in the message so
 * the caller can show it.
 */
public final class NybRegFile {

    public enum Hive { HKCU, HKLM }

    public enum Type { DWORD, STRING }

    /**
     * One name/data pair. The type says which field holds the data: parse stores 0 in dword for a
     * string and null in text for a DWORD.
     */
    public static final class Value {
        public final String name;       // null for the default value (@)
        public final Type type;
        public final int dword;
        public final String text;       // STRING only

        Value(String name, Type type, int dword, String text) {
            this.name = name;
            this.type = type;
            this.dword = dword;
            this.text = text;
        }

        @Override
        public String toString() {
            // Backslashes and quotes are escaped as parse reads them back.
            String n = name == null ? "@" : "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            if (type == Type.DWORD) {
                return n + "=" + String.format(Locale.ENGLISH, "dword:%08x", dword);
            }
            return n + "=\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
    }

    public static final class Key {
        public final Hive hive;
        public final String path;           // without the hive, backslash separated
        public final List<Value> values;

        /**
         * Wraps the list parse built for this key. parse starts a fresh list for each key, so
         * later lines never add to it.
         */
        Key(Hive hive, String path, List values) {
            this.hive = hive;
            this.path = path;
            this.values = Collections.unmodifiableList(values);
        }
    }

    public final List keys;

    private NybRegFile(List keys) {
        this.keys = Collections.unmodifiableList(keys);
    }

    /**
     * Returns a new list of this hive's keys in file order. Repeated sections for one path stay
     * separate entries.
     */
    public List keys(Hive hive) {
        List out = new ArrayList();
        for (Key k : (List<Key>) keys) if (k.hive == hive) out.add(k);
        return out;
    }

    public static NybRegFile parse(String text) {
        if (text == null) throw new IllegalArgumentException("no .reg text");
        // A leading byte-order mark would otherwise stop the header line from matching.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        // CRLF and a lone CR both become LF, so each break counts once in the reported line
        // numbers. The limit of -1 keeps trailing empty lines, which are then skipped like any
        // blank line.
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);

        List keys = new ArrayList();
        Hive hive = null;
        String path = null;
        List values = null;
        boolean header = false;

        for (int n = 0; n < lines.length; n++) {
            String line = lines[n].trim();
            if (line.isEmpty() || line.startsWith(";")) continue;

            // Comments and blank lines may come before the header, but the first other line must
            // be one of the two headers.
            if (!header) {
                if (!line.equals("Windows Registry Editor Version 5.00") && !line.equals("REGEDIT4")) {
                    throw new IllegalArgumentException(
                        "line " + (n + 1) + ": not a .reg file header");
                }
                header = true;
                continue;
            }

            if (line.startsWith("[")) {
                if (!line.endsWith("]")) throw new IllegalArgumentException("line " + (n + 1) + ": bad key line");
                // Stores the previous key, even one with no values, before this line's key
                // replaces hive, path and values.
                if (path != null) keys.add(new Key(hive, path, values));
                String raw = line.substring(1, line.length() - 1);
                if (raw.startsWith("-")) {
                    throw new IllegalArgumentException(
                        "line " + (n + 1) + ": key deletion is not supported");
                }
                int slash = raw.indexOf('\\');
                String name = slash == -1 ? raw : raw.substring(0, slash);
                hive = parseHive(name, n + 1);
                path = slash == -1 ? "" : raw.substring(slash + 1);
                // Rejects a bare hive, a trailing backslash and an empty segment, so [HKCU],
                // [HKCU\Software\] and [HKCU\A\\B] all fail.
                if (path.isEmpty() || path.endsWith("\\") || path.contains("\\\\")) {
                    throw new IllegalArgumentException("line " + (n + 1) + ": bad key path");
                }
                values = new ArrayList();
                continue;
            }

            if (path == null) throw new IllegalArgumentException("line " + (n + 1) + ": value outside a key");
            values.add(parseValue(line, n + 1));
        }

        if (!header) throw new IllegalArgumentException("empty .reg file");
        if (path != null) keys.add(new Key(hive, path, values));
        return new NybRegFile(keys);
    }

    private static Hive parseHive(String name, int line) {
        // Hive names match in any case, so [hklm\X] is accepted.
        String up = name.toUpperCase(Locale.ENGLISH);
        if (up.equals("HKEY_CURRENT_USER") || up.equals("HKCU")) return Hive.HKCU;
        if (up.equals("HKEY_LOCAL_MACHINE") || up.equals("HKLM")) return Hive.HKLM;
        throw new IllegalArgumentException("line " + line + ": hive not supported: " + name);
    }

    private static Value parseValue(String line, int n) {
        String name;
        int pos;
        if (line.startsWith("@=")) {
            name = null;
            pos = 2;
        } else if (line.startsWith("\"")) {
            int[] after = new int[1];
            name = readQuoted(line, 0, after, n);
            pos = after[0];
            // The line is trimmed, but the '=' must directly follow the closing quote, so "a" = 1
            // fails. Spaces after the '=' are removed by the trim below.
            if (pos >= line.length() || line.charAt(pos) != '=') {
                throw new IllegalArgumentException("line " + n + ": '=' expected");
            }
            pos++;
        } else {
            throw new IllegalArgumentException("line " + n + ": value line expected");
        }
        String rest = line.substring(pos).trim();

        if (rest.startsWith("dword:")) {
            String hex = rest.substring("dword:".length());
            // Exactly eight digits are needed: dword:1 fails while dword:00000001 passes.
            if (!hex.matches("[0-9a-fA-F]{8}")) {
                throw new IllegalArgumentException("line " + n + ": bad dword");
            }
            // long then cast: a value above 7fffffff becomes a NEGATIVE int,
            // two's complement.
            int value = (int) Long.parseLong(hex, 16);
            // Example: ffffffff gives 4294967295 as a long and -1 after the cast.
            return new Value(name, Type.DWORD, value, null);
        }
        if (rest.startsWith("\"")) {
            int[] after = new int[1];
            String str = readQuoted(rest, 0, after, n);
            // The closing quote must end the line, so a ; comment after a string value is
            // rejected.
            if (after[0] != rest.length()) {
                throw new IllegalArgumentException("line " + n + ": text after the string");
            }
            return new Value(name, Type.STRING, 0, str);
        }
        throw new IllegalArgumentException(
            "line " + n + ": value type not supported: " + rest);
    }

    /**
     * Reads a string whose opening quote sits at from, decoding only the \\ and \" escapes. It
     * stores the index just past the closing quote in after[0]. Example: for "a\"b"= it returns
     * a"b with after[0] = 6, where parseValue expects the '='.
     */
    private static String readQuoted(String s, int from, int[] after, int n) {
        StringBuilder out = new StringBuilder();
        int i = from;
        while (true) {
            i++;
            if (i >= s.length()) throw new IllegalArgumentException("line " + n + ": unterminated string");
            char c = s.charAt(i);
            if (c == '\\') {
                i++;
                if (i >= s.length()) throw new IllegalArgumentException("line " + n + ": unterminated string");
                char e = s.charAt(i);
                // Any other escape, such as \n, fails instead of being kept as written.
                if (e == '\\' || e == '"') out.append(e);
                else throw new IllegalArgumentException("line " + n + ": bad escape \\" + e);
            } else if (c == '"') {
                after[0] = i + 1;
                return out.toString();
            } else {
                out.append(c);
            }
        }
    }
}
