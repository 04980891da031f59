/*
 * Pure arithmetic for showing an image thumbnail inline in chat. It works out how many pixels and
 * rows the block reserves, how wide it may be, what texture size to decode, whether drawing needs
 * linear filtering, the fade of the line and the spacing of automatic sends. Row counts always
 * pass through InlineThumbSettings.clampLines. textureSize feeds pixelsPerUnit into capLongSide
 * and then fit, and needsLinear checks the resulting texture against the same display size.
 * Invalid input is replaced by a safe minimum instead of throwing.
 */
package dev.fugu.companion.fabric.media;

/**
 * インライン画像サムネのレイアウト計算（純粋・MC 非依存）。
 *
 * <p>担当範囲: チャット行で確保するブロックの高さ・最大幅・上限付きフィット・
 * テクスチャサイズと補間の要否・フェード・自動送信の間隔判定。
 */
public final class InlineThumbLayout {

    private InlineThumbLayout() {
    }

    /** チャット 1 行分の文字高さ（px）。 */
    public static final int FONT_PX = 9;

    /** サムネが占めるチャット行数の既定値。 */
    public static final int LINES = 8;

    /** サムネの最大表示幅（px）。 */
    public static final int MAX_WIDTH = 320;

    /**
     * チャット 1 行の高さ = 9 × (1 + 行間隔)。負の行間隔は 0 扱い。
     */
    public static int lineHeight(double chatLineSpacing) {
        double ln = chatLineSpacing < 0.0 ? 0.0 : chatLineSpacing;
        // The cast truncates: a spacing of 0.5 gives (int) (9 × 1.5) = 13.
        return (int) (FONT_PX * (ln + 1.0));
    }

    /** サムネが占めるブロック高さ（既定の 8 行）。 */
    public static int blockHeight(double chatLineSpacing) {
        return blockHeight(chatLineSpacing, LINES);
    }

    /** サムネが占めるブロック高さ = {@link #lineHeight} × 行数（範囲内に丸める）。 */
    public static int blockHeight(double chatLineSpacing, int lineCount) {
        // The row count is first passed through InlineThumbSettings.clampLines, so out-of-range
        // counts cannot produce a zero or oversized block.
        return lineHeight(chatLineSpacing) * InlineThumbSettings.clampLines(lineCount);
    }

    /**
     * サムネの最大表示幅（既定の設定幅 200）。{@link #maxWidth(int, int)} に委譲する。
     */
    public static int maxWidth(int innerWidth) {
        return maxWidth(innerWidth, InlineThumbSettings.DEFAULT_WIDTH_PX);
    }

    /**
     * 設定幅（非正は 200）を {@link #MAX_WIDTH} で頭打ちにし、内側幅から横余白 8px を引いた
     * 幅にも収める。余地が 1 未満なら 1。
     */
    public static int maxWidth(int innerWidth, int configuredWidth) {
        // Example: an inner width of 150 with a configured width of 400 gives 400, then 320 after
        // the cap, then 142 to fit the inner width minus 8.
        int w = configuredWidth <= 0 ? InlineThumbSettings.DEFAULT_WIDTH_PX : configuredWidth;
        w = Math.min(w, MAX_WIDTH);
        int max = innerWidth - 8;
        return max < 1 ? 1 : Math.min(w, max);
    }

    /** 表示高さから占める行数への逆算（四捨五入し範囲内に丸める）。 */
    public static int rowsForHeight(int cappedHeight, int lineHeight) {
        int lh = Math.max(1, lineHeight);
        // Example: a height of 100 with a line height of 13 is 7.69 rows, which rounds to 8 before
        // clamping. Heights below 1 count as 1.
        int rows = (int) Math.round((double) Math.max(1, cappedHeight) / lh);
        return InlineThumbSettings.clampLines(rows);
    }

