/*
 * Validates an animated-frames payload as a length-prefixed binary container of PNG frames, and
 * supplies the timing helpers used to play it back. parse reads a big-endian header and then each
 * frame in turn, passing every delay through clampDelay, and returns either a failure code or an
 * immutable frame list. indexAt maps an elapsed clock onto those delays, so callers that use the
 * same clock value pick the same frame.
 */
package dev.fugu.companion.fabric.media;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Fabric-side validation of the ANIM PNG payload. Only checks the self-describing bytes;
 * it does not decode or resize the frames.
 */
public final class AnimPayload {
    public static final int MAGIC = 0x46414E49;
    public static final int VERSION = 1;
    public static final int MAX_FRAMES = 120;
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    public static final int MIN_DELAY_MS = 20;
    public static final int ZERO_DELAY_MS = 100;
    public static final int MAX_DELAY_MS = 60_000;
    public static final String CONTENT_TYPE = "application/vnd.fugu.anim-png";

    /**
     * When built by parse, delayMs is already clamped; png holds the raw frame bytes, not decoded
     * pixels.
     */
    public record Frame(int delayMs, byte[] png) {}

    public record Parsed(boolean ok, String code, List<Frame> frames) {
        static Parsed fail(String code) {
            return new Parsed(false, code, List.of());
        }

        static Parsed ready(List<Frame> frames) {
            return new Parsed(true, "OK", frames);
        }
    }

    /**
     * Lenient delay: zero and negative values snap to 100 ms; sub-20 ms snap to 20;
     * otherwise capped at 60000.
     */
    public static int clampDelay(int ms) {
        // Examples: 0 or -5 gives 100, 10 gives 20, 70000 gives 60000, and 500 stays 500.
        if (ms <= 0) return ZERO_DELAY_MS;
        if (ms < MIN_DELAY_MS) return MIN_DELAY_MS;
        return Math.min(MAX_DELAY_MS, ms);
    }

    /**
     * Deterministic playback index for an elapsed-time clock, looping over the summed
     * frame delays (each counted as at least 1 ms).
     */
    public static int indexAt(int[] delayMs, long elapsedMs) {
        // With zero or one frame there is nothing to cycle, so index 0 is returned without any
        // clock arithmetic.
        if (delayMs == null || delayMs.length <= 1) return 0;
        long total = 0;
        // Each frame counts as at least 1 ms, so every frame takes up time and the total is
        // positive; delays {100, 0, 50} sum to 151.
        for (int d : delayMs) total += Math.max(1, d);
        if (total <= 0) return 0;
        // floorMod keeps t in 0..total-1 even for a negative clock; with the delays above, 251
        // gives t 100, which passes frame 0's end at 100 and lands in frame 1, while -1 gives t
        // 150 and frame 2.
        long t = Math.floorMod(elapsedMs, total);
        long acc = 0;
        for (int i = 0; i < delayMs.length; i++) {
            acc += Math.max(1, delayMs[i]);
            if (t < acc) return i;
        }
        return delayMs.length - 1;
    }

    private AnimPayload() {}

    /** Validate the whole payload: magic, version, frame_count ∈ 1..120, {delay, png} frames. */
    public static Parsed parse(byte[] raw) {
        if (raw == null || raw.length == 0) return Parsed.fail("EMPTY");
        if (raw.length > MAX_BYTES) return Parsed.fail("OVERSIZED");
        try {
            ByteBuffer buf = ByteBuffer.wrap(raw);
            // The header is 8 bytes (4 magic, 2 version, 2 count), read big-endian because that is
            // the ByteBuffer default.
            if (buf.remaining() < 8 || buf.getInt() != MAGIC) return Parsed.fail("BAD_IMAGE");
            int version = Short.toUnsignedInt(buf.getShort());
            if (version != VERSION) return Parsed.fail("BAD_IMAGE");
            // count is read as unsigned 16 bits, so it is never negative: 0 is BAD_IMAGE, and 121
            // to 65535 is TOO_MANY_FRAMES.
            int count = Short.toUnsignedInt(buf.getShort());
            if (count < 1) return Parsed.fail("BAD_IMAGE");
            if (count > MAX_FRAMES) return Parsed.fail("TOO_MANY_FRAMES");
            List<Frame> frames = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Each frame starts with a 4-byte delay and a 4-byte length.
                if (buf.remaining() < 8) return Parsed.fail("BAD_IMAGE");
                int delay = buf.getInt();
                int len = buf.getInt();
                // A negative or tiny length fails the lower bound, and a length past the end fails
                // before allocation, so no buffer larger than the remaining input is made; a
                // one-frame payload holding a 100-byte PNG totals 8 + 8 + 100 = 116 bytes.
                if (len < 8 || len > buf.remaining()) return Parsed.fail("BAD_IMAGE");
                byte[] png = new byte[len];
                buf.get(png);
                // Only the first two PNG signature bytes are compared; the frame is never decoded.
                if ((png[0] & 0xFF) != 0x89 || (png[1] & 0xFF) != 0x50) return Parsed.fail("BAD_IMAGE");
                frames.add(new Frame(clampDelay(delay), png));
            }
            // Bytes left after the last declared frame make the whole payload invalid.
            if (buf.hasRemaining()) return Parsed.fail("BAD_IMAGE");
            return Parsed.ready(List.copyOf(frames));
        } catch (RuntimeException ex) {
            // Buffer underflow and any other runtime error while reading collapse into the same
            // BAD_IMAGE code.
            return Parsed.fail("BAD_IMAGE");
        }
    }
}
