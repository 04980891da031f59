/*
 * Draws the companion HUD's equipment lines as a small, scaled text column in the free space to
 * the left of the player's inventory window. register hooks screen initialisation and attaches
 * afterExtract only to inventory screens. Each frame, afterExtract derives the free margin from
 * the inventory window's left edge and any recipe book beside it, wraps the lines to fit, and
 * draws them with a colour chosen by prefix. When the margin is narrower than 48 pixels, nothing
 * is drawn.
 */
package dev.fugu.companion.fabric.client;

import dev.fugu.companion.client.CompanionHudState;
import dev.fugu.companion.fabric.client.mixin.ContainerScreenAccessor;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.joml.Matrix3x2fStack;

/**
 * Renders the equipment panel ({@link CompanionHudState#equipPanelLines()}) into the left
 * screen margin of the player's own inventory ({@link InventoryScreen}) and its creative mirror
 * ({@link CreativeModeInventoryScreen}). Nothing is shown when the margin can't fit the panel,
 * so a tiny GUI scale degrades to "absent" rather than overlapping.
 */
public final class InventoryEnchantOverlay {
    private static final int GOLD = 0xFFE8A838;
    private static final int BODY = 0xFFB8E0FF;
    private static final int MUTED = 0xFF8A8A8A;
    /**
     * Used both to scale the matrix and to convert the margin back into unscaled font pixels.
     */
    private static final float TEXT_SCALE = 0.7F;
    /**
     * Inventory background size, assumed centred; a container screen's own left edge and width
     * replace the width.
     */
    private static final int INV_WIDTH = 176;
    private static final int INV_HEIGHT = 166;
    /**
     * Width of the recipe book panel, which sits just left of a window it moved right of centre.
     */
    private static final int RECIPE_BOOK_WIDTH = 147;

    private InventoryEnchantOverlay() {
    }

    public static void register() {
        // The after-extract listener is attached to the specific screen instance, so screens that
        // are not inventories are never touched.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!isPlayerInventory(screen)) {
                return;
            }
            ScreenEvents.afterExtract(screen).register(InventoryEnchantOverlay::afterExtract);
        });
    }

    private static void afterExtract(Screen screen, GuiGraphicsExtractor context, int mouseX, int mouseY, float tickProgress) {
        // Lines are read fresh every frame, so HUD changes show up immediately; an empty list
        // draws nothing.
        List<String> lines = CompanionHudState.get().equipPanelLines();
        if (lines.isEmpty()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        Font font = client.font;
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();
        // Example: a scaled width of 480 gives invLeft 152 and maxWidth 142; a width of 230 gives
        // invLeft 27 and maxWidth 17, so the panel is skipped.
        int invLeft = (sw - INV_WIDTH) / 2;
        if (screen instanceof ContainerScreenAccessor window) {
            // The real window: the creative one is wider, and a shown recipe book moves it right
            // of centre and fills the margin beside it.
            invLeft = window.fugu$leftPos();
            if (invLeft > (sw - window.fugu$imageWidth()) / 2) {
                invLeft -= RECIPE_BOOK_WIDTH + 2;
            }
        }
        int invTop = (sh - INV_HEIGHT) / 2;
        // Panel must end before the inventory's left edge and start within the screen.
        // Skip entirely when the margin can't hold a readable column.
        int maxWidth = invLeft - 10;
        if (maxWidth < 48) {
            return;
        }
        int x = 4;
        // The panel's top lines up with the inventory's top, but never sits closer than 4 pixels
        // to the screen edge.
        int y = Math.max(4, invTop);

        // Horizontal padding; half of it offsets the text from the panel's left edge.
        int padTotal = 8;
        // Text is drawn at 0.7 scale, so the unscaled width allowed is maxWidth / 0.7; e.g. 142
        // becomes 202 font pixels.
        int maxCharsPx = (int) (maxWidth / TEXT_SCALE);
        List<String> wrapped = wrap(font, lines, maxCharsPx);

        Matrix3x2fStack pose = context.pose();
        pose.pushMatrix();
        // Translating before scaling keeps the offset in screen pixels (x = 4 + 4 = 8) while
        // glyphs and row steps are scaled.
        pose.translate(x + padTotal / 2, y + 3);
        pose.scale(TEXT_SCALE, TEXT_SCALE);
        int row = 0;
        for (String line : wrapped) {
            context.text(font, line, 0, row, colorFor(line), true);
            // The 10-unit row step is in scaled space, so rows land 7 screen pixels apart.
            row += 10;
        }
        pose.popMatrix();
    }

    /** Character-level wrap so a long value breaks mid-token instead of clipping. */
    private static List<String> wrap(Font font, List<String> lines, int maxFontPx) {
        List<String> out = new ArrayList<>();
        int cap = Math.max(24, maxFontPx);
        for (String line : lines) {
            if (font.width(line) <= cap) {
                out.add(line);
                continue;
            }
            StringBuilder cur = new StringBuilder();
            for (int i = 0; i < line.length(); ) {
                int cp = line.codePointAt(i);
                String ch = new String(Character.toChars(cp));
                if (!cur.isEmpty() && font.width(cur + ch) > cap) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
                cur.append(ch);
                i += Character.charCount(cp);
            }
            if (!cur.isEmpty()) {
                out.add(cur.toString());
            }
        }
        return out;
    }

    /** One-place colour mapping by line prefix. */
    private static int colorFor(String line) {
        if (line.startsWith("直前") || line.startsWith("実効")) {
            return GOLD;
        }
        if (line.startsWith("—")) {
            return MUTED;
        }
        if (line.startsWith("※") || line.startsWith("（")) {
            return MUTED;
        }
        if (line.startsWith("防護") || line.contains("耐性") || line.startsWith("棘")) {
            return 0xFF88FF88;
        }
        if (line.startsWith("宝釣り") || line.startsWith("入れ食い")) {
            return 0xFF7EC8E3;
        }
        return BODY;
    }

    /**
     * Package-private, so other classes in the package can use the same inventory test.
     */
    static boolean isPlayerInventory(Screen screen) {
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) {
            return true;
        }
        // Also match by simple class name so same-named replacement screens still get the overlay.
        String name = screen.getClass().getSimpleName();
        return "InventoryScreen".equals(name) || "CreativeModeInventoryScreen".equals(name);
    }
}
