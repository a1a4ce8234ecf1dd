/*
 * Fetches a small version JSON from the allowlisted host and asks NybUpdateInfo whether it
 * describes a build newer than 105. It then mirrors the answer into the private "nyb_setup"
 * preferences, so later calls can answer without the network. check is the only writer of those
 * keys, and getCached is the only reader and checks again what it reads. openDownload checks the
 * URL once more before it hands it to the launcher. A failed fetch leaves the stored timestamp
 * untouched, so the next call tries the network again instead of waiting a day.
 */
package com.caltania.nyb;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltania.nyb.core.NybUpdateInfo;
import com.caltania.nyb.data.core.NybHttp;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** Checks for a newer build. The version JSON is fetched only from allowlisted hosts and parsed
 * into plain values by {@link NybUpdateInfo}; the result is cached in the preferences. The APK
 * is only opened for download when asked to. */
public abstract class NybUpdateCheck {
    /**
     * The one host list passed to the fetch, to the parser and to both later URL checks, so
     * changing it changes all four gates together.
     */
    public static final List ALLOWED_HOSTS = Collections.singletonList("updates.example");

    /**
     * Plain value copy of an update, built either from a fresh parse or from the cached
     * preferences.
     */
    public static final class Info {
        public final int versionCode;
        public final String versionName;
        public final String apkUrl;
        public final String sha256;
        public final String notes;

        public Info(int versionCode, String versionName, String apkUrl, String sha256, String notes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.sha256 = sha256;
            this.notes = notes;
        }
    }

    /** Returns a newer build or null. Within a day of the last check the cached result is
     * returned unless force == true. A failed live check falls back to the cached result, and a
     * valid "nothing newer" answer clears that cache. */
    public static Info check(Context context, boolean force) {
        SharedPreferences sp = prefs(context);
        long now = System.currentTimeMillis();
        long last = sp.getLong("update_checked_at", 0L);
        // The now - last >= 0 test makes a clock that moved backwards count as stale. For example,
        // with the last check two hours ago and force false, the cached answer is returned without
        // any network access.
        if (!force && last > 0L && now - last >= 0L && now - last < 24L * 60L * 60L * 1000L)
            return getCached(context);
        String json;
        try {
            // The 16 * 1024 and 15000 arguments bound the body size and the wait, as
            // NybHttp.getText defines them.
            json = NybHttp.getText("https://updates.example/download/version.json", ALLOWED_HOSTS,
                16 * 1024, 15000);
        } catch (IOException ignored) {
            // Keep showing the last known update when the check fails.
            return getCached(context);
        } catch (RuntimeException ignored) {
            return getCached(context);
        }
        // The timestamp is written only together with the parse result below, in one apply, so it
        // marks a fetch that succeeded.
        SharedPreferences.Editor edit = sp.edit().putLong("update_checked_at", now);
        NybUpdateInfo info = NybUpdateInfo.parseIfNewer(json, 105, ALLOWED_HOSTS);
        if (info == null) {
            // Removing the keys makes getCached return null afterwards, because its version code
            // default of 0 is not above 105.
            edit.remove("update_version_code").remove("update_version_name").remove("update_apk_url")
                .remove("update_sha256").remove("update_notes").apply();
            return null;
        }
        edit.putInt("update_version_code", info.versionCode)
            .putString("update_version_name", info.versionName)
            .putString("update_apk_url", info.apkUrl)
            .putString("update_sha256", info.sha256)
            .putString("update_notes", info.notes)
            .apply();
        return new Info(info.versionCode, info.versionName, info.apkUrl, info.sha256, info.notes);
    }

    public static Info getCached(Context context) {
        SharedPreferences sp = prefs(context);
        // Missing keys read as 0 and "", which the next test rejects, so a cleared or
        // never-written cache yields null.
        int code = sp.getInt("update_version_code", 0);
        String url = sp.getString("update_apk_url", "");
        if (code <= 105 || url.isEmpty() || !NybHttp.isAllowedUrl(url, ALLOWED_HOSTS))
            return null;
        // The version name falls back to the code as text, and the hash and notes fall back to
        // empty strings.
        return new Info(code, sp.getString("update_version_name", String.valueOf(code)), url,
            sp.getString("update_sha256", ""), sp.getString("update_notes", ""));
    }

    /** The download page is allowlist-checked again at the point of use. */
    public static void openDownload(Context context, Info info) {
        // Does nothing for a null info or for a URL that fails the allowlist.
        if (info == null || !NybHttp.isAllowedUrl(info.apkUrl, ALLOWED_HOSTS)) return;
        NybLauncherActivity.openUrl(context, info.apkUrl);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("nyb_setup", Context.MODE_PRIVATE);
    }
}
