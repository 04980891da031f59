/*
 * Stand-in for the game's Font (Minecraft and Fabric are not served): the font: a fixed width per character.
 */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    /** Every character is this many pixels wide. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest head (or, with tail, the longest end) of text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int fit = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / CHAR_WIDTH));
        return tail ? text.substring(text.offsetByCodePoints(text.length(), -fit))
                : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    public enum DisplayMode {
        NORMAL
    }
}
