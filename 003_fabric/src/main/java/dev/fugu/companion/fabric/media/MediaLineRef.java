/*
 * Reads the media id a chat line points at: from a click command of the form
 * "media show <id>" (with or without the leading slash), or from the same phrase inside the
 * line's plain text. An id is 1 to 64 letters, digits, '_' or '-', so every id read here gives a
 * "media show <id>" command that reads back to the same id. Also tells spacer text (only spaces)
 * and ids that are canonical asset UUIDs.
 */
package dev.fugu.companion.fabric.media;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * チャット行が指す画像の識別子（UUID または msg）の読み取り（純粋ロジック・Minecraft非依存）。
 */
public final class MediaLineRef {
    /** The whole command: optional slash, single spaces, nothing after the id. */
    private static final Pattern COMMAND = Pattern.compile("/?media show ([A-Za-z0-9_-]{1,64})");
    /**
     * The phrase anywhere in a text, at the start or after a space or slash; the id runs to the
     * first character outside the id set, so "（/media show abc）" gives "abc".
     */
    private static final Pattern PLAIN = Pattern.compile("(?:^|[\\s/])media show ([A-Za-z0-9_-]+)");

    private MediaLineRef() {}

    /** {@code media show <id>} の id。形が違えば null。 */
    public static String commandTarget(String command) {
        if (command == null) return null;
        Matcher m = COMMAND.matcher(command.trim());
        return m.matches() ? m.group(1) : null;
    }

    /** 本文中の最初の {@code media show <id>} の id。無いか id が 64 文字を超えれば null。 */
    public static String fromPlain(String text) {
        if (text == null) return null;
        Matcher m = PLAIN.matcher(text);
        if (!m.find()) return null;
        String id = m.group(1);
        return id.length() <= 64 ? id : null;
    }

    /** 空でなく半角スペースだけの文字列か（スペーサー行の本文）。 */
    public static boolean spacesOnly(String text) {
        return text != null && !text.isEmpty() && text.chars().allMatch(c -> c == ' ');
    }

    /** 正規形（小文字）の UUID か。asset id としてそのまま使えるものだけ true。 */
    public static boolean isUuid(String id) {
        return MediaPreviewClient.rejectAssetId(id) == null;
    }
}
