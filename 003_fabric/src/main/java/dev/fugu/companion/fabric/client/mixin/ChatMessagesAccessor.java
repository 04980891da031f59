/*
 * Mixin accessor that gives other code read access to ChatComponent's private allMessages field,
 * the list of every message the chat holds.
 */
package dev.fugu.companion.fabric.client.mixin;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the chat component's full message list.
 */
@Mixin(ChatComponent.class)
public interface ChatMessagesAccessor {
    @Accessor("allMessages")
    List<GuiMessage> fugu$allMessages();
}
