/*
 * Hands a record sound that matches a server interrupt to the jukebox engine before the game plays
 * it, so the disc is heard through the jukebox EQ and volume instead (vanilla disc EQ).
 */
package dev.fugu.companion.fabric.client.mixin;

import dev.fugu.companion.fabric.client.jukebox.JukeboxClientMod;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the vanilla play when the jukebox engine took the sound over.
 */
@Mixin(SoundManager.class)
public abstract class SoundManagerMixin {
    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void fugu$interceptVanillaDisc(SoundInstance sound, CallbackInfo ci) {
        if (JukeboxClientMod.tryInterceptVanillaDisc(sound, (SoundManager) (Object) this)) {
            ci.cancel();
        }
    }
}
