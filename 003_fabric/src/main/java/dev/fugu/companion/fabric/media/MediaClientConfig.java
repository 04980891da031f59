/*
 * Locates media.properties under the game directory, creates it from DEFAULT_TEMPLATE when
 * missing, and reads or updates it. loadOrCreate and saveAutoDiscord both create parent folders
 * and the template first, so either can be called on a fresh install in any order. Writes go
 * through writeAtomic, and saveAutoDiscord edits text lines rather than re-storing Properties, so
 * comments and key order survive.
 */
package dev.fugu.companion.fabric.media;

import dev.fugu.companion.client.media.MediaGatewaySetting;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * クライアント側の設定（{@code config/fugu-companion/media.properties}）。
 * gateway の URL などを持つ。初回はテンプレを生成するだけで、通信は起こさない。
 */
public final class MediaClientConfig {
    /** 設定ファイルが無いときに書き出す既定の内容。 */
    public static final String DEFAULT_TEMPLATE = """
        gateway=http://127.0.0.1:8787
        autoComplete=true
        autoDiscord=false
        # imageFolders は ; 区切り。空ならピクチャ、ダウンロード、デスクトップ、スクリーンショット
        imageFolders=
        # inlineThumbnails=false でチャットの小さい画像を出さない
        inlineThumbnails=true
        # サムネの最大枠（GUI 単位。GUI スケールを掛ける前の px）
        inlineThumbWidthPx=200
        inlineThumbHeightPx=72
        """;

    private MediaClientConfig() {}

    public record Settings(String gatewayUrl, boolean autoComplete, boolean autoDiscord) {
        public static Settings defaults() {
            // Same values as the template's gateway, autoComplete and autoDiscord lines, used when
            // no config path is given.
            return new Settings(MediaGatewaySetting.DEFAULT_GATEWAY, true, false);
        }
    }

    /** 設定ファイルのパスを返す（ゲームディレクトリから）。 */
    public static Path configFile(Path gameDirectory) {
        return gameDirectory.resolve("config").resolve("fugu-companion").resolve("media.properties");
    }

    /**
     * 設定を読み込む。無ければテンプレを生成してから読み込む。
     * {@code cfg} が null なら既定値を返す。
     */
    public static Settings loadOrCreate(Path cfg) throws IOException {
        if (cfg == null) return Settings.defaults();
        if (cfg.getParent() != null) Files.createDirectories(cfg.getParent());
        if (!Files.isRegularFile(cfg)) {
            writeAtomic(cfg, DEFAULT_TEMPLATE);
        }
        Properties props = new Properties();
        try (InputStream input = Files.newInputStream(cfg)) {
            props.load(input);
        }
        String gateway = props.getProperty("gateway", MediaGatewaySetting.DEFAULT_GATEWAY).trim();
        // Boolean.parseBoolean is true only for true in any case, so autoComplete=yes reads as
        // false; a missing key uses the given default.
        boolean autoComplete = Boolean.parseBoolean(props.getProperty("autoComplete", "true"));
        boolean autoDiscord = Boolean.parseBoolean(props.getProperty("autoDiscord", "false"));
        return new Settings(gateway, autoComplete, autoDiscord);
    }

    /**
     * {@code autoDiscord=} 行だけを更新して書き戻す。既存のコメントと他キーはそのまま残す。
     * ファイルが無ければテンプレを生成してから更新する。書き込みはアトミック（一時ファイル→置換）。
     */
    public static void saveAutoDiscord(Path cfg, boolean enabled) throws IOException {
        if (cfg == null) return;
        if (cfg.getParent() != null) Files.createDirectories(cfg.getParent());
        if (!Files.isRegularFile(cfg)) {
            writeAtomic(cfg, DEFAULT_TEMPLATE);
        }
        List<String> lines = Files.readAllLines(cfg, StandardCharsets.UTF_8);
        List<String> updated = new ArrayList<>(lines.size() + 1);
        boolean replaced = false;
        for (String line : lines) {
            String trimmed = line.trim();
            // Lines starting with # or ! are Properties comments and are skipped, and only the
            // first matching key line is replaced; later ones are copied unchanged.
            if (!replaced && !trimmed.startsWith("#") && !trimmed.startsWith("!") && matchesKey(trimmed, "autoDiscord")) {
                updated.add("autoDiscord=" + enabled);
                replaced = true;
            } else {
                updated.add(line);
            }
        }
        // With no existing key line, e.g. after the user deleted it, the setting is appended at
        // the end.
        if (!replaced) updated.add("autoDiscord=" + enabled);
        // Rejoining with \n writes LF line endings whatever the file used before.
        writeAtomic(cfg, String.join("\n", updated) + "\n");
    }

    /** 行が {@code key} で始まり、空白を挟んで {@code =} か {@code :} が続くか。 */
    private static boolean matchesKey(String trimmedLine, String key) {
        if (!trimmedLine.startsWith(key)) return false;
        int pos = key.length();
        while (pos < trimmedLine.length() && Character.isWhitespace(trimmedLine.charAt(pos))) pos++;
        return pos < trimmedLine.length() && (trimmedLine.charAt(pos) == '=' || trimmedLine.charAt(pos) == ':');
    }

    private static void writeAtomic(Path cfg, String content) throws IOException {
        // The temporary file sits next to the target so the move stays within one directory.
        Path tmp = cfg.resolveSibling(cfg.getFileName() + ".tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, cfg, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            Files.move(tmp, cfg, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
