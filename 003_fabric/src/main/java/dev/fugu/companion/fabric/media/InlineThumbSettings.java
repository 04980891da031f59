/*
 * Turns the inline-thumbnail entries of a Properties object into an on/off flag and a Sizing. Each
 * value has a Properties overload that handles a null object and a String overload that parses,
 * both sharing parseInt, so missing, blank and non-numeric entries all fall to the same defaults.
 * sizing ties the pieces together: an explicit pixel height wins, else the line-count key is
 * consulted, else 72 px is used. Width and heights are clamped before a Sizing is built, so sizing
 * never trips the record's validation.
 */
package dev.fugu.companion.fabric.media;

import java.util.Properties;

/**
 * チャットにインライン表示するサムネイルの設定（純粋ロジック・Minecraft非依存）。
 *
 * <p>{@code inlineThumbnails=false} で完全に無効。
 *
 * <p>キーの整理：
 * <ul>
 * <li>{@code inlineThumbWidthPx}：サムネの最大幅（px、GUI スケール前）。既定 200。</li>
 * <li>{@code inlineThumbHeightPx}：サムネの高さ（px、GUI スケール前）。設定すると
 *     {@code inlineThumbHeightLines} より優先。どちらも未設定なら 72px。</li>
 * <li>{@code inlineThumbHeightLines}：上記未設定時のフォールバック（後方互換）。テキスト何段分の高さに
 *     するか（{@link #MIN_LINES}..{@link #MAX_LINES} にクランプ。{@code 4} は既定の 72px 扱い）。</li>
 * </ul>
 */
public final class InlineThumbSettings {
    public static final String KEY = "inlineThumbnails";

    /** サムネ最大幅（px、GUI 前）。 */
    public static final String WIDTH_PX_KEY = "inlineThumbWidthPx";

    /** サムネ高さ（px、GUI 前）。 */
    public static final String HEIGHT_PX_KEY = "inlineThumbHeightPx";

    /** 後方互換：テキスト行数での高さ（{@code HEIGHT_PX_KEY} 未設定時のみ）。 */
    public static final String HEIGHT_KEY = "inlineThumbHeightLines";

    /**
     * Bounds used by the clamp methods; the Sizing constructor rejects widths outside
     * MIN_WIDTH_PX..MAX_WIDTH_PX, so code building a Sizing by hand must clamp first.
     */
    public static final int DEFAULT_WIDTH_PX = 200;
    public static final int DEFAULT_HEIGHT_PX = 72;
    public static final int MIN_WIDTH_PX = 32;
    public static final int MAX_WIDTH_PX = 320;
    public static final int MIN_HEIGHT_PX = 18;
    public static final int MAX_HEIGHT_PX = 90;

    /**
     * DEFAULT_LINES is what an unparseable line count becomes, e.g. inlineThumbHeightLines=abc
     * gives 8 lines, not the 72 px default.
     */
    public static final int DEFAULT_LINES = 8;
    public static final int MIN_LINES = 2;
    public static final int MAX_LINES = 10;

    private InlineThumbSettings() {}

    /** 既定で有効。{@code inlineThumbnails=false} で無効。 */
    public static boolean enabled(Properties properties) {
        if (properties == null) return true;
        return enabled(properties.getProperty(KEY));
    }

    public static boolean enabled(String raw) {
        if (raw == null || raw.isBlank()) return true;
        // Only the word false, in any case and ignoring surrounding spaces, turns thumbnails off;
        // values such as 0 or no leave them enabled.
        return !"false".equalsIgnoreCase(raw.trim());
    }

