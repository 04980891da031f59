/*
 * Stand-in for the game's ChatFormatting (Minecraft and Fabric are not served): chat colours.
 */
package net.minecraft;

public enum ChatFormatting {
    YELLOW(0xFFFF55),
    AQUA(0x55FFFF);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public int color() {
        return color;
    }
}
