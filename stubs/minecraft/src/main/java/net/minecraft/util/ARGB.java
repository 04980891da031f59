/*
 * Stand-in for the game's ARGB (Minecraft and Fabric are not served): colour helpers.
 */
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    /** The colour with its alpha multiplied by alpha (0..1). */
    public static int color(float alpha, int argb) {
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, alpha)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    public static int white(float alpha) {
        return color(alpha, 0xFFFFFFFF);
    }
}
