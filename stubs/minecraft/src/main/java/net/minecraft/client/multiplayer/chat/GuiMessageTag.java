/*
 * Stand-in for the game's GuiMessageTag (Minecraft and Fabric are not served): a chat message tag.
 */
package net.minecraft.client.multiplayer.chat;

public record GuiMessageTag(String text) {
}
