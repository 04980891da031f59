/*
 * Brings a card image within the 2 MB cap: small recognised files pass through untouched, and
 * larger PNG or JPEG sources are re-encoded. compress sniffs the type with ImageFileCheck.detect,
 * decodes through ImageIO under a pixel cap, and then picks PNG when any pixel is translucent and
 * JPEG otherwise. Both encoders work down the same ladder of longest-edge sizes, and JPEG also
 * works down a quality ladder. The Result note records the size and quality that succeeded. No
 * state is shared between calls.
 */
package dev.fugu.companion.fabric.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Fabric-side shrink of a card image to fit the 2 MB cap.
 *
 * <p>Metadata such as EXIF is dropped implicitly, because a shrunk image is decoded to raw
 * pixels and only those are re-encoded.
 */
public final class ImageCompress {
    /**
     * Same value as ImageFileCheck.MAX_BYTES; every accepted output is at most this size.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    /** Inputs larger than this are refused before any decoding. */
    public static final int MAX_INPUT_BYTES = 25 * 1024 * 1024;
    /**
     * Checked before the pixels are allocated: 40 Mpx is ~160 MB of ARGB.
     */
    public static final int MAX_PIXELS = 40_000_000;
    public static final int MAX_EDGE = 1920;
    /** A JPEG at or under this size is taken at once; a bigger one within the cap is a fallback. */
    public static final int SOFT_BYTES = 1024 * 1024;
    /**
     * Longest-edge targets are tried largest first, so the first attempt that fits keeps the most
     * resolution.
     */
    private static final int[] EDGES = {MAX_EDGE, 1600, 1280, 1024, 800, 640};

    private ImageCompress() {}

    public record Result(
            boolean ok,
            String code,
            byte[] bytes,
            String mime,
            String note,
            int originalBytes
    ) {
        /**
         * originalBytes equals the body length here, so changed() is false for a pass-through.
         */
        static Result unchanged(byte[] body, String mime) {
            return new Result(true, "OK", body, mime, "UNCHANGED", body.length);
        }

        static Result compressed(byte[] body, String mime, String note, int originalBytes) {
            return new Result(true, "OK", body, mime, note, originalBytes);
        }

        static Result fail(String code) {
            // The note repeats the code and originalBytes is 0, so changed() is false and
            // outputBytes() is 0.
            return new Result(false, code, null, null, code, 0);
        }

        public int outputBytes() {
            return bytes == null ? 0 : bytes.length;
        }

        /** False for a failure or for output of the same size as the input. */
        public boolean changed() {
            return ok && originalBytes > 0 && outputBytes() != originalBytes;
        }
    }

    public static Result compress(byte[] input, String filename) {
        if (input == null || input.length == 0) return Result.fail("EMPTY");
        if (input.length > MAX_INPUT_BYTES) return Result.fail("INPUT_TOO_LARGE");

        String mime = ImageFileCheck.detect(input);
        // A file of at most 2 MB is never decoded, so a GIF or WebP within the cap, and any
        // metadata it carries, comes back byte-for-byte.
        if (input.length <= MAX_BYTES) {
            // Already within the cap: passed through as is when the magic bytes are recognised.
            return mime == null ? Result.fail("BAD_MAGIC") : Result.unchanged(input, mime);
        }
        // Above the cap only PNG and JPEG can be re-encoded; GIF and WebP get their own codes, and
        // unrecognised bytes get BAD_MAGIC.
        if ("image/gif".equals(mime)) return Result.fail("GIF_OVERSIZED");
        if ("image/webp".equals(mime)) return Result.fail("WEBP_OVERSIZED");
        if (!"image/png".equals(mime) && !"image/jpeg".equals(mime)) {
            return Result.fail(mime == null ? "BAD_MAGIC" : "BAD_TYPE");
        }

        BufferedImage source;
        try {
            source = readImage(input);
        } catch (TooManyPixels ex) {
            return Result.fail("TOO_MANY_PIXELS");
        } catch (IOException | RuntimeException ex) {
            return Result.fail("BAD_IMAGE");
        }
        // readImage returns null when ImageIO has no reader for the bytes.
        if (source == null) return Result.fail("BAD_IMAGE");

        // A translucent source tries PNG first to keep its alpha; if PNG fails with either
        // STILL_TOO_LARGE or ENCODE, JPEG is tried next.
        if (hasTransparency(source)) {
            Result png = compressPng(source, input.length);
            if (png.ok()) return png;
            // Still alpha-channel but no PNG fits: flatten to JPEG rather than fail. The notice
            // names it, so a transparent source is never converted without saying so.
            Result jpeg = compressJpeg(source, input.length);
            if (jpeg.ok()) {
                return new Result(
                        true, "OK", jpeg.bytes(), "image/jpeg", jpeg.note() + " / ALPHA_LOST", input.length);
            }
            // A JPEG failure is returned as is, so the caller sees JPEG's code rather than PNG's.
            return jpeg;
        }
        // Opaque images always go to JPEG, even when the source was a PNG.
        return compressJpeg(source, input.length);
    }

    /**
     * PNG is lossless, so quality cannot be tuned down to fit; only dimensions can. When no
     * size fits, the smallest attempt is returned with {@code STILL_TOO_LARGE}.
     */
    private static Result compressPng(BufferedImage source, int originalBytes) {
        ByteArrayOutputStream best = null;
        int bestEdge = 0;
        // Every edge is encoded in full, and the smallest over-cap attempt is remembered.
        for (int edge : EDGES) {
            BufferedImage scaled = scale(source, edge);
            byte[] png = encodePng(scaled);
            if (png == null) continue;
            if (png.length <= MAX_BYTES) {
                return Result.compressed(png, "image/png", "PNG " + edge + "px", originalBytes);
            }
            if (best == null || png.length < best.size()) {
                best = new ByteArrayOutputStream(png.length);
                best.writeBytes(png);
                bestEdge = edge;
            }
        }
        if (best == null) return Result.fail("ENCODE");
        // ok is false but bytes holds the smallest attempt; compress does not use these bytes and
        // falls through to JPEG.
        return new Result(false, "STILL_TOO_LARGE", best.toByteArray(), "image/png", "PNG " + bestEdge + "px", originalBytes);
    }

