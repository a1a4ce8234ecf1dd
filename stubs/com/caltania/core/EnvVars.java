/*
 * Stand-in for the Caltania engine's EnvVars: a game process environment, read from a container's
 * space-separated NAME=value list and kept in that order.
 */
package com.caltania.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnvVars {
    private final LinkedHashMap<String, String> vars = new LinkedHashMap<>();

    public EnvVars(String values) {
        if (values == null) return;
        for (String entry : values.trim().split("\\s+")) {
            int eq = entry.indexOf('=');
            if (eq > 0) vars.put(entry.substring(0, eq), entry.substring(eq + 1));
        }
    }

    public void put(String name, String value) {
        vars.put(name, value);
    }

    /** The value, "" when the name is not set. */
    public String get(String name) {
        String value = vars.get(name);
        return value != null ? value : "";
    }

    public boolean has(String name) {
        return vars.containsKey(name);
    }

    /** NAME=value entries, as a process environment takes them. */
    public String[] toStringArray() {
        String[] result = new String[vars.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : vars.entrySet()) result[i++] = entry.getKey() + "=" + entry.getValue();
        return result;
    }
}
