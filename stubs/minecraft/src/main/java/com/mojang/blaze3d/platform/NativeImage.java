/*
 * Stand-in for the game's NativeImage (Minecraft and Fabric are not served): an image in memory, decoded with ImageIO.
 */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * clear is ignored; the pixel array always starts zeroed.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG (or any format ImageIO reads). */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("Not an image");
        }
        NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
        image.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** ARGB. */
    public int getPixel(int x, int y) {
        // There is no bounds check: an x past the row end reads the next row, where the game's
        // NativeImage throws IllegalArgumentException.
        return live()[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        live()[y * width + x] = argb;
    }

    /** A copy of every pixel, row by row. */
    public int[] getPixels() {
        return live().clone();
    }

    public boolean isClosed() {
        return pixels == null;
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] live() {
        if (pixels == null) {
            throw new IllegalStateException("Image is closed");
        }
        return pixels;
    }
}
