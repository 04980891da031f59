/*
 * Turns a stream of signed minor-unit balance changes into short-lived floating HUD lines. onDelta
 * sums same-sign changes that arrive within MERGE_MILLIS of each other into one pending amount. A
 * change of the other sign, or a tick after the window has passed, turns that amount into a Line
 * with its own start and expiry times. tick also prunes expired lines and applies the MAX_LINES
 * cap, so it must be called regularly. The static helpers format amounts and give the rise, fade
 * and rainbow colour a renderer applies to each line from its progress.
 */
package dev.fugu.companion.client;

import dev.fugu.contracts.money.MoneyFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects live-wire balance deltas into short merge windows and tracks fading HUD lines.
 */
public final class BalanceDeltaAnimator {

    /** Max simultaneous ± lines. */
    public static final int MAX_LINES = 4;
    /** Visible duration per regular line. */
    public static final long DISPLAY_MILLIS = 2_000L;
    /** Jackpot (rainbow) visible duration — ten times the default {@link #DISPLAY_MILLIS}. */
    public static final long JACKPOT_DISPLAY_MILLIS = DISPLAY_MILLIS * 10L;
    /** Major-unit threshold at or above which a gain is rendered as a rainbow jackpot line. */
    public static final long JACKPOT_MAJOR_UNITS = 10_000L;
    /** Accumulate ticks arriving within this window into one visual update. */
    public static final long MERGE_MILLIS = 80L;
    /** Y pixels a line floats up during its lifetime. */
    public static final float FLOAT_PIXELS = 32.0F;
    /** Y pixels a rainbow line floats up (slower/smaller feel). */
    public static final float JACKPOT_FLOAT_PIXELS = 8.0F;
    /** Full hue cycle period for the rainbow text effect. */
    public static final long RAINBOW_CYCLE_MILLIS = 1_800L;

    public record Line(String text, boolean positive, boolean rainbow, long startedAtMillis, long expiresAtMillis) {
        /**
         * Fraction of the line's life that has passed, capped at 1. For example, a line that
         * starts at 1000 and expires at 3000 gives 0.5 when asked at 2000. A zero or negative
         * duration counts as finished.
         */
        public float progress(long nowMillis) {
            long duration = expiresAtMillis - startedAtMillis;
            if (duration <= 0L) {
                return 1.0F;
            }
            return Math.min(1.0F, (float) (nowMillis - startedAtMillis) / (float) duration);
        }
    }

    /**
     * Sum of same-sign deltas waiting to become one line. A value of 0 means nothing is pending,
     * and pendingUntilMillis is then -1.
     */
    private long pendingMinor = 0L;
    private long pendingUntilMillis = -1L;
    /**
     * Lines in the order flushPending created them, so a lower index is an older line.
     */
    private final List<Line> lines = new ArrayList<>();

    public void onDelta(long deltaMinor, int scale, long nowMillis) {
        if (deltaMinor == 0L) {
            return;
        }
        // Merges only into a non-empty pending sum of the same sign whose window has not passed.
        // Each merge pushes the window to now plus MERGE_MILLIS: +30 at 1000 then +20 at 1050
        // leaves 50 pending until 1130.
        if (pendingMinor != 0L && nowMillis <= pendingUntilMillis
                && ((pendingMinor > 0L && deltaMinor > 0L) || (pendingMinor < 0L && deltaMinor < 0L))) {
            pendingMinor += deltaMinor;
            pendingUntilMillis = nowMillis + MERGE_MILLIS;
            return;
        }
        // A sign change or an expired window turns the old sum into a line before the new delta
        // starts its own window, so gains and losses never net against each other.
        flushPending(scale, nowMillis);
        pendingMinor = deltaMinor;
        pendingUntilMillis = nowMillis + MERGE_MILLIS;
    }

    public void tick(long nowMillis, int scale) {
        // Without further deltas, the pending sum is shown only here, once now is strictly past
        // the window end.
        if (pendingMinor != 0L && nowMillis > pendingUntilMillis) {
            flushPending(scale, nowMillis);
        }
        // Expired lines are dropped first so the cap below counts only live ones. The cap is
        // applied only in tick, so between ticks the list may hold more than MAX_LINES.
        lines.removeIf(line -> nowMillis >= line.expiresAtMillis());
        // Enforce the line cap, evicting regular lines before jackpot lines.
        while (lines.size() > MAX_LINES) {
            int drop = indexToEvict();
            if (drop < 0) {
                break;
            }
            lines.remove(drop);
        }
    }