    /**
     * 目標幅を埋めるスペース文字数（最低 1）。
     */
    public static int spaceCount(int space3WidthPx, int padPx) {
        int space = Math.max(1, space3WidthPx);
        int pad = Math.max(1, padPx);
        // Integer division rounds down, so the padding never overshoots: a 20 px pad with 6 px
        // spaces gives 3.
        return Math.max(1, pad / space);
    }

    /**
     * ブロックが埋まったか = 表示範囲の高さがブロック高さ（既定 8 行）以上か。
     */
    public static boolean blockFull(int top, int bottom, int lineHeight) {
        return blockFull(top, bottom, lineHeight, LINES);
    }

    /** {@link #blockFull(int, int, int)} の行数指定版。ブロックは {@code lineHeight × lineCount}。 */
    public static boolean blockFull(int top, int bottom, int lineHeight, int lineCount) {
        if (lineHeight <= 0) {
            return true; // ブロック未定義なら埋まった扱い
        }
        // Example: with a line height of 9 and 8 lines, a visible span of 72 px or more counts as
        // full.
        return (bottom - top) >= lineHeight * InlineThumbSettings.clampLines(lineCount);
    }

    /**
     * 論理px → 物理px の換算係数 = ウィンドウ GUI スケール × チャット尺度。
     * GUI スケール 1 未満は 1、非有限・非正のチャット尺度は 1 扱い。
     */
    public static double pixelsPerUnit(int windowGuiScale, double chatScale) {
        // Example: a GUI scale of 3 with a chat scale of 0.5 gives 1.5 physical pixels per unit.
        double guiScale = windowGuiScale < 1 ? 1.0 : windowGuiScale;
        double scale = chatScale;
        if (!Double.isFinite(scale) || scale <= 0.0) {
            scale = 1.0;
        }
        return guiScale * scale;
    }

    /** テクスチャの長辺の上限（px）。 */
    public static final int TEXTURE_EDGE = 512;

    /**
     * 表示サイズを物理px に換算し、長辺を {@link #TEXTURE_EDGE} で頭打ちにしてから、
     * ソース画像をその枠へ縮小のみでフィットさせたテクスチャサイズを返す。
     * ソース寸法が不正なら 1×1。
     */
    public static Box textureSize(
            int srcWidth, int srcHeight, int displayWidth, int displayHeight,
            double pixelsPerUnit) {
        if (srcWidth <= 0 || srcHeight <= 0) {
            return new Box(1, 1);
        }
        double ppu = pixelsPerUnit;
        if (!Double.isFinite(ppu) || ppu <= 0.0) {
            ppu = 1.0;
        }
        // Example: a 200×112 display at 1.5 gives 300×168, which is under the 512 cap.
        int physicalW = Math.max(1, (int) Math.round(Math.max(1, displayWidth) * ppu));
        int physicalH = Math.max(1, (int) Math.round(Math.max(1, displayHeight) * ppu));
        // capLongSide keeps the texture within 512 px on its longest side however large the GUI
        // scale is.
        Box capped = capLongSide(physicalW, physicalH, TEXTURE_EDGE);
        // ソースより大きくはしない（縮小のみ）。
        return fit(srcWidth, srcHeight, capped.width(), capped.height());
    }

    /**
     * 線形補間が要るか。表示の物理サイズとテクスチャの比が両辺とも整数倍（許容誤差内）なら
     * 補間なしで描ける。寸法が不正なら true。
     */
    public static boolean needsLinear(
            int textureWidth, int textureHeight, int displayWidth, int displayHeight,
            double pixelsPerUnit) {
        double ppu = pixelsPerUnit;
        if (!Double.isFinite(ppu) || ppu <= 0.0) {
            ppu = 1.0;
        }
        if (textureWidth < 1 || textureHeight < 1 || displayWidth < 1 || displayHeight < 1) {
            return true;
        }
        // Example: a display of 100 at ppu 2 over a texture of 100 gives a scale of exactly 2, so
        // no interpolation is needed. A texture of 150 gives 1.333, which needs linear filtering.
        double sx = displayWidth * ppu / textureWidth;
        double sy = displayHeight * ppu / textureHeight;
        return !(nearInteger(sx) && nearInteger(sy));
    }

