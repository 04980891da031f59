/*
 * Reads the published client update channel and decides whether this install is behind it. The
 * channel is one JSON object: {"version":"1.4.0","modVersion":"0.1.8","pageUrl":"https://...",
 * "notes":"..."}, where version is the installer's release, modVersion (optional) the mod's, and
 * notes optional. evaluateUpdate compares dotted numeric parts (a part's leading digits, missing
 * parts as 0): the installer version first, where a blank one counts as 0.0.0 (not installed),
 * then the mod version, and reports the first that is behind.
 */
package dev.fugu.companion.client.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Optional;

/** Update channel snapshot and the outdated verdict. */
public final class ClientChannel {

    private ClientChannel() {
    }

    /** modVersion and notes are "" when the channel leaves them out. */
    public record Snapshot(String version, String modVersion, String pageUrl, String notes) {
    }

    /** localVersion is what is installed (may be blank), remoteVersion what the channel offers. */
    public record UpdateInfo(String localVersion, String remoteVersion, String pageUrl, String notes) {
    }

    /** Empty unless the text is a JSON object with non-blank string version and pageUrl. */
    public static Optional<Snapshot> parse(String json) {
        try {
            JsonElement root = JsonParser.parseString(json == null ? "" : json);
            if (!root.isJsonObject()) {
                return Optional.empty();
            }
            JsonObject o = root.getAsJsonObject();
            String version = string(o, "version");
            String pageUrl = string(o, "pageUrl");
            String modVersion = o.has("modVersion") ? string(o, "modVersion") : "";
            String notes = o.has("notes") ? string(o, "notes") : "";
            if (version == null || version.isBlank() || pageUrl == null || pageUrl.isBlank()
                    || modVersion == null || notes == null) {
                return Optional.empty();
            }
            return Optional.of(new Snapshot(version.trim(), modVersion.trim(), pageUrl.trim(), notes.trim()));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Empty when neither the installer nor the mod is behind the channel. */
    public static Optional<UpdateInfo> evaluateUpdate(Snapshot snapshot, String installerVersion, String modVersion) {
        String installed = installerVersion == null ? "" : installerVersion.trim();
        if (compare(installed, snapshot.version()) < 0) {
            return Optional.of(new UpdateInfo(installed, snapshot.version(), snapshot.pageUrl(), snapshot.notes()));
        }
        String mod = modVersion == null ? "" : modVersion.trim();
        if (!snapshot.modVersion().isEmpty() && compare(mod, snapshot.modVersion()) < 0) {
            return Optional.of(new UpdateInfo(mod, snapshot.modVersion(), snapshot.pageUrl(), snapshot.notes()));
        }
        return Optional.empty();
    }

    /** Dotted numeric comparison: "0.1.7-S9" reads as 0.1.7, "" as 0, and 1.2 equals 1.2.0. */
    static int compare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Long.compare(part(pa, i), part(pb, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        if (i >= parts.length) {
            return 0L;
        }
        String s = parts[i].trim();
        int end = 0;
        while (end < s.length() && end < 18 && s.charAt(end) >= '0' && s.charAt(end) <= '9') {
            end++;
        }
        return end == 0 ? 0L : Long.parseLong(s.substring(0, end));
    }

    private static String string(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? v.getAsString() : null;
    }
}