    public void reset() {
        pendingMinor = 0L;
        pendingUntilMillis = -1L;
        lines.clear();
    }

    public List<Line> visibleLines(long nowMillis) {
        List<Line> out = new ArrayList<>();
        for (Line line : lines) {
            if (nowMillis < line.expiresAtMillis()) {
                out.add(line);
            }
        }
        return out;
    }

    private void flushPending(int scale, long nowMillis) {
        if (pendingMinor == 0L) {
            return;
        }
        boolean rainbow = isJackpotDelta(pendingMinor, scale);
        long life = rainbow ? JACKPOT_DISPLAY_MILLIS : DISPLAY_MILLIS;
        lines.add(new Line(formatDelta(pendingMinor, scale), pendingMinor > 0L, rainbow, nowMillis, nowMillis + life));
        pendingMinor = 0L;
        pendingUntilMillis = -1L;
    }

    /** True when the gain crosses the jackpot threshold ({@link #JACKPOT_MAJOR_UNITS} major units). */
    public static boolean isJackpotDelta(long deltaMinor, int scale) {
        // The threshold is always positive, so losses never qualify. At scale 2 a gain needs at
        // least 1,000,000 minor units.
        return deltaMinor >= jackpotThresholdMinor(scale);
    }

    /** Minor-unit gain (already positive) that qualifies as a jackpot. Saturates on overflow. */
    public static long jackpotThresholdMinor(int scale) {
        // Multiplies 10,000 by ten once per scale digit, treating a negative scale as 0. Before
        // each step it checks that the product fits: scale 15 reaches 10^18 and then returns
        // Long.MAX_VALUE instead of overflowing.
        long threshold = JACKPOT_MAJOR_UNITS;
        int steps = Math.max(0, scale);
        for (int i = 0; i < steps; i++) {
            if (threshold > Long.MAX_VALUE / 10L) {
                return Long.MAX_VALUE;
            }
            threshold *= 10L;
        }
        return threshold;
    }

    /** Oldest regular line index; the oldest line when only jackpot lines remain, -1 when empty. */
    private int indexToEvict() {
        // Lines are kept in age order, so the first non-rainbow entry is the oldest regular line.
        // -1 comes back only for an empty list, which the caller's size check rules out.
        for (int i = 0; i < lines.size(); i++) {
            if (!lines.get(i).rainbow()) {
                return i;
            }
        }
        return lines.isEmpty() ? -1 : 0;
    }

    /** Human string for a signed minor-unit delta, e.g. {@code +1.50} / {@code -2.00}. */
    public static String formatDelta(long deltaMinor, int scale) {
        long abs = Math.abs(deltaMinor);
        String major = MoneyFormatter.formatMajorExact(abs, scale);
        // Group the integer part with commas for readability (1,000,000.00).
        String[] parts = major.split("\\.", 2);
        String grouped = groupIntegerPart(parts[0]);
        // Only the first dot splits the text. When the formatted text has no fraction, 00 is
        // appended, so a formatted 1500 becomes +1,500.00.
        String decimals = parts.length > 1 ? parts[1] : "00";
        String body = grouped + "." + decimals;
        if (deltaMinor > 0L) {
            return "+" + body;
        }
        return "-" + body;
    }

