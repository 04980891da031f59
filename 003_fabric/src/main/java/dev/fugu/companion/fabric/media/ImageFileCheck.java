/*
 * Decides whether a byte buffer is an allowed image from its size and leading magic bytes,
 * optionally cross-checked against a file name's extension. check runs the size test, then
 * checkFormat's sniff, then maps the extension to a MIME type that must agree with the sniffed
 * one. detect is shared with ImageCompress, which uses it to choose what to re-encode.
 */
package dev.fugu.companion.fabric.media;

import java.util.Locale;

/**
 * Pure-JDK pre-flight for an image file's bytes.
 *
 * <p>Everything here is deterministic and touches no {@code java.awt} /
 * {@code javax.imageio} state.
 *
 * <p>Size limit is {@value #MAX_BYTES} bytes (2 MB).
 */
public final class ImageFileCheck {
    /** Upload hard limit, bytes. 2 MB exactly is accepted; one byte over is OVERSIZED. */
    public static final int MAX_BYTES = 2 * 1024 * 1024;

    private ImageFileCheck() {}

    /** {@code ok} true = safe to push; on failure {@code code} names why. */
    public record Result(boolean ok, String code, String mime) {
        static Result fail(String code) {
            return new Result(false, code, null);
        }
        static Result ok(String mime) {
            return new Result(true, "OK", mime);
        }
    }

    /**
     * Full check: size, then magic bytes, then an optional extension cross-check.
     *
     * @param filename nullable original file name (may be {@code null} for buffer sources)
     */
    public static Result check(byte[] body, String filename) {
        // Size is tested before format, so an oversized buffer reports OVERSIZED even when its
        // magic is bad; a null body falls through to EMPTY.
        if (body != null && body.length > MAX_BYTES) return Result.fail("OVERSIZED");

        Result format = checkFormat(body);
        if (!format.ok()) return format;

        String magic = format.mime();
        String ext = extension(filename);
        // With no usable extension the bytes alone decide: "upload" or "pic." passes on magic
        // only.
        if (ext != null) {
            String expected = mimeForExtension(ext);
            // "photo.bmp" is BAD_TYPE whatever the bytes are, while "photo.jpeg" holding PNG bytes
            // is MIME_MISMATCH.
            if (expected == null) return Result.fail("BAD_TYPE");
            if (!expected.equals(magic)) return Result.fail("MIME_MISMATCH");
        }
        return Result.ok(magic);
    }

    /** Magic-byte-only verdict for already-buffered bytes. */
    public static Result checkFormat(byte[] body) {
        if (body == null || body.length == 0) return Result.fail("EMPTY");
        String magic = detect(body);
        return magic == null ? Result.fail("BAD_MAGIC") : Result.ok(magic);
    }

    /** Allowed-format sniff, or {@code null} when the bytes match no allowed format. */
    static String detect(byte[] body) {
        // Formats are tested in the order PNG, JPEG, GIF, WebP, and each test first checks that
        // enough bytes exist, so a short buffer never indexes past its end; PNG requires 8 bytes
        // even though only four are compared.
        if (body.length >= 8
                && (body[0] & 0xFF) == 0x89 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G') {
            return "image/png";
        }
        if (body.length >= 3
                && (body[0] & 0xFF) == 0xFF && (body[1] & 0xFF) == 0xD8 && (body[2] & 0xFF) == 0xFF) {
            return "image/jpeg";
        }
        if (body.length >= 6
                && body[0] == 'G' && body[1] == 'I' && body[2] == 'F' && body[3] == '8'
                && (body[4] == '7' || body[4] == '9') && body[5] == 'a') {
            return "image/gif";
        }
        // The RIFF container must carry WEBP at offset 8; bytes 4 to 7 are not inspected.
        if (body.length >= 12
                && body[0] == 'R' && body[1] == 'I' && body[2] == 'F' && body[3] == 'F'
                && body[8] == 'W' && body[9] == 'E' && body[10] == 'B' && body[11] == 'P') {
            return "image/webp";
        }
        return null;
    }

    /** Lowercased extension without the dot, or {@code null} if absent/blank. */
    private static String extension(String filename) {
        if (filename == null || filename.isBlank()) return null;
        // Backslashes become slashes so Windows-style paths split too: "C:\dir\a.PNG" becomes
        // "a.PNG" and then "png".
        String name = filename.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        // "archive." yields null, while a leading-dot name such as ".png" still yields "png".
        if (dot < 0 || dot == name.length() - 1) return null;
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String mimeForExtension(String ext) {
        // The extension has already been lowercased, so "JPG" matches the jpg case.
        return switch (ext) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            default -> null;
        };
    }
}
