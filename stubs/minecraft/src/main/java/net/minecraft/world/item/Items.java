/*
 * Stand-in for the game's Items (Minecraft and Fabric are not served): the item types the mod names.
 */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Items {
    public static final Item AIR = BuiltInRegistries.ITEM.register("air");
    public static final Item PAPER = BuiltInRegistries.ITEM.register("paper");
    public static final Item NETHER_STAR = BuiltInRegistries.ITEM.register("nether_star");

    private Items() {
    }
}
