/*
 * Resamples a packed 32-bit pixel array to a new size by averaging, with area weights, every
 * source pixel that a destination pixel's footprint overlaps. scale walks destination rows and
 * columns, maps each to a fractional source rectangle, and accumulates the four 8-bit channels by
 * bit position; channel turns each weighted sum back into a byte.
 */
package dev.fugu.companion.fabric.media;

/**
 * Box-filter resampling of packed 32-bit pixels: each destination pixel is the
 * area-weighted average of the source pixels it covers, per 8-bit channel,
 * rounded and clamped to 0..255.
 */
public final class ThumbPixels {
    private ThumbPixels() {
    }

    /**
     * Returns {@code destW}*{@code destH} packed pixels resampled from
     * {@code src[srcW*srcH]}. Same-size scaling copies. Returns null on a bad
     * size or a source array that is too short.
     */
    public static int[] scale(int[] src, int srcW, int srcH, int destW, int destH) {
        if (src == null || srcW < 1 || srcH < 1 || destW < 1 || destH < 1) {
            return null;
        }
        long need = (long) srcW * srcH;
        // Only the first srcW*srcH entries are read, so a longer array is accepted.
        if (need > src.length) return null;
        int[] out = new int[destW * destH];
        if (destW == srcW && destH == srcH) {
            System.arraycopy(src, 0, out, 0, out.length);
            return out;
        }
        // Example: srcW 3 to destW 2 gives xStep 1.5; destination x 0 covers source 0..1.5, taking
        // pixel 0 at weight 1 and pixel 1 at 0.5, and x 1 takes pixel 1 at 0.5 and pixel 2 at 1.
        double xStep = srcW / (double) destW;
        double yStep = srcH / (double) destH;
        for (int y = 0; y < destH; y++) {
            double sy0 = y * yStep;
            double sy1 = (y + 1) * yStep;
            int iy0 = (int) Math.floor(sy0);
            // Clamping to srcH keeps the ceiling of a rounded-up sy1 from indexing past the last
            // row.
            int iy1 = Math.min(srcH, (int) Math.ceil(sy1));
            for (int x = 0; x < destW; x++) {
                double sx0 = x * xStep;
                double sx1 = (x + 1) * xStep;
                int ix0 = (int) Math.floor(sx0);
                int ix1 = Math.min(srcW, (int) Math.ceil(sx1));
                double a = 0, b = 0, g = 0, r = 0, weight = 0;
                for (int yy = iy0; yy < iy1; yy++) {
                    double wy = Math.min(sy1, yy + 1) - Math.max(sy0, yy);
                    // Rows touched only at an edge have zero or negative overlap and are skipped.
                    if (wy <= 0) continue;
                    int row = yy * srcW;
                    for (int xx = ix0; xx < ix1; xx++) {
                        double wx = Math.min(sx1, xx + 1) - Math.max(sx0, xx);
                        if (wx <= 0) continue;
                        double w = wx * wy;
                        int p = src[row + xx];
                        // Unsigned shifts keep the top byte from sign-extending into the sum.
                        a += ((p >>> 24) & 0xFF) * w;
                        b += ((p >>> 16) & 0xFF) * w;
                        g += ((p >>> 8) & 0xFF) * w;
                        r += (p & 0xFF) * w;
                        weight += w;
                    }
                }
                // Keeps the division defined when no source pixel contributed.
                if (weight <= 0) weight = 1;
                out[y * destW + x] = (channel(a, weight) << 24)
                        | (channel(b, weight) << 16)
                        | (channel(g, weight) << 8)
                        | channel(r, weight);
            }
        }
        return out;
    }

    private static int channel(double sum, double weight) {
        // Rounds to nearest, then clamps to 0..255 so floating-point error cannot spill into a
        // neighbouring channel's bits.
        int v = (int) Math.round(sum / weight);
        if (v < 0) return 0;
        if (v > 255) return 255;
        return v;
    }
}
