/*
 * Stand-in for the game's Component (Minecraft and Fabric are not served): chat text.
 */
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.ChatFormatting;

public final class Component {
    private final String text;
    private final Style style;
    private final List<Component> siblings;

    private Component(String text, Style style, List<Component> siblings) {
        this.text = text;
        this.style = style;
        this.siblings = siblings;
    }

    public static Component literal(String text) {
        return new Component(text, Style.EMPTY, List.of());
    }

    /** Shown as its key: the stand-in loads no language files. */
    public static Component translatable(String key) {
        return literal(key);
    }

    /**
     * Returns a new component and leaves this one unchanged, while the game's
     * MutableComponent.withStyle changes the component itself and returns it.
     */
    public Component withStyle(ChatFormatting formatting) {
        return new Component(text, style.withColor(formatting), siblings);
    }

    public Component withStyle(Style newStyle) {
        return new Component(text, newStyle, siblings);
    }

    public Style getStyle() {
        return style;
    }

    public List<Component> getSiblings() {
        return siblings;
    }

    /** The plain text, siblings included. */
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    public String getVisualOrderText() {
        return getString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
