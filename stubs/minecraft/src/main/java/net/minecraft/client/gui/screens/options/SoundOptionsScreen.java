/*
 * Stand-in for the game's SoundOptionsScreen (Minecraft and Fabric are not served): the Music & Sounds screen.
 */
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

public class SoundOptionsScreen extends OptionsSubScreen {
    public SoundOptionsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("options.sounds.title"));
    }

    @Override
    protected void addOptions() {
        list.addBig(options.getSoundSourceOptionInstance(SoundSource.MASTER));
        // Only the records volume is listed here; the game lists every other sound source too.
        list.addSmall(new OptionInstance[] {options.getSoundSourceOptionInstance(SoundSource.RECORDS)});
    }
}
