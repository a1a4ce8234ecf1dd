/*
 * Sets up and adjusts a game's Wine container and the files around it. It builds the payload for a
 * new preset container and creates it through ContainerManager while a worker thread waits. It
 * then layers registry values, the game's OptionInfo.lua, a controls profile and a desktop
 * shortcut on top. Later toggles and graphics-mode changes mutate the Container and persist each
 * change with saveData, while choices that must outlast a single call are kept in the private
 * "nyb_setup" preferences. Registry and shortcut steps need the container's .wine hive files and
 * user dir, so createContainer has to finish before they run.
 */
package com.caltania.nyb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.caltania.XServerDisplayActivity;
import com.caltania.container.Container;
import com.caltania.container.ContainerManager;
import com.caltania.core.FileUtils;
import com.caltania.core.StreamUtils;
import com.caltania.core.WineRegistryEditor;
import com.caltania.core.WineThemeManager;
import com.caltania.core.WineUtils;
import com.caltania.inputcontrols.InputControlsManager;
import com.caltania.nyb.core.NybGraphicsMode;
import com.caltania.nyb.core.NybRegFile;
import com.caltania.nyb.core.NybShortcutText;
import com.caltania.nyb.core.NybText;
import com.caltania.widget.FrameRating;

import id.nybelicro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filesystem-writing configuration for the NybelicRO launcher: the containers, their registry
 * defaults, the game's OptionInfo.lua, the bundled controls profile and the game shortcut.
 *
 * <p>Files are written to a same-directory ".nybtmp" temp and moved into place with renameTo, so
 * the destination never holds a half-written file; failures are reported to the caller.
 */
public abstract class NybConfig {
    /**
     * Log tag for every warning this class writes.
     */
    private static final String TAG = "NybConfig";

    /** The container payload for a new NybelicRO container. */
    public static JSONObject buildContainerData(String graphicsDriver, String box64Preset) throws JSONException {
        // The same fallback list is used for both cpuList and cpuListWoW64.
        final String cpuList = Container.getFallbackCPUList();

        JSONObject data = new JSONObject();
        data.put("name", "NybelicRO");
        data.put("screenSize", "1280x720");
        data.put("envVars", "ZINK_DESCRIPTORS=lazy ZINK_DEBUG=compact MESA_SHADER_CACHE_DISABLE=false MESA_SHADER_CACHE_MAX_SIZE=512MB mesa_glthread=true WINEESYNC=1 TU_DEBUG=noconform");
        data.put("cpuList", cpuList);
        data.put("cpuListWoW64", cpuList);
        // A null or empty driver falls back to "vortek,gladio"; the part after the comma is what
        // toggleGraphicsDriver later keeps as the version when it swaps driver families.
        data.put("graphicsDriver", graphicsDriver == null || graphicsDriver.isEmpty() ? "vortek,gladio" : graphicsDriver);
        data.put("dxwrapper", "dxvk");
        // A lone '|' leaves the first config part empty, which is the shape resetFirstConfigPart
        // produces: resetFirstConfigPart("|") finds the separator at index 0 and returns "|".
        data.put("dxwrapperConfig", "|");
        data.put("graphicsDriverConfig", "|");
        data.put("audioDriver", "alsa");
        data.put("audioDriverConfig", "");
        data.put("wincomponents", "direct3d=1,directsound=1,directmusic=1,directshow=0,directplay=0,xaudio=1,vcrun2005=0,vcrun2010=1,wmdecoder=1");
        data.put("drives", Container.DEFAULT_DRIVES);
        // Stored as the byte-cast ordinal of FrameRating.Mode.DISABLED, so the stored number
        // follows that enum's declaration order.
        data.put("hudMode", (byte)FrameRating.Mode.DISABLED.ordinal());
        data.put("startupSelection", 1);
        // Null or empty becomes PERFORMANCE, the same default createContainer uses when reading
        // the preference.
        data.put("box64Preset", box64Preset == null || box64Preset.isEmpty() ? "PERFORMANCE" : box64Preset);
        data.put("desktopTheme", newContainerDesktopTheme());

        // "nybPreset" is the marker findPresetContainer scans the container list for.
        JSONObject extraData = new JSONObject();
        // Any non-empty value marks the preset, because findPresetContainer only checks whether
        // the extra is empty.
        extraData.put("nybPreset", "1");
        data.put("extraData", extraData);
        return data;
    }

    // Light theme with an image background, keeping the accent colour of the default desktop theme.
    static String newContainerDesktopTheme() {
        // DEFAULT_DESKTOP_THEME is read as comma-separated fields with the accent colour third;
        // with fewer than three fields "#0277bd" is used instead.
        String[] parts = WineThemeManager.DEFAULT_DESKTOP_THEME.split(",");
        String accent = parts.length >= 3 ? parts[2] : "#0277bd";
        // Every '#' is stripped and the hex is upper-cased before one '#' is added back, so
        // "#0277bd" becomes "#0277BD"; the result has four fields: theme, background type, accent
        // and a trailing 0.
        return WineThemeManager.Theme.LIGHT + "," + WineThemeManager.BackgroundType.IMAGE + ","
            + "#" + accent.replace("#", "").toUpperCase(Locale.ENGLISH) + ",0";
    }

