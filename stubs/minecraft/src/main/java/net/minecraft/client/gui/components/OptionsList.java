/*
 * Stand-in for the game's OptionsList (Minecraft and Fabric are not served): the options list of an options screen, a slider per option.
 */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class OptionsList {
    private final List<Supplier<String>> rows = new ArrayList<>();
    private final List<AbstractWidget> sliders = new ArrayList<>();

    public void addHeader(Component header) {
        rows.add(() -> "header " + header.getString());
    }

    public void addBig(OptionInstance<?> option) {
        slider(option, 20, 310);
        rows.add(() -> "option " + option.label().getString());
    }

    /** Options side by side, two to a row. */
    public void addSmall(OptionInstance<?>[] options) {
        for (int i = 0; i < options.length; i += 2) {
            OptionInstance<?> left = options[i];
            OptionInstance<?> right = i + 1 < options.length ? options[i + 1] : null;
            slider(left, 20, 150);
            if (right != null) {
                slider(right, 180, 150);
            }
            rows.add(() -> "options " + left.label().getString() + (right == null ? "" : " | " + right.label().getString()));
        }
    }

    /** Each row's text with the options' current values. */
    public List<String> rows() {
        return rows.stream().map(Supplier::get).toList();
    }

    /** One slider per option on its row (rows 25 apart from y 32, as the screen draws them). */
    public List<AbstractWidget> sliders() {
        return sliders;
    }

    /** A click sets a 0..1 option to where it lands along the slider. */
    @SuppressWarnings("unchecked")
    private void slider(OptionInstance<?> option, int x, int width) {
        sliders.add(new AbstractWidget(x, 32 + rows.size() * 25, width, 20, Component.literal("")) {
            @Override
            protected void onClick(MouseButtonEvent event) {
                if (option.get() instanceof Double) {
                    ((OptionInstance<Double>) option).set(Math.clamp((event.x() - getX()) / getWidth(), 0.0, 1.0));
                }
            }

            @Override
            public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            }
        });
    }
}
