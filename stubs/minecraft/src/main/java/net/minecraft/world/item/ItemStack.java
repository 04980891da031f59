/*
 * Stand-in for the game's ItemStack (Minecraft and Fabric are not served): an item stack.
 */
package net.minecraft.world.item;

public record ItemStack(Item item) {
}
