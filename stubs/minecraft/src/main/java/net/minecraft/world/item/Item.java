/*
 * Stand-in for the game's Item (Minecraft and Fabric are not served): an item type.
 */
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public record Item(Identifier id) {
}
