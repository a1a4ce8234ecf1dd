/*
 * Stand-in for the Caltania engine's Container: one Wine container, a folder
 * <files>/imagefs/home/xuser-<id> holding its settings as JSON in ".container", the Wine prefix
 * ".wine" (user.reg, system.reg, drive_c/users/xuser) and its icons.
 */
package com.caltania.container;

import android.util.Log;

import com.caltania.core.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Container {
    /** Drive D: is the phone's Download folder. */
    public static final String DEFAULT_DRIVES = "D:" + AppUtils.DIRECTORY_DOWNLOADS;

    public final int id;
    private final File rootDir;
    private final JSONObject data;

    Container(int id, File rootDir, JSONObject data) {
        this.id = id;
        this.rootDir = rootDir;
        this.data = data;
    }

    /** Every CPU core, as "0,1,...". */
    public static String getFallbackCPUList() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) sb.append(i > 0 ? "," : "").append(i);
        return sb.toString();
    }

    public String getGraphicsDriver() { return data.optString("graphicsDriver"); }
    public void setGraphicsDriver(String value) { set("graphicsDriver", value); }
    public String getGraphicsDriverConfig() { return data.optString("graphicsDriverConfig"); }
    public void setGraphicsDriverConfig(String value) { set("graphicsDriverConfig", value); }
    public String getDXWrapper() { return data.optString("dxwrapper"); }
    public void setDXWrapper(String value) { set("dxwrapper", value); }
    public String getDXWrapperConfig() { return data.optString("dxwrapperConfig"); }
    public void setDXWrapperConfig(String value) { set("dxwrapperConfig", value); }
    public String getEnvVars() { return data.optString("envVars"); }
    public void setEnvVars(String value) { set("envVars", value); }
    public String getBox64Preset() { return data.optString("box64Preset"); }
    public void setBox64Preset(String value) { set("box64Preset", value); }
    public String getAudioDriver() { return data.optString("audioDriver"); }
    public void setAudioDriver(String value) { set("audioDriver", value); }
    public String getScreenSize() { return data.optString("screenSize"); }
    public String getDrives() { return data.optString("drives"); }

    /** A value of the payload's "extraData", "" when absent. */
    public String getExtra(String name) {
        JSONObject extraData = data.optJSONObject("extraData");
        return extraData != null ? extraData.optString(name) : "";
    }

    public File getRootDir() { return rootDir; }
    public File getUserDir() { return new File(rootDir, ".wine/drive_c/users/xuser"); }
    public File getIconsDir(int size) { return new File(rootDir, ".local/share/icons/hicolor/" + size + "x" + size + "/apps"); }

    /** Writes the settings back to the container's ".container" file. */
    public void saveData() {
        try {
            Files.write(new File(rootDir, ".container").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e) {
            Log.w("Container", "settings not saved", e);
        }
    }

    private void set(String name, String value) {
        try {
            data.put(name, value);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
