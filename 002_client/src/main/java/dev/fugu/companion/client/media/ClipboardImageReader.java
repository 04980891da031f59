/*
 * Pulls an image or text from the system clipboard for uploads. The no-argument readPng and
 * readText first call ensureAwtClipboardAllowed, then hand the system clipboard to the overloads
 * that take a Clipboard, which do the flavor checks. Image data is drawn into a BufferedImage when
 * needed and encoded as PNG in memory. Every failure becomes a Result with a short code and
 * detail, or an empty Optional, because each public read method catches Throwable.
 */
package dev.fugu.companion.client.media;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Optional;

import javax.imageio.ImageIO;

/**
 * Reads the system clipboard image and re-encodes it as PNG bytes for uploads.
 *
 * <p>Sets {@code java.awt.headless=false} before touching the toolkit. When the
 * clipboard cannot be reached, the result reports {@code HEADLESS}.
 */
public final class ClipboardImageReader {

    /**
     * Written only by ensureAwtClipboardAllowed and read through awtReady(); volatile so a value
     * set on one thread is seen by others.
     */
    private static volatile boolean awtReady;

    private ClipboardImageReader() {
    }

    /**
     * ok is true only with code OK and non-empty pngBytes, and then detail holds the MIME type; on
     * failure pngBytes is null and detail carries the reason.
     */
    public record Result(boolean ok, String code, byte[] pngBytes, String detail) {
        static Result fail(String code, String detail) {
            return new Result(false, code, null, detail);
        }

        static Result ok(byte[] png) {
            return new Result(true, "OK", png, "image/png");
        }
    }

    /**
     * Clears the AWT headless flag so the clipboard toolkit can start.
     * Idempotent. Never throws; sets {@link #awtReady} only when the toolkit is
     * usable.
     */
    public static void ensureAwtClipboardAllowed() {
        try {
            // The property is set before the toolkit is requested so AWT sees it when it starts;
            // if any step throws, the catch leaves awtReady false.
            System.setProperty("java.awt.headless", "false");
            if (!GraphicsEnvironment.isHeadless()) {
                Toolkit.getDefaultToolkit();
                awtReady = true;
            }
        } catch (Throwable ignored) {
            awtReady = false;
        }
    }

    public static Result readPng() {
        try {
            ensureAwtClipboardAllowed();
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            return readPng(clipboard);
        } catch (Throwable t) {
            // HEADLESS covers any throw while getting the system clipboard; the detail falls back
            // to the exception class name when the message is null.
            return Result.fail("HEADLESS",
                    t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
        }
    }

    public static Result readPng(Clipboard clipboard) {
        if (clipboard == null) {
            return Result.fail("NO_CLIPBOARD", "clipboard unavailable");
        }
        try {
            Transferable t = clipboard.getContents(null);
            if (t == null || !t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                return Result.fail("NO_IMAGE", "clipboard has no image");
            }
            Object data = t.getTransferData(DataFlavor.imageFlavor);
            if (!(data instanceof Image image)) {
                return Result.fail("BAD_FLAVOR", "not an Image");
            }
            BufferedImage buffered = toBuffered(image);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // ImageIO.write returns false when no PNG writer accepts the image, which becomes
            // ENCODE instead of an empty upload.
            if (!ImageIO.write(buffered, "png", bos)) {
                return Result.fail("ENCODE", "png encode failed");
            }
            byte[] png = bos.toByteArray();
            if (png.length == 0) {
                return Result.fail("EMPTY", "empty png");
            }
            return Result.ok(png);
        } catch (Throwable ex) {
            return Result.fail("CLIPBOARD_IO",
                    ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
        }
    }

    /**
     * Reads a non-blank plain-text clipboard string. Returns {@link Optional#empty()}
     * when no text flavor is available.
     */
    public static Optional<String> readText() {
        try {
            ensureAwtClipboardAllowed();
            return readText(Toolkit.getDefaultToolkit().getSystemClipboard());
        } catch (Throwable t) {
            return Optional.empty();
        }
    }

    public static Optional<String> readText(Clipboard clipboard) {
        if (clipboard == null) {
            return Optional.empty();
        }
        try {
            Transferable t = clipboard.getContents(null);
            if (t == null || !t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                return Optional.empty();
            }
            Object data = t.getTransferData(DataFlavor.stringFlavor);
            // Blank strings count as no text, so callers get either a non-blank string or empty.
            if (data instanceof String s && !s.isBlank()) {
                return Optional.of(s);
            }
            return Optional.empty();
        } catch (Throwable ex) {
            return Optional.empty();
        }
    }

    public static boolean awtReady() {
        return awtReady;
    }

    /**
     * Converts any {@link Image} to a {@link BufferedImage}.
     */
    private static BufferedImage toBuffered(Image image) {
        if (image instanceof BufferedImage bi) {
            return bi;
        }
        // getWidth(null) and getHeight(null) return -1 while the size is not yet known; Math.max
        // clamps them to 1 so the constructor always gets a positive size.
        int w = Math.max(1, image.getWidth(null));
        int h = Math.max(1, image.getHeight(null));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // Drawing onto a TYPE_INT_ARGB canvas keeps alpha for the PNG encoder; dispose releases
        // the graphics context.
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return out;
    }

}
