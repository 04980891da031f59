/*
 * Stand-in for the game's OptionsSubScreen (Minecraft and Fabric are not served): an options screen with its list.
 */
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;
    protected OptionsList list;

    protected OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    /**
     * No Done button is added and onClose is not overridden, so leaving shows no screen; the
     * game's options screen returns to lastScreen.
     */
    @Override
    protected void init() {
        list = new OptionsList();
        addOptions();
        list.sliders().forEach(this::addRenderableWidget);
    }

    protected abstract void addOptions();

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int y = 32;
        for (String row : list.rows()) {
            graphics.text(font, row, 20, y, 0xFFFFFFFF, true);
            y += 25;
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
