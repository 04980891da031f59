/*
 * Stand-in for the game's GuiMessageSource (Minecraft and Fabric are not served): where a chat message came from.
 */
package net.minecraft.client.multiplayer.chat;

public enum GuiMessageSource {
    SYSTEM,
    PLAYER
}
