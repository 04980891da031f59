/*
 * Turns the latest FovS2C ramp into a multiplier for any tick: fade in from wherever the previous
 * ramp stood, hold the target, then fade back to 1.0. accept stores a message with its arrival
 * tick and multiplierAt computes from those, so both calls must use the same tick clock.
 */
package dev.fugu.companion.protocol;

/**
 * Plays back {@link FovS2C} ramps as a multiplier over time.
 */
public final class FovPlayback {
    private FovS2C message;
    private double startTick;
    private double origin = 1.0;
    private boolean active;

    public void accept(FovS2C raw, double tick, boolean fovEffect, boolean reduceMotion) {
        if (!fovEffect || raw == null) {
            return;
        }
        // The current value is sampled before the message is replaced, so a new ramp starts where
        // the old one is instead of jumping.
        double current = multiplierAt(tick, true, reduceMotion);
        this.message = raw;
        this.startTick = tick;
        this.origin = current;
        this.active = true;
    }

    public void clear() {
        this.message = null;
        this.active = false;
        this.origin = 1.0;
        this.startTick = 0.0;
    }

    public double multiplierAt(double tick, boolean fovEffect, boolean reduceMotion) {
        if (!active || message == null || !fovEffect) {
            return 1.0;
        }
        int fadeIn = message.fadeInTicks();
        int hold = message.holdTicks();
        int fadeOut = message.fadeOutTicks();
        double target = message.multiplier();
        if (reduceMotion) {
            // Reduced motion halves the offset and doubles both fades, so 1.4 over 10 ticks
            // becomes 1.2 over 20.
            target = 1.0 + (target - 1.0) * 0.5;
            fadeIn *= 2;
            fadeOut *= 2;
        }
        // A reset skips fade-in and hold and fades from origin to 1.0; with no fade-out it returns
        // 1.0 at once.
        if (message.reset()) {
            target = 1.0;
            fadeIn = 0;
            hold = 0;
        }

        double elapsed = tick - startTick;
        if (elapsed < 0) {
            elapsed = 0;
        }

        if (fadeIn > 0 && elapsed < fadeIn) {
            double t = elapsed / fadeIn;
            // Example: origin 1.0, target 1.2, fade-in 10 and elapsed 5 give t 0.5, smoothed to
            // 0.5, so the result is 1.1.
            return lerp(origin, target, smooth(t));
        }
        elapsed -= fadeIn;

        if (elapsed < hold) {
            return target;
        }
        elapsed -= hold;

        if (fadeOut <= 0 || elapsed >= fadeOut) {
            return 1.0;
        }
        double t = elapsed / fadeOut;
        double fadeFrom = message.reset() ? origin : target;
        return lerp(fadeFrom, 1.0, smooth(t));
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double smooth(double t) {
        if (t <= 0) {
            return 0;
        }
        if (t >= 1) {
            return 1;
        }
        // Smoothstep 3t² − 2t³ is flat at both ends; 0.25 maps to 0.15625.
        return t * t * (3.0 - 2.0 * t);
    }
}
