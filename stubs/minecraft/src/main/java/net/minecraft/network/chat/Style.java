/*
 * Stand-in for the game's Style (Minecraft and Fabric are not served): a chat text style.
 */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean underlined, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, false, null);

    public Style withColor(ChatFormatting formatting) {
        return new Style(formatting.color(), underlined, clickEvent);
    }

    public Style withUnderlined(boolean value) {
        return new Style(color, value, clickEvent);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, underlined, event);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}