    private static final float[] JPEG_QUALITIES = {0.88f, 0.84f, 0.80f, 0.75f, 0.70f};

    /** Alpha is flattened onto white. */
    private static Result compressJpeg(BufferedImage source, int originalBytes) {
        byte[] best = null;
        String bestNote = null;
        // Edges form the outer loop and qualities the inner one, so all qualities at 1920 px are
        // tried before dropping to 1600 px; resolution is given up only after quality.
        for (int edge : EDGES) {
            BufferedImage scaled = toRgb(scale(source, edge));
            for (float quality : JPEG_QUALITIES) {
                byte[] jpeg = encodeJpeg(scaled, quality);
                if (jpeg == null || jpeg.length > MAX_BYTES) continue;
                String note = "JPEG " + edge + "px q" + Math.round(quality * 100);
                // The first result at or under 1 MB wins: if 1920 px q88 gives 1.5 MB it is only
                // remembered, and a 900 KB result at q84 is then returned with the note "JPEG
                // 1920px q84".
                if (jpeg.length <= SOFT_BYTES) {
                    return Result.compressed(jpeg, "image/jpeg", note, originalBytes);
                }
                if (best == null || jpeg.length < best.length) {
                    best = jpeg;
                    bestNote = note;
                }
            }
        }
        // Reached only when even 640 px at q70 produced more than 2 MB or failed to encode.
        if (best == null) return Result.fail("STILL_TOO_LARGE");
        // Bigger than SOFT_BYTES but within the cap: accepting it beats failing outright.
        return Result.compressed(best, "image/jpeg", bestNote, originalBytes);
    }

    private static final class TooManyPixels extends Exception {}

    private static BufferedImage readImage(byte[] input) throws IOException, TooManyPixels {
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(input))) {
            if (stream == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                // ignoreMetadata is true, so EXIF and similar blocks are not read at all.
                reader.setInput(stream, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // Dimensions come from the header before read(0) allocates pixels; the long
                // multiply avoids int overflow, and 8000 x 6000 = 48,000,000 exceeds the cap.
                if ((long) width * height > MAX_PIXELS) throw new TooManyPixels();
                return reader.read(0);
            } finally {
                reader.dispose();
            }
        }
    }

    private static boolean hasTransparency(BufferedImage image) {
        // A colour model that can hold alpha but whose pixels are all fully opaque counts as
        // opaque, which routes the image to JPEG.
        if (!image.getColorModel().hasAlpha()) return false;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The top 8 bits of an ARGB value are alpha; the first pixel below 255 ends the
                // scan.
                if ((image.getRGB(x, y) >>> 24) < 255) return true;
            }
        }
        return false;
    }

    private static BufferedImage scale(BufferedImage source, int maxEdge) {
        int width = source.getWidth();
        int height = source.getHeight();
        int edge = Math.max(width, height);
        // Images are never upscaled: a smaller source comes back as the same object, so several
        // edges may re-encode identical pixels.
        if (edge <= maxEdge) return source;

        // Example: 4000 x 3000 with maxEdge 1920 gives factor 0.48 and an output of 1920 x 1440;
        // max(1, ...) keeps a very thin strip at least 1 px wide.
        double factor = (double) maxEdge / edge;
        int outW = Math.max(1, (int) Math.round(width * factor));
        int outH = Math.max(1, (int) Math.round(height * factor));
        int type = source.getColorModel().hasAlpha()
                ? BufferedImage.TYPE_INT_ARGB
                : BufferedImage.TYPE_INT_RGB;

        BufferedImage out = new BufferedImage(outW, outH, type);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            if (type == BufferedImage.TYPE_INT_RGB) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, outW, outH);
            }
            g.drawImage(source, 0, 0, outW, outH, null);
        } finally {
            g.dispose();
        }
        return out;
    }

    private static BufferedImage toRgb(BufferedImage source) {
        // scale can return a source of any type; compressJpeg encodes only this RGB copy, in which
        // translucent pixels are blended over white.
        if (source.getType() == BufferedImage.TYPE_INT_RGB) return source;
        BufferedImage out = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, out.getWidth(), out.getHeight());
            g.drawImage(source, 0, 0, null);
        } finally {
            g.dispose();
        }
        return out;
    }

    private static byte[] encodePng(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // write returns false when no PNG writer is available; empty output is also treated as
            // failure.
            if (!ImageIO.write(image, "png", out) || out.size() == 0) return null;
            return out.toByteArray();
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    private static byte[] encodeJpeg(BufferedImage image, float quality) {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
        if (!writers.hasNext()) return null;
        ImageWriter writer = writers.next();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(stream);
                ImageWriteParam param = writer.getDefaultWriteParam();
                if (param.canWriteCompressed()) {
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    // Quality is clamped to 0.1..1.0, and every value in the ladder already falls
                    // inside that range.
                    param.setCompressionQuality(Math.max(0.1f, Math.min(1.0f, quality)));
                }
                writer.write(null, new IIOImage(image, null, null), param);
            }
            // out is read only after the try block has closed the image stream, so buffered bytes
            // have been flushed into it.
            return out.size() == 0 ? null : out.toByteArray();
        } catch (IOException | RuntimeException ex) {
            return null;
        } finally {
            writer.dispose();
        }
    }
}
