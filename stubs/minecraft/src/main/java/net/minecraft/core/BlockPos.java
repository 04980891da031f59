/*
 * Stand-in for the game's BlockPos (Minecraft and Fabric are not served): a block position.
 */
package net.minecraft.core;

public record BlockPos(int getX, int getY, int getZ) {
}