    /** 長辺が上限を超える場合だけアスペクト保持で縮小する。 */
    private static Box capLongSide(int width, int height, int maxEdge) {
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        int edge = Math.max(1, maxEdge);
        int longSide = Math.max(w, h);
        if (longSide <= edge) {
            return new Box(w, h);
        }
        // Example: 1024×300 with an edge of 512 is scaled by 0.5 to 512×150.
        double factor = (double) edge / longSide;
        return new Box(Math.max(1, (int) Math.round(w * factor)),
                Math.max(1, (int) Math.round(h * factor)));
    }

    /** 整数倍とみなす許容誤差。 */
    private static final double INTEGER_EPSILON = 0.001;

    private static boolean nearInteger(double value) {
        // Accepts values within 0.001 of an integer, so floating error such as 1.9999 still counts
        // as 2.
        return Double.isFinite(value) && Math.abs(value - Math.rint(value)) <= INTEGER_EPSILON;
    }

    /** 幅と高さ（px）。 */
    public record Box(int width, int height) {
    }

    /**
     * {@code maxWidth×maxHeight} の枠内へアスペクト保持・縮小のみでフィットさせる。
     * いずれかの寸法が 0 以下なら 1×1。
     */
    public static Box fit(int srcWidth, int srcHeight, int maxWidth, int maxHeight) {
        if (srcWidth <= 0 || srcHeight <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return new Box(1, 1);
        }
        double scale = Math.min(
                (double) maxWidth / srcWidth,
                (double) maxHeight / srcHeight);
        // Clamping the scale to 1 prevents upscaling: a 50×50 source in a 200×100 frame stays
        // 50×50.
        if (scale > 1.0) {
            scale = 1.0;
        }
        int w = Math.max(1, (int) Math.round(srcWidth * scale));
        int h = Math.max(1, (int) Math.round(srcHeight * scale));
        // 丸めで枠をはみ出さないよう最終クランプ。
        if (w > maxWidth) {
            w = maxWidth;
        }
        if (h > maxHeight) {
            h = maxHeight;
        }
        return new Box(w, h);
    }

    /**
     * チャット行のフェード不透明度（寿命 200 tick、終盤で二乗カーブのフェード）。
     * 常時表示中なら 1。
     */
    public static float lineAlpha(int currentTick, int addedTime, boolean isInVisibilityWindow) {
        if (isInVisibilityWindow) {
            return 1.0F;
        }
        // Multiplying by 10 keeps a line fully opaque until its last 20 ticks. At age 190, raw is
        // 0.05 × 10 = 0.5 and the alpha is 0.25. At age 200 or more the alpha is 0.
        double raw = 1.0 - (currentTick - addedTime) / 200.0;
        raw *= 10.0;
        raw = Math.max(0.0, Math.min(1.0, raw));
        return (float) (raw * raw);
    }

    /** 自動送信の最小間隔 [ms]。 */
    public static final long AUTO_GAP_MS = 5000L;

    /**
     * 自動送信してよいか（純粋・テスト対象）。{@code notBefore} より前は不可。
     * 一度も送信していなければ可、そうでなければ直前の送信から {@link #AUTO_GAP_MS} 以上
     * 経っていれば可。
     */
    public static boolean maySendAuto(long nowMs, long lastSentAtMs, long notBeforeMs) {
        if (nowMs < notBeforeMs) {
            return false;
        }
        // A last-sent time of 0 or below means nothing has been sent yet. Example: with the last
        // send at 10000, a time of 14999 is refused and 15000 is allowed.
        if (lastSentAtMs <= 0) {
            return true;
        }
        return nowMs - lastSentAtMs >= AUTO_GAP_MS;
    }
}
