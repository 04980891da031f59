/*
 * Describes a field-of-view ramp as a multiplier with fade-in, hold and fade-out lengths in ticks.
 * The constructor clamps every field into range instead of rejecting it. Encode, decode and any
 * caller therefore always see bounded values, and FovPlayback consumes the result.
 */
package dev.fugu.companion.protocol;

import java.nio.ByteBuffer;

/**
 * FOV ramp sent from the server to the companion client (feature {@value #FEATURE}).
 */
public record FovS2C(
        double multiplier,
        int fadeInTicks,
        int holdTicks,
        int fadeOutTicks
) {
    public static final String FEATURE = "fov";
    public static final double MIN_MULTIPLIER = 0.6;
    public static final double MAX_MULTIPLIER = 1.4;
    public static final int MAX_FADE_TICKS = 100;
    public static final int MAX_HOLD_TICKS = 12_000;
    public static final int DEFAULT_FADE_TICKS = 10;

    /**
     * Decoded bytes pass through here too, so a received 2.0 becomes 1.4, a fade of 500 becomes
     * 100 and a negative hold becomes 0.
     */
    public FovS2C {
        multiplier = clampMultiplier(multiplier);
        fadeInTicks = clampFade(fadeInTicks);
        holdTicks = clampHold(holdTicks);
        fadeOutTicks = clampFade(fadeOutTicks);
    }

    public boolean reset() {
        // Only the neutral multiplier is a reset; a ramp with no hold still fades in and out.
        return multiplier == 1.0;
    }

    public byte[] encode() {
        ByteBuffer buffer = ProtocolCodecs.allocate(64);
        ProtocolCodecs.writeHeader(buffer, CompanionChannel.FOV_S2C);
        // After the header the payload is fixed: eight bytes of multiplier bits, then three
        // four-byte tick counts.
        buffer.putLong(Double.doubleToLongBits(multiplier));
        buffer.putInt(fadeInTicks);
        buffer.putInt(holdTicks);
        buffer.putInt(fadeOutTicks);
        buffer.flip();
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    public static FovS2C decode(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        CompanionChannel channel = ProtocolCodecs.readHeader(buffer);
        if (channel != CompanionChannel.FOV_S2C) {
            throw new IllegalArgumentException("Expected FOV_S2C, got " + channel);
        }
        double multiplier = Double.longBitsToDouble(buffer.getLong());
        int fadeInTicks = buffer.getInt();
        int holdTicks = buffer.getInt();
        int fadeOutTicks = buffer.getInt();
        return new FovS2C(multiplier, fadeInTicks, holdTicks, fadeOutTicks);
    }

    public static double clampMultiplier(double multiplier) {
        // NaN and infinities fall back to the neutral 1.0 rather than to a bound.
        if (!Double.isFinite(multiplier)) {
            return 1.0;
        }
        return Math.max(MIN_MULTIPLIER, Math.min(MAX_MULTIPLIER, multiplier));
    }

    public static int clampFade(int ticks) {
        if (ticks < 0) {
            return 0;
        }
        return Math.min(MAX_FADE_TICKS, ticks);
    }

    public static int clampHold(int ticks) {
        if (ticks < 0) {
            return 0;
        }
        return Math.min(MAX_HOLD_TICKS, ticks);
    }
}
