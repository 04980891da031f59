/*
 * Hands the game's field of view for each frame to FovEffect, so a server FOV message scales what
 * the player sees.
 */
package dev.fugu.companion.fabric.client.mixin;

import dev.fugu.companion.fabric.client.FovEffect;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales the returned field of view by the server FOV playback.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererFovMixin {
    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void fugu$scaleFov(float partialTick, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(FovEffect.scaleDegrees(cir.getReturnValue(), partialTick));
    }
}
