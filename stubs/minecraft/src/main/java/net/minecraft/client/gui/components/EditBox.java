/*
 * Stand-in for the game's EditBox (Minecraft and Fabric are not served): a text box: typing edits its value and calls its responder.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private boolean focused;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setValue(String text) {
        String clipped = text.length() > maxLength ? text.substring(0, maxLength) : text;
        // The responder runs here only when the value changes; the game's box calls it on every
        // setValue, even with the same text.
        if (!clipped.equals(value)) {
            value = clipped;
            if (responder != null) {
                responder.accept(value);
            }
        }
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    @Override
    protected void onClick(MouseButtonEvent event) {
        focused = true;
    }

    /** Typing appends at the end while focused and editable. */
    @Override
    public boolean charTyped(char c) {
        if (!focused || !editable || !visible) {
            return false;
        }
        setValue(value + c);
        return true;
    }

    /** Backspace removes the last character. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Backspace is the only key handled here; the game's box also moves the cursor, deletes
        // forward, selects, copies and pastes.
        if (!focused || !editable || event.key() != GLFW.GLFW_KEY_BACKSPACE || value.isEmpty()) {
            return false;
        }
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (visible) {
            String shown = value.isEmpty() && !focused && hint != null ? hint.getString() : value;
            Minecraft.report("editbox " + getX() + "," + getY() + (focused ? " focused " : " ") + shown);
        }
    }
}