    /**
     * Insert {@code ,} separators into the integer part of a decimal string,
     * e.g. {@code 1000000} -> {@code 1,000,000}. A leading {@code -} is preserved.
     */
    private static String groupIntegerPart(String intPart) {
        boolean negative = intPart.startsWith("-");
        String digits = negative ? intPart.substring(1) : intPart;
        StringBuilder sb = new StringBuilder();
        int len = digits.length();
        for (int i = 0; i < len; i++) {
            // A comma goes before each digit whose count of remaining digits is a multiple of
            // three. For 1234567 that is before 2 (6 left) and before 5 (3 left), giving
            // 1,234,567.
            if (i > 0 && (len - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(digits.charAt(i));
        }
        return negative ? "-" + sb : sb.toString();
    }

    /** Eased upward float in HUD pixels (0 at spawn, negative as it rises). */
    public static float floatOffsetY(float progress, boolean reduceMotion) {
        return floatOffsetY(progress, reduceMotion, false);
    }

    public static float floatOffsetY(float progress, boolean reduceMotion, boolean rainbow) {
        if (reduceMotion) {
            // Reduced motion gives a fixed lift whatever the progress: -4 pixels for rainbow lines
            // and -6 otherwise.
            return rainbow ? -4.0F : -6.0F;
        }
        // easeOutQuad keeps motion readable without large screen-center travel.
        float eased = 1.0F - (1.0F - progress) * (1.0F - progress);
        float pixels = rainbow ? JACKPOT_FLOAT_PIXELS : FLOAT_PIXELS;
        return -eased * pixels;
    }

    /** 0-255 alpha; holds full opacity briefly then fades out over the rest of life. */
    public static int floatAlpha(float progress, boolean reduceMotion) {
        return floatAlpha(progress, reduceMotion, false);
    }

    /** Jackpot holds full opacity through most of the (longer) lifetime, then fades out. */
    public static int floatAlpha(float progress, boolean reduceMotion, boolean rainbow) {
        if (rainbow) {
            // Stay fully visible for the first 88% of its long life, then fade.
            if (progress < 0.88F) {
                return 255;
            }
            // Fades linearly over the last 12 percent; progress 0.94 gives 255 * 0.5 = 127.
            return (int) (255.0F * (1.0F - Math.min(1.0F, (progress - 0.88F) / 0.12F)));
        }
        if (reduceMotion) {
            return progress < 0.85F ? 255 : (int) (255.0F * (1.0F - ((progress - 0.85F) / 0.15F)));
        }
        if (progress <= 0.12F) {
            return 255;
        }
        // Regular lines fade linearly after the first 12 percent; at progress 0.56 the fade is 0.5
        // and alpha is 127.
        float fade = (progress - 0.12F) / 0.88F;
        return (int) (255.0F * (1.0F - Math.min(1.0F, fade)));
    }

    /** Packed RGB of a fully saturated hue cycling every {@link #RAINBOW_CYCLE_MILLIS}. */
    public static int rainbowRgb(long nowMillis) {
        // Uses HSV-to-RGB with full saturation and value. The sixth of the hue picks which channel
        // ramps, and f is the position within that sixth.
        float hue = (nowMillis % RAINBOW_CYCLE_MILLIS) / (float) RAINBOW_CYCLE_MILLIS;
        float r;
        float g;
        float b;
        float h6 = hue * 6.0F;
        if (h6 < 0.0F) {
            h6 += 6.0F;
        }
        int i = (int) h6;
        float f = h6 - i;
        float q = 1.0F - f;
        // For now 300, hue is 1/6, h6 is 1.0, i is 1 and f is 0, giving r=1, g=1, b=0, packed as
        // 0xFFFF00.
        switch (i % 6) {
            case 0 -> {
                r = 1.0F;
                g = f;
                b = 0.0F;
            }
            case 1 -> {
                r = q;
                g = 1.0F;
                b = 0.0F;
            }
            case 2 -> {
                r = 0.0F;
                g = 1.0F;
                b = f;
            }
            case 3 -> {
                r = 0.0F;
                g = q;
                b = 1.0F;
            }
            case 4 -> {
                r = f;
                g = 0.0F;
                b = 1.0F;
            }
            default -> {
                r = 1.0F;
                g = 0.0F;
                b = q;
            }
        }
        int ri = Math.round(r * 255.0F);
        int gi = Math.round(g * 255.0F);
        int bi = Math.round(b * 255.0F);
        return (ri << 16) | (gi << 8) | bi;
    }

    /** ARGB word combining {@code alpha} (0-255) with an RGB {@code rgb} triple. */
    public static int colorWithAlpha(int rgb, int alpha) {
        // Alpha outside 0-255 is clamped, so 300 becomes 255, and any bits of rgb above the low 24
        // are cleared.
        int clamped = Math.max(0, Math.min(255, alpha));
        return (clamped << 24) | (rgb & 0x00FF_FFFF);
    }
}
