/*
 * Stand-in for the game's BuiltInRegistries (Minecraft and Fabric are not served): the item registry.
 */
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final ItemRegistry ITEM = new ItemRegistry();

    private BuiltInRegistries() {
    }

    public static final class ItemRegistry {
        private final Map<Identifier, Item> items = new ConcurrentHashMap<>();

        public Item register(String path) {
            Identifier id = Identifier.fromNamespaceAndPath("minecraft", path);
            return items.computeIfAbsent(id, Item::new);
        }

        public boolean containsKey(Identifier id) {
            return items.containsKey(id);
        }

        /** The item, or air when unknown. */
        public Item getValue(Identifier id) {
            return items.getOrDefault(id, Items.AIR);
        }
    }
}
