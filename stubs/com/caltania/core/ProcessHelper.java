/*
 * Stand-in for the Caltania engine's ProcessHelper: keeps the callbacks that want the game's debug
 * output and hands each line of that output to them. There is no game process here, so the lines
 * come from whoever calls handleDebugLine, the way the engine does for every line it reads.
 */
package com.caltania.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProcessHelper {
    private static final List<Callback<String>> debugCallbacks = new CopyOnWriteArrayList<>();

    public static void addDebugCallback(Callback<String> callback) {
        if (callback != null && !debugCallbacks.contains(callback)) debugCallbacks.add(callback);
    }

    public static void removeDebugCallback(Callback<String> callback) {
        debugCallbacks.remove(callback);
    }

    /** One line of the game's debug output (without its line break), to every registered callback. */
    public static void handleDebugLine(String line) {
        for (Callback<String> callback : debugCallbacks) callback.call(line);
    }
}
