/*
 * Stand-in for the game's Gui (Minecraft and Fabric are not served): the in-game GUI: the open screen, the chat and the player list.
 */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    public final Hud hud;
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(new ChatComponent(minecraft), new PlayerTabOverlay());
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen (removed), opens the new one (init) and reports it. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old == next) {
            return;
        }
        screen = next;
        if (old != null) {
            old.removed();
        }
        if (next != null) {
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
        Minecraft.report("screen " + (next == null ? "none" : next.getClass().getSimpleName()));
    }

    public record Hud(ChatComponent chat, PlayerTabOverlay tabList) {
        public ChatComponent getChat() {
            return chat;
        }
    }
}
