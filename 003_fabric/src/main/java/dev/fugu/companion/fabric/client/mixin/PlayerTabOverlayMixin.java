/*
 * Draws a small listening chip on player-list rows, hooked at the tail of extractPingIcon so it is
 * drawn after the ping icon. The row's profile UUID is looked up in the jukebox client state, and
 * rows without an entry are left untouched. The chip shows the entry's cover texture from the
 * cover cache, or a drawn fallback square while it is missing, followed by eight animated EQ bars
 * built from the entry's eight mini band values.
 */
package dev.fugu.companion.fabric.client.mixin;

import dev.fugu.companion.fabric.client.jukebox.JukeboxClientMod;
import dev.fugu.jukebox.core.model.ListeningEntry;
import dev.fugu.jukebox.core.model.NotionPalette;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a tiny listening chip (8x8 square cover + 8-bar EQ) left of the ping icon on player-tab rows
 * that have a {@link ListeningEntry} for that player.
 */
@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabOverlayMixin {
    @Inject(method = "extractPingIcon", at = @At("TAIL"))
    private void fugu$extractJukeboxListeningChip(GuiGraphicsExtractor graphics, int slotWidth, int x, int y,
                                                   PlayerInfo playerInfo, CallbackInfo ci) {
        // Any missing graphics, player info, profile, UUID or entry ends the hook with nothing
        // drawn.
        if (graphics == null || playerInfo == null || playerInfo.getProfile() == null) return;
        UUID uuid = playerInfo.getProfile().id();
        if (uuid == null) return;
        ListeningEntry entry = JukeboxClientMod.state().tabEntry(uuid);
        if (entry == null) return;

        final int chipW = 28;  // 8 + gap + 8 bars (2px each) + margin
        final int chipH = 8;
        // Anchored from the row's right edge: with x 10 and slotWidth 150 the chip starts at 10 +
        // 150 − 13 − 28 = 119.
        int chipX = x + slotWidth - 13 - chipW;  // leave room for the ping icon on the right
        // Rows too narrow to keep 12 px clear at the left get no chip at all, rather than a chip
        // drawn over the name.
        if (chipX < x + 12) return;

        // backdrop
        graphics.fill(chipX - 1, y, chipX + chipW, y + chipH, 0xDCFFFFFF);
        // cover
        Identifier coverTex = JukeboxClientMod.coverCache().getOrLoad(entry.coverHash());
        if (coverTex != null) {
            // Draws the whole 8×8 texture at 8×8, with no scaling or cropping.
            graphics.blit(RenderPipelines.GUI_TEXTURED, coverTex, chipX, y, 0f, 0f, 8, 8, 8, 8, 8, 8);
        } else {
            graphics.fill(chipX, y, chipX + 8, y + 8, NotionPalette.SKY_TINT);
            graphics.fill(chipX + 2, y + 2, chipX + 6, y + 6, NotionPalette.ACCENT_BLUE);
        }
        // 8-bar EQ (1px wide, 1px gap)
        byte[] bands = entry.miniBands8();
        int vizX = chipX + 10;
        // Phase in radians over a one-second cycle; each bar is offset by 0.8 rad so the bars
        // ripple instead of pulsing together.
        double t = (System.currentTimeMillis() % 1000L) / 1000.0 * Math.PI * 2.0;
        for (int i = 0; i < 8; i++) {
            // Masking with 0xFF reads the signed byte as 0–255.
            float raw = (bands[i] & 0xFF) / 255f;
            // Bands above 0.02 wobble between 85% and 110% of their level and are clamped to
            // [0.15, 1]; quieter bands sit at a fixed 0.12.
            float anim = raw > 0.02f
                    ? Math.min(1.0f, Math.max(0.15f, raw * (0.85f + 0.25f * (float) Math.sin(t + i * 0.8))))
                    : 0.12f;
            // Example: raw 0.5 at a sine peak gives 0.55, 0.55 × 7 = 3.85, so 4 px tall; the 0.12
            // idle level gives 1 px.
            int barH = Math.max(1, Math.min(7, Math.round(anim * 7)));
            int bx = vizX + i * 2;
            // Colour depends on whether the entry is the player's own session.
            int color = entry.ownSession() ? NotionPalette.ACCENT_BLUE : NotionPalette.ACCENT_BLUE_HOVER;
            // Bars grow upward from the bottom edge of the 8 px chip.
            graphics.fill(bx, y + 8 - barH, bx + 1, y + 8, color);
        }
    }
}
