/*
 * Stand-in for the game's Block (Minecraft and Fabric are not served): a block type.
 */
package net.minecraft.world.level.block;

public record Block(String name) {
}
