/*
 * Turns a successful Fetch into a Plan of PNG frames and delays, checking each PNG's IHDR width
 * and height against edge and pixel caps before anything is decoded. from dispatches on
 * Fetch.animation to still or animation. animation relies on AnimPayload.parse for structure, then
 * applies the same per-frame gate plus a running pixel total across frames. Failures become
 * Plan.fail with a message from PreviewMessages.forCode or a fixed sentence.
 */
package dev.fugu.companion.fabric.media;

/**
 * Untrusted-bytes gate for the preview. Only PNG and the anim-png envelope are
 * planned for decoding. Dimension caps are read from the PNG header before any
 * decode can allocate.
 */
public final class PreviewDecode {
    /** Per-edge cap. */
    public static final int MAX_EDGE = 8192;
    /** Total decoded-pixel budget for a still. */
    public static final long MAX_STILL_PIXELS = 8_000_000L;
    /** Total decoded-pixel budget for ALL animation frames together. */
    public static final long MAX_ANIM_PIXELS = 2_000_000L;

    /** A validated plan the screen can turn into textures. */
    public record Plan(boolean ok, String message, java.util.List<byte[]> pngs, int[] delays) {
        /**
         * A null or blank message falls back to the same fixed sentence as PreviewMessages.FAILED;
         * failed plans carry empty frames and delays.
         */
        static Plan fail(String message) {
            return new Plan(false, message == null || message.isBlank()
                    ? PreviewMessages.FAILED : message,
                    java.util.List.of(), new int[0]);
        }
        static Plan ready(java.util.List<byte[]> pngs, int[] delays) {
            // Copies both inputs, so later changes to the caller's list or array do not reach the
            // plan.
            return new Plan(true, null, java.util.List.copyOf(pngs), delays.clone());
        }
    }

    private PreviewDecode() {}

    /** Plans a fetched response: a still PNG becomes one frame of 100 ms;
        an animation becomes its frames with the envelope's delays. */
    public static Plan from(MediaPreviewClient.Fetch fetch) {
        if (fetch == null || !fetch.ok() || fetch.body() == null) {
            return Plan.fail(PreviewMessages.forCode(fetch == null ? null : fetch.code()));
        }
        try {
            // Any RuntimeException from parsing or from the byte checks becomes the fixed failure
            // plan instead of propagating.
            return fetch.animation() ? animation(fetch.body()) : still(fetch.body());
        } catch (RuntimeException e) {
            return Plan.fail(PreviewMessages.FAILED);
        }
    }

    private static Plan still(byte[] png) {
        String problem = dimensions(png, MAX_STILL_PIXELS, 0);
        // A still becomes a single frame with a 100 ms delay, checked with zero pixels already
        // used.
        return problem != null ? Plan.fail(PreviewMessages.forCode(problem))
                : Plan.ready(java.util.List.of(png), new int[] {100});
    }

    private static Plan animation(byte[] body) {
        AnimPayload.Parsed parsed = AnimPayload.parse(body); // structural validator first
        if (!parsed.ok()) return Plan.fail(PreviewMessages.forCode(parsed.code()));
        java.util.List<byte[]> pngs = new java.util.ArrayList<>(parsed.frames().size());
        int[] delays = new int[parsed.frames().size()];
        long totalPixels = 0L;
        for (int i = 0; i < parsed.frames().size(); i++) {
            AnimPayload.Frame frame = parsed.frames().get(i);
            // Each frame must pass the still cap on its own, and the running total must then stay
            // within MAX_ANIM_PIXELS. Example: 500x500 frames are 250,000 pixels each, so eight
            // reach exactly 2,000,000 and pass, and the ninth pushes the total to 2,250,000 and
            // fails.
            String problem = dimensions(frame.png(), MAX_STILL_PIXELS, totalPixels);
            if (problem != null) return Plan.fail(PreviewMessages.forCode(problem));
            totalPixels += pixels(frame.png());
            if (totalPixels > MAX_ANIM_PIXELS) {
                return Plan.fail(PreviewMessages.TOO_LARGE);
            }
            pngs.add(frame.png());
            delays[i] = frame.delayMs();
        }
        return Plan.ready(pngs, delays);
    }

    /**
     * PNG geometry gate: magic + IHDR presence + per-edge cap + pixel cap.
     * Returns null when safe to decode, else the PreviewMessages code.
     */
    static String dimensions(byte[] png, long maxPixels, long usedPixels) {
        if (png == null || png.length < 24 || !pngMagic(png) || !ihdr(png)) return "BAD_IMAGE";
        // Bytes 16..23 hold the IHDR width and height as big-endian 32-bit values, after the
        // 8-byte signature and the chunk's length and type fields.
        int w = u32(png, 16);
        int h = u32(png, 20);
        // A value with the top bit set reads as a negative int, so it fails here as BAD_IMAGE
        // rather than TOO_LARGE.
        if (w <= 0 || h <= 0) return "BAD_IMAGE";
        if (w > MAX_EDGE || h > MAX_EDGE) return "TOO_LARGE";
        long pixels = (long) w * h;
        // Example: 4000x2000 is 8,000,000 pixels and passes the still cap, while 4001x2000 is
        // TOO_LARGE. The second test refuses a total that would overflow long.
        if (pixels > maxPixels || usedPixels > Long.MAX_VALUE - pixels) return "TOO_LARGE";
        return null;
    }

    private static long pixels(byte[] png) {
        return (long) u32(png, 16) * u32(png, 20);
    }

    private static boolean pngMagic(byte[] png) {
        return (png[0] & 0xFF) == 0x89 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G';
    }

    /** The first chunk's type (bytes 12..15) must be IHDR. */
    private static boolean ihdr(byte[] png) {
        return png[12] == 'I' && png[13] == 'H' && png[14] == 'D' && png[15] == 'R';
    }

    private static int u32(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
                | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }
}
