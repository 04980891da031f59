/*
 * Stateless GUI painting helpers built on fill, blit and text calls. Rounded rectangles are made
 * from horizontal fill strips, and cards and pills are layered on top of them. Also draws cover
 * frames with a placeholder, progress bars and level bars, and provides width-based text trimming
 * and duration formatting.
 */
package dev.fugu.companion.fabric.client.jukebox;

import dev.fugu.jukebox.core.model.NotionPalette;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Notion-flavored rounded cards, cover frames, and compact HUD painters.
 */
public final class NotionDraw {

    private NotionDraw() {}

    /**
     * The radius is clamped to half the shorter side; after the middle band is filled, each of the
     * r top and bottom rows is inset along a circle. With r=4, the insets for rows 0 to 3 are 4,
     * 1, 1 and 0.
     */
    public static void fillRoundedRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int argb) {
        if (w <= 0 || h <= 0) return;
        int r = Math.min(radius, Math.min(w / 2, h / 2));
        if (r <= 0) {
            g.fill(x, y, x + w, y + h, argb);
            return;
        }
        g.fill(x, y + r, x + w, y + h - r, argb);
        for (int i = 0; i < r; i++) {
            int dy = r - i;
            int inset = r - (int) Math.round(Math.sqrt((double) r * r - (double) dy * dy));
            inset = Math.max(0, inset);
            g.fill(x + inset, y + i, x + w - inset, y + i + 1, argb);
            g.fill(x + inset, y + h - 1 - i, x + w - inset, y + h - i, argb);
        }
    }

    /**
     * The border color fills the whole shape, and the fill is then drawn 1px inside with a radius
     * one smaller, which leaves a 1px border.
     */
    public static void drawCard(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int fillArgb, int borderArgb) {
        fillRoundedRect(g, x, y, w, h, radius, borderArgb);
        if (w > 2 && h > 2) {
            fillRoundedRect(g, x + 1, y + 1, w - 2, h - 2, Math.max(0, radius - 1), fillArgb);
        }
    }

    /**
     * The radius is at most 4, and the label is trimmed to w-8 so at least 4px of padding remains
     * on each side.
     */
    public static void drawPill(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, String label, int fillArgb, int borderArgb, int textArgb) {
        drawCard(g, x, y, w, h, Math.min(4, h / 2), fillArgb, borderArgb);
        String clipped = trim(font, label, Math.max(0, w - 8));
        int tw = font.width(clipped);
        int tx = x + Math.max(4, (w - tw) / 2);
        int ty = y + Math.max(1, (h - font.lineHeight) / 2);
        g.text(font, clipped, tx, ty, textArgb, false);
    }

    /**
     * A 1px frame is drawn first. A texture is stretched whole into the size square; without one,
     * a tinted placeholder gets a note glyph, but only when size is at least 12.
     */
    public static void drawCover(GuiGraphicsExtractor g, Font font, Identifier textureId, int x, int y, int size) {
        g.fill(x - 1, y - 1, x + size + 1, y + size + 1, NotionPalette.HAIRLINE);
        if (textureId != null) {
            g.fill(x, y, x + size, y + size, NotionPalette.CANVAS);
            g.blit(RenderPipelines.GUI_TEXTURED, textureId, x, y, 0F, 0F, size, size, size, size, size, size);
        } else {
            g.fill(x, y, x + size, y + size, NotionPalette.SKY_TINT);
            if (font != null && size >= 12) {
                String note = "♪";
                int tw = font.width(note);
                g.text(font, note, x + (size - tw) / 2, y + (size - font.lineHeight) / 2, NotionPalette.ACCENT_BLUE, false);
            }
        }
    }

    /**
     * A progress of NaN or infinity counts as 0; values are clamped to [0, 1]. For example, w=100
     * with 0.456 fills 46px.
     */
    public static void drawProgressBar(GuiGraphicsExtractor g, int x, int y, int w, int h, float progress, int trackArgb, int fillArgb) {
        if (w <= 0 || h <= 0) return;
        float clamped = Math.max(0F, Math.min(1F, Float.isFinite(progress) ? progress : 0F));
        g.fill(x, y, x + w, y + h, trackArgb);
        int fillW = Math.round(w * clamped);
        if (fillW > 0) {
            g.fill(x, y, x + fillW, y + h, fillArgb);
        }
    }

    /**
     * The gap is 1 for up to 8 bars and 2 otherwise. For example, w=50 with 8 bars gives barW=5, a
     * used width of 47 and a 1px start offset. Levels are floored at 0.05, so every bar shows;
     * missing or non-finite entries use that floor, and levels above 0.72 take the peak color.
     */
    public static void drawVisualizerBars(
        GuiGraphicsExtractor g,
        int x,
        int y,
        int w,
        int h,
        float[] levels,
        int count,
        int baseArgb,
        int peakArgb
    ) {
        if (w <= 0 || h <= 0 || levels == null || count <= 0) return;
        int gap = count <= 8 ? 1 : 2;
        int barW = Math.max(1, (w - gap * (count - 1)) / count);
        int usedW = barW * count + gap * (count - 1);
        int startX = x + Math.max(0, (w - usedW) / 2);
        for (int i = 0; i < count; i++) {
            float level = i < levels.length && Float.isFinite(levels[i]) ? levels[i] : 0F;
            level = Math.max(0.05F, Math.min(1F, level));
            int barH = Math.max(1, Math.round(h * level));
            int bx = startX + i * (barW + gap);
            int by = y + h - barH;
            int color = level > 0.72F ? peakArgb : baseArgb;
            g.fill(bx, by, bx + barW, y + h, color);
        }
    }

    /**
     * Returns "" for null, empty text or a non-positive width, and returns the text unchanged
     * without a font or when it fits. Otherwise it cuts to the width left after the ellipsis; if
     * even that has no room, only the ellipsis is returned.
     */
    public static String trim(Font font, String text, int maxWidth) {
        if (text == null || text.isEmpty() || maxWidth <= 0) return "";
        if (font == null || font.width(text) <= maxWidth) return text;
        String ellipsis = "…";
        int limit = maxWidth - font.width(ellipsis);
        if (limit <= 0) return ellipsis;
        return font.plainSubstrByWidth(text, limit, false) + ellipsis;
    }

    /**
     * Negative values become 0:00, and minutes grow without an hours field; for example, 65,432 ms
     * becomes 65 s, which is "1:05".
     */
    public static String formatDuration(long ms) {
        long totalSec = Math.max(0L, ms / 1000L);
        long min = totalSec / 60L;
        long sec = totalSec % 60L;
        return min + ":" + (sec < 10L ? "0" : "") + sec;
    }
}
