/*
 * Turns a base field of view in degrees into a scaled one by multiplying with a companion
 * multiplier and clamping the result to a fixed range. The base comes back unchanged whenever an
 * input or the product is not finite.
 */
package dev.fugu.companion.protocol;

/**
 * Scales FOV degrees by a companion multiplier.
 */
public final class FovDegrees {
    /** Bounds the scaled FOV is clamped to. */
    public static final float MIN_DEGREES = 1.0f;
    public static final float MAX_DEGREES = 179.0f;

    private FovDegrees() {
    }

    /**
     * Scales FOV degrees by the multiplier, then clamps to
     * [{@link #MIN_DEGREES}, {@link #MAX_DEGREES}].
     */
    public static float scale(float baseDegrees, double multiplier) {
        return scale(baseDegrees, multiplier, 1.0);
    }

    /**
     * Scales FOV degrees by the multiplier, then clamps to
     * [{@link #MIN_DEGREES}, {@link #MAX_DEGREES}]. Non-finite inputs or results leave the base unchanged.
     */
    public static float scale(float baseDegrees, double multiplier, double vanillaFovEffectScale) {
        // A multiplier of exactly 1.0 returns early, so the base is returned even if it lies
        // outside the clamp range.
        if (multiplier == 1.0 || !Float.isFinite(baseDegrees)) {
            return baseDegrees;
        }
        double applied = withoutFovEffectScale(multiplier, vanillaFovEffectScale);
        if (!Double.isFinite(applied) || applied == 1.0) {
            return baseDegrees;
        }
        // For example, 70 degrees at 1.4 gives 98; 150 at 1.4 gives 210, clamped to 179; a
        // multiplier of 0 gives 0, raised to 1.
        float scaled = (float) (baseDegrees * applied);
        if (!Float.isFinite(scaled)) {
            return baseDegrees;
        }
        if (scaled < MIN_DEGREES) {
            return MIN_DEGREES;
        }
        if (scaled > MAX_DEGREES) {
            return MAX_DEGREES;
        }
        return scaled;
    }

    /** Returns the multiplier unchanged; the effect scale does not alter it. */
    public static double withoutFovEffectScale(double multiplier, double vanillaFovEffectScale) {
        if (!Double.isFinite(multiplier)) {
            return multiplier;
        }
        if (!Double.isFinite(vanillaFovEffectScale)) {
            return multiplier;
        }
        return multiplier;
    }
}
