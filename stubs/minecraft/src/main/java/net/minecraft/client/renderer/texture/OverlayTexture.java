/*
 * Stand-in for the game's OverlayTexture (Minecraft and Fabric are not served): the overlay texture coordinates.
 */
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 0x000A0000;

    private OverlayTexture() {
    }
}
