/*
 * Stand-in for the Caltania engine's ContainerManager: lists the containers on disk (each folder
 * <files>/imagefs/home/xuser-<id> with a readable ".container" JSON file) and creates new ones.
 */
package com.caltania.container;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.caltania.core.Callback;
import com.caltania.core.FileUtils;
import com.caltania.xenvironment.RootFS;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;

public class ContainerManager {
    private final File homeDir;
    private final ArrayList<Container> containers = new ArrayList<>();

    public ContainerManager(Context context) {
        homeDir = new File(RootFS.find(context).getRootDir(), "home");
        File[] dirs = homeDir.listFiles((dir, name) -> name.matches("xuser-[0-9]+"));
        if (dirs != null) for (File dir : dirs) {
            try {
                JSONObject data = new JSONObject(FileUtils.readString(new File(dir, ".container")));
                containers.add(new Container(Integer.parseInt(dir.getName().substring(6)), dir, data));
            }
            catch (JSONException | RuntimeException e) {
                // No readable settings: not a container.
            }
        }
        containers.sort(Comparator.comparingInt(container -> container.id));
    }

    public ArrayList<Container> getContainers() {
        return containers;
    }

    public Container getContainerById(int id) {
        for (Container container : containers) if (container.id == id) return container;
        return null;
    }

    /**
     * Creates a container from the payload on a worker thread: a new id and folder, the payload
     * stored, empty Wine hives and the user folder. The callback gets it (null on failure) on the
     * main thread.
     */
    public void createContainerAsync(JSONObject data, Callback<Container> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Container container = createContainer(data);
            main.post(() -> callback.call(container));
        }, "ContainerCreate").start();
    }

    private synchronized Container createContainer(JSONObject data) {
        try {
            int id = 1;
            for (Container container : containers) id = Math.max(id, container.id + 1);
            while (new File(homeDir, "xuser-" + id).exists()) id++;
            File dir = new File(homeDir, "xuser-" + id);
            Container container = new Container(id, dir, new JSONObject(data.toString()).put("id", id));
            if (!container.getUserDir().mkdirs()) return null;
            File wineDir = new File(dir, ".wine");
            Files.write(new File(wineDir, "user.reg").toPath(), ("WINE REGISTRY Version 2\n"
                + ";; All keys relative to \\\\User\\\\S-1-5-21-0-0-0-1000\n\n#arch=win64\n").getBytes(StandardCharsets.UTF_8));
            Files.write(new File(wineDir, "system.reg").toPath(), ("WINE REGISTRY Version 2\n"
                + ";; All keys relative to \\\\Machine\n\n#arch=win64\n").getBytes(StandardCharsets.UTF_8));
            container.saveData();
            if (!new File(dir, ".container").isFile()) return null;
            containers.add(container);
            return container;
        }
        catch (IOException | JSONException | RuntimeException e) {
            Log.w("ContainerManager", "container not created", e);
            return null;
        }
    }
}
