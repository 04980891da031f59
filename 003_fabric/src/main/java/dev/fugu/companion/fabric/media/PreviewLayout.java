/*
 * Decides where and how large a preview frame is drawn: the frame is scaled to fit the screen
 * minus fixed margins and centred horizontally, and the frame's own size is returned as both the
 * UV span and the texture size.
 */
package dev.fugu.companion.fabric.media;

/** Centred layout that scales a frame down (never up) to fit the screen. */
public record PreviewLayout(int x, int y, int width, int height, int uWidth, int vHeight,
                             int textureWidth, int textureHeight) {
    public static PreviewLayout fit(int frameW, int frameH, int screenW, int screenH) {
        int fw = Math.max(1, frameW), fh = Math.max(1, frameH);
        int maxW = Math.max(1, screenW - 40);
        int maxH = Math.max(1, screenH - 70);
        // Example: a 1920x1080 frame on an 854x480 screen has room 814x410; the height ratio
        // 0.3796 is the smaller, so it draws 729x410 at x 62, y 17.
        double scale = Math.min(1.0, Math.min((double) maxW / fw, (double) maxH / fh));
        int dw = Math.max(1, (int) Math.round(fw * scale));
        int dh = Math.max(1, (int) Math.round(fh * scale));
        int x = (screenW - dw) / 2;
        int y = Math.max(8, (screenH - 36 - dh) / 2);
        return new PreviewLayout(x, y, dw, dh, fw, fh, fw, fh);
    }
}
