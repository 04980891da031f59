/*
 * Stand-in for the game's OptionsList (Minecraft and Fabric are not served): the options list of an options screen.
 */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

public class OptionsList {
    private final List<String> rows = new ArrayList<>();

    public void addHeader(Component header) {
        rows.add("header " + header.getString());
    }

    public void addBig(OptionInstance<?> option) {
        rows.add("option " + option.label().getString());
    }

    /** Options side by side, two to a row. */
    public void addSmall(OptionInstance<?>[] options) {
        for (int i = 0; i < options.length; i += 2) {
            String row = "options " + options[i].label().getString();
            if (i + 1 < options.length) {
                row += " | " + options[i + 1].label().getString();
            }
            rows.add(row);
        }
    }

    public List<String> rows() {
        return rows;
    }
}