    /**
     * Creates the preset container through ContainerManager with buildContainerData as the payload.
     * Container creation is asynchronous and started on the main thread; this blocks until its
     * callback delivers the container or gives up after ten minutes. Must be called off the main
     * thread.
     */
    public static Container createContainer(Context context, String graphicsDriver) {
        // Checked first because the latch below waits for a callback posted to the main looper; a
        // call made on that looper would wait on itself until the ten-minute timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("NybConfig.createContainer blocks: not on the main thread");
        }

        // The application context is preferred so that the manager and the posted work do not hold
        // an Activity; the given context is used when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        JSONObject data;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // This preference comes from the default shared preferences, not from "nyb_setup"; an
            // empty stored value still becomes PERFORMANCE inside buildContainerData.
            String box64Preset = prefs.getString("box64_preset", "PERFORMANCE");
            data = buildContainerData(graphicsDriver, box64Preset);
        }
        catch (JSONException e) {
            // A JSON failure while building the payload is reported as null, the same as a failed
            // creation.
            return null;
        }

        ContainerManager manager = new ContainerManager(appContext);
        // A one-element array lets the lambda hand the container back to this thread; the
        // countDown/await pair on the latch makes that write visible to the waiting thread.
        Container[] result = new Container[1];
        CountDownLatch latch = new CountDownLatch(1);
        // The latch is released by the creation callback, or right away when creation cannot be started.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // When the callback delivers null, result[0] stays null and the method returns
                // null after the latch opens.
                manager.createContainerAsync(data, container -> {
                    result[0] = container;
                    latch.countDown();
                });
            }
            catch (RuntimeException e) {
                // Without this countDown, a synchronous throw from createContainerAsync would
                // leave the waiting thread blocked for the full ten minutes.
                Log.w(TAG, "createContainerAsync", e);
                latch.countDown();
            }
        });
        try {
            // await returns false when ten minutes pass without a countDown; in that case null is
            // returned.
            if (!latch.await(10, TimeUnit.MINUTES)) return null;
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
        Container container = result[0];
        if (container == null) return null;
        // The UI registry defaults are best effort: a failure is only logged, and the created
        // container is still returned.
        if (!writeUiRegistryDefaults(appContext, container)) {
            Log.w(TAG, "UI registry defaults not written");
        }
        return container;
    }

    /** Resolves a stored container id; null for an id that is not positive or not found. */
    public static Container findContainer(Context context, int id) {
        // Ids of zero or below skip the manager lookup entirely.
        return id > 0 ? new ContainerManager(context).getContainerById(id) : null;
    }

    /**
     * Returns the first container, in the order getContainers lists them, whose "nybPreset" extra
     * is non-empty; null when no container is marked.
     */
    public static Container findPresetContainer(Context context) {
        ArrayList<Container> containers = new ContainerManager(context).getContainers();
        for (Container candidate : containers) {
            if (!candidate.getExtra("nybPreset").isEmpty()) return candidate;
        }
        return null;
    }

    /**
     * Writes the default system font, a DPI of 96 and the default mouse warp override into the
     * container's registry. Returns true when the container's user.reg exists afterwards.
     */
    public static boolean writeUiRegistryDefaults(Context context, Container container) {
        // The font list comes from the app's system_font_entries string array, from which
        // WineUtils.getNewContainerSystemFont picks the font to write.
        return writeUiRegistryDefaults(container, context.getResources().getStringArray(R.array.system_font_entries));
    }

    public static boolean writeUiRegistryDefaults(Container container, String[] systemFonts) {
        WineUtils.setContainerRegistryKeys(container,
            WineUtils.getNewContainerSystemFont(systemFonts),
            96,
            WineUtils.MOUSE_WARP_OVERRIDE_VALUES[0]);
        // Success is judged only by user.reg existing afterwards; the written keys are not read
        // back.
        return new File(container.getRootDir(), ".wine/user.reg").isFile();
    }

    /** Applies the bundled nybelic-android.reg asset to the container's registry. */
    public static boolean writeGravityRegistry(Context context, Container container) {
        // When the asset cannot be read, the result is false and the registry is not touched.
        String text = readAssetText(context, "nyb/config/nybelic-android.reg");
        if (text == null) return false;
        try {
            // An IllegalArgumentException from the parse step is caught below; applyRegFile
            // performs the actual writes.
            return applyRegFile(NybRegFile.parse(text), container);
        }
        catch (IllegalArgumentException e) {
            Log.w(TAG, "bad registry asset", e);
            return false;
        }
    }

    /**
     * Sets dsound=builtin in the game's DllOverrides when it is not already set, then reads the
     * value back. Returns false when user.reg is missing or the value did not stick.
     */
    public static boolean writeGameDllOverrides(Container container) {
        File userReg = new File(container.getRootDir(), ".wine/user.reg");
        // Without user.reg no editor is opened and no file is created.
        if (!userReg.isFile()) return false;
        try (WineRegistryEditor editor = new WineRegistryEditor(userReg)) {
            // setStringValue is only called when the current value is not already "builtin".
            if (!"builtin".equals(editor.getStringValue("Software\\Wine\\AppDefaults\\NybelicRO.exe\\DllOverrides", "dsound"))) {
                editor.setStringValue("Software\\Wine\\AppDefaults\\NybelicRO.exe\\DllOverrides", "dsound", "builtin");
            }
        }
        // The read-back uses a fresh editor that is opened only after try-with-resources has
        // closed the first one.
        try (WineRegistryEditor verify = new WineRegistryEditor(userReg)) {
            return "builtin".equals(verify.getStringValue("Software\\Wine\\AppDefaults\\NybelicRO.exe\\DllOverrides", "dsound"));
        }
    }

    /**
     * Applies parsed registry keys to the container's user.reg (HKCU) and system.reg (HKLM)
     * through WineRegistryEditor; a value is only written when it differs. Returns false when a
     * needed hive file is missing or an empty key could not be created.
     */
    public static boolean applyRegFile(NybRegFile file, Container container) {
        File wineDir = new File(container.getRootDir(), ".wine");
        // The non-short-circuit &= ensures HKLM is still applied when HKCU fails; the result is
        // true only if both hives succeed.
        boolean ok = applyHive(file, NybRegFile.Hive.HKCU, new File(wineDir, "user.reg"));
        ok &= applyHive(file, NybRegFile.Hive.HKLM, new File(wineDir, "system.reg"));
        return ok;
    }

    private static boolean applyHive(NybRegFile file, NybRegFile.Hive hive, File regFile) {
        List<NybRegFile.Key> keys = file.keys(hive);
        // A hive with no keys in the file counts as success, even when its .reg file does not
        // exist.
        if (keys.isEmpty()) return true;
        if (!regFile.isFile()) return false;

        boolean ok = true;
        try (WineRegistryEditor editor = new WineRegistryEditor(regFile)) {
            for (NybRegFile.Key key : keys) {
                // A key without values only needs to exist; ensureKey's result feeds the overall
                // flag, while value writes never change it.
                if (key.values.isEmpty()) {
                    ok &= editor.ensureKey(key.path);
                    continue;
                }
                for (NybRegFile.Value value : key.values) {
                    if (value.type == NybRegFile.Type.DWORD) {
                        Integer current = editor.getDwordValue(key.path, value.name);
                        // Reading first means an unchanged DWORD is never rewritten; a missing
                        // value, read as null, is always written.
                        if (current == null || current != value.dword) {
                            editor.setDwordValue(key.path, value.name, value.dword);
                        }
                    }
                    else {
                        // Every type other than DWORD goes through the string path and is written
                        // as text with setStringValue.
                        String current = editor.getStringValue(key.path, value.name);
                        if (current == null || !current.equals(value.text)) {
                            editor.setStringValue(key.path, value.name, value.text);
                        }
                    }
                }
            }
        }
        return ok;
    }

    /** Same as the five-argument form without the low-memory preset. */
    public static boolean installOptionInfo(Context context, File gameDir, boolean fullscreen, boolean fullscreenSupported) {
        return installOptionInfo(context, gameDir, fullscreen, fullscreenSupported, /*lowMemory*/ false);
    }

    /**
     * Seeds the game's savedata/OptionInfo.lua from the bundled asset for the screen mode. An
     * existing file is kept unless {@code fullscreenSupported} is set; then only its full-screen
     * line is rewritten, or the asset is copied over it when that fails.
     *
     * @param lowMemory a new file is seeded with the low-memory preset (SPRITEMODE and TEXTUREMODE
     *     set to 1); a kept file is switched to the preset only while it is still an unchanged copy
     *     of an asset.
     */
    public static boolean installOptionInfo(Context context, File gameDir, boolean fullscreen, boolean fullscreenSupported,
                                            boolean lowMemory) {
        // With no game directory there is nothing to seed, so this is reported as failure.
        if (gameDir == null) return false;
        File savedata = new File(gameDir, "savedata");
        File optionInfo = new File(savedata, "OptionInfo.lua");
        // Without full-screen support an existing file is never rewritten for the screen mode;
        // only the low-memory preset may touch it, and the result is true even if that step does
        // nothing.
        if (optionInfo.isFile() && !fullscreenSupported) {
            if (lowMemory) lowMemoryOnDefaultFile(context, optionInfo);
            return true;
        }

        // Fresh install in low-memory mode: seed the preset directly; on failure the plain asset is copied below.
        if (!optionInfo.isFile() && lowMemory) {
            // The asset for the requested screen mode is the base; lowMemoryText returns null when
            // the asset is missing or an option cannot be set, which sends control on to the plain
            // copy.
            String presetText = lowMemoryText(readAssetText(context, fullscreen
                ? "nyb/config/OptionInfo_fullscreen.lua"
                : "nyb/config/OptionInfo_window.lua"));
            // Because of the && chain, the directory is only created once a preset is in hand, and
            // the write only happens once the directory exists.
            if (presetText != null && (savedata.isDirectory() || savedata.mkdirs())
                && writeBytesAtomic(optionInfo, presetText.getBytes(StandardCharsets.ISO_8859_1))) {
                context.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE).edit()
                    .putBoolean("low_memory_lowered_options", true).apply();
                return true;
            }
        }

        // Reached on the fresh path without low memory, after a failed preset write, or for an
        // existing file when full screen is supported.
        if (!savedata.isDirectory() && !savedata.mkdirs()) return false;
        // Only an existing file with full-screen support gets the in-place line edit; every other
        // case copies the asset.
        if (optionInfo.isFile() && fullscreenSupported) {
            try {
                // ISO_8859_1 keeps the bytes unchanged through the decode/encode round trip.
                String text = new String(Files.readAllBytes(optionInfo.toPath()), StandardCharsets.ISO_8859_1);
                // A null from withFullscreenMode skips the rewrite and falls through to the asset
                // copy, which replaces the existing file.
                String updated = NybText.withFullscreenMode(text, fullscreen);
                if (updated != null) {
                    // This is the same temp name writeBytesAtomic would pick for this destination:
                    // "." + "OptionInfo.lua" + ".nybtmp".
                    File temp = new File(savedata, ".OptionInfo.lua.nybtmp");
                    try (OutputStream out = new FileOutputStream(temp)) {
                        out.write(updated.getBytes(StandardCharsets.ISO_8859_1));
                    }
                    // Delete then rename; if the delete succeeds but the rename fails, the temp is
                    // removed and the asset copy below creates the file again.
                    if (optionInfo.delete() && temp.renameTo(optionInfo)) return true;
                    temp.delete();
                }
            }
            catch (IOException | RuntimeException e) {
                // Fall through to the full asset copy below.
                Log.w(TAG, "OptionInfo.lua line rewrite failed, copying the asset", e);
            }
        }
        // The last resort overwrites whatever is at OptionInfo.lua with the mode's asset, dropping
        // any settings the file held.
        return copyAsset(context, fullscreen
            ? "nyb/config/OptionInfo_fullscreen.lua"
            : "nyb/config/OptionInfo_window.lua", optionInfo);
    }

    /** The low-memory preset applied to an OptionInfo.lua text; null when it cannot be applied. */
    static String lowMemoryText(String canon) {
        if (canon == null) return null;
        // SPRITEMODE is applied before TEXTUREMODE; a null from either step makes the whole result
        // null, so a half-applied preset is never returned.
        String text = NybText.withOptionValue(canon, "SPRITEMODE", "1");
        return text != null ? NybText.withOptionValue(text, "TEXTUREMODE", "1") : null;
    }

    /**
     * If the file is byte-identical to one of the bundled assets, rewrites it with the low-memory
     * preset. Any other content is left untouched; errors are only logged.
     */
    private static void lowMemoryOnDefaultFile(Context context, File optionInfo) {
        try {
            // The file's raw bytes are compared with each asset's UTF-8 encoding, so any edit,
            // even to whitespace, makes the file count as changed and leaves it alone.
            byte[] data = Files.readAllBytes(optionInfo.toPath());
            for (String asset : new String[] {
                "nyb/config/OptionInfo_fullscreen.lua",
                "nyb/config/OptionInfo_window.lua" }) {
                String canon = readAssetText(context, asset);
                // A missing asset is skipped rather than ending the search.
                if (canon == null) continue;
                if (!Arrays.equals(data, canon.getBytes(StandardCharsets.UTF_8))) continue;
                String text = new String(data, StandardCharsets.ISO_8859_1);
                String preset = lowMemoryText(text);
                if (preset != null && writeBytesAtomic(optionInfo, preset.getBytes(StandardCharsets.ISO_8859_1))) {
                    context.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE).edit()
                        .putBoolean("low_memory_lowered_options", true).apply();
                }
                // The first matching asset ends the search, whether or not the preset could be
                // written.
                return;
            }
        }
        catch (IOException | RuntimeException e) {
            Log.w(TAG, "low memory OptionInfo", e);
        }
    }

    /**
     * Lowers (low memory on) or restores (off) the low-memory options in the game's OptionInfo.lua.
     * A preference records that options were lowered, so turning low memory off only touches a
     * file this app changed.
     *
     * @return a status line, or null if nothing was done.
     */
    public static String applyLowMemoryOptions(Context context, File gameDir, boolean lowMemory) {
        if (gameDir == null) return null;
        try {
            // The flag kept in nyb_setup lasts across runs; it is set only after a successful
            // write that lowered at least one option, here or when installOptionInfo seeds the
            // low-memory preset.
            final SharedPreferences prefs = context.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE);
            final boolean changed = prefs.getBoolean("low_memory_lowered_options", false);
            if (!lowMemory && !changed) return null; // off, never lowered anything: leave it untouched
            File optionInfo = new File(new File(gameDir, "savedata"), "OptionInfo.lua");
            if (!optionInfo.isFile()) return null;
            String text = new String(Files.readAllBytes(optionInfo.toPath()), StandardCharsets.ISO_8859_1);
            List<String> changedKeys = new ArrayList<>();
            // withLowMemoryOptions fills changedKeys with the options it altered; an empty list
            // means the text already matched the requested state.
            String updated = NybText.withLowMemoryOptions(text, lowMemory, changedKeys);
            final String stateLabel = lowMemory ? "low memory mode on" : "low memory mode off";
            if (changedKeys.isEmpty()) {
                // Already in the requested state.
                if (!lowMemory) prefs.edit().remove("low_memory_lowered_options").apply();
                // Turning low memory off with nothing to restore returns null, so no status line
                // is shown; turning it on reports the current values through optionSummary.
                return lowMemory ? stateLabel + ": game options already at texture / sprite quality " + optionSummary(text) : null;
            }
            // On a failed write the flag is left as it was, so a later call with low memory off
            // still knows whether an earlier call lowered options.
            if (!writeBytesAtomic(optionInfo, updated.getBytes(StandardCharsets.ISO_8859_1))) {
                return stateLabel + ": OptionInfo.lua could not be written (" + String.join(", ", changedKeys)
                    + " not done)";
            }
            if (lowMemory) prefs.edit().putBoolean("low_memory_lowered_options", true).apply();
            else prefs.edit().remove("low_memory_lowered_options").apply();
            return stateLabel + ": game options " + String.join(", ", changedKeys);
        }
        catch (IOException | RuntimeException e) {
            Log.w(TAG, "low memory options", e);
            // Errors become the status text instead of null, so the caller can show what went
            // wrong.
            return "low memory options not changed: " + e;
        }
    }

    /** The current value of each low-memory option, "default" when the file does not set it. */
    static String optionSummary(String text) {
        StringBuilder sb = new StringBuilder();
        for (String key : NybText.LOW_MEMORY_OPTIONS) {
            // luaListValue reads OptionInfoList[key]; null means the file does not set the key,
            // and it is printed as "default".
            Integer value = NybText.luaListValue(text, "OptionInfoList", key);
            // A separator goes before every entry but the first; for two keys A and B where only A
            // is set to 1, the result is "A 1, B default".
            if (sb.length() > 0) sb.append(", ");
            sb.append(key).append(' ').append(value != null ? String.valueOf(value) : "default");
        }
        return sb.toString();
    }

    /**
     * A one-line summary of the game's OptionInfo.lua: the low-memory options, the on/off commands
     * that are set and the full-screen value; a short note when the file is missing or unreadable.
     */
    public static String gameOptionsLine(File gameRoot) {
        File file = gameRoot != null
            ? new File(new File(gameRoot, "savedata"), "OptionInfo.lua")
            : null;
        // A null game root and a missing file produce the same note.
        if (file == null || !file.isFile()) return "no OptionInfo.lua yet";
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            StringBuilder sb = new StringBuilder(optionSummary(text));
            for (String key : new String[] {
                "/lightmap",
                "/effect",
                "/mineffect",
                "/fog",
                "/bgm",
                "/sound" }) {
                // Commands missing from CmdOnOffList are left out rather than printed as default,
                // unlike the low-memory options.
                Integer value = NybText.luaListValue(text, "CmdOnOffList", key);
                if (value != null) sb.append(", ").append(key).append(' ').append(value);
            }
            Integer fs = NybText.luaListValue(text, "OptionInfoList", "ISFULLSCREENMODE");
            if (fs != null) sb.append(", full screen ").append(fs);
            return sb.toString();
        }
        catch (IOException | RuntimeException e) {
            // Only the exception's simple class name is shown, which keeps the line short.
            return "OptionInfo.lua not readable (" + e.getClass().getSimpleName() + ")";
        }
    }

    /**
     * Reads the ISFULLSCREENMODE line of the game's OptionInfo.lua; {@code fallback} when the file
     * or the line is missing.
     */
    public static boolean isOptionInfoFullscreen(File gameRoot, boolean fallback) {
        if (gameRoot == null) return fallback;
        File file = new File(new File(gameRoot, "savedata"), "OptionInfo.lua");
        if (!file.isFile()) return fallback;
        for (String raw : FileUtils.readLines(file)) {
            // All spaces are removed before matching, so both
            // "OptionInfoList[\"ISFULLSCREENMODE\"] = 1" and the compact form match.
            String line = raw.replace(" ", "");
            if (line.startsWith("OptionInfoList[\"ISFULLSCREENMODE\"]=")) {
                // The first matching line decides the result; only a line ending in "=1" means
                // full screen, so "=0" and "=2" both give false.
                return line.endsWith("=1");
            }
        }
        return fallback;
    }

    /**
     * Copies the bundled controls profile (id 77) into the profiles dir when absent; an existing
     * file is kept. Returns true when the file there is the NybelicRO profile.
     */
    public static boolean ensureControlsProfile(Context context) {
        File profilesDir = InputControlsManager.getProfilesDir(context);
        if (FileUtils.isEmpty(profilesDir)) {
            // Lets the host seed its own bundled profiles first.
            new InputControlsManager(context).loadProfiles(false);
        }
        File target = new File(profilesDir, "controls-77.icp");
        // An existing controls-77.icp is never replaced; a copy is only tried when the file is
        // absent.
        if (!target.isFile() && !copyAsset(context, "inputcontrols/profiles/controls-77.icp", target)) return false;
        try {
            JSONObject profile = new JSONObject(FileUtils.readString(target));
            // The file is accepted only with id 77 and name "NybelicRO", so a different profile
            // stored under this file name gives false.
            return profile.optInt("id") == 77 && "NybelicRO".equals(profile.optString("name"));
        }
        catch (JSONException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Writes the game's .desktop shortcut into the container's Desktop folder, pointing at the
     * game's DOS path on a container drive, and copies the icon when it is missing.
     * @return the shortcut file, or null when the folder is not on a container drive or a write failed.
     */
    public static File writeShortcut(Context context, Container container, File gameDir) {
        if (gameDir == null) return null;
        // The shortcut targets the patcher executable in the game folder, and its absolute path is
        // mapped onto one of the container's drives.
        File target = new File(gameDir, "NybelicRO Patcher.exe");
        String winePath = NybShortcutText.toDosPath(container.getDrives(), target.getAbsolutePath());
        // A null path means no container drive covers the folder; the shortcut is refused in the
        // same way when isSafeDosPath rejects the mapped path.
        if (winePath == null || !NybShortcutText.isSafeDosPath(winePath)) {
            Log.w(TAG, "game folder not on a container drive: " + gameDir);
            return null;
        }

        // "nybelicro" and 77 are the same names this class uses for the icon file and the controls
        // profile id.
        String content = NybShortcutText.build(
            "NybelicRO", NybShortcutText.escapeExecPath(winePath), "nybelicro", 77);

        File desktopDir = new File(container.getUserDir(), "Desktop");
        if (!desktopDir.isDirectory() && !desktopDir.mkdirs()) return null;
        File shortcutFile = new File(desktopDir, "NybelicRO.desktop");
        String existing = null;
        try {
            if (shortcutFile.isFile()) existing = FileUtils.readString(shortcutFile);
        }
        // Unreadable counts as missing: one atomic rewrite replaces whatever is there.
        catch (RuntimeException ignored) {}
        // Identical content skips the write; an absent or unreadable file, for which existing
        // stays null, always triggers it.
        if (!content.equals(existing) && !writeTextAtomic(shortcutFile, content)) return null;

        // An icon already present in getIconsDir(64) is kept, and without a context no copy is
        // attempted.
        File icon = new File(container.getIconsDir(64), "nybelicro.png");
        if (!icon.isFile() && context != null) {
            try {
                File iconDir = icon.getParentFile();
                if (iconDir != null && !iconDir.isDirectory()) iconDir.mkdirs();
                // copyAsset's false result is ignored, so the shortcut file is still returned when
                // there is no icon.
                copyAsset(context, "nyb/config/nybelicro.png", icon);
            }
            catch (RuntimeException e) {
                // A missing icon does not fail the shortcut.
                Log.w(TAG, "shortcut icon", e);
            }
        }
        return shortcutFile;
    }

    /**
     * Builds the intent that starts XServerDisplayActivity for the container and shortcut; the
     * caller starts it. A non-activity context gets FLAG_ACTIVITY_NEW_TASK.
     */
    public static Intent buildPlayIntent(Context context, Container container, File shortcutFile) {
        Intent intent = new Intent(context, XServerDisplayActivity.class);
        // The intent carries the extras "container_id" and "shortcut_path"; shortcutFile must be
        // non-null, since getPath is called on it.
        intent.putExtra("container_id", container.id);
        intent.putExtra("shortcut_path", shortcutFile.getPath());
        // Starting an activity from a context that is not an Activity, such as the application,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Switches the container's DX wrapper to "dxvk" when it is "wined3d" and to "wined3d"
     * otherwise, resetting the first part of the wrapper config.
     * @return the resulting wrapper.
     */
    public static String toggleDxWrapper(Container container) {
        // Any wrapper other than wined3d, including dxvk and null, maps to wined3d.
        String next = "wined3d".equals(container.getDXWrapper())
            ? "dxvk"
            : "wined3d";
        container.setDXWrapper(next);
        // The first config part is dropped and the rest kept; for example "a|b" becomes "|b".
        container.setDXWrapperConfig(resetFirstConfigPart(container.getDXWrapperConfig()));
        // saveData persists the change; without it only the in-memory Container would change.
        container.saveData();
        return next;
    }

    /**
     * Toggles box64Preset: STABILITY goes back to {@code previousPreset} (PERFORMANCE when that is
     * empty or STABILITY itself), anything else goes to STABILITY.
     * @return the resulting preset.
     */
    public static String toggleBox64Preset(Container container, String previousPreset) {
        String next;
        if ("STABILITY".equals(container.getBox64Preset())) {
            // A null, empty or STABILITY previousPreset all give PERFORMANCE, so the toggle never
            // stays on STABILITY.
            next = previousPreset != null && !previousPreset.isEmpty() && !"STABILITY".equals(previousPreset)
                ? previousPreset : "PERFORMANCE";
        }
        else next = "STABILITY";
        container.setBox64Preset(next);
        container.saveData();
        return next;
    }

    /**
     * Toggles the container's audio driver (pulseaudio <-> alsa).
     * @return the resulting driver.
     */
    public static String toggleAudioDriver(Container container) {
        String next = "pulseaudio".equals(container.getAudioDriver()) ? "alsa" : "pulseaudio";
        container.setAudioDriver(next);
        container.saveData();
        return next;
    }

    /**
     * Switches the graphics driver family (turnip <-> vortek) and stores the result as the
     * preferred graphics driver.
     * @return the resulting graphics driver string.
     */
    public static String toggleGraphicsDriver(Context context, Container container) {
        String driver = toggleGraphicsDriver(container);
        // Stored under "graphics_driver" in nyb_setup, the key applyGraphicsMode later reads as
        // the remembered driver.
        context.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE).edit()
            .putString("graphics_driver", driver).apply();
        return driver;
    }

    static String toggleGraphicsDriver(Container container) {
        String currentDriver = container.getGraphicsDriver();
        // Everything after the first comma is kept as the version, and "gladio" is used when there
        // is no comma or the driver is null; "vortek,gladio" becomes "turnip,gladio", and "turnip"
        // alone becomes "vortek,gladio".
        String version = currentDriver != null && currentDriver.contains(",")
            ? currentDriver.substring(currentDriver.indexOf(',') + 1)
            : "gladio";
        // Only a value starting with "turnip" switches to vortek; any other family, including
        // null, becomes turnip.
        String next = ((currentDriver != null && currentDriver.startsWith("turnip")) ? "vortek" : "turnip") + "," + version;
        container.setGraphicsDriver(next);
        container.setGraphicsDriverConfig(resetFirstConfigPart(container.getGraphicsDriverConfig()));
        container.saveData();
        return next;
    }

    /**
     * Applies a graphics mode to the container and remembers the mode and the low-memory flag;
     * for the "vulkan" mode the resulting graphics driver is remembered as well.
     * @return the applied mode.
     */
    public static String applyGraphicsMode(Context context, Container container, String mode,
                                           boolean acceleratedRender, boolean lowMemoryPhone) {
        SharedPreferences prefs = context.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE);
        // The remembered driver from nyb_setup is passed in; when it is empty, the container's
        // current driver is used in its place.
        String applied = applyGraphicsMode(container, mode, acceleratedRender, lowMemoryPhone,
            prefs.getString("graphics_driver", ""));
        SharedPreferences.Editor edit = prefs.edit()
            .putString("graphics_mode", applied)
            .putBoolean("low_memory", lowMemoryPhone);
        // Only the vulkan mode updates the remembered driver, so other modes leave the last vulkan
        // choice in place.
        if ("vulkan".equals(applied)) {
            edit.putString("graphics_driver", container.getGraphicsDriver());
        }
        edit.apply();
        return applied;
    }

    /** Mode application on the container only; the preferences stay with {@link #applyGraphicsMode}. */
    static String applyGraphicsMode(Container container, String mode, boolean acceleratedRender,
                                    boolean lowMemoryPhone, String remembered) {
        String normalized = NybGraphicsMode.normalize(mode);
        // A mode that normalizes to empty is replaced by the default mode for the
        // acceleratedRender flag.
        if (normalized.isEmpty()) normalized = NybGraphicsMode.defaultMode(acceleratedRender);

        String currentDriver = container.getGraphicsDriver();
        String rememberedDriver = remembered == null || remembered.isEmpty() ? currentDriver : remembered;
        String nextDriver = NybGraphicsMode.graphicsDriver(normalized, acceleratedRender, rememberedDriver);
        String currentWrapper = container.getDXWrapper();
        String nextWrapper = NybGraphicsMode.dxWrapper(normalized);

        // Both configs are computed from currentDriver and currentWrapper, which were read above
        // before the setters below replace the driver and the wrapper.
        container.setGraphicsDriverConfig(NybGraphicsMode.graphicsDriverConfig(
            container.getGraphicsDriverConfig(), currentDriver, nextDriver));
        container.setGraphicsDriver(nextDriver);
        container.setDXWrapperConfig(NybGraphicsMode.dxwrapperConfig(
            container.getDXWrapperConfig(), currentWrapper, normalized, lowMemoryPhone));
        container.setDXWrapper(nextWrapper);
        container.setEnvVars(NybGraphicsMode.envVars(container.getEnvVars(), normalized));
        // One saveData persists all five changes together.
        container.saveData();
        return normalized;
    }

    /** The remembered graphics mode, or the default mode when nothing valid is stored. */
    public static String storedGraphicsMode(Context context, boolean acceleratedRender) {
        String stored = NybGraphicsMode.normalize(context
            .getSharedPreferences("nyb_setup", Context.MODE_PRIVATE)
            .getString("graphics_mode", ""));
        return stored.isEmpty() ? NybGraphicsMode.defaultMode(acceleratedRender) : stored;
    }

    /** The stored low-memory choice, or the default for the stored RAM size. */
    public static boolean isLowMemory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE);
        // An explicit choice wins over the RAM-based default, even when that choice is false.
        if (prefs.contains("low_memory_choice")) return prefs.getBoolean("low_memory_choice", false);
        // When ram_bytes was never stored, 0 is passed to isLowMemoryPhone.
        return NybGraphicsMode.isLowMemoryPhone(prefs.getLong("ram_bytes", 0L));
    }

    /**
     * Drops the first '|'-separated part of a config string and keeps the rest, starting at the
     * '|'; an empty string when there is no '|'.
     */
    static String resetFirstConfigPart(String config) {
        if (config == null || config.isEmpty()) return "";
        int firstSeparator = config.indexOf('|');
        // For example "x|y|z" gives "|y|z" and "abc" gives ""; the kept part always starts with
        // the separator.
        return firstSeparator == -1 ? "" : config.substring(firstSeparator);
    }

    static String readAssetText(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            // Assets are decoded as UTF-8, unlike the ISO_8859_1 used for files read from the game
            // folder.
            return new String(StreamUtils.copyToByteArray(in), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            // A missing or unreadable asset gives null, which callers treat as nothing to apply.
            return null;
        }
    }

    /** Copies a bundled asset to the destination atomically (temp + rename). */
    static boolean copyAsset(Context context, String assetPath, File dest) {
        // The temp file sits next to dest so the rename stays in the same directory; dest must
        // therefore have a parent directory.
        File temp = new File(dest.getParentFile(), "." + dest.getName() + ".nybtmp");
        try (InputStream input = context.getAssets().open(assetPath); OutputStream output = new FileOutputStream(temp)) {
            byte[] buffer = new byte[16384];
            // Copies through a 16 KiB buffer until read returns -1 at the end of the asset stream.
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
        }
        catch (IOException e) {
            temp.delete();
            return false;
        }
        // dest is removed before the rename; when that delete fails, the old file stays and the
        // temp is discarded.
        if (dest.exists() && !dest.delete()) {
            temp.delete();
            return false;
        }
        // isFile confirms the renamed file is in place.
        return temp.renameTo(dest) && dest.isFile();
    }

    /** Atomic same-directory write of UTF-8 text. */
    static boolean writeTextAtomic(File dest, String text) {
        return writeBytesAtomic(dest, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Atomic same-directory write; a partially written file is never seen at the destination. */
    static boolean writeBytesAtomic(File dest, byte[] data) {
        File temp = new File(dest.getParentFile(), "." + dest.getName() + ".nybtmp");
        try (OutputStream output = new FileOutputStream(temp)) {
            output.write(data);
        }
        catch (IOException e) {
            temp.delete();
            return false;
        }
        // Same delete-then-rename steps as copyAsset, but without the final isFile check.
        if (dest.exists() && !dest.delete()) {
            temp.delete();
            return false;
        }
        return temp.renameTo(dest);
    }
}
