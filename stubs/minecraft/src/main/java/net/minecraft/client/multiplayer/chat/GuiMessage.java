/*
 * Stand-in for the game's GuiMessage (Minecraft and Fabric are not served): a chat message.
 */
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

public record GuiMessage(int addedTime, Component content, MessageSignature signature, GuiMessageTag tag) {
    /** One drawn line of a message. */
    public record Line(GuiMessage parent, int addedTime, String text) {
    }
}
