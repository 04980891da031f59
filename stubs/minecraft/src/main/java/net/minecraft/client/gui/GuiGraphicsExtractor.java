/*
 * Stand-in for the game's GuiGraphicsExtractor (Minecraft and Fabric are not served): what a frame draws on the GUI, reported line by line.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int width;
    private final int height;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Minecraft.report("fill " + at(x1, y1) + " " + at(x2, y2) + " " + String.format("%08x", color));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // Only the position and the string are reported; the font, colour and shadow arguments are
        // ignored here.
        Minecraft.report("text " + at(x, y) + " " + text);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x - font.width(text) / 2, y, color, true);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        Minecraft.report("blit " + texture + " " + at(x, y) + " " + width + "x" + height);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, uWidth, vHeight, textureWidth, textureHeight, -1);
    }

    public void item(ItemStack stack, int x, int y) {
        Minecraft.report("item " + stack.item().id() + " " + at(x, y));
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        Minecraft.report("tooltip " + at(x, y) + " " + text.getString());
    }

    /**
     * Both scissor methods have empty bodies here, so nothing is clipped; the game limits drawing
     * to the rectangle until disableScissor.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    /** A point through the current pose, as "x,y". */
    private String at(int x, int y) {
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        return Math.round(p.x) + "," + Math.round(p.y);
    }
}
