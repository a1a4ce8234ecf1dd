/*
 * Turns a JSON update manifest into an immutable update record, returning null unless it describes
 * a newer version with an allowed download URL and an absent or well-formed SHA-256 digest.
 * parseIfNewer checks the version code, URL and digest in that order, then cleans the free-text
 * fields with cleanText before building the record, whose constructor swaps null strings for empty
 * ones.
 */
package com.caltania.nyb.core;

import com.caltania.nyb.data.core.NybHttp;
import com.caltania.nyb.data.core.NybJson;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NybUpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final String apkUrl;
    public final String sha256;
    public final String notes;

    public NybUpdateInfo(int versionCode, String versionName, String apkUrl, String sha256, String notes) {
        this.versionCode = versionCode;
        this.versionName = versionName != null ? versionName : "";
        this.apkUrl = apkUrl != null ? apkUrl : "";
        this.sha256 = sha256 != null ? sha256 : "";
        this.notes = notes != null ? notes : "";
    }

    public static NybUpdateInfo parseIfNewer(String json, int currentVersionCode, List<String> httpsSuffixes) {
        if (json == null) return null;
        try {
            Map<String, String> values = NybJson.parseObject(json);
            if (values == null) return null;
            long remoteVersionCode = NybJson.getLong(values, "versionCode", 0L);
            // The code is read as a long so that a value above Integer.MAX_VALUE is rejected
            // rather than wrapped by the cast below. An equal or older code also yields null, e.g.
            // current 12 and remote 12.
            if (remoteVersionCode <= currentVersionCode || remoteVersionCode > Integer.MAX_VALUE) {
                return null;
            }

            String apkUrl = NybJson.getString(values, "apkUrl", "").trim();
            if (apkUrl.isEmpty() || !NybHttp.isAllowedUrl(apkUrl, httpsSuffixes)) {
                return null;
            }

            String sha256 = NybJson.getString(values, "sha256", "").trim().toLowerCase(Locale.ENGLISH);
            // An empty digest is kept as empty. A non-empty one must be exactly 64 hex characters
            // after lowercasing, so uppercase input passes.
            if (!sha256.isEmpty() && !sha256.matches("[0-9a-f]{64}")) {
                return null;
            }

            String versionName = cleanText(NybJson.getString(values, "versionName", ""), 40);
            if (versionName.isEmpty()) {
                versionName = String.valueOf(remoteVersionCode);
            }
            String notes = cleanText(NybJson.getString(values, "notes", ""), 500);
            return new NybUpdateInfo((int) remoteVersionCode, versionName, apkUrl, sha256, notes);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    // Keeps newlines and printable characters, up to maxLength characters.
    static String cleanText(String value, int maxLength) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        // The limit counts kept characters, so dropped control characters don't use it up. The
        // final trim can leave fewer than maxLength. Tab and carriage return are dropped, since
        // below 32 only '\n' survives.
        for (int i = 0; i < value.length() && out.length() < maxLength; i++) {
            char c = value.charAt(i);
            if (c == '\n' || c >= 32 && c != 127) {
                out.append(c);
            }
        }
        return out.toString().trim();
    }
}
