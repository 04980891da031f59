/*
 * Stand-in for the game's DynamicTexture (Minecraft and Fabric are not served): a texture made from an image.
 */
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    /** Frees the pixels. */
    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }

    @Override
    public String toString() {
        return label.get();
    }
}
