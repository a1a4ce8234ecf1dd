package com.caltania.nyb.data.core;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Whether a folder holds a working game: the patcher and data.grf, or the files the config
 * lists as required, each a non-empty file.
 */
public final class NybFolderCheck {

    private static final List<String> REQUIRED = Arrays.asList("NybelicRO Patcher.exe", "data.grf");

    public static final class Result {
        public final boolean ok;
        /** What is missing, shown after the folder's path; "" when ok. */
        public final String message;

        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    private NybFolderCheck() {
    }

    /** The config may be null. */
    public static Result check(File folder, NybGameConfig config) {
        if (folder == null || !folder.isDirectory()) {
            return new Result(false, "the folder is not there");
        }
        List<String> required = config != null && !config.requiredFiles.isEmpty() ? config.requiredFiles : REQUIRED;
        StringBuilder problems = new StringBuilder();
        for (String name : required) {
            File file = new File(folder, name);
            String problem = !file.isFile() ? " is missing" : file.length() == 0 ? " is empty" : null;
            if (problem != null) {
                // For example "data.grf is missing, NybelicRO Patcher.exe is empty".
                problems.append(problems.length() > 0 ? ", " : "").append(name).append(problem);
            }
        }
        return new Result(problems.length() == 0, problems.toString());
    }
}
