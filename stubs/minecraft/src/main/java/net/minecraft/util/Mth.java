/*
 * Stand-in for the game's Mth (Minecraft and Fabric are not served): math helpers.
 */
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int floor(float value) {
        return (int) Math.floor(value);
    }
}
