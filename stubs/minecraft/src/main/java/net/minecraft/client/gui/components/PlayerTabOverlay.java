/*
 * Stand-in for the game's PlayerTabOverlay (Minecraft and Fabric are not served): the player list.
 */
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;

public class PlayerTabOverlay {
    /** One row per player: the name, then the ping icon at the row's right end. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth, List<PlayerInfo> players) {
        int slotWidth = 150;
        int x = (screenWidth - slotWidth) / 2;
        int y = 10;
        for (PlayerInfo info : players) {
            graphics.text(Minecraft.getInstance().font, info.getProfile().name(), x, y, 0xFFFFFFFF, true);
            extractPingIcon(graphics, slotWidth, x, y, info);
            y += 9;
        }
    }

    protected void extractPingIcon(GuiGraphicsExtractor graphics, int slotWidth, int x, int y, PlayerInfo playerInfo) {
        graphics.fill(x + slotWidth - 11, y, x + slotWidth - 1, y + 8, 0xFF00FF00);
    }
}
