/*
 * Stand-in for the Caltania engine's FileUtils: reads text files and tells whether a folder is empty.
 */
package com.caltania.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class FileUtils {
    /** The file's text (UTF-8), null when it cannot be read. */
    public static String readString(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            return null;
        }
    }

    /** The file's lines, an empty list when it cannot be read. */
    public static ArrayList<String> readLines(File file) {
        String text = readString(file);
        return text == null || text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split("\r?\n")));
    }

    /** True when the folder holds nothing or cannot be listed. */
    public static boolean isEmpty(File dir) {
        String[] names = dir.list();
        return names == null || names.length == 0;
    }
}
