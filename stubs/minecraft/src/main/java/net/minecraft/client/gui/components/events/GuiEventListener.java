/*
 * Stand-in for the game's GuiEventListener (Minecraft and Fabric are not served): something that takes input.
 */
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        return false;
    }

    default boolean keyPressed(KeyEvent event) {
        return false;
    }

    default boolean charTyped(char c) {
        return false;
    }

    default void setFocused(boolean focused) {
    }
}