    /**
     * サムネの表示寸法（px、GUI 前）。
     *
     * @param widthPx 最大幅
     * @param heightPx 明示高さ（0 なら {@code heightLines} を使う）
     * @param heightLines 後方互換フォールバック（{@code heightPx==0} のときのみ有効）
     */
    public record Sizing(int widthPx, int heightPx, int heightLines) {
        /**
         * Width must already be in range, and at least one height field must be positive, because
         * useHeightPx picks the mode from heightPx alone.
         */
        public Sizing {
            if (widthPx < MIN_WIDTH_PX || widthPx > MAX_WIDTH_PX) throw new IllegalArgumentException("widthPx out of range");
            if (heightPx < 0 || heightLines < 0) throw new IllegalArgumentException("negative height");
            if (heightPx == 0 && heightLines == 0) throw new IllegalArgumentException("no height");
        }

        public boolean useHeightPx() {
            return heightPx > 0;
        }
    }

    public static Sizing sizing(Properties properties) {
        int w = widthPx(properties);
        int hPx = heightPx(properties);
        // A positive inlineThumbHeightPx makes the line-count key irrelevant.
        if (hPx > 0) {
            return new Sizing(w, hPx, 0);
        }
        String legacy = properties == null ? null : properties.getProperty(HEIGHT_KEY);
        if (legacy == null || legacy.isBlank()) {
            return new Sizing(w, DEFAULT_HEIGHT_PX, 0);
        }
        // Line counts are clamped to 2..10, so the result is always positive; 4 is mapped to the
        // 72 px default, while e.g. 6 gives Sizing(w, 0, 6).
        int lines = heightLines(legacy);
        if (lines == 4) {
            return new Sizing(w, DEFAULT_HEIGHT_PX, 0);
        }
        return new Sizing(w, 0, lines);
    }

    public static int widthPx(Properties properties) {
        if (properties == null) return DEFAULT_WIDTH_PX;
        return widthPx(properties.getProperty(WIDTH_PX_KEY));
    }

    public static int widthPx(String raw) {
        Integer parsed = parseInt(raw);
        // Unparseable, zero or negative widths give 200; positive ones are clamped, so 10 becomes
        // 32 and 1000 becomes 320.
        if (parsed == null || parsed <= 0) return DEFAULT_WIDTH_PX;
        return clampWidthPx(parsed);
    }

    /** 未設定・非正は 0（{@code HEIGHT_KEY} フォールバックを許可）。 */
    public static int heightPx(Properties properties) {
        if (properties == null) return 0;
        return heightPx(properties.getProperty(HEIGHT_PX_KEY));
    }

    public static int heightPx(String raw) {
        Integer parsed = parseInt(raw);
        // Zero means unset so sizing can fall back to the line key; positive values clamp, e.g. 5
        // to 18 and 200 to 90.
        if (parsed == null || parsed <= 0) return 0;
        return clampHeightPx(parsed);
    }

    public static int heightLines(Properties properties) {
        if (properties == null) return DEFAULT_LINES;
        return heightLines(properties.getProperty(HEIGHT_KEY));
    }

    /** 高さ（テキスト行数相当）：未設定・不正は {@value #DEFAULT_LINES}。 */
    public static int heightLines(String raw) {
        Integer parsed = parseInt(raw);
        if (parsed == null) return DEFAULT_LINES;
        // Unlike the pixel keys, zero and negative counts are not treated as unset but clamped, so
        // -3 becomes 2.
        return clampLines(parsed);
    }

    public static int clampWidthPx(int px) {
        if (px < MIN_WIDTH_PX) return MIN_WIDTH_PX;
        if (px > MAX_WIDTH_PX) return MAX_WIDTH_PX;
        return px;
    }

    public static int clampHeightPx(int px) {
        if (px < MIN_HEIGHT_PX) return MIN_HEIGHT_PX;
        if (px > MAX_HEIGHT_PX) return MAX_HEIGHT_PX;
        return px;
    }

    public static int clampLines(int lines) {
        if (lines < MIN_LINES) return MIN_LINES;
        if (lines > MAX_LINES) return MAX_LINES;
        return lines;
    }

    private static Integer parseInt(String raw) {
        // Values that overflow int, such as 99999999999, throw NumberFormatException and so also
        // come back as null, giving the caller's default.
        if (raw == null || raw.isBlank()) return null;
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
