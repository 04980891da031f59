/*
 * Stand-in for the game's InventoryScreen (Minecraft and Fabric are not served): the player inventory screen.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class InventoryScreen extends Screen {
    public InventoryScreen() {
        super(Component.translatable("container.crafting"));
    }
}
