/*
 * Checks NybRegFile.parse on refused and accepted .reg texts. Each refusal is an
 * IllegalArgumentException whose message begins with the reason, prefixed by the 1-based line
 * number where one line is at fault. An accepted text is read back through keys per hive, each Key
 * with its path and ordered values.
 */
package com.caltania.nyb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The .reg parser: every refusal names its line, and the accepted forms read back. */
public class NybRegFileTest {
    private static final String H = "REGEDIT4\n[HKCU\\A]\n";

    @Test
    public void refusesWhatItDoesNotHandleAndNamesTheLine() {
        String[][] bad = {
            {null, "no .reg text"},
            {"; only a comment\n\n", "empty .reg file"},
            {"\n[HKCU\\A]", "line 2: not a .reg file header"},
            {"REGEDIT4\r\n\r[HKCU\\A]\r\n[-HKCU\\B]", "line 4: key deletion is not supported"},
            {H + "[HKCU\\B", "line 3: bad key line"},
            {H + "[HKEY_CLASSES_ROOT\\B]", "line 3: hive not supported: HKEY_CLASSES_ROOT"},
            {H + "[HKCU]", "line 3: bad key path"},
            {H + "[HKCU\\B\\]", "line 3: bad key path"},
            {H + "[HKCU\\B\\\\C]", "line 3: bad key path"},
            {"REGEDIT4\n\"a\"=\"b\"", "line 2: value outside a key"},
            {H + "@ =\"x\"", "line 3: value line expected"},
            {H + "\"a\" =\"x\"", "line 3: '=' expected"},
            {H + "\"a\"=dword:1", "line 3: bad dword"},
            {H + "\"a\"=dword:000000001", "line 3: bad dword"},
            {H + "\"a\"=hex:01,02", "line 3: value type not supported"},
            {H + "\"a\"=-", "line 3: value type not supported"},
            {H + "\"a\"=\"b\" ;c", "line 3: text after the string"},
            {H + "\"a\"=\"b\\n\"", "line 3: bad escape"},
            {H + "\"a\"=\"b", "line 3: unterminated string"},
        };
        for (String[] c : bad) {
            try {
                NybRegFile.parse(c[0]);
                throw new AssertionError("accepted: " + c[0]);
            } catch (IllegalArgumentException e) {
                // startsWith lets details follow the reason, and the message doubles as the
                // failure text.
                assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
            }
        }
    }

    @Test
    public void acceptsBomCommentsBothHivesAndRepeatedKeys() {
        // A BOM and a comment may precede the version 5 header, hive names match
        // case-insensitively, and \\\" and \\\\ unescape inside strings.
        NybRegFile f = NybRegFile.parse("\uFEFF; c\r\nWindows Registry Editor Version 5.00\r\n"
                + "[HKEY_LOCAL_MACHINE\\S\\W]\r[hkcu\\A]\n@=\"q\\\"\\\\\"\n\"d\"= dword:ffffffff\n[HKCU\\A]\n");
        List<NybRegFile.Key> hkcu = f.keys(NybRegFile.Hive.HKCU);
        // The repeated [HKCU\\A] is a second Key without values, not merged into the first.
        assertEquals(2, hkcu.size());
        assertEquals(0, hkcu.get(1).values.size());
        assertEquals("q\"\\", hkcu.get(0).values.get(0).text);
        // A space after '=' is allowed, ffffffff reads as the int -1, and toString writes it back
        // in hex.
        assertEquals(-1, hkcu.get(0).values.get(1).dword);
        assertEquals("\"d\"=dword:ffffffff", hkcu.get(0).values.get(1).toString());
        List<NybRegFile.Key> hklm = f.keys(NybRegFile.Hive.HKLM);
        assertEquals("S\\W", hklm.get(0).path);
        assertEquals(0, hklm.get(0).values.size());
    }
}
