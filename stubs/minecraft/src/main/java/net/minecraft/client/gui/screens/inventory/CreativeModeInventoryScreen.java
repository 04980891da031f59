/*
 * Stand-in for the game's CreativeModeInventoryScreen (Minecraft and Fabric are not served): the
 * creative inventory screen, a 195 px wide window.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

public class CreativeModeInventoryScreen extends AbstractContainerScreen {
    public CreativeModeInventoryScreen() {
        super(Component.translatable("itemGroup.inventory"));
        imageWidth = 195;
        imageHeight = 136;
    }
}
