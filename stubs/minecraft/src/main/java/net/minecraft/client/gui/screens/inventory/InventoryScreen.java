/*
 * Stand-in for the game's InventoryScreen (Minecraft and Fabric are not served): the player inventory
 * screen; a shown recipe book, where the screen is wide enough, moves the window right of centre.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

public class InventoryScreen extends AbstractContainerScreen {
    private final boolean recipeBook;

    public InventoryScreen(boolean recipeBook) {
        super(Component.translatable("container.crafting"));
        this.recipeBook = recipeBook;
    }

    @Override
    protected void init() {
        super.init();
        if (recipeBook && width >= 379) {
            leftPos = 177 + (width - imageWidth - 200) / 2;
        }
    }
}
