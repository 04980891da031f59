/*
 * Hands each chat click to InlineThumbs.interceptClick, so a click on a thumbnail's spacer lines
 * opens the image viewer; when it takes the click, the click's own command is not sent.
 */
package dev.fugu.companion.fabric.client.mixin;

import dev.fugu.companion.fabric.client.InlineThumbs;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Promotes a spacer click to a viewer request before the chat screen runs the click.
 */
@Mixin(ChatScreen.class)
public abstract class ChatScreenClickMixin {
    @Inject(method = "handleComponentClicked", at = @At("HEAD"), cancellable = true)
    private void fugu$thumbClick(Style style, boolean insertion, CallbackInfoReturnable<Boolean> cir) {
        if (InlineThumbs.interceptClick(style, insertion)) {
            cir.setReturnValue(true);
        }
    }
}
