/*
 * Extends the vanilla Music & Sounds screen by running after its addOptions and adding a header
 * plus one small-button row holding two volume options from JukeboxVolumeSync.
 */
package dev.fugu.companion.fabric.client.mixin;

import dev.fugu.companion.fabric.client.jukebox.JukeboxVolumeSync;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the two jukebox-audio volume options, under their own header, to the vanilla
 * Music &amp; Sounds screen.
 */
@Mixin(SoundOptionsScreen.class)
public abstract class SoundOptionsScreenMixin extends OptionsSubScreen {
    /**
     * Needed only so the mixin class can extend OptionsSubScreen; Mixin does not add this
     * constructor to the target.
     */
    protected SoundOptionsScreenMixin(Screen lastScreen, Options options, Component title) {
        super(lastScreen, options, title);
    }

    /**
     * Injected at TAIL, so the new section appears below all vanilla sound options.
     */
    @Inject(method = "addOptions", at = @At("TAIL"))
    private void fugu$addJukeboxVolumeOptions(CallbackInfo ci) {
        // The inherited option list may still be unset, and the hook adds nothing in that case.
        if (list == null) return;
        list.addHeader(Component.literal("\u30b8\u30e5\u30fc\u30af\u30dc\u30c3\u30af\u30b9"));
        // addSmall places both options side by side in a single row.
        list.addSmall(new OptionInstance[] {
                JukeboxVolumeSync.ownVolumeOption(),
                JukeboxVolumeSync.othersVolumeOption()
        });
    }
}
